/*
 * Keeps a transition length in step with a seek bar: each progress change writes the new length
 * into the shared FxClip and rewrites the label that shows it in milliseconds.
 */
package com.zenrorex.app

import android.widget.SeekBar
import android.widget.TextView

class TransicionPopupFxListener internal constructor(
    private val temporal: EditorVideoZenroRexActivity.FxClip,
    private val duracionEtiqueta: TextView
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(s: SeekBar?, progreso: Int, f: Boolean) {
        // Progress maps to 200 ms and up; progress 300 gives 500 ms.
        temporal.transicionMs = 200 + progreso
        duracionEtiqueta.text = ("TRANSICIÓN: " + temporal.transicionMs + " ms")
    }

    override fun onStartTrackingTouch(s: SeekBar?) {}
    override fun onStopTrackingTouch(s: SeekBar?) {}
}
