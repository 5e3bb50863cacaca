/*
 * Robolectric tests of the Compose app, each against a ReplacementServer. One test serves the data
 * folder and expects a greeting for every listed channel. The other stops its server before the
 * screen loads and expects the error text.
 */
package com.example.mytv

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.example.mytv.ui.main.App
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ComposeScreenTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    @get:Rule val folder = TemporaryFolder()

    /**
     * Polls for up to ten seconds until any node's text contains text. Substring matching lets the
     * error test ignore the message after the colon.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test fun appGreetsEachChannelOfTheServer() {
        val server = startServer(File("stubs/data"))
        try {
            compose.setContent { App() }
            waitForText("Hello Noticias 24!")
            for (name in listOf("Mega", "Mundial HD", "Clásicos 24/7", "Nocturno")) {
                compose.onNodeWithText("Hello $name!").assertExists()
            }
        } finally {
            server.stop()
        }
    }

    @Test fun appShowsTheErrorWhenTheServerCantBeReached() {
        // Starting and stopping a server on an empty folder leaves mytv.api naming a port where
        // nothing listens, so the fetch fails.
        val server = startServer(folder.root)
        server.stop()
        compose.setContent { App() }
        waitForText("Error loading data: ")
    }
}
