/*
 * Persists the whole account list as one JSON array string under the "accounts" key. It uses
 * encrypted preferences when they can be created and otherwise falls back to a separate plain
 * preferences file. Each save replaces the entire list.
 */
package gs.vi.damingmail

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import org.json.JSONArray

/** 账号列表的加密存储 */
class AccountStore(context: Context) {
    private val prefs: SharedPreferences = try {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            context,
            "daming_mail_accounts",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    } catch (e: Exception) {
        // 极端回退：明文存储
        context.getSharedPreferences("daming_mail_accounts_plain", Context.MODE_PRIVATE)
    }

    fun load(): List<Account> {
        val raw = prefs.getString("accounts", "[]") ?: "[]"
        val result = mutableListOf<Account>()
        // A malformed entry stops parsing at that index, so the accounts before it are kept and
        // the later ones are dropped.
        try {
            val arr = JSONArray(raw)
            for (i in 0 until arr.length()) result.add(Account.fromJson(arr.getJSONObject(i)))
        } catch (e: Exception) {
            // 解析失败时返回已读取的部分
        }
        return result
    }

    fun save(accounts: List<Account>) {
        val arr = JSONArray()
        accounts.forEach { arr.put(it.toJson()) }
        prefs.edit().putString("accounts", arr.toString()).apply()
    }
}
