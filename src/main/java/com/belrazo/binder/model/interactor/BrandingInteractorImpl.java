/*
 * Reads branding settings and image paths for the organization of the current session, and asks
 * the server to fetch branding images. Paths and the vendor-logo flag are read from the ApiClient
 * as properties keyed by the current org id. Named settings come from a JSON snapshot of the
 * session that is built on first use and kept until cleanup. Each download method funnels into
 * downloadBrandingFile, which sends a one-property RETRIEVE_PROPERTY request with a fresh random
 * request id. When no org id is known, the listener is answered at once instead.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.common.UploadCallback;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.isdk.ApiClient;
import com.belrazo.isdk.protocol.Request;
import com.belrazo.isdk.protocol.Response;
import org.apache.commons.lang3.StringUtils;
import com.belrazo.util.Log;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

import org.json.JSONObject;

/**
 * <p>
 * Brand Interactor implementation class.
 * <p>
 */
public class BrandingInteractorImpl implements BrandingInteractor {
    private final static String logTag = "BrandingInteractorImpl";
    private final ApiClient sdk;
    /**
     * Filled lazily from the session's toJson and reused by getString and getInt; it stays null
     * while there is no session, and cleanup resets it so the next read takes a new snapshot.
     */
    private JSONObject brandingSettings = null;

    public BrandingInteractorImpl() {
        sdk = SessionManager.getApiClient();
    }

    /**
     * Returns null when there is no current session, so callers must handle a null or empty org
     * id.
     */
    private String getCurrentOrgId() {
        String orgId = null;
        BinderSessionInteractor interactor = SessionManager.getCurrentSession();
        if (interactor != null) {
            orgId = interactor.getOrgId();
        }
        return orgId;
    }

    private JSONObject getBrandingSettings() {
        // Without an ApiClient, an empty object is returned each time and nothing is cached, so
        // every lookup falls back to its default.
        if (sdk == null) {
            return new JSONObject();
        }
        if (brandingSettings == null) {
            BinderSessionInteractor interactor = SessionManager.getCurrentSession();
            if (interactor != null) {
                brandingSettings = interactor.toJson();
            }
        }
        return brandingSettings;
    }

    @Override
    public String getWatermarkPath() {
        return sdk.getStringProperty(getCurrentOrgId(), "", "branding_record_water_mark_path");
    }

    @Override
    public String getString(String name, String defaultValue) {
        JSONObject json = getBrandingSettings();
        // The settings are null when no session existed on first use; the default is then
        // returned, and a later call tries the session again.
        if (json != null) {
            return json.optString(name, defaultValue);
        }
        return defaultValue;
    }

    @Override
    public int getInt(String name, int defaultValue) {
        JSONObject json = getBrandingSettings();
        if (json != null) {
            return json.optInt(name, defaultValue);
        }
        return defaultValue;
    }

    @Override
    public boolean isVendorLogoHidden() {
        boolean ret = false;
        String orgId = getCurrentOrgId();
        // With no org id the property is not queried and the logo counts as shown.
        if (!StringUtils.isEmpty(orgId)) {
            ret = sdk.getBooleanValue(orgId, "", "org_is_hide_belrazo_logo");
        }
        return ret;
    }

    @Override
    public void cleanup() {
        brandingSettings = null;
    }

    @Override
    public void downloadMainColorRectangleLogo(EntityBase.EntityListener listener) {
        downloadLogo("branding_main_color_rectangle_logo_path", listener);
    }

    @Override
    public String getMainColorRectangleLogoPath() {
        return getLogoPath("branding_main_color_rectangle_logo_path");
    }

    @Override
    public String getWhitePoweredByLogoPath() {
        return getLogoPath("branding_white_powerby_logo_path");
    }

    @Override
    public String getBinderCoverPath() {
        return sdk.getStringProperty(getCurrentOrgId(), "", "branding_binder_cover_path");
    }

    @Override
    public String getMainWhiteSquareLogoPath() {
        return getLogoPath("branding_main_white_square_logo_path");
    }

    /**
     * download Binder Cover
     *
     * @param listener optional callback interface
     */
    public void downloadBinderCover(final EntityBase.EntityListener listener) {
        final String name = "branding_binder_cover_path";
        String reqId = UUID.randomUUID().toString();
        String orgId = getCurrentOrgId();
        if (!StringUtils.isEmpty(orgId)) {
            // Unlike downloadLogo, this wraps UploadCallback so the response is closed once the
            // base handling has run.
            downloadBrandingFile(name, reqId, orgId, new UploadCallback(name, listener) {
                @Override
                public void onResponse(Response response, String reqId) {
                    super.onResponse(response, reqId);
                    response.close();
                }
            });
        } else {
            // With no org id, the listener gets a string-change callback with the generated
            // request id and an empty value, rather than the integer callback that downloadLogo
            // uses.
            if (listener != null) {
                listener.onStringChanged(reqId, "");
            }
        }
    }

    /**
     * download Main white square Logo
     *
     * @param listener optional callback interface
     */
    public void downloadMainWhiteSquareLogo(final EntityBase.EntityListener listener) {
        downloadLogo("branding_main_white_square_logo_path", listener);
    }

    @Override
    public void downloadMainWhiteRectangleLogo(EntityBase.EntityListener listener) {
        downloadLogo("branding_main_white_rectangle_logo_path", listener);
    }

    public String getMainWhiteRectangleLogoPath() {
        return getLogoPath("branding_main_white_rectangle_logo_path");
    }

    @Override
    public void downloadWhitePoweredByLogo(EntityBase.EntityListener listener) {
        downloadLogo("branding_white_powerby_logo_path", listener);
    }

    public void downloadLogo(String name, EntityBase.EntityListener listener) {
        String orgId = getCurrentOrgId();
        String reqId = UUID.randomUUID().toString();
        if (!StringUtils.isEmpty(orgId)) {
            downloadBrandingFile(name, reqId, orgId, new UploadCallback(name, listener));
        } else if (listener != null) {
            Log.w(logTag, "downloadMainLogo: org id is empty!!");
            listener.onIntChanged("", -1, "");
        }
    }

    public String getLogoPath(String name) {
        String orgId = getCurrentOrgId();
        // Returns null without querying when there is no org id, whereas getBinderCoverPath passes
        // the org id through as it is.
        if (StringUtils.isEmpty(orgId)) return null;

        return sdk.getStringProperty(orgId, "", name);
    }

    /**
     * download branding file from server
     *
     * @param name     branding Image name
     * @param reqId    request id
     * @param orgId    organization id
     * @param listener interface to get the updated value
     */
    protected void downloadBrandingFile(String name, String reqId, String orgId,
                                        final ApiClient.ResponseCallback listener) {
        // Does nothing without an ApiClient, so no callback fires in that case.
        if (null == sdk) return;

        Request request = new Request("RETRIEVE_PROPERTY");
        request.setRequestId(reqId);
        request.setObjectId(orgId);
        // The properties argument is a list; here it always holds just the one requested name.
        List<String> property = Arrays.asList(name);
        request.addArg("properties", property);

        // Response waiting is requested only when there is a callback to receive the result; with
        // a null callback the request is sent without it.
        if (listener != null) {
            request.setWaitResponse(true);
        }
        sdk.sendRequest(request, listener);
    }

}
