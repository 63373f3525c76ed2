/*
 * Builds a JDBC struct from one fetched record. If the record's records field is itself an
 * ISObject, attributes are read from that nested object instead. Each non-system child field is
 * converted with makeJdbcValue and stored under its local name in document order. Type maps are
 * ignored.
 */
package com.renritor.jdbc.salesforce.meta;

import com.renritor.jdbc.salesforce.SalesForceUtils;
import com.sforce.soap.partner.sobject.ISObject;
import com.sforce.soap.partner.sobject.SObject;
import com.sforce.ws.bind.XmlObject;

import java.sql.SQLException;
import java.sql.Struct;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import static com.renritor.jdbc.salesforce.SalesForceConstants.OBJECT_ATTR_RECORDS;

public class SFStruct implements Struct {

    private ISObject owner;
    private ISObject object;
    private final Map<String, Object> attrValues = new LinkedHashMap<>();

    /**
     * The field this.object is assigned before the parameter is replaced below, so getSQLTypeName
     * reports the outer record's type even when attributes come from the nested records object.
     */
    public SFStruct(ISObject owner, ISObject object) {
        this.owner = owner;
        this.object = object;

        // Only the local parameter changes here; the owner and object fields keep the values
        // passed in.
        Object records = object.getSObjectField(OBJECT_ATTR_RECORDS);
        if (records instanceof ISObject) {
            object = (ISObject) records;
        }
        // Only SObject instances are walked; any other ISObject leaves the struct with no
        // attributes.
        if (object instanceof SObject) {
            for (Iterator<XmlObject> fi = ((SObject) object).getChildren(); fi.hasNext(); ) {
                XmlObject fieldXml = fi.next();
                String fieldName = fieldXml.getName().getLocalPart();
                if (SalesForceUtils.isSystemField(object, fieldName)) {
                    continue;
                }
                // The value is read back by name rather than taken from fieldXml, then converted
                // to a JDBC value in the context of the object being walked.
                Object value = SalesForceUtils.makeJdbcValue(object, object.getSObjectField(fieldName));
                attrValues.put(fieldName, value);
            }
        }
    }

    @Override
    public String getSQLTypeName() {
        // Taken from the object given to the constructor, not from a nested records object.
        return object.getType();
    }

    @Override
    public Object[] getAttributes() {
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
