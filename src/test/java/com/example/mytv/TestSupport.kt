package com.example.mytv

import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.videolan.libvlc.MediaPlayer
import server.ReplacementServer
import java.io.File

/** Starts the replacement server on a data folder and points the app at it. */
fun startServer(data: File): ReplacementServer {
    val server = ReplacementServer(data).start()
    System.setProperty("mytv.api", server.baseUrl)
    System.setProperty("mytv.streams", server.baseUrl)
    return server
}

/** Runs the main looper until the condition holds, while the app's threads do their work. */
fun waitFor(what: String, condition: () -> Boolean) {
    repeat(1000) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(10)
    }
    throw AssertionError("timed out waiting for $what")
}

val MainActivity.player: MediaPlayer? get() = ReflectionHelpers.getField(this, "mediaPlayer")

/** The text of each row on screen, top to bottom. */
fun RecyclerView.rows(): List<String> {
    shadowOf(Looper.getMainLooper()).idle()
    return (0 until childCount).map { getChildAt(it).findViewById<TextView>(R.id.text_channel_name).text.toString() }
}
