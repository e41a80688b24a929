/*
 * Declares access to an organization's branding. It offers readers for named string and integer
 * settings with fallback defaults, and local paths for the watermark, binder cover and several
 * logo variants. It also has matching download calls that report through an
 * EntityBase.EntityListener, a flag for hiding the vendor logo, and cleanup to drop held state.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.EntityBase;

/**
 * <p>
 * Brand Interactor.
 * <p>
 */
public interface BrandingInteractor {

    public String getWatermarkPath();

    public String getString(String name, String defaultValue);

    public int getInt(String name, int defaultValue);

    public void cleanup();

    public void downloadMainColorRectangleLogo(EntityBase.EntityListener listener);

    public String getMainColorRectangleLogoPath();

    public String getWhitePoweredByLogoPath();

    public String getBinderCoverPath();

    public String getMainWhiteSquareLogoPath();

    public void downloadBinderCover(EntityBase.EntityListener listener);

    public void downloadMainWhiteSquareLogo(EntityBase.EntityListener listener);

    public void downloadMainWhiteRectangleLogo(EntityBase.EntityListener listener);

    public String getMainWhiteRectangleLogoPath();

    public void downloadWhitePoweredByLogo(EntityBase.EntityListener listener);

    public boolean isVendorLogoHidden();
}
