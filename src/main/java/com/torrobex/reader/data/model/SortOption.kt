/*
 * Six sort orders, by date, name or size in each direction, each holding a string resource id for
 * its label.
 */
package com.torrobex.reader.data.model

import com.torrobex.reader.R

enum class SortOption(val labelRes: Int) {
    DATE_DESC(R.string.sort_date_desc),
    DATE_ASC(R.string.sort_date_asc),
    NAME_ASC(R.string.sort_name_asc),
    NAME_DESC(R.string.sort_name_desc),
    SIZE_DESC(R.string.sort_size_desc),
    SIZE_ASC(R.string.sort_size_asc)
}
