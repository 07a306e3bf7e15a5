package com.jalromex.eegdream

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.jalromex.eegdream.domain.SessionEngine
import com.jalromex.eegdream.eeg.SystemUtcClock
import com.jalromex.eegdream.ui.AppScreen
import com.jalromex.eegdream.ui.AppViewModel
import com.jalromex.eegdream.ui.DreamTheme
import kotlinx.coroutines.launch

/**
 * The only activity: builds the one AppViewModel from the application's graph, asks for the
 * Bluetooth (and notification) permissions and shows the screens.
 */
class MainActivity : ComponentActivity() {
    private val viewModel: AppViewModel by viewModels {
        viewModelFactory {
            initializer {
                val graph = (application as DreamApplication).graph
                AppViewModel(
                    tgamDataSource = graph.tgamSource,
                    collectionForegroundController = graph.collectionForegroundController,
                    audioController = graph.audioController,
                    repository = graph.repository,
                    clock = SystemUtcClock,
                    sessionEngine = SessionEngine(),
                    dreamSoundscapeGenerator = graph.dreamSoundscapeGenerator,
                    autoConnectOnStart = graph.tgamSource.hasRememberedConnection,
                )
            }
        }
    }

    private val permissionRequest =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            viewModel.onBluetoothPermissionsChanged()
        }

    private val bluetoothPermissions =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            listOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }

    private val notificationPermissions =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) listOf(Manifest.permission.POST_NOTIFICATIONS) else emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestMissing(bluetoothPermissions + notificationPermissions)
        setContent {
            DreamTheme {
                AppScreen(
                    viewModel = viewModel,
                    onConnect = { if (!requestMissing(bluetoothPermissions)) viewModel.connectOrDisconnect() },
                    onOpenDevicePicker = { if (!requestMissing(bluetoothPermissions)) viewModel.openDevicePicker() },
                    onExit = {
                        lifecycleScope.launch {
                            viewModel.shutdownForExit()
                            finish()
                        }
                    },
                )
            }
        }
    }

    /** Asks for the permissions not yet granted; false when all are granted already. */
    private fun requestMissing(permissions: List<String>): Boolean {
        val missing = permissions.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isEmpty()) return false
        permissionRequest.launch(missing.toTypedArray())
        return true
    }
}
