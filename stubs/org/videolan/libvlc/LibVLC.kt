// Stand-in for LibVLC, the media renderer: its native libraries can't load on the JVM. It keeps
// the options it is given and renders nothing.
package org.videolan.libvlc

import android.content.Context

class LibVLC(val context: Context, val options: List<String>) {
    var released = false
        private set

    fun release() {
        released = true
    }
}
