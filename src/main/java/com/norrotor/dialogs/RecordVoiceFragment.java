/*
 * Records microphone audio from a bottom sheet into a file at the given path, up to sixty seconds.
 * The start/stop button switches between startRecording and stopRecording. While recording,
 * durationRunnable ticks once a second on mHandler, updates the seek bar and time text, and stops
 * the recording itself at sixty. A successful stop calls myDismiss(true), which notifies the
 * listener and closes the sheet; Close, dragging the sheet hidden and cancel all go through
 * stopRecording first when a recording is running. The single recorder is released in onDestroy.
 */
package com.norrotor.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.os.Handler;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.norrotor.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.Locale;

public class RecordVoiceFragment extends BottomSheetDialogFragment {
    private View mRootView;
    private OnCompleteListener mListener;
    /**
     * A Handler built with no arguments uses the looper of the thread that creates the fragment,
     * so the timer ticks run there.
     */
    private Handler mHandler = new Handler();
    private MediaRecorder mMediaRecorder = new MediaRecorder();
    private boolean mIsRecording = false;
    private String mStrPath;
    /**
     * Seconds recorded, shown as mm:ss and as seek bar progress out of 60.
     */
    private int mDuration = 0;
    private SeekBar mSeekBar;

    public RecordVoiceFragment(String path, OnCompleteListener listener) {
        mListener = listener;
        mStrPath = path;
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        mRootView = View.inflate(getContext(), R.layout.fragment_voice_record, null);
        mSeekBar = mRootView.findViewById(R.id.seekBar);

        dialog.setContentView(mRootView);
        ((View) mRootView.getParent()).setBackgroundColor(Color.TRANSPARENT);

        // The sheet's parent carries the BottomSheetBehavior; hooking its callback lets a drag to
        // the hidden state close the sheet through myDismiss.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) ((View) mRootView.getParent()).getLayoutParams();
        CoordinatorLayout.Behavior behavior = params.getBehavior();
        if (behavior != null && behavior instanceof BottomSheetBehavior)
            ((BottomSheetBehavior) behavior).addBottomSheetCallback(mBottomSheetBehaviorCallback);

        mRootView.findViewById(R.id.btnStartStop).setOnClickListener(view -> {
            if(mIsRecording) stopRecording();
            else startRecording();
        });

        mRootView.findViewById(R.id.btnClose).setOnClickListener(view -> myDismiss(false));
    }

    /**
     * Back and taps outside close the sheet as Close does, so a recording is stopped and kept.
     */
    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        if (mIsRecording) stopRecording();
    }

    @Override
    public void onDestroy() {
        // The sheet is gone for good: the recorder gives back the microphone.
        mHandler.removeCallbacks(durationRunnable);
        mMediaRecorder.release();
        super.onDestroy();
    }

    /**
     * With complete true the listener hears of a finished file; with false a running recording is
     * stopped first, and that stop calls myDismiss(true), so the listener is still notified before
     * the sheet closes.
     */
    private void myDismiss(boolean complete) {
        if(complete) {
            if(mListener != null) mListener.onCompleted();
        } else {
            if(mIsRecording) stopRecording();
        }
        dismiss();
    }

    private void startRecording() {
        try {
            // MediaRecorder needs this order: source, output format, encoder, output file, then
            // prepare and start; any failure is only logged and leaves mIsRecording false, so the
            // button still offers start.
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mMediaRecorder.setOutputFile(mStrPath);
            mMediaRecorder.prepare();
            mMediaRecorder.start();
            ((AppCompatImageButton) mRootView.findViewById(R.id.btnStartStop)).setImageResource(R.drawable.ic_stop_record);
            mIsRecording = true;

            // Posting at once makes the first tick run immediately, so the display reads 00:01
            // right after start.
            mSeekBar.setMax(60);
            mHandler.post(durationRunnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void stopRecording() {
        try {
            // If stop throws (as right after start), the recording ends unsaved: the timer stops,
            // the recorder is reset for a new start and the sheet stays open.
            mMediaRecorder.stop();
            mIsRecording = false;
            mHandler.removeCallbacks(durationRunnable);
            myDismiss(true);
        } catch (Exception e) {
            e.printStackTrace();
            mHandler.removeCallbacks(durationRunnable);
            mMediaRecorder.reset();
            mIsRecording = false;
            ((AppCompatImageButton) mRootView.findViewById(R.id.btnStartStop)).setImageResource(R.drawable.ic_start_record);
        }
    }

    private Runnable durationRunnable = new Runnable() {
        @Override
        public void run() {
            if(mIsRecording) {
                mDuration++;
                mSeekBar.setProgress(mDuration);
                ((TextView) mRootView.findViewById(R.id.txtDuration)).setText(String.format(Locale.ENGLISH, "%02d:%02d / 01:00", mDuration / 60, mDuration % 60));
            }
            // At sixty the runnable calls stopRecording instead of rescheduling itself; while not
            // recording it keeps rescheduling without counting until its callbacks are removed.
            if(mDuration < 60) mHandler.postDelayed(this, 1000);
            else stopRecording();
        }
    };

    private BottomSheetBehavior.BottomSheetCallback mBottomSheetBehaviorCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN) myDismiss(false);
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {

        }
    };

    /**
     * Called when a recording stops successfully, just before the sheet closes.
     */
    public interface OnCompleteListener {
        void onCompleted();
    }
}
