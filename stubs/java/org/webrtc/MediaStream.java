// Stand-in for org.webrtc (whose native code can't load on the JVM): named in PeerConnection.Observer only.
package org.webrtc;

public class MediaStream {}
