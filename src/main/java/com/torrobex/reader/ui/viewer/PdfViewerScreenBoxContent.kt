/*
 * Shows one of three states: a spinner while loading, the error text when a message is set, or the
 * document as a vertical list or a horizontal pager of pages. Loading is checked first, then the
 * error. Zoom and pan are shared mutable states owned by the caller. Pinch gestures, the
 * double-tap handler and the toolbar all write them, and a graphics layer over the whole list or
 * pager reads them back. Each page is rendered by the engine in the background, at a width taken
 * from the viewport and the current zoom.
 */
package com.torrobex.reader.ui.viewer

import android.graphics.Bitmap
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.torrobex.reader.R
import com.torrobex.reader.data.prefs.PdfScrollMode
import com.torrobex.reader.engine.PdfDocumentEngine

import kotlinx.coroutines.CoroutineScope

/**
 * Viewer body: loading state, error message, or main reader surface with zoom/pan/pager.
 *
 * Layout content after viewer state is resolved (loading / error / document).
 */
internal class PdfViewerScreenBoxContent(
    private val activeEngine: PdfDocumentEngine?,
    private val pageCount: Int,
    private val listState: LazyListState,
    private val pageColorFilter: ColorFilter?,
    private val pagerState: PagerState,
    private val zoomScale: MutableFloatState,
    private val panOffset: MutableState<Offset>,
    private val isLoading: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val showToolbars: MutableState<Boolean>,
    private val scrollMode: MutableState<PdfScrollMode>,
    private val scope: CoroutineScope,
    private val currentPage: MutableIntState,
    private val showGoToPageDialog: MutableState<Boolean>,
    private val readingMode: MutableState<PdfReadingMode>
) {
    @Composable
    fun BoxWithConstraintsScope.Content() {
            // The 480 px floor sets the lowest render width, so a 360 px wide box still renders
            // pages 480 px wide.
            val viewportWidthPx = with(LocalDensity.current) { maxWidth.toPx().toInt().coerceAtLeast(480) }
            // The pan limit is half the width the zoom adds. At 1000 px wide and zoom 2 it is 500
            // px each way, and at zoom 1 it is 0. The coercion keeps it from going negative. Both
            // limits are recomputed on every composition from the current zoom.
            val maxPanX = (with(LocalDensity.current) { maxWidth.toPx() } * (zoomScale.floatValue - 1f) / 2f).coerceAtLeast(0f)
            val maxPanY = (with(LocalDensity.current) { maxHeight.toPx() } * (zoomScale.floatValue - 1f) / 2f).coerceAtLeast(0f)
            // Each pinch step multiplies the current scale. The rotation argument is ignored.
            val transformState = rememberTransformableState { zoomChange, offsetChange, _ ->
                val nextScale = (zoomScale.floatValue * zoomChange).coerceIn(1f, 4f)
                // The scale is clamped to 1..4, so 3.5 pinched by 1.5 (5.25) is stored as 4.
                zoomScale.floatValue = nextScale
                // Near 1x the pan is reset instead of clamped, so the page recentres when zoomed
                // back out.
                if (nextScale <= 1.01f) {
                    panOffset.value = Offset.Zero
                } else {
                    val nextOffset = panOffset.value + offsetChange
                    // Each axis is clamped on its own. With maxPanX 500, an x of 620 becomes 500.
                    val restrictedX = nextOffset.x.coerceIn(-maxPanX, maxPanX)
                    val restrictedY = nextOffset.y.coerceIn(-maxPanY, maxPanY)
                    panOffset.value = Offset(restrictedX, restrictedY)
                }
            }
            // While loading, any error message is ignored until isLoading turns false.
            if (isLoading.value) {
                Column(
                    modifier = Modifier.align(Alignment.Center),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    CircularProgressIndicator()
                    Spacer(modifier = Modifier.height(12.dp))
                    Text(text = stringResource(id = R.string.viewer_loading))
                }
            } else if (errorMessage.value != null) {
                Column(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = stringResource(id = R.string.viewer_error),
                        style = MaterialTheme.typography.titleMedium,
                        color = MaterialTheme.colorScheme.error
                    )
                    Spacer(modifier = Modifier.height(6.dp))
                    // The state is read again here, so its type is still nullable and orEmpty is
                    // needed.
                    Text(
                        text = errorMessage.value.orEmpty(),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            } else if (activeEngine != null && pageCount > 0) {
            // When there is no engine, or the page count is 0 with no error, this branch is
            // skipped. Nothing is drawn, not even the toolbar.
            val viewerGestureModifier = Modifier
                .fillMaxSize()
                .pointerInput(Unit) {
                    pdfGestureHandler(
                        zoomScale = zoomScale,
                        panOffset = panOffset,
                        showToolbars = showToolbars
                    )
                }
                .then(
                    // Panning through the transform state is only allowed while zoomed in.
                    if (zoomScale.floatValue > 1.02f) {
                        Modifier.transformable(
                            state = transformState,
                            lockRotationOnZoomPan = false
                        )
                    } else {
                        // At 1x the transform state still takes pinch zoom. Drags pass through to
                        // list or pager scrolling.
                        Modifier.transformable(
                            state = transformState,
                            canPan = { false },
                            lockRotationOnZoomPan = false
                        )
                    }
                )
                .graphicsLayer {
                    scaleX = zoomScale.floatValue
                    scaleY = zoomScale.floatValue
                    translationX = panOffset.value.x
                    translationY = panOffset.value.y
                }
            // The zoom factor is capped at 2.2 for rendering. A 1000 px viewport renders 1500 px
            // wide at zoom 1.5, but only 2200 px at zoom 3 while the layer scales it further.
            // Because the width is a produceState key, a zoom change re-renders the visible pages.
            val targetRenderWidth = (viewportWidthPx * zoomScale.floatValue.coerceAtMost(2.2f)).toInt()
            if (scrollMode.value == PdfScrollMode.VERTICAL) {
                LazyColumn(
                    modifier = viewerGestureModifier,
                    state = listState,
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    reverseLayout = false
                ) {
                    // The page index is the item key, so each page keeps its own state while
                    // scrolling.
                    items(count = pageCount, key = { it }) { pageIndex ->
                        PdfPageItem(
                            engine = activeEngine,
                            pageIndex = pageIndex,
                            targetRenderWidth = targetRenderWidth,
                            pageColorFilter = pageColorFilter
                        )
                    }
                }
            } else {
                // Swiping between pages is turned off above 1.05x, the same threshold the double
                // tap uses. Drags then only pan the zoomed page.
                HorizontalPager(
                    state = pagerState,
                    modifier = viewerGestureModifier,
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 12.dp),
                    pageSpacing = 12.dp,
                    userScrollEnabled = zoomScale.floatValue <= 1.05f
                ) { pageIndex ->
                    PdfPageContent(
                        engine = activeEngine,
                        pageIndex = pageIndex,
                        targetRenderWidth = targetRenderWidth,
                        pageColorFilter = pageColorFilter
                    )
                }
            }
            // The toolbar sits inside the document branch, so it never appears over the loading or
            // error views.
            AnimatedVisibility(
                visible = showToolbars.value,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(12.dp),
                enter = fadeIn(initialAlpha = 0f),
                exit = fadeOut(targetAlpha = 0f)
            ) {
                // The toolbar object is built with the same shared states and invoked at once. Its
                // changes to zoom, pan, page or mode recompose this content.
                PdfViewerToolbarContent(
                    pageCount = pageCount,
                    scope = scope,
                    listState = listState,
                    pagerState = pagerState,
                    currentPageState = currentPage,
                    scrollModeState = scrollMode,
                    zoomScaleState = zoomScale,
                    panOffsetState = panOffset,
                    showGoToPageDialogState = showGoToPageDialog,
                    readingModeState = readingMode
                )()
            }
        }
    }
}

/**
 * A tap shows or hides the toolbars. A double tap zooms to 2x, or back to 1x with the pan cleared
 * when the page is already zoomed.
 */
private suspend fun PointerInputScope.pdfGestureHandler(
    zoomScale: MutableFloatState,
    panOffset: MutableState<Offset>,
    showToolbars: MutableState<Boolean>
) {
    // A double tap at 1.5x returns to 1x, and one at 1.03x goes to 2x. The pan is always cleared.
    // Because onDoubleTap is set, the single-tap toggle fires only after the double-tap timeout
    // passes.
    detectTapGestures(
        onDoubleTap = {
            zoomScale.floatValue = if (zoomScale.floatValue > 1.05f) 1f else 2f
            panOffset.value = Offset.Zero
        },
        onTap = { showToolbars.value = !showToolbars.value }
    )
}

/**
 * One page, as large as the space allows at the page's aspect ratio. The ratio is read first, so
 * the blank page already has its shape while the bitmap renders at the target width; a new width
 * keeps the old bitmap on screen until the new one is ready.
 */
@Composable
private fun PdfPageItem(
    engine: PdfDocumentEngine,
    pageIndex: Int,
    targetRenderWidth: Int,
    pageColorFilter: ColorFilter?
) {
    // 0.707 is the shape used until the engine returns the real ratio. This key has no width, so
    // zoom changes do not fetch the ratio again.
    val aspectRatio by produceState(0.707f, engine, pageIndex) { value = engine.getPageAspectRatio(pageIndex) }
    // The bitmap starts as null, so only the white box shows at first. Later width changes keep
    // the previous bitmap until the new render is assigned.
    val bitmap by produceState<Bitmap?>(null, engine, pageIndex, targetRenderWidth) {
        value = engine.renderPage(pageIndex, targetRenderWidth)
    }
    Box(Modifier.aspectRatio(aspectRatio).background(Color.White)) {
        bitmap?.let {
            // FillBounds stretches the bitmap to the box, which already has the page's ratio. The
            // color filter is applied at draw time, so a filter change needs no re-render.
            Image(
                bitmap = it.asImageBitmap(),
                contentDescription = stringResource(R.string.pdf_viewer_page_indicator, pageIndex + 1, engine.pageCount),
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.FillBounds,
                colorFilter = pageColorFilter
            )
        }
    }
}

// A pager page centres the page in the whole page area.
@Composable
private fun PdfPageContent(
    engine: PdfDocumentEngine,
    pageIndex: Int,
    targetRenderWidth: Int,
    pageColorFilter: ColorFilter?
) {
    // The box fills the pager page and centres the item, which sizes itself by aspect ratio.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        PdfPageItem(engine, pageIndex, targetRenderWidth, pageColorFilter)
    }
}
