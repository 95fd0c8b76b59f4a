/*
 * Drives MainActivity as the launcher starts it, under Robolectric with the simulated microphone.
 * It checks the permission path to settings, tuning feedback, capture tied to visibility, the
 * instrument and precision choices being kept, and retry after an audio error. Capture runs off
 * the test thread, so the checks wait up to five seconds for a text to appear instead of asserting
 * at once. allowMicrophone scripts the permission dialog. restored() builds a second view model
 * over the same Application to read the state it would start from.
 */
package dev.galletia

import android.Manifest
import android.provider.Settings
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import dev.galletia.domain.InstrumentMode
import dev.galletia.domain.TuningPrecision
import dev.galletia.stubs.SimulatedMicrophone
import dev.galletia.viewmodel.TunerStatus
import dev.galletia.viewmodel.TunerViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The jobs, through MainActivity as the app starts it, with the simulated microphone. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class MainActivityTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun node(id: Int) = compose.onNodeWithText(compose.activity.getString(id))

    /**
     * Polls the semantics tree until a node with the text exists. It fails the test if none
     * appears within 5 000 ms.
     */
    private fun waitFor(id: Int) = compose.waitUntil(5_000) {
        compose.onAllNodesWithText(compose.activity.getString(id)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * The order matters: the tone source is installed before capture can start, the click issues
     * the permission request, and the scripted answer then reaches the activity's result callback.
     */
    private fun allowMicrophone(hz: Double?, grant: Boolean = true) {
        SimulatedMicrophone.install(hz)
        node(R.string.allow).performClick()
        SimulatedMicrophone.answerPermissionRequest(compose.activity, grant)
    }

    // AndroidViewModelFactory keeps the first Application it is given in a static, while Robolectric
    // makes one per test: forgotten, so that the next test's view model gets its own.
    @After
    fun forgetApplication() {
        // Clears the static, so the next test's factory takes that test's Application.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }
            .set(null, null)
    }

    /** What the next start of the app restores. */
    private fun restored() = TunerViewModel(compose.activity.application).state.value

    @Test
    fun launcherOpensTheTunerAskingForTheMicrophone() {
        val launch = compose.activity.packageManager.getLaunchIntentForPackage(compose.activity.packageName)
        assertEquals(MainActivity::class.java.name, launch?.component?.className)
        node(R.string.app_name).assertIsDisplayed()
        node(R.string.permission).assertIsDisplayed()
        node(R.string.allow).assertIsDisplayed()
    }

    @Test
    fun denialsLeadToSettingsAndAGrantThereStartsCapture() {
        val packageManager = shadowOf(compose.activity.packageManager)
        // While the rationale is still offered, a denial is not final, so the Allow button stays.
        packageManager.setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true)
        allowMicrophone(0.0, grant = false)
        node(R.string.allow).assertIsDisplayed()
        // With no rationale after a denial, the screen switches to the settings message.
        packageManager.setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, false)
        allowMicrophone(0.0, grant = false)
        node(R.string.permission_settings).assertIsDisplayed()
        node(R.string.open_settings).performClick()
        val settings = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        // The same URI that MainActivity builds with Uri.fromParts.
        assertEquals("package:dev.galletia", settings.dataString)

        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Moving to CREATED runs onStop and moving back runs onStart. onStart now finds the
        // permission granted and starts capture.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        waitFor(R.string.play_string)
    }

    @Test
    fun tunesAPlayedStringOnlyWhileVisible() {
        allowMicrophone(110.0)
        waitFor(R.string.tuned)
        // One "A2" is the string circle and one is the large note name.
        compose.onAllNodesWithText("A2").assertCountEquals(2)
        val viewModel = ViewModelProvider(compose.activity)[TunerViewModel::class.java]

        // In CREATED, onStop has stopped capture. The switch to 104 Hz therefore leaves the last
        // stable A2 reading in place, which the assertion checks after half a second.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        SimulatedMicrophone.frequencyHz = 104.0
        Thread.sleep(500)
        assertTrue((viewModel.state.value.status as TunerStatus.Tracking).pitch.stable)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        // After resuming, capture restarts. 104 Hz is about 1200 × log2(104 / 110) ≈ -97 cents
        // from A2, so the hint is to tighten.
        waitFor(R.string.tighten)
    }

    @Test
    fun bassRestartsCaptureWithItsStringsAndIsRestored() {
        allowMicrophone(55.0)
        // In guitar mode 55 Hz gives the Uncertain message. After switching to bass it matches A1
        // and reads as tuned.
        waitFor(R.string.uncertain)
        node(R.string.bass).performClick()
        waitFor(R.string.tuned)
        compose.onAllNodesWithText("A1").assertCountEquals(2)
        // B3 appears in the guitar's string row but not in the bass's.
        compose.onAllNodesWithText("B3").assertCountEquals(0)
        assertEquals(InstrumentMode.BASS, restored().mode)
    }

    @Test
    fun precisionNarrowsTheThresholdsAndTheScaleAndIsRestored() {
        // 110.64 Hz is about +10 cents from A2. It reads as tuned under STANDARD, and after
        // switching to PRECISE it reads as sharp (loosen), with the scale labelled ±50.
        allowMicrophone(110.64)
        waitFor(R.string.tuned)
        node(R.string.precise_mode).performClick()
        waitFor(R.string.loosen)
        compose.onNodeWithText("+50", useUnmergedTree = true).assertExists()
        assertEquals(TuningPrecision.PRECISE, restored().precision)
    }

    @Test
    fun audioErrorOffersRetry() {
        // null makes every read fail, which gives the audio error. The frequency is reset to
        // silence before Retry, so the restart reaches Listening.
        allowMicrophone(null)
        waitFor(R.string.audio_error)
        SimulatedMicrophone.frequencyHz = 0.0
        node(R.string.retry).performClick()
        waitFor(R.string.play_string)
    }
}
