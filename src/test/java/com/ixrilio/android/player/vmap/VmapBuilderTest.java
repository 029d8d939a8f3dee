/*
 * Checks that VmapBuilder turns a list of ad breaks into VMAP XML, by parsing its output with a
 * namespace-aware pull parser and flattening the result into one summary string. Each start tag
 * must be in the VMAP namespace. The VMAP, AdBreak, AdSource and AdTagURI tags each add a piece to
 * the summary, so the single final assertion pins down break order, ids, offsets and tag URIs
 * together.
 */
package com.ixrilio.android.player.vmap;

import static org.junit.Assert.assertEquals;

import android.util.Xml;
import com.ixrilio.android.player.media.ad.AdBreak;
import com.ixrilio.android.player.media.ad.AdBreak.Roll;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class VmapBuilderTest {

  /** One pre-roll and one post-roll (first tag), every tag of each mid-roll at its offset as hh:mm:ss. */
  @Test
  public void buildsBreaksInOrder() throws Exception {
    // The expected string keeps only the first pre-roll and only its first tag, while each
    // mid-roll keeps every tag; 3725 seconds appears as 01:02:05 (3600 + 120 + 5).
    String vmap = VmapBuilder.INSTANCE.buildVmap(new ArrayList<>(List.of(
        new AdBreak(Roll.PRE, List.of("https://a.example/pre", "https://a.example/pre2"), null),
        new AdBreak(Roll.MID, List.of("https://a.example/m1", "https://a.example/m2"), 3725L),
        new AdBreak(Roll.PRE, List.of("https://a.example/again"), null),
        new AdBreak(Roll.MID, List.of("https://a.example/m3"), 30L),
        new AdBreak(Roll.POST, List.of("https://a.example/post"), null))));
    XmlPullParser x = Xml.newPullParser();
    // With namespace processing on, getNamespace reports the URI each tag resolves to; with it off
    // the parser would report an empty namespace and the check would fail.
    x.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
    x.setInput(new StringReader(vmap));
    StringBuilder s = new StringBuilder();
    for (int e = x.next(); e != XmlPullParser.END_DOCUMENT; e = x.next()) {
      if (e != XmlPullParser.START_TAG) continue;
      assertEquals("http://www.iab.net/videosuite/vmap", x.getNamespace());
      switch (x.getName()) {
        case "VMAP": s.append(x.getAttributeValue(null, "version")); break;
        case "AdBreak": s.append("; ").append(x.getAttributeValue(null, "breakId")).append('@').append(x.getAttributeValue(null, "timeOffset")); break;
        case "AdSource": s.append(' ').append(x.getAttributeValue(null, "id")); break;
        // nextText reads the element's text and leaves the parser on its end tag, so the loop's
        // next call continues after the AdTagURI element.
        case "AdTagURI": s.append(' ').append(x.nextText()); break;
      }
    }
    assertEquals("1.0; preroll@start preroll-ad https://a.example/pre"
        + "; midroll-1@01:02:05 midroll-1-ad-1 https://a.example/m1; midroll-1@01:02:05 midroll-1-ad-2 https://a.example/m2"
        + "; midroll-2@00:00:30 midroll-2-ad-1 https://a.example/m3; postroll@end postroll-ad https://a.example/post", s.toString());
  }
}
