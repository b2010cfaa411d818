/*
 * IOException for RTSP playback failures, built from a message or a cause.
 */
package session

import java.io.IOException

open class RtspPlaybackException : IOException {
    constructor(message: String) : super(message)
    constructor(cause: Throwable) : super(cause)
}
