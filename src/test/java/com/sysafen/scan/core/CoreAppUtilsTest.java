/*
 * Calls AppUtils' static helpers directly: purchase signature checks, version comparison, the
 * encrypted file store, and permission handling through the PermissionRequest annotation and a
 * rationale dialog. Each test sets up its own keys, files or activity, so the tests share no
 * state.
 */
package com.sysafen.scan.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import billing.support.AppUtils;

import permissions.request.annotation.PermissionRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

/** The AppUtils rules that purchases, updates and permissions rest on. */
@RunWith(RobolectricTestRunner.class)
public class CoreAppUtilsTest {

    /**
     * Signs with SHA1withRSA and passes the X.509 public key as Base64, the same scheme
     * BillingStoreTest uses for purchases.
     */
    @Test
    public void purchaseSignatureMustMatchTheKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        String key = Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());
        String json = "{\"productId\":\"vip_plan_one_month\",\"purchaseState\":0}";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(pair.getPrivate());
        signer.update(json.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.getEncoder().encodeToString(signer.sign());

        assertTrue(AppUtils.verifyPurchaseSignature(key, json, signature));
        // Changing one character of the signed JSON invalidates the signature.
        assertFalse(AppUtils.verifyPurchaseSignature(key, json.replace("0}", "1}"), signature));
        // A null key, a string that is not a key, and another valid key must each give false
        // rather than an exception.
        assertFalse(AppUtils.verifyPurchaseSignature(null, json, signature));
        assertFalse(AppUtils.verifyPurchaseSignature("not-a-key", json, signature));
        String otherKey = Base64.getEncoder().encodeToString(generator.generateKeyPair().getPublic().getEncoded());
        assertFalse(AppUtils.verifyPurchaseSignature(otherKey, json, signature));
    }

    @Test
    public void versionsCompareByNumberPerPart() {
        // Parts compare as numbers: 10 beats 9, although "1.10" sorts before "1.9" as text.
        assertTrue(AppUtils.isVersionNewer("1.10.0", "1.9.9", false));
        // 2 is less than 10 in the second part, so the flag cannot make "1.2.1" newer than "1.10".
        assertFalse(AppUtils.isVersionNewer("1.2.1", "1.10", true));
        // "1.2" and "1.2.0" agree on every part the shorter one has, and the third argument
        // decides that tie: false gives not newer, true gives newer.
        assertFalse(AppUtils.isVersionNewer("1.2", "1.2.0", false));
        assertTrue(AppUtils.isVersionNewer("1.2", "1.2.0", true));
    }

    @Test
    public void encryptedStoreRoundTrips() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "enc/vpn_list.json");
        AppUtils.writeEncryptedFile("{\"server\":\"a\",\"n\":3}", file.getPath());

        // ISO-8859-1 keeps one character per byte, so the key "server" would appear if the file
        // held plain text.
        assertFalse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1).contains("server"));
        assertEquals(3, AppUtils.loadEncryptedJson(file.getPath()).getInt("n"));
        // Overwriting with plain JSON makes the load return null, so an unencrypted file is never
        // accepted as stored data.
        Files.write(file.toPath(), "{\"n\":3}".getBytes());
        assertNull(AppUtils.loadEncryptedJson(file.getPath()));
    }

    static class Receiver {
        int granted;

        /**
         * The target method is private, so notifyPermissionResult must reach it by reflection.
         */
        @PermissionRequest(2023)
        private void openCamera() {
            granted++;
        }
    }

    @Test
    public void grantCallsTheAnnotatedMethodOnly() {
        String[] camera = {Manifest.permission.CAMERA};
        Receiver receiver = new Receiver();
        // A denial with the matching code, and a grant with a different code, must both leave the
        // method uncalled.
        AppUtils.notifyPermissionResult(2023, camera, new int[]{PackageManager.PERMISSION_DENIED}, new Object[]{receiver});
        AppUtils.notifyPermissionResult(2020, camera, new int[]{PackageManager.PERMISSION_GRANTED}, new Object[]{receiver});
        assertEquals(0, receiver.granted);
        AppUtils.notifyPermissionResult(2023, camera, new int[]{PackageManager.PERMISSION_GRANTED}, new Object[]{receiver});
        assertEquals(1, receiver.granted);
    }

    @Test
    public void requestShowsRationaleThenAsks() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        String[] camera = {Manifest.permission.CAMERA};
        assertFalse(AppUtils.hasPermissions(activity, camera));

        // The permission is not yet held, so the rationale dialog with the given text appears
        // first. The positive button then makes the real request with code 2023.
        AppUtils.requestPermissions(activity, "Camera please", 2023, camera);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Camera please", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs work posted to the main looper, so the request is recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(2023, request.requestCode);
        assertArrayEquals(camera, request.requestedPermissions);

        // Once Robolectric grants the permission, hasPermissions sees it without any new request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(AppUtils.hasPermissions(activity, camera));
    }
}
