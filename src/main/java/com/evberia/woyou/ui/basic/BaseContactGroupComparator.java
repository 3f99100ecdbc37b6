/*
 * Orders contact groups by name. Each name is turned into a HanziToPinyin sort key, and the keys
 * are compared with a Collator for Locale.CHINA. Null or empty names become "", which sorts before
 * any non-empty key. It is Serializable so that collections which store their comparator can be
 * serialized.
 */
package com.evberia.woyou.ui.basic;

import com.evberia.woyou.logic.contact.observer.ContactGroup;
import com.evberia.woyou.utils.HanziToPinyin;
import com.evberia.woyou.utils.StringUtil;

import java.io.Serializable;
import java.text.CollationKey;
import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

public class BaseContactGroupComparator implements Comparator<ContactGroup>, Serializable {
    private static final long serialVersionUID = 1L;

    @Override
    public int compare(ContactGroup contact1, ContactGroup comtact2) {
        // A new collator is fetched for every comparison.
        Collator cmp = Collator.getInstance(Locale.CHINA);
        String name1 = contact1.getName();
        String name2 = comtact2.getName();
        String name3 = StringUtil.isNullOrEmpty(name1) ? ""
                : HanziToPinyin.getInstance().getSortKey(name1);
        String name4 = StringUtil.isNullOrEmpty(name2) ? ""
                : HanziToPinyin.getInstance().getSortKey(name2);
        // The keys are only used to get their source strings back. The final result comes from
        // comparing those pinyin strings with the collator.
        CollationKey key1 = cmp.getCollationKey(name3) != null ? cmp.getCollationKey(name3)
                : cmp.getCollationKey("");
        CollationKey key2 = cmp.getCollationKey(name4) != null ? cmp.getCollationKey(name4)
                : cmp.getCollationKey("");
        return cmp.compare(key1.getSourceString(), key2.getSourceString());
    }

}
