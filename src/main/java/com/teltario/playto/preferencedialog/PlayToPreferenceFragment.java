/*
 * Drives the Play To device picker. onStart starts and binds the playback service, the service
 * interface arrives through PlayToHandler, and targets are listed in two preference categories,
 * one filled from getRemoteTargets and one from getAvailableTargets. The searching flag and the
 * int state copied from the service decide what applyState draws, and it rebuilds the whole screen
 * whenever the handler, the Wi-Fi receiver or the search timeout calls it. Tapping a target
 * connects it, first obtaining storage permission and a separate settings grant for Dmr targets.
 * onStop tears everything down and finishes the activity.
 */
package com.teltario.playto.preferencedialog;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.teltario.playto.PlayToActions;
import com.teltario.playto.PlayToConfig;
import com.teltario.playto.PlayToConstantData;
import com.teltario.playto.R;
import com.teltario.playto.export.Dmr;
import com.teltario.playto.export.PlayToService;
import com.teltario.playto.export.RemoteTarget;
import com.teltario.playto.export.RemoteTargetListenerStub;
import com.teltario.playto.export.Wfd;

import java.util.ArrayList;
import java.util.List;

public final class PlayToPreferenceFragment extends PreferenceFragment {
    static final String TAG = "PlayToPreferenceFragment";

    /**
     * The hosting activity, set in onCreate; closeActivity casts it to Activity to finish it.
     */
    Context mContext;
    private WifiManager mWifiManager;

    private PreferenceScreen screen = null;
    private PreferenceCategory wfdCategory = null;
    private PreferenceCategory dmrCategory = null;
    /**
     * Replaced on each load with the service's result, which is null when the call fails.
     */
    private List wfdTargets= new ArrayList<>();
    private List dmrTargets = new ArrayList<>();

    /**
     * Set by PlayToHandler from the service binder. It is null before that message and after a
     * service disconnect, and while null every wrapped call throws and is only printed.
     */
    PlayToService remoteController;
    /**
     * True from the binder message until onStop or a service disconnect; applyState draws status
     * and target lists only while it is true.
     */
    boolean serviceBound = false;
    /**
     * True from startSearch until stopSearch. It picks which progress indicator and refresh icon
     * show, and it suppresses both the Wi-Fi-disabled and the no-device messages.
     */
    private boolean searching = false;
    /**
     * Last status read through getState and compared with the REMOTE_TARGET_STATE constants; it is
     * 0 when the read failed.
     */
    int state = 0;
    /**
     * Target waiting for a permission or settings grant; connectTarget(null) resumes with it once
     * the grant arrives.
     */
    private RemoteTarget pendingTarget = null;

    private TextView titleView = null;
    private TextView messageView = null;
    private ImageView refreshImage = null;
    private ProgressBar progressBar = null;
    private ProgressBar searchProgress = null;
    private Button cancelButton = null;
    /**
     * Starts true below Android M. On M and later it stays false until the activity launched with
     * dlnaPermissionAction returns RESULT_OK.
     */
    private boolean settingsGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.M;

    AlertDialog targetOptionDialog;
    AlertDialog permissionNoticeDialog;

    /**
     * Each of these helper objects holds this fragment and reads or writes its package-private
     * fields directly.
     */
    private ServiceConnection serviceConnection = new PlayToServiceConnection(this);
    RemoteTargetListenerStub remoteListener = new RemoteTargetListener(this);
    private Runnable searchTimeout = new SearchTimeoutTask(this);
    private Runnable connectTimeout = new ConnectTimeoutTask(this);

    private BroadcastReceiver wifiReceiver = new WifiStateReceiver(this);
    /**
     * Its Messenger, clientMessenger, is handed to the service as replyTo, so service replies and
     * listener events reach applyState through this handler.
     */
    Handler handler = new PlayToHandler(this);

    Messenger clientMessenger;
    Messenger serviceMessenger;
    /**
     * 1 for a normal launch, 2 when the intent action is START_PLAYTO_DIALOG_SETTINGS; it stays 0
     * when the activity has no intent.
     */
    int startMode;

    /**
     * Each view setter below does nothing while its view is still null, that is, before
     * onCreateView and onActivityCreated have looked the views up.
     */
    private void setButtonText(int resId) {

        if (cancelButton != null) {
            cancelButton.setText(resId);
        }
    }

    private void setRefreshVisible(boolean visible) {
        if (refreshImage != null) {
            refreshImage.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void setProgressVisible(boolean visible) {
        if (progressBar != null) {
            progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void setSearchProgressVisible(boolean visible) {
        if (searchProgress != null) {
            searchProgress.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void setMessageText(int resId) {

        if (messageView != null) {
            messageView.setText(resId);
            messageView.setGravity(Gravity.CENTER);
        }
    }

    /**
     * Free text such as a target name is start-aligned, while resource messages from
     * setMessageText are centred.
     */
    private void setMessage(String message) {
        if (messageView != null) {
            messageView.setText(message);
            messageView.setGravity(Gravity.START);
        }
    }

    private void setTitleText(int resId) {
        if (titleView != null) {
            titleView.setText(resId);
        }
    }

    /**
     * Returns null when the service call fails or remoteController is null; callers check for null
     * before iterating.
     */
    private List loadWfdTargets() {
        List targets = null;
        try {
            targets = remoteController.getRemoteTargets();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return targets;
    }

    /**
     * Returns 0 when the status cannot be read.
     */
    final int getState() {
        int status = 0;
        try {
            status = remoteController.getStatus();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return status;
    }

    /**
     * Reads getVolume from the service and returns 0 on failure.
     */
    final int getFeatureState() {
        int status = 0;
        try {
            status = remoteController.getVolume();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return status;
    }

    private List loadDmrTargets() {
        List targets = null;
        try {
            targets = remoteController.getAvailableTargets();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return targets;
    }

    /**
     * Builds the target options dialog with an editable name prefilled from the display name. Save
     * runs RenameClickListener, Cancel only closes the dialog, and DismissListener is attached for
     * every dismissal.
     */
    final void showTargetOptions(RemoteTarget target) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.remote_target_options, null);
        EditText nameEditText = (EditText) view.findViewById(R.id.name);
        nameEditText.setText(target.getFriendlyDisplayName());
        RenameClickListener renameListener = new RenameClickListener(this, nameEditText, target);
        // Created but not attached to the dialog.
        new DisconnectClickListener(this, target);
        targetOptionDialog = new AlertDialog.Builder(getActivity()).setCancelable(true)
                .setTitle(R.string.device_rename_dialog_title).setView(view)
                .setPositiveButton(R.string.device_rename_save_text, renameListener)
                .setNegativeButton(android.R.string.cancel, null)
                .setOnDismissListener(new DismissListener(this)).create();
        // In portrait the soft keyboard opens with the dialog so the name can be edited at once.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            targetOptionDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        targetOptionDialog.show();
    }

    /**
     * mContext is null until onCreate, so an earlier call does nothing.
     */
    final void closeActivity() {
        if (mContext != null)
            ((Activity) mContext).finish();
    }

    /**
     * Rebuilds the screen from scratch; removeAll drops every previous category, so entries never
     * pile up. There are three outcomes: Wi-Fi off with no search shows a static message and an OK
     * button; bound and connecting or connected reports only the first such target; bound and idle
     * lists the targets.
     */
    final void applyState() {
        Log.v(TAG, "applyState()");

        screen.removeAll();
        // Wi-Fi off only wins while no search runs. If Wi-Fi is switched off mid-search, for
        // example, the message waits until stopSearch and the next applyState.
        if (!mWifiManager.isWifiEnabled() && !searching) {
            setTitleText(R.string.presentation_mode_dialog_title);
            setMessageText(PlayToConfig.isChinaRegion ? R.string.play_to_empty_list_wlan_disabled : R.string.play_to_empty_list_wifi_disabled);
            setButtonText(android.R.string.ok);
            setSearchProgressVisible(false);
            setRefreshVisible(false);
            setProgressVisible(false);
        } else if (serviceBound) {
            updateStatusViews();
            if (state == PlayToConstantData.REMOTE_TARGET_STATE_CONNECTING || state == PlayToConstantData.REMOTE_TARGET_STATE_CONNECTED) {
                // Check if there is any target is connecting.
                wfdTargets = loadWfdTargets();
                dmrTargets = loadDmrTargets();
                // Wfd targets are checked before Dmr targets. The first target whose priority
                // equals a connecting or connected state sets the message, and the method returns
                // at once, leaving the list empty.
                if (wfdTargets != null) {
                    for (Object aTarget : wfdTargets) {
                        RemoteTarget target = (RemoteTarget) aTarget;
                        if (target.getPriority() == PlayToConstantData.REMOTE_TARGET_STATE_CONNECTING
                                || target.getPriority() == PlayToConstantData.REMOTE_TARGET_STATE_CONNECTED) {
                            setMessage(getString(R.string.play_to_notification_connecting_message, target.getFriendlyDisplayName()));
                            // A Wfd of WfdManager has no route info (as in TargetPreference).
                            if (target instanceof Wfd && ((Wfd) target).getRouteInfo() == null) {
                                // With cancel hidden the user cannot disconnect from this screen,
                                // so the 20-second connectTimeout is what closes the dialog.
                                cancelButton.setVisibility(View.GONE);
                                // onStop removes every pending copy of this callback.
                                handler.postDelayed(connectTimeout, 20_000);
                            }
                            return;
                        }
                    }
                }
                if (dmrTargets != null) {
                    for (Object aTarget : dmrTargets) {
                        RemoteTarget target = (RemoteTarget) aTarget;
                        if (target.getPriority() == PlayToConstantData.REMOTE_TARGET_STATE_CONNECTING
                                || target.getPriority() == PlayToConstantData.REMOTE_TARGET_STATE_CONNECTED) {
                            setMessage(getString(R.string.play_to_notification_connecting_message, target.getFriendlyDisplayName()));
                            return;
                        }
                    }
                }
            } else {
                // A new category object is built on each call because removeAll above discarded
                // the previous one.
                wfdCategory = new PreferenceCategory(getActivity());
                wfdCategory.setTitle(R.string.wfd_targets_category);
                screen.addPreference(wfdCategory);

                wfdTargets = loadWfdTargets();
                if (wfdTargets != null) {
                    for (Object aTarget : wfdTargets) {
                        RemoteTarget target = (RemoteTarget) aTarget;
                        // Only targets that are both available and paired are listed; every entry
                        // is cast to Wfd, so this list must hold Wfd objects.
                        if (((Wfd) target).isAvailable() && ((Wfd) target).isPaired()) {
                            // Finding any listable target ends the search early and cancels the
                            // search timeout.
                            stopSearch();
                            wfdCategory.addPreference(createTargetPreference(target));
                        }
                    }
                }
                // An empty category is removed and its field nulled, so the null check below can
                // tell that no Wfd target was listed.
                if (wfdCategory.getPreferenceCount() == 0) {
                    screen.removePreference(wfdCategory);
                    wfdCategory = null;
                }

                populateDmrTargets();

                // The no-device message shows only when both categories ended up empty and no
                // search runs, for example after the 10-second timeout found nothing.
                if (wfdCategory == null && dmrCategory == null && !searching)
                    setMessageText(R.string.no_available_device_found_message);

                // Asks the activity to rebuild its options menu now that the list has changed.
                getActivity().invalidateOptionsMenu();
            }
        }
    }

    /**
     * Unlike the Wfd list, every returned Dmr target is listed without filtering, and each one
     * stops the search.
     */
    private void populateDmrTargets() {
        dmrCategory = new PreferenceCategory(getActivity());
        dmrCategory.setTitle(R.string.dmr_targets_category);
        screen.addPreference(dmrCategory);
        dmrTargets = loadDmrTargets();
        if (dmrTargets != null) {
            for (Object aTarget : dmrTargets) {
                stopSearch();
                dmrCategory.addPreference(createTargetPreference((RemoteTarget) aTarget));
            }
        }
        if (dmrCategory.getPreferenceCount() == 0) {
            screen.removePreference(dmrCategory);
            dmrCategory = null;
        }
    }

    /**
     * Derives the title, button label and indicators from state and searching. For example,
     * connecting and not searching gives the connecting title, a Stop button, the search progress
     * and no refresh icon. Idle and searching gives the select title, Cancel, progressBar and no
     * refresh icon.
     */
    private void updateStatusViews() {
        setTitleText(state == PlayToConstantData.REMOTE_TARGET_STATE_CONNECTING ? R.string.play_to_status_connecting : R.string.select_device_title);
        setButtonText(state == PlayToConstantData.REMOTE_TARGET_STATE_CONNECTING ? R.string.stop : android.R.string.cancel);
        setSearchProgressVisible(state == PlayToConstantData.REMOTE_TARGET_STATE_CONNECTING);
        setRefreshVisible(!searching && (state != PlayToConstantData.REMOTE_TARGET_STATE_CONNECTING));
        setProgressVisible(searching);
    }

    /**
     * Clears the list, marks searching and posts searchTimeout for 10 seconds. Discovery on the
     * service is started by PlayToHandler, not here. stopSearch removes every pending copy of the
     * timeout.
     */
    final void startSearch() {
        screen.removeAll();
        setMessageText(R.string.searching_device_message);
        searching = true ;
        updateStatusViews();
        handler.postDelayed(searchTimeout, 10000);
    }

    /**
     * Passing null clears the searching text. Cancelling the timeout keeps it from ending the
     * search and rebuilding the screen later.
     */
    final void stopSearch() {
        setMessage(null);
        searching = false;
        updateStatusViews();
        handler.removeCallbacks(searchTimeout);
    }

    /**
     * Passing null resumes with pendingTarget after a grant and does nothing when none is pending.
     * A Dmr target needs READ_EXTERNAL_STORAGE and then the settings grant before selectTarget is
     * called. Each missing step stores the target and returns, to be resumed from
     * handlePermissionResult or onActivityResult. Any other target is selected at once.
     */
    private void connectTarget(RemoteTarget target) {
        if (target == null) {
            if (pendingTarget == null)
                return;
            else
                target = pendingTarget;
        }

        if (target instanceof  Dmr && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            pendingTarget = target;
            // Request code 0; the result comes back through
            // PlayToDialog.onRequestPermissionsResult, which calls handlePermissionResult.
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
        } else if (target instanceof Dmr && !settingsGranted) {
            pendingTarget = target;
            try {
                // Request code 1. If no activity handles the action, pendingTarget stays set and
                // nothing else happens.
                startActivityForResult(new Intent(PlayToActions.dlnaPermissionAction), 1);
            } catch (ActivityNotFoundException ignored) {}
        } else {
            try {
                remoteController.selectTarget(target);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Cleared even when selectTarget throws, so a failed selection is not retried on a
            // later grant.
            pendingTarget = null;
        }
    }

    /**
     * The title is the display name. A summary is added only when the target's priority equals the
     * connecting or connected state; any other value adds none.
     */
    private Preference createTargetPreference(RemoteTarget target) {
        Preference preference = null;
        preference = new TargetPreference(this, getActivity(), target);
        preference.setTitle(target.getFriendlyDisplayName());
        switch (target.getPriority()) {
        case PlayToConstantData.REMOTE_TARGET_STATE_CONNECTING:
            ((TargetPreference)preference).setSummary(R.string.remote_target_status_connecting);
            break;
        case PlayToConstantData.REMOTE_TARGET_STATE_CONNECTED:
            ((TargetPreference)preference).setSummary(R.string.remote_target_status_connected);
            break;
        }
        return preference;
    }

    /**
     * Any denied entry counts as a denial. An empty grantResults array counts as granted here and
     * resumes the pending target.
     */
    public final void handlePermissionResult(int[] grantResults) {
        boolean granted = true;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                break;
            }
        }
        if (granted) {
            connectTarget(null);
            return;
        }

        // Any earlier notice is closed first, so only one permission dialog shows at a time.
        if (permissionNoticeDialog != null && permissionNoticeDialog.isShowing()) {
            Log.v(TAG, "dismiss mPermissionNoticeDialog");
            permissionNoticeDialog.dismiss();
            permissionNoticeDialog = null;
        }
        // A permission counts as locked when it is denied and shouldShowRequestPermissionRationale
        // returns false, as it does after the user chose not to be asked again.
        boolean storageLocked = (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) &&
                !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);
        boolean phoneLocked = (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) &&
                !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_PHONE_STATE);
        // With neither permission locked, the notice only explains the need; if either is locked,
        // it directs the user to system settings. Both OK buttons only dismiss the notice.
        if (!storageLocked && !phoneLocked) {
            permissionNoticeDialog = (new AlertDialog.Builder(mContext))
                    .setTitle(R.string.presentation_mode_dialog_title)
                    .setMessage(R.string.extended_mode_need_runtime_permission)
                    .setPositiveButton(android.R.string.ok, new RuntimePermissionClickListener(this))
                    .setOnDismissListener(new RuntimePermissionDismissListener(this))
                    .show();
        } else {
            permissionNoticeDialog = (new AlertDialog.Builder(mContext))
                    .setTitle(R.string.presentation_mode_dialog_title)
                    .setMessage(R.string.extended_mode_go_settings_for_runtime_permission)
                    .setPositiveButton(android.R.string.ok, new SettingsPermissionClickListener(this))
                    .setOnDismissListener(new SettingsPermissionDismissListener(this))
                    .show();
        }
    }

    /**
     * Views are looked up once the activity content exists: title, refresh and progress from the
     * activity window, message and search progress from this fragment's view. The refresh icon
     * must be present, because its listener is set without a null check.
     */
    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        titleView = (TextView) getActivity().findViewById(android.R.id.title);
        refreshImage = (ImageView) getActivity().findViewById(com.teltario.playto.R.id.refreshImage);
        progressBar = (ProgressBar) getActivity().findViewById(com.teltario.playto.R.id.progressBar);

        refreshImage.setOnClickListener(new RefreshClickListener(this));

        messageView = (TextView) getView().findViewById(com.teltario.playto.R.id.message);
        searchProgress = (ProgressBar) getView().findViewById(android.R.id.progress);

        // The list shows this empty view while no preferences are present.
        getListView().setEmptyView(getView().findViewById(android.R.id.empty));
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK counts, and the request code is not checked; a cancelled grant leaves
        // pendingTarget waiting.
        if (resultCode == Activity.RESULT_OK) {
            settingsGranted = true;
            connectTarget(null);
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Log.i(TAG, "onCreate()");
        addPreferencesFromResource(R.xml.fragmented_preferences);
        mContext = getActivity();
        mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        mWifiManager.isWifiEnabled();
        // clientMessenger wraps the handler so the service can reply into PlayToHandler. It must
        // exist before the bind from onStart completes.
        clientMessenger = new Messenger(handler);
        screen = getPreferenceScreen();

        Intent intent = getActivity().getIntent();
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.teltario.playto.action.START_PLAYTO_DIALOG_SETTINGS")) {
                startMode = 2;
            } else {
                startMode = 1;
            }
        }
    }

    /**
     * Supplies the fragment's own content layout. The cancel button is wired here, before
     * onActivityCreated looks up the remaining views.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = (LinearLayout) inflater.inflate( R.layout.playto_dialog_content, null);
        cancelButton = (Button) contentView.findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(new CancelClickListener(this));
        return contentView;
    }

    /**
     * Tapping a TargetPreference starts the connect flow; every preference still falls through to
     * the default handling.
     */
    @Override
    public final boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        Log.i(TAG, "onPreferenceTreeClick()");
        if (preference instanceof TargetPreference) {
            connectTarget(((TargetPreference) preference).getTarget());
        }
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    @Override
    public final void onStart() {
        Log.i(TAG, "onStart()");
        super.onStart();

        // The service is addressed by action plus an explicit package. startService before
        // bindService keeps it running as a started service once this binding ends.
        Intent intent = new Intent("com.teltario.playto.action.START_PLAYTO_SERVICE");
        intent.setPackage("com.teltario.playto");
        mContext.startService(intent);
        mContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        // Registered here and unregistered in onStop, so each start pairs with exactly one stop.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        mContext.registerReceiver(wifiReceiver, intentFilter);
    }

    /**
     * If the binder never arrived, remoteController is null and the three service calls below only
     * print their exceptions.
     */
    @Override
    public final void onStop() {
        Log.i(TAG, "onStop()");
        super.onStop();

        try {
            remoteController.stopDiscovery();
        } catch(Exception e) {
            e.printStackTrace();
        }
        try {
            remoteController.stop();
        } catch(Exception e) {
            e.printStackTrace();
        }
        try {
            remoteController.removeListener(remoteListener);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (targetOptionDialog != null && targetOptionDialog.isShowing()) {
            Log.v(TAG, "dismiss mOptionDialog");
            targetOptionDialog.dismiss();
        }
        if (permissionNoticeDialog != null && permissionNoticeDialog.isShowing()) {
            Log.v(TAG, "dismiss mPermissionNoticeDialog");
            permissionNoticeDialog.dismiss();
        }
        // Dropping queued messages and both timeouts keeps them from touching views after the
        // activity finishes.
        handler.removeMessages(1);
        handler.removeMessages(PlayToConstantData.CMD_FEEDBACK_AIDL_BINDER);
        handler.removeCallbacks(searchTimeout);
        handler.removeCallbacks(connectTimeout);
        // serviceBound is cleared here because onServiceDisconnected is not called for a
        // deliberate unbind.
        serviceBound = false ;
        mContext.unbindService(serviceConnection);
        mContext.unregisterReceiver(wifiReceiver);
        closeActivity();
    }
}
