/*
 * Parses and formats the RTSP text that RtspClient exchanges: method names, Session,
 * WWW-Authenticate, RTP-Info and Range headers, SDP bodies, and user info in a URI. Methods travel
 * as the numbers 1 to 12 and are mapped to names through one table, so a request built with 4 goes
 * out as OPTIONS. AuthInfo turns credentials into a Basic or Digest Authorization value, which
 * RtspMessenger adds to each request. KeepAliveMonitor repeats an OPTIONS request on its handler.
 * RtspChannel joins message lines with CRLF and writes them on one background thread, in the order
 * they were sent.
 */
package rtsp

import android.net.Uri
import android.os.Handler
import android.os.Looper
import app.tasks.TaskRunnable
import collect.ArrayImmutableMap
import collect.ImmutableList
import mediacore.MediaParseException
import mediautil.MediaUtil
import session.RtspPlaybackException
import support.RtspMessageHandler
import java.io.OutputStream
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.Executors
import java.util.regex.Pattern

object RtspMessageUtil {
    /**
     * Group 1 is the status code and group 2 the reason, so "RTSP/1.0 200 OK" gives 200 and OK.
     */
    @JvmField val STATUS_LINE_PATTERN: Pattern = Pattern.compile("RTSP/1\\.0 (\\d+) (.+)")
    @JvmField val REQUEST_LINE_PATTERN: Pattern = Pattern.compile("([A-Z_]+) (.+) RTSP/1\\.0")
    const val LINE_SEPARATOR = "\r\n"

    // Method n is METHODS[n - 1].
    private val METHODS = arrayOf(
        "ANNOUNCE", "DESCRIBE", "GET_PARAMETER", "OPTIONS", "PAUSE", "PLAY",
        "PLAY_NOTIFY", "RECORD", "REDIRECT", "SETUP", "SET_PARAMETER", "TEARDOWN"
    )
    /**
     * Group 1 is the session id and group 2 the optional timeout in seconds. matches() needs the
     * whole header to fit, so any other parameter after the id fails.
     */
    private val SESSION_PATTERN = Pattern.compile("([\\w$\\-.+]+)(?:;\\s?timeout=(\\d+))?")
    /**
     * Group 1 is the scheme, group 2 all of its parameters.
     */
    private val AUTHENTICATE_PATTERN = Pattern.compile("(Basic|Digest)\\s+(.+)")
    /**
     * Only quoted name="value" pairs are picked up; an unquoted pair such as algorithm=MD5 is
     * skipped.
     */
    private val AUTH_PARAMETER_PATTERN = Pattern.compile("(\\w+)=\"([^\"]*)\"")

    @JvmStatic
    fun methodName(method: Int): String = METHODS.getOrNull(method - 1) ?: throw IllegalArgumentException("Unknown method $method")

    @JvmStatic
    fun parseMethod(name: String): Int {
        // Matching is exact and case-sensitive, so "options" throws.
        val index = METHODS.indexOf(name)
        if (index < 0) throw IllegalArgumentException("Unknown method $name")
        return index + 1
    }

    @JvmStatic
    fun parsePublicHeader(header: String?): List<Int> = header?.split(",")?.map { parseMethod(it.trim()) } ?: emptyList()

    /** "1234;timeout=30" gives id "1234" and 30000 ms; without a timeout the session lasts 60 s. */
    @JvmStatic
    fun parseSessionHeader(header: String): SessionInfo {
        val matcher = SESSION_PATTERN.matcher(header)
        if (!matcher.matches()) throw MediaParseException.createMalformed("Invalid Session header: $header", null)
        val timeout = matcher.group(2)
        // The timeout is in seconds and is multiplied by 1000; a value too long for a Long makes
        // toLong throw NumberFormatException, not a parse exception.
        return SessionInfo(matcher.group(1), if (timeout == null) 60_000L else timeout.toLong() * 1000)
    }

    @JvmStatic
    fun parseWwwAuthenticate(header: String): AuthInfo {
        val matcher = AUTHENTICATE_PATTERN.matcher(header)
        if (!matcher.matches()) throw MediaParseException.createMalformed("Invalid WWW-Authenticate header: $header", null)
        val parameters = HashMap<String, String>()
        val parameter = AUTH_PARAMETER_PATTERN.matcher(matcher.group(2))
        // A parameter named twice keeps its last value.
        while (parameter.find()) parameters[parameter.group(1)] = parameter.group(2)
        // Basic needs no nonce, and a missing realm becomes empty.
        if (matcher.group(1) == "Basic") return AuthInfo(1, parameters["realm"] ?: "", "", "")
        val realm = parameters["realm"]
        val nonce = parameters["nonce"]
        // Digest is rejected without both realm and nonce; opaque is optional.
        if (realm == null || nonce == null) throw MediaParseException.createMalformed("Invalid WWW-Authenticate header: $header", null)
        return AuthInfo(2, realm, nonce, parameters["opaque"] ?: "")
    }

    /** The credentials of "user:password@" in [uri], or null. */
    @JvmStatic
    fun parseUserInfo(uri: Uri): Credentials? {
        // Uri returns decoded user info; "user@host" has no colon, so it gives no password and no
        // credentials.
        val userInfo = uri.userInfo ?: return null
        val colon = userInfo.indexOf(':')
        // Splits at the first colon, so "u:p:q" gives user u and password "p:q".
        return if (colon < 0) null else Credentials(userInfo.substring(0, colon), userInfo.substring(colon + 1))
    }

    /** [reference] as it is when absolute, else appended to [base]. */
    @JvmStatic
    fun resolve(base: Uri, reference: String): Uri =
        if (reference.contains("://")) Uri.parse(reference) else Uri.withAppendedPath(base, reference)
}

class SessionInfo(@JvmField val id: String, @JvmField val timeoutMs: Long)

class Credentials(@JvmField val username: String, @JvmField val password: String)

/** What a WWW-Authenticate header asks for: scheme 1 is Basic, 2 is Digest. */
class AuthInfo(@JvmField val scheme: Int, @JvmField val realm: String, @JvmField val nonce: String, @JvmField val opaque: String) {
    /**
     * Basic ignores the method and URI and gives base64 of "user:password". Digest uses no qop:
     * HA1 = md5(user:realm:password), HA2 = md5(METHOD:uri) and response = md5(HA1:nonce:HA2).
     */
    fun authorization(credentials: Credentials, method: Int, uri: Uri): String {
        if (scheme == 1) {
            return "Basic " + Base64.getEncoder().encodeToString("${credentials.username}:${credentials.password}".toByteArray())
        }
        val ha1 = md5("${credentials.username}:$realm:${credentials.password}")
        // Uses the request's full URI string, the same one that goes into the header's uri field.
        val ha2 = md5("${RtspMessageUtil.methodName(method)}:$uri")
        val response = md5("$ha1:$nonce:$ha2")
        val header = "Digest username=\"${credentials.username}\", realm=\"$realm\", nonce=\"$nonce\", uri=\"$uri\", response=\"$response\""
        // opaque is sent back only when the challenge had one.
        return if (opaque.isEmpty()) header else "$header, opaque=\"$opaque\""
    }

    private fun md5(text: String): String =
        MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
}

/**
 * extraHeaders are kept apart from the full headers, so that resendLast can rebuild the request
 * with them.
 */
class RtspRequest(
    @JvmField val uri: Uri,
    @JvmField val method: Int,
    @JvmField val headers: RtspHeaders,
    @JvmField val extraHeaders: ArrayImmutableMap<String, String>
)

class UnsupportedTransportException(message: String) : RtspPlaybackException(message)

/**
 * Session-level attributes, plus one MediaSection for each m= line, in order.
 */
class SessionDescription {
    @JvmField val attributes = HashMap<String, String>()
    @JvmField val media = ArrayList<MediaSection>()
}

class MediaSection(@JvmField val line: String) {
    @JvmField val attributes = HashMap<String, String>()
}

object SdpParser {
    /**
     * Group 1 is the one-letter type and group 2 the value after "=" and one optional space.
     */
    private val LINE_PATTERN = Pattern.compile("([a-z])=\\s?(.+)")

    @JvmStatic
    fun parse(body: String): SessionDescription {
        val description = SessionDescription()
        // Attributes go to the session until the first m= line, and after that to the latest media
        // section.
        var attributes = description.attributes
        // Accepts CRLF or bare LF line endings and skips blank lines.
        for (line in body.split("\r\n", "\n")) {
            if (line.isEmpty()) continue
            val matcher = LINE_PATTERN.matcher(line)
            if (!matcher.matches()) throw MediaParseException.createMalformed("Malformed SDP line: $line", null)
            val value = matcher.group(2)
            // Only m and a lines are kept; other types such as v or o must still match the pattern
            // but are dropped.
            when (matcher.group(1)) {
                "m" -> {
                    val section = MediaSection(value)
                    description.media.add(section)
                    attributes = section.attributes
                }
                "a" -> {
                    val colon = value.indexOf(':')
                    // "a=control:trackID=1" stores control → trackID=1, and a flag such as
                    // "a=recvonly" stores recvonly → empty. The split is at the first colon, and a
                    // repeated name keeps its last value.
                    if (colon < 0) attributes[value] = "" else attributes[value.substring(0, colon)] = value.substring(colon + 1)
                }
            }
        }
        return description
    }
}

class TrackTiming(@JvmField val uri: Uri, @JvmField val sequenceNumber: Int, @JvmField val rtpTimestamp: Long)

object RtpInfoParser {
    @JvmStatic
    fun parse(uri: Uri, header: String): ImmutableList<TrackTiming> {
        val timings = ArrayList<TrackTiming>()
        for (entry in header.split(",")) {
            var url: Uri? = null
            // -1 and TIME_UNSET mark values the entry did not give.
            var sequenceNumber = -1
            var rtpTimestamp = MediaUtil.TIME_UNSET
            for (attribute in entry.split(";")) {
                val equals = attribute.indexOf('=')
                // The name ends at the first '=', so "url=trackID=1" keeps "trackID=1" whole. With
                // no '=', equals + 1 is 0, and the value is the whole attribute.
                val value = attribute.substring(equals + 1).trim()
                try {
                    when (if (equals < 0) attribute else attribute.substring(0, equals).trim()) {
                        "url" -> url = RtspMessageUtil.resolve(uri, value)
                        "seq" -> sequenceNumber = value.toInt()
                        "rtptime" -> rtpTimestamp = value.toLong()
                        else -> throw MediaParseException.createMalformed("Invalid RTP-Info: $header", null)
                    }
                } catch (e: NumberFormatException) {
                    // A bad number is raised as the same parse exception, with the number error as
                    // its cause.
                    throw MediaParseException.createMalformed("Invalid RTP-Info: $header", e)
                }
            }
            // Each entry needs a url, plus at least one of seq and rtptime.
            if (url == null || (sequenceNumber == -1 && rtpTimestamp == MediaUtil.TIME_UNSET)) {
                throw MediaParseException.createMalformed("Invalid RTP-Info: $header", null)
            }
            timings.add(TrackTiming(url, sequenceNumber, rtpTimestamp))
        }
        return ImmutableList.copyOf(timings)
    }
}

class SessionTiming(@JvmField val startTimeMs: Long) {
    companion object {
        @JvmField val DEFAULT = SessionTiming(0)
        /**
         * Group 1 is the start, in decimal seconds or "now"; group 2 is the optional end, which
         * parse does not read.
         */
        private val NPT_PATTERN = Pattern.compile("npt=([.\\d]+|now)\\s?-\\s?([.\\d]+)?")

        /** "npt=5.2-10" starts at 5200 ms; "now" starts at 0. */
        @JvmStatic
        fun parse(range: String): SessionTiming {
            val matcher = NPT_PATTERN.matcher(range)
            if (!matcher.matches()) throw MediaParseException.createMalformed("Invalid Range: $range", null)
            val start = matcher.group(1)
            return SessionTiming(if (start == "now") 0 else Math.round((start.toDoubleOrNull() ?: throw MediaParseException.createMalformed("Invalid Range: $range", null)) * 1000))
        }
    }
}

fun interface SessionListener {
    fun onRequestFailed(message: String, cause: Throwable?)
}

interface PlaybackListener {
    fun onPlaybackStarted(startPositionUs: Long, trackTimings: List<TrackTiming>)

    fun onPlaybackError(error: RtspPlaybackException)
}

/**
 * Each run sends an OPTIONS (method 4) with the client's current session id to the client's URI,
 * then posts itself again. One post therefore keeps it repeating every delayMs.
 */
class KeepAliveMonitor(private val client: RtspClient, private val delayMs: Long) : Runnable {
    @JvmField var started = false
    /**
     * Bound to the looper of the thread that builds it; that thread must have a looper, or !!
     * throws.
     */
    @JvmField val handler = Handler(Looper.myLooper()!!)

    override fun run() {
        client.messenger.send(client.messenger.buildRequest(4, client.sessionId, RtspClient.NO_HEADERS, client.uri))
        handler.postDelayed(this, delayMs)
    }
}

class RtspSender(@JvmField val outputStream: OutputStream, @JvmField val channel: RtspChannel)

class RtspChannel(outputStream: OutputStream, @JvmField val listener: RtspMessageHandler) {
    @JvmField var closed = false
    private val sender = RtspSender(outputStream, this)
    /**
     * One daemon thread runs all writes in the order they were submitted, and it does not keep the
     * process alive.
     */
    private val thread = Executors.newSingleThreadExecutor { Thread(it, "RtspChannel").apply { isDaemon = true } }

    fun send(lines: List<*>) {
        // Lines are joined with CRLF and encoded before the write is queued, so later changes to
        // lines do not reach it.
        thread.execute(TaskRunnable(6, sender, lines.joinToString(RtspMessageUtil.LINE_SEPARATOR).toByteArray()))
    }
}
