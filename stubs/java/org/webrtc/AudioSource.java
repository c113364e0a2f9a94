// Stand-in for org.webrtc (whose native code can't load on the JVM): audio is not captured here.
package org.webrtc;

public class AudioSource {
    public void dispose() {}
}
