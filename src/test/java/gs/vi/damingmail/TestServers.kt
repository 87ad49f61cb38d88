package gs.vi.damingmail

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetup
import java.io.File
import java.nio.file.Files
import java.security.KeyStore
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

// GreenMail on the ports of the presets (IMAPS 993, SMTPS 465), with its self-signed certificate
// trusted by the JVM's default SSL context, which the app's mail client uses.
fun startGreenMail(): GreenMail {
    val p12 = KeyStore.getInstance("PKCS12")
    GreenMail::class.java.classLoader!!.getResourceAsStream("greenmail.p12")!!.use { p12.load(it, "changeit".toCharArray()) }
    val trust = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null, null) }
    p12.aliases().toList().forEach { trust.setCertificateEntry(it, p12.getCertificate(it) as X509Certificate) }
    val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trust) }
    SSLContext.setDefault(SSLContext.getInstance("TLS").apply { init(null, tmf.trustManagers, null) })
    return GreenMail(arrayOf(ServerSetup(993, "127.0.0.1", "imaps"), ServerSetup(465, "127.0.0.1", "smtps")))
        .also { it.start() }
}

fun localAccount(email: String, password: String) =
    Account(email, password, detectPlatform(email), "127.0.0.1", 993, "127.0.0.1", 465, false)

// The code service of stubs/, started on a free port over a new mail folder, and CodeApi pointed at it.
class CodeServiceProcess : AutoCloseable {
    val dir: File = Files.createTempDirectory("codes").toFile()
    private val process = ProcessBuilder(
        File(System.getProperty("java.home"), "bin/java").path, "stubs/CodeService.java", "0", dir.path,
    ).redirectErrorStream(true).start()

    init {
        val port = process.inputStream.bufferedReader().readLine().substringAfterLast(' ')
        System.setProperty("damingmail.codeUrl", "http://127.0.0.1:$port")
    }

    fun mail(to: String, subject: String, body: String) =
        File(dir, "${System.nanoTime()}.eml").writeText("From: Shop <no-reply@shop.test>\nTo: $to\nSubject: $subject\n\n$body\n")

    override fun close() {
        process.destroy()
        System.clearProperty("damingmail.codeUrl")
    }
}

// Waits for work off the main thread (mail, the code service) to show a text.
fun ComposeTestRule.waitForText(text: String) =
    waitUntil(15_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
