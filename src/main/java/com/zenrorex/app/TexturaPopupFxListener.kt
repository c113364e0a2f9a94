/*
 * Listens for the popup TextureView's surface. Once the surface exists, it creates a muted
 * MediaPlayer on it, prepares it asynchronously and seeks to the clip's source start; when the
 * surface goes away, it releases the player. The player and the prepared flag are held in Ref
 * holders shared with the test loop, which drives the player only after popupPreparado is set.
 */
package com.zenrorex.app

import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.net.Uri
import android.view.Surface
import android.view.TextureView
import kotlin.jvm.internal.Ref

// Reproduce el clip sin sonido sobre la textura del popup.
class TexturaPopupFxListener internal constructor(
    private val reproductorPopup: Ref.ObjectRef<MediaPlayer?>,
    private val activity: EditorVideoZenroRexActivity,
    private val uri: Uri,
    private val popupPreparado: Ref.BooleanRef,
    private val clip: ElementoVideoZenroRex,
    private val popupIniciado: Ref.BooleanRef
) : TextureView.SurfaceTextureListener {
    override fun onSurfaceTextureAvailable(s: SurfaceTexture, w: Int, h: Int) {
        try {
            val mp =
                MediaPlayer()
            // Stored before preparing so that a surface destroyed early can still release the
            // player.
            reproductorPopup.element = mp
            val sup = Surface(s)
            mp.setDataSource(
                activity,
                uri
            )
            mp.setSurface(sup)
            sup.release()
            // Muted, so the popup only shows the picture.
            mp.setVolume(0f, 0f)
            mp.setOnPreparedListener(
                object : MediaPlayer.OnPreparedListener {
                    override fun onPrepared(p: MediaPlayer) {
                        popupPreparado.element = true
                        // seekTo takes an Int, so the source start is capped at Int.MAX_VALUE
                        // before conversion.
                        p.seekTo(
                            (clip as ElementoVideoZenroRex.Video)
                                .inicioFuenteMs
                                .coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
                        )
                        // Starts here only if the test already began; otherwise AvancePruebaPopupFx
                        // starts it once prepared.
                        if (popupIniciado.element) try {
                            p.start()
                        } catch (_: Exception) {
                        }
                    }
                })
            mp.setOnErrorListener(object : MediaPlayer.OnErrorListener {
                override fun onError(p: MediaPlayer?, w: Int, e: Int): Boolean {
                    popupPreparado.element = false
                    // Returning true marks the error as handled, so MediaPlayer does not go on to
                    // call a completion listener.
                    return true
                }
            })
            mp.prepareAsync()
        } catch (_: Exception) {
        }
    }

    override fun onSurfaceTextureSizeChanged(s: SurfaceTexture, w: Int, h: Int) {}
    override fun onSurfaceTextureDestroyed(s: SurfaceTexture): Boolean {
        try {
            if (reproductorPopup.element != null) reproductorPopup.element!!.release()
        } catch (_: Exception) {
        }
        // Clearing the holders makes the test loop skip the video work until a new surface
        // prepares a player.
        reproductorPopup.element = null
        popupPreparado.element = false
        return true
    }

    override fun onSurfaceTextureUpdated(s: SurfaceTexture) {}
}
