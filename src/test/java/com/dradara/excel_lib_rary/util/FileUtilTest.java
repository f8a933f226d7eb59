package com.dradara.excel_lib_rary.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FileUtilTest {

    @Test
    public void extensions() {
        assertEquals(".xlsx", FileUtil.getFileExtName("s"));
        assertEquals(".docx", FileUtil.getFileExtName("w"));
        assertEquals(".pptx", FileUtil.getFileExtName("p"));
        assertEquals(".xlsx", FileUtil.getExtName("账单.2024.xlsx"));
        assertEquals("", FileUtil.getExtName("readme"));
    }
}
