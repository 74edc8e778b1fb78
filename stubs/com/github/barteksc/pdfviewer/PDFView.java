/*
 * Stand-in for the PDF renderer view (com.github.barteksc.pdfviewer), which is not served here:
 * a renderer is not rebuilt, so this view opens the given file with iText and shows its name and
 * page count instead of the pages.
 */
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.itextpdf.text.pdf.PdfReader;

import java.io.File;
import java.util.Locale;

public class PDFView extends TextView {

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    public class Configurator {
        private final File mFile;

        Configurator(File file) {
            mFile = file;
        }

        public void load() throws Exception {
            PdfReader reader = new PdfReader(mFile.getAbsolutePath());
            int pages = reader.getNumberOfPages();
            reader.close();
            setText(String.format(Locale.ENGLISH, "%s\n%d page(s)", mFile.getName(), pages));
        }
    }
}
