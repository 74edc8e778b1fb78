/*
 * Stand-in for Firebase ML Vision's recognizer options (see FirebaseVision): the language hints.
 */
package com.google.firebase.ml.vision.text;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps only the language hints, while the real options also carry a model type.
 */
public class FirebaseVisionCloudTextRecognizerOptions {
    private final List<String> mLanguageHints;

    private FirebaseVisionCloudTextRecognizerOptions(List<String> languageHints) {
        mLanguageHints = languageHints;
    }

    public List<String> getLanguageHints() {
        return mLanguageHints;
    }

    public static class Builder {
        private List<String> mLanguageHints = new ArrayList<>();

        public Builder setLanguageHints(List<String> languageHints) {
            mLanguageHints = new ArrayList<>(languageHints);
            return this;
        }

        public FirebaseVisionCloudTextRecognizerOptions build() {
            return new FirebaseVisionCloudTextRecognizerOptions(mLanguageHints);
        }
    }
}
