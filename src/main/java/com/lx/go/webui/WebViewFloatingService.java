/*
 * Runs a floating overlay window holding a WebView that shows the URL passed through
 * WebUiLaunchStore. Each start command consumes that URL and, when there is one, rebuilds the
 * overlay. It tears down any existing WebView and window, adds the inflated layout hidden, and
 * loads the page with a JavaScript bridge that can resize the window. When the first page
 * finishes, injected script replaces alert with an in-page dialog and picks a size from meta tags
 * or from the largest element, and the window is then shown. onDestroy releases the WebView and
 * removes the window.
 */
package com.lx.go.webui;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lx.go.R;

public class WebViewFloatingService extends Service {
    private static final String TAG = "WebViewFloatingService";
    private WindowManager windowManager;
    private View homePageView;
    private WebView webView;
    private WindowManager.LayoutParams params;
    /**
     * This main-thread handler shows the overlay from the callback of the sizing script.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private boolean isAutoSize = true; //自动检测网页宽高，自动调整WebView

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 从本地存储读取待启动的 URL
        String url = WebUiLaunchStore.consumePendingUrl(this);
        if (url != null) {
            showWebView(url);
        } else {
            Log.e(TAG, "Pending URL is null, stopping service");
            stopSelf();
        }
        // Not sticky: after killing the service, the system does not recreate it unless new start
        // requests are pending.
        return START_NOT_STICKY;
    }

    private void showWebView(String pageUrl) {
        try {
            // A repeat start replaces the current page. The old WebView is stopped and destroyed
            // before its window is removed, so this service keeps only one overlay at a time.
            if(homePageView!=null && webView!=null){
                try{
                    webView.stopLoading();
                    webView.removeAllViews();
                    webView.destroy();
                }catch (Exception ignored){}
                webView=null;
            }
            if(homePageView!=null){
                try{
                    windowManager.removeView(homePageView);
                }catch (Exception ignored){}
                homePageView=null;
            }
            LayoutInflater inflater = LayoutInflater.from(this);
            homePageView = inflater.inflate(R.layout.home_page, null);

            // 初始化悬浮窗参数，宽高先暂时设置成屏幕宽高-30dp
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // Until the page script resizes it, the window is the screen size minus 30 dp on each
            // axis: 1080x2400 px at density 3 gives 990x2310. TYPE_APPLICATION_OVERLAY is required
            // from Android O onward and TYPE_PHONE is used before that. FLAG_NOT_TOUCH_MODAL
            // passes touches outside the window to whatever lies below it, and
            // FLAG_LAYOUT_NO_LIMITS lets the window extend past the screen.
            params = new WindowManager.LayoutParams(
                    metrics.widthPixels - dptopx(30),
                    metrics.heightPixels - dptopx(30),
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY :
                            WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSLUCENT
            );
            params.gravity = Gravity.CENTER;
            // The window is added hidden and becomes visible only in the callback of the sizing
            // script, so the interim size is never shown. If no page finish is reported, the
            // window stays hidden.
            homePageView.setVisibility(View.GONE);
            windowManager.addView(homePageView, params);

            webView = homePageView.findViewById(R.id.webView);
            webView.setVerticalScrollBarEnabled(false);
            webView.setHorizontalScrollBarEnabled(false);
            WebSettings settings = webView.getSettings();
            // JavaScript must be enabled for the bridge and for both injected scripts. Wide
            // viewport together with overview mode fits the page layout to the window width.
            settings.setJavaScriptEnabled(true);
            settings.setUseWideViewPort(true);
            settings.setLoadWithOverviewMode(true);

            settings.setDomStorageEnabled(true);
            settings.setDatabaseEnabled(true);
            settings.setCacheMode(WebSettings.LOAD_DEFAULT);
            settings.setAllowFileAccess(true);
            settings.setAllowContentAccess(true);

            // The bridge receives the same params object passed to addView, so its resize calls
            // change this window. The injected sizing script calls it by the name AndroidBridge.
            webView.addJavascriptInterface(new WebAppInterface(this, windowManager, homePageView, params), "AndroidBridge");
            // This flag is reset for each URL shown, so sizing runs once per showWebView call.
            isAutoSize=true;
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // This runs on every finished page. The script's own check on the overlay id
                    // stops a second dialog from being added to the same document.
                    injectCustomAlert(view); // 注入自定义弹窗
                    // Clearing the flag first means only the first finished page sizes and reveals
                    // the window, and later navigations keep that size.
                    if(isAutoSize){
                        isAutoSize=false;
                        injectCustomAutoSize(view); // 网页重写，判断宽高
                    }
                }
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    Log.e(TAG, "onReceivedError: code=" + errorCode + ", desc=" + description + ", url=" + failingUrl);
                }
            });
            webView.loadUrl(pageUrl);

        } catch (Exception e) {
            Log.e(TAG, "Error in showWebView: " + e.getMessage(), e);
        }
    }

    /**
     * 注入自动调整宽高的JS逻辑（优先 meta，失败则自动检测）
     */
    private void injectCustomAutoSize(WebView webView) {
        // The meta tags webview-width and webview-height are used only when both are present.
        // Every value is treated as dp, including one ending in px, and a percent is taken of
        // screen.width or screen.height: a width of 80% on a 400-wide screen gives 320 dp. Without
        // both tags, the script picks the element with the largest area that is wider than 100,
        // taller than 50 and shorter than 90% of the viewport height, falls back to body if none
        // qualifies, and sends that element's size rounded up.
        String js = "(function() {" +
                "  try {" +
                "    function parseDimension(str, base) {" +
                "      if (!str) return {value: 0, unit: 'px'};" +
                "      str = str.trim();" +
                "      if (str.endsWith('%')) return { value: parseFloat(str) / 100 * base, unit: 'dp' };" +
                "      if (str.endsWith('dp')) return { value: parseFloat(str), unit: 'dp' };" +
                "      if (str.endsWith('px')) return { value: parseFloat(str), unit: 'dp' };" +
                "      return { value: parseFloat(str), unit: 'dp' };" +
                "    }" +
                // 自动判断主内容rect
                "    function findMainRect() {" +
                "      let elements = document.querySelectorAll('body *');" +
                "      let largest = 0, target = null;" +
                "      for (let i = 0; i < elements.length; i++) {" +
                "        let el = elements[i];" +
                "        let r = el.getBoundingClientRect();" +
                // 跳过高度达到可视区域高度90%的元素
                "        if (r.height >= window.innerHeight * 0.9) continue;" +
                "        let area = r.width * r.height;" +
                "        if (area > largest && r.width > 100 && r.height > 50) {" +
                "          largest = area; target = el;" +
                "        }" +
                "      }" +
                "      return (target || document.body).getBoundingClientRect();" +
                "    }" +
                "    var widthMeta = document.querySelector('meta[name=\"webview-width\"]');" +
                "    var heightMeta = document.querySelector('meta[name=\"webview-height\"]');" +
                "    var widthStr = widthMeta ? widthMeta.content : null;" +
                "    var heightStr = heightMeta ? heightMeta.content : null;" +
                "    if (widthStr && heightStr) {" +
                "      var w = parseDimension(widthStr, screen.width);" +
                "      var h = parseDimension(heightStr, screen.height);" +
                "      if (AndroidBridge.setWebViewSizeDp) AndroidBridge.setWebViewSizeDp(Math.round(w.value), Math.round(h.value));" +
                "    } else {" +
                "      var r = findMainRect();" +
                "      var w = Math.ceil(r.width);" +
                "      var h = Math.ceil(r.height);" +
                "      if (AndroidBridge.setWebViewSizeDp) AndroidBridge.setWebViewSizeDp(w, h);" +
                "    }" +
                "  } catch(e) {}" +
                "  return 'done';" +
                "})();";
        // The callback runs however the script ends, because its errors are caught and it always
        // returns 'done'. The window is therefore shown even when no size was sent.
        webView.evaluateJavascript(js, value -> handler.post(() -> homePageView.setVisibility(View.VISIBLE)));
    }

    /**
     * 注入自定义弹窗样式和逻辑
     */
    private void injectCustomAlert(WebView webView) {
        // Adds a styled dialog and points window.alert at customAlert, which sets the message text
        // and adds the show class; the confirm button removes that class. The early return on the
        // overlay id keeps repeated injections into one document from stacking up.
        String js = "(function() {" +
                "if (document.getElementById('__custom_alert_overlay')) return;" +
                "var style = document.createElement('style');" +
                "style.textContent = `.overlay{position:fixed;top:0;left:0;width:100%;height:100%;background-color:rgba(0,0,0,0.5);display:none;justify-content:center;align-items:center;opacity:0;transition:opacity 0.3s ease-in-out;z-index:9999}.custom-alert{background-color:white;padding:15px;border-radius:6px;box-shadow:0 3px 5px rgba(0,0,0,0.1);max-width:250px;width:90%;transform:scale(0.8);transition:transform 0.3s ease-in-out;}.alert-title{font-size:16px;font-weight:bold;margin-bottom:8px;}.alert-message{font-size:12px;margin-bottom:15px;}.button-container{display:flex;justify-content:flex-end;}.alert-button{background-color:#007aff;color:white;padding:6px 12px;border:none;border-radius:3px;cursor:pointer;font-size:12px;margin-left:8px;transition:background-color 0.3s ease-in-out;}.alert-button:hover{background-color:#0056b3;}.overlay.show{display:flex;opacity:1;}.overlay.show .custom-alert{transform:scale(1);}`;" +
                "document.head.appendChild(style);" +
                "var overlay = document.createElement('div');" +
                "overlay.className = 'overlay';" +
                "overlay.id = '__custom_alert_overlay';" +
                "overlay.innerHTML = `<div class='custom-alert'>" +
                "  <div class='alert-title'>提示</div>" +
                "  <div class='alert-message' id='__alert_msg'>这是一个自定义弹窗消息。</div>" +
                "  <div class='button-container'><button class='alert-button' onclick='document.getElementById(\"__custom_alert_overlay\").classList.remove(\"show\")'>确认</button></div>" +
                "</div>`;" +
                "document.body.appendChild(overlay);" +
                "window.customAlert = function(msg) {" +
                "  document.getElementById('__alert_msg').textContent = msg;" +
                "  document.getElementById('__custom_alert_overlay').classList.add('show');" +
                "};" +
                "window.alert = customAlert;" +
                "})();";
        webView.evaluateJavascript(js, null);
    }

    /**
     * The result is rounded to the nearest pixel: 30 dp at density 2.75 is 82.5, which becomes 83.
     */
    private int dptopx(int dp){
        float density = this.getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Teardown follows the same order as in showWebView: the WebView is destroyed before its
        // window is removed, and each step ignores its own failure.
        if(webView!=null){
            try{
                webView.stopLoading();
                webView.removeAllViews();
                webView.destroy();
            }catch (Exception ignored){}
        }
        if(homePageView!=null){
            try{
                windowManager.removeView(homePageView);
            }catch (Exception ignored){}
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound and is driven only by start commands.
        return null;
    }
}
