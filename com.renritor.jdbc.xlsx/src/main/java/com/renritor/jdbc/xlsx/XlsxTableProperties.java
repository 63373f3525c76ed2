/*
 * Holds the sheet a table reads from, with a CRC32 checksum of the name's bytes and a remarks
 * string such as sheet=Orders; a null name gives checksum 0 and empty remarks.
 */
package com.renritor.jdbc.xlsx;

import com.renritor.jdbc.files.database.FFTableProperties;

import java.util.zip.CRC32;

import org.renranex.code.NotNull;
import org.renranex.code.Nullable;

public record XlsxTableProperties(@Nullable String sheetName) implements FFTableProperties {
    public long checksum() {
        if (sheetName == null) {
            return 0L;
        }
        CRC32 crc32 = new CRC32();
        crc32.update(sheetName.getBytes());
        return crc32.getValue();
    }

    @Override
    public @NotNull String remarks() {
        StringBuilder stringBuilder = new StringBuilder();
        if (sheetName != null) {
            stringBuilder.append("sheet=").append(sheetName);
        }
        return stringBuilder.toString();
    }
}
