// Stand-in for Play services' credential provider (a sign-in service): only the two callbacks that
// report a failure to the app.
package androidx.credentials.playservices

import credentialerrors.GetCredentialError
import credentials.CredentialCallback
import kotlin.jvm.internal.Ref

class CredentialProviderPlayServicesImpl {
    companion object {
        @JvmStatic
        fun `$r8$lambda$AS0yfz0pVQO1Ewzm5zGeHqWtm6I`(callback: CredentialCallback, exception: Exception) {
            callback.onError(GetCredentialError(exception.message))
        }

        @JvmStatic
        fun `$r8$lambda$EfEsA0oxTYc7AqOZZSNy2cLCz_o`(callback: CredentialCallback, errorRef: Ref.ObjectRef<*>) {
            callback.onError(errorRef.element)
        }
    }
}
