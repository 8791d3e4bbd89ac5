package go.meethour.io.MeetHourSDK.android;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import go.meethour.io.MeetHourSDK.android.turbo.NativeJavaScriptSandboxSpec;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;

/**
 * Runs a piece of JavaScript in an isolated engine (Rhino), apart from the app's own JavaScript, and returns
 * its result as a string.
 */
public class JavaScriptSandboxModule extends NativeJavaScriptSandboxSpec {

    public JavaScriptSandboxModule(@NonNull ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public void evaluate(String jsCode, Promise promise) {
        // Context.enter binds a Rhino context to the calling thread. Each enter is paired with the
        // exit in finally, so the thread is released on every path.
        Context cx = Context.enter();
        try {
            // Interpreted mode: Android cannot run bytecode generated at run time.
            cx.setOptimizationLevel(-1);
            // Modern syntax (let, const, classes), as the app's own JavaScript is written.
            cx.setLanguageVersion(Context.VERSION_ES6);
            // A fresh scope of the safe standard objects on each call: no Java class is reachable from the
            // script, and nothing is kept from one call to the next.
            Scriptable scope = cx.initSafeStandardObjects();
            Object result = cx.evaluateString(scope, jsCode, "sandbox", 1, null);
            // Context.toString gives JavaScript's string form of any result: "1 + 1" resolves to
            // "2", and a script ending in undefined resolves to "undefined".
            promise.resolve(Context.toString(result));
        } catch (RhinoException e) {
            promise.reject("SCRIPT_ERROR", e.getMessage(), e);
        } finally {
            Context.exit();
        }
    }
}
