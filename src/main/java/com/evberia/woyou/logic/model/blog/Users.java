/*
 * A raw LinkedList that also carries next and previous cursor strings, both starting empty. Its
 * two add overrides only delegate to LinkedList, so list behavior is unchanged.
 */
package com.evberia.woyou.logic.model.blog;

import java.util.LinkedList;
import java.util.List;

public class Users extends LinkedList implements List {
	
	private String nextCursor = "";
	
	private String previousCursor = "";

	/**
	 * The raw Object parameter accepts any element type, so code reading the list back must cast
	 * each element itself.
	 */
	@Override
	public void add(int arg0, Object arg1) {
		super.add(arg0, arg1);
	}

	@Override
	public boolean add(Object arg0) {
		return super.add(arg0);
	}

	public String getNextCursor() {
		return this.nextCursor;
	}

	public void setNextCursor(String nextcursor) {
		this.nextCursor = nextcursor;
	}

	public String getPreviousCursor() {
		return this.previousCursor;
	}

	public void setPreviousCursor(String previouscursor) {
		this.previousCursor = previouscursor;
	}
	
	
}
