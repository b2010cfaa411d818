/*
 * Builds and sends an RtspClient's requests, and passes analytics events to listeners.
 * RtspMessenger reads the client's user agent, session id, credentials and auth info while
 * building a request, and numbers it with the next CSeq. On send it records the request in the
 * client's pendingRequests under that CSeq, then hands the text lines to the client's message
 * channel. resendLast rebuilds the last sent request, so it needs an earlier send.
 * AnalyticsCollector stamps events with elapsed realtime and calls each listener in the order they
 * were added.
 */
package analytics

import android.net.Uri
import android.os.SystemClock
import collect.ArrayImmutableMap
import common.HeaderBuilder
import rtsp.RtspClient
import rtsp.RtspHeaders
import rtsp.RtspMessageUtil
import rtsp.RtspRequest

/**
 * Builds and sends a client's RTSP requests. For a client, [intValue] is its next CSeq and
 * [secondValue] the client; a response being built keeps its status code, headers and body in the
 * three values.
 */
class RtspMessenger(@JvmField var intValue: Int, kind: Int) {
    @JvmField var firstValue: Any? = null
    @JvmField var secondValue: Any? = null
    private var lastRequest: RtspRequest? = null

    /**
     * Each call takes the current CSeq and then advances it, so two requests built in turn get 0
     * and 1. Authorization is added only when both auth info and credentials are set. Extra
     * headers go in after the standard ones, in their map order.
     */
    fun buildRequest(method: Int, sessionId: String?, extraHeaders: ArrayImmutableMap<String, String>, uri: Uri): RtspRequest {
        val client = secondValue as RtspClient
        val builder = HeaderBuilder(intValue++, client.userAgent, sessionId)
        val authInfo = client.authInfo
        val credentials = client.credentials
        if (authInfo != null && credentials != null) builder.add("Authorization", authInfo.authorization(credentials, method, uri))
        val names = extraHeaders.keySet().keyIterator()
        while (names.hasNext()) {
            val name = names.next()
            builder.add(name, extraHeaders.get(name)!!)
        }
        return RtspRequest(uri, method, RtspHeaders(builder), extraHeaders)
    }

    fun send(request: RtspRequest) {
        val client = secondValue as RtspClient
        // The CSeq read back from the headers keys the pending map, so a reply with the same CSeq
        // can be matched to this request; parseInt throws on a non-numeric value.
        client.pendingRequests[Integer.parseInt(request.headers.get("CSeq"))] = request
        // Kept so that resendLast can rebuild it.
        lastRequest = request
        val lines = arrayListOf(RtspMessageUtil.methodName(request.method) + " " + request.uri + " RTSP/1.0")
        val names = request.headers.values.map.keySet().keyIterator()
        while (names.hasNext()) {
            val name = names.next()
            // A header with several values gets one "Name: value" line per value.
            for (value in request.headers.values.get(name)) lines.add("$name: $value")
        }
        // The empty line that ends the headers, then the empty body.
        lines.add("")
        lines.add("")
        // RtspChannel joins the lines with CRLF, so a message whose last header is "CSeq: 0" ends
        // in "CSeq: 0\r\n\r\n".
        client.messageChannel.send(lines)
    }

    fun resendLast() {
        // Throws if nothing has been sent yet.
        val last = lastRequest!!
        // The request keeps the old method, URI and extra headers, but gets a new CSeq, the
        // current session id and the current auth.
        send(buildRequest(last.method, (secondValue as RtspClient).sessionId, last.extraHeaders, last.uri))
    }
}

class AnalyticsEvent(@JvmField val kind: Int)

class AnalyticsCollector {
    @JvmField val listeners = ArrayList<(Long, Int, Any?) -> Unit>()

    /**
     * Milliseconds since boot, so event times keep increasing when the wall clock is changed.
     */
    fun createEventTime(): Long = SystemClock.elapsedRealtime()

    fun dispatch(eventTime: Long, eventId: Int, event: Any?) {
        // Runs synchronously in the order the listeners were added; a listener that throws stops
        // the ones after it.
        for (listener in listeners) listener(eventTime, eventId, event)
    }
}
