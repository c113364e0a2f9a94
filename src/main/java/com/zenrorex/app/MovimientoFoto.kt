/*
 * Enumerates the three photo motion modes: NINGUNO, ZOOM_SUAVE and DESPLAZAMIENTO_SUAVE.
 */
package com.zenrorex.app

enum class MovimientoFoto {
    NINGUNO,
    ZOOM_SUAVE,
    DESPLAZAMIENTO_SUAVE
}
