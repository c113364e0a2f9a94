/*
 * Drives MisEventosActivity under Robolectric against the live backend, clicking the screen's
 * widgets and checking both the views and the server's JSON. abrir must run before any view
 * lookup, because the activity reads the preferences written there. miEvento and miBanner query
 * the server directly to confirm what the screen saved. The first test is one ordered story
 * (create, reload, edit, banner, public profile), and each step depends on the data left by the
 * one before. The second test checks the load-error path with an id that matches no user.
 */
package com.zenrorex.app

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.zenrorex.app.AyudaPerfiles.esperar
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.URL
import java.time.Duration
import java.util.Calendar
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class MisEventosTest {

    private fun abrir(usuarioId: Int): MisEventosActivity {
        // Both keys are written with commit() so they are on disk before setup() runs the
        // activity's lifecycle; a later call overwrites them.
        RuntimeEnvironment.getApplication().getSharedPreferences("zenrorex_usuario", 0).edit()
            .putInt("usuario_id", usuarioId).putString("nombre_dj", "DJ Eventos").commit()
        return Robolectric.buildActivity(MisEventosActivity::class.java).setup().get()
    }

    /**
     * Returns only the first event in the server's list; for the user created in the test, that is
     * the one event the screen made.
     */
    private fun miEvento(id: Int) = AyudaPerfiles.postJson(AyudaPerfiles.API.replace("servidor", "api") +
        "mis_eventos.php", JSONObject().put("usuario_id", id)).getJSONArray("eventos").getJSONObject(0)

    /**
     * Built the same way, from AyudaPerfiles.API with "servidor" replaced by "api"; the reply
     * carries tiene_banner and, once a banner is saved, a banner object with diseno.
     */
    private fun miBanner(id: Int) = AyudaPerfiles.postJson(AyudaPerfiles.API.replace("servidor", "api") +
        "obtener_mi_banner.php", JSONObject().put("usuario_id", id))

    @Test
    fun creaEditaEventoYGuardaBannerEnLosTresDisenos() {
        val u = AyudaPerfiles.crearUsuario()
        var a = abrir(u.id)
        // These local helpers read through the var a, so after the activity is reopened they find
        // views on the new instance.
        fun <T : View> v(id: Int): T = a.findViewById(id)
        fun crear() = v<TextView>(R.id.btnCrearNuevoEvento)
        fun guardar() = v<TextView>(R.id.btnGuardarEvento)
        // Yields the card's name only when exactly one card is listed; with zero or several cards
        // the chain gives null, toString() turns it into "null", and the comparison fails.
        fun nombreTarjeta() = v<LinearLayout>(R.id.listaTarjetasEventos).takeIf { it.childCount == 1 }
            ?.getChildAt(0)?.findViewById<TextView>(R.id.txtNombreEventoItem)?.text.toString()
        val sinEventos = v<TextView>(R.id.txtSinEventos)
        esperar { sinEventos.text == "TODAVÍA NO TIENES EVENTO" }
        assertEquals(View.VISIBLE, v<View>(R.id.contenedorSinEventos).visibility)
        assertEquals("+ CREAR EVENTO", crear().text.toString())

        // New event: a missing name, then a missing date, are refused with the screen's messages.
        crear().performClick()
        assertEquals(View.VISIBLE, v<View>(R.id.contenedorFormularioEvento).visibility)
        guardar().performClick()
        assertEquals("Escribe el nombre del evento", v<EditText>(R.id.edtNombreEvento).error.toString())
        v<EditText>(R.id.edtNombreEvento).setText("Baile de aniversario")
        guardar().performClick()
        assertEquals("Selecciona la fecha del evento.", ShadowToast.getTextOfLatestToast())

        // Tomorrow is used so the date lies in the future; updateDate takes Calendar's zero-based
        // month, as DatePickerDialog expects.
        val manana = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1) }
        v<TextView>(R.id.txtSeleccionarFechaEvento).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            updateDate(manana.get(Calendar.YEAR), manana.get(Calendar.MONTH), manana.get(Calendar.DAY_OF_MONTH))
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // Idling the main looper lets the dialog's callback fill the field before the next picker
        // is opened.
        shadowOf(Looper.getMainLooper()).idle()
        v<TextView>(R.id.txtSeleccionarHoraEvento).performClick()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply {
            // 21:30 is later shown on the card as "9:30 PM".
            updateTime(21, 30)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        shadowOf(Looper.getMainLooper()).idle()
        v<EditText>(R.id.edtPaisEvento).setText("México")
        v<EditText>(R.id.edtEstadoEvento).setText("Puebla")
        v<EditText>(R.id.edtCiudadEvento).setText("Cholula")
        v<EditText>(R.id.edtLugarEvento).setText("Salón Imperial")

        // The image comes from the picker (GetContent) as content made here.
        val imagenElegida = Uri.parse("content://com.zenrorex.prueba/evento.png")
        val png = ByteArrayOutputStream().also {
            // A real 40×30 PNG is encoded so that whatever reads the picked content gets valid
            // image bytes.
            ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        shadowOf(a.contentResolver).registerInputStreamSupplier(imagenElegida) { ByteArrayInputStream(png) }
        v<TextView>(R.id.btnSeleccionarImagenEvento).performClick()
        // The image button starts an activity for result; replaying that intent with RESULT_OK and
        // the content Uri returns the chosen file to the screen.
        val pedido = shadowOf(a).nextStartedActivityForResult
        shadowOf(a).receiveResult(pedido.intent, Activity.RESULT_OK, Intent().setData(imagenElegida))
        guardar().performClick()

        esperar { nombreTarjeta() == "BAILE DE ANIVERSARIO" }
        val tarjeta = v<LinearLayout>(R.id.listaTarjetasEventos).getChildAt(0)
        assertEquals("9:30 PM", tarjeta.findViewById<TextView>(R.id.txtHoraEventoItem).text.toString())
        // The location text puts the city before the state.
        assertEquals("Cholula, Puebla", tarjeta.findViewById<TextView>(R.id.txtUbicacionEventoItem).text.toString())
        assertEquals("VER TU AD", tarjeta.findViewById<TextView>(R.id.txtVerEventoItem).text.toString())
        assertEquals("ACTUALIZAR EVENTO", crear().text.toString())
        val imagen = miEvento(u.id).getString("imagen")
        // Fetching the URL shows the upload produced a readable file, not just a stored string.
        assertTrue(imagen, imagen.startsWith("https://"))
        assertTrue(URL(imagen).readBytes().isNotEmpty())

        // On a later visit the card loads; editing keeps the stored image when none is picked.
        a.finish()
        a = abrir(u.id)
        esperar { nombreTarjeta() == "BAILE DE ANIVERSARIO" }
        crear().performClick()
        assertEquals("Baile de aniversario", v<EditText>(R.id.edtNombreEvento).text.toString())
        v<EditText>(R.id.edtNombreEvento).setText("Baile de gala")
        guardar().performClick()
        esperar { nombreTarjeta() == "BAILE DE GALA" }
        // No new image was picked, so the edit must leave the stored URL unchanged.
        assertEquals(imagen, miEvento(u.id).getString("imagen"))

        // Banner: a blank title is refused; then each of the three designs is saved.
        val elegir = v<TextView>(R.id.btnSeleccionarBanner)
        elegir.performClick()
        // With the title still empty, choosing a design is refused and the server still reports no
        // banner.
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.seleccionarBannerUno).performClick()
        assertEquals("Escribe el título antes de guardar el banner.", ShadowToast.getTextOfLatestToast())
        assertFalse(miBanner(u.id).getBoolean("tiene_banner"))
        // Adding the user id keeps the title unique, so finding it among the profile's promotions
        // shows it is this user's banner.
        val titulo = "Gala sonidera ${u.id}"
        v<EditText>(R.id.edtTituloEditorBanner).setText(titulo)
        v<EditText>(R.id.edtFraseEditorBanner).setText("Toda la noche")
        for ((diseno, boton) in listOf(1 to R.id.seleccionarBannerUno, 2 to R.id.seleccionarBannerDos,
                3 to R.id.seleccionarBannerTres)) {
            elegir.performClick()
            val dialogo: Dialog = ShadowDialog.getLatestDialog()
            // Each dialog previews the typed title.
            assertEquals(titulo, dialogo.findViewById<TextView>(R.id.tituloBannerDos).text.toString())
            dialogo.findViewById<TextView>(boton).performClick()
            // The choose button is enabled again when the save ends; only then are the toast and
            // the server's diseno checked.
            esperar { elegir.isEnabled }
            assertEquals("Banner guardado correctamente.", ShadowToast.getTextOfLatestToast())
            assertEquals(diseno, miBanner(u.id).getJSONObject("banner").getInt("diseno"))
        }

        // The banner is among the promotions on the public profile.
        val perfil = Robolectric.buildActivity(PerfilPublicoActivity::class.java,
            Intent().putExtra("usuario_id", u.id.toLong())).setup().get()
        val promocion = perfil.findViewById<TextView>(R.id.txtNombrePromocion)
        esperar { promocion.text.isNotEmpty() }
        val vistos = mutableSetOf<String>()
        // The profile rotates its promotions; ten 7-second looper steps give each one time to
        // appear, and every text seen is collected.
        repeat(10) {
            vistos += promocion.text.toString()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7))
        }
        assertTrue(vistos.toString(), titulo in vistos)
    }

    @Test
    fun errorDeCargaSeMuestra() {
        // 999_999_999 is picked to match no user, so the load fails with the server's message.
        val a = abrir(999_999_999)
        val sinEventos = a.findViewById<TextView>(R.id.txtSinEventos)
        esperar { sinEventos.text == "NO SE PUDO CARGAR EL EVENTO" }
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.contenedorSinEventos).visibility)
        assertEquals("Usuario no encontrado.", ShadowToast.getTextOfLatestToast())
    }
}
