// Stand-in for Play services' credential provider (a sign-in service): only the two callbacks that
// report a failure to the app.
package androidx.credentials.playservices

import credentialerrors.GetCredentialError
import credentials.CredentialCallback
import kotlin.jvm.internal.Ref

class CredentialProviderPlayServicesImpl {
    companion object {
        @JvmStatic
        fun reportFailure(callback: CredentialCallback, exception: Exception) {
            callback.onError(GetCredentialError(exception.message))
        }

        @JvmStatic
        fun reportError(callback: CredentialCallback, errorRef: Ref.ObjectRef<*>) {
            callback.onError(errorRef.element)
        }
    }
}
