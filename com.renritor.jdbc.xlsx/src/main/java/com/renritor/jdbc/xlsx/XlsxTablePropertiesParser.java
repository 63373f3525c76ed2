/*
 * Maps the "sheet" entry of a table's property map to XlsxTableProperties; without that entry the
 * name is null, and XlsxReader then opens the first sheet.
 */
package com.renritor.jdbc.xlsx;

import com.renritor.jdbc.files.FFTablePropertiesParser;

import java.util.Map;

public class XlsxTablePropertiesParser implements FFTablePropertiesParser<XlsxTableProperties> {
    private static final String SHEET_NAME_TBL_PROPERTY = "sheet";

    @Override
    public XlsxTableProperties parseTableProperties(Map<String, String> properties) {
        return new XlsxTableProperties(
            properties.get(SHEET_NAME_TBL_PROPERTY)
        );
    }
}
