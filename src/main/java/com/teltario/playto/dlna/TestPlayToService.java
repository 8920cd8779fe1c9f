/*
 * Binds to an external DLNA controller service by explicit class name and talks to it over
 * Messengers for commands and replies, plus an AIDL interface obtained through that messenger.
 * When the binding connects, it stores the service's Messenger, asks for the AIDL binder and
 * registers itself. Replies reach a Handler on a background looper, which caches server and
 * renderer names and UUIDs, pages through content search results and tells the listener once the
 * binder arrives. Shared references are guarded by mLock, and release stops playback, unregisters,
 * unbinds and quits the looper.
 */
package com.teltario.playto.dlna;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.teltario.DLNA.DMC.DMCConstData;
import com.teltario.DLNA.DMC.IDMCService;
import com.teltario.playto.multitask.Utils;

import java.util.ArrayList;
import java.util.List;

public class TestPlayToService {
	private static final String TAG = "TestPlayToService";
	private static final String DLNA_PACKAGE_NAME = "com.teltario.DLNA";
	private static final String DMC_CLASS_NAME = DLNA_PACKAGE_NAME + ".DMC.DMCService";

	/**
	 * Names and UUIDs are parallel lists, with index i in one matching index i in the other; this
	 * is how selectDMR and selectDMS turn a list position into a UUID.
	 */
	private List<String> mDMSFriendlyNameList = null;
	private List<String> mDMSUUIDList = null;
	private List<String> mDMRFriendlyNameList = null;
	private List<String> mDMRUUIDList = null;

	public interface EventListener {
		void onDLNAServiceConnected();
	}

	private List<String> mContentUrlList = null;
	private String mSelectedDMSUUID = null;
	private String mSelectedDMRUUID = null;
	private Context mContext = null;
	/**
	 * Guards the device lists, the listener, the AIDL service and the send messenger, which both
	 * the reply thread and the callers' threads touch.
	 */
	private Object mLock = null;

	private IDMCService mDMCServiceAIDL = null;
	private Messenger mSendTo = null;
	private Messenger mReplyTo = null;
	private ServiceConnection mSendToConnection = null;
	private Handler mHandler = null;
	private EventListener mEventListener = null;
	private String mContentType = null;

	public TestPlayToService(Context context, EventListener l) {
		Log.v(TAG, "TestPlayToService.init");

		mLock = new Object();
		mContext = context;
		mEventListener = l;
		// Replies are handled on the looper from Utils.createBackgroundLooper, which release later
		// quits.
		mHandler = new Handler(Utils.createBackgroundLooper(TAG)) {
			@Override
			public void handleMessage(Message msg) {
				Log.v(TAG, "dlna service feedback: " + DMCConstData.getCmdName(msg.what));
				final Bundle bundle = msg.getData();
				if (bundle == null) {
					Log.e(TAG, "null bundle");
					return;
				}

				dumpBundle(bundle);

				EventListener l = getEventListener();
				switch (msg.what) {
				/*
				 * Service connected
				 */
				case DMCConstData.DLNA_CMD_FEEDBACK_AIDL_BINDER:
					IBinder aidlService = bundle.getBinder("key_aidl_binder");
					if (aidlService != null) {
						// stop can reach the service only after this has stored the wrapped
						// interface; until then getService returns null.
						setService(IDMCService.Stub.asInterface(aidlService));
					}

					if (l != null) {
						l.onDLNAServiceConnected();
					}
					break;

				// DMS list
				case DMCConstData.DMS_FEEDBACK_UPDATE_DMS_LIST:
					synchronized (mLock) {
						clearList(mDMSFriendlyNameList);
						clearList(mDMSUUIDList);

						// A shallow copy is stored, so the cached list no longer depends on the
						// list inside the Bundle.
						mDMSFriendlyNameList = (ArrayList<String>) bundle
								.getStringArrayList("key_dms_friendlyname_list").clone();
						mDMSUUIDList = (ArrayList<String>) bundle.getStringArrayList("key_dms_uuid_list").clone();
					}
					break;

				// BEGIN: Query online/local content
				case DMCConstData.DMS_FEEDBACK_SEARCH_RESULT:
					int startIndex = 0;
					int resultCount = 0;
					int totalMatch = 0;
					
					// The first page resets the list; later pages of the same query add to it.
					if (mContentUrlList == null || bundle.getInt("key_content_start_index", -1) <= 0) {
						clearList(mContentUrlList);
						mContentUrlList = new ArrayList<String>();
					}
					ArrayList<String> pageUrls = bundle.getStringArrayList("key_content_url");
					if (pageUrls != null) {
						mContentUrlList.addAll(pageUrls);
					}

					startIndex = bundle.getInt("key_content_start_index", -1);
					resultCount = bundle.getInt("key_content_result_count", -1);
					totalMatch = bundle.getInt("key_content_total_matches", -1);
					// Request the next page while more matches remain and this page brought some
					if (resultCount > 0 && totalMatch > startIndex + resultCount) {
						// For example, start 0, count 50 and total 120 request 50 next; from 50
						// with 50 more, 120 > 100 requests 100; from 100 with 20, 120 > 120 fails
						// and paging stops.
						queryDMSContent(startIndex + resultCount);
					}
					
					break;
				// END: Query online/local content

				// BEGIN: Query DMR information
				case DMCConstData.DMC_FEEDBACK_UPDATE_DMR_LIST:
					synchronized (mLock) {
						clearList(mDMRFriendlyNameList);
						clearList(mDMRUUIDList);

						mDMRFriendlyNameList = (ArrayList<String>) bundle
								.getStringArrayList("key_dmr_friendlyname_list").clone();
						mDMRUUIDList = (ArrayList<String>) bundle.getStringArrayList("key_dmr_uuid_list")
								.clone();
					}

					break;
				
				// Renderer capability
				case DMCConstData.DMC_FEEDBACK_RENDERER_CAPABILITY:
					
					if (l != null) {
						bundle.getBoolean("key_renderer_capability_setmute");
						bundle.getBoolean("key_renderer_capability_setvolume");
						bundle.getBoolean("key_renderer_capability_seek");
					}
					
					break;
				default:
					break;
				}
			}
		};
		// Set as replyTo on every outgoing message, so the service's answers land in mHandler.
		mReplyTo = new Messenger(mHandler);
		bindService();
	}

	private void bindService() {
		Log.v(TAG, "bindService");

		mSendToConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className, IBinder service) {
				Log.v(TAG, "mSendToConnection - onServiceConnected !");
				setSendToMessenger(new Messenger(service));
				requestAIDLBinder();
				registerClient();
			}

			@Override
			public void onServiceDisconnected(ComponentName className) {
				Log.v(TAG, "mSendToConnection - onServiceDisconnected !");
			}

		};
		Intent intent = new Intent();
		intent.setClassName(DLNA_PACKAGE_NAME, DMC_CLASS_NAME);
		intent.putExtra("key_from_playto", true);
		mContext.bindService(intent, mSendToConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Unregisters while the send messenger is still set, because setting it to null afterwards
	 * makes later sendTo calls log and return. Quitting the looper means replies still pending or
	 * arriving later are not handled.
	 */
	public void release() {
		Log.v(TAG, "release");
		stop();
		if (mSendToConnection != null) {
			unregisterClient();
			mContext.unbindService(mSendToConnection);
			mSendToConnection = null;
		}
		setSendToMessenger(null);
		if (mReplyTo != null) {
	        mReplyTo = null;
	    }
		setService(null);

		if (mHandler != null) {
			//Clear all messages and runnables through the entire queue.
			mHandler.removeCallbacksAndMessages(null);
			//close the message queue.
			mHandler.getLooper().quit();
			mHandler = null;
		}
		setEventListener(null);
	}

	// Render controller 
	public void stop() {
		// A missing AIDL interface only logs and returns; a RemoteException is logged and passed
		// to notifyServiceDied.
		Log.v(TAG, "stop");
		IDMCService service = getService();
		if (service == null) {
			Log.e(TAG, "null service, can not stop");
			return;
		}
		try {
			service.stop();
		} catch (RemoteException e) {
			e.printStackTrace();
			notifyServiceDied();
		}
	}
	
	// The getters hand out copies, because the next list reply clears the cached lists.
	public List<String> getDMRNameList() {
		synchronized (mLock) {
			return this.mDMRFriendlyNameList == null ? null : new ArrayList<String>(this.mDMRFriendlyNameList);
		}
	}
	public List<String> getDMSNameList() {
		synchronized (mLock) {
			return this.mDMSFriendlyNameList == null ? null : new ArrayList<String>(this.mDMSFriendlyNameList);
		}
	}
	
	// BEGIN: Message dispatch to DMC service via sendTo
	// 1. life cycle and device list
	private void requestAIDLBinder() {
		sendTo(DMCConstData.CLIENT_CMD_GET_AIDL_BINDER);
	}

	private void registerClient() {
		Log.v(TAG, "registerClient");
		sendTo(DMCConstData.CLIENT_CMD_REGISTER_CLIENT);
	}

	private void unregisterClient() {
		Log.v(TAG, "unregisterClient");
		sendTo(DMCConstData.CLIENT_CMD_UNREGISTER_CLIENT);
	}

	public void refreshAllDevices() {
		sendTo(DMCConstData.DEVICES_CMD_REFRESH_ALL_DEVICES);
	}

	// 2. DMS Controller
	public void queryDMSContent(String contentType) {
		// Remembers the type so the follow-up pages requested from the reply handler reuse it,
		// then starts at index 0.
		mContentType = contentType;
		queryDMSContent(0);
	}

	// 3. DMR Controller
	public void setDMRUUID(String uuid) {
		mSelectedDMRUUID = uuid;
	}

	public void selectDMR(int index) {
		synchronized (mLock) {
			// Needs a renderer list reply to have arrived, with index inside that list.
			mSelectedDMRUUID = mDMRUUIDList.get(index);
		}
	}

	public void selectDMS(int index) {
		synchronized (mLock) {
			mSelectedDMSUUID = mDMSUUIDList.get(index);
		}
	}

	// END: Message dispatch to DMC service via sendTo

	// BEGIN: Inner utils
	private void dumpBundle(Bundle data) {
		if (data != null) {
			Log.v(TAG, "dumpBundle: ++");
			for (String key : data.keySet()) {
				// Concatenating an empty string turns a null value into the text null for the log.
				Log.v(TAG, String.format("elem: [ %s = %s ]", key, data.get(key) + ""));
			}
			Log.v(TAG, "dumpBundle: --");
		} else {
			Log.v(TAG, "dumpBundle: null object");
		}
	}

	private void clearList(List<String> vecData) {
		if (vecData != null) {
			vecData.clear();
		}
	}

	private void sendTo(int msgWhat) {
		sendTo(msgWhat, null);
	}

	/**
	 * When the messenger is missing, the command is dropped with only a log entry; a
	 * RemoteException also drops it and calls notifyServiceDied.
	 */
	private void sendTo(int msgWhat, Bundle data) {
		Message msgDataToService = Message.obtain();
		msgDataToService.what = msgWhat;
		msgDataToService.replyTo = mReplyTo;
		if (data != null) {
			msgDataToService.setData(data);
		}

		Messenger sendToMessenger = getSendToMessenger();
		if (sendToMessenger == null) {
			Log.e(TAG, "null sendToMessenger, can not send");
			return;
		}

		try {
			Log.v(TAG, "sendToMessenger.send: " + msgDataToService.what);
			sendToMessenger.send(msgDataToService);
		} catch (RemoteException e) {
			e.printStackTrace();
			notifyServiceDied();
		}
	}

	/**
	 * Each page request carries the selected server UUID, the stored content type, an empty sort
	 * key and CONST_VALUE_MAX_QUERY_RESULT as the page size; the UUID stays null until selectDMS
	 * runs.
	 */
	private void queryDMSContent(int startIndex) {
		Bundle data = new Bundle();
		data.putString("key_device_uuid", mSelectedDMSUUID);
		data.putString("key_dms_media_content_tag", mContentType);
		data.putString("key_content_sort_by", "");
		data.putInt("key_query_para_start_index", startIndex);
		data.putInt("key_query_para_max_result", DMCConstData.CONST_VALUE_MAX_QUERY_RESULT);
		sendTo(DMCConstData.DMS_CMD_SELECT_TARGET_DMS, data);
	}
	// END: Inner utils

	private void notifyServiceDied() {
		Log.e(TAG, "notifyServiceDied");
	}

	// BEGIN: Getter and setter
	private void setEventListener(EventListener l) {
		synchronized (mLock) {
			mEventListener = l;
		}
	}

	private EventListener getEventListener() {
		synchronized (mLock) {
			return mEventListener;
		}
	}

	/**
	 * Every setter and getter locks mLock, so a reference set on the reply thread is visible to
	 * callers on other threads.
	 */
	private void setService(IDMCService aidlService) {
		synchronized (mLock) {
			mDMCServiceAIDL = aidlService;
		}
	}

	private void setSendToMessenger(Messenger serviceMessenger) {
		synchronized (mLock) {
			mSendTo = serviceMessenger;
		}
	}

	public IDMCService getService() {
		synchronized (mLock) {
			return mDMCServiceAIDL;
		}
	}

	public Messenger getSendToMessenger() {
		synchronized (mLock) {
			return mSendTo;
		}
	}
	// END: Getter and setter
}
