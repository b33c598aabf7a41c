/*
 * Simulates one car of a top-down race, one frame per update call. update turns the controls into
 * heading, speed and a fixed-point velocity, moves the car, asks the track what the car's outline
 * touches, and reacts with slowdowns, damage or a bounce. It also keeps the car inside the map
 * edges. For any car other than index 0, updateSteering fills the controls from a target picked by
 * track kind, while updateTarget walks the track's grid slots towards that target. Damage from
 * impacts feeds accumulatePenalties, which lowers the stats that applyStats derives from car type
 * and upgrades. A pool of twelve smoke particles is drawn behind and in front of the sprite. The
 * constructor, loadRes and init must run before update or draw; applyStats reads carType, so
 * loadRes must set it before init for the stats to match the car.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class Car {

    public static final int[] SPEED_STEPS = { 0, 30, 50, 65, 80, 100 };
    /**
     * Gear boundaries in whole speed units (speed >> 8). The first five entries are compared in
     * order, and any speed of 120 or more gives gear 6. For example, a speed of 70 << 8 is below
     * 75 but not below 60, so gear 3. During a spinout the speed is pinned to the first entry.
     */
    public static final int[] SPEED_THRESHOLDS = { 40, 60, 75, 90, 120, 160 };
    /**
     * Drag percentage per gear, indexed by gear - 1, so gear must stay between 1 and 6. At speed
     * 50 << 8 in gear 2, friction is 4 * 50 * 50 / 100 + 20 = 120.
     */
    public static final int[] GEAR_DRAG = { 80, 50, 30, 20, 15, 10 };
    /**
     * Base stats per carType 0 to 3. applyStats adds the matching upgrade bonus to each and maps
     * the sum through mapRange.
     */
    public static final int[] BASE_TOP_SPEED = { 100, 90, 90, 100 };
    public static final int[] BASE_ACCEL = { 90, 80, 85, 75 };
    public static final int[] BASE_HANDLING = { 75, 65, 60, 60 };

    /**
     * Upgrade levels stored by init. armourLevel is subtracted from every impact's damage; the
     * other bonuses only feed applyStats.
     */
    public short armourLevel, paintLevel, topSpeedBonus, accelBonus, gripBonus;
    public boolean[] flags = new boolean[3];
    /**
     * Index 0 turns left (heading decreases), index 1 turns right, and index 2 brakes or reverses;
     * a value of 1 means pressed. updateSteering clears and sets the first three for every car
     * except index 0.
     */
    public byte[] controls = new byte[4];
    /**
     * Positions are fixed point with 8 fractional bits. heading covers a full turn in 0 to 255,
     * and perpHeading is heading plus a quarter turn (64), used as the second axis when reading
     * the sine table.
     */
    public int worldX, worldY, heading, perpHeading;
    /**
     * speed is fixed point like the positions. damage only grows; update stops racing above 128,
     * and bounceOff stops it at 128 or more.
     */
    public int speed, lapProgress, gear, friction, damage = 0, rollMode = 0;
    /**
     * Raised by accumulatePenalties and subtracted from the stats in update. init does not reset
     * them, so they carry over when init is called again on the same object.
     */
    public int steeringPenalty = 0, topSpeedPenalty = 0, handlingPenalty = 0, accelPenalty = 0;
    public int screenX, screenY;
    /**
     * Eight outline points in pixels, rebuilt by updateCorners. The track collision reads them, as
     * does collidesWith, and update emits exhaust smoke from points 4 and 6.
     */
    public int[] cornerX, cornerY;
    /**
     * notifyPending is a one-shot gate for game.notifyCrash on car 0. It is re-armed by init and
     * whenever a roll ends.
     */
    public boolean notifyPending, finished;
    public int prevHeading;
    public int spriteFrame;
    public int spriteFrameOffset, rollFrames, rollSpeed, carType = 0;
    /**
     * Last position reached while the track reported no wall (a negative collision code).
     * bounceOff moves the car back here.
     */
    public int prevWorldX, prevWorldY;
    /**
     * Added to the position at half strength each frame, or subtracted during a spinout.
     */
    public int velocityX, velocityY;
    /**
     * speedCap, handling and throttle are recomputed each racing frame from the stats below, minus
     * penalties and doubled by a boost.
     */
    public int speedCap;
    public int handling;
    public int throttle, prevThrust;
    public int maxSpeed, cornering, acceleration, spriteFrameCount;
    public int[] trailX, trailY;
    public Random random;
    public Image carImage, smokeImage;
    private Sprite carSprite;
    public RaceScreen game;
    /**
     * Fixed pool of twelve smoke particles. A count of -1 marks a slot as free for spawnParticle.
     */
    public Projectile[] particles;
    /**
     * Index into the six checkpoint lines, cycling 0 to 5.
     */
    public int checkpointIndex;
    /**
     * Car 0 is the only one that plays sounds and triggers crash notifications. updateSteering
     * leaves its controls alone.
     */
    public int playerIndex;
    /**
     * Set when the car reaches any checkpoint other than index 1. A lap counts only if it is set
     * when index 1 comes round again.
     */
    public boolean wasNearCheckpoint, racing;
    public int lapNumber;
    public int variant;
    /**
     * Slots index the track grid. gridLinks[from * gridSize + to] gives the next slot on the way
     * from trackSlot towards targetSlot. spinoutTimer counts frames in which the car moves
     * backwards with its speed pinned.
     */
    public byte prevTrackSlot, trackSlot, targetSlot, targetIndex, cooldown, spinoutTimer;
    /**
     * pathStep rises by one on each wall bounce and falls by three, down to zero, on the other
     * collision codes. While it is positive, AI cars aim at their own current slot, and each
     * steering call lowers it by one.
     */
    public int timeLeft, pathStep;
    /**
     * While hasFlag is true, update copies this car's pixel position into the track's goal
     * position, which other cars then chase.
     */
    public boolean hasFlag, flashRed, flashBlue;
    public byte flashTimer;
    public short stuckTime, boostTimer, bumpCooldown, armourTimer, freezeTimer;
    public byte freezeStart, hitCooldown, hitStage;
    /**
     * Lowered by 83 per update, so the 1300 set after a sound blocks further sounds for 16
     * updates.
     */
    public int soundCooldown = 0;
    public ResourceLoader resources;
    /**
     * Snapshot taken by savePosition just before a move, so a wall hit can undo that move.
     */
    public int savedWorldX, savedWorldY, savedVelX, savedVelY;
    public byte hitFlash = 0, scrapeFlash = 0;
    public int hitCount, repairLevel;

    /**
     * Allocates the fixed-size buffers and the particle pool once. The game's asset loader is kept
     * so loadRes can fetch images from it.
     */
    public Car(RaceScreen g) {
        this.game = g;
        resources = g.assets;
        cornerX = new int[8];
        cornerY = new int[8];
        trailX = new int[4];
        trailY = new int[4];
        random = new Random();
        cooldown = 0;
        particles = new Projectile[12];
        for (int i = 0; i < 12; i++)
            particles[i] = new Projectile(this);
    }

    /**
     * Resets every per-race field for a start at pixel position (sx, sy), then picks the starting
     * heading from the track kind and group. Any exception is printed and swallowed, which can
     * leave the car partly reset.
     */
    public final void init(int sx, int sy, int idx, short topBonus, short accelBonusArg,
                           short gripBonusArg, short armour, short paint) {
        try {
            int i;
            playerIndex = idx;
            hitCooldown = 0;
            hitStage = 0;
            hasFlag = false;
            flashRed = false;
            flashBlue = false;
            flashTimer = 0;
            damage = 0;
            checkpointIndex = 0;
            // Pixel start position to fixed point. prevWorld gets the same value so bounceOff has
            // a wall-free fallback from the first frame.
            prevWorldX = worldX = sx << 8;
            prevWorldY = worldY = sy << 8;
            updateScreenPos();
            heading = 0;
            prevHeading = heading;
            stuckTime = 0;
            soundCooldown = 0;
            pathStep = 0;
            boostTimer = 0;
            bumpCooldown = 0;
            armourTimer = 0;
            freezeTimer = 0;
            freezeStart = 0;
            // Besides the frame, this refreshes perpHeading for heading 0. Later heading changes
            // in init do not call it again; update does so before perpHeading is next used for
            // movement.
            updateSpriteFrame();
            speed = 0;
            velocityX = 0;
            velocityY = 0;
            lapProgress = 0;
            // gear starts at 1 because GEAR_DRAG is indexed by gear - 1.
            gear = 1;
            friction = 0;
            cooldown = 0;
            spinoutTimer = 0;
            rollFrames = 0;
            rollSpeed = 0;
            prevThrust = 0;
            for (i = 0; i < 4; i++) {
                trailX[i] = sx;
                trailY[i] = sy;
            }
            notifyPending = true;
            finished = false;
            wasNearCheckpoint = false;
            lapNumber = 1;
            racing = true;
            // Frees every particle slot.
            for (i = 0; i < 12; i++) particles[i].count = -1;
            // Kinds 0, 2, 4 and 5 navigate the grid, so their slots are seeded from the start
            // position. All other kinds zero the slots.
            if (Track.trackKinds[game.track.trackId] != 0 &&
            		Track.trackKinds[game.track.trackId] != 2 &&
            		Track.trackKinds[game.track.trackId] != 5 &&
            		Track.trackKinds[game.track.trackId] != 4) {
                trackSlot = 0;
                targetSlot = 0;
                prevTrackSlot = 0;
            } else {
                trackSlot = (byte) findNearestSlot();
                // The previous slot wraps from 0 to gridSize - 1.
                if (trackSlot != 0) prevTrackSlot = (byte)(trackSlot - 1);
                else prevTrackSlot = (byte)(game.track.gridSize - 1);
                targetIndex = 1;
                targetSlot = (byte) game.track.lineCenters[1];
                if (Track.trackKinds[game.track.trackId] == 5 ||
                		Track.trackKinds[game.track.trackId] == 4)
                {
                    // Kinds 4 and 5 draw random indexes until one differs from the start slot. The
                    // % keeps the value between -(gridSize-1) and gridSize-1, and abs makes it a
                    // valid index. The first step towards it is then looked up in gridLinks.
                    while ((targetIndex = (byte) abs(random.nextInt() % game.track.gridSize)) == trackSlot) {}
                    targetSlot = game.track.gridLinks[(trackSlot * game.track.gridSize) + targetIndex];
                }
            }
            // For tracks past index 8, group 2 starts facing a half turn (128) and group 1 a
            // quarter turn (64). The track-kind block below can still override this.
            if (Track.trackGroups[game.trackIndex] == 2 && game.trackIndex > 8) {
                heading = 128;
            }
            if (Track.trackGroups[game.trackIndex] == 1 && game.trackIndex > 8) {
                heading = 64;
            }

            topSpeedBonus = topBonus;
            accelBonus = accelBonusArg;
            gripBonus = gripBonusArg;
            armourLevel = armour;
            paintLevel = paint;
            // Derives maxSpeed, cornering and acceleration from carType and the bonuses just
            // stored.
            applyStats();
            updateCorners();
            timeLeft = 0;
            // Kinds 4 and 5 start with a 60000 countdown; every other kind gets 0.
            if (Track.trackKinds[game.track.trackId]==4)
                timeLeft = 60000;
            if (Track.trackKinds[game.track.trackId]==5)
                timeLeft = 60000;
            if (Track.trackKinds[game.track.trackId] == 1 ||
            		Track.trackKinds[game.track.trackId] == 2 ||
            		Track.trackKinds[game.track.trackId] == 3 ||
            		Track.trackKinds[game.track.trackId] == 5
            		|| Track.trackKinds[game.track.trackId] == 4) {
                // face towards the middle of the map
                int cx = sx - (game.track.mapWidth << 3);
                // cx and cy are the start position measured from the point (mapWidth * 8,
                // mapHeight * 8).
                int cy = sy - (game.track.mapHeight << 3);
                // Each sign quadrant maps to one diagonal heading. For example, a start with
                // positive cx and positive cy gets 224, and one with both non-positive gets 96.
                if (cx > 0 && cy > 0) heading = 224;
                if (cx > 0 && cy <= 0) heading = 160;
                if (cx <= 0 && cy > 0) heading = 32;
                if (cx <= 0 && cy <= 0) heading = 96;
            }
            return;
        } catch(Exception e) {
            System.out.println("[Car] init Exception");
            return;
        }
    }

    /**
     * Loads the car with palette 0.
     */
    public void loadRes(int carTypeId) {
        loadRes(carTypeId, 0);
    }

    /**
     * carType 0 to 3 selects images 4 to 7 from group 1. Any other value leaves carImage
     * unchanged, and if it is still null the Sprite constructor throws, which the catch prints.
     * The sprite cuts the image into 24 by 24 frames.
     */
    public void loadRes(int type, int palette) {
        carType = type;
        variant = palette;
        try {
            if (carType == 0)
                carImage = resources.getImage((byte) 1, (byte) 4);
            else if (carType == 1)
                carImage = resources.getImage((byte) 1, (byte) 5);
            else if (carType == 2)
                carImage = resources.getImage((byte) 1, (byte) 6);
            else if (carType == 3)
                carImage = resources.getImage((byte) 1, (byte) 7);
            smokeImage = resources.getImage((byte) 1, (byte) 14);
            carSprite = new Sprite(carImage, 24, 24);
        } catch (Exception e) {
            System.out.println("[Exception] Car.loadRes(" + type + "," + palette + ")");
        }
        // Set even when loading failed. updateSpriteFrame counts the mirrored frames down from
        // this value.
        spriteFrameCount = 16;
    }

    /**
     * Drops every reference this car holds so the images and particles can be collected. Calling
     * update or draw afterwards would dereference null fields.
     */
    public void release() {
        controls = null;
        cornerX = cornerY = null;
        trailX = trailY = null;
        random = null;
        carImage = null;
        smokeImage = null;
        carSprite = null;
        game = null;
        for (int i = 0; i < 12; i++)
            particles[i] = null;
        particles = null;
        System.gc();
    }

    public final void savePosition() {
        savedVelX = velocityX;
        savedVelY = velocityY;
        savedWorldX = worldX;
        savedWorldY = worldY;
    }

    /**
     * After restoring, the screen position and outline are rebuilt so the next collision test sees
     * the restored spot.
     */
    public final void restorePosition() {
        velocityX = savedVelX;
        velocityY = savedVelY;
        worldX = savedWorldX;
        worldY = savedWorldY;
        updateScreenPos();
        updateCorners();
    }

    /**
     * Advances the car by one frame. First the countdown timers tick. Unless the car is frozen, it
     * then either runs the racing physics, collision responses and edge clamping, or, once it is
     * out of the race, only puffs smoke. Particles move last.
     */
    public final void update() {
        if (soundCooldown > 0)
            soundCooldown -= 83;
        if (hitCooldown > 0)
            hitCooldown--;
        else
            hitStage = 0;
        if (cooldown > 0)
            cooldown--;
        if (hitFlash > 0)
            hitFlash--;
        if (scrapeFlash > 0)
            scrapeFlash--;
        if (flashTimer > 0)
            flashTimer--;
        // Makes the goal position follow the flag carrier, so AI cars on kind 2 drive towards it.
        if (hasFlag) {
            game.track.goalPos[0] = screenX;
            game.track.goalPos[1] = screenY;
        }
        // While frozen, nothing else in the car moves, particles included. The early return is
        // reached only while freezeStart is positive.
        if (freezeTimer > 0) {
            freezeTimer--;
            if (freezeStart > 0) {
                freezeStart--;
                return;
            }
        } else {
            int collision = 0;
            int turnRate = 0;
            if (racing) {
                // Effective stats for this frame: the derived stats minus penalties.
                speedCap = maxSpeed - topSpeedPenalty;
                handling = cornering - handlingPenalty;
                throttle = acceleration;
                // A boost doubles the cap, the grip and the throttle base for its duration.
                if (boostTimer > 0) {
                    speedCap <<= 1;
                    handling <<= 1;
                    throttle <<= 1;
                    boostTimer--;
                }
                if (armourTimer > 0)
                    armourTimer--;
                if (bumpCooldown > 0)
                    bumpCooldown--;
                // Steering is allowed only on even frames; on odd frames turnRate stays 0. Up to
                // speed 5120 (20 units) the rate is 6, and any faster speed gives at least 20
                // before clamping, so it turns by 11.
                if ((game.frameCounter & 1L) == 0L) {
                    int turnable;
                    if (speed <= 5120)
                        turnable = 6;
                    else {
                        if ((turnable = abs(speed >> 8)) == 0)
                            turnable = 3;
                        if (turnable > 11)
                            turnable = 11;
                    }
                    turnRate = turnable - steeringPenalty;
                    // During a roll, steering is ignored unless it beats eight times the roll
                    // speed. For example, with rollSpeed 1 a rate of 11 still steers, but with
                    // rollSpeed 2 it does not.
                    if (rollFrames != 0 && turnRate <= abs(rollSpeed) << 3)
                        turnRate = 0;
                }
                prevHeading = heading;
                if (controls[0] == 1) {
                    heading -= turnRate;
                    // Each steering frame keeps 57/64 of the speed, about an 11 percent loss.
                    speed = speed * 57 >> 6;
                } else if (controls[1] == 1) {
                    heading += turnRate;
                    speed = speed * 57 >> 6;
                }
                // A roll spins the heading by rollSpeed, which shrinks by one towards zero each
                // frame. The roll ends when the frames run out or the spin stops, and re-arms the
                // crash notice.
                if (rollFrames != 0) {
                    rollFrames--;
                    heading += rollSpeed;
                    if (rollSpeed > 0)
                        rollSpeed--;
                    else if (rollSpeed < 0)
                        rollSpeed++;
                    if (rollFrames < 1 || rollSpeed == 0) {
                        notifyPending = true;
                        rollFrames = 0;
                        rollSpeed = 0;
                    }
                }
                // Wraps the heading into 0 to 255, the sine table's index range.
                heading &= 0xff;
                updateSpriteFrame();
                if (controls[2] == 1) {
                    // Braking removes 9 units per frame and can drive the speed negative, down to
                    // -28 units (-7168), which reverses the car.
                    speed -= 2304;
                    if (speed < -7168)
                        speed = -7168;
                }
                if (speed > 0)
                    friction = 4 * (speed >> 8) * GEAR_DRAG[gear - 1] / 100 + 20;
                else
                    friction = 20;
                if (controls[2] == 0) {
                    // Precedence makes this (throttle + (150 - friction) / 40 + 1) << 8. With
                    // acceleration 1, friction 20, handling 20 and gear 1, it gives (1 + 3 + 1) <<
                    // 8 = 1280, then 1280 * 6 = 7680, and speed grows by 7680 * 12 / 11 = 8378. A
                    // friction above 150 shrinks the term.
                    throttle = throttle + (150 - friction) / 40 + 1 << 8;
                    throttle *= handling / (gear + 2);
                    throttle -= accelPenalty;
                    speed = speed + throttle * 12 / 11;
                    if (speed > speedCap << 8)
                        speed = speedCap << 8;
                }
                // A spinout pins the speed to 40 units and keeps the current gear; otherwise the
                // gear follows the speed bands.
                if (spinoutTimer > 0) {
                    speed = SPEED_THRESHOLDS[0] << 8;
                } else if (speed < SPEED_THRESHOLDS[0] << 8) {
                    gear = 1;
                } else if (speed < SPEED_THRESHOLDS[1] << 8) {
                    gear = 2;
                } else if (speed < SPEED_THRESHOLDS[2] << 8) {
                    gear = 3;
                } else if (speed < SPEED_THRESHOLDS[3] << 8) {
                    gear = 4;
                } else if (speed < SPEED_THRESHOLDS[4] << 8) {
                    gear = 5;
                } else {
                    gear = 6;
                }
                // Snapshot before moving so a wall collision can put the car back.
                savePosition();
                // Velocity moves towards the heading direction scaled by speed, with weight
                // (handling >> 3) out of 16. With handling 20 that is 2/16, so the new velocity is
                // (14 * old + 2 * target) / 16, and the car drifts. A boost doubles the weight.
                velocityX = (velocityX * (16 - (handling >> 3)) - (-(speed >> 8) * SineTable.sineTable[heading] >> 10)
                        * (handling >> 3)) >> 4;
                velocityY = (velocityY * (16 - (handling >> 3)) - ((speed >> 8) * SineTable.sineTable[perpHeading] >> 10)
                        * (handling >> 3)) >> 4;
                if (spinoutTimer > 0) {
                    // A spinout moves the car backwards along its velocity.
                    worldX -= velocityX >> 1;
                    worldY -= velocityY >> 1;
                    spinoutTimer--;
                } else {
                    worldX += velocityX >> 1;
                    worldY += velocityY >> 1;
                }
                updateScreenPos();
                // Moves the navigation slots before collision, using the pre-collision position.
                updateTarget();
                if (velocityX != 0 || velocityY != 0) {
                    int turned;
                    // Stores the throttle only when the heading changed by more than 8 steps
                    // either way, or the throttle changed, and bit 5 of the frame counter is
                    // clear.
                    if ((((turned = (prevHeading - heading) & 0xff) > 8 && turned < 248) || prevThrust != throttle)
                            && (game.frameCounter & 32L) == 0L) {
                        prevThrust = throttle;
                    }
                    updateCorners();
                    // The second argument to collide is false only while the car has had at most
                    // five recent wall hits and moves fast (either velocity component at least
                    // 2560); otherwise it is true.
                    if (pathStep <= 5 && (abs(velocityX) >= 2560 || abs(velocityY) >= 2560))
                        collision = game.track.collide(this, false);
                    else
                        collision = game.track.collide(this, true);

                    // Negative codes are surfaces that slow, damage or just relax pathStep; 0 to 7
                    // are wall directions. Each wall passes a normal in 8.8 fixed point to
                    // bounceOff: 256 is a unit axis, and 179 on both axes is a diagonal of about
                    // unit length.
                    switch (collision) {
                        case -6:
                            // Keeps 58/64 of the speed, about a 9 percent loss.
                            speed = speed * 58 >> 6;
                            if (playerIndex == 0 && soundCooldown <= 0)
                                game.playSfx(2);
                            if (pathStep > 3)
                                pathStep -= 3;
                            else
                                pathStep = 0;
                            break;
                        case -5:
                            // Untimed contact with this surface costs 2 - armourLevel damage per
                            // frame; armour level 2 takes 1, and level 3 or above takes none.
                            if (armourTimer <= 0 && armourLevel < 3) {
                                damage += 2 - armourLevel;
                            }
                            if (playerIndex == 0) {
                                if (soundCooldown <= 0) {
                                    game.playSfx(0);
                                    soundCooldown = 1300;
                                }
                                if (notifyPending && playerIndex == 0) {
                                    notifyPending = false;
                                    game.notifyCrash();
                                }
                            }
                            if (damage > 128)
                                racing = false;
                            // Cuts the speed to one eighth and halves the throttle.
                            speed >>= 3;
                            throttle >>= 1;
                            if (pathStep > 3)
                                pathStep -= 3;
                            else
                                pathStep = 0;
                            break;
                        case -4:
                            pathStep -= 3;
                            if (pathStep < 0)
                                pathStep = 0;
                            break;
                        case -3:
                            speed = speed * 58 >> 6;
                            if (playerIndex == 0 && soundCooldown <= 0) {
                                // Alternates between two sounds by frame parity.
                                if ((game.frameCounter & 1L) == 0L)
                                    game.playSfx(3);
                                else
                                    game.playSfx(5);
                            }
                            if (pathStep > 3)
                                pathStep -= 3;
                            else
                                pathStep = 0;
                            break;
                        case -2:
                            speed = speed * 58 >> 6;
                            if (pathStep > 3)
                                pathStep -= 3;
                            else
                                pathStep = 0;
                            break;
                        case -1:
                            if (pathStep > 3)
                                pathStep -= 3;
                            else
                                pathStep = 0;
                            break;
                        case 0:
                            pathStep++;
                            // Undoes this frame's move before bouncing; bounceOff then moves the
                            // car again to the last wall-free position.
                            restorePosition();
                            bounceOff(179, 179);
                            break;
                        case 1:
                            pathStep++;
                            restorePosition();
                            bounceOff(0, 256);
                            break;
                        case 2:
                            pathStep++;
                            restorePosition();
                            bounceOff(-179, 179);
                            break;
                        case 3:
                            pathStep++;
                            restorePosition();
                            bounceOff(-256, 0);
                            break;
                        case 4:
                            pathStep++;
                            restorePosition();
                            bounceOff(-179, -179);
                            break;
                        case 5:
                            pathStep++;
                            restorePosition();
                            bounceOff(0, -256);
                            break;
                        case 6:
                            pathStep++;
                            restorePosition();
                            bounceOff(179, -179);
                            break;
                        case 7:
                            pathStep++;
                            restorePosition();
                            bounceOff(256, 0);
                            break;
                    }
                }
                // Left map edge at 5 pixels (1280 in fixed point). Headings 160 to 224 stop the
                // car dead. Any other heading reflects the x velocity at two thirds and mirrors
                // the heading as 255 - heading, so 200 becomes 55.
                if (screenX < 5) {
                    worldX = 1280;
                    if (heading <= 224 && heading >= 160) {
                        velocityX = 0;
                        velocityY = 0;
                    } else {
                        velocityX = -(velocityX << 1) / 3;
                        velocityY = 0;
                        heading = (255 - heading) & 0xff;
                    }
                } else if (screenX > game.track.pixelWidth - 5) {
                    worldX = game.track.pixelWidth - 5 << 8;
                    if (heading <= 96 && heading >= 32) {
                        velocityX = 0;
                        velocityY = 0;
                    } else {
                        velocityX = -(velocityX << 1) / 3;
                        velocityY = 0;
                        heading = (255 - heading) & 0xff;
                    }
                }
                // Top edge at 9 pixels (2304). Headings strictly between 32 and 224 reflect the y
                // velocity at two thirds. Below 64 the heading becomes 128 - heading; otherwise it
                // becomes 384 - heading wrapped, so 100 becomes 28. Other headings stop the car.
                if (screenY < 9) {
                    worldY = 2304;
                    if (heading > 32 && heading < 224) {
                        velocityY = -(velocityY << 1) / 3;
                        velocityX = 0;
                        if (heading < 64) {
                            heading = (128 - heading) & 0xff;
                        } else {
                            heading = (192 + (192 - heading)) & 0xff;
                        }
                    } else {
                        velocityX = 0;
                        velocityY = 0;
                    }
                } else if (screenY > game.track.pixelHeight - 9) {
                    worldY = game.track.pixelHeight - 9 << 8;
                    // Bottom edge: headings 96 to 160 stop the car. Others reflect the y velocity
                    // with the same heading mirror as the top edge.
                    if (heading >= 96 && heading <= 160) {
                        velocityX = 0;
                        velocityY = 0;
                    } else {
                        velocityY = -(velocityY << 1) / 3;
                        velocityX = 0;
                        if (heading < 96) {
                            heading = (128 - heading) & 0xff;
                        } else {
                            heading = (192 + (192 - heading)) & 0xff;
                        }
                    }
                }
                updateScreenPos();
                // Only frames that touched no wall update the fallback used by bounceOff. A
                // stationary car leaves collision at 0 and so does not update it either.
                if (collision < 0) {
                    prevWorldX = worldX;
                    prevWorldY = worldY;
                }
                // Smoke drifts with three quarters of the car's velocity.
                int driftX = velocityX * 3 >> 2;
                int driftY = velocityY * 3 >> 2;
                // Above 20 units, smoke comes from the rear outline points, point 4 every fourth
                // frame and point 6 every third, except on surface code -1.
                if (collision != -1 && speed > 5120) {
                    if ((game.frameCounter & 3L) == 0L)
                        spawnParticle(cornerX[4], cornerY[4], driftX, driftY, false);
                    if (game.frameCounter % 3L == 0L)
                        spawnParticle(cornerX[6], cornerY[6], driftX, driftY, false);
                }
                // Only kind 0 counts checkpoints and laps.
                if (Track.trackKinds[game.track.trackId] == 0)
                    checkCheckpoint();
            } else {
                // Out of the race, the car emits front-layer smoke from its centre, drifting right
                // and down.
                if ((game.frameCounter & 3L) == 0L)
                    spawnParticle(screenX, screenY, 10, 0, true);
                if ((game.frameCounter & 2L) == 0L)
                    spawnParticle(screenX, screenY, 0, 10, true);
            }
            updateParticles();
        }
    }

    public final void checkCheckpoint() {
        int x1 = this.game.track.trackLines[this.checkpointIndex][0];
        int y1 = this.game.track.trackLines[this.checkpointIndex][1];
        int x2 = this.game.track.trackLines[this.checkpointIndex][2];
        int y2 = this.game.track.trackLines[this.checkpointIndex][3];
        int mx = x1 + x2 >> 1;
        int my = y1 + y2 >> 1;
        if ((mx - this.screenX) * (mx - this.screenX) + (my - this.screenY) * (my - this.screenY) < 1400
                || (x1 - this.screenX) * (x1 - this.screenX) + (y1 - this.screenY) * (y1 - this.screenY) < 1400
                || (x2 - this.screenX) * (x2 - this.screenX) + (y2 - this.screenY) * (y2 - this.screenY) < 1400) {
            this.checkpointIndex++;
            // Called before the wrap, so it can see index 6 right after the last checkpoint.
            this.game.updateRank(this.playerIndex);
            if (this.checkpointIndex > 5)
                this.checkpointIndex = 0;
            if (this.checkpointIndex == 1) {
                if (this.wasNearCheckpoint) {
                    this.wasNearCheckpoint = false;
                    this.lapNumber++;
                    // Laps are counted, and the finish or lap bump reported, only while the game's
                    // next state is 2. The car finishes when the lap number passes 3.
                    if (this.game.nextState == 2) {
                        if (this.lapNumber > 3) {
                            this.game.carFinished(this.playerIndex);
                            return;
                        }
                        this.game.bumpLap(this.playerIndex);
                        return;
                    }
                }
            } else
                this.wasNearCheckpoint = true;
        }
    }

    /**
     * Draws back-layer particles, then any flashing indicator arcs, the car sprite, a freeze
     * overlay, and finally front-layer particles. The 24 by 24 sprite is centred on the screen
     * position and skipped when it lies fully outside the view.
     */
    public final void draw(Graphics g, int viewX, int viewY, int viewW, int viewH) {
        this.drawParticles(g, viewX, viewY, viewW, viewH, false);
        int x = this.screenX - viewX - 12;
        int y = this.screenY - viewY - 12;
        if (x > -24 && x < viewW && y > -24 && y < viewH) {
            int angle;
            if (this.hasFlag) {
                // Two opposite 30 degree arcs rotate 20 degrees per frame, repeating every 18
                // frames. The flag carrier's arcs are blue while flashTimer runs and red
                // otherwise.
                angle = (int) (this.game.frameCounter % 18L) * 20;
                if (this.flashTimer > 0) {
                    g.setColor(0x2222FF);
                } else {
                    g.setColor(0xFF2222);
                }

                g.setClip(x, y, 24, 24);
                g.fillArc(x + 2, y + 2, 20, 20, angle, 30);
                g.fillArc(x + 2, y + 2, 20, 20, (angle + 180) % 360, 30);
            }

            if (this.flashRed || this.flashBlue) {
                angle = (int) (this.game.frameCounter % 18L) * 20;
                // flashRed takes priority over flashBlue.
                if (this.flashRed) {
                    g.setColor(0xFF2222);
                } else {
                    g.setColor(0x2222FF);
                }

                g.setClip(x, y, 24, 24);
                g.fillArc(x + 2, y + 2, 20, 20, angle, 30);
                g.fillArc(x + 2, y + 2, 20, 20, (angle + 180) % 360, 30);
            }

            // The arcs narrowed the clip, so it is reset to the whole view before the sprite.
            g.setClip(0, 0, viewW, viewH);
            // the left half of the headings is drawn by mirroring the right half
            if (this.heading > 127 && this.heading <= 255) {
                // Heading 200 gives 200 & 127 = 72, then 72 >> 3 = 9, so frame 15 - 9 = 6
                // mirrored. Headings 0 to 127 map straight to frames 0 to 15.
                this.carSprite.setFrame(15 - ((this.heading & 127) >> 3));
                this.carSprite.setTransform(Sprite.TRANS_MIRROR);
            } else {
                this.carSprite.setFrame((this.heading % 128) >> 3);
                this.carSprite.setTransform(Sprite.TRANS_NONE);
            }

            this.carSprite.setPosition(x, y);
            this.carSprite.paint(g);
            if (this.freezeTimer > 0) {
                g.setClip(x, y, 24, 24);
                // The freeze image holds two 24 pixel rows. The clip shows the top row while
                // freezeStart counts down and the second row afterwards.
                if (this.freezeStart > 0) {
                    g.drawImage(this.game.track.freezeSheet, x, y, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawImage(this.game.track.freezeSheet, x, y - 24, Graphics.TOP | Graphics.LEFT);
                }
            }
        }

        this.drawParticles(g, viewX, viewY, viewW, viewH, true);
    }

    /**
     * Each stat is a linear map of base plus bonus. For carType 0 with no bonuses: top speed (100
     * - 30) * 80 / 120 + 160 = 206, handling (75 - 30) * 15 / 120 + 15 = 20, and acceleration ((90
     * - 20) * 25 / 130 + 20) / 25 = 33 / 25 = 1.
     */
    public final void applyStats() {
        maxSpeed = mapRange(BASE_TOP_SPEED[carType] + topSpeedBonus, 30, 150, 160, 240);
        cornering = mapRange(BASE_HANDLING[carType] + gripBonus, 30, 150, 15, 30) + 0;
        acceleration = mapRange(BASE_ACCEL[carType] + accelBonus, 20, 150, 20, 45) / 25;
    }

    /**
     * Builds eight pixel points around the car from the heading and its perpendicular, going round
     * the outline. The even indexes are the corners, and each odd index lies midway between its
     * two even neighbours.
     */
    public final void updateCorners() {
        int sideX = (5 * SineTable.sineTable[perpHeading]) >> 15;
        int sideY = (9 * SineTable.sineTable[perpHeading]) >> 15;
        int fwdX = (5 * SineTable.sineTable[heading]) >> 15;
        int fwdY = (9 * SineTable.sineTable[heading]) >> 15;
        cornerX[0] = screenX - sideX + fwdY;
        cornerY[0] = screenY - sideY - fwdX;
        cornerX[1] = screenX + fwdY;
        cornerY[1] = screenY - sideY;
        cornerX[2] = screenX + sideX + fwdY;
        cornerY[2] = screenY - sideY + fwdX;
        cornerX[3] = screenX + sideX;
        cornerY[3] = screenY + fwdX;
        cornerX[4] = screenX + sideX - fwdY;
        cornerY[4] = screenY + sideY + fwdX;
        cornerX[5] = screenX - fwdY;
        cornerY[5] = screenY + sideY;
        cornerX[6] = screenX - sideX - fwdY;
        cornerY[6] = screenY + sideY - fwdX;
        cornerX[7] = screenX - sideX;
        cornerY[7] = screenY - fwdX;
    }

    // world coordinates are fixed point with 8 fractional bits
    public final void updateScreenPos() {
        // Called after each change to the world position, so the collision and drawing code reads
        // current pixels.
        screenX = worldX >> 8;
        screenY = worldY >> 8;
    }

    /**
     * Keeps perpHeading in step with heading. spriteFrame counts up by 8 heading steps and, from
     * heading 136, mirrors back down from spriteFrameCount - 1; with 16 frames, heading 200 gives
     * 15 - 9 = 6.
     */
    public final void updateSpriteFrame() {
        perpHeading = (heading + 64) & 0xff;
        if (heading >= 136)
            spriteFrame = spriteFrameCount - 1 - ((heading & 127) >> 3);
        else
            spriteFrame = heading >> 3;
        spriteFrameOffset = spriteFrame << 1;
    }

    /**
     * Builds an axis-aligned box around the other car's outline and tests whether any of this
     * car's eight points lies strictly inside it. A hit reports this car's racing flag, so a
     * wrecked car never reports a collision. The test is one-sided; swapping the two cars can give
     * a different answer.
     */
    public final boolean collidesWith(Car other) {
        int minX;
        int maxX = minX = other.cornerX[0];
        int minY;
        int maxY = minY = other.cornerY[0];

        for (int i = 1; i < 8; ++i) {
            int px;
            if ((px = other.cornerX[i]) <= minX)
                minX = px;
            if (maxX < px)
                maxX = px;

            int py;
            if ((py = other.cornerY[i]) <= minY)
                minY = py;
            if (maxY < py)
                maxY = py;
        }

        for (int i = 0; i < 8; ++i) {
            int px = this.cornerX[i];
            int py = this.cornerY[i];
            if (px > minX && px < maxX && py > minY && py < maxY)
                return this.racing;
        }

        return false;
    }

    /**
     * Reflects the velocity off a wall with an 8.8 fixed-point normal, applies damage and
     * penalties for hard impacts, may start or cancel a roll, halves and reverses the speed, and
     * puts the car back at its last wall-free position. It also plays the crash sound and sends
     * the crash notice for car 0.
     */
    public final void bounceOff(int normalX, int normalY) {
        if (this.notifyPending && this.playerIndex == 0) {
            this.notifyPending = false;
            this.game.notifyCrash();
        }

        if (this.playerIndex == 0 && this.soundCooldown <= 0) {
            // Below 160 units (40960) the lighter impact sound plays; otherwise the heavier one
            // does.
            if (this.speed < 40960) {
                this.game.playSfx(0);
            } else {
                this.game.playSfx(4);
            }

            this.soundCooldown = 1300;
        }

        // reflect the velocity on the wall normal
        int impulse = -512 * (normalX * this.velocityX + normalY * this.velocityY >> 8) >> 8;
        // Velocity (0, 1000) against normal (0, 256) gives a dot product of 1000 and an impulse of
        // -2000. The new y is then (1000 - 2000) << 4 >> 6 = -250: reflected and cut to a quarter.
        this.velocityX = this.velocityX + (impulse * normalX >> 8) << 4 >> 6;
        this.velocityY = this.velocityY + (impulse * normalY >> 8) << 4 >> 6;
        this.gear = 1;
        // Damage is dealt only above 30 units (7680) with some velocity left. Impact ranges are 2
        // to 4 up to 70 units, 3 to 9 up to 100, and 5 to 19 above that. Armour absorbs its level,
        // and two more while armourTimer runs.
        if ((abs(this.velocityX) >= 256 || abs(this.velocityY) >= 256) && this.speed > 7680) {
            int hit;
            if (this.speed <= 17920)
                hit = 2 + abs(this.random.nextInt() % 3);
            else if (this.speed <= 25600) {
                hit = 3 + abs(this.random.nextInt() % 7);
            } else {
                hit = 5 + abs(this.random.nextInt() % 15);
            }

            if (this.armourTimer > 0) {
                if (this.armourLevel + 2 < hit) {
                    this.damage += hit - (this.armourLevel + 2);
                }
            } else if (this.armourLevel < hit) {
                this.damage += hit - this.armourLevel;
            }

            this.accumulatePenalties();
        }

        // A fast hit with no roll running starts a random spin, in (-40, 40) above 100 units or
        // (-15, 15) above 80. A hit during a roll cancels it. rollFrames is set to 15 either way.
        if (this.rollSpeed == 0) {
            if (this.speed > 25600)
                this.rollSpeed = this.random.nextInt() % 40;
            else if (this.speed > 20480)
                this.rollSpeed = this.random.nextInt() % 15;
        } else {
            this.rollSpeed = 0;
        }

        this.rollFrames = 15;
        this.speed = -(this.speed >> 1);
        // Overrides the position that restorePosition just set, moving the car to the last
        // wall-free spot.
        this.worldX = this.prevWorldX;
        this.worldY = this.prevWorldY;
        if (this.damage >= 128) {
            this.racing = false;
        }
    }

    /**
     * Below 20 damage nothing changes. Otherwise each hit adds penalties according to the bits set
     * in damage; for example, damage 50 (32 + 16 + 2) adds one handling, one acceleration and five
     * top-speed penalty. Penalties pile up with every impact that reaches here.
     */
    public final void accumulatePenalties() {
        if (this.damage < 20) {
            return;
        } else {
            if ((this.damage & 64) == 64) {
                ++this.steeringPenalty;
            }

            if ((this.damage & 32) == 32) {
                ++this.handlingPenalty;
            }

            if ((this.damage & 16) == 16) {
                ++this.accelPenalty;
            }

            if ((this.damage & 15) != 0) {
                this.topSpeedPenalty += 5;
            }

        }
    }

    /**
     * Takes the first free slot with a life of 10 frames. If all twelve slots are busy, the
     * particle is dropped.
     */
    public final void spawnParticle(int x, int y, int dx, int dy, boolean front) {
        for (int i = 0; i < 12; ++i) {
            if (this.particles[i].count < 0) {
                this.particles[i].count = 10;
                this.particles[i].x = x << 8;
                this.particles[i].y = y << 8;
                this.particles[i].dx = dx;
                this.particles[i].dy = dy;
                this.particles[i].front = front;
                return;
            }
        }

    }

    /**
     * Each particle moves by half its drift and rises 64 (a quarter pixel) per frame. Its count
     * falls to -1 after 11 updates, which frees the slot.
     */
    public final void updateParticles() {
        for (int i = 0; i < 12; ++i) {
            if (this.particles[i].count > -1) {
                this.particles[i].x += this.particles[i].dx >> 1;
                this.particles[i].y += this.particles[i].dy >> 1;
                this.particles[i].y -= 64;
                --this.particles[i].count;
            }
        }

    }

    /**
     * The smoke image stacks 16 by 16 frames vertically. The clip window shows row count >> 1, so
     * a new particle (count 10) shows row 5 and a dying one shows row 0.
     */
    public final void drawParticles(Graphics g, int viewX, int viewY, int viewW, int viewH, boolean front) {
        for (int i = 0; i < 12; ++i) {
            if (this.particles[i].count > -1 && this.particles[i].front == front) {
                int x = (this.particles[i].x >> 8) - viewX - 8;
                int y = (this.particles[i].y >> 8) - viewY - 8;
                if (x > -8 && x < viewW && y > -8 && y < viewH) {
                    g.setClip(x, y, 16, 16);
                    int frameOffset = (this.particles[i].count >> 1) * 16;
                    g.drawImage(this.smokeImage, x, y - frameOffset, Graphics.TOP | Graphics.LEFT);
                }
            }
        }

    }

    /**
     * Integer linear interpolation with no clamping, so inputs outside fromMin..fromMax
     * extrapolate. For example, mapRange(90, 30, 150, 160, 240) = 60 * 80 / 120 + 160 = 200.
     */
    public final int mapRange(int value, int fromMin, int fromMax, int toMin, int toMax) {
        return (value - fromMin) * (toMax - toMin) / (fromMax - fromMin) + toMin;
    }

    /**
     * Drives every car except index 0. It clears the controls, picks a target point in fixed point
     * by track kind, and sets the turn, brake and spinout from where that point lies relative to
     * the heading. If no target is found, the target stays at (0, 0).
     */
    public final void updateSteering(Car[] cars) {
        Selection selection = new Selection();
        int targetX = 0;
        int targetY = 0;
        if (this.playerIndex != 0) {
            this.controls[1] = 0;
            this.controls[0] = 0;
            this.controls[2] = 0;
            int steerBias = 0;

            byte slot;
            int pointX;
            int pointY;
            switch(Track.trackKinds[this.game.track.trackId]) {
                case 0:
                    if (this.pathStep == 0) {
                        // Aims at the next grid slot towards the target. After recent wall hits it
                        // aims at its own slot instead while pathStep counts down. Grid points are
                        // multiplied by 16 to get pixels, then by 256 to get fixed point.
                        slot = this.game.track.gridLinks[this.trackSlot * this.game.track.gridSize + this.targetSlot];
                    } else {
                        slot = this.trackSlot;
                        --this.pathStep;
                    }

                    pointX = this.game.track.gridPoints[slot << 1] << 4;
                    pointY = this.game.track.gridPoints[(slot << 1) + 1] << 4;
                    targetX = pointX << 8;
                    targetY = pointY << 8;
                    break;
                case 1: {
                    int nearest = -1;
                    // Chases the nearest racing car, checking indexes 0 to 3 of cars. Car 0's
                    // distance is reduced by 48 (not below 0), so it is preferred at similar
                    // range.
                    for (int i = 0; i < 4; ++i) {
                        Car other;
                        if (this.playerIndex != i && (other = cars[i]).racing) {
                            int dist = RaceScreen.distance(this.worldX, this.worldY, other.worldX, other.worldY);
                            if (i == 0) {
                                dist -= 48;
                                if (dist < 0) {
                                    dist = 0;
                                }
                            }

                            if (dist < nearest || nearest < 0) {
                                targetX = other.worldX;
                                targetY = other.worldY;
                                nearest = dist;
                            }
                        }
                    }
                    break;
                }
                case 2:
                    // The flag carrier drives along the grid; every other car heads for the goal
                    // position, which is the carrier's last pixel position.
                    if (this.hasFlag) {
                        slot = this.game.track.gridLinks[this.trackSlot * this.game.track.gridSize + this.targetSlot];
                        pointX = this.game.track.gridPoints[slot << 1] << 4;
                        pointY = this.game.track.gridPoints[(slot << 1) + 1] << 4;
                        targetX = pointX << 8;
                        targetY = pointY << 8;
                        break;
                    }
                    targetX = this.game.track.goalPos[0] << 8;
                    targetY = this.game.track.goalPos[1] << 8;
                    break;
                case 3: {
                    int nearest = -1;
                    // Cars 0 and 1 hunt the nearest racing car among 2 and 3, and cars 2 and 3
                    // hunt among 0 and 1.
                    if (this.playerIndex < 2) {
                        for (int i = 2; i < 4; ++i) {
                            Car other;
                            if (this.playerIndex != i && (other = cars[i]).racing) {
                                int dist = RaceScreen.distance(this.worldX, this.worldY, other.worldX, other.worldY);
                                if (dist < nearest || nearest < 0) {
                                    targetX = other.worldX;
                                    targetY = other.worldY;
                                    nearest = dist;
                                }
                            }
                        }
                        break;
                    }
                    for (int i = 0; i < 2; ++i) {
                        Car other;
                        if (this.playerIndex != i && (other = cars[i]).racing) {
                            int dist = RaceScreen.distance(this.worldX, this.worldY, other.worldX, other.worldY);
                            if (dist < nearest || nearest < 0) {
                                targetX = other.worldX;
                                targetY = other.worldY;
                                nearest = dist;
                            }
                        }
                    }
                    break;
                }
                case 4:
                    if (this.pathStep == 0) {
                        // The track's finder fills selection with a target point when it reports
                        // one; otherwise the car follows the grid.
                        if (this.game.track.findNearestTarget(this, selection)) {
                            pointX = selection.x;
                            pointY = selection.y;
                        } else {
                            slot = this.game.track.gridLinks[this.trackSlot * this.game.track.gridSize + this.targetSlot];
                            pointX = this.game.track.gridPoints[slot << 1] << 4;
                            pointY = this.game.track.gridPoints[(slot << 1) + 1] << 4;
                        }
                    } else {
                        slot = this.trackSlot;
                        pointX = this.game.track.gridPoints[slot << 1] << 4;
                        pointY = this.game.track.gridPoints[(slot << 1) + 1] << 4;
                        --this.pathStep;
                    }

                    targetX = pointX << 8;
                    targetY = pointY << 8;
                    break;
                case 5:
                    if (this.pathStep == 0) {
                        if (this.game.track.findAnimalTarget(this, selection)) {
                            pointX = selection.x;
                            pointY = selection.y;
                        } else {
                            slot = this.game.track.gridLinks[this.trackSlot * this.game.track.gridSize + this.targetSlot];
                            pointX = this.game.track.gridPoints[slot << 1] << 4;
                            pointY = this.game.track.gridPoints[(slot << 1) + 1] << 4;
                        }
                    } else {
                        slot = this.trackSlot;
                        pointX = this.game.track.gridPoints[slot << 1] << 4;
                        pointY = this.game.track.gridPoints[(slot << 1) + 1] << 4;
                        --this.pathStep;
                    }

                    targetX = pointX << 8;
                    targetY = pointY << 8;
                    break;
                default:
                    break;
            }

            // the cross product of the heading and the direction to the target picks the steering side
            int dirX = -SineTable.sineTable[this.heading] >> 7;
            int dirY = SineTable.sineTable[this.heading + 64 & 255] >> 7;
            // delta points from the target to the car. Its unit vector is scaled by 256, and a
            // zero length leaves it zero.
            int deltaX = this.worldX - targetX >> 8;
            int deltaY = this.worldY - targetY >> 8;
            int length;
            int unitX;
            int unitY;
            if ((length = RaceScreen.distance(0, 0, deltaX, deltaY)) != 0) {
                unitX = (deltaX << 8) / length;
                unitY = (deltaY << 8) / length;
            } else {
                unitX = 0;
                unitY = 0;
            }

            int cross;
            // A cross product within plus or minus 40 counts as straight ahead. Beyond 120 either
            // way the car also brakes hard through damp, and beyond 384 it starts a 30-frame
            // spinout unless one is already running.
            if ((cross = dirX * unitY - dirY * unitX >> 8) > 0) {
                if (cross > 40 || steerBias != 0) {
                    this.controls[1] = 1;
                    if (cross > 120) {
                        this.damp();
                    }

                    if (cross > 384 && this.spinoutTimer == 0) {
                        this.spinoutTimer = 30;
                        return;
                    }
                }
            } else if (cross < 0 && (cross < -40 || steerBias != 0)) {
                this.controls[0] = 1;
                if (cross < -120) {
                    this.damp();
                }

                if (cross < -384 && this.spinoutTimer == 0) {
                    this.spinoutTimer = 30;
                }
            }

        }
    }

    /**
     * Moves the navigation slots along the grid. Car 0 just tracks its nearest slot and the next
     * index. Other cars advance trackSlot only when the nearest slot is the next step and they are
     * close to it. On reaching targetSlot they move to the next of the six line centres, cycling
     * through them. Kinds 1 and 3 do not use slots.
     */
    public final void updateTarget() {
        int kind;
        if ((kind = Track.trackKinds[this.game.track.trackId]) == 1 || kind == 3) {
            return;
        }

        if (this.playerIndex == 0) {
            int nearestSlot = this.findNearestSlot();
            this.prevTrackSlot = this.trackSlot;
            this.trackSlot = (byte)nearestSlot;
            this.targetSlot = (byte)((nearestSlot + 1) % this.game.track.gridSize);
            return;
        }

        byte nextSlot = this.game.track.gridLinks[this.trackSlot * this.game.track.gridSize + this.targetSlot];
        int nearestSlot = this.findNearestSlot();
        int pointX;
        int pointY;
        switch(kind) {
            case 0:
                if (nearestSlot == nextSlot) {
                    pointX = this.game.track.gridPoints[nextSlot << 1] << 4;
                    pointY = this.game.track.gridPoints[(nextSlot << 1) + 1] << 4;
                    // Kind 0 needs the car within 28 pixels of the next slot's point; kinds 2, 4
                    // and 5 allow 56.
                    if (RaceScreen.distance(this.screenX, this.screenY, pointX, pointY) < 28) {
                        this.prevTrackSlot = this.trackSlot;
                        this.trackSlot = (byte)nearestSlot;
                        if (this.trackSlot == this.targetSlot) {
                            this.targetIndex = (byte)((this.targetIndex + 1) % 6);
                            this.targetSlot = (byte)this.game.track.lineCenters[this.targetIndex];
                            return;
                        }
                    }
                }
                break;
            case 2:
                if (this.hasFlag) {
                    if (nearestSlot == nextSlot) {
                        pointX = this.game.track.gridPoints[nextSlot << 1] << 4;
                        pointY = this.game.track.gridPoints[(nextSlot << 1) + 1] << 4;
                        if (RaceScreen.distance(this.screenX, this.screenY, pointX, pointY) < 56) {
                            this.prevTrackSlot = this.trackSlot;
                            this.trackSlot = this.targetSlot;
                            // With the flag, even-numbered cars walk the slots upwards and
                            // odd-numbered cars walk them downwards, wrapping at both ends.
                            if ((this.playerIndex & 1) == 0) {
                                if (this.targetSlot < this.game.track.gridSize - 1) {
                                    ++this.targetSlot;
                                } else {
                                    this.targetSlot = 0;
                                }
                            } else if (this.targetSlot > 0) {
                                this.targetSlot--;
                            } else {
                                this.targetSlot = (byte)(this.game.track.gridSize - 1);
                            }

                            return;
                        }
                    }
                    break;
                }
                // Without the flag, the car snaps to its nearest slot and aims at the neighbouring
                // slot in its direction.
                this.prevTrackSlot = this.trackSlot;
                this.trackSlot = (byte)nearestSlot;
                this.targetSlot = (byte)nearestSlot;
                if ((this.playerIndex & 1) == 0) {
                    if (this.targetSlot < this.game.track.gridSize - 1) {
                        ++this.targetSlot;
                    } else {
                        this.targetSlot = 0;
                    }
                } else if (this.targetSlot > 0) {
                    this.targetSlot--;
                } else {
                    this.targetSlot = (byte)(this.game.track.gridSize - 1);
                }

                return;
            case 4:
                if (nearestSlot == nextSlot) {
                    pointX = this.game.track.gridPoints[nextSlot << 1] << 4;
                    pointY = this.game.track.gridPoints[(nextSlot << 1) + 1] << 4;
                    if (RaceScreen.distance(this.screenX, this.screenY, pointX, pointY) < 56) {
                        this.prevTrackSlot = this.trackSlot;
                        this.trackSlot = (byte)nearestSlot;
                        if (this.trackSlot == this.targetSlot) {
                            this.targetIndex = (byte)((this.targetIndex + 1) % 6);
                            this.targetSlot = (byte)this.game.track.lineCenters[this.targetIndex];
                            return;
                        }
                    }
                }
                break;
            case 5:
                if (nearestSlot == nextSlot) {
                    pointX = this.game.track.gridPoints[nextSlot << 1] << 4;
                    pointY = this.game.track.gridPoints[(nextSlot << 1) + 1] << 4;
                    if (RaceScreen.distance(this.screenX, this.screenY, pointX, pointY) < 56) {
                        this.prevTrackSlot = this.trackSlot;
                        this.trackSlot = (byte)nearestSlot;
                        if (this.trackSlot == this.targetSlot) {
                            this.targetIndex = (byte)((this.targetIndex + 1) % 6);
                            this.targetSlot = (byte)this.game.track.lineCenters[this.targetIndex];
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Scans every grid slot and returns the closest one. Shifting by 12 turns grid units into
     * fixed point (16 pixels, then 256). Ties keep the lower slot, and an empty grid returns -1.
     */
    public final int findNearestSlot() {
        int nearest = -1;
        int nearestSlot = -1;

        for(int slot = 0; slot < this.game.track.gridSize; ++slot) {
            int dist = RaceScreen.distance(this.worldX, this.worldY, this.game.track.gridPoints[slot << 1] << 12, this.game.track.gridPoints[(slot << 1) + 1] << 12);
            if (nearest < 0 || dist < nearest) {
                nearestSlot = slot;
                nearest = dist;
            }
        }

        return nearestSlot;
    }

    /**
     * Above 50 units (12800), presses the brake, halves the speed and at once applies one more
     * velocity blend with the halved speed, on top of the one update applies.
     */
    public final void damp() {
        if (this.speed > 12800) {
            this.controls[2] = 1;
            this.speed >>= 1;
            this.velocityX = (this.velocityX * (16 - (this.handling >> 3)) - (-(this.speed >> 8) * SineTable.sineTable[this.heading] >> 10) * (this.handling >> 3)) >> 4;
            this.velocityY = (this.velocityY * (16 - (this.handling >> 3)) - ((this.speed >> 8) * SineTable.sineTable[this.perpHeading] >> 10) * (this.handling >> 3)) >> 4;
        }

    }

    /**
     * A point is inside when the cross products against all three edges share a sign. A zero
     * excludes the point, so points on an edge or a vertex count as outside. long arithmetic keeps
     * the products from overflowing.
     */
    public final boolean insideTriangle(long px, long py, long ax, long ay, long bx, long by, long cx, long cy) {
        long crossA = (py - ay) * (bx - ax) - (px - ax) * (by - ay);
        long crossB = (py - by) * (cx - bx) - (px - bx) * (cy - by);
        if (crossA * crossB > 0L && crossB * ((py - cy) * (ax - cx) - (px - cx) * (ay - cy)) > 0L) {
            return true;
        }
        return false;
    }

    /**
     * Integer.MIN_VALUE has no positive counterpart and comes back unchanged.
     */
    public final int abs(int value) {
        return value < 0 ? -value : value;
    }

}
