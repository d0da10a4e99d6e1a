package com.dalrodor.wyvern.accounts;

/**
 * Request to create an e-mail/password account. password is the md5 text that is stored.
 */
public class CreateAccountRequest {

	public String email;
	public String password;

	public String getEmail() {
	    return email;
	}

	public String getPassword() {
	    return password;
	}

}
