/*
 * Switches an action label between a send arrow and a microphone as the user types, while no audio
 * is ready or recording.
 */
package com.zenrorex.app

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class EstadoAccionTextWatcher(
    private val audioListo: Ref.BooleanRef,
    private val grabandoComentario: Ref.BooleanRef,
    private val accion: TextView
) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // While either flag is set, the label is left as it is.
        if (audioListo.element || grabandoComentario.element) return

        // Whitespace-only input counts as empty, so it shows the microphone.
        val hayTexto = !s?.toString()?.trim().isNullOrEmpty()
        accion.text = if (hayTexto) "➤" else "🎙"
    }

    override fun afterTextChanged(s: Editable?) {
    }
}
