/*
 * Sets up the process-wide objects once at startup: PDF library resources, the database, and the
 * repositories and preferences that screens reach through this Application instance.
 */
package com.torrobex.reader

import android.app.Application
import com.torrobex.reader.data.db.AppDatabase
import com.torrobex.reader.data.prefs.UserPreferences
import com.torrobex.reader.data.repository.DocumentMetadataRepository
import com.torrobex.reader.data.repository.FileRepository
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader

class TorroBexApp : Application() {
    /**
     * These are assigned only in onCreate, so reading one earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var database: AppDatabase
        private set
    lateinit var fileRepository: FileRepository
        private set
    lateinit var metadataRepository: DocumentMetadataRepository
        private set
    lateinit var userPreferences: UserPreferences
        private set

    override fun onCreate() {
        super.onCreate()
        PDFBoxResourceLoader.init(applicationContext)
        database = AppDatabase.getInstance(this)
        fileRepository = FileRepository(this)
        // This must follow the database line because it takes that database's DAO.
        metadataRepository = DocumentMetadataRepository(database.documentDao())
        userPreferences = UserPreferences(this)
    }
}
