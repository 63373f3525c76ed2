/*
 * Represents a child relationship of a described object as an element named after the
 * relationship. Its only reference target is the child object type, so getReferenceTableName
 * yields the child object name, and getReferencedTable resolves that child table. The reference
 * name is the ID column constant. The type is anyType, with zero sizes and false flags.
 */
package com.renritor.jdbc.salesforce.meta;

import com.sforce.soap.partner.FieldType;
import com.sforce.soap.partner.IChildRelationship;
import com.sforce.soap.partner.IDescribeSObjectResult;

import static com.renritor.jdbc.salesforce.SalesForceConstants.ID_COLUMN_NAME;

public class ObjectRelationInfo extends ObjectElementInfo {

    private final IChildRelationship relationship;

    public ObjectRelationInfo(IDescribeSObjectResult sobject, IChildRelationship relationship) {
        super(sobject);
        this.relationship = relationship;
    }

    @Override
    public String getName() {
        return relationship.getRelationshipName();
    }

    @Override
    public String getLabel() {
        return null;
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
        // Child rows are linked through the ID column, so that constant is reported instead of the
        // relationship name.
        return ID_COLUMN_NAME;
    }

    @Override
    public String[] getReferenceTo() {
        // A new one-element array on each call; index 0 is what the base class reads as the
        // referenced table.
        return new String[] { relationship.getChildSObject() };
    }

    @Override
    public boolean isSimple() {
        return false;
    }

    @Override
    public String toString() {
        // Prints the child object type, not the relationship name, for example "Account::Contact".
        return sobject.getName() + "::" + relationship.getChildSObject();
    }

}
