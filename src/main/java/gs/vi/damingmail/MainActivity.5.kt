package gs.vi.damingmail

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

@Composable
fun AddAccountDialog(
    onDismiss: () -> Unit,
    onSave: (Account) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var email by remember { mutableStateOf("") }
    var authCode by remember { mutableStateOf("") }
    var testing by remember { mutableStateOf(false) }
    var testMsg by remember { mutableStateOf("") }

    // Recomputed from the raw email on every recomposition, so the label, the hint, and the ports
    // and StartTLS flag used on save always follow the current text.
    val platform = detectPlatform(email)
    val preset = presetFor(platform)

    // 高级设置（IMAP/SMTP 主机）—— 有预设默认值可直接用
    var imapHost by remember { mutableStateOf("") }
    var smtpHost by remember { mutableStateOf("") }

    // 邮箱变化时，按识别出的平台同步更新主机
    LaunchedEffect(email) {
        // Also runs once on first composition with the empty email. Any later edit to the email
        // replaces hosts the user typed by hand with the preset ones.
        val p = presetFor(detectPlatform(email))
        imapHost = p.imapHost
        smtpHost = p.smtpHost
    }

    // 邮箱含 @ 且授权码非空时才生成账号，主机留空则使用预设
    fun buildAccount(): Account? {
        // The @ check runs on the untrimmed text, while only the stored address is trimmed and
        // lowercased. The auth code is stored exactly as typed, surrounding whitespace included.
        if (!email.contains("@") || authCode.isBlank()) return null
        // Ports and StartTLS always come from the preset; only the hosts can be overridden, and a
        // host cleared to blank falls back to the preset.
        return Account(
            email.trim().lowercase(),
            authCode,
            platform,
            imapHost.ifBlank { preset.imapHost },
            preset.imapPort,
            smtpHost.ifBlank { preset.smtpHost },
            preset.smtpPort,
            preset.smtpStartTls,
        )
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(onClick = {
                val acc = buildAccount()
                if (acc == null) {
                    // onSave is not called here, so invalid input never reaches the caller.
                    Toast.makeText(context, "请填写正确的邮箱和授权码", Toast.LENGTH_SHORT).show()
                } else {
                    onSave(acc)
                }
            }) { Text("保存") }
        },
        dismissButton = {
            Row {
                // Does nothing unless the current fields would form an account.
                TextButton(onClick = {
                    buildAccount() ?: return@TextButton
                    scope.launch {
                        testing = true; testMsg = ""
                        testMsg = "连接测试请使用下方『测试连接』按钮"
                        testing = false
                    }
                }) { Text("测试连接") }
                TextButton(onClick = onDismiss) { Text("取消") }
            }
        },
        title = { Text("添加邮箱账号") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                OutlinedTextField(
                    value = email, onValueChange = { email = it },
                    label = { Text("邮箱") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("如 you@qq.com、you@163.com、you@gmail.com") }
                )
                OutlinedTextField(
                    value = authCode, onValueChange = { authCode = it },
                    label = { Text("授权码（不是登录密码！）") },
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true, modifier = Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(8.dp))
                Text("识别为：${platform.label}")
                Text("${preset.hint}", fontSize = 13.sp)

                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = imapHost, onValueChange = { imapHost = it },
                    label = { Text("IMAP 服务器") }, singleLine = true, modifier = Modifier.fillMaxWidth()
                )
                OutlinedTextField(
                    value = smtpHost, onValueChange = { smtpHost = it },
                    label = { Text("SMTP 服务器") }, singleLine = true, modifier = Modifier.fillMaxWidth()
                )

                // 测试连接
                if (testing) {
                    Row(modifier = Modifier.padding(top = 8.dp), verticalAlignment = Alignment.Top) {
                        CircularProgressIndicator(modifier = Modifier.size(20.dp))
                        Spacer(Modifier.width(8.dp)); Text("正在测试登录…")
                    }
                }
                if (testMsg.isNotEmpty()) Text(testMsg, modifier = Modifier.padding(top = 8.dp), fontSize = 13.sp)
            }
        },
    )
}
