/*
 * Serializes a list of AdBreak values into a VMAP 1.0 XML document in which each break points to a
 * VAST 3 ad tag URL. buildVmap opens the root element, and nested helpers then write each break as
 * an AdBreak wrapping an AdSource that wraps a CDATA AdTagURI, all in the vmap namespace. The
 * finished string is logged and returned.
 */
package com.ixrilio.android.player.vmap

import android.util.Xml
import com.ixrilio.android.common.utils.FlowLog
import com.ixrilio.android.player.media.ad.AdBreak
import java.io.StringWriter
import org.xmlpull.v1.XmlSerializer

object VmapBuilder {

  private fun formatDuration(duration: Long): String {
    // Takes whole seconds and gives HH:MM:SS; for example, 3725 gives 3725/3600=1, 125/60=2 and
    // 3725%60=5, so 01:02:05, and hours are not capped at 24.
    val hours = duration / 3600
    val minutes = duration % 3600 / 60
    val seconds = duration % 60
    return String.format("%02d:%02d:%02d",
        hours, minutes, seconds)
  }

  private fun writeAdTagUri(serializer: XmlSerializer, url: String) {
    serializer.startTag("http://www.iab.net/videosuite/vmap", "AdTagURI")
    serializer.attribute("", "templateType", "vast3")
    serializer.cdsect(url)
    serializer.endTag("http://www.iab.net/videosuite/vmap", "AdTagURI")
  }

  private fun writeAdSource(serializer: XmlSerializer, adType: String, url: String) {
    serializer.startTag("http://www.iab.net/videosuite/vmap", "AdSource")
    serializer.attribute("", "id", adType)
    serializer.attribute("", "allowMultipleAds", "true")
    serializer.attribute("", "followRedirects", "true")
    writeAdTagUri(serializer, url)
    serializer.endTag("http://www.iab.net/videosuite/vmap", "AdSource")
  }

  private fun writeAdBreak(serializer: XmlSerializer, breakId: String, timeOffset: String, adType: String, url: String) {
    serializer.startTag("http://www.iab.net/videosuite/vmap", "AdBreak")
    serializer.attribute("", "timeOffset", timeOffset)
    serializer.attribute("", "breakType", "linear")
    serializer.attribute("", "breakId", breakId)
    writeAdSource(serializer, adType, url)
    serializer.endTag("http://www.iab.net/videosuite/vmap", "AdBreak")
  }

  fun buildVmap(adBreaks: ArrayList<AdBreak>): String {
    val xmlSerializer = Xml.newSerializer()
    val writer = StringWriter()

    xmlSerializer.setOutput(writer)
    xmlSerializer.startDocument("UTF-8", false)
    // The prefix must be bound before the first startTag, so that the namespace is declared on the
    // root element.
    xmlSerializer.setPrefix("vmap", "http://www.iab.net/videosuite/vmap")
    xmlSerializer.startTag("http://www.iab.net/videosuite/vmap", "VMAP")
    xmlSerializer.attribute("", "version", "1.0")

    var hasPreRoll = false
    var hasPostRoll = false
    var midRollCount = 0
    for (adBreak in adBreaks) {
      if (adBreak.roll == AdBreak.Roll.PRE) {
        // Only the first pre-roll is written, and likewise the first post-roll, each using only
        // its first ad tag; an empty adTags list throws here.
        if (!hasPreRoll) {
          writeAdBreak(xmlSerializer, "preroll", "start", "preroll-ad", adBreak.adTags[0])
          hasPreRoll = true
        }
      } else if (adBreak.roll == AdBreak.Roll.POST) {
        if (!hasPostRoll) {
          writeAdBreak(xmlSerializer, "postroll", "end", "postroll-ad", adBreak.adTags[0])
          hasPostRoll = true
        }
      } else {
        midRollCount += 1
        // Each tag of a mid-roll becomes its own AdBreak with the same break id and offset; for
        // example, the second mid-roll's third tag gets id midroll-2 and source midroll-2-ad-3,
        // and a mid-roll without an offset throws.
        adBreak.adTags.forEachIndexed { index, tag ->
          writeAdBreak(xmlSerializer, "midroll-$midRollCount", formatDuration(
              adBreak.offset!!), "midroll-$midRollCount-ad-${index + 1}", tag)
        }
      }
    }

    xmlSerializer.endTag("http://www.iab.net/videosuite/vmap", "VMAP")
    xmlSerializer.endDocument()

    val vmapString = writer.toString()
    FlowLog.d(VmapBuilder::class.java.simpleName, vmapString)

    return vmapString
  }
}
