// Stand-in for org.webrtc (whose native code can't load on the JVM): an SDP text and its type.
package org.webrtc;

import java.util.Locale;

public class SessionDescription {
    public enum Type {
        OFFER, ANSWER;

        public String canonicalForm() { return name().toLowerCase(Locale.ROOT); }
    }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
