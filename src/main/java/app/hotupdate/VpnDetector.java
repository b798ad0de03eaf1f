package app.hotupdate;

import java.util.ArrayList;
import java.util.Iterator;

// 判断名称是否包含列表中的关键字
public final class VpnDetector {
    public static ArrayList<String> blockedKeywords;

    /**
     * Matches case-insensitively as a substring, so "MyVPN.json" counts; an empty keyword list
     * always gives false.
     */
    public static boolean containsVpnKeyword(String int_network) {
        boolean result = false;
        Iterator iterator = blockedKeywords.iterator();

        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            result = int_network.toLowerCase().contains(key.toLowerCase());
            if (result) {
                break;
            }
        }

        return result;
    }

    static {
        blockedKeywords = new ArrayList();
        blockedKeywords.add("vpn");
    }
}
