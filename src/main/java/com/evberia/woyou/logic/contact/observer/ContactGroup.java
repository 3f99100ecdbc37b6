/*
 * Holds one contact's display and selection state (section id, name, notes, chosen, all-chosen and
 * search-match flags) and carries its own Observable, so a change can be pushed to observers such
 * as ContactGroupObserver with the contact itself as the payload.
 */
package com.evberia.woyou.logic.contact.observer;

import com.evberia.woyou.logic.model.ContactInfoModel;

import java.io.Serializable;
import java.util.Observable;

public class ContactGroup extends ContactInfoModel implements Serializable,
		Cloneable {
	private String contactSectionId;// 分组ID
	private String name;
	private String notes;
	private boolean isChoosed = false;
	private boolean isAllChoosed = false;
	/**
	 * Starts true, so a new contact counts as a search match until a filter clears it.
	 */
	private boolean isSerched = true;
	/**
	 * Created once per contact; observers register here, and notifyToChange hands them the
	 * contact.
	 */
	public ContactGrupObserable observable = new ContactGrupObserable();

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public ContactGrupObserable getObservable() {
		return observable;
	}

	@Override
	public String getContactSectionId() {
		return contactSectionId;
	}
	
	@Override
	public void setContactSectionId(String contactSectionId) {
		this.contactSectionId = contactSectionId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public boolean isChoosed() {
		return isChoosed;
	}

	public void setChoosed(boolean isChoosed) {
		this.isChoosed = isChoosed;
	}

	public boolean isSerched() {
		return isSerched;
	}

	public void setSerched(boolean isSerched) {
		this.isSerched = isSerched;
	}

	public boolean isAllChoosed() {
		return isAllChoosed;
	}

	public void setAllChoosed(boolean isAllChoosed) {
		this.isAllChoosed = isAllChoosed;
	}

	public class ContactGrupObserable extends Observable implements
			Serializable {

		/**
		 * setChanged must come first because Observable.notifyObservers does nothing unless the
		 * changed flag is set, and the call then clears that flag.
		 */
		public void notifyToChange(ContactGroup cg) {
			super.setChanged();
			super.notifyObservers(cg);
		}

	}
}
