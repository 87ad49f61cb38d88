/*
 * Models a mail account with its IMAP and SMTP settings, converts it to and from JSON, and
 * supplies server presets for each Platform. fromJson uses presetFor(platform) to fill in any
 * missing host, port or TLS flag, so a record holding only email, password and platform still gets
 * usable settings. detectPlatform maps an address's domain to a Platform, and presetFor turns that
 * Platform into defaults.
 */
package gs.vi.damingmail

import org.json.JSONObject

data class Account(
    val email: String,
    val password: String,
    val platform: Platform,
    val imapHost: String,
    val imapPort: Int,
    val smtpHost: String,
    val smtpPort: Int,
    val smtpStartTls: Boolean,
) {
    // Derived, not stored: the address is unique in the list, and nothing disables an account.
    val id: String get() = email
    val enabled: Boolean get() = true

    /**
     * The platform is stored by enum name and read back with valueOf, so renaming a constant makes
     * older saved records load as OTHER.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("email", email)
        put("password", password)
        put("platform", platform.name)
        put("imapHost", imapHost)
        put("imapPort", imapPort)
        put("smtpHost", smtpHost)
        put("smtpPort", smtpPort)
        put("smtpStartTls", smtpStartTls)
    }

    companion object {
        fun fromJson(o: JSONObject): Account {
            // An unknown name makes valueOf throw IllegalArgumentException, which is caught and
            // mapped to OTHER, whose preset has empty hosts.
            val platform = try {
                Platform.valueOf(o.optString("platform", Platform.OTHER.name))
            } catch (e: Exception) {
                Platform.OTHER
            }
            val preset = presetFor(platform)
            // optString's default only covers a missing key, and ifEmpty also replaces a stored
            // empty host. For example, {"platform":"QQ","imapHost":""} gets imap.qq.com. Ports get
            // no such check, so a stored 0 stays 0.
            return Account(
                email = o.optString("email"),
                password = o.optString("password"),
                platform = platform,
                imapHost = o.optString("imapHost", preset.imapHost).ifEmpty { preset.imapHost },
                imapPort = o.optInt("imapPort", preset.imapPort),
                smtpHost = o.optString("smtpHost", preset.smtpHost).ifEmpty { preset.smtpHost },
                smtpPort = o.optInt("smtpPort", preset.smtpPort),
                smtpStartTls = o.optBoolean("smtpStartTls", preset.smtpStartTls),
            )
        }
    }
}

enum class Platform(val label: String) {
    QQ("QQ邮箱"),
    NETEASE_163("网易163/126邮箱"),
    NETEASE_DOMAIN("网易企业邮箱"),
    GMAIL("Gmail"),
    OUTLOOK("Outlook / Hotmail / MSN"),
    OTHER("其他邮箱"),
}

class PlatformInfo(val shortName: String) {
    companion object {
        fun get(p: Platform): PlatformInfo = PlatformInfo(
            when (p) {
                Platform.QQ -> "QQ"
                Platform.NETEASE_163 -> "163"
                Platform.NETEASE_DOMAIN -> "企业邮"
                Platform.GMAIL -> "Gmail"
                Platform.OUTLOOK -> "Outlook"
                Platform.OTHER -> "其他"
            }
        )
    }
}

data class MailPreset(
    val imapHost: String,
    val imapPort: Int,
    val smtpHost: String,
    val smtpPort: Int,
    val smtpStartTls: Boolean,
    val hint: String,
)

/**
 * The when is exhaustive, so adding a Platform constant requires a branch here and in
 * PlatformInfo.get. Port 465 is paired with smtpStartTls false, and Outlook's port 587 is paired
 * with true.
 */
fun presetFor(platform: Platform): MailPreset = when (platform) {
    Platform.QQ -> MailPreset(
        "imap.qq.com", 993, "smtp.qq.com", 465, false,
        "QQ邮箱请用授权码登录，不是QQ密码：QQ邮箱网页版 → 设置 → 账户 → 开启IMAP/SMTP → 生成授权码。"
    )
    Platform.NETEASE_163 -> MailPreset(
        "imap.163.com", 993, "smtp.163.com", 465, false,
        "163邮箱请用授权码登录：163邮箱网页版 → 设置 → POP3/SMTP/IMAP → 开启并设置客户端授权码。"
    )
    Platform.NETEASE_DOMAIN -> MailPreset(
        "imap.qiye.163.com", 993, "smtp.qiye.163.com", 465, false,
        "网易企业邮箱（corp.example域名邮箱）：用完整邮箱地址 + 账号密码登录；客户端请用客户端授权码。"
    )
    Platform.GMAIL -> MailPreset(
        "imap.gmail.com", 993, "smtp.gmail.com", 465, false,
        "Gmail请用应用专用密码：Google账号 → 安全性 → 两步验证 → 应用专用密码。直接用登录密码会失败。"
    )
    Platform.OUTLOOK -> MailPreset(
        "imap-mail.outlook.com", 993, "smtp-mail.outlook.com", 587, true,
        "Outlook / Hotmail / MSN：用微软账号密码登录；如开启两步验证请用应用密码。"
    )
    Platform.OTHER -> MailPreset("", 993, "", 465, false, "请手动填写IMAP/SMTP服务器。")
}

fun detectPlatform(email: String): Platform {
    val domain = email.substringAfter("@", "").lowercase()
    return when (domain) {
        "qq.com" -> Platform.QQ
        "163.com", "126.com" -> Platform.NETEASE_163
        "gmail.com", "googlemail.com" -> Platform.GMAIL
        "hotmail.com", "outlook.com", "msn.com", "live.com" -> Platform.OUTLOOK
        "corp.example" -> Platform.NETEASE_DOMAIN
        else -> Platform.OTHER
    }
}
