/*
 * Works in the default time zone through Calendar; addPeriodAndNotify runs the callback
 * synchronously on the caller's thread.
 */
package app.billing;

import java.util.Calendar;

/**
 * Subscription period arithmetic: a purchase time plus a number of months.
 */
public class TimeUtil {
    public interface TimeCallback {
        /**
         * The empty default lets implementers skip the method.
         */
        default void onTime(long millis) {
        }
    }

    public static long addPeriod(long millis, int months) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        // Calendar.add clamps to the end of the month: 31 January plus 1 month gives 28 or 29
        // February, and a negative count goes back.
        calendar.add(Calendar.MONTH, months);
        return calendar.getTimeInMillis();
    }

    public static void addPeriodAndNotify(long millis, int months, TimeCallback callback) {
        callback.onTime(addPeriod(millis, months));
    }
}
