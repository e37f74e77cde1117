/*
 * Builds the message for a null argument, quoting the argument's name.
 */
package com.selterix.api.util;

public class ThrowableMessage {
	public static String argumentNull(String name) {
		return "'" + name + "' 인자가 null입니다.";
	}
}
