/*
 * Presents a child relationship, held as an ObjectRelationInfo, as an array-valued element of the
 * described object. The name, label, reference name and reference targets all come from the
 * wrapped relationship. The type is fixed at anyType, all sizes are zero, the element is neither
 * nillable nor auto-increment, and it is not simple.
 */
package com.renritor.jdbc.salesforce.meta;

import com.sforce.soap.partner.FieldType;
import com.sforce.soap.partner.IDescribeSObjectResult;

public class ObjectArrayFieldInfo extends ObjectElementInfo {

    /**
     * Source of every name and reference value this element reports; the described object itself
     * only feeds getObjectName in the base class.
     */
    private final ObjectRelationInfo arrayField;

    public ObjectArrayFieldInfo(IDescribeSObjectResult sobject, ObjectRelationInfo arrayField) {
        super(sobject);
        this.arrayField = arrayField;
    }

    @Override
    public String getName() {
        return arrayField.getName();
    }

    @Override
    public String getLabel() {
        return arrayField.getLabel();
    }

    @Override
    public FieldType getDataType() {
        return FieldType.anyType;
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
        return arrayField.getReferenceName();
    }

    @Override
    public String[] getReferenceTo() {
        return arrayField.getReferenceTo();
    }

    @Override
    public boolean isSimple() {
        return false;
    }

}
