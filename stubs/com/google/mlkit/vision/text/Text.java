package com.google.mlkit.vision.text;

import android.graphics.Rect;

import java.util.List;

/** Stand-in for ML Kit's Text (ML Kit needs a device): the recognized blocks. */
public class Text {
    private final List<TextBlock> blocks;

    Text(List<TextBlock> blocks) {
        this.blocks = blocks;
    }

    /**
     * Unlike ML Kit's Text, this stub offers no whole-text getText().
     */
    public List<TextBlock> getTextBlocks() {
        return blocks;
    }

    public static class TextBlock {
        private final String text;
        private final Rect box;

        TextBlock(String text, Rect box) {
            this.text = text;
            this.box = box;
        }

        public String getText() {
            return text;
        }

        public Rect getBoundingBox() {
            return box;
        }
    }
}
