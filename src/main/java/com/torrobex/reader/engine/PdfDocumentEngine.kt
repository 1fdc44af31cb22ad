/*
 * Opens a PDF file and serves page sizes, cached page bitmaps, metadata, an outline and text
 * search from it. open chooses between the platform PdfRenderer and a PdfBox document. The
 * platform renderer is used only when no password is given and it accepts the file; in that case
 * the PdfBox document is loaded later, on the first metadata, outline or search call. Otherwise
 * PdfBox also renders. Rendering and size queries run under renderMutex, text work under
 * textMutex, and finished bitmaps go into an LRU cache keyed by page and width bucket. close marks
 * the engine closed at once and releases the renderers later on a background coroutine.
 */
package com.torrobex.reader.engine

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.util.LruCache
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.encryption.InvalidPasswordException
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem
import com.tom_roush.pdfbox.rendering.ImageType
import com.tom_roush.pdfbox.rendering.PDFRenderer
import com.tom_roush.pdfbox.text.PDFTextStripper
import java.io.Closeable
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Thread-safe PDF document engine.
 *
 * Wraps android.graphics.pdf.PdfRenderer (fast rendering)
 * and PdfBox-Android (rendering fallback, search, metadata, outline).
 *
 * Thread model:
 * - page rendering and page size → [renderMutex]
 * - metadata, outline and search → [textMutex], which is [renderMutex] itself when PdfBox also
 *   renders, since one PdfBox document must not be used from two threads at once
 * - [bitmapCache] → synchronized on the cache itself
 */
class PdfDocumentEngine private constructor(
    private val file: File,
    private val password: String?,
    private var nativeDescriptor: ParcelFileDescriptor?,
    private var nativeRenderer: PdfRenderer?,
    private var pdfBoxDoc: PDDocument?,
    private var pdfBoxRenderer: PDFRenderer?,
    val pageCount: Int,
    val isEncrypted: Boolean,
) : Closeable {

    // Two independent mutexes for the two kinds of work, or one when both use the PdfBox document.
    private val renderMutex = Mutex()   // page rendering + page size
    /**
     * nativeRenderer is null only when open chose PdfBox, so in that mode both kinds of work share
     * one lock and never run together.
     */
    private val textMutex = if (nativeRenderer == null) renderMutex else Mutex()     // metadata, outline, search

    /**
     * Capacity and sizeOf are both in kilobytes, with the capacity one eighth of the heap limit: a
     * 256 MB limit gives 32768 KB, room for six ARGB_8888 pages of 1024 x 1325 px at 5300 KB each.
     */
    private val bitmapCache = object : LruCache<String, Bitmap>((Runtime.getRuntime().maxMemory() / 1024 / 8).toInt()) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount / 1024
    }
    /**
     * Set by close without taking a lock; metadata and outline calls see it only through
     * ensurePdfBoxDocLocked.
     */
    private var closed = false

    // ------------------------------------------------------------------
    // Metadata
    // ------------------------------------------------------------------

    /** Loads the PdfBox document on first use. */
    suspend fun loadMetadata(): PdfMetadata = withContext(Dispatchers.IO) {
        // If PdfBox cannot load the file, info is null and the three text fields come back empty,
        // while pageCount and isEncrypted still hold the values fixed at open.
        textMutex.withLock {
            ensurePdfBoxDocLocked()
            val doc = pdfBoxDoc
            val info = doc?.documentInformation
            PdfMetadata(
                title = info?.title ?: "",
                author = info?.author ?: "",
                creator = info?.creator ?: "",
                pageCount = pageCount,
                isEncrypted = isEncrypted,
            )
        }
    }

    /** Lazily loads the PdfBox document; caller must hold [textMutex]. */
    private fun ensurePdfBoxDocLocked(): PDDocument? {
        // A failed load leaves pdfBoxDoc null, so the next caller tries again; once closed,
        // nothing is loaded any more.
        if (pdfBoxDoc == null && !closed) {
            pdfBoxDoc = runCatching {
                if (password != null) PDDocument.load(file, password) else PDDocument.load(file)
            }.getOrNull()
        }
        return pdfBoxDoc
    }

    // ------------------------------------------------------------------
    // Page size — no bitmap
    // ------------------------------------------------------------------

    suspend fun getPageAspectRatio(pageIndex: Int): Float = withContext(Dispatchers.IO) {
        renderMutex.withLock {
            // Out-of-range indexes, a closed engine and any failure below all yield the same
            // default ratio 0.707f instead of throwing.
            if (closed || pageIndex !in 0 until pageCount) return@withLock 0.707f
            runCatching {
                val renderer = nativeRenderer
                if (renderer != null) {
                    // use closes the page right away; PdfRenderer allows only one open page at a
                    // time, which renderMutex also keeps against renderPage.
                    renderer.openPage(pageIndex).use { page ->
                        if (page.height > 0) page.width.toFloat() / page.height.toFloat()
                        else 0.707f
                    }
                } else {
                    // PdfBox fallback when there is no native renderer
                    val doc = pdfBoxDoc ?: return@runCatching 0.707f
                    // Crop box sizes are in PDF points and the ratio is width over height, e.g.
                    // 612 by 792 gives 0.773.
                    val box = doc.getPage(pageIndex).cropBox
                    if (box.height > 0) box.width / box.height else 0.707f
                }
            }.getOrDefault(0.707f)
        }
    }

    // ------------------------------------------------------------------
    // Rendering (bitmap cache)
    // ------------------------------------------------------------------

    suspend fun renderPage(pageIndex: Int, targetWidthPx: Int): Bitmap? = withContext(Dispatchers.IO) {
        if (closed || pageIndex !in 0 until pageCount) return@withContext null
        // Widths are clamped and rounded up to a multiple of 128 so nearby requests share one
        // cache entry: 1000 becomes 1024, key "3_1024" for page 3, and 2400 becomes 2432, so the
        // bucket can exceed the clamp.
        val safeWidth = targetWidthPx.coerceIn(320, 2400)
        val bucket = ((safeWidth + 127) / 128) * 128
        val key = "${pageIndex}_$bucket"

        // Fast path: check cache without acquiring mutex first.
        synchronized(bitmapCache) {
            // A recycled bitmap in the cache is ignored and rendered afresh, and the new one
            // replaces it under the same key.
            bitmapCache.get(key)?.let { cached ->
                if (!cached.isRecycled) return@withContext cached
            }
        }

        // Another caller may have rendered the same key while this one waited for the lock, which
        // is why the cache is looked up a second time.
        renderMutex.withLock {
            // close may have run while this call waited for the lock.
            if (closed) return@withLock null

            // Re-check under lock.
            synchronized(bitmapCache) {
                bitmapCache.get(key)?.let { cached ->
                    if (!cached.isRecycled) return@withContext cached
                }
            }

            val bitmap = runCatching {
                val renderer = nativeRenderer ?: run {
                    // PdfBox rendering fallback.
                    val doc = pdfBoxDoc ?: return@runCatching null
                    val pdfBoxR = pdfBoxRenderer ?: return@runCatching null
                    val box = doc.getPage(pageIndex).cropBox
                    // At scale 1 PdfBox renders one pixel per point, so dividing the bucket by the
                    // crop width aims at bucket pixels wide: 1024 / 612 ≈ 1.67. With the clamp, a
                    // 2432 bucket on a 612-point page renders at 3.0, 1836 px wide.
                    val scale = if (box.width > 0) bucket / box.width else 1.5f
                    return@runCatching pdfBoxR.renderImage(
                        pageIndex,
                        scale.coerceIn(0.5f, 3.0f),
                        ImageType.RGB,
                    )
                }

                renderer.openPage(pageIndex).use { page ->
                    val ratio = if (page.width > 0) page.height.toFloat() / page.width else 1.414f
                    // Height follows the page's proportions: a 612 x 792 page at bucket 1024 gives
                    // 1024 x 1.294 = 1325 px, kept within 200..4096.
                    val bmpHeight = (bucket * ratio).toInt().coerceIn(200, 4096)
                    Bitmap.createBitmap(bucket, bmpHeight, Bitmap.Config.ARGB_8888).also { bmp ->
                        Canvas(bmp).drawColor(Color.WHITE)
                        // With no clip and no transform the page is scaled to fill the whole
                        // bitmap.
                        page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    }
                }
            }.getOrNull()

            // Failed renders return null and are not cached, so a later call tries again.
            if (bitmap != null) {
                // The same Bitmap instance is handed to every caller that hits this key; eviction
                // only drops the cache's reference.
                synchronized(bitmapCache) { bitmapCache.put(key, bitmap) }
            }
            bitmap
        }
    }

    // ------------------------------------------------------------------
    // Outline
    // ------------------------------------------------------------------

    suspend fun loadOutline(): List<PdfOutlineEntry> = withContext(Dispatchers.IO) {
        textMutex.withLock {
            ensurePdfBoxDocLocked()
            // Empty when PdfBox cannot load the file or the document has no outline.
            val doc = pdfBoxDoc ?: return@withLock emptyList()
            val outline = doc.documentCatalog?.documentOutline ?: return@withLock emptyList()
            val result = mutableListOf<PdfOutlineEntry>()
            // An exception part way leaves the entries gathered so far in result, which is still
            // returned.
            runCatching { traverseOutline(result, doc, outline.firstChild, level = 0) }
            result
        }
    }

    private fun traverseOutline(
        result: MutableList<PdfOutlineEntry>,
        doc: PDDocument,
        item: PDOutlineItem?,
        level: Int,
    ) {
        var current = item
        // Depth-first and pre-order, children right after their parent; the shared result list
        // caps the whole tree at 500 entries, checked at each sibling step so nested calls stop
        // too.
        while (current != null && result.size < 500) {
            val pageIndex = resolveOutlinePage(doc, current)
            val title = current.title
            // Items without a resolvable page or with a blank title are left out, yet their
            // children are still visited at level + 1, so levels follow nesting depth, not depth
            // among kept entries.
            if (pageIndex >= 0 && !title.isNullOrBlank()) {
                result += PdfOutlineEntry(title = title.trim(), pageIndex = pageIndex, level = level)
            }
            if (current.hasChildren()) {
                traverseOutline(result, doc, current.firstChild, level + 1)
            }
            current = current.nextSibling
        }
    }

    /** Multi-path page resolution — safe against unexpected PDFBox errors. */
    private fun resolveOutlinePage(doc: PDDocument, item: PDOutlineItem): Int = runCatching {
        // Tried in order and the first non-negative index wins; any exception from PdfBox makes
        // the whole lookup return -1.
        val dest = item.destination
        if (dest is PDPageDestination) {
            // Strategy 1: via PDPage reference
            val page = dest.page
            if (page != null) {
                // The destination's page object is looked up in the page tree, whose indexOf gives
                // -1 when the page is not in it.
                val idx = doc.pages.indexOf(page)
                if (idx >= 0) return@runCatching idx
            }
            // Strategy 2: direct page number
            if (dest.pageNumber >= 0) return@runCatching dest.pageNumber
        }
        // Strategy 3: PDPage object → indexOf (alternative accessor)
        val pdPage = item.findDestinationPage(doc)
        // Reached when neither destination path produced an index, including items whose
        // destination is not a PDPageDestination.
        if (pdPage != null) {
            val idx = doc.pages.indexOf(pdPage)
            if (idx >= 0) return@runCatching idx
        }
        -1
    }.getOrDefault(-1)

    // ------------------------------------------------------------------
    // Search
    // ------------------------------------------------------------------

    suspend fun searchText(query: String): List<PdfSearchResult> = withContext(Dispatchers.IO) {
        textMutex.withLock {
            // Blank queries and a closed engine give no results, as does a document PdfBox cannot
            // load.
            if (closed || query.isBlank()) return@withLock emptyList()
            val doc = ensurePdfBoxDocLocked() ?: return@withLock emptyList()
            val results = mutableListOf<PdfSearchResult>()
            runCatching {
                // One stripper is reused, narrowed to a single page per iteration, so each result
                // carries only its own page's text.
                val stripper = PDFTextStripper()
                for (pageIndex in 0 until doc.numberOfPages) {
                    // PDFTextStripper pages are 1-based.
                    stripper.startPage = pageIndex + 1
                    stripper.endPage = pageIndex + 1
                    val text = stripper.getText(doc)
                    // Only the first matching line is kept as the snippet; a query split across a
                    // line break is not found by this check.
                    val line = text
                        .lineSequence()
                        .firstOrNull { it.contains(query, ignoreCase = true) }
                    if (line != null) {
                        // Every occurrence on the page counts, ignoring case like the match above.
                        val matchCount = Regex(Regex.escape(query), RegexOption.IGNORE_CASE).findAll(text).count()
                        // pageIndex stays 0-based, like the rest of the engine.
                        results += PdfSearchResult(pageIndex, line.trim(), matchCount)
                    }
                }
            }
            // An exception on any page ends the loop, and the pages matched before it are still
            // returned.
            results
        }
    }

    // ------------------------------------------------------------------
    // Close
    // ------------------------------------------------------------------

    override fun close() {
        // Set before anything is released, so render and search calls starting from now return
        // early.
        closed = true
        synchronized(bitmapCache) { bitmapCache.evictAll() }
        // Released once a page render still running lets go of the lock, without holding up the
        // caller; the renderer is closed before the descriptor it reads from.
        CoroutineScope(Dispatchers.IO).launch {
            // Taking renderMutex makes the release wait for any renderPage or getPageAspectRatio
            // in progress.
            renderMutex.withLock {
                // Each close is wrapped separately so one failure does not skip the others.
                runCatching { nativeRenderer?.close() }
                runCatching { nativeDescriptor?.close() }
                runCatching { pdfBoxDoc?.close() }
                // With the fields null, later calls find no renderer and return their defaults.
                nativeRenderer = null
                nativeDescriptor = null
                pdfBoxDoc = null
                pdfBoxRenderer = null
            }
        }
    }

    // ------------------------------------------------------------------
    // Opening
    // ------------------------------------------------------------------

    companion object {
        /**
         * Failures while opening come back as Error, PasswordRequired or WrongPassword values
         * rather than exceptions.
         */
        suspend fun open(file: File, password: String? = null): PdfOpenResult = withContext(Dispatchers.IO) {
            runCatching<PdfOpenResult> {
                if (password == null) {
                    // Without a password the platform renderer is tried first; if the descriptor
                    // cannot be opened, the error mapping below handles it.
                    val descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
                    val renderer = runCatching { PdfRenderer(descriptor) }.getOrNull()
                    // In this mode isEncrypted is false and the PdfBox document is left for
                    // ensurePdfBoxDocLocked to load on demand.
                    if (renderer != null) {
                        return@runCatching PdfOpenResult.Success(
                            PdfDocumentEngine(file, null, descriptor, renderer, null, null, renderer.pageCount, false)
                        )
                    }
                    // The descriptor is closed when PdfRenderer rejects the file, and PdfBox then
                    // reads the file itself.
                    runCatching { descriptor.close() }
                }
                // PdfBox fallback, also used for password-protected files
                val doc = if (password != null) PDDocument.load(file, password) else PDDocument.load(file)
                // PdfBox does everything here, so its renderer is created up front and pdfBoxDoc
                // stays set until close.
                PdfOpenResult.Success(
                    PdfDocumentEngine(file, password, null, null, doc, PDFRenderer(doc), doc.numberOfPages, doc.isEncrypted)
                )
            }.getOrElse {
                // PdfBox rejects an encrypted file without its password the same way as with a wrong
                // one, so the password passed in tells the two apart.
                when {
                    // Any other failure, such as a missing file, becomes Error, with an empty
                    // message when the exception has none.
                    it !is InvalidPasswordException -> PdfOpenResult.Error(it.message ?: "")
                    password == null -> PdfOpenResult.PasswordRequired
                    else -> PdfOpenResult.WrongPassword(it.message ?: "")
                }
            }
        }
    }
}
