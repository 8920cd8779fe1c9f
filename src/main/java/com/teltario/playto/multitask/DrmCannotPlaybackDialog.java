/*
 * Shows a "cannot play DRM content" message on a given display, built from two Presentations on
 * that display: an empty one and one with centered text. show displays the empty presentation
 * first and the message presentation second, both through Utils.serviceShowDialog. dismiss closes
 * both and drops the references. A second dismiss does nothing, because both presentations are
 * released under the single null check on mDrmPresentation.
 */
package com.teltario.playto.multitask;

import android.app.Presentation;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.playto.R;

public class DrmCannotPlaybackDialog {
    private static final String TAG = "DrmCannotPlaybackDialog";

    private Presentation mDrmPresentation = null;
    private Presentation mEmptyPresentation = null;
    private Context mContext = null;

    public DrmCannotPlaybackDialog(Context context, Display disp) {
        // The application context is held only until dismiss; views are built with the
        // presentation's own context, which has its display's metrics.
        mContext = context.getApplicationContext();
        mDrmPresentation = new Presentation(context, disp) {
            @Override
            protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                // Android requires window features to be requested before content is set, so the
                // title bar is removed before setContentView below.
                getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                RelativeLayout rlayout = new RelativeLayout(getContext());
                TextView content = new TextView(getContext());
                content.setText(R.string.can_not_play_drm_content);
                content.setTextAppearance(getContext(),
                        android.R.style.TextAppearance_Medium);
                content.setPadding(Constant.ALERT_MESSAGE_PADDING, Constant.ALERT_MESSAGE_PADDING,
                        Constant.ALERT_MESSAGE_PADDING, Constant.ALERT_MESSAGE_PADDING);
                Utils.adjustViewCenterInParent(content);
                rlayout.addView(content);
                setContentView(rlayout);
            }
        };
        mEmptyPresentation = Utils.createEmptyPresentation(context, disp);
    }

    public void show() {
        Log.v(TAG, "show");
        Utils.serviceShowDialog(mEmptyPresentation);
        Utils.serviceShowDialog(mDrmPresentation);
    }

    public void dismiss() {
        Log.v(TAG, "dismiss");
        // Only mDrmPresentation is tested, so both presentations are dismissed together, and a
        // repeated call skips straight to clearing mContext.
        if (mDrmPresentation != null) {
            mEmptyPresentation.dismiss();
            mEmptyPresentation = null;
            mDrmPresentation.dismiss();
            mDrmPresentation = null;
        }
        mContext = null;
    }

}
