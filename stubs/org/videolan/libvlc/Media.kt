// Stand-in for LibVLC's Media: keeps its address, options and decoder setting; decodes nothing.
package org.videolan.libvlc

import android.net.Uri

class Media(val libVLC: LibVLC?, val uri: Uri) {
    val options = mutableListOf<String>()
    var hwDecoderEnabled = false
        private set

    /** Filled by a renderer while it plays; nothing fills it here. */
    var stats: Stats? = null

    class Stats {
        var demuxBitrate = 0f
    }

    fun setHWDecoderEnabled(enabled: Boolean, force: Boolean) {
        hwDecoderEnabled = enabled
    }

    fun addOption(option: String) {
        options.add(option)
    }

    fun release() {}
}
