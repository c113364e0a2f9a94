/*
 * Registers this device's Firebase Cloud Messaging token with a remote endpoint, but only once a
 * stored session token is present. registrar asks FirebaseMessaging for the current token
 * asynchronously, while registrarTokenActualizado takes a token from its caller. Both skip blank
 * tokens and missing sessions, then pass the session and the token to enviarEnSegundoPlano. That
 * method posts the token as JSON on a new thread, sends the session as a bearer credential and
 * only logs the outcome, so callers get no result and nothing is retried.
 */
package com.zenrorex.app

import android.content.Context
import android.util.Log
import com.google.firebase.messaging.FirebaseMessaging
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object RegistroFCMZenrorex {

    private const val TAG = "ZENROREX_FCM"
    private const val URL_REGISTRO = "https://servidor.example/zenrorex/api/registrar_token_fcm.php"

    /**
     * The session check runs before the token request, so no Firebase call is made without a
     * session. The token arrives later through the listeners, so this method returns before any
     * network work starts.
     */
    fun registrar(contexto: Context) {
        val appContext = contexto.applicationContext
        val sesionSegura = TokenSeguroZenrorex.obtener(appContext)

        // A null or blank session ends the call, and registration stays pending until a later call
        // finds a session.
        if (sesionSegura.isNullOrBlank()) {
            Log.d(TAG, "Registro pendiente: no hay sesión HostGator válida en este dispositivo")
            return
        }

        // The task's listeners run when Firebase completes it. Only a successful, non-blank token
        // reaches the network step, and a failure is only logged.
        FirebaseMessaging.getInstance().token
            .addOnSuccessListener { tokenFcm ->
                if (tokenFcm.isBlank()) {
                    Log.w(TAG, "Firebase devolvió un token FCM vacío")
                    return@addOnSuccessListener
                }

                enviarEnSegundoPlano(sesionSegura, tokenFcm)
            }
            .addOnFailureListener { error ->
                Log.w(TAG, "No se pudo obtener el token FCM", error)
            }
    }

    /**
     * Runs the same checks as registrar but with a token supplied by the caller, so there is no
     * Firebase lookup. A blank token returns before the session is even read.
     */
    fun registrarTokenActualizado(contexto: Context, tokenFcm: String) {
        if (tokenFcm.isBlank()) return

        val appContext = contexto.applicationContext
        val sesionSegura = TokenSeguroZenrorex.obtener(appContext)

        if (sesionSegura.isNullOrBlank()) {
            Log.d(TAG, "Token FCM renovado; registro pendiente hasta iniciar sesión")
            return
        }

        enviarEnSegundoPlano(sesionSegura, tokenFcm)
    }

    /**
     * Each call starts its own thread with no queue or deduplication, so two quick calls send two
     * separate requests.
     */
    private fun enviarEnSegundoPlano(
        tokenSesion: String,
        tokenFcm: String
    ) {
        Thread {
            var conexion: HttpURLConnection? = null

            try {
                val url = URL(URL_REGISTRO)
                // Connecting and each read are each limited to 15 s. A timeout throws and ends in
                // the catch block below.
                conexion = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = 15000
                    readTimeout = 15000
                    doOutput = true
                    setRequestProperty("Authorization", "Bearer $tokenSesion")
                    setRequestProperty(
                        "Content-Type",
                        "application/json; charset=UTF-8"
                    )
                    setRequestProperty(
                        "Accept",
                        "application/json"
                    )
                }

                // The body is a single field, {"token_fcm": "<token>"}, and JSONObject escapes any
                // quotes in the token.
                val jsonEnviado = JSONObject()
                    .put("token_fcm", tokenFcm)
                    .toString()

                // Closing the output stream finishes the request body before responseCode is read.
                conexion.outputStream.use { flujo ->
                    flujo.write(
                        jsonEnviado.toByteArray(Charsets.UTF_8)
                    )
                }

                // responseCode blocks until the status line arrives. Connection failures throw
                // here and are caught below.
                val codigo = conexion.responseCode

                // HttpURLConnection throws from inputStream on error statuses, so those use
                // errorStream instead. errorStream can be null, which is why the read below uses
                // ?.let and orEmpty.
                val flujoRespuesta = if (codigo in 200..299) {
                    conexion.inputStream
                } else {
                    conexion.errorStream
                }

                val respuesta = flujoRespuesta
                    ?.let {
                        InputStreamReader(
                            it,
                            Charsets.UTF_8
                        ).buffered().use { lector ->
                            lector.readText()
                        }
                    }
                    .orEmpty()

                // Una respuesta que no es JSON válido cuenta como fallo
                val fueExitoso = codigo in 200..299 &&
                    runCatching {
                        // Success needs both a 2xx status and "success": true. For example, HTTP
                        // 200 with {"success":false} logs the warning with "HTTP 200".
                        JSONObject(respuesta).optBoolean(
                            "success",
                            false
                        )
                    }.getOrDefault(false)

                if (fueExitoso) {
                    Log.i(
                        TAG,
                        "Dispositivo FCM registrado correctamente en HostGator"
                    )
                } else {
                    Log.w(
                        TAG,
                        "No se pudo registrar el dispositivo FCM. HTTP $codigo"
                    )
                }
            } catch (error: Exception) {
                // Only the exception's class name is logged, not its message.
                Log.w(
                    TAG,
                    "Error de conexión al registrar dispositivo FCM " +
                        "(${error.javaClass.simpleName})"
                )
            } finally {
                // Runs on every path. conexion is still null if building the URL or opening the
                // connection threw.
                conexion?.disconnect()
            }
        }.start()
    }
}
