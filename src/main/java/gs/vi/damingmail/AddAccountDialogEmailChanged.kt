/*
 * Writes each edited string into the email state, replacing the old value.
 */
package gs.vi.damingmail

private class AddAccountDialogEmailChanged(
    private val email: androidx.compose.runtime.MutableState<String>,
) : ((String) -> Unit) {
    override fun invoke(it: String) {
        email.value = it
    }
}
