/*
 * Wraps a streaming POI workbook so callers can choose a sheet and pull its rows one at a time,
 * either as POI Row objects or as value arrays from XlsxConverter. The constructor opens the
 * workbook and selects a sheet. Each setSheet call swaps in a row iterator from the newly chosen
 * sheet. With skipHeader set, each sheet's first row is dropped when the sheet is selected;
 * XlsxTableReaderFactory sets this flag from the header property, while XlsxMetadataReader leaves
 * it off.
 */
package com.renritor.jdbc.xlsx;

import com.github.pjfanning.xlsx.StreamingReader;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.util.IOUtils;
import org.renranex.code.NotNull;
import org.renranex.code.Nullable;

class XlsxReader implements Closeable {
    private final Workbook workbook;
    private final boolean skipHeader;
    private Sheet sheet;
    private Iterator<Row> rowIterator;

    XlsxReader(InputStream inputStream, boolean skipHeader) {
        this(inputStream, null, skipHeader);
    }

    XlsxReader(InputStream inputStream, @Nullable String spreadSheetName, boolean skipHeader) {
        this.workbook = openWorkbook(inputStream);
        this.skipHeader = skipHeader;
        // A null name selects the first sheet; an unknown name closes the workbook and throws
        // IllegalArgumentException.
        int sheetIndex;
        try {
            sheetIndex = spreadSheetName == null ? 0 : sheetIndex(spreadSheetName);
        } catch (IllegalArgumentException e) {
            // Closes the workbook that is already open, since the caller never receives an object
            // to close when the constructor throws.
            IOUtils.closeQuietly(workbook);
            throw e;
        }
        setSheet(sheetIndex);
    }

    private int sheetIndex(String spreadSheetName) {
        int sheetIndex = workbook.getSheetIndex(spreadSheetName);
        // getSheetIndex reports -1 for a name it does not know.
        if (sheetIndex == -1) {
            throw new IllegalArgumentException("Spreadsheet " + spreadSheetName + " not found");
        }
        return sheetIndex;
    }

    public void setSheet(String sheetName) {
        setSheet(sheetIndex(sheetName));
    }

    public void setSheet(int index) {
        sheet = workbook.getSheetAt(index);
        rowIterator = sheet.rowIterator();
        // The hasNext check keeps an empty sheet from failing when the header row is skipped.
        if (skipHeader && rowIterator.hasNext()) {
            rowIterator.next();
        }
    }

    @NotNull
    public String getSheetName() {
        return sheet.getSheetName();
    }

    @Nullable
    public Object[] readNext() {
        // At the end of the sheet readNextRow gives null and XlsxConverter passes it through,
        // which is how table readers detect the end of the data.
        return XlsxConverter.convert(readNextRow());
    }

    @Nullable
    public Row readNextRow() {
        if (rowIterator.hasNext()) {
            return rowIterator.next();
        }
        return null;
    }

    public List<String> getSpreadsheets() {
        int numberOfSheets = workbook.getNumberOfSheets();
        List<String> result = new ArrayList<>();
        for (int i = 0; i < numberOfSheets; i++) {
            result.add(workbook.getSheetAt(i).getSheetName());
        }
        return result;
    }

    @Override
    public void close() throws IOException {
        workbook.close();
    }

    @NotNull
    private static Workbook openWorkbook(@NotNull InputStream inputStream) {
        return StreamingReader.builder()
            .rowCacheSize(200)
            .bufferSize(10_000)
            .open(inputStream);
    }
}
