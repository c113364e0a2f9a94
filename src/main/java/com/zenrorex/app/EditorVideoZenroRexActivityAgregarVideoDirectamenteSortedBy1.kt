package com.zenrorex.app

/**
 * Orders by posicionMs ascending; non-ElementoVideoZenroRex arguments throw.
 */
class EditorVideoZenroRexActivityAgregarVideoDirectamenteSortedBy1<T> : Comparator<T> {
    override fun compare(a: T?, b: T?): Int {
        return compareValues((a as ElementoVideoZenroRex).posicionMs, (b as ElementoVideoZenroRex).posicionMs)
    }
}
