package com.torrobex.reader.ui.home

/** Top-level tabs on the Home screen. */
enum class HomeTab {
    /**
     * ALL is the default activeTab in HomeUiState.
     */
    ALL,
    RECENT,
    FAVORITES,
}
