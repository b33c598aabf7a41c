import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import static org.junit.Assert.assertEquals;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's Headless phone (record store in memory)
 * and drives it with key presses, as a player does.
 */
public class Phone {
    public static GameCanvas2 canvas;
    public static RaceScreen screen;
    public static int firstState;

    /**
     * The MIDlet starts once per JVM, and every test class shares the same phone, canvas and game
     * state.
     */
    public static synchronized void start() throws Exception {
        if (canvas != null)
            return;
        Headless.main(new String[] {"--usesystemclassloader", "TheMain"});
        long end = System.currentTimeMillis() + 20000;
        while (!(Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameCanvas2)) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("the MIDlet did not start");
            Thread.sleep(50);
        }
        canvas = (GameCanvas2) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        screen = canvas.gameScreen;
        // This is read before any key, so it is the state a first run opens on.
        firstState = screen.nextState;
    }

    /** Starts the MIDlet and leaves the help screen of the first run for the menu. */
    public static RaceScreen startOnMenu() throws Exception {
        start();
        if (screen.nextState == 3)
            fire();
        return screen;
    }

    /** Presses and releases the key of a game action (or a raw key code when gameAction is 0). */
    public static void press(int gameAction) throws Exception {
        // Game action 0 sends key code -6, a soft key that onKeyPressed tests for.
        int code = gameAction == 0 ? -6 : canvas.getKeyCode(gameAction);
        canvas.keyPressed(code);
        canvas.keyReleased(code);
    }

    public static void soft() throws Exception {
        press(0);
    }

    public static void fire() throws Exception {
        press(Canvas.FIRE);
    }

    /** Waits for n frames of the canvas thread. */
    public static void frames(int n) throws Exception {
        // Counts frames by frameCounter, which rises in every state.
        long target = screen.frameCounter + n;
        waitFor(() -> screen.frameCounter >= target, 10000);
    }

    public interface Check {
        boolean ok();
    }

    public static void waitFor(Check check, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            // The check runs holding the canvas lock, the same lock the tests take to change game
            // state. A check may also write state under it.
            synchronized (canvas) {
                if (check.ok())
                    return;
            }
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            Thread.sleep(10);
        }
    }

    /** From the menu, moves to a row and chooses it. */
    public static void choose(int row) throws Exception {
        // Moves from whatever row is selected, so no reset to row 0 is needed.
        while (screen.selectedRow > row)
            press(Canvas.UP);
        while (screen.selectedRow < row)
            press(Canvas.DOWN);
        fire();
    }

    /** From the menu: Race, RIGHT to the track, FIRE. */
    public static void startRace(int trackIndex) throws Exception {
        choose(0);
        assertEquals(5, screen.nextState);
        while (screen.selectedRow != trackIndex)
            press(Canvas.RIGHT);
        fire();
        assertEquals(2, screen.nextState);
        assertEquals(trackIndex, screen.track.trackId);
        frames(2);
    }

    public static void moveTo(Car car, int x, int y) {
        // Takes pixels and stores them shifted left by 8 as world coordinates.
        car.worldX = x << 8;
        car.worldY = y << 8;
        // The previous and saved positions equal the new one and motion is zero, so no restore or
        // bounce carries the car back.
        car.savedWorldX = car.prevWorldX = car.worldX;
        car.savedWorldY = car.prevWorldY = car.worldY;
        car.velocityX = car.velocityY = car.speed = 0;
        car.updateScreenPos();
        car.updateCorners();
    }
}
