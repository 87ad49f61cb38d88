/*
 * Sends the form's mail through MailClient and returns null on success. On failure it returns the
 * exception's message, or a fallback when that is null.
 */
package gs.vi.damingmail

class ComposeDialogSendMail(
    private val acc: Account,
    private val to: androidx.compose.runtime.MutableState<String>,
    private val subject: androidx.compose.runtime.MutableState<String>,
    private val body: androidx.compose.runtime.MutableState<String>,
) {
    suspend fun send(): String? {
        try {
            // Only the recipient is trimmed; subject and body are sent exactly as typed.
            MailClient.send(acc, to.value.trim(), subject.value, body.value)
            return null
        } catch (e: Exception) {
            return e.message ?: "发送失败"
        }
    }
}
