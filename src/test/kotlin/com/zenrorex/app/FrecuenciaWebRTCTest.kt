package com.zenrorex.app

import android.Manifest
import android.media.AudioManager
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import kotlin.random.Random
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.webrtc.PeerConnection

@RunWith(RobolectricTestRunner::class)
class FrecuenciaWebRTCTest {
    private val app = RuntimeEnvironment.getApplication()

    // One side of the call; its signalling hands descriptions and candidates to the other side.
    class Lado : FrecuenciaWebRTC.Listener {
        lateinit var otro: FrecuenciaWebRTC
        val eventos = LinkedBlockingQueue<String>()
        val foto = ByteArrayOutputStream()
        override fun onLocalDescription(type: String, sdp: String) =
            otro.setRemoteDescription(type, sdp) { if (type == "offer") otro.createAnswer() }
        override fun onLocalIceCandidate(sdpMid: String, sdpMLineIndex: Int, candidate: String) {
            if (!otro.addRemoteIceCandidate(sdpMid, sdpMLineIndex, candidate)) onError("candidato rechazado")
        }
        override fun onConnectionState(state: PeerConnection.PeerConnectionState) = eventos.put("estado $state")
        override fun onError(message: String) = eventos.put("error $message")
        override fun onImpactoRecibido(codigo: String) = eventos.put("impacto $codigo")
        override fun onChispaRecibida(mensaje: String) = eventos.put("chispa $mensaje")
        override fun onJuegoRecibido(mensaje: String) = eventos.put("juego $mensaje")
        override fun onVideoControl(mensaje: String) = eventos.put("control $mensaje")
        override fun onVideoChunk(datos: ByteArray) = foto.write(datos)

        // The next event starting with prefijo (without it); an error on the way fails.
        fun esperar(prefijo: String): String {
            while (true) {
                val e = eventos.poll(10, TimeUnit.SECONDS) ?: throw AssertionError("no llegó: $prefijo")
                assertFalse(e, e.startsWith("error"))
                if (e.startsWith(prefijo)) return e.removePrefix(prefijo)
            }
        }
    }

    // Two started peers joined through each other's listener, once both report CONNECTED.
    private fun conectar(a: Lado, b: Lado): Pair<FrecuenciaWebRTC, FrecuenciaWebRTC> {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val fa = FrecuenciaWebRTC(app, a); val fb = FrecuenciaWebRTC(app, b)
        a.otro = fb; b.otro = fa
        assertTrue(fa.start() && fb.start())
        fa.createOffer()
        a.esperar("estado CONNECTED"); b.esperar("estado CONNECTED")
        return fa to fb
    }

    @Test
    fun impactoChispaJugadaYFotoLleganAlOtroLado() {
        val a = Lado(); val b = Lado()
        val (fa, fb) = conectar(a, b)

        assertTrue(fa.enviarImpacto("corazon"))
        assertEquals("corazon", b.esperar("impacto "))
        assertTrue(fb.enviarChispa(7, "q-7"))
        assertEquals("q-7", JSONObject(a.esperar("chispa ")).getString("id"))
        assertTrue(fa.enviarJuego("""{"g":"gato","t":"move","id":"p1","celda":4}"""))
        assertEquals(4, JSONObject(b.esperar("juego ")).getInt("celda"))

        // A noisy 120x90 PNG: about 32 KB, sent in 16 KiB chunks between two control messages.
        val imagen = BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 120) for (y in 0 until 90) imagen.setRGB(x, y, Random.nextInt())
        val png = ByteArrayOutputStream().also { ImageIO.write(imagen, "png", it) }.toByteArray()
        assertTrue(fa.enviarControlVideo("""{"foto":${png.size}}"""))
        for (i in png.indices step 16_384) {
            assertTrue(fa.esperarColaVideo(0, 5_000))
            assertTrue(fa.enviarFragmentoVideo(png.copyOfRange(i, minOf(i + 16_384, png.size))))
        }
        assertTrue(fa.enviarControlVideo("""{"fin":true}"""))
        assertEquals(png.size, JSONObject(b.esperar("control ")).getInt("foto"))
        b.esperar("control {\"fin\"")
        assertArrayEquals(png, b.foto.toByteArray())
        assertEquals(imagen.getRGB(119, 89), ImageIO.read(b.foto.toByteArray().inputStream()).getRGB(119, 89))
    }

    @Test
    fun rechazaLoQueNoValeYCerrarUnLadoCierraElOtro() {
        val a = Lado(); val b = Lado()
        val (fa, fb) = conectar(a, b)

        // Sending checks the exact catalogue and the chispa bounds; the peer drops bad game text.
        assertFalse(fa.enviarImpacto("dragon"))
        assertFalse(fa.enviarImpacto("Corazon"))
        assertFalse(fa.enviarChispa(100, "q"))
        assertFalse(fa.enviarJuego("x".repeat(481)))
        assertTrue(fa.enviarJuego("""{"g":"gato","t":"move""""))
        assertTrue(fa.enviarJuego("""{"g":"gato","t":"saltar","id":"p1"}"""))
        assertTrue(fa.enviarJuego("""{"g":"gato","t":"close","id":"p1"}"""))
        assertEquals("close", JSONObject(b.esperar("juego ")).getString("t"))

        fa.close()
        b.esperar("estado CLOSED")
        assertFalse(fb.enviarImpacto("corazon"))
        assertFalse(fb.enviarControlVideo("{}"))
    }

    @Test
    fun startFallidoNoDejaElTelefonoEnModoLlamada() {
        val audio = app.getSystemService(AudioManager::class.java)
        val lado = Lado()
        val f = FrecuenciaWebRTC(app, lado, listOf(PeerConnection.IceServer.builder("http://nada.example").createIceServer()))
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        assertFalse(f.start())
        assertEquals("error Falta permiso RECORD_AUDIO", lado.eventos.poll())

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        assertFalse(f.start())
        assertEquals("error No se pudo iniciar WebRTC: No se pudo crear PeerConnection", lado.eventos.poll())
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
        assertFalse(audio.isSpeakerphoneOn)
        f.createOffer()
        assertEquals("error WebRTC no está iniciado", lado.eventos.poll())
    }
}
