package com.torrobex.reader.engine

import androidx.compose.material3.ColorScheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import org.json.JSONArray
import org.json.JSONObject

/**
 * Colours one line of text for the text/code viewer, and pretty-prints JSON. Each family of formats
 * has one regex whose four groups are tried left to right; the first group that matches picks the
 * style, so a keyword inside a string or comment stays in the string's or comment's colour.
 */
object SyntaxHighlighter {

    private const val STRING = """"(?:\\.|[^"\\])*"|'(?:\\.|[^'\\])*'"""

    // Groups: comment, string, number, word (a word is coloured only when it is a keyword).
    private val slashCode = Regex("""(//.*|/\*.*?\*/)|($STRING)|(\b\d[\w.]*)|(\b[A-Za-z_]\w*)""")
    private val hashCode = Regex("""(#.*)|($STRING)|(\b\d[\w.]*)|(\b[A-Za-z_]\w*)""")

    // Groups: key, string value, number, literal.
    private val json = Regex("""("(?:\\.|[^"\\])*"(?=\s*:))|("(?:\\.|[^"\\])*")|(-?\b\d+(?:\.\d+)?(?:[eE][+-]?\d+)?)|(\b(?:true|false|null)\b)""")

    // Groups: comment, attribute value, tag, attribute name.
    private val markup = Regex("""(<!--.*?-->)|("[^"]*"|'[^']*')|(</?[\w:.-]+|/?>)|([\w:-]+(?==))""")

    // Groups: heading, inline code, list marker, emphasis.
    private val markdown = Regex("""^(#{1,6}\s.*)|(`[^`]+`)|^(\s*(?:[-*+]|\d+\.)\s)|(\*\*[^*]+\*\*|\*[^*]+\*)""")

    private val hashCommentExtensions = setOf(
        "py", "sh", "bash", "rb", "yaml", "yml", "toml", "ini", "cfg", "conf", "properties", "env", "gitignore", "ps1"
    )

    private val keywords = setOf(
        "abstract", "and", "as", "async", "await", "break", "case", "catch", "class", "const", "continue", "data",
        "def", "default", "defer", "do", "elif", "else", "enum", "except", "export", "extends", "false", "False",
        "final", "finally", "fn", "for", "from", "fun", "func", "function", "if", "impl", "implements", "import",
        "in", "interface", "internal", "is", "let", "match", "mut", "new", "nil", "None", "not", "null", "object",
        "or", "override", "package", "pass", "private", "protected", "pub", "public", "raise", "return", "sealed",
        "self", "static", "struct", "super", "suspend", "switch", "this", "throw", "throws", "true", "True", "try",
        "type", "typeof", "use", "val", "var", "void", "when", "where", "while", "with", "yield",
        "select", "insert", "update", "delete", "create", "table", "join", "on", "group", "order", "by", "into", "values"
    )

    fun highlight(line: String, ext: String, colorScheme: ColorScheme, isDark: Boolean): AnnotatedString {
        val keyword = SpanStyle(color = if (isDark) Color(0xFFC792EA) else Color(0xFF7C3AED), fontWeight = FontWeight.SemiBold)
        val string = SpanStyle(color = if (isDark) Color(0xFFC3E88D) else Color(0xFF15803D))
        val number = SpanStyle(color = if (isDark) Color(0xFFF78C6C) else Color(0xFFC2410C))
        val comment = SpanStyle(color = colorScheme.onSurfaceVariant, fontStyle = FontStyle.Italic)
        val name = SpanStyle(color = colorScheme.primary, fontWeight = FontWeight.SemiBold)
        val (regex, styles) = when (ext) {
            "json" -> json to listOf(name, string, number, keyword)
            "xml", "html", "htm", "svg" -> markup to listOf(comment, string, name, keyword)
            "md", "markdown" -> markdown to listOf(name, string, keyword, SpanStyle(fontWeight = FontWeight.Bold))
            in hashCommentExtensions -> hashCode to listOf(comment, string, number, keyword)
            else -> slashCode to listOf(comment, string, number, keyword)
        }
        val isCode = regex === slashCode || regex === hashCode
        return buildAnnotatedString {
            append(line)
            regex.findAll(line).forEach { match ->
                val group = (1..4).first { match.groups[it] != null }
                // In code, the fourth group matches every word; only keywords get a colour (in any case for SQL).
                val word = if (ext == "sql") match.value.lowercase() else match.value
                if (isCode && group == 4 && word !in keywords) return@forEach
                addStyle(styles[group - 1], match.range.first, match.range.last + 1)
            }
        }
    }

    /**
     * Indents JSON by two spaces; text that is not JSON comes back unchanged. org.json writes "/" as
     * "\/", which is turned back since both mean the same.
     */
    fun prettyPrintJson(text: String): String = runCatching {
        val trimmed = text.trim()
        val pretty = if (trimmed.startsWith("[")) JSONArray(trimmed).toString(2) else JSONObject(trimmed).toString(2)
        pretty.replace("\\/", "/")
    }.getOrDefault(text)
}
