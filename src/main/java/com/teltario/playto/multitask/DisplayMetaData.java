/*
 * Wraps one remote sink target together with a Messenger and a DMC AIDL handle, and the
 * constructor classifies the target once as AMD, WFD or DMR. The getters switch on that stored
 * type to cast the target and read its id, UUID or name, and getTypeName turns the code into a
 * label.
 */
package com.teltario.playto.multitask;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Messenger;
import android.view.Display;

import com.teltario.DLNA.DMC.IDMCService;
import com.teltario.playto.export.Amd;
import com.teltario.playto.export.Dmr;
import com.teltario.playto.export.RemoteTarget;
import com.teltario.playto.export.Wfd;

public class DisplayMetaData {
    /**
     * The constructor never assigns REMOTE_SINK, and getTypeName maps 0 to "Unknown".
     */
    public static final int REMOTE_SINK = 0;
    public static final int WFD_SINK = 1;
    public static final int AMD_SINK = 2;
    public static final int DMR_SINK = 3;
    
    private RemoteTarget mTarget = null;
    private Messenger mMessenger = null;
    private IDMCService mAIDL = null;
    /**
     * Stays -1 for a null target or one of none of the three types, which sends the getters to
     * their fallback branches.
     */
    private int mType = -1;
    
    public static String getTypeName(int type) {
        switch(type) {
            case WFD_SINK:
                return "WFD_SINK";
            case AMD_SINK:
                return "AMD_SINK";
            case DMR_SINK:
                return "DMR_SINK";
        }
        return "Unknown";
    }
    
    public DisplayMetaData(RemoteTarget target, Messenger messenger, IDMCService aidl) {
        mTarget = target;
        mMessenger = messenger;
        mAIDL = aidl;
        
        // The first matching check wins, so a target that is an instance of several of these types
        // takes the earliest.
        if(mTarget instanceof Amd) {
            mType = AMD_SINK;
        }else if(mTarget instanceof Wfd) {
            mType = WFD_SINK;
        } else if(mTarget instanceof Dmr) {
            mType = DMR_SINK;
        }    
    }
    
    public Messenger getMessenger() {
        return mMessenger;
    }
    
    public IDMCService getAIDL() {
        return mAIDL;
    }
    
    public RemoteTarget getRemoteTarget() {
        return mTarget;
    }
    
    /**
     * DMR returns the target's hashCode, and an unclassified target returns -1.
     */
    public int getDeviceID() {
        if(AMD_SINK == mType) {
            return ((Amd) mTarget).getDisplayId();
        } else if(WFD_SINK == mType) {
            return ((Wfd) mTarget).getDisplayId();
        } else if(DMR_SINK == mType) {
            return ((Dmr) mTarget).hashCode();
        } else {
            return -1;
        }
    }
    
    public String getUUID() {
        if(AMD_SINK == mType) {
            return ((Amd) mTarget).getDmrUuid();
        } else if(WFD_SINK == mType) {
            return "";
        } else if(DMR_SINK == mType) {
            return ((Dmr) mTarget).getDmrUuid();
        }else {
            return "Unknown";
        }
    }

    public Display getDisplay(Context context) {
        // The cast does not consult mType, so callers must pass a WFD target; DisplayManager
        // returns null when no display has that id.
        Wfd remoteTarget  = (Wfd) mTarget;
        DisplayManager dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        return dm.getDisplay(remoteTarget.getDisplayId());
    }
    
    public String getDeviceName() {
        return mTarget.getDeviceName();
    }
    
    public int getType() {
        return mType;
    }
    
    public String getTypeName() {
        return getTypeName(mType);
    }
}
