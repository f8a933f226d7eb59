/*
 * Drives EditActivity under Robolectric against a local server that keeps files and stored objects
 * in server.files and server.objects, built anew for each test by Host.setUp. Each test opens the
 * screen through one of the static starters and runs the main looper with idleUntil until the web
 * view loads or a dialog appears. It then checks the loaded URL, the server's records, dialogs,
 * toasts and the result Intent. Template 1 exists from the start, so a file uploaded or copied in
 * a test becomes 2; a token of expired makes the server refuse.
 */
package com.dradara.excel_lib_rary.ui;

import static com.dradara.excel_lib_rary.Host.app;
import static com.dradara.excel_lib_rary.Host.click;
import static com.dradara.excel_lib_rary.Host.dialogWith;
import static com.dradara.excel_lib_rary.Host.idleUntil;
import static com.dradara.excel_lib_rary.Host.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.dradara.excel_lib_rary.Host;
import com.dradara.excel_lib_rary.data.entity.WpsFileModel;
import com.dradara.excel_lib_rary.data.net.WpsClient;
import com.dradara.excel_lib_rary.util.WpsHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import stub.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class EditActivityTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = Host.setUp(Host.TOKEN);
        // Clears any callback a previous test set, since WpsHelper keeps it statically across
        // tests.
        WpsHelper.setBizCallBack(null);
    }

    @After
    public void tearDown() {
        // Stops this test's server; setUp builds a new one before the next test.
        server.stop();
    }

    private static String url(EditActivity activity) {
        // Null until the screen has loaded some URL into its web view.
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    private static void loaded(EditActivity activity) throws InterruptedException {
        // Fails the test if nothing loads within idleUntil's limit of about 10 s.
        assertTrue(idleUntil(() -> url(activity) != null));
    }

    private String editorUrl(int id) {
        // The server's editor page for a file id, the form the screen loads, for example
        // <server>/office/2.
        return server.url() + "/office/" + id;
    }

    private static void setToken(String token) {
        // Changes the shared Config and passes it back so WpsClient drops its cached client; the
        // next request sends the new token.
        WpsClient.setAppConfig(WpsClient.getAppConfig().setToken(token));
    }

    private static EditActivity newFile(String name) {
        EditActivity.createFile(app, "s");
        EditActivity activity = Host.open();
        // The name dialog is found by its hint text, because the input starts empty.
        Dialog dialog = dialogWith("在此输入您的文件名");
        type(dialog, name);
        click(dialog, "确定");
        return activity;
    }

    private static File localFile(String name, String content) throws Exception {
        File file = new File(app.getCacheDir(), name);
        // Written as UTF-8 so tests can compare the uploaded bytes as a string.
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static EditActivity editLocal(File file) {
        EditActivity.editLocalFile(app, file.getPath(), "s");
        return Host.open();
    }

    private static EditActivity editRemote(String fileId, String fileType) throws InterruptedException {
        EditActivity.editRemoteFile(app, fileId, fileType);
        EditActivity activity = Host.open();
        // Waits for either outcome; a refusal shows the expired-login dialog instead of loading.
        idleUntil(() -> url(activity) != null || dialogWith("登录信息过期") != null);
        return activity;
    }

    /** Presses back, confirms, and returns the result Intent. */
    private static Intent leave(EditActivity activity) {
        // Back asks for confirmation before the screen finishes.
        activity.ivBack.performClick();
        click(dialogWith("确定要退出编辑吗？"), "确定");
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }

    private static void export(EditActivity activity) {
        // The top-right button reads 导出 for an editable file and opens the 保存版本 dialog.
        activity.mTvRight.performClick();
        click(dialogWith("保存版本"), "确定");
    }

    @Test
    public void newFile_typedNameGetsTheExtensionAndTheEditorLoads() throws Exception {
        EditActivity activity = newFile("周报");
        loaded(activity);
        // The new file's id is the path part after /office/.
        String id = url(activity).substring((server.url() + "/office/").length());
        // The typed 周报 gets .xlsx because the starter asked for type s.
        assertEquals("周报.xlsx", server.files.get(Integer.valueOf(id)).name);
        assertEquals("导出", activity.mTvRight.getText().toString());
    }

    @Test
    public void newFile_emptyNameCancelAndRefusal() throws Exception {
        EditActivity.createFile(app, "s");
        EditActivity activity = Host.open();
        Dialog dialog = dialogWith("在此输入您的文件名");
        // An empty name is rejected with a toast, leaving the dialog open for another try.
        click(dialog, "确定");
        assertEquals("请输入文件名", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        click(dialog, "取消");
        assertTrue(activity.isFinishing());

        // With the token refused, creation fails and the screen offers to leave; the result then
        // carries code -1 and nothing was loaded.
        setToken("expired");
        EditActivity refused = newFile("周报");
        assertTrue(idleUntil(() -> dialogWith("确定要退出编辑吗？") != null));
        click(dialogWith("确定要退出编辑吗？"), "确定");
        assertEquals(-1, shadowOf(refused).getResultIntent().getIntExtra("code", 0));
        assertNull(url(refused));
    }

    @Test
    public void editLocalFile_uploadsRegistersAndLoadsThePreview() throws Exception {
        EditActivity activity = editLocal(localFile("账单.xlsx", "local bytes"));
        loaded(activity);
        assertEquals(1, server.objects.size());
        String key = server.objects.keySet().iterator().next();
        // The object key is appid/envString/userId from the Config, followed by 32 hex digits and
        // the local file's extension.
        assertTrue(key, key.matches("excel-app/dev/u1001/[0-9a-f]{32}\\.xlsx"));
        assertEquals("local bytes", new String(server.objects.get(key), StandardCharsets.UTF_8));
        // The registered upload becomes file 2, after template 1, and keeps its local name.
        assertEquals(editorUrl(2), url(activity));
        assertEquals("账单.xlsx", server.files.get(2).name);
    }

    @Test
    public void editLocalFile_missingFileUploadFailureAndServerRefusal() throws Exception {
        // A file that does not exist stops the flow before any loading dialog or upload.
        EditActivity missing = editLocal(new File(app.getCacheDir(), "none.xlsx"));
        assertFalse(missing.loadingDialog.isShowing());
        assertTrue(server.objects.isEmpty());
        assertNull(url(missing));

        // An unknown bucket makes the upload fail after the loading dialog has appeared; the
        // dialog must then close again.
        WpsClient.setAppConfig(WpsClient.getAppConfig().setOssBucket("no-such-bucket"));
        EditActivity notStored = editLocal(localFile("a.xlsx", "a"));
        assertTrue(notStored.loadingDialog.isShowing());
        assertTrue(idleUntil(() -> !notStored.loadingDialog.isShowing()));
        assertNull(url(notStored));

        // Restores the bucket but refuses the token, so the upload succeeds and only the
        // registration fails.
        WpsClient.setAppConfig(WpsClient.getAppConfig().setOssBucket(Host.BUCKET).setToken("expired"));
        EditActivity refused = editLocal(localFile("b.xlsx", "b"));
        assertTrue(idleUntil(() -> dialogWith("编辑本地文件失败") != null));
        assertNull(url(refused));
    }

    @Test
    public void editRemoteFile_loadsThePreviewOrSaysTheLoginExpired() throws Exception {
        // A good token loads the editor page for file 1 directly.
        assertEquals(editorUrl(1), url(editRemote("1", "s")));
        setToken("expired");
        // Left before the answer came: the answer must not reach the closed screen.
        EditActivity.editRemoteFile(app, "1", "s");
        Robolectric.buildActivity(EditActivity.class, shadowOf(app).getNextStartedActivity())
                .create().start().resume().pause().stop().destroy();
        // Uses a 2 s bound of its own, since idleUntil would otherwise wait its full 10 s for a
        // dialog that should never come.
        long end = System.currentTimeMillis() + 2000;
        idleUntil(() -> dialogWith("登录信息过期") != null || System.currentTimeMillis() > end);
        assertNull(dialogWith("登录信息过期"));

        // A screen that stays open does get the expired-login dialog and loads nothing.
        EditActivity refused = editRemote("1", "s");
        assertTrue(dialogWith("登录信息过期，需要重新登录") != null);
        assertNull(url(refused));
    }

    @Test
    public void previewTemplate_thenEditMakesAnOwnCopy() throws Exception {
        EditActivity.previewTemplateFile(app, "1", "s");
        EditActivity activity = Host.open();
        loaded(activity);
        assertEquals(editorUrl(1), url(activity));
        // A template opens with 编辑 in the top bar instead of 导出.
        assertEquals("编辑", activity.mTvRight.getText().toString());

        // Pressing 编辑 copies the template into a new file 2, loads it and switches the button to
        // 导出.
        activity.mTvRight.performClick();
        assertTrue(idleUntil(() -> editorUrl(2).equals(url(activity))));
        assertEquals("导出", activity.mTvRight.getText().toString());
        assertArrayEquals(server.files.get(1).bytes, server.files.get(2).bytes);
        // The copy has the template's bytes but is an ordinary file.
        assertFalse(server.files.get(2).template);
    }

    @Test
    public void export_writesTheServersBytesAndTellsTheScanner() throws Exception {
        EditActivity activity = editRemote("1", "s");
        export(activity);
        assertTrue(idleUntil(() -> dialogWith("导出本地成功") != null));
        // File 1 is saved as weekly_report.csv in the folder named by FileUtil.DOWNLOAD_DIR on
        // external storage.
        File exported = new File(Environment.getExternalStorageDirectory(), "excel_download/weekly_report.csv");
        assertArrayEquals(server.files.get(1).bytes, Files.readAllBytes(exported.toPath()));
        // The saved path is handed to the media scanner so file managers list it.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(exported.getAbsolutePath()));
    }

    @Test
    public void export_withoutIdRefusedByTheHostOrFailing() throws Exception {
        // A missing local file never got an id, so export stops with an error dialog.
        EditActivity noId = editLocal(new File(app.getCacheDir(), "none.xlsx"));
        export(noId);
        assertTrue(dialogWith("获取文件id异常，保存失败") != null);

        EditActivity activity = editRemote("1", "s");
        // A host callback that returns false blocks export before the 保存版本 dialog opens.
        WpsHelper.setBizCallBack(() -> false);
        activity.mTvRight.performClick();
        assertNull(dialogWith("保存版本"));

        WpsHelper.setBizCallBack(() -> true);
        // Removing file 1 on the server makes the download step fail after the user confirms.
        server.files.remove(1);
        export(activity);
        assertTrue(idleUntil(() -> dialogWith("导出本地失败") != null));
    }

    @Test
    public void leave_returnsTheModelOnlyForAFileMadeHere() throws Exception {
        EditActivity uploaded = editLocal(localFile("账单.xlsx", "local bytes"));
        loaded(uploaded);
        Intent result = leave(uploaded);
        // A file uploaded here returns code 0 with its id and preview URL.
        assertEquals(0, result.getIntExtra("code", -1));
        WpsFileModel model = (WpsFileModel) result.getSerializableExtra("wpsFileModel");
        assertEquals("2", model.id);
        assertEquals(editorUrl(2), model.preview_url);

        result = leave(editRemote("1", "s"));
        // An existing server file returns code -1 and no model.
        assertEquals(-1, result.getIntExtra("code", 0));
        assertFalse(result.hasExtra("wpsFileModel"));
    }

    @Test
    public void fileChooser_deliversThePickedImages() throws Exception {
        EditActivity activity = editRemote("1", "s");
        List<Uri[]> delivered = new ArrayList<>();
        // Collects each value the page's callback receives, including null.
        ValueCallback<Uri[]> callback = delivered::add;
        Uri one = Uri.parse("content://images/1");
        Uri two = Uri.parse("content://images/2");

        assertTrue(shadowOf(activity.webView).getWebChromeClient().onShowFileChooser(activity.webView, callback, null));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The chooser wraps a picker limited to images.
        assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        // A single pick in getData arrives as a one-element array.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(one));

        shadowOf(activity.webView).getWebChromeClient().onShowFileChooser(activity.webView, callback, null);
        Intent picked = new Intent();
        // Several picks come as ClipData and arrive in order.
        picked.setClipData(ClipData.newRawUri("", one));
        picked.getClipData().addItem(new ClipData.Item(two));
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, picked);

        shadowOf(activity.webView).getWebChromeClient().onShowFileChooser(activity.webView, callback, null);
        // Cancelling still delivers null, which answers the page's request.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);

        shadowOf(activity.webView).getWebChromeClient().onShowFileChooser(activity.webView, callback, null);
        // Returning to the screen while a chooser is still pending also delivers null.
        activity.onResume();

        // Four requests and four deliveries: no request is left unanswered or answered twice.
        assertEquals(4, delivered.size());
        assertArrayEquals(new Uri[]{one}, delivered.get(0));
        assertArrayEquals(new Uri[]{one, two}, delivered.get(1));
        assertNull(delivered.get(2));
        assertNull(delivered.get(3));
    }

    @Test
    public void pageScripting_givesTheTokenAndHidesAToolbarItem() throws Exception {
        for (String fileType : new String[]{"s", "p"}) {
            EditActivity activity = editRemote("1", fileType);
            // Page scripts reach the app through an object named local_obj.
            assertTrue(shadowOf(activity.webView).getJavascriptInterface("local_obj") != null);
            List<String> scripts = new ArrayList<>();
            String[] pageUrl = {url(activity)};
            // Records each script passed to loadUrl instead of running it, and reports pageUrl as
            // the current address.
            WebView page = new WebView(activity) {
                @Override
                public void loadUrl(String url) {
                    scripts.add(url);
                }

                @Override
                public String getUrl() {
                    return pageUrl[0];
                }
            };
            // On the editor page the token function is defined first; then the toolbar item to
            // hide is chosen by type, index 2 for p and 1 otherwise.
            List<String> onEditor = Arrays.asList(
                    "javascript:function WPS_GetToken(){return {token : '" + Host.TOKEN + "'} }",
                    "javascript:function hideOther() {document.getElementsByClassName('tool-bar-item')["
                            + (fileType.equals("p") ? 2 : 1) + "].style.display = 'none';}",
                    "javascript:hideOther();");
            shadowOf(activity.webView).getWebViewClient().onPageStarted(page, pageUrl[0], null);
            shadowOf(activity.webView).getWebChromeClient().onProgressChanged(page, 50);
            assertEquals(onEditor, scripts.subList(0, 3));
            // Page start and a progress update each inject the same three scripts, six in all.
            assertEquals(onEditor, scripts.subList(3, scripts.size()));

            // A page on another site, reached by a link, gets no token.
            scripts.clear();
            pageUrl[0] = "https://elsewhere.example/page";
            shadowOf(activity.webView).getWebViewClient().onPageStarted(page, pageUrl[0], null);
            shadowOf(activity.webView).getWebChromeClient().onProgressChanged(page, 50);
            // Off the editor's site both hooks still inject scripts, four in all, but none of them
            // defines WPS_GetToken.
            assertEquals(4, scripts.size());
            assertFalse(scripts.toString().contains("WPS_GetToken"));
        }
    }
}
