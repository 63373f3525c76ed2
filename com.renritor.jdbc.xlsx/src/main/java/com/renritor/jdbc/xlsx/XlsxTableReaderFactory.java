/*
 * Opens a fresh reader over a table's sheet each time rows are requested, using the driver's
 * header setting to skip the header row.
 */
package com.renritor.jdbc.xlsx;

import com.renritor.jdbc.files.FFTableReader;
import com.renritor.jdbc.files.FFTableReaderFactory;
import com.renritor.jdbc.files.database.FFTable;
import com.renritor.jdbc.files.database.FFTableSource;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.renranex.code.NotNull;

class XlsxTableReaderFactory implements FFTableReaderFactory<Object, XlsxTableProperties> {

    private final XlsxDriverProperties driverProperties;

    XlsxTableReaderFactory(XlsxDriverProperties driverProperties) {
        this.driverProperties = driverProperties;
    }

    @Override
    public @NotNull FFTableReader<Object> createReader(@NotNull FFTable<Object,
        XlsxTableProperties> table)
        throws IOException {
        FFTableSource tableSource = table.tableSource();
        XlsxTableProperties properties = table.structure().properties();
        // Only the first data file is read; the tables XlsxMetadataReader builds each record
        // exactly one.
        Path xlsxPath = tableSource.dataFiles().get(0);
        InputStream inputStream = Files.newInputStream(xlsxPath);
        // A null sheet name selects the first sheet, and a name not found in the workbook makes
        // XlsxReader throw IllegalArgumentException.
        return new XlsxTableReader(new XlsxReader(inputStream, properties.sheetName(), driverProperties.header()));
    }
}
