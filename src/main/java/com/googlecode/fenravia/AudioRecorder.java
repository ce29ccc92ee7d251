/*
 * Records 8 kHz mono 16-bit audio from the microphone, encodes each chunk with Codec on a
 * RecordThread, and appends the result to the file chosen by setSavePath after a bundled header
 * resource. Calls must run in order: setSavePath, then start, then stop or cancel. For every chunk
 * a loudness value is posted through a main-looper Handler to the RecordListener. The recorder
 * instance's monitor guards mRecorder, so stop cannot release it while the thread is reading.
 */
package com.googlecode.fenravia;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.solnovio.ttt.R;
import com.solnovio.ttt.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AudioRecorder {
	public static final String TAG = "AudioRecorder";
	private RecordListener mListener;
	private FileOutputStream mOut;
	private AudioRecord mRecorder;
	private String mPath;

	private static final int MSG_VOLUME = 1;

	public Context context;
	private Handler mHandler;
	private int mBufferSize;

	public AudioRecorder(Context context) {
		this.context = context;

		mHandler = new Handler(context.getMainLooper()) {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_VOLUME:
					Float volume = (Float) msg.obj;
					if (mListener != null)
						mListener.onVolume(volume.floatValue());
					break;
				}
			};
		};
	}

	public void setListener(RecordListener listener) {
		this.mListener = listener;
	}

	/**
	 * Reads little-endian 16-bit samples and maps values at or above 0x8000 to 0xffff minus the
	 * value, so -1 becomes 0. It averages these magnitudes and returns 10·log10(1 + average). An
	 * average of 999 gives 30.
	 */
	private double calculateVolume(byte[] buffer) {

		double sumVolume = 0.0;
		double avgVolume = 0.0;
		double volume = 0.0;
		int sampleCount = 0;
		for (int i = 0; i < buffer.length; i += 2) {
			int v1 = buffer[i] & 0xFF;
			int v2 = buffer[i + 1] & 0xFF;
			int temp = v1 + (v2 << 8);// 小端
			if (temp >= 0x8000) {
				temp = 0xffff - temp;
			}

			if(sumVolume > Double.MAX_VALUE){
				break;
			}

			sampleCount++;

			sumVolume += Math.abs(temp);
		}

		avgVolume = sumVolume / sampleCount;
		volume = Math.log10(1 + avgVolume) * 10;
		return volume;
	}

	public String getSavePath() {
		return this.mPath;
	}

	/**
	 * An existing file is truncated by deleting and recreating it. mPath is set only if the file
	 * is writable, and otherwise an IOException is thrown.
	 */
	public void setSavePath(String path) throws IOException {
		File file = new File(path);
		if (file.exists()) {
			Log.i(TAG, "Remove exists file, " + path);
			file.delete();
			file.createNewFile();
		}else{
			FileUtils.createFile(path);
		}
		if (!file.canWrite()) {
			throw new IOException("Cannot write to " + path);
		}
		this.mPath = path;
	}

	public void start() {

		mBufferSize = AudioRecord
				.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.ENCODING_PCM_16BIT);
		if (mBufferSize == AudioRecord.ERROR_BAD_VALUE) {
			Log.e(TAG, "buffer error");

		} else {
			// A previous recording is stopped under the same lock the read loop uses, and its
			// output stream is closed.
			if (mRecorder != null) {
				synchronized (this) {
					mRecorder.stop();
					mRecorder.release();
					mRecorder = null;
				}
				FileUtils.closeQuietly(mOut);
			}

			int modFactor = 8 * 40;
			// Rounds the buffer up to a multiple of 320 bytes. 640 stays 640, and 700 becomes 960.
			if (mBufferSize % modFactor != 0) {
				mBufferSize += (modFactor - mBufferSize % modFactor);
			}

			try {
				mOut = new FileOutputStream(new File(mPath));

				// write audio head
				InputStream is = null;
				try {
					is = context.getResources().openRawResource(
							R.raw.caf_header);
					byte[] buffer = new byte[4096];
					int ch = 0;
					while ((ch = is.read(buffer)) > 0)
						mOut.write(buffer, 0, ch);
				} catch (Exception e) {
					FileUtils.closeQuietly(mOut);
					if (mListener != null)
						mListener.onError("不能写入录音文件");
					return;
				} finally {
					FileUtils.closeQuietly(is);
				}

			} catch (Exception e) {
				if (mListener != null)
					mListener.onError("不能写入录音文件");
				return;
			}

			// The recorder is created only after the header is written, so a header failure leaves
			// mRecorder unchanged and no thread starts.
			mRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
					mBufferSize);

			mRecorder.startRecording();
			if (mListener != null)
				mListener.onStart();

			RecordThread t = new RecordThread();
			t.start();
		}
	}

	public void cancel() {
		stop();
		// Deletes the file written so far, after stop has closed its stream.
		File file = new File(mPath);
		if(file.exists()){
			file.delete();
		}
	}

	public void stop() {
		if (mRecorder == null) {
			Log.w(TAG, "Recorder has not start yet");
			return;
		}
		// Setting mRecorder to null under the lock makes RecordThread break at its next check
		// instead of reading from a released recorder.
		synchronized (this) {
			mRecorder.stop();
			mRecorder.release();
			mRecorder = null;
		}
		try {
			mOut.flush();
			mOut.close();
		} catch (IOException e) {
			/* nothing to do */
		}
		if (mListener != null)
			mListener.onFinished();
	}

	public static int getVoiceLength(int mode, File file) {
		int voiceLength = 0;
		// Subtracts the 4096-byte header and counts whole 38-byte units as 20 each in mode 20, or
		// whole 50-byte units as 30 each in mode 30; any other mode returns 0. For a 4476-byte
		// file in mode 20: 380 / 38 = 10, and 10 × 20 = 200.
		long fSize = file.length() - 4096;
		if (mode == 20) {
			voiceLength = (int) (fSize / 38) * 20;
		} else if (mode == 30) {
			voiceLength = (int) (fSize / 50) * 30;
		}
		return voiceLength;
	}

	public interface RecordListener {
		void onError(String msg);

		void onStart();

		void onFinished();

		void onVolume(float volume);
	}

	class RecordThread extends Thread {
		@Override
		public void run() {
			while (mRecorder != null
					&& AudioRecord.RECORDSTATE_RECORDING == mRecorder
							.getRecordingState()) {
				int frameSize;
				// Each read is capped at 960 bytes; smaller buffers are already 320-aligned by
				// start.
				if (mBufferSize > 960) {
					frameSize = 960;
				} else {
					frameSize = mBufferSize;
					int modFactor = 8 * 40;
					if (frameSize % modFactor != 0) {
						frameSize += (modFactor - frameSize % modFactor);
					}
				}

				byte[] buffer = new byte[frameSize];
				byte[] encbuffer = new byte[frameSize];
				int bufferReadResult;
				synchronized (AudioRecorder.this) {
					if (mRecorder == null) {
						break;
					}
					// Reading inside the lock keeps stop from releasing the recorder in the middle
					// of a read.
					bufferReadResult = mRecorder.read(buffer, 0, frameSize);
				}
				if (bufferReadResult == AudioRecord.ERROR_INVALID_OPERATION) {
					Log.e(TAG,
							"read() returned AudioRecord.ERROR_INVALID_OPERATION");

				} else if (bufferReadResult == AudioRecord.ERROR_BAD_VALUE) {
					Log.e(TAG, "read() returned AudioRecord.ERROR_BAD_VALUE");
				} else if (bufferReadResult == AudioRecord.ERROR_INVALID_OPERATION) {
					Log.e(TAG,
							"read() returned AudioRecord.ERROR_INVALID_OPERATION");
				}

				// Any negative read result ends the thread.
				if (bufferReadResult < 0) {
					break;
				}

				int size = Codec.instance().encode(buffer, 0, bufferReadResult,
						encbuffer, 0);

				double volume = calculateVolume(buffer);
				mHandler.sendMessage(mHandler
						.obtainMessage(MSG_VOLUME, new Float(volume)));

				try {
					// A write after stop has closed the stream is only logged; the loop ends once
					// the recorder is gone or no longer recording.
					mOut.write(encbuffer, 0, size);
				} catch (IOException e) {
					Log.w(TAG, "Failed to write, outputStream maybe has closed");
				}
			}
		}
	}

}
