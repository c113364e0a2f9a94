package com.zenrorex.app

import android.os.Looper
import android.widget.Button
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
}
