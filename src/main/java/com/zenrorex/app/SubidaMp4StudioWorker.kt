/*
 * Runs in the background to publish one local MP4 file to a remote HTTP endpoint and reports the
 * outcome through notifications and the worker's output data. doWork checks the input, promotes
 * the worker to the foreground, and hashes the file with SHA-256. It then asks the server whether
 * this token and hash were already published, and stops there with a success if so. Otherwise it
 * renders a JPEG thumbnail and streams a multipart body of form fields, video and thumbnail,
 * updating progress on the way. One progress notification id and one result notification id are
 * derived from the work id and shared by every step.
 */
package com.zenrorex.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ForegroundInfo
import androidx.work.WorkInfo
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest

class SubidaMp4StudioWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    /**
     * Keys of the worker's input Data; doWork reads each of them, and a missing integer or long
     * reads as 0, which the validation then rejects.
     */
    companion object {
        const val CLAVE_RUTA = "ruta"
        const val CLAVE_USUARIO = "usuario"
        const val CLAVE_DURACION = "duracion"
        const val CLAVE_TITULO = "titulo"
        const val CLAVE_DESCRIPCION = "descripcion"
        const val CLAVE_XTAGS = "xtags"

        /**
         * Optional caller-supplied token; doWork accepts it only when it is 8 to 100 letters,
         * digits, underscores or hyphens, otherwise it uses the work id.
         */
        const val CLAVE_TOKEN = "token_publicacion"

        /**
         * Notification channel id shared by the progress and result notifications.
         */
        private const val CANAL = "zenrorex_subidas_mp4"

        /** What a finished upload tells the user: published, already published, or refused. */
        fun textoResultado(info: WorkInfo): String = when {
            // Any state other than SUCCEEDED yields the failure text, with the worker's "error"
            // output when one was set; the early input-validation failures set none, so they show
            // the fallback hint.
            info.state != WorkInfo.State.SUCCEEDED ->
                "No se pudo publicar: " + (info.outputData.getString("error") ?: "revisa los datos del ClipX")
            info.outputData.getBoolean("ya_existia", false) -> "Este video ya estaba publicado en ClipX."
            else -> "✓ ClipX publicado."
        }
    }

    /**
     * Looked up on each access rather than cached; all notify calls in this worker go through it.
     */
    private val gestor: NotificationManager
        get() = applicationContext.getSystemService(
            Context.NOTIFICATION_SERVICE
        ) as NotificationManager

    /**
     * Builds both kinds of notification: a non-null progreso makes an ongoing one with a 0..100
     * bar, and null makes a dismissable one. A positive clipxId makes it tappable.
     */
    private fun notificacion(
        texto: String,
        progreso: Int? = null,
        clipxId: Int = 0
    ): Notification {

        // Called on every build; re-creating an existing channel with the same id does not add a
        // second one, so repeated calls are harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            gestor.createNotificationChannel(
                NotificationChannel(
                    CANAL,
                    "Subidas MP4 de ZenroRex",
                    NotificationManager.IMPORTANCE_LOW
                )
            )
        }

        val intentMain =
            Intent(applicationContext, ClipxActivity::class.java).apply {
                flags =
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_CLEAR_TOP

                // Tells the opened screen to reload; the id extra is added only for a real
                // published item and is widened to Long.
                putExtra("recargar_clipx", true)

                if (clipxId > 0) {
                    putExtra("clipx_id", clipxId.toLong())
                }
            }

        // Request code is 12000 plus the low 14 bits of the work id hash, so it ranges over
        // 12000..28383. FLAG_UPDATE_CURRENT replaces the extras of an earlier intent with the same
        // code, and FLAG_IMMUTABLE is required for PendingIntents on recent Android versions.
        val pendingIntent = PendingIntent.getActivity(
            applicationContext,
            (id.hashCode() and 0x3FFF) + 12000,
            intentMain,
            PendingIntent.FLAG_UPDATE_CURRENT or
                    PendingIntent.FLAG_IMMUTABLE
        )

        val builder =
            NotificationCompat.Builder(applicationContext, CANAL)
                .apply {
                    // The pending intent is built every time but attached only when there is an
                    // item to open, so progress and error notifications do nothing when tapped.
                    if (clipxId > 0) {
                        setContentIntent(pendingIntent)
                    }
                }
                .setAutoCancel(progreso == null)
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setContentTitle("ZenroRex Studio · ClipX")
                .setContentText(texto)
                .setOnlyAlertOnce(true)
                .setColor(Color.rgb(54, 143, 141))
                .setOngoing(progreso != null)

        // Determinate bar with a maximum of 100, so progreso is expected to be a percentage.
        if (progreso != null) {
            builder.setProgress(
                100,
                progreso,
                false
            )
        }

        return builder.build()
    }

    /**
     * Failure whose "error" output is what textoResultado shows to the user.
     */
    private fun resultadoError(
        mensaje: String
    ): Result {
        return Result.failure(
            Data.Builder()
                .putString("error", mensaje)
                .build()
        )
    }

    /**
     * Success output read by textoResultado; ya_existia true means the server already had this
     * video.
     */
    private fun resultadoExito(
        clipxId: Int,
        yaExistia: Boolean
    ): Result {
        return Result.success(
            Data.Builder()
                .putInt("clipx_id", clipxId)
                .putBoolean("ya_existia", yaExistia)
                .build()
        )
    }

    /**
     * Streams the file in 64 KiB chunks so large videos are never loaded whole, and returns the
     * digest as 64 lowercase hex characters.
     */
    private fun calcularSha256(
        video: File
    ): String {

        val digest =
            MessageDigest.getInstance("SHA-256")

        video.inputStream()
            .buffered()
            .use { entrada ->

                val buffer =
                    ByteArray(64 * 1024)

                while (true) {

                    // Checked before each read so a cancelled work request stops hashing quickly;
                    // doWork turns the exception into a failure result.
                    if (isStopped) {
                        throw InterruptedException(
                            "Subida detenida"
                        )
                    }

                    val leidos =
                        entrada.read(buffer)

                    if (leidos < 0) {
                        break
                    }

                    digest.update(
                        buffer,
                        0,
                        leidos
                    )
                }
            }

        // Masking with 0xFF keeps negative bytes positive, so byte -1 becomes 255 and formats as
        // "ff" rather than a sign-extended value.
        return digest.digest().joinToString("") {
            byte ->

            "%02x".format(
                byte.toInt() and 0xFF
            )
        }
    }

    // Returns null when the server has no earlier publication for this token and hash.
    private fun consultarPublicacion(
        token: String,
        sha256: String,
        usuario: Int,
        notifResultado: Int
    ): Result? {

        // Returns a success result when the server reports an existing publication and null when
        // it reports none. It throws on HTTP errors, an unsuccessful reply or a missing id, and
        // doWork's outer catch turns that into a failure.
        val connection =
            URL(
                "https://clipx.example/zenrorex/api/clipx/crear_clipx.php"
            ).openConnection() as HttpURLConnection

        try {

            connection.requestMethod =
                "POST"

            connection.doOutput =
                true

            connection.connectTimeout =
                30000

            connection.readTimeout =
                30000

            connection.setRequestProperty(
                "Content-Type",
                "application/x-www-form-urlencoded; charset=UTF-8"
            )

            // Form-encodes each key and value separately as UTF-8 so characters such as "&" or "="
            // cannot break the body; accion=consultar selects the lookup rather than a real
            // upload.
            val cuerpo =
                mapOf(
                    "accion" to "consultar",
                    "tipo_publicacion" to "zenrorex_studio",
                    "usuario_id" to usuario.toString(),
                    "token_publicacion" to token,
                    "sha256" to sha256
                ).entries.joinToString("&") {

                    URLEncoder.encode(
                        it.key,
                        "UTF-8"
                    ) +
                            "=" +
                            URLEncoder.encode(
                                it.value,
                                "UTF-8"
                            )
                }

            connection.outputStream.use {
                it.write(
                    cuerpo.toByteArray(
                        Charsets.UTF_8
                    )
                )
            }

            val codigo =
                connection.responseCode

            // Error bodies are read too so the JSON status can be checked; errorStream may be
            // null, which the orEmpty below turns into an empty body.
            val flujo =
                if (codigo in 200..299) {
                    connection.inputStream
                } else {
                    connection.errorStream
                }

            val respuestaTexto =
                flujo?.bufferedReader(
                    Charsets.UTF_8
                )?.use {
                    it.readText()
                }.orEmpty()

            // Strips a leading byte-order mark that would otherwise make parsing fail. Unlike the
            // upload reply, a non-JSON body here throws from this constructor.
            val respuesta =
                JSONObject(
                    respuestaTexto
                        .trim()
                        .removePrefix("\uFEFF")
                )

            // A failed lookup aborts the whole upload instead of risking a duplicate publication.
            if (
                codigo !in 200..299 ||
                !respuesta.optBoolean(
                    "success"
                )
            ) {
                throw IllegalStateException(
                    "No se pudo comprobar la publicación previa"
                )
            }

            // A missing "publicado" flag reads as false, so the upload proceeds.
            if (
                !respuesta.optBoolean(
                    "publicado"
                )
            ) {
                return null
            }

            val clipxId =
                respuesta.optInt(
                    "clipx_id",
                    0
                )

            // An existing publication must come with a positive id, because the notification and
            // result both rely on it.
            if (clipxId <= 0) {
                throw IllegalStateException(
                    "Publicación existente sin ID válido"
                )
            }

            // Reuses the result notification id, so this replaces any earlier final notice for
            // this work.
            gestor.notify(
                notifResultado,
                notificacion(
                    "Este video ya existe en ClipX · toca para verlo",
                    null,
                    clipxId
                )
            )

            return resultadoExito(
                clipxId,
                true
            )

        } finally {
            connection.disconnect()
        }
    }

    /**
     * Grabs a frame near the middle of the video, scales it so its longer side is at most 720 px,
     * and writes it as a JPEG to a temporary cache file that the caller must delete. Each native
     * resource is released in its own finally, innermost first.
     */
    private fun generarMiniatura(
        video: File,
        duracion: Long
    ): File {

        val retriever =
            MediaMetadataRetriever()

        try {

            retriever.setDataSource(
                video.absolutePath
            )

            // duracion is in milliseconds and getFrameAtTime takes microseconds: 90500 ms gives
            // 45250 ms, sent as 45250000 µs.
            val momento =
                ((duracion / 2L).coerceAtLeast(
                    0L
                )) * 1000L

            // Falls back to the first sync frame when the middle one cannot be decoded, and fails
            // only if neither exists.
            val frame =
                retriever.getFrameAtTime(
                    momento,
                    MediaMetadataRetriever.OPTION_CLOSEST_SYNC
                ) ?: retriever.getFrameAtTime(
                    0L,
                    MediaMetadataRetriever.OPTION_CLOSEST_SYNC
                ) ?: throw IllegalStateException(
                    "No se pudo obtener un fotograma para la miniatura"
                )

            try {

                val maximo =
                    720f

                val mayor =
                    maxOf(
                        frame.width,
                        frame.height
                    )

                // Never upscales: a 1920x1080 frame gets 720/1920 = 0.375 and becomes 720x405,
                // while a 640x360 frame gets min(1, 1.125) = 1 and is kept as is.
                val escala =
                    minOf(
                        1f,
                        maximo / mayor
                    )

                val miniatura =
                    if (escala < 1f) {

                        Bitmap.createScaledBitmap(
                            frame,
                            (
                                    frame.width *
                                            escala
                                    ).toInt()
                                .coerceAtLeast(1),
                            (
                                    frame.height *
                                            escala
                                    ).toInt()
                                .coerceAtLeast(1),
                            true
                        )

                    } else {
                        // When no scaling is needed, miniatura and frame are the same bitmap,
                        // which the recycle checks below rely on.
                        frame
                    }

                try {

                    val salida =
                        File.createTempFile(
                            "zenrorex_miniatura_",
                            ".jpg",
                            applicationContext.cacheDir
                        )

                    salida.outputStream()
                        .use { flujo ->

                            val comprimida =
                                miniatura.compress(
                                    Bitmap.CompressFormat.JPEG,
                                    85,
                                    flujo
                                )

                            if (!comprimida) {
                                throw IllegalStateException(
                                    "No se pudo comprimir la miniatura"
                                )
                            }
                        }

                    // An empty file or one over 3 MiB (3145728 bytes) is rejected before upload.
                    if (
                        salida.length() !in
                        1L..(3L * 1024L * 1024L)
                    ) {
                        throw IllegalStateException(
                            "Miniatura JPG inválida o mayor a 3 MB"
                        )
                    }

                    return salida

                } finally {
                    // Recycles the scaled copy only, so the shared bitmap is not recycled twice;
                    // the outer finally handles the frame.
                    if (miniatura != frame) {
                        miniatura.recycle()
                    }
                }

            } finally {
                // Runs after the JPEG has been written or has failed, so the frame is freed on
                // every path.
                frame.recycle()
            }

        } finally {
            retriever.release()
        }
    }

    /**
     * Appends one text part: delimiter line, disposition header, blank line, value and a trailing
     * CRLF, so the next part's delimiter starts on a fresh line.
     */
    private fun ByteArrayOutputStream.escribirCampo(
        boundary: String,
        nombre: String,
        valor: String
    ) {

        write(
            (
                        "--$boundary\r\n" +
                                "Content-Disposition: form-data; name=\"$nombre\"\r\n\r\n" +
                                valor +
                                "\r\n"
                    ).toByteArray(
                Charsets.UTF_8
            )
        )
    }

    /**
     * Work runs on the IO dispatcher because hashing, thumbnail decoding and HTTP all block.
     */
    override suspend fun doWork(): Result {
        return withContext(Dispatchers.IO) {

            // A missing path becomes an empty path, which fails the isFile check below.
            val video =
                File(
                    inputData.getString(
                        CLAVE_RUTA
                    ).orEmpty()
                )

            val usuario =
                inputData.getInt(
                    CLAVE_USUARIO,
                    0
                )

            val duracion =
                inputData.getLong(
                    CLAVE_DURACION,
                    0L
                )

            val titulo =
                inputData.getString(
                    CLAVE_TITULO
                ).orEmpty()

            val descripcion =
                inputData.getString(
                    CLAVE_DESCRIPCION
                ).orEmpty()

            val xtags =
                inputData.getString(
                    CLAVE_XTAGS
                ).orEmpty()

            // These early failures carry no error data and show no notification, since the worker
            // is not yet in the foreground.
            if (!video.isFile) {
                return@withContext Result.failure()
            }

            // Limits: file 1 byte to 200 MiB (209715200 bytes), a positive user id, duration 1 to
            // 900000 ms (15 minutes), and non-blank title and description; xtags may be empty.
            if (
                video.length() !in
                1L..(200L * 1024L * 1024L) ||
                usuario <= 0 ||
                duracion !in 1L..900000L ||
                titulo.isBlank() ||
                descripcion.isBlank()
            ) {
                return@withContext Result.failure()
            }

            // Low 14 bits of the work id hash, 0..16383. With +10000 and +30000 the progress ids
            // (10000..26383) and result ids (30000..46383) cannot collide; a hash of 0x12345 gives
            // 9029, hence 19029 and 39029.
            val idBase =
                id.hashCode() and 0x3FFF

            val notifProgreso =
                idBase + 10000

            val notifResultado =
                idBase + 30000

            // The foreground notification uses the progress id, so later notify calls with
            // notifProgreso update this same notification. The data-sync service type is passed
            // only from Android Q on, where the type argument is used.
            setForeground(
                ForegroundInfo(
                    notifProgreso,
                    notificacion(
                        "Preparando subida",
                        0
                    ),
                    if (
                        Build.VERSION.SDK_INT >=
                        Build.VERSION_CODES.Q
                    ) {
                        ServiceInfo
                            .FOREGROUND_SERVICE_TYPE_DATA_SYNC
                    } else {
                        0
                    }
                )
            )

            // Falling back to the work id without hyphens (32 hex characters) keeps the token
            // stable across retries of the same work request, so the server can match an earlier
            // attempt.
            val token =
                inputData.getString(
                    CLAVE_TOKEN
                )
                    ?.takeIf {
                        it.matches(
                            Regex(
                                "[a-zA-Z0-9_-]{8,100}"
                            )
                        )
                    }
                    ?: id.toString()
                        .replace(
                            "-",
                            ""
                        )

            // Hash failures, including a stop during hashing, end the work before any network
            // call.
            val sha256 =
                try {
                    calcularSha256(
                        video
                    )
                } catch (error: Exception) {

                    return@withContext resultadoError(
                        error.message
                            ?: "Error calculando SHA-256"
                    )
                }

            var connection:
                    HttpURLConnection? = null

            var miniatura: File? = null

            // Everything from here on is covered by one catch that posts a "not confirmed" result
            // notification. The video itself is kept; only the temporary thumbnail is deleted in
            // finally.
            try {

                // A non-null result means the video is already published, so the worker returns
                // without uploading anything.
                consultarPublicacion(
                    token,
                    sha256,
                    usuario,
                    notifResultado
                )?.let {
                    return@withContext it
                }

                // Assigned to the outer variable so finally deletes it even if a later step
                // throws.
                miniatura =
                    generarMiniatura(
                        video,
                        duracion
                    )

                // Built from the work id hex, which is not expected to appear inside the field
                // values or the binary parts.
                val boundary =
                    "ZenroRex_" +
                            id.toString()
                                .replace(
                                    "-",
                                    ""
                                )

                // Collects all text fields plus the video part header in memory; only the video
                // and thumbnail are streamed from disk.
                val encabezado =
                    ByteArrayOutputStream().apply {

                        escribirCampo(
                            boundary,
                            "usuario_id",
                            usuario.toString()
                        )

                        escribirCampo(
                            boundary,
                            "titulo",
                            titulo
                        )

                        escribirCampo(
                            boundary,
                            "descripcion",
                            descripcion
                        )

                        // Rounds milliseconds up to whole seconds: 90500 ms gives (90500 + 999) /
                        // 1000 = 91, and 90000 ms gives 90.
                        escribirCampo(
                            boundary,
                            "duracion_segundos",
                            (
                                    (
                                            duracion +
                                                    999L
                                            ) / 1000L
                                    ).toString()
                        )

                        escribirCampo(
                            boundary,
                            "xtags",
                            xtags
                        )

                        escribirCampo(
                            boundary,
                            "tipo_publicacion",
                            "zenrorex_studio"
                        )

                        escribirCampo(
                            boundary,
                            "token_publicacion",
                            token
                        )

                        escribirCampo(
                            boundary,
                            "sha256",
                            sha256
                        )

                        // Ends with the blank line that separates the headers from the raw MP4
                        // bytes, which are written next with no CRLF in between.
                        write(
                            (
                                        "--$boundary\r\n" +
                                                "Content-Disposition: form-data; name=\"video\"; " +
                                                "filename=\"sonidex_studio.mp4\"\r\n" +
                                                "Content-Type: video/mp4\r\n\r\n"
                                    ).toByteArray(
                                Charsets.UTF_8
                            )
                        )
                    }.toByteArray()

                // The leading CRLF terminates the video data before the thumbnail part's
                // delimiter.
                val separador =
                    (
                            "\r\n--$boundary\r\n" +
                                    "Content-Disposition: form-data; name=\"miniatura\"; " +
                                    "filename=\"miniatura.jpg\"\r\n" +
                                    "Content-Type: image/jpeg\r\n\r\n"
                            ).toByteArray(
                        Charsets.UTF_8
                    )

                // CRLF ending the thumbnail data, then the closing delimiter with its trailing
                // "--".
                val cierre =
                    "\r\n--$boundary--\r\n"
                        .toByteArray(
                            Charsets.UTF_8
                        )

                connection =
                    URL(
                        "https://clipx.example/zenrorex/api/clipx/crear_clipx.php"
                    ).openConnection() as HttpURLConnection

                connection.apply {

                    requestMethod =
                        "POST"

                    doOutput =
                        true

                    useCaches =
                        false

                    connectTimeout =
                        30000

                    // The read timeout is longer than the lookup's, since the server answers only
                    // after receiving and handling the whole file.
                    readTimeout =
                        120000

                    setRequestProperty(
                        "Content-Type",
                        "multipart/form-data; boundary=$boundary"
                    )

                    setRequestProperty(
                        "Accept",
                        "application/json"
                    )

                    // The declared length must equal exactly the bytes written below, as header +
                    // video + separator + thumbnail + closing. Fixed-length mode streams without
                    // buffering the body, so a 200 MiB video is not held in memory.
                    setFixedLengthStreamingMode(
                        encabezado.size +
                                video.length() +
                                separador.size +
                                miniatura.length() +
                                cierre.size
                    )
                }

                var enviados = 0L

                var ultimoProgreso = -1

                // Written in the same order as the lengths summed above; use closes the stream
                // when done.
                connection.outputStream.use {
                    salida ->

                    salida.write(
                        encabezado
                    )

                    video.inputStream()
                        .buffered()
                        .use { entrada ->

                            val buffer =
                                ByteArray(
                                    64 * 1024
                                )

                            while (true) {

                                // Same cancellation check as in hashing; the exception lands in
                                // the outer catch and yields a failure.
                                if (isStopped) {
                                    throw InterruptedException(
                                        "Subida detenida"
                                    )
                                }

                                val leidos =
                                    entrada.read(
                                        buffer
                                    )

                                if (leidos < 0) {
                                    break
                                }

                                salida.write(
                                    buffer,
                                    0,
                                    leidos
                                )

                                enviados +=
                                        leidos.toLong()

                                // Scaled to 99 so 100 is reached only after the server confirms.
                                // For a 10000000-byte file, 1048576 bytes sent gives 10. With
                                // ultimoProgreso starting at -1, reports come at about 4, 9, 14
                                // and so on up to 99. At the 200 MiB limit the product stays far
                                // below Long overflow.
                                val progreso =
                                    (
                                            enviados *
                                                    99L /
                                                    video.length()
                                            ).toInt()

                                // Report progress only in steps of at least 5 %.
                                if (
                                    progreso != ultimoProgreso &&
                                    (
                                            progreso == 100 ||
                                                    progreso >=
                                                    ultimoProgreso +
                                                    5
                                            )
                                ) {

                                    ultimoProgreso =
                                        progreso

                                    // Feeds observers of the work's progress and the foreground
                                    // notification with the same value.
                                    setProgress(
                                        Data.Builder()
                                            .putInt(
                                                "progreso",
                                                progreso
                                            )
                                            .build()
                                    )

                                    gestor.notify(
                                        notifProgreso,
                                        notificacion(
                                            "Enviando MP4: $progreso%",
                                            progreso
                                        )
                                    )
                                }
                            }
                        }

                    salida.write(
                        separador
                    )

                    miniatura.inputStream()
                        .buffered()
                        .use {
                            it.copyTo(
                                salida,
                                64 * 1024
                            )
                        }

                    salida.write(
                        cierre
                    )

                    salida.flush()
                }

                // Swaps the bar for a plain text notification while the reply is awaited; with no
                // progress value it is no longer ongoing.
                gestor.notify(
                    notifProgreso,
                    notificacion(
                        "MP4 enviado · esperando confirmación de ClipX…"
                    )
                )

                // Reading the response code completes the request and waits for the server's
                // reply, up to the read timeout.
                val codigo =
                    connection.responseCode

                val flujo =
                    if (codigo in 200..299) {
                        connection.inputStream
                    } else {
                        connection.errorStream
                    }

                val respuestaTexto =
                    flujo?.bufferedReader(
                        Charsets.UTF_8
                    )?.use {
                        it.readText()
                    }.orEmpty()

                // Unlike the lookup, an unparsable reply becomes null here, so it is reported as a
                // plain failure with the HTTP code instead of throwing.
                val respuesta =
                    try {

                        JSONObject(
                            respuestaTexto
                                .trim()
                                .removePrefix(
                                    "\uFEFF"
                                )
                        )

                    } catch (e: Exception) {
                        null
                    }

                // An HTTP error, a non-JSON body or success=false are all treated as a refused
                // publication.
                if (
                    codigo !in 200..299 ||
                    respuesta == null ||
                    !respuesta.optBoolean(
                        "success"
                    )
                ) {

                    gestor.notify(
                        notifResultado,
                        notificacion(
                            "No se pudo publicar · revisa tu conexión y el servidor"
                        )
                    )

                    // Uses the server's message when the body parsed as JSON, and "HTTP <code>"
                    // when it did not.
                    return@withContext resultadoError(
                        respuesta
                            ?.optString(
                                "message"
                            )
                            ?: "HTTP $codigo"
                    )
                }

                val clipxId =
                    respuesta.optInt(
                        "clipx_id",
                        0
                    )

                // A reported success without a positive id is treated as an error and lands in the
                // catch below.
                if (clipxId <= 0) {
                    throw IllegalStateException(
                        "El servidor no devolvió clipx_id"
                    )
                }

                // Progress reaches 100 only here, after the server's confirmation.
                setProgress(
                    Data.Builder()
                        .putInt(
                            "progreso",
                            100
                        )
                        .build()
                )

                // The server may also report at upload time that it already had this video; this
                // changes only the wording of the notification and result.
                val yaExistia =
                    respuesta.optBoolean(
                        "ya_existia",
                        false
                    )

                gestor.notify(
                    notifResultado,
                    notificacion(
                        if (yaExistia) {
                            "Este video ya existe en ClipX · toca para verlo"
                        } else {
                            "Video publicado correctamente · toca para abrir ClipX"
                        },
                        clipxId = clipxId
                    )
                )

                return@withContext resultadoExito(
                    clipxId,
                    yaExistia
                )

            } catch (error: Exception) {

                // Reached on any exception, including a stop request, a timeout, a lookup or
                // thumbnail failure, or the missing id above.
                gestor.notify(
                    notifResultado,
                    notificacion(
                        "Subida no confirmada · MP4 conservado"
                    )
                )

                return@withContext resultadoError(
                    error.message
                        ?: "Error de subida"
                )

            } finally {

                // Both are null-safe because a failure can happen before the connection or
                // thumbnail exists.
                connection?.disconnect()

                // Only the temporary thumbnail is removed; the source MP4 is left untouched on
                // every path.
                miniatura?.delete()
            }
        }
    }
}
