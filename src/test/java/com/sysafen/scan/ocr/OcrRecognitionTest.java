/*
 * Runs OCRActivity under Robolectric against a local MockWebServer on the port the app's service
 * setting points to, so OcrTask's HTTP requests land in the test. Each test queues the server's
 * reply and clicks through the click helper. It then uses await to let the background request
 * finish and post its outcome to the main looper. Finally it checks the captured request, the
 * started screen, the toasts or the waiting dialog. Preferences set the usage counter for the
 * quota case.
 */
package com.sysafen.scan.ocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;

import org.robolectric.RuntimeEnvironment;

import billing.support.AppUtils;

import com.idevsze.office.scanner.R;
import com.sysafen.scan.ui.iap.VipStoreActivity;
import com.sysafen.scan.ui.ocr.OCRActivity;
import com.sysafen.scan.ui.ocr.ResultActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import shared.storage.util.ClickTimer;

/** OCR screen: shutter and gallery pick, the request OcrTask sends, its failures and the free quota. */
@RunWith(RobolectricTestRunner.class)
public class OcrRecognitionTest {
    private final MockWebServer server = new MockWebServer();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // the port of the app's ocr_service_url setting
        server.start(InetAddress.getByName("127.0.0.1"), 8732);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    static void click(Activity activity, int id) {
        // Clears the shared last-click time first so no earlier click in the same test can count
        // against this one, then idles the looper to run what the click posted.
        ClickTimer.lastClickTime = 0;
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls for up to 200 rounds of 50 ms, about ten seconds, idling the main looper each round so
     * work posted from background threads runs; the final assertion fails the test if the
     * condition never came true.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void shutterSendsUprightImageAndOpensResultWithText() throws Exception {
        // The 500 ms header delay keeps the reply from arriving before the waiting dialog is
        // checked; the body carries the text the result screen must receive unchanged, trailing
        // newline included.
        server.enqueue(new MockResponse().setHeadersDelay(500, TimeUnit.MILLISECONDS)
                .setBody("{\"responses\":[{\"fullTextAnnotation\":{\"text\":\"Hello scanner\\n\"}}]}"));
        final OCRActivity activity = Robolectric.buildActivity(OCRActivity.class).setup().get();

        click(activity, R.id.btn_take);
        assertTrue(activity.waitingDialog.isShowing());

        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("POST", request.getMethod());
        assertEquals("/v1/images:annotate", request.getRequestUrl().encodedPath());
        JSONObject sent = new JSONObject(request.getBody().readUtf8()).getJSONArray("requests").getJSONObject(0);
        assertEquals("TEXT_DETECTION", sent.getJSONArray("features").getJSONObject(0).getString("type"));
        // The image travels as Base64 JPEG inside the JSON body, so decoding it gives back the
        // bitmap that was sent.
        byte[] jpeg = Base64.decode(sent.getJSONObject("image").getString("content"), Base64.DEFAULT);
        Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // the camera's landscape frame arrives turned upright
        assertTrue(image.getHeight() > image.getWidth());

        // The result screen opens only after the reply is parsed, so await runs the posted
        // callbacks until a started activity appears.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Hello scanner\n", next.getStringExtra("extra_result"));
        assertFalse(activity.waitingDialog.isShowing());
    }

    @Test
    public void galleryPickSkipsUndecodableImageAndReportsServiceError() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Intent pick = new Intent(Intent.ACTION_PICK).setType("image/*");
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "gallery";
        gallery.activityInfo.name = "Pick";
        // Registering an activity for the pick intent lets startActivity resolve it under
        // Robolectric instead of finding no gallery.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(pick, gallery);
        final OCRActivity activity = Robolectric.buildActivity(OCRActivity.class).setup().get();

        click(activity, R.id.iv_album);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, started.getAction());

        File junk = new File(app.getCacheDir(), "junk.jpg");
        try (FileOutputStream out = new FileOutputStream(junk)) {
            out.write("not an image".getBytes());
        }
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(junk)));
        shadowOf(Looper.getMainLooper()).idle();
        // Bytes that decode to no bitmap stop the flow before any dialog is created or any request
        // is sent.
        assertNull(activity.waitingDialog);
        assertEquals(0, server.getRequestCount());

        File photo = new File(app.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A real 60 by 80 PNG decodes, so this pick goes on to the server, which answers with
            // status 500.
            Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        server.enqueue(new MockResponse().setResponseCode(500).setBody("{\"error\":{\"code\":500}}"));
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        await(() -> ShadowToast.getLatestToast() != null);
        // The failure toast fills the ocr_failed string with the HTTP status text, and no result
        // screen follows.
        assertEquals(app.getString(R.string.ocr_failed, "HTTP 500"), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.waitingDialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void usedUpQuotaOpensStoreInsteadOfRecognising() throws Exception {
        AppUtils.putPref("key_text_vision_used", 4);
        // the result screen counts a use: 4 + 1 reaches the free limit of settings.json (5)
        Robolectric.buildActivity(ResultActivity.class).setup();
        assertEquals(5, AppUtils.getPrefInt("key_text_vision_used"));

        OCRActivity activity = Robolectric.buildActivity(OCRActivity.class).setup().get();
        click(activity, R.id.btn_take);
        // With the limit reached, both shutter and album open the store, each tagged with its own
        // open_id, and the server never sees a request.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(VipStoreActivity.class.getName(), store.getComponent().getClassName());
        assertEquals("OCRActivity/Camera", store.getStringExtra("open_id"));
        click(activity, R.id.iv_album);
        store = shadowOf(activity).getNextStartedActivity();
        assertNotNull(store);
        assertEquals("OCRActivity/Album", store.getStringExtra("open_id"));
        assertEquals(0, server.getRequestCount());
    }
}
