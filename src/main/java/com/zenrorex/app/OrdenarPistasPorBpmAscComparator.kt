/*
 * Sorts tracks by ascending BPM; a null BPM counts as Int.MAX_VALUE, so those tracks go last.
 */
package com.zenrorex.app

import com.zenrorex.app.EstudioSonideroActivity.Pista
import java.util.Comparator

import kotlin.comparisons.compareValues

class OrdenarPistasPorBpmAscComparator : Comparator<Pista> {
    override fun compare(a: Pista, b: Pista): Int {
        return compareValues(a.bpm ?: Int.MAX_VALUE, b.bpm ?: Int.MAX_VALUE)
    }
}
