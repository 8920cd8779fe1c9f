/*
 * Dispatches commands that clients send to PlayToService by Messenger. Binder and status requests
 * are answered through msg.replyTo. Photo push and stop commands go to the service's multitask
 * session and are silently dropped when there is none; otherwise replyTo is saved on the service
 * before the session call. A permission-denied message shows a system alert and disconnects the
 * active target, and unknown codes are ignored.
 */
package com.teltario.playto;

import com.teltario.playto.multitask.Utils;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;

public final class PlayToMessageHandler extends Handler {
	private PlayToService service;

	public PlayToMessageHandler(PlayToService service) {
		this.service = service;
	}

	@Override
	public final void handleMessage(Message msg) {
		switch (msg.what) {

			case PlayToConstantData.CMD_GET_AIDL_BINDER:
				Log.i("PlayToService", "handleMessage(CMD_GET_AIDL_BINDER)");
				PlayToService.sendPlayToBinder(service, msg.replyTo);
				break;

			case 9:
				Log.i("PlayToService", "handleMessage(CMD_GET_MULTITASK_AIDL_BINDER)");
				PlayToService.sendClientBinder(service, msg.replyTo);
				break;

			case 8:
				Log.i("PlayToService", "handleMessage(CMD_GET_PLAYTO_STATUS)");
				PlayToService.sendActiveTargetStatus(service, msg.replyTo);
				break;

			case PlayToConstantData.CMD_START_PUSH_INTERNET_PHOTO:
				Log.i("PlayToService", "handleMessage(CMD_START_PUSH_INTERNET_PHOTO)");
				if (service.multitaskSession != null) {
					service.mPlayToClientMessenger = msg.replyTo;
					Bundle data = msg.getData();
					String uri = data.getString("key.url");
					String mimeType = data.getString("key.mimetype");
					String contentName = data.getString("key.title");
					// -1 stands for a missing dimension, so the check below also drops a request
					// whose width or height really is -1.
					int width = data.getInt("key.width", -1);
					int height = data.getInt("key.height", -1);
					if (uri != null && mimeType != null && width != -1 && height != -1) {
						service.multitaskSession.playMedia(uri, mimeType, contentName, width, height);
					} else {
						Log.w("PlayToService", "Skip CMD_START_PUSH_INTERNET_PHOTO request, uri = " + uri + " mimeType = " + mimeType + " width = " + width + " height = " + height);
					}
				}
				break;

			case PlayToConstantData.CMD_START_PUSH_LOCAL_PHOTO:
				Log.i("PlayToService", "handleMessage(CMD_START_PUSH_LOCAL_PHOTO)");
				if (service.multitaskSession != null) {
					service.mPlayToClientMessenger = msg.replyTo;
					Bundle locaPhotoArgs = msg.getData();
					String contentUri = locaPhotoArgs.getString("key.url");
					// The content URI is converted with Utils.getPath using the service's context.
					// A null result skips the request; otherwise showImage receives both the URI
					// and the path.
					String photoPath = Utils.getPath(this.service.mContext, contentUri);
					if (photoPath != null) {
						service.multitaskSession.showImage(contentUri, photoPath);
					} else {
						Log.w("PlayToService", "Skip CMD_START_PUSH_LOCAL_PHOTO request since path == null");
					}
				}
				break;

			case PlayToConstantData.CMD_STOP_PUSH_PHOTO:
				Log.i("PlayToService", "handleMessage(CMD_STOP_PUSH_PHOTO)");
				if (service.multitaskSession != null) {
					service.mPlayToClientMessenger = msg.replyTo;
					// Unlike the push commands, stopping reads no bundle and only releases the
					// session's remote player.
					service.multitaskSession.releaseRemotePlayer();
				}
				break;

			case 12:
				Log.i("PlayToService", "handleMessage(CMD_PERMISSION_DENIED)");
				// Built on the service context with one OK button that only dismisses it; it is
				// cancelable, so Back closes it too.
				AlertDialog dialog = new AlertDialog.Builder(service.mContext).setTitle(R.string.presentation_mode_dialog_title).setMessage(R.string.extended_mode_need_runtime_permission).setCancelable(true).setPositiveButton(android.R.string.ok, new DismissClickListener(this)).create();
				// TYPE_SYSTEM_ALERT, so the dialog shows from the service
				dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
				dialog.show();
				// show returns at once, so the active target is disconnected while the dialog is
				// still on screen.
				service.disconnectActiveTarget();
				break;
		}
	}
}
