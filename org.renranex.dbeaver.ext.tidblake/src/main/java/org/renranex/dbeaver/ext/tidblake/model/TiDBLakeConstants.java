/*
 * Holds the JDBC URL prefix and the parameter name used for SSL mode.
 */
package org.renranex.dbeaver.ext.tidblake.model;

/**
 * TiDBLakeConstants
 */
public class TiDBLakeConstants {
    public static final String JDBC_URL_PREFIX = "jdbc:lake://";
    public static final String SSL_PARAM = "sslmode";
}
