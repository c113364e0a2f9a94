package com.zenrorex.app

/**
 * Orders timeline elements by posicionMs ascending.
 */
class OrdenPorPosicion : Comparator<ElementoVideoZenroRex> {
    override fun compare(a: ElementoVideoZenroRex, b: ElementoVideoZenroRex): Int {
        return compareValues(a.posicionMs, b.posicionMs)
    }
}
