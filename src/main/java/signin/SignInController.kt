/*
 * Holds a credential callback and hands it back through getCallback.
 */
package signin

import credentials.CredentialCallback

class SignInController(private val callback: CredentialCallback) {
    fun getCallback(): CredentialCallback = callback
}
