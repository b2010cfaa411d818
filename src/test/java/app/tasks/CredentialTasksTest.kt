/*
 * Checks that each credential task hands its callback exactly the expected result or error, and
 * only once. Each row gives the task type, the callback or a controller holding it, the input, and
 * what the callback must get; assertSame also demands the very same object, not an equal copy.
 */
package app.tasks

import credentialerrors.CreateCredentialError
import credentialerrors.GetCredentialError
import credentials.CredentialCallback
import credentials.CredentialResult
import kotlin.jvm.internal.Ref
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import register.CreateController
import signin.SignInController

class CredentialTasksTest {
    private val got = ArrayList<Any?>()
    private val callback = object : CredentialCallback {
        override fun onResult(result: CredentialResult) { got.add(result) }
        override fun onError(error: Any?) { got.add(error) }
    }

    @Test
    fun eachTaskGivesTheCallbackItsResultOrErrorOnce() {
        val result = CredentialResult("token")
        val getError = GetCredentialError("cancelled")
        val createError = CreateCredentialError("exists")
        // The ObjectRef carries the error for tasks 10, 20 and 23, which take it from a holder.
        val holder = Ref.ObjectRef<Exception>().apply { element = getError }
        val signIn = SignInController(callback)
        val create = CreateController(callback)
        for ((type, first, second, expected) in listOf(
            arrayOf(10, callback, holder, getError), arrayOf(11, callback, getError, getError),
            arrayOf(12, callback, result, result), arrayOf(18, signIn, getError, getError),
            arrayOf(19, signIn, result, result), arrayOf(20, signIn, holder, getError),
            arrayOf(22, create, getError, getError), arrayOf(23, create, holder, getError),
            arrayOf(24, create, result, result), arrayOf(25, create, createError, createError)
        )) {
            got.clear()
            TaskRunnable(type as Int, first, second).run()
            // single() fails on zero deliveries and on two.
            assertSame("task $type", expected, got.single())
        }
        got.clear()
        // Task 9 takes a plain exception; only its message carries over into a GetCredentialError.
        TaskRunnable(9, callback, IllegalStateException("offline")).run()
        assertEquals("offline", (got.single() as GetCredentialError).message)
    }
}
