/*
 * Looks up a verification code for a mailbox with a GET request and maps the JSON reply to a
 * CodeResult. Timeouts, network errors and statuses of 400 and above throw from inputStream to the
 * caller. The finally block disconnects the connection in every case.
 */
package gs.vi.damingmail

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import org.json.JSONObject

/** 查询验证码 Worker 的接口 */
object CodeApi {
    // The system property damingmail.codeUrl points the app at another code service, such as stubs/.
    val WORKER_URL: String get() = System.getProperty("damingmail.codeUrl", "https://code-worker.example")

    fun query(prefixOrEmail: String): CodeResult {
        // Input without "@" is treated as a prefix, so " Bob" becomes "bob" with the fixed domain
        // appended.
        val email = prefixOrEmail.trim().lowercase().let { if (!it.contains("@")) "$it@corp.example" else it }
        val url = URL("$WORKER_URL/api/code?email=${URLEncoder.encode(email, "UTF-8")}")
        val conn = url.openConnection() as HttpURLConnection
        conn.connectTimeout = 15000
        conn.readTimeout = 15000
        conn.requestMethod = "GET"
        try {
            val body = conn.inputStream.bufferedReader().readText()
            val json = JSONObject(body)
            // A missing or false "found" returns an empty result and ignores all other fields.
            if (!json.optBoolean("found", false)) return CodeResult(found = false)
            return CodeResult(
                found = true,
                code = json.optString("code"),
                from = json.optString("from"),
                subject = json.optString("subject"),
                receivedAt = json.optString("receivedAt"),
                expiresIn = json.optInt("expiresIn", 0),
            )
        } finally {
            conn.disconnect()
        }
    }
}
