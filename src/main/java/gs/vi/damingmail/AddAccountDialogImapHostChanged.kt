/*
 * Writes each edited string into the imapHost state, replacing the old value.
 */
package gs.vi.damingmail

private class AddAccountDialogImapHostChanged(
    private val imapHost: androidx.compose.runtime.MutableState<String>,
) : ((String) -> Unit) {
    override fun invoke(it: String) {
        imapHost.value = it
    }
}
