package android.support.text.emoji;

import android.content.Context;
import android.support.v4.provider.FontRequest;
import android.support.v4.provider.FontsContractCompat;

/**
 * Stand-in for the support library's FontRequestEmojiCompatConfig (support-emoji 28 is not served
 * by the registry): fetches the emoji font from the font provider named in the request.
 */
public class FontRequestEmojiCompatConfig extends EmojiCompat.Config {
    private final Context context;
    private final FontRequest request;

    public FontRequestEmojiCompatConfig(Context context, FontRequest request) {
        this.context = context.getApplicationContext();
        this.request = request;
    }

    @Override
    boolean loadFont() {
        try {
            FontsContractCompat.FontFamilyResult result = FontsContractCompat.fetchFonts(context, null, request);
            if (result.getStatusCode() != FontsContractCompat.FontFamilyResult.STATUS_OK) {
                return false;
            }
            FontsContractCompat.FontInfo[] fonts = result.getFonts();
            return fonts != null && fonts.length > 0
                    && fonts[0].getResultCode() == FontsContractCompat.Columns.RESULT_CODE_OK;
        } catch (Exception e) {
            // No such font provider on this device.
            return false;
        }
    }
}
