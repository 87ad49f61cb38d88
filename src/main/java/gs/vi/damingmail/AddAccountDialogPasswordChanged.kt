package gs.vi.damingmail

private class AddAccountDialogPasswordChanged(
    private val password: androidx.compose.runtime.MutableState<String>,
) : ((String) -> Unit) {
    /**
     * Text-field callback that stores each edit into password as typed.
     */
    override fun invoke(it: String) {
        password.value = it
    }
}
