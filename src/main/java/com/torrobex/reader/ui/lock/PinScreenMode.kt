package com.torrobex.reader.ui.lock

/** What the PIN keypad screen is being used for. */
enum class PinScreenMode {
    /** Entering / verifying the app PIN to unlock. */
    UNLOCK,

    /** Creating or confirming a new PIN in Settings. */
    SETUP,
}
