/*
 * Plays every clip of one author in a looping ExoPlayer and keeps the title, author and
 * description in step with the current item. onCreate builds the player, whose HTTP source carries
 * the bearer token, and passes the launching intent to cargarClips. That method pages through the
 * list and fetches the profile on a worker thread, then posts to the UI thread, where mostrarClips
 * fills clips, nombreAutor and the playlist in one order. The generacion counter, bumped per load,
 * drops answers from superseded loads.
 */
package com.zenrorex.app

import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.zenrorex.app.databinding.ActivityClipxBinding
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * ClipX player: plays one author's clips in order, starting at clipx_id, with the title,
 * author (name and photo) and description of the clip on screen. Likes, comments, views and
 * sharing have no endpoint yet, so those controls show no counts.
 */
class ClipxActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "ClipxActivity"
        private const val URL_VIDEOS_PERFIL =
            "https://servidor.example/zenrorex/api/clipx/obtener_videos_perfil.php"
        private const val URL_OBTENER_PERFIL =
            "https://servidor.example/zenrorex/api/obtener_perfil.php"
        private const val URL_SERVIR_VIDEO =
            "https://servidor.example/zenrorex/api/clipx/servir_video_clipx.php"
    }

    private lateinit var binding: ActivityClipxBinding
    /**
     * Null only after onDestroy; every use goes through a safe call, so late callbacks do nothing.
     */
    private var reproductor: ExoPlayer? = null
    /**
     * Same order as the playlist items, so a player item index is also an index into this list.
     */
    private var clips: List<JSONObject> = emptyList()
    private var nombreAutor = ""
    private var token: String? = null
    // A newer load makes the answer of an older one stale.
    private var generacion = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityClipxBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The session token (64 hex) lets the owner play clips that are not public.
        token = TokenSeguroZenrorex.obtener(this)?.takeIf { Regex("[a-fA-F0-9]{64}").matches(it) }
        val fuente = DefaultHttpDataSource.Factory()
        // The header is a default of the data source factory, so each HTTP request the player
        // makes for a clip carries it.
        token?.let { fuente.setDefaultRequestProperties(mapOf("Authorization" to "Bearer $it")) }
        reproductor = ExoPlayer.Builder(this)
            .setMediaSourceFactory(DefaultMediaSourceFactory(fuente))
            .build().also { player ->
                player.repeatMode = Player.REPEAT_MODE_ALL
                // The player moves on through the author's clips; the texts follow it.
                player.addListener(object : Player.Listener {
                    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                        mostrarInfo(player.currentMediaItemIndex)
                    }
                })
                binding.videoClipx.player = player
            }

        binding.btnVolver.setOnClickListener { finish() }
        binding.btnCrearClipx.setOnClickListener {
            startActivity(Intent(this, ClipxEditorActivity::class.java))
        }
        cargarClips(intent)
    }

    /**
     * Notifications reopen this screen (single top). recargar_clipx (a new upload) or a clip that
     * is not in the list loads the list again; otherwise the player jumps to that clip.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // An intent without clipx_id looks for id 0; if no clip has that id the index is -1 and
        // the list reloads.
        val indice = clips.indexOfFirst { it.optLong("id", 0L) == intent.getLongExtra("clipx_id", 0L) }
        if (intent.getBooleanExtra("recargar_clipx", false) || indice < 0) cargarClips(intent)
        else reproductor?.seekTo(indice, 0L)
    }

    private fun cargarClips(origen: Intent) {
        // 0 when the extra is absent; mostrarClips then finds no match and starts at the newest
        // clip.
        val clipxId = origen.getLongExtra("clipx_id", 0L)
        // Without an author (upload notification, push) the clip is one of the signed-in user's.
        val autor = origen.getLongExtra("clipx_autor_perfil_id", 0L).takeIf { it > 0L }
            ?: getSharedPreferences("zenrorex_usuario", MODE_PRIVATE).getInt("usuario_id", 0).toLong()
        // Bumped before the sign-in check, so even a load that stops there makes any load still
        // running stale.
        val miGeneracion = ++generacion
        binding.txtEstadoFeed.visibility = View.VISIBLE
        if (autor <= 0L) {
            binding.txtEstadoFeed.text = "Inicia sesión para ver ClipX."
            return
        }
        binding.txtEstadoFeed.text = "Cargando ClipX..."
        Thread {
            try {
                // Every page of the author's list, newest first.
                val lista = mutableListOf<JSONObject>()
                var antes: Long? = null
                do {
                    // The first request has no cursor, and later ones pass the previous answer's
                    // siguiente_antes_id. A missing, null or non-positive value ends the loop, so
                    // 120 clips take three requests of up to 50.
                    val cursor = antes?.let { "&antes_id=$it" } ?: ""
                    val json = pedir("$URL_VIDEOS_PERFIL?usuario_id=$autor&limite=50$cursor", null, token)
                    val videos = json.optJSONArray("videos") ?: JSONArray()
                    for (i in 0 until videos.length()) videos.optJSONObject(i)?.let { lista.add(it) }
                    antes = if (json.isNull("siguiente_antes_id")) null
                    else json.optLong("siguiente_antes_id", 0L).takeIf { it > 0L }
                } while (antes != null)
                // The author's public name and photo; the clips still play without them.
                val perfil = try {
                    // The profile is asked for with a JSON POST and without the token, unlike the
                    // clip list.
                    pedir(URL_OBTENER_PERFIL, JSONObject().put("usuario_id", autor).toString(), null)
                        .optJSONObject("usuario")
                } catch (e: Exception) {
                    null
                }
                val nombre = perfil?.optString("nombre_dj").orEmpty()
                // The photo is downloaded and decoded on this same worker thread; any failure
                // gives null and leaves the current image in place.
                val foto = perfil?.optString("foto_perfil").orEmpty().takeIf { it.isNotBlank() }?.let { url ->
                    runCatching { URL(url).openStream().use(BitmapFactory::decodeStream) }.getOrNull()
                }
                runOnUiThread {
                    // The check runs on the UI thread, where generacion is also written, so a
                    // stale or late answer is dropped.
                    if (miGeneracion == generacion && !isDestroyed) {
                        foto?.let { binding.imgFotoPerfilClipx.setImageBitmap(it) }
                        mostrarClips(lista, clipxId, nombre)
                    }
                }
            } catch (e: Exception) {
                // Any exception while paging, even after earlier pages succeeded, discards the
                // clips gathered so far and only shows the error text.
                Log.e(TAG, "Error cargando ClipX", e)
                runOnUiThread {
                    if (miGeneracion == generacion && !isDestroyed) {
                        binding.txtEstadoFeed.text = "No se pudieron cargar los ClipX."
                    }
                }
            }
        }.start()
    }

    /** GET (cuerpo null) or JSON POST; a non-2xx answer or success=false throws. */
    private fun pedir(url: String, cuerpo: String?, token: String?): JSONObject {
        // A fresh connection per call, disconnected in finally whether the request returns or
        // throws.
        val conexion = URL(url).openConnection() as HttpURLConnection
        try {
            // 15 s to connect and 15 s per read; a timeout reaches the caller as an exception.
            conexion.connectTimeout = 15_000
            conexion.readTimeout = 15_000
            if (token != null) conexion.setRequestProperty("Authorization", "Bearer $token")
            if (cuerpo != null) {
                conexion.requestMethod = "POST"
                conexion.doOutput = true
                conexion.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                conexion.outputStream.use { it.write(cuerpo.toByteArray(Charsets.UTF_8)) }
            }
            val codigo = conexion.responseCode
            if (codigo !in 200..299) throw Exception("Servidor HTTP $codigo")
            // The whole body is read as UTF-8 text; malformed JSON throws from the JSONObject
            // constructor.
            val json = JSONObject(conexion.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() })
            if (!json.optBoolean("success", false)) throw Exception(json.optString("message", "Error de consulta"))
            return json
        } finally {
            conexion.disconnect()
        }
    }

    private fun mostrarClips(lista: List<JSONObject>, clipxId: Long, nombre: String) {
        val player = reproductor ?: return
        // Stored even when empty, so mostrarInfo never reads clips or a name left from an earlier
        // load.
        clips = lista
        nombreAutor = nombre
        if (lista.isEmpty()) {
            binding.txtEstadoFeed.text = "Este perfil todavía no tiene ClipX."
            return
        }
        binding.txtEstadoFeed.visibility = View.GONE
        val items = lista.map {
            val id = it.optLong("id", 0L)
            // The media id is the clip id, and the URI asks the server for the video of that id.
            MediaItem.Builder().setMediaId(id.toString()).setUri("$URL_SERVIR_VIDEO?id=$id&tipo=video").build()
        }
        // Starts at the clip that was tapped, or at the newest one.
        val inicio = lista.indexOfFirst { it.optLong("id", 0L) == clipxId }.coerceAtLeast(0)
        // Playback starts at 0 ms of the chosen item; the explicit mostrarInfo call fills the
        // texts without waiting for a transition callback.
        player.setMediaItems(items, inicio, 0L)
        player.prepare()
        player.playWhenReady = true
        mostrarInfo(inicio)
    }

    private fun mostrarInfo(indice: Int) {
        // An index outside clips leaves the texts as they are.
        val clip = clips.getOrNull(indice) ?: return
        val id = clip.optLong("id", 0L)
        // A blank or missing title becomes "ClipX #" and the id, e.g. ClipX #42.
        binding.txtTituloClipx.text = clip.optString("titulo", "").ifBlank { "ClipX #$id" }
        binding.txtUsuario.text = "@" + nombreAutor.ifBlank { "DJ / SONIDERO" }
        val xtags = clip.optString("xtags", "")
        // The xtags line is appended under the description only when xtags is non-blank.
        binding.txtDescripcion.text = clip.optString("descripcion", "") + if (xtags.isBlank()) "" else "\n$xtags"
        binding.txtAudio.text = "♪ Audio original · " + nombreAutor.ifBlank { "ClipX" }
    }

    override fun onStop() {
        super.onStop()
        reproductor?.pause()
    }

    override fun onDestroy() {
        // The view is detached before release, and the field is then cleared so the safe calls
        // elsewhere become no-ops.
        binding.videoClipx.player = null
        reproductor?.release()
        reproductor = null
        super.onDestroy()
    }
}
