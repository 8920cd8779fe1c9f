/*
 * Runs a Presentation window on one Display that shows a video SurfaceView centered in a
 * RelativeLayout, with a pause icon and a progress spinner on top. Each public call that touches
 * the window or its views wraps its work in a NewComingEvent posted to a main-looper Handler. That
 * work therefore runs on the main thread, in call order, whatever thread made the call. show
 * builds the window, its onCreate queues the layout build and then the spinner, and dismiss
 * releases everything. The surface view and holder are guarded by mLock because the getters and
 * setHolder may run on other threads.
 */
package com.teltario.playto.multitask;

import android.app.Presentation;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

public class VideoPresentation {
    private final static String TAG = "VideoPresentation";

    private Context mContext = null;
    private Display mDisplay = null;
    /**
     * Added to the surface view's holder when the layout is built, so surface lifecycle events
     * reach the caller.
     */
    private SurfaceHolder.Callback mCallback = null;
    /**
     * Guards mSurfaceView and mHolder, which are read and written both on the main thread and on
     * callers' threads.
     */
    private Object mLock = null;

    private SurfaceView mSurfaceView = null;
    private SurfaceHolder mHolder = null;

    private Presentation mPresentation = null;
    private ImageView mPauseView = null;
    private ProgressBar mBufferingView = null;
    /**
     * The media size that onMeasure uses to fix the aspect ratio. It stays 0 until setVideoSize
     * runs, and the view then keeps its measure-spec size.
     */
    private int mMediaWidth = 0;
    private int mMediaHeight = 0;

    /**
     * Bound to the main looper, so events run on the UI thread even when posted from a background
     * thread.
     */
    private Handler mUIHandler = null;
    /**
     * The message code that marks a posted NewComingEvent; messages with any other code are
     * ignored.
     */
    private int NEW_COMING_EVENT = -123;

    public VideoPresentation(Context context, Display display, SurfaceHolder.Callback callback) {
        Log.v(TAG, "VideoPresentation.init");
        this.mContext = context;
        this.mDisplay = display;
        this.mCallback = callback;
        this.mLock = new Object();
        this.mMediaWidth = 0;
        this.mMediaHeight = 0;

        this.mUIHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                int what = msg.what;
                if (NEW_COMING_EVENT == what) {

                    // The event arrives as the message obj and is run with a null argument.
                    final NewComingEvent event = (NewComingEvent) msg.obj;
                    Log.d(TAG, "handleMessage: " + event.name());
                    event.handleMessage(null);
                }
            }
        };
    }

    public void dismiss() {
        Log.v(TAG, "dismiss");
        // Runs on the main thread after every event posted before it, so a queued show or size
        // change is handled first.
        postNewComingEvent(new NewComingEvent("dismiss") {
            @Override
            public void handleMessage(Object obj) {
                if (mPresentation != null) {
                    mPresentation.dismiss();
                    mPresentation = null;
                }

                // Cleared under the lock so a getter on another thread sees the view and holder
                // become null together.
                synchronized (mLock) {
                    mSurfaceView = null;
                    mHolder = null;
                }
                mPauseView = null;
                mBufferingView = null;
                mContext = null;
                mDisplay = null;
                mCallback = null;
            }
        });
    }

    public void show() {
        Log.v(TAG, "show");
        postNewComingEvent(new NewComingEvent("show") {
            @Override
            public void handleMessage(Object obj) {
                // A second show while the window exists only shows it again.
                if (mPresentation == null) {
                    mPresentation = new Presentation(mContext, mDisplay) {
                        @Override
                        protected void onCreate(Bundle savedInstanceState) {
                            super.onCreate(savedInstanceState);
                            // Hide the title bar
                            getWindow().requestFeature(Window.FEATURE_NO_TITLE);

                            // Posted instead of run here, so the layout is built after onCreate
                            // returns. The buffering event posted below is queued behind it and
                            // finds the views already built.
                            postNewComingEvent(new NewComingEvent("onCreate") {
                                @Override
                                public void handleMessage(Object obj) {
                                    if (mPresentation == null) {
                                        Log.e(TAG, "NewComingEvent.onCreate, but null mPresentation");
                                    } else {
                                        RelativeLayout relativeLayout = new RelativeLayout(getContext());

                                        synchronized (mLock) {
                                            mSurfaceView = new SurfaceView(getContext()) {
                                                @Override
                                                protected void onMeasure(int widthMeasureSpec,
                                                                         int heightMeasureSpec) {
                                                    // getDefaultSize returns the spec size under AT_MOST
                                                    // or EXACTLY, and the media size only under
                                                    // UNSPECIFIED.
                                                    int width = getDefaultSize(mMediaWidth,
                                                            widthMeasureSpec);
                                                    int height = getDefaultSize(mMediaHeight,
                                                            heightMeasureSpec);
                                                    // Shrinks one side so width/height matches the media
                                                    // ratio, comparing cross products. Example: a
                                                    // 1920x1080 spec with 640x480 media gives 691200 <
                                                    // 921600, so width becomes 640*1080/480 = 1440 and
                                                    // the view measures 1440x1080. Integer division
                                                    // truncates the corrected side.
                                                    if (mMediaWidth > 0 && mMediaHeight > 0) {
                                                        if (mMediaWidth * height > mMediaHeight
                                                                * width) {
                                                            Log.v(TAG, "media too tall, correcting");
                                                            height = mMediaHeight * width
                                                                    / mMediaWidth;
                                                        } else if (mMediaWidth * height < mMediaHeight
                                                                * width) {
                                                            Log.v(TAG, "media too wide, correcting");
                                                            width = mMediaWidth * height
                                                                    / mMediaHeight;
                                                        } else {
                                                            Log.v(TAG, "aspect ratio is correct: "
                                                                    + width + "/" + height + "="
                                                                    + mMediaWidth + "/"
                                                                    + mMediaHeight);
                                                        }
                                                    }
                                                    Log.v(TAG, String.format(
                                                            "setMeasuredDimension[ %d, %d ]",
                                                            width, height));
                                                    setMeasuredDimension(width, height);
                                                }
                                            };
                                        }

                                        mSurfaceView.getHolder().addCallback(mCallback);
                                        Utils.adjustViewCenterInParent(mSurfaceView);
                                        // 0 is the fully transparent color.
                                        mSurfaceView.setBackgroundColor(0);

                                        mPauseView = createPauseView(getContext());
                                        mBufferingView = createBufferingView(getContext());

                                        // Add the SurfaceView in order below the PauseView
                                        relativeLayout.addView(mSurfaceView);
                                        // Children added later draw on top, so the pause icon and
                                        // then the spinner sit above the video.
                                        relativeLayout.addView(mPauseView);
                                        relativeLayout.addView(mBufferingView);

                                        mPresentation.setContentView(relativeLayout);

                                    }
                                }
                            });
                            // Shows the spinner until isPlayingPresentation reports a state.
                            bufferingPresentation(true);
                        }

                        @Override
                        public void onDisplayRemoved() {
                            Log.v(TAG, "onDisplayRemoved");
                            super.onDisplayRemoved();
                        }
                    };
                }

                // Raises the window type where needed and shows it, as serviceShowDialog does for
                // any dialog.
                Utils.serviceShowDialog(mPresentation);
            }
        });
    }

    /**
     * Hides the spinner, and shows the pause icon only when playing is false. Before the layout is
     * built or after dismiss the views are null, and only an error is logged.
     */
    public void isPlayingPresentation(final boolean playing) {
        Log.v(TAG, "isPlayingPresentation: " + playing);
        postNewComingEvent(new NewComingEvent("isPlayingPresentation") {
            @Override
            public void handleMessage(Object obj) {
                if (mBufferingView == null || mPauseView == null) {
                    Log.e(TAG, "isPlayingPresentation, but null mBufferingView or mPauseView");
                } else {
                    mBufferingView.setVisibility(View.GONE);
                    mPauseView.setVisibility(playing ? View.GONE : View.VISIBLE);
                }
            }
        });
    }

    /**
     * Hides the pause icon and shows the spinner only while buffering, with the same null handling
     * as isPlayingPresentation. Between them, at most one overlay is visible after either call.
     */
    public void bufferingPresentation(final boolean buffering) {
        Log.v(TAG, "bufferingPresentation: " + buffering);
        postNewComingEvent(new NewComingEvent("bufferingPresentation") {
            @Override
            public void handleMessage(Object obj) {
                if (mBufferingView == null || mPauseView == null) {
                    Log.e(TAG, "bufferingPresentation, but null mBufferingView or mPauseView");
                } else {
                    mPauseView.setVisibility(View.GONE);
                    mBufferingView.setVisibility(buffering ? View.VISIBLE : View.GONE);
                }
            }
        });
    }

    /**
     * Returns null before the layout event has run and after dismiss.
     */
    public SurfaceView getSurfaceView() {
        synchronized (mLock) {
            return mSurfaceView;
        }
    }

    /**
     * Returns null until setHolder is called and after dismiss.
     */
    public SurfaceHolder getSurfaceHolder() {
        synchronized (mLock) {
            return mHolder;
        }
    }

    /**
     * The holder is not taken from mSurfaceView, so the caller must pass it here before
     * setVideoSize can resize the surface.
     */
    public void setHolder(SurfaceHolder holder) {
        synchronized (mLock) {
            mHolder = holder;
        }
    }

    public void setVideoSize(final int width, final int height) {
        Log.v(TAG, "setVideoSize: " + width + ", " + height);
        // Posted like every view change, so the size that onMeasure reads and the surface are
        // touched on the main thread only.
        postNewComingEvent(new NewComingEvent("setVideoSize") {
            @Override
            public void handleMessage(Object obj) {
                mMediaWidth = width;
                mMediaHeight = height;
                // A zero width or height only stores the value, and onMeasure then skips the ratio
                // correction.
                if (0 != mMediaWidth) {
                    if (0 != mMediaHeight) {
                        Log.v(TAG, String.format("holder.setFixedSize [ %d, %d ]", mMediaWidth, mMediaHeight));
                        synchronized (mLock) {
                            if (mHolder == null || mSurfaceView == null) {
                                Log.e(TAG, "mHolder or mSurfaceView should NOT be null, maybe setHolder first?");
                            } else {
                                // setFixedSize makes the surface buffer match the media size,
                                // while requestLayout reruns onMeasure with the new ratio to size
                                // the view on screen.
                                mHolder.setFixedSize(mMediaWidth, mMediaHeight);
                                mSurfaceView.requestLayout();
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * obtainMessage attaches the event as obj, and sendToTarget appends it to the main queue.
     */
    private void postNewComingEvent(NewComingEvent e) {
        mUIHandler.obtainMessage(NEW_COMING_EVENT, e).sendToTarget();
    }

    /**
     * Starts hidden and centered; isPlayingPresentation(false) makes it visible.
     */
    private ImageView createPauseView(Context context) {
        ImageView iv = new ImageView(context);
        iv.setScaleType(ImageView.ScaleType.CENTER);
        iv.setVisibility(View.GONE);
        iv.setImageDrawable(context.getResources().getDrawable(android.R.drawable.ic_media_pause));
        Utils.adjustViewCenterInParent(iv);
        return iv;
    }

    /**
     * Starts hidden; the buffering event queued from onCreate makes it visible.
     */
    private ProgressBar createBufferingView(Context context) {
        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setVisibility(View.GONE);
        Utils.adjustViewCenterInParent(progressBar);
        return progressBar;
    }
}
