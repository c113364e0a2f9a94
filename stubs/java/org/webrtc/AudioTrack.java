// Stand-in for org.webrtc (whose native code can't load on the JVM): a track that carries no audio.
package org.webrtc;

public class AudioTrack {
    public void setEnabled(boolean enabled) {}

    public void dispose() {}
}
