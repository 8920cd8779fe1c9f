/*
 * Shows a non-cancelable alert warning that subtitles may not appear on the chosen display, with a
 * checkbox whose state is saved per display type. show() and dismiss() only post runnables to a
 * main-looper handler, so the dialog is built and closed on the UI thread. Both do nothing once
 * release() has cleared the handler under the lock. Closing the dialog hands the media metadata to
 * the dismiss listener unless removeMediaMetaData() ran first, which is why release() removes the
 * metadata before dismissing.
 */
package com.teltario.playto.multitask;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.teltario.playto.R;

/**
 * A helper class to present an alert dialog.
 */
public class AlertSubtitleDialog {
  private static final String TAG = "AlertSubtitleDialog";

  private Context  mContext      = null;
  private MediaMetaData mMediaMetaData = null;
  private DisplayMetaData mDisplayMetaData = null;
  private OnDismissListener mOnDismissListener = null;

  private Object mLock = new Object();
  private AlertDialog mDialog              = null;
  private Handler mHandler                 = null;
  private AlertDialog.Builder mBuilder     = null;
  private Runnable mShowRunnable           = null;
  private Runnable mDismissRunnable        = null;

  /**
   * Set by show() and cleared when OK is pressed or the metadata is removed; while it is set,
   * removing the metadata also cancels the dummy player for that media.
   */
  boolean mIsCancelMultitaskDummyPlayer    = false;

  interface OnDismissListener {
    void onDismiss(MediaMetaData mediaMetaData);
  }

  public AlertSubtitleDialog(
      Context context,
      MediaMetaData mediaMetaData,
      DisplayMetaData displayMetaData,
      OnDismissListener onDismissListener) {

    // Only the application context is kept, for strings and settings; the builder and inflater
    // below use the caller's context.
    this.mContext= context.getApplicationContext();
    this.mMediaMetaData = mediaMetaData;
    this.mDisplayMetaData = displayMetaData;
    this.mOnDismissListener = onDismissListener;

    // The two messages are joined into one format string and the description is substituted into
    // it; a renderer-type display replaces the whole text below.
    String msg = String.format(mContext.getString(R.string.extended_mode_may_not_support_subtitle) + mContext.getString(R.string.disable_extended_mode_to_show_subtitle),
    mContext.getString(R.string.extended_mode_description));
    // type 3: DLNA renderer
    if (DisplayMetaData.DMR_SINK == mDisplayMetaData.getType()) {
      msg = mContext.getString(R.string.dmr_not_support_subtitle);
    }

    mBuilder = new AlertDialog.Builder(context);

    LayoutInflater factory = LayoutInflater.from(context);
    final View skipDialogView = factory.inflate(R.layout.donot_show_again_dialog, null);
    CheckBox skip = (CheckBox) skipDialogView.findViewById(R.id.skip);
    skip.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Saved on every toggle, keyed by the display's type name, not only when OK is pressed.
        Configure.setSubtitleDialogChecked(mContext, mDisplayMetaData.getTypeName(), isChecked);
      }
    });

    mBuilder.setView(skipDialogView);
    mBuilder.setTitle(R.string.presentation_mode_dialog_title);

    mBuilder.setMessage(msg);
    // Back presses and outside touches do not close it, so the flag set in show() stays set until
    // OK is pressed or the metadata is removed.
    mBuilder.setCancelable(false);

    mBuilder.setPositiveButton(android.R.string.ok,
      new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialogInterface, int which) {
          // confirmed by the user, so the dummy player is not cancelled
          mIsCancelMultitaskDummyPlayer = false;
          dialogInterface.dismiss();
        }
      }
    );

    mBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
        public void onDismiss(DialogInterface dialog) {
          // Runs for both the OK button and dismiss(), so the listener hears of either close as
          // long as the metadata still exists.
          Log.v(TAG, "onDismiss");

          // if the meta data is null, we do nothing
          MediaMetaData mediaMetaData = getMediaMetaData();
          if (mediaMetaData == null) {
            Log.v(TAG, "null media, no need to onDismiss");
            return;
          }

          // if no any listener, we also do nothing...
          if (mOnDismissListener == null) {
            Log.v(TAG, "null mOnDismissListener, no need to onDismiss");
            return;
          }

          // call the actual onDismiss()
          mOnDismissListener.onDismiss(mediaMetaData);
        }
      }
    );

    // Bound to the main looper so the posted runnables touch the dialog on the UI thread, whatever
    // thread calls show() or dismiss().
    mHandler = new Handler(Looper.getMainLooper());

    mShowRunnable = new Runnable() {
      @Override
      public void run() {
        Log.v(TAG, "mShowRunnable.run");
        // A show posted just before release() can run after the builder was cleared; this check
        // turns that into a logged no-op.
        if (mBuilder == null) {
          Log.e(TAG, "null mBuilder, can not show");
        } else {
          mDialog = mBuilder.create();
          Utils.serviceShowDialog(mDialog);
        }
      }
    };
    mDismissRunnable = new Runnable() {
      @Override
      public void run() {
        Log.v(TAG, "mDismissRunnable.run");
        if (mDialog == null) {
          // Already dismissed
        } else {
          mDialog.dismiss();
          mDialog = null;
        }
      }
    };
  }

  public void show() {
    Log.v(TAG, "show");

    synchronized(mLock) {
      if (mHandler == null) {
        // Already been released
      } else {
        // Set before posting, so a release() that comes before the user confirms cancels the dummy
        // player.
        mIsCancelMultitaskDummyPlayer = true;
        mHandler.post(mShowRunnable);
      }
    }
  }

  public void dismiss() {
    Log.v(TAG, "dismiss");

    synchronized(mLock) {
      if (mHandler == null) {
        // Already been released
      } else {
        mHandler.post(mDismissRunnable);
      }
    }
  }

  public void release() {
    Log.v(TAG, "release");

    // remove the meta data to disable the dialog-dismiss listener
    removeMediaMetaData();

    // cancel whatsoever for skipping the callback
    dismiss();

    synchronized(mLock) {
      // dismiss() above must post before the handler is cleared here, since it returns without
      // posting once mHandler is null.
      mBuilder = null;
      mShowRunnable = null;
      mDismissRunnable = null;
      mHandler = null;
      mContext = null;
    }
  }

  public void removeMediaMetaData() {
    Log.v(TAG, "removeMediaMetaData");

    synchronized(mLock) {
      if (mMediaMetaData != null) {

        // cancel the dummy player if it is still pending
        if (mIsCancelMultitaskDummyPlayer) {
          // Cancels by the media's CID; the flag is reset below even when there is no metadata, so
          // a second call does nothing else.
          MultitaskObserver.cancelMultitaskDummyPlayer(mMediaMetaData.getCID());
        }

        mMediaMetaData.clear();
        mMediaMetaData = null;
      }

      mIsCancelMultitaskDummyPlayer = false;
    }
  }

  public MediaMetaData getMediaMetaData() {
    MediaMetaData mediaMetaData = null;

    synchronized(mLock) {
      // Read under the lock and returned as a snapshot; it is null after removeMediaMetaData().
      mediaMetaData = mMediaMetaData;
    }

    return mediaMetaData;
  }
}
