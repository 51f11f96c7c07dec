/*
 * Checks the Rhino JavaScript engine through its interface. Script globals are kept per context id
 * and dropped by clearContext, bindings are readable from scripts, and failures raise
 * JavaScriptExecutionException citing the script line. Printed text goes to the Android log, which
 * Robolectric captures, while eval returns the last value as a string.
 */
package com.lx.go.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lx.go.script.js.JavaScriptEngine;
import com.lx.go.script.js.JavaScriptExecutionException;
import com.lx.go.script.js.RhinoJavaScriptEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class RhinoJavaScriptEngineTest {
    /**
     * JUnit builds a new test instance per method, so each test starts with an empty engine.
     */
    private final JavaScriptEngine engine = new RhinoJavaScriptEngine();

    @Test
    public void globalsPersistPerContextIdOnly() throws Exception {
        engine.eval("a", "var g = 5");
        assertEquals("6", engine.eval("a", "g + 1"));
        assertEquals("undefined", engine.eval("b", "typeof g"));
        // A blank id keeps nothing between calls, so h reads as undefined next time.
        engine.eval(" ", "var h = 1");
        assertEquals("undefined", engine.eval(" ", "typeof h"));
        engine.clearContext("a");
        assertEquals("undefined", engine.eval("a", "typeof g"));
    }

    @Test
    public void bindingsAreVisibleAndErrorsCarryTheirLine() throws Exception {
        engine.putBinding("a", "greeting", "hello");
        assertEquals("hello 5", engine.eval("a", "print(greeting, greeting.length)"));
        try {
            engine.eval("a", "1;\n\nmissing()");
            fail();
        } catch (JavaScriptExecutionException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Error: ") && e.getMessage().contains("(line 3"));
        }
    }

    @Test
    public void printedTextReachesTheLogBeforeTheLastValue() throws Exception {
        assertEquals("3", engine.eval("p", "print('one'); print('two', 2); 1 + 2"));
        // Each print call yields one log entry, with its arguments joined by a single space.
        assertEquals(List.of("one", "two 2"), ShadowLog.getLogsForTag("RhinoJavaScriptEngine").stream()
                .map(log -> log.msg).collect(Collectors.toList()));
    }
}
