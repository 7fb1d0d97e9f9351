/*
 * Holds two mutable static version strings, a regular one and a test one.
 */
package com.eltanix.common;

public class ClientVersion {
	public static String version = "1.0";
	public static String testVersion = "10000.0";
}
