/* Host platform stand-in: a user name and password. */
package org.renranex.dbeaver.model.impl.auth;

public class AuthModelDatabaseNativeCredentials {

    private String userName;
    private String userPassword;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserPassword() {
        return userPassword;
    }

    public void setUserPassword(String userPassword) {
        this.userPassword = userPassword;
    }
}
