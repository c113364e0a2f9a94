/*
 * Each server call is a blocking POST through HttpURLConnection whose reply is always parsed as
 * JSON. crearUsuario chains registrar with a profile update, tokenSesion logs in that user, and
 * subirClip builds a multipart upload by hand. esperar pumps the main looper between polls, so
 * callbacks that the app posts there can run while a test waits.
 */
package com.zenrorex.app

import android.os.Looper
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.UUID

/** Test helpers: calls to the running server, and waiting on the main looper for their answers. */
internal object AyudaPerfiles {

    /**
     * Every endpoint path is appended to this base, so it must end with a slash.
     */
    const val API = "https://servidor.example/zenrorex/api/"

    class Usuario(val id: Int, val correo: String, val clave: String)

    fun postJson(url: String, cuerpo: JSONObject): JSONObject = enviar(
        url, "application/json; charset=UTF-8", cuerpo.toString().toByteArray()
    )

    /**
     * Error statuses are read from errorStream, so the server's JSON error reaches the caller; a
     * body that is not JSON throws JSONException.
     */
    private fun enviar(url: String, tipo: String, cuerpo: ByteArray): JSONObject {
        val c = URL(url).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", tipo)
        c.outputStream.use { it.write(cuerpo) }
        /**
         * Reading responseCode is what sends the request and waits for the reply.
         */
        val flujo = if (c.responseCode in 200..299) c.inputStream else c.errorStream
        return JSONObject(flujo.bufferedReader().use { it.readText() })
    }

    /** A bare account (no profile yet) straight on the server; returns its id. */
    fun registrar(correo: String, clave: String): Int = postJson(API + "registro.php", JSONObject()
        .put("nombre", "Prueba").put("correo", correo).put("password", clave)).getJSONObject("usuario").getInt("id")

    /** A fresh account with a DJ name, so every test works on its own user. */
    fun crearUsuario(nombreDj: String = "DJ Prueba"): Usuario {
        // A random UUID gives each call its own address, so repeated runs never clash on
        // registration.
        val correo = "i45-${UUID.randomUUID()}@prueba.example"
        val id = registrar(correo, "clave123")
        postJson(API + "actualizar_perfil.php", JSONObject().put("usuario_id", id)
            .put("nombre_dj", nombreDj).put("musica_mezcla", "Cumbia y salsa")
            .put("tipo_usuario", "conectar").put("pais", "México").put("ciudad", "Puebla")
            .put("mostrar_ubicacion", 1))
        return Usuario(id, correo, "clave123")
    }

    fun tokenSesion(u: Usuario): String = postJson(
        API + "login.php", JSONObject().put("correo", u.correo).put("password", u.clave)
    ).getString("token")

    /** Publishes a clip as the upload screens do (multipart to clipx/crear_clipx.php). */
    fun subirClip(usuarioId: Int, titulo: String, miniatura: ByteArray? = null): Int {
        val video = "video $titulo ${UUID.randomUUID()}".toByteArray()
        // Lowercase hex digest of exactly the bytes sent as the video part, two digits per byte.
        val sha = MessageDigest.getInstance("SHA-256").digest(video).joinToString("") { "%02x".format(it) }
        // A random boundary keeps the separator from occurring inside the field values.
        val limite = "----i45" + UUID.randomUUID()
        val cuerpo = java.io.ByteArrayOutputStream()
        // Each text part is a boundary line, its Content-Disposition header, a blank line, the
        // value and a closing CRLF.
        fun campo(nombre: String, valor: String) = cuerpo.write(
            "--$limite\r\nContent-Disposition: form-data; name=\"$nombre\"\r\n\r\n$valor\r\n".toByteArray())
        fun archivo(nombre: String, tipo: String, datos: ByteArray) {
            cuerpo.write(("--$limite\r\nContent-Disposition: form-data; name=\"$nombre\"; " +
                "filename=\"$nombre\"\r\nContent-Type: $tipo\r\n\r\n").toByteArray())
            cuerpo.write(datos)
            cuerpo.write("\r\n".toByteArray())
        }
        campo("usuario_id", "$usuarioId"); campo("titulo", titulo); campo("descripcion", "Clip de prueba")
        campo("duracion_segundos", "5"); campo("sha256", sha)
        archivo("video", "video/mp4", video)
        // The thumbnail part is sent only when bytes are given.
        if (miniatura != null) archivo("miniatura", "image/png", miniatura)
        // The closing boundary ends with "--" to mark the last part.
        cuerpo.write("--$limite--\r\n".toByteArray())
        return enviar(API + "clipx/crear_clipx.php", "multipart/form-data; boundary=$limite",
            cuerpo.toByteArray()).getInt("clipx_id")
    }

    /** Runs the main looper until the background requests have answered and [listo] holds. */
    fun esperar(segundos: Int = 30, listo: () -> Boolean) {
        // The deadline is wall-clock time, since the server answers on real network threads.
        val fin = System.currentTimeMillis() + segundos * 1000L
        while (true) {
            // Runs every task queued on the main looper, where the app's callbacks land.
            shadowOf(Looper.getMainLooper()).idle()
            // The condition is checked after each idle pass, so one that already holds returns
            // after the first pass even with zero seconds.
            if (listo()) return
            // Throws IllegalStateException once the deadline passes.
            check(System.currentTimeMillis() < fin) { "timed out waiting" }
            // The short sleep gives the background requests time to progress between passes.
            Thread.sleep(50)
        }
    }
}
