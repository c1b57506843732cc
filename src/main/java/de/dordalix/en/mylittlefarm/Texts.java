/*
 * Loads the whole table on demand and caches it together with the slot it was read for. getText
 * compares that slot to GameView.saveSlot on every call, so a changed slot swaps the language at
 * the next lookup.
 */
package de.dordalix.en.mylittlefarm;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * The text table of the language in GameView.saveSlot, read from res/raw/texts_<slot>.txt
 * (Properties format, UTF-8) when first needed and again after the slot changes.
 */
final class Texts {
    private static Properties table;
    private static int loadedSlot = -1;

    /**
     * A missing id reads as an empty string.
     */
    static synchronized String getText(int id) {
        if (table == null || loadedSlot != GameView.saveSlot) {
            loadedSlot = GameView.saveSlot;
            table = new Properties();
            // Resources.getIdentifier returns 0 for a name it does not find, and openRawResource
            // then throws into the catch below.
            int resId = GameView.resources.getIdentifier("texts_" + loadedSlot, "raw", "de.dordalix.en.mylittlefarm");
            try (InputStream in = GameView.resources.openRawResource(resId)) {
                table.load(new InputStreamReader(in, "UTF-8"));
            } catch (Exception e) {
                // An unknown slot leaves the table empty
            }
        }
        return table.getProperty(String.valueOf(id), "");
    }
}
