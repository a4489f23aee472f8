/*
 * Stand-in for ML Kit text recognition (no registry here serves a usable ML Kit): it hands the
 * picture to Tesseract (Debian's tesseract-ocr with tesseract-ocr-eng), whose paragraphs become
 * the text blocks, each line split where a wide gap parts it (a receipt's prices from its item
 * names). Where Tesseract cannot run or read the picture, the task fails.
 */
package com.google.mlkit.vision.text;

import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

public class TextRecognition {

    public static TextRecognizer getClient(TextRecognizerOptions options) {
        return new TextRecognizer();
    }
}
