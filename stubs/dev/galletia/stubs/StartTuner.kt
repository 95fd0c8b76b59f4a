// The README's start command, not a test: starts MainActivity under Robolectric, the app's host
// here, grants the microphone as Allow would, lets the simulated microphone play -Dhz (0 is
// silence), then prints the texts the screen shows and saves target/tuner.png.
//   mvn -B -q test -Dtest=StartTuner -Dhz=110
package dev.galletia.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import dev.galletia.MainActivity
import dev.galletia.R
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class StartTuner {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun run() {
        SimulatedMicrophone.install(System.getProperty("hz", "110").toDouble())
        compose.onNodeWithText(compose.activity.getString(R.string.allow)).performClick()
        SimulatedMicrophone.answerPermissionRequest(compose.activity, grant = true)
        Thread.sleep(1_500)
        compose.waitForIdle()
        texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach(::println)

        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/tuner.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $file")
    }

    private fun texts(node: SemanticsNode): List<String> =
        listOfNotNull(
            node.config.getOrNull(SemanticsProperties.Text)?.joinToString(),
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(),
        ) + node.children.flatMap(::texts)
}
