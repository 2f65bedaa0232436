/*
 * Holds the six text fields of an account for sending to the server, and being Serializable it can
 * also travel inside intents. Every field has a getter, and all but url have a setter.
 */
package com.welvatix.dto;

import java.io.Serializable;

/**
 * A user account as sent to the server.
 */
public class User implements Serializable {

	/**
	 * The account key. The new-account screen refuses a blank or spaces-only value and keeps the
	 * saved one as the prefUserName preference.
	 */
	private String username;
	private String firstName;
	private String lastName;
	private String email;
	private String company;
	private String url;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getUrl() {
		return url;
	}
}
