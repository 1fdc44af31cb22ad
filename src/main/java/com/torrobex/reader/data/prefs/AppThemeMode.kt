/*
 * Lists the theme choices: follow the system, light, or dark.
 */
package com.torrobex.reader.data.prefs

enum class AppThemeMode {
    SYSTEM,
    LIGHT,
    DARK
}
