/*
 * Checks the compose form on click and then starts sending. It finds the sender account by email,
 * checks the recipient, then launches the send coroutine.
 */
package gs.vi.damingmail

import kotlinx.coroutines.launch

private class ComposeDialogSendClick(
    private val accounts: List<Account>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val from: androidx.compose.runtime.MutableState<String>,
    private val to: androidx.compose.runtime.MutableState<String>,
    private val err: androidx.compose.runtime.MutableState<String>,
    private val sending: androidx.compose.runtime.MutableState<Boolean>,
    private val onSent: () -> Unit,
    private val subject: androidx.compose.runtime.MutableState<String>,
    private val body: androidx.compose.runtime.MutableState<String>,
) : (() -> Unit) {
    override fun invoke() {
        // If no account's email equals from, the click ends silently and no error message is set.
        val acc = accounts.firstOrNull { it.email == from.value } ?: return
        // The recipient check only looks for an "@", so "a@b" passes and "ab" sets an error.
        if (!to.value.contains("@")) { err.value = "请填写正确的收件人邮箱"; return }
        // These are set here, before the launch; the coroutine clears sending when it finishes.
        sending.value = true; err.value = ""
        scope.launch { ComposeDialogSendCoroutine(onSent, acc, to, subject, body, sending, err).run() }
    }
}
