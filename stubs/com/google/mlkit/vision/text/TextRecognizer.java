package com.google.mlkit.vision.text;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Stand-in for ML Kit's TextRecognizer (ML Kit needs a device): Debian's tesseract reads the image
 * and its TSV blocks become TextBlocks, lines joined by newlines, with the blocks' boxes.
 */
public class TextRecognizer {
    /** Recognition runs off the caller's thread; the Task's listeners run on the main thread. */
    private static final Executor WORKER = Executors.newSingleThreadExecutor();

    private final String language;

    TextRecognizer(String language) {
        this.language = language;
    }

    public Task<Text> process(InputImage image) {
        return Tasks.call(WORKER, () -> {
            File png = File.createTempFile("ocr", ".png");
            try {
                try (FileOutputStream out = new FileOutputStream(png)) {
                    image.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                return new Text(readBlocks(png));
            } finally {
                png.delete();
            }
        });
    }

    private List<Text.TextBlock> readBlocks(File png) throws IOException, InterruptedException {
        Process tesseract = new ProcessBuilder("tesseract", png.getPath(), "-", "-l", language, "tsv")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        Map<String, Rect> boxes = new LinkedHashMap<>();
        Map<String, StringBuilder> texts = new LinkedHashMap<>();
        Map<String, String> lastLine = new LinkedHashMap<>();
        try (BufferedReader tsv = new BufferedReader(new InputStreamReader(tesseract.getInputStream(), StandardCharsets.UTF_8))) {
            tsv.readLine();
            for (String row; (row = tsv.readLine()) != null; ) {
                // level page block paragraph line word left top width height confidence text
                String[] c = row.split("\t", -1);
                if (c.length < 12) continue;
                String block = c[2];
                int left = Integer.parseInt(c[6]);
                int top = Integer.parseInt(c[7]);
                if (c[0].equals("2")) {
                    boxes.put(block, new Rect(left, top, left + Integer.parseInt(c[8]), top + Integer.parseInt(c[9])));
                    texts.put(block, new StringBuilder());
                } else if (c[0].equals("5") && !c[11].trim().isEmpty() && texts.containsKey(block)) {
                    StringBuilder text = texts.get(block);
                    String line = c[3] + "/" + c[4];
                    if (text.length() > 0) text.append(line.equals(lastLine.get(block)) ? " " : "\n");
                    text.append(c[11].trim());
                    lastLine.put(block, line);
                }
            }
        }
        if (tesseract.waitFor() != 0) {
            throw new IOException("tesseract failed with exit code " + tesseract.exitValue());
        }
        List<Text.TextBlock> blocks = new ArrayList<>();
        for (Map.Entry<String, Rect> box : boxes.entrySet()) {
            blocks.add(new Text.TextBlock(texts.get(box.getKey()).toString(), box.getValue()));
        }
        return blocks;
    }

    /**
     * A no-op, unlike ML Kit's close, which releases the recognizer.
     */
    public void close() {
    }
}
