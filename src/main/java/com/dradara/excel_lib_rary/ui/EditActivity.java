/*
 * Opens a server-hosted document editor in a WebView, reaching it by one of four paths chosen by
 * the mode extra: creating a named file, uploading a local file to OSS and registering it with the
 * server, previewing a remote file, or previewing a template that can be copied into the user's
 * own file. Each path ends in startWebView, which sets up the WebView, hands the token to pages on
 * the editor's host and hides one toolbar item on every load event. fileId, fileModel and mode are
 * shared across these steps: the export button downloads whatever fileId names, and leaving
 * returns fileModel to the caller. Requests subscribe through disposables so onDestroy can cancel
 * them.
 */
package com.dradara.excel_lib_rary.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.google.gson.JsonObject;
import com.dradara.excel_lib_rary.R;
import com.dradara.excel_lib_rary.config.Config;
import com.dradara.excel_lib_rary.data.RemoteResp;
import com.dradara.excel_lib_rary.data.entity.WpsCommon;
import com.dradara.excel_lib_rary.data.entity.WpsFileModel;
import com.dradara.excel_lib_rary.data.net.WpsClient;
import com.dradara.excel_lib_rary.listener.LoadDataListener;
import com.dradara.excel_lib_rary.oss.OssDownloadListener;
import com.dradara.excel_lib_rary.oss.OssManager;
import com.dradara.excel_lib_rary.oss.OssUploadListener;
import com.dradara.excel_lib_rary.util.FileUtil;
import com.dradara.excel_lib_rary.util.WpsHelper;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.util.List;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新建、编辑、预览文件
 */
public class EditActivity extends AppCompatActivity {
    private static final String TAG = "EditActivity";

    /**
     * Values of the mode extra; onCreate starts a different path for each of these four, and the
     * top-bar button reads mode again when clicked.
     */
    public static final int NEW_FILE = 35;
    public static final int EDIT_LOCAL_FILE = 36;
    public static final int EDIT_REMOTE_FILE = 37;
    public static final int PREVIEW_REMOTE_TEMPLATE = 38;

    public static int WPS_FILE_CREATE_REQUEST = 30000;
    public static int EDIT_WPS_FILE_TYPE_REQUEST = 30001;


    /**
     * Set only after a new file is created or a local file is registered with the server;
     * onBackPressed returns it, and while it is null the result code becomes -1.
     */
    private WpsFileModel fileModel;
    /**
     * Server id of the file in the editor: read from the intent for remote edits, then replaced by
     * each successful create, upload, template preview or template copy. Export refuses to run
     * while it is empty.
     */
    private String fileId;
    WebView webView;
    TextView mTvRight;
    ImageView ivBack;
    QMUITipDialog loadingDialog;
    private int mode = NEW_FILE;
    private String filePath = "";
    private String fileType;
    private String templateId = "";
    private String fileName = "";

    Config config = WpsClient.getAppConfig();

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity, the
     * main thread, so posts from upload callbacks and delayed tip dismissals run on the UI thread.
     */
    private Handler handler = new Handler();
    // Requests still pending at destroy are disposed, so their callbacks never reach this screen.
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Starts in new-file mode; nothing reaches the server until the user names the file in the
     * dialog onCreate shows.
     */
    public static void createFile(Context context, String fileType) {
        Intent intent = new Intent(context, EditActivity.class);
        intent.putExtra("fileType", fileType);
        intent.putExtra("mode", NEW_FILE);
        context.startActivity(intent);
    }

    /**
     * The file at filePath is uploaded and registered before the editor opens; an empty path or a
     * missing file stops that silently.
     */
    public static void editLocalFile(Context context, String filePath, String fileType) {
        Intent intent = new Intent(context, EditActivity.class);
        intent.putExtra("filePath", filePath);
        intent.putExtra("mode", EDIT_LOCAL_FILE);
        intent.putExtra("fileType", fileType);
        context.startActivity(intent);
    }

    /**
     * fileId must be an id the server knows; its preview URL is fetched in onCreate.
     */
    public static void editRemoteFile(Context context, String fileId, String fileType) {
        Intent intent = new Intent(context, EditActivity.class);
        intent.putExtra("fileId", fileId);
        intent.putExtra("mode", EDIT_REMOTE_FILE);
        intent.putExtra("fileType", fileType);
        context.startActivity(intent);
    }

    /**
     * Starts with a template preview; the top-bar button then reads 编辑 and turns the template into
     * the user's own file.
     */
    public static void previewTemplateFile(Context context, String templateId, String fileType) {
        Intent intent = new Intent(context, EditActivity.class);
        intent.putExtra("templateId", templateId);
        intent.putExtra("mode", PREVIEW_REMOTE_TEMPLATE);
        intent.putExtra("fileType", fileType);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wps_activity_new_excel);
        webView = findViewById(R.id.web_view);
        mTvRight = findViewById(R.id.tv_right);
        ivBack = findViewById(R.id.iv_back);
        initDialog();
        initTopBar();
        // Intent data must be read before setMode, which labels the button from the mode just
        // read.
        getExcelIntentData();
        setMode(mode);
        Log.d(TAG, " onCreate file mode:" + mode + " filePath：" + filePath);
        // Each branch, once its request succeeds, calls startWebView with the editor URL.
        if (mode == NEW_FILE) {
            inputFileNameDialog();
        } else if (mode == EDIT_LOCAL_FILE) {
            openFile();
        } else if (mode == EDIT_REMOTE_FILE) {
            prepareRemoteFile();
        } else if (mode == PREVIEW_REMOTE_TEMPLATE) {
            // The subscription goes into disposables so it ends with the activity. On success the
            // template id becomes fileId, which editTemplate sends later; a failure is only
            // logged, and no loading dialog was shown for this request.
            disposables.add(RemoteResp.previewTemplate(templateId, fileType, new LoadDataListener<WpsCommon>() {
                @Override
                public void onSuccess(WpsCommon result) {
                    fileId = result.getId();
                    startWebView(result.getPreview_url());
                }

                @Override
                public void onError(String msg) {
                    Log.e(TAG, "previewTemplate:" + msg);
                }

                @Override
                public void onStart() {
                }
            }));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // loadingDialog becomes null here; hideLoadDialog checks for null, so a dismissal arriving
        // afterwards does nothing.
        destoryDialog();
        disposables.dispose();
        webView.destroy();
    }

    @Override
    public void onBackPressed() {
        // Leaving always reports RESULT_OK; the caller tells outcomes apart by the code extra, 0
        // with the wpsFileModel extra when fileModel exists, otherwise -1. Remote edits and
        // template copies never set fileModel, so they return -1.
        new QMUIDialog.MessageDialogBuilder(this).setTitle("提示")
                .setMessage("确定要退出编辑吗？")
                .addAction("取消", (dialog, index) -> dialog.dismiss())
                .addAction("确定", (dialog, index) -> {
                    dialog.dismiss();
                    Log.i(TAG, "onBackPressed");
                    Intent intent = new Intent();
                    intent.putExtra("code", 0);
                    if (fileModel != null) {
                        intent.putExtra("wpsFileModel", fileModel);
                    } else {
                        intent.putExtra("code", -1);
                    }
                    setResult(RESULT_OK, intent);
                    EditActivity.this.finish();
                }).show();
    }

    /**
     * 设置模式  预览模板时显示编辑  其余显示导出
     */
    private void setMode(int mode) {
        this.mode = mode;
        // Only the template preview labels the button 编辑; editTemplate calls this with
        // EDIT_REMOTE_FILE so the same button exports afterwards.
        if (mode == PREVIEW_REMOTE_TEMPLATE) {
            mTvRight.setText("编辑");
        } else {
            mTvRight.setText("导出");
        }
    }

    /**
     * 输入文件名称
     */
    private void inputFileNameDialog() {
        // Back and outside taps cannot dismiss the dialog, so the user must either name the file
        // or cancel, and cancelling closes the activity.
        QMUIDialog.EditTextDialogBuilder builder = new QMUIDialog.EditTextDialogBuilder(this);
        builder.setTitle("提示")
                .setPlaceholder("在此输入您的文件名")
                .setInputType(InputType.TYPE_CLASS_TEXT)
                .addAction("取消", (QMUIDialog dialog, int index) -> {
                    dialog.dismiss();
                    finish();
                }).addAction("确定", (QMUIDialog dialog, int index) -> {
            CharSequence text = builder.getEditText().getText();
            // An empty name keeps the dialog open and shows a toast; otherwise FileUtil's
            // extension for fileType is appended, so typing report sends report followed by that
            // extension.
            if (text != null && text.length() > 0) {
                newFile(text.toString() + FileUtil.getFileExtName(fileType));
                dialog.dismiss();
            } else {
                Toast.makeText(this, "请输入文件名", Toast.LENGTH_SHORT).show();
            }
        }).setCancelable(false)
                .setCanceledOnTouchOutside(false)
                .show();
    }

    /**
     * 新建文件
     *
     * @param filename 新建文件的名称
     */
    private void newFile(String filename) {
        // The create request carries the token, app id, environment and platform from the config
        // plus fileType and the name; a code of 0 in the reply comes with data.redirect_url and
        // data.id.
        showLoadDialog();
        Config config = WpsClient.getAppConfig();
        Log.i(TAG, " newFile:" + config.getToken());
        WpsClient.getInstance().wpsService().newFile(
                        config.getToken(),
                        config.getAppid(),
                        config.get_w_env(),
                        fileType,
                        config.get_w_platform(),
                        filename)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<JsonObject>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Registering the subscription lets onDestroy cancel the request; the
                        // other observers below do the same.
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(JsonObject o) {
                        // Hidden before parsing, so the dialog closes even when the reply lacks
                        // the expected fields and the catch below swallows the exception.
                        hideLoadDialog();
                        Log.i(TAG, "onNext:" + o.toString());
                        try {
                            int code = o.get("code").getAsInt();
                            if (code == 0) {
                                String url = o.getAsJsonObject("data").get("redirect_url").getAsString();
                                // The id arrives as a number and is kept as text, so an id of 42
                                // becomes "42".
                                fileId = o.getAsJsonObject("data").get("id").getAsInt() + "";
                                Log.i(TAG, "================"+ o.toString());
                                // An existing fileModel is left as it is; only a null one is
                                // filled from this reply.
                                if (fileModel == null) {
                                    fileModel = new WpsFileModel();
                                    fileModel.id = fileId;
                                    fileModel.preview_url = url;
                                }
                                startWebView(url);
                            } else {
                                // A nonzero code opens no editor; confirming leaves with code -1
                                // in the result.
                                new QMUIDialog.MessageDialogBuilder(EditActivity.this).setTitle("提示")
                                        .setMessage("确定要退出编辑吗？")
                                        .addAction("取消", (dialog, index) -> dialog.dismiss())
                                        .addAction("确定", (dialog, index) -> {
                                            dialog.dismiss();
                                            Intent intent = new Intent();
                                            intent.putExtra("code", -1);
                                            setResult(RESULT_OK, intent);
                                            EditActivity.this.finish();
                                        }).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A request failure only logs and hides the dialog; no editor is opened.
                        e.printStackTrace();
                        Log.i(TAG, "onError:" + e.toString());
                        hideLoadDialog();
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * 开始编辑已经存在的本地文件，上传到oss中，然后上传到业务服务端
     */
    private void openFile() {
        uploadFileToOss();
    }

    /**
     * 准备编辑服务端文件
     */
    private void prepareRemoteFile() {
        Config config = WpsClient.getAppConfig();
        showLoadDialog();
        // The preview request uses the fileId from the intent; data.preview_url of the reply is
        // loaded as the editor URL.
        WpsClient.getInstance().wpsService().preview(
                        config.getToken(),
                        fileId,
                        config.getAppid(),
                        config.get_w_env(),
                        fileType,
                        config.get_w_platform())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<JsonObject>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(JsonObject o) {
                        Log.i(TAG, "prepareRemoteFile jsonObject " + o.toString());
                        JsonObject dataObject = o.get("data").getAsJsonObject();
                        String url = dataObject.get("preview_url").getAsString();
                        startWebView(url);
                        hideLoadDialog();
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        Log.e(TAG, "prepareRemoteFile onError" + e.getMessage());
                        hideLoadDialog();
                        // Every failure of this request, whatever its cause, shows the
                        // expired-login tip for two seconds.
                        showTipDialog("登录信息过期，需要重新登录", 2000);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Uploads the local file to OSS under a random object name, then hands the object key and
     * display name to uploadInfoToServer, which returns the editor URL.
     */
    private void uploadFileToOss() {
        Config config = WpsClient.getAppConfig();
        // An empty path or a missing file ends here, before the loading dialog appears, so nothing
        // is uploaded.
        if (TextUtils.isEmpty(filePath)) {
            return;
        }

        File ossFile = new File(filePath);
        if (!ossFile.exists()) {
            return;
        }
        String suffix = FileUtil.getExtName(ossFile.getName());

        // The object name is the 32 hex characters of a random UUID with its four dashes removed,
        // followed by the suffix getExtName returned for the local file name.
        String ijjFileName = UUID.randomUUID().toString().replace("-", "") + suffix;
        showLoadDialog();
        OssManager.getInstance().updateWpsFileToIjjStatic(
                ossFile.getAbsolutePath(),
                ijjFileName,
                config.getAppid(),
                config.getEnvString(),
                config.getUserId(),
                new OssUploadListener() {
                    @Override
                    public void progress(int progress) {
                        Log.i(TAG, "OssUploadProgress:" + progress);
                    }

                    @Override
                    public void success(PutObjectRequest request, PutObjectResult result) {
                        Log.i(TAG, "OssUploadSuccess:" + request.toString());
                        String finalName = ossFile.getName();
                        if (fileName != null && fileName.length() > 0) {
                            finalName = fileName;
                        }
                        uploadInfoToServer(request.getObjectKey(), finalName);
                        // Dismissal is posted through handler so it runs on the main thread
                        // whatever thread the upload library calls back on.
                        handler.post(() -> hideLoadDialog());
                    }

                    @Override
                    public void success(List<String> pathList) {
                        Log.i(TAG, "OssUploadPathList:" + pathList.size());
                    }

                    @Override
                    public void failure() {
                        Log.e(TAG, "OssUploadFailure:");
                        handler.post(() -> hideLoadDialog());
                    }
                });

    }

    /**
     * 上传给到业务服务端
     *
     * @param downloadUrl 上传oss后的文件地址
     * @param name        文件名
     */
    private void uploadInfoToServer(String downloadUrl, String name) {
        // Registers the uploaded object with the server as a JSON body; the reply's data carries
        // preview_url and id, which open the editor and fill fileModel.
        Log.d(TAG, "uploadInfoToServer downloadUrl:" + downloadUrl + " name:" + name);
        Config config = WpsClient.getAppConfig();
        JSONObject jsonObject = new JSONObject();
        String content = "";
        try {
            jsonObject.put("download_url", downloadUrl);
            jsonObject.put("name", name);
            jsonObject.put("_w_app_id", config.getAppid());
            jsonObject.put("_w_env", config.get_w_env());
            jsonObject.put("_w_platform", config.get_w_platform());
            jsonObject.put("file_type", fileType);
            content = jsonObject.toString();
            Log.d(TAG, content);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestBody body = RequestBody.create(MediaType.parse("application/json"), content);
        WpsClient.getInstance().wpsService().upload(
                        config.getToken(),
                        body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<JsonObject>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(JsonObject o) {
                        Log.i(TAG, "uploadInfoToServer onNext" + o.toString());
                        try {
                            JsonObject dataObject = o.get("data").getAsJsonObject();
                            String url = dataObject.get("preview_url").getAsString();
                            // id is read as text here, while newFile reads it as a number.
                            fileId = o.get("data").getAsJsonObject().get("id").getAsString();
                            if (fileModel == null) {
                                fileModel = new WpsFileModel();
                                fileModel.id = fileId;
                                fileModel.preview_url = url;
                            }
                            startWebView(url);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        Log.e(TAG, "onError" + e.toString());
                        // The loading dialog was already hidden after the OSS upload, so only this
                        // tip appears, for three seconds.
                        showTipDialog("编辑本地文件失败", 3000);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    private void getExcelIntentData() {
        fileType = getIntent().getStringExtra("fileType");
        // Missing string extras read as null; a missing mode falls back to NEW_FILE.
        mode = getIntent().getIntExtra("mode", NEW_FILE);
        filePath = getIntent().getStringExtra("filePath");
        fileId = getIntent().getStringExtra("fileId");
        templateId = getIntent().getStringExtra("templateId");
        fileName = getIntent().getStringExtra("fileName");
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void startWebView(String url) {
        // These settings and both clients are applied on every call; editTemplate calls this
        // again, so the clients are replaced by ones bound to the new URL's host.
        WebSettings webSettings = webView.getSettings();
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBlockNetworkImage(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setAppCacheEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCacheMaxSize(Long.MAX_VALUE);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        Config config = WpsClient.getAppConfig();
        // The token goes only to pages on the editor page's own host.
        String editorHost = url == null ? null : Uri.parse(url).getHost();
        // Page scripts can call local_obj.showSource(html) to log markup; the bridge is added
        // before loadUrl so it exists for the first page.
        webView.addJavascriptInterface(new InJavaScriptLocalObj(), "local_obj");

        // hideToolbarItem runs on page start, page finish, each resource load and each navigation,
        // so the item is hidden again at each of these points.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Defines a global WPS_GetToken in pages on the editor's host, so its scripts can read
                // the current token. This repeats on every page start and every progress change, so a
                // freshly loaded page still has the function.
                if (isEditorPage(url, editorHost))
                    view.loadUrl(String.format("javascript:function WPS_GetToken(){return {token : '%s'} }", config.getToken()));
                hideToolbarItem(view, null);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                hideToolbarItem(view, null);
                super.onPageFinished(view, url);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                hideToolbarItem(view, null);
                super.onLoadResource(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                hideToolbarItem(view, null);
                return super.shouldOverrideUrlLoading(view, request);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @SuppressLint("LongLogTag")
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                Log.d(TAG, "onConsoleMessage " + cm.message() + " -- From line "
                        + cm.lineNumber() + " of "
                        + cm.sourceId());
                // Returning true marks the message as handled, so page console output goes to
                // logcat under TAG and not to the default console logging.
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // view.getUrl() is the page the WebView shows now, so the host check follows the
                // page after redirects, not the first URL.
                if (isEditorPage(view.getUrl(), editorHost))
                    view.loadUrl(String.format("javascript:function WPS_GetToken(){return {token : '%s'} }", config.getToken()));
                hideToolbarItem(view, null);
            }

            // These overloads have no @Override; older WebView versions look them up by name,
            // while newer ones call onShowFileChooser.
            public void openFileChooser(ValueCallback<Uri> valueCallback) {
                openImageChooserActivity();
            }

            public void openFileChooser(ValueCallback valueCallback, String acceptType) {
                openImageChooserActivity();
            }

            public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
                uploadMessage = valueCallback;
                openImageChooserActivity();
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                // The callback is kept until onActivityResult or onResume answers it; returning
                // true tells the WebView this class handles the chooser.
                uploadMessageAboveL = filePathCallback;
                openImageChooserActivity();
                return true;
            }
        });

        webView.loadUrl(url);
    }

    /**
     * 页面是否在编辑页所在的站点，只有这些页面能取得token
     */
    private static boolean isEditorPage(String pageUrl, String editorHost) {
        // TextUtils.equals compares the hosts, so two null hosts also count as equal; a null page
        // URL never matches.
        return pageUrl != null && TextUtils.equals(Uri.parse(pageUrl).getHost(), editorHost);
    }

    /**
     * 注入脚本，隐藏页面工具栏中的一项
     */
    private void hideToolbarItem(WebView view, String url) {
        // File types starting with "p" hide the third toolbar item; all others hide the second.
        // Hiding keeps the item at its index, so the repeated calls hide that one item only.
        // The function is defined in one load and called in the next, so the call always uses the
        // definition just made.
        String js = fileType.startsWith("p") ? "javascript:function hideOther() {" +
                "document.getElementsByClassName('tool-bar-item')[2].style.display = 'none';" +
                "}" : "javascript:function hideOther() {" +
                "document.getElementsByClassName('tool-bar-item')[1].style.display = 'none';" +
                "}";
        view.loadUrl(js);
        view.loadUrl("javascript:hideOther();");
    }

    /**
     * Pending chooser callbacks: the single-Uri one comes from the old openFileChooser path, the
     * array one from onShowFileChooser. Each is answered once and then cleared.
     */
    private ValueCallback<Uri> uploadMessage;
    private ValueCallback<Uri[]> uploadMessageAboveL;
    /**
     * Request code for the image picker; onActivityResult only handles results carrying it.
     */
    private final static int FILE_CHOOSER_RESULT_CODE = 10000;

    @Override
    protected void onResume() {
        super.onResume();

        // When returning from the picker, onActivityResult runs before onResume, so a callback
        // still set here got no result; it is answered with null so the page's file input can open
        // a chooser again.
        if (uploadMessage != null) {
            uploadMessage.onReceiveValue(null);
            uploadMessage = null;
        }

        if (uploadMessageAboveL != null) {
            uploadMessageAboveL.onReceiveValue(null);
            uploadMessageAboveL = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == FILE_CHOOSER_RESULT_CODE) {
            // A picker result that no callback is waiting for is dropped.
            if (null == uploadMessage && null == uploadMessageAboveL) return;
            // Cancelling or a missing intent gives null, which tells the page nothing was picked.
            Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
            // The array callback is answered first when it is set; the single-Uri callback only
            // when it is the one waiting.
            if (uploadMessageAboveL != null) {
                onActivityResultAboveL(requestCode, resultCode, data);
            } else if (uploadMessage != null) {
                uploadMessage.onReceiveValue(result);
                uploadMessage = null;
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void onActivityResultAboveL(int requestCode, int resultCode, Intent intent) {
        if (requestCode != FILE_CHOOSER_RESULT_CODE || uploadMessageAboveL == null)
            return;
        Uri[] results = null;
        // Any result other than RESULT_OK leaves results null.
        if (resultCode == Activity.RESULT_OK) {
            if (intent != null) {
                String dataString = intent.getDataString();
                ClipData clipData = intent.getClipData();
                // With clip data, each item's URI fills one array slot, so picking three images
                // gives an array of three.
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }
                // A data string, when present, replaces any clip list with a one-element array
                // holding that URI.
                if (dataString != null)
                    results = new Uri[]{Uri.parse(dataString)};
            }
        }
        // The callback is cleared after answering, so onResume will not answer it a second time.
        uploadMessageAboveL.onReceiveValue(results);
        uploadMessageAboveL = null;
    }

    /**
     * 下载新建和编辑过的文件资源到本地 第一步请求下载链接  第二步下载文件
     */
    private void downloadCurrentFile() {
        // Exports in two requests: getNewFile returns the name and download URL for fileId, then
        // downloadWps saves the file under a local path built by FileUtil.
        Config config = WpsClient.getAppConfig();
        // Without a file id there is nothing to request, so a tip appears and no loading dialog is
        // shown.
        if (TextUtils.isEmpty(fileId)) {
            showTipDialog("获取文件id异常，保存失败", 2000);
            return;
        }
        showLoadDialog();

        WpsClient.getInstance().wpsService().getNewFile(
                        config.getToken(),
                        fileId,
                        config.getAppid(),
                        config.get_w_env(),
                        config.get_w_platform())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(result -> {
                    // Only the reply's data object goes on; its name and download_url feed the
                    // download step.
                    return result.getData();
                })
                .flatMap(model -> Observable.create((ObservableEmitter<Object> emitter) -> {
                    // The emitter sends the local File once downloadWps reports success and turns
                    // a download failure into onError, which closes the loading dialog with a
                    // failure tip.
                    File file = FileUtil.creteFilePath(model.getName(), model.getDownload_url());
                    OssManager.getInstance().downloadWps(file.getAbsolutePath(), model.getDownload_url(), new OssDownloadListener() {
                        @Override
                        public void success(String path) {
                            FileUtil.scan(path, EditActivity.this);
                            emitter.onNext(file);
                        }

                        @Override
                        public void failure(Exception e) {
                            emitter.onError(new Exception("上传异常" + e.getMessage()));

                        }
                    });
                })).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Object>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(Object file) {
                        // Both tips are shown at once, each closed by its own two-second timer.
                        hideLoadDialog();
                        showTipDialog("导出本地成功", 2000);
                        showTipDialog("路径：文件管理->excel_download", 2000);
                    }

                    @Override
                    public void onError(Throwable e) {
                        showTipDialog("导出本地失败", 2000);
                        Log.d(TAG, "downloadCurrentFile onError:" + e.getMessage());
                        hideLoadDialog();
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    final class InJavaScriptLocalObj {
        @JavascriptInterface
        public void showSource(String html) {
            Log.d(TAG + "HTML", html);
        }
    }

    private void initDialog() {
        // One loading dialog is built here and reused by every show and hide until onDestroy
        // cancels it.
        loadingDialog = new QMUITipDialog.Builder(this)
                .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                .setTipWord("正在加载")
                .create();
    }

    private void destoryDialog() {
        loadingDialog.cancel();
        loadingDialog = null;
    }

    private void showLoadDialog() {
        loadingDialog.show();
    }

    /**
     * Each call builds a new tip dialog and posts its dismissal delayTime milliseconds later, so
     * tips shown together close on separate timers.
     */
    private void showTipDialog(String tip, long delayTime) {
        QMUITipDialog successDialog = new QMUITipDialog.Builder(this)
                .setTipWord(tip)
                .create();
        successDialog.show();
        handler.postDelayed(() -> {
            successDialog.dismiss();
        }, delayTime);
    }

    private void hideLoadDialog() {
        // The null check covers callbacks that arrive after destoryDialog has cleared the field.
        if (loadingDialog != null) loadingDialog.dismiss();
    }

    private void initTopBar() {
        // mode is read at click time, so after editTemplate switches to EDIT_REMOTE_FILE the same
        // button exports.
        mTvRight.setOnClickListener(v -> {
            if (mode == PREVIEW_REMOTE_TEMPLATE) {
                editTemplate();
            } else {
                outPort();
            }
        });
        ivBack.setOnClickListener(v -> {
            onBackPressed();
        });
    }

    /**
     * 生成自己的可编辑模板
     */
    private void editTemplate() {
        // Turns the previewed template, named by the current fileId, into a file the user can
        // edit; on success the new id replaces fileId, the editor reloads with the new URL and the
        // button switches to export.
        disposables.add(RemoteResp.editPublicTemplate(
                fileId,
                fileType,
                new LoadDataListener<WpsCommon>() {
                    @Override
                    public void onSuccess(WpsCommon result) {
                        fileId = result.getId();
                        startWebView(result.getPreview_url());
                        setMode(EDIT_REMOTE_FILE);
                    }

                    @Override
                    public void onError(String msg) {
                        showTipDialog("编辑模板失败", 2000);
                    }

                    @Override
                    public void onStart() {

                    }
                }
        ));
    }

    /**
     * 导出到本地
     */
    private void outPort() {
        // Export is allowed when no business callback is registered; a registered one decides
        // through canImportFile.
        boolean canExport = true;
        if (WpsHelper.getBizCallBack() != null) {
            canExport = WpsHelper.getBizCallBack().canImportFile();
        }
        // 业务方不允许时不能导出
        if (!canExport) {
            return;
        }
        showDownloadTipDialog();
    }

    /**
     * 提示框
     */
    private void showDownloadTipDialog() {
        // The download starts only after the user confirms; cancelling only closes the dialog.
        new QMUIDialog.MessageDialogBuilder(this).setTitle("提示")
                .setMessage("为确保您保存为最新版本，请先点击页面右上角“设置”按钮中的“保存版本”，再进行导出")
                .addAction("取消", (dialog, index) -> dialog.dismiss())
                .addAction("确定", (dialog, index) -> {
                    dialog.dismiss();
                    downloadCurrentFile();
                }).show();
    }

    /**
     * 打开文件选择器
     */
    private void openImageChooserActivity() {
        // The picker offers images only, wrapped in a system chooser, and its result comes back
        // with FILE_CHOOSER_RESULT_CODE.
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        startActivityForResult(Intent.createChooser(i, "Image Chooser"), FILE_CHOOSER_RESULT_CODE);
    }


}
