// Stand-in for the uni-app runtime's callback type (its Android SDK is served by no registry):
// what a module hands to invoke() reaches the JavaScript function that the page passed.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);
}
