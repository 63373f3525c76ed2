/*
 * Adapts XlsxReader to FFTableReader: each readRow returns the next row's values, or null after
 * the last row, and close closes the underlying workbook.
 */
package com.renritor.jdbc.xlsx;

import com.renritor.jdbc.files.FFTableReader;

import java.io.IOException;

import org.renranex.code.NotNull;

class XlsxTableReader implements FFTableReader<Object> {
    @NotNull
    private final XlsxReader xlsxReader;

    XlsxTableReader(@NotNull XlsxReader xlsxReader) {
        this.xlsxReader = xlsxReader;
    }

    @Override
    public Object[] readRow() throws IOException {
        return xlsxReader.readNext();
    }

    @Override
    public void close() throws IOException {
        xlsxReader.close();
    }

    @Override
    public boolean isClosed() {
        return false;
    }
}
