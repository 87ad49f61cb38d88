/*
 * Builds the whole mail app UI with Jetpack Compose. A root composable holds the account list, the
 * fetched messages and the UI flags, and passes them to three tabs (inbox, code lookup, accounts)
 * and to the add-account, compose and message-detail dialogs. Each add or delete changes the
 * in-memory account list and then writes it back to AccountStore. Messages are replaced all at
 * once by refreshAll, which fetches on the IO dispatcher. The code tab keeps its own state holders
 * and hands them to codeTabStartQuery, which resets them and runs a background job that can be
 * cancelled. Each dialog opens when a boolean or nullable flag in the root is set and closes when
 * that flag is cleared.
 */
package gs.vi.damingmail

import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.rememberCoroutineScope
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.ui.draw.clip
import java.util.Calendar
import java.util.GregorianCalendar
import androidx.compose.material3.Button
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.text.input.PasswordVisualTransformation
import android.content.Context
import androidx.compose.material3.CardDefaults
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import android.content.ClipData
import android.content.ClipboardManager
import kotlinx.coroutines.CoroutineScope

/**
 * Hosts the Compose UI: on creation it sets DamingMailApp, wrapped in the Material theme, as the
 * activity's content.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { MaterialTheme { DamingMailApp() } }
    }
}

/**
 * Root composable and owner of the app's shared state. remember keeps the lists across
 * recompositions, so accounts is filled from the store only on the first composition, and messages
 * stays empty until a refresh runs. Tabs and dialogs mostly get plain values and callbacks. Only
 * refreshAll receives the state lists themselves, so it can replace messages when its coroutine
 * finishes.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DamingMailApp() {
    val context = LocalContext.current
    // The application context is passed, so the store is not tied to this activity's context.
    val store = remember { AccountStore(context.applicationContext) }

    // 账号列表 + 邮件列表
    val accounts = remember { mutableStateListOf<Account>().also { it.addAll(store.load()) } }
    // Holds the messages from the last refresh for all accounts. Platform filtering happens in the
    // inbox branch on each recomposition, so this list itself is never filtered.
    val messages = remember { mutableStateListOf<MailMessage>() }

    // UI 状态
    var tab by remember { mutableStateOf(0) }
    // Null means no platform filter, which the 全部 chip sets. Any other value keeps only messages
    // whose account email maps to that platform.
    var platformFilter by remember { mutableStateOf<Platform?>(null) }
    // True from the start of a refresh until its coroutine has put the new messages in place. It
    // swaps the top-bar button for a spinner and drives the inbox's loading row.
    var isRefreshing by remember { mutableStateOf(false) }
    // Last status line for the inbox, written by refresh, add and delete. When it is empty, the
    // inbox shows no status text.
    var status by remember { mutableStateOf("") }
    var showAdd by remember { mutableStateOf(false) }
    var showCompose by remember { mutableStateOf(false) }
    // 当前正在查看的邮件；非空时弹出详情对话框
    var openedMessage by remember { mutableStateOf<MailMessage?>(null) }

    // Scope tied to this composition. Coroutines launched from it, including refresh jobs, are
    // cancelled when DamingMailApp leaves the composition.
    val scope = rememberCoroutineScope()

    // 把当前账号列表写回存储
    fun persist() {
        // Passes the state list itself, so save sees the accounts as they are at the moment of the
        // call. It is called right after each add or remove.
        store.save(accounts)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("DamingMail", fontWeight = FontWeight.Bold) },
                actions = {
                    // 只在收信页显示刷新按钮
                    if (tab == 0) {
                        // While a refresh runs, the button is replaced by a spinner, so no second
                        // refresh can be started from the top bar.
                        if (isRefreshing) {
                            CircularProgressIndicator(
                                modifier = Modifier.padding(end = 12.dp).height(22.dp),
                                strokeWidth = 2.dp
                            )
                        } else {
                            IconButton(onClick = {
                                refreshAll(accounts, scope, { status = it }, { isRefreshing = it }, messages)
                            }) {
                                Text("刷新", fontSize = 13.sp)
                            }
                        }
                    }
                }
            )
        },
        bottomBar = {
            NavigationBar {
                // Tab indexes are 0 inbox, 1 code lookup and 2 accounts. The content's when block,
                // the floating buttons and the refresh condition all rely on these same numbers.
                NavigationBarItem(selected = tab == 0, onClick = { tab = 0 },
                    icon = { Text("📥") }, label = { Text("收件") })
                NavigationBarItem(selected = tab == 1, onClick = { tab = 1 },
                    icon = { Text("⚡") }, label = { Text("取码") })
                NavigationBarItem(selected = tab == 2, onClick = { tab = 2 },
                    icon = { Text("👤") }, label = { Text("账号") })
            }
        },
        floatingActionButton = {
            // 写邮件只在收件页显示
            if (tab == 0 && accounts.isNotEmpty()) {
                // Hidden when there are no accounts, since ComposeDialog needs a sender account to
                // send anything.
                FloatingActionButton(onClick = { showCompose = true }) {
                    Text("✏️", fontSize = 20.sp)
                }
            }
            // 添加账号只在账号页显示
            if (tab == 2) {
                FloatingActionButton(onClick = { showAdd = true }) {
                    Text("➕", fontSize = 20.sp)
                }
            }
        }
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            when (tab) {
                0 -> {
                    // Recomputed on every recomposition. detectPlatform runs on each message's
                    // account email, so the chips filter by the receiving account's platform, not
                    // by the sender. With a filter set, a message whose accountEmail detects to
                    // another platform is dropped; with null, every message passes.
                    val filtered = messages.filter {
                        platformFilter == null || detectPlatform(it.accountEmail) == platformFilter
                    }
                    InboxTab(
                        messages = filtered,
                        platform = platformFilter,
                        onFilter = { platformFilter = it },
                        loading = isRefreshing,
                        status = status,
                        onOpen = { openedMessage = it },
                        onRefresh = {
                            refreshAll(accounts, scope, { status = it }, { isRefreshing = it }, messages)
                        },
                        hasAccounts = accounts.isNotEmpty()
                    )
                }
                1 -> CodeTab()
                // Deleting an account also drops its fetched messages, matched by account email,
                // and then saves the shorter list. Nothing is fetched again.
                2 -> AccountsTab(
                    accounts = accounts,
                    onDelete = { acct ->
                        accounts.remove(acct)
                        messages.removeAll { it.accountEmail == acct.email }
                        persist()
                        status = "已删除 ${acct.email}"
                    },
                    onAdd = { showAdd = true }
                )
            }
        }
    }

    // The duplicate check ignores case, and buildAccount lowercases the email. Adding a stored
    // address again with different capitals is therefore refused with a toast, and the dialog
    // stays open.
    if (showAdd) {
        AddAccountDialog(
            onDismiss = { showAdd = false },
            onConfirm = { acct ->
                if (accounts.any { it.email.equals(acct.email, ignoreCase = true) }) {
                    Toast.makeText(context, "这个账号已经加过了", Toast.LENGTH_SHORT).show()
                } else {
                    // On success the account is added and saved, the dialog is closed and a
                    // refresh starts at once. refreshAll runs later inside the launched coroutine
                    // and reads the list after the add, so the new account is included.
                    accounts.add(acct)
                    persist()
                    showAdd = false
                    status = "已添加 ${acct.email}，点右上角刷新收信"
                    // 立刻拉一次信
                    scope.launch {
                        refreshAll(accounts, scope, { status = it }, { isRefreshing = it }, messages)
                    }
                }
            }
        )
    }

    // Receives a copy of the account list taken at this composition. onSent only closes the dialog
    // and sets the status; it does not refresh the inbox.
    if (showCompose) {
        ComposeDialog(
            accounts = accounts.toList(),
            onDismiss = { showCompose = false },
            onSent = {
                showCompose = false
                status = "邮件已发送"
            }
        )
    }

    // 邮件详情：点一封邮件弹出正文
    val opened = openedMessage
    // openedMessage is first read into a local val, because a delegated state property cannot be
    // smart-cast. The null check has to be made on that local copy.
    if (opened != null) {
        AlertDialog(
            onDismissRequest = { openedMessage = null },
            confirmButton = {
                TextButton(onClick = { openedMessage = null }) { Text("确定") }
            },
            title = { Text(opened.subject, maxLines = 3) },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    Text("发件人：${opened.from}", fontWeight = FontWeight.Bold)
                    Text("账号：${opened.accountEmail}")
                    // Uses the shared dateFmt, which always shows month and day, and reads date.
                    // The list row instead uses formatDate, which reads receivedAt.
                    Text("时间：${dateFmt.format(Date(opened.date))}")
                    Spacer(Modifier.height(8.dp))
                    // ifBlank treats an empty or whitespace-only body as missing and shows the
                    // placeholder instead.
                    Text(opened.body.ifBlank { "(无正文)" })
                }
            }
        )
    }
}

/**
 * Created once, with the default locale read when this file's top-level properties are
 * initialised. A later locale change does not affect this formatter.
 */
private val dateFmt = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())

private fun persist(store: AccountStore, accounts: SnapshotStateList<Account>) {
    store.save(accounts.toList())
}

// Fetches mail for all accounts on the IO dispatcher, then shows the messages newest first.
private fun refreshAll(
    accounts: SnapshotStateList<Account>,
    scope: CoroutineScope,
    status: (String) -> Unit,
    loading: (Boolean) -> Unit,
    messages: SnapshotStateList<MailMessage>,
) {
    // With no accounts it only sets a hint and returns, so loading is never set and no coroutine
    // starts.
    if (accounts.isEmpty()) {
        status("还没有账号，先去“账号”页添加一个。")
        return
    }
    // loading and status are set before the launch, so the spinner and text show even before the
    // coroutine first runs.
    loading(true)
    status("正在收信…")
    scope.launch {
        val all = mutableListOf<MailMessage>()
        val failures = mutableListOf<String>()
        // fetchMessages fills all and failures in place. It gets a copy of the accounts, so edits
        // made to the state list during the fetch do not change the list it walks.
        withContext(Dispatchers.IO) { fetchMessages(accounts.toList(), all, failures) }
        // Sorting after the fetch interleaves messages from different accounts by date.
        // sortByDescending is stable, so messages with equal dates keep the order in which
        // fetchMessages added them.
        all.sortByDescending { it.date }
        // The list is replaced only after the fetch ends, so the old messages stay visible during
        // the refresh.
        messages.clear()
        messages.addAll(all)
        loading(false)
        // Any failure switches the status to the joined failure texts, even if other accounts
        // worked. For example, two failures A and B give 部分账号失败：A；B, while the other accounts'
        // messages are still listed.
        status(
            if (failures.isEmpty()) "已更新，共 ${all.size} 封" else "部分账号失败：" + failures.joinToString("；"))
    }
}

// ── 收件箱 ───────────────────────────────────────────────────────────────────
@Composable
fun InboxTab(
    messages: List<MailMessage>, platform: Platform?, onFilter: (Platform?) -> Unit,
    loading: Boolean, status: String, onOpen: (MailMessage) -> Unit,
    onRefresh: () -> Unit, hasAccounts: Boolean,
) {
    // The first chip clears the filter. After it comes one chip for each Platform value in
    // declaration order, so a new enum entry adds a chip.
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        item { FilterAll(platform, onFilter) }
        items(Platform.values().toList()) { p -> FilterItem(p, platform, onFilter) }
    }
    Spacer(Modifier.height(8.dp))
    if (status.isNotEmpty()) Text(status, fontSize = 13.sp)
    if (loading) {
        Row(Modifier.padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            CircularProgressIndicator(Modifier.size(20.dp)); Spacer(Modifier.width(8.dp))
            Text("收信中…")
        }
    }
    when {
        // Branch order matters here. No accounts wins over everything else. The empty-state branch
        // is skipped while loading, so its refresh button is not offered mid-refresh. While
        // loading with no messages, the else branch shows an empty list.
        !hasAccounts -> {
            Spacer(Modifier.height(24.dp))
            Text("还没有添加任何邮箱账号。", fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            Text("去“账号”页点 + 添加：QQ、163、Gmail、Outlook/MSN、网易 mydomain.example 域名邮箱都支持，账号数量不限。\n\n账号和密码只保存在这台手机里（加密存储），不会上传到任何服务器。")
        }
        messages.isEmpty() && !loading -> {
            Spacer(Modifier.height(24.dp))
            Text("收件箱是空的，点右上角刷新试试。")
            Spacer(Modifier.height(12.dp))
            OutlinedButton(onClick = onRefresh) { RefreshButtonLabel() }
        }
        else -> LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Keys join account id and uid, so two accounts with the same uid still get different
            // keys. Lazy list keys must be unique within the list, and Compose throws on a
            // duplicate.
            items(messages, key = { it.accountId + "|" + it.uid })
            { msg -> MailRow(msg, onOpen) }
        }
    }
}

/**
 * Label for the inbox empty-state refresh button.
 */
@Composable
fun RefreshButtonLabel() {
    Text("刷新")
}

/**
 * Chip that shows as selected only when no platform is chosen, and clears the filter when clicked.
 */
@Composable
private fun FilterAll(platform: Platform?, onFilter: (Platform?) -> Unit) {
    FilterChip(selected = platform == null, onClick = { onFilter(null) }, label = { Text("全部") })
}

/**
 * Chip for one platform, selected when it equals the current filter. Clicking it sets the filter
 * to that platform, and clicking it again keeps it set, because only the 全部 chip clears the
 * filter.
 */
@Composable
private fun FilterItem(item: Platform, selected: Platform?, onFilter: (Platform?) -> Unit) {
    FilterChip(selected = selected == item, onClick = { onFilter(item) },
        label = { Text(PlatformInfo.get(item).shortName) })
}

/**
 * Card for one message. An unread message gets a dot and a bold sender and subject. The footer
 * names the platform and account the message came from.
 */
@Composable
private fun MailRow(msg: MailMessage, onOpen: (MailMessage) -> Unit) {
    Card(onClick = { onOpen(msg) }) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (!msg.seen) {
                    // A Spacer with clip and background draws the unread marker as a filled
                    // circle, without an icon.
                    Spacer(Modifier.size(8.dp).clip(CircleShape).background(MaterialTheme.colorScheme.primary))
                    Spacer(Modifier.width(6.dp))
                }
                // weight(1f) gives the sender name the space left after the date. A long name is
                // cut to one line instead of pushing the date away.
                Text(msg.fromName, fontWeight = if (msg.seen) FontWeight.Normal else FontWeight.Bold,
                    fontSize = 14.sp, maxLines = 1, modifier = Modifier.weight(1f))
                Text(formatDate(msg), fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Text(msg.subject, fontWeight = if (msg.seen) FontWeight.Normal else FontWeight.Bold,
                fontSize = 15.sp, maxLines = 2)
            Text(msg.preview, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 2)
            Spacer(Modifier.height(4.dp))
            val badge = PlatformInfo.get(msg.platform).shortName
            Text("$badge | ${msg.accountLabel}", fontSize = 11.sp, color = MaterialTheme.colorScheme.primary)
        }
    }
}

/**
 * Picks the list timestamp format. With no receivedAt, it returns the raw dateHeader string
 * unchanged. Otherwise it compares the time with now by year and day of year. A message received
 * today at 9:05 shows 09:05, and one from an earlier day also shows its month and day. The year
 * never appears. A new formatter is built on each call, using the current default locale.
 */
internal fun formatDate(msg: MailMessage): String {
 val at = msg.receivedAt ?: return msg.dateHeader
 val cal = GregorianCalendar().also { it.timeInMillis = at }
 val now = GregorianCalendar()
 // Both fields must match. The same day of year in an earlier year fails the year test and gets
 // the longer format.
 val fmt = if (cal.get(Calendar.YEAR) == now.get(Calendar.YEAR) &&
 cal.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)) "HH:mm" else "MM-dd HH:mm"
 return SimpleDateFormat(fmt, Locale.getDefault()).format(Date(at))
}

// ---------- 账号 ----------

@Composable
fun AccountsTab(accounts: List<Account>, onDelete: (Account) -> Unit, onAdd: () -> Unit) {
    Text("账号只存在这台手机里（加密存储），不会上传。", fontSize = 13.sp)
    Spacer(Modifier.height(8.dp))

    // The empty list shows a button wired to the same onAdd as the floating button, so both open
    // the same dialog.
    if (accounts.isEmpty()) {
        Text("还没有账号，点右下角 + 添加。")
        Spacer(Modifier.height(12.dp))
        Button(onClick = onAdd) { Text("添加第一个账号") }
    } else {
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Keyed by account id, so the remaining rows keep their identity when an account above
            // them is deleted.
            items(accounts, key = { it.id }) { account ->
                AccountItem(account, onDelete)
            }
        }
    }
}

// One saved account: its address and platform, and a control that deletes it.
@Composable
fun AccountItem(account: Account, onDelete: (Account) -> Unit) {
    // The delete button calls onDelete right away with this account; there is no confirmation step
    // in between.
    Card(Modifier.fillMaxWidth()) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(account.email, fontWeight = FontWeight.Bold)
                Text(account.platform.label, fontSize = 13.sp)
            }
            TextButton(onClick = { onDelete(account) }) { Text("删除") }
        }
    }
}

/**
 * Form dialog that turns typed fields into an Account. Field values live in explicit MutableState
 * holders, so the same holders can go to buildAccount and to the test-click handler, which read
 * them when clicked. platform and preset are derived from the email on each recomposition and
 * drive both the hint text and the default hosts. Saving passes a built account to onConfirm,
 * which decides whether the dialog closes.
 */
@Composable
fun AddAccountDialog(
    onDismiss: () -> Unit,
    onConfirm: (Account) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val emailState = remember { mutableStateOf("") }
    var email by emailState
    val authCodeState = remember { mutableStateOf("") }
    var authCode by authCodeState
    val testingState = remember { mutableStateOf(false) }
    val testing by testingState
    val testMsgState = remember { mutableStateOf("") }
    val testMsg by testMsgState

    // Recomputed on every keystroke, so 识别为 and the hint follow the email as it is typed.
    val platform = detectPlatform(email)
    val preset = presetFor(platform)

    // 高级设置（IMAP/SMTP 主机）—— 有预设默认值可直接用
    val imapHostState = remember { mutableStateOf("") }
    var imapHost by imapHostState
    val smtpHostState = remember { mutableStateOf("") }
    var smtpHost by smtpHostState

    // 邮箱变化时，按识别出的平台同步更新主机
    LaunchedEffect(email) {
        // This runs on every change to the email, and also on first composition. A host typed
        // before the email is edited again is therefore replaced by the preset's host.
        val p = presetFor(detectPlatform(email))
        imapHost = p.imapHost
        smtpHost = p.smtpHost
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(onClick = {
                val acc = buildAccount(platform, preset, emailState, authCodeState, imapHostState, smtpHostState)
                if (acc == null) {
                    // onConfirm is not called here, so invalid input never reaches the caller.
                    Toast.makeText(context, "请填写正确的邮箱和授权码", Toast.LENGTH_SHORT).show()
                } else {
                    // The caller may refuse the account as a duplicate and keep the dialog open,
                    // so no field is cleared here.
                    onConfirm(acc)
                }
            }) { Text("保存") }
        },
        dismissButton = {
            Row {
                // AddAccountDialogOnTestClick gets the state holders rather than their values, so
                // the handler it builds can see the current fields. It also gets testingState and
                // testMsgState, which the column below displays.
                TextButton(onClick = AddAccountDialogOnTestClick(
                    scope, platform, preset, emailState, authCodeState, imapHostState, smtpHostState,
                    testingState, testMsgState,
                )) { Text("测试连接") }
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
                // The field only masks what is shown; the value kept is the plain text typed.
                OutlinedTextField(
                    value = authCode, onValueChange = { authCode = it },
                    label = { Text("授权码（不是登录密码！）") },
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true, modifier = Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(8.dp))
                Text("识别为：${platform.label}")
                Text(preset.hint, fontSize = 13.sp)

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
                    // Shown only while testing is true. testMsg is displayed separately below,
                    // whenever it is non-empty.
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

// 邮箱含 @ 且授权码非空时才生成账号，主机留空则使用预设
fun buildAccount(
    platform: Platform, preset: MailPreset, emailState: MutableState<String>, authCodeState: MutableState<String>,
    imapHostState: MutableState<String>, smtpHostState: MutableState<String>,
): Account? {
    // The delegated reads take each holder's value at call time, so the account reflects the
    // fields as they are when 保存 is pressed.
    val email by emailState
    val authCode by authCodeState
    val imapHost by imapHostState
    val smtpHost by smtpHostState
    // The only checks are an @ somewhere in the untrimmed email and a non-blank auth code. The
    // auth code is stored exactly as typed.
    if (!email.contains("@") || authCode.isBlank()) return null
    // The email is trimmed and lowercased, so mixed-case input with surrounding spaces is stored
    // in lower case without them. Ports and the StartTLS flag always come from the preset; only
    // the hosts can be overridden.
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

/**
 * Dialog for sending one message through SmtpSender. The sender starts as the first account and
 * can be changed by chip among the enabled accounts. 发送 checks the fields, sets sending and
 * launches the send in this dialog's scope. On success it calls onSent; otherwise it shows the
 * returned message. The field state is remembered inside this dialog, so closing it discards what
 * was typed.
 */
@Composable
fun ComposeDialog(accounts: List<Account>, onDismiss: () -> Unit, onSent: () -> Unit) {
    val scope = rememberCoroutineScope()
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
                        // The account lookup above ends the click without any message when no
                        // account has the chosen email. Otherwise err is cleared and these
                        // required fields are checked in turn.
                        err = "请填写发件人、收件人和主题"
                        return@Button
                    }
                    if (!SmtpSender.isValidEmail(to)) { err = "收件人邮箱格式不正确"; return@Button }
                    sending = true
                    scope.launch {
                        // The pair gives success and a message. The recipient and subject are
                        // trimmed; the body is sent as typed.
                        val (ok, msg) = SmtpSender.sendMail(account, to.trim(), subject.trim(), body)
                        // sending is cleared after sendMail returns, on success and failure alike.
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
                    // Only enabled accounts get a chip. The initial from is still the first
                    // account in the list, whatever its enabled flag.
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
                // The body field is multi-line with a fixed height, and the surrounding column
                // scrolls.
                OutlinedTextField(value = body, onValueChange = { body = it }, modifier = Modifier.fillMaxWidth().height(160.dp), label = { Text("正文") })
                if (err.isNotEmpty()) Text(err, fontSize = 13.sp)
                if (sending) Text("发送中…", fontSize = 13.sp)
            }
        }
    )
}

/**
 * Copies a result's code to the clipboard as plain text labelled code, then confirms with a toast.
 */
private fun codeTabResultAction(result: CodeResult, context: Context) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    val clip = ClipData.newPlainText("code", result.code)
    clipboard.setPrimaryClip(clip)
    Toast.makeText(context, "已复制", Toast.LENGTH_SHORT).show()
}

/**
 * Looks up a verification code sent to a chosen prefix at the mail.example domain. All screen
 * state sits in remembered holders that codeTabStartQuery resets and its background job is handed.
 * This composable reads those holders, starts a query, stops it through stopFlag and the stored
 * Job, and counts down the found code's remaining seconds.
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
    // Holds the running query's Job, so 停止 can cancel it.
    val pollJob = remember { mutableStateOf<Job?>(null) }

    // Counts the remaining lifetime of a found code down once per second.
    LaunchedEffect(result.value?.found) {
        // The effect key is only the found flag, so the effect restarts when the flag changes.
        // codeTabStartQuery sets the result to null first, so the key goes to null and then to
        // true for each newly found code.
        val r = result.value
        if (r?.found != true) return@LaunchedEffect
        // For example, an expiresIn of 600 counts down for about ten minutes, one step per second,
        // and stops at 0.
        expiresLeft.value = r.expiresIn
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
            // Disabled while querying, so this button cannot start a second job while one runs.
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
                // Sets stopFlag for the job to see, then cancels the job. The finally block in
                // codeTabStartQuery then clears querying.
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
                Text(
                    "正在查询 ${input.value.trim()}@mail.example · 已查 ${attempts.value} 次 · 已等 ${elapsed.value} 秒 · 最多 2 分钟",
                )
            }
        }
        if (error.value.isNotEmpty()) {
            Text(error.value, fontSize = 13.sp)
        }
        // The code card appears only for a found result. A result that was not found is handled by
        // the timeout text below.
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
                        Button(onClick = CodeTabCopyCodeAction(r, context)) {
                            Text("复制")
                        }
                        Spacer(Modifier.height(8.dp))
                        Text("发件：${r.from}", fontSize = 12.sp)
                        if (r.subject.isNotEmpty()) {
                            Text("主题：${r.subject}", fontSize = 12.sp)
                        }
                    }
                }
            }
        }
        if (!querying.value) {
            val r = result.value
            // Shown only after a query has finished with a result that was not found, at least one
            // attempt and no error. A fresh screen or a query that set an error does not show it.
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

/**
 * Thin accessors over a holder's value. Writes through them are ordinary state writes, so
 * composables that read the same holder recompose.
 */
private fun readPrefix(state: MutableState<String>): String = state.value
private fun readQuerying(state: MutableState<Boolean>): Boolean = state.value
private fun setQuerying(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readStopFlag(state: MutableState<Boolean>): Boolean = state.value
private fun setStopFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readAttempts(state: MutableState<Int>): Int = state.value
private fun setAttempts(state: MutableState<Int>, value: Int) { state.value = value }
private fun readElapsed(state: MutableState<Int>): Int = state.value
private fun setElapsed(state: MutableState<Int>, value: Int) { state.value = value }
private fun readCodeResult(state: MutableState<CodeResult?>): CodeResult? = state.value
private fun readError(state: MutableState<String>): String = state.value
private fun readCount(state: MutableState<Int>): Int = state.value
private fun setCount(state: MutableState<Int>, value: Int) { state.value = value }
private fun readJob(state: MutableState<Job?>): Job? = state.value

/**
 * Copies a code to the clipboard like codeTabResultAction, but with the 验证码 label and its own
 * toast text.
 */
fun copyCode(context: Context, code: String) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    val clip = ClipData.newPlainText("验证码", code)
    clipboard.setPrimaryClip(clip)
    Toast.makeText(context, "验证码已复制", Toast.LENGTH_SHORT).show()
}

/**
 * Starts one code query. The prefix is trimmed and lowercased, so "  ABC123 " becomes "abc123". A
 * blank prefix only sets an error and leaves the previous result and counters as they were.
 * Otherwise every holder is reset and querying is set before the job launches, so 查询 is disabled
 * at once. The job is stored so 停止 can cancel it.
 */
private fun codeTabStartQuery(scope: CoroutineScope, codePrefix: MutableState<String>, codeError: MutableState<String>, codeResult: MutableState<CodeResult?>, queryAttempts: MutableState<Int>, queryElapsed: MutableState<Int>, stopFlag: MutableState<Boolean>, querying: MutableState<Boolean>, queryJob: MutableState<Job?>) {
    val prefix = readPrefix(codePrefix).trim().lowercase()
    if (prefix.isBlank()) {
        setCodeError(codeError, "请先输入前缀，例如 test456")
        return
    }
    setCodeError(codeError, "")
    setCodeResult(codeResult, null)
    setAttempts(queryAttempts, 0)
    setElapsed(queryElapsed, 0)
    setStopFlag(stopFlag, false)
    setQuerying(querying, true)
    // Runs the query off the main thread, then clears the querying flag however the run ends.
    setCodeJob(queryJob, scope.launch {
        try {
            // The query runs on the IO dispatcher together with the holders it is given.
            // CodeTabStartQueryCoroutine receives the normalised prefix, not the input holder.
            withContext(Dispatchers.IO) { CodeTabStartQueryCoroutine(prefix, queryAttempts, stopFlag, codeResult, codeError, queryElapsed).run() }
        } finally {
            // Also runs when 停止 cancels the job, so the spinner goes and 查询 works again.
            setQuerying(querying, false)
        }
    })
}

/**
 * Setters of the same shape as the accessors above; each only writes value into the holder it is
 * given.
 */
private fun setPlatform(state: MutableState<Platform>, value: Platform) { state.value = value }
private fun setDamingMailText(state: MutableState<String>, value: String) { state.value = value }
private fun setSelectedMail(state: MutableState<MailMessage?>, value: MailMessage?) { state.value = value }
private fun setAddAccountField1(state: MutableState<String>, value: String) { state.value = value }
private fun setAddAccountField2(state: MutableState<String>, value: String) { state.value = value }
private fun setAddAccountField3(state: MutableState<String>, value: String) { state.value = value }
private fun setAddAccountField4(state: MutableState<String>, value: String) { state.value = value }
private fun setAddAccountField5(state: MutableState<String>, value: String) { state.value = value }
private fun setComposeField1(state: MutableState<String>, value: String) { state.value = value }
private fun setComposeField2(state: MutableState<String>, value: String) { state.value = value }
private fun setComposeField3(state: MutableState<String>, value: String) { state.value = value }
private fun setComposeField4(state: MutableState<String>, value: String) { state.value = value }
private fun setComposeField5(state: MutableState<String>, value: String) { state.value = value }
private fun setCodePrefix(state: MutableState<String>, value: String) { state.value = value }
private fun setCodeResult(state: MutableState<CodeResult?>, value: CodeResult?) { state.value = value }
private fun setCodeError(state: MutableState<String>, value: String) { state.value = value }
private fun setCodeJob(state: MutableState<Job?>, value: Job?) { state.value = value }
