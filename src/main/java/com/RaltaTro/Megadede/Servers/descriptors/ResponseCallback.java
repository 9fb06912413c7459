/*
 * Callback pair: success receives the body text and headers, failure an int error code.
 */
package com.RaltaTro.Megadede.Servers.descriptors;

import java.util.HashMap;

public interface ResponseCallback {
    void onSuccess(String result, HashMap<String, String> headers);

    void onError(int errorCode);
}
