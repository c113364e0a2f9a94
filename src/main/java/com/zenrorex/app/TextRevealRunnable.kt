/*
 * Reveals a text one more character per run and re-posts itself every 55 ms on the activity's
 * handler until the whole text shows.
 */
package com.zenrorex.app

import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class TextRevealRunnable(
    private val tv: TextView,
    private val revelados: Ref.IntRef,
    private val textoCompleto: String,
    private val activity: ClipxEditorActivity
) : Runnable {
    override fun run() {
        // Once the view is detached, the chain ends without re-posting.
        if (tv.isAttachedToWindow) {
            revelados.element++
            tv.text = textoCompleto.take(revelados.element)
            if (revelados.element < textoCompleto.length) {
                activity.handler.postDelayed(this, 55L)
            }
        }
    }
}
