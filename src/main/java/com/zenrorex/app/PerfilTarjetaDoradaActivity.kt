package com.zenrorex.app

import androidx.appcompat.app.AppCompatActivity

// Skeleton: its issue writes the screen.
class PerfilTarjetaDoradaActivity : AppCompatActivity()
