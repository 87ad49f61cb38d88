package gs.vi.damingmail

import android.text.Html
import com.sun.mail.imap.IMAPFolder
import java.util.Date
import java.util.Properties
import javax.mail.FetchProfile
import javax.mail.Flags
import javax.mail.Folder
import javax.mail.Message
import javax.mail.Multipart
import javax.mail.Part
import javax.mail.Session
import javax.mail.Store
import javax.mail.Transport
import javax.mail.UIDFolder
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** One message of one account's inbox; date and receivedAt are epoch milliseconds. */
data class MailMessage(
    val accountId: String,
    val accountEmail: String,
    val accountLabel: String,
    val platform: Platform,
    val uid: Long,
    val from: String,
    val fromName: String,
    val subject: String,
    val preview: String,
    val body: String,
    val seen: Boolean,
    val date: Long,
    val receivedAt: Long?,
    val dateHeader: String,
)

/** The one mail client: IMAPS to read, SMTPS (or SMTP with STARTTLS where the account says so) to send. */
object MailClient {
    // How many of the newest INBOX messages one refresh reads per account.
    private const val NEWEST = 30

    private fun session(acc: Account): Session = Session.getInstance(Properties().apply {
        for (p in listOf("imaps", "smtps", "smtp")) {
            put("mail.$p.connectiontimeout", "15000")
            put("mail.$p.timeout", "15000")
        }
        // Reading a body must not mark the message as read.
        put("mail.imaps.peek", "true")
        put("mail.smtps.auth", "true")
        put("mail.smtp.auth", "true")
        if (acc.smtpStartTls) {
            put("mail.smtp.starttls.enable", "true")
            put("mail.smtp.starttls.required", "true")
        }
    })

    fun openStore(acc: Account): Store =
        session(acc).getStore("imaps").apply { connect(acc.imapHost, acc.imapPort, acc.email, acc.password) }

    fun openTransport(acc: Account, session: Session = session(acc)): Transport =
        session.getTransport(if (acc.smtpStartTls) "smtp" else "smtps")
            .apply { connect(acc.smtpHost, acc.smtpPort, acc.email, acc.password) }

    /** The account's newest INBOX messages, read-only, so their seen flags stay as they are. */
    fun fetch(acc: Account): List<MailMessage> {
        val store = openStore(acc)
        try {
            val inbox = store.getFolder("INBOX") as IMAPFolder
            inbox.open(Folder.READ_ONLY)
            try {
                val n = inbox.messageCount
                if (n == 0) return emptyList()
                val msgs = inbox.getMessages(maxOf(1, n - NEWEST + 1), n)
                inbox.fetch(msgs, FetchProfile().apply {
                    add(FetchProfile.Item.ENVELOPE); add(FetchProfile.Item.FLAGS); add(UIDFolder.FetchProfileItem.UID)
                })
                return msgs.map { toMessage(acc, inbox.getUID(it), it) }
            } finally {
                inbox.close(false)
            }
        } finally {
            store.close()
        }
    }

    private fun toMessage(acc: Account, uid: Long, m: Message): MailMessage {
        val sender = m.from?.firstOrNull() as? InternetAddress
        val body = textOf(m)?.trim() ?: ""
        val received = m.receivedDate?.time
        return MailMessage(
            accountId = acc.id,
            accountEmail = acc.email,
            accountLabel = acc.email,
            platform = acc.platform,
            uid = uid,
            from = sender?.toUnicodeString() ?: "",
            fromName = sender?.personal ?: sender?.address ?: "",
            subject = m.subject ?: "",
            preview = body.replace(Regex("\\s+"), " ").take(100),
            body = body,
            seen = m.isSet(Flags.Flag.SEEN),
            date = received ?: m.sentDate?.time ?: 0L,
            receivedAt = received,
            dateHeader = m.getHeader("Date")?.firstOrNull() ?: "",
        )
    }

    // The text of a part: text/plain first, else the text of an HTML part; attachments are skipped.
    private fun textOf(p: Part): String? = when {
        p.isMimeType("text/plain") -> p.content.toString()
        p.isMimeType("text/html") -> Html.fromHtml(p.content.toString(), Html.FROM_HTML_MODE_LEGACY).toString()
        p.isMimeType("multipart/*") -> {
            val mp = p.content as Multipart
            val parts = (0 until mp.count).map { mp.getBodyPart(it) }.filter { it.disposition != Part.ATTACHMENT }
            parts.firstOrNull { it.isMimeType("text/plain") }?.let { textOf(it) } ?: parts.firstNotNullOfOrNull { textOf(it) }
        }
        else -> null
    }

    fun send(acc: Account, to: String, subject: String, body: String) {
        val session = session(acc)
        val msg = MimeMessage(session).apply {
            setFrom(InternetAddress(acc.email))
            setRecipients(Message.RecipientType.TO, InternetAddress.parse(to))
            setSubject(subject, "UTF-8")
            setText(body, "UTF-8")
            sentDate = Date()
        }
        val transport = openTransport(acc, session)
        try {
            transport.sendMessage(msg, msg.allRecipients)
        } finally {
            transport.close()
        }
    }
}

/** Each account's mail into all; an account that fails adds "<address>：<message>" to failures. */
fun fetchMessages(accounts: List<Account>, all: MutableList<MailMessage>, failures: MutableList<String>) {
    for (acc in accounts) {
        try {
            all.addAll(MailClient.fetch(acc))
        } catch (e: Exception) {
            failures.add("${acc.email}：${e.message ?: e.javaClass.simpleName}")
        }
    }
}

/** Logs in to the account's IMAP and SMTP servers; says that both worked, or which failed and why. */
fun testAccount(acc: Account): String {
    try {
        MailClient.openStore(acc).close()
    } catch (e: Exception) {
        return "IMAP 登录失败：${e.message ?: e.javaClass.simpleName}"
    }
    try {
        MailClient.openTransport(acc).close()
    } catch (e: Exception) {
        return "SMTP 登录失败：${e.message ?: e.javaClass.simpleName}"
    }
    return "连接成功：IMAP 和 SMTP 都登录成功"
}

/** What ComposeDialog sends through; the mail goes out by MailClient.send. */
object SmtpSender {
    fun isValidEmail(to: String): Boolean = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(to.trim())

    suspend fun sendMail(account: Account, to: String, subject: String, body: String): Pair<Boolean, String> =
        withContext(Dispatchers.IO) {
            try {
                MailClient.send(account, to, subject, body)
                true to "邮件已发送"
            } catch (e: Exception) {
                false to "发送失败：${e.message ?: e.javaClass.simpleName}"
            }
        }
}
