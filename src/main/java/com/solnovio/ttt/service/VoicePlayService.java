package com.solnovio.ttt.service;

import android.content.Context;
import android.text.TextUtils;

import com.googlecode.fenravia.AudioPlayer;

/**
 * Plays chat voice messages, one at a time: starting a clip stops the one playing.
 */
public class VoicePlayService {
    private static VoicePlayService instance;

    private AudioPlayer player;
    private AudioPlayer.PLayListener listener;

    public static VoicePlayService getInstance() {
        if (instance == null) {
            instance = new VoicePlayService();
        }
        return instance;
    }

    /**
     * @param url a local "file://" path (or a plain path) is played from the file, an http(s)
     *            url is streamed and cached by AudioPlayer.playUrl
     */
    public void play(Context ctx, String url, AudioPlayer.PLayListener playListener) {
        if (player != null) {
            // the old clip's view resets its animation through onFinished
            player.setListener(null);
            player.stop(true);
            if (listener != null) {
                listener.onFinished();
            }
        }
        // a fresh player per clip: a stopped download thread of the old one keeps its own track
        player = new AudioPlayer(ctx.getApplicationContext());
        listener = playListener;
        player.setListener(playListener);
        if (TextUtils.isEmpty(url)) {
            playListener.onError("播放失败");
        } else if (url.startsWith("file://")) {
            player.play(url.substring("file://".length()));
        } else if (url.startsWith("http://") || url.startsWith("https://")) {
            player.playUrl(url);
        } else {
            player.play(url);
        }
    }
}
