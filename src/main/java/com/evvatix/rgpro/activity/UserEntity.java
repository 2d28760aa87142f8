package com.evvatix.rgpro.activity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UserEntity implements Serializable {
	private static final long serialVersionUID = 1L;
	private List<User> userList = new ArrayList<User>();

	public void setUserList(List<User> list) {
		userList = list;
	}

	public List<User> getUserList() {
		return userList;
	}
}
