/*
 * Robolectric tests of MainActivity in a landscape TV configuration. Each test runs against a
 * ReplacementServer that serves its own copy of the sample data, so a test can rewrite or delete
 * files without affecting the others. Helpers launch the activity and wait until the player holds
 * the expected channel, open the sidebar with the MENU key, and find or click list rows by their
 * text. The tests then drive the activity through keys, clicks, dialogs, intents and broadcasts,
 * and check the lists, overlay, player media, toasts and ad counter. Because the app does work on
 * its own threads, each step either idles the main looper or polls with waitFor.
 */
package com.example.mytv

import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.graphics.Color
import android.os.Environment
import android.os.Looper
import android.speech.RecognizerIntent
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.startapp.sdk.adsbase.StartAppAd
import com.startapp.sdk.adsbase.StartAppSDK
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import org.videolan.libvlc.MediaPlayer
import server.ReplacementServer
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class MainActivityTest {
    @get:Rule val folder = TemporaryFolder()
    private lateinit var data: File
    private lateinit var server: ReplacementServer
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * These are getters, not stored values, so every read looks up the current controller's
     * activity and views; this matters because a test can relaunch and reassign controller.
     */
    private val activity get() = controller.get()
    private val categories get() = activity.findViewById<RecyclerView>(R.id.recycler_categories)
    private val channels get() = activity.findViewById<RecyclerView>(R.id.recycler_channels)
    private val sidebar get() = activity.findViewById<View>(R.id.sidebar)
    /**
     * The URI of the player's current media, or null when there is no player or no media. Tests
     * identify channels by a substring of it.
     */
    private val playing get() = activity.player?.media?.uri?.toString()

    /**
     * adsRequested is a global counter on an object, so it is reset before every test; otherwise
     * counts would carry over between tests.
     */
    @Before fun start() {
        data = folder.newFolder("data")
        File("stubs/data").copyRecursively(data)
        server = startServer(data)
        StartAppAd.adsRequested = 0
    }

    @After fun stop() = server.stop()

    /**
     * Builds the activity all the way to resumed and visible, then waits until the playing URI
     * contains until. By default this is mundialhd, which the catalogue test shows is the first
     * channel of the featured category.
     */
    private fun launch(intent: Intent? = null, until: String = "mundialhd") {
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        waitFor("$until to play") { playing?.contains(until) == true }
    }

    /**
     * Runs the tasks queued on the main looper, so posted UI work such as focus changes and list
     * updates takes effect before the asserts.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * onKeyDown must report MENU as handled, and the idle lets the sidebar actually show.
     */
    private fun openSidebar() {
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MENU, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)))
        idle()
    }

    /**
     * Finds the on-screen child whose name text equals text, and fails with the visible rows
     * listed when it is missing. The index is valid because rows() reads the children in child
     * order.
     */
    private fun row(list: RecyclerView, text: String): View {
        val rows = list.rows()
        return list.getChildAt(rows.indexOf(text).also { assertTrue("$text in $rows", it >= 0) })
    }

    private fun click(list: RecyclerView, text: String) {
        row(list, text).performClick()
        idle()
    }

    private fun overlay(id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * Checks setup alone: the layout, a hidden sidebar, ad SDK init with its app id and one ad
     * already requested, a player with a 3000 ms network cache, and a receiver for finished
     * downloads.
     */
    @Test fun openShowsLayoutInitialisesAdsAndPlayerAndRegistersReceiver() {
        launch()
        assertNotNull(activity.findViewById(R.id.player_view))
        assertEquals(View.GONE, sidebar.visibility)
        assertEquals("YOUR_STARTAPP_APP_ID", StartAppSDK.appId)
        assertEquals(1, StartAppAd.adsRequested)
        assertTrue(activity.player!!.libVLC.options.contains("--network-caching=3000"))
        assertTrue(shadowOf(activity.application).registeredReceivers.any {
            it.intentFilter.hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        })
        // version.json says 12, which is this version: no update is offered.
        Thread.sleep(300)
        // The sleep gives the version request time to answer, and idle runs any dialog it would
        // post. Without them the null check could pass before the check had run.
        idle()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test fun catalogueListsFeaturedCategoryFirstSelectedAndPlaysItsFirstChannel() {
        launch()
        assertTrue(activity.player!!.isPlaying)
        openSidebar()
        assertEquals(listOf("Todos", "Mundial 2026", "Noticias", "Deportes", "Series 24/7", "Adultos"), categories.rows())
        assertEquals(listOf("7 - Mundial HD", "8 - Mundial Replay"), channels.rows())
        // Focus is on the playing channel, so the selected category is drawn red.
        assertTrue(channels.getChildAt(0).hasFocus())
        // text_channel_name is the name view in the rows of both lists, as rows() also assumes.
        val selected = row(categories, "Mundial 2026").findViewById<TextView>(R.id.text_channel_name)
        assertEquals(Color.parseColor("#E50914"), selected.currentTextColor)
    }

    @Test fun withoutFeaturedCategoryTodosIsSelected_andAFailedAnswerLeavesListsEmpty() {
        File(data, "categories.json").writeText("""[{"id": "1", "name": "Noticias"}]""")
        launch(until = "noticias24")
        openSidebar()
        assertEquals(listOf("Todos", "Noticias"), categories.rows())
        assertEquals(7, channels.rows().size)
        controller.destroy()

        // Without channels.json, the server's catalogue() returns null and get_all is answered
        // with 404, so the catalogue request fails.
        File(data, "channels.json").delete()
        // launch can't be used here because nothing will play, so the test waits only for the
        // player to exist.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor("player") { activity.player != null }
        // No condition marks a failed load, so the sleep and idle give the failing request time to
        // finish before the test checks that no adapter or media was set.
        Thread.sleep(500)
        idle()
        assertNull(categories.adapter)
        assertNull(channels.adapter)
        assertNull(activity.player!!.media)
    }

    @Test fun categoryClickAndFocusFilterChannels() {
        launch()
        openSidebar()
        click(categories, "Noticias")
        assertEquals(listOf("1 - Noticias 24", "2 - Mega"), channels.rows())
        click(categories, "Todos")
        assertEquals(7, channels.rows().size)
        // Focus alone, with no click, is expected to switch the list to Deportes, while the player
        // stays on mundialhd.
        row(categories, "Deportes").requestFocus()
        idle()
        assertEquals(listOf("5 - Deportes Uno"), channels.rows())
        assertTrue(playing!!.contains("mundialhd"))
    }

    @Test fun adultCategoryAsksForThePassword() {
        launch()
        openSidebar()
        val before = channels.rows()
        // Each pass reopens the dialog. A wrong answer shows an error and keeps the list, a cancel
        // (null) keeps the list, and only the last answer switches to the category.
        for (answer in listOf("otra", null, "adulto")) {
            click(categories, "Adultos")
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            assertEquals("Control Parental", shadowOf(dialog).title)
            if (answer == null) {
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
                idle()
                assertEquals(before, channels.rows())
                continue
            }
            (shadowOf(dialog).view as EditText).setText(answer)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idle()
            if (answer == "otra") {
                assertEquals("Contraseña incorrecta", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
                assertEquals(before, channels.rows())
            }
        }
        assertEquals(listOf("69 - Nocturno"), channels.rows())
    }

    @Test fun playChannelShowsOverlayAndEveryTenthChangeAnAd() {
        launch()
        openSidebar()
        // Clicking a channel plays it, hides the sidebar and fills the overlay with its name and
        // category, with the buffer line still loading.
        click(channels, "8 - Mundial Replay")
        assertTrue(playing!!.contains("replay") && activity.player!!.isPlaying)
        assertEquals(View.GONE, sidebar.visibility)
        assertEquals("8 - Mundial Replay", overlay(R.id.text_overlay_channel_name))
        assertEquals("Mundial 2026", overlay(R.id.text_overlay_category))
        assertEquals("Cargando buffer...", overlay(R.id.text_overlay_buffer))
        // The expected 4.00 Mbps is 0.5 times 8, read from these stats after one second of looper
        // time.
        activity.player!!.media!!.stats = org.videolan.libvlc.Media.Stats().apply { demuxBitrate = 0.5f }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("Buffer: 4.00 Mbps", overlay(R.id.text_overlay_buffer))
        // Eight seconds after the click, the overlay is expected to be hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.overlay_channel_info).visibility)

        // The launch played change 1 and the click change 2; changes 3 to 9 show no ad.
        repeat(7) { i ->
            openSidebar()
            // i % 2 alternates between the two Mundial rows, so every click differs from what is
            // playing and counts as a change.
            click(channels, channels.rows()[i % 2])
        }
        // After nine changes, the only ad is still the one requested at launch.
        assertEquals(1, StartAppAd.adsRequested)
        openSidebar()
        click(channels, "7 - Mundial HD")
        // The tenth change requests the second ad.
        assertEquals(2, StartAppAd.adsRequested)
    }

    @Test fun simulatedChannelPlaysTheEpisodeOfTheWallClock() {
        val episodes = File(data, "247/clasicos.json")
        // The durations add up to total_duration, 1 + 9999999999. Any offset past the first second
        // therefore falls in ep2, at offset minus one.
        episodes.writeText("""{"total_duration": 10000000000, "playlist": [
            {"url": "http://127.0.0.1/ep1.mp4", "duration": 1}, {"url": "http://127.0.0.1/ep2.mp4", "duration": 9999999999}]}""")
        launch()
        openSidebar()
        click(categories, "Series 24/7")
        click(channels, "24 - Clásicos 24/7")
        // The schedule arrives asynchronously, so the test polls until ep2 is playing.
        waitFor("episode 2") { playing == "http://127.0.0.1/ep2.mp4" }
        // Seconds since 2024-01-01, less the first episode's one second.
        val expected = System.currentTimeMillis() / 1000 - 1704067200L - 1
        // The media carries a single option, :start-time=<seconds>, which is the offset into ep2.
        // Five seconds of slack cover the time between the app's clock read and this one.
        val start = activity.player!!.media!!.options.single().removePrefix(":start-time=").toLong()
        assertTrue("$start vs $expected", start in expected - 5..expected)
        assertEquals("24 - Clásicos 24/7", overlay(R.id.text_overlay_channel_name))

        val first = activity.player!!.media
        // EndReached is expected to resync: a new Media, still ep2, because the wall clock is
        // still inside it.
        activity.player!!.eventListener!!.onEvent(MediaPlayer.Event(MediaPlayer.Event.EndReached))
        idle()
        assertTrue(first !== activity.player!!.media && playing == "http://127.0.0.1/ep2.mp4")

        // Episodes that end before the offset play nothing.
        episodes.writeText("""{"total_duration": 10000000000, "playlist": [{"url": "http://127.0.0.1/ep3.mp4", "duration": 60}]}""")
        // The sleep and idle give the new schedule time to arrive, so assertSame checks the
        // outcome rather than a pending request.
        val resynced = activity.player!!.media
        openSidebar()
        click(channels, "24 - Clásicos 24/7")
        Thread.sleep(500)
        idle()
        assertSame(resynced, activity.player!!.media)
    }

    @Test fun typingSearchesAllChannelsAndClearingRestoresTheCategory() {
        launch()
        openSidebar()
        val search = activity.findViewById<EditText>(R.id.edit_search)
        // MEGA matches Mega regardless of case, and even though Mega belongs to Noticias rather
        // than the selected category.
        search.setText("MEGA")
        assertEquals(listOf("2 - Mega"), channels.rows())
        search.setText("")
        assertEquals(listOf("7 - Mundial HD", "8 - Mundial Replay"), channels.rows())
    }

    /**
     * Clicks the voice button, checks that it started a speech-recognition request, and answers it
     * with text as the only result.
     */
    private fun speak(text: String) {
        activity.findViewById<View>(R.id.btn_voice_search).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, request.intent.action)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
            Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf(text)))
        idle()
    }

    @Test fun voiceSearchPlaysTheSpokenChannel() {
        launch()
        openSidebar()
        // A phrase that contains a channel name plays that channel, shows a toast and hides the
        // sidebar.
        speak("Quiero ver el canal Mega")
        assertTrue(playing!!.contains("mega"))
        assertEquals("Sintonizando: Mega", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, sidebar.visibility)
        // No name holds "deportes en vivo"; the word "deportes" does, "en" is too short to count.
        speak("deportes en vivo")
        assertEquals("Sintonizando: Deportes Uno", ShadowToast.getTextOfLatestToast())
        // The toast names only pluto, not the whole phrase, and playback stays on deportes1.
        speak("pon el canal pluto")
        assertEquals("No se encontró el canal: pluto", ShadowToast.getTextOfLatestToast())
        assertTrue(playing!!.contains("deportes1"))

        // checkActivities(true) makes starting an activity that nothing resolves throw. The SEARCH
        // key therefore takes the no-recognizer path, and the sidebar is still expected to open.
        shadowOf(activity.application).checkActivities(true)
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_SEARCH, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH)))
        assertEquals("Tu dispositivo no soporta búsqueda por voz", ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, sidebar.visibility)
    }

    @Test fun searchIntentPlaysTheMatchAtLaunchAndOnNewIntent() {
        // An ACTION_SEARCH intent with a query plays the match at launch. A later intent through
        // newIntent retunes the running activity, and lowercase noticias still matches.
        launch(Intent(Intent.ACTION_SEARCH).putExtra("query", "Mega"), until = "mega")
        assertEquals("Sintonizando: Mega", ShadowToast.getTextOfLatestToast())
        controller.newIntent(Intent(Intent.ACTION_SEARCH).putExtra("query", "noticias"))
        idle()
        assertTrue(playing!!.contains("noticias24"))
    }

    @Test fun remoteKeysMoveBetweenSidebarAndLists() {
        launch()
        openSidebar()
        assertEquals(View.VISIBLE, sidebar.visibility)
        assertTrue(channels.getChildAt(0).hasFocus())
        val last = channels.getChildAt(1)
        last.requestFocus()
        // DPAD_DOWN on the last channel wraps focus to the first, DPAD_LEFT moves it to the
        // selected category, and BACK closes the sidebar.
        assertTrue(last.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)))
        idle()
        assertTrue(channels.getChildAt(0).hasFocus())
        assertTrue(channels.getChildAt(0).dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT)))
        idle()
        assertTrue(row(categories, "Mundial 2026").hasFocus())
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertEquals(View.GONE, sidebar.visibility)
    }

    @Test fun newerVersionIsDownloadedAndInstalledOnlyWhenSignersMatch() {
        // A version above 12, the app's own as the first test shows, makes the update dialog
        // appear.
        File(data, "version.json").writeText("""{"version": 13, "apkUrl": "${server.baseUrl}/update.apk"}""")
        launch()
        waitFor("update dialog") { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Actualización Disponible", shadowOf(dialog).title)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()

        val manager = shadowOf(activity.getSystemService(DownloadManager::class.java))
        // downloadId is private, so it is read by reflection to address the completion broadcasts.
        val id = ReflectionHelpers.getField<Long>(activity, "downloadId")
        val apk = File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update.apk")
        assertEquals(apk.path, shadowOf(manager.getRequest(id)).destination.path)

        // Writes a file at the destination as a finished download would, then broadcasts
        // completion for downloadId.
        fun complete(downloadId: Long) {
            apk.writeText("apk")
            activity.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, downloadId))
            idle()
        }
        // A broadcast for another id is ignored, and the file stays.
        complete(id + 1)
        assertTrue(apk.exists())
        // For the right id, with no package info registered for the archive, the file is deleted
        // and no installer starts.
        complete(id)
        assertFalse(apk.exists())
        assertNull(shadowOf(activity).nextStartedActivity)

        // Builds a SigningInfo through its constructor by reflection and gives it signatures made
        // from the hex strings.
        fun signers(vararg hex: String) = ReflectionHelpers.callConstructor(SigningInfo::class.java).also {
            shadowOf(it).setSignatures(hex.map(::Signature).toTypedArray())
        }
        val packages = shadowOf(activity.packageManager)
        // The installed app is signed by 0a0b, so an archive signed by 0c0d is deleted without
        // install.
        packages.getInternalMutablePackageInfo(activity.packageName).signingInfo = signers("0a0b")
        packages.setPackageArchiveInfo(apk.absolutePath, PackageInfo().apply { packageName = activity.packageName; signingInfo = signers("0c0d") })
        complete(id)
        assertFalse(apk.exists())
        // With matching signers, a view intent with the APK mime type and a content URI from the
        // app's provider starts the install.
        packages.setPackageArchiveInfo(apk.absolutePath, PackageInfo().apply { packageName = activity.packageName; signingInfo = signers("0a0b") })
        complete(id)
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(install.data.toString().startsWith("content://com.example.mytv.provider/"))
    }

    @Test fun closeReleasesPlayerAndUnregistersReceiver() {
        launch()
        val player = activity.player!!
        // Closed while the overlay still ticks and a 24/7 schedule is on its way.
        openSidebar()
        click(categories, "Series 24/7")
        // performClick without idle, so the channel's work is still pending when the activity is
        // destroyed.
        row(channels, "24 - Clásicos 24/7").performClick()
        Thread.sleep(500)
        controller.destroy()
        // Destroy must release both the player and LibVLC and unregister the download receiver.
        assertTrue(player.released && player.libVLC.released)
        assertTrue(shadowOf(activity.application).registeredReceivers.isEmpty())
        // Neither reaches the released player afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
    }
}
