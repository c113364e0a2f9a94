/*
 * Builds and saves the user's profile: nickname, short bio, location and a round photo, drawn over
 * an animated dot background. onCreate fills the fields from the "zenrorex_usuario" preferences
 * and, on submit, validates them, disables the button and shows a loading panel. guardarPerfil
 * posts the text fields as JSON on a worker thread. Only after the server reports success does
 * that same thread upload the picked photo as multipart, then finalizarGuardado writes the values
 * back to preferences and opens MiPerfilActivity. Any failure hides the panel and re-enables the
 * button through restaurarBoton. fotoSeleccionadaUri is shared by the preview, the late network
 * preview and the upload.
 */
package com.zenrorex.app

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.view.ViewOutlineProvider
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.exifinterface.media.ExifInterface
import java.io.BufferedOutputStream
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlin.math.sin
import org.json.JSONObject

class PerfilSonideroActivity : AppCompatActivity() {

    companion object {
        /**
         * Endpoint for the JSON text update. The photo goes to a separate endpoint as multipart,
         * and only after this one succeeds.
         */
        private const val URL_ACTUALIZAR_PERFIL =
            "https://zenrorex-server.example/zenrorex/api/actualizar_perfil.php"

        private const val URL_SUBIR_FOTO =
            "https://zenrorex-server.example/zenrorex/api/subir_foto_perfil.php"
    }

    private lateinit var imgFotoPerfil: ImageView
    private lateinit var btnAgregarFoto: TextView
    private lateinit var scrollPerfil: ScrollView

    private lateinit var panelLoadingPerfil: FrameLayout
    private lateinit var txtLoadingPerfil: TextView
    private lateinit var txtLoadingDetallePerfil: TextView

    /**
     * Set only by the picker callback. guardarPerfil reads it on its worker thread to decide
     * whether a photo upload follows. cargarFotoActual checks it so a slow download never replaces
     * a photo the user has just picked.
     */
    private var fotoSeleccionadaUri: Uri? = null
    /**
     * Taken from the "modo_edicion" intent extra. It switches titles, button labels and the final
     * toast, and it decides whether back navigation is allowed.
     */
    private var modoEdicion = false
    /**
     * Normalized in onCreate to "promocionante" or "conectar", so every request sends one of those
     * two values.
     */
    private var tipoUsuario = "conectar"

    private lateinit var txtPaisPerfil: EditText
    private lateinit var txtEstadoPerfil: EditText
    private lateinit var txtCiudadPerfil: EditText
    private lateinit var checkMostrarUbicacionPerfil: CheckBox

    /**
     * Registered as a property initializer because the Activity Result API requires registration
     * before the activity is started. A null URI (the user cancelled the picker) leaves the
     * current photo and state untouched.
     */
    private val selectorFoto: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            if (uri != null) {
                fotoSeleccionadaUri = uri
                // Decoding runs on a background thread, so the preview appears after the toast and
                // label change below.
                mostrarFotoSeleccionada(uri)

                btnAgregarFoto.text = "CAMBIAR FOTO"

                Toast.makeText(this, "Foto seleccionada", Toast.LENGTH_SHORT).show()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The window shrinks when the keyboard opens, and configurarCampoConTeclado then scrolls
        // the focused field into view.
        window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        )

        setContentView(R.layout.activity_perfil_sonidero)

        val rootMain = findViewById<ConstraintLayout>(R.id.main)

        // Inserted at child index 0 so the animated dots are drawn behind every view from the
        // layout.
        rootMain.addView(
            MicroEstrellasView(this),
            0,
            ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.MATCH_PARENT
            )
        )

        fondoNeonCampos()

        modoEdicion = intent.getBooleanExtra("modo_edicion", false)

        val sharedPreferences = getSharedPreferences("zenrorex_usuario", Context.MODE_PRIVATE)
        // Any stored value other than the two accepted ones, including a missing key, falls back
        // to "conectar".
        tipoUsuario = sharedPreferences.getString("tipo_usuario", "conectar") ?: "conectar"

        if (tipoUsuario != "promocionante" && tipoUsuario != "conectar") {
            tipoUsuario = "conectar"
        }

        val btnRegresarPerfil = findViewById<TextView>(R.id.btnRegresarPerfil)
        val txtTituloPerfil = findViewById<TextView>(R.id.txtTituloPerfil)
        val txtSubtituloPerfil = findViewById<TextView>(R.id.txtSubtituloPerfil)
        val txtRedSocial = findViewById<TextView>(R.id.txtRedSocial)
        scrollPerfil = findViewById(R.id.scrollPerfil)

        imgFotoPerfil = findViewById(R.id.imgFotoPerfil)
        btnAgregarFoto = findViewById(R.id.btnAgregarFoto)

        // Recorte circular de la foto de perfil
        imgFotoPerfil.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                outline.setOval(0, 0, view.width, view.height)
            }
        }
        imgFotoPerfil.clipToOutline = true

        val panelFotoPerfil = findViewById<FrameLayout>(R.id.panelFotoPerfil)
        panelFotoPerfil.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                outline.setOval(0, 0, view.width, view.height)
            }
        }
        panelFotoPerfil.clipToOutline = true

        val btnCamaraPerfil = findViewById<TextView>(R.id.btnCamaraPerfil)

        btnCamaraPerfil.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(Color.parseColor("#88000000"))
            setStroke(2, Color.parseColor("#00BDB5"))
        }

        // The camera badge, the round panel, the image and the text button all open the same
        // picker.
        btnCamaraPerfil.setOnClickListener {
            abrirGaleria()
        }

        panelFotoPerfil.setOnClickListener {
            abrirGaleria()
        }

        val txtNombreDj = findViewById<EditText>(R.id.txtNombreDj)
        val txtMusicaMezcla = findViewById<EditText>(R.id.txtMusicaMezcla)

        txtPaisPerfil = findViewById(R.id.txtPaisPerfil)
        txtEstadoPerfil = findViewById(R.id.txtEstadoPerfil)
        txtCiudadPerfil = findViewById(R.id.txtCiudadPerfil)
        checkMostrarUbicacionPerfil = findViewById(R.id.checkMostrarUbicacionPerfil)

        val txtYaCasi = findViewById<TextView>(R.id.txtYaCasi)
        val txtYaCasiSubtitulo = findViewById<TextView>(R.id.txtYaCasiSubtitulo)
        val btnContinuarPerfil = findViewById<AppCompatButton>(R.id.btnContinuarPerfil)

        panelLoadingPerfil = findViewById(R.id.panelLoadingPerfil)
        txtLoadingPerfil = findViewById(R.id.txtLoadingPerfil)
        txtLoadingDetallePerfil = findViewById(R.id.txtLoadingDetallePerfil)
        ocultarLoading()

        animarRedSocial(txtRedSocial)

        // Both branches prefill the form from preferences. Only the texts and the visibility of
        // the "almost done" lines differ.
        if (modoEdicion) {
            txtTituloPerfil.text = "EDITAR MI PERFIL"
            txtSubtituloPerfil.text = "Personaliza tu espacio dentro de la"
            btnContinuarPerfil.text = "GUARDAR CAMBIOS  →"

            txtYaCasi.visibility = View.GONE
            txtYaCasiSubtitulo.visibility = View.GONE

            cargarDatosActuales(txtNombreDj, txtMusicaMezcla)
        } else {
            txtTituloPerfil.text = "CREA TU PERFIL"
            txtSubtituloPerfil.text = "Tu espacio dentro de la"
            btnContinuarPerfil.text = "CONTINUAR  →"

            txtYaCasi.visibility = View.VISIBLE
            txtYaCasiSubtitulo.visibility = View.VISIBLE

            cargarDatosActuales(txtNombreDj, txtMusicaMezcla)
        }

        btnRegresarPerfil.setOnClickListener {
            // In create mode the back arrow never leaves the screen, which matches onBackPressed
            // below.
            if (modoEdicion) {
                abrirMiPerfil()
            } else {
                Toast.makeText(this, "Completa tu perfil para continuar", Toast.LENGTH_SHORT).show()
            }
        }

        imgFotoPerfil.setOnClickListener {
            abrirGaleria()
        }

        btnAgregarFoto.setOnClickListener {
            abrirGaleria()
        }

        configurarCampoConTeclado(txtNombreDj)
        configurarCampoConTeclado(txtMusicaMezcla)
        configurarCampoConTeclado(txtPaisPerfil)
        configurarCampoConTeclado(txtEstadoPerfil)
        configurarCampoConTeclado(txtCiudadPerfil)

        btnContinuarPerfil.setOnClickListener {
            // Checks run in a fixed order and stop at the first failure, focusing that field. The
            // state field is the only one allowed to be empty.
            val nombre = txtNombreDj.text.toString().trim()
            // The bio is trimmed and its whitespace runs collapsed before validation, so the word
            // count and the sent text match what is written back at the next step.
            val musica = limpiarGeneros(txtMusicaMezcla.text.toString())

            val pais = txtPaisPerfil.text.toString().trim()
            val estado = txtEstadoPerfil.text.toString().trim()
            val ciudad = txtCiudadPerfil.text.toString().trim()
            val mostrarUbicacion = checkMostrarUbicacionPerfil.isChecked

            val tipoPromocionante = sharedPreferences.getString("tipo_promocionante", "") ?: ""

            if (nombre.isEmpty()) {
                txtNombreDj.error = "Escribe tu nickname"
                txtNombreDj.requestFocus()
                return@setOnClickListener
            }

            if (musica.isEmpty()) {
                txtMusicaMezcla.error = "Escribe tu bio personal"
                txtMusicaMezcla.requestFocus()
                return@setOnClickListener
            }

            // Example: "cumbia  salsa\nrock" is cleaned to "cumbia salsa rock" and counts 3 words.
            // A 12th word triggers the error, and the message shows the actual count.
            if (contarPalabras(musica) > 11) {
                txtMusicaMezcla.error = "Máximo 11 palabras (tienes ${contarPalabras(musica)})"
                txtMusicaMezcla.requestFocus()
                Toast.makeText(this, "Escribe máximo 11 palabras en Bio personal", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }

            if (pais.isEmpty()) {
                txtPaisPerfil.error = "Escribe tu país"
                txtPaisPerfil.requestFocus()
                return@setOnClickListener
            }

            if (ciudad.isEmpty()) {
                txtCiudadPerfil.error = "Escribe tu ciudad"
                txtCiudadPerfil.requestFocus()
                return@setOnClickListener
            }

            // Puts the normalized bio back into the field, so the user sees exactly what will be
            // saved.
            txtMusicaMezcla.setText(musica)

            // 0 is the default for a missing key, so any value of 0 or below is treated as no
            // session.
            val usuarioId = sharedPreferences.getInt("usuario_id", 0)

            if (usuarioId <= 0) {
                Toast.makeText(
                    this,
                    "No se encontró la sesión del usuario.",
                    Toast.LENGTH_LONG
                ).show()
                return@setOnClickListener
            }

            // Stays disabled until restaurarBoton runs on failure, so repeated taps cannot start
            // parallel save threads. On success the activity finishes instead.
            btnContinuarPerfil.isEnabled = false

            mostrarLoading(
                titulo = "GUARDANDO PERFIL...",
                detalle = "Guardando tus datos"
            )

            guardarPerfil(
                usuarioId = usuarioId,
                nombreDj = nombre,
                musica = musica,
                tipoUsuario = tipoUsuario,
                tipoPromocionante = tipoPromocionante,
                pais = pais,
                estado = estado,
                ciudad = ciudad,
                mostrarUbicacion = mostrarUbicacion,
                btnContinuar = btnContinuarPerfil
            )
        }
    }

    /**
     * Styles the five inputs, the photo panel and the loading box in code. Stroke widths are
     * converted from dp and kept at least 1 px. At density 0.75, for example, 1.1 dp gives 0.825,
     * which truncates to 0 and is raised to 1.
     */
    private fun fondoNeonCampos() {
        val campos = listOf(
            R.id.txtNombreDj,
            R.id.txtMusicaMezcla,
            R.id.txtPaisPerfil,
            R.id.txtEstadoPerfil,
            R.id.txtCiudadPerfil
        )

        campos.forEach { id ->
            val campo = findViewById<EditText>(id)

            campo.background = GradientDrawable().apply {
                cornerRadius = 15f * campo.resources.displayMetrics.density
                setColor(Color.parseColor("#14242E"))
                setStroke(
                    (1.1f * campo.resources.displayMetrics.density).toInt()
                        .coerceAtLeast(1),
                    Color.parseColor("#347780")
                )
            }

            campo.setTextColor(Color.parseColor("#E9FAFC"))
            campo.setHintTextColor(Color.parseColor("#819FAA"))
        }

        val panelFoto = findViewById<FrameLayout>(R.id.panelFotoPerfil)

        panelFoto.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(Color.parseColor("#10303B"))
            setStroke(
                (3f * resources.displayMetrics.density).toInt(),
                Color.parseColor("#32DDD1")
            )
        }

        val panelLoading = findViewById<FrameLayout>(R.id.panelLoadingPerfil)

        // Expects the loading panel's first child to be its content box. A panel with no children
        // would return null here.
        val cajaLoading = panelLoading.getChildAt(0)

        cajaLoading.background = GradientDrawable().apply {
            cornerRadius = 18f * resources.displayMetrics.density
            setColor(Color.parseColor("#14242E"))
            setStroke(
                (1f * resources.displayMetrics.density).toInt().coerceAtLeast(1),
                Color.parseColor("#347780")
            )
        }
    }

    /**
     * Fades alpha between 0.45 and 1 every 1.1 s and reverses forever. The animator is started
     * here and never cancelled.
     */
    private fun animarRedSocial(texto: TextView) {
        ObjectAnimator.ofFloat(texto, View.ALPHA, 0.45f, 1f).apply {
            duration = 1100L
            repeatMode = ValueAnimator.REVERSE
            repeatCount = ValueAnimator.INFINITE
            start()
        }
    }

    /**
     * The scroll is posted 300 ms later so it runs after the keyboard has had time to resize the
     * window. view.top is relative to the field's parent. A field at top 500 px scrolls to 410,
     * and any top under 90 scrolls to 0.
     */
    private fun configurarCampoConTeclado(campo: EditText) {
        campo.setOnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                scrollPerfil.postDelayed(
                    {
                        val y = (view.top - 90).coerceAtLeast(0)
                        scrollPerfil.smoothScrollTo(0, y)
                    },
                    300
                )
            }
        }
    }

    /**
     * Wrapped in runOnUiThread so the worker threads in guardarPerfil can call it directly to
     * switch to the upload message.
     */
    private fun mostrarLoading(titulo: String, detalle: String) {
        runOnUiThread {
            txtLoadingPerfil.text = titulo
            txtLoadingDetallePerfil.text = detalle
            panelLoadingPerfil.visibility = View.VISIBLE
            panelLoadingPerfil.bringToFront()
        }
    }

    private fun ocultarLoading() {
        // Guards the call made in onCreate and the calls from worker threads against touching the
        // panel before it has been looked up.
        if (!::panelLoadingPerfil.isInitialized) return

        runOnUiThread {
            panelLoadingPerfil.visibility = View.GONE
        }
    }

    /**
     * Missing keys read as empty strings or false, so a first-time user gets a blank form. A
     * stored photo URL starts a download, and the button label reflects whether a photo already
     * exists.
     */
    private fun cargarDatosActuales(
        txtNombreDj: EditText,
        txtMusicaMezcla: EditText
    ) {
        val sharedPreferences = getSharedPreferences(
            "zenrorex_usuario",
            Context.MODE_PRIVATE
        )

        val nombreGuardado =
            sharedPreferences.getString("nombre_dj", "") ?: ""

        val musicaGuardada =
            sharedPreferences.getString("musica_mezcla", "") ?: ""

        val fotoGuardada =
            sharedPreferences.getString("foto_perfil", "") ?: ""

        val paisGuardado =
            sharedPreferences.getString("pais", "") ?: ""

        val estadoGuardado =
            sharedPreferences.getString("estado", "") ?: ""

        val ciudadGuardada =
            sharedPreferences.getString("ciudad", "") ?: ""

        val mostrarUbicacionGuardado =
            sharedPreferences.getBoolean("mostrar_ubicacion", false)

        val tipoPromocionante =
            sharedPreferences.getString("tipo_promocionante", "") ?: ""

        txtNombreDj.setText(nombreGuardado)
        txtMusicaMezcla.setText(musicaGuardada)

        txtPaisPerfil.setText(paisGuardado)
        txtEstadoPerfil.setText(estadoGuardado)
        txtCiudadPerfil.setText(ciudadGuardada)
        checkMostrarUbicacionPerfil.isChecked = mostrarUbicacionGuardado

        if (fotoGuardada.isNotBlank()) {
            btnAgregarFoto.text = "CAMBIAR FOTO"
            cargarFotoActual(fotoGuardada)
        } else {
            btnAgregarFoto.text = "AGREGAR FOTO"
        }
    }

    private fun cargarUbicacionLocal() {
        val sp = getSharedPreferences("zenrorex_usuario", Context.MODE_PRIVATE)

        txtPaisPerfil.setText(sp.getString("pais", "") ?: "")
        txtEstadoPerfil.setText(sp.getString("estado", "") ?: "")
        txtCiudadPerfil.setText(sp.getString("ciudad", "") ?: "")

        checkMostrarUbicacionPerfil.isChecked =
            sp.getBoolean("mostrar_ubicacion", false)
    }

    /**
     * Downloads and decodes the stored photo with 15 s connect and read timeouts. A failure, or a
     * body that does not decode, only prints the stack trace and leaves the placeholder in place.
     */
    private fun cargarFotoActual(fotoUrl: String) {
        Thread {
            try {
                val url = URL(fotoUrl)
                val conexion = url.openConnection()

                conexion.connectTimeout = 15000
                conexion.readTimeout = 15000

                val bitmap = conexion.getInputStream().use { inputStream ->
                    BitmapFactory.decodeStream(inputStream)
                }

                if (bitmap != null) {
                    runOnUiThread {
                        // Checked on the UI thread when the download finishes. If the user picked
                        // a new photo in the meantime, the downloaded one is discarded.
                        if (fotoSeleccionadaUri == null) {
                            imgFotoPerfil.imageTintList = null
                            imgFotoPerfil.clearColorFilter()
                            mostrarBitmapCircular(bitmap)
                            // Set after mostrarBitmapCircular because that method sets FIT_CENTER.
                            // This later assignment decides the final scale type.
                            imgFotoPerfil.scaleType = ImageView.ScaleType.CENTER_CROP
                            imgFotoPerfil.setPadding(0, 0, 0, 0)
                        }
                    }
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }.start()
    }

    /**
     * Decodes with rotation fixed and the longest side capped at 1400 px, off the UI thread. If
     * decoding throws, it falls back to letting the ImageView load the URI directly, without the
     * EXIF correction or circular crop.
     */
    private fun mostrarFotoSeleccionada(uri: Uri) {
        Thread {
            try {
                val bitmap = obtenerBitmapCorregido(uri, 1400)

                runOnUiThread {
                    imgFotoPerfil.imageTintList = null
                    imgFotoPerfil.clearColorFilter()
                    mostrarBitmapCircular(bitmap)
                    imgFotoPerfil.scaleType = ImageView.ScaleType.CENTER_CROP
                    imgFotoPerfil.setPadding(0, 0, 0, 0)
                }
            } catch (e: Exception) {
                e.printStackTrace()

                runOnUiThread {
                    imgFotoPerfil.imageTintList = null
                    imgFotoPerfil.clearColorFilter()
                    imgFotoPerfil.setImageURI(uri)
                    imgFotoPerfil.scaleType = ImageView.ScaleType.CENTER_CROP
                    imgFotoPerfil.setPadding(0, 0, 0, 0)
                }
            }
        }.start()
    }

    /**
     * Takes the centered square of the bitmap and draws it through a circular clip, leaving the
     * corners transparent. Example: 1200x800 gives size 800, x = 200 and y = 0, so columns 200 to
     * 1000 are kept.
     */
    private fun mostrarBitmapCircular(bitmap: Bitmap) {
        val size = minOf(bitmap.width, bitmap.height)

        val x = (bitmap.width - size) / 2
        val y = (bitmap.height - size) / 2

        val recortado = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(recortado)

        val paint = Paint(Paint.ANTI_ALIAS_FLAG)

        val path = Path()
        path.addCircle(
            size / 2f,
            size / 2f,
            size / 2f,
            Path.Direction.CW
        )

        canvas.clipPath(path)

        canvas.drawBitmap(
            bitmap,
            Rect(x, y, x + size, y + size),
            Rect(0, 0, size, size),
            paint
        )

        imgFotoPerfil.setImageBitmap(recortado)
        imgFotoPerfil.scaleType = ImageView.ScaleType.FIT_CENTER
        imgFotoPerfil.setPadding(0, 0, 0, 0)
    }

    private fun abrirGaleria() {
        selectorFoto.launch("image/*")
    }

    /**
     * Only trims and collapses whitespace to single spaces. It never rejects text, so an input
     * made only of spaces becomes empty and fails the empty check.
     */
    private fun limpiarGeneros(texto: String): String {
        return texto
            .trim()
            .replace(Regex("\\s+"), " ")
    }

    /**
     * An empty string after trimming returns 0, because splitting it would give one empty element
     * and report 1.
     */
    private fun contarPalabras(texto: String): Int {
        val limpio = texto.trim()

        if (limpio.isEmpty()) return 0

        return limpio.split(Regex("\\s+")).size
    }

    /**
     * All network work runs on a new thread. UI changes go through runOnUiThread, which
     * mostrarLoading and ocultarLoading do internally. Blank bodies, invalid JSON and I/O errors
     * all fall into the catch block and show the generic connection message. A parsed response
     * with success false shows the server's own message instead.
     */
    private fun guardarPerfil(
        usuarioId: Int,
        nombreDj: String,
        musica: String,
        tipoUsuario: String,
        tipoPromocionante: String,
        pais: String,
        estado: String,
        ciudad: String,
        mostrarUbicacion: Boolean,
        btnContinuar: AppCompatButton
    ) {
        Thread {
            var conexion: HttpURLConnection? = null

            try {
                val url = URL(URL_ACTUALIZAR_PERFIL)

                conexion = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = 15000
                    readTimeout = 15000
                    doOutput = true
                    doInput = true

                    setRequestProperty(
                        "Content-Type",
                        "application/json; charset=UTF-8"
                    )

                    setRequestProperty(
                        "Accept",
                        "application/json"
                    )
                }

                val json = JSONObject().apply {
                    put("usuario_id", usuarioId)
                    put("nombre_dj", nombreDj)
                    put("musica_mezcla", musica)
                    put("tipo_usuario", tipoUsuario)

                    // Non-promoter users send an explicit JSON null rather than omitting the key
                    // or sending the stored string.
                    if (tipoUsuario == "promocionante") {
                        put("tipo_promocionante", tipoPromocionante)
                    } else {
                        put("tipo_promocionante", JSONObject.NULL)
                    }

                    put("pais", pais)
                    put("estado", estado)
                    put("ciudad", ciudad)
                    // Sent as 1 or 0 rather than a JSON boolean.
                    put("mostrar_ubicacion", if (mostrarUbicacion) 1 else 0)
                }

                conexion.outputStream.use { salida ->
                    salida.write(
                        json.toString().toByteArray(Charsets.UTF_8)
                    )
                    salida.flush()
                }

                val codigoHttp = conexion.responseCode

                // Error responses are read from errorStream so that a JSON body with success false
                // still reaches the server-message branch. errorStream can be null, which gives an
                // empty string and then the blank-response exception.
                val inputStream =
                    if (codigoHttp in 200..299) {
                        conexion.inputStream
                    } else {
                        conexion.errorStream
                    }

                val respuesta =
                    inputStream?.bufferedReader(Charsets.UTF_8)
                        ?.use { reader -> reader.readText() }
                        .orEmpty()

                if (respuesta.isBlank()) {
                    throw Exception("Respuesta vacía del servidor")
                }

                val respuestaJson = JSONObject(respuesta)

                val ok =
                    respuestaJson.optBoolean("success", false)

                val mensaje =
                    respuestaJson.optString(
                        "message",
                        "No se pudo guardar el perfil."
                    )

                if (ok) {
                    // Read once into a local, so a later change to the field cannot affect this
                    // upload.
                    val uriParaSubir = fotoSeleccionadaUri

                    if (uriParaSubir != null) {
                        mostrarLoading(
                            titulo = "SUBIENDO FOTO...",
                            detalle = "Preparando tu imagen de perfil"
                        )

                        // Runs synchronously on this same worker thread. The text profile is
                        // already saved on the server at this point, so a photo failure is
                        // reported separately and does not undo it.
                        subirFotoPerfil(
                            usuarioId = usuarioId,
                            fotoUri = uriParaSubir,
                            nombreDj = nombreDj,
                            musica = musica,
                            tipoUsuario = tipoUsuario,
                            tipoPromocionante = tipoPromocionante,
                            pais = pais,
                            estado = estado,
                            ciudad = ciudad,
                            mostrarUbicacion = mostrarUbicacion,
                            btnContinuar = btnContinuar
                        )
                    } else {
                        finalizarGuardado(
                            nombreDj = nombreDj,
                            musica = musica,
                            tipoUsuario = tipoUsuario,
                            tipoPromocionante = tipoPromocionante,
                            pais = pais,
                            estado = estado,
                            ciudad = ciudad,
                            mostrarUbicacion = mostrarUbicacion,
                            fotoUrl = null,
                            btnContinuar = btnContinuar
                        )
                    }
                } else {
                    runOnUiThread {
                        ocultarLoading()

                        Toast.makeText(
                            this,
                            mensaje,
                            Toast.LENGTH_LONG
                        ).show()

                        restaurarBoton(btnContinuar)
                    }
                }

            } catch (e: Exception) {
                e.printStackTrace()

                runOnUiThread {
                    ocultarLoading()

                    Toast.makeText(
                        this,
                        "No se pudo guardar el perfil. Revisa tu conexión a Internet.",
                        Toast.LENGTH_LONG
                    ).show()

                    restaurarBoton(btnContinuar)
                }
            } finally {
                // Runs after subirFotoPerfil returns, because the photo upload uses its own
                // connection that it closes itself.
                conexion?.disconnect()
            }
        }.start()
    }

    /**
     * Must run off the UI thread, since it decodes, compresses and performs a blocking HTTP call.
     * guardarPerfil calls it from its worker thread. Every outcome ends either in
     * finalizarGuardado or in hiding the loading panel and restoring the button.
     */
    private fun subirFotoPerfil(
        usuarioId: Int,
        fotoUri: Uri,
        nombreDj: String,
        musica: String,
        tipoUsuario: String,
        tipoPromocionante: String,
        pais: String,
        estado: String,
        ciudad: String,
        mostrarUbicacion: Boolean,
        btnContinuar: AppCompatButton
    ) {
        var conexion: HttpURLConnection? = null

        try {
            // Uses a cap of 1600 px for the upload, larger than the 1400 px preview, and re-reads
            // the URI instead of reusing the preview bitmap.
            val bitmap = obtenerBitmapCorregido(fotoUri, 1600)

            val bytesFoto =
                ByteArrayOutputStream().use { outputImagen ->
                    val comprimido =
                        bitmap.compress(
                            Bitmap.CompressFormat.JPEG,
                            88,
                            outputImagen
                        )

                    // compress returns false when the bitmap cannot be encoded. Throwing here
                    // sends control to the catch block, which shows the "ERROR FOTO" toast.
                    if (!comprimido) {
                        throw Exception("No se pudo preparar la foto.")
                    }

                    outputImagen.toByteArray()
                }

            // A random boundary per request makes it effectively impossible for the JPEG bytes to
            // contain the delimiter.
            val boundary = "ZenroRex-${UUID.randomUUID()}"
            val crlf = "\r\n"

            val url = URL(URL_SUBIR_FOTO)

            conexion = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 20000
                readTimeout = 20000
                doOutput = true
                doInput = true
                useCaches = false

                setRequestProperty(
                    "Content-Type",
                    "multipart/form-data; boundary=$boundary"
                )

                setRequestProperty(
                    "Accept",
                    "application/json"
                )
            }

            // Part layout: a delimiter line, headers, a blank line, then the content followed by
            // CRLF. The closing delimiter ends with "--". Both parts share the one boundary
            // declared in the Content-Type header.
            val output = BufferedOutputStream(
                conexion.outputStream
            )

            // Cuerpo multipart: campo usuario_id y archivo foto
            output.escribirTexto("--$boundary$crlf")
            output.escribirTexto(
                "Content-Disposition: form-data; name=\"usuario_id\"$crlf"
            )
            output.escribirTexto(crlf)
            output.escribirTexto(usuarioId.toString())
            output.escribirTexto(crlf)

            output.escribirTexto("--$boundary$crlf")
            output.escribirTexto(
                "Content-Disposition: form-data; name=\"foto\"; filename=\"perfil.jpg\"$crlf"
            )
            output.escribirTexto("Content-Type: image/jpeg$crlf")
            output.escribirTexto(crlf)

            output.write(bytesFoto)

            output.escribirTexto(crlf)
            output.escribirTexto("--$boundary--$crlf")

            output.flush()
            // The body must be fully written and closed before responseCode is requested.
            output.close()

            val codigoHttp = conexion.responseCode

            val inputStream =
                if (codigoHttp in 200..299) {
                    conexion.inputStream
                } else {
                    conexion.errorStream
                }

            val respuesta =
                inputStream?.bufferedReader(Charsets.UTF_8)
                    ?.use { reader -> reader.readText() }
                    .orEmpty()

            if (respuesta.isBlank()) {
                throw Exception("Respuesta vacía al subir foto")
            }

            val respuestaJson = JSONObject(respuesta)

            val ok =
                respuestaJson.optBoolean("success", false)

            val mensaje =
                respuestaJson.optString(
                    "message",
                    "No se pudo guardar la foto."
                )

            // The server's returned photo URL is passed on. If it is missing, optString yields an
            // empty string, so finalizarGuardado keeps the previously stored URL.
            if (ok) {
                val fotoPerfil =
                    respuestaJson.optString(
                        "foto_perfil",
                        ""
                    )

                finalizarGuardado(
                    nombreDj = nombreDj,
                    musica = musica,
                    tipoUsuario = tipoUsuario,
                    tipoPromocionante = tipoPromocionante,
                    pais = pais,
                    estado = estado,
                    ciudad = ciudad,
                    mostrarUbicacion = mostrarUbicacion,
                    fotoUrl = fotoPerfil,
                    btnContinuar = btnContinuar
                )
            } else {
                runOnUiThread {
                    ocultarLoading()

                    Toast.makeText(
                        this,
                        "El perfil se guardó, pero la foto no: $mensaje",
                        Toast.LENGTH_LONG
                    ).show()

                    restaurarBoton(btnContinuar)
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()

            runOnUiThread {
                ocultarLoading()

                Toast.makeText(
                    this,
                    "ERROR FOTO: ${e.message}",
                    Toast.LENGTH_LONG
                ).show()

                restaurarBoton(btnContinuar)
            }
        } finally {
            conexion?.disconnect()
        }
    }

    /**
     * Reads the whole image into memory once. The same bytes serve the bounds pass, the real
     * decode and the EXIF read, since a content stream cannot be rewound. It throws instead of
     * returning null, and both callers catch the exception.
     */
    private fun obtenerBitmapCorregido(
        uri: Uri,
        maxDimension: Int
    ): Bitmap {
        val bytesOriginales =
            contentResolver.openInputStream(uri)?.use { input ->
                input.readBytes()
            } ?: throw Exception("La foto no se puede leer.")

        if (bytesOriginales.isEmpty()) {
            throw Exception("La foto está vacía o no se pudo leer.")
        }

        val opcionesMedidas =
            BitmapFactory.Options().apply {
                // With inJustDecodeBounds set, only outWidth and outHeight are filled in and no
                // pixels are allocated.
                inJustDecodeBounds = true
            }

        BitmapFactory.decodeByteArray(
            bytesOriginales,
            0,
            bytesOriginales.size,
            opcionesMedidas
        )

        val ancho = opcionesMedidas.outWidth
        val alto = opcionesMedidas.outHeight

        // Non-image data leaves the dimensions at -1, so the check rejects it before any pixel
        // decode.
        if (ancho <= 0 || alto <= 0) {
            throw Exception("La imagen seleccionada no es válida.")
        }

        // Doubles the sample size while either side is still above twice the cap, so the decoded
        // image stays at least the cap's size on its long side, and the exact resize at the end
        // does the rest. Example: 4000x3000 with cap 1400 (limit 2800) gives sample 2 and decodes
        // at 2000x1500.
        var muestra = 1

        while (
            ancho / muestra > maxDimension * 2 ||
            alto / muestra > maxDimension * 2
        ) {
            muestra *= 2
        }

        val opciones =
            BitmapFactory.Options().apply {
                inSampleSize = muestra
            }

        var bitmap =
            BitmapFactory.decodeByteArray(
                bytesOriginales,
                0,
                bytesOriginales.size,
                opciones
            ) ?: throw Exception("No se pudo convertir la foto seleccionada.")

        // The orientation is read from the original bytes, because the decoded bitmap carries no
        // EXIF data. Unreadable metadata counts as normal orientation.
        val orientacion =
            try {
                ExifInterface(
                    ByteArrayInputStream(bytesOriginales)
                ).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL
                )
            } catch (_: Exception) {
                ExifInterface.ORIENTATION_NORMAL
            }

        val matriz = Matrix()

        // Covers all eight EXIF orientations. The normal and undefined cases leave the matrix as
        // identity, so no copy is made. A 90 or 270 degree rotation swaps width and height.
        when (orientacion) {
            ExifInterface.ORIENTATION_ROTATE_90 -> {
                matriz.setRotate(90f)
            }

            ExifInterface.ORIENTATION_ROTATE_180 -> {
                matriz.setRotate(180f)
            }

            ExifInterface.ORIENTATION_ROTATE_270 -> {
                matriz.setRotate(-90f)
            }

            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> {
                matriz.setScale(-1f, 1f)
            }

            ExifInterface.ORIENTATION_FLIP_VERTICAL -> {
                matriz.setRotate(180f)
                matriz.postScale(-1f, 1f)
            }

            ExifInterface.ORIENTATION_TRANSPOSE -> {
                matriz.setRotate(90f)
                matriz.postScale(-1f, 1f)
            }

            ExifInterface.ORIENTATION_TRANSVERSE -> {
                matriz.setRotate(-90f)
                matriz.postScale(-1f, 1f)
            }
        }

        if (!matriz.isIdentity) {
            bitmap =
                Bitmap.createBitmap(
                    bitmap,
                    0,
                    0,
                    bitmap.width,
                    bitmap.height,
                    matriz,
                    true
                )
        }

        val anchoBitmap = bitmap.width
        val altoBitmap = bitmap.height

        if (
            anchoBitmap <= maxDimension &&
            altoBitmap <= maxDimension
        ) {
            return bitmap
        }

        // Scales the long side down to exactly maxDimension and keeps the aspect ratio. Example:
        // 2000x1500 with cap 1400 gives 0.7 and 1400x1050. With cap 1600 it gives 0.8 and
        // 1600x1200.
        val escala =
            maxDimension.toFloat() /
                maxOf(anchoBitmap, altoBitmap).toFloat()

        val nuevoAncho =
            (anchoBitmap * escala).toInt()
                .coerceAtLeast(1)

        val nuevoAlto =
            (altoBitmap * escala).toInt()
                .coerceAtLeast(1)

        return Bitmap.createScaledBitmap(
            bitmap,
            nuevoAncho,
            nuevoAlto,
            true
        )
    }

    /**
     * Encodes the multipart header text as UTF-8 bytes on the same buffered stream as the image
     * data.
     */
    private fun BufferedOutputStream.escribirTexto(texto: String) {
        write(texto.toByteArray(Charsets.UTF_8))
    }

    /**
     * Called from a worker thread after the server has accepted the text fields. It stores the
     * values locally, marks the profile as completed and not skipped, and then navigates to
     * MiPerfilActivity on the UI thread.
     */
    private fun finalizarGuardado(
        nombreDj: String,
        musica: String,
        tipoUsuario: String,
        tipoPromocionante: String,
        pais: String,
        estado: String,
        ciudad: String,
        mostrarUbicacion: Boolean,
        fotoUrl: String?,
        btnContinuar: AppCompatButton
    ) {
        val editor = getSharedPreferences(
            "zenrorex_usuario",
            Context.MODE_PRIVATE
        ).edit()

        editor.putString("nombre_dj", nombreDj)
        editor.putString("musica_mezcla", musica)
        editor.putString("tipo_usuario", tipoUsuario)

        // A blank promoter type leaves the stored value unchanged rather than erasing it.
        if (tipoPromocionante.isNotBlank()) {
            editor.putString("tipo_promocionante", tipoPromocionante)
        }

        editor.putString("pais", pais)
        editor.putString("estado", estado)
        editor.putString("ciudad", ciudad)
        editor.putBoolean("mostrar_ubicacion", mostrarUbicacion)

        editor.putBoolean("perfil_completado", true)
        editor.putBoolean("perfil_omitido", false)

        editor.putBoolean("bienvenida_completada", true)

        // Only a non-blank URL replaces the stored one, so a save without a new photo keeps the
        // previous photo.
        if (!fotoUrl.isNullOrBlank()) {
            editor.putString("foto_perfil", fotoUrl)
        }

        // apply writes asynchronously. The values are already in memory when MiPerfilActivity
        // opens.
        editor.apply()

        runOnUiThread {
            ocultarLoading()

            // Edit mode takes priority, so an edit with a new photo still shows "Perfil
            // actualizado correctamente".
            val mensaje =
                when {
                    modoEdicion ->
                        "Perfil actualizado correctamente"

                    !fotoUrl.isNullOrBlank() ->
                        "Perfil y foto guardados correctamente"

                    else ->
                        "Perfil guardado correctamente"
                }

            Toast.makeText(
                this,
                mensaje,
                Toast.LENGTH_SHORT
            ).show()

            abrirMiPerfil()
        }
    }

    private fun abrirMiPerfil() {
        // CLEAR_TOP removes any activities above an existing MiPerfilActivity in the task. finish
        // then takes this screen off the back stack.
        val intent = Intent(this, MiPerfilActivity::class.java).apply {
            flags =
                Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
        }

        startActivity(intent)
        finish()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // In create mode the system back action is swallowed, so the user can leave only by
        // saving.
        if (modoEdicion) {
            super.onBackPressed()
        } else {
            Toast.makeText(this, "Completa tu perfil para continuar", Toast.LENGTH_SHORT).show()
        }
    }

    private fun restaurarBoton(btnContinuar: AppCompatButton) {
        btnContinuar.isEnabled = true
        // Resets the label for the current mode along with re-enabling the button.
        btnContinuar.text = if (modoEdicion) "GUARDAR CAMBIOS  →" else "CONTINUAR  →"
    }

    /**
     * Draws 32 small drifting dots that pulse in brightness. It redraws itself about every 65 ms
     * for as long as it is attached.
     */
    private class MicroEstrellasView(
        context: Context
    ) : View(context) {

        private val pintura = Paint(Paint.ANTI_ALIAS_FLAG)

        /**
         * Each entry holds start x and start y as fractions of the view, a radius in dp, and a
         * speed factor. Radii cycle through 0.55, 0.77, 0.99 and 1.21 dp by index mod 4. For index
         * 1 the starts are about 0.788 and 0.672, the radius is 0.77 dp and the speed factor is
         * 0.43.
         */
        private val puntos = List(32) { index ->
            floatArrayOf(
                ((index * 0.6180339f + 0.17f) % 1f),
                ((index * 0.381966f + 0.29f) % 1f),
                0.55f + ((index % 4) * 0.22f),
                0.30f + ((index % 7) * 0.13f)
            )
        }

        /**
         * Time origin for the drift and the pulse, so every frame is computed from elapsed time
         * rather than from accumulated state.
         */
        private val inicio = SystemClock.uptimeMillis()

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)

            if (width == 0 || height == 0) return

            val segundos =
                (SystemClock.uptimeMillis() - inicio) / 1000f

            puntos.forEachIndexed { i, p ->
                val desplazamiento = segundos * (0.0011f + p[3] * 0.0005f)

                val x =
                    ((p[0] + desplazamiento) % 1f) * width

                // y moves up at half the x rate. Adding 1 before the modulo wraps small negative
                // values back into the 0 to 1 range.
                val y =
                    (((p[1] - desplazamiento * 0.5f) + 1f) % 1f) * height

                // Each dot's pulse is offset by its index. The sine is mapped to 0 to 1, which
                // gives alpha values from 25 to 60 out of 255.
                val brillo =
                    (sin(segundos * 0.36f + i * 1.7f) + 1f) * 0.5f

                val color =
                    if (i % 4 == 0) Color.rgb(194, 231, 242)
                    else Color.rgb(58, 218, 211)

                pintura.color = color
                pintura.alpha =
                    (25f + brillo * 35f).toInt()

                canvas.drawCircle(
                    x,
                    y,
                    p[2] * resources.displayMetrics.density,
                    pintura
                )
            }

            // Schedules the next frame from inside onDraw, which keeps the animation running
            // without an animator.
            postInvalidateDelayed(65L)
        }
    }
}
