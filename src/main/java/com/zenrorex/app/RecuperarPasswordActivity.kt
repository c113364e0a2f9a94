/*
 * Asks a server to send a password-recovery code to an email address. The click handler validates
 * the typed address, then solicitarCodigo disables the button, posts JSON from a background
 * thread, reads either the normal or the error body, and reports back on the UI thread. Every
 * outcome, including exceptions, calls restaurarBoton before showing a toast. Only a reply whose
 * success is true opens RestablecerPasswordActivity, passing the address as the "correo" extra.
 */
package com.zenrorex.app

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.util.Patterns
import android.widget.TextView
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

class RecuperarPasswordActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "ZENROREX_RECUPERAR"

        /**
         * Receives a body of the form {"correo": ...} and is read back as JSON with a success flag
         * and a message.
         */
        private const val URL_RECUPERAR =
            "https://recuperacion.example/zenrorex/api/solicitar_recuperacion.php"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recuperar_password)

        val btnRegresar = findViewById<TextView>(R.id.btnRegresarRecuperar)
        val txtCorreo = findViewById<EditText>(R.id.txtCorreoRecuperar)
        val btnEnviarCodigo = findViewById<AppCompatButton>(R.id.btnEnviarCodigo)

        btnRegresar.setOnClickListener {
            finish()
        }

        btnEnviarCodigo.setOnClickListener {
            val correo = txtCorreo.text.toString().trim()

            // Emptiness is checked before format, so a blank field gets its own message instead of
            // the invalid-address one.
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

            solicitarCodigo(correo, btnEnviarCodigo)
        }
    }

    private fun solicitarCodigo(
        correo: String,
        btnEnviarCodigo: AppCompatButton
    ) {
        // Disabling before the thread starts keeps repeated taps from sending duplicate requests
        // while one is in flight. Every path that ends the request re-enables the button through
        // restaurarBoton.
        btnEnviarCodigo.isEnabled = false
        btnEnviarCodigo.text = "ENVIANDO..."

        // Android forbids network I/O on the main thread. For that reason the request runs here,
        // and all view and toast work is sent back through runOnUiThread.
        Thread {
            var connection: HttpURLConnection? = null

            try {
                val url = URL(URL_RECUPERAR)
                connection = url.openConnection() as HttpURLConnection

                connection.requestMethod = "POST"
                // Connect and read each get 15 seconds. A timeout throws, and the catch block
                // below handles it like any other failure.
                connection.connectTimeout = 15000
                connection.readTimeout = 15000
                connection.doOutput = true
                connection.doInput = true

                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                connection.setRequestProperty("Accept", "application/json")

                val jsonEnvio = JSONObject().apply {
                    put("correo", correo)
                }

                // The body must be fully written before responseCode is read, because reading the
                // code completes the request.
                OutputStreamWriter(
                    connection.outputStream,
                    Charsets.UTF_8
                ).use { writer ->
                    writer.write(jsonEnvio.toString())
                    writer.flush()
                }

                val codigoHttp = connection.responseCode

                // Non-2xx replies are read from errorStream so the server's JSON message can still
                // be shown. errorStream can be null when the reply carries no body, which the next
                // check handles.
                val stream = if (codigoHttp in 200..299) {
                    connection.inputStream
                } else {
                    connection.errorStream
                }

                if (stream == null) {
                    runOnUiThread {
                        restaurarBoton(btnEnviarCodigo)
                        Toast.makeText(
                            this,
                            "El servidor no respondió",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                    return@Thread
                }

                val respuesta = BufferedReader(
                    InputStreamReader(stream, Charsets.UTF_8)
                ).use { reader ->
                    reader.readText()
                }

                Log.d(TAG, "HTTP: $codigoHttp | RESPUESTA: [$respuesta]")

                // Checked before parsing, because JSONObject on a blank string throws and would
                // end in the generic error toast instead.
                if (respuesta.isBlank()) {
                    runOnUiThread {
                        restaurarBoton(btnEnviarCodigo)
                        Toast.makeText(
                            this,
                            "El servidor respondió vacío",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                    return@Thread
                }

                val json = JSONObject(respuesta)

                // A missing or non-boolean success counts as failure. A missing message falls back
                // to the default text.
                val success = json.optBoolean("success", false)
                val message = json.optString(
                    "message",
                    "No se pudo procesar la solicitud"
                )

                if (!success) {
                    runOnUiThread {
                        restaurarBoton(btnEnviarCodigo)
                        Toast.makeText(
                            this,
                            message,
                            Toast.LENGTH_LONG
                        ).show()
                    }
                    return@Thread
                }

                runOnUiThread {
                    // Back from the next screen finds the button ready for a new request.
                    restaurarBoton(btnEnviarCodigo)
                    Toast.makeText(
                        this,
                        message,
                        Toast.LENGTH_LONG
                    ).show()

                    abrirRestablecerPassword(correo)
                }

            } catch (e: Exception) {
                // Reached on connection errors, timeouts, read failures and replies that are not
                // valid JSON.
                Log.e(TAG, "Error solicitando recuperación", e)

                runOnUiThread {
                    restaurarBoton(btnEnviarCodigo)
                    Toast.makeText(
                        this,
                        "No se pudo solicitar el código. Inténtalo nuevamente.",
                        Toast.LENGTH_LONG
                    ).show()
                }
            } finally {
                // Runs after the early returns as well, so the connection is released on every
                // path.
                connection?.disconnect()
            }
        }.start()
    }

    private fun abrirRestablecerPassword(correo: String) {
        val intent = Intent(
            this,
            RestablecerPasswordActivity::class.java
        )

        intent.putExtra("correo", correo)

        startActivity(intent)
    }

    /**
     * Undoes the two changes solicitarCodigo makes at its start.
     */
    private fun restaurarBoton(boton: AppCompatButton) {
        boton.isEnabled = true
        boton.text = "ENVIAR CÓDIGO   →"
    }
}
