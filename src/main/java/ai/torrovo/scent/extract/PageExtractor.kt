/*
 * Fills a PageEntity with page-level attributes taken from a FeaturedDocument: a source link, its
 * top private domain, title, keywords and description, plus values from elements marked
 * ".satellite-inserted". The metadata step picks the source link by precedence and derives the
 * domain from it, and small helpers wrap each value in a PageAttribute grouped under METADATA. The
 * regex step reads "Meta-Title" and "Meta-Description" back from the entity, so those attributes
 * must already be stored before it runs. The regex extractor comes from the factory's object
 * cache, and is built and cached on a miss.
 */
package ai.torrovo.scent.extract

import ai.torrovo.pulsar.common.DateTimes
import ai.torrovo.pulsar.common.config.ImmutableConfig
import ai.torrovo.pulsar.common.usfLazy
import ai.torrovo.pulsar.dom.FeaturedDocument
import ai.torrovo.pulsar.dom.model.METADATA
import ai.torrovo.pulsar.dom.model.PageAttribute
import ai.torrovo.pulsar.dom.model.PageEntity
import ai.torrovo.scent.dom.nodes.data.BlockLabel
import ai.torrovo.scent.extract.common.extractor.ExtractorBeanFactory
import ai.torrovo.scent.extract.common.extractor.regex.ConfiguredRegexExtractor
import com.google.common.net.InternetDomainName
import java.net.URL

@Deprecated("Use ML and X-SQL system instead")
class PageExtractor(val conf: ImmutableConfig) {

    /**
     * Built on first access, not when the PageExtractor is constructed.
     */
    val fragmentExtractor by usfLazy { FragmentExtractor(conf) }

    fun extract(doc: FeaturedDocument): PageEntity {
        TODO()
    }

    private fun extractMetadata(doc: FeaturedDocument, pageEntity: PageEntity) {
        pageEntity.baseURI = doc.location
        pageEntity.title = doc.title
        // An absolute file path such as "/tmp/a.html" becomes "file:/tmp/a.html".
        pageEntity.location = doc.location.let { if (it.startsWith("/")) "file:${doc.location}" else it }
        pageEntity.put("Meta-ExtractedAt", DateTimes.now(), METADATA)

        val link = getOriginalLink(doc)
        pageEntity.add(getSourceLink(link))
        // For a link with host "news.example.co.uk" this yields "example.co.uk"; a malformed URL,
        // an IP host or a host outside any public suffix throws, which becomes "" and leaves out
        // the domain attribute.
        val domain = try { InternetDomainName.from(URL(link).host).topPrivateDomain().toString() } catch (e: Exception) { "" }
        if (domain.isNotEmpty()) {
            pageEntity.add(getWebsiteDomain(domain))
        }

        // TODO: use ml model to extract page keywords and description
        // <meta name="keywords" content="...">
        pageEntity.add(getPageKeywords(doc))

        // <meta name="description" content="...">
        pageEntity.add(getPageDescription(doc))
    }

    private fun extractMetadataByRegex(pageEntity: PageEntity) {
        val beanFactory = ExtractorBeanFactory(conf)
        val clazz = ConfiguredRegexExtractor::class
        val resources = arrayOf(beanFactory.getResourcePath(clazz).toString())
        // The cache id pairs the class with the "EXTRACT" key, so later calls reuse one extractor
        // instead of rebuilding it.
        val cacheId = beanFactory.cacheId(clazz, "EXTRACT")
        // create the extractor by the first constructor accepting (conf) or (conf, resources)
        val extractor = beanFactory.objectCache.getBean(cacheId) as? ConfiguredRegexExtractor
                ?: clazz.constructors.map {
                    // A constructor with any parameter count other than one or two aborts creation
                    // with an exception.
                    when (it.parameters.size) {
                        1 -> it.call(beanFactory.conf)
                        2 -> it.call(beanFactory.conf, resources)
                        else -> throw RuntimeException("Failed to load class $clazz")
                    }
                }.first().also { beanFactory.putBean(cacheId, it) }

        val title = pageEntity.firstValue("Meta-Title")
        val description = pageEntity.firstValue("Meta-Description")

        // An absent title or description skips its regex pass.
        title?.let {
            // Each key and value pair the extractor returns becomes a METADATA attribute.
            val result = extractor.extract(BlockLabel.metadata.text, title)
            result.forEach { (k, v) -> pageEntity.put(k, v, METADATA) }
        }

        description?.let {
            val result = extractor.extract(BlockLabel.metadata.text, description)
            // Description results go into the "Meta-Description" group, while title results go
            // into METADATA.
            result.forEach { (k, v) -> pageEntity.put(k, v, "Meta-Description") }
        }
    }

    private fun extractRobotDefined(doc: FeaturedDocument, pageEntity: PageEntity) {
        // Each marked element becomes one attribute named by its "name" attribute, with its
        // "label" used as the group.
        doc.select(".satellite-inserted").forEach { ele ->
            val name = ele.attr("name")
            val value = ele.attr("value")
            val label = ele.attr("label")
            // The label match ignores case.
            if (label.equals("Captured", true)) {
                val imagePath = value.replace("file://".toRegex(), "")
                val imageHtml = "<div><img src='%s' /></div>".format(imagePath)
                pageEntity.put(name, imageHtml, label)
            } else {
                pageEntity.put(name, value, label)
            }
        }
    }

    private fun getWebsiteDomain(domain: String): PageAttribute {
        return PageAttribute("Meta-Domain", domain, group = METADATA)
    }

    /**
     * Precedence is the body's data-url, then the canonical link, then the document location; an
     * empty value falls through to the next.
     */
    private fun getOriginalLink(doc: FeaturedDocument): String {
        val baseUri = doc.body.attr("data-url")
        if (baseUri.isNotEmpty()) {
            return baseUri
        }

        // attr reads from the first matching link that has href, and gives "" when no canonical
        // link exists.
        val canonical = doc.select("html head link[rel=canonical]").attr("href")
        if (canonical.isNotEmpty()) {
            return canonical
        }

        return doc.location
    }

    private fun getSourceLink(baseUri: String): PageAttribute {
        return PageAttribute("Meta-Link", baseUri, group = METADATA)
    }

    private fun getPageKeywords(doc: FeaturedDocument): PageAttribute {
        // With no keywords meta tag the content is "", and the attribute is still returned with
        // that empty value.
        val keywords = doc.select("html head meta[name=keywords]").attr("content")
        return PageAttribute("Meta-Keywords", keywords, group = METADATA)
    }

    private fun getPageDescription(doc: FeaturedDocument): PageAttribute {
        // Same lookup as the keywords helper, so a missing description tag also yields an empty
        // value.
        val description = doc.select("html head meta[name=description]").attr("content")
        return PageAttribute("Meta-Description", description, group = METADATA)
    }
}
