/*
 * Renders the SMS template list with an auto-send switch, plus an add/edit dialog controlled by a
 * single nullable state. The switch and the per-card Delete and Set default buttons report
 * straight to callbacks, and this screen never changes a template in place. Add and Edit set
 * editing to a blank template or an existing one. While editing is set, the dialog keeps its own
 * copies of the fields. Save sends template.copy with the edited values and the original id, then
 * closes the dialog.
 */
package com.example.ui.screens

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
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import com.example.data.model.CallTags
import com.example.data.model.SmsTemplate
import com.example.ui.theme.LocalAppDimens
import com.example.ui.theme.callActiveGreen
import com.example.ui.theme.callHangupRed

@Composable
fun SmsTemplatesScreen(
    allTemplates: List<SmsTemplate>,
    autoSmsEnabled: Boolean,
    onToggleAutoSms: (Boolean) -> Unit,
    onSaveTemplate: (SmsTemplate) -> Unit,
    onDeleteTemplate: (Long) -> Unit,
    onSetDefaultTemplate: (Long) -> Unit
) {
    val dimens = LocalAppDimens.current
    // The template in the add/edit dialog; id 0 for a new one, null while the dialog is closed.
    var editing by remember { mutableStateOf<SmsTemplate?>(null) }

    Column(
        modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(dimens.screenPadding),
        verticalArrangement = Arrangement.spacedBy(dimens.itemSpacing)
    ) {
        Text("SMS Templates", fontSize = dimens.titleSize, fontWeight = FontWeight.Bold)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Auto-send SMS after calls", fontSize = dimens.bodySize, modifier = Modifier.weight(1f))
            Switch(checked = autoSmsEnabled, onCheckedChange = onToggleAutoSms)
        }
        // The fields this call omits take the model's defaults.
        Button(onClick = { editing = SmsTemplate(title = "", content = "") }) { Text("Add template") }
        allTemplates.forEach { t ->
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.padding(dimens.cardPadding)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(t.title, fontSize = dimens.bodySize, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                        // Each test tag includes the template id so UI tests can target one card
                        // among many; the tags stay distinct only while the ids are unique.
                        if (t.isDefault) Text("Default", fontSize = dimens.badgeSize, color = callActiveGreen, modifier = Modifier.testTag("default_mark_${t.id}"))
                    }
                    Text(t.content, fontSize = dimens.captionSize)
                    // A null trigger is shown as "none".
                    Text("Tag trigger: ${t.tagTrigger ?: "none"}", fontSize = dimens.captionSize, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Row {
                        TextButton(onClick = { editing = t }, modifier = Modifier.testTag("edit_template_${t.id}")) { Text("Edit") }
                        // Delete calls onDeleteTemplate straight away, with no confirmation.
                        TextButton(onClick = { onDeleteTemplate(t.id) }, modifier = Modifier.testTag("delete_template_${t.id}")) {
                            Text("Delete", color = callHangupRed)
                        }
                        // Set default is offered only on templates not already flagged. Whether
                        // other templates lose the flag is left to onSetDefaultTemplate.
                        if (!t.isDefault) {
                            TextButton(onClick = { onSetDefaultTemplate(t.id) }, modifier = Modifier.testTag("set_default_${t.id}")) {
                                Text("Set default")
                            }
                        }
                    }
                }
            }
        }
    }

    // The dialog is composed only while editing is non-null. Closing it removes this block from
    // composition, which drops the remembered field values, so reopening always starts from the
    // template's stored values.
    editing?.let { template ->
        var title by remember(template) { mutableStateOf(template.title) }
        var content by remember(template) { mutableStateOf(template.content) }
        // Null here means no trigger, and it selects the "None" chip.
        var tagTrigger by remember(template) { mutableStateOf(template.tagTrigger) }
        var isDefault by remember(template) { mutableStateOf(template.isDefault) }
        // Tapping outside the dialog or pressing back discards edits in the same way as Cancel.
        // Save is enabled only when both title and content contain non-whitespace text. It sends
        // isDefault exactly as checked, so nothing here unsets the flag on other templates.
        AlertDialog(
            onDismissRequest = { editing = null },
            title = { Text(if (template.id == 0L) "New template" else "Edit template") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(dimens.itemSpacing)) {
                    OutlinedTextField(title, { title = it }, label = { Text("Title") }, modifier = Modifier.fillMaxWidth())
                    OutlinedTextField(content, { content = it }, label = { Text("Content") }, minLines = 3, modifier = Modifier.fillMaxWidth())
                    // This is help text only; nothing on this screen substitutes or checks tokens
                    // in the content.
                    Text(
                        "Tokens: {name}, {number}, {agent_name}, {agent_number}, {list_name}, {tag}",
                        fontSize = dimens.captionSize
                    )
                    Text("Tag trigger", fontSize = dimens.captionSize)
                    // The leading null adds a "None" chip. Chips are matched by string equality,
                    // so a stored trigger not in DEFAULT_TAGS leaves every chip unselected but is
                    // kept until another chip is tapped.
                    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(dimens.elementSpacing)) {
                        (listOf<String?>(null) + CallTags.DEFAULT_TAGS).forEach { tag ->
                            FilterChip(selected = tagTrigger == tag, onClick = { tagTrigger = tag }, label = { Text(tag ?: "None") })
                        }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = isDefault, onCheckedChange = { isDefault = it })
                        Text("Default template", fontSize = dimens.bodySize)
                    }
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        onSaveTemplate(template.copy(title = title, content = content, tagTrigger = tagTrigger, isDefault = isDefault))
                        editing = null
                    },
                    enabled = title.isNotBlank() && content.isNotBlank()
                ) { Text("Save") }
            },
            dismissButton = { TextButton(onClick = { editing = null }) { Text("Cancel") } }
        )
    }
}
