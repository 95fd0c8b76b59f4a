/*
 * Shows the tuner screen and ties microphone capture to the RECORD_AUDIO permission and to whether
 * the activity is visible. onCreate draws TunerScreen from the view model's state and passes each
 * user action to the view model, the permission launcher or the app's settings page. The
 * permission result either starts capture or tells the view model whether the user must now go to
 * settings. onStart starts capture only when the permission is already held, and onStop stops it,
 * so a grant made in settings takes effect on the next return to the app.
 */
package dev.galletia

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dev.galletia.ui.TunerScreen
import dev.galletia.ui.theme.TunerTheme
import dev.galletia.viewmodel.TunerViewModel

class MainActivity : ComponentActivity() {
    private val viewModel: TunerViewModel by viewModels()

    /**
     * Registered as a field, before the activity is created, because the activity result API needs
     * the callback registered before the activity reaches STARTED.
     */
    private val microphonePermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) {
                viewModel.start()
            } else {
                // After a denial the system stops offering a rationale once it will no longer ask.
                viewModel.permissionRequired(
                    !shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)
                )
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // collectAsStateWithLifecycle collects only while the activity is at least STARTED,
            // the same window in which capture runs.
            val state by viewModel.state.collectAsStateWithLifecycle()
            TunerTheme {
                TunerScreen(
                    state = state,
                    onSelectMode = viewModel::selectMode,
                    onSelectPrecision = viewModel::selectPrecision,
                    onAllow = { microphonePermission.launch(Manifest.permission.RECORD_AUDIO) },
                    onOpenSettings = {
                        startActivity(
                            Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", packageName, null),
                            )
                        )
                    },
                    onRetry = viewModel::start,
                )
            }
        }
    }

    // Capture runs only while the screen is visible.
    override fun onStart() {
        super.onStart()
        // The permission is checked on every start, so returning from settings with a grant starts
        // capture without asking again. Without it, nothing starts and the screen keeps its last
        // status.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            viewModel.start()
        }
    }

    override fun onStop() {
        // Capture stops before super.onStop.
        viewModel.stop()
        super.onStop()
    }
}
