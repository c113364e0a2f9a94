/*
 * Collects a country, an optional state, a city and a visibility flag, then posts them as JSON to
 * a preferences endpoint on a background thread. The user id and user type are read from the
 * "zenrorex_usuario" shared preferences, and saving does not start if either is missing. When the
 * reply has "success" true, the same values are written back into those preferences and the
 * profile screen opens. Any other outcome shows a message and re-enables the continue button so
 * the user can retry.
 */
package com.zenrorex.app

import android.content.Intent
import android.os.Bundle
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class UbicacionUsuarioActivity : AppCompatActivity() {

    companion object {
        private const val URL_PREFERENCIAS =
            "https://servidor.example/zenrorex/api/actualizar_preferencias_usuario.php"
    }

    private lateinit var edtPaisUsuario: EditText
    private lateinit var edtEstadoUsuario: EditText
    private lateinit var edtCiudadUsuario: EditText
    private lateinit var checkMostrarUbicacion: CheckBox
    private lateinit var btnContinuarUbicacion: AppCompatButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ubicacion_usuario)

        edtPaisUsuario = findViewById(R.id.edtPaisUsuario)
        edtEstadoUsuario = findViewById(R.id.edtEstadoUsuario)
        edtCiudadUsuario = findViewById(R.id.edtCiudadUsuario)
        checkMostrarUbicacion = findViewById(R.id.checkMostrarUbicacion)
        btnContinuarUbicacion = findViewById(R.id.btnContinuarUbicacion)

        btnContinuarUbicacion.setOnClickListener {
            validarYGuardar()
        }
    }

    /**
     * Only country and city are required, and state may be empty and is sent as "". Because of
     * trim, input made only of spaces counts as empty. Country is checked first, so only one field
     * error appears per tap.
     */
    private fun validarYGuardar() {
        val pais = edtPaisUsuario.text.toString().trim()
        val estado = edtEstadoUsuario.text.toString().trim()
        val ciudad = edtCiudadUsuario.text.toString().trim()

        if (pais.isEmpty()) {
            edtPaisUsuario.error = "Escribe tu país"
            edtPaisUsuario.requestFocus()
            return
        }

        if (ciudad.isEmpty()) {
            edtCiudadUsuario.error = "Escribe tu ciudad"
            edtCiudadUsuario.requestFocus()
            return
        }

        guardarPreferencias(
            pais = pais,
            estado = estado,
            ciudad = ciudad,
            mostrarUbicacion = checkMostrarUbicacion.isChecked
        )
    }

    private fun guardarPreferencias(
        pais: String,
        estado: String,
        ciudad: String,
        mostrarUbicacion: Boolean
    ) {
        val prefs = getSharedPreferences("zenrorex_usuario", MODE_PRIVATE)
        // A missing id reads as 0, which the check below treats like any non-positive id.
        val usuarioId = prefs.getInt("usuario_id", 0)
        val tipoUsuario = prefs.getString("tipo_usuario", "") ?: ""

        if (usuarioId <= 0) {
            Toast.makeText(
                this,
                "No se encontró la sesión del usuario.",
                Toast.LENGTH_LONG
            ).show()
            return
        }

        // Unlike the missing-id case, this one closes the activity instead of leaving the form
        // open.
        if (tipoUsuario.isEmpty()) {
            Toast.makeText(
                this,
                "Primero selecciona cómo quieres usar ZenroRex.",
                Toast.LENGTH_LONG
            ).show()
            finish()
            return
        }

        // The button is disabled before the thread starts. Every path through the thread later
        // either calls restaurarBoton or leaves through abrirPerfil, so the button cannot stay
        // disabled.
        btnContinuarUbicacion.isEnabled = false
        btnContinuarUbicacion.text = "GUARDANDO..."

        // Network I/O runs off the main thread. Each UI change is posted back with runOnUiThread,
        // because views may only be touched on the UI thread.
        Thread {
            var conexion: HttpURLConnection? = null

            try {
                val url = URL(URL_PREFERENCIAS)
                conexion = url.openConnection() as HttpURLConnection
                conexion.requestMethod = "POST"
                conexion.connectTimeout = 15000
                conexion.readTimeout = 15000
                conexion.doOutput = true
                conexion.doInput = true
                conexion.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                conexion.setRequestProperty("Accept", "application/json")

                val json = JSONObject().apply {
                    put("usuario_id", usuarioId)
                    put("tipo_usuario", tipoUsuario)
                    put("pais", pais)
                    put("estado", estado)
                    put("ciudad", ciudad)
                    // The flag is sent as the number 1 or 0, not as a JSON boolean.
                    put("mostrar_ubicacion", if (mostrarUbicacion) 1 else 0)
                }

                conexion.outputStream.use { salida ->
                    salida.write(json.toString().toByteArray(Charsets.UTF_8))
                    salida.flush()
                }

                // Reading responseCode sends the request and waits for the status. A 2xx status
                // reads the body from inputStream, and any other status reads errorStream.
                // errorStream can be null, which is why the safe call and orEmpty follow.
                val codigoHttp = conexion.responseCode

                val flujo = if (codigoHttp in 200..299) {
                    conexion.inputStream
                } else {
                    conexion.errorStream
                }

                val respuesta = flujo?.bufferedReader(Charsets.UTF_8)?.use { lector ->
                    lector.readText()
                }.orEmpty()

                // An empty or non-JSON body makes JSONObject throw. That lands in the catch and
                // shows the connection message even though the server did reply. A missing
                // "success" counts as failure, and a missing "message" uses the default text.
                val jsonRespuesta = JSONObject(respuesta)
                val exito = jsonRespuesta.optBoolean("success", false)
                val mensaje = jsonRespuesta.optString("message", "No se pudo guardar tu ubicación.")

                if (exito) {
                    // apply() writes in the background. ubicacion_completada records that this
                    // step finished.
                    prefs.edit()
                        .putString("pais", pais)
                        .putString("estado", estado)
                        .putString("ciudad", ciudad)
                        .putBoolean("mostrar_ubicacion", mostrarUbicacion)
                        .putBoolean("ubicacion_completada", true)
                        .apply()

                    runOnUiThread {
                        abrirPerfil()
                    }
                } else {
                    runOnUiThread {
                        Toast.makeText(this, mensaje, Toast.LENGTH_LONG).show()
                        restaurarBoton()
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

                    restaurarBoton()
                }
            } finally {
                // This runs after success, failure and exceptions alike, so the connection is
                // released on every outcome.
                conexion?.disconnect()
            }
        }.start()
    }

    private fun restaurarBoton() {
        btnContinuarUbicacion.isEnabled = true
        btnContinuarUbicacion.text = "CONTINUAR  →"
    }

    /**
     * Calling finish() after starting the profile removes this form from the back stack, so Back
     * does not return to it.
     */
    private fun abrirPerfil() {
        val intent = Intent(this, PerfilSonideroActivity::class.java)
        startActivity(intent)
        finish()
    }
}
