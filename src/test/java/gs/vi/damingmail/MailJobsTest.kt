package gs.vi.damingmail

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.GreenMailUtil
import jakarta.mail.Session
import jakarta.mail.internet.InternetAddress
import jakarta.mail.internet.MimeBodyPart
import jakarta.mail.internet.MimeMessage
import jakarta.mail.internet.MimeMultipart
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode

// Conscrypt, Robolectric's first SSL provider, keeps GreenMail's SSL servers from starting.
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "h800dp")
@RunWith(RobolectricTestRunner::class)
class MailJobsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private lateinit var mail: GreenMail
    private val ann = localAccount("ann@qq.com", "pw-ann")
    private val bob = localAccount("bob@gmail.com", "pw-bob")

    @Before
    fun start() {
        mail = startGreenMail()
        mail.setUser(ann.email, ann.email, ann.password)
        mail.setUser(bob.email, bob.email, bob.password)
    }

    @After
    fun stop() = mail.stop()

    private fun deliver(to: Account, subject: String, body: String) =
        mail.userManager.getUser(to.email).deliver(GreenMailUtil.createTextEmail(to.email, "Sam <sam@sender.test>", subject, body, mail.smtps.serverSetup))

    private fun launchWith(vararg accounts: Account) {
        AccountStore(rule.activity).save(accounts.toList())
        rule.activityRule.scenario.recreate()
    }

    @Test
    fun testConnectionLogsInForReal() {
        rule.onNodeWithText("账号").performClick()
        rule.onNodeWithText("添加第一个账号").performClick()
        rule.onNodeWithText("邮箱").performTextInput("ann@qq.com")
        rule.onNodeWithText("授权码（不是登录密码！）").performTextInput("pw-ann")
        rule.onNodeWithText("imap.qq.com").performTextReplacement("127.0.0.1")
        rule.onNodeWithText("smtp.qq.com").performTextReplacement("127.0.0.1")
        rule.onNodeWithText("测试连接").performClick()
        rule.waitForText("连接成功")

        rule.onNodeWithText("授权码（不是登录密码！）").performTextReplacement("wrong")
        rule.onNodeWithText("测试连接").performClick()
        rule.waitForText("IMAP 登录失败：")
    }

    @Test
    fun refreshFilterAndReadMessages() {
        deliver(ann, "old mail", "")
        Thread.sleep(1100) // IMAP keeps receive times to the second
        deliver(bob, "new mail", "Hello Bob\nSecond line")
        launchWith(ann, bob)

        rule.onNodeWithText("收件箱是空的，点右上角刷新试试。").assertExists()
        rule.onAllNodesWithText("刷新").onFirst().performClick() // the top bar has one as well

        rule.waitForText("已更新，共 2 封")
        val cards = rule.onAllNodesWithText(" | ", substring = true)
        cards[0].assert(hasText("new mail")).assert(hasText("Gmail | bob@gmail.com"))
        cards[1].assert(hasText("old mail")).assert(hasText("QQ | ann@qq.com"))

        rule.onNodeWithText("Gmail").performClick()
        rule.onNodeWithText("old mail").assertDoesNotExist()
        rule.onNodeWithText("QQ").performClick()
        rule.onNodeWithText("new mail").assertDoesNotExist()
        rule.onNodeWithText("全部").performClick()

        rule.onNodeWithText("new mail").performClick()
        rule.onNodeWithText("发件人：Sam <sam@sender.test>").assertExists()
        rule.onNodeWithText("账号：bob@gmail.com").assertExists()
        rule.onNodeWithText("时间：", substring = true).assertExists()
        rule.onNodeWithText("Hello Bob\nSecond line").assertExists()
        rule.onNodeWithText("确定").performClick()
        rule.onNodeWithText("Hello Bob\nSecond line").assertDoesNotExist()
        rule.onNodeWithText("old mail").performClick()
        rule.onNodeWithText("(无正文)").assertExists()
        rule.onNodeWithText("确定").performClick()

        mail.userManager.getUser(bob.email).password = "changed"
        rule.onNodeWithText("刷新").performClick()
        rule.waitForText("部分账号失败：bob@gmail.com：")
        rule.onNodeWithText("old mail").assertExists()
        rule.onNodeWithText("new mail").assertDoesNotExist()
    }

    @Test
    fun fetchTakesTheTextOfMultipartAndHtmlMailAndReportsFailingAccounts() {
        val session = Session.getInstance(System.getProperties())
        fun send(subject: String, fill: MimeMessage.() -> Unit) = mail.userManager.getUser(ann.email).deliver(
            MimeMessage(session).apply { setFrom(InternetAddress("sam@sender.test")); setSubject(subject); fill(); saveChanges() })
        send("alternative") {
            setContent(MimeMultipart("alternative",
                MimeBodyPart().apply { setText("plain part") },
                MimeBodyPart().apply { setContent("<p>html part</p>", "text/html") }))
        }
        send("html only") { setContent("<p>Hi <b>there</b>,</p><p>second   line</p>", "text/html") }

        val all = mutableListOf<MailMessage>()
        val failures = mutableListOf<String>()
        fetchMessages(listOf(localAccount("eve@163.com", "nobody"), ann), all, failures)

        assertEquals(1, failures.size)
        assertTrue(failures[0], failures[0].startsWith("eve@163.com："))
        val bySubject = all.associateBy { it.subject }
        assertEquals("plain part", bySubject.getValue("alternative").body)
        val html = bySubject.getValue("html only")
        assertTrue(html.body, html.body.startsWith("Hi there,") && "<" !in html.body)
        assertEquals(html.body.replace(Regex("\\s+"), " "), html.preview)
        assertTrue(all.none { it.seen } && all.all { it.receivedAt != null && it.accountId == ann.id })
    }

    @Test
    fun composeSendsThroughSmtp() {
        launchWith(ann, bob)
        rule.onNodeWithText("✏️").performClick()
        rule.onNodeWithText("发送").performClick()
        rule.onNodeWithText("请填写发件人、收件人和主题").assertExists()
        rule.onNodeWithText("收件人").performTextInput("nobody")
        rule.onNodeWithText("主题").performTextInput("Hi")
        rule.onNodeWithText("发送").performClick()
        rule.onNodeWithText("收件人邮箱格式不正确").assertExists()

        rule.onNodeWithText("bob@gmail.com").performClick()
        rule.onNodeWithText("nobody").performTextReplacement("ann@qq.com")
        rule.onNodeWithText("正文").performTextInput("Body text")
        rule.onNodeWithText("发送").performClick()
        rule.waitForText("邮件已发送")
        assertTrue(mail.waitForIncomingEmail(5000, 1))
        val sent = mail.receivedMessages.single()
        assertEquals(listOf("bob@gmail.com", "ann@qq.com", "Hi", "Body text"), listOf(
            sent.from.single().toString(), sent.allRecipients.single().toString(), sent.subject, GreenMailUtil.getBody(sent).trim()))

        mail.userManager.getUser(ann.email).password = "changed"
        rule.onNodeWithText("✏️").performClick()
        rule.onNodeWithText("收件人").performTextInput("bob@gmail.com")
        rule.onNodeWithText("主题").performTextInput("Refused")
        rule.onNodeWithText("发送").performClick()
        rule.waitForText("发送失败：")
        rule.onNodeWithText("发送邮件").assertExists()
    }
}
