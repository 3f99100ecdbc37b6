/*
 * Keeps in-memory indexes of contacts, keyed by friend user id, and updates them one contact at a
 * time as each ContactGroup's observable reports a change. Every update refreshes the all, chosen
 * and searched maps and moves the contact into its current section in the per-section maps.
 * getContactGroups turns the searched sections into sorted lists and caches the result until the
 * next update clears it. getContactGroupList flattens that cache into one sorted list.
 */
package com.evberia.woyou.logic.contact.observer;

import com.evberia.woyou.ui.basic.BaseContactUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

public class ContactGroupObserver implements Observer {
	private Map<String, ContactGroup> contactAlls = new HashMap<String, ContactGroup>();
	private Map<String, ContactGroup> contactSearched = new HashMap<String, ContactGroup>();
	private Map<String, ContactGroup> contactsChoosed = new HashMap<String, ContactGroup>();
	/**
	 * A LinkedHashMap keeps sections in the order their ids were first seen, and that is the order
	 * getContactGroups emits them in.
	 */
	private LinkedHashMap<String, Map<String, ContactGroup>> contactAllsGroups = new LinkedHashMap<String, Map<String, ContactGroup>>();
	private LinkedHashMap<String, Map<String, ContactGroup>> contactSearchedGroups = new LinkedHashMap<String, Map<String, ContactGroup>>();
	/**
	 * Cache for getContactGroups; an empty list means it must be rebuilt.
	 */
	private List<List<ContactGroup>> contactsGroupList = new ArrayList<List<ContactGroup>>();
	List<ContactGroup> contactGroupLst = new ArrayList<ContactGroup>();

	@Override
	public void update(Observable observable, Object data) {
		if (observable instanceof ContactGroup.ContactGrupObserable
				&& data != null) {
			// Clearing both lists forces the next getContactGroups call to rebuild, and lists
			// handed out earlier are emptied in place.
			contactsGroupList.clear();
			contactGroupLst.clear();
			ContactGroup obj = (ContactGroup) data;
			contactAlls.put(obj.getFriendUserId(), obj);
			String groupId = obj.getContactSectionId();
			String woyouId = obj.getFriendUserId();
			// The contact is removed from every section first, so moving it from section "3" to
			// "5" leaves it only in "5"; emptied section maps stay behind and are skipped later.
			for (Map<String, ContactGroup> section : contactAllsGroups.values()) {
				section.remove(woyouId);
			}
			for (Map<String, ContactGroup> section : contactSearchedGroups.values()) {
				section.remove(woyouId);
			}
			if (contactAllsGroups.get(groupId) == null) {
				contactAllsGroups.put(groupId, new HashMap<String, ContactGroup>());
			}
			contactAllsGroups.get(groupId).put(woyouId, obj);
			
			
			
			
			if (obj.isChoosed()) {
				contactsChoosed.put(woyouId, obj);
			} else {
				contactsChoosed.remove(woyouId);
			}
			if (obj.isSerched()) {
				contactSearched.put(woyouId, obj);
					if (contactSearchedGroups.get(groupId) == null) {
						contactSearchedGroups.put(groupId, new HashMap<String, ContactGroup>());
					}
					contactSearchedGroups.get(groupId).put(woyouId, obj);

			} else {
				contactSearched.remove(woyouId);
				// A section only gets a searched map once a searched contact lands there, so this
				// check covers a section that has never had one.
				if (contactSearchedGroups.get(groupId) != null) {
					contactSearchedGroups.get(groupId).remove(woyouId);
				}

			}
		}

	}

	public Map<String, ContactGroup> getContactAlls() {
		return contactAlls;
	}

	public Map<String, ContactGroup> getContactSearched() {
		return contactSearched;
	}

	public Map<String, ContactGroup> getContactsChoosed() {
		return contactsChoosed;
	}

	public Map<String, Map<String, ContactGroup>> getContactSearchedGroups() {
		return contactSearchedGroups;
	}

	public List<List<ContactGroup>> getContactGroups() {
		// Rebuilds only when the cache is empty; if every searched section is empty, it is
		// rebuilt, and stays empty, on each call.
		if (contactsGroupList.size() == 0) {
			Set<String> keySet = contactSearchedGroups.keySet();
			for (String str : keySet) {
				if (contactSearchedGroups.get(str).size() > 0) {
					List<ContactGroup> lst = new ArrayList<ContactGroup>();
					lst.addAll(contactSearchedGroups.get(str).values());
					BaseContactUtil.sort(lst);
				// Section "0" goes to the front whenever it was first seen; all other sections
				// keep their insertion order.
				if (str.equals("0")) {
					contactsGroupList.add(0, lst);
				}else {
					contactsGroupList.add(lst);
				}
					
				}
			}
			return contactsGroupList;
		}
		return contactsGroupList;
	}
	
	/**
	 * Refills the list from the current groups on every call.
	 */
	public List<ContactGroup> getContactGroupList() {
		// The same list object is returned each time, so a reference a caller kept changes with
		// every call and every update.
		contactGroupLst.clear();
		List<List<ContactGroup>> contactGroups = getContactGroups();
		for (List<ContactGroup> cgList : contactGroups) {
			if (cgList.size() > 0) {
				contactGroupLst.addAll(cgList);
			}
			
		}
		BaseContactUtil.sort(contactGroupLst);
		return contactGroupLst;
	}
}
