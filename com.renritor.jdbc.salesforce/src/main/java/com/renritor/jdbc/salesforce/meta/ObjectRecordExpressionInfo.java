/*
 * Describes a named attribute that has no described object behind it. Its type is inferred from a
 * sample value given at construction, and every size and flag is zero or false. Its label and
 * reference name are null, and its reference target list is empty.
 */
package com.renritor.jdbc.salesforce.meta;

import com.sforce.soap.partner.FieldType;

public class ObjectRecordExpressionInfo extends ObjectElementInfo {

    private final String attrName;
    private final Object sampleValue;

    public ObjectRecordExpressionInfo(String attrName, Object fieldValue) {
        // With no described object, getObjectName must be overridden below; the inherited version
        // would call getName on null and throw.
        super(null);
        this.attrName = attrName;
        this.sampleValue = fieldValue;
    }

    @Override
    public String getObjectName() {
        return null;
    }

    @Override
    public String getName() {
        return attrName;
    }

    @Override
    public String getLabel() {
        return null;
    }

    @Override
    public FieldType getDataType() {
        // Chosen by the sample's runtime class, checked in order: "abc" gives string, 5L gives
        // _long, 5 gives _int, and 2.5 gives _double. A null sample, or a type such as BigDecimal
        // or Float, falls through to anyType.
        if (sampleValue instanceof CharSequence) {
            return FieldType.string;
        } else if (sampleValue instanceof Boolean) {
            return FieldType._boolean;
        } else if (sampleValue instanceof Long) {
            return FieldType._long;
        } else if (sampleValue instanceof Integer) {
            return FieldType._int;
        } else if (sampleValue instanceof Double) {
            return FieldType._double;
        } else {
            return FieldType.anyType;
        }
    }

    @Override
    public int getLength() {
        return 0;
    }

    @Override
    public int getByteLength() {
        return 0;
    }

    @Override
    public int getDigits() {
        return 0;
    }

    @Override
    public boolean isNillable() {
        return false;
    }

    @Override
    public boolean isAutoIncrement() {
        return false;
    }

    @Override
    public String getReferenceName() {
        return null;
    }

    @Override
    public String[] getReferenceTo() {
        // An empty array makes getReferenceTableName return null, so getReferencedTable returns
        // null without querying the connection.
        return new String[0];
    }

    @Override
    public boolean isSimple() {
        return false;
    }

    /**
     * Because getObjectName returns null, the prefix prints as "null", for example "null->total".
     */
    @Override
    public String toString() {
        // There is no owning object here (sobject is always null)
        return getObjectName() + "->" + attrName;
    }

}
