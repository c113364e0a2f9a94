/*
 * Receives Firebase Cloud Messaging events: renewed tokens go to RegistroFCMZenrorex, and each
 * incoming message becomes a system notification. onMessageReceived takes the title and text from
 * the notification payload or the data map and picks a channel from the tipo field. For follow,
 * like and message types it also fetches a profile picture through descargarFotoSegura, then hands
 * everything to mostrarNotificacion. That method checks the permission, creates the channels,
 * chooses the activity to open from whichever numeric id is present, and posts under an id from
 * siguienteIdNotificacion, whose counter is the only state shared across messages.
 */
package com.zenrorex.app

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicInteger

class ZenroRexFirebaseService : FirebaseMessagingService() {

    companion object {
        private const val TAG = "ZENROREX_FCM"
        private const val CHANNEL_MENSAJES = "zenrorex_mensajes"
        private const val CHANNEL_VIDEOS   = "zenrorex_videos"
        private const val CHANNEL_SOCIAL   = "zenrorex_social"
        private const val CHANNEL_OFICIAL  = "zenrorex_oficial"

        /**
         * Shared by all instances; supplies the low bits of each notification id, so two posts in
         * the same millisecond still get different ids.
         */
        private val contadorNotificaciones = AtomicInteger(0)
    }

    // ── Token renovado automáticamente por Firebase ───────────────────────────
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.i(TAG, "Token FCM actualizado correctamente")

        RegistroFCMZenrorex.registrarTokenActualizado(applicationContext, token)
    }

    // ── Llega una notificación ────────────────────────────────────────────────
    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)

        val datos   = message.data
        val tipo    = datos["tipo"] ?: ""
        // A notification payload wins over the data map, and fixed text is used when both are
        // missing.
        val titulo  = message.notification?.title
            ?: datos["titulo"]
            ?: "ZenroRex"
        val mensaje = message.notification?.body
            ?: datos["mensaje"]
            ?: "Tienes una notificación nueva"

        // An unknown or empty tipo falls into the social channel.
        val canal = when (tipo) {
            "mensaje" -> CHANNEL_MENSAJES
            "video"                    -> CHANNEL_VIDEOS
            "notificacion_oficial", "notificacion_oficial_prueba" -> CHANNEL_OFICIAL
            else                       -> CHANNEL_SOCIAL
        }

        // Only these three types try to fetch a profile picture; all others get no large icon.
        val iconoUrl = when (tipo) {
            "seguir", "like", "mensaje" -> datos["foto_perfil"] ?: ""
            else -> ""
        }

        // The download runs inline before the notification is shown, so it can delay it by up to
        // the connect and read timeouts.
        val bitmapIcono: Bitmap? = if (iconoUrl.isNotBlank()) descargarFotoSegura(iconoUrl) else null
        // Each id is read only for its own type, so at most one of conversacionId, seguidorId and
        // clipxId is non-empty.
        val conversacionId = if (tipo == "mensaje") datos["conversacion_id"] ?: "" else ""
        val seguidorId = if (tipo == "seguir") datos["usuario_id"] ?: "" else ""
        // For a follow, the title doubles as the follower's name passed to the profile screen.
        val seguidorNombre = if (tipo == "seguir") titulo else ""
        val seguidorFoto = if (tipo == "seguir") datos["foto_perfil"] ?: "" else ""
        val clipxId = if (tipo == "like") datos["clipx_id"] ?: "" else ""

        mostrarNotificacion(titulo, mensaje, canal, bitmapIcono, conversacionId, seguidorId, seguidorNombre, seguidorFoto, clipxId)
    }

    // ── Descarga solo fotos públicas TLS del propio dominio ───────────────────
    private fun descargarFotoSegura(ruta: String): Bitmap? {
        val url = try { URL(ruta) } catch (_: Exception) { return null }
        // Accepts only https on one fixed host with the default port; any other URL returns null
        // without a request.
        if (url.protocol != "https" || url.host != "zenrorex.example" || url.port != -1) return null
        // The path must sit under the profile uploads folder, with no query or fragment, and the
        // whole string may be at most 600 characters.
        if (!url.path.startsWith("/zenrorex/uploads/perfiles/") || url.query != null || url.ref != null || ruta.length > 600) return null

        var conexion: HttpURLConnection? = null
        return try {
            conexion = url.openConnection() as HttpURLConnection
            conexion.connectTimeout = 2500
            conexion.readTimeout = 2500
            // Redirects are not followed, so a redirect answer is not 200 and yields null.
            conexion.instanceFollowRedirects = false
            conexion.setRequestProperty("Accept", "image/jpeg, image/png, image/webp")
            if (conexion.responseCode != HttpURLConnection.HTTP_OK) return null
            // A declared length over the cap is rejected early; an unknown length reads as -1 and
            // passes, so the read loop enforces the same cap.
            if (conexion.contentLengthLong > 1_500_000L) return null
            val bytes = conexion.inputStream.use { entrada ->
                val salida = ByteArrayOutputStream()
                val buffer = ByteArray(8192)
                var total = 0
                while (true) {
                    val leido = entrada.read(buffer)
                    if (leido < 0) break
                    total += leido
                    // Returns null from descargarFotoSegura itself and drops the partial bytes;
                    // the finally block still disconnects.
                    if (total > 1_500_000) return null
                    salida.write(buffer, 0, leido)
                }
                salida.toByteArray()
            }
            // The first pass reads only the dimensions; data that cannot be decoded leaves them
            // non-positive.
            val opciones = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opciones)
            if (opciones.outWidth <= 0 || opciones.outHeight <= 0) return null
            var muestreo = 1
            // Doubles the sample size until both sides fit within 256, e.g. 1000x800 goes 1, 2, 4
            // and decodes at about 250x200.
            while (opciones.outWidth / muestreo > 256 || opciones.outHeight / muestreo > 256) muestreo *= 2
            opciones.inJustDecodeBounds = false
            opciones.inSampleSize = muestreo
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opciones)
        } catch (_: Exception) {
            null
        } finally {
            conexion?.disconnect()
        }
    }

    private fun mostrarNotificacion(
        titulo: String,
        texto: String,
        canal: String,
        bitmapIcono: Bitmap?,
        conversacionId: String,
        seguidorId: String,
        seguidorNombre: String,
        seguidorFoto: String,
        clipxId: String
    ) {
        // Android 13+ requiere permiso explícito; sin él no mostramos nada
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val permiso = ContextCompat.checkSelfPermission(
                this, Manifest.permission.POST_NOTIFICATIONS
            )
            if (permiso != PackageManager.PERMISSION_GRANTED) return
        }

        // Runs on every post; creating a channel whose id already exists does not reset the user's
        // settings for it.
        crearCanales()

        // Non-numeric, zero or negative ids count as absent.
        val conversacionIdLong = conversacionId.toLongOrNull()?.takeIf { it > 0L }
        val seguidorIdLong = seguidorId.toLongOrNull()?.takeIf { it > 0L }
        val clipxIdLong = clipxId.toLongOrNull()?.takeIf { it > 0L }
        // onMessageReceived fills at most one id, so only one branch can match; with no id,
        // MainActivity opens.
        val destino = when {
            conversacionIdLong != null -> ChatsActivity::class.java
            seguidorIdLong != null -> MiPerfilActivity::class.java
            clipxIdLong != null -> ClipxActivity::class.java
            else -> MainActivity::class.java
        }
        val intent = Intent(this, destino).apply {
            // Without SINGLE_TOP, CLEAR_TOP recreates a MiPerfilActivity already on top, so it
            // starts with the new follower's extras.
            flags = if (seguidorIdLong != null) {
                Intent.FLAG_ACTIVITY_CLEAR_TOP
            } else {
                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
            // The conversation id travels as a String, while the clipx and follower ids travel as
            // Long.
            conversacionIdLong?.let { putExtra("conversacion_id", it.toString()) }
            clipxIdLong?.let { putExtra("clipx_id", it) }
            seguidorIdLong?.let {
                putExtra("usuario_id_perfil", it)
                putExtra("nombre_usuario_perfil", seguidorNombre)
                putExtra("foto_perfil_usuario", seguidorFoto)
            }
        }
        // A separate request code per target keeps FLAG_UPDATE_CURRENT from overwriting the extras
        // of another pending notification; the prefixes keep a follower id and a clip id with the
        // same number apart, e.g. "seguir:5" versus "like:5".
        val requestCode = when {
            conversacionIdLong != null -> conversacionIdLong.hashCode()
            seguidorIdLong != null -> "seguir:$seguidorIdLong".hashCode()
            clipxIdLong != null -> "like:$clipxIdLong".hashCode()
            else -> 0
        }
        val pendingIntent = PendingIntent.getActivity(
            this, requestCode, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Title and body are cut to 100, 200 and 500 characters for the title, collapsed text and
        // expanded text; the badge number is the count of active notifications plus this one.
        val builder = NotificationCompat.Builder(this, canal)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(titulo.take(100))
            .setContentText(texto.take(200))
            .setStyle(NotificationCompat.BigTextStyle().bigText(texto.take(500)))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
            .setNumber(cantidadNotificacionesActivas() + 1)

        bitmapIcono?.let { builder.setLargeIcon(it) }

        // Catches a permission that was revoked between the check and the post.
        try {
            NotificationManagerCompat.from(this)
                .notify(siguienteIdNotificacion(), builder.build())
        } catch (seguridad: SecurityException) {
            Log.w(TAG, "Notificaciones no autorizadas", seguridad)
        }
    }

    private fun cantidadNotificacionesActivas(): Int = try {
        // Capped at 998 so the badge number set above stays at most 999; any failure counts as 0.
        getSystemService(NotificationManager::class.java).activeNotifications.size.coerceAtMost(998)
    } catch (_: Exception) { 0 }

    private fun siguienteIdNotificacion(): Int {
        // The low 10 bits come from the counter and the next 21 from the clock, so 31 bits in all
        // keep the id non-negative; e.g. counter 1025 gives sequence 1.
        val secuencia = contadorNotificaciones.incrementAndGet() and 0x3FF
        val sello = (System.currentTimeMillis() and 0x1FFFFF).toInt()
        return secuencia or (sello shl 10)
    }

    private fun crearCanales() {
        // Channels exist only from Android 8 on; older versions post without one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = getSystemService(NotificationManager::class.java)
        listOf(
            NotificationChannel(CHANNEL_MENSAJES, "Mensajes privados", NotificationManager.IMPORTANCE_DEFAULT),
            NotificationChannel(CHANNEL_VIDEOS,   "Nuevos videos", NotificationManager.IMPORTANCE_DEFAULT),
            NotificationChannel(CHANNEL_SOCIAL,   "Amigos y actividad social", NotificationManager.IMPORTANCE_DEFAULT),
            NotificationChannel(CHANNEL_OFICIAL,  "Notificaciones oficiales ZenroRex", NotificationManager.IMPORTANCE_DEFAULT)
        ).forEach {
            it.setShowBadge(true)
            nm.createNotificationChannel(it)
        }
    }
}
