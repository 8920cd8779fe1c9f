/*
 * Tracks one current media and one current display and derives a state from them (idle, clone,
 * hook, unhook), reporting changes to a StateListener. Callers on any thread post events through
 * the dispatch methods as Messages to a Handler on a background looper, so events are handled one
 * at a time in order. For a NewComingEvent the handler runs the event against a fresh MediaBundle
 * snapshot; for the other events checkNextState first updates the media or display fields and then
 * picks the next state, which triggerStateChanged stores and reports. mLock guards only the
 * handler reference, which release clears so later dispatches are logged and dropped.
 * changeToIdleState, changeCloneState and removeMedia write the fields directly on the caller's
 * thread and never notify the listener.
 */
package com.teltario.playto.multitask;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/* Keeps the current media and display and derives the resulting state,
 * notifying a listener on state changes.
 */
public class StateMachine {
	private static final String TAG = "StateMachine";
	
	/* For thread-safe. */
	private Object mLock = new Object();
	/* For background thread handling. */
	private Handler mHandler;
	
	/* Keep the current states. */
	private MediaMetaData mCurrentMedia=null;
	private DisplayMetaData mCurrentDisplay=null;
	/**
	 * Holds one of the State constants and is written by triggerStateChanged after the listener
	 * call, so a listener still sees the previous value here.
	 */
	private int mCurrentState;

	/* For notify UI */
	private StateListener mListener=null;

	/**
	 * States.
	 */
	public static class State {
		public static final int IDLE = 0x00;
		public static final int CLONE = 0x01;
		public static final int HOOK  = 0x02;
		public static final int UNHOOK = 0x03;

		public static final String name( int state )
		{
			String state_name;
			switch( state )
			{
			case IDLE:
				state_name = "idle";
				break;
			case CLONE:
				state_name = "clone";
				break;
			case HOOK:
				state_name = "hook";
				break;
			case UNHOOK:
				state_name = "unhook";
				break;
			default:
				state_name = "unknown";
				break;
			}
			return state_name;
		}
	}

	/**
	 * Events.
	 * Would influence the states.
	 */
	public static class Event {
		/**
		 * The state-affecting events are numbered upward from 101 (MEDIA_ADD) to 107
		 * (MEDIA_REMOVE_FROM_INHOUSE_AP); NEW_COMING_EVENT is negative and sits outside that
		 * range, which lets handleMessage tell the two kinds of message apart.
		 */
		public static final int IRREVANT_EVENT_BASE		  = 0;
		public static final int REVANT_EVENT_BASE		  = 100;

		public static final int NEW_COMING_EVENT		  = -123;
		
		public static final int MEDIA_ADD                 = REVANT_EVENT_BASE + 1;
		public static final int MEDIA_REMOVE 			  = MEDIA_ADD + 1;
		public static final int DISPLAY_ADD               = MEDIA_REMOVE + 1;
		public static final int DISPLAY_REMOVE			  = DISPLAY_ADD + 1;
		public static final int MEDIA_PLAYBACK_COMPLETED  = DISPLAY_REMOVE + 1;
		public static final int TERMINATE_REMOTE_PLAYER   = MEDIA_PLAYBACK_COMPLETED + 1;
		public static final int MEDIA_REMOVE_FROM_INHOUSE_AP = TERMINATE_REMOTE_PLAYER + 1;

		public static final String name( int event )
		{
			String event_name;
			switch( event ){
			case MEDIA_ADD:
				event_name = "MEDIA_ADD"; 
				break;
			case MEDIA_REMOVE:
				event_name = "MEDIA_REMOVE";
				break;
			case DISPLAY_ADD:
				event_name = "DISPLAY_ADD";
				break;
			case DISPLAY_REMOVE:
				event_name = "DISPLAY_REMOVE";
				break;
			case MEDIA_PLAYBACK_COMPLETED:
				event_name = "MEDIA_PLAYBACK_COMPLETED";
				break;
			case TERMINATE_REMOTE_PLAYER:
				event_name = "TERMINATE_REMOTE_PLAYER";
				break;
			case MEDIA_REMOVE_FROM_INHOUSE_AP:
				event_name = "MEDIA_REMOVE_FROM_INHOUSE_AP";
				break;
			default:
				event_name = "UNKNOW";
				break;
			}
			return event_name;
		}

	}

	public interface StateListener
	{
		/**
		 * Trigger this function on a new event.
		 * @param msgId 
		 */
		public abstract void onNewEvent(int msgId, MediaBundle i_mediabundle);

		/**
		 * Trigger this function when state changes.
		 * @param state
		 */
		public abstract void onStateChanged(int state, MediaBundle i_mediabundle);
	}

	/**
	 * Constructor. 
	 * Call changeToIdleState() to reset the states 
	 */
	public StateMachine( StateListener i_listener ){
		mListener=i_listener;
		// Every message sent through this handler runs on the looper from
		// Utils.createBackgroundLooper, one at a time, so checkNextState and the listener
		// callbacks run on that thread.
		mHandler = new Handler(Utils.createBackgroundLooper( "StateMachine" )){
			@Override
			public void handleMessage(Message msg) {

				final int cur_event = msg.what;
				if( Event.NEW_COMING_EVENT == cur_event ){
					final NewComingEvent o_event = (NewComingEvent)(msg.obj);
					Log.i ( TAG, String.format( "handleMessage: event:[NEW_COMING_EVENT: %s]", 
							o_event.name() ));
					// Each NewComingEvent gets a new bundle built from the fields as they stand
					// when the message is handled, not when it was sent.
					o_event.handleMessage(getCurrentMediaBundle());
				} else {
					int next_state = checkNextState( msg );
					Log.i(TAG, String.format("handleMessage: event:[STATE_CHANGED_EVENT: %s], StateChanged:[%s -> %s]", Event.name(msg.what), State.name(mCurrentState), State.name(next_state)));

					// The state change is not forced, so the listener hears it only if
					// checkNextState picked a different state.
					triggerStateChanged(next_state, false);
				}
				dumpStateMachine();
			}// end of fun. handleMessage
		};

		/* Set State as IDLE. */
		changeToIdleState();
	}

	/**
	 * Resets media, display and state without calling the listener, so the UI learns nothing of
	 * this reset.
	 */
	public void changeToIdleState()
	{
		Log.v( TAG, "changeToIdleState" );
		mCurrentMedia = null;
		mCurrentDisplay = null;
		mCurrentState = State.IDLE;
	}

	/**
	 * Keeps the current display and drops only the media.
	 */
	public void changeCloneState()
	{
		Log.v( TAG, "changeCloneState" );
		mCurrentMedia = null;
		mCurrentState = State.CLONE;
	}

	public void release()
	{
		Log.v( TAG, "release" );
		synchronized( mLock ){
			// Passing null removes every pending message and delayed runnable, including those
			// queued by dispatchEventDelayed.
			mHandler.removeCallbacksAndMessages(null);
			// The reset and the quit run on the looper after the event in hand, so they never race
			// its reads and writes of the current media, display and state.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					changeToIdleState();
					Looper.myLooper().quit();
				}
			});
			// Once this is null, getHandler returns null and every dispatch method only logs.
			mHandler = null;
		}
	}

	public void dispatchEvent( final NewComingEvent i_event ){
		Handler h = getHandler();
		if (h == null) {
			Log.e (TAG, "null handler, can not dispatchEvent");
		} else {
			h.obtainMessage(Event.NEW_COMING_EVENT, i_event).sendToTarget();
		}
	}

	public void dispatchEventDelayed( final NewComingEvent i_event, int delay_ms ){
		Handler h = getHandler();
		if (h == null) {
			Log.e (TAG, "null handler, can not dispatchEventDelayed");
		} else {
			// The runnable fetches the handler again when it fires and sends the event as a normal
			// message, so it is queued behind whatever is already waiting.
			h.postDelayed(new Runnable() {
				@Override
				public void run() {
					Handler h1 = getHandler();
					if (h1 == null) {
						Log.e (TAG, "null handler, can not dispatchEvent");
					} else {
						h1.obtainMessage(Event.NEW_COMING_EVENT, i_event).sendToTarget();
					}
				}
			 }, delay_ms);
		}
	}

	public void dispatchEvent( int i_event, MediaBundle i_mb ){
		Handler h = getHandler();
		if (h == null) {
			Log.e (TAG, "null handler, can not dispatchEvent");
		} else {
			// The bundle goes in msg.obj, where checkNextState reads it as the media or display
			// for MEDIA_ADD and DISPLAY_ADD.
			h.obtainMessage(i_event, 0, 0, i_mb).sendToTarget();
		}
	}

	public void dispatchTerminateEvent(){
		Handler h = getHandler();
		if (h == null){
			Log.e(TAG, "null handler, can not dispatchEvent");
		}else{
			h.obtainMessage(Event.TERMINATE_REMOTE_PLAYER, 0, 0, null).sendToTarget();
		}
	}

	public void dispatchMediaRemoveFromInHouseAP()
	{
		Handler h = getHandler();
		if( h == null ){
			Log.e( TAG, "null handler, can not dispatchMediaRemoveFromInHouseAP" );
		} else {
			h.obtainMessage(Event.MEDIA_REMOVE_FROM_INHOUSE_AP, 0, 0, null).sendToTarget();
		}
	}

	public void dispatchMediaPlaybackCompleted(){
		Handler h = getHandler();
		if (h == null){
			Log.e(TAG, "null handler, can not dispatchMediaPlaybackCompleted");
		}else{
			h.obtainMessage(Event.MEDIA_PLAYBACK_COMPLETED, 0, 0, null).sendToTarget();
		}
	}

	/**
	 * A playback error is handled exactly like removing the media with that cid.
	 */
	public void dispatchPlaybackError(int i_cid){
		dispatchMediaRemoveEvent(i_cid);
	}

	public void dispatchMediaAddEvent( final MediaMetaData i_media ){
		Handler h = getHandler();
		if (h == null) {
			Log.e(TAG, "null handler, can not dispatchMediaAddEvent");
		} else {
			h.obtainMessage(Event.MEDIA_ADD, 0, 0, i_media).sendToTarget();
		}
	}

	public void dispatchMediaRemoveEvent( final int i_cid ){
		Handler h = getHandler();
		if (h == null) {
			Log.e(TAG, "null handler, can not dispatchMediaRemoveEvent");
		} else {
			// The cid travels in arg1 because an int needs no object.
			h.obtainMessage(Event.MEDIA_REMOVE, i_cid, 0).sendToTarget();
		}
	}

	public void dispatchDisplayAddEvent( final DisplayMetaData i_device )
	{
		Handler h = getHandler();
		if (h == null) {
			Log.e(TAG, "null handler, can not dispatchDisplayAddEvent");
		} else {
			h.obtainMessage(Event.DISPLAY_ADD, 0, 0, i_device).sendToTarget();
		}
	}

	public void dispatchDisplayRemoveEvent( int i_device_id )
	{
		Handler h = getHandler();
		if (h == null) {
			Log.e(TAG, "null handler, can not dispatchDisplayRemoveEvent");
		} else {
			// The device id travels in arg1, which the DISPLAY_REMOVE branch compares to the
			// current display.
			h.obtainMessage(Event.DISPLAY_REMOVE, i_device_id, 0).sendToTarget();
		}
	}

	/**
	 * Builds a new bundle on every call, so it reflects the fields at that moment.
	 */
	private MediaBundle getCurrentMediaBundle(){
		return new MediaBundle( mCurrentMedia, mCurrentDisplay );
	}

	public DisplayMetaData getCurrentDisplay(){
		return mCurrentDisplay;
	}

	public MediaMetaData getCurrentMedia(){
		return mCurrentMedia;
	}

	private void dumpStateMachine(){
		Log.d( TAG, "dumpStateMachine ============================================ ++ " );
		Log.d( TAG, String.format("current disp #[%s]", (mCurrentDisplay!=null)?""+mCurrentDisplay.getDeviceID():"null") );
		Log.d( TAG, String.format("current media #[%s]", (mCurrentMedia!=null)?""+mCurrentMedia.getCID():"null") );
		Log.d( TAG, "dumpStateMachine ============================================ -- " );
	}

	/**
	 * Notify listener as state changes
	 * @param state
	 */
	private void triggerStateChanged( int state, boolean forceChanged ){
		Log.i(TAG, "triggerStateChanged: " + State.name(state));
		// A forced call notifies even when the state is the same; the state is stored whether or
		// not a listener is set.
		if (mListener != null && (forceChanged || mCurrentState != state)) {
			mListener.onStateChanged(state, getCurrentMediaBundle());
		}
		mCurrentState = state;
	}

	private void triggerNewEvent( int event, MediaBundle mb ){
		Log.i(TAG, "triggerNewEvent: " + Event.name(event));
		if (mListener != null){
			mListener.onNewEvent( event, mb );
		}
	}

	private void errorEvent(int state, int event){
		Log.e(TAG, String.format("error event, we should not receive %s in %s state", Event.name(event), State.name(state)));
	}

	/**
	 * Clears the media only when its cid matches; no event is sent and the state stays as it is.
	 */
	public void removeMedia(int cid){
		Log.v(TAG, "removeMedia: " + cid);
		if (mCurrentMedia == null || mCurrentMedia.getCID() != cid) {
			Log.e(TAG, "remove non-exist media");
		} else {
			mCurrentMedia.clear();
			mCurrentMedia = null;
		}
	}

	/**
	 * Updates the current media/display for the event and computes the next state.
	 * 
	 * @param msg
	 * @return 
	 * Return the next State; the current one if nothing changes.
	 */
	private int checkNextState( Message msg ){
		// Works in two steps: the first switch updates the media or display and records whether
		// anything changed, and the second chooses the next state from the current state and the
		// event.
		int event = msg.what;
		boolean isMediaChanged   = false;
		boolean isDisplayChanged = false;
		/* 
		 * To handle state for media removed from InHouse AP. 
		 */
		boolean removeMediaFromInhouseAP=false;

		switch( event ){
		case Event.MEDIA_ADD:{
			MediaMetaData media = (MediaMetaData)msg.obj;
			final int cid = media.getCID();
			// A media with the same cid as the current one is ignored, which leaves both change
			// flags false and the state unchanged.
			if( mCurrentMedia!=null && mCurrentMedia.getCID() == media.getCID() )
			{
				Log.w(TAG, "add duplicate media");
			}else{
				mCurrentMedia=media;
				isMediaChanged=true;
			}
			break;
		}
		case Event.MEDIA_REMOVE:
		{
			int cid = msg.arg1;
			MediaMetaData removed_media = null;
			if( mCurrentMedia == null || mCurrentMedia.getCID() != cid )
			{
				Log.w(TAG, "remove non-exist media");
			}else{
				removed_media = mCurrentMedia;

				// Remembers that the removed media came from an in-house process, so HOOK moves to
				// UNHOOK instead of CLONE.
				if( Configure.isInHouseAp( removed_media.getProcessName() ) ){
					removeMediaFromInhouseAP=true;
				}

				mCurrentMedia = null;
				isMediaChanged = true;

				// Cleared after the field no longer points to it, so the state machine never keeps
				// a cleared media.
				removed_media.clear();
			}
			break;
		}
		case Event.DISPLAY_ADD:
		{
			DisplayMetaData dev = (DisplayMetaData)msg.obj;

			if( mCurrentDisplay != null && mCurrentDisplay.getDeviceID() == dev.getDeviceID() ){
				Log.w(TAG, "add duplicate display");
			}else{
				mCurrentDisplay = dev;
				isDisplayChanged = true;
			}
			break;
		}
		case Event.DISPLAY_REMOVE:
		{
			int did = msg.arg1;
			if( mCurrentDisplay != null && mCurrentDisplay.getDeviceID() == did ){
				mCurrentDisplay = null;
				isDisplayChanged = true;
			}else{
				Log.w(TAG, "remove non-exist display");
			}
			break;
		}
		case Event.TERMINATE_REMOTE_PLAYER:{
			// Clears the current media only; the state below moves from HOOK or UNHOOK to CLONE, so
			// the listener hears of it.
			mCurrentMedia = null;
			isMediaChanged = true;
			break;
		}
		case Event.MEDIA_REMOVE_FROM_INHOUSE_AP:
		{
			isMediaChanged = true;
			break;
		}
		// Marks only a change; the media stays, and only the UNHOOK state reacts to this event.
		case Event.MEDIA_PLAYBACK_COMPLETED: 
			isMediaChanged = true;
		default:
			break;
		}

		// Events that changed neither media nor display keep the state, so the listener hears
		// nothing.
		if( !isMediaChanged && !isDisplayChanged )
		{
			Log.v(TAG, "isMediaChanged & isDisplayChanged both are false");
			return mCurrentState;
		}

		// A typical path: DISPLAY_ADD in IDLE gives CLONE, MEDIA_ADD then gives HOOK, removing an
		// in-house media gives UNHOOK, and a new MEDIA_ADD returns to HOOK.
		switch( mCurrentState )
		{
		case State.IDLE:
			// In IDLE a media add is stored but the state stays IDLE until a display arrives.
			switch (event) {
			case Event.DISPLAY_ADD:
				return State.CLONE;
			default:
				break;
			}
			break;
		case State.CLONE:	
			switch (event) {
			case Event.DISPLAY_REMOVE:
				// DISPLAY_REMOVE reaches here only after the matching display was cleared, so this
				// moves to IDLE while keeping any media.
				if (mCurrentDisplay == null){
					return State.IDLE;
				}
				break;
			case Event.MEDIA_ADD:
				return State.HOOK;
			default:
				break;
			}
			break;
		case State.HOOK:

			switch (event) {
			case Event.MEDIA_ADD:
				// Staying in HOOK still forces a notification so the listener gets the new bundle;
				// the unforced call in handleMessage that follows stays silent because the state
				// is unchanged.
				triggerStateChanged(State.HOOK, true);
				return State.HOOK;
			case Event.MEDIA_REMOVE:
				if( true == removeMediaFromInhouseAP ){
					return State.UNHOOK;
				}

				if (mCurrentMedia == null){
					return State.CLONE;
				}else{
					triggerStateChanged(State.HOOK, true);
					return State.HOOK;
				}
			case Event.DISPLAY_ADD:
				triggerStateChanged(State.HOOK, true);
				return State.HOOK;
			case Event.DISPLAY_REMOVE:
				if (mCurrentDisplay == null){
					return State.IDLE;
				}else{
					triggerStateChanged(State.HOOK, true);
					return State.HOOK;
				}
			case Event.TERMINATE_REMOTE_PLAYER:// fall to next
			// Both events leave HOOK for CLONE; the in-house event does not clear the media.
			case Event.MEDIA_REMOVE_FROM_INHOUSE_AP:
				return State.CLONE;
			default:
				break;
			}
			break;
		case State.UNHOOK:
			switch (event) {
			case Event.MEDIA_ADD:
				return State.HOOK;
			case Event.TERMINATE_REMOTE_PLAYER:// fall to next
			case Event.MEDIA_PLAYBACK_COMPLETED:
				return State.CLONE;
			// Returns to HOOK if a media is still set after the in-house removal, otherwise to
			// CLONE.
			case Event.MEDIA_REMOVE_FROM_INHOUSE_AP:
				if( mCurrentMedia == null )
					return State.CLONE;
				else
					return State.HOOK;
			case Event.DISPLAY_ADD:
				triggerStateChanged(State.UNHOOK, true);
				return State.UNHOOK;
			case Event.DISPLAY_REMOVE:
				if (mCurrentDisplay == null){
					return State.IDLE;
				}else{
					triggerStateChanged(State.UNHOOK, true);
					return State.UNHOOK;
				}
			default:
				break;
			}
			break;
		}

		// Reached for pairs no case handles, for example MEDIA_PLAYBACK_COMPLETED in HOOK, or
		// MEDIA_ADD in IDLE.
		Log.v(TAG, "state no change");
		return mCurrentState;
	}

	private Handler getHandler(){
		// Synchronized so a caller sees the null written by release instead of a stale handler.
		synchronized (mLock){
			return mHandler;
		}
	}

}
