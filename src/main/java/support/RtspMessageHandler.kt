package support

import common.TaggedPair
import mediautil.MediaUtil
import rtsp.RtspClient
import rtsp.RtspMessageUtil
import rtsp.SessionDescription

/** The client's handling of responses that lead on to its next request. */
class RtspMessageHandler(@JvmField val client: RtspClient) {
    /** [response] holds the headers and the session description: each media section's track is set up in turn. */
    fun onDescribeResponse(response: TaggedPair) {
        for (section in (response.second as SessionDescription).media) {
            section.attributes["control"]?.let { client.setupQueue.add(RtspMessageUtil.resolve(client.uri, it)) }
        }
        client.startNextSetup()
    }

    fun onPauseResponse() {
        client.state = 1
        if (client.pendingSeekPositionUs != MediaUtil.TIME_UNSET) client.play(client.pendingSeekPositionUs)
    }
}
