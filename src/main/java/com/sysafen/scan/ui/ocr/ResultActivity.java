/*
 * Shows recognised text and lets the user share it, open it for editing, or save it as a plain
 * text or PDF file, and replaces the shown text when an OCR result event arrives. The save button
 * opens an options dialog straight away when storage permission is not needed or already granted,
 * and otherwise first asks for it. The dialog sets the shared fields fileName and saveFormat.
 * Below Android 10 it starts SaveTask at once, which writes into a fixed folder on external
 * storage. From Android 10 it launches the system document picker, and onActivityResult stores the
 * chosen Uri in outputUri before starting SaveTask.
 */
package com.sysafen.scan.ui.ocr;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import app.bootstrap.AppBootstrap;
import app.ui.base.BaseActivity;
import app.scanner.core.ui.ocr.OcrResultEvent;
import billing.support.AppUtils;

import com.idevsze.office.scanner.R;
import com.safedk.android.utils.Logger;

import org.greenrobot.eventbus.Subscribe;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.greenrobot.eventbus.ThreadMode;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfWriter;

public class ResultActivity extends BaseActivity {

    public TextView resultView;
    public ProgressBar saveProgress;
    public SaveTask saveTask;
    /**
     * saveFormat holds "txt" or "pdf" as chosen in the dialog, fileName is the base name without
     * extension kept current by the dialog's text watcher, and saveDirectory is filled in only by
     * the pre-Android 10 save path.
     */
    public String saveFormat, saveDirectory, fileName;

    /**
     * Uri returned by the document picker; SaveTask reads it only on Android 10 and later, so
     * there it must be set before the task runs.
     */
    public Uri outputUri;

    @Override
    public int getLayoutId() {
        return R.layout.activity_ocr_result;
    }

    @Override
    public void initViews() {
        // The text arrives in the "extra_result" extra; without it the view is given null and
        // shows nothing.
        Intent intent = getIntent();
        String result = intent.getStringExtra("extra_result");
        resultView = findViewById(R.id.tv_result);
        resultView.setText(result);

        findViewById(R.id.btn_return).setOnClickListener(this);
        findViewById(R.id.btn_save).setOnClickListener(this);
        saveProgress = findViewById(R.id.progress_save);
        findViewById(R.id.btn_share).setOnClickListener(this);
        findViewById(R.id.btn_edit).setOnClickListener(this);
    }

    /**
     * Runs on the main thread so it can touch the view directly; each event replaces the whole
     * displayed text rather than appending to it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(OcrResultEvent event) {
        resultView.setText(event.text);
    }

    @Override
    public void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        AppBootstrap.logOcrAdStatus();

        // Counts how often this screen has been shown: a stored negative value is treated as 0
        // before adding one, so -1 becomes 1 and 3 becomes 4.
        int vDuration = AppUtils.getPrefInt("key_text_vision_used");
        vDuration = vDuration < 0 ? 0 : vDuration;
        vDuration = vDuration + 1;
        AppUtils.putPref("key_text_vision_used", vDuration);
    }

    @Override
    public void onViewClicked(final int viewId) {
        switch (viewId) {
            case R.id.btn_return:
                onBackPressed();
                break;
            case R.id.btn_save:
                // Write permission is requested at runtime only from Android 6 on; once granted,
                // onRequestPermissionsResult opens the dialog.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                } else {
                    showSaveDialog();
                }
                break;
            case R.id.btn_share:
                // Any failure while building or launching the share intent is only printed, so the
                // screen stays usable.
                try {
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_TEXT, resultView.getText().toString());
                    shareIntent.setType("text/plain");
                    startActivitySafe(ResultActivity.this, shareIntent);
                } catch (Throwable th) {
                    th.printStackTrace();
                }
                break;
            case R.id.btn_edit:
                Intent it = new Intent();
                it.setClass(this, EditActivity.class);
                // Sends what is currently displayed, which may already differ from the starting
                // extra, under the same key this screen reads.
                it.putExtra("extra_result", resultView.getText().toString());
                startActivitySafe(ResultActivity.this, it);
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Any OK result carrying data is treated as the document picker's reply; its Uri becomes
        // outputUri and a new SaveTask writes to it.
        if (resultCode == Activity.RESULT_OK && intent != null) {
            outputUri = intent.getData();
            saveTask = new SaveTask();
            saveTask.execute();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the current permission state matters here: if granted the dialog opens, and a
        // denial ends the save without a message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            showSaveDialog();
        }
    }

    public final void showSaveDialog() {
        @SuppressLint("InflateParams")
        final View dialogSaveView = LayoutInflater.from(ResultActivity.this)
                .inflate(R.layout.dialog_save_options, findViewById(R.id.ll_main));
        AlertDialog.Builder builder = new AlertDialog.Builder(ResultActivity.this);
        builder.setView(dialogSaveView);
        final AlertDialog alertDialog = builder.create();

        if (alertDialog.getWindow() != null) {
            // A transparent window background lets the inflated layout's own background show
            // instead of the default dialog frame.
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }

        TextView tvDirectory = dialogSaveView.findViewById(R.id.tv_directory);

        final TextView editTextName = dialogSaveView.findViewById(R.id.editTextName);
        final TextView textViewExt = dialogSaveView.findViewById(R.id.textViewExt);
        // From Android 10 the picker asks for location and name, so the folder, name field and
        // extension label are hidden, yet the name still defaults to the timestamp and becomes the
        // picker's suggested title.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            tvDirectory.setVisibility(View.GONE);
            editTextName.setVisibility(View.GONE);
            textViewExt.setVisibility(View.GONE);
        }

        // The shown path names the same DocScanner folder that SaveTask creates on the pre-Android
        // 10 path.
        tvDirectory.setText(String.format("%s/DocScanner/", getString(R.string.internal_storage)));

        // The default name is a millisecond timestamp: eight date digits, an underscore and nine
        // time digits, 18 characters in all.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.getDefault());
        String strDate = sdf.format(new Date());
        fileName = strDate;
        editTextName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                fileName = s.toString();
            }
        });

        // The watcher is attached first, so this setText also passes through afterTextChanged and
        // sets fileName to the same timestamp.
        editTextName.setText(strDate);

        // The last chosen format is remembered in preferences, with txt used the first time.
        saveFormat = AppUtils.prefs.getString("textSaveFormat", "txt");

        textViewExt.setText(String.format(".%s", saveFormat));

        RadioGroup radioGroupExt = dialogSaveView.findViewById(R.id.radioGroupExt);
        // PDF is written from KitKat on, so older devices cannot switch format and keep the stored one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            radioGroupExt.setVisibility(View.GONE);
        } else {
            final int txtID = dialogSaveView.findViewById(R.id.radioButtonTxt).getId();
            final int pdfID = dialogSaveView.findViewById(R.id.radioButtonPdf).getId();

            // A stored value other than txt or pdf leaves neither button checked.
            if (saveFormat.equals("txt")) {
                radioGroupExt.check(txtID);
            } else if (saveFormat.equals("pdf")) {
                radioGroupExt.check(pdfID);
            }
            // Each change updates the extension label and stores the choice at once, so it sticks
            // even if the dialog is then cancelled.
            radioGroupExt.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    if (checkedId == txtID) {
                        saveFormat = "txt";
                    } else if (checkedId == pdfID) {
                        saveFormat = "pdf";
                    }
                    textViewExt.setText(String.format(".%s", saveFormat));
                    AppUtils.putPref("textSaveFormat", saveFormat);
                }
            });
        }

        dialogSaveView.findViewById(R.id.button_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String filename = fileName;
                boolean invalid = false;
                // Empty names and names containing any character in the bracketed set, such as
                // "scan:1" or "a/b", are rejected; the click then returns and the dialog stays
                // open for another try.
                if (filename == null || filename.isEmpty() || filename.matches("^.*[(<|>|:|\\*|?|\"|/|\\\\|\\|)].*$")) {
                    invalid = true;
                }
                if (invalid) {
                    return;
                }

                // The MIME type follows the chosen format; the picker's answer comes back through
                // onActivityResult, which starts the save.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    if (saveFormat.equals("txt")) {
                        intent.setType("text/plain");
                    } else if (saveFormat.equals("pdf")) {
                        intent.setType("application/pdf");
                    }
                    intent.putExtra(Intent.EXTRA_TITLE, fileName);
                    startActivityForResultSafe(ResultActivity.this, intent, 0);
                } else {
                    // Before Android 10 the file is written straight away into the fixed folder.
                    saveTask = new SaveTask();
                    saveTask.execute();
                }
                // Reached only after a valid name has led to a save or a picker launch.
                alertDialog.dismiss();
            }
        });

        dialogSaveView.findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        if (!isFinishing()) {
            alertDialog.show();
        }
    }

    /**
     * An inner class, so it can read the activity's views and save fields; the progress bar is
     * visible while it writes.
     */
    @SuppressLint("StaticFieldLeak")
    public class SaveTask extends AsyncTask<Integer, Integer, Integer> {
        /**
         * Starts false in each new task and decides in onPostExecute whether the success toast
         * appears.
         */
        public boolean saveSucceeded;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            saveProgress.setVisibility(View.VISIBLE);
        }

        @Override
        public Integer doInBackground(Integer... integers) {
            // The text is read when the task runs, so what is saved is whatever is displayed at
            // that moment.
            String text = resultView.getText().toString();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Uri saveUri = outputUri;
                String format = saveFormat;
                // try-with-resources closes the stream the resolver opened; a null stream counts
                // as failure and nothing is written.
                try (OutputStream os = getContentResolver().openOutputStream(saveUri)) {
                    if (os != null) {
                        if (format.equals("txt")) {
                            os.write(text.getBytes());
                        } else if (format.equals("pdf")) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                writePdf(text, os);
                            }
                        }
                        saveSucceeded = true;
                    } else {
                        saveSucceeded = false;
                    }
                } catch (Throwable th) {
                    th.printStackTrace();
                    saveSucceeded = false;
                }
            } else {
                // Only the last folder level is created; if it is missing and cannot be made, the
                // task returns with saveSucceeded still false, so no toast appears.
                saveDirectory = Environment.getExternalStorageDirectory().getPath()
                        + File.separator + "DocScanner" + File.separator;
                File tmpFile = new File(saveDirectory);
                if (!tmpFile.exists()) {
                    if (!tmpFile.mkdir()) {
                        return null;
                    }
                }
                // Folder, base name, a dot and the format: the name "notes" with pdf gives
                // ".../DocScanner/notes.pdf".
                File saveFile = new File(saveDirectory + fileName + "." + saveFormat);
                String format = saveFormat;
                try {
                    if (format.equals("txt")) {
                        // The writer uses the platform default charset, and closing it at the end
                        // of the try block also closes the file stream.
                        try (OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(saveFile.getAbsolutePath()))) {
                            osw.write(text);
                            osw.flush();
                        }
                        saveSucceeded = true;
                    } else if (format.equals("pdf")) {
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            // write the document content
                            try (FileOutputStream pdfStream = new FileOutputStream(saveFile.getAbsolutePath())) {
                                writePdf(text, pdfStream);
                            }
                            saveSucceeded = true;
                        } else {
                            saveSucceeded = false;
                        }
                    } else {
                        saveSucceeded = true;
                    }

                } catch (Throwable th) {
                    th.printStackTrace();
                    saveSucceeded = false;
                }
            }

            return null;
        }

        @Override
        public void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            // INVISIBLE keeps the bar's place in the layout; failures end without a message.
            saveProgress.setVisibility(View.INVISIBLE);
            if (saveSucceeded) {
                Toast.makeText(ResultActivity.this, R.string.save, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Writes the text on a single page, 210 by 297 units. The 10-unit offset plus the 190-unit
     * text width fills the width exactly: 10 + 190 + 10 = 210. All text goes on this one page,
     * wrapped at size 4; what does not fit is cut off.
     */
    public static void writePdf(String s, OutputStream os) throws DocumentException {
        Document document = new Document(new Rectangle(210, 297));
        PdfWriter writer = PdfWriter.getInstance(document, os);
        // The writer leaves the output open, so document.close() finishes the PDF while the
        // caller's try-with-resources closes the stream.
        writer.setCloseStream(false);
        document.open();
        ColumnText column = new ColumnText(writer.getDirectContent());
        // The column is drawn directly on the page content, and go() lays out as much text as fits
        // in the rectangle, using 5-unit line spacing.
        column.setSimpleColumn(new Phrase(s, new Font(Font.HELVETICA, 4f)), 10, 10, 200, 287, 5f, Element.ALIGN_LEFT);
        column.go();
        document.close();
    }

    /**
     * Logs a fixed message and then returns without action for a null intent; otherwise it starts
     * the intent, so a missing handler still throws as startActivity would.
     */
    public static void startActivitySafe(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }

    /**
     * Same pattern for a launch that expects a result, whose reply reaches onActivityResult with
     * the given request code.
     */
    public static void startActivityForResultSafe(FragmentActivity activity, Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/FragmentActivity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        activity.startActivityForResult(intent, requestCode);
    }
}
