package com.torrobex.reader

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

/**
 * The start command's host, not a test: runs MainActivity under Robolectric, optionally with an
 * ACTION_VIEW intent for the file named by -Dopen=PATH, prints the text on screen and saves a
 * screenshot to the build directory (`./build.sh test -Pstart [-Dopen=PATH]`).
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp", shadows = [ShadowPdfDocument::class])
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<TorroBexApp>()
        // A device always has an external volume; Robolectric's Environment only once one is added.
        ShadowEnvironment.addExternalDir("sdcard")
        val path = System.getProperty("open").orEmpty()
        val intent = Intent(app, MainActivity::class.java)
        if (path.isNotBlank()) intent.setAction(Intent.ACTION_VIEW).setData(Uri.fromFile(File(path).absoluteFile))
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            // Lets the first settings load and any file open before the screen is read.
            repeat(20) { Thread.sleep(100); compose.waitForIdle() }
            println("---- text on screen ----")
            printTexts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                val png = File(System.getProperty("screenshot", "target/screenshot.png")).absoluteFile
                png.parentFile?.mkdirs()
                png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("---- screenshot: $png ----")
            }
        }
    }

    private fun printTexts(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { println(it.text) }
        node.children.forEach { printTexts(it) }
    }
}
