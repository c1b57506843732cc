/*
 * Drives the farm, town and puzzle screens end to end under Robolectric. Each test starts a fresh
 * game through Host, may seed GameView's static progress (tileGrid states, selectedTile, hint
 * flags) before posting a code, then waits for the expected scene and checks its private fields by
 * reflection. Keys and taps go through Host, which waits for the game loop to drain its message
 * queue, so an assertion right after a key sees the state that key produced. Every test stores its
 * Host in the inherited field so that Hosted's @After can stop it.
 */
package de.dordalix.en.mylittlefarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FarmLoopTest extends Hosted {
    /**
     * Reads a private field by name, searching superclasses too; a missing name becomes an
     * AssertionError rather than a checked exception.
     */
    private static Object field(Object owner, String name) {
        return Host.field(owner, name);
    }

    @Test
    public void newGameShowsBothFarmHintsThenGoesToTownByItself() {
        host = Host.start();
        // Code 19 carries two further Commands, codes 36 and 38, as its payload; the steps below
        // only rely on a GameplayScene appearing, at stage 1.
        host.post(19, new Command[] { new Command((short) 36), new Command((short) 38) });
        GameplayScene farm = host.waitForScreen(GameplayScene.class);
        assertEquals((byte) 1, field(farm, "stage"));
        // key settles the loop before returning, so the stage and the cleared showFarmWelcome are
        // already visible to the next assertion.
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals((byte) 2, field(farm, "stage"));
        assertFalse(GameView.showFarmWelcome);
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(GameView.showFarmHint);
        // Right after the second hint the town is not yet on the stage; it arrives with no more
        // input, within waitForScreen's ten seconds.
        assertNull(host.find(FarmScene.class));
        host.waitForScreen(FarmScene.class);
    }

    @Test
    public void farmShowsWonItemsFadesTheNewOneInAndLeavesByItsKeys() {
        host = Host.start();
        // Three won tiles, with the selected tile one of them, which the farm is expected to count
        // as slotCount 3.
        GameView.tileGrid[0][0].state = 2;
        GameView.tileGrid[0][1].state = 2;
        GameView.tileGrid[1][0].state = 2;
        GameView.selectedTile = GameView.tileGrid[0][1];
        host.post(38);
        GameplayScene farm = host.waitForScreen(GameplayScene.class);
        assertEquals((byte) 3, field(farm, "slotCount"));
        assertNotNull(field(farm, "sparks"));
        // The fade is over once shrinkingBar is cleared and growingBar reaches alpha 100; the
        // sparks are waited for separately.
        host.waitFor(() -> field(farm, "shrinkingBar") == null && ((ImageSprite) field(farm, "growingBar")).alpha == 100);
        host.waitFor(() -> field(farm, "sparks") == null);
        // Select leaves for the town; posting 38 again brings the farm back, whose right softkey
        // leads to the menu.
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        host.waitForScreen(FarmScene.class);
        host.post(38);
        host.waitForScreen(GameplayScene.class);
        host.tapRightSoftkey();
        host.waitForScreen(MenuScreen.class);
    }

    @Test
    public void completeFarmPlaysTheFinaleWithTextChickensAndSparkles() {
        host = Host.start();
        // Every tile won, column 4 current and levelComplete set: the state of a finished farm.
        for (SpriteDef[] row : GameView.tileGrid) {
            for (SpriteDef tile : row) {
                tile.state = 2;
            }
        }
        GameView.currentColumn = 4;
        GameView.levelComplete = true;
        GameView.selectedTile = GameView.tileGrid[2][4];
        host.post(38);
        GameplayScene farm = host.waitForScreen(GameplayScene.class);
        // The finale's text is detected by a PagedTextList becoming the stage's leftTarget.
        host.waitFor(() -> GameView.stage.leftTarget instanceof PagedTextList);
        ImageSprite[] chickens = (ImageSprite[]) field(farm, "chickens");
        ImageSprite[] sparkles = (ImageSprite[]) field(farm, "sparkles");
        // chickens[4] is visible at once, while the sparkles show up over time, hence the poll.
        assertTrue(chickens[4].isVisible());
        host.waitFor(() -> {
            for (ImageSprite sparkle : sparkles) {
                if (sparkle.isVisible()) {
                    return true;
                }
            }
            return false;
        });
        // Select dismisses the text: leftTarget is cleared and the right softkey then belongs to
        // the farm scene itself.
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertNull(GameView.stage.leftTarget);
        assertSame(farm, GameView.stage.rightSoftkeyTarget);
    }

    @Test
    public void townHintsComeFirstAndOnlyAnOpenShopStartsThePuzzle() {
        host = Host.start();
        // Town hint and shop hint 0 pending, tile [1][0] won.
        GameView.showTownHint = true;
        GameView.showShopHint[0] = true;
        GameView.tileGrid[1][0].state = 2;
        host.post(39);
        FarmScene town = host.waitForScreen(FarmScene.class);
        // With this setup the marks are expected null for shops 0 and 3 and present for shops 1
        // and 2.
        ImageSprite[] marks = (ImageSprite[]) field(town, "marks");
        assertNull(marks[0]);
        assertNotNull(marks[1]);
        assertNotNull(marks[2]);
        assertNull(marks[3]);
        // The town hint dialog comes first, and one select both closes it and clears showTownHint.
        assertNotNull(field(town, "dialog"));
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertNull(field(town, "dialog"));
        assertFalse(GameView.showTownHint);

        // Right selects shop 1, where select does nothing visible; down then left reach shop 2,
        // where select also keeps the town on the stage and selectedTile null, so neither starts
        // the puzzle.
        host.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(1, field(town, "selected"));
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        host.key(KeyEvent.KEYCODE_DPAD_DOWN);
        host.key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(2, field(town, "selected"));
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertSame(town, host.find(FarmScene.class));
        assertNull(GameView.selectedTile);

        // Back on shop 0, the first select shows its hint and clears showShopHint[0]; the second
        // opens the puzzle with tileGrid[0][0], so shop n selects tileGrid[n][0].
        host.key(KeyEvent.KEYCODE_DPAD_UP);
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertNotNull(field(town, "dialog"));
        assertFalse(GameView.showShopHint[0]);
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        host.waitForScreen(PuzzleScreen.class);
        assertSame(GameView.tileGrid[0][0], GameView.selectedTile);
    }

    @Test
    public void tapsOnTheTownStartAnOpenShopAndTheRightSoftkeyReturnsToTheFarm() {
        // start resets every hint flag to false, so no dialog stands in the way of the taps.
        host = Host.startOn(39);
        FarmScene town = host.waitForScreen(FarmScene.class);
        ImageSprite[] shops = (ImageSprite[]) field(town, "shops");
        // A tap on shop 2's centre only selects it, as the keys did.
        host.tap(shops[2].getCenterX(), shops[2].getCenterY());
        assertEquals(2, field(town, "selected"));
        assertSame(town, host.find(FarmScene.class));
        host.tapRightSoftkey();
        host.waitForScreen(GameplayScene.class);

        host.post(39);
        town = host.waitForScreen(FarmScene.class);
        shops = (ImageSprite[]) field(town, "shops");
        // Shop 3 is open in a fresh game and its tap starts the puzzle on tileGrid[3][0].
        host.tap(shops[3].getCenterX(), shops[3].getCenterY());
        host.waitForScreen(PuzzleScreen.class);
        assertSame(GameView.tileGrid[3][0], GameView.selectedTile);
    }

    /**
     * Sets selectedTile before posting code 41 so the puzzle opens for tileGrid[0][0]; the caller
     * must already have started the host.
     */
    private PuzzleScreen openPuzzle() {
        GameView.selectedTile = GameView.tileGrid[0][0];
        host.post(41);
        return host.waitForScreen(PuzzleScreen.class);
    }

    @Test
    public void puzzleGoesFromIntroAndGoalsToPlayAndPausesOnTheRightSoftkey() {
        host = Host.start();
        GameView.showPuzzleHint = true;
        PuzzleScreen puzzle = openPuzzle();
        // With the hint on: gameState 6, then 7 after one select (hint flag cleared), then 0 after
        // the next, with the puzzle not paused.
        assertEquals((byte) 6, field(puzzle, "gameState"));
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals((byte) 7, field(puzzle, "gameState"));
        assertFalse(GameView.showPuzzleHint);
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals((byte) 0, field(puzzle, "gameState"));
        assertFalse(PuzzleScreen.paused);

        // The cursor moves one cell per key, from (0,0) to (1,1).
        host.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        host.key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals((byte) 1, field(puzzle, "cursorCol"));
        assertEquals((byte) 1, field(puzzle, "cursorRow"));
        // tileSize * 3 / 2 is the middle of the cell at column 1, row 1: with tileSize 40 that is
        // 60 pixels right of and below the board's corner. The tap gives gameState 1, and select
        // returns it to 0.
        int tileSize = (Integer) field(puzzle, "tileSize");
        host.tap(puzzle.getPosX() + tileSize * 3 / 2, puzzle.getPosY() + tileSize * 3 / 2);
        assertEquals((byte) 1, field(puzzle, "gameState"));
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals((byte) 0, field(puzzle, "gameState"));

        // The right softkey shows pauseMenu and sets the static paused; down and select open a
        // dialog, which the right softkey closes while the menu stays; select and then the left
        // softkey end in the town.
        host.tapRightSoftkey();
        ScrollMenu pauseMenu = (ScrollMenu) field(puzzle, "pauseMenu");
        assertTrue(pauseMenu.isVisible());
        assertTrue(PuzzleScreen.paused);
        host.key(KeyEvent.KEYCODE_DPAD_DOWN);
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertNotNull(field(puzzle, "dialog"));
        host.tapRightSoftkey();
        assertTrue(pauseMenu.isVisible());
        assertNull(field(puzzle, "dialog"));
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        host.tapLeftSoftkey();
        host.waitForScreen(FarmScene.class);
    }

    @Test
    public void aWonPuzzleMarksTheItemAndShowsTheFarmALostOneTheTown() {
        host = Host.start();
        PuzzleScreen puzzle = openPuzzle();
        // start leaves showPuzzleHint false, so one select gets past the intro.
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        // Forcing levelCleared lets the loop end the round itself: gameState 8 and a dialog with
        // text 55.
        Host.setField(puzzle, "levelCleared", true);
        host.waitFor(() -> (Byte) field(puzzle, "gameState") == 8);
        assertEquals(SpriteHolder.getText(55), field(field(puzzle, "dialog"), "text"));
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        host.waitForScreen(GameplayScene.class);
        // The won tile is marked 2 at once; byte 4 of the save file turns 2 only when the loop
        // writes it, so it is polled.
        assertEquals(2, GameView.tileGrid[0][0].state);
        host.waitFor(() -> Host.saved(4) == 2);

        PuzzleScreen second = openPuzzle();
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        // An endMillis of 0 puts the deadline in the past, so the round ends with text 54 and
        // returns to the town.
        Host.setField(second, "endMillis", 0L);
        host.waitFor(() -> (Byte) field(second, "gameState") == 8);
        assertEquals(SpriteHolder.getText(54), field(field(second, "dialog"), "text"));
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        host.waitForScreen(FarmScene.class);
    }

    @Test
    public void activityPauseHoldsMusicAndThePuzzleClockAndANewSizeIsLaidOut() {
        // The loop starts and stops music track 0 in its own time, so each change after pause or
        // resume is polled.
        host = Host.startOn(22);
        host.waitFor(() -> GameView.sound.isPlaying(0));
        host.controller.pause();
        host.waitFor(() -> !GameView.sound.isPlaying(0));
        host.controller.resume();
        host.waitFor(() -> GameView.sound.isPlaying(0));

        PuzzleScreen puzzle = openPuzzle();
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        // millisLeft is read while paused, and the 1.5 seconds of idling must not count: after
        // resume endMillis is now plus that time, within 500 ms. For example, 40000 left gives
        // about now + 40000, not now + 38500.
        host.controller.pause();
        host.settle();
        int left = (Integer) field(puzzle, "millisLeft");
        host.idle(1500);
        host.controller.resume();
        host.settle();
        long endMillis = (Long) field(puzzle, "endMillis");
        assertTrue(Math.abs(endMillis - System.currentTimeMillis() - left) < 500);

        // Code 46 with 470 by 320 is expected to set orientation 1, laying headerBar out as a side
        // bar the full 320 high, with the board starting to its right.
        host.post(46, new int[] { 470, 320 });
        host.settle();
        assertEquals(1, GameView.orientation);
        ImageSprite sideBar = (ImageSprite) field(puzzle, "headerBar");
        assertEquals(320, sideBar.getHeight());
        assertTrue(puzzle.getPosX() > sideBar.getWidth());
    }
}
