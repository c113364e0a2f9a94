/*
 * Orders files newest first by comparing their last-modified timestamps with the arguments
 * swapped.
 */
package com.zenrorex.app

import java.io.File
import java.util.Comparator

import kotlin.comparisons.compareValues

class ArchivosRecientesPrimeroComparator : Comparator<File> {
    override fun compare(a: File, b: File): Int {
        return compareValues(b.lastModified(), a.lastModified())
    }
}
