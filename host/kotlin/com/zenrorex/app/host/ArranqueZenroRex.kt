/*
 * Calls AlmacenClavesAndroid.registrar, runs MainActivity through create, start and resume, and
 * drains the main looper. It then prints each visible, non-blank TextView of the window
 * depth-first and draws the decor view into an ARGB_8888 bitmap, which is written as a
 * full-quality PNG.
 */
package com.zenrorex.app.host

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.zenrorex.app.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The host's start of the app (build/arrancar.sh): Robolectric launches MainActivity as a phone
 * would, prints the texts and buttons on screen and saves a screenshot to target/arranque.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ArranqueZenroRex {

    @Test
    fun arrancar() {
        AlmacenClavesAndroid.registrar()
        val actividad = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Runs everything posted to the main looper during setup, so layout and posted UI work
        // finish before views are read and measured.
        shadowOf(Looper.getMainLooper()).idle()

        val raiz = actividad.window.decorView
        println("== ${actividad.javaClass.simpleName} ==")
        imprimir(raiz)

        val captura = Bitmap.createBitmap(raiz.width, raiz.height, Bitmap.Config.ARGB_8888)
        raiz.draw(Canvas(captura))
        val png = File("target/arranque.png").absoluteFile
        png.parentFile.mkdirs()
        png.outputStream().use { captura.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Captura: $png (${captura.width}x${captura.height})")
    }

    private fun imprimir(vista: View) {
        // A view that is not VISIBLE returns before its children are visited, so a hidden
        // container hides its whole subtree from the listing.
        if (vista.visibility != View.VISIBLE) return
        if (vista is TextView && vista.text.isNotBlank()) {
            // Button extends TextView, so buttons pass the check above and only get a different
            // label here.
            println(if (vista is Button) "[botón] ${vista.text}" else "[texto] ${vista.text}")
        }
        if (vista is ViewGroup) for (i in 0 until vista.childCount) imprimir(vista.getChildAt(i))
    }
}
