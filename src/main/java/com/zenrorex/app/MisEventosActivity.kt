/*
 * Shows and edits one user's event and promotional banner against a remote server. Each network
 * call runs on a plain Thread, posts a JSON body carrying the usuario_id kept in the
 * zenrorex_usuario preferences, and returns to the main thread through runOnUiThread. The fields
 * existeEvento, eventoActivo and eventoActual are filled by cargarMisEventos. They decide the main
 * button text, each card's action and whether the form opens empty or prefilled. The two image
 * Uris and the server-format date and time strings hold form input until a save request reads
 * them. A successful event save closes the form and reloads the list.
 */
package com.zenrorex.app

import android.animation.ObjectAnimator
import android.app.DatePickerDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Every view field is lateinit and bound in onCreate, so any method that touches a view assumes
 * onCreate has already run. That includes the picker callbacks and the thread callbacks below.
 */
class MisEventosActivity : AppCompatActivity() {

    private lateinit var btnVolver: ImageButton
    private lateinit var btnCrearNuevoEvento: TextView

    private lateinit var contenedorSinEventos: LinearLayout
    private lateinit var txtSinEventos: TextView
    private lateinit var txtDescripcionSinEventos: TextView

    private lateinit var listaTarjetasEventos: LinearLayout
    private lateinit var scrollMisEventos: ScrollView

    private lateinit var contenedorPublicidadEventos: LinearLayout
    private lateinit var imgDjPublicidad: ImageView
    private lateinit var txtPlaceholderDjPublicidad: TextView
    private lateinit var txtEtiquetaPublicidad: TextView
    private lateinit var txtMuyProntoPublicidad: TextView
    private lateinit var txtPublicidadEventos: TextView
    private lateinit var txtPublicidadDetalle: TextView
    private lateinit var btnVerEventoPublicidad: TextView

    /**
     * Both animators repeat forever once started. They are kept here so iniciarAnimacionPublicidad
     * can cancel the previous pair before starting new ones, and so onDestroy can stop them.
     */
    private var animacionMuyPronto: ObjectAnimator? = null
    private var animacionVerEvento: ObjectAnimator? = null

    private lateinit var imgEditorBanner: ImageView
    private lateinit var txtPlaceholderEditorBanner: TextView
    private lateinit var btnImagenEditorBanner: TextView
    private lateinit var edtTituloEditorBanner: EditText
    private lateinit var edtFraseEditorBanner: EditText
    private lateinit var edtDetalleEditorBanner: EditText
    private lateinit var btnSeleccionarBanner: TextView

    private lateinit var contenedorFormularioEvento: LinearLayout
    private lateinit var txtTituloFormularioEvento: TextView
    private lateinit var edtNombreEvento: EditText
    private lateinit var edtPaisEvento: EditText
    private lateinit var edtEstadoEvento: EditText
    private lateinit var edtCiudadEvento: EditText
    private lateinit var edtLugarEvento: EditText
    private lateinit var edtDescripcionEvento: EditText
    private lateinit var txtSeleccionarFechaEvento: TextView
    private lateinit var txtSeleccionarHoraEvento: TextView
    private lateinit var btnGuardarEvento: TextView
    private lateinit var btnCancelarEvento: TextView

    private lateinit var imgEventoSeleccionado: ImageView
    private lateinit var txtPlaceholderImagenEvento: TextView
    private lateinit var btnSeleccionarImagenEvento: TextView

    /**
     * Content Uris chosen through the two pickers. Null means no image was picked, and the
     * matching save method then sends an empty base64 string.
     */
    private var imagenBannerUri: Uri? = null
    private var imagenEventoUri: Uri? = null

    /**
     * Written only on the main thread from a cargarMisEventos response. They are reset to false,
     * false and null at the start of every load, so between the request and its answer the screen
     * holds no event data.
     */
    private var existeEvento = false
    private var eventoActivo = false
    /**
     * Holds the first object of the server's eventos array. abrirFormularioActualizar and
     * actualizarUbicacionPublicidad read it, and each falls back to a toast or placeholder text
     * when it is null.
     */
    private var eventoActual: JSONObject? = null

    /**
     * Endpoints for the four POST requests. Each is sent a JSON body, and its answer is read as
     * JSON with at least a success flag.
     */
    private val urlMisEventos = "https://api.example/zenrorex/api/mis_eventos.php"
    private val urlGuardarEvento = "https://api.example/zenrorex/api/crear_evento.php"
    private val urlGuardarBanner = "https://api.example/zenrorex/api/guardar_banner.php"
    private val urlObtenerMiBanner =
        "https://api.example/zenrorex/api/obtener_mi_banner.php"

    /**
     * The date is kept as yyyy-MM-dd and the time as HH:mm:ss, the formats the save request sends
     * and the formatters parse. Blank means not chosen, and validarYGuardarEvento refuses to save
     * while either one is blank.
     */
    private var fechaSeleccionadaServidor = ""
    private var horaSeleccionadaServidor = ""

    /**
     * Registered as a property initializer, so registration happens during construction, before
     * the activity is started, as the Activity Result API requires. A null uri, as when the user
     * backs out of the picker, leaves the previous choice untouched.
     */
    private val selectorImagenBanner = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        if (uri != null) {
            imagenBannerUri = uri
            imgEditorBanner.setImageURI(uri)
            imgEditorBanner.visibility = ImageView.VISIBLE
            txtPlaceholderEditorBanner.visibility = TextView.GONE
            btnImagenEditorBanner.text = "CAMBIAR IMAGEN"
        }
    }

    /**
     * Works the same way as the banner picker, but for the event image. guardarEventoEnServidor
     * reads the stored Uri later, and only limpiarImagenEventoSeleccionada clears it.
     */
    private val selectorImagenEvento = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        if (uri != null) {
            imagenEventoUri = uri
            imgEventoSeleccionado.setImageURI(uri)
            imgEventoSeleccionado.visibility = ImageView.VISIBLE
            txtPlaceholderImagenEvento.visibility = TextView.GONE
            btnSeleccionarImagenEvento.text = "CAMBIAR IMAGEN"
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mis_eventos)

        // The root's layout padding is captured once. That way the inset listener rebuilds the
        // padding from the original values on each call instead of adding the inset on top of an
        // earlier result.
        val raizMisEventos =
            findViewById<View>(R.id.raizMisEventos)

        val paddingInicialLeft =
            raizMisEventos.paddingLeft

        val paddingInicialTop =
            raizMisEventos.paddingTop

        val paddingInicialRight =
            raizMisEventos.paddingRight

        val paddingInicialBottom =
            raizMisEventos.paddingBottom

        // Only the bottom system-bar inset is added. For example, a layout bottom padding of 16 px
        // and a 48 px navigation bar give 64 px; a later call with a 0 px bar brings it back to
        // 16. Top, left and right keep their layout values.
        ViewCompat.setOnApplyWindowInsetsListener(
            raizMisEventos
        ) { vista: View, insetsVentana: WindowInsetsCompat ->
            val barrasSistema =
                insetsVentana.getInsets(
                    WindowInsetsCompat.Type.systemBars()
                )

            vista.setPadding(
                paddingInicialLeft,
                paddingInicialTop,
                paddingInicialRight,
                paddingInicialBottom +
                        barrasSistema.bottom
            )

            // Returning the insets unconsumed lets child views still receive them.
            insetsVentana
        }

        // Asks for an inset pass now, so the listener runs even if insets were dispatched before
        // it was attached.
        ViewCompat.requestApplyInsets(
            raizMisEventos
        )

        btnVolver =
            findViewById(R.id.btnVolverEventos)

        btnCrearNuevoEvento =
            findViewById(R.id.btnCrearNuevoEvento)

        contenedorSinEventos =
            findViewById(R.id.contenedorSinEventos)

        txtSinEventos =
            findViewById(R.id.txtSinEventos)

        txtDescripcionSinEventos =
            findViewById(R.id.txtDescripcionSinEventos)

        listaTarjetasEventos =
            findViewById(R.id.listaTarjetasEventos)

        scrollMisEventos =
            findViewById(R.id.scrollMisEventos)

        contenedorPublicidadEventos =
            findViewById(R.id.contenedorPublicidadEventos)

        imgDjPublicidad =
            findViewById(R.id.imgDjPublicidad)

        txtPlaceholderDjPublicidad =
            findViewById(R.id.txtPlaceholderDjPublicidad)

        txtEtiquetaPublicidad =
            findViewById(R.id.txtEtiquetaPublicidad)

        txtMuyProntoPublicidad =
            findViewById(R.id.txtMuyProntoPublicidad)

        txtPublicidadEventos =
            findViewById(R.id.txtPublicidadEventos)

        txtPublicidadDetalle =
            findViewById(R.id.txtPublicidadDetalle)

        btnVerEventoPublicidad =
            findViewById(R.id.btnVerEventoPublicidad)

        // Runs after the advertising views above are bound, because it writes into them. The name
        // and photo come from local preferences, not from the server.
        cargarDatosLocalesPublicidad()
        iniciarAnimacionPublicidad()

        // Only scrolls the screen back to its top; no event data is involved.
        btnVerEventoPublicidad.setOnClickListener {
            scrollMisEventos.smoothScrollTo(
                0,
                0
            )
        }

        imgEditorBanner =
            findViewById(R.id.imgEditorBanner)

        txtPlaceholderEditorBanner =
            findViewById(R.id.txtPlaceholderEditorBanner)

        btnImagenEditorBanner =
            findViewById(R.id.btnImagenEditorBanner)

        edtTituloEditorBanner =
            findViewById(R.id.edtTituloEditorBanner)

        edtFraseEditorBanner =
            findViewById(R.id.edtFraseEditorBanner)

        edtDetalleEditorBanner =
            findViewById(R.id.edtDetalleEditorBanner)

        btnSeleccionarBanner =
            findViewById(R.id.btnSeleccionarBanner)

        // The banner editor always starts without an image. A server image appears only if
        // cargarMiBanner downloads it, and even then imagenBannerUri stays null.
        imagenBannerUri = null

        imgEditorBanner.setImageDrawable(null)

        imgEditorBanner.visibility = ImageView.GONE

        txtPlaceholderEditorBanner.visibility =
            TextView.VISIBLE

        btnImagenEditorBanner.text =
            "SELECCIONAR IMAGEN"

        btnImagenEditorBanner.setOnClickListener {
            selectorImagenBanner.launch("image/*")
        }

        btnSeleccionarBanner.setOnClickListener {
            mostrarSelectorBanners()
        }

        // Called after the editor views are bound, because its main-thread callback fills them.
        // The answer arrives later, so it can overwrite text the user has already typed.
        cargarMiBanner()

        contenedorFormularioEvento =
            findViewById(R.id.contenedorFormularioEvento)

        txtTituloFormularioEvento =
            findViewById(R.id.txtTituloFormularioEvento)

        edtNombreEvento =
            findViewById(R.id.edtNombreEvento)

        edtPaisEvento =
            findViewById(R.id.edtPaisEvento)

        edtEstadoEvento =
            findViewById(R.id.edtEstadoEvento)

        edtCiudadEvento =
            findViewById(R.id.edtCiudadEvento)

        edtLugarEvento =
            findViewById(R.id.edtLugarEvento)

        edtDescripcionEvento =
            findViewById(R.id.edtDescripcionEvento)

        txtSeleccionarFechaEvento =
            findViewById(R.id.txtSeleccionarFechaEvento)

        txtSeleccionarHoraEvento =
            findViewById(R.id.txtSeleccionarHoraEvento)

        btnGuardarEvento =
            findViewById(R.id.btnGuardarEvento)

        btnCancelarEvento =
            findViewById(R.id.btnCancelarEvento)

        imgEventoSeleccionado =
            findViewById(R.id.imgEventoSeleccionado)

        txtPlaceholderImagenEvento =
            findViewById(R.id.txtPlaceholderImagenEvento)

        btnSeleccionarImagenEvento =
            findViewById(R.id.btnSeleccionarImagenEvento)

        // Back first closes an open form, and only finishes the activity when no form is visible.
        btnVolver.setOnClickListener {
            if (
                contenedorFormularioEvento.visibility ==
                View.VISIBLE
            ) {
                cerrarFormulario()
            } else {
                finish()
            }
        }

        // Picks the form mode from the last load: with no event the form opens empty, otherwise it
        // is prefilled from eventoActual. The button is disabled while loading and after a load
        // error, so this runs only on loaded state.
        btnCrearNuevoEvento.setOnClickListener {
            if (!existeEvento) {
                abrirFormularioNuevo()
            } else {
                abrirFormularioActualizar()
            }
        }

        txtSeleccionarFechaEvento.setOnClickListener {
            abrirSelectorFecha()
        }

        txtSeleccionarHoraEvento.setOnClickListener {
            abrirSelectorHora()
        }

        btnSeleccionarImagenEvento.setOnClickListener {
            selectorImagenEvento.launch("image/*")
        }

        btnCancelarEvento.setOnClickListener {
            cerrarFormulario()
        }

        btnGuardarEvento.setOnClickListener {
            validarYGuardarEvento()
        }

        // Starts the event request last, once every view and listener it updates is in place.
        cargarMisEventos()
    }

    /**
     * Loads the user's saved banner into the editor. It sends no request unless a usuario_id above
     * 0 is stored. Any exception, blank body, false success, false tiene_banner or missing banner
     * object ends the thread without any message, leaving the editor as onCreate set it.
     */
    private fun cargarMiBanner() {
        val prefs = getSharedPreferences(
            "zenrorex_usuario",
            MODE_PRIVATE
        )

        val usuarioId = prefs.getInt("usuario_id", 0)

        if (usuarioId <= 0) return

        Thread {
            var conexion: HttpURLConnection? = null

            try {
                val url = URL(urlObtenerMiBanner)
                conexion =
                    url.openConnection() as HttpURLConnection

                // doOutput must be true before outputStream can be used for the JSON body.
                conexion.requestMethod = "POST"
                conexion.connectTimeout = 15000
                conexion.readTimeout = 15000
                conexion.doOutput = true

                conexion.setRequestProperty(
                    "Content-Type",
                    "application/json; charset=UTF-8"
                )

                conexion.setRequestProperty(
                    "Accept",
                    "application/json"
                )

                val datos = JSONObject().apply {
                    put("usuario_id", usuarioId)
                }

                // Writing inside use closes the stream, which completes the body before
                // responseCode waits for the answer.
                conexion.outputStream.use { salida ->
                    salida.write(
                        datos.toString().toByteArray(Charsets.UTF_8)
                    )
                }

                val codigo = conexion.responseCode

                // HttpURLConnection exposes the body of a non-2xx answer only through errorStream,
                // which can be null. The ?. chain plus orEmpty turns that case into a blank
                // string.
                val stream = if (codigo in 200..299) {
                    conexion.inputStream
                } else {
                    conexion.errorStream
                }

                val respuesta = stream
                    ?.bufferedReader(Charsets.UTF_8)
                    ?.use { it.readText() }
                    .orEmpty()

                if (respuesta.isBlank()) return@Thread

                val json = JSONObject(respuesta)

                if (!json.optBoolean("success", false)) return@Thread
                if (!json.optBoolean("tiene_banner", false)) return@Thread

                val banner =
                    json.optJSONObject("banner") ?: return@Thread

                // Missing keys fall back to design 1 and empty texts.
                val diseno =
                    banner.optInt("diseno", 1)

                val titulo =
                    banner.optString("titulo", "")

                val frase =
                    banner.optString("frase", "")

                val detalle =
                    banner.optString("detalle", "")

                val urlImagenBanner =
                    banner.optString("imagen", "")

                // The image is downloaded on this same background thread before switching to the
                // main thread. So the editor texts appear only after the download finishes or
                // fails; a failed download just yields null and the texts are still applied.
                val bitmap =
                    if (urlImagenBanner.isNotBlank()) {
                        try {
                            val urlImagen =
                                URL(urlImagenBanner)

                            val conexionImagen =
                                urlImagen.openConnection()

                            conexionImagen.getInputStream()
                                .use { inputStream ->
                                    BitmapFactory.decodeStream(
                                        inputStream
                                    )
                                }
                        } catch (_: Exception) {
                            null
                        }
                    } else {
                        null
                    }

                runOnUiThread {
                    edtTituloEditorBanner.setText(titulo)
                    edtFraseEditorBanner.setText(frase)
                    edtDetalleEditorBanner.setText(detalle)

                    // The server's design number overwrites the locally stored choice under the
                    // same key that guardarDisenoBanner writes.
                    getSharedPreferences(
                        "zenrorex_usuario",
                        MODE_PRIVATE
                    ).edit()
                        .putInt(
                            "banner_diseno_seleccionado",
                            diseno
                        )
                        .apply()

                    // Without a bitmap the editor keeps its placeholder. The downloaded image is
                    // shown but never turned into a Uri, so the dialog previews and the next save
                    // see no banner image unless the user picks one.
                    if (bitmap != null) {
                        imgEditorBanner.setImageBitmap(
                            bitmap
                        )

                        imgEditorBanner.visibility =
                            ImageView.VISIBLE

                        txtPlaceholderEditorBanner.visibility =
                            TextView.GONE

                        btnImagenEditorBanner.text =
                            "CAMBIAR IMAGEN"
                    }
                }

            } catch (_: Exception) {
            } finally {
                conexion?.disconnect()
            }
        }.start()
    }

    /**
     * Builds a dialog that shows the editor's current title, phrase and detail in three designs,
     * each tinted by crearFondoBanner. Blank editor fields are replaced by sample texts for the
     * preview only. confirmarBannerSeleccionado reads the editor again for the values it saves.
     */
    private fun mostrarSelectorBanners() {
        val dialogoBanners = Dialog(this)
        dialogoBanners.requestWindowFeature(
            Window.FEATURE_NO_TITLE
        )
        dialogoBanners.setContentView(
            R.layout.dialog_seleccionar_banner
        )

        val tituloEditor =
            edtTituloEditorBanner.text
                .toString()
                .trim()
                .ifBlank {
                    "NOCHE SONIDERA"
                }

        val fraseEditor =
            edtFraseEditorBanner.text
                .toString()
                .trim()
                .ifBlank {
                    "Música, ambiente y ritmo toda la noche"
                }

        val detalleEditor =
            edtDetalleEditorBanner.text
                .toString()
                .trim()
                .ifBlank {
                    "Atlanta, GA • Sábado 10 PM"
                }

        val bannerUnoPrincipal =
            dialogoBanners.findViewById<View>(
                R.id.bannerOpcionUno
            )

        val bannerDosPrincipal =
            dialogoBanners.findViewById<View>(
                R.id.bannerOpcionDos
            )

        val bannerTresPrincipal =
            dialogoBanners.findViewById<View>(
                R.id.bannerOpcionTres
            )

        // Each design gets its own dark fill and colored 2 dp border, built fresh every time the
        // dialog opens.
        bannerUnoPrincipal.background =
            crearFondoBanner(
                Color.parseColor("#14151A"),
                Color.parseColor("#7DEBFF")
            )

        bannerDosPrincipal.background =
            crearFondoBanner(
                Color.parseColor("#151218"),
                Color.parseColor("#FF70D7")
            )

        bannerTresPrincipal.background =
            crearFondoBanner(
                Color.parseColor("#111713"),
                Color.parseColor("#79FF9C")
            )

        // One template drawable is copied for each text panel. constantState.newDrawable gives a
        // new instance and mutate detaches its state, so the three views do not share one drawable
        // object.
        val fondoTextoPlantilla =
            crearFondoTextoSuave()

        dialogoBanners.findViewById<View>(
            R.id.fondoTextoBannerUno
        ).background =
            fondoTextoPlantilla
                .constantState
                ?.newDrawable()
                ?.mutate()

        dialogoBanners.findViewById<View>(
            R.id.fondoTextoBannerDos
        ).background =
            fondoTextoPlantilla
                .constantState
                ?.newDrawable()
                ?.mutate()

        dialogoBanners.findViewById<View>(
            R.id.fondoTextoBannerTres
        ).background =
            fondoTextoPlantilla
                .constantState
                ?.newDrawable()
                ?.mutate()

        dialogoBanners.findViewById<TextView>(
            R.id.tituloBannerUno
        ).text = tituloEditor

        dialogoBanners.findViewById<TextView>(
            R.id.fraseBannerUno
        ).text = fraseEditor

        dialogoBanners.findViewById<TextView>(
            R.id.detalleBannerUno
        ).text =
            detalleEditor

        dialogoBanners.findViewById<TextView>(
            R.id.tituloBannerDos
        ).text = tituloEditor

        dialogoBanners.findViewById<TextView>(
            R.id.fraseBannerDos
        ).text = fraseEditor

        dialogoBanners.findViewById<TextView>(
            R.id.detalleBannerDos
        ).text =
            detalleEditor

        dialogoBanners.findViewById<TextView>(
            R.id.tituloBannerTres
        ).text = tituloEditor

        dialogoBanners.findViewById<TextView>(
            R.id.fraseBannerTres
        ).text = fraseEditor

        dialogoBanners.findViewById<TextView>(
            R.id.detalleBannerTres
        ).text =
            detalleEditor

        // All three previews show the same picked image, or their placeholder when imagenBannerUri
        // is null.
        cargarImagenEnBanner(
            imgBanner = dialogoBanners.findViewById(
                R.id.imgBannerUno
            ),
            txtPlaceholder = dialogoBanners.findViewById(
                R.id.phBannerUno
            )
        )

        cargarImagenEnBanner(
            imgBanner = dialogoBanners.findViewById(
                R.id.imgBannerDos
            ),
            txtPlaceholder = dialogoBanners.findViewById(
                R.id.phBannerDos
            )
        )

        cargarImagenEnBanner(
            imgBanner = dialogoBanners.findViewById(
                R.id.imgBannerTres
            ),
            txtPlaceholder = dialogoBanners.findViewById(
                R.id.phBannerTres
            )
        )

        // Short entry animations run from a slightly faded, shifted or shrunk start back to
        // normal. The dismiss listener cancels them.
        bannerUnoPrincipal.alpha = 0.88f

        bannerUnoPrincipal
            .animate()
            .alpha(1f)
            .setDuration(800L)
            .start()

        bannerDosPrincipal.translationX = 14f
        bannerDosPrincipal.alpha = 0.82f

        bannerDosPrincipal
            .animate()
            .translationX(0f)
            .alpha(1f)
            .setDuration(650L)
            .start()

        bannerTresPrincipal.scaleX = 0.97f
        bannerTresPrincipal.scaleY = 0.97f
        bannerTresPrincipal.alpha = 0.84f

        bannerTresPrincipal
            .animate()
            .scaleX(1f)
            .scaleY(1f)
            .alpha(1f)
            .setDuration(700L)
            .start()

        // Tapping select sends the design number 1, 2 or 3. The dialog closes even when
        // confirmarBannerSeleccionado returns early on a blank title, and the error is then left
        // on the editor field.
        dialogoBanners.findViewById<TextView>(
            R.id.seleccionarBannerUno
        ).setOnClickListener {
            confirmarBannerSeleccionado(1)
            dialogoBanners.dismiss()
        }

        dialogoBanners.findViewById<TextView>(
            R.id.seleccionarBannerDos
        ).setOnClickListener {
            confirmarBannerSeleccionado(2)
            dialogoBanners.dismiss()
        }

        dialogoBanners.findViewById<TextView>(
            R.id.seleccionarBannerTres
        ).setOnClickListener {
            confirmarBannerSeleccionado(3)
            dialogoBanners.dismiss()
        }

        dialogoBanners.setOnDismissListener {
            bannerUnoPrincipal.animate().cancel()
            bannerDosPrincipal.animate().cancel()
            bannerTresPrincipal.animate().cancel()
        }

        // Window size and background are set once the dialog is shown: full width, height wrapping
        // the content, and a transparent background so only the rounded banner cards are drawn.
        dialogoBanners.setOnShowListener {
            val ventana =
                dialogoBanners.window

            ventana?.setLayout(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT
            )

            dialogoBanners.window
                ?.setBackgroundDrawableResource(
                    android.R.color.transparent
                )
        }

        dialogoBanners.show()
    }

    /**
     * Shows the picked banner image scaled to fit, or clears the view and shows the placeholder
     * when nothing was picked. It reads the field once into a local, so the check and the use see
     * the same value.
     */
    private fun cargarImagenEnBanner(
        imgBanner: ImageView,
        txtPlaceholder: TextView
    ) {
        val imagenSeleccionada =
            imagenBannerUri

        if (imagenSeleccionada != null) {
            imgBanner.setImageURI(
                imagenSeleccionada
            )

            imgBanner.scaleType =
                ImageView.ScaleType.FIT_CENTER

            imgBanner.visibility =
                ImageView.VISIBLE

            txtPlaceholder.visibility =
                TextView.GONE

            return
        }

        imgBanner.setImageDrawable(
            null
        )

        imgBanner.visibility =
            ImageView.GONE

        txtPlaceholder.visibility =
            TextView.VISIBLE
    }

    /**
     * Rounded rectangle with an 18 dp radius and a 2 dp border, both converted to pixels by
     * dpBanner.
     */
    private fun crearFondoBanner(
        colorFondo: Int,
        colorBorde: Int
    ): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(colorFondo)
            cornerRadius = dpBanner(18).toFloat()
            setStroke(
                dpBanner(2),
                colorBorde
            )
        }
    }

    /**
     * Translucent rounded panel placed behind the banner texts, with a 12 dp corner radius.
     */
    private fun crearFondoTextoSuave():
            GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(
                Color.parseColor("#B319191D")
            )
            cornerRadius = dpBanner(12).toFloat()
        }
    }

    /**
     * Converts dp to pixels by truncating. At density 2.75, 18 dp gives 49.5 and becomes 49 px,
     * and 2 dp gives 5.5 and becomes 5 px.
     */
    private fun dpBanner(valor: Int): Int {
        return (
                valor *
                        resources.displayMetrics.density
                ).toInt()
    }

    /**
     * Requires a non-blank title and a stored usuario_id above 0 before any request. Phrase and
     * detail may be empty and are sent as typed, without the dialog's sample texts.
     */
    private fun confirmarBannerSeleccionado(
        numeroBanner: Int
    ) {
        val titulo =
            edtTituloEditorBanner.text
                .toString()
                .trim()

        val frase =
            edtFraseEditorBanner.text
                .toString()
                .trim()

        val detalle =
            edtDetalleEditorBanner.text
                .toString()
                .trim()

        if (titulo.isBlank()) {
            edtTituloEditorBanner.error =
                "Escribe el título del banner"

            edtTituloEditorBanner.requestFocus()

            Toast.makeText(
                this,
                "Escribe el título antes de guardar el banner.",
                Toast.LENGTH_SHORT
            ).show()

            return
        }

        val prefs = getSharedPreferences(
            "zenrorex_usuario",
            MODE_PRIVATE
        )

        val usuarioId = prefs.getInt(
            "usuario_id",
            0
        )

        if (usuarioId <= 0) {
            Toast.makeText(
                this,
                "No se encontró la sesión del usuario.",
                Toast.LENGTH_LONG
            ).show()

            return
        }

        guardarBannerEnServidor(
            usuarioId = usuarioId,
            numeroBanner = numeroBanner,
            titulo = titulo,
            frase = frase,
            detalle = detalle
        )
    }

    /**
     * Disables the selector button, shows a saving label, then posts the banner on a background
     * thread. Every exit path re-enables the button and restores its earlier text on the main
     * thread: a blank body, a parsed answer or an exception.
     */
    private fun guardarBannerEnServidor(
        usuarioId: Int,
        numeroBanner: Int,
        titulo: String,
        frase: String,
        detalle: String
    ) {
        btnSeleccionarBanner.isEnabled = false

        val textoOriginal =
            btnSeleccionarBanner.text.toString()

        btnSeleccionarBanner.text =
            "GUARDANDO..."

        Thread {
            var conexion: HttpURLConnection? = null

            try {
                // The picked image is decoded and re-encoded here, on the background thread. A
                // read failure throws and ends in the catch block, with that message in the toast.
                // No picked image gives an empty string.
                val imagenBase64 =
                    imagenBannerUri
                        ?.let { uri ->
                            convertirImagenBannerABase64(
                                uri
                            )
                        }
                        .orEmpty()

                val url = URL(
                    urlGuardarBanner
                )

                conexion =
                    url.openConnection()
                            as HttpURLConnection

                conexion.requestMethod =
                    "POST"

                conexion.connectTimeout =
                    15000

                conexion.readTimeout =
                    15000

                conexion.doOutput =
                    true

                conexion.setRequestProperty(
                    "Content-Type",
                    "application/json; charset=UTF-8"
                )

                conexion.setRequestProperty(
                    "Accept",
                    "application/json"
                )

                val datos = JSONObject().apply {
                    put("usuario_id", usuarioId)
                    put("diseno", numeroBanner)
                    put("titulo", titulo)
                    put("frase", frase)
                    put("detalle", detalle)
                    put(
                        "imagen_banner_base64",
                        imagenBase64
                    )
                }

                conexion.outputStream.use { salida ->
                    salida.write(
                        datos
                            .toString()
                            .toByteArray(
                                Charsets.UTF_8
                            )
                    )

                    salida.flush()
                }

                val codigo =
                    conexion.responseCode

                val stream =
                    if (codigo in 200..299) {
                        conexion.inputStream
                    } else {
                        conexion.errorStream
                    }

                val respuesta =
                    stream
                        ?.bufferedReader(
                            Charsets.UTF_8
                        )
                        ?.use { it.readText() }
                        .orEmpty()

                // A blank body, including a non-2xx answer with no error stream, restores the
                // button and reports that nothing came back.
                if (respuesta.isBlank()) {
                    runOnUiThread {
                        btnSeleccionarBanner.isEnabled =
                            true

                        btnSeleccionarBanner.text =
                            textoOriginal

                        Toast.makeText(
                            this,
                            "El servidor no devolvió una respuesta.",
                            Toast.LENGTH_LONG
                        ).show()
                    }

                    return@Thread
                }

                val json =
                    JSONObject(respuesta)

                val success =
                    json.optBoolean(
                        "success",
                        false
                    )

                // Shows the server's message when present, otherwise a default chosen by the
                // success flag. A body that is not valid JSON throws before this and lands in the
                // catch block.
                val mensaje =
                    json.optString(
                        "message",
                        if (success) {
                            "Banner guardado correctamente"
                        } else {
                            "No se pudo guardar el banner"
                        }
                    )

                runOnUiThread {
                    btnSeleccionarBanner.isEnabled =
                        true

                    btnSeleccionarBanner.text =
                        textoOriginal

                    Toast.makeText(
                        this,
                        mensaje,
                        if (success) {
                            Toast.LENGTH_SHORT
                        } else {
                            Toast.LENGTH_LONG
                        }
                    ).show()

                    // The design number is stored locally only after the server confirms the save.
                    if (success) {
                        guardarDisenoBanner(
                            numeroBanner
                        )
                    }
                }

            } catch (error: Exception) {
                error.printStackTrace()

                runOnUiThread {
                    btnSeleccionarBanner.isEnabled =
                        true

                    btnSeleccionarBanner.text =
                        textoOriginal

                    Toast.makeText(
                        this,
                        "Error al guardar el banner: " +
                                (
                                        error.message
                                            ?: "error desconocido"
                                ),
                        Toast.LENGTH_LONG
                    ).show()
                }
            } finally {
                conexion?.disconnect()
            }
        }.start()
    }

    /**
     * Stores the design number under banner_diseno_seleccionado. apply writes to disk
     * asynchronously, but a read right after already sees the new value in memory.
     */
    private fun guardarDisenoBanner(
        numeroBanner: Int
    ) {
        getSharedPreferences(
            "zenrorex_usuario",
            MODE_PRIVATE
        ).edit()
            .putInt(
                "banner_diseno_seleccionado",
                numeroBanner
            )
            .apply()
    }

    /**
     * Resets every text field, the picked image and the stored date and time, so nothing from a
     * previous edit carries into a new event.
     */
    private fun abrirFormularioNuevo() {
        txtTituloFormularioEvento.text =
            "CREAR EVENTO"

        edtNombreEvento.setText("")
        edtPaisEvento.setText("")
        edtEstadoEvento.setText("")
        edtCiudadEvento.setText("")
        edtLugarEvento.setText("")
        edtDescripcionEvento.setText("")

        limpiarImagenEventoSeleccionada()

        fechaSeleccionadaServidor = ""
        horaSeleccionadaServidor = ""

        txtSeleccionarFechaEvento.text =
            "SELECCIONAR FECHA  ›"

        txtSeleccionarHoraEvento.text =
            "SELECCIONAR HORA  ›"

        btnGuardarEvento.text =
            "GUARDAR EVENTO"

        mostrarFormulario()
    }

    /**
     * Prefills the form from eventoActual; with no event loaded it only shows a toast and the form
     * stays closed. The title wording depends on eventoActivo. The event image is neither loaded
     * nor cleared here, so imagenEventoUri keeps whatever was picked earlier in this activity.
     */
    private fun abrirFormularioActualizar() {
        val evento = eventoActual ?: run {
            Toast.makeText(
                this,
                "No se encontraron los datos del evento.",
                Toast.LENGTH_SHORT
            ).show()

            return
        }

        txtTituloFormularioEvento.text =
            if (eventoActivo) {
                "ACTUALIZAR EVENTO"
            } else {
                "ACTUALIZA TU EVENTO"
            }

        // Each value passes through limpiarTextoJson, because optString returns the text null for
        // a JSON null.
        edtNombreEvento.setText(
            evento.optString("nombre_evento", "")
                .limpiarTextoJson()
        )

        edtPaisEvento.setText(
            evento.optString("pais", "")
                .limpiarTextoJson()
        )

        edtEstadoEvento.setText(
            evento.optString("estado", "")
                .limpiarTextoJson()
        )

        edtCiudadEvento.setText(
            evento.optString("ciudad", "")
                .limpiarTextoJson()
        )

        edtLugarEvento.setText(
            evento.optString("lugar", "")
                .limpiarTextoJson()
        )

        edtDescripcionEvento.setText(
            evento.optString("descripcion", "")
                .limpiarTextoJson()
        )

        // The server date is stored as it arrives. formatearFechaFormulario only changes the
        // label, and shows the select prompt if the value cannot be parsed strictly.
        fechaSeleccionadaServidor =
            evento.optString(
                "fecha_evento",
                ""
            ).limpiarTextoJson()

        if (fechaSeleccionadaServidor.isNotBlank()) {
            txtSeleccionarFechaEvento.text =
                formatearFechaFormulario(
                    fechaSeleccionadaServidor
                )
        } else {
            txtSeleccionarFechaEvento.text =
                "SELECCIONAR FECHA  ›"
        }

        horaSeleccionadaServidor =
            evento.optString(
                "hora_evento",
                ""
            ).limpiarTextoJson()

        // formatearHora shows a time that does not match HH:mm:ss as raw text. Only a blank result
        // falls back to the prompt.
        if (horaSeleccionadaServidor.isNotBlank()) {
            val horaFormateada =
                formatearHora(
                    horaSeleccionadaServidor
                )

            txtSeleccionarHoraEvento.text =
                if (horaFormateada.isNotBlank()) {
                    "$horaFormateada  ›"
                } else {
                    "SELECCIONAR HORA  ›"
                }
        } else {
            txtSeleccionarHoraEvento.text =
                "SELECCIONAR HORA  ›"
        }

        btnGuardarEvento.text =
            "GUARDAR CAMBIOS"

        mostrarFormulario()
    }

    /**
     * Drops the picked event image and returns the image area and its button to their initial
     * look.
     */
    private fun limpiarImagenEventoSeleccionada() {
        imagenEventoUri = null

        imgEventoSeleccionado.setImageDrawable(
            null
        )

        imgEventoSeleccionado.visibility =
            ImageView.GONE

        txtPlaceholderImagenEvento.visibility =
            TextView.VISIBLE

        btnSeleccionarImagenEvento.text =
            "SELECCIONAR IMAGEN"
    }

    /**
     * Hides the create button while the form is open, so the form's own save and cancel are the
     * only actions. The scroll is posted so it runs after layout gives the form its position; read
     * right after the visibility change, top could still hold the old value.
     */
    private fun mostrarFormulario() {
        contenedorFormularioEvento.visibility =
            View.VISIBLE

        btnCrearNuevoEvento.visibility =
            View.GONE

        contenedorFormularioEvento.post {
            scrollMisEventos.smoothScrollTo(
                0,
                contenedorFormularioEvento.top
            )
        }
    }

    /**
     * Closes the form without clearing its fields or image. The next open rewrites the text
     * fields.
     */
    private fun cerrarFormulario() {
        contenedorFormularioEvento.visibility =
            View.GONE

        btnCrearNuevoEvento.visibility =
            View.VISIBLE

        scrollMisEventos.post {
            scrollMisEventos.smoothScrollTo(
                0,
                0
            )
        }
    }

    /**
     * Opens a date picker limited to the range from today to two months ahead. A stored date is
     * preselected only if it parses strictly and lies inside that range; otherwise the picker
     * starts on today.
     */
    private fun abrirSelectorFecha() {
        val calendarioInicial =
            Calendar.getInstance()

        val calendarioSeleccionado =
            Calendar.getInstance()

        if (fechaSeleccionadaServidor.isNotBlank()) {
            try {
                val formatoFecha =
                    SimpleDateFormat(
                        "yyyy-MM-dd",
                        Locale.US
                    )

                // Strict parsing rejects impossible dates instead of rolling them into the next
                // month, so such a stored value is treated as unparsable.
                formatoFecha.isLenient = false

                val fecha =
                    formatoFecha.parse(
                        fechaSeleccionadaServidor
                    )

                if (fecha != null) {
                    val fechaSeleccionada =
                        Calendar.getInstance()
                            .apply {
                                time = fecha
                            }

                    val fechaMaximaPermitida =
                        Calendar.getInstance().apply {
                            add(
                                Calendar.MONTH,
                                2
                            )
                        }

                    // The lower bound here is the current moment, not midnight. A stored date
                    // equal to today parses to midnight, is before now, and is not preselected;
                    // the picker still opens on today, so the result is the same.
                    if (
                        !fechaSeleccionada.before(
                            calendarioInicial
                        ) &&
                        !fechaSeleccionada.after(
                            fechaMaximaPermitida
                        )
                    ) {
                        calendarioSeleccionado.time =
                            fecha
                    }
                }
            } catch (_: Exception) {
            }
        }

        // Month is 0-based in both the picker and Calendar, so the values pass through unchanged.
        // The callback rebuilds a Calendar from the chosen day, formats only its date part as
        // yyyy-MM-dd, then updates the label.
        val selectorFecha = DatePickerDialog(
            this,
            { _, year,
                month,
                dayOfMonth ->
                val fechaSeleccionada =
                    Calendar.getInstance()

                fechaSeleccionada.set(
                    Calendar.YEAR,
                    year
                )

                fechaSeleccionada.set(
                    Calendar.MONTH,
                    month
                )

                fechaSeleccionada.set(
                    Calendar.DAY_OF_MONTH,
                    dayOfMonth
                )

                val formatoServidor =
                    SimpleDateFormat(
                        "yyyy-MM-dd",
                        Locale.US
                    )

                fechaSeleccionadaServidor =
                    formatoServidor.format(
                        fechaSeleccionada.time
                    )

                txtSeleccionarFechaEvento.text =
                    formatearFechaFormulario(
                        fechaSeleccionadaServidor
                    )
            },
            calendarioSeleccionado.get(
                Calendar.YEAR
            ),
            calendarioSeleccionado.get(
                Calendar.MONTH
            ),
            calendarioSeleccionado.get(
                Calendar.DAY_OF_MONTH
            )
        )

        // The minimum is today at 00:00:00.000, so today itself can be picked. The maximum is the
        // end of the day two months ahead; Calendar.add clamps the day, so from a 31st it lands on
        // the last day of a shorter target month.
        val fechaMinima =
            Calendar.getInstance().apply {
                set(
                    Calendar.HOUR_OF_DAY,
                    0
                )

                set(
                    Calendar.MINUTE,
                    0
                )

                set(
                    Calendar.SECOND,
                    0
                )

                set(
                    Calendar.MILLISECOND,
                    0
                )
            }

        val fechaMaxima =
            Calendar.getInstance().apply {
                set(
                    Calendar.HOUR_OF_DAY,
                    23
                )

                set(
                    Calendar.MINUTE,
                    59
                )

                set(
                    Calendar.SECOND,
                    59
                )

                set(
                    Calendar.MILLISECOND,
                    999
                )

                add(
                    Calendar.MONTH,
                    2
                )
            }

        selectorFecha.datePicker.minDate =
            fechaMinima.timeInMillis

        selectorFecha.datePicker.maxDate =
            fechaMaxima.timeInMillis

        selectorFecha.setTitle(
            "Fecha del evento"
        )

        selectorFecha.show()
    }

    /**
     * Starts from the current time, or from the stored time when its first two colon-separated
     * parts are integers. An unparsable value is ignored and the current time stays.
     */
    private fun abrirSelectorHora() {
        val calendario =
            Calendar.getInstance()

        var hora =
            calendario.get(
                Calendar.HOUR_OF_DAY
            )

        var minuto =
            calendario.get(
                Calendar.MINUTE
            )

        if (horaSeleccionadaServidor.isNotBlank()) {
            try {
                val partes =
                    horaSeleccionadaServidor.split(":")

                if (partes.size >= 2) {
                    hora = partes[0].toInt()
                    minuto = partes[1].toInt()
                }
            } catch (_: Exception) {
            }
        }

        // The picked time is stored with seconds fixed at 00: hour 21 and minute 5 become
        // 21:05:00, and the label shows 9:05 PM. The last argument, false, asks for a 12-hour
        // picker.
        val selectorHora = TimePickerDialog(
            this,
            { _, horaSeleccionada, minutoSeleccionado ->
                horaSeleccionadaServidor =
                    String.format(
                        Locale.US,
                        "%02d:%02d:00",
                        horaSeleccionada,
                        minutoSeleccionado
                    )

                val horaFormateada =
                    formatearHora(
                        horaSeleccionadaServidor
                    )

                txtSeleccionarHoraEvento.text =
                    "$horaFormateada  ›"
            },
            hora,
            minuto,
            false
        )

        selectorHora.setTitle(
            "Hora del evento"
        )

        selectorHora.show()
    }

    /**
     * Checks the fields in a fixed order and stops at the first problem: name, date, time,
     * country, city. State, place and description may be empty. Then a usuario_id above 0 must be
     * stored.
     */
    private fun validarYGuardarEvento() {
        val nombreEvento =
            edtNombreEvento.text.toString().trim()

        val pais =
            edtPaisEvento.text.toString().trim()

        val estado =
            edtEstadoEvento.text.toString().trim()

        val ciudad =
            edtCiudadEvento.text.toString().trim()

        val lugar =
            edtLugarEvento.text.toString().trim()

        val descripcion =
            edtDescripcionEvento.text.toString().trim()

        if (nombreEvento.isBlank()) {
            edtNombreEvento.error =
                "Escribe el nombre del evento"

            edtNombreEvento.requestFocus()

            return
        }

        if (fechaSeleccionadaServidor.isBlank()) {
            Toast.makeText(
                this,
                "Selecciona la fecha del evento.",
                Toast.LENGTH_SHORT
            ).show()

            return
        }

        if (horaSeleccionadaServidor.isBlank()) {
            Toast.makeText(
                this,
                "Selecciona la hora del evento.",
                Toast.LENGTH_SHORT
            ).show()

            return
        }

        if (pais.isBlank()) {
            edtPaisEvento.error =
                "Escribe el país"

            edtPaisEvento.requestFocus()

            return
        }

        if (ciudad.isBlank()) {
            edtCiudadEvento.error =
                "Escribe la ciudad"

            edtCiudadEvento.requestFocus()

            return
        }

        val prefs = getSharedPreferences(
            "zenrorex_usuario",
            MODE_PRIVATE
        )

        val usuarioId =
            prefs.getInt(
                "usuario_id",
                0
            )

        if (usuarioId <= 0) {
            Toast.makeText(
                this,
                "No se encontró la sesión del usuario.",
                Toast.LENGTH_LONG
            ).show()

            return
        }

        guardarEventoEnServidor(
            usuarioId = usuarioId,
            nombreEvento = nombreEvento,
            fechaEvento = fechaSeleccionadaServidor,
            horaEvento = horaSeleccionadaServidor,
            pais = pais,
            estado = estado,
            ciudad = ciudad,
            lugar = lugar,
            descripcion = descripcion
        )
    }

    /**
     * Saves the button's current label first so it can be restored, since it reads either GUARDAR
     * EVENTO or GUARDAR CAMBIOS depending on the form mode. The timeouts here are 30 seconds,
     * twice those of the other requests.
     */
    private fun guardarEventoEnServidor(
        usuarioId: Int,
        nombreEvento: String,
        fechaEvento: String,
        horaEvento: String,
        pais: String,
        estado: String,
        ciudad: String,
        lugar: String,
        descripcion: String
    ) {
        val textoOriginal =
            btnGuardarEvento.text.toString()

        btnGuardarEvento.isEnabled = false
        btnGuardarEvento.text = "GUARDANDO..."

        Thread {
            var conexion: HttpURLConnection? = null

            try {
                // Image conversion runs on this background thread before connecting. A decode
                // failure throws and is reported through the catch block, so no request is sent.
                val imagenEventoBase64 =
                    imagenEventoUri
                        ?.let { uri ->
                            convertirImagenEventoABase64(uri)
                        }
                        .orEmpty()

                val url = URL(urlGuardarEvento)
                conexion =
                    url.openConnection() as HttpURLConnection

                conexion.requestMethod = "POST"
                conexion.connectTimeout = 30000
                conexion.readTimeout = 30000
                conexion.doOutput = true

                conexion.setRequestProperty(
                    "Content-Type",
                    "application/json; charset=UTF-8"
                )

                conexion.setRequestProperty(
                    "Accept",
                    "application/json"
                )

                val datos = JSONObject().apply {
                    put("usuario_id", usuarioId)
                    put("nombre_evento", nombreEvento)
                    put("fecha_evento", fechaEvento)
                    put("hora_evento", horaEvento)
                    put("pais", pais)
                    put("estado", estado)
                    put("ciudad", ciudad)
                    put("lugar", lugar)
                    put("descripcion", descripcion)
                    put(
                        "imagen_evento_base64",
                        imagenEventoBase64
                    )
                }

                conexion.outputStream.use { salida ->
                    salida.write(
                        datos.toString()
                            .toByteArray(Charsets.UTF_8)
                    )

                    salida.flush()
                }

                val codigoRespuesta =
                    conexion.responseCode

                val inputStream =
                    if (codigoRespuesta in 200..299) {
                        conexion.inputStream
                    } else {
                        conexion.errorStream
                    }

                // Uses the elvis operator instead of orEmpty, with the same result: no stream
                // gives an empty string.
                val textoRespuesta =
                    inputStream
                        ?.bufferedReader(Charsets.UTF_8)
                        ?.use { it.readText() }
                        ?: ""

                if (textoRespuesta.isBlank()) {
                    runOnUiThread {
                        btnGuardarEvento.isEnabled = true
                        btnGuardarEvento.text = textoOriginal

                        Toast.makeText(
                            this,
                            "El servidor no devolvió una respuesta.",
                            Toast.LENGTH_LONG
                        ).show()
                    }

                    return@Thread
                }

                val respuestaJson =
                    JSONObject(textoRespuesta)

                val success =
                    respuestaJson.optBoolean(
                        "success",
                        false
                    )

                val mensaje =
                    respuestaJson.optString(
                        "message",
                        if (success) {
                            "Evento guardado correctamente"
                        } else {
                            "No se pudo guardar el evento"
                        }
                    )

                runOnUiThread {
                    btnGuardarEvento.isEnabled = true
                    btnGuardarEvento.text = textoOriginal

                    Toast.makeText(
                        this,
                        mensaje,
                        if (success) {
                            Toast.LENGTH_SHORT
                        } else {
                            Toast.LENGTH_LONG
                        }
                    ).show()

                    // On success the form closes and the list reloads from the server, which
                    // refreshes existeEvento, eventoActivo and eventoActual.
                    if (success) {
                        cerrarFormulario()
                        cargarMisEventos()
                    }
                }

            } catch (e: Exception) {
                e.printStackTrace()

                runOnUiThread {
                    btnGuardarEvento.isEnabled = true
                    btnGuardarEvento.text = textoOriginal

                    Toast.makeText(
                        this,
                        "Error al guardar el evento: " +
                                (
                                        e.message
                                            ?: "error desconocido"
                                ),
                        Toast.LENGTH_LONG
                    ).show()
                }
            } finally {
                conexion?.disconnect()
            }
        }.start()
    }

    /**
     * Shrinks and re-encodes a picked image for upload. A first decode with inJustDecodeBounds
     * reads only the size. The sample size is then doubled until both sides fit within 1600 px,
     * and a second decode loads the reduced bitmap. That bitmap is compressed as JPEG at quality
     * 82 and Base64-encoded without line breaks for the JSON body.
     */
    private fun convertirImagenBannerABase64(
        uri: Uri
    ): String {
        val opciones = BitmapFactory.Options()

        opciones.inJustDecodeBounds = true

        contentResolver.openInputStream(uri)?.use { inputStream ->
            BitmapFactory.decodeStream(
                inputStream,
                null,
                opciones
            )
        }

        // Example: a 4000 x 3000 image checks 4000 at scale 1 and 2000 at scale 2, both above
        // 1600. At scale 4 it is 1000 x 750, so inSampleSize is 4.
        var escala = 1

        val anchoMaximo = 1600
        val altoMaximo = 1600

        // Submuestreo en potencias de 2 hasta que la imagen quepa en el máximo
        while (
            (opciones.outWidth / escala) > anchoMaximo ||
            (opciones.outHeight / escala) > altoMaximo
        ) {
            escala *= 2
        }

        val opcionesFinales = BitmapFactory.Options().apply {
            inSampleSize = escala
            inJustDecodeBounds = false
        }

        val bitmapOriginal =
            contentResolver.openInputStream(uri)?.use { inputStream ->
                BitmapFactory.decodeStream(
                    inputStream,
                    null,
                    opcionesFinales
                )
            }

        // If the bounds decode fails, its sizes are negative and the loop never runs. This second
        // decode returning null is then what raises the error.
        if (bitmapOriginal == null) {
            throw Exception(
                "No se pudo leer la imagen seleccionada."
            )
        }

        val streamSalida = ByteArrayOutputStream()

        bitmapOriginal.compress(
            Bitmap.CompressFormat.JPEG,
            82,
            streamSalida
        )

        // Recycling right after compress frees the pixels; the bitmap must not be used after this
        // point.
        bitmapOriginal.recycle()

        val bytesImagen =
            streamSalida.toByteArray()

        streamSalida.close()

        return Base64.encodeToString(
            bytesImagen,
            Base64.NO_WRAP
        )
    }

    /**
     * Follows the same steps and limits as the banner conversion: a bounds pass, power-of-two
     * sampling to 1600 px, JPEG at quality 82, and Base64 without wrapping.
     */
    private fun convertirImagenEventoABase64(
        uri: Uri
    ): String {
        val opciones = BitmapFactory.Options()

        opciones.inJustDecodeBounds = true

        contentResolver.openInputStream(uri)?.use { inputStream ->
            BitmapFactory.decodeStream(
                inputStream,
                null,
                opciones
            )
        }

        // Doubling keeps the scale a power of two, which is the kind of sample size BitmapFactory
        // applies directly.
        var escala = 1

        val anchoMaximo = 1600
        val altoMaximo = 1600

        // Submuestreo en potencias de 2 hasta que la imagen quepa en el máximo
        while (
            (opciones.outWidth / escala) > anchoMaximo ||
            (opciones.outHeight / escala) > altoMaximo
        ) {
            escala *= 2
        }

        val opcionesFinales = BitmapFactory.Options().apply {
            inSampleSize = escala
            inJustDecodeBounds = false
        }

        val bitmapOriginal =
            contentResolver.openInputStream(uri)?.use { inputStream ->
                BitmapFactory.decodeStream(
                    inputStream,
                    null,
                    opcionesFinales
                )
            }

        if (bitmapOriginal == null) {
            throw Exception(
                "No se pudo leer la imagen seleccionada."
            )
        }

        val streamSalida = ByteArrayOutputStream()

        bitmapOriginal.compress(
            Bitmap.CompressFormat.JPEG,
            82,
            streamSalida
        )

        bitmapOriginal.recycle()

        val bytesImagen =
            streamSalida.toByteArray()

        streamSalida.close()

        return Base64.encodeToString(
            bytesImagen,
            Base64.NO_WRAP
        )
    }

    /**
     * Reloads the user's event. Before the request it clears the event state and shows a loading
     * message. On the main thread it then sets existeEvento and eventoActivo before drawing cards,
     * because agregarTarjetaEvento reads eventoActivo to pick each card's action. Any failure ends
     * in the error state from mostrarErrorCarga.
     */
    private fun cargarMisEventos() {
        val prefs = getSharedPreferences(
            "zenrorex_usuario",
            MODE_PRIVATE
        )

        val usuarioId = prefs.getInt(
            "usuario_id",
            0
        )

        // Without a session nothing is reset, so the screen keeps whatever it showed before.
        if (usuarioId <= 0) {
            Toast.makeText(
                this,
                "No se encontró la sesión del usuario.",
                Toast.LENGTH_LONG
            ).show()

            return
        }

        existeEvento = false
        eventoActivo = false
        eventoActual = null

        // The button stays disabled until the response callback, so the form cannot open in a mode
        // based on half-loaded state.
        btnCrearNuevoEvento.isEnabled = false
        btnCrearNuevoEvento.text = "CARGANDO..."

        contenedorSinEventos.visibility =
            View.VISIBLE

        txtSinEventos.text =
            "CARGANDO EVENTO..."

        txtDescripcionSinEventos.visibility =
            View.GONE

        listaTarjetasEventos.removeAllViews()

        Thread {
            var conexion: HttpURLConnection? = null

            try {
                val url = URL(urlMisEventos)
                conexion =
                    url.openConnection() as HttpURLConnection

                conexion.requestMethod = "POST"
                conexion.connectTimeout = 15000
                conexion.readTimeout = 15000
                conexion.doOutput = true

                conexion.setRequestProperty(
                    "Content-Type",
                    "application/json; charset=UTF-8"
                )

                conexion.setRequestProperty(
                    "Accept",
                    "application/json"
                )

                val datos = JSONObject().apply {
                    put("usuario_id", usuarioId)
                }

                conexion.outputStream.use { salida ->
                    salida.write(
                        datos.toString()
                            .toByteArray(Charsets.UTF_8)
                    )

                    salida.flush()
                }

                val codigoRespuesta =
                    conexion.responseCode

                val stream =
                    if (codigoRespuesta in 200..299) {
                        conexion.inputStream
                    } else {
                        conexion.errorStream
                    }

                val respuesta =
                    stream
                        ?.bufferedReader(Charsets.UTF_8)
                        ?.use { it.readText() }
                        .orEmpty()

                // A blank body goes straight to the error state, without a toast.
                if (respuesta.isBlank()) {
                    runOnUiThread {
                        mostrarErrorCarga()
                    }

                    return@Thread
                }

                val json =
                    JSONObject(respuesta)

                val success =
                    json.optBoolean("success", false)

                // A false success flag shows the server's message on top of the error state.
                if (!success) {
                    val mensaje =
                        json.optString(
                            "message",
                            "No se pudo obtener el evento"
                        )

                    runOnUiThread {
                        mostrarErrorCarga()

                        Toast.makeText(
                            this,
                            mensaje,
                            Toast.LENGTH_SHORT
                        ).show()
                    }

                    return@Thread
                }

                val existe =
                    json.optBoolean(
                        "existe_evento",
                        false
                    )

                val activo =
                    json.optBoolean(
                        "activo",
                        false
                    )

                val eventos =
                    json.optJSONArray("eventos")

                runOnUiThread {
                    existeEvento = existe
                    eventoActivo = activo

                    btnCrearNuevoEvento.isEnabled = true

                    // When existe_evento is true but the array is empty or missing, eventoActual
                    // stays null and the empty state is shown. The button still gets the update
                    // wording from actualizarBotonEvento, and tapping it then reaches the toast in
                    // abrirFormularioActualizar.
                    if (!existeEvento) {
                        eventoActual = null
                        mostrarSinEventos()
                        actualizarBotonEvento()
                    } else {
                        if (
                            eventos != null &&
                            eventos.length() > 0
                        ) {
                            eventoActual =
                                eventos.optJSONObject(0)

                            // The advertising location is read from eventoActual, so eventoActual
                            // must be assigned first.
                            actualizarUbicacionPublicidad()
                            mostrarEventos(eventos)
                        } else {
                            eventoActual = null
                            mostrarSinEventos()
                        }

                        actualizarBotonEvento()
                    }
                }

            } catch (e: Exception) {
                e.printStackTrace()

                // Network errors, timeouts and invalid JSON all end here.
                runOnUiThread {
                    mostrarErrorCarga()

                    Toast.makeText(
                        this,
                        "Error al conectar con ZenroRex.",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            } finally {
                conexion?.disconnect()
            }
        }.start()
    }

    /**
     * Sets one of three labels: no event, an active event, or an event the server reports as not
     * active.
     */
    private fun actualizarBotonEvento() {
        if (!existeEvento) {
            btnCrearNuevoEvento.text =
                "+ CREAR EVENTO"

            return
        }

        if (eventoActivo) {
            btnCrearNuevoEvento.text =
                "ACTUALIZAR EVENTO"
        } else {
            btnCrearNuevoEvento.text =
                "✕ EVENTO VENCIDO"
        }
    }

    /**
     * Skips entries that are not JSON objects. Only the first entry is kept as eventoActual, but
     * every object gets a card.
     */
    private fun mostrarEventos(
        eventos: JSONArray
    ) {
        contenedorSinEventos.visibility =
            View.GONE

        listaTarjetasEventos.removeAllViews()

        for (i in 0 until eventos.length()) {
            val evento =
                eventos.optJSONObject(i)
                    ?: continue

            agregarTarjetaEvento(evento)
        }
    }

    /**
     * Inflates with the list as parent but without attaching, so the card gets that parent's
     * layout params. It is then added explicitly at the end.
     */
    private fun agregarTarjetaEvento(
        evento: JSONObject
    ) {
        val inflater =
            LayoutInflater.from(this)

        val tarjeta =
            inflater.inflate(
                R.layout.item_evento,
                listaTarjetasEventos,
                false
            )

        val txtNombreEventoItem =
            tarjeta.findViewById<TextView>(
                R.id.txtNombreEventoItem
            )

        val txtDiaEventoItem =
            tarjeta.findViewById<TextView>(
                R.id.txtDiaEventoItem
            )

        val txtMesEventoItem =
            tarjeta.findViewById<TextView>(
                R.id.txtMesEventoItem
            )

        val txtHoraEventoItem =
            tarjeta.findViewById<TextView>(
                R.id.txtHoraEventoItem
            )

        val txtUbicacionEventoItem =
            tarjeta.findViewById<TextView>(
                R.id.txtUbicacionEventoItem
            )

        val txtLugarEventoItem =
            tarjeta.findViewById<TextView>(
                R.id.txtLugarEventoItem
            )

        val txtVerEventoItem =
            tarjeta.findViewById<TextView>(
                R.id.txtVerEventoItem
            )

        // A missing name defaults to Evento, while a blank one becomes EVENTO after cleaning.
        // Either way the card shows it in upper case.
        val nombreEvento =
            evento.optString(
                "nombre_evento",
                "Evento"
            ).limpiarTextoJson()

        val fechaEvento =
            evento.optString(
                "fecha_evento",
                ""
            ).limpiarTextoJson()

        val horaEvento =
            evento.optString(
                "hora_evento",
                ""
            ).limpiarTextoJson()

        val ciudad =
            evento.optString(
                "ciudad",
                ""
            ).limpiarTextoJson()

        val estado =
            evento.optString(
                "estado",
                ""
            ).limpiarTextoJson()

        val pais =
            evento.optString(
                "pais",
                ""
            ).limpiarTextoJson()

        val lugar =
            evento.optString(
                "lugar",
                ""
            ).limpiarTextoJson()

        txtNombreEventoItem.text =
            nombreEvento.ifBlank {
                "EVENTO"
            }.uppercase(Locale.ROOT)

        // obtenerPartesFecha splits the date into day and month-year, or gives placeholders when
        // it cannot parse the date.
        val fecha =
            obtenerPartesFecha(
                fechaEvento
            )

        txtDiaEventoItem.text =
            fecha.first

        txtMesEventoItem.text =
            fecha.second

        val hora =
            formatearHora(
                horaEvento
            )

        txtHoraEventoItem.text =
            hora.ifBlank {
                "POR CONFIRMAR"
            }

        // Location text: city and state joined by a comma when both exist, and just one of them
        // when only one exists. The country is used when both are blank, and the fixed placeholder
        // when all three are blank.
        val ubicacion =
            listOf(
                ciudad,
                estado
            )
                .filter { it.isNotBlank() }
                .joinToString(", ")
                .ifBlank {
                    pais.ifBlank {
                        "UBICACIÓN POR CONFIRMAR"
                    }
                }

        txtUbicacionEventoItem.text =
            ubicacion

        if (lugar.isNotBlank()) {
            txtLugarEventoItem.visibility =
                View.VISIBLE

            txtLugarEventoItem.text =
                lugar
        } else {
            txtLugarEventoItem.visibility =
                View.GONE
        }

        // The card action follows the screen-wide eventoActivo flag, not a per-event value. An
        // active event opens the advertising preview; otherwise the card opens the update form.
        if (eventoActivo) {
            txtVerEventoItem.text =
                "VER TU AD"

            txtVerEventoItem.setOnClickListener {
                mostrarVistaPreviaPublicidad()
            }
        } else {
            txtVerEventoItem.text =
                "✕ ACTUALIZA TU EVENTO"

            txtVerEventoItem.setOnClickListener {
                abrirFormularioActualizar()
            }
        }

        listaTarjetasEventos.addView(
            tarjeta
        )
    }

    /**
     * Builds the preview headline from the stored DJ name in upper case, or from a generic label,
     * and starts loading the stored profile photo. getString can return null, which orEmpty turns
     * into an empty string.
     */
    private fun cargarDatosLocalesPublicidad() {
        val prefs = getSharedPreferences(
            "zenrorex_usuario",
            MODE_PRIVATE
        )

        val nombreDj =
            prefs.getString(
                "nombre_dj",
                ""
            ).orEmpty().trim()

        val fotoPerfil =
            prefs.getString(
                "foto_perfil",
                ""
            ).orEmpty().trim()

        txtPublicidadEventos.text =
            if (nombreDj.isNotBlank()) {
                "${nombreDj.uppercase(Locale.ROOT)} se presenta en"
            } else {
                "DJ / SONIDERO se presenta en"
            }

        cargarFotoPublicidad(
            fotoUrl = fotoPerfil
        )
    }

    /**
     * Puts the location into the preview's detail line, using the same rule as the cards, or the
     * placeholder when no event is loaded.
     */
    private fun actualizarUbicacionPublicidad() {
        val evento =
            eventoActual ?: run {
                txtPublicidadDetalle.text =
                    "UBICACIÓN POR CONFIRMAR"

                return
            }

        val ciudad =
            evento.optString(
                "ciudad",
                ""
            ).limpiarTextoJson()

        val estado =
            evento.optString(
                "estado",
                ""
            ).limpiarTextoJson()

        val pais =
            evento.optString(
                "pais",
                ""
            ).limpiarTextoJson()

        val ubicacion =
            listOf(
                ciudad,
                estado
            )
                .filter { it.isNotBlank() }
                .joinToString(", ")
                .ifBlank {
                    pais.ifBlank {
                        "UBICACIÓN POR CONFIRMAR"
                    }
                }

        txtPublicidadDetalle.text =
            ubicacion
    }

    /**
     * A blank address shows the placeholder at once. Otherwise the image downloads on a background
     * thread with 15-second timeouts. An exception shows the placeholder, while a null bitmap from
     * an unreadable body leaves the views unchanged.
     */
    private fun cargarFotoPublicidad(
        fotoUrl: String
    ) {
        if (fotoUrl.isBlank()) {
            imgDjPublicidad.visibility =
                View.GONE

            txtPlaceholderDjPublicidad.visibility =
                View.VISIBLE

            return
        }

        Thread {
            try {
                val url = URL(fotoUrl)
                val conexion =
                    url.openConnection()

                conexion.connectTimeout = 15000
                conexion.readTimeout = 15000

                val bitmap =
                    conexion.getInputStream()
                        .use { input ->
                            BitmapFactory.decodeStream(input)
                        }

                if (bitmap != null) {
                    runOnUiThread {
                        imgDjPublicidad.setImageBitmap(
                            bitmap
                        )

                        imgDjPublicidad.visibility =
                            View.VISIBLE

                        txtPlaceholderDjPublicidad.visibility =
                            View.GONE
                    }
                }
            } catch (_: Exception) {
                runOnUiThread {
                    imgDjPublicidad.visibility =
                        View.GONE

                    txtPlaceholderDjPublicidad.visibility =
                        View.VISIBLE
                }
            }
        }.start()
    }

    /**
     * Cancels the previous animators first, so repeated calls from mostrarVistaPreviaPublicidad
     * never leave two infinite animations on the same view. One pulses the alpha from 1 to 0.55
     * and back every 2.2 s. The other nudges the button 5 px sideways every 1.8 s, after a 400 ms
     * delay.
     */
    private fun iniciarAnimacionPublicidad() {
        animacionMuyPronto?.cancel()
        animacionVerEvento?.cancel()

        animacionMuyPronto =
            ObjectAnimator.ofFloat(
                txtMuyProntoPublicidad,
                "alpha",
                1f,
                0.55f,
                1f
            ).apply {
                duration = 2200L
                repeatCount =
                    ObjectAnimator.INFINITE
                repeatMode =
                    ObjectAnimator.RESTART
                start()
            }

        animacionVerEvento =
            ObjectAnimator.ofFloat(
                btnVerEventoPublicidad,
                "translationX",
                0f,
                5f,
                0f
            ).apply {
                duration = 1800L
                repeatCount =
                    ObjectAnimator.INFINITE
                repeatMode =
                    ObjectAnimator.RESTART
                startDelay = 400L
                start()
            }
    }

    /**
     * Refreshes the preview's texts and photo, replays a fade and slide-up entrance, and restarts
     * the looping animations. It does not scroll to the preview.
     */
    private fun mostrarVistaPreviaPublicidad() {
        cargarDatosLocalesPublicidad()
        actualizarUbicacionPublicidad()

        contenedorPublicidadEventos.alpha = 0f
        contenedorPublicidadEventos.translationY = 18f

        contenedorPublicidadEventos
            .animate()
            .alpha(1f)
            .translationY(0f)
            .setDuration(420L)
            .start()

        iniciarAnimacionPublicidad()

        Toast.makeText(
            this,
            "Así se verá tu promoción en ZenroRex",
            Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * Empty state for a user with no event: clears the cards and shows the description line.
     */
    private fun mostrarSinEventos() {
        listaTarjetasEventos.removeAllViews()

        contenedorSinEventos.visibility =
            View.VISIBLE

        txtSinEventos.text =
            "TODAVÍA NO TIENES EVENTO"

        txtDescripcionSinEventos.visibility =
            View.VISIBLE
    }

    /**
     * Error state: hides the description and disables the main button with a retry label. Only a
     * later cargarMisEventos response enables it again.
     */
    private fun mostrarErrorCarga() {
        listaTarjetasEventos.removeAllViews()

        contenedorSinEventos.visibility =
            View.VISIBLE

        txtSinEventos.text =
            "NO SE PUDO CARGAR EL EVENTO"

        txtDescripcionSinEventos.visibility =
            View.GONE

        btnCrearNuevoEvento.isEnabled = false

        btnCrearNuevoEvento.text =
            "INTENTA DE NUEVO"
    }

    /**
     * Turns the text null, which optString returns for a JSON null, into an empty string in any
     * letter case, and trims any other text.
     */
    private fun String.limpiarTextoJson(): String {
        if (equals("null", ignoreCase = true)) {
            return ""
        }

        return trim()
    }

    /**
     * Shows a yyyy-MM-dd value as dd MMM yyyy in upper case followed by the arrow mark; for
     * example, the seventh of March becomes 07 MAR followed by the year. Strict parsing means an
     * impossible day, or a value that does not start with that pattern, returns the select prompt
     * instead of a rolled-over date.
     */
    private fun formatearFechaFormulario(
        fechaOriginal: String
    ): String {
        if (fechaOriginal.isBlank()) {
            return "SELECCIONAR FECHA  ›"
        }

        return try {
            val formatoEntrada =
                SimpleDateFormat(
                    "yyyy-MM-dd",
                    Locale.US
                )

            formatoEntrada.isLenient = false

            val fecha =
                formatoEntrada.parse(
                    fechaOriginal
                )

            if (fecha != null) {
                val formatoSalida =
                    SimpleDateFormat(
                        "dd MMM yyyy",
                        Locale.US
                    )

                formatoSalida
                    .format(fecha)
                    .uppercase(Locale.US)
                    .let { "$it  ›" }
            } else {
                "SELECCIONAR FECHA  ›"
            }
        } catch (_: Exception) {
            "SELECCIONAR FECHA  ›"
        }
    }

    /**
     * Returns the day as two digits and the month with the year in upper case, such as 07 and MAR
     * followed by the year. Blank input gives -- and FECHA. An unparsable value keeps the raw text
     * as the second part, so the card still shows something.
     */
    private fun obtenerPartesFecha(
        fechaOriginal: String
    ): Pair<String, String> {
        if (fechaOriginal.isBlank()) {
            return Pair(
                "--",
                "FECHA"
            )
        }

        return try {
            val formatoEntrada =
                SimpleDateFormat(
                    "yyyy-MM-dd",
                    Locale.US
                )

            formatoEntrada.isLenient = false

            val fecha =
                formatoEntrada.parse(
                    fechaOriginal
                )

            if (fecha == null) {
                return Pair(
                    "--",
                    fechaOriginal
                )
            }

            val formatoDia =
                SimpleDateFormat(
                    "dd",
                    Locale.US
                )

            val formatoMes =
                SimpleDateFormat(
                    "MMM yyyy",
                    Locale.US
                )

            Pair(
                formatoDia.format(fecha),
                formatoMes.format(fecha)
                    .uppercase(Locale.US)
            )
        } catch (_: Exception) {
            Pair(
                "--",
                fechaOriginal
            )
        }
    }

    /**
     * Converts a 24-hour HH:mm:ss text to h:mm a, so 21:05:00 becomes 9:05 PM and 09:30:00 becomes
     * 9:30 AM. A value without seconds, such as 21:05, fails to parse and is returned unchanged.
     * Blank input returns an empty string so callers can choose their own placeholder.
     */
    private fun formatearHora(
        horaOriginal: String
    ): String {
        if (horaOriginal.isBlank()) {
            return ""
        }

        return try {
            val formatoEntrada =
                SimpleDateFormat(
                    "HH:mm:ss",
                    Locale.US
                )

            formatoEntrada.isLenient = false

            val formatoSalida =
                SimpleDateFormat(
                    "h:mm a",
                    Locale.US
                )

            val hora =
                formatoEntrada.parse(
                    horaOriginal
                )

            if (hora != null) {
                formatoSalida.format(hora)
            } else {
                horaOriginal
            }
        } catch (_: Exception) {
            horaOriginal
        }
    }

    /**
     * The looping animators never end by themselves, so they are cancelled before the activity is
     * destroyed.
     */
    override fun onDestroy() {
        animacionMuyPronto?.cancel()
        animacionVerEvento?.cancel()

        super.onDestroy()
    }
}
