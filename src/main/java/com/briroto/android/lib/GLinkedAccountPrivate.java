/*
 * Holds one linked account: id, type, user name, display name, and int state, status and login
 * codes, plus a GServerError, each with a getter and setter except isHashed, which can only be
 * read. merge takes another GLinkedAccountPrivate, the type GLinkedAccountsManagerPrivate passes
 * to its unlink callbacks.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GServerError;
import com.briroto.android.core.GCommon;

/**
 * An account of another service linked to the user's account.
 */
public interface GLinkedAccountPrivate extends GCommon
{
    String getId();
    void setId(String id);
    String getType();
    void setType(String type);
    String getUserName();
    void setUserName(String userName);
    String getDisplayName();
    void setDisplayName(String displayName);
    boolean isHashed();

    int getState();
    void setState(int state);
    int getStatus();
    void setStatus(int status);
    int getLogin();
    void setLogin(int login);
    GServerError getError();
    void setError(GServerError error);

    void merge(GLinkedAccountPrivate inAccount);
}
