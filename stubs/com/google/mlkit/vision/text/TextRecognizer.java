/* Stand-in for ML Kit's text recognizer: runs the tesseract command; see TextRecognition. */
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TextRecognizer {

    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();

    public Task<Text> process(InputImage image) {
        return Tasks.call(WORKER, () -> recognize(image.getBitmap()));
    }

    /** Each picture runs a tesseract process of its own, so a client holds nothing to release. */
    public void close() {
    }

    private static Text recognize(Bitmap bitmap) throws IOException, InterruptedException {
        File png = File.createTempFile("ocr", ".png");
        try {
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            Process tesseract = new ProcessBuilder("tesseract", png.getPath(), "stdout", "-l", "eng", "tsv")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String output = new String(tesseract.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (tesseract.waitFor() != 0) {
                throw new IOException("tesseract could not read the picture");
            }
            return fromTsv(output);
        } finally {
            png.delete();
        }
    }

    /**
     * Tesseract's TSV lists each word with its paragraph, line and box. A paragraph becomes a
     * block; a line becomes a Line, split where a gap wider than twice the text height parts
     * it, as a receipt's price column stands apart from its item names.
     */
    private static Text fromTsv(String tsv) {
        List<Text.TextBlock> blocks = new ArrayList<>();
        List<Text.Line> lines = new ArrayList<>();
        String paragraph = null, line = null;
        StringBuilder segment = new StringBuilder();
        int lastRight = 0, height = 0;
        for (String row : tsv.split("\n")) {
            String[] f = row.split("\t");
            if (f.length < 12 || !f[0].equals("5") || f[11].trim().isEmpty()) {
                continue;
            }
            String par = f[2] + "." + f[3], ln = par + "." + f[4];
            int left = Integer.parseInt(f[6]), width = Integer.parseInt(f[8]), h = Integer.parseInt(f[9]);
            boolean newLine = !ln.equals(line), gap = !newLine && left - lastRight > 2 * Math.max(h, height);
            if ((newLine || gap) && segment.length() > 0) {
                lines.add(new Text.Line(segment.toString()));
                segment.setLength(0);
            }
            if (!par.equals(paragraph) && !lines.isEmpty()) {
                blocks.add(new Text.TextBlock(lines));
                lines = new ArrayList<>();
            }
            if (newLine) {
                height = 0;
            }
            segment.append(segment.length() > 0 ? " " : "").append(f[11].trim());
            paragraph = par;
            line = ln;
            lastRight = left + width;
            height = Math.max(height, h);
        }
        if (segment.length() > 0) {
            lines.add(new Text.Line(segment.toString()));
        }
        if (!lines.isEmpty()) {
            blocks.add(new Text.TextBlock(lines));
        }
        return new Text(blocks);
    }
}
