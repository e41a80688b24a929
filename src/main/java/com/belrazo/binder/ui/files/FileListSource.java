/*
 * Supplies the SVG tags that belong to a given page.
 */
package com.belrazo.binder.ui.files;

import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.SvgTag;

import java.util.List;

public interface FileListSource {

    List<SvgTag> getElements(Page page);

}
