/*
 * Starts a connection test for an account built from the form's states. When the build succeeds,
 * it sets the testing flag, clears the old result and hands the work to a coroutine.
 */
package gs.vi.damingmail

import kotlinx.coroutines.launch

class AddAccountDialogOnTestClick(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val platform: Platform,
    private val preset: MailPreset,
    private val email: androidx.compose.runtime.MutableState<String>,
    private val password: androidx.compose.runtime.MutableState<String>,
    private val imapHost: androidx.compose.runtime.MutableState<String>,
    private val smtpHost: androidx.compose.runtime.MutableState<String>,
    private val testing: androidx.compose.runtime.MutableState<Boolean>,
    private val testResult: androidx.compose.runtime.MutableState<String>,
) : (() -> Unit) {
    override fun invoke() {
        // If buildAccount returns null, the click ends here and leaves testing and the old result
        // untouched.
        val acc = buildAccount(platform, preset, email, password, imapHost, smtpHost) ?: return
        testing.value = true
        testResult.value = ""
        // The coroutine later resets testing and writes the result, so both states are set before
        // it is launched.
        scope.launch { AddAccountDialogTestCoroutine(acc, testing, testResult).run() }
    }
}
