package com.dradara.excel_lib_rary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.webkit.WebView;

import com.dradara.excel_lib_rary.ui.EditActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start, not a test: Robolectric hosts the library as an app would. It starts the stand-in
 * servers, sets the library up, opens EditActivity through the starter that the command line
 * names, waits for the network answers and prints what the screen shows.
 * <p>
 * mvn -q test-compile exec:java -Dexec.args="MODE FILE_TYPE [PATH | FILE_ID | TEMPLATE_ID]"
 * with MODE one of new, local, remote, template.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * JUnit runs this class so that Robolectric's runner provides the Android environment. The
     * command line reaches the test through start.args.
     */
    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // Joined with newlines and split again in open.
        System.setProperty("start.args", String.join("\n", args));
        Result result = new JUnitCore().run(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        // Exits with 0 only when the run passed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void open() throws Exception {
        String[] args = (System.getProperty("start.args") + "\n\n").split("\n");
        Host.setUp(Host.TOKEN);
        Context host = Host.app;
        // Arguments are given as MODE FILE_TYPE then path or id. local, remote and template
        // starters take the path or id before the type, and new takes only the type.
        switch (args[0]) {
            case "new":
                EditActivity.createFile(host, args[1]);
                break;
            case "local":
                EditActivity.editLocalFile(host, args[2], args[1]);
                break;
            case "remote":
                EditActivity.editRemoteFile(host, args[2], args[1]);
                break;
            case "template":
                EditActivity.previewTemplateFile(host, args[2], args[1]);
                break;
            default:
                throw new IllegalArgumentException("MODE: new, local, remote or template");
        }
        EditActivity activity = Host.open();
        WebView webView = activity.findViewById(R.id.web_view);
        // Stops at the first loaded page or at a dialog containing 提示, 失败 or 过期. After 10 s it
        // prints whatever is there.
        Host.idleUntil(() -> shadowOf(webView).getLastLoadedUrl() != null
                || Host.dialogWith("提示") != null || Host.dialogWith("失败") != null || Host.dialogWith("过期") != null);
        System.out.println("top bar: " + Host.text(activity.findViewById(R.id.tv_right)).trim());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("dialog:\n" + Host.text(dialog.getWindow().getDecorView()).trim());
            }
        }
        // Prints null when no page was loaded.
        System.out.println("web view: " + shadowOf(webView).getLastLoadedUrl());
    }
}
