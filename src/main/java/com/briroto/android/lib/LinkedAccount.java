/*
 * Holds one linked account's type, state, status, id, user name, display name, login value and
 * last server error, each set and read through plain accessors. merge() folds in another account
 * of the same type and copies only the fields that carry a value, so partial updates can be
 * layered onto an existing record. isHashed() reports whether the display name contains a masked
 * run of asterisks.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GServerError;
import com.briroto.android.hal.Helpers;

class LinkedAccount implements GLinkedAccountPrivate
{
    private String _type;
    private int _state;
    private int _status;
    private String _id;
    private String _userName;
    private String _displayName;
    private int _login;
    private GServerError _error;

    /**
     * The numeric fields start at 0, which merge() treats as "no value". The strings and the error
     * start as null.
     */
    public LinkedAccount(String type)
    {
        _type = type;
        _state = 0;
        _status = 0;
        _login = 0;
    }

    @Override
    public String getType() {
        return _type;
    }

    @Override
    public int getState() {
        return _state;
    }

    @Override
    public int getStatus() {
        return _status;
    }

    @Override
    public String getId() {
        return _id;
    }

    @Override
    public String getUserName() {
        return _userName;
    }

    @Override
    public String getDisplayName() {
        return _displayName;
    }

    @Override
    public int getLogin() {
        return _login;
    }

    @Override
    public GServerError getError() {
        return _error;
    }

    @Override
    public void setType(String type) {
        _type = type;
    }

    @Override
    public void setState(int state) {
        _state = state;
    }

    @Override
    public void setStatus(int status) {
        _status = status;
    }

    @Override
    public void setId(String id) {
        _id = id;
    }

    @Override
    public void setUserName(String userName) {
        _userName = userName;
    }

    @Override
    public void setDisplayName(String displayName) {
        _displayName = displayName;
    }

    @Override
    public void setLogin(int login) {
        _login = login;
    }

    @Override
    public void setError(GServerError error) {
        _error = error;
    }
    
    @Override
    public boolean isHashed() {
		// An empty or null display name is never reported as hashed.
		if (Helpers.isEmpty(_displayName)) {
			return false;
		}
		
		// The mask must appear after the first character, so "jo****n" gives true, while "****" or
		// "****n" give false because indexOf returns 0.
		return (_displayName.indexOf("****", 0) > 0);
	}
    
    @Override
	public void merge(GLinkedAccountPrivate inAccount) {
		//	Sanity check
    	if (!Helpers.safeEquals(_type, inAccount.getType())) {
    		return;
    	}
    	
    	//	Merge in all valid parts
    	int iTemp = inAccount.getState();
		// A zero in the incoming account is skipped, so merge() can raise a field to a nonzero
		// value but can never reset it back to 0.
		if (iTemp != 0) {
			_state = iTemp;
		}
		
		//	Merge in all valid parts
		iTemp = inAccount.getStatus();
		if (iTemp != 0) {
			_status = iTemp;
		}
		
		//	Merge in all valid parts
		String strTemp = inAccount.getId();
		// Only null is skipped here, so an empty string from the incoming account does overwrite
		// the stored id.
		if (strTemp != null) {
			_id = strTemp;
		}
		
		//	Merge in all valid parts
		strTemp = inAccount.getUserName();
		if (strTemp != null) {
			_userName = strTemp;
		}
		
		//	Merge in all valid parts
		strTemp = inAccount.getDisplayName();
		if (strTemp != null) {
			_displayName = strTemp;
		}
		
		//	Merge in all valid parts
		iTemp = inAccount.getLogin();
		if (iTemp != 0) {
			_login = iTemp;
		}
		
		//	Check for errors
		GServerError errTemp = inAccount.getError();
		// An incoming error replaces the stored one, but a null never clears it, so an earlier
		// error survives merges that carry no error.
		if (errTemp != null) {
			_error = errTemp;
		}
	}
}
