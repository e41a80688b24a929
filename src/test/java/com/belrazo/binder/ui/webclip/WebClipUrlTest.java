package com.belrazo.binder.ui.webclip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The web clip screen takes what the user typed as a web address: a bare host gets http://, text
 * that is no address is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class WebClipUrlTest {
    @Test
    public void addressesAreNormalized() {
        assertEquals("http://example.com/path", WebClipActivity.normalizeUrl("  example.com/path "));
        assertEquals("https://example.com", WebClipActivity.normalizeUrl("https://example.com"));
    }

    @Test
    public void nonAddressesAreRefused() {
        assertNull(WebClipActivity.normalizeUrl(""));
        assertNull(WebClipActivity.normalizeUrl("not an address"));
        assertNull(WebClipActivity.normalizeUrl(null));
    }
}
