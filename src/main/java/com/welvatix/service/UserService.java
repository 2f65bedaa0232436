package com.welvatix.service;

import android.content.Context;

import com.welvatix.dao.IUserDAO;
import com.welvatix.dao.UserDAO;
import com.welvatix.dto.User;

/**
 * Saves users by passing each call to a UserDAO built from the given Context; any DAO exception
 * goes straight to the caller.
 */
public class UserService implements IUserService {

	IUserDAO userDAO;

	public UserService(Context context) {
		userDAO = new UserDAO(context);
	}

	@Override
	public void save(User user) throws Exception{
		userDAO.save(user);
	}
}
