/*
 * TvLauncher waits for MainActivity's player to receive media, then prints both lists, the player
 * URI and the overlay texts. ComposeLauncher sets MainScreenPreview and waits for any text. Both
 * run the ReplacementServer on dataFolder(), which sets mytv.api and mytv.streams for the app.
 * NATIVE graphics mode makes draw() render real pixels into the screenshot bitmap.
 */
package com.example.mytv.launch

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.recyclerview.widget.RecyclerView
import com.example.mytv.MainActivity
import com.example.mytv.R
import com.example.mytv.player
import com.example.mytv.startServer
import com.example.mytv.ui.main.MainScreenPreview
import com.example.mytv.waitFor
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/*
 * The starts of MyTV's two screens, with Robolectric as the Android host and the replacement
 * server (stubs/) on the data folder that -Dmytv.data names, stubs/data by default. Each writes a
 * screenshot to target/screenshots and prints what the screen shows.
 */

private fun dataFolder() = File(System.getProperty("mytv.data", "stubs/data"))

/**
 * Draws the view into an ARGB bitmap of its current size and saves it as a PNG. The view must
 * already be laid out, because a zero width or height makes createBitmap throw.
 */
private fun screenshot(view: View, name: String) {
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    val file = File("target/screenshots/$name.png").apply { parentFile!!.mkdirs() }
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    println("Screenshot: ${file.absolutePath}")
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TvLauncher {
    /** Each row as the list's adapter binds it; the sidebar is hidden at start. */
    @Suppress("UNCHECKED_CAST")
    private fun rowsOf(list: RecyclerView) = (list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>?)?.let { adapter ->
        (0 until adapter.itemCount).map { position ->
            val holder = adapter.createViewHolder(list, adapter.getItemViewType(position))
            // A throwaway holder is created and bound for each position, so every item is listed,
            // not only the ones a layout would place. A null adapter yields an empty list.
            adapter.bindViewHolder(holder, position)
            holder.itemView.findViewById<TextView>(R.id.text_channel_name).text
        }
    }.orEmpty()

    @Test fun launch() {
        val server = startServer(dataFolder())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The condition is media != null rather than isPlaying, so the screen is captured as soon
        // as a channel is handed to the player.
        waitFor("the first channel to reach the player") { activity.player?.media != null }
        screenshot(activity.window.decorView, "tv")
        println("Categories: ${rowsOf(activity.findViewById(R.id.recycler_categories))}")
        println("Channels: ${rowsOf(activity.findViewById(R.id.recycler_channels))}")
        println("Player: ${activity.player?.media?.uri}")
        for (id in listOf(R.id.text_overlay_channel_name, R.id.text_overlay_category, R.id.text_overlay_buffer)) {
            println("Overlay: ${activity.findViewById<TextView>(id).text}")
        }
        server.stop()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ComposeLauncher {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * Walks the semantics tree level by level from the root and collects every Text value.
     * generateSequence stops at the first level with no children.
     */
    private fun texts() = compose.onRoot().fetchSemanticsNode().let { root ->
        generateSequence(listOf(root)) { nodes -> nodes.flatMap { it.children }.ifEmpty { null } }.flatten()
            .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.map { it.text }.toList()
    }

    @Test fun launch() {
        val server = startServer(dataFolder())
        compose.setContent { MainScreenPreview() }
        // Waits up to ten seconds for the preview to show any text before taking the screenshot.
        compose.waitUntil(10_000) { texts().isNotEmpty() }
        screenshot(compose.activity.window.decorView, "compose")
        texts().forEach { println("Text: $it") }
        server.stop()
    }
}
