/*
 * Holds a parsed presentation as an ordered list of slides.
 */
package com.torrobex.reader.engine

data class PptxDocument(val slides: List<SlideData>)
