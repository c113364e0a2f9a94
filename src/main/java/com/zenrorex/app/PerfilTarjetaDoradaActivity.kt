/*
 * Inflates the view binding, makes its toolbar the action bar and links that bar to the
 * NavController of the nav host fragment. The title and Up arrow then follow the current
 * destination. Up presses go to the same controller first.
 */
package com.zenrorex.app

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.navigateUp
import androidx.navigation.ui.setupActionBarWithNavController
import com.zenrorex.app.databinding.ActivityPerfilTarjetaDoradaBinding

/** Host of the card screen: toolbar, FAB and the nav host where FirstFragment/SecondFragment swap. */
class PerfilTarjetaDoradaActivity : AppCompatActivity() {

    private lateinit var binding: ActivityPerfilTarjetaDoradaBinding
    private lateinit var navController: NavController
    private lateinit var appBarConfiguration: AppBarConfiguration

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPerfilTarjetaDoradaBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)

        // The action bar shows the fragment's label, and Up on the second fragment.
        navController = (supportFragmentManager.findFragmentById(R.id.nav_host_fragment_content_perfil_tarjeta_dorada)
            as NavHostFragment).navController
        // Only the graph's start destination counts as top level, so it alone shows no Up arrow.
        appBarConfiguration = AppBarConfiguration(navController.graph)
        setupActionBarWithNavController(navController, appBarConfiguration)
    }

    /**
     * When the controller has nothing to pop, the default Up handling runs instead.
     */
    override fun onSupportNavigateUp(): Boolean =
        navController.navigateUp(appBarConfiguration) || super.onSupportNavigateUp()
}
