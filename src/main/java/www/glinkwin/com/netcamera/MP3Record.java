/*
 * Captures microphone audio on its own thread and hands each block of 16-bit mono samples to a
 * native encoder, together with a network object id. getInstance returns the shared recorder at
 * 22050 Hz and records which id to use. start spawns the capture loop, and pause and restore gate
 * it. stop blocks until the loop has released the recorder and closed the encoder.
 */
package www.glinkwin.com.netcamera;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Process;
import android.util.Log;

public class MP3Record {
	
	private static MP3Record singleton = null;
	/**
	 * Only getInstance resets this flag, so after stop a new start must be preceded by
	 * getInstance, or the loop ends at once.
	 */
	private static volatile boolean stopRecording = false;
	private static int netobj = 0;
	private int sampleRate;
	private volatile boolean isRecording = false;
	private volatile boolean isPause = false;

	public MP3Record(int sampleRate) {
		this.sampleRate = sampleRate;
	}

	public static MP3Record getInstance(int nobj) {
		stopRecording = false;
		if (singleton == null) {
			singleton = new MP3Record(22050);
			Log.i("record", "new record");
		}
		netobj = nobj;
		return singleton;
	}
	
	public void start() {
		if (isRecording) {
			Log.i("record", "is record");
		} else {
			Log.i("record", "record in");
			isRecording = true;
			new Thread() {
				@Override
				public void run() {
					Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
					int minBuffer = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
					if (minBuffer < 0) {
						isRecording = false;
						return;
					}
					AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO,
							AudioFormat.ENCODING_PCM_16BIT, minBuffer * 2);
					// At 22050 Hz this buffer holds 220500 samples, and mp3buffer holds 7200 +
					// 220500 × 2 × 1.25 = 558450 bytes. Each read fills at most minBuffer samples.
					short[] buffer = new short[sampleRate * (16 / 8) * 1 * 5];
					byte[] mp3buffer = new byte[(int) (7200 + (buffer.length * 2 * 1.25))];

					// Goes through the overload that adds quality 8.
					init(sampleRate, 1, sampleRate, 16);
					
					isPause = false;
					try {
						audioRecord.startRecording();	
					} catch (IllegalStateException e) {
						isRecording = false;
					}
					try {
						boolean pause = false;
						while (isRecording && !stopRecording) {
							// While paused, the loop spins without reading or encoding.
							if (isPause) {
								if (!pause) {
									pause = true;
								}
								continue;
							} else {
								if (pause) {
									pause = false;
								}
							}
							int bufferRead = audioRecord.read(buffer, 0, minBuffer);
							// A negative read result ends the loop, and so does a negative encode
							// result. In both cases the finally block then stops and releases the
							// recorder.
							if (bufferRead < 0) {
								break;
							}
							if (bufferRead != 0){
								int n = encode(netobj,buffer, buffer, bufferRead, mp3buffer);
								if (n < 0) {
									break;			
								}
							}
						}
					} finally {
						if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
							audioRecord.stop();
						audioRecord.release();
					}
					close();
					isRecording = false;
				}
			}.start();	
		}
	}
	
	public void stop() throws InterruptedException {		
		stopRecording = true;
		// Polls every 10 ms until the capture thread clears isRecording after close; returns at
		// once if no capture is running.
		while (isRecording) {
			Thread.sleep(10);
		}
	}
	
	public void pause() {
		isPause = true;
	}
	
	public void restore() {
		isPause = false;
		
	}
	
	public boolean isRecording() {
		return this.isRecording;
	}
	
	public boolean isPaus() {
	    if (!this.isRecording) return false;
		return this.isPause;
	}
	
	public static void init(int inSamplerate, int outChannel, int outSamplerate, int outBitrate) {
		init(inSamplerate, outChannel, outSamplerate, outBitrate, 8);
	}
	
	public static native void init(int inSamplerate, int inChannels, int outSamplerate, int outBitrate, int quality);
	
	public static native int encode(int obj, short[] buffer_1, short[] buffer_2, int sizes, byte[] mp3buf);
	
	public static native int flush(byte[] mp3buf);
	
	public static native void close();

}
