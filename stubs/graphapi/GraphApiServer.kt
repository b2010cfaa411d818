// Stand-in for the Graph API server (a host): it keeps each post and answers success; only a test's
// own call to failNext makes it answer an error, once.
package graphapi

import org.json.JSONObject

object GraphApiServer {
    @JvmField val posts = ArrayList<Pair<String, JSONObject>>()
    private var error: String? = null

    @JvmStatic
    fun failNext(message: String) {
        error = message
    }

    @JvmStatic
    fun post(path: String, parameters: JSONObject): JSONObject {
        posts.add(path to parameters)
        val failure = error ?: return JSONObject().put("success", true)
        error = null
        return JSONObject().put("error", JSONObject().put("message", failure))
    }
}
