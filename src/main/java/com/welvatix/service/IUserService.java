package com.welvatix.service;

import com.welvatix.dto.User;

/**
 * Contract for storing a user; failures reach the caller as exceptions.
 */
public interface IUserService {
	void save(User user) throws Exception;
}
