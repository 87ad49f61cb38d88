package gs.vi.damingmail

import android.content.Context
import android.widget.Toast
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
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

/**
 * Puts the code on the clipboard as plain text labelled "code", then confirms with a short toast.
 */
private fun codeTabResultAction(result: CodeResult, context: Context) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
    val clip = android.content.ClipData.newPlainText("code", result.code)
    clipboard.setPrimaryClip(clip)
    Toast.makeText(context, "已复制", Toast.LENGTH_SHORT).show()
}

/**
 * All state lives in remember rather than rememberSaveable, so it survives recomposition but is
 * lost when the activity is recreated.
 */
@Composable
fun CodeTab() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val input = remember { mutableStateOf("") }
    val querying = remember { mutableStateOf(false) }
    val stopFlag = remember { mutableStateOf(false) }
    val attempts = remember { mutableStateOf(0) }
    val elapsed = remember { mutableStateOf(0) }
    val result = remember { mutableStateOf<CodeResult?>(null) }
    val error = remember { mutableStateOf("") }
    val expiresLeft = remember { mutableStateOf(0) }
    val pollJob = remember { mutableStateOf<Job?>(null) }

    // Counts the remaining lifetime of a found code down once per second.
    LaunchedEffect(result.value?.found) {
        val r = result.value
        // A missing or not-found result leaves expiresLeft untouched; the countdown only starts
        // when found turns true.
        if (r?.found != true) return@LaunchedEffect
        expiresLeft.value = r.expiresIn
        // Stops at zero rather than going negative. Leaving composition or a change of the key
        // cancels the loop during delay.
        while (expiresLeft.value > 0) {
            delay(1000)
            expiresLeft.value -= 1
        }
    }

    Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
        Text("mail.example 验证码查询", fontSize = 19.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        Text(
            "在需要收码的网站填任意前缀@mail.example，等对方发码后回来查。码只保留 10 分钟。",
            fontSize = 13.sp,
        )
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = input.value,
            onValueChange = { input.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("邮箱前缀") },
            placeholder = { Text("abc123") },
            suffix = { Text("@mail.example") },
            singleLine = true,
        )
        Spacer(Modifier.height(12.dp))
        Row {
            // Disabled while querying, so a second poll can't be started on top of a running one.
            Button(
                onClick = {
                    codeTabStartQuery(
                        scope, input, error, result, attempts, elapsed, stopFlag, querying, pollJob,
                    )
                },
                enabled = !querying.value,
            ) {
                Text("查询")
            }
            Spacer(Modifier.width(8.dp))
            if (querying.value) {
                // This button only exists while querying. It both raises stopFlag and cancels
                // pollJob, and the safe call covers a job that was never set.
                OutlinedButton(onClick = {
                    stopFlag.value = true
                    pollJob.value?.cancel()
                }) {
                    Text("停止")
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        if (querying.value) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp))
                Spacer(Modifier.width(8.dp))
                // Shows the trimmed prefix, so spaces typed around it don't appear in the
                // displayed address.
                Text(
                    "正在查询 ${input.value.trim()}@mail.example · 已查 ${attempts.value} 次 · 已等 ${elapsed.value} 秒 · 最多 2 分钟",
                )
            }
        }
        if (error.value.isNotEmpty()) {
            Text(error.value, fontSize = 13.sp)
        }
        // Only a found result draws the card. A not-found result is reported by the note below
        // instead.
        result.value?.let { r ->
            if (r.found) {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer),
                ) {
                    Column(
                        modifier = Modifier.padding(16.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text("验证码", fontSize = 14.sp)
                        Text(r.code, fontSize = 56.sp, fontWeight = FontWeight.Bold)
                        Text("剩余约 ${expiresLeft.value} 秒过期", fontSize = 13.sp)
                        Spacer(Modifier.height(8.dp))
                        Button(onClick = { codeTabResultAction(r, context) }) {
                            Text("复制")
                        }
                        Spacer(Modifier.height(8.dp))
                        Text("发件：${r.from}", fontSize = 12.sp)
                        // The subject line is omitted when it is empty.
                        if (r.subject.isNotEmpty()) {
                            Text("主题：${r.subject}", fontSize = 12.sp)
                        }
                    }
                }
            }
        }
        if (!querying.value) {
            val r = result.value
            // The note needs a finished query that ran at least once, ended not found and set no
            // error.
            if (r != null && !r.found && attempts.value > 0 && error.value.isEmpty()) {
                Text("2 分钟内没收到验证码，请确认对方已发送、或换个前缀再试。", fontSize = 13.sp)
            }
        }
        Spacer(Modifier.height(16.dp))
        Text(
            "注意：知道这个前缀的人都能查到它的验证码，只适合一次性 / 测试邮箱，不要用来收重要账号（银行、主邮箱）的验证码。",
            fontSize = 13.sp,
        )
    }
}
