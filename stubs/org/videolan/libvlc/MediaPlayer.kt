// Stand-in for LibVLC's MediaPlayer: keeps the media, listener and play state it is handed,
// and draws nothing. A renderer would send events to the listener. A released player can't be
// used.
package org.videolan.libvlc

import org.videolan.libvlc.util.VLCVideoLayout

class MediaPlayer(val libVLC: LibVLC) {
    var media: Media? = null
        get() = field.also { check(!released) { "MediaPlayer is released" } }
        private set
    var eventListener: EventListener? = null
        private set
    var isPlaying = false
        private set
    var released = false
        private set

    class Event(val type: Int) {
        companion object {
            const val EndReached = 0x109
        }
    }

    fun interface EventListener {
        fun onEvent(event: Event)
    }

    fun attachViews(layout: VLCVideoLayout, displayManager: Any?, enableSubtitles: Boolean, useTextureView: Boolean) {}

    fun setMedia(media: Media?) {
        check(!released) { "MediaPlayer is released" }
        this.media = media
        isPlaying = false
    }

    fun setEventListener(listener: EventListener?) {
        eventListener = listener
    }

    fun play() {
        isPlaying = media != null
    }

    fun release() {
        released = true
        isPlaying = false
    }
}
