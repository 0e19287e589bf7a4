/*
 * Parses HTML from a string, a file or a stream into featured documents, each of which calculates
 * its node features when it is constructed.
 */
package ai.torrovo.pulsar.dom

import org.jsoup.Jsoup
import org.jsoup.parser.Parser
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path

/**
 * Parses HTML into featured documents.
 * */
object Documents {
    fun parse(html: String, baseUri: String = ""): FeaturedDocument = FeaturedDocument(Jsoup.parse(html, baseUri))

    fun parse(path: Path, charset: String, baseUri: String = path.toString()): FeaturedDocument {
        // use closes the stream once parsing ends, even when parsing throws.
        return Files.newInputStream(path).use { parse(it, charset, baseUri) }
    }

    fun parse(input: InputStream, charset: String, baseUri: String, parser: Parser = Parser.htmlParser()): FeaturedDocument {
        return FeaturedDocument(Jsoup.parse(input, charset, baseUri, parser))
    }
}
