/*
 * Stand-in for Firebase ML Vision's cloud text recognizer (see FirebaseVision): the image goes to
 * Debian's tesseract with the hinted languages (en -> eng, ar -> ara), on a background thread, and
 * its text comes back through a play-services Task.
 */
package com.google.firebase.ml.vision.text;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reads the image with a local tesseract process on a new thread rather than the cloud service;
 * each hint becomes a three-letter code, such as en to eng, and a failed run fails the task.
 */
public class FirebaseVisionTextRecognizer {
    private final List<String> mLanguages = new ArrayList<>();

    public FirebaseVisionTextRecognizer(List<String> languageHints) {
        for (String hint : languageHints) mLanguages.add(new Locale(hint).getISO3Language());
    }

    public Task<FirebaseVisionText> processImage(FirebaseVisionImage image) {
        TaskCompletionSource<FirebaseVisionText> source = new TaskCompletionSource<>();
        new Thread(() -> {
            try {
                source.setResult(new FirebaseVisionText(recognize(image.getBitmap())));
            } catch (Exception e) {
                source.setException(e);
            }
        }).start();
        return source.getTask();
    }

    private String recognize(Bitmap bitmap) throws Exception {
        File png = File.createTempFile("ocr", ".png");
        try {
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            List<String> command = new ArrayList<>(List.of("tesseract", png.getPath(), "stdout"));
            if (!mLanguages.isEmpty()) command.addAll(List.of("-l", String.join("+", mLanguages)));
            Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String text;
            try (InputStream in = process.getInputStream()) {
                text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            if (process.waitFor() != 0) throw new Exception("tesseract failed with exit code " + process.exitValue());
            return text;
        } finally {
            png.delete();
        }
    }
}
