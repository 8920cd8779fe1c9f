package com.teltario.playto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The system's part for the app's components, on Robolectric: starts the services and activities
 * that intents resolve to (through the manifest), serves binds with the service's binder and runs
 * the main looper. Shared by the tests and the start.
 */
public final class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    public void setWifiEnabled(boolean enabled) {
        app.getSystemService(WifiManager.class).setWifiEnabled(enabled);
    }

    /** Creates the service on its first start (binds to its actions then get its binder), then onStartCommand. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T startService(Intent intent) {
        // This resolves through the manifest; an intent that matches no declared service fails
        // here.
        String name = app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
        ServiceController<? extends Service> service = services.get(name);
        // There is one controller per service class name, so later starts reach the instance that
        // already exists.
        if (service == null) {
            service = Robolectric.buildService(classOf(name).asSubclass(Service.class), intent).create();
            services.put(name, service);
            ComponentName component = new ComponentName(app, name);
            // onBind is called once, with the first intent; its binder then answers binds for
            // every action in the service's manifest filters, within the app's package.
            IBinder binder = service.get().onBind(intent);
            for (IntentFilter filter : shadowOf(app.getPackageManager()).getIntentFiltersForService(component))
                for (Iterator<String> actions = filter.actionsIterator(); actions.hasNext(); )
                    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                            new Intent(actions.next()).setPackage(app.getPackageName()), component, binder);
        }
        // Start ids count up from 1 across all services.
        service.withIntent(intent).startCommand(0, ++startId);
        // Duration.ZERO runs only what is due now, not delayed tasks.
        idle(Duration.ZERO);
        return (T) service.get();
    }

    /** Starts the activity the app asked for last, and then the services it started (binds are listed there too, with their component). */
    public Activity followActivity() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        String name = app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        ActivityController<? extends Activity> activity = Robolectric.buildActivity(classOf(name).asSubclass(Activity.class), intent).setup();
        // This drains the started-service list; entries that carry a component are binds and are
        // skipped.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; )
            if (started.getComponent() == null)
                startService(started);
        idle(Duration.ZERO);
        return activity.get();
    }

    /** The user answers the runtime permission prompt that the activity raised last; the result comes back as the system sends it. */
    public void answerPermissions(Activity activity, boolean granted) {
        String[] permissions = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        int[] results = new int[permissions.length];
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Permissions are granted before the result arrives, so permission checks in the callback
        // already see them.
        if (granted)
            shadowOf(app).grantPermissions(permissions);
        // The platform builds the same intent that the activity started for its result, so the
        // result is matched to that request.
        Intent request = ReflectionHelpers.callInstanceMethod(app.getPackageManager(), "buildRequestPermissionsIntent",
                ReflectionHelpers.ClassParameter.from(String[].class, permissions));
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        idle(Duration.ZERO);
    }

    public void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** The text of the service's foreground notification; null when the service is not in the foreground. */
    public static String notificationText(Service service) {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // A notification stays recorded after stopForeground, so isForegroundStopped is checked as
        // well.
        return notification == null || shadowOf(service).isForegroundStopped() ? null
                : notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private static Class<?> classOf(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            // The exception is unchecked so callers need no throws clause; a manifest class
            // missing from the classpath fails the test.
            throw new IllegalStateException(e);
        }
    }
}
