/*
 * Registers a new account: the screen checks the name, email and both password fields in order,
 * then posts them as JSON to the registration endpoint on a background thread. On a successful
 * reply it stores the returned user in private shared preferences and opens
 * PerfilSonideroActivity. On a failed reply or any error it shows a toast and re-enables the
 * button. A global layout listener and a focus listener scroll the form to its bottom when a
 * password field is in use.
 */
package com.zenrorex.app

import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.util.Patterns
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

class RegistroActivity : AppCompatActivity() {

    companion object {
        private const val URL_REGISTRO = "https://servidor.example/zenrorex/api/registro.php"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Resizing the window for the keyboard shrinks the visible display frame, and the layout
        // listener below measures that frame to detect the keyboard.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        setContentView(R.layout.activity_registro)

        val btnRegresar = findViewById<TextView>(R.id.btnRegresar)
        val txtNombre = findViewById<EditText>(R.id.txtNombre)
        val txtCorreo = findViewById<EditText>(R.id.txtCorreo)
        val txtPassword = findViewById<EditText>(R.id.txtPassword)
        val txtConfirmarPassword = findViewById<EditText>(R.id.txtConfirmarPassword)
        val btnRegistrar = findViewById<AppCompatButton>(R.id.btnRegistrar)

        val scrollRegistro = findViewById<ScrollView>(R.id.scrollRegistro)
        val contenedorPrincipal = findViewById<View>(android.R.id.content)

        // This is 150 dp in pixels, so at a density of 2.0 the keyboard must cover more than 300
        // px to count as open.
        val umbralTecladoPx = (150f * resources.displayMetrics.density).toInt()
        // Holds the previous keyboard state so that the scroll runs only when the keyboard goes
        // from closed to open, not on every layout pass.
        var tecladoAbierto = false

        // Detects the soft keyboard opening and scrolls to the bottom when a password field has focus
        contenedorPrincipal.viewTreeObserver.addOnGlobalLayoutListener {
            val areaVisible = Rect()
            contenedorPrincipal.getWindowVisibleDisplayFrame(areaVisible)
            val alturaRaiz = contenedorPrincipal.rootView.height
            // For example, with a root height of 2000 px and a visible bottom of 1200 px, the 800
            // px gap is more than 300 px, so the keyboard counts as visible.
            val tecladoVisible = alturaRaiz - areaVisible.bottom > umbralTecladoPx
            if (tecladoVisible && !tecladoAbierto) {
                // Posting defers the check until the resized layout has been applied, so the
                // current focus and the content height are up to date.
                scrollRegistro.post {
                    if (currentFocus == txtPassword || currentFocus == txtConfirmarPassword) {
                        // Scrolling to the child's full height moves to the bottom of the content,
                        // because ScrollView clamps the position to its maximum.
                        scrollRegistro.smoothScrollTo(0, scrollRegistro.getChildAt(0).height)
                    }
                }
            }
            // This is updated after the check, so the next layout pass compares against this
            // pass's state.
            tecladoAbierto = tecladoVisible
        }

        txtConfirmarPassword.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                // The 250 ms delay also covers focus moving into this field while the keyboard is
                // already open, when the layout listener sees no closed-to-open change.
                scrollRegistro.postDelayed({
                    scrollRegistro.smoothScrollTo(0, scrollRegistro.getChildAt(0).height)
                }, 250)
            }
        }

        btnRegresar.setOnClickListener {
            finish()
        }

        btnRegistrar.setOnClickListener {
            // Only the name and email are trimmed; the passwords are read as typed, so spaces
            // count toward length and matching.
            val nombre = txtNombre.text.toString().trim()
            val correo = txtCorreo.text.toString().trim()
            val password = txtPassword.text.toString()
            val confirmarPassword = txtConfirmarPassword.text.toString()

            // The checks run in order and the first one that fails sets the error, focuses its
            // field and stops, so each click shows one error at most.
            if (nombre.isEmpty()) {
                txtNombre.error = "Escribe tu nombre"
                txtNombre.requestFocus()
                return@setOnClickListener
            }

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
                txtPassword.error = "Escribe una contraseña"
                txtPassword.requestFocus()
                return@setOnClickListener
            }

            // For example, "abc12" has 5 characters and stops here.
            if (password.length < 6) {
                txtPassword.error = "La contraseña necesita mínimo 6 caracteres"
                txtPassword.requestFocus()
                return@setOnClickListener
            }

            if (confirmarPassword.isEmpty()) {
                txtConfirmarPassword.error = "Confirma tu contraseña"
                txtConfirmarPassword.requestFocus()
                return@setOnClickListener
            }

            if (password != confirmarPassword) {
                txtConfirmarPassword.error = "Las contraseñas no coinciden"
                txtConfirmarPassword.requestFocus()
                return@setOnClickListener
            }

            // Disabling the button blocks a second submit while the request is running; only the
            // failure paths re-enable it, because success finishes the activity.
            btnRegistrar.isEnabled = false
            btnRegistrar.text = "CREANDO CUENTA..."

            registrarUsuario(nombre, correo, password, btnRegistrar)
        }
    }

    private fun registrarUsuario(
        nombre: String,
        correo: String,
        password: String,
        btnRegistrar: AppCompatButton
    ) {
        // The network call runs off the main thread, and every widget change goes back through
        // runOnUiThread.
        Thread {
            var conexion: HttpURLConnection? = null

            try {
                val url = URL(URL_REGISTRO)
                conexion = url.openConnection() as HttpURLConnection
                conexion.requestMethod = "POST"
                conexion.connectTimeout = 15000
                conexion.readTimeout = 15000
                conexion.doOutput = true
                conexion.doInput = true
                conexion.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                conexion.setRequestProperty("Accept", "application/json")

                val json = JSONObject().apply {
                    put("nombre", nombre)
                    put("correo", correo)
                    put("password", password)
                }

                // Writing and closing the body sends the request; use closes the stream even if
                // the write throws.
                conexion.outputStream.use { stream ->
                    stream.write(json.toString().toByteArray(Charsets.UTF_8))
                    stream.flush()
                }

                val codigo = conexion.responseCode
                // A non-2xx reply is read from errorStream, which can be null, and orEmpty then
                // turns it into an empty string.
                val stream = if (codigo in 200..299) conexion.inputStream else conexion.errorStream
                val respuesta = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()

                // An empty or non-JSON body throws JSONException here, so the user sees the
                // generic connection message from the catch block.
                val jsonRespuesta = JSONObject(respuesta)
                val success = jsonRespuesta.optBoolean("success", false)
                val mensaje = jsonRespuesta.optString("message", "No se pudo crear la cuenta.")

                if (success) {
                    val usuario = jsonRespuesta.optJSONObject("usuario")
                    // If the "usuario" object is missing, the id becomes 0 and the name and email
                    // fall back to what the user entered.
                    val usuarioId = usuario?.optInt("id", 0) ?: 0
                    val nombreFinal = usuario?.optString("nombre", nombre) ?: nombre
                    val correoFinal = usuario?.optString("correo", correo) ?: correo

                    guardarSesion(usuarioId, nombreFinal, correoFinal)

                    runOnUiThread {
                        Toast.makeText(this, "Cuenta creada correctamente", Toast.LENGTH_SHORT).show()
                        // Inside runOnUiThread, this refers to the activity, which supplies the
                        // context for the toast and the intent.
                        val intent = Intent(this, PerfilSonideroActivity::class.java)
                        startActivity(intent)
                        finish()
                    }
                } else {
                    runOnUiThread {
                        Toast.makeText(this, mensaje, Toast.LENGTH_LONG).show()
                        btnRegistrar.isEnabled = true
                        btnRegistrar.text = "CREAR MI CUENTA  →"
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()

                runOnUiThread {
                    Toast.makeText(
                        this,
                        "No se pudo conectar con ZenroRex. Revisa tu conexión a Internet.",
                        Toast.LENGTH_LONG
                    ).show()

                    btnRegistrar.isEnabled = true
                    btnRegistrar.text = "CREAR MI CUENTA  →"
                }
            } finally {
                // The finally block releases the connection on success, on a rejected reply and on
                // an exception.
                conexion?.disconnect()
            }
        }.start()
    }

    private fun guardarSesion(usuarioId: Int, nombre: String, correo: String) {
        // The clear call drops any keys left by a previous user before the new session values are
        // written in the same edit.
        val prefs = getSharedPreferences("zenrorex_usuario", MODE_PRIVATE)
        prefs.edit()
            .clear()
            .putBoolean("sesion_iniciada", true)
            .putInt("usuario_id", usuarioId)
            .putString("nombre", nombre)
            .putString("correo", correo)
            .putString("proveedor", "email")
            .apply()
    }
}
