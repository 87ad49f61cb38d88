package gs.vi.damingmail

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@Config(qualifiers = "h800dp")
@RunWith(RobolectricTestRunner::class)
class CodeTabTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val service = CodeServiceProcess()

    @After
    fun stop() = service.close()

    @Test
    fun queryShowsTheCodeAndCopyPutsItOnTheClipboard() {
        service.mail("test456@corp.example", "Your code", "Your code is 482913.")
        rule.onNodeWithText("取码").performClick()
        rule.onNodeWithText("查询").performClick()
        rule.onNodeWithText("请先输入前缀，例如 test456").assertExists()

        rule.onNodeWithText("邮箱前缀").performTextInput(" Test456 ")
        rule.onNodeWithText("查询").performClick()
        rule.waitForText("482913")
        rule.onNodeWithText("剩余约", substring = true).assertExists()
        rule.onNodeWithText("发件：Shop <no-reply@shop.test>").assertExists()
        rule.onNodeWithText("主题：Your code").assertExists()

        rule.onNodeWithText("复制").performClick()
        val clipboard = rule.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("482913", clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals("验证码已复制", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun stopEndsPollingAndAServiceErrorShows() {
        rule.onNodeWithText("取码").performClick()
        rule.onNodeWithText("邮箱前缀").performTextInput("Nobody")
        rule.onNodeWithText("查询").performClick()
        rule.waitForText("正在查询 Nobody@mail.example · 已查 1 次")
        rule.onNodeWithText("停止").performClick()
        rule.waitUntil(15_000) { rule.onAllNodesWithText("停止").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("查询").assertIsEnabled()

        System.setProperty("damingmail.codeUrl", "http://127.0.0.1:" + ServerSocket(0).use { it.localPort })
        rule.onNodeWithText("Nobody").performTextReplacement("other")
        rule.onNodeWithText("查询").performClick()
        rule.waitForText("查询失败：")
        rule.onNodeWithText("查询").assertIsEnabled()
    }
}
