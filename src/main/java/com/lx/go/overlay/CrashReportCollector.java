/*
 * Gathers a crash snapshot and writes it to a local file as indented JSON. `collect` fills a
 * `CrashReport` from four sources: the given stderr, `Build` and package info, `/proc/meminfo`
 * read directly, and a tombstone plus a logcat tail fetched through `Shell.exec`. Every source
 * that fails leaves its field as an empty string instead of aborting the report. `saveLocal` then
 * names the file from today's date and the next sequence number found by `scanMaxSeq`, writes it
 * with `writeViaJava`, and checks the result on disk. `toDisplaySummary` turns the same report
 * into short UI text.
 */
package com.lx.go.overlay;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.lx.go.infra.shell.Shell;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 崩溃报告聚合器。
 *
 * <p>聚合现场信息:stderr 原文 + 时间 + APK 版本 + 设备型号 + Android 版本 + ABI + PID +
 * /proc/meminfo + 最新 tombstone + logcat -E 尾 100 行。组装为结构化 JSON,落到本地文件。
 *
 * <p>tombstone 与 logcat 走 {@link Shell#exec}。
 */
public final class CrashReportCollector {

    /** 本地报告目录:每条报告落 1 个 JSON 文件。 */
    private static final String LOG_DIR = "/storage/emulated/0/logs";
    /**
     * `scanMaxSeq` only considers names shaped as crash-, a four-two-two digit date, a dash, one
     * or more digits, then .json, so other files in the directory never affect numbering.
     */
    private static final String LOCAL_FILE_PREFIX = "crash-";
    private static final String LOCAL_FILE_SUFFIX = ".json";
    private static final Pattern LOCAL_FILE_PATTERN = Pattern.compile("^crash-\\d{4}-\\d{2}-\\d{2}-\\d+\\.json$");

    /**
     * The logcat limit goes to `-t` and the tombstone limit goes to `head -n`, so each shell
     * output is bounded before `truncate` applies `MAX_OUTPUT`.
     */
    private static final int LOGCAT_TAIL_LINES = 100;
    private static final int TOMBSTONE_HEAD_LINES = 80;
    /** 单字段截断上限。 */
    private static final int MAX_OUTPUT = 20_000;

    /** 展示用时间格式 yyyy-MM-dd HH:mm:ss。 */
    private static final SimpleDateFormat DISPLAY_TIME = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    /** 文件名日期部分 (yyyy-MM-dd)。 */
    private static final SimpleDateFormat FILE_DATE = new SimpleDateFormat(
            "yyyy-MM-dd", Locale.US);

    private CrashReportCollector() {}

    /**
     * 采集一份完整的崩溃报告快照。
     *
     * @param stderr  stderr 原文,可能为空
     * @param context 用于读 PackageInfo,可为 null
     */
    public static CrashReport collect(String stderr, Context context) {
        // Local, cheap fields are filled first and the shell-backed ones last; after this method
        // every field holds a non-null string.
        CrashReport report = new CrashReport();
        // Null becomes empty; otherwise surrounding whitespace and newlines are trimmed.
        report.stderr = stderr == null ? "" : stderr.trim();
        report.time = DISPLAY_TIME.format(new Date());
        report.apkVersion = readApkVersion(context);
        report.deviceModel = Build.MODEL == null ? "" : Build.MODEL;
        report.androidVersion = Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE;
        report.abi = readPrimaryAbi();
        // This is the pid of the process running `collect` itself.
        report.scriptPid = String.valueOf(android.os.Process.myPid());
        // shell 通道不可用时对应字段为空字符串(见 runShell)
        report.meminfo = truncate(readFileHead("/proc/meminfo", 20), MAX_OUTPUT);
        // An empty string here means either no tombstone was listed or the shell could not reach
        // `/data/tombstones`.
        report.tombstone = truncate(readLatestTombstone(), MAX_OUTPUT);
        // `-d` dumps the buffer and exits, so the command returns instead of streaming; `*:E`
        // keeps only error priority and above, and `2>/dev/null` keeps shell errors out of the
        // field.
        report.logcatTail = truncate(runShell(
                "logcat -d -t " + LOGCAT_TAIL_LINES + " *:E 2>/dev/null"), MAX_OUTPUT);
        return report;
    }

    /**
     * 落本地文件。返回落盘路径;空字符串代表失败。
     *
     * <p>文件名 {@code crash-<date>-<seq>.json},seq 取今日已存在最大值 + 1。
     */
    public static String saveLocal(CrashReport report) {
        // A null report gives the same "" as any write failure.
        if (report == null) return "";
        try {
            // The result of `mkdirs` is ignored; if the directory cannot exist, the write below
            // fails and "" is returned.
            new File(LOG_DIR).mkdirs();
            // 按日期 + 当日 seq+1 拼绝对路径
            String date = FILE_DATE.format(new Date());
            // For example, if today's files are `-1` and `-3`, `scanMaxSeq` returns 3 and this
            // file gets sequence 4.
            String path = LOG_DIR + "/" + LOCAL_FILE_PREFIX
                    + date + "-" + (scanMaxSeq(date) + 1)
                    + LOCAL_FILE_SUFFIX;
            // `toString(2)` pretty-prints with two-space indentation.
            String javaWritten = writeViaJava(path, report.toJson().toString(2));
            if (!javaWritten.isEmpty()) {
                // 文件确实存在且有内容才算成功
                File written = new File(path);
                // Success requires a real, non-empty file, not just a path returned by
                // `writeViaJava`.
                if (written.isFile() && written.length() > 0) return path;
            }
        } catch (Exception ignored) {
            // 落盘失败静默返回 ""
        }
        return "";
    }

    /**
     * Java IO 把 content 写到 path。成功返回 path,失败返回 ""。
     */
    private static String writeViaJava(String path, String content) {
        try {
            File f = new File(path);
            File parent = f.getParentFile();
            // Creating the parent here keeps this method usable with any path, not only paths
            // under `LOG_DIR`.
            if (parent != null && !parent.exists()) parent.mkdirs();
            // `FileOutputStream` replaces any existing content at `path`; try-with-resources
            // closes the writer, which flushes it before the method returns `path`.
            try (FileOutputStream fos = new FileOutputStream(f);
                 Writer w = new OutputStreamWriter(fos, StandardCharsets.UTF_8)) {
                w.write(content);
            }
            return path;
        } catch (Exception ignored) {
            return "";
        }
    }

    /** 今日已存在最大 seq,无则 0。 */
    private static int scanMaxSeq(String date) {
        // `list()` is null when the directory is missing or unreadable, so the result is 0 and the
        // day's first file gets sequence 1.
        String[] names = new File(LOG_DIR).list();
        String listing = names == null ? null : String.join("\n", names);
        if (listing == null || listing.trim().isEmpty()) return 0;
        int maxSeq = 0;
        String prefix = LOCAL_FILE_PREFIX + date + "-";
        for (String name : listing.split("\n")) {
            name = name == null ? "" : name.trim();
            if (name.isEmpty() || !LOCAL_FILE_PATTERN.matcher(name).matches()) continue;
            if (!name.startsWith(prefix)) continue;
            // For a name like `crash-<date>-12.json`, removing the prefix and `.json` leaves "12".
            String seqPart = name.substring(prefix.length(), name.length() - LOCAL_FILE_SUFFIX.length());
            try {
                // A digit run too large for int throws `NumberFormatException`, and that file is
                // skipped.
                int seq = Integer.parseInt(seqPart);
                if (seq > maxSeq) maxSeq = seq;
            } catch (NumberFormatException ignored) {
                // 忽略残损文件名
            }
        }
        return maxSeq;
    }

    /**
     * 取最新 tombstone 的头部若干行。失败返空串。
     */
    private static String readLatestTombstone() {
        // `ls -t` lists newest first and `head -1` keeps only that single path.
        String path = runShell("ls -t /data/tombstones/tombstone_* 2>/dev/null | head -1");
        if (path == null || path.trim().isEmpty()) return "";
        // The path is single-quoted so spaces or quotes in it stay one argument.
        String head = runShell("head -n " + TOMBSTONE_HEAD_LINES + " " + singleQuote(path.trim())
                + " 2>/dev/null");
        return head == null ? "" : head;
    }

    /**
     * Returns "" when the context is null, the package is not found, or `versionName` is null.
     */
    private static String readApkVersion(Context context) {
        if (context == null) return "";
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pi.versionName == null ? "" : pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** Build.SUPPORTED_ABIS 首选项。 */
    private static String readPrimaryAbi() {
        // The first entry of `SUPPORTED_ABIS` is the device's most preferred ABI.
        String[] abis = Build.SUPPORTED_ABIS;
        if (abis == null || abis.length == 0) return "";
        return abis[0] == null ? "" : abis[0];
    }

    /**
     * Returns at most `lines` lines joined by '\n' with no trailing newline; an `IOException`
     * drops any partial text and returns "".
     */
    private static String readFileHead(String path, int lines) {
        // 直接读文件,不走 shell
        StringBuilder sb = new StringBuilder();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                new FileInputStream(path)))) {
            String line;
            int count = 0;
            // `readLine` runs before the count check, so when the limit is hit one extra line is
            // read but never appended.
            while ((line = r.readLine()) != null && count < lines) {
                if (sb.length() > 0) sb.append('\n');
                sb.append(line);
                count++;
            }
        } catch (IOException e) {
            return "";
        }
        return sb.toString();
    }

    /**
     * A null result from `Shell.exec` and any thrown exception both become "", so one failing
     * command only blanks its own field.
     */
    private static String runShell(String command) {
        try {
            String out = Shell.exec(command);
            return out == null ? "" : out;
        } catch (Exception ignored) {
            // 命令失败时留空,不影响其余采集字段
            return "";
        }
    }

    /**
     * Example: with max 20000 and a 20005-char text, the first 20000 chars are kept, followed by
     * "\n...[truncated 5 chars]".
     */
    private static String truncate(String text, int max) {
        if (text == null) return "";
        if (text.length() <= max) return text;
        return text.substring(0, max) + "\n...[truncated " + (text.length() - max) + " chars]";
    }

    /**
     * Wraps the path in single quotes and turns each inner quote into '\'' ; for example, a'b
     * becomes 'a'\''b'.
     */
    private static String singleQuote(String path) {
        if (path == null) return "''";
        return "'" + path.replace("'", "'\\''") + "'";
    }

    /** 现场字段容器,提供 JSON 序列化与 UI 摘要拼装。 */
    public static final class CrashReport {
        /**
         * Public mutable fields set by `collect`; `toJson` and `toDisplaySummary` map any null to
         * "".
         */
        public String stderr;
        public String time;
        public String apkVersion;
        public String deviceModel;
        public String androidVersion;
        public String abi;
        public String scriptPid;
        public String meminfo;
        public String tombstone;
        public String logcatTail;

        /**
         * Writes all ten keys in snake_case; a null field is written as "" rather than left out.
         */
        public JSONObject toJson() {
            JSONObject obj = new JSONObject();
            try {
                obj.put("stderr", nullToEmpty(stderr));
                obj.put("time", nullToEmpty(time));
                obj.put("apk_version", nullToEmpty(apkVersion));
                obj.put("device_model", nullToEmpty(deviceModel));
                obj.put("android_version", nullToEmpty(androidVersion));
                obj.put("abi", nullToEmpty(abi));
                obj.put("script_pid", nullToEmpty(scriptPid));
                obj.put("meminfo", nullToEmpty(meminfo));
                obj.put("tombstone", nullToEmpty(tombstone));
                obj.put("logcat_tail", nullToEmpty(logcatTail));
            } catch (Exception ignored) {
                // 返回已写入的部分
            }
            return obj;
        }

        /**
         * stderr / 时间 / PID 始终展示;meminfo、tombstone、logcat 全空时追加“现场信息为空”提示;
         * savedPath 非空时追加保存路径。
         */
        public String toDisplaySummary(String savedPath) {
            StringBuilder sb = new StringBuilder();
            sb.append(nullToEmpty(stderr)).append("\n\n");
            sb.append("时间: ").append(nullToEmpty(time));
            sb.append("\nPID: ").append(nullToEmpty(scriptPid)).append('\n');
            // The notice appears only when meminfo, tombstone and logcat are all null or empty.
            boolean sceneEmpty = TextUtils.isEmpty(meminfo)
                    && TextUtils.isEmpty(tombstone) && TextUtils.isEmpty(logcatTail);
            if (sceneEmpty) {
                sb.append("现场信息: 空(root shell 通道不可用,常见于开机自启时 privshell 尚未就绪)\n");
            }
            // `TextUtils.isEmpty` treats both null and "" as no path, so a failed save adds no
            // line.
            if (!TextUtils.isEmpty(savedPath)) {
                sb.append("已保存: ").append(savedPath);
            }
            return sb.toString();
        }

        private static String nullToEmpty(String s) {
            return s == null ? "" : s;
        }
    }

}
