// Stand-in for LibVLC's video surface: an empty frame, as no renderer draws here.
package org.videolan.libvlc.util

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class VLCVideoLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs)
