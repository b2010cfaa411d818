/*
 * Drives an RtspClient through whole exchanges without a network: each request the client writes
 * lands in a queue, and the test plays the server by feeding answer lines back through task 5 on
 * the client's handler. The listeners put messages, start positions, track timings and errors into
 * one events list, which each test compares at the end. The tests cover the OPTIONS, DESCRIBE,
 * SETUP and PLAY path with keep-alive, a missing DESCRIBE, a redirect, digest retries, failing
 * answers and requests sent by the server.
 */
package app.tasks

import android.net.Uri
import android.os.Looper
import collect.ImmutableList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rtsp.Credentials
import rtsp.PlaybackListener
import rtsp.RtspClient
import rtsp.RtspSender
import rtsp.TrackTiming
import session.RtspPlaybackException
import java.io.IOException
import java.io.OutputStream
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.MILLISECONDS

private const val OK = "RTSP/1.0 200 OK"

@RunWith(RobolectricTestRunner::class)
class RtspTasksTest {
    /**
     * A blocking queue with timed polls lets each step wait up to 5 s for the client's next write.
     */
    private val written = LinkedBlockingQueue<String>()
    private val events = ArrayList<Any>()
    private val client = RtspClient(
        Uri.parse("rtsp://host/live"), "test", { message, _ -> events.add(message) },
        object : PlaybackListener {
            override fun onPlaybackStarted(startPositionUs: Long, trackTimings: List<TrackTiming>) {
                events.add(startPositionUs)
                trackTimings.forEach { events.add("${it.uri} ${it.sequenceNumber} ${it.rtpTimestamp}") }
            }
            override fun onPlaybackError(error: RtspPlaybackException) { events.add(error) }
        },
        object : OutputStream() {
            // Only array writes are recorded; a byte-by-byte write throws, so the test expects
            // each message in one call.
            override fun write(b: Int) = throw IOException()
            override fun write(b: ByteArray, off: Int, len: Int) { written.add(String(b, off, len)) }
        },
        false
    )

    private fun receive(vararg lines: String) = TaskRunnable(5, client.handler, ImmutableList.copyOf(lines.toList())).run()

    /** Answers the next message that the client wrote with [lines], CSeq added; gives that message. */
    private fun answer(vararg lines: String): String {
        val message = written.poll(5000, MILLISECONDS)!!
        // The CSeq goes right after the status line, so an answer to a request carrying CSeq: 3
        // also carries CSeq: 3.
        receive(lines[0], Regex("CSeq: \\d+").find(message)!!.value, *lines.copyOfRange(1, lines.size))
        return message
    }

    /**
     * Also asserts that exactly one event arrived.
     */
    private fun error() = events.single() as RtspPlaybackException

    @Test
    fun aSessionGoesFromOptionsToPlay() {
        client.start()
        val options = answer(OK, "Public: OPTIONS, DESCRIBE, SETUP, PLAY", "")
        // After the blank line comes an SDP body with two tracks, one with a relative control URL
        // and one with an absolute one.
        val describe = answer(OK, "", "v=0", "m=video 0 RTP/AVP 96", "a=control:trackID=1", "m=audio 0 RTP/AVP 97", "a=control:rtsp://host/audio")
        val setups = List(2) { answer(OK, "Session: abc;timeout=40", "Transport: RTP/AVP;unicast", "") }
        val play = answer(OK, "Range: npt=5.2-", "RTP-Info: url=trackID=1;seq=7;rtptime=900", "")

        assertTrue(options.startsWith("OPTIONS rtsp://host/live RTSP/1.0\r\nCSeq: 0\r\nUser-Agent: test\r\n\r\n"))
        assertTrue(describe, describe.startsWith("DESCRIBE rtsp://host/live RTSP/1.0") && describe.contains("Accept: application/sdp"))
        // The relative control is resolved under the session URI, and the first SETUP has no
        // session yet.
        assertTrue(setups[0], setups[0].startsWith("SETUP rtsp://host/live/trackID=1 RTSP/1.0") && !setups[0].contains("Session"))
        assertTrue(setups[0].contains("Transport: RTP/AVP;unicast;client_port="))
        // The second SETUP sends the session id without its ;timeout part.
        assertTrue(setups[1], setups[1].startsWith("SETUP rtsp://host/audio RTSP/1.0") && setups[1].contains("Session: abc\r\n"))
        assertTrue(play, play.startsWith("PLAY rtsp://host/live RTSP/1.0") && play.contains("Session: abc\r\nRange: npt=0.000-"))
        assertEquals(2, client.state)
        // npt=5.2 becomes 5,200,000 µs; the RTP-Info entry is reported with its resolved URL,
        // sequence number and RTP time.
        assertEquals(listOf(5_200_000L, "rtsp://host/live/trackID=1 7 900"), events)
        // The keep-alive comes at half the 40 s session timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(19_999))
        assertNull(written.poll(200, MILLISECONDS))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertTrue(written.poll(5000, MILLISECONDS)!!.let { it.startsWith("OPTIONS") && it.contains("Session: abc") })
    }

    @Test
    fun optionsAnswersThatDoNotLeadToDescribeHere() {
        client.start()
        answer(OK, "Public: OPTIONS, PLAY", "")
        // A Public header without DESCRIBE is reported as a message event, not as an error.
        assertEquals(listOf("DESCRIBE not supported."), events)
        client.start()
        answer("RTSP/1.0 302 Moved", "Location: rtsp://other/live", "")
        // After a 302, the next request goes to the Location URI.
        assertTrue(written.poll(5000, MILLISECONDS)!!.startsWith("DESCRIBE rtsp://other/live RTSP/1.0"))
    }

    @Test
    fun a401IsAnsweredOnceWithCredentials() {
        client.credentials = Credentials("user", "secret")
        client.start()
        answer("RTSP/1.0 401 Unauthorized", "WWW-Authenticate: Digest realm=\"cam\", nonce=\"n1\"", "")
        val retry = answer("RTSP/1.0 401 Unauthorized", "WWW-Authenticate: Basic realm=\"cam\"", "")
        // The first challenge is answered with a Digest Authorization built from its realm and
        // nonce.
        assertTrue(retry, retry.startsWith("OPTIONS") && retry.contains("Authorization: Digest username=\"user\", realm=\"cam\", nonce=\"n1\", uri=\"rtsp://host/live\", response=\""))
        // A second 401 is not retried; it fails with the method and the status.
        assertEquals("OPTIONS 401", error().message)
    }

    @Test
    fun failingAnswersArePlaybackErrors() {
        client.credentials = Credentials("user", "secret")
        // Each row gives the request to send, its answer, and the expected error class with its
        // cause class, or with its message when there is no cause.
        for ((method, lines, expected) in listOf(
            Triple(4, arrayOf("RTSP/1.0 404 Not Found", ""), "RtspPlaybackException OPTIONS 404"),
            Triple(10, arrayOf("RTSP/1.0 461 Unsupported Transport", ""), "UnsupportedTransportException SETUP 461"),
            Triple(10, arrayOf(OK, "Session: ;bad", "Transport: RTP/AVP", ""), "RtspPlaybackException MediaParseException"),
            Triple(6, arrayOf(OK, "Range: npt=later", ""), "RtspPlaybackException MediaParseException"),
            Triple(4, arrayOf("RTSP/1.0 401 Unauthorized", "WWW-Authenticate: Bearer x", ""), "RtspPlaybackException MediaParseException")
        )) {
            events.clear()
            // Each case starts from state 1 with no old events.
            client.state = 1
            // SETUP goes out through setupQueue; the other requests are built and sent directly.
            if (method == 10) client.setupQueue.add(client.uri)
            if (method == 10) client.startNextSetup() else client.messenger.send(client.messenger.buildRequest(method, null, RtspClient.NO_HEADERS, client.uri))
            answer(*lines)
            assertEquals(expected, error().javaClass.simpleName + " " + (error().cause?.javaClass?.simpleName ?: error().message))
        }
    }

    @Test
    fun aServerRequestIsAnswered405AndTask6WritesAndReportsFailures() {
        receive("OPTIONS rtsp://host/live RTSP/1.0", "CSeq: 7", "")
        // A request from the server gets a 405 with its own CSeq.
        assertEquals("RTSP/1.0 405 Method Not Allowed\r\nCSeq: 7\r\nUser-Agent: test\r\n\r\n", written.poll(5000, MILLISECONDS))
        // intValue ends one past the server's CSeq of 7.
        assertEquals(8, client.messenger.intValue)
        val failing = object : OutputStream() { override fun write(b: Int) = throw IOException() }
        // OutputStream's array write falls back to write(int), which throws here, so any write
        // fails.
        TaskRunnable(6, RtspSender(failing, client.messageChannel), byteArrayOf(1)).run()
        assertTrue(error().cause is IOException)
    }
}
