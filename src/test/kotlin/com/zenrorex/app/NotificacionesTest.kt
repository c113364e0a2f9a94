/*
 * Drives the app's Firebase messaging service under Robolectric by calling onMessageReceived and
 * onNewToken directly, then checks what results: the notifications posted, their channels and tap
 * intents, and the lines logged under the ZENROREX_FCM tag. recibir snapshots the shadow
 * NotificationManager's notifications before each message and returns the first one not in that
 * snapshot, so each case sees only the notification it caused. The token tests register the
 * in-memory AndroidKeyStore provider before session tokens are encrypted with TokenSeguroZenrorex.
 * They then use AyudaPerfiles.esperar to wait until the asynchronous replies from the server show
 * up in the log.
 */
package com.zenrorex.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.RemoteMessage
import com.zenrorex.app.AyudaPerfiles.esperar
import com.zenrorex.app.host.AlmacenClavesAndroid
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.util.UUID

/** The host plays Firebase: it calls onMessageReceived/onNewToken as FCM would. */
@RunWith(RobolectricTestRunner::class)
class NotificacionesTest {

    private val app by lazy { RuntimeEnvironment.getApplication() }
    /**
     * Built lazily, so the service's onCreate runs only in tests that use it; JUnit makes a new
     * test instance per test, so each test gets its own service.
     */
    private val servicio by lazy { Robolectric.buildService(ZenroRexFirebaseService::class.java).create().get() }

    private fun recibir(vararg datos: Pair<String, String>): Notification? {
        val antes = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.toSet()
        servicio.onMessageReceived(RemoteMessage.Builder("zenrorex@fcm.googleapis.com").setData(mapOf(*datos)).build())
        // Gives null when nothing new was posted, which the first check relies on to prove that a
        // message without the permission shows nothing.
        return shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.firstOrNull { it !in antes }
    }

    @Test
    fun cadaTipoMuestraSuNotificacionYElToqueAbreSuPantalla() {
        // Without the permission (API 33+) nothing is shown.
        assertEquals(null, recibir("tipo" to "video", "titulo" to "Sin permiso"))
        // Granted once here; every case in the loop below depends on it, so it must come after the
        // null check above.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

        // extra is optional; listOfNotNull drops a null extra, so "video" and the official types
        // send only tipo, titulo and mensaje.
        class Caso(val tipo: String, val canal: String, val destino: Class<*>, val extra: Pair<String, String>? = null)
        for (c in listOf(
            Caso("mensaje", "zenrorex_mensajes", ChatsActivity::class.java, "conversacion_id" to "77"),
            Caso("video", "zenrorex_videos", MainActivity::class.java),
            Caso("seguir", "zenrorex_social", MiPerfilActivity::class.java, "usuario_id" to "42"),
            Caso("like", "zenrorex_social", ClipxActivity::class.java, "clipx_id" to "9"),
            Caso("notificacion_oficial", "zenrorex_oficial", MainActivity::class.java),
            Caso("notificacion_oficial_prueba", "zenrorex_oficial", MainActivity::class.java))) {
            val datos = listOfNotNull("tipo" to c.tipo, "titulo" to "Título ${c.tipo}", "mensaje" to "Hola", c.extra)
            val n = recibir(*datos.toTypedArray())!!
            // The message argument is the tipo, so a failure names the case that broke.
            assertEquals(c.tipo, c.canal, n.channelId)
            assertEquals("Título ${c.tipo}", n.extras.getString(Notification.EXTRA_TITLE))
            // savedIntent is the Intent the PendingIntent would start, so the tap can be checked
            // without performing it.
            val toque = shadowOf(n.contentIntent).savedIntent
            assertEquals(c.tipo, c.destino.name, toque.component!!.className)
            when (c.tipo) {
                "mensaje" -> assertEquals("77", toque.getStringExtra("conversacion_id"))
                "seguir" -> {
                    // The data map carries "42" as a string, but the intent must hold it as a long
                    // extra under a different key, and the notification title doubles as the
                    // profile name.
                    assertEquals(42L, toque.getLongExtra("usuario_id_perfil", 0))
                    assertEquals("Título seguir", toque.getStringExtra("nombre_usuario_perfil"))
                }
                "like" -> assertEquals(9L, toque.getLongExtra("clipx_id", 0))
                else -> assertTrue(toque.extras == null || toque.extras!!.isEmpty)
            }
            if (c.tipo == "mensaje") {
                // The tap opens that conversation.
                val chats = Robolectric.buildActivity(ChatsActivity::class.java, Intent(toque)).setup().get()
                // The copied tap intent goes through the full activity lifecycle, so this checks
                // that the extra actually selects conversation 77.
                assertEquals("Conversación #77", chats.findViewById<TextView>(R.id.txtEstadoChats).text.toString())
            }
        }
    }

    /**
     * Matches a substring of any message logged under the tag, so the order of log lines does not
     * matter.
     */
    private fun registrado(codigo: String) = ShadowLog.getLogsForTag("ZENROREX_FCM").any { codigo in it.msg }

    @Test
    fun tokenNuevoLlegaAlServidorConElTokenDeSesion() {
        AlmacenClavesAndroid.registrar()
        val prefs = app.getSharedPreferences("zenrorex_usuario", 0)
        // A random suffix keeps each run's token distinct.
        val tokenFcm = "fcm-i45-${UUID.randomUUID()}"

        // No session: nothing is sent.
        servicio.onNewToken(tokenFcm)
        assertTrue(registrado("pendiente hasta iniciar sesión"))

        // A session token the server does not know is refused...
        prefs.edit().putString("token_sesion_cifrado", TokenSeguroZenrorex.cifrar("0".repeat(64))).commit()
        servicio.onNewToken(tokenFcm)
        // The refusal comes back asynchronously, so the test waits for the log line instead of
        // asserting at once.
        esperar { registrado("HTTP 401") }

        // ...the one from login.php is accepted.
        val sesion = AyudaPerfiles.tokenSesion(AyudaPerfiles.crearUsuario())
        prefs.edit().putString("token_sesion_cifrado", TokenSeguroZenrorex.cifrar(sesion)).commit()
        servicio.onNewToken(tokenFcm)
        esperar { registrado("registrado correctamente") }
    }

    @Test
    fun alIniciarSesionSePideElTokenFcm() {
        AlmacenClavesAndroid.registrar()
        // Firebase must be initialized before LoginActivity can request the FCM token after a
        // successful login.
        FirebaseApp.initializeApp(app)
        val u = AyudaPerfiles.crearUsuario()
        Robolectric.buildActivity(LoginActivity::class.java).setup().get().apply {
            findViewById<EditText>(R.id.txtCorreoLogin).setText(u.correo)
            findViewById<EditText>(R.id.txtPasswordLogin).setText(u.clave)
            findViewById<TextView>(R.id.btnEntrar).performClick()
        }
        // Firebase's token service can't be reached here, so the request ends in its failure listener.
        esperar { registrado("No se pudo obtener el token FCM") }
    }
}
