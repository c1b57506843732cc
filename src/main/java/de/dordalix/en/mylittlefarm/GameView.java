/*
 * Runs the game on an Android drawing surface with one worker thread. The surface callbacks start
 * that thread. It registers its images, fonts and sounds by name, builds the 4-by-5 tile grid and
 * then loops until finished is set. Key, touch and lifecycle events from the UI thread become
 * boolean flags or Command objects in a shared static queue. Each frame the loop sends the flags
 * to the stage's target widgets, drains the queue, updates and paints the widget scene into an
 * off-screen buffer, and copies that buffer to the screen. A small private save file keeps
 * settings and the progress of the current tile column.
 */
package de.dordalix.en.mylittlefarm;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

public final class GameView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    /**
     * One entry for each value of sizeClass, so the table can be read through pickInt.
     */
    static final int[] gravityTable = { 65536, 87162, 131072 };

    /**
     * Half of screenWidth, rounded down; recomputed in run and on every size change from command
     * 46.
     */
    static int centerX;

    /**
     * Half of screenHeight, rounded down, kept in step with centerX.
     */
    static int centerY;

    /**
     * Appends a name and decoded-bitmap pair with the bitmap still null, and returns the entry's
     * index as the handle. Decoding waits until loadBitmap asks for it. Handles are plain
     * positions in bitmapCache, so entries must never be removed or reordered. The short cast
     * wraps once there are more than 32767 entries.
     */
    private static short registerBitmap(String bitmapName) {
        short handle = (short) bitmapCache.size();
        Object[] entry = new Object[] { bitmapName, null };
        bitmapCache.addElement(entry);
        return handle;
    }

    /**
     * Records how to cut a registered bitmap into cells. The entry holds the bitmap handle, the
     * cell width, the cell height and an empty slot for the ImageSheet that loadSprite builds
     * later. A width or height of 0 means the whole image is one frame. The returned handle is the
     * entry's index in drawableCache, which run must create before any call here.
     */
    private static short registerDrawable(int bitmapHandle, int cellWidth, int cellHeight) {
        short handle = (short) drawableCache.size();
        Object[] entry = new Object[] { new Short((short) bitmapHandle), new Short((short) cellWidth),
                new Short((short) cellHeight), null };
        drawableCache.addElement(entry);
        return handle;
    }

    /**
     * Registers a font as a drawable handle plus an empty slot for its SpriteHolder; the handle is
     * the index in fontCache.
     */
    private static short registerFont(int drawableHandle) {
        short handle = (short) fontCache.size();
        Object[] entry = new Object[] { new Short((short) drawableHandle), null };
        fontCache.addElement(entry);
        return handle;
    }

    /**
     * Drops every pending key press and stops all four auto-repeats, so a key held across a screen
     * switch or a lost surface does not fire on the next screen. The repeat counters are left as
     * they are, because each repeat start sets its counter to -5 again.
     */
    private void resetInputFlags() {
        this.leftHeld = false;
        this.rightHeld = false;
        this.upHeld = false;
        this.downHeld = false;
        this.selectHeld = false;
        this.leftSoftkeyHeld = false;
        this.rightSoftkeyHeld = false;
        this.upRepeating = false;
        this.downRepeating = false;
        this.leftRepeating = false;
        this.rightRepeating = false;
    }

    /**
     * Returns the ImageSheet for a drawable handle and builds it on first use from the decoded
     * bitmap and the stored cell size. If the bitmap fails to load, the slot stays null and the
     * next call tries again. A bad handle throws inside the try and also yields null, so callers
     * must handle a null result.
     */
    static ImageSheet loadSprite(int drawableHandle) {
        ImageSheet result = null;
        try {
            Object[] entry = (Object[]) drawableCache.elementAt(drawableHandle);
            if (entry[3] == null) {
                short bitmapId = ((Short) entry[0]).shortValue();
                short cellWidth = ((Short) entry[1]).shortValue();
                short cellHeight = ((Short) entry[2]).shortValue();
                Bitmap bmp = loadBitmap(bitmapId);
                if (bmp != null) {
                    // A grid is cut only when both cell sizes are positive; the 0,0 registrations
                    // in run take the whole-image constructor.
                    if (cellWidth > 0 && cellHeight > 0) {
                        entry[3] = new ImageSheet(bmp, cellWidth, cellHeight);
                    } else {
                        entry[3] = new ImageSheet(bmp);
                    }
                }
            }
            result = (ImageSheet) entry[3];
        } catch (Exception e) {
            // Nothing to do
        }
        return result;
    }

    /**
     * Builds the font holder around its drawable's sheet on first use and caches it until
     * releaseCaches releases it. The holder is built from whatever loadSprite returns, including
     * null.
     */
    static SpriteHolder loadSpriteHolder(int handle) {
        SpriteHolder result = null;
        try {
            Object[] entry = (Object[]) fontCache.elementAt(handle);
            if (entry[1] == null) {
                entry[1] = new SpriteHolder(loadSprite(((Short) entry[0]).shortValue()));
            }
            result = (SpriteHolder) entry[1];
        } catch (Exception e) {
            // Nothing to do
        }
        return result;
    }

    /**
     * Decodes a registered image the first time it is requested and keeps it until releaseCaches
     * or clearBitmap clears the slot. The extension is cut at the last dot and a prefix chosen by
     * sizeClass is added. With sizeClass 1, "font.png" is looked up as drawable "m_font". If no
     * such resource exists, plain "font" is tried instead.
     */
    static Bitmap loadBitmap(int bitmapHandle) {
        Bitmap result = null;
        try {
            Object[] entry = (Object[]) bitmapCache.elementAt(bitmapHandle);
            if (entry[1] == null) {
                String bitmapName = (String) entry[0];
                // For a name without a dot, lastIndexOf returns -1, so substring throws and the
                // method returns null.
                String name = bitmapName.substring(0, bitmapName.lastIndexOf("."));
                String prefix = (sizeClass == 0) ? "l_" : sizeClass == 1 ? "m_" : "h_";
                int resId = resources.getIdentifier(prefix + name, "drawable", "de.dordalix.en.mylittlefarm");
                if (resId == 0) {
                    resId = resources.getIdentifier(name, "drawable", "de.dordalix.en.mylittlefarm");
                }
                android.graphics.BitmapFactory.Options opts = new android.graphics.BitmapFactory.Options();
                // Turning off inScaled stops the decoder from rescaling by screen density, so the
                // decoded pixel sizes stay in line with the per-size cell sizes registered in run.
                opts.inScaled = false;
                entry[1] = BitmapFactory.decodeResource(resources, resId, opts);
            }
            result = (Bitmap) entry[1];
        } catch (Exception e) {
            // Nothing to do
        }
        return result;
    }

    /**
     * Frees one decoded image but keeps its registration, so the next loadBitmap decodes it again.
     * An ImageSheet already built from it in drawableCache is not touched.
     */
    static void clearBitmap(int bitmapHandle) {
        try {
            Object[] entry = (Object[]) bitmapCache.elementAt(bitmapHandle);
            entry[1] = null;
        } catch (Exception e) {
            // Nothing to do
        }
    }

    /**
     * Copies the whole back buffer onto the surface. lockCanvas returns null while no surface is
     * available, and then the frame is skipped without error.
     */
    private void flushCanvas() {
        Canvas directCanvas = holder.lockCanvas();
        if (directCanvas != null) {
            directCanvas.drawBitmap(backBuffer.buffer, 0.0F, 0.0F, null);
            holder.unlockCanvasAndPost(directCanvas);
        }
    }

    /**
     * Fills the given area of the back buffer with opaque black and shows it at once. The clip is
     * reset first, so an earlier clip rectangle cannot leave part of the old picture.
     */
    private void drawFrame(int width, int height) {
        backBuffer.setColor(0xFF000000);
        backBuffer.setClipRect(0, 0, width, height);
        backBuffer.fillRect(0, 0, width, height);
        flushCanvas();
    }

    private void redraw() {
        drawFrame(screenWidth, screenHeight);
    }

    /**
     * Drops every decoded bitmap, ImageSheet and font holder but keeps all registrations, so
     * handles stay valid and each object is rebuilt when next requested. Screen switches call this
     * between clearing the stage and adding the new screen, so the new screen decodes only the
     * images it asks for.
     */
    private static void releaseCaches() {
        for (int i = 0; i < bitmapCache.size(); i++) {
            Object[] entry = (Object[]) bitmapCache.elementAt(i);
            entry[1] = null;
        }
        for (int i = 0; i < drawableCache.size(); i++) {
            Object[] entry = (Object[]) drawableCache.elementAt(i);
            entry[3] = null;
        }
        for (int i = 0; i < fontCache.size(); i++) {
            Object[] entry = (Object[]) fontCache.elementAt(i);
            // Font holders get an explicit release; bitmaps and sheets are only unreferenced.
            if (entry[1] != null) {
                ((SpriteHolder) entry[1]).release();
                entry[1] = null;
            }
        }
        // Asks for a collection so the memory of the dropped images can be reclaimed before the
        // next screen decodes its own.
        System.gc();
    }

    /**
     * One-shot press flags. Each is set by a key, a queued command or the auto-repeat, handled
     * once at the start of the next pass, then cleared.
     */
    private boolean upHeld;

    private boolean downHeld;

    private boolean leftHeld;

    private boolean rightHeld;

    private boolean selectHeld;

    private boolean leftSoftkeyHeld;

    private boolean rightSoftkeyHeld;

    /**
     * Commands waiting for the game thread, in posting order. Every access locks this Vector. The
     * frame loop holds the lock for a whole drain, so postMessage from another thread waits until
     * that drain ends.
     */
    private static Vector messageQueue;

    private Thread thread;

    /**
     * Guards pauseGame and resumeGame so that each posts its command only on a real change. While
     * it is true, the frame loop skips updateAll but still drains messages and paints.
     */
    private boolean paused = false;

    /**
     * Ends the frame loop at the top of its next pass; set by requestExit or by command 24.
     */
    private boolean finished;

    /**
     * Static so the static drawing helpers can reach the surface; set in the constructor.
     */
    private static SurfaceHolder holder;

    static int screenWidth;

    static int screenHeight;

    /**
     * Root of the widget scene; each screen change clears it and adds one new top widget.
     */
    static WidgetScene stage;

    private static Vector bitmapCache;

    private static Vector drawableCache;

    private static Vector fontCache;

    static Hashtable stringCache;

    static SoundManager sound;

    static MyLittleFarm activity;

    static Resources resources;

    /**
     * Wall-clock times of one loop pass, used only to pad the pass to 50 ms.
     */
    private long frameStartMs;

    private long frameEndMs;

    private long frameDurationMs;

    static boolean musicOn;

    /**
     * Four rows by five columns of tiles. The column index is the progress step, and each tile's
     * state holds 0, 1 or 2 as set by setProgress and advanceProgress.
     */
    static SpriteDef[][] tileGrid;

    /**
     * Cleared when the menu opens and by the hint commands 36 and 42.
     */
    static SpriteDef selectedTile;

    /**
     * Created in run; randomInt and randomAny depend on it.
     */
    private static Random random;

    /**
     * Registers for surface callbacks and creates the queue and string table before any callback
     * can post to them. The static fields are overwritten by each new instance, so they point at
     * the newest GameView.
     */
    public GameView(MyLittleFarm mainActivity) {
        super(mainActivity);
        holder = getHolder();
        holder.addCallback(this);
        this.setFocusable(true);
        activity = mainActivity;
        messageQueue = new Vector(10, 10);
        stringCache = new Hashtable(10);
        finished = false;
    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder) {
        // The first surface starts the game thread. A surface created again after being destroyed
        // only resumes the game. Size changes arrive separately through surfaceChanged.
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        } else {
            resumeGame();
        }
    }

    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Posts the new size as command 46, so the back buffer and layout change on the game
        // thread, not on the UI thread.
        postMessage(new Command((short) 46, new int[] { width, height }));
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {
        // Pausing and clearing the held keys keeps a press made before the surface went away from
        // firing after it returns.
        this.pauseGame();
        this.resetInputFlags();
    }

    final void pauseGame() {
        // Posts command 47 once per pause; calls while already paused do nothing.
        if (!paused) {
            paused = true;
            postMessage(new Command((short) 47));
        }
    }

    final void resumeGame() {
        // Posts command 48 only if a pause was recorded, so a resume without a pause posts
        // nothing.
        if (paused) {
            paused = false;
            postMessage(new Command((short) 48));
        }
    }

    final void requestExit() {
        // Only sets the flag. The loop finishes its current pass, then releases sounds and
        // finishes the activity.
        finished = true;
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first down event of a press is handled. System key repeats return false because
        // the frame loop makes its own repeats from the Repeating flags.
        if (event.getRepeatCount() != 0) {
            return false;
        }
        switch (keyCode) {
            case (KeyEvent.KEYCODE_DPAD_UP):
                upHeld = true;
                upRepeating = true;
                // Starting the counter at -5 makes the first auto-repeat come later than the ones
                // after it; the counting happens after the queue drain in run.
                upRepeatCount = -5;
                return true;
            case (KeyEvent.KEYCODE_DPAD_DOWN):
                downHeld = true;
                downRepeating = true;
                downRepeatCount = -5;
                return true;
            case (KeyEvent.KEYCODE_DPAD_LEFT):
                leftHeld = true;
                leftRepeating = true;
                leftRepeatCount = -5;
                return true;
            case (KeyEvent.KEYCODE_DPAD_RIGHT):
                rightHeld = true;
                rightRepeating = true;
                rightRepeatCount = -5;
                return true;
            case (KeyEvent.KEYCODE_DPAD_CENTER):
            case (KeyEvent.KEYCODE_ENTER):
                // Select has no auto-repeat: one press gives exactly one onSelect.
                selectHeld = true;
                return true;
            default:
                break;
        }
        return false;
    }

    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent event) {
        // Release only stops the auto-repeat. A press that has not been handled yet still fires
        // once.
        switch (keyCode) {
            case (KeyEvent.KEYCODE_DPAD_UP):
                upRepeating = false;
                return true;
            case (KeyEvent.KEYCODE_DPAD_DOWN):
                downRepeating = false;
                return true;
            case (KeyEvent.KEYCODE_DPAD_LEFT):
                leftRepeating = false;
                return true;
            case (KeyEvent.KEYCODE_DPAD_RIGHT):
                rightRepeating = false;
                return true;
            default:
                break;
        }
        return false;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Down, up and move become commands 16, 18 and 17 with the pointer position cut to whole
        // pixels. The method returns true for every event so the view keeps getting the rest of
        // the gesture. Other actions, such as cancel, are consumed without a command.
        int action = event.getAction();
        int pointerX = (int) event.getX();
        int pointerY = (int) event.getY();
        if (action == MotionEvent.ACTION_DOWN) {
            postMessage(new Command((short) 16, new Integer[] { new Integer(pointerX), new Integer(pointerY) }));
        } else if (action == MotionEvent.ACTION_UP) {
            postMessage(new Command((short) 18, new Integer[] { new Integer(pointerX), new Integer(pointerY) }));
        } else if (action == MotionEvent.ACTION_MOVE) {
            postMessage(new Command((short) 17, new Integer[] { new Integer(pointerX), new Integer(pointerY) }));
        }
        return true;
    }

    /**
     * Set in run to 0, 1 or 2 from the smaller screen side. It is the index into every per-size
     * table and chooses the image prefix in loadBitmap. Later surface size changes do not
     * recompute it.
     */
    private static byte sizeClass = 0;

    private static final byte SIZE_SMALL = 0;

    private static final byte SIZE_MEDIUM = 1;

    private static final byte SIZE_LARGE = 2;

    /**
     * Cell width and height in pixels of each grid sheet, one value per size class, read by
     * sizeClass when run registers the sheets; font2 reuses the font sizes.
     */
    private static final byte[] fontSpacingX = { 9, 9, 18 };

    private static final byte[] fontSpacingY = { 13, 13, 26 };

    private static final byte[] softkeysSpacingX = { 32, 48, 64 };

    private static final byte[] softkeysSpacingY = { 32, 48, 64 };

    private static final byte[] menuIconsSpacingX = { 32, 48, 64 };

    private static final byte[] menuIconsSpacingY = { 32, 48, 64 };

    private static final byte[] borderSpacingX = { 13, 16, 16 };

    private static final byte[] borderSpacingY = { 13, 16, 16 };

    private static final byte[] scrollSpacingX = { 32, 48, 64 };

    private static final byte[] scrollSpacingY = { 32, 48, 64 };

    private static final short[] avatarSpacingX = { 34, 45, 68 };

    private static final short[] avatarSpacingY = { 36, 48, 72 };

    private static final byte[] timebarSpacingX = { 13, 17, 26 };

    private static final byte[] timebarSpacingY = { 13, 17, 26 };

    private static final byte[] miniorbsSpacingX = { 19, 25, 38 };

    private static final byte[] miniorbsSpacingY = { 19, 25, 38 };

    private static final byte[] miniorbFontSpacingX = { 9, 9, 18 };

    private static final byte[] miniorbFontSpacingY = { 9, 9, 18 };

    private static final byte[] cursorSpacingX = { 6, 9, 14 };

    private static final byte[] cursorSpacingY = { 11, 17, 28 };

    private static final short[] explosionSpacingX = { 35, 45, 58 };

    private static final short[] explosionSpacingY = { 35, 45, 58 };

    private static final short[] matchSpacingX = { 25, 35, 56 };

    private static final short[] matchSpacingY = { 25, 35, 56 };

    private static final short[] orbsSpacingX = { 25, 35, 56 };

    private static final short[] orbsSpacingY = { 25, 35, 56 };

    /**
     * Bitmap handles of the tile images; each is passed as both image handles of one tile in
     * tileGrid.
     */
    private static short growing0Id;

    private static short growing1Id;

    private static short growing2Id;

    private static short growing3Id;

    private static short growing4Id;

    private static short animals0Id;

    private static short animals1Id;

    private static short animals2Id;

    private static short animals3Id;

    private static short animals4Id;

    private static short power0Id;

    private static short power1Id;

    private static short power2Id;

    private static short power3Id;

    private static short power4Id;

    private static short house0Id;

    private static short house1Id;

    private static short house2Id;

    private static short house3Id;

    private static short house4Id;

    /**
     * Drawable handles of the two font sheets, which registerFont later wraps in run.
     */
    private static short fontId;

    private static short font2Id;

    /**
     * Drawable handles for loadSprite; their values depend on the order of the registration calls
     * in run.
     */
    static short menuIconsId;

    static short softkeysId;

    static short publisherLogoId;

    static short publisherWebLogoId;

    static short partnerLogoId;

    static short splashCowHeadId;

    static short splashCowBodyId;

    static short splashFenceBoardId;

    static short splashFencePillarId;

    static short splashFencePillar2Id;

    static short splashGirlId;

    static short splashBoyId;

    static short splashOstrichId;

    static short splashPigId;

    static short splashTitleId;

    static short splashHillId;

    static short splashGrassId;

    static short splashHouseId;

    static short splashWindmillId;

    static short menuIconHlId;

    static short bgTileId;

    static short boardBgTileId;

    static short hudBgTileId;

    static short farmId;

    static short farmGrassId;

    static short farmHillsId;

    static short townId;

    static short townShop0Id;

    static short townShop1Id;

    static short townShop2Id;

    static short townShop3Id;

    static short padlockId;

    static short soldId;

    static short hourglassId;

    static short borderId;

    static short scrollButtonsId;

    static short avatarId;

    static short timebarId;

    static short miniorbsId;

    static short miniorbFontId;

    static short cursorArrowsId;

    static short explosionId;

    static short matchEffectId;

    static short orbsId;

    /**
     * Starts equal to the handle that run assigns: the first font registered gets 0.
     */
    static short fontHandle = 0;

    static short font2Handle = 1;

    static boolean started = false;

    /**
     * Four hint flags, all set by command 36 and all cleared by command 42.
     */
    static boolean[] showShopHint = new boolean[4];

    /**
     * Written as the first byte of the save file; command 21 sets it from its payload just before
     * saving.
     */
    static byte saveSlot = 0;

    /**
     * Set by advanceProgress when the last column is finished; cleared by command 36.
     */
    static boolean levelComplete;

    static boolean showFarmWelcome;

    static boolean showFarmHint;

    static boolean showTownHint;

    static boolean showPuzzleHint;

    /**
     * Column of tileGrid in play, from 0 to 4; only this column's states go into the save file.
     */
    static byte currentColumn;

    /**
     * 0 when the height is at least the width, otherwise 1; set in run and on each size change.
     */
    static byte orientation;

    /**
     * Stored as the third byte of the save file and restored by loadGame.
     */
    private static boolean tutorialSeen;

    static byte displayMode;

    static byte difficulty;

    /**
     * True while a direction key is held. Each pass adds one to the matching counter and sets the
     * held flag when the counter reaches 3.
     */
    private boolean upRepeating;

    private boolean downRepeating;

    private boolean leftRepeating;

    private boolean rightRepeating;

    private int upRepeatCount;

    private int downRepeatCount;

    private int leftRepeatCount;

    private int rightRepeatCount;

    @Override
    public final void run() {
        resources = activity.getResources();
        int minDim = Math.min(getWidth(), getHeight());
        // The smaller side decides the class. A 360 by 640 surface gives 360, which is not below
        // 320 but is below 480, so it selects SIZE_MEDIUM.
        if (minDim < 320) {
            sizeClass = SIZE_SMALL;
        } else if (minDim < 480) {
            sizeClass = SIZE_MEDIUM;
        } else {
            sizeClass = SIZE_LARGE;
        }
        // The caches are created here, so a load call made before run reaches this point throws
        // inside its try and returns null.
        bitmapCache = new Vector(100, 50);
        drawableCache = new Vector(100, 50);
        fontCache = new Vector(2, 1);
        // These three handles are not stored; being the first registrations, they are 0, 1 and 2.
        registerBitmap("game1.png");
        registerBitmap("game2.png");
        registerBitmap("game3.png");
        growing0Id = registerBitmap("growing_0.png");
        growing1Id = registerBitmap("growing_1.png");
        growing2Id = registerBitmap("growing_2.png");
        growing3Id = registerBitmap("growing_3.png");
        growing4Id = registerBitmap("growing_4.png");
        animals0Id = registerBitmap("animals_0.png");
        animals1Id = registerBitmap("animals_1.png");
        animals2Id = registerBitmap("animals_2.png");
        animals3Id = registerBitmap("animals_3.png");
        animals4Id = registerBitmap("animals_4.png");
        power0Id = registerBitmap("power_0.png");
        power1Id = registerBitmap("power_1.png");
        power2Id = registerBitmap("power_2.png");
        power3Id = registerBitmap("power_3.png");
        power4Id = registerBitmap("power_4.png");
        house0Id = registerBitmap("house_0.png");
        house1Id = registerBitmap("house_1.png");
        house2Id = registerBitmap("house_2.png");
        house3Id = registerBitmap("house_3.png");
        house4Id = registerBitmap("house_4.png");
        // The font image is registered separately because its drawable handle is passed to
        // registerFont further down.
        int fontImg = registerBitmap("font.png");
        fontId = registerDrawable(fontImg, fontSpacingX[sizeClass], fontSpacingY[sizeClass]);
        int font2Img = registerBitmap("font2.png");
        font2Id = registerDrawable(font2Img, fontSpacingX[sizeClass], fontSpacingY[sizeClass]);
        menuIconsId = registerDrawable(registerBitmap("menu_icons.png"), menuIconsSpacingX[sizeClass], menuIconsSpacingY[sizeClass]);
        softkeysId = registerDrawable(registerBitmap("softkeys.png"), softkeysSpacingX[sizeClass], softkeysSpacingY[sizeClass]);
        borderId = registerDrawable(registerBitmap("border.png"), borderSpacingX[sizeClass], borderSpacingY[sizeClass]);
        scrollButtonsId = registerDrawable(registerBitmap("scroll_buttons.png"), scrollSpacingX[sizeClass], scrollSpacingY[sizeClass]);
        avatarId = registerDrawable(registerBitmap("avatar.png"), avatarSpacingX[sizeClass], avatarSpacingY[sizeClass]);
        timebarId = registerDrawable(registerBitmap("timebar.png"), timebarSpacingX[sizeClass], timebarSpacingY[sizeClass]);
        miniorbsId = registerDrawable(registerBitmap("miniorbs.png"), miniorbsSpacingX[sizeClass], miniorbsSpacingY[sizeClass]);
        miniorbFontId = registerDrawable(registerBitmap("miniorb_font.png"), miniorbFontSpacingX[sizeClass], miniorbFontSpacingY[sizeClass]);
        cursorArrowsId = registerDrawable(registerBitmap("cursor_arrows.png"), cursorSpacingX[sizeClass], cursorSpacingY[sizeClass]);
        explosionId = registerDrawable(registerBitmap("explosion.png"), explosionSpacingX[sizeClass], explosionSpacingY[sizeClass]);
        matchEffectId = registerDrawable(registerBitmap("match_effect.png"), matchSpacingX[sizeClass], matchSpacingY[sizeClass]);
        orbsId = registerDrawable(registerBitmap("orbs.png"), orbsSpacingX[sizeClass], orbsSpacingY[sizeClass]);
        // A cell size of 0,0 makes loadSprite treat each of these images as a single whole frame.
        publisherLogoId = registerDrawable(registerBitmap("softgameslogo.png"), 0, 0);
        publisherWebLogoId = registerDrawable(registerBitmap("softgamesde.png"), 0, 0);
        partnerLogoId = registerDrawable(registerBitmap("mobileforce.png"), 0, 0);
        splashCowHeadId = registerDrawable(registerBitmap("splash_cow_head.png"), 0, 0);
        splashCowBodyId = registerDrawable(registerBitmap("splash_cow_body.png"), 0, 0);
        splashFenceBoardId = registerDrawable(registerBitmap("splash_fence_board.png"), 0, 0);
        splashFencePillarId = registerDrawable(registerBitmap("splash_fence_pillar.png"), 0, 0);
        splashFencePillar2Id = registerDrawable(registerBitmap("splash_fence_pillar2.png"), 0, 0);
        splashGirlId = registerDrawable(registerBitmap("splash_girl.png"), 0, 0);
        splashBoyId = registerDrawable(registerBitmap("splash_boy.png"), 0, 0);
        splashOstrichId = registerDrawable(registerBitmap("splash_ostrich.png"), 0, 0);
        splashPigId = registerDrawable(registerBitmap("splash_pig.png"), 0, 0);
        splashTitleId = registerDrawable(registerBitmap("splash_title.png"), 0, 0);
        splashHillId = registerDrawable(registerBitmap("splash_hill.png"), 0, 0);
        splashGrassId = registerDrawable(registerBitmap("splash_grass.png"), 0, 0);
        splashHouseId = registerDrawable(registerBitmap("splash_house.png"), 0, 0);
        splashWindmillId = registerDrawable(registerBitmap("splash_windmill.png"), 0, 0);
        menuIconHlId = registerDrawable(registerBitmap("menu_icon_hl.png"), 0, 0);
        bgTileId = registerDrawable(registerBitmap("bg_tile.png"), 0, 0);
        boardBgTileId = registerDrawable(registerBitmap("board_bg_tile.png"), 0, 0);
        hudBgTileId = registerDrawable(registerBitmap("hud_bg_tile.png"), 0, 0);
        farmId = registerDrawable(registerBitmap("farm.png"), 0, 0);
        farmGrassId = registerDrawable(registerBitmap("farm_grass.png"), 0, 0);
        farmHillsId = registerDrawable(registerBitmap("farm_hills.png"), 0, 0);
        townId = registerDrawable(registerBitmap("town.png"), 0, 0);
        townShop0Id = registerDrawable(registerBitmap("town_shop_0.png"), 0, 0);
        townShop1Id = registerDrawable(registerBitmap("town_shop_1.png"), 0, 0);
        townShop2Id = registerDrawable(registerBitmap("town_shop_2.png"), 0, 0);
        townShop3Id = registerDrawable(registerBitmap("town_shop_3.png"), 0, 0);
        padlockId = registerDrawable(registerBitmap("padlock.png"), 0, 0);
        soldId = registerDrawable(registerBitmap("sold.png"), 0, 0);
        hourglassId = registerDrawable(registerBitmap("hourglass.png"), 0, 0);
        // The font cache is empty until here, so these calls return 0 and 1, the same values
        // fontHandle and font2Handle start with. Registering another font first would change
        // them.
        fontHandle = registerFont(fontId);
        font2Handle = registerFont(font2Id);
        // Slot 0 holds the track that the menu, scene and music-toggle commands check and start
        // with playSound(0, false).
        sound = new SoundManager(3);
        sound.loadSound(0, "/music.mid", -1);
        sound.loadSound(1, "/match3.mid", 1);
        sound.loadSound(2, "/match4.mid", 1);
        screenWidth = getWidth();
        screenHeight = getHeight();
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;
        // Computed the same way as in command 46, so both paths agree on the orientation value.
        orientation = screenHeight >= screenWidth ? (byte) 0 : (byte) 1;
        stage = new WidgetScene();
        stage.setBounds(0, 0, screenWidth, screenHeight);
        random = new Random();
        // Row 0 uses the growing images with codes 100 to 104, row 1 the animals images with 110
        // to 114, row 2 the house images with 105 to 109, and row 3 the power images with 115 to
        // 119. Each tile also gets an x and y offset for the current size class.
        tileGrid = new SpriteDef[4][5];
        tileGrid[0][0] = new SpriteDef(growing0Id, growing0Id, (short) 100, 2, rowXs1[sizeClass], rowYs1[sizeClass]);
        tileGrid[0][1] = new SpriteDef(growing1Id, growing1Id, (short) 101, 2, rowXs2[sizeClass], rowYs2[sizeClass]);
        tileGrid[0][2] = new SpriteDef(growing2Id, growing2Id, (short) 102, 2, rowXs3[sizeClass], rowYs3[sizeClass]);
        tileGrid[0][3] = new SpriteDef(growing3Id, growing3Id, (short) 103, 2, rowXs4[sizeClass], rowYs4[sizeClass]);
        tileGrid[0][4] = new SpriteDef(growing4Id, growing4Id, (short) 104, 2, rowXs5[sizeClass], rowYs5[sizeClass]);
        tileGrid[1][0] = new SpriteDef(animals0Id, animals0Id, (short) 110, 2, cropXs1[sizeClass], cropYs1[sizeClass]);
        tileGrid[1][1] = new SpriteDef(animals1Id, animals1Id, (short) 111, 2, cropXs2[sizeClass], cropYs2[sizeClass]);
        tileGrid[1][2] = new SpriteDef(animals2Id, animals2Id, (short) 112, 2, cropXs3[sizeClass], cropYs3[sizeClass]);
        tileGrid[1][3] = new SpriteDef(animals3Id, animals3Id, (short) 113, 2, cropXs4[sizeClass], cropYs4[sizeClass]);
        tileGrid[1][4] = new SpriteDef(animals4Id, animals4Id, (short) 114, 2, cropXs5[sizeClass], cropYs5[sizeClass]);
        tileGrid[2][0] = new SpriteDef(house0Id, house0Id, (short) 105, 2, rowXs6[sizeClass], rowYs6[sizeClass]);
        tileGrid[2][1] = new SpriteDef(house1Id, house1Id, (short) 106, 2, rowXs7[sizeClass], rowYs7[sizeClass]);
        tileGrid[2][2] = new SpriteDef(house2Id, house2Id, (short) 107, 2, rowXs8[sizeClass], rowYs8[sizeClass]);
        tileGrid[2][3] = new SpriteDef(house3Id, house3Id, (short) 108, 2, rowXs9[sizeClass], rowYs9[sizeClass]);
        tileGrid[2][4] = new SpriteDef(house4Id, house4Id, (short) 109, 2, rowXs10[sizeClass], rowYs10[sizeClass]);
        tileGrid[3][0] = new SpriteDef(power0Id, power0Id, (short) 115, 2, cropXs6[sizeClass], cropYs6[sizeClass]);
        tileGrid[3][1] = new SpriteDef(power1Id, power1Id, (short) 116, 2, cropXs7[sizeClass], cropYs7[sizeClass]);
        tileGrid[3][2] = new SpriteDef(power2Id, power2Id, (short) 117, 2, cropXs8[sizeClass], cropYs8[sizeClass]);
        tileGrid[3][3] = new SpriteDef(power3Id, power3Id, (short) 118, 2, cropXs9[sizeClass], cropYs9[sizeClass]);
        tileGrid[3][4] = new SpriteDef(power4Id, power4Id, (short) 119, 2, cropXs10[sizeClass], cropYs10[sizeClass]);
        // Makes column 0 current: its rows 0, 1 and 3 get state 1, while row 2 and all later
        // columns get state 0.
        setProgress(0);
        // The back buffer must exist before redraw, which fills it and copies it to the screen.
        backBuffer = new CanvasRenderer();
        redraw();
        // Command 0 draws one black frame. Command 49 builds the first intro with command 50
        // attached, and the 50 case builds the second intro with 51. The 51 case opens screen 25
        // or screen 20, depending on whether a save loads.
        postMessage(new Command((short) 0));
        postMessage(new Command((short) 49));
        while (!finished) {
            // Start of this pass, used for the 50 ms pacing at the end.
            frameStartMs = System.currentTimeMillis();
            // Held flags are consumed before the queue is drained. A flag set by a message in this
            // frame acts on the next frame. Each flag is delivered to a fixed target of the stage;
            // if that target is null, the event is dropped.
            if (selectHeld) {
                Widget panel = stage.selectTarget;
                if (panel != null) {
                    panel.onSelect();
                }
                selectHeld = false;
            }
            if (leftSoftkeyHeld) {
                Widget panel = stage.leftSoftkeyTarget;
                if (panel != null) {
                    panel.onLeftSoftkey();
                }
                leftSoftkeyHeld = false;
            }
            if (rightSoftkeyHeld) {
                Widget panel = stage.rightSoftkeyTarget;
                if (panel != null) {
                    panel.onRightSoftkey();
                }
                rightSoftkeyHeld = false;
            }
            if (upHeld) {
                Widget panel = stage.upTarget;
                if (panel != null) {
                    panel.onUp();
                }
                upHeld = false;
            }
            if (downHeld) {
                Widget panel = stage.downTarget;
                if (panel != null) {
                    panel.onDown();
                }
                downHeld = false;
            }
            if (leftHeld) {
                Widget panel = stage.leftTarget;
                if (panel != null) {
                    panel.onLeft();
                }
                leftHeld = false;
            }
            if (rightHeld) {
                Widget panel = stage.rightTarget;
                if (panel != null) {
                    panel.onRight();
                }
                rightHeld = false;
            }
            // The lock is held for the whole drain. Commands that handlers on this thread post,
            // such as the batch case, join the same drain, while other threads wait for it to end.
            // Each command is removed from the head only after its handler has run.
            synchronized (messageQueue) {
                while (!messageQueue.isEmpty()) {
                    Command msg = (Command) messageQueue.elementAt(0);
                    switch (msg.code) {
                        case 0: {
                            redraw();
                            break;
                        }
                        case 2: {
                            // Commands 2 to 8 set the same flags and counters as the key handlers,
                            // so a queued command and a real key have the same effect.
                            selectHeld = true;
                            break;
                        }
                        case 3: {
                            upHeld = true;
                            upRepeating = true;
                            upRepeatCount = -5;
                            break;
                        }
                        case 4: {
                            downHeld = true;
                            downRepeating = true;
                            downRepeatCount = -5;
                            break;
                        }
                        case 5: {
                            leftHeld = true;
                            leftRepeating = true;
                            leftRepeatCount = -5;
                            break;
                        }
                        case 6: {
                            rightHeld = true;
                            rightRepeating = true;
                            rightRepeatCount = -5;
                            break;
                        }
                        case 7: {
                            leftSoftkeyHeld = true;
                            break;
                        }
                        case 8: {
                            rightSoftkeyHeld = true;
                            break;
                        }
                        case 10: {
                            // Commands 10 to 13 stop one auto-repeat each, like onKeyUp.
                            upRepeating = false;
                            break;
                        }
                        case 11: {
                            downRepeating = false;
                            break;
                        }
                        case 12: {
                            leftRepeating = false;
                            break;
                        }
                        case 13: {
                            rightRepeating = false;
                            break;
                        }
                        case 16: {
                            Integer[] xy = (Integer[]) msg.payload;
                            int tx = xy[0].intValue();
                            int ty = xy[1].intValue();
                            // Hit testing happens only on touch down. The up case releases
                            // whatever touchWidget the scene holds and clears it, so one touch
                            // gives at most one release command.
                            stage.findHit(tx, ty);
                            break;
                        }
                        case 17: {
                            Integer[] xy = (Integer[]) msg.payload;
                            xy[0].intValue();
                            xy[1].intValue();
                            break;
                        }
                        case 18: {
                            Integer[] xy = (Integer[]) msg.payload;
                            xy[0].intValue();
                            xy[1].intValue();
                            WidgetScene scn = stage;
                            if (scn.touchWidget != null) {
                                scn.touchWidget.postReleaseCommand();
                                scn.touchWidget = null;
                            }
                            break;
                        }
                        case 19: {
                            // Re-posting appends the batch to the end of the queue. Because this
                            // thread already holds the lock, the batch runs later in this same
                            // drain, after the commands queued before it.
                            Command[] batch = (Command[]) msg.payload;
                            for (int i = 0; i < batch.length; i++) {
                                postMessage(batch[i]);
                            }
                            break;
                        }
                        case 20: {
                            // Every screen switch follows the same order: clear the stage, free
                            // decoded images, drop pending input, add the new screen, lay out.
                            // Freeing before adding means the new screen decodes only the images
                            // it uses.
                            stage.clear();
                            releaseCaches();
                            resetInputFlags();
                            stage.addWidget(new MainScreen());
                            stage.layoutAll();
                            break;
                        }
                        case 21: {
                            // The payload must be a Byte. Saving right away writes the chosen slot
                            // together with the other fields.
                            saveSlot = ((Byte) msg.payload).byteValue();
                            saveGame();
                            break;
                        }
                        case 22: {
                            stage.clear();
                            releaseCaches();
                            resetInputFlags();
                            MenuScreen menu = new MenuScreen();
                            stage.addWidget(menu);
                            stage.layoutAll();
                            selectedTile = null;
                            // Music is restarted only if slot 0 is not already playing, so going
                            // back to the menu does not cut the track. Any other loaded sounds are
                            // released first.
                            if (!sound.isPlaying(0)) {
                                sound.releaseAll();
                                sound.playSound(0, false);
                            }
                            break;
                        }
                        case 23: {
                            stage.clear();
                            releaseCaches();
                            resetInputFlags();
                            stage.addWidget(new StartScreen());
                            stage.layoutAll();
                            break;
                        }
                        case 24: {
                            sound.releaseAll();
                            // Ends the loop after this pass; sounds are released once more when
                            // the loop exits.
                            finished = true;
                            break;
                        }
                        case 25: {
                            stage.clear();
                            releaseCaches();
                            resetInputFlags();
                            stage.addWidget(new ConfirmScreen());
                            stage.layoutAll();
                            break;
                        }
                        case 26: {
                            // The payload must be a Boolean. The muted flag is set before playing
                            // or stopping, and the choice is saved at once.
                            musicOn = ((Boolean) msg.payload).booleanValue();
                            if (musicOn) {
                                sound.muted = false;
                                sound.playSound(0, false);
                            } else {
                                sound.muted = true;
                                sound.stopAll();
                            }
                            saveGame();
                            break;
                        }
                        case 27: {
                            stage.clear();
                            releaseCaches();
                            resetInputFlags();
                            // The splash screen gets command 22, the command that opens the menu.
                            SplashScene splash = new SplashScene(new Command((short) 22));
                            stage.addWidget(splash);
                            stage.layoutAll();
                            break;
                        }
                        case 32: {
                            stage.clear();
                            releaseCaches();
                            resetInputFlags();
                            stage.addWidget(new BoardScreen());
                            stage.layoutAll();
                            break;
                        }
                        case 34: {
                            stage.clear();
                            releaseCaches();
                            resetInputFlags();
                            stage.addWidget(new HeaderPanel());
                            stage.layoutAll();
                            break;
                        }
                        case 35: {
                            stage.clear();
                            releaseCaches();
                            resetInputFlags();
                            stage.addWidget(new HomeScreen());
                            stage.layoutAll();
                            break;
                        }
                        // Turns on every hint and resets progress to column 0, rebuilding
                        // every tile state.
                        case 36: {
                            showFarmWelcome = true;
                            showFarmHint = true;
                            showTownHint = true;
                            showShopHint[0] = true;
                            showShopHint[1] = true;
                            showShopHint[2] = true;
                            showShopHint[3] = true;
                            showPuzzleHint = true;
                            selectedTile = null;
                            currentColumn = 0;
                            levelComplete = false;
                            // With column 0, setProgress rebuilds every state exactly as at
                            // startup.
                            setProgress(currentColumn);
                            break;
                        }
                        case 37: {
                            stage.clear();
                            releaseCaches();
                            resetInputFlags();
                            stage.addWidget(new HeaderPanel());
                            stage.layoutAll();
                            break;
                        }
                        case 38: {
                            stage.clear();
                            releaseCaches();
                            resetInputFlags();
                            if (!sound.isPlaying(0)) {
                                sound.releaseAll();
                                sound.playSound(0, false);
                            }
                            // Saving comes before the scene is built, so the file holds the
                            // progress as it was on entering the scene.
                            saveGame();
                            stage.addWidget(new GameplayScene());
                            stage.layoutAll();
                            break;
                        }
                        case 39: {
                            stage.clear();
                            releaseCaches();
                            resetInputFlags();
                            if (!sound.isPlaying(0)) {
                                sound.releaseAll();
                                sound.playSound(0, false);
                            }
                            stage.addWidget(new FarmScene());
                            stage.layoutAll();
                            break;
                        }
                        case 40: {
                            stage.clear();
                            releaseCaches();
                            resetInputFlags();
                            stage.addWidget(new PauseScreen());
                            stage.layoutAll();
                            break;
                        }
                        case 41: {
                            stage.clear();
                            releaseCaches();
                            resetInputFlags();
                            // Unlike the other switches, this one releases all sounds and starts
                            // no music.
                            sound.releaseAll();
                            stage.addWidget(new PuzzleScreen());
                            stage.layoutAll();
                            break;
                        }
                        case 42: {
                            // Clears every hint flag, the reverse of command 36, but leaves the
                            // progress as it is.
                            showFarmWelcome = false;
                            showFarmHint = false;
                            showTownHint = false;
                            showShopHint[0] = false;
                            showShopHint[1] = false;
                            showShopHint[2] = false;
                            showShopHint[3] = false;
                            showPuzzleHint = false;
                            selectedTile = null;
                            break;
                        }
                        case 43: {
                            // The payload is a two-element array: the target widget and the
                            // command to hand it. A null widget drops the command. This way any
                            // thread can have a widget handle a command on the game thread.
                            Object[] params = (Object[]) msg.payload;
                            Widget widget = (Widget) params[0];
                            if (widget != null) {
                                widget.handleCommand((Command) params[1]);
                            }
                            break;
                        }
                        case 45: {
                            stage.clear();
                            releaseCaches();
                            resetInputFlags();
                            stage.addWidget(new HomeScreen());
                            stage.layoutAll();
                            break;
                        }
                        case 46: {
                            int[] dims = (int[]) msg.payload;
                            screenWidth = dims[0];
                            screenHeight = dims[1];
                            centerX = screenWidth / 2;
                            centerY = screenHeight / 2;
                            orientation = screenHeight >= screenWidth ? (byte) 0 : (byte) 1;
                            // Recreate the back buffer only when the surface size really changed
                            CanvasRenderer renderer = backBuffer;
                            if (renderer.buffer.getWidth() != screenWidth || renderer.buffer.getHeight() != screenHeight) {
                                renderer.buffer = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
                                renderer.canvas.setBitmap(renderer.buffer);
                            }
                            stage.setBounds(0, 0, screenWidth, screenHeight);
                            // The whole area is marked dirty and a black frame is shown before
                            // layout, so nothing from the old size stays visible.
                            stage.markDirty(0, 0, screenWidth, screenHeight);
                            drawFrame(screenWidth, screenHeight);
                            stage.layoutAll();
                            break;
                        }
                        case 47: {
                            // Pausing stops the scene and the sounds but not the loop, which keeps
                            // draining and painting.
                            stage.pauseAll();
                            sound.pauseAll();
                            break;
                        }
                        case 48: {
                            stage.resumeAll();
                            sound.resumeAll();
                            break;
                        }
                        case 49: {
                            stage.clear();
                            releaseCaches();
                            resetInputFlags();
                            IntroScreen intro = new IntroScreen((byte) 0, new Command((short) 50));
                            stage.addWidget(intro);
                            stage.layoutAll();
                            break;
                        }
                        case 50: {
                            stage.clear();
                            releaseCaches();
                            resetInputFlags();
                            IntroScreen intro = new IntroScreen((byte) 1, new Command((short) 51));
                            stage.addWidget(intro);
                            stage.layoutAll();
                            break;
                        }
                        case 51: {
                            // The chosen screen command goes through the queue and runs later in
                            // this same drain.
                            if (loadGame()) {
                                postMessage(new Command((short) 25));
                            } else {
                                postMessage(new Command((short) 20));
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    messageQueue.removeElementAt(0);
                }
            }
            if (upRepeating) {
                upRepeatCount++;
                // After the drain, a counter starting at -5 reaches 3 after eight passes, sets the
                // held flag and restarts at 0. It then fires again every three passes, which is
                // about 400 ms and then 150 ms at the 50 ms minimum pass.
                if (upRepeatCount >= 3) {
                    upHeld = true;
                    upRepeatCount = 0;
                }
            }
            if (downRepeating) {
                downRepeatCount++;
                if (downRepeatCount >= 3) {
                    downHeld = true;
                    downRepeatCount = 0;
                }
            }
            if (leftRepeating) {
                leftRepeatCount++;
                if (leftRepeatCount >= 3) {
                    leftHeld = true;
                    leftRepeatCount = 0;
                }
            }
            if (rightRepeating) {
                rightRepeatCount++;
                if (rightRepeatCount >= 3) {
                    rightHeld = true;
                    rightRepeatCount = 0;
                }
            }
            // updateAll is skipped while paused, but dirty areas are still painted and shown.
            if (!paused) {
                stage.updateAll();
            }
            stage.paintDirty(backBuffer);
            // The surface is locked and copied only when the scene reports something dirty, so
            // idle passes leave the screen untouched.
            if (stage.dirty) {
                flushCanvas();
            }
            frameEndMs = System.currentTimeMillis();
            frameDurationMs = frameEndMs - frameStartMs;
            // Pads each pass to at least 50 ms, which gives at most about 20 passes a second. A 30
            // ms pass sleeps 20 ms, and a 60 ms pass does not sleep.
            if (frameDurationMs < 50L) {
                try {
                    Thread.sleep(50L - frameDurationMs);
                } catch (Exception e) {
                    // Nothing to do
                }
            }
        }
        // After the loop ends, sounds are released and the activity is finished from this thread.
        sound.releaseAll();
        activity.finish();
    }

    /**
     * Rebuilds every tile state from one column number. Earlier columns get 2 and later ones 0. In
     * column col, rows 0, 1 and 3 get 1, while row 2 gets 0 until advanceProgress opens it. For
     * col 2, columns 0 and 1 are all 2, column 2 is 1, 1, 0, 1 by row, and columns 3 and 4 are all
     * 0. A col of 5 or more marks every tile 2.
     */
    private static void setProgress(int col) {
        for (int j = 0; j < 5; j++) {
            if (j < col) {
                tileGrid[0][j].state = 2;
                tileGrid[1][j].state = 2;
                tileGrid[3][j].state = 2;
                tileGrid[2][j].state = 2;
            } else if (j == col) {
                tileGrid[0][j].state = 1;
                tileGrid[1][j].state = 1;
                tileGrid[3][j].state = 1;
                tileGrid[2][j].state = 0;
            } else {
                tileGrid[0][j].state = 0;
                tileGrid[1][j].state = 0;
                tileGrid[3][j].state = 0;
                tileGrid[2][j].state = 0;
            }
        }
    }

    /**
     * Returns false in two cases: column 0 when none of its four tiles has reached 2, and column 4
     * when all four have reached 2. Every other case returns true, for example column 2 with any
     * states.
     */
    static boolean canContinue() {
        if (currentColumn == 0 && tileGrid[0][0].state != 2 && tileGrid[1][0].state != 2 && tileGrid[2][0].state != 2
                && tileGrid[3][0].state != 2) {
            return false;
        }
        return currentColumn != 4 || tileGrid[0][4].state != 2 || tileGrid[1][4].state != 2 || tileGrid[2][4].state != 2
                || tileGrid[3][4].state != 2;
    }

    /**
     * Moves the current column one step forward. If row 2 is at 0, it becomes 1 only when rows 0,
     * 1 and 3 are all at 2. If row 2 is at 2, the next column opens through setProgress, or
     * levelComplete is set in the last column. Row 2 at 1 changes nothing. Example: column 3 with
     * every row at 2 moves to column 4, whose rows start as 1, 1, 0, 1.
     */
    static void advanceProgress() {
        if (tileGrid[2][currentColumn].state == 0) {
            if (tileGrid[0][currentColumn].state == 2 && tileGrid[1][currentColumn].state == 2
                    && tileGrid[3][currentColumn].state == 2) {
                tileGrid[2][currentColumn].state = 1;
            }
        } else if (tileGrid[2][currentColumn].state == 2) {
            if (currentColumn < 4) {
                currentColumn++;
                setProgress(currentColumn);
            } else {
                levelComplete = true;
            }
        }
    }

    /**
     * Returns the rightmost tile in the row whose state is 2, or null if there is none.
     */
    static SpriteDef findDoneTileInRow(int row) {
        SpriteDef result = null;
        for (int j = 0; j < 5; j++) {
            if (tileGrid[row][j].state == 2) {
                result = tileGrid[row][j];
            }
        }
        return result;
    }

    /**
     * Finds the tile by identity and returns its left neighbour in the same row. The search starts
     * at column 1, so a tile in column 0, or one not in the grid, gives null.
     */
    static SpriteDef getPreviousTile(SpriteDef tile) {
        for (int i = 0; i < 4; i++) {
            for (int j = 1; j < 5; j++) {
                if (tileGrid[i][j] == tile) {
                    return tileGrid[i][j - 1];
                }
            }
        }
        return null;
    }

    static final byte[] speedTable = { 5, 7, 8 };

    static final byte[] maxSpeedTable = { 10, 14, 22 };

    static final byte[] fadeStepTable = { 10, 10, 10 };

    static final byte[] launchSpeedXTable = { 6, 7, 12 };

    static final byte[] launchSpeedYTable = { 10, 12, 20 };

    /**
     * Per-size x and y offsets handed to the SpriteDefs in run. rowXs and rowYs 1 to 5 go to row 0
     * and 6 to 10 go to row 2. cropXs and cropYs 1 to 5 go to row 1 and 6 to 10 go to row 3.
     */
    private static short[] rowXs1 = { 34, 46, 68 };

    private static short[] rowYs1 = { -1, -2, -2 };

    private static short[] rowXs2 = { 35, 46, 68 };

    private static short[] rowYs2 = { -2, -3, -5 };

    private static short[] rowXs3 = { 32, 43, 63 };

    private static short[] rowYs3 = { -14, -19, -28 };

    private static short[] rowXs4 = { 35, 46, 68 };

    private static short[] rowYs4 = { -5, -7, -10 };

    private static short[] rowXs5 = { 35, 46, 68 };

    private static short[] rowYs5 = { -6, -8, -13 };

    private static short[] rowXs6 = { 1, 2, 1 };

    private static short[] rowYs6 = { 55, 73, 109 };

    private static short[] rowXs7 = { 0, 0, 0 };

    private static short[] rowYs7 = { 90, 120, 179 };

    private static short[] rowXs8 = { 1, 2, 1 };

    private static short[] rowYs8 = { 52, 69, 104 };

    private static short[] rowXs9 = { 1, 2, 1 };

    private static short[] rowYs9 = { 52, 69, 104 };

    private static short[] rowXs10 = { 1, 2, 1 };

    private static short[] rowYs10 = { 43, 57, 86 };

    private static short[] cropXs1 = { 20, 27, 40 };

    private static short[] cropYs1 = { 41, 54, 82 };

    private static short[] cropXs2 = { 21, 27, 40 };

    private static short[] cropYs2 = { 27, 36, 54 };

    private static short[] cropXs3 = { 20, 27, 40 };

    private static short[] cropYs3 = { 29, 39, 58 };

    private static short[] cropXs4 = { 20, 27, 40 };

    private static short[] cropYs4 = { 32, 42, 64 };

    private static short[] cropXs5 = { 19, 26, 38 };

    private static short[] cropYs5 = { 28, 37, 56 };

    private static short[] cropXs6 = { 130, 173, 259 };

    private static short[] cropYs6 = { 14, 19, 29 };

    private static short[] cropXs7 = { 128, 171, 255 };

    private static short[] cropYs7 = { 14, 19, 28 };

    private static short[] cropXs8 = { 127, 169, 253 };

    private static short[] cropYs8 = { -23, -31, -46 };

    private static short[] cropXs9 = { 127, 169, 253 };

    private static short[] cropYs9 = { 7, 9, 14 };

    private static short[] cropXs10 = { 127, 169, 253 };

    private static short[] cropYs10 = { 4, 5, 7 };

    static final short[] cellWidths = { 92, 139, 231 };

    static final short[] cellHeights = { 86, 129, 215 };

    static final short[] farmWidths = { 182, 273, 455 };

    static final short[] farmHeights = { 96, 144, 240 };

    static final short[] barWidths = { 187, 280, 467 };

    static final short[] barHeights = { 176, 263, 439 };

    static final short[] iconSizes = { 52, 78, 130 };

    static final short[] panelSizes = { 219, 329, 548 };

    /**
     * Off-screen picture that the scene paints into and flushCanvas copies to the surface; command
     * 46 gives it a new bitmap when the size changes.
     */
    private CanvasRenderer backBuffer;

    /**
     * Multiplies two numbers that have 16 fraction bits. The product is taken as a long, so it
     * cannot overflow before the shift. For 3.0 times 2.0, 196608 times 131072 shifted right by 16
     * gives 393216, which is 6.0. The cast back to int wraps products beyond the int range.
     */
    public static final int fixedMultiply(int a, int b) {
        long result = (long) a * (long) b;
        result = result >> 16;
        return (int) result;
    }

    /**
     * Divides two numbers that have 16 fraction bits. Shifting a left by 32, dividing, then
     * shifting right by 16 keeps the fraction bits. 393216 divided by 131072 gives 196608, so 6.0
     * divided by 2.0 is 3.0. A b of 0 throws ArithmeticException, and large results wrap in the
     * int cast.
     */
    public static final int fixedDivide(int a, int b) {
        long result = ((long) a << 32);
        result = result / (long) b;
        result = result >> 16;
        return (int) result;
    }

    /**
     * Uses the generator created in run, so it works only after startup. max must be positive, or
     * nextInt throws.
     */
    static int randomInt(int max) {
        return random.nextInt(max);
    }

    static int randomAny() {
        return random.nextInt();
    }

    /**
     * Appends under the queue lock and may be called from any thread; null is ignored. Commands
     * run in posting order in the next drain, or in the current drain when posted from the game
     * thread while it drains.
     */
    static void postMessage(Command msg) {
        synchronized (messageQueue) {
            if (msg != null) {
                messageQueue.addElement(msg);
            }
        }
    }

    /**
     * Reads the entry for the current size class, so each table needs at least three entries.
     */
    public static int pickByte(final byte[] table) {
        return table[sizeClass];
    }

    public static int pickShort(final short[] table) {
        return table[sizeClass];
    }

    public static int pickInt(final int[] table) {
        return table[sizeClass];
    }

    /**
     * Reads the whole private file into memory and wraps it for typed reads, so the file is closed
     * before any parsing begins. Any exception, such as one from a missing file, makes the method
     * return null.
     */
    private static DataInputStream readFile(String filename) {
        DataInputStream stream = null;
        FileInputStream fis = null;
        try {
            File f = activity.getFileStreamPath(filename);
            int count;
            int bytes = 0;
            int length = (int) f.length();
            fis = activity.openFileInput(filename);
            byte[] data = new byte[length];
            // read may return fewer bytes than asked for, so the loop goes on until the array is
            // full or the stream ends.
            while ((bytes != length) && ((count = fis.read(data, bytes, length - bytes)) != -1)) {
                bytes += count;
            }
            stream = new DataInputStream(new ByteArrayInputStream(data));
            return stream;
        } catch (Exception e) {
            // Nothing to do
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                }
            }
        }
        return null;
    }

    /**
     * Restores settings and progress from the eight-byte save: slot, music flag, tutorial flag,
     * column, then the four states of that column. Returns false if the file is missing or too
     * short, since the null stream from readFile makes the first read throw. Fields read before a
     * failure keep their new values.
     */
    private static boolean loadGame() {
        DataInputStream in = readFile("mylittlefarm");
        try {
            saveSlot = in.readByte();
            musicOn = in.readBoolean();
            tutorialSeen = in.readBoolean();
            currentColumn = in.readByte();
            setProgress(currentColumn);
            // Only the current column's four states are stored, in row order 0, 1, 3, 2.
            // setProgress above rebuilds every other column.
            tileGrid[0][currentColumn].state = in.readByte();
            tileGrid[1][currentColumn].state = in.readByte();
            tileGrid[3][currentColumn].state = in.readByte();
            tileGrid[2][currentColumn].state = in.readByte();
        } catch (Exception e) {
            return false;
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
        return true;
    }

    /**
     * Serializes into memory first, so the file is opened only once all eight bytes are ready. The
     * layout matches loadGame field by field, so a change to one needs the same change in the
     * other. MODE_PRIVATE replaces the earlier contents. File write failures are ignored, so the
     * caller is never told of them.
     */
    private void saveGame() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(baos);
        try {
            out.writeByte(saveSlot);
            out.writeBoolean(musicOn);
            out.writeBoolean(tutorialSeen);
            out.writeByte(currentColumn);
            out.writeByte(tileGrid[0][currentColumn].state);
            out.writeByte(tileGrid[1][currentColumn].state);
            out.writeByte(tileGrid[3][currentColumn].state);
            out.writeByte(tileGrid[2][currentColumn].state);
            out.close();
        } catch (Exception ignored) {
            // Nothing is written when serializing fails
            return;
        } finally {
            try {
                out.close();
            } catch (Exception e) {
            }
        }
        byte[] byteArray = baos.toByteArray();
        FileOutputStream fos = null;
        try {
            fos = activity.openFileOutput("mylittlefarm", Context.MODE_PRIVATE);
            fos.write(byteArray);
        } catch (Exception ignored) {
            // Ignore
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                }
            }
        }
    }
}
