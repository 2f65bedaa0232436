/*
 * Declares a single save of a User, which may throw.
 */
package com.welvatix.dao;

import com.welvatix.dto.User;

public interface IUserDAO {

	public void save(User user) throws Exception;

}
