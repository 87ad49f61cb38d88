package gs.vi.damingmail

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale

// ── 收件箱 ───────────────────────────────────────────────────────────────────
@Composable
fun InboxTab(
    messages: List<MailMessage>, platform: Platform?, onFilter: (Platform?) -> Unit,
    loading: Boolean, status: String, onOpen: (MailMessage) -> Unit,
    onRefresh: () -> Unit, hasAccounts: Boolean,
) {
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        item { FilterAll(platform, onFilter) }
        // One chip per Platform value, in declaration order, after the "all" chip.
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
        !hasAccounts -> {
            Spacer(Modifier.height(24.dp))
            Text("还没有添加任何邮箱账号。", fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            Text("去“账号”页点 + 添加：QQ、163、Gmail、Outlook/MSN、网易 mydomain.example 域名邮箱都支持，账号数量不限。\n\n账号和密码只保存在这台手机里（加密存储），不会上传到任何服务器。")
        }
        // This is checked after the no-accounts case, so that screen wins. While loading, an empty
        // list falls through to the empty LazyColumn under the spinner rather than this prompt.
        messages.isEmpty() && !loading -> {
            Spacer(Modifier.height(24.dp))
            Text("收件箱是空的，点右上角刷新试试。")
            Spacer(Modifier.height(12.dp))
            OutlinedButton(onClick = onRefresh) { RefreshButtonLabel() }
        }
        else -> LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The key joins account and uid so messages from different accounts cannot collide; a
            // repeated key makes LazyColumn throw.
            items(messages, key = { it.accountId + "|" + it.uid })
            { msg -> MailRow(msg, onOpen) }
        }
    }
}

@Composable
private fun FilterAll(platform: Platform?, onFilter: (Platform?) -> Unit) {
    // A null platform means no filter, so this chip is selected exactly when nothing else is.
    FilterChip(selected = platform == null, onClick = { onFilter(null) }, label = { Text("全部") })
}

@Composable
private fun FilterItem(item: Platform, selected: Platform?, onFilter: (Platform?) -> Unit) {
    FilterChip(selected = selected == item, onClick = { onFilter(item) },
        label = { Text(PlatformInfo.get(item).shortName) })
}

@Composable
private fun MailRow(msg: MailMessage, onOpen: (MailMessage) -> Unit) {
    Card(onClick = { onOpen(msg) }) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Unread mail gets a dot here plus bold sender and subject below.
                if (!msg.seen) {
                    Spacer(Modifier.size(8.dp).clip(CircleShape).background(MaterialTheme.colorScheme.primary))
                    Spacer(Modifier.width(6.dp))
                }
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

private fun formatDate(msg: MailMessage): String {
 // With no receivedAt, the raw date header text is shown unformatted.
 val at = msg.receivedAt ?: return msg.dateHeader
 // Both calendars use the device's default time zone.
 val cal = GregorianCalendar().also { it.timeInMillis = at }
 val now = GregorianCalendar()
 // Year and day of year must both match. Day of year alone would also match the same date in an
 // earlier year. Today's mail shows only HH:mm; anything else shows MM-dd HH:mm, with no year.
 val fmt = if (cal.get(Calendar.YEAR) == now.get(Calendar.YEAR) &&
 cal.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)) "HH:mm" else "MM-dd HH:mm"
 return SimpleDateFormat(fmt, Locale.getDefault()).format(Date(at))
}
