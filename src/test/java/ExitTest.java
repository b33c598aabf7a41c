/*
 * Checks that the Exit row stops the MIDlet and its frame loop, and that a relaunch opens on the
 * menu rather than help because the first run's saved options are found.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

public class ExitTest {
    @Test
    public void exitEndsTheMidletAndTheNextRunStartsOnTheMenu() throws Exception {
        Phone.start();
        // FIRE leaves the first run's help screen.
        Phone.fire();
        Phone.choose(5);
        Phone.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof TheMain), 5000);
        // the canvas thread has stopped
        long frame = Phone.screen.frameCounter;
        Thread.sleep(500);
        assertEquals(frame, Phone.screen.frameCounter);

        // the options saved by the first run are found: the game opens on the menu
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof TheMain
                && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameCanvas2, 10000);
        GameCanvas2 second = (GameCanvas2) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        // The relaunch builds a new canvas.
        assertNotSame(Phone.canvas, second);
        assertEquals(1, second.gameScreen.nextState);
    }
}
