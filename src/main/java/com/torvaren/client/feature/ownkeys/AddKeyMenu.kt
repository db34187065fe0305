/*
 * Builds the Compose UI for importing keys or subscriptions. rememberAddKeyActions wires a link
 * dialog, the clipboard and a QR scanner to the view model's add, and it collects the view model's
 * messages into the snackbar host. AddKeyButton shows a circular button whose dropdown calls those
 * actions. While the view model's adding flow is true, the button is disabled and shows a spinner,
 * and the dialog locks its field, buttons and dismissal. clipboardText flattens the current clip
 * into one trimmed string for the clipboard path.
 */
package com.torvaren.client.feature.ownkeys

import android.content.ClipboardManager
import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentPaste
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import com.torvaren.client.core.ui.R
import com.torvaren.client.ui.components.LocalAuthSnackHost
import com.torvaren.client.ui.theme.Brand

/**
 * Three ways to import own keys/subscriptions:
 *  - paste a subscription/config link into a dialog,
 *  - paste straight from the clipboard,
 *  - scan a QR code with the built-in scanner.
 * All three funnel into [OwnKeysViewModel.add].
 */
@Composable
fun rememberAddKeyActions(vm: OwnKeysViewModel = hiltViewModel()): AddKeyActions {
    val context = LocalContext.current
    val snack = LocalAuthSnackHost.current
    // rememberSaveable keeps the dialog open across configuration changes. The remembered action
    // lambdas below write through this delegate, so they still toggle the live flag after
    // recomposition.
    var dialogOpen by rememberSaveable { mutableStateOf(false) }
    // Collected separately from AddKeyButton so the dialog can receive it as its busy flag.
    val adding by vm.adding.collectAsStateWithLifecycle()

    // Keyed on vm, so the collector restarts only when the view model instance changes. It runs
    // for as long as this composable stays in composition.
    LaunchedEffect(vm) { vm.messages.collect(SnackMessageCollector(snack)) }

    // A cancelled scan gives null contents, and a blank result is dropped. In either case add is
    // never called for an empty scan.
    val scanner = rememberLauncherForActivityResult(ScanContract()) { result ->
        result.contents?.takeIf { it.isNotBlank() }?.let(vm::add)
    }

    // The dialog is composed only while the flag is set. Its saveable text is discarded when it
    // leaves composition, so each opening starts with an empty field.
    if (dialogOpen) {
        // The dialog closes only when add reports success. On failure it stays open with the typed
        // text intact, so the user can correct it.
        AddSubscriptionDialog(
            busy = adding,
            onDismiss = { dialogOpen = false },
            onAdd = { text -> vm.add(text) { ok -> if (ok) dialogOpen = false } }
        )
    }

    // Keyed on vm and scanner so the action object stays stable across recompositions. The context
    // is captured when the actions are built.
    return remember(vm, scanner) {
        AddKeyActions(
            fromSubscription = { dialogOpen = true },
            fromClipboard = { vm.add(clipboardText(context)) },
            fromQr = {
                scanner.launch(
                    ScanOptions()
                        .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                        .setPrompt("Наведите камеру на QR-код ключа или подписки")
                        .setBeepEnabled(false)
                        .setOrientationLocked(false)
                )
            }
        )
    }
}

/**
 * The "add" button itself: a 42dp circle with a plus icon (or a spinner while
 * adding), expanding a popup menu with the three import options.
 */
@Composable
fun AddKeyButton(vm: OwnKeysViewModel = hiltViewModel()) {
    // The same vm is passed on, so the dialog, the message collection and the button's spinner all
    // observe one view model.
    val actions = rememberAddKeyActions(vm)
    val adding by vm.adding.collectAsStateWithLifecycle()
    // Plain remember, unlike the dialog flag, so an open menu closes after a configuration change.
    var expanded by remember { mutableStateOf(false) }

    Box(contentAlignment = Alignment.TopStart) {
        // Clicks are disabled while adding, so the menu cannot start a second import before the
        // current one finishes.
        Box(
            modifier = Modifier
                .size(42.dp)
                .clip(CircleShape)
                .background(Brand.surfaceElevated)
                .clickable(enabled = !adding) { expanded = true },
            contentAlignment = Alignment.Center
        ) {
            if (adding) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = Brand.red,
                    strokeWidth = 2.dp
                )
            } else {
                Icon(
                    painter = painterResource(R.drawable.ic_plus),
                    contentDescription = "Добавить ключ или подписку",
                    modifier = Modifier.size(19.dp),
                    tint = Brand.onSurface
                )
            }
        }

        // The TopStart box anchors the menu to the button, and the 6dp offset drops it just below.
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            offset = DpOffset(0.dp, 6.dp),
            shape = RoundedCornerShape(16.dp),
            containerColor = Brand.surfaceElevated
        ) {
            // Each item collapses the menu before running its action, so the menu is not left open
            // behind the dialog or the scanner activity.
            AddMenuItem(Icons.Outlined.Link, "Добавить подписку") {
                expanded = false
                actions.fromSubscription()
            }
            AddMenuItem(Icons.Outlined.ContentPaste, "Вставить из буфера обмена") {
                expanded = false
                actions.fromClipboard()
            }
            AddMenuItem(Icons.Outlined.QrCodeScanner, "QR-код") {
                expanded = false
                actions.fromQr()
            }
        }
    }
}

@Composable
private fun AddMenuItem(icon: ImageVector, label: String, onClick: () -> Unit) {
    // widthIn comes after padding, so it applies to the content inside the padding. The row is
    // therefore at least 200 + 2×16 = 232dp wide.
    Row(
        modifier = Modifier
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 13.dp)
            .widthIn(min = 200.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = Brand.red)
        Spacer(Modifier.width(12.dp))
        // softWrap off with one line keeps the longer clipboard label from wrapping, so every item
        // has the same height.
        Text(
            label,
            color = Brand.onSurface,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
            softWrap = false,
            maxLines = 1
        )
    }
}

@Composable
private fun AddSubscriptionDialog(
    busy: Boolean,
    onDismiss: () -> Unit,
    onAdd: (String) -> Unit
) {
    // Survives configuration changes while the dialog is shown.
    var text by rememberSaveable { mutableStateOf("") }
    // Back presses and outside taps are ignored while busy, so the dialog cannot vanish
    // mid-request.
    Dialog(onDismissRequest = { if (!busy) onDismiss() }) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(22.dp))
                .background(Brand.surface)
                .border(1.dp, Brand.border, RoundedCornerShape(22.dp))
                .padding(20.dp)
        ) {
            Text("Добавить подписку", color = Brand.onSurface, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            Text(
                "Вставьте ссылку на подписку или ключ.",
                color = Brand.onSurfaceMuted,
                fontSize = 13.sp
            )
            Spacer(Modifier.height(14.dp))
            // The field is disabled while busy, which freezes the text being submitted. maxLines 4
            // lets long links scroll instead of growing the dialog.
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
                placeholder = { Text("https:// или vless:// / vmess:// …", color = Brand.onSurfaceMuted) },
                singleLine = false,
                maxLines = 4,
                shape = RoundedCornerShape(14.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = Brand.onSurface,
                    unfocusedTextColor = Brand.onSurface,
                    cursorColor = Brand.red,
                    focusedBorderColor = Brand.red,
                    unfocusedBorderColor = Brand.border
                )
            )
            Spacer(Modifier.height(18.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "Отмена",
                    modifier = Modifier
                        .clip(CircleShape)
                        .clickable(enabled = !busy, onClick = onDismiss)
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                    color = Brand.onSurfaceMuted,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Row(
                    modifier = Modifier
                        .clip(CircleShape)
                        .background(if (text.isBlank()) Brand.red.copy(alpha = 0.4f) else Brand.red)
                        .clickable(enabled = !busy && text.isNotBlank()) { onAdd(text) }
                        .padding(horizontal = 20.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The spinner and its 8dp gap sit before the label, so the button widens
                    // slightly while busy.
                    if (busy) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(14.dp),
                            color = Color.White,
                            strokeWidth = 2.dp
                        )
                        Spacer(Modifier.width(8.dp))
                    }
                    Text("Добавить", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

/**
 * Returns "" when the clipboard service or primary clip is missing. fromClipboard passes that
 * empty string on to add unchanged.
 */
private fun clipboardText(context: Context): String {
    // The safe cast yields null instead of throwing, and null falls through to the empty result.
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        ?: return ""
    val clip = clipboard.primaryClip ?: return ""
    // Each item is coerced to text, so URI or intent items still contribute a string, and items
    // with no text are skipped. The rest are joined by newlines and trimmed. For example, items "
    // a" and "b " become "a\nb".
    return (0 until clip.itemCount)
        .mapNotNull { clip.getItemAt(it).coerceToText(context)?.toString() }
        .joinToString("\n")
        .trim()
}
