package com.dradara.excel_lib_rary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dradara.excel_lib_rary.config.Config;
import com.dradara.excel_lib_rary.data.net.WpsClient;
import com.dradara.excel_lib_rary.ui.EditActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stub.StandInServer;

/**
 * The host app's part, for the start and the tests: starts the stand-in servers, sets the library
 * up, and lets Robolectric create EditActivity from the Intent that a starter sent.
 */
public class Host {
    /**
     * The token the server is built with. The tests use "expired" to get a refused login.
     */
    public static final String TOKEN = "host-token";
    public static final String BUCKET = "wps-files";
    /** The host app's own activity, from which it opens EditActivity. */
    public static Activity app;

    /**
     * Starts the stand-in with the public templates in stubs/templates and sets the library up
     * with the given token.
     */
    public static StandInServer setUp(String token) throws IOException {
        // The host activity the starters are called from. open reads its started Intents back.
        app = Robolectric.buildActivity(Activity.class).setup().get();
        StandInServer server = new StandInServer(TOKEN, BUCKET, new File("stubs/templates"));
        // The config gets the token passed in, while the server is built with TOKEN, so a
        // different value sets up a refused login. serverUrl gets a trailing / for Retrofit, and
        // the OSS endpoint takes the bare URL.
        WpsClient.setAppConfig(new Config()
                .setContext(RuntimeEnvironment.getApplication())
                .setToken(token)
                .setAppid("excel-app")
                .set_w_env("test")
                .set_w_platform("android")
                .setEnvString("dev")
                .setUserId("u1001")
                .setServerUrl(server.url() + "/")
                .setOssEndpoint(server.url())
                .setOssBucket(BUCKET)
                .setOssAccessKeyId("host-key-id")
                .setOssAccessKeySecret("host-key-secret"));
        return server;
    }

    public static EditActivity open() {
        // Must follow a starter call. Each call takes one Intent off the host's queue, so each
        // started screen is opened once.
        Intent intent = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(EditActivity.class, intent).setup().get();
    }

    /**
     * Runs the main looper until done holds, for at most 10 s.
     */
    public static boolean idleUntil(BooleanSupplier done) throws InterruptedException {
        // 500 rounds of 20 ms make the 10 s. The sleep lets the OkHttp and OSS threads finish
        // while the main looper waits.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One last idle and check, so a result posted during the final sleep still counts. Returns
        // false on timeout instead of failing.
        shadowOf(Looper.getMainLooper()).idle();
        return done.getAsBoolean();
    }

    /**
     * The showing dialog whose texts hold text, or null.
     */
    public static Dialog dialogWith(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // getShownDialogs keeps dismissed dialogs too, hence the isShowing check. The first
            // match wins.
            if (dialog.isShowing() && text(dialog.getWindow().getDecorView()).contains(text)) {
                return dialog;
            }
        }
        return null;
    }

    /**
     * The text views under root, in layout order.
     */
    public static List<TextView> textViews(View root) {
        List<TextView> views = new ArrayList<>();
        // EditText is a TextView, so inputs are included. The order is depth-first.
        if (root instanceof TextView) {
            views.add((TextView) root);
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                views.addAll(textViews(((ViewGroup) root).getChildAt(i)));
            }
        }
        return views;
    }

    /**
     * The texts (or, where empty, the hints) that a view and its children show, one a line.
     */
    public static String text(View root) {
        StringBuilder text = new StringBuilder();
        for (TextView view : textViews(root)) {
            // An empty input shows its hint, which is how tests find the file name dialog.
            text.append(view.length() == 0 && view.getHint() != null ? view.getHint() : view.getText()).append('\n');
        }
        // Zero-width spaces are removed, so texts compare as plain strings.
        return text.toString().replace("\u200B", "");
    }

    /**
     * Clicks the dialog's button that shows label.
     */
    public static void click(Dialog dialog, String label) {
        for (TextView view : textViews(dialog.getWindow().getDecorView())) {
            // Needs the whole text to match. A missing label fails the test with an
            // AssertionError.
            if (label.equals(view.getText().toString())) {
                view.performClick();
                return;
            }
        }
        throw new AssertionError("no " + label);
    }

    /**
     * Types text into the dialog's input.
     */
    public static void type(Dialog dialog, String text) {
        for (TextView view : textViews(dialog.getWindow().getDecorView())) {
            // Every input in the dialog gets the text.
            if (view instanceof EditText) {
                view.setText(text);
            }
        }
    }
}
