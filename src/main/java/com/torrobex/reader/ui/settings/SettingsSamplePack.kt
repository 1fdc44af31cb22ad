package com.torrobex.reader.ui.settings

import android.content.Context
import android.widget.Toast
import com.torrobex.reader.R
import com.torrobex.reader.engine.SampleFilesGenerator

/** Generates the sample pack and shows a confirmation toast. */
suspend fun generateSamplePackAndToast(context: Context) {
    SampleFilesGenerator.generateSamplePack(context)
    // Reached only after generation finishes, so a failure skips the toast and propagates.
    Toast.makeText(context, R.string.sample_pack_created, Toast.LENGTH_SHORT).show()
}
