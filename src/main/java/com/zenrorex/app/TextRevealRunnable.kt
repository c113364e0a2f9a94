package com.zenrorex.app

import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class TextRevealRunnable(
    private val tv: TextView,
    private val i: Ref.IntRef,
    private val textoCompleto: String,
    private val activity: ClipxEditorActivity
) : Runnable {
    override fun run() {
        // Stops once the view is detached. Otherwise it reveals one more char every 55 ms until
        // the whole text shows.
        if (tv.isAttachedToWindow) {
            i.element++
            tv.text = textoCompleto.take(i.element)
            if (i.element < textoCompleto.length) {
                activity.handler.postDelayed(this, 55L)
            }
        }
    }
}
