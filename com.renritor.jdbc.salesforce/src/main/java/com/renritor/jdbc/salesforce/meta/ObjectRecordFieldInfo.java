/*
 * A described field exposed under a separate attribute name, which replaces the field's own name
 * in getName. Through the inherited getReferenceName it also becomes the reference name, while
 * type and sizes still come from the field.
 */
package com.renritor.jdbc.salesforce.meta;

import com.sforce.soap.partner.IDescribeSObjectResult;
import com.sforce.soap.partner.IField;

public class ObjectRecordFieldInfo extends ObjectFieldInfo {

    private final String attrName;

    public ObjectRecordFieldInfo(IDescribeSObjectResult sobject, IField field, String attrName) {
        super(sobject, field);

        this.attrName = attrName;
    }

    @Override
    public String getName() {
        return attrName;
    }

    @Override
    public String toString() {
        // Uses "->" rather than the parent's "::", for example "Account->ownerName".
        return sobject.getName() + "->" + attrName;
    }

}
