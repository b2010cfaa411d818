/*
 * Drives an RTSP session from the client side. start sends OPTIONS through messenger, which
 * numbers every request and records it in pendingRequests by CSeq. Each startNextSetup call takes
 * one track URI from setupQueue and sends its SETUP; when the queue is empty it sends PLAY from
 * position 0. messenger, handler and messageChannel are built from this object during
 * construction, after the fields they may read, such as userAgent and credentials, are set.
 */
package rtsp

import analytics.RtspMessenger
import android.net.Uri
import collect.ArrayImmutableMap
import mediautil.MediaUtil
import session.RtspPlaybackException
import support.RtspMessageHandler
import java.io.OutputStream
import java.util.ArrayDeque
import java.util.Locale

/**
 * One RTSP session with a server: OPTIONS, DESCRIBE, a SETUP per track, then PLAY. Its messages go
 * to [outputStream]; the server's answers come in through [handler]. State -1 is before the first
 * SETUP, 0 setting up, 1 ready, 2 playing.
 */
class RtspClient(
    @JvmField var uri: Uri,
    @JvmField val userAgent: String,
    @JvmField val sessionListener: SessionListener,
    @JvmField val playbackListener: PlaybackListener,
    outputStream: OutputStream,
    private val useTcp: Boolean
) {
    @JvmField var sessionId: String? = null
    @JvmField var state = -1
    /**
     * Starts at the same 60 s that parseSessionHeader gives a Session header with no timeout.
     */
    @JvmField var sessionTimeoutMs = 60_000L
    @JvmField var pendingSeekPositionUs = MediaUtil.TIME_UNSET
    /**
     * Taken from "user:password@" in the initial URI; when null, buildRequest adds no
     * Authorization header.
     */
    @JvmField var credentials: Credentials? = RtspMessageUtil.parseUserInfo(uri)
    @JvmField var authInfo: AuthInfo? = null
    @JvmField var authAttempted = false
    @JvmField var keepAliveMonitor: KeepAliveMonitor? = null
    /**
     * Keyed by CSeq; send adds every request here.
     */
    @JvmField val pendingRequests = HashMap<Int, RtspRequest>()

    /** The control URIs of the tracks that still need a SETUP. */
    @JvmField val setupQueue = ArrayDeque<Uri>()
    private var tracksSetUp = 0

    /**
     * The messenger finds this client through secondValue, so it is set at once; CSeq numbering
     * starts at 0.
     */
    @JvmField val messenger = RtspMessenger(0, 0).also { it.secondValue = this }
    @JvmField val handler = RtspMessageHandler(this)
    @JvmField val messageChannel = RtspChannel(outputStream, handler)

    fun start() {
        // OPTIONS (method 4) goes to the session URI, with no session id until one is set.
        messenger.send(messenger.buildRequest(4, sessionId, NO_HEADERS, uri))
    }

    fun startNextSetup() {
        val track = setupQueue.pollFirst()
        // With no track left, playback starts from the beginning.
        if (track == null) {
            play(0)
            return
        }
        state = 0
        // Each track takes the next pair: over TCP the first track gets interleaved channels 0-1
        // and the second 2-3; over UDP they get client ports 50000-50001 and 50002-50003.
        val n = 2 * tracksSetUp++
        val transport = if (useTcp) "RTP/AVP/TCP;unicast;interleaved=$n-${n + 1}" else "RTP/AVP;unicast;client_port=${50000 + n}-${50001 + n}"
        messenger.send(messenger.buildRequest(10, sessionId, ArrayImmutableMap.create(1, arrayOf<Any?>("Transport", transport), null), track))
    }

    fun play(positionUs: Long) {
        // Locale.US keeps the decimal point a period; 1,500,000 µs gives "npt=1.500-", with an
        // open end.
        val range = String.format(Locale.US, "npt=%.3f-", positionUs / 1_000_000.0)
        // PLAY (method 6) goes to the session URI, not to a track URI.
        messenger.send(messenger.buildRequest(6, sessionId, ArrayImmutableMap.create(1, arrayOf<Any?>("Range", range), null), uri))
    }

    companion object {
        /**
         * A shared empty map for requests with no extra headers.
         */
        @JvmField val NO_HEADERS = ArrayImmutableMap.create<String, String>(0, arrayOf(), null)

        @JvmStatic
        fun dispatchError(client: RtspClient, error: RtspPlaybackException) {
            client.playbackListener.onPlaybackError(error)
        }
    }
}
