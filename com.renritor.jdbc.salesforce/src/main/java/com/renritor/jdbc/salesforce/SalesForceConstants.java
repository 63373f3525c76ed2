/*
 * Holds the shared constants of the Salesforce driver: login domains, the API version, and format
 * templates for the OAuth and SOAP endpoints. It also holds the local callback port range,
 * connection property keys, and names of extra metadata columns and record attributes.
 */
package com.renritor.jdbc.salesforce;

public class SalesForceConstants {

    public static final String DEFAULT_LOGIN_DOMAIN = "login.salesforce.com";
    public static final String SANDBOX_LOGIN_DOMAIN = "test.salesforce.com";
    public static final String DEFAULT_API_VERSION = "58.0";
    /**
     * Each %s in these OAuth templates takes a host name, except the callback template, whose %s
     * takes a local port number.
     */
    public static final String AUTH_SSO_TEMPLATE = "https://%s/services/oauth2/authorize";
    public static final String AUTH_SSO_CALLBACK_TEMPLATE = "http://localhost:%s/Callback";
    public static final String AUTH_SSO_TOKEN_TEMPLATE = "https://%s/services/oauth2/token";
    public static final int AUTH_DEFAULT_SSO_TIMEOUT = 30;
    /**
     * Together with the end constant this spans 55555 to 55559, five port values.
     */
    public static final int SSO_CALLBACK_PORT_RANGE_START = 55555;
    public static final int SSO_CALLBACK_PORT_RANGE_END = 55559;
    /**
     * Filled first with the host and then the API version, as connect does with
     * DEFAULT_API_VERSION.
     */
    public static final String AUTH_ENDPOINT_TEMPLATE = "https://%s/services/Soap/u/%s";
    public static final int OBJECT_READ_PAGE_SIZE = 100;
    public static final String ID_COLUMN_NAME = "Id";
    /**
     * Appended to the password in password login, and used as the session id in OAuth login.
     */
    public static final String AUTH_PROP_TOKEN = "auth-token";
    public static final String AUTH_PROP_SSO_REQUEST_TIMEOUT = "sso.timeout";
    
	/**
	 * Compared with "true" exactly, so any other spelling or an absent value leaves OAuth off.
	 */
	public static final String AUTH_PROP_USE_OAUTH = "useOAuth";	// true / false
	public static final String AUTH_PROP_CLIENT_ID = "client_id";
	public static final String AUTH_PROP_CLIENT_SECRET = "client_secret";
	
    public static final String COLUMN_SF_ENTITY_TYPE = "SF_ENTITY_TYPE";
    
    public static final String COLUMN_SF_PARENT_ENTITY = "SF_PARENT_ENTITY";
    public static final String COLUMN_SF_QUERYABLE = "SF_QUERYABLE";
    public static final String COLUMN_SF_RETRIEVEABLE = "SF_RETRIEVEABLE";
    public static final String COLUMN_SF_SEARCHABLE = "SF_SEARCHABLE";
    public static final String COLUMN_SF_UPDATEABLE = "SF_UPDATEABLE";
    public static final String COLUMN_SF_CUSTOM = "SF_CUSTOM";
    public static final String COLUMN_SF_INTERFACE = "SF_INTERFACE";
    public static final String COLUMN_SF_SUB_TYPE = "SF_SUB_TYPE";

    public static final String OBJECT_ATTR_RECORDS = "records";
}
