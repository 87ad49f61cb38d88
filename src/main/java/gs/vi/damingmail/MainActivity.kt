package gs.vi.damingmail

import android.widget.Toast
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

@Composable
fun DamingMailApp() {
    val context = LocalContext.current
    // The application context is used so the store never holds on to the activity.
    val store = remember { AccountStore(context.applicationContext) }

    // 账号列表 + 邮件列表
    val accounts = remember { mutableStateListOf<Account>().also { it.addAll(store.load()) } }
    // Starts empty and is filled only by a refresh or by the load after adding an account.
    val messages = remember { mutableStateListOf<MailMessage>() }

    // UI 状态
    var tab by remember { mutableStateOf(0) }
    var platformFilter by remember { mutableStateOf<Platform?>(null) }
    var isRefreshing by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf("") }
    var showAdd by remember { mutableStateOf(false) }
    var showCompose by remember { mutableStateOf(false) }
    // 当前正在查看的邮件；非空时弹出详情对话框
    var openedMessage by remember { mutableStateOf<MailMessage?>(null) }

    val scope = rememberCoroutineScope()

    // 把当前账号列表写回存储
    fun persist() {
        // Writes the whole list. It is called after every add or delete.
        store.save(accounts)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("DamingMail", fontWeight = FontWeight.Bold) },
                actions = {
                    // 只在收信页显示刷新按钮
                    if (tab == 0) {
                        // While a refresh runs, the spinner replaces the button, so the toolbar
                        // can't start a second refresh.
                        if (isRefreshing) {
                            CircularProgressIndicator(
                                modifier = Modifier.padding(end = 12.dp).height(22.dp),
                                strokeWidth = 2.dp
                            )
                        } else {
                            IconButton(onClick = {
                                refreshAccounts(accounts, scope, { status = it }, { isRefreshing = it }, messages)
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
                // Tab indices are 0 for inbox, 1 for codes and 2 for accounts. The content `when`
                // relies on the same numbers.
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
                    // Recomputed on every recomposition of this tab, so new messages and filter
                    // changes show up without extra state.
                    val filtered = messages.filter {
                        // The platform comes from the receiving account's address, not the sender.
                        // A null filter keeps every message.
                        platformFilter == null || detectPlatform(it.accountEmail) == platformFilter
                    }
                    InboxTab(
                        messages = filtered,
                        platformFilter = platformFilter,
                        onFilter = { platformFilter = it },
                        isRefreshing = isRefreshing,
                        status = status,
                        onOpen = { openedMessage = it },
                        onRefresh = {
                            refreshAccounts(accounts, scope, { status = it }, { isRefreshing = it }, messages)
                        },
                        hasAccounts = accounts.isNotEmpty()
                    )
                }
                1 -> CodeTab()
                2 -> AccountsTab(
                    accounts = accounts,
                    onDelete = { acct ->
                        accounts.remove(acct)
                        persist()
                        status = "已删除 ${acct.email}"
                    },
                    onAdd = { showAdd = true }
                )
            }
        }
    }

    if (showAdd) {
        AddAccountDialog(
            onDismiss = { showAdd = false },
            onConfirm = { acct ->
                if (accounts.any { it.email.equals(acct.email, ignoreCase = true) }) {
                    Toast.makeText(context, "这个账号已经加过了", Toast.LENGTH_SHORT).show()
                } else {
                    accounts.add(acct)
                    persist()
                    showAdd = false
                    status = "已添加 ${acct.email}，点右上角刷新收信"
                    // 立刻拉一次信
                    scope.launch {
                        // Fetches mail at once, using the same status and refreshing setters as
                        // the refresh button, so the spinner shows during this load too.
                        loadAccountMail(accounts, scope, { status = it }, { isRefreshing = it }, messages)
                    }
                }
            }
        )
    }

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
    // Copied into a local val because the delegated state property can't be smart-cast; the dialog
    // then reads one non-null message throughout.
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
                    // Date takes epoch milliseconds, so date must be in millis.
                    Text("时间：${dateFmt.format(Date(opened.date))}")
                    Spacer(Modifier.height(8.dp))
                    // A blank body shows a placeholder instead of an empty area.
                    Text(opened.body.ifBlank { "(无正文)" })
                }
            }
        )
    }
}

/**
 * Created once per process, so the locale is fixed at first use. SimpleDateFormat isn't
 * thread-safe, and here it is only used during composition. The pattern has no year, e.g. "03-07
 * 14:05".
 */
private val dateFmt = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())
