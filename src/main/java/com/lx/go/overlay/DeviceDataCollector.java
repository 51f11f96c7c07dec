/*
 * Reads every `.json` file directly inside a directory into a `JSONArray` of objects, as one
 * all-or-nothing `Result`. The first file that cannot be read or is not a single top-level JSON
 * object turns the whole call into an error `Result`. Listing goes through one shell command that
 * prints a marker for a missing or unreadable directory, or else the sorted paths; each file is
 * then read with `cat`. Only when the default runner returns null for the listing does the code
 * fall back to plain Java IO, which applies the same checks and the same name ordering. The
 * `ShellRunner` can be swapped through the package-private overload.
 */
package com.lx.go.overlay;

import com.lx.go.infra.shell.Shell;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 读取设备数据目录中的 JSON 文件。
 *
 * <p>只做严格读取，不修改目录或文件。
 */
public final class DeviceDataCollector {

    public static final String FIXED_DIRECTORY_PATH = "/storage/emulated/0/UserData/";

    /**
     * Each marker is compared against the whole trimmed output of the listing command to recognise
     * those two directory states.
     */
    private static final String SHELL_MISSING_MARKER = "__AUTOGO_DIR_MISSING__";
    private static final String SHELL_UNREADABLE_MARKER = "__AUTOGO_DIR_UNREADABLE__";
    /**
     * `readDirectory` compares against this exact instance to decide whether the Java fallback is
     * allowed.
     */
    private static final ShellRunner DEFAULT_SHELL_RUNNER = new ShellRunner() {
        public String exec(String command) {
            return Shell.exec(command);
        }
    };

    private DeviceDataCollector() {
    }

    public static Result readFixedDirectory() {
        return readDirectory(new File(FIXED_DIRECTORY_PATH));
    }

    public static Result readDirectory(File directory) {
        return readDirectory(directory, DEFAULT_SHELL_RUNNER);
    }

    /**
     * Package-private entry point that lets a different `ShellRunner` be injected; a null runner
     * is replaced by the default one.
     */
    static Result readDirectory(File directory, ShellRunner shellRunner) {
        if (directory == null) {
            return Result.error("设备数据不存在，运行脚本后会自动记录角色数据");
        }
        if (shellRunner == null) {
            shellRunner = DEFAULT_SHELL_RUNNER;
        }
        ShellListResult listResult = listJsonFiles(directory, shellRunner);
        switch (listResult.kind) {
            case MISSING:
                return Result.error("设备数据不存在，运行脚本后会自动记录角色数据");
            case UNREADABLE:
                return Result.error("directory cannot be read");
            case EMPTY:
                return Result.success(new JSONArray());
            case FILES:
                return readJsonRowsViaShell(listResult.paths, shellRunner);
            case SHELL_FAILED:
            default:
                // shell 不可用时,仅默认通道退回 Java 读取
                if (shellRunner == DEFAULT_SHELL_RUNNER) {
                    // The Java path repeats the missing, unreadable and parse checks itself,
                    // because the shell gave no answer.
                    return readDirectoryViaJava(directory);
                }
                // A custom runner that fails the listing yields an empty success, not an error.
                return Result.success(new JSONArray());
        }
    }

    private static ShellListResult listJsonFiles(File directory, ShellRunner shellRunner) {
        String quotedDirectory = quoteForShell(directory.getPath());
        // This builds one shell invocation: `-maxdepth 1` skips subdirectories, `-type f` keeps
        // regular files, and `-iname` matches .json in any letter case.
        String command = "if [ ! -d " + quotedDirectory + " ]; then echo "
                + SHELL_MISSING_MARKER + "; "
                + "elif [ ! -r " + quotedDirectory + " ]; then echo "
                + SHELL_UNREADABLE_MARKER + "; "
                + "else find " + quotedDirectory
                + " -maxdepth 1 -type f -iname '*.json' | sort; fi";
        String output = shellRunner.exec(command);
        // Null means the shell itself was unavailable; an empty string instead means the directory
        // exists but holds no matching files.
        if (output == null) {
            return ShellListResult.shellFailed();
        }
        String trimmed = output.trim();
        if (SHELL_MISSING_MARKER.equals(trimmed)) {
            return ShellListResult.missing();
        }
        if (SHELL_UNREADABLE_MARKER.equals(trimmed)) {
            return ShellListResult.unreadable();
        }
        if (trimmed.isEmpty()) {
            return ShellListResult.empty();
        }

        List<String> paths = new ArrayList<String>();
        // Splits on both \n and \r\n, and drops blank lines.
        String[] lines = trimmed.split("\\r?\\n");
        for (String line : lines) {
            String path = line == null ? "" : line.trim();
            if (!path.isEmpty()) {
                paths.add(path);
            }
        }
        // The paths are re-sorted in Java; because they all share the directory prefix, this
        // matches the file-name order used by `readDirectoryViaJava`.
        Collections.sort(paths);
        return ShellListResult.files(paths);
    }

    /**
     * Each path is read with its own `cat`; the first failing file returns an error and discards
     * the rows already parsed.
     */
    private static Result readJsonRowsViaShell(List<String> paths, ShellRunner shellRunner) {
        JSONArray array = new JSONArray();
        for (String path : paths) {
            String name = new File(path).getName();
            String content = shellRunner.exec("cat " + quoteForShell(path));
            try {
                array.put(parseObject(content, name));
            } catch (IllegalArgumentException ex) {
                return Result.error(ex.getMessage());
            } catch (Exception ex) {
                return Result.error(invalidJsonMessage(name));
            }
        }
        return Result.success(array);
    }

    private static Result readDirectoryViaJava(File directory) {
        // These error messages match those of the MISSING and UNREADABLE cases in `readDirectory`.
        if (!directory.exists() || !directory.isDirectory()) {
            return Result.error("设备数据不存在，运行脚本后会自动记录角色数据");
        }
        if (!directory.canRead()) {
            return Result.error("directory cannot be read");
        }

        File[] files = directory.listFiles(new java.io.FileFilter() {
            public boolean accept(File file) {
                return file != null
                        && file.isFile()
                        && file.getName().toLowerCase().endsWith(".json");
            }
        });
        if (files == null) {
            return Result.error("directory cannot be read");
        }

        Arrays.sort(files, Comparator.comparing(new java.util.function.Function<File, String>() {
            public String apply(File f) {
                return f.getName();
            }
        }));

        JSONArray array = new JSONArray();
        for (File file : files) {
            try {
                // `IOException` is caught first, so read failures get their own message, separate
                // from parse failures.
                array.put(parseObject(readFile(file), file.getName()));
            } catch (IOException ex) {
                return Result.error("failed to read file: " + file.getName());
            } catch (IllegalArgumentException ex) {
                return Result.error(ex.getMessage());
            } catch (Exception ex) {
                return Result.error(invalidJsonMessage(file.getName()));
            }
        }
        return Result.success(array);
    }

    /** 解析单个 JSON 对象;顶层非对象或其后仍有内容时抛 IllegalArgumentException。 */
    private static JSONObject parseObject(String content, String fileName) throws Exception {
        JSONTokener tokener = new JSONTokener(content);
        // `nextValue` parses exactly one JSON value from the start of the text.
        Object value = tokener.nextValue();
        if (!(value instanceof JSONObject)) {
            throw new IllegalArgumentException("top-level JSON must be an object: " + fileName);
        }
        // `nextClean` skips whitespace and returns 0 only at end of input. For example, "{}"
        // passes, "{} x" fails here, and "[1]" already failed the object check above.
        if (tokener.nextClean() != 0) {
            throw new IllegalArgumentException("invalid JSON in file: " + fileName);
        }
        return (JSONObject) value;
    }

    /**
     * Loads the whole file into memory and decodes it as UTF-8.
     */
    private static String readFile(File file) throws IOException {
        try (FileInputStream input = new FileInputStream(file);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            return output.toString(StandardCharsets.UTF_8.name());
        }
    }

    private static String quoteForShell(String text) {
        if (text == null) {
            return "''";
        }
        // Same quoting as `CrashReportCollector.singleQuote`, so paths with spaces or quotes reach
        // `find` and `cat` as one argument.
        return "'" + text.replace("'", "'\\''") + "'";
    }

    /**
     * For the listing, a null return is read as "shell unavailable" rather than as empty output.
     */
    interface ShellRunner {
        String exec(String command);
    }

    private static String invalidJsonMessage(String fileName) {
        return "文件 " + fileName + " 不是合法 JSON，请检查是否缺少引号、逗号，且内容必须为完整 JSON";
    }

    /**
     * A success carries the parsed array; an error always carries an empty array and a non-null
     * message, so callers can read both without null checks.
     */
    public static final class Result {
        private final boolean success;
        private final JSONArray items;
        private final String message;

        private Result(boolean success, JSONArray items, String message) {
            this.success = success;
            this.items = items;
            this.message = message;
        }

        public static Result success(JSONArray items) {
            return new Result(true, items, "");
        }

        public static Result error(String message) {
            return new Result(false, new JSONArray(), message == null ? "" : message);
        }

        public boolean isSuccess() {
            return success;
        }

        public JSONArray getItems() {
            return items;
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * `paths` is never null; only the FILES kind holds entries.
     */
    private static final class ShellListResult {

        enum Kind {
            EMPTY,
            FILES,
            MISSING,
            UNREADABLE,
            SHELL_FAILED
        }

        private final Kind kind;
        private final List<String> paths;

        private ShellListResult(Kind kind, List<String> paths) {
            this.kind = kind;
            this.paths = paths == null ? Collections.<String>emptyList() : paths;
        }

        static ShellListResult empty() {
            return new ShellListResult(Kind.EMPTY, Collections.<String>emptyList());
        }

        static ShellListResult files(List<String> paths) {
            return new ShellListResult(Kind.FILES, paths);
        }

        static ShellListResult missing() {
            return new ShellListResult(Kind.MISSING, Collections.<String>emptyList());
        }

        static ShellListResult unreadable() {
            return new ShellListResult(Kind.UNREADABLE, Collections.<String>emptyList());
        }

        static ShellListResult shellFailed() {
            return new ShellListResult(Kind.SHELL_FAILED, Collections.<String>emptyList());
        }
    }
}
