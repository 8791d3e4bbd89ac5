/*
 * Evaluates JavaScript source through JavaScriptSandboxModule. Each call must resolve its result
 * as a string, in a scope of its own and with no Java access, and a thrown error must reject with
 * the engine's text.
 */
package go.meethour.io.MeetHourSDK.android;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JavaScriptSandboxModuleTest {

    private JavaScriptSandboxModule module;

    private RecordingPromise evaluate(String code) {
        RecordingPromise promise = new RecordingPromise();
        module.evaluate(code, promise);
        return promise;
    }

    @Test
    public void evaluateResolvesTheResultInAFreshScopeWithoutJava() {
        module = ReactTestHost.module(JavaScriptSandboxModule.class);
        assertEquals("2,4,6", evaluate("[1,2,3].map(x => x * 2).join()").value);
        // Declares a binding in one call; the next call must not see it.
        evaluate("let kept = 1");
        assertEquals("undefined", evaluate("typeof kept").value);
        // Both globals are absent, so each typeof gives "undefined" and the two are joined into
        // one string.
        assertEquals("undefinedundefined", evaluate("typeof java + typeof Packages").value);
    }

    @Test
    public void scriptErrorRejectsWithTheEnginesMessage() {
        module = ReactTestHost.module(JavaScriptSandboxModule.class);
        RecordingPromise thrown = evaluate("throw new Error('boom')");
        assertEquals("SCRIPT_ERROR", thrown.code);
        // The message is matched exactly as the engine formats it, suffix included.
        assertEquals("Error: boom (sandbox#1)", thrown.message);
    }
}
