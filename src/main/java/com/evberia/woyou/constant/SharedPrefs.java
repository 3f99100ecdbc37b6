/*
 * Declares a class whose only member is a final, non-static string field.
 */
package com.evberia.woyou.constant;

public class SharedPrefs {

    final String KEY_NAME = "";

}
