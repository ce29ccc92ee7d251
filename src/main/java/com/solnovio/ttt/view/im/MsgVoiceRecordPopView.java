/*
 * Pop-up overlay shown while a voice message is recorded. It inflates one layout, keeps handles to
 * a recording panel, a canceled panel, a volume microphone and a hint label, and switches between
 * the two panels through setRecordState. Callers pass microphone levels to setRecordVolume, which
 * forwards them to VolumeMicrophoneView to redraw.
 */
package com.solnovio.ttt.view.im;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.solnovio.ttt.R;

public class MsgVoiceRecordPopView extends FrameLayout {
    public static final int RECORD_STATE_RECORDING = 1;
    public static final int RECORD_STATE_CANCELLED = 2;
    public View panelVoiceRecording;
    public View panelVoiceRecordCanceled;
    public VolumeMicrophoneView vIconMicrophone;
    public TextView lbSendNotify;
    /**
     * Holds the last value passed to setRecordState, even a value that matches neither constant;
     * it starts as recording.
     */
    public int currentRecordState = RECORD_STATE_RECORDING;

    public MsgVoiceRecordPopView(Context context) {
        super(context);
        init();
    }

    public MsgVoiceRecordPopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MsgVoiceRecordPopView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.msg_voice_record_pop, this);
        panelVoiceRecording = findViewById(R.id.panelVoiceRecording);
        panelVoiceRecordCanceled = findViewById(R.id.panelVoiceRecordCanceled);
        vIconMicrophone = (VolumeMicrophoneView) findViewById(R.id.vIconMicrophone);
        lbSendNotify = (TextView) findViewById(R.id.lbSendNotify);
    }

    public int getContentWidth() {
        // Reads the declared layout width of the first child of the inflated root, not a measured
        // width, so it can be a negative constant such as MATCH_PARENT. The layout must have a
        // ViewGroup first child that has at least one child, or this throws.
        return ((ViewGroup)this.getChildAt(0)).getChildAt(0).getLayoutParams().width;
    }

    public int getContentHeight() {
        // Same lookup as getContentWidth, but for the declared height.
        return ((ViewGroup)this.getChildAt(0)).getChildAt(0).getLayoutParams().height;
    }

    public void setRecordState(int recordState) {
        this.currentRecordState = recordState;
        // Any other value updates currentRecordState but leaves the panels and the hint unchanged.
        switch (recordState) {
            case RECORD_STATE_RECORDING:
                panelVoiceRecordCanceled.setVisibility(View.GONE);
                panelVoiceRecording.setVisibility(View.VISIBLE);
                // The hint reads: slide finger up to cancel sending.
                lbSendNotify.setText("手指上滑 取消发送");
                break;
            case RECORD_STATE_CANCELLED:
                panelVoiceRecordCanceled.setVisibility(View.VISIBLE);
                panelVoiceRecording.setVisibility(View.GONE);
                // The hint reads: release finger to cancel sending.
                lbSendNotify.setText("手指放开 取消发送");
                break;
        }
    }

    public void setRecordVolume(float volume) {
        vIconMicrophone.setVolume(volume);
    }
}
