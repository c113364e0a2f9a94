/*
 * Entry screen that either forwards an existing session straight to the right screen or shows two
 * buttons that open login or registration. The session check runs before any layout is inflated,
 * so a signed-in user never sees this screen.
 */
package com.zenrorex.app

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.zenrorex.app.databinding.ActivityMainBinding

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // An open session (written by LoginActivity / RegistroActivity) goes on as LoginActivity
        // would, instead of showing the start screen; a DJ who saved the profile goes to my profile.
        val prefs = getSharedPreferences("zenrorex_usuario", MODE_PRIVATE)
        if (prefs.getBoolean("sesion_iniciada", false)) {
            // The order matters: a blank DJ name sends the user to profile setup even if the
            // welcome flag is set. For example, name "" with bienvenida_completada true still
            // opens PerfilSonideroActivity.
            val destino = when {
                prefs.getString("nombre_dj", "").isNullOrBlank() -> PerfilSonideroActivity::class.java
                prefs.getBoolean("bienvenida_completada", false) -> MiPerfilActivity::class.java
                else -> BienvenidaZenrorexActivity::class.java
            }
            startActivity(Intent(this, destino).apply {
                // Together these flags empty the task, so Back from the destination exits the app
                // instead of returning here.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            })
            finish()
            // Returning here skips the binding setup, so binding stays uninitialized on this path
            // and nothing below may run.
            return
        }

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.btnIniciarSesion.setOnClickListener {
            // These screens open on top of this one, so Back returns to the start buttons.
            startActivity(Intent(this, LoginActivity::class.java))
        }
        binding.btnCrearCuenta.setOnClickListener {
            startActivity(Intent(this, RegistroActivity::class.java))
        }
    }
}
