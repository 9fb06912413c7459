/*
 * Pairs an APIDescriptors with an APIResult. It is a plain holder with no logic, and either part
 * is null until set.
 */
package com.RaltaTro.Megadede.Servers.descriptors;

public class APIResponse {
    private APIDescriptors descriptors;
    private APIResult result;

    public APIDescriptors getDescriptors() {
        return descriptors;
    }

    public APIResult getResult() {
        return result;
    }

    public void setDescriptors(APIDescriptors descriptors) {
        this.descriptors = descriptors;
    }

    public void setResult(APIResult result) {
        this.result = result;
    }
}
