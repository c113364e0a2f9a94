/*
 * Checks PerfilTarjetaDoradaActivity's navigation: button_first moves the nav host from
 * FirstFragment to SecondFragment and button_second comes back. The action bar title follows the
 * current destination and goes back with the toolbar's Up arrow. Each click is followed by idling
 * the main looper, so queued navigation and title updates run before the assertion.
 */
package com.zenrorex.app

import android.os.Looper
import android.widget.Button
import android.widget.ImageButton
import androidx.appcompat.widget.Toolbar
import androidx.navigation.fragment.NavHostFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TarjetaDoradaTest {

    @Test
    fun vaAlSegundoFragmentoYRegresa() {
        val a = Robolectric.buildActivity(PerfilTarjetaDoradaActivity::class.java).setup().get()
        val nav = (a.supportFragmentManager.findFragmentById(R.id.nav_host_fragment_content_perfil_tarjeta_dorada)
            as NavHostFragment).navController
        assertEquals(R.id.FirstFragment, nav.currentDestination!!.id)

        a.findViewById<Button>(R.id.button_first).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(R.id.SecondFragment, nav.currentDestination!!.id)

        a.findViewById<Button>(R.id.button_second).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(R.id.FirstFragment, nav.currentDestination!!.id)
    }

    @Test
    fun elTituloSigueAlFragmentoYArribaRegresa() {
        val a = Robolectric.buildActivity(PerfilTarjetaDoradaActivity::class.java).setup().get()
        assertEquals("Tarjeta dorada", a.supportActionBar!!.title)
        a.findViewById<Button>(R.id.button_first).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Reverso", a.supportActionBar!!.title)

        // The toolbar's Up arrow.
        val barra = a.findViewById<Toolbar>(R.id.toolbar)
        (0 until barra.childCount).map(barra::getChildAt).single { it is ImageButton }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Tarjeta dorada", a.supportActionBar!!.title)
    }
}
