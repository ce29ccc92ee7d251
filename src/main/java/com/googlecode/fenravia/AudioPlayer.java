/*
 * Plays 8 kHz mono 16-bit PCM that Codec decodes from encoded audio files, always on worker
 * threads, and reports start, error and finish to a PLayListener through a Handler on the main
 * looper. play streams a local file after skipping its 4096-byte header. playUrl plays a cached
 * copy named by the MD5 of the URL if one exists, then downloads the stream, decoding and playing
 * it while writing a header plus the encoded payload into that cache file. The single AudioTrack
 * and the volatile isPlayingLocalFile flag are shared between threads, and stop clears the flag so
 * that a running play loop exits.
 */
package com.googlecode.fenravia;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.solnovio.ttt.R;
import com.solnovio.ttt.service.FileStoreService;
import com.solnovio.ttt.utils.FileUtils;
import com.solnovio.ttt.utils.MD5Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class AudioPlayer {
	private AudioTrack mTrack;
	public static final String TAG = "AudioPlayer";
	public Context context;
	/**
	 * Set by play and cleared by stop or by the decode thread itself; the loop in play checks it
	 * before every read, so another thread can end playback by calling stop.
	 */
	private volatile boolean isPlayingLocalFile;
	public static final int MSG_START = 1;
	public static final int MSG_FINISHED = 2;
	public static final int MSG_ERROR = 3;

	public Handler mHandler;
	private PLayListener mListener;

	public void setListener(PLayListener listener) {
		this.mListener = listener;
	}

	public AudioPlayer(final Context context) {
		this.context = context;
		// The track's stream buffer uses the recorder's minimum buffer size for the same 8 kHz
		// mono 16-bit format.
		int buffSize = AudioRecord.getMinBufferSize(8000,
				AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		mTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000,
				AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT, buffSize,
				AudioTrack.MODE_STREAM);
		// Bound to the main looper, so listener callbacks run on the UI thread even though the
		// decoding threads post the messages.
		mHandler = new Handler(context.getMainLooper()) {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_ERROR:
					String err = (String) msg.obj;
					if (mListener != null)
						mListener.onError(err);
					break;
				case MSG_FINISHED:
					if (mListener != null)
						mListener.onFinished();
					break;
				case MSG_START:
					if (mListener != null)
						mListener.onStart();
				}
				super.handleMessage(msg);
			};
		};
	}

	/**
	 * The track is stopped only if it is playing. With release true the track is also released, so
	 * that call belongs at the end of the player's use.
	 */
	public void stop(boolean release) {
		if (mTrack != null) {
			if (mTrack.getPlayState() == android.media.AudioTrack.PLAYSTATE_PLAYING) {
				mTrack.stop();
			}
			if (release)
				mTrack.release();
		}
		isPlayingLocalFile = false;
	}

	/**
	 * Decodes on a worker thread. MSG_START is sent before the file is checked, so a missing file
	 * yields MSG_START followed by MSG_ERROR.
	 */
	public void play(final String path) {
		isPlayingLocalFile = true;
		mHandler.sendMessage(mHandler.obtainMessage(MSG_START));
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (mTrack.getPlayState() == android.media.AudioTrack.PLAYSTATE_PLAYING) {
					mTrack.stop();
				}

				File file = new File(path);
				if (!file.exists()) {
					Log.e(TAG, "file is not exist. can not play. path="
							+ (path == null ? "null" : path));
					isPlayingLocalFile = false;
					mHandler.sendMessage(mHandler.obtainMessage(MSG_ERROR, "播放失败"));
				} else{
					InputStream localInputStream = null;
					try{
						// Encoded input is read in 38-byte units, the same unit
						// AudioRecorder.getVoiceLength counts as 20 in mode 20, and each unit
						// decodes into at most 1024 bytes of PCM.
						final byte[] bufferIn = new byte[38];
						final byte[] bufferOut = new byte[1024];
						localInputStream = new BufferedInputStream(
								new FileInputStream(file));
						// Skips the 4096-byte header that precedes the encoded data.
						localInputStream.skip(4096);
						mTrack.play();
						while (isPlayingLocalFile) {
							int readSize = localInputStream.read(bufferIn);
							if (readSize == -1) {
								break;
							}
							int size = Codec.instance().decode(bufferIn, 0, readSize,
									bufferOut, 0);
							// On a MODE_STREAM track, write blocks until there is buffer space, so
							// this loop runs at playback speed.
							mTrack.write(bufferOut, 0, size);
						}
					} catch (Exception e) {
						e.printStackTrace();
						mHandler.sendMessage(mHandler.obtainMessage(MSG_ERROR, "播放失败"));
					}finally {
						if (localInputStream != null) {
							try {
								localInputStream.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
							localInputStream = null;
						}
						isPlayingLocalFile = false;
						// stop(false) keeps the track usable for the next play call.
						stop(false);
					}
					// Sent after success and after a caught exception alike, so a read or decode
					// failure yields MSG_ERROR followed by MSG_FINISHED.
					mHandler.sendMessage(mHandler.obtainMessage(MSG_FINISHED));
					
				}
			}
		}).start();
	}

	public void playUrl(final String strUrl) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean hasPlayFromCache = false;
				// The same URL always maps to the same cache file under the "voice" directory.
				File file = new File(FileStoreService.getIMDir("voice") + "/"
						+ MD5Utils.getMD5(strUrl));
				if (file.exists()) {
					hasPlayFromCache = true;
					// play starts its own thread and returns at once, so the download below still
					// runs and checks whether the cached copy is complete.
					play(file.getPath());
				}else{
					mHandler.sendMessage(mHandler.obtainMessage(MSG_START));
					if (mTrack.getPlayState() == android.media.AudioTrack.PLAYSTATE_PLAYING) {
						mTrack.stop();
					}
				}
				InputStream headerIn = null;
				InputStream is = null;
				OutputStream os = null;
				try {
					URL url = new URL(strUrl);
					URLConnection conn = url.openConnection();
					int contenLength = conn.getContentLength();

					if (file.exists()) {
						long lenOfCache = file.length();
						// A cache whose length equals the server's content length counts as
						// complete and nothing is downloaded. Otherwise cached playback is stopped
						// and the file is recreated empty.
						if (lenOfCache == contenLength) {
							return;
						} else {
							stop(false);
							FileUtils.deleteFile(file.getPath());
							FileUtils.createFile(file.getPath());
						}

					} else {
						FileUtils.createFile(file.getPath());
					}

					// The cache file receives the bundled raw header first, then the response
					// bytes that follow the response's own first 4096 bytes.
					os = new FileOutputStream(file.getPath());
					try {
						headerIn = context.getResources().openRawResource(
								R.raw.caf_header);
						
						byte[] buffer = new byte[4096];
						int ch = 0;
						while ((ch = headerIn.read(buffer)) > 0)
							os.write(buffer, 0, ch);
					} catch (Exception e) {
						FileUtils.closeQuietly(os);
						FileUtils.deleteFile(file.getPath());
						// The partial file is deleted so that a later call does not find it in the
						// cache.
						throw e;
					}

					is = conn.getInputStream();

					byte[] bufferIn = new byte[38];
					byte[] bufferOut = new byte[1024];
					int sumSize = 0;
					int headerSize = 4096;
					mTrack.play();
					// Skips exactly 4096 bytes. For example, eight skips of 512 reach the total.
					// When skip returns 0, one read() either advances a single byte or detects the
					// end of the stream.
					while(sumSize < headerSize){
						int size = Math.min(512 ,headerSize - sumSize);
						long skipped = is.skip(size);
						if (skipped <= 0) {
							if (is.read() == -1)
								break;
							skipped = 1;
						}
						sumSize += skipped;
					}
					
					while (true) {
						int readSize = is.read(bufferIn);
						if (readSize == -1)
							break;
						int size = Codec.instance().decode(bufferIn, 0, readSize,
								bufferOut, 0);
						// Decoded audio goes to the track only while it is playing. After stop,
						// the download continues and still fills the cache.
						if (mTrack.getPlayState() == android.media.AudioTrack.PLAYSTATE_PLAYING) {
							mTrack.write(bufferOut, 0, size);
						}
						// The cache stores the encoded bytes, not the decoded PCM.
						os.write(bufferIn, 0, readSize);
					}
					stop(false);
					os.flush();
					os.close();
					is.close();
					mHandler.sendMessage(mHandler.obtainMessage(MSG_FINISHED));
				} catch (Exception e) {
					e.printStackTrace();
					// When the cached copy is already playing, download failures are not reported
					// to the listener.
					if(!hasPlayFromCache){
						mHandler.sendMessage(mHandler.obtainMessage(MSG_ERROR, "播放失败"));
					}
					if (mTrack.getPlayState() == android.media.AudioTrack.PLAYSTATE_PLAYING) {
						mTrack.stop();
					}
				} finally {
					FileUtils.closeQuietly(headerIn);
					FileUtils.closeQuietly(is);
					FileUtils.closeQuietly(os);
				}
			}
		}).start();
	}

	public interface PLayListener {
		void onStart();

		void onError(String string);

		void onFinished();
	}
}
