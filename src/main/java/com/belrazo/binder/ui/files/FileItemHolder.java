package com.belrazo.binder.ui.files;

import com.belrazo.binder.model.entity.BinderFolder;

/**
 * 提供文件夹信息的接口。
 */
public interface FileItemHolder {

    /**
     * 获取文件夹信息
     */
    BinderFolder getFolder();

}
