package com.evvatix.rgpro.activity;

import java.io.Serializable;

public class User implements Serializable {
	private static final long serialVersionUID = 1L;
	String cookies;
	String[] cookieArray;
	String username;
	transient String password;
	String deviceID;
	String UUID;
	String userid;
}
