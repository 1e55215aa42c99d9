package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import com.example.data.model.LoginResult
import com.example.ui.theme.LocalAppDimens
import com.example.ui.theme.callHangupRed
import com.example.ui.theme.dialPrimary

/**
 * Login form. The result of [onAuthenticate] is kept to show an error or a device mismatch; on
 * success the app replaces this screen with its tabs.
 */
@Composable
fun AgentAuthScreen(
    deviceModel: String,
    onAuthenticate: (username: String, password: String, phoneNumber: String) -> LoginResult
) {
    val dimens = LocalAppDimens.current
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var phoneNumber by remember { mutableStateOf("") }
    var result by remember { mutableStateOf<LoginResult?>(null) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(dimens.screenPadding)
    ) {
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.padding(dimens.cardPadding),
                verticalArrangement = Arrangement.spacedBy(dimens.itemSpacing)
            ) {
                Text("Agent Login", fontSize = dimens.titleSize, fontWeight = FontWeight.Bold)
                Text("Device: $deviceModel", fontSize = dimens.captionSize)
                OutlinedTextField(
                    value = username,
                    onValueChange = { username = it },
                    label = { Text("Username") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    label = { Text("Password") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    modifier = Modifier.fillMaxWidth()
                )
                OutlinedTextField(
                    value = phoneNumber,
                    onValueChange = { phoneNumber = it },
                    label = { Text("Your Phone Number") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    modifier = Modifier.fillMaxWidth()
                )
                Button(
                    onClick = { result = onAuthenticate(username, password, phoneNumber) },
                    colors = ButtonDefaults.buttonColors(containerColor = dialPrimary),
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("Login")
                }
                when (val r = result) {
                    is LoginResult.Error -> Text(r.message, color = callHangupRed)
                    is LoginResult.DeviceMismatch -> Text(
                        "Account ${r.username} is bound to device ${r.boundDeviceId}. " +
                            "This device: ${r.currentDeviceId}",
                        color = callHangupRed
                    )
                    else -> {}
                }
            }
        }
    }
}
