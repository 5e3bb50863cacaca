/*
 * Runs a TV-style player screen. A LibVLC player is built off the main thread while channels and
 * categories load from the server, and the chosen channel plays either as a direct stream or as a
 * simulated round-the-clock series scheduled from a JSON playlist. The sidebar lists, text search,
 * voice search and search intents all lead to playChannel, which holds the channel until the
 * player exists. Network work runs on background threads, and each result is handed to the UI
 * thread, which checks isDestroyed first. The screen also reads a version file, downloads a newer
 * APK, and opens the installer only when the APK's package name and signers match the running app.
 */
package com.example.mytv

import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.app.SearchManager
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.speech.RecognizerIntent
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.startapp.sdk.adsbase.StartAppAd
import com.startapp.sdk.adsbase.StartAppSDK

import java.net.HttpURLConnection
import java.net.URL

import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.util.VLCVideoLayout

/**
 * Holds the player, the two sidebar lists and the update flow. The lists are filled only after
 * fetchChannels succeeds, so until then filtering and searching see empty data.
 */
class MainActivity : Activity() {

    private lateinit var videoLayout: VLCVideoLayout
    private lateinit var sidebar: View
    private lateinit var recyclerChannels: RecyclerView
    private lateinit var recyclerCategories: RecyclerView
    private lateinit var editSearch: EditText
    private lateinit var btnVoiceSearch: ImageButton
    private lateinit var overlayChannelInfo: LinearLayout
    private lateinit var textOverlayChannelName: TextView
    private lateinit var textOverlayCategory: TextView
    private lateinit var textOverlayBuffer: TextView

    /**
     * Both stay null until the background build in initializePlayer finishes; onDestroy releases
     * whichever exist.
     */
    private var libVLC: LibVLC? = null
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Created by the first filterChannelsByCategory call and afterwards only given new lists
     * through updateData, so callers must allow for it being null before channels load.
     */
    private var channelAdapter: ChannelAdapter? = null
    
    /**
     * Full channel list from the last successful fetch; every filter, search and voice match reads
     * it, and it stays empty if the fetch fails.
     */
    private var allChannels: List<ApiChannel> = emptyList()
    /**
     * Starts with the synthetic all-channels entry with id "0", followed by the server categories;
     * showChannelOverlay looks up category names here.
     */
    private var categoriesList: List<ApiCategory> = emptyList()
    
    private var isSidebarVisible = false
    /**
     * initialChannelToPlay keeps only the latest request made before the player existed, so a
     * second early call replaces the first; initializePlayer plays it once and then clears it.
     */
    private var isPlayerReady = false
    private var initialChannelToPlay: ApiChannel? = null
    
    /**
     * Kept so a new overlay can cancel the previous channel's hide timer and buffer ticker before
     * posting its own.
     */
    private var overlayRunnable: Runnable? = null
    private var bufferRunnable: Runnable? = null
    private val overlayHandler = Handler(Looper.getMainLooper())
    /**
     * Read by the simulated-stream callbacks to drop stale results, and by showSidebar to focus
     * the playing row.
     */
    private var currentPlayingChannel: ApiChannel? = null
    
    /**
     * Shared by startVoiceRecognition and onActivityResult so that only this activity's speech
     * results are acted on.
     */
    private val VOICE_RECOGNITION_REQUEST_CODE = 1001

    /**
     * Views and layout managers are set before any adapter can be attached. The player build and
     * the channel fetch then start in parallel, and whichever finishes second starts playback,
     * because playChannel holds the channel until isPlayerReady is true. The download receiver
     * registered here is unregistered in onDestroy.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        videoLayout = findViewById(R.id.player_view)
        sidebar = findViewById(R.id.sidebar)
        recyclerChannels = findViewById(R.id.recycler_channels)
        recyclerCategories = findViewById(R.id.recycler_categories)
        editSearch = findViewById(R.id.edit_search)
        btnVoiceSearch = findViewById(R.id.btn_voice_search)
        overlayChannelInfo = findViewById(R.id.overlay_channel_info)
        textOverlayChannelName = findViewById(R.id.text_overlay_channel_name)
        textOverlayCategory = findViewById(R.id.text_overlay_category)
        textOverlayBuffer = findViewById(R.id.text_overlay_buffer)

        recyclerChannels.layoutManager = LinearLayoutManager(this)
        recyclerCategories.layoutManager = LinearLayoutManager(this)
        
        // Voice button focus styling
        btnVoiceSearch.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                btnVoiceSearch.setBackgroundColor(Color.parseColor("#E50914"))
            } else {
                btnVoiceSearch.setBackgroundColor(Color.parseColor("#33FFFFFF")) // Semi transparent white
            }
        }
        
        btnVoiceSearch.setOnClickListener {
            startVoiceRecognition()
        }

        // Search bar logic
        editSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Runs on every keystroke; an emptied box restores the selected category instead
                // of showing nothing.
                filterChannelsBySearch(s.toString())
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        // Ad SDK initialization and ad display on app open
        StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID", true)
        StartAppAd.showAd(this)

        initializePlayer()
        fetchChannels()
        // Register download receiver
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // RECEIVER_EXPORTED exists only from Android 13, hence the version branch; exported
            // lets the system DownloadManager broadcast reach the receiver.
            registerReceiver(onDownloadComplete, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), Context.RECEIVER_EXPORTED)
        } else {
            registerReceiver(onDownloadComplete, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        }
        
        checkForUpdates()
    }

    /**
     * Covers search intents delivered to an instance that is already running; launch intents are
     * handled after the channels load in fetchChannels.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        handleSearchIntent(intent)
    }

    /**
     * Ignores any intent that is not ACTION_SEARCH or whose query is empty, so ordinary launches
     * pass through here without effect.
     */
    private fun handleSearchIntent(intent: Intent?) {
        if (intent != null && intent.action == Intent.ACTION_SEARCH) {
            val searchQuery = intent.getStringExtra(SearchManager.QUERY)
            if (!searchQuery.isNullOrEmpty()) {
                searchAndPlayChannel(searchQuery)
            }
        }
    }

    /**
     * LibVLC is constructed on a worker thread, then the player is created and attached to the
     * video layout on the UI thread. The options set a 3000 ms network cache and let late frames
     * be dropped or skipped so live playback keeps moving.
     */
    private fun initializePlayer() {
        Thread {
            val options = ArrayList<String>()
            options.add("--aout=opensles") // OpenSL ES audio output
            options.add("--network-caching=3000")
            options.add("--drop-late-frames")
            options.add("--skip-frames")
            options.add("--avcodec-fast")
            val vlcInstance = LibVLC(this, options)
            
            runOnUiThread {
                // Built after onDestroy, it is released here, as nothing else would.
                if (isDestroyed) { vlcInstance.release(); return@runOnUiThread }
                libVLC = vlcInstance
                mediaPlayer = MediaPlayer(vlcInstance).apply {
                    attachViews(videoLayout, null, false, false)
                }
                isPlayerReady = true

                // Plays the channel that arrived while the player was being built, if any;
                // clearing it afterwards stops it from replaying.
                initialChannelToPlay?.let { playChannel(it) }
                initialChannelToPlay = null
            }
        }.start()
    }

    /**
     * Downloads the whole catalogue in one request with 10-second connect and read timeouts. A
     * non-200 status or a parse failure leaves the lists empty, with only a stack trace.
     */
    private fun fetchChannels() {
        Thread {
            try {
                val url = URL("${ServerConfig.apiBase}/api.php?action=get_all")
                val conn = url.openConnection() as HttpURLConnection
                conn.connectTimeout = 10000
                conn.readTimeout = 10000
                
                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val response = conn.inputStream.bufferedReader().use { it.readText() }
                    val apiResponse = Gson().fromJson(response, ApiResponse::class.java)
                    
                    allChannels = apiResponse.channels
                    
                    // Prepare categories list
                    val localCategories = mutableListOf<ApiCategory>()
                    // Id "0" is the all-channels entry that filterChannelsByCategory treats
                    // specially.
                    localCategories.add(ApiCategory("0", "Todos"))
                    
                    // Move the featured category to the front
                    val sortedCats = apiResponse.categories.toMutableList()
                    val mundialCat = sortedCats.find { it.name.lowercase().contains("mundial") || it.name.lowercase().contains("destacad") }
                    if (mundialCat != null) {
                        sortedCats.remove(mundialCat)
                        sortedCats.add(0, mundialCat)
                    }
                    
                    localCategories.addAll(sortedCats)
                    categoriesList = localCategories
                    
                    // With no featured category the screen starts on the all-channels entry and
                    // plays its first channel.
                    val initialCatId = mundialCat?.id ?: "0"
                    
                    runOnUiThread {
                        // The fetch can outlive the activity, so views are not touched after
                        // destruction.
                        if (isDestroyed) return@runOnUiThread
                        // Categories whose name contains "Adulto", in any case, go through the
                        // password dialog. A null id falls back to "0", which shows every channel.
                        val catAdapter = CategoryAdapter(localCategories) { category ->
                            val isBlocked = category.name?.contains("Adulto", ignoreCase = true) == true
                            val catId = category.id ?: "0"
                            if (isBlocked) {
                                promptAdultPassword(catId)
                            } else {
                                filterChannelsByCategory(catId, false)
                            }
                        }
                        // Marks the start category before the adapter is attached, so the
                        // selection is drawn at the first bind.
                        val initialPos = localCategories.indexOfFirst { it.id == initialCatId }
                        if (initialPos >= 0) {
                            catAdapter.setSelectedPosition(initialPos)
                        }
                        recyclerCategories.adapter = catAdapter

                        filterChannelsByCategory(initialCatId, true)
                        // A launch search can only be matched once the channels are here.
                        handleSearchIntent(intent)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }.start()
    }

    /**
     * Shows a password field in a dialog. The category filter is applied only from the positive
     * button; a mismatch opens a second notice dialog and leaves the list unchanged.
     */
    private fun promptAdultPassword(catId: String) {
        val input = EditText(this)
        input.inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
        AlertDialog.Builder(this)
            .setTitle("Control Parental")
            .setMessage("Ingrese la contraseña para contenido de adultos:")
            .setView(input)
            .setPositiveButton("Ingresar") { _, _ ->
                val password = input.text.toString()
                if (password == "adulto") {
                    filterChannelsByCategory(catId, false)
                } else {
                    AlertDialog.Builder(this)
                        .setMessage("Contraseña incorrecta")
                        .setPositiveButton("OK", null)
                        .show()
                }
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    /**
     * "0" selects every channel; any other id keeps only channels whose category_id equals it
     * exactly. Only the initial load asks for auto-play, so picking a category later just swaps
     * the list.
     */
    private fun filterChannelsByCategory(catId: String, autoPlayFirst: Boolean) {
        val filtered = if (catId == "0") {
            allChannels
        } else {
            allChannels.filter { it.category_id == catId }
        }
        
        if (channelAdapter == null) {
            // Choosing a row plays it and closes the sidebar, which returns focus to the video.
            channelAdapter = ChannelAdapter(filtered) { channel ->
                playChannel(channel)
                hideSidebar()
            }
            recyclerChannels.adapter = channelAdapter
        } else {
            channelAdapter?.updateData(filtered)
        }
        
        // An empty category plays nothing and leaves the current stream running.
        if (autoPlayFirst && filtered.isNotEmpty()) {
            playChannel(filtered[0])
        }
    }

    /**
     * Every path into playback goes through here. Before the player exists it only remembers the
     * channel. Otherwise it records the channel, counts the change for ads, drops any
     * simulated-series listener and pending re-sync, then either starts a series fetch or plays
     * the URL directly with hardware decoding and shows the overlay. A channel without a
     * stream_url still counts as a change and clears the listener, but leaves the old media
     * playing.
     */
    private fun playChannel(channel: ApiChannel) {
        if (!isPlayerReady) {
            initialChannelToPlay = channel
            return
        }

        currentPlayingChannel = channel

        // Show an ad every 10 channel changes
        channelChangeCount++
        if (channelChangeCount % 10 == 0 && channelChangeCount > 0) {
            StartAppAd.showAd(this)
        }

        // Without this, a direct stream reached after a simulated channel would reload the series
        // when it ended.
        mediaPlayer?.setEventListener(null) // Clear previous simulation listener
        simulatedTimerHandler.removeCallbacksAndMessages(null)

        val url = channel.stream_url ?: return

        // Simulated 24/7 streams use "simulated:<seriesId>"
        if (url.startsWith("simulated:")) {
            // Takes the text between the first and second colons; "simulated:abc" gives "abc".
            val seriesId = url.split(":")[1]
            playSimulatedLive(seriesId, channel)
            return
        }

        val media = Media(libVLC, Uri.parse(url)).apply {
            setHWDecoderEnabled(true, true) // Hardware acceleration
        }
        // The player keeps the media it was given, so the local reference is released right after
        // setMedia.
        mediaPlayer?.setMedia(media)
        media.release()
        mediaPlayer?.play()

        showChannelOverlay(channel)
    }

    /**
     * Counts channel changes for this activity's lifetime only; it is not saved, so a recreated
     * activity starts again at zero.
     */
    private var channelChangeCount = 0
    /**
     * Kept apart from overlayHandler so that playChannel can cancel pending re-syncs without
     * stopping the overlay timers.
     */
    private var simulatedTimerHandler = Handler(Looper.getMainLooper())

    /**
     * Fetches the series schedule from the streams server on a worker thread with 5-second
     * timeouts; failures are only logged, and the previous media keeps playing.
     */
    private fun playSimulatedLive(seriesId: String, channel: ApiChannel) {
        Thread {
            try {
                val url = URL("${ServerConfig.streamsBase}/247/${seriesId}.json")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 5000
                conn.readTimeout = 5000

                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val response = conn.inputStream.bufferedReader().use { it.readText() }
                    val seriesJson = org.json.JSONObject(response)

                    runOnUiThread {
                        // The fetch is asynchronous, and the user may have switched channels or
                        // closed the app before it returns.
                        if (!isDestroyed && currentPlayingChannel?.id == channel.id) {
                            syncAndPlaySimulated(seriesJson, channel)
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }.start()
    }

    /**
     * Works out which episode should be on air now, and how far into it. The seconds elapsed since
     * a fixed epoch are treated as a position within a loop of total_duration seconds. Example:
     * with a total of 3600 and 10000 seconds elapsed, the offset is 2800; with three 1200-second
     * episodes the first two sum to 2400, so the third starts at 400 seconds. If the episode
     * durations add up to no more than the offset, no episode matches and nothing plays.
     */
    private fun syncAndPlaySimulated(seriesJson: org.json.JSONObject, channel: ApiChannel) {
        // Abort if user has switched channels in the meantime
        if (currentPlayingChannel?.id != channel.id) return

        val totalDuration = seriesJson.optLong("total_duration", 0)
        // A zero or missing total would make the modulo divide by zero, so the series is skipped.
        if (totalDuration == 0L) return

        val currentTimeSeconds = System.currentTimeMillis() / 1000
        val epoch = 1704067200L // Jan 1 2024
        var diffSecs = currentTimeSeconds - epoch
        // A clock set earlier than the epoch is clamped to zero, so the offset is never negative.
        if (diffSecs < 0) diffSecs = 0

        val currentOffsetSeconds = diffSecs % totalDuration

        var accumulated = 0L
        var playingEpUrl: String? = null
        var playingEpStartSecs = 0L

        val playlist = seriesJson.optJSONArray("playlist") ?: return
        for (i in 0 until playlist.length()) {
            val ep = playlist.optJSONObject(i) ?: continue
            val dur = ep.optLong("duration", 0)
            // The first episode whose end lies past the offset is the one on air; an episode
            // without a duration counts as zero length and is passed over.
            if (accumulated + dur > currentOffsetSeconds) {
                playingEpUrl = ep.optString("url")
                playingEpStartSecs = currentOffsetSeconds - accumulated
                break
            }
            accumulated += dur
        }

        if (playingEpUrl != null) {
            val media = Media(libVLC, Uri.parse(playingEpUrl)).apply {
                setHWDecoderEnabled(true, true)
                // Seeks into the episode, so everyone tuning in at the same moment sees the same
                // point.
                addOption(":start-time=${playingEpStartSecs}")
            }
            mediaPlayer?.setMedia(media)
            media.release()

            // Re-sync to the next episode when the current one ends
            mediaPlayer?.setEventListener { event ->
                if (event.type == MediaPlayer.Event.EndReached) {
                    simulatedTimerHandler.post {
                        syncAndPlaySimulated(seriesJson, channel)
                    }
                }
            }

            mediaPlayer?.play()
            showChannelOverlay(channel)
        }
    }

    /**
     * Shows number, name and category for eight seconds, with a bitrate readout refreshed every
     * second while visible. Both timers left by the previous channel are cancelled first, so quick
     * channel changes never stack tickers or hide the new overlay early.
     */
    private fun showChannelOverlay(channel: ApiChannel) {
        overlayChannelInfo.visibility = View.VISIBLE
        textOverlayChannelName.text = "${channel.channel_number} - ${channel.name}"
        
        val category = categoriesList.find { it.id == channel.category_id }
        // A channel whose category_id matches no loaded category falls back to a fixed label.
        val catName = category?.name ?: "Categoría Desconocida"
        textOverlayCategory.text = catName
        textOverlayBuffer.text = "Cargando buffer..."

        // Clear previous timers
        overlayRunnable?.let { overlayHandler.removeCallbacks(it) }
        bufferRunnable?.let { overlayHandler.removeCallbacks(it) }

        // Live Buffer ticker
        val ticker = object : Runnable {
            override fun run() {
                // The ticker stops itself once the overlay is hidden. When the media has no stats,
                // the last text stays but the ticker keeps running.
                if (overlayChannelInfo.visibility == View.VISIBLE) {
                    val media = mediaPlayer?.media
                    media?.stats?.let {
                        // A bitrate of zero or less is shown as still loading.
                        val bps = it.demuxBitrate
                        if (bps > 0) {
                            val mbps = bps * 8
                            textOverlayBuffer.text = "Buffer: ${String.format("%.2f", mbps)} Mbps"
                        } else {
                            textOverlayBuffer.text = "Cargando buffer..."
                        }
                    }
                    overlayHandler.postDelayed(this, 1000)
                }
            }
        }
        bufferRunnable = ticker
        overlayHandler.post(ticker)

        // Hide overlay after 8 seconds
        val r = Runnable {
            // Removing the ticker here cancels its pending tick at once rather than waiting for
            // its own visibility check.
            overlayChannelInfo.visibility = View.GONE
            bufferRunnable?.let { overlayHandler.removeCallbacks(it) }
        }
        overlayRunnable = r
        overlayHandler.postDelayed(r, 8000)
    }

    /**
     * When the sidebar is hidden, remote keys open it; search and voice keys open it and start
     * speech input; Back or Escape close it when it is open. Keys not consumed here go to the
     * default handling, for example Back with the sidebar hidden, or Enter inside the open
     * sidebar, so the lists can react.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_ENTER,
            KeyEvent.KEYCODE_MENU,
            KeyEvent.KEYCODE_DPAD_LEFT,
            KeyEvent.KEYCODE_C -> {
                // With the sidebar already open these keys fall through, so the focused row
                // handles Enter and Left.
                if (!isSidebarVisible) {
                    showSidebar()
                    return true
                }
            }
            KeyEvent.KEYCODE_SEARCH,
            KeyEvent.KEYCODE_VOICE_ASSIST -> {
                if (!isSidebarVisible) showSidebar()
                startVoiceRecognition()
                return true
            }
            KeyEvent.KEYCODE_BACK,
            KeyEvent.KEYCODE_ESCAPE -> {
                if (isSidebarVisible) {
                    hideSidebar()
                    return true
                }
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Launches the system speech recognizer in free-form mode; a device without one shows a toast
     * instead.
     */
    private fun startVoiceRecognition() {
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_PROMPT, "Diga el nombre del canal (ej. Mega)")
        }
        try {
            startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, "Tu dispositivo no soporta búsqueda por voz", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Only the top-ranked transcript is searched; cancelled results and other request codes are
     * ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == VOICE_RECOGNITION_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            val results = data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            if (!results.isNullOrEmpty()) {
                val spokenText = results[0]
                searchAndPlayChannel(spokenText)
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Turns a spoken or typed query into one channel to play. Longer phrases are removed first:
     * removing "quiero ver" before "quiero ver el canal" would leave a stray "el". "canal" is also
     * removed wherever it appears, even inside a name. An exact name match wins over a substring
     * match, which wins over any single word longer than two letters. For "mega hd", if no name
     * contains the whole phrase, the word stage matches on "mega", while "hd" is too short to
     * count.
     */
    private fun searchAndPlayChannel(query: String) {
        // Strip out typical voice helper phrases
        val cleanQuery = query.lowercase()
            .replace("quiero ver el canal", "")
            .replace("quiero ver", "")
            .replace("pon el canal", "")
            .replace("canal", "")
            .trim()

        // A query made only of helper words, such as "canal", stops here without a toast.
        if (cleanQuery.isEmpty()) return

        // Try an exact name match, then a substring match
        var match = allChannels.find { it.name?.equals(cleanQuery, ignoreCase = true) == true }
        if (match == null) {
            match = allChannels.find { it.name?.contains(cleanQuery, ignoreCase = true) == true }
        }
        // Partial match
        if (match == null) {
            val words = cleanQuery.split(" ")
            match = allChannels.find { ch ->
                words.any { w -> w.length > 2 && ch.name?.contains(w, ignoreCase = true) == true }
            }
        }

        // A match from any category plays even when the sidebar shows a different category.
        if (match != null) {
            playChannel(match)
            hideSidebar()
            Toast.makeText(this, "Sintonizando: ${match.name}", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(this, "No se encontró el canal: $cleanQuery", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Searches all channels regardless of the selected category, matching name substrings without
     * regard to case. Clearing the box restores the selected category's list without auto-playing.
     */
    private fun filterChannelsBySearch(query: String) {
        if (query.isEmpty()) {
            // Restore category filter
            val catAdapter = recyclerCategories.adapter as? CategoryAdapter
            val selectedCat = catAdapter?.getCurrentSelectedCategory()
            if (selectedCat != null) {
                filterChannelsByCategory(selectedCat.id ?: "0", false)
            }
            return
        }
        val filtered = allChannels.filter { it.name?.contains(query, ignoreCase = true) == true }
        // Does nothing while the adapter is still null, before the channels have loaded.
        channelAdapter?.updateData(filtered)
    }

    /**
     * Opens the sidebar with focus on the playing channel's row when that row is in the current
     * list, otherwise on the channel list, or on the categories when nothing has played yet.
     * Category focus is blocked while the sidebar appears, so the first focusable view inside it
     * cannot take focus. Every branch re-enables it once focus is placed.
     */
    private fun showSidebar() {
        // Block categories from stealing focus
        recyclerCategories.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        sidebar.visibility = View.VISIBLE
        isSidebarVisible = true

        val adapter = channelAdapter
        if (currentPlayingChannel != null && adapter != null) {
            val pos = adapter.getChannelPosition(currentPlayingChannel?.id)
            if (pos >= 0) {
                // Scrolls first, then waits for a layout pass with post, because the row's view
                // holder exists only after layout; if the holder is still missing, the list itself
                // takes focus.
                recyclerChannels.scrollToPosition(pos)
                recyclerChannels.post {
                    recyclerChannels.findViewHolderForAdapterPosition(pos)?.itemView?.requestFocus() ?: run {
                        recyclerChannels.requestFocus()
                    }
                    // Re-enable focus descendants after focus is moved
                    recyclerCategories.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
                }
            } else {
                recyclerChannels.requestFocus()
                recyclerCategories.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
            }
        } else {
            recyclerCategories.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
            recyclerCategories.requestFocus()
        }
    }

    /**
     * Moves focus to the highlighted category row, scrolling and waiting for a layout pass as
     * showSidebar does for channels. With no adapter or no selection, the list itself gets focus.
     */
    fun focusActiveCategory() {
        val catAdapter = recyclerCategories.adapter as? CategoryAdapter
        if (catAdapter != null) {
            val pos = catAdapter.currentSelectedPosition
            if (pos >= 0) {
                recyclerCategories.scrollToPosition(pos)
                recyclerCategories.post {
                    recyclerCategories.findViewHolderForAdapterPosition(pos)?.itemView?.requestFocus() ?: run {
                        recyclerCategories.requestFocus()
                    }
                }
            } else {
                recyclerCategories.requestFocus()
            }
        } else {
            recyclerCategories.requestFocus()
        }
    }

    private fun hideSidebar() {
        sidebar.visibility = View.GONE
        isSidebarVisible = false
        // Focus moves to the video layout so it does not stay on a row of the hidden list.
        videoLayout.requestFocus()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pending overlay ticks and re-syncs would otherwise reach the released player.
        overlayHandler.removeCallbacksAndMessages(null)
        simulatedTimerHandler.removeCallbacksAndMessages(null)
        // The player is released before the LibVLC instance it was created from, and the receiver
        // registered in onCreate is removed last.
        mediaPlayer?.release()
        libVLC?.release()
        unregisterReceiver(onDownloadComplete)
    }

    /**
     * Stays -1 until a download is queued; the receiver compares each broadcast's id with it.
     */
    private var downloadId: Long = -1
    /**
     * Compared with the server's "version" integer; only a strictly greater value offers an
     * update.
     */
    private val currentVersionCode = 12

    /**
     * Reads the version file with 5-second timeouts. A missing "version" or "apkUrl" key throws
     * and is caught, so no prompt appears.
     */
    private fun checkForUpdates() {
        Thread {
            try {
                val url = URL("${ServerConfig.apiBase}/version.json")
                val conn = url.openConnection() as HttpURLConnection
                conn.connectTimeout = 5000
                conn.readTimeout = 5000
                
                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val response = conn.inputStream.bufferedReader().use { it.readText() }
                    val json = org.json.JSONObject(response)
                    val serverVersion = json.getInt("version")
                    val apkUrl = json.getString("apkUrl")
                    
                    if (serverVersion > currentVersionCode) {
                        Handler(Looper.getMainLooper()).post {
                            if (!isDestroyed) promptUpdate(apkUrl)
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }.start()
    }

    /**
     * Cannot be dismissed by tapping outside or pressing Back, so the user must pick one of the
     * two buttons.
     */
    private fun promptUpdate(apkUrl: String) {
        AlertDialog.Builder(this)
            .setTitle("Actualización Disponible")
            .setMessage("Hay una nueva versión de MyTV. ¿Deseas descargarla e instalarla ahora?")
            .setPositiveButton("Actualizar") { _, _ ->
                startDownload(apkUrl)
            }
            .setNegativeButton("Más Tarde", null)
            .setCancelable(false)
            .show()
    }

    /**
     * Saves the APK as update.apk in the app's external downloads folder. Any earlier copy is
     * deleted first, so installApk later reads the new file at that fixed path. The returned id is
     * kept for the completion broadcast.
     */
    private fun startDownload(url: String) {
        val request = DownloadManager.Request(Uri.parse(url)).apply {
            setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)
            setTitle("MyTV Update")
            setDescription("Descargando nueva versión...")
            val apkFile = java.io.File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update.apk")
            if (apkFile.exists()) apkFile.delete()
            
            setDestinationUri(Uri.fromFile(apkFile))
        }
        
        val manager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
        downloadId = manager.enqueue(request)
    }

    /**
     * Receives completion broadcasts for downloads; only the one whose id matches downloadId
     * starts installation.
     */
    private val onDownloadComplete = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
            if (downloadId == id) {
                installApk()
            }
        }
    }

    /**
     * Reopens the fixed file and deletes it unless hasMatchingSigner passes. Otherwise it hands
     * the file to the package installer through a FileProvider content URI, with read permission
     * granted. Any exception is only logged.
     */
    private fun installApk() {
        try {
            val apkFile = java.io.File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update.apk")
            if (apkFile.exists()) {
                if (!hasMatchingSigner(apkFile)) {
                    apkFile.delete()
                    return
                }
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    // The authority must equal the one declared for the app's FileProvider, here
                    // the package name plus ".provider".
                    val uri = androidx.core.content.FileProvider.getUriForFile(
                        this@MainActivity,
                        "${packageName}.provider",
                        apkFile
                    )
                    setDataAndType(uri, "application/vnd.android.package-archive")
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
                }
                startActivity(intent)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Accepts the archive only when it names this app's package and its signer set is non-empty
     * and equal to the installed app's; comparing sets makes order irrelevant. From Android 9 the
     * signing-certificates data is read, and earlier versions use the older signatures array. Any
     * missing piece returns false.
     */
    @Suppress("DEPRECATION")
    private fun hasMatchingSigner(apkFile: java.io.File): Boolean {
        val pm = packageManager
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val flags = PackageManager.GET_SIGNING_CERTIFICATES
            val archive = pm.getPackageArchiveInfo(apkFile.absolutePath, flags) ?: return false
            if (archive.packageName != packageName) return false
            val archiveSigners = archive.signingInfo?.apkContentsSigners?.toSet() ?: return false
            val ownSigners = pm.getPackageInfo(packageName, flags).signingInfo?.apkContentsSigners?.toSet() ?: return false
            archiveSigners.isNotEmpty() && archiveSigners == ownSigners
        } else {
            val flags = PackageManager.GET_SIGNATURES
            val archive = pm.getPackageArchiveInfo(apkFile.absolutePath, flags) ?: return false
            if (archive.packageName != packageName) return false
            val archiveSigners = archive.signatures?.toSet() ?: return false
            val ownSigners = pm.getPackageInfo(packageName, flags).signatures?.toSet() ?: return false
            archiveSigners.isNotEmpty() && archiveSigners == ownSigners
        }
    }
}
