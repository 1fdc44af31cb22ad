package com.torrobex.reader.ui.viewer

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.torrobex.reader.R

/** The search field's placeholder slot, passed as `placeholder = searchPlaceholder()`. */
internal fun searchPlaceholder(): @Composable () -> Unit = { Text(stringResource(R.string.viewer_search_hint)) }
