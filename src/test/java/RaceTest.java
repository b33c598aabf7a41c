/*
 * Plays races on the live MIDlet and checks track loading and each track kind's end rule. Wrecks,
 * flags, counts and clocks are forced under the canvas lock so the frame thread never sees a
 * half-made change. After each test the race is left, so the next test starts from the menu with
 * the track released.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class RaceTest {
    static RaceScreen screen;

    @BeforeClass
    public static void start() throws Exception {
        screen = Phone.startOnMenu();
    }

    @After
    public void backToMenu() throws Exception {
        // Setting state 23 inside waitFor runs under the canvas lock between frames; the soft key
        // then leaves the paused race.
        if (screen.nextState == 2 || screen.nextState == 23) {
            Phone.waitFor(() -> {
                screen.nextState = 23;
                return true;
            }, 1000);
            Phone.soft();
        }
        // A finished race waits on the result screen, where FIRE leaves it.
        if (screen.nextState == 6)
            Phone.fire();
        assertEquals(1, screen.nextState);
        assertNull(screen.track);
    }

    static void expectResult(boolean won) throws Exception {
        Phone.waitFor(() -> screen.nextState == 6, 5000);
        assertEquals(screen.game.preferences.textLines[won ? 17 : 18], screen.labelText);
    }

    @Test
    public void everyTrackLoadsItsRecord() throws Exception {
        // Expected grid sizes, by track group in rows and record in columns. The record is 2 or 3
        // for laps tracks below or from index 8, 1 for kinds 4 and 5, and 0 for the rest: a laps
        // track at index 10 in group 1 expects grids[1][3] = 8.
        int[][] grids = {{4, 21, 15, 8}, {4, 24, 17, 8}, {4, 22, 15, 15}};
        for (int t = 0; t < 36; t++) {
            synchronized (Phone.canvas) {
                screen.track = new Track(screen.screenWidth, screen.screenHeight, screen);
                Track track = screen.track;
                track.loadTrack(t);
                int kind = Track.trackKinds[t];
                int record = kind == 0 ? (t < 8 ? 2 : 3) : kind >= 4 ? 1 : 0;
                assertEquals("track " + t, grids[Track.trackGroups[t]][record], track.gridSize);
                assertEquals(12, track.objectCount);
                assertEquals(10, track.itemCount);
                int animals = 0;
                for (int i = 0; i < 32; i++)
                    if (track.animals[i].visible)
                        animals++;
                // Kinds 4 and 5 start with 18 visible animals, the others with 12.
                assertEquals(kind >= 4 ? 18 : 12, animals);
                // the lines cross the road from verge to verge and the waypoints lie on it
                for (int i = 0; i < 6; i++) {
                    int[] l = track.trackLines[i];
                    assertFalse(track.isWallTile(track.tileAt(l[0], l[1])));
                    assertFalse(track.isWallTile(track.tileAt(l[2], l[3])));
                    // Each line is at most 128 long, eight tiles of 16.
                    assertTrue(RaceScreen.distance(l[0], l[1], l[2], l[3]) <= 8 * 16);
                }
                for (int i = 0; i < track.gridSize; i++)
                    assertEquals(0, track.tileAt(track.gridPoints[i << 1] << 4, track.gridPoints[(i << 1) + 1] << 4));
                track.release();
                screen.track = null;
            }
        }
    }

    @Test
    public void lapsRaceIsWonByThreeLapsPastTheSixLines() throws Exception {
        Phone.startRace(0);
        Car car = screen.cars[0];
        assertEquals(0, car.heading);
        for (int lap = 0; lap < 3; lap++) {
            for (int line = 0; line < 7; line++) {
                int[] l = screen.track.trackLines[line % 6];
                synchronized (Phone.canvas) {
                    Phone.moveTo(car, (l[0] + l[2]) >> 1, (l[1] + l[3]) >> 1);
                }
                Phone.frames(1);
                if (screen.nextState == 6)
                    break;
            }
        }
        assertTrue(car.finished);
        // Three completed laps leave lapNumber at 4.
        assertEquals(4, car.lapNumber);
        assertEquals(1, screen.ranks[0]);
        expectResult(true);
    }

    @Test
    public void derbyIsWonWhenEveryOpponentIsWrecked() throws Exception {
        Phone.startRace(2);
        synchronized (Phone.canvas) {
            screen.cars[1].racing = false;
            screen.cars[2].racing = false;
        }
        // Two of three opponents wrecked is not yet a win.
        Phone.frames(2);
        assertEquals(2, screen.nextState);
        synchronized (Phone.canvas) {
            screen.cars[3].racing = false;
        }
        expectResult(true);
    }

    @Test
    public void raceIsLostWhenThePlayerIsWrecked() throws Exception {
        Phone.startRace(7);
        synchronized (Phone.canvas) {
            screen.cars[0].damage = 140;
            screen.cars[0].racing = false;
        }
        expectResult(false);
    }

    @Test
    public void flagIsWonByHoldingItWhenTheClockRunsOut() throws Exception {
        Phone.startRace(3);
        // About 60000 is left, allowing for the frames already run.
        assertEquals(60000, screen.cars[0].timeLeft, 1000);
        synchronized (Phone.canvas) {
            // Opponents are stopped with zero velocity so that none of them takes the flag first.
            for (int i = 1; i < 4; i++)
                Phone.moveTo(screen.cars[i], screen.cars[i].screenX, screen.cars[i].screenY);
            // The player starts on the goal with heading 64 and the DOWN control held, until the
            // track reports the goal reached.
            Phone.moveTo(screen.cars[0], screen.track.goalPos[0], screen.track.goalPos[1]);
            screen.cars[0].heading = 64;
            screen.cars[0].controls[2] = 1;
        }
        Phone.waitFor(() -> screen.track.goalReached, 3000);
        assertTrue(screen.cars[0].hasFlag);
        synchronized (Phone.canvas) {
            // 100 left runs out within two frames of 83 each.
            screen.cars[0].timeLeft = 100;
        }
        expectResult(true);
        Phone.fire();
        // an opponent that holds the flag is wrecked
        Phone.startRace(3);
        synchronized (Phone.canvas) {
            screen.cars[2].hasFlag = true;
            screen.cars[2].racing = false;
        }
        expectResult(true);
    }

    @Test
    public void teamDerbyIsWonWhenTheRedCarsAreWrecked() throws Exception {
        Phone.startRace(9);
        assertTrue(screen.cars[1].flashBlue);
        assertTrue(screen.cars[2].flashRed && screen.cars[3].flashRed);
        synchronized (Phone.canvas) {
            screen.cars[2].racing = false;
            screen.cars[3].racing = false;
        }
        expectResult(true);
    }

    @Test
    public void pedHuntIsWonWithTheMostPedsWhenTheClockRunsOut() throws Exception {
        Phone.startRace(5);
        synchronized (Phone.canvas) {
            // A count of 3 against an opponent's 4 loses; in the second race, 4 against all zeros
            // wins.
            screen.cars[0].hitCount = 3;
            screen.cars[1].hitCount = 4;
            screen.cars[0].timeLeft = 100;
        }
        expectResult(false);
        Phone.fire();
        Phone.startRace(5);
        synchronized (Phone.canvas) {
            screen.cars[0].hitCount = 4;
            for (int i = 1; i < 4; i++)
                screen.cars[i].hitCount = 0;
            screen.cars[0].timeLeft = 100;
        }
        expectResult(true);
    }

    @Test
    public void clearTheStreetsIsWonWhenEveryPedIsGone() throws Exception {
        Phone.startRace(6);
        synchronized (Phone.canvas) {
            for (int i = 0; i < 32; i++)
                screen.track.animals[i].visible = false;
        }
        expectResult(true);
        Phone.fire();
        Phone.startRace(6);
        synchronized (Phone.canvas) {
            screen.cars[0].timeLeft = 100;
        }
        expectResult(false);
    }

    @Test
    public void hideNotifyPausesTheRaceAndFireResumesIt() throws Exception {
        Phone.startRace(1);
        // After hideNotify, the frames that follow show state 23 with paused set.
        Phone.canvas.hideNotify();
        Phone.frames(2);
        assertEquals(23, screen.nextState);
        assertTrue(screen.paused);
        int x = screen.cars[1].worldX;
        int y = screen.cars[1].worldY;
        Phone.frames(3);
        // Opponent 1 stays still while paused and moves again after FIRE.
        assertEquals(x, screen.cars[1].worldX);
        assertEquals(y, screen.cars[1].worldY);
        Phone.fire();
        assertEquals(2, screen.nextState);
        assertFalse(screen.paused);
        Phone.frames(3);
        assertTrue(screen.cars[1].worldX != x || screen.cars[1].worldY != y);
    }

    @Test
    public void steeringKeysTurnThePlayersCar() throws Exception {
        Phone.startRace(0);
        int heading = screen.cars[0].heading;
        // RIGHT is held for four frames, and the release must clear the RIGHT control.
        Phone.canvas.keyPressed(Phone.canvas.getKeyCode(Canvas.RIGHT));
        Phone.frames(4);
        Phone.canvas.keyReleased(Phone.canvas.getKeyCode(Canvas.RIGHT));
        assertEquals(0, screen.cars[0].controls[1]);
        assertTrue(screen.cars[0].heading > heading);
    }
}
