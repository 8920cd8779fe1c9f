package com.teltario.DLNA.DMC;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The host's part for the DLNA app, which does not run here: installs package com.teltario.DLNA
 * with its DMC service and permission screen, routes the service's bind intent to the DMCService
 * stand-in, and holds the renderers (name, uuid) that the start or a test gives. Tests add and
 * remove renderers and make the service die through it.
 */
public final class DlnaHost {
    public static final String PACKAGE = "com.teltario.DLNA";
    public static final ComponentName SERVICE = new ComponentName(PACKAGE, PACKAGE + ".DMC.DMCService");
    public static final String PERMISSION_ACTION = PACKAGE + ".DMC.action.REQUEST_PERMISSION";
    /** -Drenderers="Living Room TV=uuid-1,Kitchen Speaker=uuid-2"; a name alone gets a uuid made from it. */
    public static final String RENDERERS_PROPERTY = "renderers";
    public static final String DEFAULT_RENDERERS = "Living Room TV,Kitchen Speaker";

    static final List<String[]> renderers = new ArrayList<>();
    private static Application application;
    private static DMCService service;

    private DlnaHost() {
    }

    /** Installs the package, registers the bind intents and starts the service over these renderers. */
    public static DMCService install(Application app, List<String[]> list) {
        application = app;
        renderers.clear();
        renderers.addAll(list);
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.applicationInfo.enabled = true;
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.installPackage(info);
        packages.addServiceIfNotPresent(SERVICE);
        ComponentName permissionScreen = new ComponentName(PACKAGE, PACKAGE + ".DMC.PermissionActivity");
        packages.addActivityIfNotPresent(permissionScreen);
        IntentFilter filter = new IntentFilter(PERMISSION_ACTION);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(permissionScreen, filter);
        // An unbind does not call onServiceDisconnected on a device.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        start();
        return service;
    }

    public static List<String[]> renderersFromProperty() {
        return parseRenderers(System.getProperty(RENDERERS_PROPERTY, DEFAULT_RENDERERS));
    }

    /** "name=uuid,name,..." to (name, uuid) pairs; a name keeps its trailing spaces, as renderers may have them. */
    public static List<String[]> parseRenderers(String spec) {
        List<String[]> list = new ArrayList<>();
        for (String entry : spec.split(",")) {
            String[] pair = entry.split("=", 2);
            String name = pair[0].stripLeading();
            if (!name.isEmpty())
                list.add(new String[] {name, pair.length > 1 ? pair[1].trim()
                        : "uuid-" + name.toLowerCase(Locale.ROOT).replace(' ', '-')});
        }
        return list;
    }

    /** The bind intents of DmrManager (with package) and of TestPlayToService (without) reach the running service. */
    private static void start() {
        service = Robolectric.buildService(DMCService.class).create().get();
        Intent intent = new Intent().setComponent(SERVICE);
        ShadowApplication app = shadowOf(application);
        app.setComponentNameAndServiceForBindServiceForIntent(new Intent(intent), SERVICE, service.onBind(intent));
        app.setComponentNameAndServiceForBindServiceForIntent(intent.setPackage(PACKAGE), SERVICE, service.onBind(intent));
    }

    static int indexOf(String uuid) {
        for (int i = 0; i < renderers.size(); i++)
            if (renderers.get(i)[1].equals(uuid))
                return i;
        return -1;
    }

    public static void addRenderer(String name, String uuid) {
        renderers.add(new String[] {name, uuid});
        service.renderersChanged();
    }

    public static void removeRenderer(String uuid) {
        renderers.remove(indexOf(uuid));
        service.renderersChanged();
    }

    /**
     * The service's process dies: its binders fail from now on, every connection bound to it hears
     * onServiceDisconnected on the main thread, and a new instance answers later binds.
     */
    public static void killService() {
        service.die();
        start();
        Map<ServiceConnection, Object> bound = ReflectionHelpers.getField(
                Shadow.extract(ShadowInstrumentation.getInstrumentation()), "serviceConnectionDataForServiceConnection");
        for (ServiceConnection connection : new LinkedHashSet<>(shadowOf(application).getBoundServiceConnections())) {
            Object data = bound.get(connection);
            if (data != null && SERVICE.equals(ReflectionHelpers.getField(data, "componentNameForBindService")))
                new android.os.Handler(Looper.getMainLooper()).post(() -> connection.onServiceDisconnected(SERVICE));
        }
    }

    /** The user answers the permission screen that the activity opened for a result. */
    public static void answerPermission(Activity activity, boolean ok) {
        shadowOf(activity).receiveResult(new Intent(PERMISSION_ACTION), ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
    }
}
