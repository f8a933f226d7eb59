/*
 * Serializable so it travels as the wpsFileModel Intent extra.
 */
package com.dradara.excel_lib_rary.data.entity;

import java.io.Serializable;

/**
 * 本次新建或上传的文件，退出编辑时交还给宿主
 */
public class WpsFileModel implements Serializable {
    public String id;
    public String preview_url;
}
