/*
 * Runs JavaScript in named contexts that keep bindings, and discards those contexts on request.
 */
package com.lx.go.script.js;

public interface JavaScriptEngine {

    String eval(String contextId, String script) throws JavaScriptExecutionException;

    void putBinding(String contextId, String name, Object value);

    void clearContext(String contextId);

    void clearAllContexts();
}
