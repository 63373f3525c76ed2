package org.renranex.dbeaver.ext.tidblake.model;

import org.renranex.dbeaver.ext.generic.model.meta.GenericMetaModel;

/**
 * TiDBLakeMetaModel: TiDB Lake structure is read the generic way.
 */
public class TiDBLakeMetaModel extends GenericMetaModel {
}
