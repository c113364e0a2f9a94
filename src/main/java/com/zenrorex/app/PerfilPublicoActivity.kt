/*
 * Shows another user's public profile: a header with name, description, optional location and
 * photo, a rotating promotion banner, and a paged two-column grid of that user's videos. onCreate
 * reads the user id from the launching Intent and, when it is positive, starts three independent
 * background loads whose results are applied on the UI thread. Each load catches its own failures,
 * so one section failing leaves the other two running. Video pages are fetched with a cursor held
 * in siguienteAntesId and deduplicated through videosCargados, while cover images come from a
 * two-thread pool and an LRU cache guarded by synchronized blocks. The promotion rotation runs on
 * a main-thread Handler that onResume restarts and that onPause and onDestroy stop.
 */
package com.zenrorex.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.media.MediaMetadataRetriever
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.LruCache
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

import org.json.JSONArray
import org.json.JSONObject

class PerfilPublicoActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "PERFIL_PUBLICO"
        private const val URL_OBTENER_PERFIL =
            "https://servidor.example/zenrorex/api/obtener_perfil.php"
        private const val URL_VIDEOS_PERFIL =
            "https://servidor.example/zenrorex/api/clipx/obtener_videos_perfil.php"
        /**
         * Intent key for the profile owner's id; obtenerUsuario reads it, and it is also set when
         * a promotion opens another instance of this screen.
         */
        const val EXTRA_USUARIO_ID = "usuario_id"
    }

    private lateinit var imgFotoPerfil: ImageView
    private lateinit var txtNombrePublico: TextView
    private lateinit var txtUbicacionPublica: TextView
    private lateinit var txtDescripcionPublica: TextView
    private lateinit var contenedorBannerZenrorex: View
    private lateinit var contenidoBannerPromocion: View
    private lateinit var imgBannerPromocion: ImageView
    private lateinit var txtNombrePromocion: TextView
    private lateinit var txtLugarPromocion: TextView
    private lateinit var txtFechaPromocion: TextView
    private lateinit var txtVerEventoPromocion: TextView
    private lateinit var btnPlayPromocion: TextView

    /**
     * Id of the profile being shown, set once from the Intent. A value of zero or less blocks
     * video loading, and obtenerUsuario closes the screen before any load starts.
     */
    private var usuarioId: Long = 0
    /**
     * Touched only on the UI thread: replaced as a whole after promotions load, then read by the
     * rotation, the click handler and the stale-image checks.
     */
    private val promociones = mutableListOf<Promocion>()
    private val handlerPromociones = Handler(Looper.getMainLooper())
    /**
     * Position of the promotion on screen. The rotation advances it modulo the list size, so with
     * three promotions it goes 0, 1, 2, 0.
     */
    private var indicePromocion = 0

    /**
     * Count of video pages applied so far. Zero means the first request, which is sent without a
     * cursor and shows the loading text.
     */
    private var paginaVideos = 0
    /**
     * Set before a video request starts and cleared on the UI thread when it ends, so taps on the
     * retry text or the more button during a load are ignored.
     */
    private var cargandoVideos = false
    /**
     * Cursor for the next page, sent as antes_id. Null after the first page means the server
     * reported no further page, and cargarVideosPerfil then returns at once.
     */
    private var siguienteAntesId: Long? = null
    /**
     * Ids already turned into cards. When a page repeats an id, add returns false and that entry
     * is skipped.
     */
    private val videosCargados: MutableSet<Long> = mutableSetOf()
    /**
     * Two worker threads handle covers, so at most two cover downloads or frame extractions run at
     * once; further tasks wait in the pool's queue.
     */
    private val ejecutorPortadas = Executors.newFixedThreadPool(2)
    /**
     * Capacity is in kilobytes, matching sizeOf: one twenty-fourth of the heap limit, clamped to
     * 2048..8192. A 64 MB limit gives 65536 / 24 = 2730 KB, while a 512 MB limit gives 21845 and
     * is cut to 8192.
     */
    private val cachePortadas = object : LruCache<String, Bitmap>(
        (Runtime.getRuntime().maxMemory() / 1024 / 24).toInt().coerceIn(2048, 8192)
    ) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount / 1024
    }

    /**
     * Advances the banner and reposts itself every 7000 ms. Once the list holds one promotion or
     * none, it stops without reposting.
     */
    private val cambiarPromocionRunnable = object : Runnable {
        override fun run() {
            if (promociones.size > 1) {
                indicePromocion = (indicePromocion + 1) % promociones.size
                mostrarPromocion(promociones[indicePromocion], true)
                handlerPromociones.postDelayed(this, 7000)
            }
        }
    }

    /**
     * One banner row parsed from the promotions response; only rows with a positive id, a positive
     * owner id and a non-blank title are kept.
     */
    private data class Promocion(
        val id: Long,
        val usuarioId: Long,
        val diseno: Int,
        val nombre: String,
        val frase: String,
        val detalle: String,
        val imagen: String
    )

    /**
     * Views must be bound before obtenerUsuario, because the background loads it starts write into
     * the lateinit fields.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_perfil_publico)
        Log.d(TAG, "========== PERFIL PUBLICO ABIERTO ==========")
        configurarInsets()
        inicializarVistas()
        obtenerUsuario()
    }

    /**
     * Edge-to-edge drawing puts content under the system bars, so the root view is padded by their
     * sizes. The insets are returned unconsumed so child views still receive them.
     */
    private fun configurarInsets() {
        val vistaPrincipal = findViewById<View>(R.id.main)
        ViewCompat.setOnApplyWindowInsetsListener(vistaPrincipal) { vista, insets ->
            val sistemaBarras = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            vista.setPadding(
                sistemaBarras.left,
                sistemaBarras.top,
                sistemaBarras.right,
                sistemaBarras.bottom
            )
            insets
        }
        ViewCompat.requestApplyInsets(vistaPrincipal)
    }

    /**
     * Binds every lateinit view field. The three banner views share one click action, so any of
     * them opens the promotion currently shown.
     */
    private fun inicializarVistas() {
        imgFotoPerfil = findViewById(R.id.imgFotoPerfil)
        txtNombrePublico = findViewById(R.id.txtNombrePublico)
        txtUbicacionPublica = findViewById(R.id.txtUbicacionPublica)
        txtDescripcionPublica = findViewById(R.id.txtDescripcionPublica)
        contenedorBannerZenrorex = findViewById(R.id.contenedorBannerZenrorex)
        contenidoBannerPromocion = findViewById(R.id.contenidoBannerPromocion)
        imgBannerPromocion = findViewById(R.id.imgBannerPromocion)
        txtNombrePromocion = findViewById(R.id.txtNombrePromocion)
        txtLugarPromocion = findViewById(R.id.txtLugarPromocion)
        txtFechaPromocion = findViewById(R.id.txtFechaPromocion)
        txtVerEventoPromocion = findViewById(R.id.txtVerEventoPromocion)
        btnPlayPromocion = findViewById(R.id.btnPlayPromocion)

        configurarMultimediaPublica()
        contenidoBannerPromocion.setOnClickListener { abrirPromocionActual() }
        btnPlayPromocion.setOnClickListener { abrirPromocionActual() }
        txtVerEventoPromocion.setOnClickListener { abrirPromocionActual() }
    }

    /**
     * The more-videos button calls the same loader as the first page; the loader's own guards
     * decide whether a request is actually sent.
     */
    private fun configurarMultimediaPublica() {
        val txtEstado = findViewById<TextView>(R.id.txtEstadoMultimediaPublica)
        val btnMasVideos = findViewById<TextView>(R.id.btnCargarMasVideos)
        txtEstado.text = "Cargando videos..."
        btnMasVideos.setOnClickListener { cargarVideosPerfil() }
    }

    /**
     * Converts dp to pixels, rounded to the nearest whole pixel: 12 dp at density 2.625 gives 31.5
     * + 0.5, which truncates to 32 px.
     */
    private fun px(dp: Int): Int = (dp * resources.displayMetrics.density + 0.5f).toInt()

    /**
     * Builds a rounded 12 dp background with a 1 dp stroke. Both colors go through
     * Color.parseColor, which throws on a malformed string, and every caller passes fixed
     * literals.
     */
    private fun fondoCartel(color: String, borde: String): GradientDrawable =
        GradientDrawable().apply {
            setColor(Color.parseColor(color))
            cornerRadius = px(12).toFloat()
            setStroke(px(1), Color.parseColor(borde))
        }

    private fun urlArchivo(ruta: String): String {
        // Absolute http(s) URLs pass through unchanged. Paths already starting with "zenrorex/" are
        // not prefixed twice, so "/uploads/a.jpg" becomes ".../zenrorex/uploads/a.jpg".
        val limpia = ruta.trim().removePrefix("/")
        if (limpia.startsWith("https://", true) || limpia.startsWith("http://", true)) {
            return limpia
        }
        return if (limpia.startsWith("zenrorex/", true)) {
            "https://servidor.example/$limpia"
        } else {
            "https://servidor.example/zenrorex/$limpia"
        }
    }

    /**
     * Loads one page of up to 24 videos on a new thread. It returns without a request when there
     * is no positive user id, a load is already running, or the sequence has ended (a page was
     * applied and no cursor remains). On success the cards, page count and cursor are updated
     * together on the UI thread.
     */
    private fun cargarVideosPerfil() {
        if (usuarioId <= 0 || cargandoVideos) return
        if (paginaVideos > 0 && siguienteAntesId == null) return
        cargandoVideos = true

        val limite = 24
        // The cursor is copied here so the worker thread sends the value read when the load
        // started.
        val antes = siguienteAntesId
        val txtEstado = findViewById<TextView>(R.id.txtEstadoMultimediaPublica)
        val btnMasVideos = findViewById<TextView>(R.id.btnCargarMasVideos)
        // Hidden during the request; the success or failure path decides whether to show it again.
        btnMasVideos.visibility = View.GONE
        if (paginaVideos == 0) txtEstado.text = "Cargando videos..."

        Thread {
            var conexion: HttpURLConnection? = null
            try {
                val cursor = if (antes == null) "" else "&antes_id=$antes"
                val url = URL(
                    "$URL_VIDEOS_PERFIL?usuario_id=$usuarioId&limite=$limite$cursor"
                )
                conexion = url.openConnection() as HttpURLConnection
                val token = TokenSeguroZenrorex.obtener(this)
                // The bearer header is added only when the stored token is exactly 64 hexadecimal
                // characters; any other value sends the request without it.
                if (token != null && token.isNotBlank() && Regex("[a-fA-F0-9]{64}").matches(token)) {
                    conexion.setRequestProperty("Authorization", "Bearer $token")
                }
                conexion.connectTimeout = 15_000
                conexion.readTimeout = 15_000

                val codigo = conexion.responseCode
                // A non-2xx status and a body with success false both become exceptions, so they
                // share the catch path with network and JSON errors.
                if (codigo !in 200..299) throw Exception("Servidor HTTP $codigo")

                val respuesta = conexion.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                val json = JSONObject(respuesta)
                if (!json.optBoolean("success", false)) {
                    throw Exception(json.optString("message", "Error de consulta"))
                }

                val videos = json.optJSONArray("videos") ?: JSONArray()
                Log.d(TAG, "Videos recibidos para usuario $usuarioId: ${videos.length()}")
                // isNull covers both a missing field and JSON null. A value of zero or less also
                // becomes null through takeIf, so 0 marks the last page and the more button stays
                // hidden.
                val siguiente = if (json.isNull("siguiente_antes_id")) {
                    null
                } else {
                    json.optLong("siguiente_antes_id", 0L).takeIf { it > 0L }
                }

                runOnUiThread {
                    // Results arriving after the screen closes are dropped without touching any
                    // views.
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    for (indice in 0 until videos.length()) {
                        val video = videos.optJSONObject(indice) ?: continue
                        val videoId = video.optLong("id", 0L)
                        // Entries without a positive id, or already shown, are skipped, so an
                        // overlapping page adds only its new videos.
                        if (videoId <= 0L || !videosCargados.add(videoId)) continue
                        agregarCartelVideo(video)
                    }
                    paginaVideos++
                    siguienteAntesId = siguiente
                    // The status text shows only when no card has been added across all pages, so
                    // an empty later page keeps the earlier cards and shows no message.
                    txtEstado.visibility = if (videosCargados.isEmpty()) View.VISIBLE else View.GONE
                    if (videosCargados.isEmpty()) {
                        txtEstado.text = "Este perfil todavía no tiene videos publicados."
                    }
                    btnMasVideos.visibility = if (siguiente != null) View.VISIBLE else View.GONE
                    cargandoVideos = false
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error cargando videos del perfil", e)
                runOnUiThread {
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    txtEstado.visibility = View.VISIBLE
                    txtEstado.text = "No se pudieron cargar los videos. Toca aquí para intentar otra vez."
                    // The status text becomes a retry control. After a failure on the first page
                    // the more button stays hidden, so this text is the only way to try again.
                    txtEstado.setOnClickListener { cargarVideosPerfil() }
                    cargandoVideos = false
                    // When pages are already shown, the more button returns and retries with the
                    // same cursor, because siguienteAntesId was not changed.
                    btnMasVideos.visibility = if (paginaVideos > 0) View.VISIBLE else View.GONE
                }
            } finally {
                conexion?.disconnect()
            }
        }.start()
    }

    /**
     * Builds one card (a cover with a play overlay, a title and an optional duration), appends it
     * to the two-per-row grid and starts loading its cover. It is called only on the UI thread,
     * from the page loader.
     */
    private fun agregarCartelVideo(video: JSONObject) {
        val grid = findViewById<LinearLayout>(R.id.contenedorCartelesVideos)
        val videoId = video.optLong("id", 0L)
        val titulo = video.optString("titulo", "").ifBlank { "Video #$videoId" }
        // optString yields the text "null" when the field holds JSON null, so that text is treated
        // as no thumbnail.
        val miniatura = video.optString("miniatura", "").takeIf { it != "null" }.orEmpty()
        val rutaVideo = video.optString("video", "")

        val cartel = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = fondoCartel("#1B242B", "#B88616")
            setPadding(px(5), px(5), px(5), px(8))
            isClickable = true
            isFocusable = true
            contentDescription = "Reproducir $titulo"
        }

        val portada = FrameLayout(this).apply {
            background = fondoCartel("#24343C", "#10B8A8")
        }
        val imagenCartel = ImageView(this).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            setImageResource(android.R.drawable.ic_media_play)
        }
        portada.addView(imagenCartel, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        val play = TextView(this).apply {
            text = "▶"
            textSize = 24f
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
            background = fondoCartel("#AA101318", "#10B8A8")
        }
        portada.addView(play, FrameLayout.LayoutParams(px(48), px(48), Gravity.CENTER))
        cartel.addView(portada, LinearLayout.LayoutParams(MATCH_PARENT, px(205)))

        cartel.addView(TextView(this).apply {
            text = titulo
            textSize = 12f
            maxLines = 2
            ellipsize = android.text.TextUtils.TruncateAt.END
            setTextColor(Color.WHITE)
            setPadding(px(5), px(9), px(5), 0)
        })

        // Seconds are shown as minutes and zero-padded seconds, so 125 gives 2:05. Zero or a
        // missing field hides the line.
        val duracion = video.optInt("duracion_segundos", 0)
        if (duracion > 0) {
            cartel.addView(TextView(this).apply {
                text = "%d:%02d".format(duracion / 60, duracion % 60)
                textSize = 10f
                setTextColor(Color.parseColor("#5CE8D4"))
                setPadding(px(5), px(4), 0, 0)
            })
        }

        // A tap needs a usable video path, but only the video id and the profile owner's id are
        // passed to ClipxActivity. If starting it throws, a toast is shown instead.
        cartel.setOnClickListener {
            if (rutaVideo.isBlank() || rutaVideo == "null") {
                Toast.makeText(this, "Video no disponible", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            try {
                val intent = Intent(this, ClipxActivity::class.java)
                intent.putExtra("clipx_autor_perfil_id", usuarioId)
                intent.putExtra("clipx_id", videoId)
                startActivity(intent)
            } catch (_: Exception) {
                Toast.makeText(this, "No hay un reproductor disponible", Toast.LENGTH_SHORT).show()
            }
        }

        // Cada fila horizontal contiene hasta dos carteles
        var fila = grid.takeIf { it.childCount > 0 }
            ?.getChildAt(grid.childCount - 1) as LinearLayout?
        if (fila == null || fila.childCount >= 2) {
            // Cards go into the grid's last row; a new horizontal row is created when the grid is
            // empty or that row already holds two cards. Width 0 with weight 1 splits a row
            // evenly, and a lone card in the last row takes the whole width.
            fila = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                setPadding(0, 0, 0, px(12))
            }
            grid.addView(fila, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        }
        fila.addView(cartel, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply {
            marginEnd = px(6)
        })
        // A missing privacy field counts as public, so the cover requests are sent without the
        // token.
        val privacidad = video.optString("privacidad", "publico")
        cargarPortadaVideo(
            imagen = imagenCartel,
            rutaMiniatura = miniatura,
            rutaVideo = rutaVideo,
            videoId = videoId,
            privacidad = privacidad
        )
    }

    /**
     * Returns an Authorization header for any privacy value other than public (case ignored), and
     * only when the token has the 64-hex form; otherwise the map is empty. It runs on a cover
     * worker thread.
     */
    private fun cabecerasPortada(privacidad: String): HashMap<String, String> {
        val cabeceras = HashMap<String, String>()
        if (!privacidad.equals("publico", ignoreCase = true)) {
            val token = TokenSeguroZenrorex.obtener(this)
            if (
                token != null &&
                token.isNotBlank() &&
                Regex("[a-fA-F0-9]{64}").matches(token)
            ) {
                cabeceras["Authorization"] = "Bearer $token"
            }
        }
        return cabeceras
    }

    /**
     * Fills one card's cover from an endpoint keyed by the video id. The thumbnail variant is
     * tried only when the response listed a thumbnail path, and a frame taken from the video is
     * the fallback. The URL tried first is both the cache key and the view's tag.
     */
    private fun cargarPortadaVideo(
        imagen: ImageView,
        rutaMiniatura: String,
        rutaVideo: String,
        videoId: Long,
        privacidad: String
    ) {
        // Without a playable video there is nothing to fetch, and the card keeps its placeholder
        // play icon.
        if (videoId <= 0 || rutaVideo.isBlank() || rutaVideo == "null") return
        val base =
            "https://servidor.example/zenrorex/api/clipx/servir_video_clipx.php?id=$videoId"
        val urlVideo = "$base&tipo=video"
        val urlMiniatura = "$base&tipo=miniatura"
        // The key names the first source tried, so a fallback frame for a video with a thumbnail
        // path is cached under the thumbnail URL.
        val clave = if (rutaMiniatura.isNotBlank()) urlMiniatura else urlVideo
        imagen.tag = clave

        // LruCache is used from the UI thread and from the workers, so every get and put is
        // wrapped in the same lock.
        val enCache = synchronized(cachePortadas) { cachePortadas.get(clave) }
        if (enCache != null) {
            imagen.setImageBitmap(enCache)
            return
        }

        ejecutorPortadas.execute {
            var bitmap: Bitmap? = null
            val cabeceras = cabecerasPortada(privacidad)
            if (rutaMiniatura.isNotBlank()) {
                var conexion: HttpURLConnection? = null
                try {
                    conexion = URL(urlMiniatura).openConnection() as HttpURLConnection
                    cabeceras.forEach { (nombre, valor) -> conexion.setRequestProperty(nombre, valor) }
                    conexion.connectTimeout = 12_000
                    conexion.readTimeout = 12_000
                    if (conexion.responseCode in 200..299) {
                        // decodeStream returns null for undecodable data, which falls through to
                        // frame extraction just like a failed request.
                        bitmap = conexion.inputStream.use(BitmapFactory::decodeStream)
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "No se pudo descargar miniatura del video $videoId", e)
                } finally {
                    conexion?.disconnect()
                }
            }
            // Sin miniatura: se extrae un fotograma del propio video
            if (bitmap == null) {
                val recuperador = MediaMetadataRetriever()
                try {
                    // The same header map goes to the retriever, so private videos also get the
                    // token here. The first attempt asks for the sync frame nearest 1,000,000
                    // microseconds (one second); a null result retries at time zero.
                    recuperador.setDataSource(urlVideo, cabeceras)
                    bitmap = recuperador.getFrameAtTime(
                        1_000_000,
                        MediaMetadataRetriever.OPTION_CLOSEST_SYNC
                    ) ?: recuperador.getFrameAtTime(
                        0,
                        MediaMetadataRetriever.OPTION_CLOSEST_SYNC
                    )
                } catch (e: Exception) {
                    Log.w(TAG, "No se pudo extraer fotograma del video $videoId", e)
                } finally {
                    try { recuperador.release() } catch (_: Exception) {}
                }
            }

            // When both sources fail, the card keeps its placeholder and nothing is cached, so a
            // later card for the same video tries again.
            val bitmapFinal = bitmap ?: return@execute
            synchronized(cachePortadas) { cachePortadas.put(clave, bitmapFinal) }
            runOnUiThread {
                // The tag check applies the bitmap only if the view still waits for this key; the
                // cached copy is kept either way.
                if (!isFinishing && !isDestroyed && imagen.tag == clave) {
                    imagen.setImageBitmap(bitmapFinal)
                }
            }
        }
    }

    /**
     * A missing extra yields 0, which closes the screen with a toast. A valid id starts the
     * profile, promotion and first video-page loads, each on its own thread with no ordering
     * between them.
     */
    private fun obtenerUsuario() {
        usuarioId = intent.getLongExtra(EXTRA_USUARIO_ID, 0)
        Log.d(TAG, "usuario_id recibido por Intent = $usuarioId")

        if (usuarioId <= 0) {
            Log.e(TAG, "ERROR: usuario_id inválido")
            Toast.makeText(this, "No se pudo identificar al usuario.", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        cargarPerfilPublico()
        cargarPromociones()
        cargarVideosPerfil()
    }

    /**
     * POSTs a JSON body holding usuario_id and reads the reply. Each failure (no stream, empty
     * body, invalid JSON, success false, missing usuario object, or an exception) goes to
     * mostrarErrorSinBorrarPerfil on the UI thread; only a complete response updates the header
     * and photo.
     */
    private fun cargarPerfilPublico() {
        Log.d(TAG, "Iniciando petición a obtener_perfil.php")

        Thread {
            var conexion: HttpURLConnection? = null
            try {
                val url = URL(URL_OBTENER_PERFIL)
                Log.d(TAG, "URL = $URL_OBTENER_PERFIL")

                conexion = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = 15000
                    readTimeout = 15000
                    useCaches = false
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                    setRequestProperty("Accept", "application/json")
                }

                val bodyJson = JSONObject().apply {
                    put("usuario_id", usuarioId)
                }

                Log.d(TAG, "JSON enviado = $bodyJson")

                OutputStreamWriter(conexion.outputStream, Charsets.UTF_8).use { salida ->
                    salida.write(bodyJson.toString())
                    salida.flush()
                }

                val codigoHttp = conexion.responseCode
                Log.d(TAG, "HTTP CODE = $codigoHttp")

                // Con un código HTTP de error, el cuerpo se lee de errorStream.
                val inputStream =
                    if (codigoHttp in 200..299) {
                        Log.d(TAG, "Usando inputStream")
                        conexion.inputStream
                    } else {
                        Log.e(TAG, "Servidor devolvió HTTP $codigoHttp")
                        // errorStream can be null even on an error status; that case is handled
                        // just below.
                        conexion.errorStream
                    }

                if (inputStream == null) {
                    Log.e(TAG, "RESPUESTA: stream == null")

                    runOnUiThread {
                        mostrarErrorSinBorrarPerfil(
                            "El servidor no devolvió una respuesta. HTTP $codigoHttp"
                        )
                    }

                    return@Thread
                }

                val respuesta = BufferedReader(
                    InputStreamReader(inputStream, Charsets.UTF_8)
                ).use { reader ->
                    reader.readText()
                }

                Log.d(TAG, "RESPUESTA RAW = [$respuesta]")
                Log.d(TAG, "LONGITUD RESPUESTA = ${respuesta.length}")

                // Checked before parsing, so an empty reply gets its own message instead of the
                // invalid-JSON one.
                if (respuesta.isBlank()) {
                    Log.e(TAG, "ERROR: respuesta vacía. HTTP = $codigoHttp")

                    runOnUiThread {
                        mostrarErrorSinBorrarPerfil(
                            "El servidor devolvió una respuesta vacía. HTTP $codigoHttp"
                        )
                    }

                    return@Thread
                }

                val json = try {
                    JSONObject(respuesta)
                } catch (e: Exception) {
                    Log.e(TAG, "ERROR convirtiendo respuesta a JSON", e)
                    Log.e(TAG, "Contenido recibido = $respuesta")

                    runOnUiThread {
                        mostrarErrorSinBorrarPerfil("La respuesta del servidor no es JSON válido.")
                    }

                    return@Thread
                }

                val success = json.optBoolean("success", false)
                Log.d(TAG, "success = $success")

                if (!success) {
                    val mensaje = json.optString(
                        "message",
                        "No se pudo cargar el perfil."
                    )

                    Log.e(TAG, "PHP respondió success=false: $mensaje")

                    runOnUiThread {
                        mostrarErrorSinBorrarPerfil(mensaje)
                    }

                    return@Thread
                }

                val usuario = json.optJSONObject("usuario")

                if (usuario == null) {
                    Log.e(TAG, "ERROR: JSON no contiene objeto usuario")

                    runOnUiThread {
                        mostrarErrorSinBorrarPerfil("El servidor no devolvió los datos del usuario.")
                    }

                    return@Thread
                }

                Log.d(TAG, "USUARIO JSON = $usuario")

                val id = usuario.optLong("id", 0)
                val nombreDj = usuario.optString("nombre_dj", "").trim()
                val fotoPerfil = usuario.optString("foto_perfil", "").trim()
                val musicaMezcla = usuario.optString("musica_mezcla", "").trim()
                // Location is shown only when the flag is exactly 1; any other number, or a
                // missing field, hides it.
                val mostrarUbicacion = usuario.optInt("mostrar_ubicacion", 0) == 1

                val pais = usuario.optString("pais", "").trim()
                val estado = usuario.optString("estado", "").trim()
                val ciudad = usuario.optString("ciudad", "").trim()

                Log.d(TAG, "id respuesta = $id")
                Log.d(TAG, "nombre_dj = [$nombreDj]")
                Log.d(TAG, "musica_mezcla = [$musicaMezcla]")
                Log.d(TAG, "mostrar_ubicacion = $mostrarUbicacion")
                Log.d(TAG, "ciudad = [$ciudad]")
                Log.d(TAG, "estado = [$estado]")
                Log.d(TAG, "pais = [$pais]")
                Log.d(TAG, "foto_perfil = [$fotoPerfil]")

                runOnUiThread {
                    Log.d(TAG, "Mostrando datos en pantalla")

                    mostrarDatosPerfil(
                        nombreDj = nombreDj,
                        musicaMezcla = musicaMezcla,
                        mostrarUbicacion = mostrarUbicacion,
                        pais = pais,
                        estado = estado,
                        ciudad = ciudad
                    )

                    // A blank photo value goes straight to the placeholder; any other value is
                    // used as a URL as it stands.
                    if (fotoPerfil.isNotBlank()) {
                        cargarFotoPerfil(fotoPerfil)
                    } else {
                        Log.d(TAG, "Usuario sin foto de perfil")
                        mostrarFotoPredeterminada()
                    }
                }

            } catch (e: Exception) {
                Log.e(TAG, "EXCEPCIÓN GENERAL AL CARGAR PERFIL", e)

                runOnUiThread {
                    mostrarErrorSinBorrarPerfil(
                        "Error de conexión: ${e.javaClass.simpleName}"
                    )
                }

            } finally {
                conexion?.disconnect()
                Log.d(TAG, "Conexión HTTP cerrada")
            }
        }.start()
    }

    /**
     * GETs the promotion list; an error status, ok false or an exception all hide the banner. Rows
     * are parsed on the worker, while filtering and replacing the shared list happen on the UI
     * thread, followed by showing the first entry and starting the rotation.
     */
    private fun cargarPromociones() {
        Thread {
            var conexion: HttpURLConnection? = null

            try {
                val url = URL(
                    "https://servidor.example/zenrorex/api/obtener_promociones.php"
                )

                conexion = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    connectTimeout = 15000
                    readTimeout = 15000
                    useCaches = false
                }

                val codigoHttp = conexion.responseCode

                if (codigoHttp !in 200..299) {
                    runOnUiThread {
                        ocultarBannerPromocion()
                    }
                    return@Thread
                }

                val respuesta = BufferedReader(
                    InputStreamReader(conexion.inputStream, Charsets.UTF_8)
                ).use { it.readText() }

                val json = JSONObject(respuesta)

                if (!json.optBoolean("ok", false)) {
                    runOnUiThread {
                        ocultarBannerPromocion()
                    }
                    return@Thread
                }

                val lista = json.optJSONArray("promociones") ?: JSONArray()
                val temporal = mutableListOf<Promocion>()

                // Non-object entries are skipped. Missing fields default to 0 or an empty string
                // and are filtered out on the UI thread.
                for (i in 0 until lista.length()) {
                    val objeto = lista.optJSONObject(i) ?: continue

                    temporal.add(
                        Promocion(
                            id = objeto.optLong("id", 0),
                            usuarioId = objeto.optLong("usuario_id", 0),
                            diseno = objeto.optInt("diseno", 1),
                            nombre = objeto.optString("titulo", ""),
                            frase = objeto.optString("frase", ""),
                            detalle = objeto.optString("detalle", ""),
                            imagen = objeto.optString("imagen", "")
                        )
                    )
                }

                runOnUiThread {
                    promociones.clear()
                    promociones.addAll(
                        temporal.filter {
                            it.id > 0L &&
                                    it.usuarioId > 0L &&
                                    it.nombre.isNotBlank()
                        }
                    )

                    // When every row fails the filter the banner is hidden, which also cancels any
                    // rotation still posted.
                    if (promociones.isEmpty()) {
                        ocultarBannerPromocion()
                        return@runOnUiThread
                    }

                    // Restarting at index 0 keeps the index valid for the new list, which may be
                    // shorter than the old one.
                    indicePromocion = 0
                    mostrarPromocion(promociones[0], true)
                    iniciarRotacionPromociones()
                }

            } catch (e: Exception) {
                Log.e(TAG, "ERROR cargando promociones", e)

                runOnUiThread {
                    ocultarBannerPromocion()
                }
            } finally {
                conexion?.disconnect()
            }
        }.start()
    }

    /**
     * Fills the banner with one promotion. A blank phrase falls back to fixed text; an image URL
     * starts a background download, and a blank one shows the placeholder.
     */
    private fun mostrarPromocion(
        promocion: Promocion,
        animar: Boolean
    ) {
        contenedorBannerZenrorex.visibility = View.VISIBLE

        txtNombrePromocion.text = promocion.nombre
        txtLugarPromocion.text =
            if (promocion.frase.isNotBlank()) {
                promocion.frase
            } else {
                "Publicidad ZenroRex"
            }

        txtFechaPromocion.text = promocion.detalle

        txtVerEventoPromocion.text = "VER PUBLICIDAD →"

        if (promocion.imagen.isNotBlank()) {
            cargarImagenPromocion(promocion.imagen)
        } else {
            mostrarImagenPromocionPredeterminada()
        }

        if (animar) {
            animarEntradaPromocion()
        }
    }

    /**
     * Removing first leaves only one pending change, even when called again from onResume. With a
     * single promotion nothing is scheduled, so it stays on screen.
     */
    private fun iniciarRotacionPromociones() {
        handlerPromociones.removeCallbacks(cambiarPromocionRunnable)

        if (promociones.size > 1) {
            handlerPromociones.postDelayed(
                cambiarPromocionRunnable,
                7000
            )
        }
    }

    /**
     * Stopping the rotation first prevents a later tick from making the banner visible again.
     */
    private fun ocultarBannerPromocion() {
        handlerPromociones.removeCallbacks(cambiarPromocionRunnable)
        contenedorBannerZenrorex.visibility = View.GONE
    }

    /**
     * Running animations are cancelled so a quick change restarts from the start values. The
     * content fades in from alpha 0 and slides up 12 px over 420 ms, while the play button grows
     * from 0.86 to 1.12 in 220 ms and returns to 1 in 180 ms.
     */
    private fun animarEntradaPromocion() {
        contenidoBannerPromocion.animate().cancel()
        contenidoBannerPromocion.alpha = 0f
        contenidoBannerPromocion.translationY = 12f

        contenidoBannerPromocion.animate()
            .alpha(1f)
            .translationY(0f)
            .setDuration(420)
            .setInterpolator(DecelerateInterpolator())
            .start()

        btnPlayPromocion.animate().cancel()
        btnPlayPromocion.scaleX = 0.86f
        btnPlayPromocion.scaleY = 0.86f

        btnPlayPromocion.animate()
            .scaleX(1.12f)
            .scaleY(1.12f)
            .setDuration(220)
            .withEndAction {
                btnPlayPromocion.animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(180)
                    .start()
            }
            .start()
    }

    /**
     * Downloads and decodes the banner image on a new thread; a null bitmap or an exception shows
     * the placeholder.
     */
    private fun cargarImagenPromocion(
        imagenUrl: String
    ) {
        Thread {
            try {
                val url = URL(imagenUrl)
                val conexion = url.openConnection()

                conexion.connectTimeout = 15000
                conexion.readTimeout = 15000

                val bitmap = conexion.getInputStream().use {
                    BitmapFactory.decodeStream(it)
                }

                runOnUiThread {
                    // A late download for a promotion no longer shown is dropped.
                    if (promociones.getOrNull(indicePromocion)?.imagen != imagenUrl) return@runOnUiThread
                    if (bitmap != null) {
                        // Clearing the placeholder's padding and switching to CENTER_CROP lets the
                        // image fill the banner.
                        imgBannerPromocion.setPadding(
                            0,
                            0,
                            0,
                            0
                        )

                        imgBannerPromocion.scaleType =
                            ImageView.ScaleType.CENTER_CROP

                        imgBannerPromocion.setImageBitmap(bitmap)
                    } else {
                        mostrarImagenPromocionPredeterminada()
                    }
                }

            } catch (e: Exception) {
                Log.e(
                    TAG,
                    "ERROR cargando imagen de promoción",
                    e
                )

                runOnUiThread {
                    // Same staleness check as the success path, so a failed download never
                    // replaces the image of the promotion now on screen.
                    if (promociones.getOrNull(indicePromocion)?.imagen != imagenUrl) return@runOnUiThread
                    mostrarImagenPromocionPredeterminada()
                }
            }
        }.start()
    }

    private fun mostrarImagenPromocionPredeterminada() {
        imgBannerPromocion.setImageResource(
            android.R.drawable.ic_menu_gallery
        )

        imgBannerPromocion.scaleType =
            ImageView.ScaleType.CENTER

        imgBannerPromocion.setPadding(
            18,
            18,
            18,
            18
        )
    }

    /**
     * Opens the promoter's public profile as a new instance of this screen. Nothing happens when
     * the list is empty, the index is out of range, the owner id is not positive, or the owner is
     * the profile already shown.
     */
    private fun abrirPromocionActual() {
        if (promociones.isEmpty()) return
        if (indicePromocion !in promociones.indices) return

        val promocion = promociones[indicePromocion]
        if (promocion.usuarioId <= 0 || promocion.usuarioId == usuarioId) return

        val intent = Intent(this, PerfilPublicoActivity::class.java)
        intent.putExtra(EXTRA_USUARIO_ID, promocion.usuarioId)
        startActivity(intent)
    }

    /**
     * Resumes rotation after onPause removed it; the new cycle waits a full 7000 ms before the
     * next change.
     */
    override fun onResume() {
        super.onResume()
        if (promociones.isNotEmpty()) {
            iniciarRotacionPromociones()
        }
    }

    override fun onPause() {
        super.onPause()
        handlerPromociones.removeCallbacks(cambiarPromocionRunnable)
    }

    /**
     * shutdownNow drops queued cover tasks and interrupts running ones.
     * removeCallbacksAndMessages(null) then clears everything pending on the promotion handler
     * before the activity goes away.
     */
    override fun onDestroy() {
        ejecutorPortadas.shutdownNow()
        cachePortadas.evictAll()
        handlerPromociones.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /**
     * A blank name or description falls back to fixed text. Location joins the non-blank parts in
     * the order city, state, country and drops exact repeats, so Lima, Lima, Perú becomes "Lima,
     * Perú"; if all are blank the line is hidden.
     */
    private fun mostrarDatosPerfil(
        nombreDj: String,
        musicaMezcla: String,
        mostrarUbicacion: Boolean,
        pais: String,
        estado: String,
        ciudad: String
    ) {
        txtNombrePublico.text =
            if (nombreDj.isBlank()) {
                "Usuario ZenroRex"
            } else {
                nombreDj
            }

        txtDescripcionPublica.text =
            if (musicaMezcla.isBlank()) {
                "Perfil ZenroRex"
            } else {
                musicaMezcla
            }

        if (mostrarUbicacion) {
            val ubicacion = listOf(
                ciudad,
                estado,
                pais
            ).filter { it.isNotBlank() }
                .distinct()
                .joinToString(", ")

            if (ubicacion.isNotBlank()) {
                txtUbicacionPublica.text = ubicacion
                txtUbicacionPublica.visibility = View.VISIBLE
            } else {
                txtUbicacionPublica.visibility = View.GONE
            }

        } else {
            txtUbicacionPublica.visibility = View.GONE
        }

        Log.d(TAG, "Perfil colocado correctamente en la interfaz")
    }

    /**
     * Downloads the photo on a new thread; a null bitmap or any exception shows the placeholder
     * instead. A real image resets the padding and scale type that the placeholder set.
     */
    private fun cargarFotoPerfil(fotoUrl: String) {
        Log.d(TAG, "Iniciando descarga de foto: $fotoUrl")

        Thread {
            try {
                val url = URL(fotoUrl)
                val conexion = url.openConnection()

                conexion.connectTimeout = 15000
                conexion.readTimeout = 15000

                val bitmap = conexion.getInputStream().use { input ->
                    BitmapFactory.decodeStream(input)
                }

                runOnUiThread {
                    if (bitmap != null) {
                        Log.d(TAG, "Foto descargada correctamente")

                        imgFotoPerfil.setPadding(0, 0, 0, 0)
                        imgFotoPerfil.scaleType = ImageView.ScaleType.CENTER_CROP
                        imgFotoPerfil.setImageBitmap(bitmap)

                    } else {
                        Log.e(TAG, "Bitmap de foto == null")
                        mostrarFotoPredeterminada()
                    }
                }

            } catch (e: Exception) {
                Log.e(TAG, "ERROR cargando foto de perfil", e)

                runOnUiThread {
                    mostrarFotoPredeterminada()
                }
            }
        }.start()
    }

    /**
     * Shows the placeholder icon centered and unscaled, with padding; cargarFotoPerfil resets both
     * settings when a real photo arrives.
     */
    private fun mostrarFotoPredeterminada() {
        imgFotoPerfil.setImageResource(
            android.R.drawable.ic_menu_camera
        )

        imgFotoPerfil.scaleType = ImageView.ScaleType.CENTER
        imgFotoPerfil.setPadding(26, 26, 26, 26)
    }

    /**
     * Every failure branch of cargarPerfilPublico reaches this method through runOnUiThread, which
     * the Toast requires.
     */
    private fun mostrarErrorSinBorrarPerfil(mensaje: String) {
        Log.e(TAG, "MOSTRAR ERROR = $mensaje")

        // Importante:
        // NO borramos los TextView.
        // Así conservamos el último perfil válido visible en pantalla.
        Toast.makeText(this, mensaje, Toast.LENGTH_LONG).show()
    }
}
