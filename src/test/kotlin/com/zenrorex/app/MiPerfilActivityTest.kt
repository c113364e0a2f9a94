package com.zenrorex.app

import android.content.Context
import android.content.Intent
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MiPerfilActivityTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun sesion() {
        app.getSharedPreferences("zenrorex_usuario", Context.MODE_PRIVATE).edit().putInt("usuario_id", 5).commit()
    }

    private fun abrir(perfilId: Long?) = Robolectric.buildActivity(MiPerfilActivity::class.java,
        Intent(app, MiPerfilActivity::class.java).apply { perfilId?.let { putExtra("usuario_id_perfil", it) } }).setup().get()

    @Test
    fun perfilAjenoPasaAlPerfilPublicoYElPropioSeQueda() {
        val ajeno = abrir(9L)
        val publico = shadowOf(ajeno).nextStartedActivity
        assertEquals("com.zenrorex.app.PerfilPublicoActivity", publico.component?.className)
        assertEquals(9L, publico.getLongExtra("usuario_id", 0L))
        assertTrue(ajeno.isFinishing)

        val propio = abrir(5L)
        assertFalse(propio.isFinishing)
    }

    @Test
    fun botonesAbrenSusPantallasConSusDatos() {
        val perfil = abrir(null)
        val pulsar = { id: Int -> perfil.findViewById<TextView>(id).performClick(); shadowOf(perfil).nextStartedActivity }

        val edicion = pulsar(R.id.btnEditarPerfil)
        assertEquals(PerfilSonideroActivity::class.java.name, edicion.component?.className)
        assertTrue(edicion.getBooleanExtra("modo_edicion", false))
        assertEquals(5L, pulsar(R.id.btnVistaPerfil).getLongExtra("usuario_id", 0L))
        assertEquals(5L, pulsar(R.id.btnVistaClipx).getLongExtra("clipx_autor_perfil_id", 0L))
        assertEquals(PerfilTarjetaDoradaActivity::class.java.name, pulsar(R.id.btnTarjetaDorada).component?.className)
        assertEquals("com.zenrorex.app.MisEventosActivity", pulsar(R.id.btnPromocionar).component?.className)
        assertEquals("com.zenrorex.app.CajaSonideraActivity", pulsar(R.id.btnVistaMezclar).component?.className)
        assertEquals(ChatsActivity::class.java.name, pulsar(R.id.btnMisChats).component?.className)
    }
}
