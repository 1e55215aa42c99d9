/*
 * Turns contact lists into ParsedContact name and number pairs, read from a content Uri or from
 * pasted text. parseUri opens the stream and sends names ending in .xlsx to the spreadsheet path
 * and everything else to the line path. Both paths use isHeader to drop title rows and
 * sanitizePhoneNumber to clean numbers. Text lines go through parseSingleLine, which guesses the
 * delimiter and the column order, while spreadsheet rows always take column A as name and column B
 * as number.
 */
package com.example.util

import android.content.Context
import android.net.Uri
import android.util.Log
import android.util.Xml
import org.xmlpull.v1.XmlPullParser
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.util.zip.ZipInputStream

object ContactFileParser {
    private const val TAG = "ContactFileParser"

    /**
     * Any exception, from opening the Uri or from parsing, is logged and gives an empty list, and
     * so does a null stream from the resolver. use closes the stream on every path, so the readers
     * below never close it themselves.
     */
    fun parseUri(context: Context, uri: Uri, fileName: String): List<ParsedContact> {
        try {
            val inputStream = context.contentResolver.openInputStream(uri) ?: return emptyList()
            return inputStream.use { input ->
                if (fileName.endsWith(".xlsx", ignoreCase = true)) {
                    parseXlsxStream(input)
                } else {
                    // Treat as text/csv
                    parseTextStream(input)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error parsing file $fileName", e)
            return emptyList()
        }
    }

    fun parseRawText(text: String): List<ParsedContact> {
        val result = mutableListOf<ParsedContact>()
        val lines = text.lines()
        for (line in lines) {
            val trimmed = line.trim()
            if (trimmed.isEmpty()) continue
            val parsed = parseSingleLine(trimmed)
            if (parsed != null) {
                result.add(parsed)
            }
        }
        return result
    }

    private fun parseTextStream(inputStream: InputStream): List<ParsedContact> {
        val reader = BufferedReader(InputStreamReader(inputStream))
        val result = mutableListOf<ParsedContact>()
        var line = reader.readLine()
        while (line != null) {
            val trimmed = line.trim()
            if (trimmed.isNotEmpty()) {
                val parsed = parseSingleLine(trimmed)
                if (parsed != null) {
                    result.add(parsed)
                }
            }
            line = reader.readLine()
        }
        return result
    }

    /**
     * Returns null when no delimiter is found, when there are fewer than two fields, or for a
     * header row; fields after the second are ignored. Digit counts choose which field is the
     * number: in "0300 1234567,Ali" p0 has 11 digits and p1 none, so the name is Ali and the
     * number 03001234567. When neither side has five or more digits, as in "Bob,12", the first
     * field is still taken as the name.
     */
    fun parseSingleLine(line: String): ParsedContact? {
        // Delimiters are tried in this fixed order, so a line with both a pipe and commas is split
        // only on pipes and the commas stay inside the fields.
        val parts = when {
            line.contains("|") -> line.split("|")
            line.contains("\t") -> line.split("\t")
            line.contains(",") -> line.split(",")
            line.contains(";") -> line.split(";")
            else -> null
        }

        if (parts != null && parts.size >= 2) {
            val p0 = parts[0].trim()
            val p1 = parts[1].trim()

            // Header exclusion
            if (isHeader(p0, p1)) return null

            val p0Digits = p0.count { it.isDigit() }
            val p1Digits = p1.count { it.isDigit() }

            return if (p1Digits >= 5 && p0Digits < p1Digits) {
                // Name, Number
                ParsedContact(p0.ifBlank { "Unknown" }, sanitizePhoneNumber(p1))
            } else if (p0Digits >= 5 && p1Digits < p0Digits) {
                // Number, Name
                ParsedContact(p1.ifBlank { "Unknown" }, sanitizePhoneNumber(p0))
            } else {
                // Defaults to Name, Number
                ParsedContact(p0.ifBlank { "Unknown" }, sanitizePhoneNumber(p1))
            }
        }

        return null
    }

    /**
     * Case-insensitive substring test, so "Owner Name" with "Mobile No" counts as a header; a row
     * is dropped only when both cells match.
     */
    private fun isHeader(first: String, second: String): Boolean {
        val fLower = first.lowercase()
        val sLower = second.lowercase()
        return (fLower.contains("name") || fLower.contains("owner")) &&
                (sLower.contains("number") || sLower.contains("phone") || sLower.contains("mobile"))
    }

    /**
     * Keeps a plus sign only when it leads the trimmed input and drops every other non-digit, so "
     * +44 (20) 7-1" becomes "+442071"; input with no digits gives "" or "+".
     */
    fun sanitizePhoneNumber(raw: String): String {
        val cleaned = StringBuilder()
        val trimmed = raw.trim()
        if (trimmed.startsWith("+")) {
            cleaned.append("+")
        }
        trimmed.forEach { char ->
            if (char.isDigit()) {
                cleaned.append(char)
            }
        }
        return cleaned.toString()
    }

    /**
     * Reads the archive in one forward pass and buffers the first sheet's XML, because the shared
     * string table may come after it in the zip and cells of type s can only be resolved once that
     * table is known. Only xl/worksheets/sheet1.xml is read.
     */
    private fun parseXlsxStream(inputStream: InputStream): List<ParsedContact> {
        val result = mutableListOf<ParsedContact>()
        try {
            val zipInputStream = ZipInputStream(inputStream)
            var entry = zipInputStream.nextEntry
            var sharedStrings = listOf<String>()
            var sheet1Bytes: ByteArray? = null

            while (entry != null) {
                val entryName = entry.name ?: ""
                if (entryName == "xl/sharedStrings.xml") {
                    // The parser reads straight from the zip stream, which ends at the current
                    // entry; closeEntry then skips whatever it left unread.
                    sharedStrings = parseSharedStrings(zipInputStream)
                } else if (entryName == "xl/worksheets/sheet1.xml") {
                    sheet1Bytes = zipInputStream.readBytes()
                }
                zipInputStream.closeEntry()
                entry = zipInputStream.nextEntry
            }

            if (sheet1Bytes != null) {
                val parser = Xml.newPullParser()
                parser.setInput(ByteArrayInputStream(sheet1Bytes), "UTF-8")

                var eventType = parser.eventType
                var inRow = false
                var currentRowCells = mutableListOf<String>()
                var currentCellType: String? = null

                while (eventType != XmlPullParser.END_DOCUMENT) {
                    when (eventType) {
                        XmlPullParser.START_TAG -> {
                            val tagName = parser.name
                            if (tagName == "row") {
                                inRow = true
                                currentRowCells.clear()
                            } else if (tagName == "c" && inRow) {
                                currentCellType = parser.getAttributeValue(null, "t")
                            } else if (tagName == "v" || tagName == "t") {
                                val textValue = parser.nextText()
                                // For shared strings the value is an index: "3" gives
                                // sharedStrings[3], while a non-number or out-of-range index keeps
                                // the raw text.
                                val interpreted = if (currentCellType == "s") {
                                    val index = textValue.toIntOrNull()
                                    if (index != null && index in sharedStrings.indices) {
                                        sharedStrings[index]
                                    } else {
                                        textValue
                                    }
                                } else {
                                    textValue
                                }
                                currentRowCells.add(interpreted.trim())
                            }
                        }
                        XmlPullParser.END_TAG -> {
                            val tagName = parser.name
                            if (tagName == "row") {
                                inRow = false
                                // Unlike text lines, the column order is fixed, and rows whose
                                // second cell has no digit at all are skipped.
                                if (currentRowCells.size >= 2) {
                                    val c0 = currentRowCells[0].trim()
                                    val c1 = currentRowCells[1].trim()
                                    if (!isHeader(c0, c1)) {
                                        if (c1.any { it.isDigit() }) {
                                            result.add(ParsedContact(c0.ifBlank { "Unknown" }, sanitizePhoneNumber(c1)))
                                        }
                                    }
                                }
                            }
                        }
                    }
                    eventType = parser.next()
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed parsing xlsx stream", e)
        }
        return result
    }

    /**
     * The empty entry added at each <si> keeps list positions equal to the indices that cells use,
     * even for items with no text. On an exception, the strings read so far are returned.
     */
    private fun parseSharedStrings(inputStream: InputStream): List<String> {
        val strings = mutableListOf<String>()
        try {
            val parser = Xml.newPullParser()
            parser.setInput(inputStream, "UTF-8")
            var eventType = parser.eventType
            // Each <si> item is one string: its rich-text runs are joined, and phonetic runs
            // (<rPh>) are left out.
            var inPhonetic = false
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG && parser.name == "si") {
                    strings.add("")
                } else if (parser.name == "rPh") {
                    inPhonetic = eventType == XmlPullParser.START_TAG
                } else if (eventType == XmlPullParser.START_TAG && parser.name == "t" && !inPhonetic) {
                    strings[strings.lastIndex] += parser.nextText()
                }
                eventType = parser.next()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed parsing shared strings", e)
        }
        return strings
    }
}
