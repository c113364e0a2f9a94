/*
 * Shows the signed-in user's profile from the "zenrorex_usuario" prefs right away, then refreshes
 * it on a background thread from the server and redraws it. The same prefs act as shared state:
 * mostrarDatos only reads them, cargarPerfil writes the server's answer into them, and sign-out
 * clears them. onCreate first checks whether the intent names another user and, if so, hands off
 * to the public profile before any layout is set. A post-lifetime formatter and a nested ring view
 * sized by an audio level sit alongside.
 */
package com.zenrorex.app

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONObject

/**
 * The signed-in DJ's own profile (photo, DJ name, music, location from the prefs, refreshed from
 * obtener_perfil) and the hub that reaches the other screens. Someone else's profile id is handed
 * on to PerfilPublicoActivity.
 */
class MiPerfilActivity : AppCompatActivity() {

    companion object {
        /**
         * Takes a POST with a JSON body {"usuario_id": n} and answers with a success flag and a
         * usuario object.
         */
        private const val URL_OBTENER_PERFIL =
            "https://servidor.example/zenrorex/api/obtener_perfil.php"

        // A post lives 24 hours from the server's publication time.
        private const val VIDA_PUBLICACION_MS = 24 * 60 * 60 * 1000L
    }

    private lateinit var imgMiPerfil: ImageView
    private lateinit var txtMiNombreDj: TextView
    private lateinit var txtMisGeneros: TextView
    private lateinit var txtResumenPerfil: TextView
    private lateinit var txtUbicacionDj: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val prefs = getSharedPreferences("zenrorex_usuario", Context.MODE_PRIVATE)
        // The id is 0 when none was stored; cargarPerfil then skips the server request.
        val miId = prefs.getInt("usuario_id", 0)

        // Deep link and "seguir" notification: another user's profile is the public profile screen.
        val perfilId = intent.getLongExtra("usuario_id_perfil", 0L)
        // Only a different positive id redirects. With miId 12, an extra of 15 opens
        // PerfilPublicoActivity, while 12 or a missing extra (0) stays on this screen.
        if (perfilId > 0L && perfilId != miId.toLong()) {
            startActivity(
                Intent(this, PerfilPublicoActivity::class.java)
                    .putExtra("usuario_id", perfilId)
            )
            finish()
            return
        }

        setContentView(R.layout.activity_mi_perfil)
        imgMiPerfil = findViewById(R.id.imgMiPerfil)
        txtMiNombreDj = findViewById(R.id.txtMiNombreDj)
        txtMisGeneros = findViewById(R.id.txtMisGeneros)
        txtResumenPerfil = findViewById(R.id.txtResumenPerfilZenrorex)
        txtUbicacionDj = findViewById(R.id.txtUbicacionDj)

        // Shows the cached values at once, before the network refresh replaces them.
        mostrarDatos()

        boton(R.id.btnEditarPerfil) {
            startActivity(
                Intent(this, PerfilSonideroActivity::class.java).putExtra("modo_edicion", true)
            )
        }
        boton(R.id.btnVistaPerfil) {
            startActivity(
                Intent(this, PerfilPublicoActivity::class.java)
                    .putExtra("usuario_id", miId.toLong())
            )
        }
        boton(R.id.btnTarjetaDorada) {
            startActivity(Intent(this, PerfilTarjetaDoradaActivity::class.java))
        }
        boton(R.id.btnPromocionar) {
            startActivity(Intent(this, MisEventosActivity::class.java))
        }
        boton(R.id.btnVistaMezclar) {
            startActivity(Intent(this, CajaSonideraActivity::class.java))
        }
        boton(R.id.btnVistaClipx) {
            startActivity(
                Intent(this, ClipxActivity::class.java)
                    .putExtra("clipx_autor_perfil_id", miId.toLong())
            )
        }
        boton(R.id.btnMisChats) {
            startActivity(Intent(this, ChatsActivity::class.java))
        }
        boton(R.id.btnCerrarSesion) {
            // Drops the whole session (ids, profile, sealed token) and goes back to the start.
            prefs.edit().clear().apply()
            startActivity(
                Intent(this, MainActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                }
            )
            finish()
        }

        // The stored photo URL is only a fallback; a successful server response replaces it.
        cargarPerfil(miId, prefs.getString("foto_perfil", "") ?: "")
    }

    /**
     * The id must name an AppCompatButton in this layout; the cast fails otherwise.
     */
    private fun boton(id: Int, accion: () -> Unit) {
        findViewById<AppCompatButton>(id).setOnClickListener { accion() }
    }

    private fun mostrarDatos() {
        val prefs = getSharedPreferences("zenrorex_usuario", Context.MODE_PRIVATE)
        // A missing key and a stored null both become "", which the blank filters below rely on.
        val dato = { clave: String -> prefs.getString(clave, "") ?: "" }
        txtMiNombreDj.text = dato("nombre_dj")
        // The welcome choice, e.g. "PROMOCIONANTE · Bar", or "CONECTAR".
        txtResumenPerfil.text = listOf(dato("tipo_usuario").uppercase(), dato("tipo_promocionante"))
            .filter { it.isNotBlank() }.joinToString(" · ")
        txtMisGeneros.text = dato("musica_mezcla")
        // Blank parts are dropped. For example, ciudad "Puebla", estado "" and pais "México" give
        // "Puebla, México".
        txtUbicacionDj.text = listOf(dato("ciudad"), dato("estado"), dato("pais"))
            .filter { it.isNotBlank() }.joinToString(", ")
    }

    /**
     * Loads the profile from the server, stores it in the prefs, shows it, then downloads the photo
     * (the server's URL, or the stored one when the server can't be reached).
     */
    private fun cargarPerfil(usuarioId: Int, fotoGuardada: String) {
        // Network work runs off the main thread; every view change goes back through
        // runOnUiThread.
        Thread {
            var foto = fotoGuardada

            // A non-positive id skips the request, but the stored photo is still downloaded below.
            if (usuarioId > 0) {
                var conexion: HttpURLConnection? = null
                try {
                    conexion = (URL(URL_OBTENER_PERFIL).openConnection() as HttpURLConnection).apply {
                        requestMethod = "POST"
                        connectTimeout = 15000
                        readTimeout = 15000
                        doOutput = true
                        setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                        setRequestProperty("Accept", "application/json")
                    }
                    conexion.outputStream.use {
                        it.write(JSONObject().put("usuario_id", usuarioId).toString().toByteArray(Charsets.UTF_8))
                    }
                    // Error replies are read from errorStream. If that is null, the text is "",
                    // the JSONObject constructor throws, and the catch below ends the request.
                    val stream = if (conexion.responseCode in 200..299) conexion.inputStream else conexion.errorStream
                    val json = JSONObject(stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty())
                    val usuario = json.optJSONObject("usuario")

                    // Not after a sign-out, which has just cleared the prefs.
                    if (json.optBoolean("success", false) && usuario != null && !isFinishing) {
                        val editor = getSharedPreferences("zenrorex_usuario", Context.MODE_PRIVATE).edit()
                        // These five fields are overwritten even when the server sends them empty.
                        for (campo in listOf("nombre_dj", "musica_mezcla", "foto_perfil", "tipo_usuario", "tipo_promocionante")) {
                            editor.putString(campo, usuario.optString(campo, ""))
                        }
                        // The server leaves the location blank when its owner hides it: keep ours then.
                        for (campo in listOf("pais", "estado", "ciudad")) {
                            val valor = usuario.optString(campo, "")
                            if (valor.isNotBlank()) editor.putString(campo, valor)
                        }
                        editor.apply()
                        // This is the server's URL even if blank, and a blank URL skips the
                        // download.
                        foto = usuario.optString("foto_perfil", "")

                        runOnUiThread { mostrarDatos() }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    // Runs on success and on failure, so the connection is always released.
                    conexion?.disconnect()
                }
            }

            // Runs whether or not the profile request succeeded.
            if (foto.isNotBlank()) {
                try {
                    val bitmap = URL(foto).openConnection().apply {
                        connectTimeout = 15000
                        readTimeout = 15000
                    }.getInputStream().use { BitmapFactory.decodeStream(it) }
                    if (bitmap != null) runOnUiThread { imgMiPerfil.setImageBitmap(bitmap) }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }.start()
    }

    /**
     * Time left of a post published at fechaServidor ("yyyy-MM-dd HH:mm:ss", the server's time),
     * shown every minute by ActualizarVidaRunnable.
     */
    fun obtenerVidaRestantePublicacion(fechaServidor: String): String {
        // The text is parsed in the device's default time zone, and any parse failure yields "--".
        val publicada = try {
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(fechaServidor.trim())
        } catch (_: Exception) {
            null
        } ?: return "--"

        // Integer division truncates. A post published 2 h 30 min ago has 1440 − 150 = 1290
        // minutes left, shown as "21 h 30 min", and 59 seconds left becomes 0, shown as
        // "Expirada".
        val minutos = (publicada.time + VIDA_PUBLICACION_MS - System.currentTimeMillis()) / 60_000L

        return when {
            minutos <= 0L -> "Expirada"
            minutos < 60L -> "$minutos min"
            else -> "${minutos / 60} h ${minutos % 60} min"
        }
    }

    /** Ring around the photo whose thickness and brightness follow an audio level (0..1). */
    class AudioRingView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null
    ) : View(context, attrs) {

        /**
         * Starts slightly above zero, so a thin ring shows before any level arrives.
         */
        private var nivelActual = 0.08f

        private val pintura = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            color = Color.parseColor("#19D3C5")
        }

        fun setNivel(nivel: Float) {
            // Out-of-range levels are clamped, and invalidate schedules onDraw with the new value.
            nivelActual = nivel.coerceIn(0f, 1f)
            invalidate()
        }

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            val radio = minOf(width, height) / 2f
            if (radio <= 0f) return
            // Thickness runs from 4% to 20% of the radius, and alpha from 90 to 255. At radius 100
            // and level 0.5, the stroke is 12 and the alpha 172.
            val grosor = radio * (0.04f + 0.16f * nivelActual)
            pintura.strokeWidth = grosor
            pintura.alpha = (90 + 165 * nivelActual).toInt()
            // Subtracting half the stroke keeps the whole ring inside the view bounds.
            canvas.drawCircle(width / 2f, height / 2f, radio - grosor / 2f, pintura)
        }
    }
}
