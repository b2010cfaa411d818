/*
 * Keeps the credential callback it was built with and hands it back unchanged.
 */
package register

import credentials.CredentialCallback

class CreateController(private val callback: CredentialCallback) {
    fun getCallback(): CredentialCallback = callback
}
