/*
 * Splash screen that waits two seconds, resets daily usage counters and prepares file storage. It
 * then opens either a PDF passed in the launch intent or the home screen, and finishes itself
 * afterwards. If the package name differs from the expected one, it finishes and exits the process
 * at once.
 */
package com.sysafen.scan.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import app.files.util.FileUtils;
import billing.support.AppUtils;

import com.idevsze.office.scanner.R;
import com.sysafen.scan.ui.history.PDFViewerActivity;
import com.safedk.android.utils.Logger;

import platform.concurrent.core.executor.HandlerHolder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class LauncherActivity extends AppCompatActivity {
    public TextView appNameView;
    public ImageView iconView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_splash);
        // The package check runs before any view or timer setup, so a mismatch leaves nothing
        // scheduled.
        if (!this.getPackageName().equals("com.idevsze.office.scanner")) {
            this.finish();
            System.exit(0);
        } else {
            this.appNameView = this.findViewById(R.id.app_name);
            this.iconView = this.findViewById(R.id.icon);
            Typeface typeface = Typeface.createFromAsset(this.getAssets(), "ttf/BalooBhaijaan-Regular.ttf");
            this.appNameView.setTypeface(typeface);
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    Activity self = LauncherActivity.this;
                    // Counters reset once per calendar day. When the stored clear time is not
                    // today (0 before the first save, which is never today), the time is updated
                    // and both usage counts go back to 0.
                    if (!DateUtils.isToday(Long.valueOf(AppUtils.prefs.getLong("key_last_clear_time", 0L)))) {
                        AppUtils.putPref("key_last_clear_time", Long.valueOf(System.currentTimeMillis()));
                        AppUtils.putPref("key_document_scan_used", 0);
                        AppUtils.putPref("key_text_vision_used", 0);
                    }

                    FileUtils.init();
                    LauncherActivity.this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                    Intent intent = getIntent();
                    Uri pdfUri = intent.getData();
                    // A data URI in the launch intent goes to the viewer; without one, the home
                    // screen opens.
                    if (pdfUri != null) {
                        // From API 29 the content is copied into a new PDF file first, and the
                        // viewer opens only if the copy succeeds. Below that, the URI is resolved
                        // to a path and passed on directly.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            try {
                                InputStream inputStream = self.getContentResolver().openInputStream(pdfUri);
                                if (inputStream != null) {
                                    File pdfFile = FileUtils.newPdfFile();
                                    if (FileUtils.copyToFile(pdfFile, inputStream)) {
                                        PDFViewerActivity.start(self, pdfFile.getAbsolutePath());
                                    }
                                }
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                                // A URI that cannot be opened opens the home screen instead.
                                startActivitySafely(self, new Intent(self, HomeActivity.class));
                            }
                        } else {
                            String path = FileUtils.getPath(self, pdfUri);
                            PDFViewerActivity.start(self, path);
                        }
                    } else {
                        startActivitySafely(self, new Intent(self, HomeActivity.class));
                    }

                    // Finishes after either branch, even when a failed copy started no screen.
                    LauncherActivity.this.finish();
                }
            };
            // The shared main-thread Handler is created on first use and reused afterwards; the
            // task runs on the main thread 2000 ms later.
            if (HandlerHolder.handler == null) {
                HandlerHolder.handler = new Handler(Looper.getMainLooper());
            }
            HandlerHolder.handler.postDelayed(task, 2000L);
        }
    }

    /**
     * Logs the call, then starts the intent unless it is null.
     */
    public static void startActivitySafely(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) return;

        activity.startActivity(intent);
    }
}
