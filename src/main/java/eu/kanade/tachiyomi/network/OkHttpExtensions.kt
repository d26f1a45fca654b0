/*
 * Turns OkHttp's callback-based enqueue into a suspending call. The coroutine resumes with a
 * successful response or with an exception, and cancelling the coroutine cancels the HTTP call.
 */
package eu.kanade.tachiyomi.network

import java.io.IOException
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/** Runs the call without blocking; a response that is not 2xx is closed and thrown as an IOException. */
suspend fun Call.awaitSuccess(): Response = suspendCancellableCoroutine { continuation ->
    enqueue(
        object : Callback {
            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                    // If the coroutine is cancelled before this resume takes effect, the
                    // onCancellation lambda closes the response so its connection is not leaked.
                    continuation.resume(response) { response.close() }
                } else {
                    response.close()
                    continuation.resumeWithException(IOException("HTTP error ${response.code}"))
                }
            }

            override fun onFailure(call: Call, e: IOException) {
                continuation.resumeWithException(e)
            }
        },
    )
    continuation.invokeOnCancellation { cancel() }
}
