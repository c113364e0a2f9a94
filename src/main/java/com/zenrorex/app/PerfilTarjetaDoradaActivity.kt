package com.zenrorex.app

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.zenrorex.app.databinding.ActivityPerfilTarjetaDoradaBinding

/** Host of the card screen: toolbar, FAB and the nav host where FirstFragment/SecondFragment swap. */
class PerfilTarjetaDoradaActivity : AppCompatActivity() {

    private lateinit var binding: ActivityPerfilTarjetaDoradaBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPerfilTarjetaDoradaBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
    }
}
