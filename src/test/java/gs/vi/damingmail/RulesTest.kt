package gs.vi.damingmail

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.currentTime
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test
    fun platformsAndPresets() {
        val cases = mapOf(
            "a@qq.com" to Platform.QQ, "a@126.com" to Platform.NETEASE_163, "A@GoogleMail.com" to Platform.GMAIL,
            "a@live.com" to Platform.OUTLOOK, "a@corp.example" to Platform.NETEASE_DOMAIN,
            "a@mail.qq.com" to Platform.OTHER, "qq.com" to Platform.OTHER,
        )
        cases.forEach { (email, platform) -> assertEquals(email, platform, detectPlatform(email)) }
        assertEquals(listOf(587, true), presetFor(Platform.OUTLOOK).let { listOf(it.smtpPort, it.smtpStartTls) })
        assertEquals(listOf(465, false), presetFor(Platform.QQ).let { listOf(it.smtpPort, it.smtpStartTls) })
        assertEquals("" to "", presetFor(Platform.OTHER).let { it.imapHost to it.smtpHost })
    }

    @Test
    fun accountJsonAndStore() {
        val acc = Account("a@live.com", "pw", Platform.OUTLOOK, "127.0.0.1", 1993, "127.0.0.1", 1587, true)
        assertEquals(acc, Account.fromJson(acc.toJson()))
        val old = Account.fromJson(JSONObject("""{"email":"b@x.test","password":"p","platform":"YAHOO"}"""))
        assertEquals(listOf(Platform.OTHER, "", 993, 465), listOf(old.platform, old.imapHost, old.imapPort, old.smtpPort))

        val context = ApplicationProvider.getApplicationContext<Context>()
        val store = AccountStore(context)
        store.save(listOf(acc))
        assertEquals(listOf(acc), AccountStore(context).load())
        // Under Robolectric the key store is missing, so the plaintext fallback holds the list.
        val prefs = context.getSharedPreferences("daming_mail_accounts_plain", Context.MODE_PRIVATE)
        prefs.edit().putString("accounts", "[" + acc.toJson() + ", 5]").commit()
        assertEquals(listOf(acc), store.load())
        prefs.edit().putString("accounts", "not json").commit()
        assertEquals(emptyList<Account>(), store.load())
    }

    @Test
    fun dateFallsBackToTheHeader() {
        val msg = MailMessage("a", "a@qq.com", "a@qq.com", Platform.QQ, 1, "", "", "", "", "", true, 0, null, "Tue, 1 Dec 2026 10:00:00 +0800")
        assertEquals("Tue, 1 Dec 2026 10:00:00 +0800", formatDate(msg))
        assertTrue(Regex("\\d\\d:\\d\\d").matches(formatDate(msg.copy(receivedAt = System.currentTimeMillis()))))
        assertTrue(Regex("\\d\\d-\\d\\d \\d\\d:\\d\\d").matches(formatDate(msg.copy(receivedAt = 86_400_000L))))
    }

    private class Poll(prefix: String) {
        val attempts = mutableStateOf(0)
        val stop = mutableStateOf(false)
        val result = mutableStateOf<CodeResult?>(null)
        val error = mutableStateOf("")
        val elapsed = mutableStateOf(0)
        val loop = CodeTabStartQueryCoroutine(prefix, attempts, stop, result, error, elapsed)
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    @Test
    fun codeQueryAndPollingLoop() = CodeServiceProcess().use { service ->
        service.mail("test456@corp.example", "Code 123456", "")
        assertEquals("123456", CodeApi.query(" Test456 ").code)
        assertEquals(CodeResult(found = false), CodeApi.query("test456@mail.example"))

        runTest {
            val miss = Poll("nobody")
            miss.loop.run()
            assertEquals(listOf(24, 120, ""), listOf(miss.attempts.value, miss.elapsed.value, miss.error.value))
            assertFalse(miss.result.value!!.found)
            assertEquals(23 * 5_000L, currentTime)

            val found = Poll("test456")
            found.loop.run()
            assertEquals(1 to "123456", found.attempts.value to found.result.value!!.code)

            val stopped = Poll("nobody")
            launch { stopped.loop.run() }
            runCurrent()
            stopped.stop.value = true
            advanceUntilIdle()
            assertEquals(1, stopped.attempts.value)
        }
        service.close()
        val down = Poll("test456")
        runTest { down.loop.run() }
        assertEquals(1, down.attempts.value)
        assertTrue(down.error.value, down.error.value.startsWith("查询失败："))
    }
}
