/*
 * Base for a remote playback session that holds the current display and media under one lock. It
 * forwards the public player calls (start, pause, seek, position, duration, playing) to abstract
 * hooks in subclasses. It reports events back through a binder callback taken from a Bundle, as
 * onRequest codes 201 to 207, with a bundle for error, info and play state. connect() stores the
 * media that the path, URI and title getters read. release() tells the remote side, runs
 * onRelease(), and then drops context, callback, display and media.
 */
package com.teltario.playto.notification;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import com.teltario.playto.multitask.DisplayMetaData;

import com.teltario.playto.R;
import com.teltario.playto.export.RemoteMediaPlayerListener;
import com.teltario.playto.export.RemoteMediaPlayerListenerStub;

public abstract class MultitaskRemotePlayer {

	private Context mContext = null;
	/**
	 * Guards every field read or written through the private setters and the getters; it is
	 * created once in the constructor and never replaced.
	 */
	private Object mLock = null;

	private DisplayMetaData display = null;
	private MediaMetaData media = null;

	private PlayerListener listener = null;

	/**
	 * Binder proxy set by setCallbackFromBundle(); while it is null, every remote notification is
	 * skipped.
	 */
	private RemoteMediaPlayerListener callback;

	public MultitaskRemotePlayer(Context context, PlayerListener listener) {
		Log.v("MultitaskRemotePlayer", "MultitaskRemotePlayer()");

		mLock = new Object();

		setListener(listener);
		setContext(context);
	}

	private void setDisplay(DisplayMetaData display) {
		synchronized (mLock) {
			this.display = display;
		}
	}

	private void setMedia(final MediaMetaData media) {
		synchronized (mLock) {
			// Passing null also empties the old map in place, so any other holder of that same
			// object sees it empty too.
			if (this.media != null && media == null) {
				this.media.clear();
			}

			this.media = media;
		}
	}

	private void setListener(PlayerListener listener) {
		synchronized (mLock) {
			this.listener = listener;
		}
	}

	private RemoteMediaPlayerListener getCallback() {
		synchronized (mLock) {
			return callback;
		}
	}

	private void setContext(Context context) {
		synchronized (mLock) {
			mContext = context;
		}
	}

	public final void setCallbackFromBundle(Bundle bundle) {
		synchronized (mLock) {
			if (bundle != null) {
				callback = RemoteMediaPlayerListenerStub.asInterface(bundle
						.getBinder("key_bundle_binder"));
			} else {
				// A null bundle drops the callback, as release() does, so later notifications
				// reach no remote side.
				callback = null;
			}
		}
	}

	/**
	 * Swaps in the new display and media, then empties the previous media map, unless it is the one
	 * just stored, before handing over to onConnect().
	 */
	public final boolean connect(DisplayMetaData display, MediaMetaData media) {
		DisplayMetaData preDisplay = getDisplay();
		MediaMetaData preMedia = getMedia();

		setDisplay(display);

		Log.d("MultitaskRemotePlayer", "connect: ========================= ++");
		Log.d("MultitaskRemotePlayer", "previous display=" + ((preDisplay != null) ? preDisplay.getDeviceName() : "null"));
		Log.d("MultitaskRemotePlayer", "current display=" + ((display != null) ? display.getDeviceName() : "null"));

		Log.d("MultitaskRemotePlayer", String.format("previous media=[ %s ]",
				(preMedia != null) ? String.format("%s", preMedia.getUri()) : "null"));
		Log.d("MultitaskRemotePlayer", String.format("current media=[ %s ]",
				(media != null) ? String.format("%s", media.getUri()) : "null"));

		// All three branches store the new media the same way; they differ only in the log line
		// they write.
		if (preMedia == null) {
			Log.v("MultitaskRemotePlayer", "first connect to media client");

			setMedia(media);
		} else if (preMedia.equals(media)) {
			Log.v("MultitaskRemotePlayer", "reconnect to the same media client");

			setMedia(media);
		} else {
			Log.v("MultitaskRemotePlayer", "reconnect to other media client");

			setMedia(media);
		}

		Log.v("MultitaskRemotePlayer", "release previous media/display");
		// The same object passed again is the media just stored, so it is kept.
		if (preMedia != null && preMedia != media)
			preMedia.clear();

		Log.d("MultitaskRemotePlayer", "connect: ========================= --");

		// Runs after display and media are in place, so the subclass hook can read them through
		// getDisplay() and getMedia().
		return onConnect();
	}

	protected abstract boolean onConnect();

	protected final void notifyPlaybackCompleted() {
		Log.v("MultitaskRemotePlayer", "notifyPlaybackCompleted");

		// Completion goes to both the local listener and the remote callback (code 203); the other
		// notify methods reach only the callback.
		if (listener != null) {
			listener.onPlaybackCompleted();
		}

		RemoteMediaPlayerListener callback = getCallback();
		if (null != callback) {
			try {
				// A RemoteException is only printed, so a vanished remote side does not stop the
				// caller.
				callback.onRequest(203, null);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return;
	}

	protected final void notifyPrepared() {
		Log.v("MultitaskRemotePlayer", "notifyPrepared");

		RemoteMediaPlayerListener callback = getCallback();
		if (null != callback) {
			try {
				callback.onRequest(204, null);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return;
	}

	protected final void notifySeekCompleted() {
		Log.v("MultitaskRemotePlayer", "notifySeekCompleted");

		RemoteMediaPlayerListener callback = getCallback();
		if (null != callback) {
			try {
				callback.onRequest(205, null);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return;
	}

	/**
	 * Returns null before the first connect() and after release().
	 */
	public final String getMediaPath() {
		MediaMetaData data = getMedia();
		if (data == null) {
			return null;
		} else {
			return data.getPath();
		}
	}

	public final String getMediaTitle() {
		String unknown_media = "";
		MediaMetaData data = getMedia();
		Context context = getContext();
		// A missing piece or path falls back to the unknown title; without a context, e.g. after
		// release(), there is none to read and the title stays empty.
		if ((data == null) || (context == null) || (data.getPath() == null)) {
			if (context != null)
				unknown_media = context.getResources().getString(
						R.string.play_to_notification_unknown_media_title);
		} else {
			String path = data.getPath();
			// Any path starting with "http" gets the fixed internet-media title rather than a name
			// taken from the path.
			if (true == path.startsWith("http")) { /* http path */
				unknown_media = getContext().getResources().getString(
						R.string.play_to_notification_internet_media_title);
			} else {
				// Splits on both slash and dot and takes the second-to-last piece. For example,
				// "/sdcard/Music/song.mp3" gives ["", "sdcard", "Music", "song", "mp3"] and so
				// "song", while "a/b/c" gives "b". A path with neither character gives one piece
				// and falls through to the unknown title.
				String[] array = path.split("\\/|\\.");
				if (array != null && array.length > 1) {
					return array[array.length - 2];
				}
				unknown_media = getContext().getResources().getString(
						R.string.play_to_notification_unknown_media_title);
			}
		}
		return unknown_media;
	}

	public final String getMediaUri() {
		MediaMetaData data = getMedia();
		if (data == null) {
			return null;
		} else {
			return data.getUri();
		}
	}

	public final void notifyError(int what, int extra) {
		Log.v("MultitaskRemotePlayer", "notifyError[" + what + ", " + extra + "]");

		RemoteMediaPlayerListener callback = getCallback();
		if (null != callback) {
			Bundle bundle = new Bundle();
			// The remote side reads the two ints back under these keys; the request code is 201.
			bundle.putInt("key_bundle_int_what", what);
			bundle.putInt("key_bundle_int_extra", extra);

			try {
				callback.onRequest(201, bundle);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return;
	}

	protected final void notifyInfo(int what, int extra) {
		// The incoming values are overwritten, so every info report carries what 801 and extra 0
		// under code 202.
		what = 801;
		extra = 0;

		Log.v("MultitaskRemotePlayer", "notifyInfo[" + what + ", " + extra + "]");

		RemoteMediaPlayerListener callback = getCallback();
		if (null != callback) {
			Bundle bundle = new Bundle();
			bundle.putInt("key_bundle_int_what", what);
			bundle.putInt("key_bundle_int_extra", extra);

			try {
				callback.onRequest(202, bundle);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return;
	}

	protected final Context getContext() {
		synchronized (mLock) {
			return mContext;
		}
	}

	public final int getCurrentPosition() {
		// queryPosition() runs twice per call, once for the log and once for the result, so the
		// hook must tolerate repeated calls and the logged value may differ from the one returned.
		Log.v("MultitaskRemotePlayer", "getCurrentPosition()" + queryPosition());

		return queryPosition();
	}

	protected abstract int queryPosition();

	public final String getDisplayName() {
		DisplayMetaData display = getDisplay();
		if (display != null) {
			return display.getDeviceName();
		} else if (getContext() == null) {
			// After release() the context is null, so there is no name to read.
			return null;
		} else {
			return getContext().getResources().getString(
					R.string.play_to_notification_unknown_display_name);
		}
	}

	public final int getDuration() {
		// queryDuration() likewise runs twice, once for the log and once for the returned value.
		Log.v("MultitaskRemotePlayer", "getDuration(): " + queryDuration());

		return queryDuration();
	}

	protected abstract int queryDuration();

	public final boolean isPlaying() {
		Log.v("MultitaskRemotePlayer", "isPlaying()");

		return checkPlaying();
	}

	protected abstract boolean checkPlaying();

	public final void pause() {
		Log.v("MultitaskRemotePlayer", "pause()");

		onPause();
	}

	protected abstract void onPause();

	protected final void notifyPlayingChanged(boolean isPlaying) {
		Log.v("MultitaskRemotePlayer", "notifyUpdatePlayerStatus isPlayingisPlaying: " + isPlaying);

		RemoteMediaPlayerListener callback = getCallback();
		if (callback != null) {
			Bundle bundle = new Bundle();
			// The play state travels as a single boolean under code 206.
			bundle.putBoolean("key_bundle_boolean", isPlaying);

			try {
				callback.onRequest(206, bundle);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return;
	}

	/**
	 * The remote side is told first, while the callback is still set; then the subclass releases,
	 * then the references are cleared. The listener stays: the renderer's stop feedback comes later.
	 */
	public final void release() {
		Log.v("MultitaskRemotePlayer", "release");

		/* called first, then onRelease() */
		Log.v("MultitaskRemotePlayer", "notifyReleased");

		RemoteMediaPlayerListener callback = getCallback();
		if (null != callback) {
			try {
				// Code 207 goes out before onRelease(), while the callback is still set; clearing
				// it first would silence this notice.
				callback.onRequest(207, null);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		onRelease();

		// After these four steps, getMediaPath() and getMediaUri() return null, and the title and
		// display-name getters find no context.
		setContext(null);
		setCallbackFromBundle(null);
		setDisplay(null);
		setMedia(null);
	}

	protected abstract void onRelease();

	/**
	 * Unlike release(), keeps context, callback, display and media in place.
	 */
	public final void reset() {
		Log.v("MultitaskRemotePlayer", "reset");

		onRelease();
	}

	public final void seekTo(int msec) {
		Log.v("MultitaskRemotePlayer", String.format("seekTo( %d ms )", msec));

		doSeekTo(msec);
	}

	protected abstract void doSeekTo(int msec);

	protected final MediaMetaData getMedia() {
		synchronized (mLock) {
			return media;
		}
	}

	protected final DisplayMetaData getDisplay() {
		synchronized (mLock) {
			return display;
		}
	}

	protected final PlayerListener getListener() {
		synchronized (mLock) {
			return listener;
		}
	}

	public final void start() {
		Log.v("MultitaskRemotePlayer", "start()");

		onStart();
	}

	protected abstract void onStart();
}
