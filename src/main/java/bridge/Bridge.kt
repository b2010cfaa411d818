/*
 * Small holders: one wraps a loader reference, and one pairs a video output with a listener for
 * size changes.
 */
package bridge

import mediacore.VideoDimensions

class LoaderHolder(@JvmField val loader: Any?)

fun interface VideoSizeListener {
    fun onVideoSizeChanged(size: VideoDimensions)
}

class VideoOutput(@JvmField val listener: VideoSizeListener)
