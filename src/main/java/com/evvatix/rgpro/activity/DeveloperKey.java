/*
 * Exposes a developer key as a public string constant for other classes to reference.
 */
package com.evvatix.rgpro.activity;

public class DeveloperKey {

    public static final String DEVELOPER_KEY = "YOUR_DEVELOPER_KEY";

}
