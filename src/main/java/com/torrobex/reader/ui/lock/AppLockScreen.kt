package com.torrobex.reader.ui.lock

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import com.torrobex.reader.R
import com.torrobex.reader.security.BiometricHelper
import com.torrobex.reader.security.PinHasher

/** Number of digits in the app PIN. */
private const val PIN_LENGTH = 4

/**
 * The PIN keypad screen. MainActivity uses it in [PinScreenMode.UNLOCK] (with the stored hash and
 * salt); PinSetupRoute uses it in [PinScreenMode.SETUP], where [onSubmit] gets the confirmed PIN
 * and [onCancel] leaves without saving.
 */
@Composable
fun AppLockScreen(
    mode: PinScreenMode,
    expectedHash: String = "",
    salt: String = "",
    onUnlocked: () -> Unit = {},
    enableBiometrics: Boolean = false,
    onSubmit: (String) -> Unit = {},
    onCancel: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    val enteredPin = remember { mutableStateOf("") }
    val errorRes = remember { mutableStateOf<Int?>(null) }
    val firstSetupPin = remember { mutableStateOf<String?>(null) }
    // The biometric key needs both the user's switch and a device that can authenticate.
    val canBiometric = enableBiometrics && remember(context) { BiometricHelper.isAvailable(context) }

    val titleRes = when {
        mode == PinScreenMode.UNLOCK -> R.string.lock_title
        firstSetupPin.value == null -> R.string.lock_set_pin_title
        else -> R.string.lock_confirm_pin_title
    }

    Surface(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier.safeDrawingPadding().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(stringResource(titleRes), style = MaterialTheme.typography.headlineSmall)
            Text(stringResource(R.string.lock_enter_pin), style = MaterialTheme.typography.bodyMedium)

            // One dot per digit, filled for those entered so far.
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                repeat(PIN_LENGTH) { index ->
                    val filled = index < enteredPin.value.length
                    Box(
                        Modifier
                            .size(16.dp)
                            .clip(CircleShape)
                            .background(
                                if (filled) MaterialTheme.colorScheme.primary
                                else MaterialTheme.colorScheme.surfaceVariant
                            )
                    )
                }
            }

            errorRes.value?.let {
                Text(stringResource(it), color = MaterialTheme.colorScheme.error)
            }

            AppLockScreenContent(
                mode = mode,
                expectedSalt = salt,
                expectedHash = expectedHash,
                onUnlocked = onUnlocked,
                onPinCreated = onSubmit,
                enteredPin = enteredPin,
                errorRes = errorRes,
                firstSetupPin = firstSetupPin,
                canBiometric = canBiometric,
                // MainActivity is an AppCompatActivity, which the biometric prompt needs.
                activity = context as? FragmentActivity
            ).Content()

            if (onCancel != null) {
                TextButton(onClick = onCancel) { Text(stringResource(R.string.cancel)) }
            }
        }
    }
}

/** One round key of the PIN keypad. */
@Composable
fun PinDigitKey(digit: String, onClick: () -> Unit) {
    Surface(
        modifier = Modifier
            .size(72.dp)
            .clip(CircleShape)
            .clickable(onClick = onClick),
        shape = CircleShape,
        color = MaterialTheme.colorScheme.surfaceVariant
    ) {
        Box(contentAlignment = Alignment.Center) {
            Text(digit, style = MaterialTheme.typography.headlineSmall)
        }
    }
}

/**
 * Adds [digit] to the entry. At full length the entry is cleared and checked: UNLOCK compares the
 * salted hash with [expectedHash]; SETUP keeps the first entry, then hands on a matching second
 * one or starts over on a mismatch.
 */
fun handleDigit(
    mode: PinScreenMode,
    expectedSalt: String,
    expectedHash: String,
    onUnlocked: () -> Unit,
    onPinCreated: (String) -> Unit,
    enteredPin: MutableState<String>,
    errorRes: MutableState<Int?>,
    firstSetupPin: MutableState<String?>,
    digit: String
) {
    // A new keypress replaces the last error message.
    errorRes.value = null
    enteredPin.value += digit
    if (enteredPin.value.length < PIN_LENGTH) return

    val pin = enteredPin.value
    enteredPin.value = ""
    when (mode) {
        PinScreenMode.UNLOCK ->
            if (PinHasher.hash(pin, expectedSalt) == expectedHash) onUnlocked()
            else errorRes.value = R.string.lock_wrong_pin

        PinScreenMode.SETUP -> {
            val first = firstSetupPin.value
            if (first == null) {
                firstSetupPin.value = pin
            } else {
                // Either way the next entry is a first entry again.
                firstSetupPin.value = null
                if (first == pin) onPinCreated(pin) else errorRes.value = R.string.lock_pin_mismatch
            }
        }
    }
}
