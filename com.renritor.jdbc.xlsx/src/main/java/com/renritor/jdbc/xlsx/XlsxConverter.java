package com.renritor.jdbc.xlsx;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;

final class XlsxConverter {
    private XlsxConverter() {
    }

    /**
     * Returns null for a null row, so readers see the end of a sheet as a null array.
     */
    static Object[] convert(Row row) {
        if (row == null) {
            return null;
        }
        // getLastCellNum is one past the last cell index, so cells in A and C give three values
        // with null in the middle. A row without cells reports -1 and gives no values.
        Object[] values = new Object[Math.max(row.getLastCellNum(), 0)];
        for (int i = 0; i < row.getLastCellNum(); i++) {
            values[i] = getCellValue(row.getCell(i));
        }
        return values;
    }

    private static Object getCellValue(Cell cell) {
        // Missing cells inside a row are returned as null
        if (cell == null) {
            return null;
        }
        Object value;
        switch (cell.getCellType()) {
            case NUMERIC -> value = cell.getNumericCellValue();
            case BOOLEAN -> value = cell.getBooleanCellValue();
            default -> value = cell.getStringCellValue();
        }
        return value;
    }
}
