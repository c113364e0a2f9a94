// Stand-in for org.webrtc (whose native code can't load on the JVM): makes in-process
// PeerConnections; audio objects do nothing.
package org.webrtc;

import android.content.Context;
import org.webrtc.audio.JavaAudioDeviceModule;

public class PeerConnectionFactory {
    private static volatile boolean initialized;

    public static void initialize(InitializationOptions options) { initialized = true; }

    public static class InitializationOptions {
        public static Builder builder(Context context) { return new Builder(); }

        public static class Builder {
            public InitializationOptions createInitializationOptions() { return new InitializationOptions(); }
        }
    }

    public static Builder builder() { return new Builder(); }

    public static class Builder {
        /**
         * The module is ignored here, unlike WebRTC, which uses it for audio capture and playback.
         */
        public Builder setAudioDeviceModule(JavaAudioDeviceModule module) { return this; }

        public PeerConnectionFactory createPeerConnectionFactory() {
            if (!initialized) throw new IllegalStateException("PeerConnectionFactory.initialize() was not called");
            return new PeerConnectionFactory();
        }
    }

    // Null when an ICE server URL is not stun:, turn: or turns:.
    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration config, PeerConnection.Observer observer) {
        for (PeerConnection.IceServer server : config.iceServers) {
            if (!server.url.matches("(stun|turns?):.+")) return null;
        }
        return new PeerConnection(observer);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) { return new AudioSource(); }

    public AudioTrack createAudioTrack(String id, AudioSource source) { return new AudioTrack(); }

    public void dispose() {}
}
