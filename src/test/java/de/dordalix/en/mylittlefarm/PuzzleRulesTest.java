/*
 * setUp opens the puzzle for tileGrid[0][0], gets past the intro, pauses the activity and rewrites
 * every tile's kind, so each test starts from the same board. Tests either call the puzzle's
 * private methods (resolveMatches, hasPlayableMove, moveCursor, updateGoalCounters) directly
 * through Host.call and read tileScores and tileCounts, or resume the activity and let the loop
 * play out a swap or a refill. The last test checks GameView's static progress rules and the save
 * file.
 */
package de.dordalix.en.mylittlefarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The puzzle's rules on a board laid out by the test: kind (x + 2y) % 6 has no line and no
 * neighbouring pair, so only what a test changes can match. The activity is paused while the
 * board is arranged, which halts the puzzle's updates.
 */
@RunWith(RobolectricTestRunner.class)
public class PuzzleRulesTest extends Hosted {
    private PuzzleScreen puzzle;
    private Tile[][] tiles;

    @Before
    public void setUp() {
        host = Host.start();
        GameView.selectedTile = GameView.tileGrid[0][0];
        host.post(41);
        puzzle = host.waitForScreen(PuzzleScreen.class);
        // One select leaves the intro; pausing then settling makes sure the loop has seen the
        // pause before the tiles are touched.
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        host.controller.pause();
        host.settle();
        // Indexed [x][y], column first.
        tiles = (Tile[][]) Host.field(puzzle, "tiles");
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                tiles[x][y].kind = (byte) ((x + 2 * y) % 6);
            }
        }
    }

    /**
     * Per kind; a line of three plain tiles adds 3, one per tile.
     */
    private short[] scores() {
        return (short[]) Host.field(puzzle, "tileScores");
    }

    /**
     * tileCounts[kind][i]: a line of three counts in [kind][0] and a line of four in [kind][1].
     */
    private short[][] runs() {
        return (short[][]) Host.field(puzzle, "tileCounts");
    }

    private boolean resolve() {
        return (Boolean) Host.call(puzzle, "resolveMatches");
    }

    /**
     * Sets row y from column 0 on: kinds(0, 0, 0, 0) is row 0 with (0,0), (1,0) and (2,0) all kind
     * 0.
     */
    private void kinds(int y, int... kinds) {
        for (int x = 0; x < kinds.length; x++) {
            tiles[x][y].kind = (byte) kinds[x];
        }
    }

    /**
     * New arrays replace the scores and counts, and every tile returns to state 0 and its base
     * kind, so each case is scored alone.
     */
    private void resetBoard() {
        Host.setField(puzzle, "tileScores", new short[6]);
        Host.setField(puzzle, "tileCounts", new short[6][6]);
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                tiles[x][y].setState((byte) 0);
                tiles[x][y].kind = (byte) ((x + 2 * y) % 6);
            }
        }
    }

    /**
     * True as soon as any cell reports a playable move.
     */
    private boolean anyMove() {
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                if ((Boolean) Host.call(puzzle, "hasPlayableMove", x, y)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The first wait sees the loop leave gameState 0; without it the second could pass before
     * anything had happened.
     */
    private void play() {
        host.controller.resume();
        host.waitFor(() -> (Byte) Host.field(puzzle, "gameState") != 0);
        host.waitFor(() -> (Byte) Host.field(puzzle, "gameState") == 0 && Tile.moving == 0);
    }

    @Test
    public void linesAreFoundAndScoredWildTilesMultiplyAndLongRunsCount() {
        // The base board has no line at all.
        assertFalse(resolve());

        // Row 0 reads 0, 0, 0, 3: one line of three, marked state 3, while (3,0) stays 0; it
        // scores 3 and counts in runs[0][0].
        kinds(0, 0, 0, 0);
        assertTrue(resolve());
        assertEquals(3, tiles[1][0].state);
        assertEquals(0, tiles[3][0].state);
        assertEquals(3, scores()[0]);
        assertEquals(1, runs()[0][0]);
        assertEquals(0, runs()[0][1]);

        resetBoard();
        // A kind 6 tile in the middle counts as kind 0 and doubles the line's score to 6.
        kinds(0, 0, 6, 0);
        assertTrue(resolve());
        assertEquals(6, scores()[0]);

        resetBoard();
        // Kind 7 instead triples it, to 9.
        kinds(0, 0, 7, 0);
        assertTrue(resolve());
        assertEquals(9, scores()[0]);

        resetBoard();
        // Four in a row marks the first tile with state 4, sets hasBigMatch, counts in runs[0][1]
        // and scores 4.
        kinds(0, 0, 0, 0, 0);
        assertTrue(resolve());
        assertEquals(4, tiles[0][0].state);
        assertTrue((Boolean) Host.field(puzzle, "hasBigMatch"));
        assertEquals(1, runs()[0][1]);
        assertEquals(4, scores()[0]);
    }

    @Test
    public void aSwapThatMakesNoLineIsSwappedBack() {
        // Swapping kinds 0 and 1 gives row 0 as 1, 0, 2 and makes no column line either, so the
        // same Tile objects go back and tile (0,0) returns to the board's left edge.
        Tile first = tiles[0][0];
        Tile second = tiles[1][0];
        host.controller.resume();
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        host.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        host.waitFor(() -> (Byte) Host.field(puzzle, "gameState") == 0 && Tile.moving == 0);
        assertEquals(first, tiles[0][0]);
        assertEquals(second, tiles[1][0]);
        assertEquals(puzzle.getPosX(), first.getPosX());
        assertEquals(0, scores()[0]);
    }

    /**
     * The activity is resumed before the keys because the loop does not update the puzzle while
     * paused.
     */
    @Test
    public void clearedTilesFallAndTheColumnsRefillFromAbove() {
        // (0,0) and (1,0) become 0, and so does (2,1); swapping it up with (2,0) completes a row
        // of three.
        kinds(0, 0, 0);
        tiles[2][1].kind = 0;
        Host.call(puzzle, "moveCursor", 2, 1);
        host.controller.resume();
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        host.key(KeyEvent.KEYCODE_DPAD_UP);
        // gameState 2 or above marks the clearing; >= allows the loop to pass several states
        // between checks.
        host.waitFor(() -> (Byte) Host.field(puzzle, "gameState") >= 2);
        host.waitFor(() -> (Byte) Host.field(puzzle, "gameState") == 0 && Tile.moving == 0);
        assertTrue(scores()[0] >= 3);
        assertTrue(runs()[0][0] >= 1);
        // Every tile ends on its grid place: with tileSize 40, tile (3,2) sits 120 right of and 80
        // below the board's corner. None is left in a matched state (2 or more).
        int tileSize = (Integer) Host.field(puzzle, "tileSize");
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                assertTrue(tiles[x][y].state < 2);
                assertEquals(puzzle.getPosX() + x * tileSize, tiles[x][y].getPosX());
                assertEquals(puzzle.getPosY() + y * tileSize, tiles[x][y].getPosY());
            }
        }
        assertTrue(anyMove());
    }

    @Test
    public void aRefilledBoardWithoutMovesIsRepaired() {
        // The base board has no move, so a refill that repeats the pattern must be repaired.
        assertFalse(anyMove());
        for (int x = 0; x < 3; x++) {
            tiles[x][0].setState((byte) 5);
        }
        Host.setField(puzzle, "gameState", (byte) 4);
        // The three new tiles come as 0, 1, 0, which leaves no move; the repair draws a 0 too.
        Host.setStaticField(GameView.class, "random", new Random() {
            // Counts draws across all calls; next++ % 3 cycles 0, 1, 0, and % bound keeps each
            // value under the bound asked for, e.g. bound 1 always gives 0.
            private int next;

            @Override
            public int nextInt(int bound) {
                return new int[] { 0, 1, 0 }[next++ % 3] % bound;
            }
        });
        play();
        assertEquals(3, tiles[0][0].kind);
        assertEquals(3, tiles[1][0].kind);
        assertEquals(0, tiles[2][0].kind);
        assertTrue(anyMove());
    }

    @Test
    public void timerBarTurnsUprightAtOnceWithItsHandleInProportion() {
        // With maxValue 60 and value 30 the handle is half the bar's height and sits at its
        // bottom: a bar 100 high gives a handle 50 high at posY + 50.
        SplitButtonBar bar = (SplitButtonBar) Host.field(puzzle, "timerBar");
        ImageSprite[][] cells = (ImageSprite[][]) Host.field(bar, "cells");
        ColoredPanel handle = (ColoredPanel) Host.field(bar, "handle");
        bar.maxValue = 60;
        bar.value = 30;
        bar.setOrientation((byte) 1);
        assertEquals(cells[1][0].getPosX(), cells[1][1].getPosX());
        assertEquals(cells[1][0].getPosY() + cells[1][0].getHeight(), cells[1][1].getPosY());
        assertEquals(bar.getHeight() / 2, handle.getHeight());
        assertEquals(bar.getPosY() + bar.getHeight() - handle.getHeight(), handle.getPosY());

        // Built upright from the start, with the start state it is given.
        SplitButtonBar upright = new SplitButtonBar(0, 0, GameView.loadSprite(GameView.timebarId), 0, 1, 2, 3, 4, 5,
                (byte) 1, 100, 30, 60, (byte) 0);
        assertEquals(100, upright.getHeight());
        assertEquals((byte) 0, Host.field(upright, "slideState"));
    }

    @Test
    public void goalCountersShowWhatIsLeftAndAllMetGoalsClearTheLevel() {
        // Each counter shows what is left: 12 wanted and 5 scored leaves 7, and 2 wanted and 1
        // counted leaves 1.
        Host.setField(puzzle, "goalTable", new byte[][] { { 0, 12, 2, 0 }, { 1, 2, 1, 4 } });
        scores()[2] = 5;
        runs()[1][1] = 1;
        Host.call(puzzle, "updateGoalCounters");
        ImageSprite[][] cells = (ImageSprite[][]) Host.field(puzzle, "goalCells");
        assertFalse(cells[0][0].isVisible());
        assertEquals(7, cells[0][1].frameIndex);
        assertEquals(1, cells[1][1].frameIndex);
        assertEquals(4, cells[1][3].frameIndex);

        // A score past its goal shows 0, not a negative, but the other goal is still open; resolve
        // on the base board finds no line yet still checks the goals.
        scores()[2] = 25;
        resolve();
        assertFalse((Boolean) Host.field(puzzle, "levelCleared"));
        assertEquals(0, cells[0][1].frameIndex);
        runs()[1][1] = 2;
        resolve();
        assertTrue((Boolean) Host.field(puzzle, "levelCleared"));
    }

    @Test
    public void progressUnlocksTheHouseMovesColumnsCompletesTheFarmAndIsSaved() {
        // With nothing won there is nothing to continue; one won tile is enough.
        assertFalse(GameView.canContinue());
        GameView.tileGrid[0][0].state = 2;
        assertTrue(GameView.canContinue());
        // Tile [2][0] goes from 0 to 1 only once [0][0], [1][0] and [3][0] are won; when it is won
        // too, the next column opens at [0][1] while [2][1] stays 0.
        GameView.advanceProgress();
        assertEquals(0, GameView.tileGrid[2][0].state);
        GameView.tileGrid[1][0].state = 2;
        GameView.tileGrid[3][0].state = 2;
        GameView.advanceProgress();
        assertEquals(1, GameView.tileGrid[2][0].state);
        GameView.tileGrid[2][0].state = 2;
        GameView.advanceProgress();
        assertEquals(1, GameView.currentColumn);
        assertEquals(1, GameView.tileGrid[0][1].state);
        assertEquals(0, GameView.tileGrid[2][1].state);

        // A full last column sets levelComplete, keeps currentColumn at 4 and turns canContinue
        // false again.
        GameView.currentColumn = 4;
        for (int row = 0; row < 4; row++) {
            GameView.tileGrid[row][4].state = 2;
        }
        GameView.advanceProgress();
        assertTrue(GameView.levelComplete);
        assertEquals(4, GameView.currentColumn);
        assertFalse(GameView.canContinue());

        // The activity was paused in setUp, so it is resumed for the loop to handle code 38; the
        // save is then expected to hold 4 in byte 3 and 2 in byte 7.
        host.controller.resume();
        host.post(38);
        host.waitFor(() -> Host.saved(3) == 4 && Host.saved(7) == 2);
    }
}
