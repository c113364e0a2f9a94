package com.zenrorex.app

import java.io.File
import java.util.Comparator

import kotlin.comparisons.compareValues

class PrepararEntradaEstudioComparator<T> : Comparator<File> {
    override fun compare(o1: File, o2: File): Int {
        // Newest first: comparing o2 before o1 sorts by descending modification time.
        return compareValues(o2.lastModified(), o1.lastModified())
    }
}
