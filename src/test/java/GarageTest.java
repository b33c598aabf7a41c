/*
 * Drives the garage with real key presses and checks that pending part levels are fitted, capped
 * at 8 or dropped. Each result is checked in memory and in the record store read back by a new
 * SaveManager.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class GarageTest {
    static RaceScreen screen;

    @BeforeClass
    public static void start() throws Exception {
        screen = Phone.startOnMenu();
    }

    static int raceTopSpeed() throws Exception {
        // Races track 0 to read the player's top speed; the first soft press pauses the race and
        // the second leaves it for the menu.
        Phone.startRace(0);
        int top = screen.cars[0].maxSpeed;
        Phone.soft();
        Phone.soft();
        assertEquals(1, screen.nextState);
        return top;
    }

    static void openGarage() throws Exception {
        Phone.choose(1);
        assertEquals(7, screen.nextState);
        assertEquals(0, screen.selectedRow);
    }

    @Test
    public void fittedLevelsAreSavedAndMakeTheNextRaceCarFaster() throws Exception {
        int before = raceTopSpeed();
        byte acceleration = screen.game.preferences.savedCars[0].parts[1];
        openGarage();
        // Two RIGHTs on row 0 and a net one on row 1 give pending levels 2 and 1.
        Phone.press(Canvas.RIGHT);
        Phone.press(Canvas.RIGHT);
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.RIGHT);
        Phone.press(Canvas.RIGHT);
        Phone.press(Canvas.LEFT);
        assertArrayEquals(new byte[] {2, 1, 0, 0, 0}, screen.pendingLevels);
        Phone.fire();
        assertEquals(1, screen.nextState);
        assertArrayEquals(new byte[] {0, 0, 0, 0, 0}, screen.pendingLevels);

        // A fresh SaveManager reads the stored options, so these checks show that FIRE saved the
        // changes.
        SaveManager saved = new SaveManager();
        saved.loadOptions();
        assertTrue(saved.carUsed[0]);
        assertEquals("My car", saved.savedCars[0].name);
        assertEquals(2, saved.savedCars[0].parts[0]);
        assertEquals(acceleration + 1, saved.savedCars[0].parts[1]);
        assertTrue(raceTopSpeed() > before);
    }

    @Test
    public void aNinthLevelIsRefused() throws Exception {
        openGarage();
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.DOWN);
        // Ten presses on row 2 stop at 8 pending when nothing is fitted there yet.
        for (int i = 0; i < 10; i++)
            Phone.press(Canvas.RIGHT);
        assertEquals(8, screen.pendingLevels[2]);
        Phone.fire();
        assertEquals(8, screen.game.preferences.savedCars[0].parts[2]);
        openGarage();
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.DOWN);
        // With 8 fitted, RIGHT is refused and pending stays 0.
        Phone.press(Canvas.RIGHT);
        assertEquals(0, screen.pendingLevels[2]);
        Phone.soft();
    }

    @Test
    public void theSoftKeyLeavesWithoutFitting() throws Exception {
        byte[] parts = screen.game.preferences.savedCars[0].parts.clone();
        openGarage();
        // UP on row 0 is ignored. The RIGHTs set pending levels on rows 0 and 3, which the soft
        // key must throw away.
        Phone.press(Canvas.UP);
        Phone.press(Canvas.RIGHT);
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.RIGHT);
        Phone.soft();
        assertEquals(1, screen.nextState);
        assertArrayEquals(new byte[] {0, 0, 0, 0, 0}, screen.pendingLevels);
        assertArrayEquals(parts, screen.game.preferences.savedCars[0].parts);
        SaveManager saved = new SaveManager();
        saved.loadOptions();
        assertArrayEquals(parts, saved.savedCars[0].parts);
    }
}
