/*
 * Checks the first run's help screen and the menu's help, credits and sound rows against the live
 * MIDlet, with one phone shared by all tests.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.startOnMenu();
    }

    @Test
    public void firstRunOpensHelpAndFireReturnsToMenu() throws Exception {
        // The first run opened on help, and the FIRE press in startOnMenu cleared the help text on
        // the way to the menu.
        assertEquals(3, Phone.firstState);
        assertEquals(1, Phone.screen.nextState);
        assertNull(Phone.screen.helpText);
    }

    @Test
    public void helpScrollsDownAndBackUp() throws Exception {
        Phone.choose(3);
        assertEquals(3, Phone.screen.nextState);
        // The frames let the help screen draw and set lastOverflow before any scrolling.
        Phone.frames(2);
        Phone.press(Canvas.UP);
        assertEquals(0, Phone.screen.helpScroll);
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.DOWN);
        // UP at the top left 0, and two DOWNs of 12 each give -24.
        assertEquals(-24, Phone.screen.helpScroll);
        Phone.frames(2);
        // not down past the end of the text
        for (int i = 0; i < 60 && Phone.screen.lastOverflow; i++) {
            // At most 60 steps, with two frames after each so the redraw updates lastOverflow.
            Phone.press(Canvas.DOWN);
            Phone.frames(2);
        }
        assertFalse(Phone.screen.lastOverflow);
        int end = Phone.screen.helpScroll;
        Phone.press(Canvas.DOWN);
        assertEquals(end, Phone.screen.helpScroll);
        Phone.press(Canvas.UP);
        assertEquals(end + 12, Phone.screen.helpScroll);
        Phone.soft();
        assertEquals(1, Phone.screen.nextState);
    }

    @Test
    public void creditsScrollToTheirEndAndReturn() throws Exception {
        Phone.choose(4);
        assertEquals(4, Phone.screen.nextState);
        int scroll = Phone.screen.scrollAmount;
        Phone.frames(3);
        assertTrue(Phone.screen.scrollAmount > scroll);
        synchronized (Phone.canvas) {
            // Moving scrollAmount past the last line should end the credits. It is set under the
            // canvas lock so the frame thread sees the whole change.
            Phone.screen.scrollAmount = GameHud.creditLines.length * 12 + Phone.screen.screenHeight - 10;
        }
        Phone.waitFor(() -> Phone.screen.nextState == 1, 5000);
        assertNull(Phone.screen.lineScroll);
        // text is measured as drawText draws it: the © of the credits with glyph 92, a letter it lacks with glyph 0
        synchronized (Phone.canvas) {
            assertEquals(Phone.screen.glyphWidths[92] + Phone.screen.measureText(" 2005"), Phone.screen.measureText("© 2005"));
            assertEquals(Phone.screen.glyphWidths[0], Phone.screen.measureText("å"));
        }
    }

    @Test
    public void soundOptionIsSaved() throws Exception {
        boolean before = Phone.screen.game.preferences.soundOn;
        Phone.choose(2);
        SaveManager saved = new SaveManager();
        saved.loadOptions();
        assertEquals(!before, saved.soundOn);
        // After the toggle, menuLine(2) must pick the label of the new setting.
        assertEquals("Sound: " + (before ? "off" : "on"), saved.textLines[Phone.screen.menuLine(2)]);
        Phone.choose(2);
        saved.loadOptions();
        assertEquals(before, saved.soundOn);
    }
}
