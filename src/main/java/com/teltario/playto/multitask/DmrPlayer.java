/*
 * Concrete DLNA player whose init, release, play and state-reset hooks do nothing; it only
 * forwards events to the EventListener. A changed music-stream volume becomes
 * onMusicVolumeAdjusted, and a renderer error becomes onDMRPlaybackError.
 */
package com.teltario.playto.multitask;

import android.content.Context;

public class DmrPlayer extends DlnaPlayer {
    private static final String TAG = "DmrPlayer";
    
    public DmrPlayer(Context context, EventListener listener) {
        super(context, listener);
        Log.v(TAG, "DmrPlayer.init");
    }
    
    @Override
    protected void onDLNAInit() {
        
    }

    @Override
    protected void onDLNARelease() {
    
    }

    @Override
    protected void onReceiveVolumeChanged(int streamType, int newVol, int oldVol) {
        Log.v(TAG, String.format("onReceiveVolumeChanged: %d, %d, %d",
            streamType, newVol, oldVol));
        Log.v(TAG, "Local Music stream volume changed");
        // Music stream
        EventListener eventListener = getEventListener();
        if (eventListener != null) {
            eventListener.onMusicVolumeAdjusted();
        }
    }

    @Override
    protected void onDLNAPlayed(String dmrMimeType) {
        
    }

    @Override
    protected void onDLNAError(String dmrMimeType, int dlnaError) {
        Log.v(TAG, String.format("onDLNAError: %s %d", dmrMimeType, dlnaError));
        notifyDMRPlaybackError(fakeMimeTypeIfNeed(dmrMimeType), dlnaError);
    }

    @Override
    protected void onDLNAStateReset() {
    
    }
    
    private void notifyDMRPlaybackError(String mimeType, int errCode) {
        Log.v(TAG, "notifyDMRPlaybackError");
        EventListener eventListener = getEventListener();
        if (eventListener != null) {
            eventListener.onDMRPlaybackError(mimeType, errCode);
        }
    }

}
