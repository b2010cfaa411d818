/*
 * Exception and value types for media code. MediaParseException is an IOException that the RTSP
 * parsers raise through createMalformed for malformed text. PlaybackError carries only a message,
 * and VideoDimensions holds a width and a height.
 */
package mediacore

import java.io.IOException

class MediaParseException(message: String?, cause: Throwable?) : IOException(message, cause) {
    companion object {
        @JvmStatic
        fun createMalformed(message: String?, cause: Throwable?) = MediaParseException(message, cause)
    }
}

class PlaybackError(message: String?) : Exception(message)

class VideoDimensions(@JvmField val width: Int, @JvmField val height: Int)
