/*
 * Drives the account screens with Robolectric against the running replacement server. It covers
 * registration, logout, wrong and right logins, password recovery with the code read from the
 * server's log, the welcome, location and photo profile flow, and the error each form shows for an
 * empty field. The screens and the tests share state through the SharedPreferences file
 * "zenrorex_usuario", mainly the keys sesion_iniciada, usuario_id and tipo_usuario, so tests set
 * or clear it directly to put a screen in the state they need. The helpers build a fully set-up
 * activity, type into a field and tap a view. They also pop the next intent that activity started,
 * which is how one screen's result becomes the next screen's input.
 */
package com.zenrorex.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.exifinterface.media.ExifInterface
import com.google.firebase.FirebaseApp
import com.zenrorex.app.host.AlmacenClavesAndroid
import com.zenrorex.app.AyudaPerfiles.esperar
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** The account jobs through their screens, against the running replacement server (stubs/servidor). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CuentaTest {

    /**
     * A getter, so the application is fetched on every use instead of being kept from
     * construction.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The same preferences file the screens read and write, opened fresh on each call.
     */
    private fun prefs() = app.getSharedPreferences("zenrorex_usuario", Context.MODE_PRIVATE)
    /**
     * Each call gives a new address based on nanoTime, so a registration never collides with an
     * account already on the server from earlier runs.
     */
    private fun correoNuevo() = "u${System.nanoTime()}@prueba.example"

    @Before
    fun almacenDeClaves() {
        // Runs before each test; the token check at the end of the registration test reads through
        // this key store.
        AlmacenClavesAndroid.registrar()
        // What FirebaseInitProvider does on a device (Robolectric runs no provider): the login registers FCM.
        FirebaseApp.initializeApp(app)
    }

    /**
     * setup() takes the activity through create, start and resume; with no intent given it opens
     * the class with no extras.
     */
    private fun <T : Activity> abrir(clase: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(clase, intent ?: Intent(app, clase)).setup().get()

    private fun Activity.escribir(id: Int, texto: String) = findViewById<EditText>(id).setText(texto)
    /**
     * Buttons are TextViews, so one lookup type serves both buttons and text links.
     */
    private fun Activity.pulsar(id: Int) = findViewById<TextView>(id).performClick()
    /**
     * Consumes the next started intent from the shadow's queue; it is null when nothing was
     * started, which the empty-field test relies on.
     */
    private fun Activity.siguiente(): Intent = shadowOf(this).nextStartedActivity

    /**
     * The wait ends when the screen is finishing or btnEntrar is enabled; callers then check
     * isFinishing to tell an accepted login from a rejected one.
     */
    private fun iniciarSesion(correo: String, clave: String): LoginActivity = abrir(LoginActivity::class.java).apply {
        escribir(R.id.txtCorreoLogin, correo)
        escribir(R.id.txtPasswordLogin, clave)
        pulsar(R.id.btnEntrar)
        esperar { isFinishing || findViewById<TextView>(R.id.btnEntrar).isEnabled }
    }

    @Test
    fun registroCierreEInicioDeSesion() {
        val correo = correoNuevo()
        val registro = abrir(RegistroActivity::class.java).apply {
            escribir(R.id.txtNombre, "Ana")
            escribir(R.id.txtCorreo, correo)
            escribir(R.id.txtPassword, "secreta1")
            escribir(R.id.txtConfirmarPassword, "secreta1")
            pulsar(R.id.btnRegistrar)
        }
        // Registration completes asynchronously, so the test waits for the screen to finish before
        // it reads the preferences.
        esperar { registro.isFinishing }
        assertEquals(PerfilSonideroActivity::class.java.name, registro.siguiente().component?.className)
        assertTrue(prefs().getBoolean("sesion_iniciada", false))
        assertTrue(prefs().getInt("usuario_id", 0) > 0)

        val perfil = abrir(MiPerfilActivity::class.java)
        // Logging out sends the app to MainActivity and clears the session flag, which the next
        // assertion checks.
        perfil.pulsar(R.id.btnCerrarSesion)
        assertEquals(MainActivity::class.java.name, perfil.siguiente().component?.className)
        assertFalse(prefs().getBoolean("sesion_iniciada", false))

        // A wrong password leaves the login screen open, shows the toast and leaves the session
        // flag false.
        val rechazado = iniciarSesion(correo, "otraclave")
        assertFalse(rechazado.isFinishing)
        assertEquals("Correo o contraseña incorrectos.", ShadowToast.getTextOfLatestToast())
        assertFalse(prefs().getBoolean("sesion_iniciada", false))

        val aceptado = iniciarSesion(correo, "secreta1")
        assertTrue(aceptado.isFinishing)
        assertEquals(PerfilSonideroActivity::class.java.name, aceptado.siguiente().component?.className)
        assertTrue(prefs().getBoolean("sesion_iniciada", false))
        // The session token went through the key store and comes back out of it.
        assertTrue(TokenSeguroZenrorex.obtener(app)!!.matches(Regex("[0-9a-f]{64}")))
    }

    @Test
    fun codigoDeRecuperacionCambiaLaContrasena() {
        val correo = correoNuevo()
        // Creates the account through the helper rather than the screens, so this test exercises
        // only the recovery flow.
        AyudaPerfiles.registrar(correo, "vieja123")

        val recuperar = abrir(RecuperarPasswordActivity::class.java).apply {
            escribir(R.id.txtCorreoRecuperar, correo)
            pulsar(R.id.btnEnviarCodigo)
        }
        var pedido: Intent? = null
        // The intent is kept so that abrir below opens the reset screen with the extras the
        // recovery screen put on it.
        esperar { pedido = shadowOf(recuperar).nextStartedActivity; pedido != null }
        assertEquals(RestablecerPasswordActivity::class.java.name, pedido!!.component?.className)

        // The server "mails" the code to its log.
        val log = File(File(System.getProperty("jdk.net.hosts.file")!!).parentFile, "servidor.log")
        // The last match for this address is taken, so the newest six-digit code wins if several
        // were logged.
        val codigo = Regex("CORREO a ${Regex.escape(correo)}: tu código es (\\d{6})").findAll(log.readText()).last().groupValues[1]

        val restablecer = abrir(RestablecerPasswordActivity::class.java, pedido).apply {
            escribir(R.id.txtCodigoRecuperacion, codigo)
            escribir(R.id.txtNuevaPassword, "nueva456")
            escribir(R.id.txtConfirmarNuevaPassword, "nueva456")
            pulsar(R.id.btnCambiarPassword)
        }
        esperar { restablecer.isFinishing }
        assertEquals(LoginActivity::class.java.name, restablecer.siguiente().component?.className)

        // After the reset the old password is rejected and the new one is accepted.
        assertFalse(iniciarSesion(correo, "vieja123").isFinishing)
        assertTrue(iniciarSesion(correo, "nueva456").isFinishing)
    }

    @Test
    fun bienvenidaUbicacionYPerfilConFotoSeVenEnMiPerfil() {
        val id = AyudaPerfiles.registrar(correoNuevo(), "secreta1")
        // The session is written straight into preferences instead of going through login.
        prefs().edit().putBoolean("sesion_iniciada", true).putInt("usuario_id", id).commit()

        val bienvenida = abrir(BienvenidaZenrorexActivity::class.java)
        // Choosing to promote stores the user type "promocionante", which my profile later shows
        // in capitals.
        bienvenida.pulsar(R.id.btnQuieroPromocionar)
        assertEquals("promocionante", prefs().getString("tipo_usuario", ""))
        // The welcome screen's next intent opens the location screen, so any extras it passes
        // carry over.
        val ubicacion = abrir(UbicacionUsuarioActivity::class.java, bienvenida.siguiente()).apply {
            escribir(R.id.edtPaisUsuario, "México")
            escribir(R.id.edtEstadoUsuario, "Jalisco")
            escribir(R.id.edtCiudadUsuario, "Guadalajara")
            findViewById<CheckBox>(R.id.checkMostrarUbicacion).isChecked = true
            pulsar(R.id.btnContinuarUbicacion)
        }
        esperar { ubicacion.isFinishing }

        // A 40x20 JPEG whose EXIF says "turn 90°": the upload must be 20x40.
        val foto = File(app.cacheDir, "foto.jpg")
        Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
            .let { b -> foto.outputStream().use { b.compress(Bitmap.CompressFormat.JPEG, 95, it) } }
        ExifInterface(foto.absolutePath).apply {
            setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString())
            saveAttributes()
        }

        // The location screen's next intent opens the profile form with the city already filled
        // in.
        val perfil = abrir(PerfilSonideroActivity::class.java, ubicacion.siguiente()).apply {
            assertEquals("Guadalajara", findViewById<EditText>(R.id.txtCiudadPerfil).text.toString())
            escribir(R.id.txtNombreDj, "DJ Prueba")
            escribir(R.id.txtMusicaMezcla, "cumbia sonidera")
            pulsar(R.id.btnAgregarFoto)
            // The photo button starts a GET_CONTENT picker; receiveResult hands back the rotated
            // JPEG's file Uri as if the user had picked it.
            val selector = shadowOf(this).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_GET_CONTENT, selector.action)
            shadowOf(this).receiveResult(selector, Activity.RESULT_OK, Intent().setData(Uri.fromFile(foto)))
            pulsar(R.id.btnContinuarPerfil)
        }
        esperar { perfil.isFinishing }
        assertEquals(MiPerfilActivity::class.java.name, perfil.siguiente().component?.className)

        // Only the session is kept: what my profile shows comes back from obtener_perfil.
        prefs().edit().clear().putBoolean("sesion_iniciada", true).putInt("usuario_id", id).commit()
        val miPerfil = abrir(MiPerfilActivity::class.java)
        val imagen = miPerfil.findViewById<ImageView>(R.id.imgMiPerfil)
        // The image loads asynchronously; the wait ends once a bitmap drawable is set.
        esperar { imagen.drawable is BitmapDrawable }
        val texto = { v: Int -> miPerfil.findViewById<TextView>(v).text.toString() }
        assertEquals("DJ Prueba", texto(R.id.txtMiNombreDj))
        assertEquals("cumbia sonidera", texto(R.id.txtMisGeneros))
        // The location reads as city, state, country, joined by commas.
        assertEquals("Guadalajara, Jalisco, México", texto(R.id.txtUbicacionDj))
        assertEquals("PROMOCIONANTE", texto(R.id.txtResumenPerfilZenrorex))
        val bitmap = (imagen.drawable as BitmapDrawable).bitmap
        // The 40x20 source turned 90° gives 20 wide and 40 tall.
        assertEquals(20, bitmap.width)
        assertEquals(40, bitmap.height)
        // JPEG compression shifts colours, so the centre pixel only has to stay strongly red.
        assertTrue(Color.red(bitmap.getPixel(10, 20)) > 200)
    }

    @Test
    fun campoVacioRechazadoConElMensajeDeCadaPantalla() {
        // Gives the screens below a stored user id and user type before they open; none of the
        // taps below should get past validation.
        prefs().edit().putInt("usuario_id", 1).putString("tipo_usuario", "conectar").commit()
        // Each case is a set-up screen, its submit button and the first field paired with the
        // error that field must show.
        val casos = listOf(
            Triple(abrir(LoginActivity::class.java), R.id.btnEntrar, R.id.txtCorreoLogin to "Escribe tu correo"),
            Triple(abrir(RegistroActivity::class.java), R.id.btnRegistrar, R.id.txtNombre to "Escribe tu nombre"),
            Triple(abrir(RecuperarPasswordActivity::class.java), R.id.btnEnviarCodigo, R.id.txtCorreoRecuperar to "Escribe tu correo"),
            Triple(abrir(RestablecerPasswordActivity::class.java, Intent(app, RestablecerPasswordActivity::class.java).putExtra("correo", "a@b.example")),
                R.id.btnCambiarPassword, R.id.txtCodigoRecuperacion to "Escribe el código"),
            Triple(abrir(UbicacionUsuarioActivity::class.java), R.id.btnContinuarUbicacion, R.id.edtPaisUsuario to "Escribe tu país"),
            Triple(abrir(PerfilSonideroActivity::class.java), R.id.btnContinuarPerfil, R.id.txtNombreDj to "Escribe tu nickname"),
        )
        // With every field empty, a tap must set the error on the named field, leave the button
        // enabled and start no activity.
        for ((actividad, boton, campo) in casos) {
            actividad.pulsar(boton)
            assertEquals(campo.second, actividad.findViewById<EditText>(campo.first).error?.toString())
            assertTrue(actividad.findViewById<TextView>(boton).isEnabled)
            assertNull(shadowOf(actividad).nextStartedActivity)
        }
    }
}
