/*
 * Serializable holder pairing arrays of cookie keys and values, with a fixed serialVersionUID.
 */
package com.evvatix.rgpro.activity;

import java.io.Serializable;

public class InstaCookies implements Serializable {
	private static final long serialVersionUID = 1L;
	String[] key;
	String[] value;
}
