/*
 * Static helpers shared by billing and update code. Preferences use three stores: the app file
 * that init opens into prefs, and the iap and main files, which are opened on each call. get and
 * put choose a typed call from the runtime type of the default or value. The encrypted store
 * writes an IV followed by AES cipher text and reads it back into a JSON object, sharing readBytes
 * and FileUtils.copy with the plain readers. notifyPermissionResult finds annotated handlers by
 * reflection once the system prompt that requestPermissions starts has answered.
 */
package billing.support;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Base64;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.files.util.FileUtils;

import permissions.request.annotation.PermissionRequest;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Shared helpers: preferences (app, IAP and main), purchase signature check, version compare,
 * file/JSON/MD5 helpers, the encrypted file store and runtime permissions.
 */
public final class AppUtils {
    /** The app's preferences, opened by init. */
    public static SharedPreferences prefs;

    /**
     * Keys inside the iap file; they are package-private, so other classes in billing.support can
     * use them too.
     */
    static final String KEY_ACCOUNT_GOOGLE = "key_account_google";
    static final String KEY_REMOVE_AD = "key_remove_ad";

    public static void init(Context context) {
        // Called from AppBootstrap.setUp. The name matches the default shared-preferences file
        // that Android derives from the package name.
        prefs = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    // ---- preferences ----

    public static void putPref(String key, Object value) {
        put(prefs, key, value);
    }

    public static int getPrefInt(String key) {
        // A missing key reads as 0; a key stored with another type makes SharedPreferences throw
        // ClassCastException.
        return prefs.getInt(key, 0);
    }

    public static Object getIapPref(Context context, String key, Object defValue) {
        // The iap file is opened by name on each call; the default's type picks the getter, so
        // pass false for booleans and 0L for longs.
        return get(context.getSharedPreferences("iap", Context.MODE_PRIVATE), key, defValue);
    }

    public static void putIapPref(Context context, String key, Object value) {
        put(context.getSharedPreferences("iap", Context.MODE_PRIVATE), key, value);
    }

    public static Object getMainPref(Context context, String key, Object defValue) {
        // The same type dispatch as getIapPref, against the main file; a null default falls
        // through to the string getter.
        return get(context.getSharedPreferences("main", Context.MODE_PRIVATE), key, defValue);
    }

    public static void putMainPref(Context context, String key, Object value) {
        put(context.getSharedPreferences("main", Context.MODE_PRIVATE), key, value);
    }

    public static String getGoogleAccount(Context context) {
        // An absent account returns the given default, never null.
        return (String) getIapPref(context, KEY_ACCOUNT_GOOGLE, "");
    }

    public static boolean isAdRemoved(Context context) {
        // The cast unboxes the Boolean that the false default selected; a missing key reads as not
        // removed.
        return (boolean) getIapPref(context, KEY_REMOVE_AD, false);
    }

    public static void setRemoveAdFlag(Context context, boolean removed) {
        putIapPref(context, KEY_REMOVE_AD, removed);
    }

    private static Object get(SharedPreferences sp, String key, Object defValue) {
        // The default's runtime type picks the getter: Integer, Long, Boolean, Float, otherwise
        // String. A default of any other type, such as a Double, fails the String cast.
        if (defValue instanceof Integer) return sp.getInt(key, (Integer) defValue);
        if (defValue instanceof Long) return sp.getLong(key, (Long) defValue);
        if (defValue instanceof Boolean) return sp.getBoolean(key, (Boolean) defValue);
        if (defValue instanceof Float) return sp.getFloat(key, (Float) defValue);
        return sp.getString(key, (String) defValue);
    }

    private static void put(SharedPreferences sp, String key, Object value) {
        SharedPreferences.Editor editor = sp.edit();
        // Each branch matches one SharedPreferences type; a Double or any other object is stored
        // through toString, and putString with null removes the key.
        if (value instanceof Integer) editor.putInt(key, (Integer) value);
        else if (value instanceof Long) editor.putLong(key, (Long) value);
        else if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
        else if (value instanceof Float) editor.putFloat(key, (Float) value);
        else editor.putString(key, value == null ? null : value.toString());
        // apply updates memory at once and writes to disk in the background, so a read right after
        // sees the new value.
        editor.apply();
    }

    // ---- purchase signature ----

    /**
     * True only when signature is a valid SHA1withRSA signature of signedData under the base64
     * X.509 public key. No key, no data, no signature or a bad key all fail.
     */
    public static boolean verifyPurchaseSignature(String base64PublicKey, String signedData, String signature) {
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            // The key string is the base64 of an X.509 SubjectPublicKeyInfo, as X509EncodedKeySpec
            // expects; malformed base64 throws IllegalArgumentException, which is caught below.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The exact signed string is checked as UTF-8 bytes; any change to it, even in
            // whitespace, breaks the match.
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            // Every checked or runtime exception is swallowed here, so callers only ever see a
            // boolean.
            return false;
        }
    }

    // ---- versions ----

    /**
     * Compares dotted versions part by part as numbers (a missing part counts as 0): true when
     * version is newer than base, or equal to it and orEqual is set.
     */
    public static boolean isVersionNewer(String version, String base, boolean orEqual) {
        // split takes a regex, so the dot is escaped; an empty string gives one empty part, which
        // parses as 0.
        String[] a = version.split("\\.");
        String[] b = base.split("\\.");
        // Looping to the longer length makes 1.2 equal to 1.2.0, while 1.2.1 is newer than 1.2.
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? parsePart(a[i]) : 0;
            int y = i < b.length ? parsePart(b[i]) : 0;
            // The first differing part decides: 1.10 against 1.9 compares 10 with 9, so 1.10 is
            // newer, unlike a plain string comparison.
            if (x != y) return x > y;
        }
        // Every part was equal, so orEqual alone decides.
        return orEqual;
    }

    private static int parsePart(String part) {
        // Non-digits are stripped rather than rejected, so 2beta becomes 2 and rc1 becomes 1; a
        // part above 2147483647 makes parseInt throw NumberFormatException.
        String digits = part.replaceAll("\\D", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    // ---- files, JSON, MD5 ----

    public static void requireNonNull(Object value, Object name) {
        // name is used only for the message, through String.valueOf, so it may be any object or
        // null.
        if (value == null) throw new NullPointerException(String.valueOf(name));
    }

    /**
     * Null is accepted, and an IOException from close is dropped; other exceptions still
     * propagate.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException ignore) {
        }
    }

    public static boolean fileExists(String path) {
        // Null or empty paths give false, and so does a folder, since isFile requires a regular
        // file.
        return !TextUtils.isEmpty(path) && new File(path).isFile();
    }

    /** Lower-case hex MD5 of the file, or null when it can't be read. */
    public static String computeFileMd5(File file) {
        // The file is read in 8 KB chunks, so it is never loaded whole into memory.
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                digest.update(buffer, 0, n);
            }
            StringBuilder sb = new StringBuilder();
            // %02x writes each byte as two lower-case hex digits, treating it as unsigned (-1
            // gives ff), for 32 characters in all.
            for (byte b : digest.digest()) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            // A missing file, a read error or a missing MD5 provider all return null.
            return null;
        }
    }

    /** The whole stream as UTF-8 text (the stream is left open), or null when reading fails. */
    public static String readStreamToString(InputStream in) {
        // null means reading threw; malformed UTF-8 sequences are replaced during decoding, not
        // rejected.
        byte[] bytes = readBytes(in);
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    public static String readFileText(String path) {
        // Opens and closes the file around readStreamToString; a missing file returns null.
        try (InputStream in = new FileInputStream(path)) {
            return readStreamToString(in);
        } catch (IOException e) {
            return null;
        }
    }

    /** The JSON object in a plain file, or null. */
    public static JSONObject loadJsonFile(String path) {
        try {
            // A null from readFileText makes the JSONObject constructor throw, which is caught
            // below, so a missing file, an unreadable file and bad JSON all give null.
            return new JSONObject(readFileText(path));
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] readBytes(InputStream in) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reuses FileUtils.copy and does not close in; the caller owns the stream.
            FileUtils.copy(in, out);
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    // ---- encrypted store (files whose names carry the keyword) ----
    // Format: a 16-byte random IV, then AES/CBC/PKCS5 cipher text of the UTF-8 text.

    private static final byte[] STORE_KEY = "scanner.store.k1".getBytes(StandardCharsets.UTF_8);

    /** Encrypts text into the file at path. */
    public static void writeEncryptedFile(String text, String path) throws Exception {
        // A fresh random IV makes each write's bytes differ, even for the same text.
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // PKCS5 padding always adds at least one byte, up to the next multiple of 16: 20 bytes of
        // text give 32, and 32 give 48.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(STORE_KEY, "AES"), new IvParameterSpec(iv));
        File file = new File(path);
        // Missing parent folders are created before the file is opened.
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        // The file is truncated and rewritten; an exception after opening can leave it partly
        // written.
        try (OutputStream out = new FileOutputStream(file)) {
            // The IV is written first, unencrypted, because readJsonFromStream takes bytes 0 to 15
            // as the IV.
            out.write(iv);
            out.write(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        }
    }

    /** The JSON object in an encrypted stream (the stream is closed), or null. */
    public static JSONObject readJsonFromStream(InputStream in) {
        try {
            // readBytes may return null or fewer than 16 bytes; either one throws inside the try
            // and returns null.
            byte[] data = readBytes(in);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(STORE_KEY, "AES"), new IvParameterSpec(data, 0, 16));
            // Decrypts from byte 16 to the end; a wrong key or altered data normally fails the
            // padding check and returns null.
            return new JSONObject(new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        } finally {
            // finally closes the stream on every path, unlike readStreamToString, which leaves it
            // open.
            closeQuietly(in);
        }
    }

    /** The JSON object in an encrypted file, or null. */
    public static JSONObject loadEncryptedJson(String path) {
        try {
            // Only the FileNotFoundException from opening needs catching here; decryption errors
            // already turn into null inside readJsonFromStream.
            return readJsonFromStream(new FileInputStream(path));
        } catch (IOException e) {
            return null;
        }
    }

    // ---- runtime permissions ----

    public static boolean hasPermissions(Context context, String... permissions) {
        // An empty permission list returns true; the first permission not granted ends the check.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** Shows the rationale, then asks for the permissions; the answer comes to onRequestPermissionsResult. */
    public static void requestPermissions(final Activity activity, String rationale, final int requestCode,
                                          final String... permissions) {
        // The rationale is always shown first; cancel only closes the dialog, and then no
        // permission request is made.
        new AlertDialog.Builder(activity)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(activity, permissions, requestCode);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * When every permission was granted, calls each receiver's methods annotated
     * {@code @PermissionRequest(requestCode)}.
     */
    public static void notifyPermissionResult(int requestCode, String[] permissions, int[] grantResults,
                                              Object[] receivers) {
        // An empty result array, which the system delivers when the request is interrupted, counts
        // as not granted.
        if (grantResults.length == 0) return;
        for (int result : grantResults) {
            // A single denial stops everything, so no handler runs for a partial grant.
            if (result != PackageManager.PERMISSION_GRANTED) return;
        }
        for (Object receiver : receivers) {
            // Walks up the class chain because getDeclaredMethods leaves out inherited methods.
            for (Class<?> type = receiver.getClass(); type != null; type = type.getSuperclass()) {
                for (Method method : type.getDeclaredMethods()) {
                    PermissionRequest request = method.getAnnotation(PermissionRequest.class);
                    // Handlers are matched only by the annotation's value; their names play no
                    // part.
                    if (request == null || request.value() != requestCode) continue;
                    try {
                        // setAccessible allows private handlers; invoke passes no arguments, so an
                        // annotated method with parameters fails with an exception.
                        method.setAccessible(true);
                        method.invoke(receiver);
                    } catch (Exception e) {
                        // Any failure, including an exception thrown by the handler itself, is
                        // rethrown unchecked and skips the remaining handlers and receivers.
                        throw new RuntimeException(e);
                    }
                }
            }
        }
    }
}
