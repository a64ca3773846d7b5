package com.dalsano.app.ui.videocall;

import android.webkit.JavascriptInterface;

/**
 * Added to the call page as "Android": the page calls onPeerConnected() once the peer is connected,
 * and the bridge hands it on to the call screen that built it.
 */
public class JavascriptBridge {
    private final Runnable peerConnected;

    public JavascriptBridge(CallActivity activity) {
        peerConnected = activity::onPeerConnected;
    }

    public JavascriptBridge(MakeCallActivity activity) {
        peerConnected = activity::onPeerConnected;
    }

    public JavascriptBridge(ReceviCallActivity activity) {
        peerConnected = activity::onPeerConnected;
    }

    @JavascriptInterface
    public void onPeerConnected() {
        peerConnected.run();
    }
}
