package com.evberia.woyou.logic.model.broadcast;

import org.simpleframework.xml.Root;

/**
 * The usrLst element of a feedSet or cmntSet. Nothing reads the users it lists, so its children
 * are skipped (strict=false).
 */
@Root(name = "usrLst",strict=false)
public class UserList {
}
