/*
 * Runs one race level: a 70 by 70 tile map with a second height layer, obstacles that can be
 * destroyed, wandering pedestrians and cows, pickups, particles, six track lines and a grid of
 * waypoints. loadTrack picks a tile-range group and asset indices from the static per-track
 * tables, then calls loadMap, which reads the map stream and the entity stream in a fixed byte
 * order, loads the grid before any entity is placed, and finally assigns pickup types. In each
 * frame, update moves the entities and render scrolls and redraws the ground through two offscreen
 * images. drawTerrain and drawObjects then paint heights, lines and sprites on top. collide tests
 * the eight corner points of one car against walls, obstacles, pickups, the goal and animals,
 * applies the effects, and returns either a direction from 0 to 7 or a negative code.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Created once with the screen size, which sizes the two offscreen images and the visible tile
 * counts. Each race then calls loadTrack, which fills every map and entity field used by the
 * drawing and collision methods.
 */
public class Track {

    /**
     * Holds 36 names indexed by track id, parallel to trackKinds and trackGroups, which have the
     * same length.
     */
    public static final String[] trackNames = {
            "Maim street",
            "Country Hell",
            "City of the lost",
            "Run, run, run!",
            "Stoned again",
            "Scare devil",
            "Bob slay",
            "Going down",
            "Take care",
            "The bruise brothers",
            "Crash helmet",
            "To hell and back",
            "Parking lot hero",
            "Bring it home",
            "Falling apart",
            "Take me down",
            "Catch me!",
            "Counter attack",
            "Watch out!",
            "Hold on!",
            "Break point",
            "Nice shot, sir",
            "Runaway, runaway",
            "Force majeure",
            "Tick goes the clock",
            "Shove thy neighbour",
            "Westside glory",
            "Rocky too",
            "Artistic impression",
            "Murder by number",
            "Rooky Spooky",
            "City slicker",
            "Brothers in arms",
            "Take it easy",
            "Stuntastic",
            "Hard core"
    };
    /**
     * Per-track mode, from 0 to 5. It sets elevated and the map pair in loadTrack. Kind 0 draws
     * the six track lines, kind 2 draws and tests the goal, kinds 4 and 5 let pickup type 1 add
     * time, kind 4 also rewards animal hits with time, and kinds 0 to 3 exclude pickup types 1 and
     * 6.
     */
    public static final int[] trackKinds = {
            0, 0, 1, 2, 0, 4, 5, 1, 2, 3,
            4, 0, 2, 4, 5, 1, 2, 3, 5, 0,
            1, 5, 2, 3, 4, 5, 0, 1, 3, 3,
            1, 2, 3, 4, 4, 5
    };
    /**
     * Per-track group, from 0 to 2. It selects the tile ranges from setupTileRanges, the map and
     * tile image, and the group-1 substitutions in remapTile.
     */
    public static final int[] trackGroups = {
            0, 1, 0, 1, 2, 0, 1, 1, 0, 1,
            0, 1, 1, 1, 1, 0, 2, 2, 2, 0,
            2, 0, 0, 1, 2, 2, 2, 1, 0, 2,
            2, 2, 0, 2, 1, 0
    };
    /**
     * Counts the obstacle slots filled from the entity stream. Obstacle loops stop here instead of
     * at 128, and destroying an obstacle marks its slot -1 without lowering the count.
     */
    public int objectCount;
    /**
     * Counts the pickup positions read from the entity stream. spawnPickups only chooses among the
     * slots below this value.
     */
    public int itemCount;
    /**
     * Holds one blocked flag per car corner. collide clears all eight at its start and reads them
     * in its response stage.
     */
    private boolean[] contacts;
    /**
     * Stores 20, which equals Graphics.TOP | Graphics.LEFT.
     */
    private final int anchorFlags;
    public static byte[] frameDelays = {1, 1, 1, 2, 1, 1, 1, 2};
    /**
     * Created by loadMap and null before that. Pedestrians are stored first, then cows, and a
     * cleared visible flag removes an animal from update, drawing and hit tests.
     */
    public Animal[] animals = null;
    /**
     * Has 128 slots. index holds the obstacle layer from 0 to 4, which is also its sprite row, or
     * -1 for an empty or destroyed slot.
     */
    public Coords[] obstacles = null;
    /**
     * Has 32 slots. A slot counts as free while its size is below 1.
     */
    public Particle[] particles = null;
    /**
     * Has 32 pickup slots. animIndex is -1 while no pickup is present, and otherwise gives the
     * pickup type, which is both the sprite row and the case chosen in collide.
     */
    public SpriteAnimator[] bonuses = null;
    /**
     * Holds the goal position in pixels, read from the entity stream as tile coordinates times 16.
     */
    public int[] goalPos;
    /**
     * Set by the first car to touch the goal in collide, so later cars cannot claim it. loadTrack
     * clears it.
     */
    public boolean goalReached;
    /**
     * Each range pair holds an inclusive [min, max] of tile ids. setupTileRanges overwrites them
     * for the track group.
     */
    public int[] grassTiles;
    public int[] dirtTiles;
    public int[] wallTiles;
    public int[] boostTiles;
    public int[] jumpTiles;
    /**
     * Holds the tile id that remapTile writes over jump tiles. A value of -1 selects a fixed
     * substitution for each jump tile instead.
     */
    public int replaceTile;
    public int mapWidth;
    public int mapHeight;
    /**
     * Equals mapWidth * mapHeight, which is 4900 cells. tileAt and collide use it as an upper
     * bound on flat indices.
     */
    public int mapSize;
    public int pixelWidth;
    public int pixelHeight;
    /**
     * Counts the whole tiles that fit on screen. The drawing loops add one more tile when the
     * camera is not aligned to the 16-pixel grid.
     */
    public int viewTilesX;
    public int viewTilesY;
    /**
     * Updated by collide for player 0 only. While it is true, drawTerrain draws nothing at all.
     */
    private boolean onBoostTile;
    /**
     * The rest of the class writes 16 as a literal and as shifts by 4 instead of reading these
     * fields.
     */
    public final int tileSize;
    public final int halfTile;
    /**
     * Holds the tiles as a vertical strip of 16 by 16 cells. Tile id n sits at y = n * 16, so
     * drawing clips a 16 by 16 window and offsets the image by -n * 16.
     */
    public Image tileImage;
    public Image objectSheet;
    public Image pedSheet;
    public Image cowSheet;
    public Image bonusSheet;
    public Image freezeSheet;
    /**
     * Stored row-major, so the cell at column c and row r is at index c + r * 70. Ids are read as
     * unsigned bytes but stored as signed bytes.
     */
    public byte[] tileIds;
    /**
     * Forms a second layer with the same layout as tileIds. A nonzero value is a tile id drawn
     * over the ground by drawTerrain, and zero draws nothing.
     */
    public byte[] tileHeights;
    /**
     * These six fields are recomputed from the camera on each call to render or drawTerrain. They
     * give the tile window and the pixel offset of its top-left tile.
     */
    private int startRow;
    private int endRow;
    private int startCol;
    private int endCol;
    private int offsetX;
    private int offsetY;
    /**
     * Records the camera position used by the previous render, so the old frame can be shifted by
     * the camera movement.
     */
    private int lastOffsetX;
    private int lastOffsetY;
    /**
     * Covers the tiles that were fully visible in the previous frame, with min inclusive and max
     * exclusive. render skips these tiles because the shifted old image already shows them.
     */
    private int dirtyMinRow;
    private int dirtyMinCol;
    private int dirtyMaxRow;
    private int dirtyMaxCol;
    private int spawnCounter;
    private int ticks;
    private int screenWidth2;
    private int screenHeight2;
    public int[][] trackLines;
    /**
     * Stores, for each track line, the grid point nearest to its midpoint. It is -1 when the grid
     * is empty.
     */
    public int[] lineCenters;
    /**
     * bufferImage keeps the last composed ground frame. backBufferImage receives it shifted, so
     * the copy never reads and writes the same image.
     */
    private Image bufferImage;
    private Image backBufferImage;
    public Graphics bufferGraphics;
    public Graphics backBufferGraphics;
    public int frameCount;
    /**
     * Makes the first render set up the dirty rectangle and the last camera position before
     * anything can be shifted.
     */
    private boolean firstFrame;
    /**
     * Set by loadTrack from the track kind. It changes the sprite rows of obstacle layers 3 and 4,
     * which obstacles can be destroyed, and whether obstacles block car corners.
     */
    public boolean elevated;
    /**
     * Counts the byte pairs in the entity stream that loadMap reads and discards.
     */
    public int decoyCount;
    public int trackId;
    public RaceScreen game;
    public ResourceLoader assets;
    /**
     * Counts the waypoints. gridPoints packs each point's tile x and y at 2i and 2i + 1, gridLinks
     * is a gridSize by gridSize row-major byte matrix, and gridVisited has one flag per point.
     */
    public byte gridSize;
    public byte[] gridPoints;
    public byte[] gridLinks;
    public boolean[] gridVisited;
    /**
     * These fields are scratch loop counters and hit results of collide, kept as fields and
     * overwritten on every call. hitKind holds the kind of the first contact, or -1.
     */
    public int objIndex;
    public int dirIndex;
    public int hitKind;
    public int hitDy;
    public int hitDx;


    /**
     * Builds the fixed tables and the two screen-sized images. Example: a 176 by 208 screen gives
     * viewTilesX 11 and viewTilesY 13.
     */
    public Track(int screenWidth, int screenHeight, RaceScreen game) {
        objectCount = 0;
        itemCount = 0;
        anchorFlags = 20;
        grassTiles = new int[]{0, 32};
        dirtTiles = new int[]{33, 70};
        wallTiles = new int[]{71, 100};
        boostTiles = new int[]{23, 24};
        jumpTiles = new int[]{0, 0};
        replaceTile = 0;
        tileSize = 16;
        halfTile = 8;
        spawnCounter = 0;
        ticks = 0;
        trackLines = new int[6][4];
        lineCenters = new int[6];
        firstFrame = true;
        frameCount = 0;
        this.game = game;
        assets = game.assets;
        this.screenWidth2 = screenWidth;
        this.screenHeight2 = screenHeight;
        goalPos = new int[2];
        contacts = new boolean[8];
        viewTilesX = this.screenWidth2 / 16;
        viewTilesY = this.screenHeight2 / 16;
        bufferImage = Image.createImage(this.screenWidth2, this.screenHeight2);
        backBufferImage = Image.createImage(this.screenWidth2, this.screenHeight2);
        bufferGraphics = bufferImage.getGraphics();
        backBufferGraphics = backBufferImage.getGraphics();
    }

    /**
     * Chooses the asset set from the track's group and kind. The group picks the map, the tile
     * image and the object sheet id, and the kind picks the grid and entity streams and sets
     * elevated. Example: track 4 has kind 0 and group 2 with id below 8, so it calls
     * setupTileRanges(2) and loadMap(22, 3, 24, 23, 23, false).
     */
    public final void loadTrack(int trackId) {
        try {
            // trackId must be set before loadMap because remapTile and spawnPickups read the
            // per-track tables through it.
            this.trackId = trackId;
            goalReached = false;

            // setupTileRanges has to run before loadMap, because remapTile reads jumpTiles and
            // replaceTile while tiles are being read.
            switch (trackGroups[this.trackId]) {
                case 0:
                    setupTileRanges(0);
                    // Kinds 1, 2 and 3 share one grid and entity pair with remapping. Kinds 4 and
                    // 5 share another pair, and kind 0 uses a separate pair depending on whether
                    // the id is below 8.
                    switch (trackKinds[this.trackId]) {
                        case 0:
                            elevated = true;
                            if (this.trackId < 8) {
                                loadMap((byte) 4, 1, (byte) 6, (byte) 5, (byte) 23, false);
                                break;
                            }
                            loadMap((byte) 4, 1, (byte) 8, (byte) 7, (byte) 23, false);
                            break;

                        case 2:
                            elevated = false;
                            loadMap((byte) 4, 1, (byte) 1, (byte) 0, (byte) 23, true);
                            break;

                        case 1:
                            elevated = false;
                            loadMap((byte) 4, 1, (byte) 1, (byte) 0, (byte) 23, true);
                            break;

                        case 3:
                            elevated = false;
                            loadMap((byte) 4, 1, (byte) 1, (byte) 0, (byte) 23, true);
                            break;

                        case 4:
                            elevated = true;
                            loadMap((byte) 4, 1, (byte) 3, (byte) 2, (byte) 23, false);
                            break;

                        case 5:
                            elevated = true;
                            loadMap((byte) 4, 1, (byte) 3, (byte) 2, (byte) 23, false);
                            break;
                    }
                    break;

                case 1:
                    setupTileRanges(1);
                    switch (trackKinds[this.trackId]) {
                        case 0:
                            elevated = true;
                            if (this.trackId < 8) {
                                loadMap((byte) 13, 2, (byte) 15, (byte) 14, (byte) 24, false);
                                break;
                            }
                            loadMap((byte) 13, 2, (byte) 17, (byte) 16, (byte) 24, false);
                            break;

                        case 2:
                            elevated = false;
                            loadMap((byte) 13, 2, (byte) 10, (byte) 9, (byte) 24, true);
                            break;

                        case 1:
                            elevated = false;
                            loadMap((byte) 13, 2, (byte) 10, (byte) 9, (byte) 24, true);
                            break;

                        case 3:
                            elevated = false;
                            loadMap((byte) 13, 2, (byte) 10, (byte) 9, (byte) 24, true);
                            break;

                        case 4:
                            elevated = true;
                            loadMap((byte) 13, 2, (byte) 12, (byte) 11, (byte) 24, false);
                            break;

                        case 5:
                            elevated = true;
                            loadMap((byte) 13, 2, (byte) 12, (byte) 11, (byte) 24, false);
                            break;
                    }
                    break;

                case 2:
                    setupTileRanges(2);
                    switch (trackKinds[this.trackId]) {
                        case 0:
                            elevated = true;
                            if (this.trackId < 8) {
                                loadMap((byte) 22, 3, (byte) 24, (byte) 23, (byte) 23, false);
                                break;
                            }
                            loadMap((byte) 22, 3, (byte) 26, (byte) 25, (byte) 23, false);
                            break;

                        case 2:
                            elevated = false;
                            loadMap((byte) 22, 3, (byte) 19, (byte) 18, (byte) 23, true);
                            break;

                        case 1:
                            elevated = false;
                            loadMap((byte) 22, 3, (byte) 19, (byte) 18, (byte) 23, true);
                            break;

                        case 3:
                            elevated = false;
                            loadMap((byte) 22, 3, (byte) 19, (byte) 18, (byte) 23, true);
                            break;

                        case 4:
                            elevated = true;
                            loadMap((byte) 22, 3, (byte) 21, (byte) 20, (byte) 23, false);
                            break;

                        case 5:
                            elevated = true;
                            loadMap((byte) 22, 3, (byte) 21, (byte) 20, (byte) 23, false);
                            break;
                    }
                    break;
            }
        } catch (Exception e) {
            // Logs the failure, then rethrows the original exception unchanged through rethrow, so
            // the caller sees its real type without a checked declaration.
            System.out.println("Error in init track " + e.toString());
            throw rethrow(e);
        }
        System.gc();
    }

    /**
     * Reads the map stream first: mapSize tile ids, remapped as they arrive when remap is set,
     * then mapSize heights. It then loads images and the grid and reads the entity stream in this
     * order: five obstacle layers, pedestrians, cows, six lines, skipped pairs, the goal and
     * pickup positions. Each layer is a count byte followed by x, y tile pairs. Any failure is
     * rethrown, and the finally block closes whichever stream is still open.
     */
    public final void loadMap(byte mapIndex, int tileSet, byte gridIndex, byte entityIndex,
                              byte objectSheetId, boolean remap) {
        DataInputStream in = null;
        try {
            mapWidth = 70;
            mapHeight = 70;
            System.gc();
            pixelWidth = mapWidth * 16;
            pixelHeight = mapHeight * 16;
            tileIds = new byte[mapWidth * mapHeight];
            tileHeights = new byte[mapWidth * mapHeight];
            mapSize = mapWidth * mapHeight;
            System.gc();

            // A failure to open the map stream is only logged. in then stays null, the first read
            // throws inside the next try, and that error is logged and rethrown.
            try {
                in = assets.getDataInputStream((byte) 0, mapIndex);
            } catch (Exception e) {
                System.out.println("[Exception] readMap1");
                e.printStackTrace();
            }
            System.gc();
            int i = 0;

            try {
                // Tile IDs
                for (i = 0; i < mapSize; i++) {
                    tileIds[i] = (byte) in.readUnsignedByte();

                    if (remap) {
                        // The flat index i is passed along so remapTile can find the column as i %
                        // 70 and test how far down the map the tile lies.
                        tileIds[i] = remapTile(tileIds[i], i);
                    }
                }

                // Tile heights
                for (int i2 = 0; i2 < mapSize; i2++) {
                    tileHeights[i2] = (byte) in.readUnsignedByte();
                }
            } catch (Exception e) {
                System.out.println("[Exception] readMap2");
                e.printStackTrace();
                // Rethrowing here sends the read error to the outer catch, which rethrows it to
                // loadTrack.
                throw e;
            }

            in.close();
            in = null;
            System.gc();
            System.gc();

            // Tile sets 1 and 2 have their own images, and any other value loads the third.
            if (tileSet == 1) {
                tileImage = Image.createImage("/t01.png");
            } else if (tileSet == 2) {
                tileImage = Image.createImage("/t02.png");
            } else {
                tileImage = Image.createImage("/t03.png");
            }
            System.gc();
            objectSheet = assets.getImage((byte) 1, objectSheetId);
            pedSheet = assets.getImage((byte) 1, (byte) 21);
            System.gc();
            cowSheet = assets.getImage((byte) 1, (byte) 13);
            freezeSheet = assets.getImage((byte) 1, (byte) 16);
            bonusSheet = assets.getImage((byte) 1, (byte) 27);
            System.gc();
            // The grid must exist before entities are placed, because findNearestPoint scans it.
            // With gridIndex -1, gridSize 0 makes every nearest-point lookup return -1.
            if (gridIndex != -1) {
                loadGrid(gridIndex);
            } else {
                gridSize = 0;
            }
            System.gc();

            // Animals/obstacles...
            in = assets.getDataInputStream((byte) 0, entityIndex);
            // All 128 slots are created and marked empty before filling, so later loops can
            // dereference any slot without a null check.
            obstacles = new Coords[128];
            for (int idx = 0; idx < 128; idx++) {
                obstacles[idx] = new Coords(this);
                obstacles[idx].index = -1;
            }
            System.gc();
            bonuses = new SpriteAnimator[32];
            for (int idx = 0; idx < 32; idx++) {
                bonuses[idx] = new SpriteAnimator(this);
                bonuses[idx].animIndex = -1;
            }
            System.gc();

            // First layer of obstacles...
            int ndx = 0;
            // ndx carries on across all five layers, so the layers sit next to each other in order
            // 0 to 4 and index records which layer each slot came from.
            byte count0 = (byte) in.readUnsignedByte();
            byte x = 0;
            byte y = 0;

            for (i = 0; i < count0; i++) {
                x = (byte) in.readUnsignedByte();
                y = (byte) in.readUnsignedByte();
                // Converts tile coordinates to pixels. For example, tile (5, 3) becomes (80, 48).
                obstacles[ndx].startX = x * 16;
                obstacles[ndx].startY = y * 16;
                obstacles[ndx].index = 0;
                ndx++;
            }
            System.gc();

            byte count1 = (byte) in.readUnsignedByte();
            for (i = 0; i < count1; i++) {
                x = (byte) in.readUnsignedByte();
                y = (byte) in.readUnsignedByte();
                obstacles[ndx].startX = x * 16;
                obstacles[ndx].startY = y * 16;
                obstacles[ndx].index = 1;
                ndx++;
            }
            System.gc();
            byte count2 = (byte) in.readUnsignedByte();

            for (i = 0; i < count2; i++) {
                x = (byte) in.readUnsignedByte();
                y = (byte) in.readUnsignedByte();
                obstacles[ndx].startX = x * 16;
                obstacles[ndx].startY = y * 16;
                obstacles[ndx].index = 2;
                ndx++;
            }
            System.gc();

            byte count3 = (byte) in.readUnsignedByte();
            for (i = 0; i < count3; i++) {
                x = (byte) in.readUnsignedByte();
                y = (byte) in.readUnsignedByte();
                obstacles[ndx].startX = x * 16;
                obstacles[ndx].startY = y * 16;
                obstacles[ndx].index = 3;
                ndx++;
            }
            System.gc();

            byte count4 = (byte) in.readUnsignedByte();
            for (i = 0; i < count4; i++) {
                x = (byte) in.readUnsignedByte();
                y = (byte) in.readUnsignedByte();
                obstacles[ndx].startX = x * 16;
                obstacles[ndx].startY = y * 16;
                obstacles[ndx].index = 4;
                ndx++;
            }
            // Everything from slot objectCount up to 127 keeps index -1.
            objectCount = ndx;
            System.gc();

            // Peds and cows
            byte pedCount = (byte) in.readUnsignedByte();
            // The animal objects are created before any are spawned. aidx keeps counting from the
            // pedestrians into the cows, so cows follow pedestrians in the array.
            animals = new Animal[64];
            for (i = 0; i < 64; i++) {
                animals[i] = new Animal(this);
            }
            int aidx = 0;
            System.gc();

            for (i = 0; i < pedCount; i++) {
                x = (byte) in.readUnsignedByte();
                y = (byte) in.readUnsignedByte();
                animals[aidx].spawn(game.random, x * 16, y * 16, false);
                // Stores the nearest waypoint for the animal's spawned position, which is read
                // back from the animal after spawn.
                animals[aidx].gridPoint = findNearestPoint(animals[aidx].x, animals[aidx].y);
                aidx++;
            }

            byte cowCount = (byte) in.readUnsignedByte();
            System.gc();

            for (i = 0; i < cowCount; i++) {
                x = (byte) in.readUnsignedByte();
                y = (byte) in.readUnsignedByte();
                animals[aidx].spawn(game.random, x * 16, y * 16, true);
                animals[aidx].gridPoint = findNearestPoint(animals[aidx].x, animals[aidx].y);
                aidx++;
            }
            System.gc();

            // Track lines
            for (int li = 0; li < 6; li++) {
                // Each line takes four bytes in order x1, y1, x2, y2, and each is scaled by 16 to
                // pixels.
                trackLines[li][0] = in.readUnsignedByte() * 16;
                trackLines[li][1] = in.readUnsignedByte() * 16;
                trackLines[li][2] = in.readUnsignedByte() * 16;
                trackLines[li][3] = in.readUnsignedByte() * 16;
            }
            System.gc();

            // Skipped byte pairs
            decoyCount = in.readUnsignedByte();
            if (decoyCount > 0) {
                int di = 0;
                while (di < decoyCount * 2) {
                    in.readUnsignedByte();
                    di++;
                }
            }
            System.gc();

            // Track goal
            goalPos[0] = (in.readUnsignedByte() * 16);
            goalPos[1] = (in.readUnsignedByte() * 16);

            // Pickups fill slots from 0 upward. Their animIndex stays -1, so they are neither
            // drawn nor collectable until spawnPickups gives them a type.
            int bonusCount = in.readUnsignedByte();
            for (i = 0; i < bonusCount; i++) {
                bonuses[i].x = (in.readUnsignedByte() * 16);
                bonuses[i].y = (in.readUnsignedByte() * 16);
                bonuses[i].gridPoint = findNearestPoint(bonuses[i].x, bonuses[i].y);
            }
            itemCount = bonusCount;

            in.close();
            in = null;
            System.gc();

            // Uses the midpoint of each line. For example, a line from (160, 320) to (240, 320)
            // looks up the grid point nearest (200, 320).
            for (i = 0; i < 6; i++) {
                lineCenters[i] = findNearestPoint((trackLines[i][0] + trackLines[i][2]) / 2,
                        (trackLines[i][1] + trackLines[i][3]) / 2);
            }
            System.gc();
            // Setting size to 0 marks every particle slot as free for spawnParticle.
            particles = new Particle[32];
            for (i = 0; i < 32; i++) {
                particles[i] = new Particle(this);
                particles[i].size = 0;
            }
            System.gc();
            // Has to run last, because it needs itemCount, trackId and the filled pickup slots.
            spawnPickups();
            System.gc();
        } catch (Throwable thrown) {
            // Catching Throwable also covers errors such as running out of memory during
            // allocation, and they are passed on unchanged.
            throw rethrow(thrown);
        } finally {
            try {
                // in is set to null after each normal close, so the finally block only closes a
                // stream that was left open by an exception.
                if (in != null)
                    in.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Reads the stream format: a count byte, then count pairs of tile x and y, then count * count
     * link bytes stored row-major. Example: gridSize 3 gives 6 point bytes and 9 link bytes, and
     * the link from point 1 to point 2 is at 1 * 3 + 2 = 5. The stream is closed even when a read
     * fails.
     */
    public final void loadGrid(byte gridIndex) throws IOException {
        DataInputStream in = assets.getDataInputStream((byte) 0, gridIndex);
        try {
            gridSize = (byte) in.readUnsignedByte();
            gridPoints = new byte[gridSize << 1];
            gridLinks = new byte[gridSize * gridSize];
            gridVisited = new boolean[gridSize];

            for (int i = 0; i < gridSize; i++) {
                gridPoints[i << 1] = (byte) in.readUnsignedByte();
                gridPoints[(i << 1) + 1] = (byte) in.readUnsignedByte();
            }

            for (int i = 0; i < gridSize; i++) {
                for (int j = 0; j < gridSize; j++) {
                    gridLinks[i * gridSize + j] = (byte) in.readUnsignedByte();
                }
            }
        } finally {
            in.close();
        }
    }

    /**
     * Runs the free-slot search six times. Each pass resets the first slot whose size is below 1,
     * so when reset makes that slot live, one call starts a burst of up to six particles at the
     * same point with the same type.
     */
    public final void spawnParticle(int x, int y, int type) {
        for (int j = 0; j < 6; j++) {
            for (int i = 0; i < 32; i++) {
                if (particles[i].size < 1) {
                    particles[i].reset(type, x, y, game.random);
                    break;
                }
            }
        }
    }

    /**
     * Advances the first 32 animals and every live particle and pickup animation. Any exception is
     * logged and swallowed, so the rest of that frame's updates are skipped and the race
     * continues.
     */
    public final void update(Random random, Car[] cars, int tick) {
        try {
            for (int i = 0; i < 32; i++) {
                if (animals[i].visible) {
                    animals[i].move(random);
                }
            }
            for (int i = 0; i < 32; i++) {
                if (particles[i].size > 0) {
                    particles[i].update();
                }
            }
            for (int i = 0; i < 32; i++) {
                if (bonuses[i].animIndex != -1) {
                    bonuses[i].advance();
                }
            }
        } catch (Exception e) {
            System.out.println("[Exception] Track update");
        }
    }

    /**
     * Takes tile coordinates and accepts columns from 0 to mapWidth - 1 and rows from 0 to
     * mapHeight - 1.
     */
    public final boolean inBounds(int col, int row) {
        if (col < 0 || col >= mapWidth || row < 0 || row >= mapHeight) {
            return false;
        }
        return true;
    }

    /**
     * Draws each sprite by clipping a 16 by 16 cell on screen and offsetting its sheet so that the
     * wanted cell falls inside the clip. Obstacles come first, then animals, pickups and the goal,
     * and particles last so they appear on top.
     */
    public final void drawObjects(Graphics gc, int cameraX, int cameraY) {
        Coords[] obs = obstacles;
        for (int i = 0; i < objectCount; i++) {
            Coords o;
            if ((o = obs[i]).index == -1) {
                continue;
            }
            int ox = obs[i].startX - cameraX;
            int oy = obs[i].startY - cameraY;
            // Skips sprites lying wholly off screen. An x of -15 still shows one pixel column.
            if (ox > -16 && ox < screenWidth2 && oy > -16 && oy < screenHeight2) {
                gc.setClip(ox, oy, 16, 16);
                // On elevated tracks, layers 3 and 4 use sheet rows 6 and 7 instead of 3 and 4.
                // For example, layer 4 draws at oy - 112.
                if (elevated && (o.index == 3 || o.index == 4)) {
                    gc.drawImage(objectSheet, ox, oy - ((o.index + 3) << 4), Graphics.TOP | Graphics.LEFT);
                } else {
                    gc.drawImage(objectSheet, ox, oy - (o.index << 4), Graphics.TOP | Graphics.LEFT);
                }
            }
        }

        Animal[] anims = animals;
        for (int i = 0; i < 32; i++) {
            Animal a;
            if ((a = anims[i]).visible) {
                a.draw(gc, pedSheet, cowSheet, cameraX, cameraY, screenWidth2, screenHeight2);
            }
        }

        SpriteAnimator[] bons = bonuses;
        for (int i = 0; i < 32; i++) {
            SpriteAnimator b;
            if ((b = bons[i]).animIndex == -1) {
                continue;
            }
            int bx = b.x - cameraX;
            int by = b.y - cameraY;
            if (bx > -14 && bx < screenWidth2 && by > -14 && by < screenHeight2) {
                gc.setClip(bx, by, 16, 16);
                // Selects the pickup's cell by column frameIndex and row animIndex. For example,
                // frame 2 of type 3 offsets the sheet by (-32, -48).
                gc.drawImage(bonusSheet, bx - (b.frameIndex << 4), by - (b.animIndex << 4), Graphics.TOP | Graphics.LEFT);
            }
        }

        // Only kind 2 tracks have a goal sprite. It uses row 5 of the object sheet, which is
        // offset by 80, and is shifted up and left by (7, 12) from goalPos.
        if (trackKinds[trackId] == 2) {
            int gx = goalPos[0] - cameraX - 7;
            int gy = goalPos[1] - cameraY - 12;
            if (gx > -14 && gx < screenWidth2 && gy > -14 && gy < screenHeight2) {
                gc.setClip(gx, gy, 16, 16);
                gc.drawImage(objectSheet, gx, gy - 80, Graphics.TOP | Graphics.LEFT);
            }
        }

        Particle[] parts = particles;
        for (int i = 0; i < 32; i++) {
            if (parts[i].size > 0) {
                parts[i].draw(gc, cameraX, cameraY, screenWidth2, screenHeight2);
            }
        }
    }






    /**
     * Draws the height layer over the ground drawn by render, then the track lines on kind 0
     * tracks. The whole call does nothing while onBoostTile is true.
     */
    public final void drawTerrain(Graphics gc, int cameraX, int cameraY, int highlightIndex) {
        byte[] heights = tileHeights;

        if (!onBoostTile) {
            startRow = cameraY >> 4;
            startCol = cameraX >> 4;

            offsetX = -(cameraX & 15);
            offsetY = -(cameraY & 15);

            // When the camera is not tile-aligned, a partial row and column appear, so the view
            // needs one more of each. For example, cameraY 40 gives startRow 2 and offsetY -8.
            int tilesY = viewTilesY + ((offsetY == 0) ? 0 : 1);
            endRow = startRow + tilesY;

            int tilesX = viewTilesX + ((offsetX == 0) ? 0 : 1);
            endCol = startCol + tilesX;

            int drawY = offsetY;

            for (int row = startRow; row <= endRow; row++) {
                // For example, row 3 gives 192 + 12 + 6 = 210.
                final int rowOffset = ((row << 1) << 5) + ((row << 1) << 1) + (row << 1); // row*70
                int drawX = offsetX;

                for (int col = startCol; col < endCol; col++) {
                    // Cells off the map are skipped, but drawX still advances, so later cells keep
                    // the right screen column.
                    if (inBounds(col, row)) {
                        byte tile = heights[col + rowOffset];

                        if (tile != 0) {
                            gc.setClip(drawX, drawY, 16, 16);

                            // RENDER: drawImage with a dynamic y offset
                            gc.drawImage(tileImage, drawX, drawY - (tile << 4), Graphics.TOP | Graphics.LEFT);
                        }
                    }

                    drawX += 16;
                }

                drawY += 16;
            }

            // Draw the lines only for track kind 0
            if (trackKinds[trackId] == 0) {
                // The tile loop left the clip on its last cell, so the clip is widened to the full
                // screen before the lines are drawn.
                gc.setClip(0, 0, screenWidth2, screenHeight2);

                for (int i = 0; i < 6; i++) {
                    gc.setColor(200, 200, 0);

                    // The highlighted line is red only on even frame counts, so it blinks between
                    // red and yellow.
                    if (i == highlightIndex && (game.frameCounter & 1L) == 0) {
                        gc.setColor(200, 0, 0);
                    }

                    // Adding 8 puts each endpoint at the center of its tile.
                    gc.drawLine(trackLines[i][0] - cameraX + 8,
                            trackLines[i][1] - cameraY + 8,
                            trackLines[i][2] - cameraX + 8,
                            trackLines[i][3] - cameraY + 8);
                }
            }
        }
    }


    public final int getStartX() {
        return (trackLines[0][0] + trackLines[0][2]) >> 1;
    }

    public final int getStartY() {
        return (trackLines[0][1] + trackLines[0][3]) >> 1;
    }


    /**
     * Scrolls the ground layer with little redrawing. The previous frame is shifted by the camera
     * movement into the back buffer, only tiles that were not fully visible last frame are drawn,
     * and the result is copied to bufferImage and then to gc. The visible rectangle is then saved
     * as the dirty region for the next call.
     */
    public final void render(Graphics gc, int cameraX, int cameraY) {
        byte[] tiles = tileIds;
        byte[] heights = tileHeights;

        // Compute the start indices
        startRow = cameraY >> 4;
        startCol = cameraX >> 4;

        offsetX = -(cameraX & 15);
        offsetY = -(cameraY & 15);

        // Extend by 1 (if there is an offset)
        endRow = startRow + viewTilesY + ((offsetY == 0) ? 0 : 1);
        endCol = startCol + viewTilesX + ((offsetX == 0) ? 0 : 1);

        // Initial setup
        if (firstFrame) {
            bufferGraphics.setClip(0, 0, screenWidth2, screenHeight2);

            // With every bound at -1, the test row >= dirtyMaxRow passes for every row from -1
            // upward, so the first frame draws the whole view.
            dirtyMinRow = -1;  // initially invalid values
            dirtyMinCol = -1;
            dirtyMaxRow = -1;
            dirtyMaxCol = -1;

            lastOffsetX = cameraX;
            lastOffsetY = cameraY;

            firstFrame = false;
        }

        // Shift the previous frame by the camera movement
        backBufferGraphics.setClip(0, 0, screenWidth2, screenHeight2);
        // Shifts the old frame by the camera movement. For example, moving the camera 3 pixels
        // right draws the old frame at x = -3, so the tiles already shown line up again.
        backBufferGraphics.drawImage(bufferImage, lastOffsetX - cameraX,
                lastOffsetY - cameraY, Graphics.TOP | Graphics.LEFT);

        int drawY = offsetY;

        // Main render loop: indexing row*70 + col
        for (int row = startRow; row <= endRow; row++) {
            // For example, row 10 gives 640 + 40 + 20 = 700.
            final int rowOffset = ((row << 1) << 5) + ((row << 1) << 1) + (row << 1); // row*70
            int drawX = offsetX;

            for (int col = startCol; col < endCol; col++) {
                // Check if we need to redraw this screen tile
                if (row < dirtyMinRow || row >= dirtyMaxRow || col < dirtyMinCol || col >= dirtyMaxCol) {
                    if (inBounds(col, row)) {
                        byte tile = tiles[col + rowOffset];

                        // Set clipping and draw
                        backBufferGraphics.setClip(drawX, drawY, 16, 16);
                        backBufferGraphics.drawImage(tileImage, drawX, drawY - (tile << 4), Graphics.TOP | Graphics.LEFT);
                    }
                }

                drawX += 16;
            }

            drawY += 16;
        }

        // Copy back buffer to main buffer and screen
        bufferGraphics.drawImage(backBufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        gc.setClip(0, 0, screenWidth2, screenHeight2);
        gc.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);

        // Update dirty region for next frame
        dirtyMinRow = startRow;
        dirtyMinCol = startCol;
        dirtyMaxRow = endRow;
        dirtyMaxCol = endCol;

        if (offsetY != 0) {
            dirtyMinRow++;
            dirtyMaxRow--;
        }
        if (offsetX != 0) {
            dirtyMinCol++;
            dirtyMaxCol--;
        }

        lastOffsetX = cameraX;
        lastOffsetY = cameraY;
    }

    /**
     * Adds to dir the number of eighths of a turn in angle, which runs from 0 to 255 with 32 per
     * eighth, centered on multiples of 32, and wraps the result into 0 to 7. Angles from 240 up
     * round back to no turn. Because + binds tighter than &, dir + 1 & 7 means (dir + 1) & 7. For
     * example, dir 2 with angle 100 returns 5.
     */
    private final int rotateDirection(int dir, int angle) {
        if (angle < 16) {
            return dir;
        }
        if (angle < 48) {
            return dir + 1 & 7;
        }
        if (angle < 80) {
            return dir + 2 & 7;
        }
        if (angle < 112) {
            return dir + 3 & 7;
        }
        if (angle < 144) {
            return dir + 4 & 7;
        }
        if (angle < 176) {
            return dir + 5 & 7;
        }
        if (angle < 208) {
            return dir + 6 & 7;
        }
        if (angle < 240) {
            return dir + 7 & 7;
        }
        return dir;
    }

    /**
     * Turns pixel coordinates into the stored tile id. Negative coordinates, or a flat index at or
     * beyond mapSize, give -1.
     */
    public final int tileAt(int x, int y) {
        int tx = x >> 4;
        int ty = y >> 4;
        if (tx + ty * mapWidth < mapSize && tx >= 0 && ty >= 0) {
            return tileIds[tx + ty * mapWidth];
        }
        return -1;
    }

    public final boolean isWallTile(int tile) {
        // No group's wall or dirt range includes -1, so positions where tileAt returns -1 count as
        // neither wall nor dirt.
        if (tile >= wallTiles[0] && tile <= wallTiles[1]) {
            return true;
        }
        return false;
    }

    public final boolean isDirtTile(int tile) {
        if (tile >= dirtTiles[0] && tile <= dirtTiles[1]) {
            return true;
        }
        return false;
    }

    /**
     * Tests one car against the map in a fixed order: walls at its eight corners, obstacles,
     * pickups, the goal, animals, then the boost-tile check for player 0. Pickups, obstacles,
     * animals and the goal apply their effects as they are hit. The result is a direction from
     * rotateDirection when a blocked corner matches the priority order for the driving direction;
     * otherwise -2 if any corner is on dirt, and otherwise a code taken from hitKind: -5 obstacle,
     * -4 pickup, -3 pedestrian, -6 cow, -1 nothing.
     */
    public final int collide(Car car, boolean flag) {
        byte range = 10;
        boolean[] hits = contacts;
        hitKind = -1;
        hits[0] = false;
        hits[1] = false;
        hits[2] = false;
        hits[3] = false;
        hits[4] = false;
        hits[5] = false;
        hits[6] = false;
        hits[7] = false;

        // A wall sets hitKind to 0 without condition. The later contact types only set hitKind
        // while it is still negative, so a wall stops them from recording their kind.
        if (isWallTile(tileAt(car.cornerX[0], car.cornerY[0]))) {
            hitKind = 0;
            hits[0] = true;
        }
        if (isWallTile(tileAt(car.cornerX[1], car.cornerY[1]))) {
            hitKind = 0;
            hits[1] = true;
        }
        if (isWallTile(tileAt(car.cornerX[2], car.cornerY[2]))) {
            hitKind = 0;
            hits[2] = true;
        }
        if (isWallTile(tileAt(car.cornerX[3], car.cornerY[3]))) {
            hitKind = 0;
            hits[3] = true;
        }
        if (isWallTile(tileAt(car.cornerX[4], car.cornerY[4]))) {
            hitKind = 0;
            hits[4] = true;
        }
        if (isWallTile(tileAt(car.cornerX[5], car.cornerY[5]))) {
            hitKind = 0;
            hits[5] = true;
        }
        if (isWallTile(tileAt(car.cornerX[6], car.cornerY[6]))) {
            hitKind = 0;
            hits[6] = true;
        }
        if (isWallTile(tileAt(car.cornerX[7], car.cornerY[7]))) {
            hitKind = 0;
            hits[7] = true;
        }

        objIndex = 0;
        while (objIndex < objectCount) {
            Coords obj;
            if ((obj = obstacles[objIndex]).index != -1) {
                // Uses a cheap 24-pixel check on the car position first, then tests each corner
                // within 10 pixels of the obstacle's center, which is its corner plus 8.
                if (abs(car.screenX - obj.startX) < 24 && abs(car.screenY - obj.startY) < 24) {
                    dirIndex = 0;
                    while (dirIndex < 8) {
                        hitDx = abs(car.cornerX[dirIndex] - (obj.startX + 8));
                        hitDy = abs(car.cornerY[dirIndex] - (obj.startY + 8));
                        if (hitDx < range && hitDy < range) {
                            // Layers 0 to 2 are always destroyed on contact, and on elevated
                            // tracks layers 3 and 4 are destroyed too. The particle burst starts
                            // at the obstacle's top-left corner.
                            if (obj.index >= 0 && (elevated || obj.index <= 2)) {
                                spawnParticle(obj.startX, obj.startY, 1);
                                obj.index = -1;
                                if (hitKind < 0) {
                                    hitKind = 1;
                                }
                            }
                            // On tracks that are not elevated, a touching corner is also marked
                            // blocked, even for layers 3 and 4 that stay in place. The remaining
                            // corners are still tested against the same position after the
                            // obstacle is removed.
                            if (!elevated) {
                                hits[dirIndex] = true;
                            }
                        }
                        dirIndex++;
                    }
                }
            }
            objIndex++;
        }

        objIndex = 0;
        while (objIndex < 32) {
            SpriteAnimator bonus = bonuses[objIndex];
            if (bonuses[objIndex].animIndex != -1) {
                if (abs(car.screenX - bonus.x) < 24 && abs(car.screenY - bonus.y) < 24) {
                    dirIndex = 0;
                    while (dirIndex < 8) {
                        hitDx = abs(car.cornerX[dirIndex] - (bonus.x + 8));
                        hitDy = abs(car.cornerY[dirIndex] - (bonus.y + 8));
                        // Rechecking animIndex means a pickup is collected only once, even if
                        // several corners touch it.
                        if (hitDx < range && hitDy < range && bonus.animIndex != -1) {
                            if (car.playerIndex == 0) {
                                game.addLabelAtY(2, game.screenHeight - (game.screenHeight >> 2), (byte) 80);
                            }
                            switch (bonus.animIndex) {
                                default:
                                    break;

                                case 0:
                                    // Type 0 picks one of the effects of types 2, 4, 5 and 7 from
                                    // the low two bits of the frame counter, so the effect depends
                                    // on the frame of pickup.
                                    switch ((int) (game.frameCounter & 3L)) {
                                        default:
                                            break;

                                        case 0:
                                            car.boostTimer += 100;
                                            if (car.playerIndex == 0) {
                                                game.addLabel(15, (byte) 68);
                                            }
                                            break;

                                        case 1:
                                            car.repairLevel += 100;
                                            if (car.playerIndex == 0) {
                                                game.addLabel(15, (byte) 70);
                                            }
                                            break;

                                        case 2:
                                            car.damage = 0;
                                            if (car.playerIndex == 0) {
                                                game.addLabel(15, (byte) 71);
                                            }
                                            break;

                                        case 3:
                                            car.armourTimer += 80;
                                            if (car.playerIndex == 0) {
                                                game.addLabel(15, (byte) 73);
                                            }
                                            break;
                                    }
                                    break;

                                case 6:
                                    if (car.playerIndex == 0) {
                                        game.addLabel(15, (byte) 72);
                                    }
                                    // Type 6 sets a timer on the game object, not on the car.
                                    game.boostTimer = 50000;
                                    break;

                                case 2:
                                    car.boostTimer += 100;
                                    if (car.playerIndex == 0) {
                                        game.addLabel(15, (byte) 68);
                                    }
                                    break;

                                case 4:
                                    car.repairLevel += 100;
                                    if (car.playerIndex == 0) {
                                        game.addLabel(15, (byte) 70);
                                    }
                                    break;

                                case 5:
                                    car.damage = 0;
                                    if (car.playerIndex == 0) {
                                        game.addLabel(15, (byte) 71);
                                    }
                                    break;

                                case 7:
                                    car.armourTimer += 80;
                                    if (car.playerIndex == 0) {
                                        game.addLabel(15, (byte) 73);
                                    }
                                    break;

                                case 1:
                                    // Type 1 only has an effect on kinds 4 and 5. When another car
                                    // takes it on a kind 5 track, the time goes to car 0 instead
                                    // of to that car.
                                    if (car.playerIndex != 0) {
                                        if (trackKinds[trackId] == 4) {
                                            car.timeLeft += 10000;
                                        }
                                        if (trackKinds[trackId] == 5) {
                                            game.cars[0].timeLeft += 10000;
                                        }
                                    } else if (trackKinds[trackId] == 4 || trackKinds[trackId] == 5) {
                                        game.addPopup(10, (bonus.x + 8) - game.cameraX, (bonus.y + 8) - game.cameraY, 0, (byte) 0);
                                        car.timeLeft += 10000;
                                    }
                                    break;

                                case 3:
                                    // Type 3 freezes every other car among the four. Each frozen
                                    // car gets 30 more freeze ticks, and the label differs
                                    // depending on whether player 0 collected it.
                                    for (int i = 0; i < 4; i++) {
                                        if (i != car.playerIndex) {
                                            game.cars[i].freezeTimer += 30;
                                            game.cars[i].freezeStart = 1;
                                        }
                                    }
                                    if (car.playerIndex == 0) {
                                        game.addLabel(15, (byte) 69);
                                    } else {
                                        game.addLabel(15, (byte) 85);
                                    }
                                    break;
                            }
                            // The pickup slot is emptied so it is neither drawn nor hit again.
                            bonus.animIndex = -1;
                            if (hitKind < 0) {
                                hitKind = 3;
                            }
                        }
                        dirIndex++;
                    }
                }
            }

            objIndex++;
        }

        // Only kind 2 tracks have a goal. It is tested against goalPos itself with no +8 center
        // offset.
        if (trackKinds[trackId] == 2 && abs(car.screenX - goalPos[0]) < 24 && abs(car.screenY - goalPos[1]) < 24) {
            dirIndex = 0;
            while (dirIndex < 8) {
                hitDx = abs(car.cornerX[dirIndex] - goalPos[0]);
                hitDy = abs(car.cornerY[dirIndex] - goalPos[1]);
                if (hitDx < range && hitDy < range && !goalReached) {
                    goalReached = true;
                    car.hasFlag = true;
                    car.flashTimer = 10;
                    // Setting dirIndex to 8 ends the corner loop once the goal is claimed.
                    dirIndex = 8;
                }
                dirIndex++;
            }
        }
        objIndex = 0;
        while (objIndex < 32) {
            Animal animal;
            if ((animal = animals[objIndex]).visible) {
                if (abs(car.screenX - animal.x) < 24 && abs(car.screenY - animal.y) < 24) {
                    dirIndex = 0;
                    while (dirIndex < 8) {
                        if (animal.isCow) {
                            // Cows and pedestrians have different sprite centers, offset by (7, 6)
                            // and (4, 4).
                            hitDx = abs(car.cornerX[dirIndex] - (animal.x + 7));
                            hitDy = abs(car.cornerY[dirIndex] - (animal.y + 6));
                        } else {
                            hitDx = abs(car.cornerX[dirIndex] - (animal.x + 4));
                            hitDy = abs(car.cornerY[dirIndex] - (animal.y + 4));
                        }
                        if (hitDx < range && hitDy < range && animal.visible) {
                            spawnParticle(animal.x, animal.y, 0);
                            animal.visible = false;
                            if (trackKinds[trackId] == 4) {
                                if (car.playerIndex == 0) {
                                    game.addPopup(5, (animal.x + 4) - game.cameraX, (animal.y + 4) - game.cameraY, 0, (byte) 0);
                                }
                                car.timeLeft += 5000;
                            }
                            // Hits that land while hitCooldown is still above 0 move hitStage up
                            // from 0 to 2, each stage with its own label for player 0. A hit after
                            // the cooldown has run out starts again at stage 0. Every hit resets
                            // the cooldown to 50.
                            if (car.hitCooldown > 0) {
                                if (car.playerIndex == 0) {
                                    if (car.hitStage == 0) {
                                        game.addLabel(15, (byte) 74);
                                        car.hitStage = 1;
                                    } else if (car.hitStage == 1) {
                                        game.addLabel(15, (byte) 75);
                                        car.hitStage = 2;
                                    } else {
                                        game.addLabel(15, (byte) 76);
                                    }
                                }
                            } else {
                                car.hitStage = 0;
                            }
                            car.hitCooldown = 50;
                            car.hitCount++;
                            if (hitKind < 0) {
                                if (animal.isCow) {
                                    hitKind = 4;
                                    if (car.playerIndex == 0) {
                                        game.addLabelAtY(2, game.screenHeight - (game.screenHeight >> 2), (byte) 77);
                                    }
                                } else {
                                    hitKind = 2;
                                    if (car.playerIndex == 0) {
                                        game.addLabelAtY(2, game.screenHeight - (game.screenHeight >> 2), (byte) 80);
                                    }
                                }
                            }
                        }
                        dirIndex++;
                    }
                }
            }
            objIndex++;
        }
        if (car.playerIndex == 0) {
            // Uses corners 1 and 5 only. onBoostTile becomes true when either of them lies in the
            // inclusive boost range, and it is left unchanged when either corner is off the map.
            int tileX1 = car.cornerX[1] >> 4;
            int tileY1 = car.cornerY[1] >> 4;
            int tileX2 = car.cornerX[5] >> 4;
            int tileY2 = car.cornerY[5] >> 4;
            int tileIdx1 = tileX1 + tileY1 * mapWidth;
            int tileIdx2 = tileX2 + tileY2 * mapWidth;
            if (tileIdx1 < mapSize && tileIdx2 < mapSize && inBounds(tileX1, tileY1) && inBounds(tileX2, tileY2)) {
                if (tileIds[tileIdx1] <= boostTiles[0] - 1 || tileIds[tileIdx1] >= boostTiles[1] + 1) {
                    if (tileIds[tileIdx2] > boostTiles[0] - 1 && tileIds[tileIdx2] < boostTiles[1] + 1) {
                        onBoostTile = true;
                    } else {
                        onBoostTile = false;
                    }
                } else {
                    onBoostTile = true;
                }
            }
        }

        // Collision response resolution
        if (car.speed > 0) {
            if (hits[7]) {
                return rotateDirection(7, car.heading);
            }
            if (hits[0] && !hits[1]) {
                return rotateDirection(0, car.heading);
            }
            if (hits[1]) {
                return rotateDirection(1, car.heading);
            }
            if (hits[2] && !hits[3]) {
                return rotateDirection(2, car.heading);
            }
            if (hits[3]) {
                return rotateDirection(3, car.heading);
            }
            if (!flag) {
                if (hits[4] && !hits[5]) {
                    return rotateDirection(4, car.heading);
                }
                if (hits[6] && !hits[7]) {
                    return rotateDirection(6, car.heading);
                }
            }
        } else {
            if (hits[3]) {
                return rotateDirection(3, car.heading);
            }
            if (hits[4] && !hits[5]) {
                return rotateDirection(4, car.heading);
            }
            if (hits[5]) {
                return rotateDirection(5, car.heading);
            }
            if (hits[6] && !hits[7]) {
                return rotateDirection(6, car.heading);
            }
            if (hits[7]) {
                return rotateDirection(7, car.heading);
            }
            if (!flag) {
                if (hits[0] && !hits[1]) {
                    return rotateDirection(0, car.heading);
                }
                if (hits[2] && !hits[3]) {
                    return rotateDirection(2, car.heading);
                }
            }
        }

        // Only reached when no blocked corner produced a direction, so hitting a wall and touching
        // dirt in the same call still returns a direction.
        if (isDirtTile(tileAt(car.cornerX[0], car.cornerY[0]))) return -2;
        if (isDirtTile(tileAt(car.cornerX[1], car.cornerY[1]))) return -2;
        if (isDirtTile(tileAt(car.cornerX[2], car.cornerY[2]))) return -2;
        if (isDirtTile(tileAt(car.cornerX[3], car.cornerY[3]))) return -2;
        if (isDirtTile(tileAt(car.cornerX[4], car.cornerY[4]))) return -2;
        if (isDirtTile(tileAt(car.cornerX[5], car.cornerY[5]))) return -2;
        if (isDirtTile(tileAt(car.cornerX[6], car.cornerY[6]))) return -2;
        if (isDirtTile(tileAt(car.cornerX[7], car.cornerY[7]))) return -2;

        if (hitKind == 1) {
            return -5;
        }
        if (hitKind == 3) {
            return -4;
        }
        if (hitKind == 2) {
            return -3;
        }
        if (hitKind == 4) {
            return -6;
        }
        return -1;
    }

    /**
     * Builds a triangle from the car position and two points placed with the sine table, each at 4
     * times the table value shifted right by 10. It returns the first pickup of type 1 or 6 inside
     * the triangle, in slot order rather than by distance. If none is found, it falls back to
     * findAnimalTarget.
     */
    public final boolean findNearestTarget(Car car, Selection target) {
        int heading = car.heading;
        // & binds looser than +, so the index is (heading + 144) & 0xff, which wraps into 0 to
        // 255.
        int leftX = car.screenX
                - ((SineTable.sineTable[heading + 128 + 16 & 0xff] >> 10 << 2));
        int leftY = car.screenY
                + ((SineTable.sineTable[heading + 128 + 80 & 0xff] >> 10 << 2));
        int rightX = car.screenX
                - ((SineTable.sineTable[heading + 128 - 16 & 0xff] >> 10 << 2));
        int rightY = car.screenY
                + ((SineTable.sineTable[heading + 128 + 48 & 0xff] >> 10 << 2));
        for (int i = 0; i < 32; i++) {
            if ((bonuses[i].animIndex == 1 || bonuses[i].animIndex == 6)
                    && car.insideTriangle(bonuses[i].x, bonuses[i].y,
                    car.screenX, car.screenY, leftX, leftY, rightX, rightY)) {
                target.x = bonuses[i].x;
                target.y = bonuses[i].y;
                return true;
            }
        }
        return findAnimalTarget(car, target);
    }

    /**
     * Uses the same triangle as findNearestTarget, because >> 10 << 2 and 4 * (v >> 10) give the
     * same value. It returns the first visible animal inside it in slot order, writing its
     * position into target.
     */
    public final boolean findAnimalTarget(Car car, Selection target) {
        int heading = car.heading;
        int leftX = car.screenX
                - (4 * (SineTable.sineTable[heading + 128 + 16 & 0xff] >> 10));
        int leftY = car.screenY
                + (4 * (SineTable.sineTable[heading + 128 + 80 & 0xff] >> 10));
        int rightX = car.screenX
                - (4 * (SineTable.sineTable[heading + 128 - 16 & 0xff] >> 10));
        int rightY = car.screenY
                + (4 * (SineTable.sineTable[heading + 128 + 48 & 0xff] >> 10));
        for (int i = 0; i < 32; i++) {
            if (animals[i].visible
                    && car.insideTriangle(animals[i].x, animals[i].y,
                    car.screenX, car.screenY, leftX, leftY, rightX, rightY)) {
                target.x = animals[i].x;
                target.y = animals[i].y;
                return true;
            }
        }
        return false;
    }

    /**
     * Scans every waypoint, converting its tile coordinates to pixels, and keeps the one with the
     * smallest distance. On a tie the lower index wins, and with gridSize 0 the result is -1.
     */
    public final int findNearestPoint(int x, int y) {
        int index = -1;
        int dist = -1;
        for (int i = 0; i < gridSize; i++) {
            int d = RaceScreen.distance(gridPoints[i << 1] << 4, gridPoints[(i << 1) + 1] << 4, x, y);
            if (dist < 0 || d < dist) {
                dist = d;
                index = i;
            }
        }
        return index;
    }

    /**
     * Drops references to the map, images and entity arrays so the garbage collector can reclaim
     * them. loadTrack has to run again before the map, entity or collision methods are used.
     */
    public final void release() {
        tileIds = null;
        tileImage = null;
        objectSheet = null;
        pedSheet = null;
        cowSheet = null;
        bonusSheet = null;
        freezeSheet = null;
        gridVisited = null;
        gridPoints = null;
        gridLinks = null;
        if (obstacles != null) {
            for (int i = 0; i < 128; i++) {
                obstacles[i] = null;
            }
        }
        obstacles = null;
        if (animals != null) {
            for (int i = 0; i < 32; i++) {
                animals[i] = null;
            }
        }
        animals = null;
        if (bonuses != null) {
            for (int i = 0; i < 32; i++) {
                bonuses[i] = null;
            }
        }
        bonuses = null;
        if (particles != null) {
            for (int i = 0; i < 32; i++) {
                particles[i] = null;
            }
        }
        particles = null;
        bufferImage = null;
        backBufferImage = null;
        System.gc();
    }

    /**
     * Returns true when a layer 3 or 4 obstacle still occupies the tile. Destroyed obstacles have
     * index -1 and do not match.
     */
    public final boolean isElevatedAt(int tileX, int tileY) {
        for (int i = 0; i < objectCount; i++) {
            if (obstacles[i].index == 3 || obstacles[i].index == 4) {
                if (obstacles[i].startX >> 4 == tileX && obstacles[i].startY >> 4 == tileY) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Assigns random types to at most 16 pickups by picking random empty slots among the first
     * itemCount, retrying until an empty one is found. Kinds 0 to 3 reroll types 1 and 6. For
     * example, with itemCount 20, 16 slots get a type and 4 positions stay empty.
     */
    public final void spawnPickups() {
        for (int i = 0; i < 16; i++) {
            if (i >= itemCount) {
                break;
            }
            int placed = 0;
            while (placed == 0) {
                int idx = abs(game.random.nextInt()) % min(32, itemCount);
                if (bonuses[idx].animIndex == -1) {
                    bonuses[idx].animIndex = abs(game.random.nextInt()) % 8;
                    switch (trackKinds[trackId]) {
                        default:
                            break;

                        case 4:
                        case 5:
                            placed = 1;
                            break;

                        case 0:
                        case 1:
                        case 2:
                        case 3:
                            while (bonuses[idx].animIndex == 6 || bonuses[idx].animIndex == 1) {
                                bonuses[idx].animIndex = abs(game.random.nextInt()) % 8;
                            }
                            placed = 1;
                            break;
                    }
                }
            }
        }

    }

    /**
     * Sets the inclusive tile-id ranges for one group. In group 2, replaceTile -1 makes remapTile
     * use its fixed table for each jump tile.
     */
    public final void setupTileRanges(int group) {
        switch (group) {
            case 0:
                grassTiles[0] = 0;
                grassTiles[1] = 32;
                dirtTiles[0] = 33;
                dirtTiles[1] = 70;
                wallTiles[0] = 71;
                wallTiles[1] = 100;
                boostTiles[0] = 23;
                boostTiles[1] = 24;
                jumpTiles[0] = 71;
                jumpTiles[1] = 74;
                replaceTile = 66;
                break;

            case 1:
                grassTiles[0] = 0;
                grassTiles[1] = 22;
                dirtTiles[0] = 23;
                dirtTiles[1] = 43;
                wallTiles[0] = 44;
                wallTiles[1] = 82;
                boostTiles[0] = 83;
                boostTiles[1] = 84;
                jumpTiles[0] = 55;
                jumpTiles[1] = 58;
                replaceTile = 35;
                break;

            case 2:
                grassTiles[0] = 0;
                grassTiles[1] = 40;
                dirtTiles[0] = 41;
                dirtTiles[1] = 66;
                wallTiles[0] = 67;
                wallTiles[1] = 100;
                boostTiles[0] = 23;
                boostTiles[1] = 24;
                jumpTiles[0] = 71;
                jumpTiles[1] = 74;
                replaceTile = -1;
                break;
        }

    }

    /**
     * Group 1 turns tile 68 into 34 everywhere, and tiles 44 to 53, 24 and 25 into 34 in columns
     * 22 to 46 of rows 0 to 37 (2660 is 38 * 70). Jump tiles are then replaced, and tiles 22 and
     * 23 become replaceTile in group 1, identified by jumpTiles[0] being 55. The later checks test
     * the original tile and override the first result. For example, a group-0 tile 72 becomes 66.
     */
    public final byte remapTile(byte tile, int index) {
        byte result = tile;
        if (trackGroups[trackId] == 1) {
            byte substitute = 34;
            if (tile == 68) {
                result = substitute;
            } else {
                int idx = index % 70;
                if (idx > 21 && idx < 47 && index < 2660) {
                    if ((tile > 43 && tile < 54 || tile == 24 || tile == 25) && tile != 68) {
                        result = substitute;
                    }
                }
            }
        }

        // In group 2 the jump ids 71, 72, 73 and 74 map to 6, 1, 7 and 4, with the else branch
        // covering 74.
        if (tile >= jumpTiles[0] && tile <= jumpTiles[1]) {
            if (replaceTile == -1) {
                if (tile == 71) {
                    result = 6;
                } else if (tile == 72) {
                    result = 1;
                } else if (tile == 73) {
                    result = 7;
                } else {
                    result = 4;
                }
            } else {
                result = (byte) replaceTile;
            }
        } else if (tile == 22 || tile == 23) {
            if (jumpTiles[0] == 55) {
                result = (byte) replaceTile;
            }
        }
        return result;
    }

    public final int abs(int x) {
        if (x < 0) {
            return -x;
        }
        return x;
    }

    public final int min(int a, int b) {
        if (a < b) {
            return a;
        }
        return b;
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
