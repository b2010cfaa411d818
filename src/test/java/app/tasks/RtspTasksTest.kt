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
import rtsp.PlaybackListener
import rtsp.RtspChannel
import rtsp.RtspClient
import rtsp.RtspSender
import rtsp.TrackTiming
import rtsp.UnsupportedTransportException
import session.RtspPlaybackException
import java.io.OutputStream
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class RtspTasksTest {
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
            override fun write(b: Int) = throw UnsupportedOperationException()
            override fun write(b: ByteArray, off: Int, len: Int) { written.add(String(b, off, len)) }
        },
        false
    )

    /** The next message the client wrote, with its CSeq. */
    private fun sent(): Pair<String, Int> {
        val message = written.poll(5, TimeUnit.SECONDS)!!
        return message to Regex("CSeq: (\\d+)").find(message)!!.groupValues[1].toInt()
    }

    private fun receive(vararg lines: String) = TaskRunnable(5, client.handler, ImmutableList.copyOf(lines.toList())).run()

    private fun error() = events.single() as RtspPlaybackException

    @Test
    fun aSessionGoesFromOptionsToPlay() {
        client.start()
        var (message, cseq) = sent()
        assertTrue(message.startsWith("OPTIONS rtsp://host/live RTSP/1.0\r\nCSeq: 0\r\nUser-Agent: test\r\n\r\n"))
        receive("RTSP/1.0 200 OK", "cseq: $cseq", "Public: OPTIONS, DESCRIBE, SETUP, PLAY", "")
        sent().let { (request, number) -> message = request; cseq = number }
        assertTrue(message, message.startsWith("DESCRIBE rtsp://host/live RTSP/1.0") && message.contains("Accept: application/sdp"))
        receive("RTSP/1.0 200 OK", "CSeq: $cseq", "", "v=0", "m=video 0 RTP/AVP 96", "a=control:trackID=1", "m=audio 0 RTP/AVP 97", "a=control:rtsp://host/audio")
        for (track in listOf("rtsp://host/live/trackID=1", "rtsp://host/audio")) {
            sent().let { (request, number) -> message = request; cseq = number }
            assertTrue(message, message.startsWith("SETUP $track RTSP/1.0") && message.contains("Transport: RTP/AVP;unicast;client_port="))
            assertEquals(track == "rtsp://host/audio", message.contains("Session: abc\r\n"))
            receive("RTSP/1.0 200 OK", "CSeq: $cseq", "Session: abc;timeout=40", "Transport: RTP/AVP;unicast", "")
        }
        sent().let { (request, number) -> message = request; cseq = number }
        assertTrue(message, message.startsWith("PLAY rtsp://host/live RTSP/1.0") && message.contains("Session: abc\r\nRange: npt=0.000-"))
        receive("RTSP/1.0 200 OK", "CSeq: $cseq", "Range: npt=5.2-", "RTP-Info: url=trackID=1;seq=7;rtptime=900", "")

        assertEquals(2, client.state)
        assertEquals(listOf(5_200_000L, "rtsp://host/live/trackID=1 7 900"), events)
        // The keep-alive comes at half the 40 s session timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(19_999))
        assertNull(written.poll(200, TimeUnit.MILLISECONDS))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        message = sent().first
        assertTrue(message, message.startsWith("OPTIONS rtsp://host/live RTSP/1.0") && message.contains("Session: abc"))
    }

    @Test
    fun aPublicListWithoutDescribeFailsTheSession() {
        client.start()
        receive("RTSP/1.0 200 OK", "CSeq: ${sent().second}", "Public: OPTIONS, PLAY", "")
        assertEquals(listOf("DESCRIBE not supported."), events)
    }

    @Test
    fun a401IsAnsweredOnceWithCredentials() {
        client.credentials = rtsp.Credentials("user", "secret")
        client.start()
        receive("RTSP/1.0 401 Unauthorized", "CSeq: ${sent().second}", "WWW-Authenticate: Digest realm=\"cam\", nonce=\"n1\"", "")
        val (message, cseq) = sent()
        assertTrue(message, message.startsWith("OPTIONS") && message.contains("Authorization: Digest username=\"user\", realm=\"cam\", nonce=\"n1\", uri=\"rtsp://host/live\", response=\""))
        receive("RTSP/1.0 401 Unauthorized", "CSeq: $cseq", "WWW-Authenticate: Basic realm=\"cam\"", "")
        assertEquals("OPTIONS 401", error().message)
    }

    @Test
    fun a461ToAUdpSetupIsAnUnsupportedTransport() {
        client.setupQueue.add(Uri.parse("rtsp://host/live/track1"))
        client.startNextSetup()
        receive("RTSP/1.0 461 Unsupported Transport", "CSeq: ${sent().second}", "")
        assertTrue(error() is UnsupportedTransportException)
    }

    @Test
    fun aRedirectSendsDescribeToTheLocation() {
        client.start()
        receive("RTSP/1.0 302 Moved", "CSeq: ${sent().second}", "Location: rtsp://other/live", "")
        assertTrue(sent().first.startsWith("DESCRIBE rtsp://other/live RTSP/1.0"))
    }

    @Test
    fun otherCodesAndMalformedHeadersArePlaybackErrors() {
        client.credentials = rtsp.Credentials("user", "secret")
        for ((method, answer) in listOf(
            4 to arrayOf("RTSP/1.0 404 Not Found"),
            10 to arrayOf("RTSP/1.0 200 OK", "Session: ;bad"),
            6 to arrayOf("RTSP/1.0 200 OK", "Range: npt=later"),
            4 to arrayOf("RTSP/1.0 401 Unauthorized", "WWW-Authenticate: Bearer x")
        )) {
            events.clear()
            client.state = 1
            client.messenger.send(client.messenger.buildRequest(method, null, RtspClient.NO_HEADERS, client.uri))
            receive(answer[0], "CSeq: ${sent().second}", *answer.copyOfRange(1, answer.size), "Transport: RTP/AVP", "")
            assertTrue(answer[0], error() is RtspPlaybackException)
        }
    }

    @Test
    fun aServerRequestIsAnswered405AndTask6WritesAndSurvivesFailures() {
        receive("OPTIONS rtsp://host/live RTSP/1.0", "CSeq: 7", "")
        assertEquals("RTSP/1.0 405 Method Not Allowed\r\nCSeq: 7\r\nUser-Agent: test\r\n\r\n", written.poll(5, TimeUnit.SECONDS))
        assertEquals(8, client.messenger.intValue)
        val failing = object : OutputStream() { override fun write(b: Int) = throw java.io.IOException("closed") }
        TaskRunnable(6, RtspSender(failing, RtspChannel(failing, null)), byteArrayOf(1)).run()
    }
}
