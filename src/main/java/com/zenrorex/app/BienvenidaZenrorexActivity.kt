/*
 * Welcome screen with three choices: two store a user type and continue to location setup, and the
 * third opens CajaSonideraActivity without storing anything.
 */
package com.zenrorex.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton

/** First choice after login: how the user wants to use ZenroRex. */
class BienvenidaZenrorexActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bienvenida_zenrorex)

        findViewById<AppCompatButton>(R.id.btnQuieroConectar).setOnClickListener {
            elegirTipo("conectar")
        }
        findViewById<AppCompatButton>(R.id.btnQuieroPromocionar).setOnClickListener {
            elegirTipo("promocionante")
        }
        findViewById<AppCompatButton>(R.id.btnQuieroMezclar).setOnClickListener {
            startActivity(Intent(this, CajaSonideraActivity::class.java))
        }
    }

    // Stores the chosen tipo_usuario, which UbicacionUsuarioActivity and PerfilSonideroActivity read.
    private fun elegirTipo(tipo: String) {
        // putString replaces any earlier choice, so coming back and tapping the other button
        // switches the stored type.
        getSharedPreferences("zenrorex_usuario", Context.MODE_PRIVATE).edit()
            .putString("tipo_usuario", tipo)
            .apply()
        // apply writes in the background but updates the in-memory preferences at once, so the
        // next screen already reads the new tipo_usuario.
        startActivity(Intent(this, UbicacionUsuarioActivity::class.java))
    }
}
