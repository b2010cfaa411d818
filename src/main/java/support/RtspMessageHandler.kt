/*
 * Acts on the shared RtspClient: each media section with a control attribute queues its resolved
 * URI for setup, a pause sets state 1 and replays any pending seek, and send failures become
 * playback errors.
 */
package support

import common.TaggedPair
import mediautil.MediaUtil
import rtsp.RtspClient
import rtsp.RtspMessageUtil
import rtsp.SessionDescription
import session.RtspPlaybackException

class RtspMessageHandler(@JvmField val client: RtspClient) {
    fun onDescribeResponse(response: TaggedPair) {
        for (section in (response.second as SessionDescription).media) {
            section.attributes["control"]?.let { client.setupQueue.add(RtspMessageUtil.resolve(client.uri, it)) }
        }
        // Setups start only after every section has been queued.
        client.startNextSetup()
    }

    fun onPauseResponse() {
        client.state = 1
        if (client.pendingSeekPositionUs != MediaUtil.TIME_UNSET) client.play(client.pendingSeekPositionUs)
    }

    fun onSendingFailed(e: Exception) = RtspClient.dispatchError(client, RtspPlaybackException(e))
}
