/*
 * Signs a user in with email and password. The Entrar handler checks the fields, then
 * iniciarSesion posts them as JSON on a worker thread, validates the reply step by step, writes
 * the profile and session to the "zenrorex_usuario" preferences, and opens one of two screens.
 * Each failure hops back to the UI thread, where restaurarBoton re-enables the button and a toast
 * explains the problem. Separately, a focus listener and a layout listener keep the Entrar button
 * scrolled into view while the password field has focus.
 */
package com.zenrorex.app

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.util.Log
import android.util.Patterns
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class LoginActivity : AppCompatActivity() {

    companion object {
        private const val TAG_LOGIN = "ZENROREX_LOGIN"

        // ===== ZENROREX AUTH — ENDPOINT LOGIN =====
        private const val URL_LOGIN = "https://login.example/zenrorex/api/login.php"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        val btnRegresar = findViewById<TextView>(R.id.btnRegresarLogin)
        val txtCorreo = findViewById<EditText>(R.id.txtCorreoLogin)
        val txtPassword = findViewById<EditText>(R.id.txtPasswordLogin)
        val btnEntrar = findViewById<AppCompatButton>(R.id.btnEntrar)

        val btnOlvide = findViewById<TextView>(R.id.btnOlvidePassword)
        val scrollLogin = findViewById<ScrollView>(R.id.scrollLogin)
        // Twenty dp converted to pixels and used as extra room below the button; at density 2.0
        // this gives 40 px.
        val margenPx = (20 * resources.displayMetrics.density).toInt()

        txtPassword.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                mostrarBotonAlEscribir(scrollLogin, btnEntrar, margenPx)
            }
        }

        // Captured by the layout listener, so it persists across layout passes; the listener
        // reacts only when the scroll view's height really changes and is positive, so repeated
        // layouts at the same size do not rescroll.
        var lastScrollHeight = 0
        scrollLogin.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            val nuevaAltura = scrollLogin.height
            if (nuevaAltura != lastScrollHeight && nuevaAltura > 0) {
                lastScrollHeight = nuevaAltura
                // The check is limited to a focused password field, so resizes while the email
                // field is being edited leave the scroll position alone.
                if (txtPassword.hasFocus()) {
                    mostrarBotonAlEscribir(scrollLogin, btnEntrar, margenPx)
                }
            }
        }

        btnRegresar.setOnClickListener {
            finish()
        }

        btnEntrar.setOnClickListener {
            val correo = txtCorreo.text.toString().trim()
            // The password is not trimmed, so leading or trailing spaces are sent as typed.
            val password = txtPassword.text.toString()

            // Checks run in order (empty email, email format, empty password); the first failure
            // sets the field error, moves focus there and stops, so at most one error is shown per
            // tap.
            if (correo.isEmpty()) {
                txtCorreo.error = "Escribe tu correo"
                txtCorreo.requestFocus()
                return@setOnClickListener
            }

            if (!Patterns.EMAIL_ADDRESS.matcher(correo).matches()) {
                txtCorreo.error = "Escribe un correo válido"
                txtCorreo.requestFocus()
                return@setOnClickListener
            }

            if (password.isEmpty()) {
                txtPassword.error = "Escribe tu contraseña"
                txtPassword.requestFocus()
                return@setOnClickListener
            }

            iniciarSesion(correo, password, btnEntrar)
        }

        btnOlvide.setOnClickListener {
            startActivity(
                Intent(this, RecuperarPasswordActivity::class.java)
            )
        }
    }

    private fun mostrarBotonAlEscribir(
        scroll: ScrollView,
        button: AppCompatButton,
        margenPx: Int
    ) {
        // The 250 ms delay lets the pending layout pass finish before the button position and
        // scroll height are measured; each call posts its own independent check.
        scroll.postDelayed({
            val rect = Rect()
            // The drawing rect is in the button's own coordinates; the next call shifts it into
            // the scroll view's content coordinates so it can be compared with scrollY.
            button.getDrawingRect(rect)

            scroll.offsetDescendantRectToMyCoords(button, rect)

            // These are content coordinates, so the visible area ends at the scroll offset plus
            // the height.
            val areaVisible = scroll.scrollY + scroll.height - scroll.paddingBottom
            // Example: rect.bottom 900, margin 40, scrollY 0, height 800, paddingBottom 0 gives
            // 140 px to scroll. Zero or negative means the button plus margin already fits.
            val faltante = (rect.bottom + margenPx) - areaVisible

            if (faltante > 0) {
                scroll.smoothScrollBy(0, faltante)
            }
        }, 250)
    }

    private fun iniciarSesion(
        correo: String,
        password: String,
        btnEntrar: AppCompatButton
    ) {
        // Disabling the button blocks a second submission while the request runs; every failure
        // path restores it, and the success path does not because the activity finishes.
        btnEntrar.isEnabled = false
        btnEntrar.text = "ENTRANDO..."

        // A plain background thread does the network work, and views and toasts are touched only
        // inside runOnUiThread.
        Thread {
            var connection: HttpURLConnection? = null

            try {
                val url = URL(URL_LOGIN)
                connection = url.openConnection() as HttpURLConnection

                connection.requestMethod = "POST"
                // Each limit is 15 seconds, one for connecting and one for each read, so a stalled
                // server ends in the catch block instead of hanging.
                connection.connectTimeout = 15000
                connection.readTimeout = 15000
                connection.doOutput = true
                connection.doInput = true
                connection.setRequestProperty(
                    "Content-Type",
                    "application/json; charset=UTF-8"
                )
                connection.setRequestProperty("Accept", "application/json")

                val datos = JSONObject()
                datos.put("correo", correo)
                datos.put("password", password)

                Log.d(TAG_LOGIN, "Enviando solicitud de inicio de sesión...")

                // Closing the writer also closes the request body; reading responseCode afterwards
                // completes the exchange.
                OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
                    writer.write(datos.toString())
                    writer.flush()
                }

                val codigo = connection.responseCode

                Log.e(TAG_LOGIN, "HTTP: $codigo")

                // Non-2xx replies carry their body on errorStream, which can be null, so a
                // rejected login can still deliver a JSON message.
                val stream = if (codigo in 200..299) {
                    connection.inputStream
                } else {
                    connection.errorStream
                }

                if (stream == null) {
                    Log.e(TAG_LOGIN, "El servidor devolvió un stream vacío")

                    runOnUiThread {
                        restaurarBoton(btnEntrar)

                        Toast.makeText(
                            this,
                            "El servidor no devolvió una respuesta",
                            Toast.LENGTH_LONG
                        ).show()
                    }

                    return@Thread
                }

                // The whole body is read into one UTF-8 string before parsing.
                val respuesta = BufferedReader(
                    InputStreamReader(stream, Charsets.UTF_8)
                ).use { reader ->
                    reader.readText()
                }

                if (respuesta.isBlank()) {
                    Log.e(TAG_LOGIN, "ERROR: login.php respondió vacío")

                    runOnUiThread {
                        restaurarBoton(btnEntrar)

                        Toast.makeText(
                            this,
                            "El servidor respondió vacío",
                            Toast.LENGTH_LONG
                        ).show()
                    }

                    return@Thread
                }

                // A body that is not a JSON object makes this constructor throw, which lands in
                // the catch block with the generic message.
                val json = JSONObject(respuesta)

                // A missing or false success flag counts as rejection, and the server's message is
                // shown, or the default text if that key is absent.
                if (!json.optBoolean("success", false)) {
                    val mensaje = json.optString(
                        "message",
                        "No se pudo iniciar sesión"
                    )

                    Log.e(TAG_LOGIN, "LOGIN RECHAZADO: $mensaje")

                    runOnUiThread {
                        restaurarBoton(btnEntrar)

                        Toast.makeText(
                            this,
                            mensaje,
                            Toast.LENGTH_LONG
                        ).show()
                    }

                    return@Thread
                }

                val token = json.optString("token", "")
                // The token must be exactly 64 hexadecimal characters in either case; a missing
                // token defaults to empty and fails here, so nothing is saved.
                val tokenEsValido = Regex("^[a-fA-F0-9]{64}$").matches(token)

                if (!tokenEsValido) {
                    runOnUiThread {
                        restaurarBoton(btnEntrar)

                        Toast.makeText(
                            this,
                            "No se recibió una sesión válida",
                            Toast.LENGTH_LONG
                        ).show()
                    }

                    return@Thread
                }

                val usuario = json.optJSONObject("usuario")

                if (usuario == null) {
                    Log.e(TAG_LOGIN, "ERROR: No llegó el objeto usuario")

                    runOnUiThread {
                        restaurarBoton(btnEntrar)

                        Toast.makeText(
                            this,
                            "El servidor no devolvió los datos del usuario",
                            Toast.LENGTH_LONG
                        ).show()
                    }

                    return@Thread
                }

                // A missing id defaults to 0, which the check below rejects; the check runs only
                // after every field has been read.
                val usuarioId = usuario.optInt("id", 0)
                val nombreUsuario = usuario.optString("nombre", "")
                val nombreDjServidor = usuario.optString("nombre_dj", "")
                // If the server omits the email, the address the user typed is kept.
                val correoUsuario = usuario.optString("correo", correo)
                val proveedor = usuario.optString("proveedor", "email")
                val fotoServidor = usuario.optString("foto_perfil", "")
                val musicaServidor = usuario.optString("musica_mezcla", "")
                val tipoUsuario = usuario.optString("tipo_usuario", "")

                // ===== ZENROREX AUTH — TIPO PROMOCIONANTE / PAÍS / ESTADO / CIUDAD / PRIVACIDAD =====
                val tipoPromocionante = usuario.optString("tipo_promocionante", "")
                val paisServidor = usuario.optString("pais", "")
                val estadoServidor = usuario.optString("estado", "")
                val ciudadServidor = usuario.optString("ciudad", "")
                // Only the value 1 counts as true; a missing key or 0 gives false.
                val mostrarUbicacionServidor =
                    usuario.optInt("mostrar_ubicacion", 0) == 1

                if (usuarioId <= 0) {
                    Log.e(TAG_LOGIN, "ERROR: usuario_id inválido")

                    runOnUiThread {
                        restaurarBoton(btnEntrar)

                        Toast.makeText(
                            this,
                            "No se pudo identificar al usuario",
                            Toast.LENGTH_LONG
                        ).show()
                    }

                    return@Thread
                }

                // The profile counts as complete exactly when nombre_dj is non-blank, and this
                // alone chooses the next screen.
                val perfilCompletado = nombreDjServidor.isNotBlank()

                Log.d(TAG_LOGIN, "Login correcto. Usuario ID: $usuarioId")
                Log.d(TAG_LOGIN, "Perfil completado: $perfilCompletado")

                val prefs = getSharedPreferences(
                    "zenrorex_usuario",
                    Context.MODE_PRIVATE
                )

                // The inner apply is Kotlin's scope function for batching puts on the editor; the
                // trailing apply is the editor's own, which saves the batch asynchronously.
                prefs.edit().apply {
                    putBoolean("sesion_iniciada", true)
                    putInt("usuario_id", usuarioId)
                    putString("nombre", nombreUsuario)
                    putString("correo", correoUsuario)

                    // Proveedor de autenticación
                    putString("proveedor", proveedor)

                    putString("nombre_dj", nombreDjServidor)
                    putString("musica_mezcla", musicaServidor)
                    putString("foto_perfil", fotoServidor)

                    // ===== ZENROREX AUTH — TIPO DE USUARIO OFICIAL =====
                    putString("tipo_usuario", tipoUsuario)

                    // ===== ZENROREX AUTH — TIPO PROMOCIONANTE =====
                    // Solo se guarda cuando no viene vacío.
                    // Si viene vacío, se limpia la llave anterior.
                    if (tipoPromocionante.isNotBlank()) {
                        putString("tipo_promocionante", tipoPromocionante)
                    } else {
                        remove("tipo_promocionante")
                    }

                    // ===== ZENROREX AUTH — UBICACIÓN GEOGRÁFICA =====
                    putString("pais", paisServidor)
                    putString("estado", estadoServidor)
                    putString("ciudad", ciudadServidor)
                    putBoolean("mostrar_ubicacion", mostrarUbicacionServidor)

                    putBoolean("perfil_completado", perfilCompletado)
                    // Reset on every successful login, regardless of any earlier value.
                    putBoolean("perfil_omitido", false)

                    // Token de sesión cifrado.
                    // En SharedPreferences no se guarda el token directamente.
                    putString("token_sesion_cifrado", TokenSeguroZenrorex.cifrar(token))
                    // Stored as the raw server string, or empty when the reply has no expiry.
                    putString("token_expira_en", json.optString("token_expira_en", ""))
                }.apply()
                // Runs on the worker thread after the session is written, so an exception here
                // reaches the catch block with the session already saved.
                RegistroFCMZenrorex.registrar(this)

                runOnUiThread {
                    Toast.makeText(
                        this,
                        "Bienvenido a ZenroRex",
                        Toast.LENGTH_SHORT
                    ).show()

                    if (perfilCompletado) {
                        abrirBienvenidaZenrorex()
                    } else {
                        abrirCrearPerfil()
                    }
                }

            } catch (e: Exception) {
                Log.e(TAG_LOGIN, "ERROR EN LOGIN", e)

                runOnUiThread {
                    restaurarBoton(btnEntrar)

                    Toast.makeText(
                        this,
                        "No se pudo iniciar sesión",
                        Toast.LENGTH_LONG
                    ).show()
                }
            } finally {
                // Also runs after each early return@Thread, so the connection is released on every
                // path.
                connection?.disconnect()
            }
        }.start()
    }

    private fun abrirBienvenidaZenrorex() {
        val intent = Intent(this, BienvenidaZenrorexActivity::class.java).apply {
            // CLEAR_TASK with NEW_TASK makes the new screen the root of a fresh task, removing
            // this login screen and any screens below it from the back stack.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or
                    Intent.FLAG_ACTIVITY_NEW_TASK
        }

        startActivity(intent)
        finish()
    }

    private fun abrirCrearPerfil() {
        val intent = Intent(this, PerfilSonideroActivity::class.java).apply {
            // Same task reset as abrirBienvenidaZenrorex.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or
                    Intent.FLAG_ACTIVITY_NEW_TASK
        }

        startActivity(intent)
        finish()
    }

    /**
     * Undoes the disabled state and "ENTRANDO..." label set when the request started.
     */
    private fun restaurarBoton(btnEntrar: AppCompatButton) {
        btnEntrar.isEnabled = true
        btnEntrar.text = "ENTRAR"
    }
}
