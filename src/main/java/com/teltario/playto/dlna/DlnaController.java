/*
 * Client side of a DLNA control service. Commands go out as Messages through sendMessenger, with
 * replyTo set to a Messenger on a private background HandlerThread. There DlnaFeedbackHandler
 * writes discovery caches, the playing flag and the AIDL service back into this object and calls
 * the DlnaListener. Playback control and queries use the IDMCService binder directly on the
 * caller's thread. Shared state sits behind mLock because the feedback thread and callers touch it
 * concurrently. Either the three-argument constructor binds the service, or setBinder must be
 * called after construction; release while playing defers cleanup until a stop reply arrives.
 */
package com.teltario.playto.dlna;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.os.RemoteException;
import android.util.Log;

import com.teltario.DLNA.DMC.DMCConstData;
import com.teltario.DLNA.DMC.IDMCService;

import java.util.ArrayList;
import java.util.List;

public final class DlnaController {

    /**
     * Discovery caches filled by DlnaFeedbackHandler on its own thread; the renderer lists, which
     * callers read, are swapped under mLock.
     */
    List dmsFriendlyNames = null;
    List dmsUuids = null;

    List dmrFriendlyNames = null;
    List dmrUuids = null;

    /**
     * Accumulates content URLs over the pages of one search; reset by a reply page whose start
     * index is 0 or below, or missing.
     */
    List contentUrls = null;

	private Context mContext = null;

	//Use to sync all the DlnaController object, such as boolean playing/releasing
	Object mLock = null;

	private String cachedDmsName = null;
	/**
	 * Device uuid put into every prepare and volume bundle. It is null until selectDMR or
	 * setSelectedDmrUuid sets it, and each prepare method logs and returns while it is null.
	 */
	private String selectedDmrUuid = null;

	//communicate with DlnaService
	private IDMCService remoteService = null;
	/**
	 * Channel to the service, null until onServiceConnected or setBinder; while null,
	 * sendToMessenger logs and drops each message.
	 */
	private Messenger sendMessenger = null;
	/**
	 * Wraps mHandler so replies run on the background thread; sent as replyTo on every outgoing
	 * message and cleared by finishRelease.
	 */
	private Messenger replyMessenger = null;
	/**
	 * Non-null only while this controller holds its own binding; unbindService uses that as its
	 * guard.
	 */
	private ServiceConnection serviceConnection = null;

	//Feedback msg from DlnaService, we call DlnaFeedbackHandler to handle the msg
    private Handler mHandler = null;
	private DlnaListener listener = null;
	private String cachedUri = null;

	//use this for sync all the boolean value
	private boolean playing = false;
	/**
	 * Set by release while playing, so that the next stop reply calls finishRelease instead of
	 * cleanup happening at once.
	 */
	private boolean releasing = false;

	/**
	 * Create one DLNA object for all control
	 */
    public DlnaController(Context context, DlnaListener listener) {
		Log.v("DLNAController", "DLNAServiceHandler.init");
		mLock = new Object();
		// Only the application context is kept, so the controller does not hold on to a caller's
		// Activity or Service.
		mContext = context.getApplicationContext();
		this.listener = listener;

		//communicate with DlnaService
		serviceConnection = null;

		synchronized (mLock) {
			//Start a thread whose Handler receives the replies of the DLNA service
			HandlerThread handlerThread = new HandlerThread("DLNAController", Process.THREAD_PRIORITY_BACKGROUND);
			handlerThread.start();
			// getLooper waits until the new thread has prepared its Looper, so the handler can be
			// built on it immediately.
			Looper looper = handlerThread.getLooper();
			//Create the feedback handler
			mHandler = new DlnaFeedbackHandler(this, looper);
			replyMessenger = new Messenger(mHandler);
		}

		//Set playing and releasing to default value
		setPlaying(false);
		setReleasing(false);
	}

	/**
	 * With bindService true the controller binds the DLNA service itself: once connected it asks
	 * for the AIDL binder (10) and registers (1); finishRelease unregisters (2) and unbinds.
	 */
	public DlnaController(Context context, DlnaListener listener, boolean bindService) {
		this(context, listener);
		if (bindService) {
			serviceConnection = new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName className, IBinder service) {
					Log.v("DLNAController", "onServiceConnected");
					// The send channel must be set before the two requests below, or
					// sendToMessenger would drop them.
					setSendMessenger(new Messenger(service));
					sendToMessenger(DMCConstData.CLIENT_CMD_GET_AIDL_BINDER, null);
					sendToMessenger(DMCConstData.CLIENT_CMD_REGISTER_CLIENT, null);
				}

				@Override
				public void onServiceDisconnected(ComponentName className) {
					// Only logged; the stored send channel and remote service are left in place.
					Log.v("DLNAController", "onServiceDisconnected");
				}
			};
			Intent intent = new Intent();
			intent.setClassName("com.teltario.DLNA", "com.teltario.DLNA.DMC.DMCService");
			// Explicit component plus a flag extra; BIND_AUTO_CREATE on the next line creates the
			// service if it is not running.
			intent.putExtra("key_from_playto", true);
			mContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	private void unbindService() {
		if (serviceConnection != null) {
			// Unregister goes out before unbinding, while the send channel still works.
			sendToMessenger(DMCConstData.CLIENT_CMD_UNREGISTER_CLIENT, null);
			mContext.unbindService(serviceConnection);
			serviceConnection = null;
		}
	}

	/**
	 * The renderer names of the latest 601 reply, or null before one arrives.
	 */
	public final List<String> getDMRNameList() {
		// A copy, because the next 601 reply clears the cached list.
		synchronized (mLock) {
			return dmrFriendlyNames == null ? null : new ArrayList<String>(dmrFriendlyNames);
		}
	}

	/**
	 * Selects by index into the latest 601 reply's renderers.
	 */
	public final void selectDMR(int index) {
		// index must be valid for the latest renderer reply, whose names and uuids share
		// positions; dmrUuids stays null until such a reply arrives.
		synchronized (mLock) {
			setSelectedDmrUuid((String) dmrUuids.get(index));
		}
	}

	/**
	 * Asks the service for the renderers (51); the list arrives as 601.
	 */
	public final void refreshAllDevices() {
		sendToMessenger(DMCConstData.DEVICES_CMD_REFRESH_ALL_DEVICES, null);
	}

	public final void testInternetPhotoViaPushBuffer() {
		// Sends a fixed 640 by 480 JPEG sample through prepareInternetPhotoUri; a renderer must be
		// selected first.
		prepareInternetPhotoUri("http://www.example.com/photo.jpg", "image/jpeg", "photo.jpg", 640, 480);
	}

    private void setSendMessenger(Messenger messenger) {
    	synchronized (mLock) {
    		sendMessenger = messenger;
    	}
    }

	void setRemoteService(IDMCService service) {
        synchronized (mLock) {
            remoteService = service;
        }
	}

	/**
	 * Resets the state, drops the service connection, stops the handler thread and forgets the listener
	 */
    final void finishRelease() {
		Log.v("DLNAController", "finishRelease");
		// Runs first, while sendMessenger is still set, so the unregister message can still be
		// sent.
		unbindService();
		setPlaying(false);
		setReleasing(false);
		setSendMessenger(null);
		synchronized (this.mLock) {
			if (replyMessenger != null)
				replyMessenger = null;
            // setRemoteService takes mLock again; Java monitors are reentrant, so this does not
            // deadlock.
            setRemoteService(null);

			if (mHandler != null) {
				// Queued replies are dropped and the loop ends. When this is called from a stop
				// reply on that same thread, the current message still finishes.
				mHandler.removeCallbacksAndMessages(null);
				mHandler.getLooper().quit();
				mHandler = null;
			}
		}

		synchronized (mLock) {
            // From here on getListener returns null, so onServiceDied and the prepare callbacks
            // are skipped.
            listener = null;
		}
	}

	/**
	 * Reached from every RemoteException; the listener is read under mLock but called outside it.
	 */
	private void notifyServiceDied() {
		Log.e("DLNAController", "notifyServiceDied");
		DlnaListener listener = getListener();
		if (listener != null)
			listener.onServiceDied();
	}

	final DlnaListener getListener() {
		synchronized (this.mLock) {
			return listener;
		}
	}

	private IDMCService getRemoteService() {
		synchronized (mLock) {
			return remoteService;
		}
	}

	private Messenger getSendMessenger() {
		synchronized (mLock) {
			return sendMessenger;
		}
	}

	final boolean isPlayingInternal() {
		synchronized (mLock) {
			return playing;
		}
	}

    final boolean isReleasing() {
		synchronized (mLock) {
			return releasing;
		}
	}

	/**
	 * Builds a Message with the code, this controller's reply channel and an optional bundle, then
	 * sends it one way. With no send channel the message is logged and dropped, and a
	 * RemoteException becomes onServiceDied. Nothing tells the caller which of these happened.
	 */
	final void sendToMessenger(int message, Bundle bundle) {
		Message msg = Message.obtain();
		msg.what = message;
		msg.replyTo = replyMessenger;
		if (bundle != null)
			msg.setData(bundle);

		Messenger messenger = getSendMessenger();
		if (messenger == null)
			Log.e("DLNAController", "null sendToMessenger, can not send");
		else {
			try {
				Log.v("DLNAController", "sendToMessenger.send: " + msg.what);
				messenger.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
				notifyServiceDied();
			}
		}
	}

    final void setPlaying(boolean play) {
		synchronized (mLock) {
			playing = play;
		}
	}

	private void setReleasing(boolean release) {
		synchronized (mLock) {
			releasing = release;
		}
	}

	/**
	 * This is must-set function for init use.
	 * Call after construction by user
	 */
    public final void setBinder(Messenger sendMessenger, IDMCService service) {
		Log.v("DLNAController", "setBinder");
		setSendMessenger(sendMessenger);
		setRemoteService(service);
	}

	/**
	 * duration is in milliseconds and goes out in whole seconds, so 65400 becomes 65. A negative
	 * duration marks a photo, which is sent to play directly. Here the listener is told before the
	 * command is sent, unlike the internet variants.
	 */
	public final void prepareLocalUri(String path, int duration) {
		Log.v("DLNAController", "prepareLocalURI");
		if (selectedDmrUuid == null) {
			Log.e("DLNAController", "mSelectedDMRUUID is null");
			return;
		}

		DlnaListener listener = getListener();
		Bundle bundle = new Bundle();
		Log.v("DLNAController", "set local resource");
		bundle.putString("key_device_uuid", selectedDmrUuid);
		bundle.putString("key_mediainfo_path", path);

		if (duration >= 0) {
			Log.v("DLNAController", "for local music/video");
			bundle.putBoolean("key_is_play_directly", false);
			bundle.putInt("key_mediainfo_duration", duration / 1000);
			if (listener != null)
				listener.onInternetMediaPrepared();
		} else {
			Log.v("DLNAController", "for local photo");
			bundle.putBoolean("key_is_play_directly", true);
			if (listener != null)
				listener.onLocalPhotoPrepared();
		}

		sendToMessenger(DMCConstData.DMC_CMD_SET_LOCAL_URI, bundle);
	}

	/**
	 * All numbers except duration travel as strings built by concatenation. duration goes as int
	 * seconds by integer division, so 1999 ms becomes 1. The listener is told after the send
	 * attempt, whatever its outcome.
	 */
	public final void prepareInternetVideoUri(String uri, int duration, String mimeType
			, String title, String audioCodec, int audioChannelCount, int audioSamplingRate, int audioBitrate
			, String videoCodec, int videoFramerate, int bitrate, int width, int height) {
	    Log.v("DLNAController", "prepareInternetVideoURI");
		if (selectedDmrUuid == null) {
		    Log.e("DLNAController", "mSelectedDMRUUID is null");
		    return;
		}

		Bundle data = new Bundle();
		data.putString("key_device_uuid", this.selectedDmrUuid);
		data.putString("pushbuffer.uri.bundle.key.url", uri);
		data.putInt("key_mediainfo_duration", duration / 1000);
		data.putBoolean("key_is_play_directly", false);
		data.putString("pushbuffer.uri.bundle.key.mimetype", mimeType);
		data.putString("pushbuffer.uri.bundle.key.title", title);
		data.putString("pushbuffer.uri.bundle.key.audiocodec", audioCodec);
		data.putString("pushbuffer.uri.bundle.key.audiochannelcount", "" + audioChannelCount);
		data.putString("pushbuffer.uri.bundle.key.audiosamplingrate", "" + audioSamplingRate);
		data.putString("pushbuffer.uri.bundle.key.audiobitrate", "" + audioBitrate);
		data.putString("pushbuffer.uri.bundle.key.videocodec", videoCodec);
		data.putString("pushbuffer.uri.bundle.key.videoframerate", "" + videoFramerate);
		data.putString("pushbuffer.uri.bundle.key.bitrate", "" + bitrate);
		data.putString("pushbuffer.uri.bundle.key.width", "" + width);
		data.putString("pushbuffer.uri.bundle.key.height", "" + height);
		sendToMessenger(DMCConstData.DMC_CMD_SET_VIDEO_URI_VIA_PUSHBUFFER, data);
		DlnaListener listener = getListener();
		if (listener != null) {
			listener.onInternetMediaPrepared();
		}
	}

	/**
	 * Same bundle shape as the video variant, with album and artist in place of the video fields;
	 * same seconds conversion and listener call.
	 */
	public final void prepareInternetAudioUri(String uri, int duration, String mimeType
			, String title, String album, String artist, String audioCodec, int audioChannelCount
			, int audioSamplingRate, int audioBitrate) {
	    Log.v("DLNAController", "prepareInternetAudioURI");
		if (selectedDmrUuid == null) {
		    Log.e("DLNAController", "mSelectedDMRUUID is null");
		    return;
		}

		Bundle data = new Bundle();
		data.putString("key_device_uuid", this.selectedDmrUuid);
		data.putString("pushbuffer.uri.bundle.key.url", uri);
		data.putInt("key_mediainfo_duration", duration / 1000);
		data.putBoolean("key_is_play_directly", false);
		data.putString("pushbuffer.uri.bundle.key.mimetype", mimeType);
		data.putString("pushbuffer.uri.bundle.key.title", title);
		data.putString("pushbuffer.uri.bundle.key.album", album);
		data.putString("pushbuffer.uri.bundle.key.artist", artist);
		data.putString("pushbuffer.uri.bundle.key.audiocodec", audioCodec);
		data.putString("pushbuffer.uri.bundle.key.audiochannelcount", "" + audioChannelCount);
		data.putString("pushbuffer.uri.bundle.key.audiosamplingrate", "" + audioSamplingRate);
		data.putString("pushbuffer.uri.bundle.key.audiobitrate", "" + audioBitrate);
		sendToMessenger(DMCConstData.DMC_CMD_SET_AUDIO_URI_VIA_PUSHBUFFER, data);
		DlnaListener listener = getListener();
		if (listener != null) {
			listener.onInternetMediaPrepared();
		}
	}

	/**
	 * Played directly with no duration; width and height go as strings, and no listener callback
	 * follows.
	 */
	public final void prepareInternetPhotoUri(String uri, String mimeType, String title, int width, int height) {
	    Log.v("DLNAController", "prepareInternetPhotoURI");
		if (this.selectedDmrUuid == null) {
		    Log.e("DLNAController", "mSelectedDMRUUID is null");
		    return;
		}

		Bundle data = new Bundle();
		data.putString("key_device_uuid", this.selectedDmrUuid);
		data.putString("pushbuffer.uri.bundle.key.url", uri);
		data.putBoolean("key_is_play_directly", true);
		data.putString("pushbuffer.uri.bundle.key.mimetype", mimeType);
		data.putString("pushbuffer.uri.bundle.key.title", title);
		data.putString("pushbuffer.uri.bundle.key.width", width + "");
		data.putString("pushbuffer.uri.bundle.key.height", height + "");
		sendToMessenger(DMCConstData.DMC_CMD_SET_IMAGE_URI_VIA_PUSHBUFFER, data);
	}

    /**
     * The service reports seconds; multiplying by 1000 gives milliseconds, so 42 becomes 42000.
     * Returns 0 with no service or on RemoteException.
     */
    public final int getCurrentPosition() {
		IDMCService service = getRemoteService();
		int position = 0;
		if (service == null) {
			Log.e("DLNAController", "null service, can not getCurrentPosition");
		} else {
		    try {
		    	position = service.getCurrentPosition() * 1000;
		    } catch (RemoteException e) {
				e.printStackTrace();
				notifyServiceDied();
			}
		}

		return position;
	}

    /**
     * Returns the service's value unscaled, or 0 with no service or on RemoteException.
     */
    public final int getDuration() {
		IDMCService service = getRemoteService();
		int duration = 0;
		if (service == null) {
			Log.e("DLNAController", "null service, can not getDuration");
		} else {
			try {
				duration = service.getDuration();
			} catch (RemoteException e) {
				e.printStackTrace();
				notifyServiceDied();
			}
		}

		return duration;
	}

    /**
     * Asks the remote service each time, unlike isPlayingInternal, which reads the flag kept by
     * playing and stop replies; returns false when unavailable.
     */
    public final boolean isPlaying() {
		IDMCService service = getRemoteService();
		boolean result = false;
		if (service == null) {
			Log.e("DLNAController", "null service, can not isPlaying");
		} else {
			try {
				result = service.isPlaying();
			} catch (RemoteException e) {
				e.printStackTrace();
				notifyServiceDied();
			}
		}

		return result;
	}

    public final void setSelectedDmrUuid(String uuid) {
		selectedDmrUuid = uuid;
	}

	/**
	 * Sets the selected renderer's volume, 0 to 100 (DMC_EXTRACMD_SETVOL).
	 */
    public final void setVolume(int volume) {
		Log.v("DLNAController", "setVolume: " + volume);
		Bundle bundle = new Bundle();
		bundle.putString("key_device_uuid", selectedDmrUuid);
		bundle.putInt("key_system_new_vol", volume);
		sendToMessenger(DMCConstData.DMC_EXTRACMD_SETVOL, bundle);
	}

    /**
     * Direct binder call on the caller's thread. A missing service is only logged, and a
     * RemoteException reports onServiceDied.
     */
    public final void pause() {
		Log.v("DLNAController", "pause");
		IDMCService service = getRemoteService();
		if (service == null) {
			Log.e("DLNAController", "null service, can not pause");
		} else {
			try {
				service.pause();
			} catch (RemoteException e) {
				e.printStackTrace();
				notifyServiceDied();
			}
		}

	}

    /**
     * While playing, cleanup waits for the stop reply, which calls finishRelease from the feedback
     * thread; otherwise it happens now.
     */
    public final void release() {
		Log.v("DLNAController", "release");
		if (isPlayingInternal()) {
			// Set before stop so that even a fast stop reply sees the pending release.
			setReleasing(true);
			stop();
		} else
			finishRelease();
	}

    /**
     * seekTime is in milliseconds and sent as whole seconds, so 90500 seeks to 90.
     */
    public final void seekTo(int seekTime) {
		Log.v("DLNAController", "seekTo: " + seekTime);
		IDMCService service = getRemoteService();
		if (service == null) {
			Log.e("DLNAController", "null service, can not seekTo " + seekTime);
		} else {
			try {
				service.seekTo(seekTime / 1000);
			} catch (RemoteException e) {
				e.printStackTrace();
				notifyServiceDied();
			}
		}

	}

    public final void start() {
		Log.v("DLNAController", "start");
		IDMCService service = getRemoteService();
		if (service == null) {
			Log.e("DLNAController", "null service, can not start");
		} else {
			try {
				service.start();
			} catch (RemoteException e) {
				e.printStackTrace();
				notifyServiceDied();
			}
		}

	}

    /**
     * Direct binder call; during release, the service's stop reply completes cleanup.
     */
    public final void stop() {
        Log.v("DLNAController", "stop");
        IDMCService service = getRemoteService();
        if (service == null) {
			Log.e("DLNAController", "null service, can not stop");
		} else {
			try {
				service.stop();
			} catch (RemoteException e) {
				e.printStackTrace();
				notifyServiceDied();
			}
		}
	}
}
