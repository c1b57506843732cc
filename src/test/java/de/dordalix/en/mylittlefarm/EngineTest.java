/*
 * Robolectric tests that start a running game through Host and check the text table, word
 * wrapping, sheet frames and the save file. They post commands by code with a payload, wait until
 * the game reaches the expected state, and then read the static GameView fields directly.
 */
package de.dordalix.en.mylittlefarm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class EngineTest extends Hosted {
    @Test
    public void textTableAnswersInTheLanguageThatCode21Stored() {
        host = Host.start();
        assertEquals("German", SpriteHolder.getText(15));
        // Code 21 with a byte payload sets GameView.saveSlot; after the wait, Texts sees the new
        // slot and reloads, so the same ids return the other language's strings.
        host.post(21, Byte.valueOf((byte) 2));
        host.waitFor(() -> GameView.saveSlot == 2);
        assertEquals("Deutsch", SpriteHolder.getText(15));
        assertEquals("Musik", SpriteHolder.getText(10));
    }

    @Test
    public void longTextWrapsIntoLinesThatFitTheWidth() {
        host = Host.start();
        SpriteHolder font = GameView.loadSpriteHolder(GameView.fontHandle);
        String text = SpriteHolder.getText(20);
        Vector lines = font.wrapText(text, 100);
        StringBuilder joined = new StringBuilder();
        for (Object line : lines) {
            // Every line must fit in 100 pixels, and the text must need more than 20 lines.
            assertTrue(line + " is too wide", font.getStringWidth((String) line) <= 100);
            joined.append(line).append(' ');
        }
        assertTrue(lines.size() > 20);
        // Breaks fall at spaces and line breaks only: no word is lost or cut.
        assertEquals(text.replace('\n', ' ').replaceAll(" +", " ").trim(), joined.toString().replaceAll(" +", " ").trim());
        // The empty middle paragraph still produces its own empty line.
        assertEquals(3, font.wrapText("a\n\nb", 100).size());
    }

    @Test
    public void sheetTurnedByQuarterSwapsFrameSizeAndCountsCellsRowByRow() {
        host = Host.start();
        ImageSheet arrows = GameView.loadSprite(GameView.cursorArrowsId);
        int w = arrows.getWidth();
        int h = arrows.getHeight();
        // Transforms 5 and 6 turn the frame a quarter turn and swap width and height; 3 turns it
        // half a turn and keeps them.
        for (int transform : new int[] { 5, 6 }) {
            arrows.frameOffset = transform;
            assertEquals(h, arrows.getFrameWidth());
            assertEquals(w, arrows.getFrameHeight());
        }
        arrows.frameOffset = 3;
        assertEquals(w, arrows.getFrameWidth());

        // A 30 by 20 bitmap in 10 by 10 cells has 3 columns and 2 rows; frame 4 is column 1, row
        // 1, so draw copies from the rectangle 10,10 to 20,20.
        ImageSheet sheet = new ImageSheet(Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888), 10, 10);
        assertEquals(6, sheet.frameCount);
        CanvasRenderer g = new CanvasRenderer();
        sheet.setFrame(4);
        sheet.draw(g);
        assertEquals(new android.graphics.Rect(10, 10, 20, 20), g.boundsRect);
    }

    @Test
    public void saveWrittenByCodes21And26IsReadBackAtStartUp() throws Exception {
        host = Host.start();
        GameView.currentColumn = 3;
        GameView.tileGrid[0][3].state = 2;
        host.post(21, Byte.valueOf((byte) 5));
        host.post(26, Boolean.TRUE);
        // The test waits until Host.saved(1) returns 1, and then compares the whole save byte by
        // byte.
        host.waitFor(() -> Host.saved(1) == 1);
        assertArrayEquals(new byte[] { 5, 1, 0, 3, 2, 0, 0, 0 }, Host.readSave());
        host.stop();

        // After the restart, a complete save leads to ConfirmScreen and restores the asserted
        // slot, music flag, column and tile states.
        host = Host.startOn(51);
        assertNotNull(host.waitForScreen(ConfirmScreen.class));
        assertEquals(5, GameView.saveSlot);
        assertTrue(GameView.musicOn);
        assertEquals(3, GameView.currentColumn);
        assertEquals(2, GameView.tileGrid[2][2].state);
        assertEquals(2, GameView.tileGrid[0][3].state);
        assertEquals(0, GameView.tileGrid[2][3].state);
        assertEquals(0, GameView.tileGrid[1][4].state);
    }

    @Test
    public void missingOrShortSaveLeadsToTheLanguageList() throws Exception {
        host = Host.startOn(51);
        assertNotNull(host.waitForScreen(MainScreen.class));
        host.stop();

        // A save of only three bytes is treated like a missing one and also leads to MainScreen.
        Host.writeSave((byte) 0, (byte) 1, (byte) 0);
        host = Host.startOn(51);
        assertNotNull(host.waitForScreen(MainScreen.class));
    }
}
