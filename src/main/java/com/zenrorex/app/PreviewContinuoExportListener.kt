/*
 * Handles the end of a continuous-preview export. On success it loads the output file into the
 * activity's player in repeat mode, keeping the edited position and play state. On failure it
 * clears the ready flag. Results whose generation no longer matches the activity's current one are
 * thrown away and their file is deleted.
 */
package com.zenrorex.app

import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.transformer.Composition
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import java.io.File

@UnstableApi
internal class PreviewContinuoExportListener(
    private val miGeneracion: Int,
    private val activity: ClipxEditorActivity,
    private val salida: File,
    private val anterior: File?
) : Transformer.Listener {

    override fun onCompleted(composition: Composition, exportResult: ExportResult) {
        // A newer export has started since this one, so this output is stale.
        if (miGeneracion != activity.generacionPreviewContinuo) {
            salida.delete()
            return
        }
        val player = activity.exoPlayer ?: run {
            salida.delete()
            return
        }
        // These are read before stop() so playback resumes where the user was.
        val estabaReproduciendo = player.isPlaying
        val posicion = activity.posicionEditadaActual()

        activity.previewContinuoFile = salida
        activity.previewContinuoListo = true
        activity.ultimaUnionAnimada = -1
        player.stop(); player.clearMediaItems()
        player.setMediaItem(MediaItem.fromUri(Uri.fromFile(salida)))
        player.repeatMode = Player.REPEAT_MODE_ALL
        player.prepare()
        player.seekTo(posicion.coerceIn(0L, (activity.duracionEditada() - 1L).coerceAtLeast(0L)))
        player.playWhenReady = estabaReproduciendo
        // The old file is deleted only after the player has switched, and never if it is the new
        // file itself.
        anterior?.takeIf { it != salida }?.delete()
    }

    override fun onError(composition: Composition, exportResult: ExportResult, exportException: ExportException) {
        if (miGeneracion == activity.generacionPreviewContinuo) {
            activity.previewContinuoListo = false
            salida.delete()
        }
    }
}
