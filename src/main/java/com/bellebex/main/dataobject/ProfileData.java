package com.bellebex.main.dataobject;

import java.io.Serializable;

/**
 * The signed-in account: user id (the e-mail) and password, both null until set.
 */
public class ProfileData implements Serializable {
    private String user_id;
    private String password;

    public ProfileData() {
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
