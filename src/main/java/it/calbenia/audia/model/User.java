/*
 * Holds a user's id, username, first and last name and email; the constructor is private, so
 * instances are made only through newInstance, which passes the five values straight through.
 */
package it.calbenia.audia.model;

public class User {

	public String objectId = null;
	public String username = null;
	public String firstName = null;
	public String lastName = null;
	public String email = null;
	
	private User(String objectId, String username, String firstName, String lastName, String email) {
				
		this.objectId = objectId;
		this.username = username;
		this.firstName = firstName;
		this.lastName = lastName;
		this.email = email;
	}

	public static User newInstance(String objectId, String username, String firstName, String lastName, String email) {

		return new User(objectId, username, firstName, lastName, email);
	}
}
