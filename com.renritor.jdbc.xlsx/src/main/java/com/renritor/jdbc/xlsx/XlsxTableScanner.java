/*
 * Matches the tables found in an xlsx source with the structures read from an external metadata
 * file, then merges each matched pair through the inherited mergeTable. mergeTables first inspects
 * the structures to pick a strategy. If every structure names a sheet, tables are matched by table
 * name against sheet name. If none names a sheet, tables are matched by position. A mix of named
 * and unnamed structures, or repeated sheet names, raises IllegalArgumentException before any
 * table is merged.
 */
package com.renritor.jdbc.xlsx;

import com.renritor.jdbc.files.FFExternalMetadataReader;
import com.renritor.jdbc.files.FFTableScanner;
import com.renritor.jdbc.files.database.FFTable;
import com.renritor.jdbc.files.database.FFTableStructure;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.renranex.code.NotNull;
import org.renranex.utils.Pair;

class XlsxTableScanner extends FFTableScanner<Object, XlsxTableProperties> {
    private static final Logger log = Logger.getLogger(XlsxTableScanner.class.getName());

    public XlsxTableScanner(
        @NotNull FFExternalMetadataReader<XlsxTableProperties> metadataReader,
        @NotNull XlsxMetadataReader xlsxMetadataReader,
        @NotNull XlsxTableReaderFactory tableReaderFactory
    ) {
        super(tableReaderFactory, metadataReader, xlsxMetadataReader);
    }

    protected List<FFTable<Object, XlsxTableProperties>> mergeTables(
        @NotNull List<FFTable<Object, XlsxTableProperties>> tables,
        @NotNull List<Pair<String, FFTableStructure<Object, XlsxTableProperties>>> tableAndStructure,
        @NotNull Path metadataFile
    ) {
        // The switch covers both enum constants, so it needs no default branch.
        return switch (chooseMergeStrategy(tableAndStructure)) {
            case BY_NAME -> mergeTablesByName(tables, tableAndStructure, metadataFile);
            case BY_ORDER -> mergeTablesByOrder(tables, tableAndStructure, metadataFile);
        };
    }

    @Override
    protected XlsxTableProperties mergeTableProperties(
        @NotNull XlsxTableProperties dataProperties,
        @NotNull XlsxTableProperties externalProperties
    ) {
        // External properties are discarded, and each merged table keeps the properties read from
        // the workbook itself.
        return dataProperties;
    }

    /**
     * Validates the structures and decides the matching rule; every structure must have a sheet
     * name, or none may.
     */
    private MergeStrategy chooseMergeStrategy(
        @NotNull List<Pair<String, FFTableStructure<Object, XlsxTableProperties>>> nameAndStructure
    ) {
        final List<String> tablesWithSheetMapping = nameAndStructure.stream()
            .map(Pair::getSecond)
            .map(FFTableStructure::properties)
            .map(XlsxTableProperties::sheetName)
            .filter(Objects::nonNull)
            .toList();

        // For example, three structures of which two carry sheet names fail here.
        if (!tablesWithSheetMapping.isEmpty() && tablesWithSheetMapping.size() != nameAndStructure.size()) {
            throw new IllegalArgumentException("All tables should have sheet names or none of them");
        }
        // An empty structure list also lands here and yields BY_ORDER.
        if (tablesWithSheetMapping.isEmpty()) {
            return MergeStrategy.BY_ORDER;
        }

        // For example, sheet names A, B, A give 2 distinct names against 3 entries and are
        // rejected.
        final long distinctNames = tablesWithSheetMapping.stream().distinct().count();
        if (distinctNames != tablesWithSheetMapping.size()) {
            throw new IllegalArgumentException("Found tables with duplicate sheet names");
        }
        return MergeStrategy.BY_NAME;
    }

    @NotNull
    private List<FFTable<Object, XlsxTableProperties>> mergeTablesByName(
        @NotNull List<FFTable<Object, XlsxTableProperties>> tables,
        @NotNull List<Pair<String, FFTableStructure<Object, XlsxTableProperties>>> nameAndStructure,
        @NotNull Path metadataFile
    ) {
        // Keys are never null or repeated here, because chooseMergeStrategy returns BY_NAME only
        // after ruling both out, so toMap cannot hit a duplicate key.
        final Map<String, Pair<String, FFTableStructure<Object, XlsxTableProperties>>> sheetToPair = nameAndStructure.stream().collect(Collectors.toMap(
            it -> it.getSecond().properties().sheetName(),
            it -> it
        ));

        final List<FFTable<Object, XlsxTableProperties>> mergedTables = new ArrayList<>();
        for (FFTable<Object, XlsxTableProperties> table : tables) {
            // The table's plain name is looked up as a sheet name; structures whose sheet matches
            // no table are left unused.
            final var pair = sheetToPair.get(table.tableName().name());
            if (pair == null) {
                log.warning("No metadata found for table [" + table.tableName().asString() +
                    ", metadataFile=" + metadataFile + "]");
                // skip the table from the result
                continue;
            }
            mergedTables.add(mergeTable(table, pair, metadataFile));
        }
        return mergedTables;
    }

    @NotNull
    private List<FFTable<Object, XlsxTableProperties>> mergeTablesByOrder(
        @NotNull List<FFTable<Object, XlsxTableProperties>> tables,
        @NotNull List<Pair<String, FFTableStructure<Object, XlsxTableProperties>>> nameAndStructure,
        @NotNull Path metadataFile
    ) {
        // The queue hands out structures in list order, one per table; structures left after the
        // last table are ignored.
        final Queue<Pair<String, FFTableStructure<Object, XlsxTableProperties>>> pairs = new ArrayDeque<>(
            nameAndStructure);

        final List<FFTable<Object, XlsxTableProperties>> mergedTables = new ArrayList<>();
        for (FFTable<Object, XlsxTableProperties> table : tables) {
            // poll yields null once tables outnumber structures: with 3 tables and 2 structures,
            // the third table is kept as it is.
            final var nameAndStructurePair = pairs.poll();
            if (nameAndStructurePair == null) {
                // do not break execution, keep the table without metadata
                log.warning("No metadata found for table [" + table.tableName().asString() +
                    ", metadataFile=" + metadataFile + "]");
                mergedTables.add(table);
                continue;
            }

            mergedTables.add(mergeTable(table, nameAndStructurePair, metadataFile));
        }
        return mergedTables;
    }

    /**
     * BY_NAME is chosen when all structures name a sheet, and BY_ORDER when none does.
     */
    private enum MergeStrategy {
        BY_NAME,
        BY_ORDER
    }
}
