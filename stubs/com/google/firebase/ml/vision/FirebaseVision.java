/*
 * Stand-in for the cloud text recognition of Firebase ML Vision (com.google.firebase.ml.vision),
 * a cloud service that is not had here: only the members that the app calls. The recognizer hands
 * the image to Debian's tesseract (see FirebaseVisionTextRecognizer).
 */
package com.google.firebase.ml.vision;

import com.google.firebase.ml.vision.text.FirebaseVisionCloudTextRecognizerOptions;
import com.google.firebase.ml.vision.text.FirebaseVisionTextRecognizer;

public class FirebaseVision {
    private static final FirebaseVision INSTANCE = new FirebaseVision();

    public static FirebaseVision getInstance() {
        return INSTANCE;
    }

    public FirebaseVisionTextRecognizer getCloudTextRecognizer(FirebaseVisionCloudTextRecognizerOptions options) {
        return new FirebaseVisionTextRecognizer(options.getLanguageHints());
    }
}
