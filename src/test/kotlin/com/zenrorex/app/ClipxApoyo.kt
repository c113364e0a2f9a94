package com.zenrorex.app

import android.content.Context
import android.graphics.Bitmap
import android.media.FaceDetector
import android.os.Looper
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import kotlin.random.Random

/** Test support for the ClipX tests: server calls, a hand-made MP4, WorkManager, waiting. */
object ClipxApoyo {
    const val API = "https://servidor.example/zenrorex/api/"

    /** Runs the main looper until the condition holds (background threads post to it). */
    fun esperar(segundos: Int = 30, condicion: () -> Boolean) {
        val fin = System.currentTimeMillis() + segundos * 1000L
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condicion()) return
            check(System.currentTimeMillis() < fin) { "Tiempo agotado esperando" }
            Thread.sleep(40)
        }
    }

    /** A fresh WorkManager for this test's application (the manifest has no startup provider). */
    fun iniciarWorkManager(ctx: Context) {
        WorkManagerImpl.setDelegate(WorkManagerImpl(ctx, Configuration.Builder().build()))
    }

    /** Leaves WorkManager uninitialised again for the tests that follow. */
    fun cerrarWorkManager() = WorkManagerImpl.setDelegate(null)

    fun pedirJson(url: String, cuerpo: JSONObject? = null): JSONObject {
        val c = URL(url).openConnection() as HttpURLConnection
        if (cuerpo != null) {
            c.requestMethod = "POST"; c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(cuerpo.toString().toByteArray()) }
        }
        return JSONObject((if (c.responseCode < 400) c.inputStream else c.errorStream).bufferedReader().readText())
    }

    /** Registers a new user with a public name on the replacement server; returns its id. */
    fun crearUsuario(nombreDj: String): Long {
        val id = pedirJson(API + "registro.php", JSONObject().put("nombre", nombreDj)
            .put("correo", "clipx${System.nanoTime()}@prueba.example").put("password", "secreta1"))
            .getJSONObject("usuario").getLong("id")
        pedirJson(API + "actualizar_perfil.php", JSONObject().put("usuario_id", id).put("nombre_dj", nombreDj)
            .put("tipo_usuario", "conectar").put("pais", "México").put("ciudad", "CDMX"))
        return id
    }

    private fun caja(tipo: String, vararg partes: ByteArray): ByteArray {
        val cuerpo = partes.fold(ByteArray(0)) { a, b -> a + b }
        return ByteBuffer.allocate(8 + cuerpo.size).putInt(8 + cuerpo.size).put(tipo.toByteArray()).put(cuerpo).array()
    }

    private fun enteros(vararg v: Int) = ByteBuffer.allocate(4 * v.size).apply { v.forEach { putInt(it) } }.array()

    /** A minimal MP4 (ftyp, moov/mvhd with the duration, mdat of random bytes). */
    fun crearMp4(archivo: File, duracionMs: Int): File {
        val mvhd = caja("mvhd", enteros(0, 0, 0, 1000, duracionMs, 0x00010000), byteArrayOf(1, 0), ByteArray(10),
            enteros(0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000), ByteArray(24), enteros(2))
        archivo.writeBytes(caja("ftyp", "isom".toByteArray(), enteros(512), "isomiso2mp41".toByteArray()) +
            caja("moov", mvhd) + caja("mdat", Random.nextBytes(4096)))
        return archivo
    }
}

/**
 * android.media.FaceDetector is native on a device; this stand-in finds the one face drawn in a
 * frame as the box of skin-coloured pixels (midpoint = its centre, eyes 45 % of its width apart).
 */
@Implements(FaceDetector::class)
class SombraDetectorCaras {
    @RealObject
    private lateinit var real: FaceDetector

    @Implementation
    fun findFaces(bitmap: Bitmap, faces: Array<FaceDetector.Face?>): Int {
        var x0 = Int.MAX_VALUE; var y0 = Int.MAX_VALUE; var x1 = -1; var y1 = -1
        for (y in 0 until bitmap.height step 2) for (x in 0 until bitmap.width step 2) {
            val c = bitmap.getPixel(x, y)
            val piel = kotlin.math.abs(((c shr 16) and 255) - 224) < 24 &&
                kotlin.math.abs(((c shr 8) and 255) - 172) < 24 && kotlin.math.abs((c and 255) - 105) < 24
            if (piel) { x0 = minOf(x0, x); y0 = minOf(y0, y); x1 = maxOf(x1, x); y1 = maxOf(y1, y) }
        }
        if (x1 < 0 || faces.isEmpty()) return 0
        val cara = FaceDetector.Face::class.java.getDeclaredConstructor(FaceDetector::class.java)
            .apply { isAccessible = true }.newInstance(real)
        fun poner(campo: String, valor: Float) =
            FaceDetector.Face::class.java.getDeclaredField(campo).apply { isAccessible = true }.setFloat(cara, valor)
        poner("mConfidence", 0.9f); poner("mMidPointX", (x0 + x1) / 2f); poner("mMidPointY", (y0 + y1) / 2f)
        poner("mEyesDist", (x1 - x0) * 0.45f)
        faces[0] = cara
        return 1
    }
}
