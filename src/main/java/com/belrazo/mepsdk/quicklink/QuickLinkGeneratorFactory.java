/*
 * Picks the link generator from the quick link's identity string. A null or unknown identity falls
 * back to returning the URL unchanged, so forType never returns null, but data itself must be
 * non-null.
 */
package com.belrazo.mepsdk.quicklink;

import com.belrazo.mepsdk.dashboard.QuickLinkData;

public class QuickLinkGeneratorFactory {

    public static QuickLinkGenerator forType(QuickLinkData data) {
        if (data.getIdentity() == null) {
            return new PlainUrlLinkGenerator();
        }
        switch (data.getIdentity()) {
            case "stonehage":
                return new SrlTokenLinkGenerator();
            case "app":
                return new AppSchemeLinkGenerator();
            case "JWT":
                return new JwtLinkGenerator();
            default:
                return new PlainUrlLinkGenerator();
        }
    }
}
