/*
 * Starts the Capacitor bridge activity with a Health Connect plugin registered, then sets up its
 * WebView for JavaScript, DOM storage and media that plays without a tap. It also exposes a native
 * object named BGScanflowNative. Page scripts call that object's callbacks, and each one logs the
 * message and sends it back to the page as a 'dad-bodygram-native' window event.
 */
package com.weltefen.app;

import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate, which builds the bridge and loads its
        // plugin list.
        registerPlugin(DadHealthConnectPlugin.class);
        super.onCreate(savedInstanceState);
        // If the bridge or its WebView is missing, no settings or native object are added.
        if (bridge != null && bridge.getWebView() != null) {
            WebView webView = bridge.getWebView();
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
            webView.addJavascriptInterface(new BodygramScanflowBridge(webView), "BGScanflowNative");
        }
    }

    private static class BodygramScanflowBridge {
        private final WebView webView;

        BodygramScanflowBridge(WebView webView) {
            this.webView = webView;
        }

        // Re-dispatches a scanner callback to the page as a DOM CustomEvent on the UI thread.
        private void emit(String method, String message) {
            // A null message becomes "{}". The message is quoted as a string literal, so page
            // listeners receive detail.message as a string and must parse it themselves.
            String safe = JSONObject.quote(message == null ? "{}" : message);
            String js = "window.dispatchEvent(new CustomEvent('dad-bodygram-native',{detail:{method:"
                    + JSONObject.quote(method)
                    + ",message:"
                    + safe
                    + "}}));";
            // JavascriptInterface calls arrive on a background thread, but evaluateJavascript must
            // run on the UI thread.
            webView.post(() -> webView.evaluateJavascript(js, null));
        }

        @JavascriptInterface
        public void onRequestClose(String message) {
            Log.d("Bodygram/close", message == null ? "" : message);
            emit("onRequestClose", message);
        }

        @JavascriptInterface
        public void onSuccess(String message) {
            Log.d("Bodygram/success", message == null ? "" : message);
            emit("onSuccess", message);
        }

        @JavascriptInterface
        public void onError(String message) {
            Log.d("Bodygram/error", message == null ? "" : message);
            emit("onError", message);
        }

        @JavascriptInterface
        public void onStartProcessingScannedImages(String message) {
            Log.d("Bodygram/processing", message == null ? "" : message);
            emit("onStartProcessingScannedImages", message);
        }

        @JavascriptInterface
        public void onModelLoadStatusChange(String message) {
            Log.d("Bodygram/model", message == null ? "" : message);
            emit("onModelLoadStatusChange", message);
        }
    }
}
