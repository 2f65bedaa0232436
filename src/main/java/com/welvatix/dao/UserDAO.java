/*
 * Sends a user's profile to the server as one GET request to saveuser.pl, URL-encoding each
 * non-null field; the reply is ignored.
 */
package com.welvatix.dao;

import android.content.Context;

import com.welvatix.dto.User;

import java.net.URLEncoder;

public class UserDAO extends WelvaTixDAO implements IUserDAO {

	NetworkDAO networkDAO = new NetworkDAO();

	public UserDAO(Context context) {
		super(context);
	}

	@Override
	public void save(User user) throws Exception {
		// A null field stays null, and string concatenation then puts the text "null" into the
		// query. No password is sent with the profile.
		String userName = user.getUsername();
		if (userName != null) {
			userName = URLEncoder.encode(userName);
		}

		String firstName = user.getFirstName();
		if (firstName != null) {
			firstName = URLEncoder.encode(user.getFirstName());
		}

		String lastName = user.getLastName();
		if (lastName != null) {
			lastName = URLEncoder.encode(user.getLastName());
		}

		String email = user.getEmail();
		if (email != null) {
			email = URLEncoder.encode(user.getEmail());
		}
		String url = user.getUrl();
		if (url != null) {
			url = URLEncoder.encode(user.getUrl());
		}
		String company = user.getCompany();
		if (company != null) {
			company = URLEncoder.encode(company);
		}

		String uri = BASE_URL + "mobile/saveuser.pl?Username=" + userName +
				"&First_Name=" + firstName + "&Last_Name=" + lastName + 
				"&From_Email=" + email + "&Company=" + 
				company + "&URL=" + url;

		networkDAO.request(uri);

	}

}
