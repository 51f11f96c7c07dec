/*
 * Passes a URL to the floating WebView service through a file with a fixed name in the app's
 * private files directory. savePendingUrl overwrites any earlier value, and the service calls
 * consumePendingUrl on each start. That read deletes the file, so the URL is delivered once, and
 * another read returns null until a new URL is saved.
 */
package com.lx.go.webui;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * WebUI 启动输入参数存储
 *
 * 说明：
 * 把待启动的 URL 写入应用私有目录下的文件，服务侧读取后删除。
 */
public final class WebUiLaunchStore {
    private static final String FILE_NAME = "webui_pending_url.txt";

    private WebUiLaunchStore() {}

    /**
     * 保存待启动的 WebUI URL
     */
    public static void savePendingUrl(Context context, String url) {
        if (context == null || url == null) {
            return;
        }
        File file = file(context);
        // Because append is false, a new URL replaces any pending one, and write failures are
        // ignored.
        try (FileWriter writer = new FileWriter(file, false)) {
            writer.write(url);
            writer.flush();
        } catch (IOException ignored) {
        }
    }

    /**
     * 读取并清空待启动 URL
     */
    public static String consumePendingUrl(Context context) {
        File file = file(context);
        if (!file.exists() || !file.isFile()) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        // Unlike savePendingUrl, this method does not check context for null.
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                sb.append(line);
            }
        } catch (IOException e) {
            return null;
        } finally {
            if (file.exists()) {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }
        }

        // Lines are joined with newlines and the result is trimmed. An empty or blank file yields
        // null, just like a missing file.
        String url = sb.toString().trim();
        return url.isEmpty() ? null : url;
    }

    /**
     * 清空待启动 URL
     */
    public static void clearPendingUrl(Context context) {
        File file = file(context);
        if (file.exists()) {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        }
    }

    private static File file(Context context) {
        return new File(context.getFilesDir(), FILE_NAME);
    }
}
