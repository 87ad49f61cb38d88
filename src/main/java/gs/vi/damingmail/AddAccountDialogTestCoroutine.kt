/*
 * Runs testAccount on the IO dispatcher, then, back in the caller's context, clears the testing
 * flag and publishes the returned text as the result.
 */
package gs.vi.damingmail

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AddAccountDialogTestCoroutine(
    private val acc: Account,
    private val testing: androidx.compose.runtime.MutableState<Boolean>,
    private val testResult: androidx.compose.runtime.MutableState<String>,
) {
    suspend fun run() {
        val result = withContext(Dispatchers.IO) { testAccount(acc) }
        testing.value = false
        testResult.value = result
    }
}
