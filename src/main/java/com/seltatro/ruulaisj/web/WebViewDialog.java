/*
 * Shows a full-screen dialog holding a WebView that loads the page given to setUrl and lets that
 * page talk to the app through a script object named ruulaiweb. Callers set the url, and
 * optionally a callback id, on the shared instance before showing it, because the page loads only
 * in onActivityCreated. onCreateView inflates the layout and scales the banner, buttons and title
 * by screen height, and the WebViewClient keeps the title and close button in step with
 * navigation. Pages send JSON messages whose action field picks a branch in postMessage, which may
 * dismiss the dialog, notify native code or run script back in the page.
 */
package com.seltatro.ruulaisj.web;

import android.app.Activity;
import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seltatro.common.log.Logger;
import com.seltatro.ruulaisj.R;
import com.seltatro.ruulaisj.RuulaiSjApi;
import com.seltatro.ruulaisj.share.ShareDialogFragment;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.NativeCalls;
import org.json.JSONObject;

/**
 * 显示网页的Dialog
 *
 */
public class WebViewDialog extends DialogFragment {
    public final static String LOG_TAG = WebViewDialog.class.getSimpleName();

    /**
     * Lazy holder: the nested class, and with it the single dialog, is created on the first
     * getInstance call.
     */
    static class WebViewDialogHolder {
        static WebViewDialog INSTANCE = new WebViewDialog();
    }

    /**
     * Every caller gets the same fragment, so the url, callback id and share text carry over
     * between showings unless they are set again.
     */
    public static WebViewDialog getInstance() {
        return WebViewDialogHolder.INSTANCE;
    }

    private String url;
    private WebView webView;
    private RelativeLayout bannerLayout;
    private ImageButton backButton;//后退按钮
    private ImageButton closeButton;//关闭按钮
    private ImageButton shareButton;
    /**
     * Text handed to the share dialog; set by a page's share message and kept until the next one.
     */
    private String shareMessage;
    private TextView titleView;//网页标题
    /**
     * Names the native caller to notify when the page reports done; cleared after use so it is
     * answered at most once.
     */
    private String callbackId;//js回调ID

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NO_TITLE, R.style.app_style); // 将样式添加到Dialog中
        // Not cancelable, so the back key does not close it; only the buttons or page actions
        // dismiss it.
        setCancelable(false);
    }

    // 创建一个视图
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onCreateView");
        View view = inflater.inflate(R.layout.webview, container, false);
        bannerLayout = view.findViewById(R.id.bannerBg);
        webView = view.findViewById(R.id.webView);
        backButton = view.findViewById(R.id.backButton);
        closeButton = view.findViewById(R.id.closeButton);
        shareButton = view.findViewById(R.id.shareButton);
        titleView = view.findViewById(R.id.titleView);

        // 按屏幕高度缩放
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int dw = dm.widthPixels;
        // Scale factor against a 640-pixel-tall design. On a 1280-pixel-tall screen the density is
        // 2.0, so the banner becomes 152 px tall and the web view starts 140 px down, under the
        // banner's last 12 px.
        float density = dm.heightPixels / 640.0F;

        // 总是指定高度
        RelativeLayout.LayoutParams bannerBgParams = (RelativeLayout.LayoutParams) bannerLayout.getLayoutParams();
        bannerBgParams.height = (int) (76.0F * density);
        bannerLayout.setLayoutParams(bannerBgParams);

        RelativeLayout.LayoutParams webViewParams = (RelativeLayout.LayoutParams) webView.getLayoutParams();
        webViewParams.topMargin = (int) (70.0F * density);
        webView.setLayoutParams(webViewParams);

        RelativeLayout.LayoutParams backButtonParams = (RelativeLayout.LayoutParams) backButton.getLayoutParams();
        backButtonParams.width = (int) (120.0F * density); // 120 x 60
        backButtonParams.height = (int) (60.0F * density);
        backButtonParams.topMargin = (int) (5.0F * density);
        backButton.setLayoutParams(backButtonParams);
        // 后退按钮事件
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Walks back through the page history first and closes the dialog only when there
                // is nothing left to go back to.
                if (webView.canGoBack())
                    webView.goBack();
                else
                    dismiss();
            }
        });

        // 强关组件
        RelativeLayout.LayoutParams closeButtonParams = (RelativeLayout.LayoutParams) closeButton.getLayoutParams();
        closeButtonParams.width = (int) (120.0F * density);
        closeButtonParams.height = (int) (60.0F * density);
        closeButtonParams.topMargin = (int) (5.0F * density);
        // Offset by 120 scaled units, the same as the back button's width.
        closeButtonParams.leftMargin = (int) (120.0F * density);
        closeButton.setLayoutParams(closeButtonParams);
        // 关闭事件
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss(); // 关闭该Dialog
            }
        });
        // 默认隐藏
        closeButton.setVisibility(View.INVISIBLE);

        // 分享按钮
        RelativeLayout.LayoutParams shareButtonParams = (RelativeLayout.LayoutParams) shareButton.getLayoutParams();
        shareButtonParams.width = (int) (120.0F * density);
        shareButtonParams.height = (int) (60.0F * density);
        shareButtonParams.topMargin = (int) (5.0F * density);
        shareButton.setLayoutParams(shareButtonParams);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the share dialog with the latest share text only if it is not already
                // attached, so repeated taps do not add it twice. It is shown through the
                // activity's fragment manager.
                if (!ShareDialogFragment.getInstance().isAdded()) {
                    ShareDialogFragment.getInstance().setShareContent(shareMessage);
                    ShareDialogFragment.getInstance().show(((Activity) AppActivity.getContext()).getFragmentManager(),
                            ShareDialogFragment.TAG);
                }
            }
        });
        // Hidden until a page sends a share action.
        shareButton.setVisibility(View.GONE);

        RelativeLayout.LayoutParams titleViewParams = (RelativeLayout.LayoutParams) titleView.getLayoutParams();
        // Leaves 240 scaled units on each side for the buttons. At density 2.0 on a
        // 1080-pixel-wide screen the title is 1080 - 960 = 120 px wide.
        titleViewParams.width = (int) (dw - (240.0F * density) * 2.0F);
        titleViewParams.height = (int) (60.0F * density);
        titleViewParams.topMargin = (int) (5.0F * density);
        titleView.setLayoutParams(titleViewParams);

        webView.getSettings().setJavaScriptEnabled(true);
        // Exposes RuulaiJavascript to page script as window.ruulaiweb; its postMessage drives the
        // actions handled below.
        webView.addJavascriptInterface(new RuulaiJavascript(), "ruulaiweb");
        webView.setWebViewClient(pageClient);

        return view;
    }

    // Dialog窗口设置
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        Log.d(LOG_TAG, "onActivityCreated");

        super.onActivityCreated(savedInstanceState);
        Window window = getDialog().getWindow();
        // 设置窗口背景色为透明
        window.setBackgroundDrawableResource(android.R.color.transparent);

        // 设置窗口尺寸为全屏
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;

        // 显示网页
        if (url != null) {
            // Loading waits until here so that a url set before showing is used; with no url the
            // web view stays empty.
            webView.loadUrl(url);
        }
    }

    // 设置显示的网址
    public void setUrl(String url) {
        this.url = url;
    }

    public void setCallbackId(String id) {
        this.callbackId = id;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The web view pauses and resumes with the fragment, so page timers and media follow the
        // dialog's lifecycle.
        webView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        webView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the web view's resources; it must not be used after this.
        webView.destroy();
    }

    // 网页状态回调处理
    private WebViewClient pageClient = new WebViewClient() {

        // Runs on every history change, including going back, so the close button shows only while
        // there is history to go back through.
        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            // 网页状态发生变化，更新关闭按钮的状态
            closeButton.setVisibility(webView.canGoBack() ? View.VISIBLE : View.INVISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // 当网页加载完毕后获取标题，并显示到标题上
            if (webView.getTitle() != null) {
                titleView.setText(webView.getTitle());
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // 重新设置标题
            titleView.setText("装载中...");
            // 更新关闭按钮的状态
            closeButton.setVisibility(webView.canGoBack() ? View.VISIBLE : View.INVISIBLE);
        }
    };

    // javascript接口
    class RuulaiJavascript {
        /**
         * Page script calls this with a JSON string. The action field selects the branch, and any
         * parse or handling error is only logged. Work that touches the web view is posted to it
         * because this method runs on a thread owned by the WebView, not on the UI thread.
         */
        @JavascriptInterface
        public void postMessage(String msg) {
            try {
                final JSONObject jsonObject = new JSONObject(msg);
                String action = jsonObject.optString("action");
                if ("init".equals(action)) {
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            // Answers the page's init by turning off its debug flag.
                            // evaluateJavascript needs KITKAT (API 19); older versions run the
                            // script as a javascript: URL.
                            final String script = "ruulai.debug = false";
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                webView.evaluateJavascript(script, null);
                            } else {
                                webView.loadUrl("javascript:" + script + ";");
                            }
                        }
                    });
                } else if ("close".equals(action)) {
                    dismiss();
                } else if ("done".equals(action)) {
                    Logger.log("ruulai done " + callbackId);
                    // Notifies the native caller once, then drops the id, so a repeated done only
                    // closes the dialog.
                    if (callbackId != null) {
                        NativeCalls.acallback(callbackId, "{'result':'done'}");
                    }
                    callbackId = null;
                    dismiss();
                } else if ("profile".equals(action)) {
                    JSONObject resp = new JSONObject();
                    resp.put("user", RuulaiSjApi.getOrCreateUuid(AppActivity.getContext()));
                    resp.put("session", RuulaiSjApi.getSession());

                    // The response goes in as a JSON object literal argument, shaped like
                    // ruulaiwebc.profile({"user":…,"session":…}).
                    final String script = String.format("ruulaiwebc.profile(%s)", resp.toString());
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            // Only a page of the API's own origin (scheme, host and port) gets the
                            // user and session; the answer runs in the page, not in its frames.
                            Uri page = Uri.parse(String.valueOf(webView.getUrl()));
                            Uri api = Uri.parse(RuulaiSjApi.getBaseUrl());
                            // When the web view has no url, String.valueOf yields "null", which
                            // parses with no scheme, so the scheme test fails and nothing is sent.
                            // Ports compare as -1 when neither url names one.
                            if (!api.getScheme().equals(page.getScheme()) || !api.getHost().equalsIgnoreCase(String.valueOf(page.getHost()))
                                    || api.getPort() != page.getPort()) {
                                return;
                            }
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                webView.evaluateJavascript(script, null);
                            } else {
                                webView.loadUrl("javascript:" + script + ";");
                            }
                        }
                    });
                } else if ("toast".equals(action)) {
                    // Shows the page's text as a toast through the AppActivity that
                    // AppActivity.getContext returns.
                    String message = jsonObject.optString("message");
                    ((AppActivity) AppActivity.getContext()).showToast(message);
                } else if ("log".equals(action)) {
                    Logger.log(jsonObject.optString("message"));
                } else if ("run".equals(action)) {
                    // For the message a"b the script becomes ruulaisj.run("a\"b"), so the text
                    // reaches run as one string argument; the dialog then closes.
                    String message = jsonObject.optString("message");

                    // 以字符串字面量传入，防止脚本注入
                    NativeCalls.jniRunJsScript(String.format("ruulaisj.run(%s)", JSONObject.quote(message)));
                    dismiss();
                } else if ("share".equals(action)) {
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            // Reached through getInstance, which is this same shared dialog.
                            getInstance().shareButton.setVisibility(View.VISIBLE);
                        }
                    });
                    // Kept for the share button's click handler, which passes it to the share
                    // dialog.
                    shareMessage = jsonObject.optString("message");
                } else if ("shareoff".equals(action)) {
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            // Hides the button again; the stored share text stays unchanged.
                            getInstance().shareButton.setVisibility(View.INVISIBLE);
                        }
                    });
                } else if ("accountreload".equals(action)) {
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            // Lets the page trigger an account reload in the script run by
                            // NativeCalls, not in this web view.
                            NativeCalls.jniRunJsScript("ruulaisj.account.reload()");
                        }
                    });
                }
            } catch (Exception ex) {
                Logger.logException(ex);
            }
        }
    }
}
