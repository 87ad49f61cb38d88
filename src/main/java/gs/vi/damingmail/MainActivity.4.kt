package gs.vi.damingmail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ---------- 账号 ----------

@Composable
fun AccountsTab(accounts: List<Account>, onDelete: (Account) -> Unit, onAdd: () -> Unit) {
    Text("账号只存在这台手机里（加密存储），不会上传。", fontSize = 13.sp)
    Spacer(Modifier.height(8.dp))

    // With no accounts, show the add button here instead of an empty list.
    if (accounts.isEmpty()) {
        Text("还没有账号，点右下角 + 添加。")
        Spacer(Modifier.height(12.dp))
        Button(onClick = onAdd) { Text("添加第一个账号") }
    } else {
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Keying by id keeps each row's state with its own account after a delete. Ids must be
            // unique, because LazyColumn throws on duplicate keys.
            items(accounts, key = { it.id }) { account ->
                accountItem(account, onDelete)
            }
        }
    }
}
