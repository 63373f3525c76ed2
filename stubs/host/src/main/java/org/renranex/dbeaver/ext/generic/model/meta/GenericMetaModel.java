/* Host platform stand-in: how the generic plug-in reads a database's structure; plug-ins extend it. */
package org.renranex.dbeaver.ext.generic.model.meta;

public class GenericMetaModel {
}
