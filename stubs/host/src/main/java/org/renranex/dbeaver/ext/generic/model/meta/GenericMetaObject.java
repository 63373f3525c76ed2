/* Host platform stand-in: a driver's own description of how to read one kind of object; no driver here has one. */
package org.renranex.dbeaver.ext.generic.model.meta;

public class GenericMetaObject {
}
