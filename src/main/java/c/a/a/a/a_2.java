package c.a.a.a;

/**
 * String-joining helper.
 */
public final class a_2 {
    public static String a(StringBuilder sb, Object... parts) {
        for (Object part : parts) sb.append(part);
        return sb.toString();
    }

    public static String a(String first, Object second) {
        return first + second;
    }

    public static StringBuilder a(String first) {
        return new StringBuilder(first);
    }

    public static StringBuilder b(String first, String second) {
        return new StringBuilder(first).append(second);
    }
}
