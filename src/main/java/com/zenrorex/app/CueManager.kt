package com.zenrorex.app

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri

/**
 * Gestor de Hot Cues avanzado basado en URIs
 * Soporta hasta 8 cues de 1 a 8
 */
class CueManager(context: Context) {
    /**
     * Indices outside 0 until TOTAL_CUES are ignored by every method, so callers use 0-based slots
     * 0..7.
     */
    private val preferencias: SharedPreferences = context.getSharedPreferences("zenrorex_hot_cues", Context.MODE_PRIVATE)
    
    companion object {
        const val TOTAL_CUES = 8
    }
    
    /**
     * Guarda un cue en milisegundos para una canción específica identificada por su URI
     */
    fun guardarCue(uri: Uri, index: Int, posicion: Long) {
        if (index !in 0 until TOTAL_CUES) return
        val clave = obtenerClave(uri, index)
        // Negative positions are stored as 0, so a saved cue can never equal the -1 "unset" value.
        preferencias.edit().putLong(clave, posicion.coerceAtLeast(0L)).apply()
    }
    
    /**
     * Obtiene la posición de un cue en milisegundos, o -1 si no está definido
     */
    fun obtenerCue(uri: Uri, index: Int): Long {
        if (index !in 0 until TOTAL_CUES) return -1L
        val clave = obtenerClave(uri, index)
        return preferencias.getLong(clave, -1L)
    }
    
    /**
     * Borra un cue específico
     */
    fun borrarCue(uri: Uri, index: Int) {
        if (index !in 0 until TOTAL_CUES) return
        val clave = obtenerClave(uri, index)
        preferencias.edit().remove(clave).apply()
    }
    
    /**
     * Obtiene todos los cues definidos para una canción
     */
    fun obtenerTodosLosCues(uri: Uri): List<Long> {
        // Always returns TOTAL_CUES entries, with -1 for each slot that has no cue.
        return (0 until TOTAL_CUES).map { obtenerCue(uri, it) }
    }
    
    /**
     * Verifica si un cue está definido
     */
    fun existeCue(uri: Uri, index: Int): Boolean {
        return obtenerCue(uri, index) >= 0L
    }
    
    /**
     * Genera una clave única basada en la URI de la canción y el índice del cue
     */
    private fun obtenerClave(uri: Uri, index: Int): String {
        // The URI is encoded so its characters stay inside one key; index 0 becomes suffix "_1".
        return "cue_${Uri.encode(uri.toString())}_${index + 1}"
    }
}
