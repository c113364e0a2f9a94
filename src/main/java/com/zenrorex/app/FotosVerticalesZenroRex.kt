/*
 * Loads a photo from a content Uri as an upright Bitmap and draws it into a vertical frame. cargar
 * reads the EXIF orientation, can decode a reduced size, rotates or mirrors the pixels to match
 * the EXIF tag, and then scales the result down to maxDimension. It recycles each intermediate
 * bitmap that it replaces. dibujar takes an already-loaded bitmap and paints a faded, low-detail
 * backdrop that fills the whole area, then the complete photo fitted and centred over it.
 */
package com.zenrorex.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.media.ExifInterface
import android.net.Uri
import kotlin.math.max
import kotlin.math.min

object FotosVerticalesZenroRex {
    fun cargar(contexto: Context, uri: Uri, maxDimension: Int = 0): Bitmap? {
        // EXIF is read from its own stream because decoding uses up a stream. Any failure, or a
        // Uri that can't be opened, counts as no rotation.
        val orientacion = try {
            contexto.contentResolver.openInputStream(uri)?.use { flujo ->
                ExifInterface(flujo).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            } ?: ExifInterface.ORIENTATION_NORMAL
        } catch (_: Exception) {
            ExifInterface.ORIENTATION_NORMAL
        }

        val opciones = BitmapFactory.Options()
        if (maxDimension > 0) {
            // With inJustDecodeBounds set, this decode only fills outWidth and outHeight and
            // allocates no pixels.
            opciones.inJustDecodeBounds = true
            contexto.contentResolver.openInputStream(uri)?.use { flujo ->
                BitmapFactory.decodeStream(flujo, null, opciones)
            }
            var muestreo = 1
            // The sample size doubles until the long side is at most twice maxDimension. For a
            // 4000 px side and a limit of 1000, it stops at 2 and decodes 2000 px, and the exact
            // scaling further down brings that to 1000.
            while (max(opciones.outWidth, opciones.outHeight) / muestreo > maxDimension * 2) {
                muestreo *= 2
            }
            opciones.inSampleSize = muestreo
            opciones.inJustDecodeBounds = false
        }

        val original = contexto.contentResolver.openInputStream(uri)?.use { flujo ->
            BitmapFactory.decodeStream(flujo, null, opciones)
        } ?: return null

        val matriz = Matrix()
        when (orientacion) {
            ExifInterface.ORIENTATION_ROTATE_90 -> matriz.setRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matriz.setRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> matriz.setRotate(270f)
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matriz.setScale(-1f, 1f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> matriz.setScale(1f, -1f)
            // Transpose is a 90° turn followed by a horizontal mirror. Transverse uses 270° plus
            // the same mirror.
            ExifInterface.ORIENTATION_TRANSPOSE -> { matriz.setRotate(90f); matriz.postScale(-1f, 1f) }
            ExifInterface.ORIENTATION_TRANSVERSE -> { matriz.setRotate(270f); matriz.postScale(-1f, 1f) }
        }

        val orientada = if (!matriz.isIdentity) {
            // createBitmap can return the same object when nothing changes, so the source is
            // recycled only when a new bitmap came back.
            Bitmap.createBitmap(original, 0, 0, original.width, original.height, matriz, true).also { nueva ->
                if (nueva != original) original.recycle()
            }
        } else original

        // No scaling happens when maxDimension is zero or less, or when the image already fits.
        if (maxDimension <= 0 || max(orientada.width, orientada.height) <= maxDimension) return orientada
        // For 2000x1500 with a limit of 1000, the scale is 0.5 and the result is 1000x750.
        // coerceAtLeast keeps very thin images at least 1 px wide or tall.
        val escala = maxDimension.toFloat() / max(orientada.width, orientada.height).toFloat()
        val ancho = (orientada.width * escala).toInt().coerceAtLeast(1)
        val alto = (orientada.height * escala).toInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(orientada, ancho, alto, true).also { escalada ->
            if (escalada != orientada) orientada.recycle()
        }
    }

    fun dibujar(canvas: Canvas, bitmap: Bitmap, ancho: Float, alto: Float, pincel: Paint) {
        // Nothing is drawn for a recycled or empty bitmap or for an area with no size.
        if (bitmap.isRecycled || bitmap.width <= 0 || bitmap.height <= 0 || ancho <= 0f || alto <= 0f) return

        // Se dibuja un fondo con difuminado preparado sin algoritmos pesados en tiempo real:
        // primero se reduce a 12x20 y luego se amplía con filtro lineal para simular el difuminado.
        val escalaFondo = max(ancho / bitmap.width.toFloat(), alto / bitmap.height.toFloat())
        // The backdrop uses the larger scale so it covers the area and overflows on one axis. A
        // 1000x2000 bitmap in 1080x1920 scales by 1.08 to 1080x2160, which starts at y = -120.
        val anchoFondo = bitmap.width * escalaFondo
        val altoFondo = bitmap.height * escalaFondo
        val destinoFondo = RectF((ancho - anchoFondo) / 2f, (alto - altoFondo) / 2f, (ancho + anchoFondo) / 2f, (alto + altoFondo) / 2f)
        // A new thumbnail is made on every call and recycled right after it is drawn.
        val miniatura = Bitmap.createScaledBitmap(bitmap, 12, 20, true)
        // The backdrop takes the clip's fade and colour filter from pincel, as the photo does.
        val pincelFondo = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply { alpha = 155 * pincel.alpha / 255; colorFilter = pincel.colorFilter }
        canvas.drawBitmap(miniatura, null, destinoFondo, pincelFondo)
        miniatura.recycle()

        // La foto frontal se encaja completa para mostrar la imagen real sin recorte.
        val escalaFrontal = min(ancho / bitmap.width.toFloat(), alto / bitmap.height.toFloat())
        val anchoFrontal = bitmap.width * escalaFrontal
        val altoFrontal = bitmap.height * escalaFrontal
        val destinoFrontal = RectF((ancho - anchoFrontal) / 2f, (alto - altoFrontal) / 2f, (ancho + anchoFrontal) / 2f, (alto + altoFrontal) / 2f)
        canvas.drawBitmap(bitmap, null, destinoFrontal, pincel)
    }
}
