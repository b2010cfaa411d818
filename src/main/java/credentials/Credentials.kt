package credentials

/** The app's callback for a credential request. */
interface CredentialCallback {
    fun onResult(result: CredentialResult)

    /**
     * The error arrives untyped, and nothing here checks its type.
     */
    fun onError(error: Any?)
}

class CredentialResult(@JvmField val credential: Any?)
