/*
 * Holds one lookup result, where an unfound result keeps the empty or zero defaults.
 */
package gs.vi.damingmail

data class CodeResult(
    val found: Boolean,
    val code: String = "",
    val from: String = "",
    val subject: String = "",
    val receivedAt: String = "",
    val expiresIn: Int = 0,
)
