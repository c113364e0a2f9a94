// Stand-in for org.webrtc (whose native code can't load on the JVM): two PeerConnections in this
// JVM pair through an in-process registry once each holds the other's description. Every event
// runs on one signalling thread; audio is not carried.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PeerConnection {
    public static class IceServer {
        final String url;

        IceServer(String url) { this.url = url; }

        public static Builder builder(String url) { return new Builder(url); }

        public static class Builder {
            private final String url;

            Builder(String url) { this.url = url; }

            public IceServer createIceServer() { return new IceServer(url); }
        }
    }

    public enum SdpSemantics { UNIFIED_PLAN }

    public static class RTCConfiguration {
        final List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

        public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = iceServers; }
    }

    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, CLOSED }
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, CLOSED }
    public enum IceGatheringState { GATHERING, COMPLETE }

    public interface Observer {
        void onIceCandidate(IceCandidate candidate);
        void onDataChannel(DataChannel channel);
        void onConnectionChange(PeerConnectionState state);
        void onSignalingChange(SignalingState state);
        void onIceConnectionChange(IceConnectionState state);
        void onIceConnectionReceivingChange(boolean receiving);
        void onIceGatheringChange(IceGatheringState state);
        void onIceCandidatesRemoved(IceCandidate[] candidates);
        void onAddStream(MediaStream stream);
        void onRemoveStream(MediaStream stream);
        void onRenegotiationNeeded();
        void onAddTrack(RtpReceiver receiver, MediaStream[] streams);
    }

    // The signalling thread, shared with DataChannel.
    static final ExecutorService hilo = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "webrtc-signalling");
        t.setDaemon(true);
        return t;
    });
    // Open connections by the id their descriptions carry.
    private static final Map<String, PeerConnection> registro = new ConcurrentHashMap<>();
    private static final Pattern PAR = Pattern.compile("a=x-par:(\\S+)");

    private final String id = UUID.randomUUID().toString();
    private final Observer observer;
    private final List<DataChannel> canales = new ArrayList<>();
    private SignalingState signaling = SignalingState.STABLE;
    private volatile PeerConnectionState estado = PeerConnectionState.NEW;
    private volatile String parId; // id carried by the remote description
    private PeerConnection par;

    PeerConnection(Observer observer) {
        this.observer = observer;
        registro.put(id, this);
    }

    /**
     * The track is ignored and nothing is returned here, unlike WebRTC, whose addTrack returns an
     * RtpSender and sends the track's media to the peer.
     */
    public void addTrack(AudioTrack track, List<String> streamIds) {}

    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        DataChannel canal = new DataChannel(label);
        hilo.execute(() -> {
            canales.add(canal);
            if (par != null && estado != PeerConnectionState.CLOSED) enlazar(canal);
        });
        return canal;
    }

    /**
     * Constraints are ignored here, and the description produced below holds only a few session
     * lines plus this peer's id, unlike WebRTC, which builds a full SDP with media sections.
     */
    public void createOffer(SdpObserver obs, MediaConstraints constraints) { crear(obs, SessionDescription.Type.OFFER); }

    public void createAnswer(SdpObserver obs, MediaConstraints constraints) { crear(obs, SessionDescription.Type.ANSWER); }

    private void crear(SdpObserver obs, SessionDescription.Type tipo) {
        hilo.execute(() -> {
            if (estado == PeerConnectionState.CLOSED) obs.onCreateFailure("closed");
            else if (tipo == SessionDescription.Type.ANSWER && signaling != SignalingState.HAVE_REMOTE_OFFER)
                obs.onCreateFailure("no remote offer");
            else obs.onCreateSuccess(new SessionDescription(tipo, "v=0\r\ns=-\r\nt=0 0\r\na=x-par:" + id + "\r\n"));
        });
    }

    public void setLocalDescription(SdpObserver obs, SessionDescription desc) { aplicar(obs, desc, true); }

    public void setRemoteDescription(SdpObserver obs, SessionDescription desc) { aplicar(obs, desc, false); }

    // Offer/answer states: an offer is taken when stable, an answer when the other side offered.
    private void aplicar(SdpObserver obs, SessionDescription desc, boolean local) {
        hilo.execute(() -> {
            boolean oferta = desc.type == SessionDescription.Type.OFFER;
            SignalingState debe = oferta ? SignalingState.STABLE
                : local ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER;
            Matcher m = PAR.matcher(desc.description);
            if (signaling != debe) { obs.onSetFailure("wrong state " + signaling); return; }
            if (!m.find() || local != m.group(1).equals(id)) { obs.onSetFailure("description of another peer"); return; }
            if (!local) parId = m.group(1);
            cambiarSignaling(!oferta ? SignalingState.STABLE
                : local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER);
            obs.onSetSuccess();
            if (local) hilo.execute(this::reunirCandidato);
            if (!oferta) emparejar();
        });
    }

    // One host candidate whose mDNS name is this peer's id.
    private void reunirCandidato() {
        if (estado == PeerConnectionState.CLOSED) return;
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        // Gives exactly one candidate without touching the network or the configured ICE servers,
        // unlike WebRTC, which gathers candidates from local interfaces and STUN/TURN servers.
        observer.onIceCandidate(new IceCandidate("0", 0, "candidate:1 1 udp 2130706431 " + id + ".local 9 typ host"));
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
    }

    // True for a candidate of the peer the remote description names.
    public boolean addIceCandidate(IceCandidate candidate) {
        String otro = parId;
        // Only the candidate's text is checked. The connection itself is made by the description
        // exchange, not by candidates, unlike WebRTC, where connectivity checks need the exchanged
        // candidates.
        return otro != null && estado != PeerConnectionState.CLOSED && candidate.sdp.contains(" " + otro + ".local ");
    }

    // Both sides hold each other's offer and answer: connect them and open every channel on both.
    private void emparejar() {
        PeerConnection otro = registro.get(parId);
        if (par != null || otro == null || otro.signaling != SignalingState.STABLE || !id.equals(otro.parId)) return;
        par = otro;
        otro.par = this;
        cambiarEstado(PeerConnectionState.CONNECTING, IceConnectionState.CHECKING);
        otro.cambiarEstado(PeerConnectionState.CONNECTING, IceConnectionState.CHECKING);
        for (DataChannel c : new ArrayList<>(canales)) enlazar(c);
        for (DataChannel c : new ArrayList<>(otro.canales)) otro.enlazar(c);
        cambiarEstado(PeerConnectionState.CONNECTED, IceConnectionState.CONNECTED);
        otro.cambiarEstado(PeerConnectionState.CONNECTED, IceConnectionState.CONNECTED);
    }

    // The other side gets a channel of the same label through onDataChannel; both then open.
    private void enlazar(DataChannel canal) {
        if (canal.otro != null || canal.state() != DataChannel.State.CONNECTING) return;
        DataChannel espejo = new DataChannel(canal.label());
        canal.otro = espejo;
        espejo.otro = canal;
        par.canales.add(espejo);
        par.observer.onDataChannel(espejo);
        canal.abrir();
        espejo.abrir();
    }

    private void cambiarSignaling(SignalingState s) {
        signaling = s;
        observer.onSignalingChange(s);
    }

    private void cambiarEstado(PeerConnectionState s, IceConnectionState ice) {
        estado = s;
        observer.onIceConnectionChange(ice);
        observer.onConnectionChange(s);
    }

    // Closing one side closes its channels, and the other side with them.
    public void close() { hilo.execute(this::cerrar); }

    private void cerrar() {
        if (estado == PeerConnectionState.CLOSED) return;
        registro.remove(id);
        for (DataChannel c : canales) c.cerrar();
        cambiarSignaling(SignalingState.CLOSED);
        cambiarEstado(PeerConnectionState.CLOSED, IceConnectionState.CLOSED);
        if (par != null) par.cerrar();
    }

    public void dispose() { close(); }
}
