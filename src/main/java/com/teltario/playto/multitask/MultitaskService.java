/*
 * Runs the multitask playback pipeline for media sent to a remote sink: a presentation display, an
 * AMD sink or a DLNA renderer. onCreate starts a test DLNA helper, and once that helper connects,
 * its callback calls init with a debug sink. init stores the context, builds a StateMachine whose
 * IDLE, CLONE, HOOK and UNHOOK callbacks create, reconnect or release the remote player, then adds
 * the display and registers a broadcast receiver. Media reports from a MultitaskObserver are
 * sorted into local, mirror or multitask handling and forwarded to the state machine. Most
 * receiver and player callbacks are queued on the state machine as NewComingEvent objects, and
 * shared fields are read and written under mLock; release undoes init in reverse.
 */
package com.teltario.playto.multitask;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.display.DisplayManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.Messenger;
import android.telephony.TelephonyManager;
import android.view.Display;

import com.teltario.DLNA.DMC.IDMCService;
import com.teltario.playto.PlayToAnalytics;
import com.teltario.playto.dlna.TestPlayToService;
import com.teltario.playto.export.Amd;
import com.teltario.playto.export.Dmr;
import com.teltario.playto.export.RemoteTarget;
import com.teltario.playto.export.Wfd;

import java.util.List;

/**
 * A bound service. A client binds, takes the instance from LocalServierBinder.getService, and must
 * call init before the photo and URI methods do anything: until then getStateMachine returns null
 * and those methods only log.
 */
public class MultitaskService extends Service {

	private static final String TAG = "MultitaskService";

	/**
	 * Set by analyticsSet under mLock. While it is null, analyticsPreferApp logs an error and
	 * pushes nothing, which is the case for the debug init path that passes null.
	 */
	private PlayToAnalytics mAnalytics;
	EventListener mEventListener = null;
	/**
	 * Guards most mutable fields through small synchronized getters and setters. Java monitors are
	 * reentrant, so init and release can call reset and the add/remove helpers, which lock it
	 * again, while already holding it.
	 */
	private Object mLock = new Object();
	/**
	 * Set together with mDisplayListener by addDisplayManagerListener and cleared together by
	 * removeDisplayManagerListener, so a null manager means no listener is registered.
	 */
	private DisplayManager mDisplayManager = null;
	private DisplayManager.DisplayListener mDisplayListener = null;
	/**
	 * Created together with mMediaListener in addMediaServerListener and dropped together in
	 * removeMediaServerListener; a non-null observer is how later calls know only to refresh.
	 */
	private MultitaskObserver mMediaObserver = null;
	private MultitaskObserver.MediaServerListener mMediaListener = null;

	/**
	 * The one player currently connected to a sink, replaced through setRemotePlayer and released
	 * only by removeRemotePlayer.
	 */
	private MultitaskRemotePlayer mRemotePlayer = null;
	/**
	 * One listener shared by every player that createRemotePlayer builds; it is created on first
	 * use and cleared again only when no player could be built.
	 */
	private MultitaskRemotePlayer.EventListener mRemotePlayerEventListener = null;
	/**
	 * Non-null exactly while the receiver is registered, so a second add is skipped and a second
	 * remove is a no-op.
	 */
	private BroadcastReceiver mRemotePlayerEventReceiver = null;

	/**
	 * Created in init and released in release; every dispatch site checks it for null and logs
	 * instead of dispatching.
	 */
	private StateMachine mStateMachine = null;
	private Context mContext = null;
	/**
	 * Captured on entering HOOK from the recent task list and reused by the START_ACTIVITY event;
	 * if it is null, that event builds an ACTION_VIEW intent instead.
	 */
	private Intent mHookIntent = null;
	/**
	 * Process name of the media that entered HOOK. It selects the in-house or third-party
	 * notification style and is the target package for broadcastToInHouseAp.
	 */
	private String mHookPkgName = null;
	private RemotePlayerNotificationBar mNotificationBar = null;
	private DrmCannotPlaybackDialog mDrmDialog = null;
    /**
     * True only after a ringing or outgoing call paused playback, so hanging up resumes a player
     * the phone paused and not one the user paused.
     */
    private boolean mIsMediaPauseByPhone = false;
    /**
     * Set by the screen-off event and cleared by the screen-on event; screen-on restores media
     * only while this is set.
     */
    private boolean mIsScreenOff = false;
    /**
     * A clone of the playing media taken at screen-off, replayed through onMediaAdd at screen-on
     * and then cleared.
     */
    private MediaMetaData mBackgroundMediaMetaData = null;
    /**
     * When true, an AMD sink gets a PresentationPlayer instead of an AmdPlayer, and onPrepared
     * starts playback itself. It is set from media orientation in onMediaAdd and forced true after
     * an AMD playback error.
     */
    private boolean mChangeToWfdMode = false;

    /**
     * Photo ids are negative so they never collide with media-server ids. Starting at -1,
     * successive photos get -2, -3, -4, then -1 again.
     */
    private int mPhotoID = -1;
    /**
     * Id of the DRM content whose dialog may be on screen; -1 means none. onMediaRemove compares
     * against it to dismiss the dialog instead of dispatching a removal.
     */
    private int mDrmContentID = -1;

    /**
     * At most one subtitle prompt is kept; onMediaAdd creates a new one only while this is null,
     * and dismissal or removeAlertSubtitleDialog sets it back to null.
     */
    private AlertSubtitleDialog mAlertSubtitleDialog = null;
    /**
     * Created by addDebugDisplay; onDestroy releases it after release() has torn the pipeline
     * down.
     */
    private TestPlayToService mPlayToService = null;

	/**
	 * Callbacks to the caller of init. Photo played, stopped and error are raised only when the
	 * player reports an image mime type; the volume callback is forwarded for any media.
	 */
	public static interface EventListener {
	    void onPhotoPlayed();
	    void onPhotoError(int errCode);
	    void onPhotoStopped();
	    void onMusicVolumeAdjusted();
	}

    static {
    	// sHasHideAPI is true only when both helpers report reflection support; it is computed
    	// once when the class loads.
    	Configure.sHasHideAPI = true == DisplayHelper.sIsSupportReflection && true == IntentHelper.sIsSupportReflection;
    	Log.d( TAG, "Configure.mHasHideAPI: " + Configure.sHasHideAPI );
    }

	/**
	 * One binder instance serves every bind, and each bound client gets the same service object.
	 */
	private LocalServierBinder mBinder = new LocalServierBinder();

	/**
	 * 供外部呼叫Service內部數據用 呼叫此Service的Activity要進行bind才能使用此Class
	 *
	 */
	public class LocalServierBinder extends Binder {
		/**
		 * Returns the outer service so in-process clients call its public methods directly,
		 * without IPC.
		 */
		public MultitaskService getService() {
			return MultitaskService.this;
		}
	}

	/**
	 * Returns the same local binder for every intent, so the intent's content plays no part.
	 */
	@Override
	public IBinder onBind(Intent intent) {
        Log.v(TAG, "onBind");
        return mBinder;
	}

	/**
	 * release() turns the player off and unregisters the receiver and state machine before the
	 * test DLNA helper it was built from is released.
	 */
	@Override
	public void onDestroy() {
        Log.v(TAG, "onDestroy");
		super.onDestroy();
		release();
		mPlayToService.release();
	}
	
	/**
	 * Builds a sink description for a test mode. WFD and AMD targets carry the display id, the DMR
	 * target is identified only by its fixed UUID string, and any other mode yields null.
	 */
	private RemoteTarget createDebugDisplay(int testMode, int displayId) {
		RemoteTarget sink = null;
		
		switch (testMode) {
		case DisplayMetaData.WFD_SINK:
			Wfd wfd = new Wfd();
			wfd.setDisplayId(displayId);
			wfd.setDeviceName("wfd");
			sink = wfd;
			break;
		case DisplayMetaData.AMD_SINK:
			Amd amd = new Amd();
			amd.setDisplayId(displayId);
			amd.setDmrUuid("649433ee-1dd2-11b2-8497-a7db307f92cc");
			amd.setDeviceName("amd");
			sink = amd;
			break;
		case DisplayMetaData.DMR_SINK:
			Dmr dmr = new Dmr();
			dmr.setDmrUuid("6e8c1068-70c9-45aa-9995-7427370d21d7");
			dmr.setDeviceName("dmr");
			sink = dmr;
			break;
		}
		
		return sink;
	}
	
	/**
	 * Debug path: each call builds a new TestPlayToService, and when that helper reports its DLNA
	 * service connected, the callback calls init with a sink of Configure.sDebugSinkType, the
	 * helper's messenger and AIDL service, a listener that only logs, and null analytics.
	 */
	private void addDebugDisplay(final int displayId) {

		Log.e(TAG, "addDebugDisplay: test mode");

		// Read once here, so a later change to sDebugSinkType does not affect a connection
		// callback that is already pending.
		final int testMode = Configure.sDebugSinkType;
		mPlayToService = new TestPlayToService(MultitaskService.this, new TestPlayToService.EventListener() {
			@Override
			public void onDLNAServiceConnected() {
				RemoteTarget sink = createDebugDisplay(testMode, displayId);
				init(MultitaskService.this, new EventListener() {
				    @Override
				    public void onPhotoPlayed() {
				        Log.e(TAG, "onPhotoPlayed");
				    }

				    @Override
				    public void onPhotoError(int errCode) {
				        Log.e(TAG, "onPhotoError: " + errCode);
				    }

				    @Override
				    public void onPhotoStopped() {
				        Log.e(TAG, "onPhotoStoped");
				    }

					@Override
					public void onMusicVolumeAdjusted() {
						Log.e(TAG, "onMusicVolumeAdjusted()");
					}
				}, sink, 
						mPlayToService.getSendToMessenger(), 
						mPlayToService.getService(),
						null);
			}
		});
	}

	/**
	 * Display.DEFAULT_DISPLAY is 0, so the debug sink is created for display id 1 as soon as the
	 * service is created.
	 */
	@Override
	public void onCreate() {
        Log.v(TAG, "onCreate");
		super.onCreate();
		addDebugDisplay(Display.DEFAULT_DISPLAY + 1);
	}

	/**
	 * Only logs the start arguments and returns whatever the base Service returns; starting the
	 * service carries no commands.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    Log.v(TAG, "onStartCommand");
	    Log.v(TAG, "intent: " + intent);
	    Log.v(TAG, "flags: " + flags);
	    Log.v(TAG, "startId: " + startId);
		return super.onStartCommand(intent, flags, startId);
	}

    /**
     * Removes the most recently issued photo id. After one set call that id is -2, so stop removes
     * media -2.
     */
    private void removePhotoMedia() {
        Log.v(TAG, "removePhotoMedia");
        StateMachine stateMachine = getStateMachine();
        if (stateMachine == null) {
            Log.e(TAG, "null stateMachine, can not dispatchMediaRemoveEvent");
        } else {
            stateMachine.dispatchMediaRemoveEvent(mPhotoID);
        }
    }

    private void addPhotoMedia(String uri) {
        Log.v(TAG, "addPhotoMedia local photo");
        StateMachine stateMachine = getStateMachine();
        if (stateMachine == null) {
            Log.e(TAG, "null stateMachine, can not dispatchMediaAddEvent");
        } else {
            // generate photo id
            mPhotoID--;
            // The id is decremented before use and wraps once it reaches -5, giving the -2, -3,
            // -4, -1 cycle.
            if (-5 == mPhotoID) {
                mPhotoID = -1;
            }
            MediaMetaData media = new MediaMetaData(mContext.getPackageName(), mPhotoID, uri, "image/*", "", -1, -1);
            analyticsPreferApp(media);
            stateMachine.dispatchMediaAddEvent(media);
        }
    }

    /**
     * Same id cycle as the local variant, but the caller supplies mime type, title and size, and
     * no analytics push is made.
     */
    private void addPhotoMedia(String uri, String mimeType, String title,
                               int width, int height) {
        Log.v(TAG, "addPhotoMedia internet photo");
        StateMachine stateMachine = getStateMachine();
        if (stateMachine == null) {
            Log.e(TAG, "null stateMachine, can not dispatchMediaAddEvent");
        } else {
            // generate photo id
            mPhotoID--;
            if (-5 == mPhotoID) {
                mPhotoID = -1;
            }
            MediaMetaData media = new MediaMetaData(mContext.getPackageName(), mPhotoID, uri, mimeType, title, width, height);
            stateMachine.dispatchMediaAddEvent(media);
        }
    }

	/**
	 * Wraps the target, messenger and AIDL into a DisplayMetaData. The switch has only a default
	 * branch, so every display type is dispatched as a display-add event in the same way.
	 */
	private void addDisplay(RemoteTarget remoteTarget, Messenger messenger,
			IDMCService aidl) {
        Log.v(TAG, "addDisplay");
        DisplayMetaData disp = new DisplayMetaData(remoteTarget, messenger, aidl);
        switch (disp.getType()) {
        default:
    		StateMachine stateMachine = getStateMachine();
    		if (stateMachine == null) {
    			Log.e(TAG, "null stateMachine, can not dispatchDisplayAddEvent");
    		} else {
    			stateMachine.dispatchDisplayAddEvent(disp);
    		}
        	break;
        }
 	}

	/**
	 * Analytics is set before the lock is taken. Inside it the context is stored first, because
	 * addDisplay and the receiver registration use mContext.
	 */
	public void init(Context context, 
			EventListener eventListener, 
			RemoteTarget remoteTarget, 
			Messenger messenger,
			IDMCService aidl,
			PlayToAnalytics analytics) {

        Log.v(TAG, "init ++");

        analyticsSet(analytics);

		synchronized (mLock) {

			mContext = context;
			initTrickVariables();
			setMultitaskEventListener(eventListener);
			// reset runs before a new state machine exists, so on a repeated init it puts the
			// previous machine back to clone state and drops the old player and observer.
			reset();
			addStateMachine();
			// Must follow addStateMachine: addDisplay dispatches through getStateMachine and would
			// only log if no machine existed.
			addDisplay( remoteTarget, messenger, aidl );
			addRemotePlayerBroadcastReceiver();
        }

        Log.v(TAG, "init --");
    }

    /**
     * Removes the current photo from the state machine by its generated id.
     */
    public void stopSetURI() {
        Log.v(TAG, "stopSetURI");
        removePhotoMedia();
    }

    /**
     * Adds a device-local photo with default metadata and a new negative id.
     */
    public void setLocalPhotoURI(String uri) {
        Log.v(TAG, "setLocalPhotoURI: " + uri);
        addPhotoMedia(uri);
    }

    /**
     * Adds a network photo with caller-supplied metadata and a new negative id.
     */
    public void setInternetPhotoURI(String uri, String mimeType, String title, int width, int height) {
        Log.v(TAG, "setInternetPhotoURI: " + uri );
        addPhotoMedia( uri, mimeType, title, width, height);
    }

	/**
	 * The player is turned off before the lock is taken. reset runs before removeStateMachine, so
	 * resetStateMachine still finds a machine to return to clone state.
	 */
	public void release() {
        Log.v(TAG, "release ++");

		// 1. turn off remoteplayer first
		MultitaskRemotePlayer remotePlayer = getRemotePlayer();
		if ( remotePlayer != null) {
            Log.v(TAG, "remotePlayer.turnOff");
			remotePlayer.turnOff();
		}
		
		analyticsSet(null);

		synchronized ( mLock ) {
			releaseTrickVariables();
			reset();
			removeRemotePlayerBroadcastReceiver();
			removeStateMachine();
			setMultitaskEventListener(null);
		}

        Log.v(TAG, "release --");
	}

	/**
	 * Drops any screen-off backup reference without calling clear on it.
	 */
	private void initTrickVariables() {
	    Log.v( TAG, "initTrickVariables" );
	    mBackgroundMediaMetaData = null;
	}
	
	/**
	 * Closes any subtitle prompt, then clears and drops the screen-off backup so a later screen-on
	 * event has nothing to replay.
	 */
	private void releaseTrickVariables() {
	    removeAlertSubtitleDialog();
	    Log.v( TAG, "releaseTrickVariables" );
        if ( mBackgroundMediaMetaData != null ) {
            mBackgroundMediaMetaData.clear();
            mBackgroundMediaMetaData = null;
        }
	}

	/**
	 * Releases the player and its notification bar, returns the state machine to clone state, then
	 * releases the media observer. It is used by init, release and entry to IDLE.
	 */
	private void reset() {
        Log.v(TAG, "reset");
        synchronized ( mLock ) {
			removeRemotePlayer();
			resetStateMachine();
			removeMediaServerListener();
		}
	}
	
	//=========== phone trigger ====================

	private void triggerRemotePlayerPauseByPhone(boolean isPlaying) {
		// isPlaying is the wanted state. Pausing marks the pause as phone-caused; resuming starts
		// only a phone-paused player. For example, if the user paused before a call, ringing finds
		// the state already false and returns early, and hang-up sees a stopped player with the
		// flag false, so it does not start it.
		MultitaskRemotePlayer remotePlayer = getRemotePlayer();
        if (remotePlayer == null) {
            Log.e(TAG, "triggerRemotePlayerPauseByPhone fail, null remotePlayer");
        } else {
        	if (remotePlayer.isPlaying() == isPlaying) {
            	Log.w(TAG, "triggerRemotePlayerPause fail, media state already correct");
        	} else {
        		if (false == isPlaying) {
    	            remotePlayer.pause();
    	            mIsMediaPauseByPhone = true;
    	        } else if ( true == isPlaying ) {
    	        	if ( mIsMediaPauseByPhone == true ) {
    	        		remotePlayer.start();
    	        	}
    	        }
        		// Reached whenever the player's state differed from the wanted one, including a
        		// resume that did not start, so the bar and in-house apps are refreshed either
        		// way.
        		updateNotificationBarInHouseAP();
        		broadcastRemotePlayerIsPlaying();
        	}
        }
    }

    //=========== end of [phone trigger] ====================

	private void triggerRemotePlayerPause() {
		// Toggles the player between playing and paused, then refreshes the in-house notification
		// bar and broadcasts the new play state.
		MultitaskRemotePlayer remotePlayer = getRemotePlayer();
        if (remotePlayer == null) {
            Log.e(TAG, "triggerRemotePlayerPause fail, null remotePlayer");
        } else {
            if (remotePlayer.isPlaying()) {
                remotePlayer.pause();
            } else {
                remotePlayer.start();
            }
            updateNotificationBarInHouseAP();
            broadcastRemotePlayerIsPlaying();
        }
    }

    /**
     * Registers one receiver for player, screen, phone and test actions. Most actions are turned
     * into NewComingEvent objects queued on the state machine, whose handleMessage later receives
     * the current MediaBundle as data.
     */
    private void addRemotePlayerBroadcastReceiver() {
        synchronized (mLock) {
            if (mRemotePlayerEventReceiver != null) {
                Log.w(TAG, "skip addRemotePlayerBroadcastReceiver");
            } else {
                mRemotePlayerEventReceiver = new BroadcastReceiver() {
                    // Shadows the service TAG so receiver logs carry their own tag.
                    private static final String TAG = "MultitaskService.RemotePlayerBroadcastReceiver";
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        String action = intent.getAction();
                        Log.v(TAG, "onReceive: " + action);
                        // A presentation shown by another process takes over the display, so the
                        // player is terminated. A missing PID extra defaults to this process, so
                        // such intents are ignored.
                        if (action.equals("android.app.presentation.action.PRESENTATION_SHOW")) {
                            int myPid = android.os.Process.myPid();
                            int intentPid = intent.getIntExtra("android.app.presentation.key.PID", myPid);
                            if (intentPid != myPid) {
                                terminateRemotePlayer();
                            }
                        } else if (action.equals("intent.action.com.asus.miracast.REMOTEPLAYER_CLOSE")) {
                            // Dispatched directly rather than as a queued event; unlike
                            // ACTIVITY_DESTROY, this does not clear the observer's media.
                            StateMachine stateMachine = getStateMachine();
							if (stateMachine == null) {
								Log.e(TAG, "null stateMachine, can not dispatchMediaRemoveFromInHouseAP");
							} else {
								stateMachine.dispatchMediaRemoveFromInHouseAP();
							}
                        } else if (action.equals("com.teltario.remoteplayback.action.ACTIVITY_DESTROY")) {
                            // Queued so the removal runs in order with other state machine work.
                            // triggerMediaRemoveFromInhouseAP also clears every media entry held
                            // by the observer.
                            StateMachine stateMachine = getStateMachine();
                            if (stateMachine == null) {
                                Log.e(TAG, "null stateMachine, can not dispatchEvent");
                            } else {
                                stateMachine.dispatchEvent(new NewComingEvent("destroy video activity") {
                                    @Override
                                    public void handleMessage(Object data) {
                                        triggerMediaRemoveFromInhouseAP();
                                    }
                                });
                            }
                        } else if (action.equals("intent.action.com.asus.miracast.START_ACTIVITY")) {
                            StateMachine stateMachine = getStateMachine();
                            if (stateMachine == null) {
                                Log.e(TAG, "null stateMachine, can not dispatchEvent");
                            } else {
                                stateMachine.dispatchEvent(new NewComingEvent("start video activity") {
                                    @Override
                                    public void handleMessage(Object data) {
										if (mHookIntent == null) {
                                            Log.v(TAG, "null mHookIntent, search movieClassName...");

                                            MultitaskRemotePlayer remotePlayer = getRemotePlayer();
                                            if (remotePlayer == null) {
                                                Log.e(TAG, "ACTION_START_ACTIVITY fail, null remotePlayer");
                                                return;
                                            }

                                            MediaMetaData mediaMetaData = remotePlayer.getMediaMetaData();
                                            if (mediaMetaData == null) {
                                                Log.e(TAG, "ACTION_START_ACTIVITY fail, null mediaMetaData");
                                                return;
                                            }

                                            String uri = mediaMetaData.getURI();
                                            String pkgName = mHookPkgName;
                                            String movieClassName = Configure.getMovieClassName( mHookPkgName ); 
                                            if (movieClassName == null) {
                                                Log.v(TAG, "null movieClassName, use candicate "
                                                        + "ap1: " + Configure.ASUS_IN_HOUSE_PACKAGE_NAMES[0]);
                                                pkgName = Configure.getFirstPackageName();
                                                movieClassName = Configure.getFirstMovieClassName();
                                            }

                                            mHookIntent = new Intent(Intent.ACTION_VIEW);
                                            mHookIntent.setDataAndType(
                                                    Uri.parse(getUriAsUser(mContext, uri)),
                                                    "video/*");
                                            mHookIntent.setClassName(pkgName, movieClassName);
                                        }
                                        // The context is not an Activity, and Android requires
                                        // FLAG_ACTIVITY_NEW_TASK to start an activity from such a
                                        // context.
                                        mHookIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                                        mContext.startActivity(mHookIntent);
									}
                                });
							}
                        } else if (action.equals("intent.action.com.asus.miracast.MEDIA_PAUSE")) {
                            // Toggles pause and play. With no player, only the notification bar is
                            // removed, so a bar left behind by a released player disappears.
                            StateMachine stateMachine = getStateMachine();
                            if (stateMachine == null) {
                                Log.e(TAG, "null stateMachine, can not dispatchEvent");
                            } else {
                                stateMachine.dispatchEvent(new NewComingEvent("trigger media pause/play") {
                                    @Override
                                    public void handleMessage(Object data) {
										if (getRemotePlayer() == null) {
											Log.e(TAG,
													"null player, can not trigger ACTION_MEDIA_PAUSE");
											removeNotificationBar();
										} else {
											triggerRemotePlayerPause();
                                        }
                                    }
                                });
                            }
                        } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                            // DLNA players keep playing while the screen is off. Other players
                            // have the bundle's media cloned as a backup and are then terminated;
                            // without bundle media, any earlier backup is replaced by null.
                            StateMachine stateMachine = getStateMachine();
                            if (stateMachine == null) {
                                Log.e(TAG, "null stateMachine, can not dispatchEvent");
                            } else {
                                stateMachine.dispatchEvent(new NewComingEvent("screen off") {
                                    @Override
                                    public void handleMessage(Object data) {
                                        mIsScreenOff = true;
                                        MultitaskRemotePlayer remotePlayer = getRemotePlayer();
                                        if (remotePlayer == null) {
                                            Log.w(TAG, "null remotePlayer, skip ACTION_SCREEN_OFF");
                                        } else {
                                            if (remotePlayer instanceof DlnaPlayer) {
                                                Log.w(TAG, "DLNAPlayer, skip ACTION_SCREEN_OFF");
                                            } else {
                                                Log.v(TAG, "backup MediaMetaData ...");
                                                MediaBundle bundle = (MediaBundle)data;
                                                if ( (bundle != null) && (bundle.mMedia != null) ) {
                                                    Log.v(TAG, "backup pass: cid = " + bundle.mMedia.getCID() );
                                                    mBackgroundMediaMetaData = (MediaMetaData)bundle.mMedia.clone();
                                                } else {
                                                    Log.v(TAG, "backup fail");
                                                    mBackgroundMediaMetaData = null;
                                                }
                                                terminateRemotePlayer();
                                            }
                                        }
                                    }
                                });
							}
                        } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                            // Runs 500 ms after the event. If the screen-off handler ran, the
                            // backup is fed to the media listener's onMediaAdd as if the media
                            // server had reported it again, and then cleared so it is replayed
                            // only once.
                            StateMachine stateMachine = getStateMachine();
                            if (stateMachine == null) {
                                Log.e(TAG, "null stateMachine, can not dispatchEvent");
                            } else {
                                stateMachine.dispatchEventDelayed(new NewComingEvent("screen on") {
                                    @Override
                                    public void handleMessage(Object data) {
                                        if ( false == mIsScreenOff ) {
                                            Log.w(TAG, "skip ACTION_SCREEN_ON, mIsScreenOff=false");
                                        } else {
                                            mIsScreenOff = false;
                                            Log.v(TAG, "mBackgroundMediaMetaData = " + ( (mBackgroundMediaMetaData != null) ? "exist" : "null" ) );
                                            if ( mBackgroundMediaMetaData != null ) {
                                                Log.v( TAG, "trigger onMediaAdd by mBackgroundMediaMetaData");
                                                MultitaskObserver.MediaServerListener mediaServerListener = getMediaServerListener();
                                                if ( mediaServerListener != null ) {
                                                	mediaServerListener.onMediaAdd( mBackgroundMediaMetaData.getCID(), mBackgroundMediaMetaData );
                                                }
                                                Log.v( TAG, "mBackgroundMediaMetaData.clear");
                                                mBackgroundMediaMetaData.clear();
                                                mBackgroundMediaMetaData = null;
                                            }
                                        }
                                    }
                                }, 500 );
                            }
                        } else if ( action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED) ) {
                            // considerate call in/out
                            StateMachine stateMachine = getStateMachine();
                            if (stateMachine == null) {
                                Log.e(TAG, "null stateMachine, can not dispatchEvent");
                            } else {
                                // The call state is read from TelephonyManager at receipt instead
                                // of from intent extras. IDLE queues a resume, RINGING queues a
                                // pause, and OFFHOOK is only logged because a call answered after
                                // ringing was already paused.
                                TelephonyManager telephony =
                                    (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
                                int state = telephony.getCallState();
                                switch(state) {
                                case TelephonyManager.CALL_STATE_IDLE:
                                    stateMachine.dispatchEvent(new NewComingEvent("hang up") {
                                        @Override
                                        public void handleMessage(Object data) {
                                            Log.v(TAG, "telephony.getCallState()=CALL_STATE_IDLE");
                                            MultitaskRemotePlayer remotePlayer = getRemotePlayer();
                                            if (remotePlayer == null) {
                                                Log.w(TAG, "skip CALL_STATE_RINGING");
                                            } else {
                                                triggerRemotePlayerPauseByPhone(true);
                                            }
                                        }
                                    });
                                    break;
                                case TelephonyManager.CALL_STATE_RINGING:
                                    stateMachine.dispatchEvent(new NewComingEvent("call in") {
                                        @Override
                                        public void handleMessage(Object data) {
                                            Log.v(TAG, "telephony.getCallState()=CALL_STATE_RINGING");
                                            MultitaskRemotePlayer remotePlayer = getRemotePlayer();
                                            if (remotePlayer == null) {
                                                Log.w(TAG, "skip CALL_STATE_RINGING");
                                            } else {
                                                // Cleared before pausing so that the flag ends up
                                                // true only if this call actually paused playback.
                                                mIsMediaPauseByPhone = false;
                                                triggerRemotePlayerPauseByPhone(false);
                                            }
                                        }
                                    });
                                    break;
                                case TelephonyManager.CALL_STATE_OFFHOOK:
                                    Log.v(TAG, "telephony.getCallState()=CALL_STATE_OFFHOOK");
                                    break;
                                }
                            }

                        } else if ( action.equals(Intent.ACTION_NEW_OUTGOING_CALL) ) {
                            // An outgoing call pauses playback exactly as an incoming ring does.
                            StateMachine stateMachine = getStateMachine();
                            if (stateMachine == null) {
                                Log.e(TAG, "null stateMachine, can not dispatchEvent");
                            } else {
                                stateMachine.dispatchEvent( new NewComingEvent("call out") {
                                    @Override
                                    public void handleMessage(Object data) {
                                        MultitaskRemotePlayer remotePlayer = getRemotePlayer();
                                        if (remotePlayer == null) {
                                            Log.w(TAG, "skip CALL_STATE_RINGING");
                                        } else {
                                            mIsMediaPauseByPhone = false;
                                            triggerRemotePlayerPauseByPhone(false);
                                        }
                                    }
                                } );
                            }
                        } else if ("com.teltario.playto.multitask.action.PHOTO_TEST".equals(action)) {
                            String cmd = intent.getStringExtra("cmd");
                            Log.e(TAG, "photo test cmd = " + cmd);
                            if ("set".equals(cmd)) {
                                String uri = intent.getStringExtra("uri");
                                Log.e(TAG, "uri = " + uri);
                                setLocalPhotoURI(uri);
                            } else if ("stop".equals(cmd)) {
                                stopSetURI();
                            } else {
                                Log.e(TAG, "Unknown cmd: " + cmd);
                            }
                        } else {
                            Log.e(TAG, "Unknown intent action:" + action);
                        }
                    }
                };

                // Every action handled in onReceive above is listed here; an action missing from
                // this filter would never reach the receiver.
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("android.app.presentation.action.PRESENTATION_SHOW");
                intentFilter.addAction("intent.action.com.asus.miracast.START_ACTIVITY");
                intentFilter.addAction("com.teltario.remoteplayback.action.ACTIVITY_DESTROY");
                intentFilter.addAction("intent.action.com.asus.miracast.REMOTEPLAYER_CLOSE");
                intentFilter.addAction("intent.action.com.asus.miracast.MEDIA_PAUSE");
                intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
                intentFilter.addAction(Intent.ACTION_SCREEN_ON);
                intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
                intentFilter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
                intentFilter.addAction("com.teltario.playto.multitask.action.PHOTO_TEST");
                // Only senders holding the app's signature permission get through: the app's own
                // notification and test broadcasts, and the system's.
                mContext.registerReceiver(mRemotePlayerEventReceiver, intentFilter,
                        "com.teltario.playto.permission.MULTITASK", null);
            }
        }
    }

    /**
     * Unregisters only if registered, so calling release twice does not unregister twice.
     */
    private void removeRemotePlayerBroadcastReceiver() {
        Log.v(TAG, "removeRemotePlayerBroadcastReceiver");
		synchronized (mLock) {
			if (mRemotePlayerEventReceiver == null) {
				Log.w( TAG, "skip removeRemotePlayerBroadcastReceiver" );
			} else {
				mContext.unregisterReceiver(mRemotePlayerEventReceiver);
				mRemotePlayerEventReceiver = null;
			}
		}
	}

	/**
	 * Reads the player's current play state; does nothing when no player exists.
	 */
	private void broadcastRemotePlayerIsPlaying() {
		MultitaskRemotePlayer remotePlayer = getRemotePlayer();
		if ( remotePlayer == null ) {
		    Log.w( TAG, "skip broadcastRemotePlayerIsPlaying, null remoteplayer" );
		} else {
		    broadcastRemotePlayerIsPlaying(remotePlayer.isPlaying());
		}
	}

	/**
	 * Sends the play state as an int extra, 1 for playing and 0 for paused.
	 */
	private void broadcastRemotePlayerIsPlaying(boolean isPlaying) {
        // deliver "MEDIA_IS_PLAYING" to inHouseApp
        broadcastToInHouseAp(
            "com.teltario.remoteplayback.action.MEDIA_IS_PLAYING",
            "key.is_playing",
            isPlaying ? 1 : 0);
	}

    /**
     * Sends the position passed in, not one read from the player, and sends it only while a player
     * exists.
     */
    private void broadcastRemotePlayerGetPosition(int positionMs) {
        MultitaskRemotePlayer remotePlayer = getRemotePlayer();
        if ( remotePlayer == null ) {
            Log.w( TAG, "skip broadcastRemotePlayerGetPosition, null remoteplayer" );
        } else {
            // deliver "MEDIA_GET_POSITION" to inHouseApp
            broadcastToInHouseAp(
                "com.teltario.remoteplayback.action.MEDIA_GET_POSITION",
                "key.get_position",
                positionMs);
        }
    }

    /**
     * Builds an intent with one int extra and limits delivery to the hook package through
     * setPackage.
     */
    private void broadcastToInHouseAp(String action, String key, int value) {
        Intent intentRequest = new Intent(action);
        intentRequest.putExtra(key, value);
        Log.i(TAG, "broadcastToInHouseAp: " + mHookPkgName + ", " + intentRequest.toString());
        intentRequest.setPackage(mHookPkgName);
        mContext.sendBroadcast(intentRequest);
    }

    /**
     * With a null handler, the listener runs on the calling thread's looper. After registering,
     * each existing presentation display is passed to onDisplayAdded, so displays present before
     * registration are handled the same way as new ones.
     */
    private void addDisplayManagerListener() {
        Log.v(TAG, "addDisplayManagerListener");
        synchronized (mLock) {
            mDisplayManager = (DisplayManager) mContext.getSystemService(Context.DISPLAY_SERVICE);
			mDisplayListener = new DisplayManager.DisplayListener() {
				// A removed display is passed to the state machine by id; the machine decides
				// whether it was the current display.
				@Override
				public void onDisplayRemoved(int displayId) {
				    Log.i( TAG, "onDisplayRemoved ++: " + displayId );
				    StateMachine stateMachine = getStateMachine();
                    if (stateMachine == null) {
                        Log.e( TAG, "null stateMachine, can not dispatchEvent" );
                    } else {
                    	stateMachine.dispatchDisplayRemoveEvent( displayId );
                    	Log.i( TAG, "onDisplayRemoved --: " + displayId );
                    }
				}

				@Override
				public void onDisplayChanged(int displayId) {
				}

				// A new display gets a debug sink only when debug logging is on or the display is
				// of Wi-Fi type. A null manager means the listener was already removed, and a null
				// display means the id is gone.
				@Override
				public void onDisplayAdded(int displayId) {
					Log.i(TAG, "onDisplayAdded: " + displayId);
					DisplayManager dispManager = getDisplayManager();
					if ( dispManager == null ) {
					    Log.e(TAG, "null dispManager, already released");
					} else {
						Display disp = dispManager.getDisplay(displayId);
						if ( disp == null ) {
							Log.e(TAG, "null display, non-exist displayId: " + displayId );
						} else {
							if ( Configure.sDebugLog || (DisplayHelper.TYPE_WIFI == DisplayHelper.getType(disp)) ) {
								addDebugDisplay(displayId);
							}
						}
					}
				}
			};
			mDisplayManager.registerDisplayListener(mDisplayListener, null);

            Display[] vecDisp = mDisplayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
            if (vecDisp != null) {
                for (Display disp : vecDisp) {
                    Log.v(TAG, "updateDisplayManagerListener: Add="
                            + disp.getDisplayId());
                    mDisplayListener.onDisplayAdded(disp.getDisplayId());
                }
            }
        }
    }

    /**
     * Locked read, so listener callbacks see a released manager as null.
     */
    private DisplayManager getDisplayManager() {
        synchronized (mLock) {
            return mDisplayManager;
        }
    }

    /**
     * Unregisters and drops both manager and listener; a second call finds a null manager and only
     * logs.
     */
    private void removeDisplayManagerListener() {
        Log.v(TAG, "removeDisplayManagerListener");
        synchronized (mLock) {
			if (mDisplayManager == null) {
			    Log.w(TAG, "skip removeDisplayListener");
			} else {
				mDisplayManager.unregisterDisplayListener(mDisplayListener);
				mDisplayListener = null;
				mDisplayManager = null;
			}
		}
	}

	/**
	 * The first call builds the listener and observer, then pulls the media server's current
	 * state. Later calls, made on each entry to CLONE, only pull again.
	 */
	private void addMediaServerListener() {
		Log.v( TAG, "addMediaServerListener" );
		synchronized (mLock) {
			if (mMediaObserver == null) {

				mMediaListener = new MultitaskObserver.MediaServerListener() {
					@Override
					public void onMediaServiceDied() {
						Log.e(TAG, "onMediaServiceDied");
					}
					
					// Classifies the prepared media and tells the observer how to connect its
					// dummy player; classification needs a current display.
					@Override
            		public void onMediaPrepared( int id, MediaMetaData media ) {
	                    Log.i(TAG, "onMediaPrepared: " + id);
						int dummyPlayerType = getDummyPlayerType(media);
                        Log.v(TAG, "dummyPlayerType = " + Constant.typeOfDummyPlayer(dummyPlayerType));
						feedbackConnectDummyPlayer(id, dummyPlayerType);
            		}
					
                    // Media equal to what the player already holds is not new and is not counted
                    // in analytics. Local-player media is ignored; mirror media only opens the DRM
                    // path; multitask media is cloned and dispatched as a media-add event,
                    // possibly after a subtitle prompt.
                    @Override
                    public void onMediaAdd(int id, final MediaMetaData media) {
                        Log.i(TAG, "onMediaAdd: " + id);

                        boolean isNewMedia = isNewMedia(media);
                        Log.v(TAG, "check isNewMedia:" + isNewMedia);
                        if (isNewMedia) {
                            analyticsPreferApp(media);
                        }

                        int dummyPlayerType = getDummyPlayerType(media);
                        Log.v(TAG, "dummyPlayerType = "
                                + Constant.typeOfDummyPlayer(dummyPlayerType));

                        final StateMachine stateMachine = getStateMachine();
                        if (stateMachine == null) {
                            Log.e(TAG, "null stateMachine, can not onMediaAdd");
                        } else if (Constant.MIRROR_LOCAL_PLAYER == dummyPlayerType) {

                            Log.v( TAG, "do nothing" );

                        } else if (Constant.MIRROR_DUMMY_PLAYER == dummyPlayerType) {

	                    	boolean isDrm = media.isDrm();
	                    	Log.v( TAG, "check drm: " + isDrm );
	                    	// Only when the debug flag is on does DRM content get its id recorded
	                    	// and a queued check of the current sink. On an AMD or WFD sink whose
	                    	// display lacks DRM support, the dialog is shown unless a debug flag
	                    	// says the display supports it.
	                    	if ( Configure.sDebugDRMDialogShow ) {
                                // case: drm content
                                if ( isDrm ) {
                                	mDrmContentID = id;
                                    stateMachine.dispatchEvent( new NewComingEvent( "drm content start" ) {
                                        @Override
                                        public void handleMessage( Object data ) {
                                            MediaBundle bundle =  (MediaBundle)data;
    	                                    RemoteTarget target = bundle.mDisplay.getRemoteTarget();
    	                                    if ( (target instanceof Amd) || (target instanceof Wfd) ) {
	                                            Display disp = bundle.mDisplay.getDisplay(mContext);
	                                            boolean displaySupportDRM = Utils.isSupportDRM(disp);
	                                            Log.v( TAG, "check displaySupportDRM: " + displaySupportDRM );

	                                            if ( ! displaySupportDRM ) {
				                    		        if ( Configure.sDebugDisplaySupportDRMContent ) {
				                    				Log.v( TAG, "mDebugDisplaySupportDRMContent = " + Configure.sDebugDisplaySupportDRMContent );
				                    				
				                    			} else {
				                    			    Log.d( TAG, "this is drm video, but display do not support drm video" );
				                                    if ( mDrmDialog == null ) {
				                                        mDrmDialog = new DrmCannotPlaybackDialog( mContext, disp );
				                                    }
				                                    mDrmDialog.show();
				                			    }
				                            }
    	                                    } else {
    	                                    	Log.v( TAG, "not Amd/Wfd sink" );
    	                                    }
                                        }
                                    });
                                }
	                    	}
                        } else if (Constant.MULTITASK_DUMMY_PLAYER == dummyPlayerType) {
                            // Portrait media sets WFD mode, so an AMD sink will get a presentation
                            // player for it; landscape media clears it.
                            mChangeToWfdMode = media.isPortrait();
                            Log.v( TAG, "mChangeToWfdMode default: " + mChangeToWfdMode );
                            // process only new media
                            if (isNewMedia) {
                                // For new media, a queued event first releases the observer and
                                // state machine focus of the bundle's media and removes the
                                // current player, so the new media starts on a fresh player.
                                stateMachine.dispatchEvent(new NewComingEvent("media focus loss") {
                                    @Override
                                    public void handleMessage(Object data) {
                                        MediaBundle bundle = (MediaBundle)data;
                                        if ( (bundle != null) && (bundle.mMedia != null) ) {
                                            RemoveMediaFocus(bundle.mMedia.getCID());
                                        }
                                        removeRemotePlayer();
                                    }
                                });

                                DisplayMetaData disp = stateMachine.getCurrentDisplay();

                                // With no current display, the WFD type name is used, so the
                                // don't-show-again preference falls back to the WFD key.
                                final String keyName = disp != null ? disp.getTypeName() : DisplayMetaData.getTypeName(DisplayMetaData.WFD_SINK);

                                boolean isDontShowAgain = Configure.getSubtitleDialogChecked(mContext, keyName);
                                boolean isVideo = media.getMimeType().startsWith("video") ? true : false;

                                Log.v( TAG, "check DontShowAgain: " + isDontShowAgain);
                                Log.v( TAG, "check isVideo: " + isVideo);

                                // A video whose prompt has not been turned off for this display
                                // type is held back. The prompt gets its own clone, and its
                                // dismissal dispatches a fresh clone as a media-add event. The
                                // return skips the dispatch below even when a prompt already
                                // exists.
                                if (!isDontShowAgain && isVideo) {

                                    AlertSubtitleDialog alertSubtitleDialog = getAlertSubtitleDialog();
                                    if (alertSubtitleDialog == null) {
                                        alertSubtitleDialog = new AlertSubtitleDialog(mContext, (MediaMetaData) media.clone(), disp, new AlertSubtitleDialog.OnDismissListener() {
                                            @Override
                                            public void onDismiss(final MediaMetaData media) {
                                                Log.v(TAG, "onDismiss");
                                                setAlertSubtitleDialog(null);
                                                StateMachine stateMachine = getStateMachine();
                                                if (stateMachine == null) {
                                                    Log.v(TAG, "null stateMachine, no need to dispatchMediaAddEvent");
                                                } else {
                                                    stateMachine.dispatchMediaAddEvent((MediaMetaData) media.clone());
                                                }
                                            }
                                        });
                                        setAlertSubtitleDialog(alertSubtitleDialog);
                                        alertSubtitleDialog.show();
                                    }
                                    return;
                                }
                            }

							stateMachine
									.dispatchMediaAddEvent((MediaMetaData) media
											.clone());
						}
					}

					// A removed DRM id only dismisses the DRM dialog and resets the id to -1; any
					// other id is dispatched as a removal. In both cases an open subtitle prompt
					// is released.
					@Override
					public void onMediaRemove(int id) {
						Log.i(TAG, "onMediaRemove: " + id + " ++" );
						final StateMachine stateMachine = getStateMachine();
						if ( stateMachine == null ) {
							Log.e(TAG, "null stateMachine, can not onMediaRemove" );
						} else {
							// case: drm content
							if ( ( mDrmContentID != -1 ) && (mDrmContentID == id) ) {
							    mDrmContentID = -1;
								stateMachine.dispatchEvent( new NewComingEvent( "drm content stop" ) {
		                            @Override
		                            public void handleMessage( Object data ) {
		                            	if ( mDrmDialog != null ) {
		                            		mDrmDialog.dismiss();
		                            		mDrmDialog = null;
		                            	}
		                            }
								});
							} else {
								stateMachine.dispatchMediaRemoveEvent(id);
							}
							removeAlertSubtitleDialog();
							Log.i(TAG, "onMediaRemove: " + id + " --" );
						}
					}

                    // Acts only when the debug flag is on and the state machine's current media
                    // has an audio mime type; then the media is removed as if the in-house app had
                    // closed it.
                    @Override
                    public void onMediaPause(int cid) {
                        if ( !Configure.sDebugStopMultitaskViaCmdPause ) {
                            return;
                        }
                        Log.i(TAG, "onMediaPause: " + cid);

                        final StateMachine stateMachine = getStateMachine();
                        if (stateMachine == null) {
                            Log.e(TAG, "null stateMachine, can not getCurrentMedia");
                            return;
                        }

                        MediaMetaData media = stateMachine.getCurrentMedia();
                        if (media == null) {
                            Log.e(TAG, "null media, can not getMimeType");
                        } else {
                            String mime = media.getMimeType();
                            if (!mime.startsWith("audio")) {
                                Log.w(TAG, "skip onMediaPause, because it is not audio mime type");
                                return;
                            } else {
                                Log.v(TAG, "onMediaPause now!");
                                triggerMediaRemoveFromInhouseAP();
                            }
                        }
                    }

				};
				// The observer is given the listener and pulled at once, so media already known to
				// the server is reported immediately.
				mMediaObserver = new MultitaskObserver(mMediaListener);	
				mMediaObserver.updateFromMediaServer();
			} else {
				Log.d( TAG, "updateFromMediaServe ================== ++" );
				mMediaObserver.updateFromMediaServer();
				Log.d( TAG, "updateFromMediaServe ================== --" );
			}
		}
	}
	
    /**
     * New unless a player exists and its media equals the given one; with no player, or a player
     * without media, any media counts as new.
     */
    private boolean isNewMedia(MediaMetaData media) {
        boolean result = true;
        MultitaskRemotePlayer remotePlayer = getRemotePlayer();
        if ( remotePlayer != null ) {
            MediaMetaData currentMedia = remotePlayer.getMediaMetaData();
            if ( (currentMedia != null) && (currentMedia.equals(media))) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Ids of 0 or below are rejected, so the negative photo ids never get feedback. Otherwise the
     * type picks cancel, mirror or multitask connection on the observer.
     */
    private void feedbackConnectDummyPlayer(int cid, int dummyPlayerType) {
        Log.v(TAG, String.format("feedbackConnectDummyPlayer: [%d, %s]",
                cid, Constant.typeOfDummyPlayer(dummyPlayerType)));
        if (cid <= 0) {
            Log.e(TAG, "invalid cid( photo id ), can not feedbackConnectDummyPlayer");
        } else {
            MultitaskObserver mediaObserver = getMediaServerObserver();
            if (mediaObserver == null) {
                Log.e(TAG, "null mediaObserver, can not feedbackConnectDummyPlayer");
            } else {
                switch (dummyPlayerType) {
                case Constant.MIRROR_LOCAL_PLAYER:
                    mediaObserver.cancelConnectingDummyPlayer(cid);
                    break;

                case Constant.MIRROR_DUMMY_PLAYER:
                    mediaObserver.mirrorConnectingDummyPlayer(cid);
                    break;

                case Constant.MULTITASK_DUMMY_PLAYER:
                    mediaObserver.multitaskConnectingDummyPlayer(cid);
                    break;

                default:
                    break;
                }
            }
        }
    }

	/**
	 * Clears the media from the observer first and then from the state machine; if there is no
	 * observer, the state machine is left unchanged.
	 */
	private void RemoveMediaFocus(int cid) {
		Log.v( TAG, "RemoveMediaFocus ++: cid = " + cid );
		MultitaskObserver mediaObserver = getMediaServerObserver();
		if (mediaObserver == null) {
			Log.e(TAG, "null mediaObserver, can not clear " + cid);
		} else {
			mediaObserver.removeMedia(cid);
			StateMachine stateMachine = getStateMachine();
			if (stateMachine == null) {
				Log.e(TAG, "null stateMachine, can not removeMedia " + cid);
			} else {
				stateMachine.removeMedia(cid);
				Log.v( TAG, "RemoveMediaFocus --: cid = " + cid );
			}
		}
	}

	/**
	 * The default is the local player. Precondition: the state machine has a current display,
	 * since its type is read without a null check.
	 */
	private int getDummyPlayerType(MediaMetaData media) {
        // 1: cancel, 2: mirror, 3: multitask
        int playerType = Constant.MIRROR_LOCAL_PLAYER;
		StateMachine stateMachine = getStateMachine();
		if ( stateMachine == null ) {
			Log.e(TAG, "null stateMachine");
		} else {			
			String mimeType = media.getMimeType();
            String processName = media.getProcessName();
            int streamType = media.getStreamType();
            boolean isDrmContent = media.isDrm();

            DisplayMetaData disp = stateMachine.getCurrentDisplay();
            int dispType = disp.getType();

            // Audio on AMD or WFD stays local. On DMR, a stream other than music stays local and a
            // non-whitelisted process is mirrored. Audio on any other display type goes straight
            // to the DRM check.
            if (mimeType.startsWith("audio")) {
            	if ( DisplayMetaData.AMD_SINK == dispType ) {
            		Log.v( TAG, "the music don't support AMD_SINK" );
            		return playerType;
            	}
            	if ( DisplayMetaData.WFD_SINK == dispType ) {
            		Log.v( TAG, "the music don't support WFD_SINK" );
            		return playerType;
            	}
            	if ( DisplayMetaData.DMR_SINK == dispType ) {
                    if (AudioManager.STREAM_MUSIC != streamType) {
                        Log.v(TAG, String.format("Not supported streamType: %d",
                                streamType));
                        return playerType;
            		}
                    if (!Configure.isAudioWhiteListPackageName(processName)) {
                        Log.v(TAG, String.format("blacklist pkgName: %s",
                                processName));
                        return Constant.MIRROR_DUMMY_PLAYER;
            		}
            	}            	
			} else if (mimeType.startsWith("video")) {
				// Video stays local when its sink's transport is disabled (WFD for AMD and WFD
				// sinks, DLNA for DMR), and a non-whitelisted process is mirrored.
				if ((DisplayMetaData.AMD_SINK == dispType) && !Configure.isWFDEnable()) {
                    Log.v(TAG, "isWFDEnable is false");
					return playerType;
				}
            	if (( DisplayMetaData.WFD_SINK == dispType ) && !Configure.isWFDEnable()) {
            		Log.v( TAG, "isWFDEnable is false" );
            		return playerType;
            	}
				if (( DisplayMetaData.DMR_SINK == dispType ) && !Configure.isDLNAEnable(mContext)){
                    Log.v(TAG, "isDLNAEnable is false");
                    return playerType;
                }
				if (!Configure.isVideoWhiteListPackageName(processName)) {
                    Log.v(TAG, String.format("blacklist pkgName: %s",
                            processName));
					return Constant.MIRROR_DUMMY_PLAYER;
				}
			} else {
				Log.v(TAG, String.format("unknow mimeType: %s", mimeType));
				return playerType;
			}

			// Only media that passed every check reaches here. DRM content is mirrored and the
			// rest goes multitask; for example, whitelisted music on a DMR sink without DRM
			// becomes MULTITASK_DUMMY_PLAYER.
			if ( isDrmContent ) {
				playerType = Constant.MIRROR_DUMMY_PLAYER;
			} else {
				playerType = Constant.MULTITASK_DUMMY_PLAYER;
			}
		}
		return playerType;
	}

    private MultitaskObserver getMediaServerObserver() {
        synchronized ( mLock ) {
            return mMediaObserver;
        }
    }

    private MultitaskObserver.MediaServerListener getMediaServerListener() {
        synchronized ( mLock ) {
            return mMediaListener;
        }
    }

    /**
     * Releases the observer and drops it together with its listener, so the next entry to CLONE
     * builds both again.
     */
    private void removeMediaServerListener() {
		Log.v(TAG, "removeMediaServerListener");
		synchronized (mLock) {
			if (mMediaObserver == null) {
			    Log.w(TAG, "skip removeMediaServerListener");
			} else {
				mMediaObserver.release();
            	mMediaObserver = null;
            	mMediaListener = null;
			}
		}
	}

	/**
	 * With the bypass flag set, this returns true without inspecting the media.
	 */
	public boolean checkDLNASupport(MediaMetaData media) {
		
        if (Configure.sUseDLNAWithoutCheckBitrate) {
            Log.v( TAG, "Configure.sUseDLNAWithoutCheckBitrate: " + Configure.sUseDLNAWithoutCheckBitrate );        
            return Configure.sUseDLNAWithoutCheckBitrate;
        
        } else {
        	// Integer division twice by 1024 truncates: 12,000,000 bps gives 11 and is refused,
        	// while 10,999,999 gives 10 and passes the limit of 10.
        	int videoBitrate = media.getVideoBitrate() / 1024 / 1024;
            String mimeType = media.getMimeType();
            String videoCodec = media.getVideoCodec();
            String audioCodec = media.getAudioCodec();
        	int fps = media.getVideoFrameRate();
        	int width = media.getVideoWidth();
        	int height = media.getVideoHeight();
        			
        	Log.d( TAG, "checkDLNASupport ============================= ++ ");
        	Log.d( TAG, "mimeType: " + mimeType);
        	Log.d( TAG, "videoBitrate: " + videoBitrate);        	
        	Log.d( TAG, "videoCodec: " + videoCodec);
        	Log.d( TAG, "audioCodec: " + audioCodec);
        	Log.d( TAG, "fps: " + fps);
        	Log.d( TAG, "width: " + width);
        	Log.d( TAG, "height: " + height);
        	Log.d( TAG, "checkDLNASupport ============================= -- ");
        	
        	if ( 10 < videoBitrate ) {
        		return false;
        	}        	
        	
        	// The list holds mime types DLNA does not accept; an exact match refuses the media
        	// despite the loop variable's name.
        	for ( String supportedMimeType : Configure.DLNA_NOT_SUPPORTED_MIME_TYPE ) {
        		if ( supportedMimeType.equals( mimeType ) ) {
        		    return false;
        		}
        	}
        	
        	// Accepts up to 1080p at 30 fps or up to 720p at 60 fps. For example, 1920x1080 at 60
        	// fps fails both and returns false, while 1280x720 at 60 fps passes.
        	return (width <= 1920 && height <= 1080 && fps <= 30)
        			|| (width <= 1280 && height <= 720 && fps <= 60); 
        }
	}

	/**
	 * Releases any open subtitle prompt and clears the reference, so a later multitask video can
	 * open a new one.
	 */
	private void removeAlertSubtitleDialog() {
	    Log.v( TAG, "removeAlertSubtitleDialog" );
        AlertSubtitleDialog dialog = getAlertSubtitleDialog();
        if ( dialog != null ) {
            dialog.release();
            setAlertSubtitleDialog( null );
        }	    
	}
	
	/**
	 * Any existing bar is released and its notification cancelled first, so only one bar exists at
	 * a time.
	 */
	private void addNotificationBar() {
        Log.v(TAG, "addNotificationBar");
        removeNotificationBar();
        synchronized (mLock) {
            mNotificationBar = new RemotePlayerNotificationBar(mContext);
        }
    }

    /**
     * The in-house style shows the thumbnail URI and play state as well as names.
     */
    private void updateNotificationBarInHouseAP() {
        updateNotificationBar( false );
    }
    
    /**
     * The third-party style shows only the media and display names.
     */
    private void updateNotificationBar3rdPartyAP() {
        updateNotificationBar(true);
    }
    
    /**
     * Needs both a player and a bar; addRemotePlayer creates the bar before starting the player so
     * this finds one. The thumbnail URI stays null unless sNotificationShowThumbnail is set.
     */
    private void updateNotificationBar(boolean is3rdPartyAP) {
        Log.v(TAG, "updateNotificationBar: is3rdPartyAP = " + is3rdPartyAP);
        MultitaskRemotePlayer remotePlayer = getRemotePlayer();
        RemotePlayerNotificationBar notificationBar = getRemotePlayerNotificationBar();
        if ((remotePlayer == null) || (notificationBar == null)) {
            Log.e(TAG, "updateNotificationBar, but null mRemotePlayer or mNotificationBar");
        } else {
            String mediaURI = null;
            if ( Configure.sNotificationShowThumbnail ) {
                mediaURI = remotePlayer.getMediaUri();
            }
            String mediaName = remotePlayer.getMediaName();
            String dispName = remotePlayer.getDisplayName();
            if ( is3rdPartyAP ) {
                notificationBar.show(mediaName, dispName);
            } else {
                notificationBar.show(mediaURI, mediaName, dispName, remotePlayer.isPlaying());
            }
        }
    }

    private RemotePlayerNotificationBar getRemotePlayerNotificationBar() {
        synchronized (mLock) {
            return mNotificationBar;
        }
    }

    /**
     * The notification is cancelled even when no bar object exists, so a posted notification is
     * cleared either way.
     */
    private void removeNotificationBar() {
        Log.v(TAG, "removeNotificationBar");
		synchronized (mLock) {
			if (mNotificationBar != null) {
				mNotificationBar.release();
				mNotificationBar = null;
			}
        }
        RemotePlayerNotificationBar.cancel(mContext);
    }

	/**
	 * The bar is created before the player starts so the update after it has a bar to fill. The
	 * style depends on whether the hook package is an in-house app.
	 */
	private void addRemotePlayer(MediaBundle bundle) {
		Log.v(TAG, "addRemotePlayer");
		addNotificationBar();
		startRemotePlayer(bundle);
		if (Configure.isInHouseAp(mHookPkgName)) {
			updateNotificationBarInHouseAP();
		} else {
			updateNotificationBar3rdPartyAP();
		}
	}

    /**
     * Returns null when the bundle lacks a display or media, or when the display type has no
     * player. The shared listener is built on first use, and its callbacks queue most work on the
     * state machine.
     */
    private MultitaskRemotePlayer createRemotePlayer(MediaBundle bundle) {
    	Log.v(TAG, "createRemotePlayer");
        MultitaskRemotePlayer remotePlayer = null;

        if ( ( bundle == null ) || (bundle.mDisplay == null ) || (bundle.mMedia == null ) ) {
        	Log.e(TAG, "null MediaBundle or null disp or null media, skip createRemotePlayer");
        	return remotePlayer;
        }
        
        synchronized (mLock) {
	        if (mRemotePlayerEventListener == null) {
	
				mRemotePlayerEventListener = new MultitaskRemotePlayer.EventListener() {

					// Completion is forwarded to the state machine, which decides the next state.
					@Override
					public void onPlaybackCompleted() {
                        Log.v(TAG, "onPlaybackCompleted");
						final StateMachine stateMachine = getStateMachine();
						if ( stateMachine == null ) {
                            Log.e(TAG, "null stateMachine, skip onPlaybackCompleted");
                        } else {
							stateMachine.dispatchMediaPlaybackCompleted();
						}
                    }

					@Override
					public void onMediaPlayerDataChanged(String pkgName, boolean isPlaying, int positionMs) {
						Log.v(TAG, "onMediaPlayerDataChanged");
						if (!Configure.isInHouseAp(pkgName)) {
							Log.w(TAG, "skip onMediaPlayerDataChanged, not in-house ap");
						} else {
						    broadcastRemotePlayerIsPlaying(isPlaying);
						    broadcastRemotePlayerGetPosition(positionMs);
                        }
                    }

                    // Queued retry: the failed player is removed and WFD mode is forced, so
                    // addRemotePlayer on the same bundle builds a PresentationPlayer for the AMD
                    // sink. Without bundle media, only the bar is removed.
                    @Override
                    public void onAMDPlaybackError() {
                        Log.v(TAG, "onAMDPlaybackError");
						final StateMachine stateMachine = getStateMachine();
						if ( stateMachine == null ) {
                            Log.e(TAG, "null stateMachine, skip onAMDPlaybackError");
                        } else {
							stateMachine.dispatchEvent(new NewComingEvent(
                                    "AMD playback error") {
                                @Override
                                public void handleMessage(Object data) {
									removeRemotePlayer();
                                    MediaBundle bundle = (MediaBundle) data;
                                    // change to WFD and re-connect Media
                                    if (bundle.mMedia == null) {
                                        Log.e(TAG, "null bundle.mMedia, can not mChangeToPresentationMode, addRemotePlayer");
                                        removeNotificationBar();
                                    } else {
                                        Log.v(TAG, "turn on mChangeToWfdMode!");
                                        mChangeToWfdMode = true;
                                        addRemotePlayer(bundle);
									}
								}
							});
						}
                    }

                    // A presentation error releases the player and sends the state machine a
                    // terminate event.
                    @Override
                    public void onPresentationPlaybackError() {
                        Log.v( TAG, "onPresentationPlaybackError" );
						final StateMachine stateMachine = getStateMachine();
						if ( stateMachine == null ) {
                            Log.e(TAG, "null stateMachine, skip onPresentationPlaybackError");
                        } else {
							stateMachine.dispatchEvent(new NewComingEvent(
									"presentation playback error") {
                                @Override
                                public void handleMessage(Object data) {
									terminateRemotePlayer();
								}
							});
						}
					}

					@Override
					public void onDMRPlaybackError( String mimeType, int errCode ) {
                        Log.v(TAG, String.format("onDMRPlaybackError: %s, %d",
                                mimeType, errCode));
						final StateMachine stateMachine = getStateMachine();
						if ( stateMachine == null ) {
                            Log.e(TAG, "null stateMachine, skip onDMRPlaybackError");
                        } else {
							stateMachine.dispatchEvent(new NewComingEvent(
									"DMR playback error") {
                                @Override
                                public void handleMessage(Object data) {
									terminateRemotePlayer();
								}
							});
                            EventListener listener = getMultitaskEventListener();
                            if (listener != null) {
                                if (mimeType != null && mimeType.startsWith("image")) {
                                    listener.onPhotoError(errCode);
                                }
                            }
						}
					}

					@Override
					public void onPrepared() {
						Log.v(TAG, "onPrepared");
						if ( mChangeToWfdMode ) {
                            MultitaskRemotePlayer remotePlayer = getRemotePlayer();
                            if (remotePlayer == null) {
                                Log.e(TAG, "null remotePlayer, can not start");
                            } else {
                                if (!remotePlayer.isPlaying()) {
                                	Log.v( TAG, "trigger start by multitask service" );
                                    remotePlayer.start();
                                }
                            }
                        }
                    }

                    // Only image playback is reported back to the client.
                    @Override
                    public void onPlayed(String mimeType) {
                        Log.v(TAG, "onPlayed: "+mimeType);
                        EventListener listener = getMultitaskEventListener();
                        if (listener != null) {
                            if (mimeType.startsWith("image")) {
                                listener.onPhotoPlayed();
                            }
                        }
                    }

                    // Only image stops are reported back to the client.
                    @Override
                    public void onStopped(String mimeType) {
                        Log.v(TAG, "onStopped: "+mimeType);
                        EventListener listener = getMultitaskEventListener();
                        if (listener != null) {
                            if (mimeType.startsWith("image")) {
                                listener.onPhotoStopped();
                            }
                        }
                    }

                    // Volume changes are forwarded for any media type.
                    @Override
                    public void onMusicVolumeAdjusted() {
                        EventListener listener = getMultitaskEventListener();
                        if ( listener != null ) {
                        	listener.onMusicVolumeAdjusted();
                        }
                    }
                };
            }
        }

		DisplayMetaData disp = bundle.mDisplay;

        int createType = disp.getType();
        Log.v(TAG, "trying to new RemotePlayer: " + disp.getTypeName());
		switch (createType) {
		case DisplayMetaData.AMD_SINK:
			// An AMD sink falls through to the presentation player when WFD mode is on or AMD is
			// disabled. A DMR sink gets a DmrPlayer, and any other type gets no player.
			if ( ! mChangeToWfdMode && Configure.isAMDEnable( mContext ) ) {
				remotePlayer = new AmdPlayer(mContext,
						mRemotePlayerEventListener);
				break;
            }
            Log.e(TAG, "Failed in AMD mode, change to WFD mode right now");
            // fall through to presentation player
		case DisplayMetaData.WFD_SINK:
			remotePlayer = new PresentationPlayer( mContext, mRemotePlayerEventListener );
			break;				
		case DisplayMetaData.DMR_SINK:
			remotePlayer = new DmrPlayer(mContext,
					mRemotePlayerEventListener);
			break;
		default:
			break;
		}
        Log.v(TAG, "finished new RemotePlayer");
        
        // With no player built, the listener is dropped so the next attempt builds it again.
        synchronized (mLock) {
	        if (remotePlayer == null) {
	        	mRemotePlayerEventListener = null;
	        }
        }
        return remotePlayer;
    }

	/**
	 * Tells the state machine that the in-house app removed its media, then has the observer drop
	 * every media entry it holds.
	 */
	private void triggerMediaRemoveFromInhouseAP() {
		Log.v(TAG, "triggerMediaRemoveFromInhouseAP");

		StateMachine stateMachine = getStateMachine();
		if ( stateMachine == null ) {
			Log.e(TAG, "null stateMachine, can not dispatchMediaRemoveFromInHouseAP");
		} else {
		    stateMachine.dispatchMediaRemoveFromInHouseAP();
            MultitaskObserver mediaserverObserver = getMediaServerObserver();
            if ( mediaserverObserver == null ) {
                Log.e(TAG, "null mediaserverObserver, can not removeAllMedia");
            } else {
				mediaserverObserver.removeAllMedia();
            }
        }
	}

	/**
	 * The player is released before the terminate event is dispatched, so the state machine's
	 * handling no longer finds a player.
	 */
	private void terminateRemotePlayer() {
        removeRemotePlayer();
		StateMachine stateMachine = getStateMachine();
		if ( stateMachine == null ) {
			Log.e(TAG, "null stateMachine, can not dispatchTerminateEvent");
		} else {
		    stateMachine.dispatchTerminateEvent();
        }
    }

	/**
	 * With no player, one is created and stored before connecting, so that on a failed connect
	 * removeRemotePlayer can release it after the playback error is dispatched. An existing player
	 * is reconnected to the new bundle.
	 */
	private void startRemotePlayer(MediaBundle bundle) {
		Log.v(TAG, "startRemotePlayer");

		if ( ( bundle == null ) || (bundle.mDisplay == null ) || (bundle.mMedia == null ) ) {
        	Log.e(TAG, "null bundle, bundle.mDisplay, bundle.mMedia, skip startRemotePlayer");
        	return;
        }

		MultitaskRemotePlayer remotePlayer = getRemotePlayer();
		StateMachine stateMachine = getStateMachine();


		if (remotePlayer == null) {
			Log.v(TAG, "build remoteplayer");
			remotePlayer = createRemotePlayer( bundle );
			if (remotePlayer == null) {
			    Log.e(TAG, "null remotePlayer, can not setRemotePlayer & connect");
			    return;

			} else {
			    setRemotePlayer(remotePlayer);
			    Log.v(TAG, "connecting ...");
			    if (remotePlayer.connect( bundle.mDisplay, bundle.mMedia) == false) {
					Log.e(TAG, "connect media fail");
					if ( stateMachine != null ) {
						stateMachine.dispatchPlaybackError(bundle.mMedia.getCID());
					}
					removeRemotePlayer();
					return;
				}
			}
		} else {
			Log.v(TAG, "reconnecting ...");
			if (remotePlayer.connect( bundle.mDisplay, bundle.mMedia) == false) {
				Log.e(TAG, "connect media fail");
				if ( stateMachine != null ) {
					stateMachine.dispatchPlaybackError(bundle.mMedia.getCID());
				}
				removeRemotePlayer();
				return;
			}
		}
		Log.v(TAG, "connect to mediaserver successful ...");
	}

    /**
     * Returns early when there is no player, so the notification bar is removed only when a player
     * was actually released.
     */
    private void removeRemotePlayer() {
		Log.v(TAG, "removeRemotePlayer");
	    synchronized ( mLock ) {
			if (mRemotePlayer == null) {
			    Log.w(TAG, "skip removeRemotePlayer");
			    return;

			} else {
				mRemotePlayer.release();
				mRemotePlayer = null;
			}
		}
		removeNotificationBar();
    }

    private void setRemotePlayer( MultitaskRemotePlayer remotePlayer ) {
        synchronized ( mLock ) {
	        mRemotePlayer = remotePlayer;
	    }
	}
	
	private MultitaskRemotePlayer getRemotePlayer() {
        synchronized (mLock) {
            return mRemotePlayer;
        }
    }

    private MultitaskRemotePlayer.EventListener getRemotePlayerEventListener() {
        synchronized ( mLock ) {
            return mRemotePlayerEventListener;
        }
    }

    private void setMultitaskEventListener(EventListener listener) {
        synchronized ( mLock ) {
            mEventListener = listener;
        }
    }

    private EventListener getMultitaskEventListener() {
        synchronized ( mLock ) {
            return mEventListener;
        }
    }

    /**
     * Returns the index of the first recent task whose base package is not the system UI. For
     * example, in [systemui, video app] the result is 1; if all tasks are system UI, it is 0.
     */
    private int getHookTaskIndex(Context context) {
    	int index = 0;
    	ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
    	List<ActivityManager.RecentTaskInfo> vecTask = am.getRecentTasks(Integer.MAX_VALUE,
    			ActivityManager.RECENT_WITH_EXCLUDED | ActivityManager.RECENT_IGNORE_UNAVAILABLE );
		for ( index=0; index < vecTask.size(); index++ ) {
			if ( ! vecTask.get(index).baseIntent.getComponent().getPackageName().equals( "com.android.systemui" ) ) {
				return index;
			}			
		}
		
		return 0;
    }

    /**
     * Rewrites the legacy emulated storage prefix to the current user's path. With user id 10,
     * "/storage/emulated/legacy/Movies/a.mp4" becomes "/storage/emulated/10/Movies/a.mp4".
     */
    private String getUriAsUser(Context context, String uri) {
        int userId = Configure.getUserID(context);
        String newUri = uri.replace(
                "/storage/emulated/legacy/",
                String.format("/storage/emulated/%d/", userId));
        Log.v(TAG, "getUriAsUser: " + newUri);
        return newUri;
    }

    /**
     * Puts the state machine back into clone state; with no machine, it only logs.
     */
    private void resetStateMachine() {
		Log.v( TAG, "resetStateMachine" );
		StateMachine stateMachine = getStateMachine();
		if ( stateMachine == null ) {
			Log.w(TAG, "null stateMachine, can not stateMachine.changeCloneState" );
		} else {
        	stateMachine.changeCloneState();
		}		
	}	

	//----------------------------------------------------------------
	//
	// StateMachine On state implementions
	//
	//----------------------------------------------------------------
	private void onEnterIdle() {
        // Entering IDLE tears down the player, state and observer through reset.
        reset();
    }

    /**
     * Entering CLONE drops any player, puts the machine back in clone state and starts or
     * refreshes media observation, so new media reports arrive.
     */
    private void onEnterClone() {

		removeRemotePlayer();
    	resetStateMachine();
        addMediaServerListener();
    }

    /**
     * The hook package and intent must be captured before addRemotePlayer, because the bar style
     * and later broadcasts depend on mHookPkgName. The intent's data is set to the per-user media
     * URI.
     */
    private void onEnterHook(MediaBundle bundle) {

		if ( (bundle == null) || (bundle.mMedia == null) ) {
			Log.e(TAG, "null bundle.mMedia, can not onEnterHook");
			return;
		}
		
		MediaMetaData media = bundle.mMedia;
        mHookPkgName = media.getProcessName();
        mHookIntent = Utils.getBaseIntent(mContext, getHookTaskIndex( mContext ));
        if (mHookIntent != null) {
            mHookIntent.setData(Uri.parse(getUriAsUser(mContext, media.getURI())));
        }
        Log.v(TAG, "mHookIntent=" + ( (mHookIntent != null) ? mHookIntent.toString() : "null" ) );
        Log.v(TAG, "mHookPkgName=" + mHookPkgName);

        addRemotePlayer(bundle);
    }

    /**
     * Entering UNHOOK only refreshes the bar in the in-house style; the player is kept.
     */
    private void onEnterUnhook(MediaBundle data) {

        updateNotificationBarInHouseAP();
    }

    /** StateMachine * */
    private void addStateMachine() {
        // Maps each state entry to its handler; other states are ignored, as is every new-event
        // callback.
        Log.v(TAG, "addStateMachine");
        synchronized (mLock) {
            mStateMachine = new StateMachine(new StateMachine.StateListener() {
                @Override
				public void onStateChanged(int state, MediaBundle bundle) {
                    switch (state) {
                    case StateMachine.State.IDLE:
                        onEnterIdle();
                        break;

                    case StateMachine.State.CLONE:
                        onEnterClone();
                        break;

                    case StateMachine.State.HOOK:
						onEnterHook(bundle);
                        break;

					case StateMachine.State.UNHOOK:
                        onEnterUnhook(bundle);
                        break;

                    default:
                        break;
                    }
                }

                @Override
                public void onNewEvent(int event, MediaBundle bundle) {
                }
            });
        }
    }

    private StateMachine getStateMachine() {
        synchronized (mLock) {
            return mStateMachine;
        }
    }

    /**
     * Releases the machine once; a second call finds null and only logs.
     */
    private void removeStateMachine() {
        Log.v(TAG, "removeStateMachine");
		synchronized (mLock) {
        	if (mStateMachine == null) {
            	Log.w(TAG, "skip removeStateMachine");
        	} else {
            	mStateMachine.release();
            	mStateMachine = null;
            }
        }
    }

    /**
     * Locked write, so the dismiss callback and the removal path see the same reference.
     */
    private void setAlertSubtitleDialog( AlertSubtitleDialog dialog ) {
        synchronized ( mLock ) {
            mAlertSubtitleDialog = dialog;
        }
    }

    private AlertSubtitleDialog getAlertSubtitleDialog() {
        synchronized ( mLock ) {
            return mAlertSubtitleDialog;
        }
    }

    /**
     * A null argument turns analytics pushes off.
     */
    private void analyticsSet(PlayToAnalytics analytics ) {
        Log.v(TAG, "analyticsSet: "+ (analytics != null ? "exist":"null") );
        synchronized (mLock) {
            mAnalytics = analytics;
        }
    }

    /**
     * Pushes a photo, music or video count by mime prefix; whitelisted processes count as system
     * apps and others as third-party apps. Other mime types push nothing.
     */
    private void analyticsPreferApp( MediaMetaData media ) {
        String mimeType = media.getMimeType();
        String procName = media.getProcessName();
        Log.v(TAG, String.format("analyticsPreferApp: %s, %s", mimeType, procName ));
        synchronized (mLock) {
            if (mAnalytics == null) {
                Log.e(TAG, "Failed to analyticsPreferApp: null mAnalytics");
            } else {
                if (mimeType.startsWith("image")) {
                    mAnalytics.pushPhoto();
                } else if (mimeType.startsWith("audio")) {
                    if (Configure.isAudioWhiteListPackageName(procName)) {
                        mAnalytics.pushMusicViaSystemAp(procName);
                    } else {
                        mAnalytics.pushMusicVia3rdPartyAp(procName);
                    }
                } else if (mimeType.startsWith("video")) {
                    if (Configure.isVideoWhiteListPackageName(procName)) {
                        mAnalytics.pushVideoViaSystemAp(procName);
                    } else {
                        mAnalytics.pushVideoVia3rdPartyAp(procName);
                    }
                }
            }
        }
    }
}
