package com.dalrodor.wyvern.accounts;

/**
 * Request to create a character. sex is "M", "F" or "N"; password may be null.
 */
public class NewCharacter {

	public String name;
	public String password;
	public String race;
	public String sex;
	public String email;
	public String image;

	public String getName() {
	    return name;
	}

	public String getPassword() {
	    return password;
	}

	public String getRace() {
	    return race;
	}

	public String getSex() {
	    return sex;
	}

	public String getEmail() {
	    return email;
	}

	public String getImage() {
	    return image;
	}

}
