// Stand-in for org.webrtc (whose native code can't load on the JVM): a data channel joined to the
// channel of the same label on the paired PeerConnection in this JVM.
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.concurrent.atomic.AtomicLong;

public class DataChannel {
    public static class Init {}

    public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);
        void onStateChange();
        void onMessage(Buffer buffer);
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    private final String label;
    private volatile State estado = State.CONNECTING;
    private volatile Observer observer;
    private final AtomicLong enCola = new AtomicLong();
    // Messages that came before an observer was registered (signalling thread only).
    private final ArrayDeque<Buffer> pendientes = new ArrayDeque<>();
    DataChannel otro; // the paired channel, set on the signalling thread

    DataChannel(String label) { this.label = label; }

    public String label() { return label; }

    public State state() { return estado; }

    public long bufferedAmount() { return enCola.get(); }

    public void registerObserver(Observer observer) {
        this.observer = observer;
        PeerConnection.hilo.execute(this::entregar);
    }

    public void unregisterObserver() { observer = null; }

    // Copies the bytes; they count in bufferedAmount until handed to the other side.
    public boolean send(Buffer buffer) {
        if (estado != State.OPEN) return false;
        ByteBuffer copia = ByteBuffer.allocate(buffer.data.remaining()).put(buffer.data.duplicate());
        copia.flip();
        long n = copia.remaining();
        enCola.addAndGet(n);
        PeerConnection.hilo.execute(() -> {
            if (otro != null && otro.estado == State.OPEN) {
                otro.pendientes.add(new Buffer(copia, buffer.binary));
                otro.entregar();
            }
            long antes = enCola.getAndAdd(-n);
            Observer o = observer;
            if (o != null) o.onBufferedAmountChange(antes);
        });
        return true;
    }

    private void entregar() {
        for (Observer o = observer; o != null && !pendientes.isEmpty(); o = observer) o.onMessage(pendientes.poll());
    }

    void abrir() { cambiar(State.OPEN); }

    public void close() {
        if (estado != State.CLOSED) estado = State.CLOSING;
        PeerConnection.hilo.execute(this::cerrar);
    }

    // Closes this channel and the paired one (signalling thread).
    void cerrar() {
        if (estado == State.CLOSED) return;
        cambiar(State.CLOSED);
        pendientes.clear();
        if (otro != null) otro.cerrar();
    }

    private void cambiar(State s) {
        estado = s;
        Observer o = observer;
        if (o != null) o.onStateChange();
    }

    public void dispose() {
        unregisterObserver();
        close();
    }
}
