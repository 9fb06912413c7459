// Stand-in for js-evaluator-for-android's JsEvaluator (com.evgenii.jsevaluator): evaluates
// JavaScript with Rhino (interpreted, no access to Java classes) instead of a WebView.
package com.evgenii.jsevaluator;

import android.content.Context;

import com.evgenii.jsevaluator.interfaces.JsCallback;

import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;

public class JsEvaluator {
    public JsEvaluator(Context context) {
    }

    /**
     * Evaluates js and calls back synchronously, before this method returns: onResult with the
     * string value of the script's last expression, or onError with the error's message.
     */
    public void evaluate(String js, JsCallback callback) {
        String result;
        org.mozilla.javascript.Context rhino = org.mozilla.javascript.Context.enter();
        try {
            rhino.setOptimizationLevel(-1);
            Scriptable scope = rhino.initSafeStandardObjects();
            result = org.mozilla.javascript.Context.toString(rhino.evaluateString(scope, js, "script", 1, null));
        } catch (RhinoException e) {
            callback.onError(e.getMessage());
            return;
        } finally {
            org.mozilla.javascript.Context.exit();
        }
        callback.onResult(result);
    }

    /** Nothing to free: each evaluation uses its own Rhino context. */
    public void destroy() {
    }
}
