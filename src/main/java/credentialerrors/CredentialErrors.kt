/*
 * Two exception types that carry only a message: one for getting a credential and one for creating
 * one.
 */
package credentialerrors

class GetCredentialError(message: String?) : Exception(message)

class CreateCredentialError(message: String?) : Exception(message)
