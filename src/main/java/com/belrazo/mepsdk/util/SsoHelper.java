/*
 * Converts SSO identity-provider options between SsoOption objects and a JSON array of {title,
 * url, type} entries. toJson writes type 1 for the client provider, type 2 for the internal one,
 * and type 3 when both share a name; parseSsoOptions reads that format back. hasLocalSsoConfig
 * applies the parser to a copy stored in shared preferences, and isSsoEnabled reads a feature
 * flag.
 */
package com.belrazo.mepsdk.util;

import android.text.TextUtils;

import com.belrazo.binder.flags.FeatureFlags;
import com.belrazo.binder.model.entity.SsoOption;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.util.SharedPrefsUtils;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SsoHelper {
    /**
     * The app signs users in through SSO (R.bool.enable_sso).
     */
    public static boolean isSsoEnabled() {
        return FeatureFlags.getInstance().isEnabled(R.bool.enable_sso);
    }

    /**
     * When the internal name is non-empty and equals the client name, one type 3 entry is written
     * with the internal name and internal id, and the client id is not written. Otherwise an
     * internal entry appears only with a non-empty internal id, and a client entry only with a
     * non-empty client id, so both empty gives "[]". Any exception, including one from a null
     * argument, is printed, and whatever was built so far is returned.
     */
    public static String toJson(SsoOption ssoOption) {
        // Construct JSON data
        JSONArray jsonArray = new JSONArray();
        try {
            if (!TextUtils.isEmpty(ssoOption.internalIdpName)
                    && ssoOption.internalIdpName.equals(ssoOption.clientIdpName)) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("title", ssoOption.internalIdpName);
                jsonObject.put("url", ssoOption.internalIdpId);
                jsonObject.put("type", 3);
                jsonArray.put(jsonObject);
            } else {
                if (!TextUtils.isEmpty(ssoOption.internalIdpId)) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("title", ssoOption.internalIdpName);  //设置键值对
                    jsonObject.put("url", ssoOption.internalIdpId);
                    jsonObject.put("type", 2);
                    jsonArray.put(jsonObject);
                }

                if (!TextUtils.isEmpty(ssoOption.clientIdpId)) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("title", ssoOption.clientIdpName);  //设置键值对
                    jsonObject.put("url", ssoOption.clientIdpId);
                    jsonObject.put("type", 1);
                    jsonArray.put(jsonObject);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jsonArray.toString();
    }

    /**
     * True only when the stored preference parses to an option with a non-empty client id.
     * parseSsoOptions never returns null, so localIdps is non-null at the check.
     */
    public static boolean hasLocalSsoConfig() {
        SsoOption localIdps = new SsoOption();
        String idpString = (String) SharedPrefsUtils.getPreference(BinderAppManager.getAppContext(), "moxo_idps", "");
        if (!TextUtils.isEmpty(idpString)) {
            localIdps = parseSsoOptions(idpString);

        }

        Log.i("SSOHelper", "readLocalSsoOptions(), {}", localIdps);
        if (!TextUtils.isEmpty(localIdps.clientIdpId)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Type 2 fills the first label/url pair, type 1 the second, and type 3 both. Other types are
     * skipped, and a later entry of the same type overwrites an earlier one. Example:
     * [{"title":"A","url":"u","type":3}] sets both pairs to A and u. Empty input or malformed JSON
     * returns a default SsoOption, never null, and nothing from a partly read array is kept.
     */
    public static SsoOption parseSsoOptions(String jsonStr) {
        SsoOption ssoOption = null;
        if (!TextUtils.isEmpty(jsonStr)) {
            try {
                JSONArray jsonArray = new JSONArray(jsonStr);
                String label1 = null;
                String url1 = null;
                String label2 = null;
                String url2 = null;
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    String label = jsonObject.optString("title", null);
                    String url = jsonObject.optString("url", null);
                    int type = jsonObject.optInt("type", 0);
                    switch (type) {
                        case 1:
                            label2 = label;
                            url2 = url;
                            break;
                        case 2:
                            label1 = label;
                            url1 = url;
                            break;
                        case 3:
                            label1 = label;
                            label2 = label;
                            url1 = url;
                            url2 = url;
                            break;
                    }
                }

                ssoOption = new SsoOption(label1, url1, label2, url2);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (ssoOption == null) {
            ssoOption = new SsoOption();
        }

        return ssoOption;
    }
}
