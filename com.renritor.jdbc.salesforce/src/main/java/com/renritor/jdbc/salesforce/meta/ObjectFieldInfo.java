/*
 * Adapts one described field to the element contract, taking its name, label, type, length, byte
 * length, digits, nillability and reference targets directly from the field. Fields are always
 * reported as simple elements.
 */
package com.renritor.jdbc.salesforce.meta;

import com.sforce.soap.partner.FieldType;
import com.sforce.soap.partner.IDescribeSObjectResult;
import com.sforce.soap.partner.IField;

public class ObjectFieldInfo extends ObjectElementInfo {

    private final IField field;

    public ObjectFieldInfo(IDescribeSObjectResult sobject, IField field) {
        super(sobject);
        this.field = field;
    }

    public IField getField() {
        return field;
    }

    @Override
    public String getName() {
        return field.getName();
    }

    @Override
    public String getLabel() {
        return field.getLabel();
    }

    @Override
    public FieldType getDataType() {
        return field.getType();
    }

    @Override
    public int getLength() {
        return field.getLength();
    }

    @Override
    public int getByteLength() {
        return field.getByteLength();
    }

    @Override
    public int getDigits() {
        return field.getDigits();
    }

    @Override
    public boolean isNillable() {
        return field.isNillable();
    }

    @Override
    public boolean isAutoIncrement() {
        // The field's auto-number flag is what JDBC callers see as auto-increment.
        return field.isAutoNumber();
    }

    @Override
    public String getReferenceName() {
        // Goes through getName, so a subclass that renames the element, such as
        // ObjectRecordFieldInfo, renames its reference name too.
        return getName();
    }

    @Override
    public String[] getReferenceTo() {
        return field.getReferenceTo();
    }

    @Override
    public String toString() {
        // Object and field joined with "::", for example "Account::Name".
        return sobject.getName() + "::" + getName();
    }

    @Override
    public boolean isSimple() {
        return true;
    }
}
