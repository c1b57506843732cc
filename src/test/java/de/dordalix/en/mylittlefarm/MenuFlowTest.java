/*
 * Walks the menu screens end to end: intros, language choice, the sound question and setting,
 * title, main menu rows, help pages, and the new-game and quit questions. Each test starts the
 * game through Host, sometimes after writing a save file or seeding progress, drives it with keys,
 * taps and posted codes, and checks the next screen, GameView's statics and the bytes the loop
 * writes to the save file. Save bytes are polled because the loop writes them on its own thread.
 */
package de.dordalix.en.mylittlefarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenuFlowTest extends Hosted {
    @Test
    public void introsAdvanceByThemselvesAndOnATapThenTheLanguageList() {
        host = Host.start();
        IntroScreen publisher = host.find(IntroScreen.class);
        // The first intro has a webLogo and the second has none; the wait needs the new one on the
        // stage, not just the old one gone.
        assertNotNull(Host.field(publisher, "webLogo"));
        host.waitFor(() -> host.find(IntroScreen.class) != publisher && host.find(IntroScreen.class) != null);
        IntroScreen partner = host.waitForScreen(IntroScreen.class);
        assertNull(Host.field(partner, "webLogo"));
        // A tap at the screen centre skips the second intro.
        host.tap(GameView.centerX, GameView.centerY);
        assertNotNull(host.waitForScreen(MainScreen.class));
    }

    @Test
    public void withASaveTheSoundQuestionComesAndEachAnswerIsKept() throws Exception {
        // An eight-byte save; with it, the sound question follows the intros, and byte 1 is later
        // expected to turn 0 when the sound is declined.
        Host.writeSave((byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 1, (byte) 1, (byte) 1, (byte) 0);
        host = Host.start();
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        host.waitForScreen(IntroScreen.class);
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        host.waitForScreen(ConfirmScreen.class);
        // The left softkey answers yes: musicOn and track 0 playing.
        host.tapLeftSoftkey();
        host.waitForScreen(SplashScene.class);
        assertTrue(GameView.musicOn);
        assertTrue(GameView.sound.isPlaying(0));

        // Code 25 asks again; the right softkey answers no, which stops the music and saves 0 in
        // byte 1.
        host.post(25);
        host.waitForScreen(ConfirmScreen.class);
        host.tapRightSoftkey();
        host.waitForScreen(SplashScene.class);
        host.waitFor(() -> Host.saved(1) == 0);
        assertFalse(GameView.musicOn);
        assertFalse(GameView.sound.isPlaying(0));
    }

    @Test
    public void chosenLanguageIsSavedAndUsedFromThenOn() throws Exception {
        host = Host.startOn(20);
        host.waitForScreen(MainScreen.class);
        // Two downs pick the third language row, which is saved as byte 0 = 4 and kept in
        // saveSlot; text 10 then comes in that language.
        host.key(KeyEvent.KEYCODE_DPAD_DOWN);
        host.key(KeyEvent.KEYCODE_DPAD_DOWN);
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        host.waitForScreen(BoardScreen.class);
        host.waitFor(() -> Host.saved(0) == 4);
        assertEquals(4, GameView.saveSlot);
        assertEquals("Música", SpriteHolder.getText(10));
    }

    @Test
    public void soundSettingTogglesTwiceBackToItsFirstStateSavingEachTime() throws Exception {
        host = Host.startOn(32);
        host.waitForScreen(BoardScreen.class);
        // Comparing by identity with Boolean.TRUE works because reflection boxes a boolean field
        // to the cached instance.
        assertTrue(Host.field(host.find(ToggleButton.class), "isOn") == Boolean.TRUE);
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        // Select turns the sound off (muted, byte 1 = 0), and the left softkey turns it on again
        // (musicOn, byte 1 = 1), so two changes end where it began.
        host.waitFor(() -> GameView.sound.muted && Host.saved(1) == 0);
        host.tapLeftSoftkey();
        host.waitFor(() -> GameView.musicOn && Host.saved(1) == 1);
        assertTrue(GameView.sound.isPlaying(0));
        host.tapRightSoftkey();
        host.waitForScreen(SplashScene.class);
    }

    @Test
    public void titleGoesToTheMenuOnSelect() {
        host = Host.startOn(27);
        host.waitForScreen(SplashScene.class);
        // ENTER acts as select here, as DPAD_CENTER does elsewhere.
        host.key(KeyEvent.KEYCODE_ENTER);
        assertNotNull(host.waitForScreen(MenuScreen.class));
        // The menu's icons and the softkeys come from their own sheets: ten icons, three keys.
        assertEquals(10, GameView.loadSprite(GameView.menuIconsId).frameCount);
        assertEquals(3, GameView.loadSprite(GameView.softkeysId).frameCount);
    }

    @Test
    public void menuRowsWithProgressOpenTheirScreensAndKeepTheirPlace() {
        host = Host.start();
        // One won tile gives the menu its progress rows.
        GameView.tileGrid[0][0].state = 2;
        Class<?>[] rows = { GameplayScene.class, HomeScreen.class, BoardScreen.class, HeaderPanel.class, HomeScreen.class,
                StartScreen.class };
        for (int i = 0; i < rows.length; i++) {
            host.post(22);
            host.waitForScreen(MenuScreen.class);
            // Math.min(i, 1) is 0 for the first row and 1 after: the menu keeps its place, so one
            // more down reaches the next row, e.g. for i = 2 the cursor left on row 1 moves to row
            // 2, BoardScreen.
            for (int down = 0; down < Math.min(i, 1); down++) {
                host.key(KeyEvent.KEYCODE_DPAD_DOWN);
            }
            host.key(KeyEvent.KEYCODE_DPAD_CENTER);
            host.waitForScreen(rows[i]);
        }
        // Opening the farm through the first row, with progress, did not set showFarmWelcome.
        assertFalse(GameView.showFarmWelcome);
        host.post(22);
        host.waitForScreen(MenuScreen.class);
        // The menu's right softkey leads to the quit question, StartScreen.
        host.tapRightSoftkey();
        assertNotNull(host.waitForScreen(StartScreen.class));
    }

    @Test
    public void newGameWithoutProgressStartsAtOnceWithHints() {
        host = Host.startOn(22);
        host.waitForScreen(MenuScreen.class);
        // Without progress, the first row starts a game at once, with the farm welcome and shop
        // 3's hint set.
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        host.waitForScreen(GameplayScene.class);
        assertTrue(GameView.showFarmWelcome);
        assertTrue(GameView.showShopHint[3]);
    }

    @Test
    public void helpPagesTurnWithKeysAndArrowsAndReturnToTheMenu() {
        host = Host.startOn(37);
        host.waitForScreen(HeaderPanel.class);
        // Right, the next arrow and left each turn one page, 0 to 1 to 2 to 1, which needs at
        // least three pages.
        PagedTextList pages = host.find(PagedTextList.class);
        assertTrue((Integer) Host.field(pages, "pageCount") > 1);
        host.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(1, Host.field(pages, "pageIndex"));
        MovingSprite next = (MovingSprite) Host.field(pages, "nextButton");
        host.tap(next.getCenterX(), next.getCenterY());
        assertEquals(2, Host.field(pages, "pageIndex"));
        host.key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(1, Host.field(pages, "pageIndex"));
        host.tapRightSoftkey();
        assertNotNull(host.waitForScreen(MenuScreen.class));
    }

    @Test
    public void newGameQuestionResetsProgressOnYesAndReturnsOnNo() {
        host = Host.start();
        GameView.tileGrid[0][0].state = 2;
        // Code 45 with progress asks first: no returns to the menu; yes puts tile [0][0] back from
        // 2 to 1, sets the welcome again, and the farm replaces the question.
        host.post(45);
        host.waitForScreen(HomeScreen.class);
        host.tapRightSoftkey();
        host.waitForScreen(MenuScreen.class);
        host.post(45);
        HomeScreen question = host.waitForScreen(HomeScreen.class);
        host.tapLeftSoftkey();
        host.waitForScreen(GameplayScene.class);
        assertNotSame(question, host.find(HomeScreen.class));
        assertEquals(1, GameView.tileGrid[0][0].state);
        assertTrue(GameView.showFarmWelcome);
    }

    @Test
    public void quitQuestionReturnsOnNoAndEndsTheGameOnYes() throws Exception {
        host = Host.startOn(23);
        host.waitForScreen(StartScreen.class);
        host.tapRightSoftkey();
        host.waitForScreen(MenuScreen.class);
        host.post(23);
        host.waitForScreen(StartScreen.class);
        // Yes ends the loop thread and finishes the activity; Hosted's stop then runs on a game
        // that has already ended.
        host.tapLeftSoftkey();
        host.loop().join(3000);
        assertFalse(host.loop().isAlive());
        assertTrue(host.activity.isFinishing());
    }
}
