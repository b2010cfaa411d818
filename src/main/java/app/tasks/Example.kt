/*
 * Runs a small demo: two TaskRunnables of kinds 1 and 7 are built and run, and their results are
 * printed. An RtspClient is then wired to an in-memory stream whose writes land in a queue. After
 * start, the first request the client queued is printed. A server answer is then run through the
 * client's handler with a kind 5 task, and whatever the client writes next is printed.
 */
package app.tasks

import android.net.Uri
import collect.ImmutableList
import mediautil.ValueConsumer
import rtsp.PlaybackListener
import rtsp.RtspClient
import rtsp.TrackTiming
import session.RtspPlaybackException
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.util.concurrent.LinkedBlockingQueue

/** Builds a few TaskRunnables as an app would, runs them and prints what came out. */
fun main() {
    val copy = ByteArrayOutputStream()
    TaskRunnable(1, "some bytes".byteInputStream(), copy).run()
    println("task 1 copied: $copy")
    TaskRunnable(7, ValueConsumer { println("task 7 delivered: $it") }, 42).run()

    // An RTSP client whose messages land in a queue instead of a socket.
    val sent = LinkedBlockingQueue<String>()
    val server = object : OutputStream() {
        // A single-byte write goes through the array overload, so every write, whatever its size,
        // becomes one String in the queue.
        override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)
        override fun write(b: ByteArray, off: Int, len: Int) { sent.add(String(b, off, len)) }
    }
    val player = object : PlaybackListener {
        override fun onPlaybackStarted(startPositionUs: Long, trackTimings: List<TrackTiming>) = println("playing from $startPositionUs us")
        override fun onPlaybackError(error: RtspPlaybackException) = println("playback error: $error")
    }
    // The URI has no user info, so the client starts without credentials; false makes SETUP ask
    // for UDP client ports.
    val client = RtspClient(Uri.parse("rtsp://camera/live"), "example", { message, _ -> println("session failed: $message") }, player, server, false)
    client.start()
    // take blocks until the channel's background thread has written something.
    print("client sent:\n" + sent.take())
    // CSeq 0 matches the first request, because the client's messenger starts counting at 0.
    val answer = listOf("RTSP/1.0 200 OK", "CSeq: 0", "Public: OPTIONS, DESCRIBE, SETUP, PLAY", "")
    TaskRunnable(5, client.handler, ImmutableList.copyOf(answer)).run()
    print("task 5 took the OPTIONS answer; client sent:\n" + sent.take())
}
