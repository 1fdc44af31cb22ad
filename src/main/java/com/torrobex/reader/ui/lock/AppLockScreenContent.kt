/*
 * Draws a PIN keypad for an app lock screen and sends each key press into shared PIN state.
 * AppLockScreenContent holds the screen mode, the expected salt and hash, the callbacks and three
 * MutableState holders that its caller owns, so writes made here show up wherever the caller reads
 * them. Content lays out three rows of digits, then a bottom row with an optional biometric key,
 * zero and backspace. Digit taps go to handleDigit together with all of that state, and backspace
 * edits enteredPin directly.
 */
package com.torrobex.reader.ui.lock

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Backspace
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import com.torrobex.reader.security.BiometricHelper

/**
 * All mutable screen state comes in as MutableState, so this class keeps no state of its own.
 * Creating a new instance with the same holders keeps the entered PIN, the error and the first
 * setup PIN.
 */
class AppLockScreenContent(
    private val mode: PinScreenMode,
    private val expectedSalt: String,
    private val expectedHash: String,
    private val onUnlocked: () -> Unit,
    private val onPinCreated: (String) -> Unit,
    private val enteredPin: MutableState<String>,
    private val errorRes: MutableState<Int?>,
    private val firstSetupPin: MutableState<String?>,
    private val canBiometric: Boolean,
    private val activity: FragmentActivity?
) {

    @Composable
    fun Content() {
        // Only digits 1 to 9 are listed here, because zero belongs to the bottom row between the
        // biometric slot and backspace.
        val rows = listOf(
            listOf("1", "2", "3"),
            listOf("4", "5", "6"),
            listOf("7", "8", "9")
        )

        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Keys sit 24dp apart within a row, and rows are 14dp apart because of the column's
            // spacedBy.
            rows.forEach { row ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(24.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    row.forEach { digit ->
                        PinDigitKey(digit) {
                            // Each tap passes the full state bundle plus the tapped digit, and any
                            // checking of the PIN happens inside handleDigit rather than in this
                            // layout code.
                            handleDigit(
                                mode,
                                expectedSalt,
                                expectedHash,
                                onUnlocked,
                                onPinCreated,
                                enteredPin,
                                errorRes,
                                firstSetupPin,
                                digit
                            )
                        }
                    }
                }
            }

            // Bottom row: biometric key (or blank space), zero, backspace
            Row(
                horizontalArrangement = Arrangement.spacedBy(24.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Both conditions must hold, and the null check lets the private activity value be
                // smart cast to a non-null FragmentActivity for BiometricHelper.
                if (canBiometric && activity != null) {
                    Surface(
                        modifier = Modifier
                            .size(72.dp)
                            .clip(CircleShape)
                            .clickable {
                                // Only activity and onUnlocked reach the helper, so a biometric
                                // tap leaves enteredPin, errorRes and firstSetupPin unchanged.
                                BiometricHelper.authenticate(activity, onUnlocked)
                            },
                        shape = CircleShape,
                        color = MaterialTheme.colorScheme.secondaryContainer
                    ) {
                        Icon(
                            Icons.Default.Fingerprint,
                            contentDescription = "Biometric",
                            modifier = Modifier.padding(18.dp)
                        )
                    }
                } else {
                    // The spacer is the same 72dp as the biometric key, so zero and backspace keep
                    // their places when biometrics are not offered.
                    Spacer(Modifier.size(72.dp))
                }

                PinDigitKey("0") {
                    // The digit is the literal "0" here instead of a value from rows, but the call
                    // is the same as for the other digits.
                    handleDigit(
                        mode,
                        expectedSalt,
                        expectedHash,
                        onUnlocked,
                        onPinCreated,
                        enteredPin,
                        errorRes,
                        firstSetupPin,
                        "0"
                    )
                }

                Surface(
                    modifier = Modifier
                        .size(72.dp)
                        .clip(CircleShape)
                        .clickable {
                            // The guard makes backspace do nothing on an empty PIN. Otherwise one
                            // character is removed, so "1234" becomes "123".
                            if (enteredPin.value.isNotEmpty()) {
                                enteredPin.value = enteredPin.value.dropLast(1)
                            }
                        },
                    shape = CircleShape,
                    color = MaterialTheme.colorScheme.surfaceVariant
                ) {
                    Icon(
                        Icons.Default.Backspace,
                        contentDescription = "Backspace",
                        modifier = Modifier.padding(18.dp)
                    )
                }
            }
        }
    }
}
