package gs.vi.damingmail

import kotlinx.coroutines.delay

class CodeTabStartQueryCoroutine(
    private val prefix: String,
    private val attemptsState: androidx.compose.runtime.MutableState<Int>,
    private val stopFlagState: androidx.compose.runtime.MutableState<Boolean>,
    private val resultState: androidx.compose.runtime.MutableState<CodeResult?>,
    private val errorState: androidx.compose.runtime.MutableState<String>,
    private val elapsedState: androidx.compose.runtime.MutableState<Int>,
) {
    // Polls at most 24 times, 5 seconds apart, until a code is found, an error occurs or polling is stopped.
    suspend fun run() {
        while (attemptsState.value < 24 && !stopFlagState.value) {
            // The attempt is counted before the query, so a found code or an error still uses one.
            attemptsState.value++
            try {
                val result = CodeApi.query(prefix)
                // The last miss is kept too: the tab's "not received" note needs a not-found result.
                resultState.value = result
                if (result.found) break
            } catch (e: Exception) {
                // Any exception ends polling, and a null message falls back to a network-error
                // text.
                errorState.value = "查询失败：${e.message ?: "网络错误"}"
                break
            }
            // This advances only on misses, so after 24 misses it reads 120.
            elapsedState.value += 5
            // There is no delay after the last attempt or once stopped, so the loop ends at once.
            if (attemptsState.value < 24 && !stopFlagState.value) {
                delay(5_000)
            }
        }
    }
}
