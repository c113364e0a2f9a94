package com.zenrorex.app

import android.content.Context
import android.graphics.Bitmap
import android.media.FaceDetector
import androidx.work.Configuration
import androidx.work.impl.TestWorkManagerImpl
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import java.io.File
import java.nio.ByteBuffer
import kotlin.random.Random

/** Test support for the ClipX and video editor tests: WorkManager, a hand-made MP4. */
object ClipxApoyo {
    /**
     * A fresh WorkManager for this test's application (the manifest has no startup provider); its
     * database is in memory, so [configuracion] may also run the work on the calling thread.
     */
    fun iniciarWorkManager(ctx: Context, configuracion: Configuration = Configuration.Builder().build()) {
        WorkManagerImpl.setDelegate(TestWorkManagerImpl(ctx, configuracion, WorkManagerTaskExecutor(configuracion.taskExecutor)))
    }

    /** Leaves WorkManager uninitialised again for the tests that follow. */
    fun cerrarWorkManager() = WorkManagerImpl.setDelegate(null)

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
