/*
 * Feeds LGXmlParser.parse strings shaped like TV replies and checks the LGNodePacket tree it
 * returns. It checks the root's name, the status helpers driven by the ROAPError value (200
 * succeeds, 401 is unauthorized), child lookup by name and lists of children, as well as
 * truncated, null and indented input.
 */
package com.lge.tv.nfcapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lge.tv.nfcapps.Base.LGNodePacket;
import com.lge.tv.nfcapps.Utils.LGXmlParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TvXmlTest {
	@Test
	public void tvAnswersParseIntoNodePackets() {
		LGNodePacket ok = new LGXmlParser().parse("<?xml version=\"1.0\" encoding=\"utf-8\"?><envelope><ROAPError>200</ROAPError>"
				+ "<ROAPErrorDetail>OK</ROAPErrorDetail><session>42</session><list><item>a</item><item>b</item></list></envelope>");
		assertEquals("envelope", ok.getName());
		assertTrue(ok.isSucceed());
		assertEquals("OK", ok.getROAPErrorDetail());
		// Lookup by name ignores case here: SESSION finds the session element.
		assertEquals("42", ok.getLGNodePacketWithName("SESSION").getTextValue());
		assertEquals(2, ok.getLGNodePacketWithName("list").getLGNodePacketList("item").size());
		// An empty name lists every child, so index 1 is the second item, b.
		assertEquals("b", ok.getLGNodePacketWithName("list").getLGNodePacketList("").get(1).getTextValue());
		// A missing child still yields a packet, with null text, so chained lookups do not throw.
		assertNull(ok.getLGNodePacketWithName("missing").getTextValue());

		LGNodePacket refused = new LGXmlParser().parse("<envelope><ROAPError>401</ROAPError></envelope>");
		assertTrue(refused.isUnauthorized());
		assertFalse(refused.isSucceed());

		// Input cut off mid-element still keeps what was read before the break, including the
		// status.
		LGNodePacket broken = new LGXmlParser().parse("<envelope><ROAPError>200</ROAPError><list><item>a");
		assertTrue(broken.isSucceed());
		assertEquals("a", broken.getLGNodePacketWithName("list").getLGNodePacketWithName("item").getTextValue());
		assertFalse(new LGXmlParser().parse(null).isSucceed());

		LGNodePacket indented = new LGXmlParser().parse("<envelope>\n  <ROAPError>200</ROAPError>\n  <session>7</session>\n</envelope>\n");
		assertTrue(indented.isSucceed());
		assertEquals("7", indented.getLGNodePacketWithName("session").getTextValue());
	}
}
