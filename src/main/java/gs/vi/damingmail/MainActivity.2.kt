package gs.vi.damingmail

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun persist(store: AccountStore, accounts: SnapshotStateList<Account>) {
    store.save(accounts.toList())
}

// Fetches mail for all accounts on the IO dispatcher, then shows the messages newest first.
private fun refreshAll(
    accounts: SnapshotStateList<Account>,
    scope: kotlinx.coroutines.CoroutineScope,
    status: MutableState<String>,
    loading: MutableState<Boolean>,
    messages: SnapshotStateList<MailMessage>,
) {
    if (accounts.isEmpty()) {
        status.value = "还没有账号，先去“账号”页添加一个。"
        return
    }
    loading.value = true
    status.value = "正在收信…"
    scope.launch {
        val all = mutableListOf<MailMessage>()
        val failures = mutableListOf<String>()
        // The IO thread gets a copy of the accounts, so edits to the state list during the fetch
        // never reach it.
        withContext(Dispatchers.IO) { fetchMessages(accounts.toList(), all, failures) }
        all.sortByDescending { it.date }
        // The old messages stay on screen until the fetch ends, then are replaced rather than
        // merged.
        messages.clear()
        messages.addAll(all)
        loading.value = false
        status.value =
            if (failures.isEmpty()) "已更新，共 ${all.size} 封" else "部分账号失败：" + failures.joinToString("；")
    }
}
