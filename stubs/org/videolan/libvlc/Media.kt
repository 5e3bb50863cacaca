// Stand-in for LibVLC's Media: keeps its address and options; decodes nothing. It can't be made
// from a released LibVLC.
package org.videolan.libvlc

import android.net.Uri

class Media(val libVLC: LibVLC?, val uri: Uri) {
    val options = mutableListOf<String>()

    init {
        check(libVLC?.released != true) { "LibVLC is released" }
    }

    /** Filled by a renderer while it plays; nothing fills it here. */
    var stats: Stats? = null

    class Stats {
        var demuxBitrate = 0f
    }

    fun setHWDecoderEnabled(enabled: Boolean, force: Boolean) {}

    fun addOption(option: String) {
        options.add(option)
    }

    fun release() {}
}
