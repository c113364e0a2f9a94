/*
 * Holds one mix project: an MP3 with its length, text fields and a list of timed elements laid
 * over the audio. The constructor accepts lengths from 1 ms up to 15 minutes, agregar checks that
 * each element fits inside the audio before appending it, and elementoVisibleEn picks the element
 * shown at a given instant.
 */
package com.zenrorex.app

import android.net.Uri

data class ProyectoVideoZenroRex(
    val audioMp3: Uri,
    val duracionAudioMs: Long,
    val titulo: String = "Mi mezcla sonidera",
    // The upload refuses a blank description, so the watermark line stands in for one.
    val descripcion: String = MARCA_DE_AGUA,
    val hashtags: String = "",
    val elementos: MutableList<ElementoVideoZenroRex> = mutableListOf()
) {
    companion object {
        const val MARCA_DE_AGUA = "Creado con ZenroRex Studio"
        const val DURACION_MAXIMA_MS = 15 * 60 * 1000L
    }

    init {
        require(duracionAudioMs in 1..DURACION_MAXIMA_MS) { "La mezcla debe durar entre 1 ms y 15 minutos" }
    }

    fun agregar(elemento: ElementoVideoZenroRex) {
        require(elemento.posicionMs >= 0) { "Posición negativa" }
        require(elemento.duracionMs > 0) { "Duración inválida" }
        require(elemento.posicionMs < duracionAudioMs) { "Fuera de la mezcla" }
        // With 60000 ms of audio and posición 50000, a duración of up to 10000 passes, so an
        // element may end exactly where the audio ends.
        require(elemento.duracionMs <= duracionAudioMs - elemento.posicionMs) { "El elemento excede la duración del MP3" }
        if (elemento is ElementoVideoZenroRex.Video) require(elemento.inicioFuenteMs >= 0) { "Recorte de video inválido" }
        elementos += elemento
    }

    fun eliminar(indice: Int) = elementos.removeAt(indice)

    /**
     * The range is half-open: an element at 1000 lasting 500 shows from 1000 to 1499. Where
     * elements overlap, the last one added wins.
     */
    fun elementoVisibleEn(tiempoMs: Long) = elementos.lastOrNull {
        tiempoMs >= it.posicionMs && tiempoMs < it.posicionMs + it.duracionMs
    }
}
