/*
 * Runs one small deferred job chosen by an integer code, and casts the two stored inputs to
 * whatever types that job expects, so one Runnable class serves many unrelated callers. Most
 * branches pass a value on to a callback, listener or platform channel. The largest branch parses
 * an incoming RTSP message: a response moves the client's session state forward, and a request
 * from the server gets a 405 reply. Two private helpers handle the longer jobs: reporting an app
 * install once per application id, and creating one shared background Flutter engine for download
 * workers and attaching a method channel to it. Inputs are not checked before casting, so an input
 * of the wrong type for a code fails with ClassCastException when the job runs.
 */
package app.tasks

import analytics.AnalyticsEvent
import analytics.RtspMessenger

import attribution.AttributionIdProvider

import bridge.LoaderHolder
import bridge.VideoOutput

import callbacks.ReplyAdapter

import channels.CallChannel

import codecs.CodecProvider

import collect.ArrayImmutableList
import collect.ArrayImmutableMap
import collect.ImmutableList
import collect.ImmutableListBuilder

import common.HeaderBuilder
import common.MessageChannel
import common.TaggedPair
import common.ValueHolder

import crash.CrashGuard

import credentialerrors.CreateCredentialError
import credentialerrors.GetCredentialError

import credentials.CredentialCallback
import credentials.CredentialResult

import engine.BackgroundEngine

import graph.GraphRequests

import lists.ListUtils

import logging.SdkLogger

import mediacore.MediaParseException
import mediacore.PlaybackError
import mediacore.VideoDimensions

import mediautil.MediaUtil
import mediautil.ValueConsumer

import payload.EventData

import pigeon.PigeonSupport

import player.PlayerEvent
import player.PlayerListenerProxy
import player.VideoSizeEvent

import plugins.ReplyHandler
import plugins.TilePoint
import plugins.TileReplyHandler
import plugins.TileRequest

import register.CreateController

import render.RenderTask
import render.TaskContext

import replies.ReplyWrapper

import rtsp.KeepAliveMonitor
import rtsp.RtpInfoParser
import rtsp.RtspClient
import rtsp.RtspHeaders
import rtsp.RtspMessageUtil
import rtsp.RtspSender
import rtsp.SdpParser
import rtsp.SessionTiming
import rtsp.UnsupportedTransportException

import sdk.ApiResponse
import sdk.FacebookException
import sdk.FacebookSdk
import sdk.GraphRequestBatch
import sdk.LoggingBehavior
import sdk.RequestCallback

import session.RtspPlaybackException

import signin.SignInController

import support.FlutterBridge
import support.RtspMessageHandler

import text.LineJoiner

import video.EventTarget

import webview.JsChannel

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Pair
import android.view.View

import androidx.credentials.playservices.CredentialProviderPlayServicesImpl

import com.facebook.appevents.AppEventsLogger
import com.facebook.appevents.AppEventsLoggerImpl
import com.facebook.appevents.aam.MetadataViewObserver
import com.facebook.appevents.internal.AppEventsLoggerUtility
import com.google.common.base.Preconditions

import io.flutter.embedding.engine.loader.FlutterApplicationInfo
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingBackgroundService
import io.flutter.view.FlutterCallbackInformation

import java.io.InputStream
import java.io.OutputStream
import java.util.Locale
import java.util.concurrent.CountDownLatch

import kotlin.jvm.internal.Ref

import org.apache.tika.embedder.ExternalEmbedder
import org.json.JSONException

import vn.hunghd.flutterdownloader.DownloadWorker

/**
 * Runs one of several small tasks; [taskType] selects the task and [first] and [second] are its inputs.
 */
@Suppress("UNCHECKED_CAST")
class TaskRunnable(
    @JvmField val taskType: Int,
    @JvmField val first: Any?,
    @JvmField val second: Any?
) : Runnable {

    // The third argument is not used.
    constructor(first: Any?, second: Any?, third: Any?, taskType: Int) : this(taskType, first, second)

    /**
     * Each branch reads first and second with unchecked casts. Any code outside 0 to 28 falls
     * through to the final branch, which records a playback error on the player.
     */
    override fun run() {
        when (taskType) {
            0 -> {
                val intent = first as Intent
                val latch = second as CountDownLatch
                // The intent and latch go unchanged to the messaging service's shared background
                // executor, which runs the Dart callback in the background isolate.
                FlutterFirebaseMessagingBackgroundService.flutterBackgroundExecutor.executeDartCallbackInBackgroundIsolate(intent, latch)
            }
            1 -> {
                val inputStream = first as InputStream
                val os = second as OutputStream
                ExternalEmbedder.copyStream(inputStream, os)
            }
            2 -> {
                val context = first as TaskContext
                // Preparation runs before the section's lock is taken, so it is not serialized
                // with other holders of that lock. Entering the section and running the chained
                // task both happen while the lock is held, and the chained task runs right here on
                // this thread.
                context.preparer.prepare()
                val section = context.section
                val next = second as TaskRunnable
                synchronized(section.lock) {
                    section.enter()
                    next.run()
                }
            }
            3 -> {
                val task = first as RenderTask
                val result = task.result
                val format = task.format
                // The processed output goes into the task's own result holder. The last argument
                // to process is always 0 here.
                result.set(task.process(second as ValueHolder, format, 0))
            }
            4 -> {
                // Asks the Dart side for a map tile.
                val request = first as TileRequest
                val overlayRef = request.owner
                val api = overlayRef.api
                val zoom = request.zoom
                // The reply handlers are nested: the inner one wraps the request, the outer one
                // wraps the inner, and only the outer one is given to the reply adapter.
                val replyHandler = TileReplyHandler(request, 1)
                val outerReplyHandler = TileReplyHandler(replyHandler, 0)
                val overlayId = overlayRef.overlayId
                val point = second as TilePoint
                val suffix = api.channelSuffix
                // A non-empty suffix is added after a dot. For example, suffix "map1" gives
                // "...getTileOverlayTile.map1", while an empty suffix leaves the base channel name
                // unchanged.
                val channelName = PigeonSupport.concat(
                    "dev.flutter.pigeon.google_maps_flutter_android.MapsCallbackApi.getTileOverlayTile",
                    if (suffix.length > 0) "." + suffix else ""
                )
                val codec = CodecProvider.get()
                // The arguments travel as a three-element list in the order overlay id, tile
                // point, zoom, and the receiving side must decode them in that same order.
                MessageChannel(api.messenger, channelName, codec, null, 3)
                    .send(ListUtils.of(*arrayOf<Any?>(overlayId, point, zoom)), ReplyAdapter(20, outerReplyHandler, channelName))
            }
            5 -> {
                // Handles one received RTSP message: a response completes its pending request,
                // a request from the server is answered with 405.
                val handler = first as RtspMessageHandler
                val lines = second as ImmutableList<String>
                val rtspClient = handler.client
                val statusLinePattern = RtspMessageUtil.STATUS_LINE_PATTERN
                // Whether the first line matches the status-line pattern decides the branch:
                // either this is a reply to one of the client's own requests, or it is a request
                // that the server sent.
                val isResponse = statusLinePattern.matcher(lines.get(0)).matches()
                val messenger = rtspClient.messenger

                if (isResponse) {
                    val matcher = statusLinePattern.matcher(lines.get(0))
                    Preconditions.checkArgument(matcher.matches())
                    // Group 1 of the matched status line holds the numeric status code that the
                    // when below compares.
                    val statusCode = Integer.parseInt(matcher.group(1))
                    var emptyLineIndex = lines.indexOf("")
                    // The first empty line separates the headers from the body. checkArgument
                    // rejects a message that has no empty line, where indexOf returns -1.
                    Preconditions.checkArgument(emptyLineIndex > 0)
                    val headerLines = lines.subList(1, emptyLineIndex)
                    val headerBuilder = HeaderBuilder(19)
                    headerBuilder.addAll(headerLines)
                    val headers = RtspHeaders(headerBuilder)
                    val joiner = LineJoiner(RtspMessageUtil.LINE_SEPARATOR, 2)
                    // Stepping past the empty line keeps it out of the body. The remaining lines
                    // are joined with the RTSP line separator.
                    emptyLineIndex++
                    val body = joiner.join(lines.subList(emptyLineIndex, lines.size))

                    val cseq = Integer.parseInt(headers.get("CSeq"))
                    val pendingRequests = rtspClient.pendingRequests
                    // A response whose CSeq matches no pending request is ignored. A matched
                    // request is removed first, so a repeated response with the same CSeq is
                    // ignored as well.
                    val request = pendingRequests.get(cseq)
                    if (request != null) {
                        pendingRequests.remove(cseq)
                        val sessionListener = rtspClient.sessionListener
                        val method = request.method
                        try {
                            // Parse and argument failures from any branch below are caught at the
                            // end and reported through dispatchError, not thrown to the caller.
                            when (statusCode) {
                                200 -> {
                                    when (method) {
                                        1, 3, 7, 8, 9, 11, 12 -> {
                                            // Nothing to do for these methods.
                                        }
                                        2 -> {
                                            // The body is parsed as SDP and handed to the handler
                                            // together with the headers.
                                            handler.onDescribeResponse(TaggedPair(12, headers, SdpParser.parse(body)))
                                        }
                                        4 -> {
                                            // The Public header lists the methods the server
                                            // accepts. The describe request is sent only when no
                                            // keep-alive monitor exists yet, and it is reported as
                                            // a failure when the list is non-empty and lacks
                                            // method code 2. An empty list is treated as
                                            // permission to try.
                                            val publicMethods = ImmutableList.copyOf(RtspMessageUtil.parsePublicHeader(headers.get("Public")))
                                            if (rtspClient.keepAliveMonitor == null) {
                                                if (!publicMethods.isEmpty() && !publicMethods.contains(2)) {
                                                    sessionListener.onRequestFailed("DESCRIBE not supported.", null)
                                                } else {
                                                    val uri = rtspClient.uri
                                                    val sessionId = rtspClient.sessionId
                                                    // The request carries a single header, Accept:
                                                    // application/sdp, and reuses the client's current
                                                    // session id and URI.
                                                    messenger.send(messenger.buildRequest(2, sessionId, ArrayImmutableMap.create(1, arrayOf<Any?>("Accept", "application/sdp"), null), uri))
                                                }
                                            }
                                        }
                                        5 -> {
                                            handler.onPauseResponse()
                                        }
                                        10 -> {
                                            val sessionString = headers.get("Session")
                                            val transportString = headers.get("Transport")
                                            // Both headers are required. A missing one raises
                                            // MediaParseException, which the catch clauses below
                                            // turn into a playback error.
                                            if (sessionString == null || transportString == null) {
                                                throw MediaParseException.createMalformed("Missing mandatory session or transport header", null)
                                            }
                                            val sessionInfo = RtspMessageUtil.parseSessionHeader(sessionString)
                                            // A client in state -1 is rejected. Otherwise it moves
                                            // to state 1 and stores the session id and timeout
                                            // before going on to the next setup step.
                                            Preconditions.checkState(rtspClient.state != -1)
                                            rtspClient.state = 1
                                            rtspClient.sessionId = sessionInfo.id
                                            rtspClient.sessionTimeoutMs = sessionInfo.timeoutMs
                                            rtspClient.startNextSetup()
                                        }
                                        6 -> {
                                            val rangeString = headers.get("Range")
                                            // Without a Range header, the default timing is used.
                                            val timing = if (rangeString == null) SessionTiming.DEFAULT else SessionTiming.parse(rangeString)
                                            // An RTP-Info header that fails to parse gives an
                                            // empty track list instead of failing the whole
                                            // response.
                                            val trackTimings = try {
                                                val headerRtpInfo = headers.get("RTP-Info")
                                                if (headerRtpInfo == null) {
                                                    ArrayImmutableList.EMPTY
                                                } else {
                                                    RtpInfoParser.parse(rtspClient.uri, headerRtpInfo)
                                                }
                                            } catch (e: MediaParseException) {
                                                ArrayImmutableList.EMPTY
                                            }
                                            val trackTimingList = ImmutableList.copyOf(trackTimings)
                                            val state = rtspClient.state
                                            // This response is accepted only in state 1 or 2. In
                                            // any other state checkState throws
                                            // IllegalStateException, which the catch clauses below
                                            // do not handle.
                                            Preconditions.checkState(state == 1 || state == 2)
                                            rtspClient.state = 2
                                            if (rtspClient.keepAliveMonitor == null) {
                                                // The keep-alive period is half the session timeout;
                                                // for example, a 60000 ms timeout gives a 30000 ms
                                                // delay. The started flag keeps the monitor from
                                                // being posted twice.
                                                val delayMs = rtspClient.sessionTimeoutMs / 2L
                                                val monitor = KeepAliveMonitor(rtspClient, delayMs)
                                                rtspClient.keepAliveMonitor = monitor
                                                if (!monitor.started) {
                                                    monitor.started = true
                                                    monitor.handler.postDelayed(monitor, delayMs)
                                                }
                                            }
                                            // The pending seek position is cleared. The start
                                            // time, converted from milliseconds to microseconds,
                                            // then goes to the playback listener together with the
                                            // per-track timings.
                                            rtspClient.pendingSeekPositionUs = MediaUtil.TIME_UNSET
                                            rtspClient.playbackListener.onPlaybackStarted(MediaUtil.msToUs(timing.startTimeMs), trackTimingList)
                                        }
                                        else -> throw IllegalStateException()
                                    }
                                }
                                401 -> {
                                    // Authentication is retried only once. With credentials
                                    // present and no earlier attempt, the last request is resent
                                    // and authAttempted is set, so a second 401 becomes a playback
                                    // error.
                                    if (rtspClient.credentials != null && !rtspClient.authAttempted) {
                                        val headerName = RtspHeaders.normalizeName("WWW-Authenticate")
                                        val wwwAuthHeaderList = headers.values.get(headerName)
                                        if (wwwAuthHeaderList.isEmpty()) {
                                            throw MediaParseException.createMalformed("Missing WWW-Authenticate header in a 401 response.", null)
                                        }
                                        // Each WWW-Authenticate value is parsed in turn and
                                        // stored. The loop stops at the first entry with scheme 2;
                                        // if there is none, authInfo ends up as the last entry.
                                        var i = 0
                                        while (i < wwwAuthHeaderList.size) {
                                            val authInfo = RtspMessageUtil.parseWwwAuthenticate(wwwAuthHeaderList.get(i) as String)
                                            rtspClient.authInfo = authInfo
                                            if (authInfo.scheme == 2) {
                                                break
                                            }
                                            i++
                                        }
                                        messenger.resendLast()
                                        rtspClient.authAttempted = true
                                    } else {
                                        val errMsg = RtspMessageUtil.methodName(method) + " " + statusCode
                                        RtspClient.dispatchError(rtspClient, RtspPlaybackException(errMsg))
                                    }
                                }
                                461 -> {
                                    val errMsg = RtspMessageUtil.methodName(method) + " " + statusCode
                                    // A 461 reply to method code 10 whose Transport header lacks
                                    // "TCP" is reported as UnsupportedTransportException. Every
                                    // other 461 is reported as a generic playback error.
                                    val transParam = request.headers.get("Transport")
                                    RtspClient.dispatchError(
                                        rtspClient,
                                        if (method == 10 && !transParam.contains("TCP")) {
                                            UnsupportedTransportException(errMsg)
                                        } else {
                                            RtspPlaybackException(errMsg)
                                        }
                                    )
                                }
                                301, 302 -> {
                                    // A redirect resets the state to 0, unless the state is -1.
                                    if (rtspClient.state != -1) {
                                        rtspClient.state = 0
                                    }
                                    val loc = headers.get("Location")
                                    if (loc == null) {
                                        sessionListener.onRequestFailed("Redirection without new location.", null)
                                    } else {
                                        val addr = Uri.parse(loc)
                                        // The new URI replaces the old one, and credentials
                                        // embedded in it replace the stored ones only when
                                        // present. The describe request is then sent to the new
                                        // address.
                                        rtspClient.uri = addr
                                        val credentials = RtspMessageUtil.parseUserInfo(addr)
                                        if (credentials != null) {
                                            rtspClient.credentials = credentials
                                        }
                                        val addrUri = rtspClient.uri
                                        val sessionId = rtspClient.sessionId
                                        messenger.send(messenger.buildRequest(2, sessionId, ArrayImmutableMap.create(1, arrayOf<Any?>("Accept", "application/sdp"), null), addrUri))
                                    }
                                }
                                else -> {
                                    // Any other status becomes an error whose message is the
                                    // method name followed by the code, for example a method name
                                    // then " 404".
                                    val errMsg = RtspMessageUtil.methodName(method) + " " + statusCode
                                    RtspClient.dispatchError(rtspClient, RtspPlaybackException(errMsg))
                                }
                            }
                        } catch (e: MediaParseException) {
                            // Both exception types are wrapped with their original cause and
                            // reported through the same dispatch path.
                            RtspClient.dispatchError(rtspClient, RtspPlaybackException(e))
                        } catch (e: IllegalArgumentException) {
                            RtspClient.dispatchError(rtspClient, RtspPlaybackException(e))
                        }
                    }
                } else {
                    // A request sent by the server.
                    val requestLine = lines.get(0)
                    val matcherReq = RtspMessageUtil.REQUEST_LINE_PATTERN.matcher(requestLine)
                    // The request line must match the request pattern. This check sits outside any
                    // try block, so a mismatch throws to the caller.
                    Preconditions.checkArgument(matcherReq.matches())

                    RtspMessageUtil.parseMethod(matcherReq.group(1))
                    Uri.parse(matcherReq.group(2))

                    var emptyLineIndex = lines.indexOf("")
                    Preconditions.checkArgument(emptyLineIndex > 0)

                    val headerLines = lines.subList(1, emptyLineIndex)
                    val headerBuilder = HeaderBuilder(19)
                    headerBuilder.addAll(headerLines)
                    val headers = RtspHeaders(headerBuilder)

                    val joiner = LineJoiner(RtspMessageUtil.LINE_SEPARATOR, 2)
                    emptyLineIndex++
                    joiner.join(lines.subList(emptyLineIndex, lines.size))

                    // The server's CSeq is echoed in the response headers, along with the client's
                    // user agent and session id.
                    var cseq = Integer.parseInt(headers.get("CSeq"))

                    val owner = messenger.secondValue as RtspClient
                    val responseHeaders = RtspHeaders(HeaderBuilder(cseq, owner.userAgent, owner.sessionId))

                    // Every request from the server is answered with "Method Not Allowed".
                    val response = RtspMessenger(0, 0)
                    // The response is built with status 405, these headers and an empty body,
                    // whatever the request was.
                    response.intValue = 405
                    response.firstValue = responseHeaders
                    response.secondValue = ""

                    val sentHeaders = response.firstValue as RtspHeaders
                    // The response cannot be sent without a CSeq header.
                    Preconditions.checkArgument(sentHeaders.get("CSeq") != null)

                    val lineBuilder = ImmutableListBuilder(4)
                    val code = response.intValue

                    // Only the listed codes have reason phrases, and any other code throws
                    // IllegalArgumentException. On this path the code is always 405.
                    val statusString = when (code) {
                        200 -> "OK"
                        301 -> "Move Permanently"
                        302 -> "Move Temporarily"
                        400 -> "Bad Request"
                        401 -> "Unauthorized"
                        404 -> "Not Found"
                        405 -> "Method Not Allowed"
                        454 -> "Session Not Found"
                        455 -> "Method Not Valid In This State"
                        456 -> "Header Field Not Valid"
                        457 -> "Invalid Range"
                        461 -> "Unsupported Transport"
                        500 -> "Internal Server Error"
                        505 -> "RTSP Version Not Supported"
                        else -> throw IllegalArgumentException()
                    }

                    // The first line becomes "RTSP/1.0 405 Method Not Allowed". It is followed by
                    // one "name: value" line per header value, then an empty line, then the body.
                    lineBuilder.add("RTSP/1.0 " + code + " " + statusString)
                    val multimap = sentHeaders.values
                    val iter = multimap.map.keySet().keyIterator()
                    while (iter.hasNext()) {
                        val key = iter.next() as String
                        val values = multimap.get(key)
                        var i = 0
                        while (i < values.size) {
                            // Locale.US keeps the formatting independent of the device locale. A
                            // header with several values produces one line per value.
                            lineBuilder.add(String.format(Locale.US, "%s: %s", key, values.get(i)))
                            i++
                        }
                    }
                    lineBuilder.add("")
                    lineBuilder.add(response.secondValue as String)
                    val responseLines = lineBuilder.build()

                    owner.messageChannel.send(responseLines)
                    // After this, the messenger's counter is at least one more than the server's
                    // CSeq. For example, a server CSeq of 7 raises a lower counter to 8 and leaves
                    // a higher one unchanged.
                    cseq++
                    messenger.intValue = Math.max(messenger.intValue, cseq)
                }
            }
            6 -> {
                val sender = first as RtspSender
                val bytes = second as ByteArray
                try {
                    // A write failure is reported to the channel listener only while the channel
                    // is open. Failures after the channel has closed are dropped.
                    sender.outputStream.write(bytes)
                } catch (e: Exception) {
                    if (!sender.channel.closed) {
                        val listener = sender.channel.listener
                        listener.onSendingFailed(e)
                    }
                }
            }
            // The stored second value is handed unchanged to the consumer, null included.
            7 -> {
                (first as ValueConsumer).accept(second)
            }
            8 -> {
                val target = first as EventTarget
                val data = second as EventData
                target.onEvent(data)
            }
            9 -> {
                val callback = first as CredentialCallback
                val t = second as Exception
                // Failure reporting is delegated to the Play Services credential provider, with
                // the callback and the exception.
                CredentialProviderPlayServicesImpl.reportFailure(callback, t)
            }
            10 -> {
                val callback = first as CredentialCallback
                val errorRef = second as Ref.ObjectRef<*>
                CredentialProviderPlayServicesImpl.reportError(callback, errorRef)
            }
            11 -> {
                val callback = first as CredentialCallback
                // The second value goes to onError without a cast, so the callback receives
                // whatever object was stored.
                callback.onError(second)
            }
            12 -> {
                val callback = first as CredentialCallback
                val res = second as CredentialResult
                callback.onResult(res)
            }
            13 -> {
                // Runs the install helper, which reads the context and application id from first
                // and second.
                logInstallEvent()
            }
            14 -> {
                val callbackResponses = first as ArrayList<Pair<*, *>>
                val batch = second as GraphRequestBatch
                // Callbacks for individual requests run first, in list order, and the batch's own
                // callbacks run only after all of them.
                for (pair in callbackResponses) {
                    val callback = pair.first as RequestCallback
                    val response = pair.second
                    callback.onCompleted(response as ApiResponse)
                }
                for (batchCallback in batch.callbacks) {
                    batchCallback.action.run()
                }
            }
            15 -> {
                // Forwards a JavaScript channel message to the Dart side.
                val pigeonResult = ReplyHandler(6)
                val channel = first as JsChannel
                val api = channel.api
                val str = second as String
                val registrar = api.registrar
                // If the channel object is no longer tracked by the instance manager, nothing is
                // sent to the Dart side.
                if (!registrar.instanceManager.containsInstance(channel)) {
                    PigeonSupport.createError(
                        "missing-instance-error",
                        "Callback to `JavaScriptChannel.postMessage` failed because native instance was not in the instance manager.",
                        ""
                    )
                } else {
                    val codec = registrar.getCodec()
                    // The message goes out as a two-element list: the channel object and the
                    // posted string.
                    MessageChannel(
                        registrar.messenger,
                        "dev.flutter.pigeon.webview_flutter_android.JavaScriptChannel.postMessage",
                        codec,
                        null,
                        3
                    ).send(
                        ListUtils.of(*arrayOf<Any?>(channel, str)),
                        ReplyWrapper(pigeonResult, 17)
                    )
                }
            }
            16 -> {
                // Runs the background-engine helper, which reads the worker and context from first
                // and second.
                initBackgroundCallback()
            }
            17 -> {
                val downloadWorker = first as DownloadWorker
                val channel = downloadWorker.backgroundChannel
                // The background channel is null until one has been attached, in which case
                // nothing is sent.
                if (channel != null) {
                    // The method name is empty, and the argument list is passed unchanged with no
                    // result callback.
                    channel.invokeMethod("", second as ArrayList<*>, null)
                }
            }
            18 -> {
                val controller = first as SignInController
                // In this case and the following ones, the value goes to the controller's
                // callback: errors go to onError and results go to onResult, and Ref holders are
                // unwrapped to their element first.
                controller.getCallback().onError(second as GetCredentialError)
            }
            19 -> {
                val controller = first as SignInController
                controller.getCallback().onResult(second as CredentialResult)
            }
            20 -> {
                val controller = first as SignInController
                val errorRef = second as Ref.ObjectRef<*>
                controller.getCallback().onError(errorRef.element)
            }
            21 -> {
                // The view and the observer are handed to the observer's static process method.
                MetadataViewObserver.process(first as View, second as MetadataViewObserver)
            }
            22 -> {
                (first as CreateController).getCallback().onError(second as GetCredentialError)
            }
            23 -> {
                (first as CreateController).getCallback().onError((second as Ref.ObjectRef<*>).element)
            }
            24 -> {
                (first as CreateController).getCallback().onResult(second as CredentialResult)
            }
            25 -> {
                (first as CreateController).getCallback().onError(second as CreateCredentialError)
            }
            // The listener is reached through the second element of the tagged pair, which must be
            // a VideoOutput.
            26 -> {
                ((first as TaggedPair).second as VideoOutput).listener.onVideoSizeChanged(second as VideoDimensions)
            }
            27 -> {
                val holder = first as ValueHolder
                val playerRef = holder.value as PlayerListenerProxy
                val player = playerRef.player
                val event = second as PlayerEvent
                // The event is dispatched to the player's event listeners through
                // TaggedPair.dispatch.
                TaggedPair.dispatch(player.eventListeners, event)
            }
            28 -> {
                val holder = first as ValueHolder
                val playerRef = holder.value as PlayerListenerProxy
                val player = playerRef.player
                val videoSize = second as VideoDimensions
                // The player's stored video size is updated before the size event is sent, so a
                // listener that reads the player's size sees the new value.
                player.videoSize = videoSize
                val event = VideoSizeEvent(videoSize)
                player.listeners.sendEvent(25, event)
            }
            else -> {
                val holder = first as ValueHolder
                val player = (holder.value as PlayerListenerProxy).player
                // The error is stored on the player before the analytics event is dispatched with
                // the current event time.
                player.playerError = second as PlaybackError
                val analytics = player.analytics
                analytics.dispatch(analytics.createEventTime(), 1017, AnalyticsEvent(16))
            }
        }
    }

    /**
     * Sends a one-time install activity for the application id to the Graph API and remembers
     * success in shared preferences. For example, id "123" uses the key "123ping" and posts to
     * "123/activities".
     */
    private fun logInstallEvent() {
        val context = first as Context
        val applicationId = second as String
        val sdk = FacebookSdk.INSTANCE
        // Returns at once when the crash guard reports the SDK as crashing.
        if (CrashGuard.isCrashing(sdk)) return
        try {
            val identifiers = AttributionIdProvider.getIdentifiers(context)
            val sharedPreferences = context.getSharedPreferences("com.facebook.sdk.attributionTracking", Context.MODE_PRIVATE)
            val pingKey = applicationId + "ping"
            // A stored value of 0, the default, means no successful report has been recorded yet.
            val lastPing = sharedPreferences.getLong(pingKey, 0L)

            val postParameters = try {
                AppEventsLoggerUtility.getJSONObjectForGraphAPICall(
                    AppEventsLoggerUtility.GraphAPIActivityType.MOBILE_INSTALL_EVENT,
                    identifiers,
                    AppEventsLogger.getAnonymousAppDeviceGUID(context),
                    FacebookSdk.isEventUsageLimited(context),
                    context
                )
            } catch (e: JSONException) {
                // A JSON failure is rethrown as FacebookException, which the outer catch clauses
                // then handle.
                throw FacebookException("An error occurred while publishing install.", e)
            }
            // The install referrer is added only when one is available.
            AppEventsLoggerImpl.getInstallReferrer()?.let {
                postParameters.put("install_referrer", it)
            }

            val requestPath = String.format("%s/activities", applicationId)
            // The request is built on every run, but the && below executes it only when no ping is
            // stored yet.
            val request = GraphRequests.newPostRequest(null, requestPath, postParameters, null)

            // The install is only reported once.
            if (lastPing == 0L && request.executeAndWait().error == null) {
                // The timestamp is written only after a request that returned no error, so a
                // failed attempt is tried again on a later run.
                val editor = sharedPreferences.edit()
                editor.putLong(pingKey, System.currentTimeMillis())
                editor.apply()
                SdkLogger.log(LoggingBehavior.APP_EVENTS, "X2.w", "MOBILE_APP_INSTALL has been logged")
            }
        } catch (e: Exception) {
            // Failures while publishing are ignored.
        } catch (th: Throwable) {
            // Throwables that are not Exceptions are handed to the crash guard.
            CrashGuard.handle(sdk, th)
        }
    }

    /**
     * Creates the shared background engine if it does not exist yet and attaches a background
     * channel for this worker. Later calls reuse the same engine.
     */
    private fun initBackgroundCallback() {
        val worker = first as DownloadWorker
        val context = second as Context
        // Holding the lock on DownloadWorker.isolateStarted means the background engine is created at
        // most once across workers; later workers reuse DownloadWorker.backgroundFlutterEngine.
        synchronized(DownloadWorker.isolateStarted) {
            if (DownloadWorker.backgroundFlutterEngine == null) {
                val sp = context.getSharedPreferences("vn.hunghd.downloader.pref", Context.MODE_PRIVATE)
                // A handle of 0 is the default when none was saved.
                val callbackHandle = sp.getLong("callback_dispatcher_handle_key", 0L)
                // The engine is assigned before the callback lookup, so it stays set even when the
                // lookup fails and the method returns; later calls then skip both creation and
                // lookup.
                DownloadWorker.backgroundFlutterEngine = BackgroundEngine(worker.applicationContext, null, false)

                val callbackInfo = FlutterCallbackInformation.lookupCallbackInformation(callbackHandle)
                // This return leaves the whole method, so no background channel is attached: it
                // stays unset for this worker.
                if (callbackInfo == null) {
                    worker.log("Fatal: failed to find callback")
                    return
                }
                val appBundlePath = ((FlutterBridge.instance().loaderHolder as LoaderHolder).loader as FlutterApplicationInfo).flutterAssetsDir
                val assets = worker.applicationContext.getAssets()
                val engine = DownloadWorker.backgroundFlutterEngine
                if (engine != null) {
                    val executor = engine.executor
                    // The Dart callback runs with the app's assets and the Flutter assets
                    // directory.
                    executor.executeCallback(FlutterBridge(assets, appBundlePath, callbackInfo))
                }
            }
        }
        // This line is reached only after the engine was created here or by an earlier worker; the
        // !! throws if it is still null.
        val engine = DownloadWorker.backgroundFlutterEngine!!
        val executor = engine.executor
        // Each worker gets its own channel on the shared engine's executor and becomes that
        // channel's handler. Code 17 later sends messages through this channel.
        val channel = CallChannel(executor, "vn.hunghd/downloader_background")
        worker.backgroundChannel = channel
        channel.setHandler(worker)
    }

}
