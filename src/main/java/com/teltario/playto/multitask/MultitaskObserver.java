/*
 * Watches media-server clients, each named by an int cid, and tells a MediaServerListener when a
 * client with media appears, pauses, goes away or when the server dies. It also sends parameter
 * and invoke requests to the server through MediaserverObserver's native calls. Events arrive as
 * Handler messages on a background looper and are dispatched by event code. Prepared and start
 * events add the cid to a set and pass MediaMetaData to the listener, so each cid is reported once
 * until it leaves the set. Remove and pause events reach the listener only for cids already in the
 * set, and release() is meant to be the last call on an instance.
 */
package com.teltario.playto.multitask;

import android.media.MediaPlayer;
import android.media.multitask.MediaserverObserver;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MultitaskObserver {
  /**
   * Also names the background looper thread that runs the handler.
   */
  private static String TAG = MultitaskObserver.class.getSimpleName();

  /**
   * Holds the cids already reported through onMediaPrepared or onMediaAdd; it drops duplicate
   * reports and gates the remove and pause callbacks.
   */
  private Set<Integer> mVecHasVideo = null;

  private MediaServerListener mListener = null;
  private Handler            mEventHandler = null;
  private MediaserverObserver mObserver = null;

  public interface MediaServerListener {
    public void onMediaPrepared(int cid, MediaMetaData media);
    public void onMediaAdd(int cid, MediaMetaData media);
    public void onMediaRemove(int cid);
    public void onMediaPause(int cid);
    public void onMediaServiceDied();
  }

  public MultitaskObserver(MediaServerListener listener)
  {
    mListener = listener;

    // The looper comes from Utils.createBackgroundLooper, so every listener callback made from
    // this handler runs on that background thread, not on the constructing thread.
    mEventHandler = new Handler( Utils.createBackgroundLooper(TAG) )
    {
      @Override
      public void handleMessage(Message msg)
      {
        // Message layout read here: what carries the client id, arg1 the event code and obj the
        // event's Parcel.
        int cid = msg.what;
        int event = msg.arg1;
        Parcel data = (Parcel)msg.obj;
        Log.i(TAG, String.format("[%d] handleMessage event: %s", cid, MultitaskObserver.eventName(event)) );

        switch (event) {
        	case MEDIA_PROC_PREPARED: {
        		postMediaProcPrepared(cid, data);
        		break;
        	}
        	case MEDIA_PROC_REMOVE: {
            // An unknown cid is logged and dropped. Removing a known cid lets a later prepared or
            // start event report it again.
            if (false == mVecHasVideo.contains(cid)) {
                Log.v(TAG, String.format("[%d] non-exist media, no need to MEDIA_PROC_REMOVE", cid));
            }
            else {
                mVecHasVideo.remove(cid);
                if (null != mListener) mListener.onMediaRemove(cid);
            }
            break;
        	}
        	case MEDIA_PROC_START: {
        		postMediaProcStart(cid);
        		break;
        	}
        	case MEDIA_PROC_PAUSE: {
            if (false == mVecHasVideo.contains(cid)) {
                Log.v(TAG, String.format("[%d] non-exist media, no need to MEDIA_PROC_PAUSE", cid));
            }
            else {
            	if (null != mListener) mListener.onMediaPause(cid);
            }
            break;
        	}
        	// The client is asked whether it is playing. If it is, the event is handled like a
        	// start, which still skips cids already in the set.
        	case MEDIA_PROC_AUDIO_TEARDOWN_PREPARED: {
          	if (true == clientIsPlaying(cid)) {
          		postMediaProcStart(cid);
          	}
            break;
        	}
        	// The server-died code shares the arg1 slot with the MEDIA_PROC codes; the set is left
        	// as it is here.
        	case MediaPlayer.MEDIA_ERROR_SERVER_DIED: {
        		Log.e(TAG, "MEDIA_ERROR_SERVER_DIED");
            if (null != mListener) mListener.onMediaServiceDied();
        		break;
        	}
          default:
          {
            break;
          }
        }
      }
    };

    // The observer is handed the handler built above.
    mObserver = new MediaserverObserver(mEventHandler);
    mVecHasVideo = new HashSet<Integer>();
  } // end of MultitaskObserver


  private static final int OK = 0;

  /**
   * Event codes compared with msg.arg1; for example, arg1 of 2 selects the start case.
   */
  private static final int MEDIA_PROC_BASE = 0;
  private static final int MEDIA_PROC_PREPARED = MEDIA_PROC_BASE + 0;
  private static final int MEDIA_PROC_REMOVE = MEDIA_PROC_BASE + 1;
  private static final int MEDIA_PROC_START = MEDIA_PROC_BASE + 2;
  private static final int MEDIA_PROC_PAUSE = MEDIA_PROC_BASE + 3;
  private static final int MEDIA_PROC_AUDIO_TEARDOWN_PREPARED = MEDIA_PROC_BASE + 4;
  private static final int MEDIA_INFO = 200;

  /**
   * Keys are grouped by the native call that takes them: 5000s go to native_getParameter, 5100s to
   * native_setParameter and 5200s to native_invoke.
   */
  public static final int KEY_PARAMETER_GETPARAMETER_BASE = 5000;
  public static final int KEY_PARAMETER_META_DATA_DETAIL = KEY_PARAMETER_GETPARAMETER_BASE + 1;

  public static final int KEY_PARAMETER_SETPARAMETER_BASE = 5100;
  public static final int KEY_PARAMETER_MIRROR_MODE = KEY_PARAMETER_SETPARAMETER_BASE + 1;
  public static final int KEY_PARAMETER_MEDIA_PREPARED = KEY_PARAMETER_SETPARAMETER_BASE + 2;
  public static final int KEY_PARAMETER_THUMBNAILTIME = KEY_PARAMETER_SETPARAMETER_BASE + 3;
  public static final int KEY_PARAMETER_CONNECT_DUMMY_PLAYER = KEY_PARAMETER_SETPARAMETER_BASE + 4;
  public static final int KEY_PARAMETER_DISCONNECT_DUMMY_PLAYER = KEY_PARAMETER_SETPARAMETER_BASE + 5;
  public static final int KEY_PARAMETER_NOTIFY = KEY_PARAMETER_SETPARAMETER_BASE + 6;

  public static final int KEY_PARAMETER_INVOKE_BASE = 5200;
  public static final int KEY_PARAMETER_CREATE_DUMMY_PLAYER = KEY_PARAMETER_INVOKE_BASE + 1;
  public static final int KEY_PARAMETER_RELEASE_DUMMY_PLAYER = KEY_PARAMETER_INVOKE_BASE + 2;
  public static final int KEY_PARAMETER_INVOKE_CLIENT = KEY_PARAMETER_INVOKE_BASE + 3;

  /**
   * Sub-commands written after KEY_PARAMETER_INVOKE_CLIENT in an invoke request.
   */
  public static final int CLIENT_CMD_BASE = 0;
  public static final int CLIENT_CMD_ISPLAYING = CLIENT_CMD_BASE + 1;
  public static final int CLIENT_CMD_GET_CURRENT_POSITION = CLIENT_CMD_BASE + 2;


  /**
   * Only the five MEDIA_PROC codes get a name; any other value, the server-died code included,
   * gives "unknow".
   */
  public static String eventName(int event) {
    switch (event) {
     case MEDIA_PROC_PREPARED: {
       return "media prepared";
     }
     case MEDIA_PROC_REMOVE: {
       return "media_remove";
     }
     case MEDIA_PROC_START: {
       return "media_start";
     }
     case MEDIA_PROC_PAUSE: {
       return "media_pause";
     }
     case MEDIA_PROC_AUDIO_TEARDOWN_PREPARED: {
       return "media_audio_teardown_prepared";
     }
     default: {
        return "unknow";
     }
    }
  }

  public static void notifyBufferingBegin(int cid) {
    Log.v(TAG, "notifyBufferingBegin");
    notify(cid, MEDIA_INFO, MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
  }

  public static void notifyBufferingEnd(int cid) {
    Log.v(TAG, "notifyBufferingEnd");
    notify(cid, MEDIA_INFO, MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
  }

  /**
   * The request holds three ints in order msg, what, extra; notifyBufferingBegin sends 200,
   * MEDIA_INFO_BUFFERING_START and 0. The native result is returned after the parcel is recycled.
   */
  public static int notify(int cid, int msg, int what, int extra) {
    Parcel request = Parcel.obtain();
    request.writeInt(msg);
    request.writeInt(what);
    request.writeInt(extra);

    int ret = MediaserverObserver.native_setParameter(cid, KEY_PARAMETER_NOTIFY, request);
    request.recycle();
    return ret;
  }

  /* tell mediaserver whether the player is observed and whether it runs as a dummy player */
  public static void mirrorLocalPlayer(int cid) {
    // The three mirror helpers differ only in the flag pair sent: (0,0) for local, (1,0) for
    // mirror dummy, (1,1) for multitask dummy.
    mediaPrepared(cid, 0, 0);
  }

  public static void mirrorDummyPlayer(int cid) {
    mediaPrepared(cid, 1, 0);
  }

  public static void multitaskDummyPlayer(int cid) {
    mediaPrepared(cid, 1, 1);
  }

   public static void postMediaBufferingBegin(int cid) {
     Log.v(TAG, "postMediaBufferingBegin: " + cid);
     notifyBufferingBegin(cid);
  }

  public static void postMediaBufferingEnd(int cid) {
    Log.v(TAG, "postMediaBufferingEnd: " + cid);
    notifyBufferingEnd(cid);
  }

  /**
   * The request is interface token, KEY_PARAMETER_INVOKE_CLIENT, then CLIENT_CMD_ISPLAYING. A
   * failed invoke or any reply value other than 1 gives false.
   */
  public static boolean clientIsPlaying(int cid) {
    boolean ret = false;
    Parcel request = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    request.writeInterfaceToken(MediaPlayerHelper.IMEDIA_PLAYER);
    request.writeInt(KEY_PARAMETER_INVOKE_CLIENT);
    request.writeInt(CLIENT_CMD_ISPLAYING);
    if (OK == MediaserverObserver.native_invoke(cid, request, reply)) {
      ret = (1 == reply.readInt())? true: false;
    }

    request.recycle();
    reply.recycle();
    return ret;
  }

  /**
   * Same request shape with CLIENT_CMD_GET_CURRENT_POSITION; a failed invoke returns 0, the same
   * as a position of 0.
   */
  public static int clientgetCurrentPosition(int cid) {
    int ret = 0;
    Parcel request = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    request.writeInterfaceToken(MediaPlayerHelper.IMEDIA_PLAYER);
    request.writeInt(KEY_PARAMETER_INVOKE_CLIENT);
    request.writeInt(CLIENT_CMD_GET_CURRENT_POSITION);
    if (OK == MediaserverObserver.native_invoke(cid, request, reply)) {
      ret = reply.readInt();
    }

    request.recycle();
    reply.recycle();
    return ret;
  }

  /**
   * Always sends mirrorStyle 1 and duration -1 as the two parcel values.
   */
  public static int disconnectDummyPlayer(int cid) {
    int ret;
    int duration = -1;
    boolean mirrorStyle = true;

    Log.v(TAG, String.format("MediaserverObserver.disconnectDummyPlayer[ %s, %d ]", (mirrorStyle)? "true": "false", duration));
    Parcel request = Utils.obtainParcel((mirrorStyle)? 1: 0, duration);
    ret = MediaserverObserver.native_setParameter(cid, KEY_PARAMETER_DISCONNECT_DUMMY_PLAYER, request);

    request.recycle();
    return ret;
  }

  /**
   * A failed invoke still returns OK; only a successful invoke returns the reply's first int.
   */
  public static int releaseDummyPlayer(int cid) {
    int ret = OK;
    Parcel request = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    request.writeInterfaceToken(MediaPlayerHelper.IMEDIA_PLAYER);
    request.writeInt(KEY_PARAMETER_RELEASE_DUMMY_PLAYER);

    if (OK == MediaserverObserver.native_invoke(cid, request, reply)) {
      ret = reply.readInt();
    }

    request.recycle();
    reply.recycle();
    return ret;
  }

  /**
   * Disconnect runs before release; both results are ignored and OK is returned.
   */
  public static int cancelMultitaskDummyPlayer(int cid) {
    Log.v(TAG, "cancelMultitaskDummyPlayer: " + cid);
    int ret = OK;
    disconnectDummyPlayer(cid);
    releaseDummyPlayer(cid);

    return ret;
  }

  /**
   * The parcel carries the observer flag then the dummy-player flag; OK is returned whatever the
   * native call gives.
   */
  public static int mediaPrepared(int cid, int observer, int dummyplayer) {
    int ret = OK;
    Parcel request = Utils.obtainParcel(observer, dummyplayer);
    MediaserverObserver.native_setParameter(cid, KEY_PARAMETER_MEDIA_PREPARED, request);
    request.recycle();
    return ret;
  }

  /**
   * Polls every current client and sends the playing ones through postMediaProcStart. This runs on
   * the caller's thread, so any onMediaAdd it triggers does too.
   */
  public void updateFromMediaServer() {
    Log.v(TAG, "updateFromMediaServer");
    List<Integer> vecClient = MediaserverObserver.native_getClients();
    for (int i = 0; i < vecClient.size(); i ++) {
      int cid = vecClient.get(i);

      if (true == clientIsPlaying(cid)) {
          postMediaProcStart(cid); // treat as MEDIA_PROC_START
      }
    }
    vecClient.clear();
  }

  private void postMediaProcPrepared(int cid, Parcel data) {
    Log.v(TAG, "postMediaProcPrepared: " + cid);
    // An empty parcel is rejected and recycled, and the cid is not added.
    if (0 == data.dataSize()) {
    	Log.e(TAG, String.format("[%d] invalid parcel data, can not postMediaProcPrepared", cid));
    	data.recycle();
    	return;
    }

    if (true == mVecHasVideo.contains(cid)) {
      Log.v(TAG, String.format("[%d] duplicate media, no need to postMediaProcPrepared", cid));
      data.recycle();
    }
    else {
      // The cid is recorded before the listener call, so a later prepared or start for it is
      // dropped until something removes it.
      mVecHasVideo.add(cid);
      MediaMetaData media = MediaMetaData.transformFrom(cid, data);
      if (null != mListener) mListener.onMediaPrepared(cid, media);
      // The metadata is cleared as soon as the callback returns.
      media.clear();
    }
  }

  private void postMediaProcStart(int cid) {
    Log.v(TAG, "postMediaProcStart: " + cid);
    if (true == mVecHasVideo.contains(cid)) {
      Log.v(TAG, String.format("[%d] duplicate media, no need to postMediaProcStart", cid));
    }
    else {
      // Metadata is fetched with KEY_PARAMETER_META_DATA_DETAIL. On a nonzero result the cid stays
      // out of the set, so a later start or updateFromMediaServer can try again.
      Parcel data = Parcel.obtain();
      int ret = MediaserverObserver.native_getParameter(cid, KEY_PARAMETER_META_DATA_DETAIL, data);
      if (OK != ret) {
        Log.e(TAG, String.format("[%d] native_getParameter error=%d, can not postMediaProcStart", cid, ret));
        data.recycle();
      }
      else {
        mVecHasVideo.add(cid);
        MediaMetaData media = MediaMetaData.transformFrom(cid, data);
        if (null != mListener) mListener.onMediaAdd(cid, media);
        media.clear();
      }
    }
  }

  public void release() {
    Log.v(TAG, "release");
    if (null != mObserver) {
      mObserver.release();
      mObserver = null;
    }

    // Pending messages are dropped before the looper quits, so no queued event is handled after
    // release. The set and the listener are let go on the handler's thread, after any event it is
    // handling, so that event never finds them gone.
    mEventHandler.removeCallbacksAndMessages(null);
    mEventHandler.post(new Runnable() {
      @Override
      public void run() {
        mVecHasVideo.clear();
        mVecHasVideo = null;
        mListener = null;
        Looper.myLooper().quit();
      }
    });
    mEventHandler = null;
  }

  /**
   * Only forgets the id; no listener callback is made, and the next prepared or start for it
   * reports it again.
   */
  public void removeMedia(int mediaId) {
    mVecHasVideo.remove(mediaId);
  }

  public void removeAllMedia() {
    mVecHasVideo.clear();
  }

  /**
   * Sets the client back to local mode, then forgets the cid so it can be reported afresh.
   */
  public void cancelConnectingDummyPlayer(int cid) {
    Log.v(TAG, "cancelConnectingDummyPlayer: " + cid);
    mirrorLocalPlayer(cid);

    mVecHasVideo.remove(cid);
  }

  /**
   * Sets mirror-dummy mode, then forgets the cid like cancelConnectingDummyPlayer.
   */
  public void mirrorConnectingDummyPlayer(int cid) {
    Log.v(TAG, "mirrorConnectingDummyPlayer: " + cid);
    mirrorDummyPlayer(cid);

    mVecHasVideo.remove(cid);
  }

  /**
   * Sets multitask-dummy mode, then forgets the cid so a later event reports it again.
   */
  public void multitaskConnectingDummyPlayer(int cid) {
    Log.v(TAG, "multitaskConnectingDummyPlayer: " + cid);
    multitaskDummyPlayer(cid);

    mVecHasVideo.remove(cid);
  }
}
