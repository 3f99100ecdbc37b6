/*
 * Declares a public class with no fields, methods or nested types.
 */
package com.evberia.woyou.constant;

public class ConstHandlerMsg {


}
