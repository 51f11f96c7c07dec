/*
 * Evaluates JavaScript with Rhino in interpreted ES6 mode, keeping one global scope per non-blank
 * context id so globals and bindings survive between eval calls, while a blank id gets a throwaway
 * scope per call. Scopes are created lazily by eval or putBinding and dropped by clearContext or
 * clearAllContexts. Each call that touches scripts enters a Rhino Context for the current thread
 * and exits it in a finally block.
 */
package com.lx.go.script.js;

import android.util.Log;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.ImporterTopLevel;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public final class RhinoJavaScriptEngine implements JavaScriptEngine {

    private static final String TAG = "RhinoJavaScriptEngine";
    /**
     * Optimization level -1 makes Rhino interpret scripts instead of generating JVM classes, which
     * the Android runtime cannot load.
     */
    private static final ContextFactory FACTORY = new ContextFactory() {
        @Override
        protected Context makeContext() {
            Context context = super.makeContext();
            context.setOptimizationLevel(-1);
            context.setLanguageVersion(Context.VERSION_ES6);
            return context;
        }
    };

    /**
     * computeIfAbsent on this concurrent map creates at most one scope per id, even when calls for
     * the same id arrive together.
     */
    private final ConcurrentMap<String, ScriptableObject> persistentScopes = new ConcurrentHashMap<>();

    @Override
    public String eval(String contextId, String script) throws JavaScriptExecutionException {
        if (script == null) {
            return "";
        }

        Context context = FACTORY.enterContext();
        try {
            ScriptableObject scope = resolveScope(contextId, context);
            Object result = context.evaluateString(
                    scope,
                    script,
                    sourceName(contextId),
                    1,
                    null
            );
            // Undefined maps to an empty string; other results use JavaScript string conversion,
            // so 1+1 yields "2".
            if (result == Context.getUndefinedValue()) {
                return "";
            }
            return Context.toString(result);
        } catch (RhinoException rhinoException) {
            throw new JavaScriptExecutionException(formatRhinoError(rhinoException), rhinoException);
        } finally {
            Context.exit();
        }
    }

    @Override
    public void putBinding(String contextId, String name, Object value) {
        // Blank ids or names are ignored; creating the scope here lets values be bound before the
        // first eval.
        if (isBlank(contextId) || isBlank(name)) {
            return;
        }

        Context context = FACTORY.enterContext();
        try {
            ScriptableObject scope = persistentScopes.computeIfAbsent(contextId, ignored -> createScope(context));
            ScriptableObject.putProperty(scope, name, Context.javaToJS(value, scope));
        } finally {
            Context.exit();
        }
    }

    @Override
    public void clearContext(String contextId) {
        if (isBlank(contextId)) {
            return;
        }
        // The next eval with this id starts from a fresh scope, without earlier globals or
        // bindings.
        persistentScopes.remove(contextId);
    }

    @Override
    public void clearAllContexts() {
        persistentScopes.clear();
    }

    private ScriptableObject resolveScope(String contextId, Context context) {
        if (isBlank(contextId)) {
            return createScope(context);
        }
        return persistentScopes.computeIfAbsent(contextId, ignored -> createScope(context));
    }

    private ScriptableObject createScope(Context context) {
        // ImporterTopLevel sets up the standard JavaScript objects plus importPackage and
        // importClass.
        ImporterTopLevel scope = new ImporterTopLevel(context);
        BaseFunction printFunction = new BaseFunction() {
            @Override
            public Object call(Context cx, Scriptable ignored, Scriptable thisObj, Object[] args) {
                StringBuilder output = new StringBuilder();
                // Arguments are converted to strings and joined by single spaces, so print("a", 1)
                // logs and returns "a 1".
                for (int index = 0; index < args.length; index++) {
                    if (index > 0) {
                        output.append(' ');
                    }
                    output.append(Context.toString(args[index]));
                }
                Log.i(TAG, output.toString());
                return output.toString();
            }
        };
        // Parent scope and Function.prototype let the Java object act as an ordinary script
        // function.
        printFunction.setParentScope(scope);
        printFunction.setPrototype(ScriptableObject.getFunctionPrototype(scope));
        ScriptableObject.putProperty(scope, "print", printFunction);
        return scope;
    }

    private String formatRhinoError(RhinoException rhinoException) {
        StringBuilder message = new StringBuilder();
        message.append("Error: ").append(rhinoException.details());
        if (rhinoException.lineNumber() > 0) {
            message.append(" (line ").append(rhinoException.lineNumber());
            if (rhinoException.columnNumber() > 0) {
                message.append(", column ").append(rhinoException.columnNumber());
            }
            message.append(')');
        }
        return message.toString();
    }

    private String sourceName(String contextId) {
        return isBlank(contextId) ? "<eval>" : contextId + ".js";
    }

    private boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
