/*
 * Draws a PDF viewer toolbar with a page slider on top and, below it, a row holding a scroll-mode
 * toggle, a tappable page indicator and a reading-mode toggle. The class keeps no state of its
 * own. It reads and writes state holders that the caller passes in, so every toggle takes effect
 * wherever else those holders are read. Page jumps from the slider go to jumpToPage, which
 * receives both the list state and the pager state along with the scroll mode. Page numbers are
 * kept zero-based in currentPageState and shown one-based.
 */
package com.torrobex.reader.ui.viewer

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.FilterVintage
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material.icons.filled.ViewCarousel
import androidx.compose.material.icons.filled.ViewDay
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.torrobex.reader.R
import com.torrobex.reader.data.prefs.PdfScrollMode

import kotlinx.coroutines.CoroutineScope

/**
 * Constructed with the caller's state holders and drawn by calling the instance like a composable
 * function through the operator invoke below.
 */
internal class PdfViewerToolbarContent(
    private val pageCount: Int,
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val pagerState: PagerState,
    private val currentPageState: MutableIntState,
    private val scrollModeState: MutableState<PdfScrollMode>,
    private val zoomScaleState: MutableFloatState,
    private val panOffsetState: MutableState<Offset>,
    private val showGoToPageDialogState: MutableState<Boolean>,
    private val readingModeState: MutableState<PdfReadingMode>,
) {
    /**
     * Reading the state values inside this function ties recomposition to them, so the slider
     * position, icons and page label redraw when any holder changes.
     */
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The slider appears only for documents with at least two pages. With one page its
            // range would collapse to 0f..0f.
            if (pageCount > 1) {
                // The slider value is the zero-based page index as a float. Dragged values are cut
                // down with toInt, so 4.7 jumps to page index 4. The lambda is built again only
                // when one of the four keyed values changes.
                Slider(
                    value = currentPageState.intValue.toFloat(),
                    onValueChange = remember(
                        pageCount,
                        scope,
                        listState,
                        pagerState,
                    ) {
                        { value: Float ->
                            jumpToPage(
                                pageCount = pageCount,
                                scope = scope,
                                currentPageState = currentPageState,
                                listState = listState,
                                pagerState = pagerState,
                                scrollModeState = scrollModeState,
                                targetPageIndex = value.toInt(),
                            )
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    valueRange = 0f..(pageCount - 1).toFloat(),
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The remember call has no keys, so this click lambda is created once and reused
                // on later recompositions.
                IconButton(
                    onClick = remember {
                        {
                            // Switching the scroll mode also resets zoom and pan.
                            scrollModeState.value =
                                if (scrollModeState.value == PdfScrollMode.VERTICAL) {
                                    // Any mode other than VERTICAL flips back to VERTICAL, so
                                    // repeated taps alternate between the two modes.
                                    PdfScrollMode.HORIZONTAL
                                } else {
                                    PdfScrollMode.VERTICAL
                                }
                            // A scale of 1 and a zero offset are the unzoomed, unpanned view, so
                            // the new layout starts from that view.
                            zoomScaleState.floatValue = 1f
                            panOffsetState.value = Offset.Zero
                        }
                    },
                ) {
                    ScrollModeIcon(scrollModeState)
                }
                // The whole rounded label is the tap target for choosing a page.
                Surface(
                    color = MaterialTheme.colorScheme.primaryContainer,
                    shape = RoundedCornerShape(12.dp),
                    modifier = Modifier.clickable(
                        onClick = remember {
                            {
                                // This only raises the flag. Nothing in this toolbar lowers it
                                // again.
                                showGoToPageDialogState.value = true
                            }
                        },
                    ),
                ) {
                    // This is given the page count and the same current-page holder that the
                    // slider moves, so dragging updates the label live.
                    PageIndicator(
                        pageCount = pageCount,
                        currentPageState = currentPageState,
                    )
                }
                IconButton(
                    onClick = remember {
                        {
                            // Taps cycle NORMAL to NIGHT to SEPIA and back to NORMAL. The when
                            // covers all three values, so the third tap always returns to the
                            // starting mode.
                            readingModeState.value = when (readingModeState.value) {
                                PdfReadingMode.NORMAL -> PdfReadingMode.NIGHT
                                PdfReadingMode.NIGHT -> PdfReadingMode.SEPIA
                                PdfReadingMode.SEPIA -> PdfReadingMode.NORMAL
                            }
                        }
                    },
                ) {
                    ReadingModeIcon(readingModeState)
                }
            }
        }
    }
}

// Shows the current scroll mode.
@Composable
private fun ScrollModeIcon(scrollModeState: MutableState<PdfScrollMode>) {
    // Every mode other than VERTICAL gets the carousel icon and the horizontal label.
    if (scrollModeState.value == PdfScrollMode.VERTICAL) {
        Icon(Icons.Filled.ViewDay, contentDescription = stringResource(R.string.pdf_scroll_vertical))
    } else {
        Icon(Icons.Filled.ViewCarousel, contentDescription = stringResource(R.string.pdf_scroll_horizontal))
    }
}

// One-based current page over the page count, e.g. "3 / 12".
@Composable
private fun PageIndicator(pageCount: Int, currentPageState: MutableIntState) {
    // Adding 1 turns the stored zero-based index into the number shown to the reader.
    Text(
        text = "${currentPageState.intValue + 1} / $pageCount",
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
        style = MaterialTheme.typography.labelLarge,
    )
}

// Shows the current reading mode.
@Composable
private fun ReadingModeIcon(readingModeState: MutableState<PdfReadingMode>) {
    // Each reading mode has its own icon and its own string resource for the content description,
    // which accessibility services read out.
    when (readingModeState.value) {
        PdfReadingMode.NORMAL -> Icon(Icons.Filled.LightMode, contentDescription = stringResource(R.string.pdf_mode_normal))
        PdfReadingMode.NIGHT -> Icon(Icons.Filled.DarkMode, contentDescription = stringResource(R.string.pdf_mode_night))
        PdfReadingMode.SEPIA -> Icon(Icons.Filled.FilterVintage, contentDescription = stringResource(R.string.pdf_mode_sepia))
    }
}
