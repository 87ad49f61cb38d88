package gs.vi.damingmail

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * Form state is kept with remember, so it is lost when the dialog leaves composition. The send
 * coroutine runs in this composition's scope and is cancelled if the dialog is removed mid-send.
 * onSent fires only after a successful send.
 */
@Composable
fun ComposeDialog(accounts: List<Account>, onDismiss: () -> Unit, onSent: () -> Unit) {
    val context: Context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Defaults to the first account's email, or empty when there are no accounts; with no matching
    // account the send click returns without doing anything.
    var from by remember { mutableStateOf(accounts.firstOrNull()?.email ?: "") }
    var to by remember { mutableStateOf("") }
    var subject by remember { mutableStateOf("") }
    var body by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = {
                    val account = accounts.firstOrNull { it.email == from } ?: return@Button
                    err = ""
                    if (from.isBlank() || to.isBlank() || subject.isBlank()) {
                        // Whitespace-only values count as missing here; the body may be left
                        // empty.
                        err = "请填写发件人、收件人和主题"
                        return@Button
                    }
                    if (!SmtpSender.isValidEmail(to)) { err = "收件人邮箱格式不正确"; return@Button }
                    sending = true
                    scope.launch {
                        // Recipient and subject are trimmed before sending, but the body is sent
                        // exactly as typed.
                        val (ok, msg) = SmtpSender.sendMail(account, to.trim(), subject.trim(), body)
                        sending = false
                        if (ok) onSent()
                        else err = msg
                    }
                }
            ) { Text("发送") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("取消") }
        },
        title = { Text("发送邮件") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Text("发件账号：")
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Only enabled accounts get a chip; the choice is stored as an email and
                    // matched back to an account on send.
                    items(accounts.filter { it.enabled }) { a ->
                        FilterChip(
                            selected = a.email == from,
                            onClick = { from = a.email },
                            label = { Text(a.email) }
                        )
                    }
                }
                OutlinedTextField(value = to, onValueChange = { to = it }, modifier = Modifier.fillMaxWidth(), label = { Text("收件人") }, singleLine = true)
                OutlinedTextField(value = subject, onValueChange = { subject = it }, modifier = Modifier.fillMaxWidth(), label = { Text("主题") }, singleLine = true)
                OutlinedTextField(value = body, onValueChange = { body = it }, modifier = Modifier.fillMaxWidth().height(160.dp), label = { Text("正文") })
                if (err.isNotEmpty()) Text(err, fontSize = 13.sp)
                if (sending) Text("发送中…", fontSize = 13.sp)
            }
        }
    )
}
