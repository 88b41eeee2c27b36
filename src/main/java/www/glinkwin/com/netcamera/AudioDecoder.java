/*
 * Plays 16-bit mono PCM at 8000 Hz through one streaming AudioTrack owned by a shared instance.
 * open builds the track in a paused state, and play starts it, reopening it first if close
 * released it. decoder pushes raw chunks into the track, and pause and close take it back out of
 * play.
 */
package www.glinkwin.com.netcamera;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.io.IOException;

public class AudioDecoder {

	private int m_out_buf_size;
	private AudioTrack m_out_trk;

	/**
	 * Set to 1 by play and to 0 by open, pause and close; FFmpeg.AudioIsEnable reports it as the
	 * audio state.
	 */
	public int isplay = 0;

	AudioDecoder() {
	}
    
    private static AudioDecoder singleton = null;

    public static AudioDecoder GetInstance() {
    	if (singleton == null) 
    		singleton = new AudioDecoder();
        
        return singleton;
    }

    private native int GetPcmData(byte[] indata);
    
    public void open() {
    	isplay = 0;
		m_out_buf_size = AudioTrack.getMinBufferSize(8000,
				AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		Log.i("adio open","bufsize:"+m_out_buf_size);
		m_out_trk = new AudioTrack(AudioManager.STREAM_MUSIC, 8000,
				AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT, 8080, AudioTrack.MODE_STREAM);
		if(m_out_trk!=null) m_out_trk.pause();
    }

    public void decoder(byte[] indata) throws IOException {
	    if(m_out_trk!=null){
		  // Writes exactly 2020 bytes (2244 minus 224) from the start of the array, so callers
		  // must pass at least that many.
		  m_out_trk.write(indata, 0, 2244-224);
	    }
    }
    
    public void pause() {
    	if(m_out_trk!=null && isplay == 1){
    		isplay = 0;
    		m_out_trk.flush();
    		m_out_trk.pause();
    	}
    }
    
    public void play() {
    	if(m_out_trk==null) open();
    	if(isplay == 0){
    		isplay = 1;
    		m_out_trk.play();
    	}
    }
    
    public void close() {
       if(m_out_trk!=null){
    	isplay = 0;
 		m_out_trk.stop();
 		m_out_trk.release();
 		m_out_trk = null;
 		
      }
  		
   }
}
