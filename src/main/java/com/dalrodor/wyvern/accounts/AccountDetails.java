/*
 * Carries one account's stored state as plain public fields, including email validation, lock
 * status, and a validation token with its expiry.
 */
package com.dalrodor.wyvern.accounts;

import java.sql.Timestamp;

/**
 * Mutable holder with public fields. toString leaves out validationToken and tokenExpiration and
 * masks the password.
 */
public class AccountDetails {

	public boolean accountExists;
	public String email;
	public String password;
	public boolean emailValidated;
	public boolean accountLocked;
	public String validationToken;
	public Timestamp tokenExpiration;

	@Override
	public String toString() {
	    StringBuilder sb = new StringBuilder(1000);
	    sb.append("Account:{");
	    sb.append("exists=");
	    sb.append(accountExists);
	    sb.append(",email=");
	    sb.append(email);
	    sb.append(",password=");
	    // A null password prints as null, so the output still shows whether one is set.
	    sb.append(password == null ? null : "***");
	    sb.append(",validated=");
	    sb.append(emailValidated);
	    sb.append(",locked=");
	    sb.append(accountLocked);
	    return sb.toString();
	}

}
