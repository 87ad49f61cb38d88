package gs.vi.damingmail

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@Config(qualifiers = "h800dp")
@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsTopBarTabsAndEachScreen() {
        rule.onNodeWithText("DamingMail").assertIsDisplayed()
        rule.onNodeWithText("收件").assertIsDisplayed()
        rule.onNodeWithText("还没有添加任何邮箱账号。").assertIsDisplayed()
        rule.onNodeWithText("刷新").performClick()
        rule.onNodeWithText("还没有账号，先去“账号”页添加一个。").assertIsDisplayed()
        rule.onNodeWithText("取码").performClick()
        rule.onNodeWithText("查询").assertIsDisplayed()
        rule.onNodeWithText("账号").performClick()
        rule.onNodeWithText("添加第一个账号").assertIsDisplayed()
    }

    @Test
    fun addListDeleteAndKeepAccounts() {
        rule.onNodeWithText("账号").performClick()
        rule.onNodeWithText("添加第一个账号").performClick()
        rule.onNodeWithText("邮箱").performTextInput("x@foo.test")
        rule.onNodeWithText("识别为：其他邮箱").assertExists()
        rule.onNodeWithText("请手动填写IMAP/SMTP服务器。").assertExists()
        rule.onNodeWithText("邮箱").performTextReplacement("Me@Outlook.com")
        rule.onNodeWithText("识别为：Outlook / Hotmail / MSN").assertExists()
        rule.onNodeWithText("保存").performClick()
        assertEquals("请填写正确的邮箱和授权码", ShadowToast.getTextOfLatestToast())

        rule.onNodeWithText("授权码（不是登录密码！）").performTextInput("secret")
        rule.onNodeWithText("imap-mail.outlook.com").performTextReplacement("127.0.0.1")
        rule.onNodeWithText("保存").performClick()
        rule.onNodeWithText("me@outlook.com").assertIsDisplayed()
        rule.onNodeWithText("Outlook / Hotmail / MSN").assertIsDisplayed()
        val saved = AccountStore(rule.activity).load().single()
        assertEquals(listOf("127.0.0.1", "smtp-mail.outlook.com"), listOf(saved.imapHost, saved.smtpHost))
        assertEquals(587 to true, saved.smtpPort to saved.smtpStartTls)

        rule.onNodeWithText("➕").performClick()
        rule.onNodeWithText("邮箱").performTextInput("ME@outlook.com")
        rule.onNodeWithText("授权码（不是登录密码！）").performTextInput("other")
        rule.onNodeWithText("保存").performClick()
        assertEquals("这个账号已经加过了", ShadowToast.getTextOfLatestToast())
        rule.onNodeWithText("取消").performClick()

        // The fetch that starts at once reaches no server here and says so on the inbox.
        rule.onNodeWithText("收件").performClick()
        rule.waitForText("部分账号失败：me@outlook.com：")

        rule.activityRule.scenario.recreate()
        rule.onNodeWithText("账号").performClick()
        rule.onNodeWithText("me@outlook.com").assertIsDisplayed()
        rule.onNodeWithText("删除").performClick()
        rule.onNodeWithText("添加第一个账号").assertIsDisplayed()
        rule.onNodeWithText("收件").performClick()
        rule.onNodeWithText("已删除 me@outlook.com").assertIsDisplayed()
        rule.activityRule.scenario.recreate()
        assertEquals(emptyList<Account>(), AccountStore(rule.activity).load())
    }
}
