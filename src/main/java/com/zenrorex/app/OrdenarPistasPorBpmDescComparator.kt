/*
 * Sorts tracks by descending BPM; a null BPM counts as Int.MIN_VALUE, so those tracks go last.
 */
package com.zenrorex.app

import com.zenrorex.app.EstudioSonideroActivity.Pista
import java.util.Comparator

import kotlin.comparisons.compareValues

class OrdenarPistasPorBpmDescComparator : Comparator<Pista> {
    override fun compare(a: Pista, b: Pista): Int {
        return compareValues(b.bpm ?: Int.MIN_VALUE, a.bpm ?: Int.MIN_VALUE)
    }
}
