/*
 * Defines prebuilt composable lambdas for the inner content of dialer labels, badges and buttons,
 * which callers can pass as slot arguments instead of building the text and icons inline. Two take
 * RowScope as their receiver, which fits slots typed RowScope.() -> Unit, such as Material 3
 * button content. The others take no receiver. Each is a top-level value with no state.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhoneForwarded
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.callActiveGreen

/**
 * The lambda draws no background, so its white text depends on the caller's container for
 * contrast.
 */
internal val upgradeWhatsAppLabel: @Composable () -> Unit = {
   Text(
      text = "Upgrade (WhatsApp)",
      modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
      color = Color.White,
      fontSize = 11.sp,
      fontWeight = FontWeight.Bold,
   )
}

/**
 * The icon has a null description because the text next to it already names the action.
 */
internal val importContactsNowButtonContent: @Composable RowScope.() -> Unit = {
   Icon(
      imageVector = Icons.Default.PhoneForwarded,
      contentDescription = null,
      modifier = Modifier.size(15.dp),
   )
   Spacer(modifier = Modifier.width(6.dp))
   Text(text = "Import Contacts Now")
}

internal val activeCampaignListLabel: @Composable () -> Unit = {
   Text(text = "Active Campaign List")
}

internal val autoResumeActiveBadge: @Composable () -> Unit = {
   Text(
      text = "Auto Resume Active",
      modifier = Modifier.padding(horizontal = 6.dp, vertical = 3.dp),
      color = callActiveGreen,
      fontWeight = FontWeight.Bold,
      style = MaterialTheme.typography.labelSmall,
   )
}

/**
 * This slot holds only an icon, so "Skip" is the button's only accessible label.
 */
internal val skipButtonContent: @Composable RowScope.() -> Unit = {
   Icon(
      imageVector = Icons.Default.SkipNext,
      contentDescription = "Skip",
   )
}

/**
 * The escape renders a bullet between the two phrases. The labelSmall style supplies the size,
 * while color and weight override it.
 */
internal val callEndedAwaitingTagBadge: @Composable () -> Unit = {
   Text(
      text = "Call Ended \u2022 Awaiting Tag",
      modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
      color = callActiveGreen,
      fontWeight = FontWeight.Bold,
      style = MaterialTheme.typography.labelSmall,
   )
}
