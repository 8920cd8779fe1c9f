package com.teltario.playto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Switch;
import android.widget.TextView;

import com.teltario.DLNA.DMC.DlnaHost;
import com.teltario.playto.host.MediaStoreHost;
import com.teltario.playto.host.ShadowWifiDisplayService;
import com.teltario.playto.multitask.MultitaskService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Collections;

/**
 * The start (README): runs the app on Robolectric, its host, doing the host's part only. It starts
 * the component chosen by -Dstart through its intent, lets the looper run, prints the texts the
 * screen shows and writes a screenshot to target/start-NAME.png. -Dwifi=off starts with Wi-Fi off.
 * The Wi-Fi display stand-in serves the sinks of -Dsinks (ShadowWifiDisplayService.DEFAULT_SINKS when unset).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWifiDisplayService.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private final Host host = new Host();

    @Test
    public void start() throws IOException {
        // Wi-Fi is on unless -Dwifi=off, and it is set before any component starts so the service
        // sees it.
        host.setWifiEnabled(!"off".equals(System.getProperty("wifi")));
        String start = System.getProperty("start", "dialog");
        switch (start) {
            case "dialog":
                dialog();
                break;
            case "dlna":
                dlna();
                break;
            case "multitask":
                multitask();
                break;
            default:
                // An unknown -Dstart fails the run rather than falling back to a default.
                throw new IllegalArgumentException("-Dstart=" + start + ": use dialog, dlna or multitask");
        }
    }

    /** PlayToService with the PLAYTO intent, then the PlayTo dialog it opens, once its 10 s search is over. */
    private void dialog() throws IOException {
        DlnaHost.install(host.app, DlnaHost.renderersFromProperty());
        host.startService(new Intent(PlayToConstantData.ACTION_START_PLAYTO).setPackage(host.app.getPackageName()));
        AlertDialog wifiDialog = ShadowAlertDialog.getLatestAlertDialog();
        // With Wi-Fi off, the service shows its Wi-Fi dialog instead of opening the PlayTo dialog,
        // so that dialog is the screen captured.
        if (wifiDialog != null && wifiDialog.isShowing()) {
            show("dialog", wifiDialog.getWindow());
            return;
        }
        Window window = host.followActivity().getWindow();
        // 11 s runs past the 10 s search, so the list is captured in its final state.
        host.idle(Duration.ofSeconds(11));
        show("dialog", window);
    }

    /** The DLNA demo screen through its intent, over the DLNA app's stand-in (-Drenderers) and the media store's. */
    private void dlna() throws IOException {
        DlnaHost.install(host.app, DlnaHost.renderersFromProperty());
        MediaStoreHost.install();
        // The screen is started by class name, as its intent names it.
        host.app.startActivity(new Intent().setClassName(host.app, "com.teltario.playto.dlna.MainActivity")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        Window window = host.followActivity().getWindow();
        host.idle(Duration.ofSeconds(1));
        show("dlna", window);
    }

    /**
     * The older multitask service's screen through its intent. The service that its onCreate starts
     * is listed as running, as the system lists a started service, and runs over the DLNA app's
     * stand-in (-Drenderers).
     */
    private void multitask() throws IOException {
        DlnaHost.install(host.app, DlnaHost.renderersFromProperty());
        // The service is listed before the activity starts, so the screen's onCreate already finds
        // it running.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(host.app, MultitaskService.class);
        shadowOf(host.app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
        host.app.startActivity(new Intent().setClassName(host.app, "com.teltario.playto.multitask.MainActivity")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        Activity activity = host.followActivity();
        // The host starts the service itself, since the activity's start request is only recorded
        // and never run.
        host.startService(new Intent(host.app, MultitaskService.class));
        host.idle(Duration.ofSeconds(1));
        show("multitask", activity.getWindow());
    }

    private void show(String name, Window window) throws IOException {
        DisplayMetrics metrics = host.app.getResources().getDisplayMetrics();
        View decor = window.getDecorView();
        // a screen's window takes the display's width (its action bar needs it), a dialog's wraps
        decor.measure(MeasureSpec.makeMeasureSpec(metrics.widthPixels, window.isFloating() ? MeasureSpec.AT_MOST : MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(metrics.heightPixels, MeasureSpec.AT_MOST));
        // Without layout the decor has zero size, and Bitmap.createBitmap rejects a zero width or
        // height.
        decor.layout(0, 0, decor.getMeasuredWidth(), decor.getMeasuredHeight());
        System.out.println("screen (" + name + "):");
        print(decor);
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // target must already exist. Otherwise FileOutputStream throws FileNotFoundException.
        File file = new File("target", "start-" + name + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }

    /** The visible texts in layout order (title, message, list rows, buttons), each with its view id, and switches. */
    private static void print(View view) {
        // A hidden view is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + (view.getId() == View.NO_ID ? "text" : view.getResources().getResourceEntryName(view.getId()))
                    + ": " + ((TextView) view).getText());
        if (view instanceof Switch)
            System.out.println("  switch: " + (((Switch) view).isChecked() ? "on" : "off"));
        // Children are printed depth-first in child order, which gives layout order.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
