package gs.vi.damingmail

private class AddAccountDialogSmtpHostChanged(
    private val smtpHost: androidx.compose.runtime.MutableState<String>,
) : ((String) -> Unit) {
    /**
     * Text-field callback that stores each edit into smtpHost as typed.
     */
    override fun invoke(it: String) {
        smtpHost.value = it
    }
}
