package gs.vi.damingmail

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Thin read and write wrappers over MutableState, so callers pass the state holder itself and
 * every change goes through Compose state.
 */
private fun readPrefix(state: MutableState<String>): String = state.value
private fun readQuerying(state: MutableState<Boolean>): Boolean = state.value
private fun setQuerying(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readStopFlag(state: MutableState<Boolean>): Boolean = state.value
private fun setStopFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readAttempts(state: MutableState<Int>): Int = state.value
private fun setAttempts(state: MutableState<Int>, value: Int) { state.value = value }
private fun readElapsed(state: MutableState<Int>): Int = state.value
private fun setElapsed(state: MutableState<Int>, value: Int) { state.value = value }
private fun readCodeResult(state: MutableState<CodeResult?>): CodeResult? = state.value
private fun readError(state: MutableState<String>): String = state.value
private fun readCount(state: MutableState<Int>): Int = state.value
private fun setCount(state: MutableState<Int>, value: Int) { state.value = value }
private fun readJob(state: MutableState<Job?>): Job? = state.value

/**
 * Puts the code on the clipboard as plain text and confirms with a short toast.
 */
private fun copyCode(context: Context, code: String) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    val clip = ClipData.newPlainText("验证码", code)
    clipboard.setPrimaryClip(clip)
    Toast.makeText(context, "验证码已复制", Toast.LENGTH_SHORT).show()
}

/**
 * Checks the prefix, resets all query state, then starts one background query with the normalized
 * prefix.
 */
private fun startQuery(scope: CoroutineScope, codePrefix: MutableState<String>, codeError: MutableState<String>, codeResult: MutableState<CodeResult?>, queryAttempts: MutableState<Int>, queryElapsed: MutableState<Int>, stopFlag: MutableState<Boolean>, querying: MutableState<Boolean>, queryJob: MutableState<Job?>) {
    // Trimmed and lowercased, so " Test456 " and "test456" query the same prefix; an
    // all-whitespace entry counts as blank.
    val prefix = readPrefix(codePrefix).trim().lowercase()
    if (prefix.isBlank()) {
        setCodeError(codeError, "请先输入前缀，例如 test456")
        return
    }
    setCodeError(codeError, "")
    // Cleared before the run so a code from an earlier prefix is never shown beside a new query.
    setCodeResult(codeResult, null)
    setAttempts(queryAttempts, 0)
    setElapsed(queryElapsed, 0)
    // Must be reset, or a stop requested during an earlier run would end this query at once.
    setStopFlag(stopFlag, false)
    setQuerying(querying, true)
    // Runs the query off the main thread, then clears the querying flag.
    setCodeJob(queryJob, scope.launch {
        // Receives the normalized prefix captured above, so later edits to the input do not change
        // a running query.
        withContext(Dispatchers.IO) { queryCodeAttempts(prefix, queryAttempts, stopFlag, codeResult, codeError, queryElapsed) }
        setQuerying(querying, false)
    })
}

private fun setPlatform(state: MutableState<Platform>, value: Platform) { state.value = value }
private fun setDamingMailText(state: MutableState<String>, value: String) { state.value = value }
private fun setSelectedMail(state: MutableState<MailMessage?>, value: MailMessage?) { state.value = value }
private fun setAddAccountField1(state: MutableState<String>, value: String) { state.value = value }
private fun setAddAccountField2(state: MutableState<String>, value: String) { state.value = value }
private fun setAddAccountField3(state: MutableState<String>, value: String) { state.value = value }
private fun setAddAccountField4(state: MutableState<String>, value: String) { state.value = value }
private fun setAddAccountField5(state: MutableState<String>, value: String) { state.value = value }
private fun setComposeField1(state: MutableState<String>, value: String) { state.value = value }
private fun setComposeField2(state: MutableState<String>, value: String) { state.value = value }
private fun setComposeField3(state: MutableState<String>, value: String) { state.value = value }
private fun setComposeField4(state: MutableState<String>, value: String) { state.value = value }
private fun setComposeField5(state: MutableState<String>, value: String) { state.value = value }
private fun setCodePrefix(state: MutableState<String>, value: String) { state.value = value }
private fun setCodeResult(state: MutableState<CodeResult?>, value: CodeResult?) { state.value = value }
private fun setCodeError(state: MutableState<String>, value: String) { state.value = value }
private fun setCodeJob(state: MutableState<Job?>, value: Job?) { state.value = value }
