/*
 * Sends the mail through ComposeDialogSendMail on the IO dispatcher. It then clears the sending
 * flag and calls onSent on success or shows the error.
 */
package gs.vi.damingmail

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ComposeDialogSendCoroutine(
    private val onSent: () -> Unit,
    private val acc: Account,
    private val to: androidx.compose.runtime.MutableState<String>,
    private val subject: androidx.compose.runtime.MutableState<String>,
    private val body: androidx.compose.runtime.MutableState<String>,
    private val sending: androidx.compose.runtime.MutableState<Boolean>,
    private val err: androidx.compose.runtime.MutableState<String>,
) {
    suspend fun run() {
        val res = withContext(Dispatchers.IO) {
            ComposeDialogSendMail(acc, to, subject, body).send()
        }
        sending.value = false
        // A null result means success; any other string is the failure message, shown after a
        // prefix.
        if (res == null) onSent() else err.value = "发送失败：$res"
    }
}
