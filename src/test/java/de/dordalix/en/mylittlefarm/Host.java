/*
 * Test harness around one MyLittleFarm activity and its GameView: start resets the game's statics
 * and builds the activity, post queues Commands, key and tap feed input, and settle blocks until
 * the loop thread has taken it all in. Because the loop runs on its own thread, every wait polls
 * with a ten-second limit. The reflection helpers let tests read and change private state between
 * frames, and the save helpers read the app's private file directly.
 */
package de.dordalix.en.mylittlefarm;

import android.graphics.PixelFormat;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyBitmap;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

/**
 * Does the Android host's part for the game under Robolectric: builds the activity, hands the
 * surface to the GameView (which starts its loop), delivers keys and taps, and ends it all.
 */
final class Host {
    /**
     * controller drives the activity's lifecycle; activity and view are taken once, in the
     * constructor.
     */
    final ActivityController<MyLittleFarm> controller;
    final MyLittleFarm activity;
    final GameView view;

    private Host() {
        // Robolectric's MediaPlayer shadow is told that every data source is 1000 ms long with no
        // preparation delay, so the game's music can be prepared and played.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        controller = Robolectric.buildActivity(MyLittleFarm.class).setup();
        activity = controller.get();
        // The GameView is the first child of the activity's content view.
        view = (GameView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Robolectric creates no real surface, so both callbacks are called by hand, with the
        // view's own laid-out size.
        view.surfaceCreated(view.getHolder());
        view.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
    }

    /**
     * A fresh process: the game's statics as the class loader would leave them, then the start-up
     * up to the first intro.
     */
    static Host start() {
        // Tests share these statics, so each start puts them back to their initial values;
        // showShopHint gets a new array rather than being cleared in place.
        GameView.stage = null;
        GameView.saveSlot = 0;
        GameView.musicOn = false;
        GameView.showFarmWelcome = false;
        GameView.showFarmHint = false;
        GameView.showTownHint = false;
        GameView.showPuzzleHint = false;
        GameView.levelComplete = false;
        GameView.currentColumn = 0;
        GameView.selectedTile = null;
        GameView.showShopHint = new boolean[4];
        Host host = new Host();
        // Returning only once the first IntroScreen stands means callers never post into a game
        // that is still starting.
        host.waitForScreen(IntroScreen.class);
        return host;
    }

    /**
     * Starts on a given screen: posts its command once the start-up has run.
     */
    static Host startOn(int code) {
        Host host = start();
        host.post(code);
        return host;
    }

    /**
     * Meant to be called before start so the game finds the file; mode 0 is private and overwrites
     * any earlier file.
     */
    static void writeSave(byte... bytes) throws Exception {
        try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("mylittlefarm", 0)) {
            out.write(bytes);
        }
    }

    /**
     * The save file's bytes, none while there is no file.
     */
    static byte[] readSave() {
        try {
            return Files.readAllBytes(RuntimeEnvironment.getApplication().getFileStreamPath("mylittlefarm").toPath());
        } catch (IOException e) {
            return new byte[0];
        }
    }

    /**
     * One byte of the save file, -1 while there is none.
     */
    static int saved(int index) {
        byte[] bytes = readSave();
        // With an 8-byte save, saved(4) returns byte 4 and saved(8) returns -1, as does any index
        // while no file exists.
        return index < bytes.length ? bytes[index] : -1;
    }

    void post(int code) {
        // The code is narrowed to short and only queued; the loop handles it later, on its own
        // thread.
        GameView.postMessage(new Command((short) code));
    }

    void post(int code, Object payload) {
        GameView.postMessage(new Command((short) code, payload));
    }

    void key(int keyCode) {
        // Down and up go out back to back on the test thread; settle then waits until the loop has
        // taken them in.
        view.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        view.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        settle();
    }

    void tap(int x, int y) {
        long now = SystemClock.uptimeMillis();
        // A press of no length: down and up at the same time and point, with meta state 0.
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    void tapLeftSoftkey() {
        // Two pixels in from the bottom-left corner; screenWidth and screenHeight are only right
        // once surfaceChanged has run.
        tap(2, GameView.screenHeight - 2);
    }

    void tapRightSoftkey() {
        tap(GameView.screenWidth - 2, GameView.screenHeight - 2);
    }

    /**
     * Returns once the loop has begun a new frame after this call (so held keys were delivered)
     * and drained the queue: an unused code is posted twice and each time waited out.
     */
    void settle() {
        Vector<?> queue = (Vector<?>) staticField(GameView.class, "messageQueue");
        // The queue is a Vector, whose methods are synchronized, so isEmpty can be checked from
        // this thread. A code posted while the loop is mid-frame may be taken by that frame, so
        // only the second round proves a whole new frame began.
        for (int i = 0; i < 2; i++) {
            post(1);
            waitFor(queue::isEmpty);
        }
    }

    void waitFor(BooleanSupplier condition) {
        waitFor(condition, "condition");
    }

    void waitFor(BooleanSupplier condition, String what) {
        // Ten seconds at most; on timeout the message carries the loop thread's stack trace to
        // show where it is.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; the loop is at "
                        + java.util.Arrays.toString(loop().getStackTrace()));
            }
            // Idling between checks also empties the drawing record, which keeps long waits from
            // slowing down.
            idle(20);
        }
    }

    /**
     * Lets the game run for a while.
     */
    void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            forgetDrawing();
            // Math.min keeps a wait shorter than 20 ms from sleeping a full 20.
            SystemClock.sleep(Math.min(20, ms));
        }
    }

    /**
     * Robolectric's legacy graphics keep a text record of every bitmap drawn into the back buffer;
     * it grows without end and slows each draw, so it is emptied while waiting.
     */
    private void forgetDrawing() {
        CanvasRenderer renderer = (CanvasRenderer) field(view, "backBuffer");
        // The renderer is null until the back buffer exists, and under native graphics the shadow
        // is of another type, so nothing is done.
        if (renderer != null && Shadow.extract(renderer.buffer) instanceof ShadowLegacyBitmap) {
            ((ShadowLegacyBitmap) Shadow.extract(renderer.buffer)).setDescription("");
        }
    }

    /**
     * The first widget of the class on the stage, or null.
     */
    <T> T find(Class<T> type) {
        WidgetScene scene = GameView.stage;
        if (scene == null) {
            return null;
        }
        // Copied with toArray first because the loop thread may change the list while it is
        // walked.
        Object[] widgets = ((Vector<?>) field(scene, "widgetList")).toArray();
        for (Object w : widgets) {
            if (type.isInstance(w)) {
                // The first match in list order wins, so with two widgets of one type the earlier
                // one is returned.
                return type.cast(w);
            }
        }
        return null;
    }

    /**
     * Waits until the screen stands on the stage with its parts and layout.
     */
    <T> T waitForScreen(Class<T> type) {
        waitFor(() -> find(type) != null, type.getSimpleName());
        // Settling lets the new screen run its first frames; it is then looked up again in case it
        // was replaced meanwhile.
        settle();
        return find(type);
    }

    Thread loop() {
        return (Thread) field(view, "thread");
    }

    /**
     * Pauses, stops and destroys the activity and waits for the game loop to end.
     */
    void stop() throws InterruptedException {
        controller.pause().stop().destroy();
        // join gives up after three seconds without failing; callers that care check isAlive.
        loop().join(3000);
    }

    static Object field(Object owner, String name) {
        try {
            // Looks up by the runtime class, so a subclass's field is found even when the owner is
            // typed as its superclass.
            Field f = findField(owner.getClass(), name);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Object staticField(Class<?> owner, String name) {
        try {
            return findField(owner, name).get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void setField(Object owner, String name, Object value) {
        try {
            findField(owner.getClass(), name).set(owner, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void setStaticField(Class<?> owner, String name, Object value) {
        try {
            findField(owner, name).set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Calls a method with int or no parameters, however private.
     */
    static Object call(Object owner, String name, int... args) {
        try {
            Class<?>[] types = new Class<?>[args.length];
            Object[] values = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                types[i] = int.class;
                values[i] = args[i];
            }
            // getDeclaredMethod searches only the runtime class, not its superclasses; the int
            // arguments are boxed to Integer for invoke.
            Method m = owner.getClass().getDeclaredMethod(name, types);
            m.setAccessible(true);
            return m.invoke(owner, values);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Field findField(Class<?> type, String name) throws NoSuchFieldException {
        // Walks up to Object; the nearest class declaring the name wins, so a field in a subclass
        // hides one of the same name above it.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look further up
            }
        }
        throw new NoSuchFieldException(name);
    }
}
