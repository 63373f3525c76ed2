/*
 * Discovers the tables inside one xlsx file and infers their columns. readMetadata opens the file
 * once and walks every sheet in workbook order. For each sheet it points the XlsxReader at that
 * sheet before readMetadata0 reads at most six rows to derive column names and JDBC types. Each
 * resulting FFTable records the sheet name in XlsxTableProperties, the file path as its only
 * source, and the factory that later reopens the file to read rows.
 */
package com.renritor.jdbc.xlsx;

import com.renritor.jdbc.base.ColumnInfo;
import com.renritor.jdbc.files.FFDataFileMetadataReader;
import com.renritor.jdbc.files.database.FFSchemaName;
import com.renritor.jdbc.files.database.FFTable;
import com.renritor.jdbc.files.database.FFTableName;
import com.renritor.jdbc.files.database.FFTableSource;
import com.renritor.jdbc.files.database.FFTableStructure;
import com.renritor.jdbc.files.utils.FFDataTypeUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.JDBCType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.renranex.code.NotNull;

class XlsxMetadataReader extends FFDataFileMetadataReader<Object, XlsxTableProperties> {
    @NotNull
    private final XlsxDriverProperties properties;

    @NotNull
    private final XlsxTableReaderFactory tableReaderFactory;

    XlsxMetadataReader(
        @NotNull XlsxDriverProperties properties,
        @NotNull XlsxTableReaderFactory tableReaderFactory
    ) {
        this.properties = properties;
        this.tableReaderFactory = tableReaderFactory;
    }

    @Override
    public @NotNull List<FFTable<Object, XlsxTableProperties>> readMetadata(
        FFSchemaName schemaQualifier,
        Path xlsxPath
    )
        throws IOException {
        try (InputStream inputStream = Files.newInputStream(xlsxPath)) {
            // skipHeader is false here because readMetadata0 must see the first row itself to
            // decide whether it holds names or data.
            try (XlsxReader reader = new XlsxReader(inputStream, false)) {
                List<FFTable<Object, XlsxTableProperties>> tables = new ArrayList<>(reader.getSpreadsheets().size());
                for (String spreadsheet : reader.getSpreadsheets()) {
                    // Selecting a sheet replaces the row iterator, so this must come before
                    // readMetadata0, which reads rows and the sheet name from the current sheet.
                    reader.setSheet(spreadsheet);
                    FFTableName tableQualifier = new FFTableName(schemaQualifier, spreadsheet);
                    tables.add(new FFTable<>(
                        tableQualifier,
                        readMetadata0(tableQualifier, reader),
                        new FFTableSource(List.of(xlsxPath), null),
                        tableReaderFactory
                    ));
                }
                return tables;
            }
        }
    }

    private FFTableStructure<Object, XlsxTableProperties> readMetadata0(
        FFTableName tableQualifier,
        XlsxReader reader
    ) {
        Row firstRow = reader.readNextRow();
        if (firstRow == null) {
            return new FFTableStructure<>(List.of(), new XlsxTableProperties(reader.getSheetName()));
        }
        List<Row> sampleRows = new ArrayList<>();
        String[] header;
        if (properties.header()) {
            // A missing cell inside the header converts to null, which String.valueOf turns into
            // the text null before the names are made unique.
            String[] headerRow = Arrays.stream(XlsxConverter.convert(firstRow)).map(String::valueOf).toArray(String[]::new);
            header = makeNamesUnique(headerRow);
        } else {
            // Without a header the first row is data, so it joins the samples and also sets the
            // column count.
            header = generateColumnNames(firstRow.getLastCellNum());
            sampleRows.add(firstRow);
        }
        // Stops once five sample rows are held, however the first row was used: with a header,
        // rows 2 to 6 are sampled; without one, rows 1 to 5. A shorter sheet gives fewer samples.
        for (int i = sampleRows.size(); i < 5; i++) {
            Row row = reader.readNextRow();
            if (row == null) {
                break;
            }
            sampleRows.add(row);
        }
        JDBCType[] dataTypes = inferDataTypes(sampleRows, header.length);
        List<ColumnInfo<Object>> columns = new ArrayList<>(header.length);
        // A column that no sample typed, because its sampled cells were all missing or there were
        // no sample rows, defaults to VARCHAR; the converter passes cell values through unchanged.
        for (int i = 0; i < header.length; i++) {
            columns.add(
                i,
                new ColumnInfo<>(
                    tableQualifier.schema().name(),
                    tableQualifier.name(),
                    header[i],
                    header[i],
                    dataTypes[i] == null ? JDBCType.VARCHAR : dataTypes[i],
                    value -> value
                )
            );
        }
        return new FFTableStructure<>(columns, new XlsxTableProperties(reader.getSheetName()));
    }

    private JDBCType[] inferDataTypes(List<Row> sampleRows, int columnCount) {
        JDBCType[] dataTypes = new JDBCType[columnCount];
        for (Row row : sampleRows) {
            JDBCType[] defineDataTypes = defineDataTypes(row);
            // Rows may contain more cells than there are columns
            int length = Math.min(defineDataTypes.length, dataTypes.length);
            for (int j = 0; j < length; j++) {
                if (defineDataTypes[j] == null) {
                    continue;
                }
                // The first typed cell sets the column type; later cells are merged with it by
                // FFDataTypeUtils.determineCommonDataType, so a column seen as NUMERIC and then
                // VARCHAR gets the type that method returns.
                dataTypes[j] = dataTypes[j] == null
                    ? defineDataTypes[j]
                    : FFDataTypeUtils.determineCommonDataType(dataTypes[j], defineDataTypes[j]);
            }
        }
        return dataTypes;
    }

    @NotNull
    private JDBCType[] defineDataTypes(@NotNull Row row) {
        // A row without cells reports -1 and gives no types.
        int length = Math.max(row.getLastCellNum(), 0);
        JDBCType[] dataTypes = new JDBCType[length];
        for (int i = 0; i < length; i++) {
            Cell cell = row.getCell(i);
            // Missing cells give no type information
            if (cell == null) {
                continue;
            }
            // Every cell kind other than numeric and boolean, including blank, formula and error
            // cells, is typed VARCHAR; only an absent cell leaves its slot null.
            switch (cell.getCellType()) {
                case NUMERIC -> dataTypes[i] = JDBCType.NUMERIC;
                case BOOLEAN -> dataTypes[i] = JDBCType.BOOLEAN;
                default -> dataTypes[i] = JDBCType.VARCHAR;
            }
        }
        return dataTypes;
    }
}
