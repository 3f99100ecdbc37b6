/*
 * Removes duplicate phone contacts by passing each one through a HashSet of Item wrappers and
 * collecting the survivors in getCombinedMap, keyed by contact LUID. Item.equals does the work: it
 * records the contact in the map, and when two contacts share a trimmed name and one's set of
 * numbers covers the other's, it keeps only the preferred one. filter returns the map's values, so
 * the result follows HashMap order, not input order.
 */
package com.evberia.woyou.ui.contact;

import com.evberia.woyou.logic.model.PhoneContactIndexModel;
import com.evberia.woyou.utils.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 处理手机联系人数据
 */
public class ContactUtils {

	/**
	 * Shared by every filter call on this instance and never cleared here, so contacts from an
	 * earlier call stay in later results.
	 */
	private Map<String, PhoneContactIndexModel> getCombinedMap = new HashMap<String, PhoneContactIndexModel>();

	/**
	 * 过滤重复联系人
	 * 
	 * @param resultContact
	 * @return
	 */
	public ArrayList<PhoneContactIndexModel> filter(List<PhoneContactIndexModel> resultContact) {
		ArrayList<PhoneContactIndexModel> getResultContactDetail = new ArrayList<PhoneContactIndexModel>();
		Set<Item> itemsSet = new HashSet<Item>();
		// The sentinel with null info gives the set an element to compare against, so equals, and
		// with it the map entry, runs for the first contact too. Its null name makes each
		// comparison with it return false.
		itemsSet.add(new Item(null));
		for (PhoneContactIndexModel resultDetail : resultContact) {
			Item item = new Item(resultDetail);
			if (!itemsSet.add(item)) {
				continue;
			}
		}
		getResultContactDetail.addAll(getCombinedMap.values());
		return getResultContactDetail;
	}

	/**
	 * 
	 * 重写了Item对象的equals()和hashcode()，让Item类能够在Set容器中进行元素去重操作。
	 */
	private class Item {
		/**
		 * 存储姓名
		 */
		private String name;
		/**
		 * 存储电话号码
		 */
		private Set<String> phoneSet = new HashSet<String>();
		/**
		 * 存储一个联系人所对应info
		 */
		PhoneContactIndexModel info;

		/**
		 * 构造函数
		 * 
		 * @param info
		 */
		public Item(PhoneContactIndexModel info) {
			if (info != null) {
				this.info = info;
				// 取到姓名
				if (info.getDisplayName() == null) {
					name = "";
				} else {
					name = info.getDisplayName().trim();
				}
				// 取到电话号码
				if (info.getPhoneNumbers() != null) {
					phoneSet.addAll(info.getPhoneNumbers());
				}
			}
		}

		@Override
		public int hashCode() {
			// A fixed hash puts every Item in the same bucket, so each add makes the set compare
			// the new Item with stored ones through equals.
			return 31001122;
		}

		@Override
		public boolean equals(Object obj) {
			getCombinedMap.put(info.getContactLUID(), info);
			if (this == obj) {
				return true;
			}

			if (obj == null || getClass() != obj.getClass()) {
				return false;
			}

			Item other = (Item) obj;
			if (!name.equals(other.name)) {
				return false;
			}
			// 名字相同且一方的号码集合包含另一方时，判为相同的联系人
			if (!phoneSet.containsAll(other.phoneSet) && !other.phoneSet.containsAll(phoneSet)) {
				return false;
			}
			// The current contact wins if it has more numbers. On equal counts, a current SIM
			// contact loses, then a stored SIM contact loses, then a non-null email list on the
			// current and then on the stored contact decides, and otherwise the stored contact
			// stays.
			if (phoneSet.size() > other.phoneSet.size()) {
				replaceOther(other);
			} else if (phoneSet.size() == other.phoneSet.size()) {
				if (!StringUtil.isNullOrEmpty(info.getSimContact())) {
					getCombinedMap.remove(info.getContactLUID());
				} else if (!StringUtil.isNullOrEmpty(other.info.getSimContact())) {
					replaceOther(other);
				} else if (info.getEmailAddrs() != null) {
					replaceOther(other);
				} else if (other.info.getEmailAddrs() != null) {
					getCombinedMap.remove(info.getContactLUID());
				} else {
					getCombinedMap.remove(info.getContactLUID());
				}
			} else {
				getCombinedMap.remove(info.getContactLUID());
			}
			return true;
		}

		/**
		 * 用当前联系人替换集合中已存在的联系人
		 */
		private void replaceOther(Item other) {
			// The stored Item is rewritten in place, so the set keeps one element per person while
			// later contacts are compared against the winner's name, numbers and info.
			getCombinedMap.remove(other.info.getContactLUID());
			other.name = name;
			other.phoneSet = phoneSet;
			other.info = info;
		}
	}
}
