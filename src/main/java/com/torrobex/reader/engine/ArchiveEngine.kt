package com.torrobex.reader.engine

import java.io.File
import java.util.zip.ZipFile

/**
 * ZIP reader built on java.util.zip: lists entries, filters them down to
 * one directory level, and extracts a single entry or the whole archive.
 */
object ArchiveEngine {

    /** Lists every entry of an archive whose name is not empty. */
    fun listAllEntries(zipFile: File): List<ArchiveEntryItem> {
        val result = mutableListOf<ArchiveEntryItem>()
        ZipFile(zipFile).use { zip ->
            val entries = zip.entries()
            while (entries.hasMoreElements()) {
                val entry = entries.nextElement()
                val normalized = entry.name.trimStart('/')
                if (normalized.isEmpty()) continue
                result.add(
                    ArchiveEntryItem(
                        fullPath = normalized,
                        displayName = normalized.trimEnd('/').substringAfterLast('/'),
                        isDirectory = entry.isDirectory,
                        sizeBytes = entry.size.coerceAtLeast(0L),
                        compressedSizeBytes = entry.compressedSize.coerceAtLeast(0L)
                    )
                )
            }
        }
        return result
    }

    /** Filter the full listing down to one directory level, folders first. */
    fun entriesAtPath(allEntries: List<ArchiveEntryItem>, currentDir: String): List<ArchiveEntryItem> {
        val prefix = if (currentDir.isBlank()) "" else "${currentDir.trimEnd('/')}/"
        val folders = linkedMapOf<String, ArchiveEntryItem>()
        val files = mutableListOf<ArchiveEntryItem>()

        for (entry in allEntries) {
            if (!entry.fullPath.startsWith(prefix)) continue
            var remainder = entry.fullPath.removePrefix(prefix).trimEnd('/')
            if (remainder.isEmpty()) continue

            val slashIdx = remainder.indexOf('/')
            if (slashIdx >= 0 || entry.isDirectory) {
                val folderName = if (slashIdx >= 0) remainder.substring(0, slashIdx) else remainder
                val folderPath = "$prefix$folderName/"
                folders.putIfAbsent(
                    folderPath,
                    ArchiveEntryItem(folderPath, folderName, isDirectory = true, sizeBytes = 0, compressedSizeBytes = 0)
                )
            } else {
                files.add(entry.copy(displayName = remainder))
            }
        }

        return folders.values.sortedBy { it.displayName.lowercase() } +
                files.sortedBy { it.displayName.lowercase() }
    }

    /**
     * Extracts exactly one entry into [destDir] without touching any other
     * entry. Rejects a target that would resolve outside [destDir].
     */
    fun extractSingleEntry(zipFile: File, entryPath: String, destDir: File): File {
        destDir.mkdirs()
        val canonicalDest = destDir.canonicalPath
        ZipFile(zipFile).use { zip ->
            val entry = zip.getEntry(entryPath)
                ?: throw IllegalArgumentException("Entry not found: $entryPath")
            val safeName = entryPath.substringAfterLast('/').ifBlank { "extracted_file" }
            val outFile = File(destDir, safeName)
            if (!outFile.canonicalPath.startsWith(canonicalDest)) {
                throw IllegalArgumentException("Blocked unsafe archive path")
            }
            zip.getInputStream(entry).use { input ->
                outFile.outputStream().use { output ->
                    input.copyTo(output, bufferSize = 32 * 1024)
                }
            }
            return outFile
        }
    }

    /**
     * Extracts the whole archive preserving its internal directory
     * structure. Zip Slip protected: any entry whose resolved path would
     * escape [destDir] is rejected. Returns the count of extracted files.
     */
    fun extractAll(zipFile: File, destDir: File): Int {
        destDir.mkdirs()
        val canonicalDest = destDir.canonicalPath + File.separator
        var count = 0
        ZipFile(zipFile).use { zip ->
            val entries = zip.entries()
            while (entries.hasMoreElements()) {
                val entry = entries.nextElement()
                val outFile = File(destDir, entry.name)
                if (!outFile.canonicalPath.startsWith(canonicalDest)) {
                    throw SecurityException("Blocked Zip Slip path: ${entry.name}")
                }
                if (entry.isDirectory) {
                    outFile.mkdirs()
                    continue
                }
                outFile.parentFile?.mkdirs()
                zip.getInputStream(entry).use { input ->
                    outFile.outputStream().use { output -> input.copyTo(output, 32 * 1024) }
                }
                count++
            }
        }
        return count
    }
}
