/*
 * Abstract description of one element of a described object, such as a plain field, a child
 * relationship or a record attribute. Subclasses supply the name, type, sizes and reference
 * targets. The base class turns the first reference target into a table name and resolves that
 * name to a described object through the connection's metadata.
 */
package com.renritor.jdbc.salesforce.meta;

import com.renritor.jdbc.salesforce.SalesForceConnection;
import com.sforce.soap.partner.FieldType;
import com.sforce.soap.partner.IDescribeSObjectResult;
import com.sforce.ws.ConnectionException;

import java.sql.SQLException;
import java.util.logging.Logger;

import org.renranex.utils.ArrayUtils;

public abstract class ObjectElementInfo {
    private static final Logger log = Logger.getLogger(ObjectElementInfo.class.getName());

    /**
     * Package-visible so subclasses' toString can read it; ObjectRecordExpressionInfo passes null
     * here.
     */
    final IDescribeSObjectResult sobject;

    public ObjectElementInfo(IDescribeSObjectResult sobject) {
        this.sobject = sobject;
    }

    public String getObjectName() {
        return sobject.getName();
    }

    public abstract String getName();

    public abstract String getLabel();

    public abstract FieldType getDataType();

    public abstract int getLength();

    public abstract int getByteLength();

    public abstract int getDigits();

    public abstract boolean isNillable();

    public abstract boolean isAutoIncrement();

    public abstract String getReferenceName();

    public abstract String[] getReferenceTo();

    /**
     * Only the first target counts: for targets {"Account", "Contact"} this returns "Account", and
     * when ArrayUtils reports the array empty it returns null.
     */
    public String getReferenceTableName() {
        String[] referenceTo = getReferenceTo();
        if (ArrayUtils.isEmpty(referenceTo)) {
            return null;
        }
        return referenceTo[0];
    }

    public abstract boolean isSimple();

    /**
     * Returns null in two cases: when there is no reference table name, and when the metadata
     * lookup finds no table, which is also logged as a warning; exceptions from the connection or
     * its metadata propagate to the caller.
     */
    public IDescribeSObjectResult getReferencedTable(SalesForceConnection connection) throws SQLException, ConnectionException {
        String refTableName = getReferenceTableName();
        if (refTableName == null) {
            return null;
        }
        IDescribeSObjectResult tableInfo = connection.getMetaData().getTableInfo(refTableName);
        if (tableInfo == null) {
            log.warning("Table name '" + refTableName + "' not found");
            return null;
        }
        return tableInfo;
    }
}
