/*
 * Saves SharedPreferences edits with apply, which the static initializer looks up once by
 * reflection. It falls back to the synchronous commit when apply was not found or the reflective
 * call throws.
 */
package app.hotupdate;

import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PrefsCommitHelper
{
    public static final Method applyMethod;

    public static void applyOrCommit(SharedPreferences.Editor editor) {
        try {
            if (applyMethod != null) {
                applyMethod.invoke(editor);
                return;
            }
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e2) {
        } catch (InvocationTargetException e3) {
        }
        // Reached only when apply was not found or invoking it failed.
        editor.commit();
    }

    static {
        Method method = null;
        try {
            method = SharedPreferences.Editor.class.getMethod("apply");
        } catch (NoSuchMethodException e) {
        }
        applyMethod = method;
    }
}
