/*
 * Lets script in the floating WebView resize the overlay window that hosts it. Each of the three
 * methods takes a size in dp, in pixels or as a percent of the screen, and ignores the call if
 * either value is zero or negative. It then posts the work to the main thread, which turns the
 * size into pixels, caps each side at the screen's pixel size and applies the layout params with
 * updateViewLayout. The params object is the one the window was added with, so each call changes
 * it in place.
 */
package com.lx.go.webui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;

public class WebAppInterface {
    private final Context context;
    private final WindowManager windowManager;
    private final View view;
    private final WindowManager.LayoutParams params;

    public WebAppInterface(Context context, WindowManager windowManager, View view, WindowManager.LayoutParams params) {
        this.context = context;
        this.windowManager = windowManager;
        this.view = view;
        this.params = params;
    }

    @JavascriptInterface
    public void setWebViewSizeDp(int widthDp, int heightDp) {
        if (widthDp > 0 && heightDp > 0) {
            // JavaScript bridge methods run on a WebView background thread, so the window update
            // is posted to the main looper. Any exception there is swallowed, including the one
            // updateViewLayout throws when the view is no longer attached.
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                    // Example: 200 dp at density 2.75 gives 550 px. A result larger than the
                    // screen is cut down to the screen's width or height on the next lines.
                    params.width = Math.round(widthDp * metrics.density);
                    params.height = Math.round(heightDp * metrics.density);
                    if (params.width > metrics.widthPixels) params.width = metrics.widthPixels;
                    if (params.height > metrics.heightPixels) params.height = metrics.heightPixels;
                    windowManager.updateViewLayout(view, params);
                } catch (Exception ignored) {}
            });
        }
    }

    @JavascriptInterface
    public void setWebViewSizePx(int widthPx, int heightPx) {
        if (widthPx > 0 && heightPx > 0) {
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                    // The pixel values are used as given, and only the screen cap below limits
                    // them.
                    params.width = widthPx;
                    params.height = heightPx;
                    if (params.width > metrics.widthPixels) params.width = metrics.widthPixels;
                    if (params.height > metrics.heightPixels) params.height = metrics.heightPixels;
                    windowManager.updateViewLayout(view, params);
                } catch (Exception ignored) {}
            });
        }
    }

    /**
     * 通过百分比设置
     * @param widthPercent 百分比的宽度
     * @param heightPercent 百分比的高度
     */
    @JavascriptInterface
    public void setWebViewSizePercent(int widthPercent, int heightPercent) {
        if (widthPercent > 0 && heightPercent > 0) {
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                    int screenWidth = metrics.widthPixels;
                    int screenHeight = metrics.heightPixels;

                    // Example: 50 percent of a 1080 px wide screen gives 540. A value of 150
                    // percent gives 1620, which the cap below brings down to 1080.
                    int targetWidth = (int)(screenWidth * (widthPercent / 100f));
                    int targetHeight = (int)(screenHeight * (heightPercent / 100f));

                    // 进一步限制不能超过屏幕尺寸
                    params.width = targetWidth;
                    params.height = targetHeight;
                    if (params.width > metrics.widthPixels) params.width = metrics.widthPixels;
                    if (params.height > metrics.heightPixels) params.height = metrics.heightPixels;

                    windowManager.updateViewLayout(view, params);
                } catch (Exception ignored) {}
            });
        }
    }
}
