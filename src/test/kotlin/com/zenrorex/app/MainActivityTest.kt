package com.zenrorex.app

import android.content.Context
import android.content.Intent
import androidx.appcompat.widget.AppCompatButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun prefs() = RuntimeEnvironment.getApplication()
        .getSharedPreferences("zenrorex_usuario", Context.MODE_PRIVATE)

    @Test
    fun inicioEntregaALoginYARegistro() {
        val actividad = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val sombra = shadowOf(actividad)

        actividad.findViewById<AppCompatButton>(R.id.btnIniciarSesion).performClick()
        assertEquals(LoginActivity::class.java.name, sombra.nextStartedActivity.component?.className)

        actividad.findViewById<AppCompatButton>(R.id.btnCrearCuenta).performClick()
        assertEquals(RegistroActivity::class.java.name, sombra.nextStartedActivity.component?.className)
        assertFalse(actividad.isFinishing)
    }

    @Test
    fun sesionAbiertaSigueComoElLogin() {
        // With a DJ name: welcome screen, or my profile once the profile was saved; without one:
        // create the profile.
        for ((nombreDj, completada, destino) in listOf(Triple("DJ Uno", false, BienvenidaZenrorexActivity::class.java),
                                                       Triple("DJ Uno", true, MiPerfilActivity::class.java),
                                                       Triple("", true, PerfilSonideroActivity::class.java))) {
            prefs().edit().putBoolean("sesion_iniciada", true).putInt("usuario_id", 7)
                .putString("nombre_dj", nombreDj).putBoolean("bienvenida_completada", completada).commit()
            val actividad = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val siguiente = shadowOf(actividad).nextStartedActivity
            assertEquals(destino.name, siguiente.component?.className)
            assertTrue(siguiente.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
            assertTrue(actividad.isFinishing)
        }
    }
}
