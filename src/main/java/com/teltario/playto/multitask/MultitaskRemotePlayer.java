package com.teltario.playto.multitask;

import android.content.Context;
import android.media.multitask.RemotePlayer;
import android.os.Parcel;

/**
 * MultitaskRemotePlayer class will interact with MediaPlayer's native method.
 * It can represent a remote Media player. (with MediaMetaData)
 * Subclasses should implement their own parsing method and do control conversion(with DisplayMetaData). 
 * Will automatically call parsing method for MediaProcEvent().
 * 
 */
abstract public class MultitaskRemotePlayer {

	// tag 
	public static final String TAG = "MultitaskRemotePlayer";

	// METHOD_BASE()
	private static final int METHOD_BASE =	0;
	
	// define media action
	private static final int METHOD_START =		0;
	private static final int METHOD_STOP = 		1;
	private static final int METHOD_PAUSE = 	2;
	private static final int METHOD_SEEKTO = 	3;
	private static final int METHOD_GETPOSITION = 	4;
	private static final int METHOD_ISPLAYING = 	5;
	
	// process event
	public static final int OK = 0;
	
	// standard presentation API media info (only for local window display)
	// window display
	public static final int MEDIA_INFO_RENDERING_START = 3;
	
	// remote player - client side
	protected Context mContext = null;
	private EventListener mEventListener = null;
	
	// define lock
	private Object mLock = null;
	
	// define data
	private DisplayMetaData mDispMetaData = null;
	private MediaMetaData mMediaMetaData = null;	
	
	// define internal remote player
	private RemotePlayer.MediaProcEvent mMediaProcEvent = null;
	private RemotePlayer mPlayer = null;
	// is mediaplayer connected
	private boolean mIsConnected = false;
	
	// Does connected mediaservice or not
	private boolean mMediaServerDependency = false;
	
	// if the player is turned off by users
	protected boolean mTurnOff = false;

	// for AMD workaround
    protected boolean mDonotNotifyDisconnect = false;
		
    // define callback listener
	public interface EventListener {

		/** called on video prepared */
		abstract public void onPrepared();
		
		/** called on playback completed */
		abstract public void onPlaybackCompleted();
		
		/** called when playback media is stopped */
		abstract public void onStopped(String mimeType);
		
		/** called when playback media is played */
		abstract public void onPlayed(String mimeType);
		
		/** called when remote player is error */
		abstract public void onDMRPlaybackError(String mimeType, int errCode);
		
		/** called when AMD has an error */
		abstract public void onAMDPlaybackError();
		
		/** called when presentation api has an error */
		abstract public void onPresentationPlaybackError();
		
		/** called when music volume adjust */
		abstract public void onMusicVolumeAdjusted();

		/** called when media player data changed */
		abstract public void onMediaPlayerDataChanged(String pkgName, boolean isPlaying, int position);		
	}	
	
	/**
	 * methodName.
	 *  
	 * @param key: The given key.
	 * 
	 * @return The method name.
	 */	
	public static String methodName(int key) {
		
		String value;
				
		switch (key) {
		
		case METHOD_START:
			value = "start cmd";		
			break;
		case METHOD_STOP:
			value = "stop cmd";
			break;
		case METHOD_PAUSE:
			value = "pause cmd";
			break;
		case METHOD_SEEKTO:
			value = "seekTo cmd";
			break;
		case METHOD_GETPOSITION:
			value = "getPosition cmd";
			break;
		case METHOD_ISPLAYING:
			value = "isPlaying cmd";
			break;
		default:
			value = "Unknown";
		}
		
		return value;
	}

	/**
	 * connectMediaMetaData.
	 * 
	 * @param media Media meta data that contain all media infos.
	 * @return The status value of connectMediaMetaData 
	 *         true is connected ok, otherwise is false.
	 */	
	protected boolean connectMediaMetaData(MediaMetaData media) {
		
		Log.v(TAG, "connectMediaMetaData");
		
		if (null == media) {			
			Log.e(TAG, "null media, can not connectMediaMetaData");
			return false;
		}
		
		// A clone is stored so that later clear() on the held copy, from connect() or release(),
		// leaves the caller's object untouched.
		setMediaMetaData((MediaMetaData) media.clone());			
		
    	// decide the mediaserver dependency or not
    	// 1) id >= 0 (not registered media not depend the mediaserver)
    	// 2) mimetype not start with "image" (picture not depend the mediaserver)
		mMediaServerDependency = ((media.getCID() >= 0) && (!media.getMimeType().startsWith("image"))) ? true : false;
    	Log.d(TAG, "decide the mediaserver dependency or not: " + mMediaServerDependency);
    	
    	if (!mMediaServerDependency) {
    		Log.v(TAG, "Not mediaserver dependency, won't communicate with mediaserver");
    	} else {    		
    		// Init is skipped for independent media, so mPlayer keeps whatever state it had; a -1
    		// here fails the whole connect before reset() or onConnect() runs.
    		if (mPlayer.init( media.getCID() ) == -1) {    	
    			return false;
    		}
    	}
		
		return true;
	}	

	/**
	 * notifyReconnected.
	 * 
	 */	
	private void notifyReconnected() {
		
		Log.v(TAG, "notifyReconnected");
		if (!mMediaServerDependency) {
    		Log.v(TAG, "Not mediaserver dependency, won't communicate with mediaserver");
    	} else { 
    		mIsConnected = true;
    		// The reconnect path passes 1 where notifyConnected passes 0, so the native side can
    		// tell a reconnect to the same media from a first connection.
    		Parcel end = Utils.obtainParcel(1);
    		RemotePlayer.native_connected(end);
    		end.recycle();    	
    	}
	}
	
	/**
	 * notifyConnected.
	 * 
	 */	
	protected void notifyConnected() {
		
		Log.v(TAG, "notifyConnected");
		if (!mMediaServerDependency) {
    		Log.v(TAG, "Not mediaserver dependency, won't communicate with mediaserver");
    	} else { 
    		Log.v(TAG, "trigger by mediaserver");
    		mIsConnected = true;
    		Parcel end = Utils.obtainParcel(0);
    		RemotePlayer.native_connected(end);
    		end.recycle();
    	}
	}
	
	/**
	 * notifySeekCompleted.
	 * 
	 */	
	protected void notifySeekCompleted() {
		
		Log.v(TAG, "notifySeekCompleted");
		if (!mMediaServerDependency) {
    		Log.v(TAG, "Not mediaserver dependency, won't communicate with mediaserver");
    	} else {
    		RemotePlayer.native_seekcompleted();
    	}
	}
	
	/**
	 * notifyDisconnected.
	 * 
	 */	
	protected void notifyDisconnected() {
		
		Log.v(TAG, "notifyDisconnected");
		if (!mMediaServerDependency) {
    		Log.v(TAG, "Not mediaserver dependency, won't communicate with mediaserver");
    	} else {
    		// Playing state and position are read from the subclass before the parcel is built, so
    		// the subclass must still be able to answer at this point.
    		int isPlaying = (isPlaying() == true) ? 1 : 0;
    		int positionMs = getCurrentPosition();
    		Log.v(TAG, String.format("native_disconnected [%d,%d]", isPlaying, positionMs));
    		Parcel end = Utils.obtainParcel(isPlaying, positionMs);
    		RemotePlayer.native_disconnected(end);
    		end.recycle();
    		// Cleared only after the native call, so a listener snapshot taken just before still
    		// sees the connection as live.
    		mIsConnected = false;
    	}
	}
	
	/**
	 * notifyPlaybackCompleted.
	 * 
	 */	
	protected void notifyPlaybackCompleted() {

		Log.v(TAG, "notifyPlaybackCompleted");
        // The listener hears completion even for media that does not depend on the media server;
        // only the native notification is gated.
        EventListener listener = getEventListener();
        if (null != listener) {
        	listener.onPlaybackCompleted();
        }
		if (!mMediaServerDependency) {
    		Log.v(TAG, "Not mediaserver dependency, won't communicate with mediaserver");
    	} else { 
    		RemotePlayer.native_playbackcompleted();
    	}
	}

	/**
	 * notifyError.
	 * @param what: the error type.
	 * @param extra: an extra code specific to the error type.
	 * 
	 */	
	protected void notifyError(int what,int extra) {
		
		Log.v(TAG, "notifyError[" + what + ", " + extra + "]");
		if (!mMediaServerDependency) {
    		Log.v(TAG, "Not mediaserver dependency, won't communicate with mediaserver");
    	} else { 
    		RemotePlayer.native_error(what, extra);
    	}
	}
	
	/**
	 * notifyInfo.
	 * @param what: the info type.
	 * @param extra: an extra code specific to the info type.
	 * 
	 */
	protected void notifyInfo(int what, int extra) {
		Log.v(TAG, "notifyInfo[" + what + ", " + extra + "]");
		
		if (!mMediaServerDependency) {
    		Log.v(TAG, "Not mediaserver dependency, won't communicate with mediaserver");
    	} else {
    		RemotePlayer.native_info(what, extra);
    	}
        
  	}
	
	/**
	 * notifyBuffering.
	 * @param percent: representing the total percentage of the content that has been buffered .
	 * 
	 */
	protected void notifyBuffering(int percent) {
		
		Log.v(TAG, "notifyBuffering: " + percent);
		if (!mMediaServerDependency) {
    		Log.v(TAG, "Not mediaserver dependency, won't communicate with mediaserver");
    	} else {
    		RemotePlayer.native_buffering(percent);	
    	}
	}
		
	/**
	 * MultitaskRemotePlayer.
	 *  
	 * @param context: The context to use.
	 * @param ln: The event listener.
	 * 
	 */	
	public MultitaskRemotePlayer(Context context, EventListener ln) {
				
		Log.v(TAG, "RemotePlayer()");
		
		// object lock
		mLock = new Object();
		
		// 1) remote player - client side
		mContext = context;
		mEventListener = ln;
		
		// 2) MediaProcEvent()
		mMediaProcEvent = new RemotePlayer.MediaProcEvent() {
						
			@Override
			public int invoke(int msg, int ext1, int ext2) {
				
				int retVal = 0;
				
				switch (msg) {
					
				case METHOD_START:
					start();
					break;
				case METHOD_STOP:
					stop();
					break;
				case METHOD_PAUSE:
					pause();
					break;
				case METHOD_SEEKTO:
					// ext1 carries the seek target in milliseconds; ext2 is ignored for every
					// command.
					seekTo(ext1);		
					break;				
				case METHOD_ISPLAYING:
					// Booleans cross the native boundary as 1 or 0.
					retVal = (isPlaying()) ? 1 : 0;
					break;
				case METHOD_GETPOSITION:
					retVal = getCurrentPosition();
					break;
				}
				return retVal;
			}			
		};
		
		// 3) new a instance of player
		mPlayer = new RemotePlayer(mMediaProcEvent);		
	}

	/**
	 * start playback.
	 * 
	 */	
	public void start() {
		
		Log.v(TAG, "start()");
		onStart();		
	}
	
	/**
	 * seekTo(int).
	 * @param msec: The time to seek to.
	 * 
	 */	
	public void seekTo(int msec) {
		
		Log.v(TAG, String.format("seekTo( %d ms )", msec));
		onSeekTo( msec );		
	}

	/**
	 * isPlaying.
	 * 
	 * @return The status value of isPlaying.
	 * 
	 */	
	public  boolean isPlaying() {
		
		return onIsPlaying();
	}
	
	/**
	 * getCurrentPosition.
	 * 
	 * @return The position value of getCurrentPosition.
	 * 
	 */	
	public int getCurrentPosition() {
		
		return onGetCurrentPosition();
	}

	/**
	 * stop.
	 * 
	 */	
	public void stop() {
		
		onStop();
	}	
	
	/**
	 * pause.
	 * 
	 */	
	public  void pause() {
		
		Log.v(TAG, "pause()");
		onPause();
	}
		
	/**
	 * release.
	 * 
	 */	
	public void release() {
		
		Log.v(TAG, "release"); 
		// 1) remote player release.
		
		if (mDonotNotifyDisconnect) {
            Log.v(TAG, "AMD error, we won't notifyDisconnected");
        } else {
        	// Must run before notifyDisconnected(), which clears mIsConnected and would make this
        	// snapshot a no-op.
        	notifyMediaPlayerDataChanged();
            notifyDisconnected();
        }

        // internal variable
        reset();
        
        // specific variable
        onRelease();
        
        // reference object
        setContext(null);
        setDisplayMetaData(null);
        setMediaMetaData(null);
			
		// mPlayer is nulled here, so connect() after release() fails with a NullPointerException
		// once media depends on the media server.
		if (null != mPlayer) {
			mPlayer.release();
			mPlayer = null;
		}
		
		mMediaProcEvent = null;		
	}
	
	/**
	 * getMediaUri.
	 * 
	 * @return The string value of media uri
	 * 
	 */	
	public String getMediaUri() {
		
		String value = null;
		MediaMetaData media = getMediaMetaData();
		
		if (null != media) {
						
			value = media.getURI();
		}	
		return value;	
	}
	
	/**
	 * getMediaName.
	 * 
	 * @return The string value of media name
	 * 
	 */	
	public String getMediaName() {
		
		String value = "Unknown media";
		MediaMetaData media = getMediaMetaData();
		Context context = getContext();
		
		if ((null != media) && (null != context)) {
						
			String filePath = media.getURI();
			
			// Throws if the media URI is null.
			if (true == filePath.startsWith("http")) {
				
				// network media : use the label of the playing application
				value = Utils.getApplicationLabel(context, media.getProcessName());
				
			} else {
				
				// Splits on slashes and dots and takes the second-to-last token, e.g.
				// "/mnt/sdcard/Movies/gif/ccmi.mp4" gives "ccmi"; a name without an extension
				// gives its parent folder instead.
				String [] vecToken = filePath.split("\\/|\\.");
				
				// true : /mnt/sdcard/Movies/gif/ccmi.mp4
				// value : ccmi
				if (null != vecToken) {
					if (vecToken.length > 1) {
						value = vecToken[vecToken.length - 2];
					}
				}
			}
		}
		
		return value;
	}
		
	/**
	 * getDisplayName.
	 * 
	 * @return The string value of display name
	 * 
	 */	
	public String getDisplayName() {
		
		String value = "Unknown display";
		
		DisplayMetaData disp = getDisplayMetaData();
		
		if (null != disp) {
			
			value = disp.getDeviceName();
		}		
		
		return value;
	}
	
	/**
	 * reset.
	 * 
	 */	
	private void reset() {
		
		// whether remote player is connected or not
		mIsConnected = false;
		mDonotNotifyDisconnect = false;
	}
	
	/**
	 * notifyMediaPlayerDataChanged.
     *
     * Notify the event listener of the media player's process name,
     * playing state and playback position (in millisecond).
     * 
	 */	
	private void notifyMediaPlayerDataChanged() {
		
		Log.v(TAG, "notifyMediaPlayerDataChanged");
        MediaMetaData media = getMediaMetaData();
        EventListener listener = getEventListener();
        
        // Nothing is reported unless a connection was marked live, media is set and a listener
        // exists.
        if ((true == mIsConnected) && (null != media) && (null != listener)) {
        	
        	boolean isPlaying = isPlaying();
        	int positionMs = getCurrentPosition();
        	        	
        	Log.v(TAG, String.format("notifyMediaPlayerDataChanged: isPlaying = %s, positionMs = %d",
        			(true == isPlaying) ? "true" : "false", positionMs ));
        	
        	listener.onMediaPlayerDataChanged(
        			media.getProcessName(), isPlaying, positionMs);
        }
	}
	
	/**
	 * turnOff.
     *
     * Set the mTurnOff variable to be true.
     * 
	 */	
	public void turnOff() {
		
		Log.v(TAG, "turnOff");
		mTurnOff = true;
	}	
	
	/**
	 * connect(DisplayMetaData, MediaMetaData). 
	 *  
	 * @param newDisp: The new disp.
	 * @param newMedia: The new media.
	 * 
	 */	
	public boolean connect(DisplayMetaData newDisp, MediaMetaData newMedia) {

		DisplayMetaData prevDisp = getDisplayMetaData();
		MediaMetaData prevMedia = getMediaMetaData();
		
		// The display is replaced before the media is checked, so a failed connect still leaves
		// the new display in place.
		setDisplayMetaData(newDisp);
		
		Log.d(TAG,"connect: ========================= ++");
		
		Log.d(TAG,"previous display=" + ((null != prevDisp) ? prevDisp.getDeviceName() : "null"));
		Log.d(TAG,"current display=" + ((null != newDisp) ? newDisp.getDeviceName() : "null"));
		Log.d(TAG,String.format("previous media=[ %s ]", (null != prevMedia) ? String.format("%d, %s, %s", prevMedia.getCID(), prevMedia.getProcessName(), prevMedia.getURI()) : "null"));
		Log.d(TAG,String.format("current media=[ %s ]", (null != newMedia) ? String.format("%d, %s, %s", newMedia.getCID(), newMedia.getProcessName(), newMedia.getURI()) : "null"));
		
		// connect to mediaserver
		if (null == prevMedia) {
			
			Log.v(TAG, "first connect to media client");
			if (!connectMediaMetaData(newMedia)) {
				Log.e(TAG, "notifySetup error, can not connect to mediaserver");	
				return false;
			}
			
		} else if (prevMedia.equals(newMedia)) {
			
			Log.v(TAG, "reconnect to the same media client");

			if (!connectMediaMetaData(newMedia)) {
				Log.e(TAG, "notifySetup error, can not reconnect to the same media client");	
				return false;
			}
			
			Log.d(TAG,"connect: ========================= --");
			// Returns early without clearing prevMedia, reset() or onConnect(); the previous media
			// object is already replaced by the new clone.
			notifyReconnected();
			return true;
			
		} else {
			
			Log.v(TAG, "reconnect to other media client");
			
			// notifyDisconnected old connection
			notifyMediaPlayerDataChanged();
			notifyDisconnected();
			
			if (!connectMediaMetaData(newMedia)) {
				Log.e(TAG, "notifySetup error, can not reconnect to other media client");	
				return false;
			}
						
		}
		
		Log.v(TAG, "release previous media/display");
		// step 1. release previous media/display
		if (null != prevMedia) {
			// prevMedia is the clone held before this call, already replaced, so clearing it
			// cannot affect the new media.
			prevMedia.clear();
		}
		
		Log.v(TAG, "reset, and onConnect");
		// step 2. reset
		reset();
				
		// step 3. onConnect
		Log.d(TAG,"connect: ========================= --");		
		return onConnect();
	}
	
	/**
	 * setContext(Context).
	 * 
	 * set context of remote player.
	 * 
	 */
	private void setContext(Context context) {
		
		synchronized (mLock) {
			
			mContext = context;
		}
	}
	
	/**
	 * getContext().
	 * 
	 * get context of remote player.
	 * 
	 * @return The value of context. 
	 */
	protected Context getContext() {
		
		synchronized (mLock) {
			
			return mContext;
		}		
	}
	
	/**
	 * setEventListener(EventListener).
	 * 
	 * set event listener of remote player.
	 * 
	 */
	private void setEventListener(EventListener eventListener) {
		
		synchronized (mLock) {
			
			mEventListener = eventListener;
		}
	}
	
	/**
	 * getEventListener().
	 * 
	 * get event listener of remote player.
	 * 
	 * @return The value of event listener. 
	 */
	protected EventListener getEventListener() {
		
		synchronized (mLock) {
			
			return mEventListener;
		}		
	}
	
	/**
	 * setMediaMetaData(MediaMetaData).
	 * 
	 * set media meta data of remote player.
	 * 
	 */	
	private void setMediaMetaData(MediaMetaData media) {
		
		synchronized (mLock) {
			
			// Clearing the old data happens only when unsetting; replacing with a new object
			// leaves the old one for the caller to clear, as connect() does.
			if ((null != mMediaMetaData) && (null == media)) {
				mMediaMetaData.clear();
				mMediaMetaData = null;
			}
			
			mMediaMetaData = media;
		}		
	}
	
	/**
	 * getMediaMetaData().
	 * 
	 * get media meta data of remote player.
	 * 
	 * @return The value of MediaMetaData. 
	 */
	protected MediaMetaData getMediaMetaData() {
		
		synchronized (mLock) {
			
			return mMediaMetaData;
		}		
	}
	
	/**
	 * setDisplayMetaData(DisplayMetaData).
	 * 
	 * set display meta data of remote player.
	 * 
	 */	
	private void setDisplayMetaData(DisplayMetaData dp) {
		
		synchronized (mLock) {
			
			mDispMetaData = dp;
		}		
	}
	
	/**
	 * getDisplayMetaData().
	 * 
	 * get display meta data of remote player.
	 * 
	 * @return The value of DisplayMetaData. 
	 */
	protected DisplayMetaData getDisplayMetaData() {
		
		synchronized (mLock) {
			
			return mDispMetaData;
		}		
	}	
	
	// abstract to onStart()
	abstract protected void onStart();
	
	// abstract to onSeekTo()
	abstract protected void onSeekTo(int msec);
	
	// abstract to onIsPlaying()
	abstract protected boolean onIsPlaying();
	
	// abstract to onGetCurrentPosition()
	abstract protected int onGetCurrentPosition();
	
	// abstract to onStop()
	abstract protected void onStop();

	// abstract to onPause()
	abstract protected void onPause();
					
	// abstract to onRelease()
	abstract protected void onRelease();
	
	// abstract to onConnect()
	abstract protected boolean onConnect();
}
