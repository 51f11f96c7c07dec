/*
 * Holds shared paths, file names and the start delay for running the script engine; the private
 * constructor prevents instances.
 */
package com.lx.go.script;

public final class ScriptConstants {

    public static final String APP_DIR_PREFIX = "/data/local/tmp/";

    public static final String ASSETS_DIR = "assets";
    public static final String SHELL_DEX = "shell.dex";
    public static final String SCRIPT_BINARY = "app";
    public static final String RUN_SCRIPT = "run.sh";

    public static final int SCRIPT_START_DELAY_MS = 250;

    private ScriptConstants() {
    }
}
