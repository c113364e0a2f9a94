/*
 * Screen that completes password recovery for the email passed in the "correo" extra. It checks a
 * 6-digit code and a new password typed twice, then posts all three as JSON to the reset endpoint
 * on a background thread while the button is disabled. Every outcome returns to the main thread
 * through runOnUiThread. Each failure path calls restaurarBoton so the user can try again, and
 * success opens LoginActivity and closes this screen.
 */
package com.zenrorex.app

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.EditText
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

class RestablecerPasswordActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "ZENROREX_PASSWORD"

        private const val URL_RESTABLECER =
            "https://servidor.example/zenrorex/api/restablecer_password.php"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_restablecer_password)

        val btnRegresarRestablecer = findViewById<TextView>(R.id.btnRegresarRestablecer)
        val txtCodigoRecuperacion = findViewById<EditText>(R.id.txtCodigoRecuperacion)
        val txtNuevaPassword = findViewById<EditText>(R.id.txtNuevaPassword)
        val txtConfirmarNuevaPassword = findViewById<EditText>(R.id.txtConfirmarNuevaPassword)
        val btnCambiarPassword = findViewById<AppCompatButton>(R.id.btnCambiarPassword)

        // A missing or whitespace-only extra becomes "", which closes the screen below before any
        // listener is attached.
        val correoRecuperacion = intent.getStringExtra("correo")
            ?.trim()
            .orEmpty()

        if (correoRecuperacion.isEmpty()) {
            Toast.makeText(
                this,
                "No se encontró el correo de recuperación",
                Toast.LENGTH_LONG
            ).show()

            // The return is needed because finish() only schedules closing, and the rest of
            // onCreate would otherwise still run.
            finish()
            return
        }

        btnRegresarRestablecer.setOnClickListener {
            finish()
        }

        // Checks run in order, and the first failure marks its field, focuses it and stops. For
        // example, "12a456" passes the empty and length checks but fails the digit check.
        btnCambiarPassword.setOnClickListener {

            // Only the code is trimmed. Spaces in the passwords are kept, count toward the
            // 6-character minimum and must match exactly.
            val codigo = txtCodigoRecuperacion.text
                .toString()
                .trim()

            val nuevaPassword = txtNuevaPassword.text.toString()
            val confirmarPassword = txtConfirmarNuevaPassword.text.toString()

            if (codigo.isEmpty()) {
                txtCodigoRecuperacion.error = "Escribe el código"
                txtCodigoRecuperacion.requestFocus()
                return@setOnClickListener
            }

            if (codigo.length != 6) {
                txtCodigoRecuperacion.error = "El código debe tener 6 números"
                txtCodigoRecuperacion.requestFocus()
                return@setOnClickListener
            }

            // Char.isDigit accepts any Unicode decimal digit, not just ASCII 0 to 9.
            if (!codigo.all { it.isDigit() }) {
                txtCodigoRecuperacion.error = "El código debe contener solo números"
                txtCodigoRecuperacion.requestFocus()
                return@setOnClickListener
            }

            if (nuevaPassword.isEmpty()) {
                txtNuevaPassword.error = "Escribe tu nueva contraseña"
                txtNuevaPassword.requestFocus()
                return@setOnClickListener
            }

            if (nuevaPassword.length < 6) {
                txtNuevaPassword.error = "Usa al menos 6 caracteres"
                txtNuevaPassword.requestFocus()
                return@setOnClickListener
            }

            if (confirmarPassword.isEmpty()) {
                txtConfirmarNuevaPassword.error = "Confirma tu nueva contraseña"
                txtConfirmarNuevaPassword.requestFocus()
                return@setOnClickListener
            }

            if (nuevaPassword != confirmarPassword) {
                txtConfirmarNuevaPassword.error = "Las contraseñas no coinciden"
                txtConfirmarNuevaPassword.requestFocus()
                return@setOnClickListener
            }

            cambiarPassword(
                correo = correoRecuperacion,
                codigo = codigo,
                nuevaPassword = nuevaPassword,
                boton = btnCambiarPassword
            )
        }
    }

    /**
     * The button is both the progress indicator and the guard against repeated submissions.
     */
    private fun cambiarPassword(
        correo: String,
        codigo: String,
        nuevaPassword: String,
        boton: AppCompatButton
    ) {
        // The button is disabled before the thread starts so repeated taps send nothing. Only
        // failure paths enable it again, because success closes the screen.
        boton.isEnabled = false
        boton.text = "CAMBIANDO..."

        Thread {

            var conexion: HttpURLConnection? = null

            try {

                val url = URL(URL_RESTABLECER)

                conexion = url.openConnection() as HttpURLConnection
                conexion.requestMethod = "POST"
                conexion.connectTimeout = 15000
                conexion.readTimeout = 15000
                conexion.doOutput = true
                conexion.doInput = true
                conexion.setRequestProperty(
                    "Content-Type",
                    "application/json; charset=UTF-8"
                )
                conexion.setRequestProperty(
                    "Accept",
                    "application/json"
                )

                // The request body holds three fields: correo, codigo and password.
                val datos = JSONObject()
                datos.put("correo", correo)
                datos.put("codigo", codigo)
                datos.put("password", nuevaPassword)

                // Closing the writer also closes the connection's output stream, which completes
                // the request before responseCode is read.
                OutputStreamWriter(
                    conexion.outputStream,
                    Charsets.UTF_8
                ).use { escritor ->
                    escritor.write(datos.toString())
                    escritor.flush()
                }

                // responseCode blocks until the server answers, and network errors thrown here go
                // to the catch block.
                val codigoHttp = conexion.responseCode

                val flujo = if (codigoHttp in 200..299) {
                    conexion.inputStream
                } else {
                    conexion.errorStream
                }

                // errorStream can be null for an error status with no body. return@Thread ends
                // only this lambda, and the finally block still disconnects.
                if (flujo == null) {
                    runOnUiThread {
                        restaurarBoton(boton)

                        Toast.makeText(
                            this,
                            "El servidor no respondió",
                            Toast.LENGTH_LONG
                        ).show()
                    }

                    return@Thread
                }

                // Reads the whole body into memory before parsing.
                val respuesta = BufferedReader(
                    InputStreamReader(
                        flujo,
                        Charsets.UTF_8
                    )
                ).use {
                    it.readText()
                }

                Log.d(
                    TAG,
                    "HTTP: $codigoHttp | RESPUESTA: [$respuesta]"
                )

                // A blank body gets its own message because new JSONObject("") would throw and
                // show the generic error instead.
                if (respuesta.isBlank()) {
                    runOnUiThread {
                        restaurarBoton(boton)

                        Toast.makeText(
                            this,
                            "El servidor respondió vacío",
                            Toast.LENGTH_LONG
                        ).show()
                    }

                    return@Thread
                }

                // A body that is not JSON, such as an HTML error page, throws JSONException here
                // and ends in the generic failure toast.
                val json = JSONObject(respuesta)

                // The HTTP status is not checked here, so the result comes only from the "success"
                // field.
                val exito = json.optBoolean(
                    "success",
                    false
                )

                // The server's message is shown to the user on failure, and the default text is
                // used when the key is absent.
                val mensaje = json.optString(
                    "message",
                    "No se pudo cambiar la contraseña"
                )

                if (!exito) {
                    runOnUiThread {
                        restaurarBoton(boton)

                        Toast.makeText(
                            this,
                            mensaje,
                            Toast.LENGTH_LONG
                        ).show()
                    }

                    return@Thread
                }

                runOnUiThread {
                    Toast.makeText(
                        this,
                        "Contraseña actualizada. Ya puedes iniciar sesión.",
                        Toast.LENGTH_LONG
                    ).show()

                    val intent = Intent(
                        this,
                        LoginActivity::class.java
                    )

                    // CLEAR_TOP finishes any activities above an existing LoginActivity in the
                    // task. SINGLE_TOP makes that instance receive the intent instead of being
                    // recreated.
                    intent.flags =
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                                Intent.FLAG_ACTIVITY_SINGLE_TOP

                    startActivity(intent)

                    finish()
                }

            } catch (e: Exception) {

                // Catches network failures, JSON parsing errors and anything else thrown after the
                // button was disabled.
                Log.e(
                    TAG,
                    "Error cambiando contraseña",
                    e
                )

                runOnUiThread {
                    restaurarBoton(boton)

                    Toast.makeText(
                        this,
                        "No se pudo cambiar la contraseña. Inténtalo nuevamente.",
                        Toast.LENGTH_LONG
                    ).show()
                }

            } finally {
                // Runs on every path, including the early return@Thread exits.
                conexion?.disconnect()
            }

        }.start()
    }

    /**
     * Changes views, so it must run on the main thread, and every caller here calls it inside
     * runOnUiThread.
     */
    private fun restaurarBoton(
        boton: AppCompatButton
    ) {
        boton.isEnabled = true
        boton.text =
            "CAMBIAR CONTRASEÑA   →"
    }
}
