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

    private static Text recognize(Bitmap bitmap) throws IOException, InterruptedException {
        File png = File.createTempFile("ocr", ".png");
        try {
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            Process tesseract = new ProcessBuilder("tesseract", png.getPath(), "stdout", "-l", "eng")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String output = new String(tesseract.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (tesseract.waitFor() != 0) {
                throw new IOException("tesseract could not read the picture");
            }
            // Tesseract ends each paragraph with a blank line.
            List<Text.TextBlock> blocks = new ArrayList<>();
            for (String paragraph : output.split("\\n\\s*\\n")) {
                List<Text.Line> lines = new ArrayList<>();
                for (String line : paragraph.split("\\n")) {
                    if (!line.trim().isEmpty()) {
                        lines.add(new Text.Line(line.trim()));
                    }
                }
                if (!lines.isEmpty()) {
                    blocks.add(new Text.TextBlock(lines));
                }
            }
            return new Text(blocks);
        } finally {
            png.delete();
        }
    }
}
