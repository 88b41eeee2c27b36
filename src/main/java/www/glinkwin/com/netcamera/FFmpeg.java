/*
 * Wraps one native decoder object and drives it from a background thread. Its output becomes a
 * Bitmap for video, PCM for the shared AudioDecoder, and Handler messages. The constructor creates
 * the native object and sizes the bitmap. DecoderStart launches a thread that loops in decoder
 * until exit clears threadrun, then frees the native object. The Handler and AudioDecoder are
 * static, so every instance reports to the last Handler given to setActivity and plays through the
 * same track.
 */
package www.glinkwin.com.netcamera;

import android.graphics.Bitmap;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;

public class FFmpeg implements Runnable{
	public int video_w = 0;
	public int video_h = 0;
	public int decodeCmd = 0;
	public int audioidx = 0;
	
	private int m_out_buf_size;
	private volatile boolean threadrun;
	private static Handler ahandler;
	
	private int audioEnable = 0;
	
	/**
	 * These four values are read from the tail of the data buffer when a frame arrives; see
	 * decoder.
	 */
	public  int cloudTimesCount=0;
	public  int minCloudTimes=0;
	public  int maxCloudTimes=0;
	public  int playTimes=0;
	private  long oneFrameDelayTimes;
	
	public  Bitmap bitmap;
	public int dvobj,decoderid;
	public AudioTrack m_out_trk;
	public static AudioDecoder audioDecoder;
	
	private static FFmpeg singleton = null;

	private native int DecoderInit(int decoder);

	private native int getNextDecodedFrameByFile(Bitmap bitmap);

	
	private native int DecoderExit(int decoder);
	private native int DecoderFree(int decoder);
	private native int DecoderHeight(int decoder);
	private native int DecoderWidth(int decoder);
	
	private native int DecoderAudioEnable(int decoder,int enable);
	public native int getAudioDecodeState();
	public native int DecoderFrame(int decoder, byte[] data,Bitmap bitmap);

	public native int getAudioData(int decoder, byte[] data,int speed);

	public native int getNextDecodedFrameFromRecordFile(byte[] data,Bitmap bitmap, int type);
	public native int openRecordFile(String path);
	public native int openAviFile(String path);
	public native boolean closeAviFile();
	public native int getRecordFilePlayInfo(int[] playinfo);
	public native int closeRecordFile();
	public native int seekRecordFile(int seek_position);
	public native int GetVideoTotalTime();
	public native int GetVideoCurrTime();
	public native int GetVideoPos();
	public native int CObjNew(int decoder);
	public native int CObjFree(int decoder);
	public native int getNextDecodedFrame(int decoder,Bitmap map,int param);

	/**
	 * A zero obj leaves the instance without a native object, bitmap or audio decoder.
	 */
	public FFmpeg(int obj,int keyid) {
		if(obj!=0){
		  decoderid = keyid;
		  dvobj = CObjNew(obj);
		  video_w = DecoderWidth(dvobj);
		  video_h = DecoderHeight(dvobj);
		  bitmap = Bitmap.createBitmap(video_w, video_h,Bitmap.Config.RGB_565);
		  audioDecoder = AudioDecoder.GetInstance();
		}
	}
	
	public void setActivity(Handler handle) {
		ahandler = handle;
	}
	
	/**
	 * A value of 1 turns on both native audio output and playback; any other value turns both off.
	 */
	public void AudioEnable(int enable) {
		if(enable==1){
			  DecoderAudioEnable(dvobj,1);
			  audioDecoder.play();
		      Log.i("audio","play");
		} else {
			  DecoderAudioEnable(dvobj,0);
			  audioDecoder.pause();
		      Log.i("audio","pause");
		}
		
	}
	
	public void AudioClose() {
		  DecoderAudioEnable(dvobj,0);
		  audioDecoder.close();
	}
	
	public int AudioIsEnable() {
		return audioDecoder.isplay;
	}

	public void run() {
	}
	
	public void exit() {
		 threadrun = false;
	}
	
	private void DecoderFree() {
		AudioClose();
		DecoderExit(dvobj);
    }

	public void DecoderStart() {
	 threadrun = true;
	 new Thread() {
		public void run() {
		  try {
			decoder();
		  } catch (InterruptedException e) {
			e.printStackTrace();
		  }
		};
	   }.start();
    }
	
	public int decoder() throws InterruptedException {
		int ret = 0;
		// The native call fills this buffer. For audio chunks its first 2020 bytes go to the
		// track. For video frames, four ints at offsets 2228 to 2243 carry timing values.
		byte[] adata = new byte[2244];
		DecoderInit(dvobj);
		while (threadrun) {
		  ret = DecoderFrame(dvobj, adata,bitmap);  
		  // values above 100 carry the new frame size: width in the high 16 bits, height in the low 16 bits
		  if(ret > 100){
		     video_w = (ret>>16)&0xffff;
		     video_h = ret&0xffff;
		     Log.i("xffmpeg","w:"+video_w+" h:"+video_h);
		     if(bitmap!=null) bitmap.recycle();
		     bitmap = Bitmap.createBitmap(video_w, video_h,Bitmap.Config.RGB_565);
		     if(ahandler!=null){
			    Message msg = ahandler.obtainMessage();
			    msg.what = 10;
			    msg.arg1 = decoderid;
			    ahandler.sendMessage(msg);
		     }
		  }
		  switch(ret){
		  // A return of -2 recreates the bitmap at the current size without notifying anyone.
		  case -2:
			  bitmap.recycle();
		      bitmap = Bitmap.createBitmap(video_w, video_h,Bitmap.Config.RGB_565);
			  break;
		  // A return of 0 means nothing is ready, so the loop waits 25 ms before polling again.
		  case 0:
			  Thread.sleep(25);
			  break;
		  case 1:
			  // A frame is ready. The three cloud values are reread only when the time at offset
			  // 2240 changes, and message 9 tells the Handler that this decoder's bitmap is
			  // updated.
			  int times = Net.byteArrayToInt(adata,2240);
			  if(times!=playTimes){
		        playTimes = times;
		        cloudTimesCount=Net.byteArrayToInt(adata,2228);
		        minCloudTimes=Net.byteArrayToInt(adata,2232); 
		        maxCloudTimes=Net.byteArrayToInt(adata,2236); 
			  }
			  if(ahandler!=null){
			    Message msg = ahandler.obtainMessage();
			    msg.what = 9;
			    msg.arg1 = decoderid;
			    ahandler.sendMessage(msg);
		      }
			  break;
		  case 2:
			  // A return of 2 means adata holds an audio chunk.
			  try {
			  audioDecoder.decoder(adata);
				  } catch (IOException e) {
					e.printStackTrace();
			      }
			  break;
		  }

		}
		// Reached once exit has cleared threadrun and the current native call returns.
		DecoderFree(dvobj);
		Log.i("FFmpeg","decoder exit");
		return 1;		
	}	 
}
