// Stand-in for org.webrtc (whose native code can't load on the JVM): results of SDP steps.
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription desc);
    void onSetSuccess();
    void onCreateFailure(String error);
    void onSetFailure(String error);
}
