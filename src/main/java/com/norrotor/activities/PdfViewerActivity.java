/*
 * Shows a PDF file whose path arrives as an intent extra, loading it into a PDFView, and deletes
 * that file when the activity is destroyed. A missing path shows a toast and closes the screen; a
 * load error is shown as a toast and logged.
 */
package com.norrotor.activities;

import android.os.Bundle;
import android.text.TextUtils;

import com.norrotor.R;
import com.norrotor.global.Constants;
import com.norrotor.global.MediaUtils;
import com.github.barteksc.pdfviewer.PDFView;

import java.io.File;

public class PdfViewerActivity extends BaseActivity {

    private String mPdfPath = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_viewer);
        commonInit();
    }

    @Override
    protected void onDestroy() {
        MediaUtils.deleteFile(mPdfPath); //delete temp pdf
        super.onDestroy();
    }

    @Override
    public void activityFinish() {
        finish();
    }

    @Override
    public void initView() {
        // getStringExtra returns null when the extra is absent; TextUtils.isEmpty treats both null
        // and "" as invalid.
        mPdfPath = getIntent().getStringExtra(Constants.EXTRA_PDF_PATH);
        if(TextUtils.isEmpty(mPdfPath)) {
            showToast("Invalid file");
            activityFinish();
        } else {
            try {
                PDFView pdfView = findViewById(R.id.pdfView);
                pdfView.fromFile(new File(mPdfPath)).load();
            } catch (Exception e) {
                showToast(e.getLocalizedMessage());
                e.printStackTrace();
            }
        }
    }

}
