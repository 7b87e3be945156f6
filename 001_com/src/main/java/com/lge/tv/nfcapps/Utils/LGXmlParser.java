/*
 * Turns an XML string into a tree of LGNodePacket objects using the platform's pull parser. parse
 * walks the document's events and hands each top-level start tag to parseNode, which recurses into
 * child elements and adds each returned subtree to its parent. An element whose first content is
 * non-blank text becomes a leaf that holds that trimmed text. Errors are logged rather than
 * thrown, so parse always returns a packet, which may be empty or only partly filled.
 */
package com.lge.tv.nfcapps.Utils;

import android.util.Log;

import com.lge.tv.nfcapps.Base.LGNodePacket;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class LGXmlParser {

  public LGNodePacket parse(String xmlStr) {

    LGNodePacket kNodePacket = new LGNodePacket();

    try {

      // A null xmlStr throws here and is caught below, so the result is an empty packet. Passing a
      // null encoding to setInput lets the parser detect the encoding from the bytes.
      InputStream kInputStream = new ByteArrayInputStream(xmlStr.getBytes("UTF-8"));

      XmlPullParserFactory kParserFactory = XmlPullParserFactory.newInstance();

      XmlPullParser kParser = kParserFactory.newPullParser();

      kParser.setInput(kInputStream, null);

      int kParseId = kParser.getEventType();

      while (kParseId != XmlPullParser.END_DOCUMENT) {

        if (kParseId == XmlPullParser.START_TAG) {

          // Each top-level start tag replaces the result, so for a document with one root element
          // the root's subtree is returned.
          kNodePacket = parseNode(kParser);

        }

        kParseId = kParser.next();

      }

    } catch (Exception e) {
      Log.e("lg", "parse error " + e.toString());
    }

    return kNodePacket;
  }

  private LGNodePacket parseNode(XmlPullParser parser) {

    // The loop below stops only at an END_TAG reported at this same depth, so end tags of nested
    // elements do not end it.
    int kDepth = parser.getDepth();

    LGNodePacket kNodePacket = new LGNodePacket();

    try {

      String kName = parser.getName();
      kNodePacket.setName(kName);

      int kParseId = parser.next();

      // A text node directly after the start tag is the element's value; indentation before a
      // child is not
      if (kParseId == XmlPullParser.TEXT && !parser.isWhitespace()) {

        kNodePacket.setTextValue(parser.getText().trim());

        // Returning here leaves the parser on the text event, and the caller's next() then moves
        // on to this element's end tag.
        return kNodePacket;

      }

      while (!(kParseId == XmlPullParser.END_TAG && (parser.getDepth() == kDepth))) {

        if (kParseId == XmlPullParser.END_DOCUMENT) {

          Log.e("lg", "kParseId is END_DOCUMENT.  so break");
          // Handles input that ends before this element is closed; the children collected so far
          // are returned.
          break;

        }

        if (kParseId == XmlPullParser.START_TAG) {

          LGNodePacket kSubNodePacket = parseNode(parser);

          kNodePacket.putNodePacketToList(kSubNodePacket);

        }

        kParseId = parser.next();

      }

    } catch (Exception e) {
      Log.e("lg", "exception while parse " + e.toString());
    }

    return kNodePacket;
  }

  /**
   * &amp; is replaced last so that an escaped entity decodes only once. "&amp;lt;" becomes "&lt;",
   * not "<".
   */
  public static String convertSpecialKey(String src) {
    if (src == null) return null;
    src = src.replace("&quot;", "\"");
    src = src.replace("&lt;", "<");
    src = src.replace("&gt;", ">");
    // Only these named entities and the numeric newline reference are decoded; any other numeric
    // reference is left as written.
    src = src.replace("&#10;", "\n");
    src = src.replace("&apos;", "'");
    src = src.replace("&amp;", "&");
    return src;
  }

}
