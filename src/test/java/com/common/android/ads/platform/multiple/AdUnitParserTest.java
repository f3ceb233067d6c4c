/*
 * Checks how AdUnitParser splits a key of the form PREFIX-unit|subunit into a network id, a unit
 * id and an optional sub-unit, and that getNetworkPrefix maps the id back to its prefix.
 */
package com.common.android.ads.platform.multiple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdUnitParserTest {

    @Test
    public void readsNetworkUnitAndSubUnitOfAKey() {
        // The prefix includes its dash, the unit id runs up to the bar, and the text after the bar
        // is the sub-unit; without a bar getSubUnitId is null.
        AdUnitParser parser = new AdUnitParser("DFP_VIDEO_NATIVE-/1000/video|12345");
        assertEquals(11, parser.getNetworkId());
        assertEquals("/1000/video", parser.getAdUnitId());
        assertEquals("12345", parser.getSubUnitId());
        assertEquals("DFP_VIDEO_NATIVE-", AdUnitParser.getNetworkPrefix(parser.getNetworkId()));

        AdUnitParser banner = new AdUnitParser("DFP-/1000/banner");
        assertEquals(1, banner.getNetworkId());
        assertEquals("/1000/banner", banner.getAdUnitId());
        assertNull(banner.getSubUnitId());
    }

    @Test
    public void unknownKeyHasNoNetwork() {
        // An unrecognised prefix gives network -1, a null unit id and an empty prefix string.
        AdUnitParser parser = new AdUnitParser("UNKNOWN-123");
        assertEquals(-1, parser.getNetworkId());
        assertNull(parser.getAdUnitId());
        assertEquals("", AdUnitParser.getNetworkPrefix(parser.getNetworkId()));
    }
}
