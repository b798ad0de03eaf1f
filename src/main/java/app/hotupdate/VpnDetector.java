/*
 * Case-insensitive substring test against a static keyword list that holds only 'vpn'; across the
 * package it decides whether a file uses the encrypted store. For example, 'MyVPN_list' matches.
 */
package app.hotupdate;

import java.util.ArrayList;
import java.util.Iterator;

// 判断名称是否包含列表中的关键字
public final class VpnDetector {
    public static ArrayList<String> keywords;

    public static boolean containsVpnKeyword(String name) {
        boolean result = false;
        Iterator iterator = keywords.iterator();

        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            result = name.toLowerCase().contains(key.toLowerCase());
            if (result) {
                break;
            }
        }

        return result;
    }

    static {
        keywords = new ArrayList();
        keywords.add("vpn");
    }
}
