/*
 * Lets the user edit OCR text that arrives in the "extra_result" extra. Save posts non-empty text
 * as an OcrResultEvent on the default EventBus and then closes the screen; return only closes it.
 */
package com.sysafen.scan.ui.ocr;

import android.text.Editable;
import android.text.TextUtils;
import android.widget.EditText;

import app.scanner.core.ui.ocr.OcrResultEvent;
import app.ui.base.BaseActivity;

import com.idevsze.office.scanner.R;

import org.greenrobot.eventbus.EventBus;

public class EditActivity extends BaseActivity {

    public EditText editText;


    @Override
    public void onViewClicked(int id) {
        switch (id) {
            case R.id.btn_save:
                Editable text = editText.getText();
                // Empty text is not posted, but the screen still closes, because the save case
                // falls through into the return case.
                if (!TextUtils.isEmpty(text.toString())) {
                    EventBus.getDefault().post(new OcrResultEvent(editText.getText().toString()));
                }
                // fall through
            case R.id.btn_return:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_edit;
    }

    @Override
    public void initViews() {
        // A missing extra gives null, which leaves the field empty.
        String result = getIntent().getStringExtra("extra_result");
        editText = findViewById(R.id.editText);
        editText.setText(result);

        findViewById(R.id.btn_return).setOnClickListener(this);
        findViewById(R.id.btn_save).setOnClickListener(this);
    }

}
