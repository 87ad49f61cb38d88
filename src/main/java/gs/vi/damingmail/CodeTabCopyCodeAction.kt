/*
 * On each invocation, passes the held result's code and the context to copyCode.
 */
package gs.vi.damingmail

class CodeTabCopyCodeAction(
    private val result: CodeResult,
    private val context: android.content.Context,
) : (() -> Unit) {
    override fun invoke() {
        copyCode(context, result.code)
    }
}
