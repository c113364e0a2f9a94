/*
 * Runs a one-to-one WebRTC session that sends the microphone as an audio track and carries two
 * data channels: one for short text messages (catalog impact codes, "chispa:" and "play:"
 * payloads) and one for video control JSON and binary chunks. Signaling is left to the caller:
 * local SDP and ICE candidates go out through Listener, and remote ones come back in through
 * setRemoteDescription and addRemoteIceCandidate. start() must succeed before any offer, answer or
 * send. close() tears everything down and puts back the audio mode and speaker state that start()
 * replaced. The send methods and close share the instance lock, and the video backpressure wait
 * uses its own monitor.
 */
package com.zenrorex.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.SystemClock
import androidx.core.content.ContextCompat
import java.nio.ByteBuffer
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * The iceServers parameter defaults to a single public STUN entry, so a caller that passes nothing
 * gets no TURN relay.
 */
class FrecuenciaWebRTC(
    context: Context,
    private val listener: Listener,
    private val iceServers: List<PeerConnection.IceServer> = listOf(
        PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer()
    )
) {
    /**
     * Only the first four callbacks must be implemented; the message and video callbacks default
     * to doing nothing. Callbacks may arrive on WebRTC's threads, not the caller's.
     */
    interface Listener {
        fun onLocalDescription(type: String, sdp: String)
        fun onLocalIceCandidate(sdpMid: String, sdpMLineIndex: Int, candidate: String)
        fun onConnectionState(state: PeerConnection.PeerConnectionState)
        fun onError(message: String)
        fun onImpactoRecibido(codigo: String) {}
        fun onChispaRecibida(mensaje: String) {}
        fun onJuegoRecibido(mensaje: String) {}
        fun onVideoControl(mensaje: String) {}
        fun onVideoChunk(datos: ByteArray) {}
    }

    /**
     * start uses this application context for the permission check, factory initialization and the
     * audio device module.
     */
    private val appContext = context.applicationContext
    private val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private var factory: PeerConnectionFactory? = null
    private var deviceModule: JavaAudioDeviceModule? = null
    private var connection: PeerConnection? = null
    private var audioSource: AudioSource? = null
    private var localAudio: AudioTrack? = null
    // Canal de mensajes cortos (impactos, chispas y juegos). No usa audio
    // y los mensajes se acotan en tamaño.
    @Volatile private var canalImpactos: DataChannel? = null
    // Canal independiente para fotos/videos; aquí sólo movemos bytes al buffer interno.
    @Volatile private var canalVideo: DataChannel? = null
    /**
     * Monitor used to wait on the video channel's buffered amount; the channel observer and close
     * call notifyAll on it to wake esperarColaVideo early.
     */
    private val monitorColaVideo = Object()
    /**
     * The same catalog gates both enviarImpacto and the receive path, so a code missing here can
     * be neither sent nor delivered.
     */
    private val codigosImpacto = setOf(
        "corazon", "calavera", "risa", "beso", "fantasma", "confeti",
        "enojo", "abrazo", "rayo", "pantalla_rota", "fuego", "hielo", "tornado", "corona", "lluvia_amor",
        "esooo", "echale", "trompeta", "sirena_sonidera", "redoble", "scratch", "campana", "bocina", "aplausos",
        "sabor", "abucheo", "grito", "resbalon", "payaso", "sorpresa", "llanto", "burla", "error", "gallo",
        "vaca", "perro", "gato_animal", "pato", "burro", "leon", "mono", "cerdo", "elefante", "bomba", "trueno",
        "disparo_caricatura", "choque", "cristal", "golpe", "laser", "explosion_espacial", "dinamita", "canon",
        "policia", "ambulancia", "bomberos", "despertador", "timbre", "claxon", "cuenta_regresiva", "alerta",
        "telefono", "emergencia", "victoria", "derrota", "monedas", "retro", "magia", "robot", "ovni",
        "teletransporte", "suspenso", "bateria"
    )
    /**
     * previousSpeaker and previousMode are captured in start and written back in close, only while
     * started is true.
     */
    private var previousSpeaker = false
    private var previousMode = AudioManager.MODE_NORMAL
    private var started = false

    // Registra el canal de impactos y valida cada mensaje de texto recibido antes de entregarlo.
    private fun conectarCanalImpactos(canal: DataChannel) {
        canalImpactos = canal
        canal.registerObserver(object : DataChannel.Observer {
            override fun onBufferedAmountChange(previousAmount: Long) = Unit
            override fun onStateChange() = Unit
            override fun onMessage(buffer: DataChannel.Buffer) {
                // Binary frames and anything over 512 bytes are dropped silently. A "play:"
                // message stays within this limit because enviarJuego caps its JSON at 480 bytes:
                // 5 + 480 = 485.
                if (buffer.binary || buffer.data.remaining() > 512) return
                val bytes = ByteArray(buffer.data.remaining())
                buffer.data.get(bytes)
                val mensaje = bytes.toString(Charsets.UTF_8)
                // Exact catalog codes are checked first, then the two prefixes; any other text is
                // ignored.
                if (mensaje in codigosImpacto) {
                    // Sólo se entregan códigos que pertenecen al catálogo.
                    listener.onImpactoRecibido(mensaje)
                } else if (mensaje.startsWith("chispa:")) {
                    // La chispa viaja por este canal y jamás utiliza el audio.
                    val carga = mensaje.removePrefix("chispa:")
                    // optString returns an empty string for a missing key, so a missing "id" fails
                    // the 1..48 length test. A missing "i" yields -1 and fails 0..99. Malformed
                    // JSON throws and runCatching maps it to false. For example,
                    // {"v":"1","t":"q","i":5,"id":"a"} passes.
                    val valida = runCatching {
                        val objeto = org.json.JSONObject(carga)
                        objeto.optString("v") == "1" &&
                            objeto.optString("t") == "q" &&
                            objeto.optInt("i", -1) in 0..99 &&
                            objeto.optString("id").length in 1..48
                    }.getOrDefault(false)
                    if (valida) {
                        // The listener gets the JSON without the "chispa:" prefix.
                        listener.onChispaRecibida(carga)
                    }
                } else if (mensaje.startsWith("play:")) {
                    // Mensajes del juego "gato": sólo se aceptan los tipos conocidos.
                    val carga = mensaje.removePrefix("play:")
                    // Only game "gato" with type start, move or close and an id of 1 to 40
                    // characters passes; the listener gets the payload without "play:".
                    val valida = runCatching {
                        val objeto = org.json.JSONObject(carga)
                        objeto.optString("g") == "gato" &&
                            objeto.optString("t") in setOf("start", "move", "close") &&
                            objeto.optString("id").length in 1..40
                    }.getOrDefault(false)
                    if (valida) {
                        listener.onJuegoRecibido(carga)
                    }
                }
            }
        })
    }

    // Recibe mensajes de control JSON y fragmentos binarios de video.
    private fun conectarCanalVideo(canal: DataChannel) {
        canalVideo = canal
        canal.registerObserver(object : DataChannel.Observer {
            // Buffer and state changes both wake threads blocked in esperarColaVideo, so they
            // re-check the buffered amount or notice the channel closed.
            override fun onBufferedAmountChange(previousAmount: Long) {
                synchronized(monitorColaVideo) { monitorColaVideo.notifyAll() }
            }

            override fun onStateChange() {
                synchronized(monitorColaVideo) { monitorColaVideo.notifyAll() }
            }

            override fun onMessage(buffer: DataChannel.Buffer) {
                val bytes = ByteArray(buffer.data.remaining())
                buffer.data.get(bytes)
                // Binary chunks are passed on with no size check here. Text is delivered as
                // control only up to 2,048 bytes, the same limit enviarControlVideo enforces on
                // sending.
                if (buffer.binary) {
                    listener.onVideoChunk(bytes)
                } else if (bytes.size <= 2_048) {
                    listener.onVideoControl(bytes.toString(Charsets.UTF_8))
                }
            }
        })
    }

    @Synchronized
    fun enviarControlVideo(json: String): Boolean {
        // Returns false without sending if the channel is missing or not OPEN, or if the UTF-8
        // form exceeds 2,048 bytes. A send that throws also yields false.
        val canal = canalVideo ?: return false
        if (canal.state() != DataChannel.State.OPEN) return false
        val bytes = json.toByteArray(Charsets.UTF_8)
        if (bytes.size > 2_048) return false
        return runCatching {
            canal.send(DataChannel.Buffer(ByteBuffer.wrap(bytes), false))
        }.getOrDefault(false)
    }

    @Synchronized
    fun enviarFragmentoVideo(datos: ByteArray): Boolean {
        val canal = canalVideo ?: return false
        // Chunks over 16 × 1,024 = 16,384 bytes are refused, so callers must split larger media
        // themselves.
        if (canal.state() != DataChannel.State.OPEN || datos.size > 16 * 1_024) return false
        return runCatching {
            canal.send(DataChannel.Buffer(ByteBuffer.wrap(datos), true))
        }.getOrDefault(false)
    }

    /**
     * When there is no video channel this reports Long.MAX_VALUE, so a caller comparing it with a
     * threshold treats the queue as full.
     */
    @Synchronized
    fun bufferVideoPendiente(): Long = canalVideo?.bufferedAmount() ?: Long.MAX_VALUE

    // Contrapresión: espera sin usar CPU a que el buffer del canal baje del umbral
    // o a que se agote el tiempo máximo.
    fun esperarColaVideo(umbralBytes: Long, tiempoMaximoMs: Long): Boolean {
        // The deadline uses elapsedRealtime, so wall-clock changes do not stretch or shorten the
        // wait.
        val fin = SystemClock.elapsedRealtime() + tiempoMaximoMs
        synchronized(monitorColaVideo) {
            while (true) {
                // The channel field is re-read on every pass because close can clear it while this
                // thread waits. A cleared or non-OPEN channel ends the wait with false.
                val canal = canalVideo ?: return false
                if (canal.state() != DataChannel.State.OPEN) return false
                if (canal.bufferedAmount() <= umbralBytes) return true
                val restante = fin - SystemClock.elapsedRealtime()
                if (restante <= 0L) return false
                try {
                    // Waits are capped at 250 ms so the buffer is polled even without a
                    // notification. With a 1,000 ms limit and a buffer that never drains, this
                    // loops about four times, then returns false.
                    monitorColaVideo.wait(minOf(restante, 250L))
                } catch (_: InterruptedException) {
                    // The interrupt flag is set again so the caller can still see the
                    // interruption.
                    Thread.currentThread().interrupt()
                    return false
                }
            }
        }
    }

    // Sólo acepta códigos del catálogo exacto.
    @Synchronized
    fun enviarImpacto(codigo: String): Boolean {
        if (codigo !in codigosImpacto) return false
        val canal = canalImpactos ?: return false
        if (canal.state() != DataChannel.State.OPEN) return false
        return runCatching {
            canal.send(DataChannel.Buffer(ByteBuffer.wrap(codigo.toByteArray(Charsets.UTF_8)), false))
        }.getOrDefault(false)
    }

    // Transporte mínimo para una Chispa; se valida igual que al recibirla.
    @Synchronized
    fun enviarChispa(indice: Int, id: String): Boolean {
        // The same ranges the receiver checks, so a message built here passes the remote
        // validation.
        if (indice !in 0..99 || id.length !in 1..48) return false

        val canal = canalImpactos ?: return false
        if (canal.state() != DataChannel.State.OPEN) return false

        // JSONObject handles escaping of the id, so the receiver's JSON parse succeeds for any id
        // string.
        val mensaje = org.json.JSONObject()
            .put("v", "1")
            .put("t", "q")
            .put("i", indice)
            .put("id", id)
            .toString()
        return runCatching {
            canal.send(DataChannel.Buffer(ByteBuffer.wrap("chispa:$mensaje".toByteArray(Charsets.UTF_8)), false))
        }.getOrDefault(false)
    }

    @Synchronized
    fun enviarJuego(json: String): Boolean {
        // Only the size is checked before sending. The remote side drops payloads that are not a
        // valid "gato" game message, and this method still returns true for them.
        if (json.toByteArray(Charsets.UTF_8).size > 480) return false
        val canal = canalImpactos ?: return false
        if (canal.state() != DataChannel.State.OPEN) return false
        return runCatching {
            canal.send(DataChannel.Buffer(ByteBuffer.wrap("play:$json".toByteArray(Charsets.UTF_8)), false))
        }.getOrDefault(false)
    }

    @Synchronized
    fun start(): Boolean {
        // Repeated calls after a successful start do nothing. A missing RECORD_AUDIO permission
        // reports an error and returns false without touching audio routing.
        if (started) return true
        if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED) {
            listener.onError("Falta permiso RECORD_AUDIO")
            return false
        }

        return try {
            PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(appContext).createInitializationOptions()
            )
            // Mode and speaker are saved before being switched to communication mode on the
            // loudspeaker.
            previousMode = audioManager.mode
            previousSpeaker = audioManager.isSpeakerphoneOn
            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
            audioManager.isSpeakerphoneOn = true
            // started is set before the factory is built so that, if a later step throws, the
            // catch's close() still restores the saved routing.
            started = true // from here close() restores the audio routing

            // The factory uses this audio module with the hardware echo canceler and noise
            // suppressor requested.
            deviceModule = JavaAudioDeviceModule.builder(appContext)
                .setUseHardwareAcousticEchoCanceler(true)
                .setUseHardwareNoiseSuppressor(true)
                .createAudioDeviceModule()
            factory = PeerConnectionFactory.builder()
                .setAudioDeviceModule(deviceModule)
                .createPeerConnectionFactory()

            val config = PeerConnection.RTCConfiguration(iceServers).apply {
                sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            }
            connection = factory?.createPeerConnection(config, object : PeerConnection.Observer {
                override fun onIceCandidate(candidate: IceCandidate?) {
                    candidate?.let { listener.onLocalIceCandidate(it.sdpMid, it.sdpMLineIndex, it.sdp) }
                }
                override fun onDataChannel(channel: DataChannel?) {
                    // Incoming channels are matched by label. This is how the answering side gets
                    // the two channels the offering side created.
                    if (channel?.label() == "frecuencia_impactos") {
                        conectarCanalImpactos(channel)
                    }
                    if (channel?.label() == "frecuencia_video") {
                        conectarCanalVideo(channel)
                    }
                }
                override fun onConnectionChange(state: PeerConnection.PeerConnectionState?) {
                    state?.let { listener.onConnectionState(it) }
                }
                override fun onSignalingChange(state: PeerConnection.SignalingState?) = Unit
                override fun onIceConnectionChange(state: PeerConnection.IceConnectionState?) = Unit
                override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit
                override fun onIceGatheringChange(state: PeerConnection.IceGatheringState?) = Unit
                override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) = Unit
                override fun onAddStream(stream: MediaStream?) = Unit
                override fun onRemoveStream(stream: MediaStream?) = Unit
                override fun onRenegotiationNeeded() = Unit
                // A null PeerConnection is turned into an exception so the catch below reports it
                // and releases what was already built.
                override fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?) = Unit
            }) ?: throw IllegalStateException("No se pudo crear PeerConnection")

            audioSource = factory?.createAudioSource(MediaConstraints())
            localAudio = factory?.createAudioTrack("frecuencia_audio", audioSource)
            // The local microphone track is added before any offer or answer is created, so it
            // appears in the negotiated SDP.
            connection?.addTrack(localAudio, listOf("frecuencia_stream"))

            true
        } catch (e: Exception) {
            listener.onError("No se pudo iniciar WebRTC: ${e.message}")
            // close() disposes whatever was created so far and restores the audio routing, leaving
            // the object ready for another start().
            close()
            false
        }
    }

    // Quien crea la oferta abre ambos canales si todavía no existen.
    fun createOffer() {
        // Channels are created before the offer so the SDP includes the data section. A null check
        // skips creation on later offers, such as an ICE restart, so the existing channels are
        // kept.
        if (canalImpactos == null) {
            connection?.createDataChannel("frecuencia_impactos", DataChannel.Init())?.also(::conectarCanalImpactos)
        }
        if (canalVideo == null) {
            connection?.createDataChannel("frecuencia_video", DataChannel.Init())?.also(::conectarCanalVideo)
        }
        createLocalDescription(true)
    }
    // Permite forzar reconstrucción de caminos de destino sin destruir la sesión.
    fun restartIce() = createLocalDescription(offer = true, iceRestart = true)
    fun createAnswer() = createLocalDescription(false)

    /**
     * Two asynchronous steps: create the description, then set it locally. Only after both succeed
     * does the listener get the type as "offer" or "answer" together with the SDP text. A failure
     * at either step goes to onError.
     */
    private fun createLocalDescription(offer: Boolean, iceRestart: Boolean = false) {
        // Before start, or after close, this reports an error and returns without creating
        // anything.
        val peer = connection ?: return listener.onError("WebRTC no está iniciado")
        val constraints = MediaConstraints()
        // The IceRestart constraint is applied only to offers; an answer ignores iceRestart.
        if (offer && iceRestart) constraints.mandatory.add(MediaConstraints.KeyValuePair("IceRestart", "true"))
        val observer = object : SdpObserver {
            override fun onCreateSuccess(desc: SessionDescription?) {
                if (desc == null) return listener.onError("SDP vacío")
                peer.setLocalDescription(object : SimpleSdpObserver() {
                    override fun onSetSuccess() = listener.onLocalDescription(desc.type.canonicalForm(), desc.description)
                    override fun onSetFailure(error: String?) = listener.onError("Error SDP local: $error")
                }, desc)
            }
            override fun onCreateFailure(error: String?) = listener.onError("Error creando SDP: $error")
            override fun onSetFailure(error: String?) = listener.onError("Error SDP: $error")
            override fun onSetSuccess() = Unit
        }
        if (offer) peer.createOffer(observer, constraints) else peer.createAnswer(observer, constraints)
    }

    fun setRemoteDescription(type: String, sdp: String, onReady: () -> Unit = {}) {
        val peer = connection ?: return listener.onError("WebRTC no está iniciado")
        // The type is matched case-insensitively, so "Offer" works. Any other value reports an
        // error and the description is not applied.
        val sdpType = when (type.lowercase()) {
            "offer" -> SessionDescription.Type.OFFER
            "answer" -> SessionDescription.Type.ANSWER
            else -> return listener.onError("Tipo SDP inválido")
        }
        peer.setRemoteDescription(object : SimpleSdpObserver() {
            // onReady runs only after the remote description is set, for example so the caller can
            // then call createAnswer.
            override fun onSetSuccess() = onReady()
            override fun onSetFailure(error: String?) = listener.onError("Error SDP remoto: $error")
        }, SessionDescription(sdpType, sdp))
    }

    fun addRemoteIceCandidate(sdpMid: String?, sdpMLineIndex: Int, candidate: String): Boolean {
        // Returns false when the connection is not started or WebRTC rejects the candidate.
        return connection?.addIceCandidate(IceCandidate(sdpMid, sdpMLineIndex, candidate)) == true
    }

    /**
     * This mutes by disabling the track without renegotiating; before start it does nothing.
     */
    fun setMicrophoneEnabled(enabled: Boolean) { localAudio?.setEnabled(enabled) }

    @Synchronized
    fun close() {
        // Observers are unregistered before closing so no callbacks arrive during teardown. Each
        // step is in runCatching so one failure does not skip the rest. The senders share this
        // lock and esperarColaVideo reads the fields under monitorColaVideo, so the channels leave
        // the fields before they are disposed and no sender or waiter queries a disposed one.
        val impactos = canalImpactos
        val video = canalVideo
        // The fields are cleared and waiters are woken under monitorColaVideo, so esperarColaVideo
        // sees null on its next check and returns false.
        synchronized(monitorColaVideo) { canalImpactos = null; canalVideo = null; monitorColaVideo.notifyAll() }
        runCatching { impactos?.unregisterObserver() }
        runCatching { impactos?.close() }
        runCatching { impactos?.dispose() }
        runCatching { video?.unregisterObserver() }
        runCatching { video?.close() }
        runCatching { video?.dispose() }
        // The remaining objects are released in dependency order: track, connection, source,
        // factory, then the audio module. Each field is nulled so a repeated close does nothing.
        localAudio?.dispose(); localAudio = null
        connection?.close(); connection?.dispose(); connection = null
        audioSource?.dispose(); audioSource = null
        factory?.dispose(); factory = null
        deviceModule?.release(); deviceModule = null
        // Audio routing is restored once start() has switched it.
        if (started) {
            audioManager.mode = previousMode
            audioManager.isSpeakerphoneOn = previousSpeaker
        }
        // Clearing started lets a later start() run the whole setup again.
        started = false
    }

    /**
     * A base observer whose methods do nothing; callers override only the callbacks they need.
     */
    open class SimpleSdpObserver : SdpObserver {
        override fun onCreateSuccess(desc: SessionDescription?) = Unit
        override fun onSetSuccess() = Unit
        override fun onCreateFailure(error: String?) = Unit
        override fun onSetFailure(error: String?) = Unit
    }
}
