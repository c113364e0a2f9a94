/*
 * Handles a profile deep link. It opens MiPerfilActivity with the link's numeric id, or shows a
 * toast if the scheme, host or path don't match or no positive id is found. It then finishes
 * itself.
 */
package com.zenrorex.app

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast

/** Convierte enlaces públicos de perfil en una pantalla Sonidera interna. */
class EnlacePerfilZenrorexActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val enlace = intent?.data
        // A missing or non-numeric id becomes 0, as does any unmatched link, so the check below
        // rejects it.
        val idPerfil = if (
            enlace?.scheme == "https" &&
            enlace.host == "perfiles.example" &&
            enlace.path == "/zenrorex/perfil/index.php"
        ) enlace.getQueryParameter("id")?.toLongOrNull() ?: 0L
        else 0L
        if (idPerfil > 0L) {
            startActivity(Intent(this, MiPerfilActivity::class.java).putExtra("usuario_id_perfil", idPerfil))
        } else {
            Toast.makeText(this, "Enlace de perfil no válido.", Toast.LENGTH_SHORT).show()
        }
        finish()
    }
}
