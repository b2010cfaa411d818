/*
 * Posts parameters to a path through GraphApiServer and wraps the JSON answer in an ApiResponse.
 * An "error" object in the answer becomes an exception carrying that error's message.
 */
package graph

import graphapi.GraphApiServer
import org.json.JSONObject
import sdk.ApiResponse
import sdk.FacebookException
import sdk.RequestCallback

/** A post to the Graph API at [path]. */
class GraphRequests(
    accessToken: String?,
    private val path: String,
    private val parameters: JSONObject,
    private val callback: RequestCallback?
) {
    /**
     * Runs on the caller's thread, and the callback, when set, sees the same response that is
     * returned. With no "error" object the response's error is null; with one, a missing message
     * becomes an empty string.
     */
    fun executeAndWait(): ApiResponse {
        val answer = GraphApiServer.post(path, parameters)
        val error = answer.optJSONObject("error")
        val response = ApiResponse(answer, error?.let { FacebookException(it.optString("message"), null) })
        callback?.onCompleted(response)
        return response
    }

    companion object {
        @JvmStatic
        fun newPostRequest(accessToken: String?, path: String, parameters: JSONObject, callback: RequestCallback?) =
            GraphRequests(accessToken, path, parameters, callback)
    }
}
