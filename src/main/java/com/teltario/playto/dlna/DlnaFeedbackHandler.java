/*
 * Runs on the DlnaController's background looper and handles the DLNA service's replies to its
 * reply Messenger. Each message is logged by name with a dump of its bundle, then acted on. The
 * AIDL binder is stored as the controller's remote service, and the DMS, renderer and
 * search-result caches are replaced or extended. The playing flag follows playing and stop
 * replies, a stop completes a pending release, and events go to the controller's DlnaListener. A
 * search reply can send the next page request back through the controller, forming a paging loop.
 */
package com.teltario.playto.dlna;

import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.teltario.DLNA.DMC.DMCConstData;
import com.teltario.DLNA.DMC.DMCErrorCode;
import com.teltario.DLNA.DMC.IDMCService;

import java.util.ArrayList;

final class DlnaFeedbackHandler extends Handler {
	private DlnaController controller;

	DlnaFeedbackHandler(DlnaController controller, Looper looper) {
		super(looper);
		this.controller = controller;
	}

	@Override
	public final void handleMessage(Message msg) {

		String dlna_log_msg;
		// This switch only chooses a log label; codes without one are logged as unknown and still
		// reach the second switch.
		switch (msg.what) {
			case 11:
				dlna_log_msg = "DLNA_CMD_FEEDBACK_AIDL_BINDER";
				break;
			case 200:
				dlna_log_msg = "DMS_FEEDBACK_BEGIN";
				break;
			case 201:
				dlna_log_msg = "DMS_FEEDBACK_UPDATE_DMS_LIST";
				break;
			case 202:
				dlna_log_msg = "DMS_FEEDBACK_BROWSE_RESULT";
				break;
			case 203:
				dlna_log_msg = "DMS_FEEDBACK_BROWSE_CACHE_RESULT";
				break;
			case 204:
				dlna_log_msg = "DMS_FEEDBACK_SEARCH_RESULT";
				break;
			case 205:
				dlna_log_msg = "DMS_FEEDBACK_SELECTED_DMS_REMOVED";
				break;
			case 550:
				dlna_log_msg = "DMC_FEEDBACK_PLAYCMDSTATE_BEGIN";
				break;
			case 551:
				dlna_log_msg = "DMC_FEEDBACK_PLAYCMDSTATE_PREPARED";
				break;
			case 552:
				dlna_log_msg = "DMC_FEEDBACK_PLAYCMDSTATE_PLAYING";
				break;
			case 553:
				dlna_log_msg = "DMC_FEEDBACK_PLAYCMDSTATE_PAUSE";
				break;
			case 554:
				dlna_log_msg = "DMC_FEEDBACK_PLAYCMDSTATE_STOP";
				break;
			case 601:
				dlna_log_msg = "DMC_FEEDBACK_UPDATE_DMR_LIST";
				break;
			case 602:
				dlna_log_msg = "DMC_FEEDBACK_RENDER_NAME";
				break;
			case 603:
				dlna_log_msg = "DMC_FEEDBACK_UNBIND_OLD_CLIENT";
				break;
			case 620:
				dlna_log_msg = "DMC_FEEDBACK_RENDERER_CAPABILITY";
				break;
			case 621:
				dlna_log_msg = "DMC_FEEDBACK_CURRENT_POSITION";
				break;
			case 622:
				dlna_log_msg = "DMC_FEEDBACK_MUTE_VOLUME";
				break;
			case 623:
				dlna_log_msg = "DMC_FEEDBACK_MIRACAST_IS_RENDER_EXIST";
				break;
			case 700:
				dlna_log_msg = "DMC_FEEDBACK_STATE_BEGIN";
				break;
			case 701:
				dlna_log_msg = "DMC_FEEDBACK_SEEK_COMPLETE";
				break;
			case 705:
				dlna_log_msg = "DMC_FEEDBACK_STATE_PLAYING";
				break;
			case 706:
				dlna_log_msg = "DMC_FEEDBACK_STATE_PAUSE";
				break;
			case 707:
				dlna_log_msg = "DMC_FEEDBACK_STATE_STOP";
				break;
			case 708:
				dlna_log_msg = "DMC_FEEDBACK_STATE_PLAYBACK_COMPLETE";
				break;
			case 709:
				dlna_log_msg = "DMC_FEEDBACK_STATE_TRANSITIONING";
				break;
			case 710:
				dlna_log_msg = "DMC_FEEDBACK_STATE_NO_MEDIA";
				break;
			case 711:
				dlna_log_msg = "DMC_FEEDBACK_STATE_UNKNOWN";
				break;
			case 720:
				dlna_log_msg = "DMC_FEEDBACK_ERROR";
				break;
			default:
				dlna_log_msg = "Unknown cmd: " + msg.what;
		}

		Log.v("DLNAController", "dlna service feedback: " + dlna_log_msg);

		DlnaListener listener = null;
		Bundle bundle = msg.getData();
		if (bundle == null) {
			Log.e("DLNAController", "null bundle");
		} else {
			Log.v("DLNAController", "dumpBundle: ++");
			for (String key : bundle.keySet()) {
				Log.v("DLNAController", String.format("elem: [ %s = %s ]", key, "" + bundle.get(key)));
			}
			Log.v("DLNAController", "dumpBundle: --");

			// Read once under mLock; null after finishRelease, which turns every callback below
			// into a no-op.
			listener = controller.getListener();
			switch (msg.what) {

				case DMCConstData.DLNA_CMD_FEEDBACK_AIDL_BINDER:
					IBinder binder = bundle.getBinder("key_aidl_binder");
					// A reply without a binder keeps the previously stored service.
					if (binder != null)
						controller.setRemoteService(IDMCService.Stub.asInterface(binder));
					break;

				case DMCConstData.DMS_FEEDBACK_UPDATE_DMS_LIST:
					//Reset cache
					if (controller.dmsFriendlyNames != null)
						controller.dmsFriendlyNames.clear();

					//Reset cache
					if (controller.dmsUuids != null)
						controller.dmsUuids.clear();

					// Both lists must be present or both caches become null; the shallow clones
					// keep the controller's lists separate from the bundle's.
					ArrayList<String> dmsFriendlyNamesCopy = bundle.getStringArrayList("key_dms_friendlyname_list");
					ArrayList<String> dmsUuidsCopy = bundle.getStringArrayList("key_dms_uuid_list");

					if (dmsFriendlyNamesCopy == null || dmsUuidsCopy == null) {
						controller.dmsFriendlyNames = null;
						controller. dmsUuids = null;
					} else {
						controller.dmsFriendlyNames =  (ArrayList) dmsFriendlyNamesCopy.clone();
						controller.dmsUuids = (ArrayList) dmsUuidsCopy.clone();
					}

					if (listener != null) {
						listener.onDmsListUpdated();
					}
					break;

				case DMCConstData.DMS_FEEDBACK_SEARCH_RESULT:
					//Reset cache on the first page; later pages of the same search add to it
					if (controller.contentUrls == null || bundle.getInt("key_content_start_index", -1) <= 0) {
						if (controller.contentUrls != null) {
							controller.contentUrls.clear();
						}
						// A fresh list replaces the cleared one, so anyone holding the old list
						// keeps an empty one.
						controller.contentUrls = new ArrayList();
					}

					ArrayList pageUrls = bundle.getStringArrayList("key_content_url");
					// A page without URLs adds nothing but still drives the paging check below.
					if (pageUrls != null) {
						controller.contentUrls.addAll(pageUrls);
					}
					// resultCount defaults to -1, so a reply without it stops paging.
					int startIndex = bundle.getInt("key_content_start_index", -1);
					int resultCount = bundle.getInt("key_content_result_count", -1);
					int totalMatches = bundle.getInt("key_content_total_matches", -1);

					// Query the next page while there are more matches and this page brought some
					if (resultCount > 0 && totalMatches > startIndex + resultCount) {
						// Example: start 0, count 20, total 45 asks for index 20. The page at 40
						// with 5 results reaches 45, which is not above 45, so paging stops.
						startIndex += resultCount;
						Bundle queryData = new Bundle();
						// Only the start index varies between page requests; uuid and tag go as
						// null and the sort key as empty.
						queryData.putString("key_device_uuid", null);
						queryData.putString("key_dms_media_content_tag", null);
						queryData.putString("key_content_sort_by", "");
						queryData.putInt("key_query_para_start_index", startIndex);
						queryData.putInt("key_query_para_max_result", DMCConstData.CONST_VALUE_MAX_QUERY_RESULT);
						// The reply comes back to this handler, so each page triggers the next
						// until the condition fails.
						controller.sendToMessenger(DMCConstData.DMS_CMD_SELECT_TARGET_DMS, queryData);
					}
					break;

				case DMCConstData.DMC_FEEDBACK_PLAYCMDSTATE_PREPARED:
					if (listener != null) {
						listener.onPrepared();
					}
					break;

				case DMCConstData.DMC_FEEDBACK_UPDATE_DMR_LIST:
					// Under mLock so getDMRNameList and selectDMR see names and uuids replaced
					// together.
					synchronized (controller.mLock) {
						//Reset cache
						if (controller.dmrFriendlyNames != null) {
							controller.dmrFriendlyNames.clear();
						}

						//Reset cache
						if (controller.dmrUuids != null) {
							controller.dmrUuids.clear();
						}

						ArrayList<String> dmrFriendlyNamesCopy = bundle.getStringArrayList("key_dmr_friendlyname_list");
						ArrayList<String> dmrUuidsCopy = bundle.getStringArrayList("key_dmr_uuid_list");

						// Same rule as the DMS lists: both present, or both caches null.
						if (dmrFriendlyNamesCopy == null || dmrUuidsCopy == null) {
							controller.dmrFriendlyNames = null;
							controller.dmrUuids = null;
						} else {
							controller.dmrFriendlyNames = (ArrayList) dmrFriendlyNamesCopy.clone();
							controller.dmrUuids = (ArrayList) dmrUuidsCopy.clone();
						}
					}

					// Called outside the lock.
					if (listener != null) {
						listener.onDmrListUpdated();
					}
					break;

				case DMCConstData.DMC_FEEDBACK_RENDERER_CAPABILITY:
					if (listener != null) {
						// Flags absent from the bundle read as false.
						listener.onRendererCapability(bundle.getBoolean("key_renderer_capability_setmute")
								, bundle.getBoolean("key_renderer_capability_setvolume")
								, bundle.getBoolean("key_renderer_capability_seek"));
					}
					break;

				case DMCConstData.DMC_FEEDBACK_SEEK_COMPLETE:
					if (listener != null) {
						listener.onSeekComplete();
					}
					break;

				case DMCConstData.DMC_FEEDBACK_STATE_PLAYING:
					// Set before the callback, so isPlayingInternal already reads true inside it;
					// the stop reply clears it.
					controller.setPlaying(true);
					if (listener != null) {
						listener.onDmrPlaying(bundle.getString("key_renderer_playingitem_mimetype"));
					}
					break;

				case DMCConstData.DMC_FEEDBACK_STATE_PLAYBACK_COMPLETE:
					if (listener != null) {
						listener.onPlaybackComplete();
					}
					break;

				case DMCConstData.DMC_FEEDBACK_STATE_STOP:
					// Stop is passed on only after a playing reply, so a stop while idle reaches
					// no listener.
					if (true == controller.isPlayingInternal()) {
						Log.v("DLNAController", "isPlayed, listener.onDMRStopped");
						controller.setPlaying(false);
						if (listener != null) {
							listener.onDmrStopped(bundle.getString("key_renderer_playingitem_mimetype"));
						}
					}

					if (true == controller.isReleasing()) {
						Log.v("DLNAController", "isReleasing, finishRelease");
						// Runs on this thread and quits its looper. The current message still
						// finishes, and the local listener above was already called.
						controller.finishRelease();
					}
					break;

				case DMCConstData.DMC_FEEDBACK_ERROR:
					if (listener != null) {
						// -1 when the bundle has no code.
						int errorCode = bundle.getInt("key_error_code", -1);
						String errorMsg = bundle.getString("key_error_message", null);
						String mimeType = bundle.getString("key_renderer_playingitem_mimetype");
						switch (errorCode) {
							// A removed renderer gets its own callback without mime type or code;
							// every other code goes to onError.
							case DMCErrorCode.DMC_FEEDBACK_ERROR_RENDERER_REMOVED: {
								listener.onDmrUnavailable();
								break;
							}

							default:
								listener.onError(mimeType, errorCode);
						}
					}
					break;

				// Other codes, including the DMS begin and browse replies, are only logged.
				default:
					break;
			}
		}
	}
}
