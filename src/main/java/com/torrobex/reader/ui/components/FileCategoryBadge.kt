/*
 * Picks an icon for each file category and draws it in a rounded square badge tinted with one
 * colour. Folders get a fixed blue folder icon and no label. Files get their category's icon and
 * colour, plus a short extension label.
 */
package com.torrobex.reader.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.InsertDriveFile
import androidx.compose.material.icons.rounded.Code
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material.icons.rounded.FolderZip
import androidx.compose.material.icons.rounded.Image
import androidx.compose.material.icons.rounded.PictureAsPdf
import androidx.compose.material.icons.rounded.PlayCircle
import androidx.compose.material.icons.rounded.Slideshow
import androidx.compose.material.icons.rounded.TableChart
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torrobex.reader.data.model.FileCategory

/**
 * The `when` covers every category it lists, so each one maps to exactly one icon. ALL and OTHER
 * share the generic file icon.
 */
fun FileCategory.icon(): ImageVector = when (this) {
    FileCategory.ALL -> Icons.AutoMirrored.Rounded.InsertDriveFile
    FileCategory.PDF -> Icons.Rounded.PictureAsPdf
    FileCategory.WORD -> Icons.Rounded.Description
    FileCategory.EXCEL -> Icons.Rounded.TableChart
    FileCategory.POWERPOINT -> Icons.Rounded.Slideshow
    FileCategory.TEXT_CODE -> Icons.Rounded.Code
    FileCategory.IMAGE -> Icons.Rounded.Image
    FileCategory.MEDIA -> Icons.Rounded.PlayCircle
    FileCategory.ARCHIVE -> Icons.Rounded.FolderZip
    FileCategory.OTHER -> Icons.AutoMirrored.Rounded.InsertDriveFile
}

/**
 * `size` sets the badge's side length. Both the folder icon and the category icon are scaled as
 * fractions of it, so the layout keeps its proportions at any size.
 */
@Composable
fun FileTypeBadge(
    category: FileCategory,
    extension: String,
    isDirectory: Boolean = false,
    size: Dp = 46.dp
) {
    // Folders ignore `category.badgeColor` and always use this blue. That is why `category` has no
    // effect when `isDirectory` is true.
    val color = if (isDirectory) Color(0xFF3B82F6) else category.badgeColor
    // The same colour tints the icon and label at full strength and the background at 14% alpha,
    // so each badge stays in one hue.
    Box(
        modifier = Modifier
            .size(size)
            .clip(RoundedCornerShape(12.dp))
            .background(color.copy(alpha = 0.14f)),
        contentAlignment = Alignment.Center
    ) {
        if (isDirectory) {
            Icon(
                imageVector = Icons.Rounded.Folder,
                contentDescription = null,
                modifier = Modifier.size(size * 0.56f),
                tint = color
            )
        } else {
            // The file icon is 44% of `size` (about 20.2dp at 46dp), against 56% (about 25.8dp)
            // for the folder icon. The smaller icon leaves vertical room for the label beneath it.
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(
                    imageVector = category.icon(),
                    contentDescription = null,
                    modifier = Modifier.size(size * 0.44f),
                    tint = color
                )
                // Short extension label (up to four characters) under the icon
                if (extension.isNotBlank()) {
                    // Longer extensions are cut before uppercasing, so "markdown" shows as "MARK"
                    // and "pdf" as "PDF".
                    Text(
                        text = extension.take(4).uppercase(),
                        fontSize = 8.5.sp,
                        color = color,
                        fontWeight = FontWeight.ExtraBold,
                        maxLines = 1
                    )
                }
            }
        }
    }
}
