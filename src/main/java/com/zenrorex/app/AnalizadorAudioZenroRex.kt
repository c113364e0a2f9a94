/*
 * Turns interleaved stereo 16-bit PCM blocks into four smoothed 0..1 meters: loudness and energy
 * near 85, 850 and 3500 Hz. Each procesar call mixes to mono, computes RMS and Goertzel
 * magnitudes, scales, clamps and eases them into volatile fields.
 */
package com.zenrorex.app

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sqrt

class AnalizadorAudioZenroRex {
    @Volatile var nivel: Float = 0f; private set
    @Volatile var graves: Float = 0f; private set
    @Volatile var medios: Float = 0f; private set
    @Volatile var agudos: Float = 0f; private set

    fun procesar(pcm: ShortArray, frames: Int) {
        // Frames are stereo pairs, so at most half the array; blocks under 64 frames leave meters
        // unchanged.
        val cantidad = frames.coerceIn(0, pcm.size / 2)
        if (cantidad < 64) return
        var suma = 0.0
        for (i in 0 until cantidad) {
            val mono = ((pcm[i * 2].toInt() + pcm[i * 2 + 1].toInt()) / 2.0) / 32768.0
            suma += mono * mono
        }
        val rms = sqrt(suma / cantidad).toFloat()
        val nivelGraves = banda(pcm, cantidad, 85.0)
        val nivelMedios = banda(pcm, cantidad, 850.0)
        val nivelAgudos = banda(pcm, cantidad, 3500.0)
        // From 0.5, a target of 1 gives 0.8; a target of 0 gives 0.41.
        nivel = suavizar(nivel, (rms * 3.6f).coerceIn(0f, 1f))
        graves = suavizar(graves, (nivelGraves * 6f).coerceIn(0f, 1f))
        medios = suavizar(medios, (nivelMedios * 10f).coerceIn(0f, 1f))
        agudos = suavizar(agudos, (nivelAgudos * 12f).coerceIn(0f, 1f))
    }

    // Goertzel filter on the stereo-summed signal, assuming 44.1 kHz sampling.
    private fun banda(pcm: ShortArray, frames: Int, frecuencia: Double): Float {
        // Example: 850 Hz gives coef ≈ 1.985.
        val coef = 2.0 * cos(2.0 * PI * frecuencia / 44100.0)
        var q1 = 0.0
        var q2 = 0.0
        for (i in 0 until frames) {
            val muestra = ((pcm[i * 2].toInt() + pcm[i * 2 + 1].toInt()) / 2.0) / 32768.0
            val q0 = muestra + coef * q1 - q2
            q2 = q1
            q1 = q0
        }
        val potencia = (q1 * q1 + q2 * q2 - coef * q1 * q2).coerceAtLeast(0.0)
        // Dividing by frames and doubling makes a full-scale sine at that frequency read about 1.
        return (sqrt(potencia) / frames * 2.0).toFloat()
    }

    fun reiniciar() { nivel = 0f; graves = 0f; medios = 0f; agudos = 0f }

    // Rises quickly, falls slowly.
    private fun suavizar(actual: Float, objetivo: Float) =
        actual * (if (objetivo > actual) .4f else .82f) + objetivo * (if (objetivo > actual) .6f else .18f)
}
