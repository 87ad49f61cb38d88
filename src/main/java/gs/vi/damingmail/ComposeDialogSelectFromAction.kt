/*
 * When invoked, sets the from state to the held account's email, which selects that account as
 * sender.
 */
package gs.vi.damingmail

private class ComposeDialogSelectFromAction(
    private val acc: Account,
    private val from: androidx.compose.runtime.MutableState<String>,
) : (() -> Unit) {
    override fun invoke() {
        from.value = acc.email
    }
}
