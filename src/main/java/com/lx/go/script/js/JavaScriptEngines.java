/*
 * Hands out one shared Rhino-backed engine, created once when the class loads.
 */
package com.lx.go.script.js;

public final class JavaScriptEngines {

    private static final JavaScriptEngine RHINO = new RhinoJavaScriptEngine();

    private JavaScriptEngines() {
    }

    public static JavaScriptEngine rhino() {
        return RHINO;
    }
}
