/*
 * Builds and controls a warning dialog telling the user that subtitles may not be shown on the
 * chosen display, with a checkbox for skipping the warning later. The constructor prepares one
 * AlertDialog.Builder, its listeners and two runnables. show() and dismiss() just post those
 * runnables to a main-looper Handler, so callers on any thread get the dialog created, shown and
 * dismissed on the UI thread. mLock guards the handler and runnable fields against release(),
 * which tears them down.
 */
package com.teltario.playto.notification;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.teltario.playto.R;
import com.teltario.playto.multitask.DisplayMetaData;

public final class AlertSubtitleDialog {
    Context mContext = null;
    MediaMetaData media = null;
    DisplayMetaData display = null;
    OnDismissCallback dismissCallback = null;
    private Object mLock = new Object();
    AlertDialog mDialog = null;
    private Handler mHandler = null;
    AlertDialog.Builder mBuilder = null;
    private Runnable showRunnable = null;
    private Runnable dismissRunnable = null;

    public AlertSubtitleDialog(Context ctx, MediaMetaData meta,
            DisplayMetaData disp, OnDismissCallback cb) {
        this.mContext = ctx.getApplicationContext();
        this.media = meta;
        this.display = disp;
        this.dismissCallback = cb;

        // The two warning texts are joined into the format string, and the extended-mode
        // description fills its placeholder.
        String msg = String.format(
                mContext.getString(R.string.extended_mode_may_not_support_subtitle)
                        + " " + mContext.getString(R.string.disable_extended_mode_to_show_subtitle),
                mContext.getString(R.string.extended_mode_description));
        // a DMR display gets the renderer-specific message
        if (DisplayMetaData.DMR_SINK == this.display.getType()) {
            msg = mContext.getString(R.string.dmr_not_support_subtitle);
        }

        this.mBuilder = new AlertDialog.Builder(ctx);
        View skipLayout = LayoutInflater.from(ctx).inflate(
                R.layout.donot_show_again_dialog, null);

        CheckBox skipBox = (CheckBox) skipLayout
                .findViewById(R.id.skip);
        skipBox.setOnCheckedChangeListener(new SkipCheckedListener(this));
        this.mBuilder.setView(skipLayout);

        this.mBuilder.setTitle(R.string.presentation_mode_dialog_title);
        this.mBuilder.setMessage(msg);
        // Not cancelable, so the back key leaves it open; it closes through the OK button or a
        // posted dismiss.
        this.mBuilder.setCancelable(false);
        this.mBuilder.setPositiveButton(android.R.string.ok,
                new PositiveClickListener(this));

        this.mBuilder.setOnDismissListener(new DismissListener(this));

        this.mHandler = new Handler(Looper.getMainLooper());

        this.showRunnable = new ShowRunnable(this);
        this.dismissRunnable = new DismissRunnable(this);
    }

    public final void release() {
        Log.v("AlertSubtitleDialog", "release");
        if (null != this.display) {
            this.display = null;
        }
        if (null != this.media) {
            this.media = null;
        }
        // The dismiss is queued before the handler is cleared below, and the queued runnable still
        // runs. Display and media are already null by then, so DismissListener does not call the
        // callback.
        this.dismiss();

        // Afterwards show() and dismiss() see a null handler and do nothing.
        synchronized (mLock) {
            mBuilder = null;
            showRunnable = null;
            dismissRunnable = null;
            mHandler = null;
            mContext = null;
        }
    }

    private void dismiss() {
        Log.v("AlertSubtitleDialog", "dismiss");
        synchronized (mLock) {
            if (null != mHandler) {
                mHandler.post(dismissRunnable);
            }
        }
    }

    public final void show() {
        Log.v("AlertSubtitleDialog", "show");
        synchronized (mLock) {
            if (null != mHandler) {
                mHandler.post(showRunnable);
            }
        }
    }
}
