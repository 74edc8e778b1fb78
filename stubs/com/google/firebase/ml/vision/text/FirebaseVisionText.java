/*
 * Stand-in for Firebase ML Vision's recognized text (see FirebaseVision): blocks of lines.
 */
package com.google.firebase.ml.vision.text;

import java.util.ArrayList;
import java.util.List;

public class FirebaseVisionText {
    private final List<TextBlock> mTextBlocks = new ArrayList<>();

    /** Blocks are separated by blank lines, lines by line breaks; tesseract's direction marks are left out. */
    FirebaseVisionText(String text) {
        for (String block : text.replaceAll("[\u200e\u200f]", "").split("\\n\\s*\\n")) {
            TextBlock textBlock = new TextBlock();
            for (String line : block.split("\\n")) {
                if (!line.trim().isEmpty()) textBlock.mLines.add(new Line(line.trim()));
            }
            if (!textBlock.mLines.isEmpty()) mTextBlocks.add(textBlock);
        }
    }

    public List<TextBlock> getTextBlocks() {
        return mTextBlocks;
    }

    public static class TextBlock {
        private final List<Line> mLines = new ArrayList<>();

        public List<Line> getLines() {
            return mLines;
        }
    }

    public static class Line {
        private final String mText;

        Line(String text) {
            mText = text;
        }

        public String getText() {
            return mText;
        }
    }
}
