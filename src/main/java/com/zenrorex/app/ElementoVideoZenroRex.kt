/*
 * Models items on a video timeline as a sealed hierarchy: clips and photos share a URI, a position
 * and a duration, and each adds one field with a default value.
 */
package com.zenrorex.app

import android.net.Uri

sealed class ElementoVideoZenroRex {
    abstract val uri: Uri
    abstract val posicionMs: Long
    abstract val duracionMs: Long

    data class Video(
        override val uri: Uri,
        override val posicionMs: Long,
        override val duracionMs: Long,
        val inicioFuenteMs: Long = 0L
    ) : ElementoVideoZenroRex()

    data class Foto(
        override val uri: Uri,
        override val posicionMs: Long,
        override val duracionMs: Long,
        val movimiento: MovimientoFoto = MovimientoFoto.ZOOM_SUAVE
    ) : ElementoVideoZenroRex()
}
