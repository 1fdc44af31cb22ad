/*
 * Lists the app's language choices, each carrying a locale tag string.
 */
package com.torrobex.reader.data.prefs

enum class AppLanguage(val tag: String) {
    SYSTEM(""),
    ARABIC("ar"),
    ENGLISH("en")
}
