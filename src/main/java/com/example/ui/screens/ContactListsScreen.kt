package com.example.ui.screens

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.model.CallTags
import com.example.data.model.Contact
import com.example.data.model.ContactList
import com.example.ui.theme.LocalAppDimens
import com.example.ui.theme.callActiveGreen
import com.example.ui.theme.callHangupRed
import com.example.ui.theme.callPauseAmber
import com.example.ui.theme.dialPrimary
import com.example.util.ContactFileParser
import com.example.util.ParsedContact

/** Mime types offered by the document picker: CSV, plain text and XLSX. */
private val IMPORT_MIME_TYPES = arrayOf(
    "text/csv",
    "text/comma-separated-values",
    "text/plain",
    "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
)

@Composable
fun ContactListsScreen(
    allLists: List<ContactList>,
    selectedListId: Long,
    contacts: List<Contact>,
    onSelectList: (Long) -> Unit,
    onImport: (String, List<ParsedContact>) -> Unit,
    onAddContact: (Long, String, String) -> Unit,
    onDeleteList: (Long) -> Unit,
    onResetList: (Long) -> Unit,
    onUpgrade: () -> Unit,
    onCreateRetargetCampaign: (tag: String, name: String, startNow: Boolean, context: Context) -> Unit
) {
    val dimens = LocalAppDimens.current
    val context = LocalContext.current
    val selectedList = allLists.firstOrNull { it.id == selectedListId }

    var listName by remember { mutableStateOf("") }
    var pastedText by remember { mutableStateOf("") }
    var fileName by remember { mutableStateOf("") }
    var parsed by remember { mutableStateOf(emptyList<ParsedContact>()) }
    var contactName by remember { mutableStateOf("") }
    var contactPhone by remember { mutableStateOf("") }
    var confirmDelete by remember { mutableStateOf<ContactList?>(null) }
    var retargetTag by remember { mutableStateOf<String?>(null) }
    var retargetName by remember { mutableStateOf("") }
    var startNow by remember { mutableStateOf(false) }

    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri != null) {
            fileName = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { if (it.moveToFirst()) it.getString(0) else null } ?: ""
            pastedText = ""
            parsed = ContactFileParser.parseUri(context, uri, fileName)
        }
    }

    Column(
        modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(dimens.screenPadding),
        verticalArrangement = Arrangement.spacedBy(dimens.sectionSpacing)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Contact Lists", fontSize = dimens.titleSize, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            TextButton(onClick = onUpgrade) { Text("Go to Dialer") }
        }

        Card(modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.padding(dimens.cardPadding), verticalArrangement = Arrangement.spacedBy(dimens.itemSpacing)) {
                Text("Import contacts", fontSize = dimens.subtitleSize, fontWeight = FontWeight.Bold)
                OutlinedTextField(listName, { listName = it }, label = { Text("List name") }, modifier = Modifier.fillMaxWidth())
                OutlinedButton(onClick = { picker.launch(IMPORT_MIME_TYPES) }) { Text("Pick file (CSV, TXT, XLSX)") }
                if (fileName.isNotEmpty()) Text(fileName, fontSize = dimens.captionSize)
                OutlinedTextField(
                    pastedText,
                    {
                        pastedText = it
                        fileName = ""
                        parsed = ContactFileParser.parseRawText(it)
                    },
                    label = { Text("Paste contacts (name, number per line)") },
                    minLines = 3,
                    modifier = Modifier.fillMaxWidth()
                )
                Text("${parsed.size} contacts read", fontSize = dimens.captionSize)
                Button(
                    onClick = {
                        onImport(listName, parsed)
                        listName = ""
                        pastedText = ""
                        fileName = ""
                        parsed = emptyList()
                    },
                    enabled = parsed.isNotEmpty()
                ) { Text("Import") }
            }
        }

        Text("Lists", fontSize = dimens.subtitleSize, fontWeight = FontWeight.Bold)
        allLists.forEach { list ->
            Card(
                modifier = Modifier.fillMaxWidth().clickable { onSelectList(list.id) },
                border = if (list.id == selectedListId) BorderStroke(2.dp, dialPrimary) else null
            ) {
                Row(Modifier.padding(dimens.cardPadding), verticalAlignment = Alignment.CenterVertically) {
                    Text(list.name, fontSize = dimens.bodySize, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    Text("${list.completedContacts} / ${list.totalContacts}", fontSize = dimens.captionSize, color = callActiveGreen)
                }
            }
        }

        if (selectedList != null) {
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.padding(dimens.cardPadding), verticalArrangement = Arrangement.spacedBy(dimens.itemSpacing)) {
                    Text("Selected: ${selectedList.name}", fontSize = dimens.subtitleSize, fontWeight = FontWeight.Bold)
                    Row(horizontalArrangement = Arrangement.spacedBy(dimens.elementSpacing)) {
                        OutlinedButton(onClick = { onResetList(selectedList.id) }) { Text("Reset progress", color = callPauseAmber) }
                        OutlinedButton(onClick = { confirmDelete = selectedList }) { Text("Delete list", color = callHangupRed) }
                    }
                    OutlinedTextField(contactName, { contactName = it }, label = { Text("Contact name") }, modifier = Modifier.fillMaxWidth())
                    OutlinedTextField(contactPhone, { contactPhone = it }, label = { Text("Phone number") }, modifier = Modifier.fillMaxWidth())
                    Button(
                        onClick = {
                            onAddContact(selectedList.id, contactName, contactPhone)
                            contactName = ""
                            contactPhone = ""
                        },
                        enabled = contactPhone.isNotBlank()
                    ) { Text("Add contact") }
                    contacts.forEach { c ->
                        Column {
                            Text(c.name, fontSize = dimens.bodySize, fontWeight = FontWeight.Bold)
                            Text(c.phoneNumber, fontSize = dimens.captionSize)
                            Text(c.status + (c.tag?.let { " · $it" } ?: ""), fontSize = dimens.captionSize, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                }
            }
        }

        Card(modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.padding(dimens.cardPadding), verticalArrangement = Arrangement.spacedBy(dimens.itemSpacing)) {
                Text("Retargeting campaign", fontSize = dimens.subtitleSize, fontWeight = FontWeight.Bold)
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(dimens.elementSpacing)) {
                    CallTags.DEFAULT_TAGS.forEach { tag ->
                        FilterChip(selected = retargetTag == tag, onClick = { retargetTag = tag }, label = { Text(tag) })
                    }
                }
                OutlinedTextField(retargetName, { retargetName = it }, label = { Text("Campaign name (optional)") }, modifier = Modifier.fillMaxWidth())
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = startNow, onCheckedChange = { startNow = it })
                    Text("Start now", fontSize = dimens.bodySize)
                }
                Button(
                    onClick = { retargetTag?.let { onCreateRetargetCampaign(it, retargetName, startNow, context) } },
                    enabled = retargetTag != null
                ) { Text("Create campaign") }
            }
        }
    }

    confirmDelete?.let { list ->
        AlertDialog(
            onDismissRequest = { confirmDelete = null },
            title = { Text("Delete list?") },
            text = { Text("\"${list.name}\" and its contacts will be deleted.") },
            confirmButton = {
                TextButton(
                    onClick = {
                        onDeleteList(list.id)
                        confirmDelete = null
                    },
                    colors = ButtonDefaults.textButtonColors(contentColor = callHangupRed)
                ) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = null }) { Text("Cancel") } }
        )
    }
}
