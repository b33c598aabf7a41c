/*
 * Runs every screen of the game as one state machine on nextState: 1 menu, 2 race, 3 help, 4
 * credits, 5 track choice, 6 result, 7 garage and 23 paused. updateFrame advances the current
 * state once per frame, render draws it, and onKeyPressed and onKeyReleased turn keys into moves
 * between states or into car controls. A race is built by startRace, advanced by updateRace,
 * closed by endRace on the result screen and torn down by leaveRace. These steps share the
 * inherited fields cars, track, ranks, selectedRow and pendingLevels.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public class RaceScreen extends GameHud {

    public int boostTimer;

    public RaceScreen(GameCanvas2 canvas, boolean isFirstLoad) {
        game = canvas;
        assets = new ResourceLoader();
        // Six popups and four floating labels are allocated once here and reused for every race.
        popups = new ScoreBox[6];
        for (int i = 0; i < 6; i++)
            popups[i] = new ScoreBox(this);
        floatLabels = new ScoreBox[4];
        for (int i = 0; i < 4; i++)
            floatLabels[i] = new ScoreBox(this);
        clearEffects();
        smallFont = assets.getImage((byte) 1, (byte) 15);
        largeFont = assets.getImage((byte) 1, (byte) 2);
        digitFont = assets.getImage((byte) 1, (byte) 22);
        loadSounds();
        loadImages();
        playMusic(0);
        // the first run opens the help screen, later runs the menu
        if (isFirstLoad) {
            loadHelp();
            nextState = 3;
        } else {
            nextState = 1;
        }
    }

    // Integer length of (x2 - x1, y2 - y1); world coordinates are << 8, so square in long.
    public static int distance(int x1, int y1, int x2, int y2) {
        long dx = x2 - x1;
        long dy = y2 - y1;
        long sq = dx * dx + dy * dy;
        // Math.sqrt on a double can be one off for large squares, so the two loops settle r on the
        // exact floor of the root: dx=3, dy=4 gives sq=25 and r=5, and sq=26 also ends at 5.
        long r = (long) Math.sqrt((double) sq);
        while (r * r > sq)
            r--;
        while ((r + 1) * (r + 1) <= sq)
            r++;
        return (int) r;
    }

    /**
     * Only states 2, 4 and 23 change over time. In 23 the race is not updated, so the cars stand
     * still, and paused is set here rather than in the key handler.
     */
    public void updateFrame() {
        frameCounter++;
        switch (nextState) {
            case 2:
                updateRace();
                break;

            case 4:
                scrollCredits();
                break;

            case 23:
                paused = true;
                break;
        }
    }

    public void render(Graphics g) {
        switch (nextState) {
            case 1: // menu
                fillScreen(0, g);
                g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(logo, centerX, 8, Graphics.TOP | Graphics.HCENTER);
                // Six rows 18 pixels apart start at y=76. The selected row gets a 15-pixel bar
                // that begins 3 pixels above its text, and each row's text goes through menuLine
                // so the sound row shows its current setting.
                for (int i = 0; i < 6; i++) {
                    int y = 76 + i * 18;
                    if (i == selectedRow) {
                        g.setColor(3355511);
                        g.fillRect(0, y - 3, screenWidth, 15);
                    }
                    drawTextCentered(g, game.preferences.textLines[menuLine(i)], y);
                }
                break;

            case 2:
                drawRace(g);
                break;

            case 3:
                drawHelpScreen(g);
                break;

            case 4:
                drawCredits(g);
                break;

            case 5: // track choice
                fillScreen(3355443, g);
                drawTextCentered(g, game.preferences.textLines[9], 20);
                // Here selectedRow is the track index 0 to 35, shown counting from 1.
                drawTextCentered(g, "< " + (selectedRow + 1) + " / 36 >", 60);
                drawTextCentered(g, Track.trackNames[selectedRow], 85);
                // Text lines from 11 on name the track kinds, indexed by the kind number.
                drawTextCentered(g, game.preferences.textLines[11 + Track.trackKinds[selectedRow]], 105);
                drawTextCentered(g, game.preferences.textLines[30], screenHeight - 20);
                break;

            case 6: // result
                fillScreen(0, g);
                g.drawImage(resultImage, centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
                drawTextCentered(g, labelText, centerY - 5);
                drawTextCentered(g, game.preferences.textLines[19], screenHeight - 20);
                break;

            case 7: // garage
                fillScreen(3355443, g);
                drawTextCentered(g, game.preferences.textLines[20], 10);
                for (int p = 0; p < 5; p++) {
                    drawText(g, game.preferences.textLines[21 + p], 6, 40 + 12 * p);
                    drawHealthBar(g, 0, p, 1, 0, 9, screenWidth - 60, 40, 11);
                }
                drawTextCentered(g, game.preferences.textLines[26], screenHeight - 20);
                break;

            case 23:
                // The paused race is drawn as it stands, with two text lines over it.
                drawRace(g);
                drawTextCentered(g, game.preferences.textLines[7], centerY - 10);
                drawTextCentered(g, game.preferences.textLines[8], centerY + 6);
                break;
        }
    }

    public void onKeyPressed(int keyCode, int gameAction) {
        // the soft keys have no game action
        boolean soft = keyCode == -6 || keyCode == -7;
        switch (nextState) {
            case 1:
                if (gameAction == Canvas.UP && selectedRow > 0)
                    selectedRow--;
                else if (gameAction == Canvas.DOWN && selectedRow < 5)
                    selectedRow++;
                else if (gameAction == Canvas.FIRE)
                    chooseMenuRow();
                break;

            case 2:
                // A soft key only switches to state 23; updateFrame sets paused on the next frame.
                if (soft)
                    nextState = 23;
                else if (gameAction == Canvas.LEFT)
                    cars[0].controls[0] = 1;
                else if (gameAction == Canvas.RIGHT)
                    cars[0].controls[1] = 1;
                else if (gameAction == Canvas.DOWN)
                    cars[0].controls[2] = 1;
                break;

            case 3:
                // helpScroll is 0 at the top and goes negative by rowHeight per step; DOWN is
                // taken only while lastOverflow is set.
                if (gameAction == Canvas.UP && helpScroll < 0)
                    helpScroll += rowHeight;
                else if (gameAction == Canvas.DOWN && lastOverflow)
                    helpScroll -= rowHeight;
                else if (gameAction == Canvas.FIRE || soft)
                    resetHelp();
                break;

            case 4:
                // Any key ends the credits early.
                clearCredits();
                break;

            case 5:
                if (gameAction == Canvas.LEFT)
                    selectedRow = (selectedRow + 35) % 36;
                else if (gameAction == Canvas.RIGHT)
                    selectedRow = (selectedRow + 1) % 36;
                else if (gameAction == Canvas.FIRE)
                    startRace();
                else if (soft)
                    openMenu();
                break;

            case 6:
                if (gameAction == Canvas.FIRE)
                    leaveRace();
                break;

            case 7:
                updateGarage(gameAction, soft);
                break;

            case 23:
                // FIRE resumes the race; the soft key goes straight to the menu without a result.
                if (gameAction == Canvas.FIRE) {
                    paused = false;
                    nextState = 2;
                } else if (soft) {
                    leaveRace();
                }
                break;
        }
    }

    public void onKeyReleased(int keyCode, int gameAction) {
        switch (nextState) {
            case 2:
                if (gameAction == Canvas.LEFT)
                    cars[0].controls[0] = 0;
                else if (gameAction == Canvas.RIGHT)
                    cars[0].controls[1] = 0;
                else if (gameAction == Canvas.DOWN)
                    cars[0].controls[2] = 0;
                break;
        }
    }

    // Text line of a menu row; the sound row says whether sound is on.
    int menuLine(int row) {
        if (row == 2 && !game.preferences.soundOn)
            return 3;
        if (row > 2)
            return row + 1;
        return row;
    }

    void chooseMenuRow() {
        switch (selectedRow) {
            case 0:
                // Track choice opens on the last raced track, because selectedRow serves as the
                // track index there.
                selectedRow = trackIndex;
                nextState = 5;
                break;

            case 1:
                selectedRow = 0;
                nextState = 7;
                break;

            case 2:
                game.preferences.soundOn = !game.preferences.soundOn;
                // The new setting is saved at once, before music is started or stopped.
                game.preferences.saveOptions();
                if (game.preferences.soundOn)
                    playMusic(0);
                else
                    stopMusic();
                break;

            case 3:
                loadHelp();
                nextState = 3;
                break;

            case 4:
                initCredits();
                nextState = 4;
                break;

            case 5:
                // Row 5 ends the program through game.shutdown.
                game.shutdown();
                break;
        }
    }

    void openMenu() {
        selectedRow = 0;
        nextState = 1;
    }

    void startRace() {
        // Order matters here. trackIndex is set before the Track loads and trackKinds is read,
        // menu images and music are released first, and nextState becomes 2 only after the cars,
        // ranks and camera exist, because updateRace and drawRace use them.
        trackIndex = selectedRow;
        unloadImages();
        stopMusic();
        track = new Track(screenWidth, screenHeight, this);
        track.loadTrack(trackIndex);
        int kind = Track.trackKinds[trackIndex];
        CarSaveSlot saved = game.preferences.savedCars[carIndex];
        cars = new Car[4];
        for (int i = 0; i < 4; i++) {
            int x;
            int y;
            // laps start on a 2x2 grid at the start line, other kinds on their own line
            if (kind == 0) {
                // Bit 0 of i picks the column and i<2 picks the row, so car 0 sits at (-16,-16)
                // from the start, car 1 at (+16,-16), car 2 at (-16,+16) and car 3 at (+16,+16).
                x = track.getStartX() + ((i & 1) == 0 ? -16 : 16);
                y = track.getStartY() + (i < 2 ? -16 : 16);
            } else {
                // Car i starts at the midpoint of track line i, so these kinds use the first four
                // lines.
                x = (track.trackLines[i][0] + track.trackLines[i][2]) >> 1;
                y = (track.trackLines[i][1] + track.trackLines[i][3]) >> 1;
            }
            short[] bonus = new short[5];
            cars[i] = new Car(this);
            if (i == 0) {
                cars[i].loadRes(saved.type);
                for (int p = 0; p < 5; p++) {
                    // Each part level is the base for the slot's gear plus the fitted upgrades,
                    // and the first three are scaled by 10: base 2 plus 3 fitted gives 50 for p=0
                    // but 5 for p=3.
                    int level = baseLevels[saved.gear * 5 + p] + saved.parts[p];
                    bonus[p] = (short) (p < 3 ? level * 10 : level);
                }
            } else {
                // Opponents load the resource set of their own index and keep all five bonuses at
                // 0.
                cars[i].loadRes(i);
            }
            cars[i].init(x, y, i, bonus[0], bonus[1], bonus[2], bonus[3], bonus[4]);
        }
        if (kind == 3) {
            // In kind 3, car 1 flashes blue and cars 2 and 3 red; updateRace needs only cars 2 and
            // 3 wrecked for the win.
            cars[1].flashBlue = true;
            cars[2].flashRed = true;
            cars[3].flashRed = true;
        }
        if (kind == 2)
            cars[0].timeLeft = 60000;
        for (int i = 0; i < 4; i++)
            ranks[i] = 1;
        clearEffects();
        paused = false;
        boostTimer = 0;
        updateCamera(cars[0].screenX, cars[0].screenY);
        playSfx(1);
        nextState = 2;
    }

    void updateRace() {
        int i;
        // Opponents steer first from all car positions, then every car, the player included,
        // moves.
        for (i = 1; i < 4; i++)
            cars[i].updateSteering(cars);
        for (i = 0; i < 4; i++)
            cars[i].update();
        // two cars that run into each other go back and exchange their motion, so that the car that is
        // hit takes the blow, then bounce off along the line between them; a pair just bumped waits 10 frames
        for (i = 0; i < 4; i++) {
            for (int j = i + 1; j < 4; j++) {
                Car a = cars[i];
                Car b = cars[j];
                if (a.bumpCooldown > 0 || b.bumpCooldown > 0)
                    continue;
                if (a.collidesWith(b) || b.collidesWith(a)) {
                    a.restorePosition();
                    b.restorePosition();
                    int t = a.velocityX;
                    a.velocityX = b.velocityX;
                    b.velocityX = t;
                    t = a.velocityY;
                    a.velocityY = b.velocityY;
                    b.velocityY = t;
                    t = a.speed;
                    a.speed = b.speed;
                    b.speed = t;
                    int dx = a.worldX - b.worldX;
                    int dy = a.worldY - b.worldY;
                    // d is at least 1 so that two cars restored onto the same point don't divide
                    // by zero. nx, ny is the unit vector from b to a scaled by 256, shifted in
                    // long because dx << 8 can pass the int range: dx=768, dy=1024 gives d=1280,
                    // nx=153, ny=204.
                    int d = Math.max(1, distance(0, 0, dx, dy));
                    int nx = (int) (((long) dx << 8) / d);
                    int ny = (int) (((long) dy << 8) / d);
                    // bounceOff moves the car to prevWorldX, prevWorldY: the place it went back to
                    a.prevWorldX = a.worldX;
                    a.prevWorldY = a.worldY;
                    b.prevWorldX = b.worldX;
                    b.prevWorldY = b.worldY;
                    a.bounceOff(nx, ny);
                    b.bounceOff(-nx, -ny);
                    a.bumpCooldown = 10;
                    b.bumpCooldown = 10;
                }
            }
        }
        track.update(random, cars, (int) frameCounter);
        updateCamera(cars[0].screenX, cars[0].screenY);
        updatePopups();
        updateLabels();
        int kind = Track.trackKinds[trackIndex];
        if (kind == 2 || kind == 4 || kind == 5) {
            // Timed kinds lose 83 per frame, so 60000 lasts about 723 frames. The clock is clamped
            // at 0, so clockOut can test for exactly 0.
            cars[0].timeLeft -= 83;
            if (cars[0].timeLeft < 0)
                cars[0].timeLeft = 0;
        }
        // If something in this frame, such as endRace through carFinished, already left state 2,
        // the end rules must not run again.
        if (nextState != 2)
            return;
        // the end of the race, by each kind's rule
        if (!cars[0].racing) {
            // A wrecked player loses in every kind, before any win rule is checked; kind 0 has no
            // rule below and ends only through carFinished.
            endRace(false);
            return;
        }
        boolean clockOut = cars[0].timeLeft == 0;
        switch (kind) {
            case 1:
                if (!cars[1].racing && !cars[2].racing && !cars[3].racing)
                    endRace(true);
                break;

            case 2:
                for (i = 1; i < 4; i++) {
                    // An opponent wrecked while holding the flag gives the player the win at once.
                    if (cars[i].hasFlag && !cars[i].racing) {
                        endRace(true);
                        return;
                    }
                }
                if (clockOut)
                    endRace(cars[0].hasFlag);
                break;

            case 3:
                if (!cars[2].racing && !cars[3].racing)
                    endRace(true);
                break;

            case 4:
                if (clockOut) {
                    boolean highest = true;
                    for (i = 1; i < 4; i++) {
                        // Only an opponent with a strictly higher count beats the player, so a tie
                        // wins: 4 against 4 wins, 3 against 4 loses.
                        if (cars[i].hitCount > cars[0].hitCount)
                            highest = false;
                    }
                    endRace(highest);
                }
                break;

            case 5:
                boolean pedsLeft = false;
                // The player wins as soon as none of the 32 animals is visible; time running out
                // first is a loss.
                for (i = 0; i < 32; i++) {
                    if (track.animals[i].visible)
                        pedsLeft = true;
                }
                if (!pedsLeft)
                    endRace(true);
                else if (clockOut)
                    endRace(false);
                break;
        }
    }

    void drawRace(Graphics g) {
        // Layers are drawn back to front: track, terrain, objects and cars, then the HUD, popups
        // and labels on top.
        track.render(g, cameraX, cameraY);
        track.drawTerrain(g, cameraX, cameraY, cars[0].checkpointIndex);
        track.drawObjects(g, cameraX, cameraY);
        for (int i = 0; i < 4; i++)
            cars[i].draw(g, cameraX, cameraY, screenWidth, screenHeight);
        // The full-screen clip is set again so the HUD is drawn whatever clip the drawing above
        // left.
        g.setClip(0, 0, screenWidth, screenHeight);
        drawProgress(g, 4, 4, 15206151, 5546783, 6179659, cars[0].damage, 128);
        // Speed is kept shifted by 8, so >> 8 gives its whole part, and abs shows a negative speed
        // as positive.
        drawSpeedBar(g, screenWidth - 12, 4, Math.abs(cars[0].speed >> 8), cars[0].maxSpeed);
        int kind = Track.trackKinds[trackIndex];
        if (kind == 0) {
            drawNumber(g, 4, 12, cars[0].lapNumber);
            drawNumber(g, 26, 12, ranks[0]);
        } else if (kind == 2 || kind == 4 || kind == 5) {
            drawTimer(g, 4, 12, cars[0].timeLeft);
        }
        drawPopups(g);
        drawLabels(g);
    }

    void endRace(boolean won) {
        // Image, text and music are picked by the outcome; cars and track are kept until leaveRace
        // releases them.
        resultImage = assets.getImage((byte) 1, (byte) (won ? 29 : 20));
        labelText = game.preferences.textLines[won ? 17 : 18];
        playMusic(won ? 1 : 2);
        nextState = 6;
    }

    void leaveRace() {
        for (int i = 0; i < 4; i++)
            cars[i].release();
        // Cars and track are released and nulled, and loadImages reloads the images that startRace
        // unloaded.
        cars = null;
        track.release();
        track = null;
        resultImage = null;
        paused = false;
        loadImages();
        playMusic(0);
        openMenu();
    }

    // Recompute the ranks (1 = leading) from each car's lap and checkpoint.
    public void updateRank(int car) {
        int[] progress = new int[4];
        for (int i = 0; i < 4; i++) {
            // Six lines make a lap, so progress counts lines passed: lap 2 at checkpoint 4 gives
            // 16.
            progress[i] = cars[i].lapNumber * 6 + cars[i].checkpointIndex;
            // past the last line, or on line 0 before the lap is counted
            if (cars[i].wasNearCheckpoint && cars[i].checkpointIndex <= 1)
                progress[i] += 6;
        }
        // A car's rank is 1 plus the number of cars strictly ahead, so equal progress shares a
        // rank: progress 13, 13, 8, 20 gives ranks 2, 2, 4, 1.
        for (int i = 0; i < 4; i++) {
            ranks[i] = 1;
            for (int j = 0; j < 4; j++) {
                if (progress[j] > progress[i])
                    ranks[i]++;
            }
        }
    }

    public void bumpLap(int car) {
        // Only the player's laps show a floating label, with value 29 when lapNumber is 3 and 28
        // otherwise.
        if (car == 0)
            addLabel(15, (byte) (cars[0].lapNumber == 3 ? 29 : 28));
    }

    // The car has done its three laps; the player's finish ends the race.
    public void carFinished(int car) {
        cars[car].finished = true;
        // Opponents are only marked; the player wins only when ranked first at the finish.
        if (car == 0)
            endRace(ranks[0] == 1);
    }

    void updateGarage(int gameAction, boolean soft) {
        CarSaveSlot saved = game.preferences.savedCars[carIndex];
        if (gameAction == Canvas.UP && selectedRow > 0) {
            selectedRow--;
        } else if (gameAction == Canvas.DOWN && selectedRow < 4) {
            selectedRow++;
        } else if (gameAction == Canvas.RIGHT) {
            // Pending plus fitted levels of a part stop at 8: with 6 fitted and 2 pending, RIGHT
            // does nothing.
            if (pendingLevels[selectedRow] + saved.parts[selectedRow] < 8)
                pendingLevels[selectedRow]++;
        } else if (gameAction == Canvas.LEFT) {
            // LEFT only takes back pending levels, never fitted ones.
            if (pendingLevels[selectedRow] > 0)
                pendingLevels[selectedRow]--;
        } else if (gameAction == Canvas.FIRE) {
            for (int p = 0; p < 5; p++) {
                saved.parts[p] += pendingLevels[p];
                pendingLevels[p] = 0;
            }
            game.preferences.carUsed[carIndex] = true;
            if (saved.name.equals("_NONE"))
                saved.name = game.preferences.textLines[27];
            game.preferences.saveCars();
            openMenu();
        } else if (soft) {
            // The soft key drops the pending levels and saves nothing.
            for (int p = 0; p < 5; p++)
                pendingLevels[p] = 0;
            openMenu();
        }
    }

    public void notifyCrash() {
        // Vibrates for 200 ms through the Display of the game's MIDlet.
        Display.getDisplay(game.midlet).vibrate(200);
    }
}
