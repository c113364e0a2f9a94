package com.zenrorex.app

import android.media.MediaPlayer
import android.os.Handler
import android.view.View
import android.widget.Button
import kotlin.jvm.internal.Ref

/**
 * Forwards each captured Ref holder to alternarPruebaFragmento. The holders
 * are shared objects, so writes made there reach every other listener that holds the same Ref.
 */
class ProbarPopupFxListener(
    val probando: Ref.BooleanRef,
    val activity: EditorVideoZenroRexActivity,
    val clip: ElementoVideoZenroRex,
    val inicioPruebaReloj: Ref.LongRef,
    val inicioPruebaAudio: Ref.LongRef,
    val popupIniciado: Ref.BooleanRef,
    val esVideo: Boolean,
    val popupPreparado: Ref.BooleanRef,
    val reproductorPopup: Ref.ObjectRef<MediaPlayer?>,
    val botonProbar: Button,
    val reloj: Handler,
    val avance: AvancePruebaPopupFx
) : View.OnClickListener {
    override fun onClick(view: View) {
        EditorVideoZenroRexActivity.alternarPruebaFragmento(
            probando,
            activity,
            clip,
            inicioPruebaReloj,
            inicioPruebaAudio,
            popupIniciado,
            esVideo,
            popupPreparado,
            reproductorPopup,
            botonProbar,
            reloj,
            avance
        )
    }
}
