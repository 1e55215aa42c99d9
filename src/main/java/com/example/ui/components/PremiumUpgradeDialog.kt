package com.example.ui.components

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.example.ui.theme.callHangupRed
import com.example.ui.theme.lightTextPrimary
import com.example.ui.theme.whatsAppBrandGreen

@Composable
fun PremiumUpgradeDialog(
    currentCallsCount: Int,
    limit: Int,
    onDismiss: () -> Unit,
    onWhatsApp: () -> Unit,
    onLogout: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Upgrade to Premium") },
        text = { Text("You have used $currentCallsCount of $limit demo calls.") },
        confirmButton = {
            Button(
                onClick = onWhatsApp,
                colors = ButtonDefaults.buttonColors(containerColor = whatsAppBrandGreen, contentColor = lightTextPrimary)
            ) {
                Text("Upgrade on WhatsApp")
            }
        },
        dismissButton = {
            TextButton(onClick = onLogout) {
                Text("Logout", color = callHangupRed)
            }
        }
    )
}
