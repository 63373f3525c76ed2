/*
 * Builds a JDBC array from an element's value in a fetched record. When that value is an SObject,
 * each child under the records name becomes one struct holding its non-system attributes in
 * document order, with raw values. The base type is always STRUCT, named after the described
 * table. Type maps are ignored, result-set access throws SQLFeatureNotSupportedException, and free
 * releases nothing.
 */
package com.renritor.jdbc.salesforce.meta;

import com.renritor.jdbc.salesforce.SalesForceUtils;
import com.sforce.soap.partner.IDescribeSObjectResult;
import com.sforce.soap.partner.sobject.ISObject;
import com.sforce.soap.partner.sobject.SObject;
import com.sforce.ws.bind.XmlObject;

import java.sql.Array;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Struct;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static com.renritor.jdbc.salesforce.SalesForceConstants.OBJECT_ATTR_RECORDS;

/**
 * JDBC array over the child records of a relationship field. Items are read once in the
 * constructor; each is a struct over a map of attribute name to raw value.
 */
public class SFArray implements Array {

    /**
     * Supplies both the array's base type name and each item's SQL type name.
     */
    private final IDescribeSObjectResult tableInfo;
    private final SObject object;
    private final Object[] arrayItems;

    public SFArray(IDescribeSObjectResult tableInfo, SObject object, ObjectElementInfo field) {
        this.tableInfo = tableInfo;
        this.object = object;

        List<Object> items = new ArrayList<>();

        // Looked up by the element's name; any value that is not an SObject, including null,
        // leaves the array empty.
        Object fieldValue = object.getSObjectField(field.getName());
        if (fieldValue instanceof SObject) {
            // Only children named by the records constant become items; other children of the
            // relationship value are not read.
            for (Iterator<XmlObject> iter = ((SObject) fieldValue).getChildren(OBJECT_ATTR_RECORDS); iter.hasNext(); ) {
                XmlObject nextItem = iter.next();

                Map<String, Object> itemAttributes = new LinkedHashMap<>();
                for (Iterator<XmlObject> attrIter = nextItem.getChildren(); attrIter.hasNext(); ) {
                    XmlObject nextAttr = attrIter.next();
                    // The namespace is dropped, so attributes are keyed by local name alone.
                    String attrName = nextAttr.getName().getLocalPart();
                    // Each record is cast to ISObject for the system-field check, so a record
                    // child of another XmlObject type throws ClassCastException here.
                    if (SalesForceUtils.isSystemField((ISObject) nextItem, attrName)) {
                        continue;
                    }
                    // The raw XML value is stored without conversion, unlike SFStruct, which
                    // passes values through makeJdbcValue. The LinkedHashMap keeps document order;
                    // a repeated name keeps its first position but takes the last value.
                    itemAttributes.put(attrName, nextAttr.getValue());
                }
                items.add(new ArrayItem(itemAttributes));
            }
        }

        // The item list is fixed here; later calls never re-read the record.
        arrayItems = items.toArray();
    }

    @Override
    public String getBaseTypeName() throws SQLException {
        return tableInfo.getName();
    }

    @Override
    public int getBaseType() throws SQLException {
        return Types.STRUCT;
    }

    @Override
    public Object getArray() throws SQLException {
        // The same backing array is returned on every call, so elements changed by a caller are
        // seen by later calls.
        return arrayItems;
    }

    @Override
    public Object getArray(Map<String, Class<?>> map) throws SQLException {
        // The type map is ignored; the result is identical to getArray().
        return arrayItems;
    }

    @Override
    public Object getArray(long index, int count) throws SQLException {
        // The 1-based index is truncated to int and used as the start position. With 3 items,
        // index 2 and count 5 the result has 5 slots: items 2 and 3, then three nulls. An index
        // below 1 or beyond the length plus one throws.
        return Arrays.copyOfRange(arrayItems, (int)index - 1, (int)index - 1 + count);
    }

    @Override
    public Object getArray(long index, int count, Map<String, Class<?>> map) throws SQLException {
        // Same slicing as the two-argument form above, with the type map ignored.
        return Arrays.copyOfRange(arrayItems, (int)index - 1, (int)index - 1 + count);
    }

    @Override
    public ResultSet getResultSet() throws SQLException {
        // Both no-range variants delegate to createResultSet, which always throws.
        return createResultSet();
    }

    @Override
    public ResultSet getResultSet(Map<String, Class<?>> map) throws SQLException {
        return createResultSet();
    }

    @Override
    public ResultSet getResultSet(long index, int count) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public ResultSet getResultSet(long index, int count, Map<String, Class<?>> map) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * Nothing to release; the items stay readable after this call.
     */
    @Override
    public void free() throws SQLException {

    }

    private ResultSet createResultSet() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * Inner, non-static class, so each item reads the enclosing array's tableInfo for its type
     * name.
     */
    public class ArrayItem implements Struct {

        private final Map<String, Object> attrValues;

        public ArrayItem(Map<String, Object> attrValues) {
            this.attrValues = attrValues;
        }

        @Override
        public String getSQLTypeName() {
            return tableInfo.getName();
        }

        @Override
        public Object[] getAttributes() {
            // Values in the map's insertion order; the attribute names are not exposed.
            return attrValues.values().toArray(new Object[0]);
        }

        @Override
        public Object[] getAttributes(Map<String, Class<?>> map) throws SQLException {
            return new Object[0];
        }

        @Override
        public String toString() {
            return getSQLTypeName() + "{ " + Arrays.toString(getAttributes()) + " }";
        }
    }
}
