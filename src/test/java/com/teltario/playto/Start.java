package com.teltario.playto;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.teltario.DLNA.DMC.DlnaHost;
import com.teltario.playto.host.MediaStoreHost;
import com.teltario.playto.host.ShadowWifiDisplayService;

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
        host.setWifiEnabled(!"off".equals(System.getProperty("wifi")));
        String start = System.getProperty("start", "dialog");
        switch (start) {
            case "dialog":
                dialog();
                break;
            case "dlna":
                dlna();
                break;
            default:
                throw new IllegalArgumentException("-Dstart=" + start + ": use dialog or dlna");
        }
    }

    /** PlayToService with the PLAYTO intent, then the PlayTo dialog it opens, once its 10 s search is over. */
    private void dialog() throws IOException {
        DlnaHost.install(host.app, DlnaHost.renderersFromProperty());
        host.startService(new Intent(PlayToConstantData.ACTION_START_PLAYTO).setPackage(host.app.getPackageName()));
        AlertDialog wifiDialog = ShadowAlertDialog.getLatestAlertDialog();
        if (wifiDialog != null && wifiDialog.isShowing()) {
            show("dialog", wifiDialog.getWindow());
            return;
        }
        Window window = host.followActivity().getWindow();
        host.idle(Duration.ofSeconds(11));
        show("dialog", window);
    }

    /** The DLNA demo screen through its intent, over the DLNA app's stand-in (-Drenderers) and the media store's. */
    private void dlna() throws IOException {
        DlnaHost.install(host.app, DlnaHost.renderersFromProperty());
        MediaStoreHost.install();
        host.app.startActivity(new Intent().setClassName(host.app, "com.teltario.playto.dlna.MainActivity")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        Window window = host.followActivity().getWindow();
        host.idle(Duration.ofSeconds(1));
        show("dlna", window);
    }

    private void show(String name, Window window) throws IOException {
        DisplayMetrics metrics = host.app.getResources().getDisplayMetrics();
        View decor = window.getDecorView();
        decor.measure(MeasureSpec.makeMeasureSpec(metrics.widthPixels, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(metrics.heightPixels, MeasureSpec.AT_MOST));
        decor.layout(0, 0, decor.getMeasuredWidth(), decor.getMeasuredHeight());
        System.out.println("screen (" + name + "):");
        print(decor);
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target", "start-" + name + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }

    /** The visible texts in layout order (title, message, list rows, buttons), each with its view id. */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + (view.getId() == View.NO_ID ? "text" : view.getResources().getResourceEntryName(view.getId()))
                    + ": " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
