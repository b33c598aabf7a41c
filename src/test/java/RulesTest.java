/*
 * Checks the race rules on one race that is started once for the whole class and then kept paused.
 * Before each test, the player's car is put on a clear stretch of road. Each test then calls the
 * game's collision, animal movement, bounce, bump, distance and ranking code directly and checks
 * the result. The screen and its track are static and shared by every test, so a test that changes
 * racing, damage, freezeTimer or lap data sets them back before it ends. Most bodies lock
 * Phone.canvas, so other code that synchronizes on that canvas cannot touch the race while a test
 * changes it.
 */
import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the races rest on, on a paused race of track 0 (group 0: walls from tile 71). */
public class RulesTest {
    static RaceScreen screen;
    Car car;
    Track track;

    @BeforeClass
    public static void start() throws Exception {
        screen = Phone.startOnMenu();
        Phone.startRace(0);
        Phone.canvas.hideNotify();
        Phone.frames(2);
        // After hideNotify and two frames, nextState must read 23, the paused state that every
        // test below assumes.
        assertEquals(23, screen.nextState);
    }

    @AfterClass
    public static void leave() throws Exception {
        Phone.soft();
        // Leaving through the soft key must bring nextState to 1.
        assertEquals(1, screen.nextState);
    }

    @Before
    public void placeCar() {
        track = screen.track;
        car = screen.cars[0];
        // a clear spot in the middle of the road of line 2
        int[] l = track.trackLines[2];
        // This clears all 32 animals and bonuses and sets objectCount to 0, so only objects a test
        // places itself can be hit.
        for (int i = 0; i < 32; i++) {
            track.animals[i].visible = false;
            track.bonuses[i].animIndex = -1;
        }
        track.objectCount = 0;
        car.heading = 0;
        car.updateSpriteFrame();
        Phone.moveTo(car, (l[0] + l[2]) >> 1, (l[1] + l[3]) >> 1);
        car.speed = 5000;
        screen.clearEffects();
    }

    @Test
    public void collideOnTheRoadAWallABonusAndAPed() {
        synchronized (Phone.canvas) {
            // The collide return codes checked here are: -1 for nothing, -4 for a bonus, -3 for a
            // ped, and 0 to 7 for the side of a wall.
            assertEquals(-1, track.collide(car, false));

            // a bonus of kind 2 (turbo) under the car: taken, with its label
            track.bonuses[0].animIndex = 2;
            // Offsetting the bonus 8 left and 8 up from the car puts it under the car.
            track.bonuses[0].x = car.screenX - 8;
            track.bonuses[0].y = car.screenY - 8;
            assertEquals(-4, track.collide(car, false));
            assertEquals(-1, track.bonuses[0].animIndex);
            // Taking the turbo sets a boost of 100 and two floating labels with paddings 80 and
            // 68.
            assertEquals(100, car.boostTimer);
            assertEquals(80, screen.floatLabels[0].padding);
            assertEquals(68, screen.floatLabels[1].padding);

            // a ped, then a second one in a row
            for (int i = 0; i < 2; i++) {
                track.animals[i].visible = true;
                track.animals[i].isCow = false;
                track.animals[i].x = car.screenX - 4;
                track.animals[i].y = car.screenY - 4;
                assertEquals(-3, track.collide(car, false));
                assertFalse(track.animals[i].visible);
            }
            // Two peds hit one after another give a hitCount of 2 and a hitStage of 1.
            assertEquals(2, car.hitCount);
            assertEquals(1, car.hitStage);

            // the left road edge: the wall stops the car
            Phone.moveTo(car, track.trackLines[0][0] - 14, car.screenY);
            car.speed = 5000;
            int side = track.collide(car, false);
            assertTrue(side >= 0 && side < 8);
        }
    }

    @Test
    public void anAnimalOutOfTimeTurnsEveryWay() {
        synchronized (Phone.canvas) {
            // each new step is -1, 0 or 1 on each axis: front, back, left and right all come
            Animal ped = track.animals[0];
            boolean[] seen = new boolean[4];
            // Each of the 200 tries restarts the animal at the car with its timer at 0, so each
            // move picks a new step, and all four directions must turn up.
            for (int i = 0; i < 200; i++) {
                ped.x = car.screenX;
                ped.y = car.screenY;
                ped.timer = 0;
                ped.move(screen.random);
                seen[ped.direction] = true;
            }
            assertArrayEquals(new boolean[] {true, true, true, true}, seen);
        }
    }

    @Test
    public void bounceOffDamagesAFastCarByItsArmour() {
        synchronized (Phone.canvas) {
            car.speed = 30000;
            car.velocityX = 3000;
            car.armourLevel = 0;
            car.damage = 0;
            // A bounce with normal -256 reverses the positive velocityX. With armour 0 at speed
            // 30000, it adds 5 to 19 damage.
            car.bounceOff(-256, 0);
            assertTrue(car.damage >= 5 && car.damage < 20);
            assertTrue(car.velocityX < 0);
            assertTrue(car.racing);

            car.speed = 30000;
            car.velocityX = 3000;
            car.armourLevel = 20;
            int damage = car.damage;
            car.bounceOff(-256, 0);
            // Armour 20 takes up the whole blow.
            assertEquals(damage, car.damage);

            car.speed = 30000;
            car.velocityX = 3000;
            car.armourLevel = 0;
            car.damage = 127;
            car.bounceOff(-256, 0);
            // Damage already at 127 ends the race for the car, so racing and damage are restored
            // afterwards for the tests that follow.
            assertFalse(car.racing);
            car.racing = true;
            car.damage = 0;
        }
    }

    @Test
    public void aCarRammedAtSpeedTakesTheBlowAndIsNotBumpedAgainDuringTheCooldown() {
        synchronized (Phone.canvas) {
            // car 1 stands frozen just ahead of the player's car, which drives north at speed
            Car other = screen.cars[1];
            other.heading = 0;
            other.updateSpriteFrame();
            Phone.moveTo(other, car.screenX, car.screenY - 20);
            other.freezeTimer = 30;
            other.damage = 0;
            car.damage = 0;
            car.speed = 30000;
            car.velocityY = -3000;
            // The loop runs at most 5 updates and stops at the first bump. Both cars then get a
            // cooldown of 10, and only the rammed car takes damage.
            for (int i = 0; i < 5 && other.bumpCooldown == 0; i++)
                screen.updateRace();
            assertEquals(10, other.bumpCooldown);
            assertEquals(10, car.bumpCooldown);
            assertTrue(other.damage > 0);
            assertEquals(0, car.damage);

            // driven into it again at once: no second bump while the cooldown lasts
            int damage = other.damage;
            Phone.moveTo(car, other.screenX, other.screenY + 12);
            car.speed = 30000;
            car.velocityY = -3000;
            screen.updateRace();
            assertEquals(damage, other.damage);
            // Even while it passes through the other car, the rammer still moves north without a
            // second bump.
            assertTrue(car.screenY < other.screenY + 12);
            // The freeze is undone, since car 1 is shared with the other tests.
            other.freezeTimer = 0;
        }
    }

    @Test
    public void distanceIsTheIntegerLengthWithoutOverflow() {
        // The 3-4-5 triangle gives 5. For (1,1) the true length 1.414 is cut down to 1.
        assertEquals(5, RaceScreen.distance(1, 1, 4, 5));
        assertEquals(5, RaceScreen.distance(4, 5, 1, 1));
        assertEquals(1, RaceScreen.distance(0, 0, 1, 1));
        // world coordinates across the whole map
        assertEquals(405483, RaceScreen.distance(0, 0, 1120 << 8, 1120 << 8));
    }

    @Test
    public void updateRankOrdersByLapAndLine() {
        synchronized (Phone.canvas) {
            // Each row holds lap, checkpointIndex and a near flag for cars 0 to 3. Car 2, a lap
            // behind, is last. Among the lap-2 cars the order is car 3, car 1, car 0, which
            // checkpointIndex alone would not give. ranks holds each car's 1-based place.
            int[][] state = {{2, 3, 0}, {2, 0, 1}, {1, 5, 1}, {2, 1, 1}};
            for (int i = 0; i < 4; i++) {
                screen.cars[i].lapNumber = state[i][0];
                screen.cars[i].checkpointIndex = state[i][1];
                screen.cars[i].wasNearCheckpoint = state[i][2] == 1;
            }
            screen.updateRank(0);
            assertArrayEquals(new byte[] {3, 2, 4, 1}, screen.ranks);
            for (int i = 0; i < 4; i++) {
                screen.cars[i].lapNumber = 1;
                screen.cars[i].checkpointIndex = 0;
                screen.cars[i].wasNearCheckpoint = false;
            }
        }
    }
}
