// Stand-in for js-evaluator-for-android's JsCallback (com.evgenii.jsevaluator.interfaces): the
// result or error of an evaluation.
package com.evgenii.jsevaluator.interfaces;

public interface JsCallback {
    void onResult(String value);

    void onError(String errorMessage);
}
