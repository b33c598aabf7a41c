/*
 * Holds the screen geometry, fonts, images, sound players and per-race state behind the game's
 * HUD, menus, help and credits, and draws all of them onto a MIDP Graphics. Two fixed ScoreBox
 * pools carry short-lived effects: popups (six slots) and floatLabels (four slots) are filled by
 * addPopup and addLabelFull, advanced once per frame by updatePopups and updateLabels, and painted
 * by drawPopups and drawLabels, with bottom == -1 marking a free slot. Text is drawn from vertical
 * font strips: the strip is shifted up by glyph index times cell height inside a one-cell clip.
 * setScreenSize must run before any drawing, and loadSounds before playSfx. Help and credits
 * screens set nextState to 1 when they are dismissed.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class GameHud {
    /**
     * Supplies every image that loadImages fetches, through getImage(group, id).
     */
    public ResourceLoader assets;
    public boolean paused;
    public boolean active;
    /**
     * Vertical step, in pixels, between wrapped help lines and between help paragraphs.
     */
    public final int rowHeight = 12;
    public String helpText = null;
    public Player menuMusic;
    /**
     * Six realized players, indexed in the order loadSounds opens them; playSfx takes that same
     * index.
     */
    public Player sfxPlayers[];
    public int currentIndex = 0;
    public long frameCounter;
    public Random random = new Random();
    public int scoreValue;
    public int mapHeight;
    public int trackIndex;
    public GameCanvas2 game;
    public int nextState;
    /**
     * Four rows of five base levels, read as baseLevels[gear * 5 + part] in drawHealthBar, so gear
     * must be 0 to 3 and part 0 to 4.
     */
    public static final byte[] baseLevels = {
            0, 0, 0, 1, 1,
            0, 1, 0, 0, 1,
            1, 1, 0, 0, 0,
            1, 0, 0, 1, 0
    };
    public byte buffer[] = {0, 0, 0};
    public Image[] images;
    public int tickCount = 0;
    public int bufferCount = 0;
    public long startTime = 0L;
    public int screenWidth;
    public int screenHeight;
    public int centerX;
    public int centerY;
    public int cameraX;
    public int cameraY;
    public int swayX;
    public int swayY;
    public boolean loaded;
    public boolean ready;
    public Track track = null;
    public Car[] cars = null;
    public int slot = 0;
    public byte[] scratch = new byte[4];
    public byte[] scratchFour = new byte[4];
    public Image background;
    /**
     * The strip is made of 10-pixel-tall cells that drawText shows through a 7-by-10 clip;
     * largeFont below uses 12-pixel cells shown 8 pixels wide.
     */
    public Image smallFont; // small font
    public Image largeFont; // large font
    public Image panel;
    public Image logo;
    public Image button;
    public Image[] hudIcons;
    public Image carMenu;
    public Image arrows;
    public Image icons;
    public Image iconFrame;
    public Image resultImage;
    public int frameDelay;
    /**
     * Vertical strip of 7-pixel-tall digit cells; digit d is shown by drawing the strip d * 7
     * pixels higher.
     */
    public Image digitFont;
    /**
     * Advance width for each small-font glyph index; printable ASCII c uses index c - 32, and
     * index 0 doubles as the fallback for unmapped characters, so those advance as far as a space.
     */
    public byte[] glyphWidths = {
            7, 4, 4, 6, 6, 7, 6, 3, 4, 4, 6, 6, 3, 4, 2, 5, 6, 3, 6, 6, 6, 6, 6, 6, 6, 6, 2, 3, 6, 5, 6, 5,
            7, 6, 6, 6, 6, 6, 6, 6, 6, 5, 6, 6, 6, 6, 6, 6, 6, 6, 7, 6, 6, 6, 6, 6, 6, 6, 6, 3, 4, 3, 3, 6, 3, 6, 6,
            6, 6, 6, 5, 6, 6, 2, 3, 6, 2, 6, 6, 6, 6, 6, 6, 6, 4, 6, 6, 6, 6, 6, 6, 4, 7, 3, 5, 7, 2, 5
    };
    public byte[] glyphWidthsAlt = {
            7, 4, 4, 6, 6, 7, 6, 3, 4, 4, 6, 6, 3, 4, 2, 5, 6, 3, 6, 6, 6, 6, 6, 6, 6, 6, 2, 3, 6, 5, 6, 5,
            7, 6, 6, 6, 6, 6, 6, 6, 6, 5, 6, 6, 6, 6, 6, 6, 6, 6, 7, 6, 6, 6, 6, 6, 6, 6, 6, 6, 3, 5, 3, 6, 3, 6, 6,
            6, 6, 6, 5, 6, 6, 2, 3, 6, 2, 6, 6, 6, 6, 6, 6, 6, 4, 6, 6, 6, 6, 6, 6, 4, 7, 3, 5, 5, 5
    };
    public int cooldown;
    /**
     * Part row that also gets the one-step upgrade preview in drawHealthBar.
     */
    public int selectedRow;
    public byte carIndex;
    public String labelText;
    public char lastChar;
    public String lastText;
    /**
     * Upgrade steps per part that are not yet saved; drawHealthBar adds them to the saved part
     * level as a separate layer.
     */
    public byte pendingLevels[] = {
            0, 0, 0, 0, 0
    };
    public int spareCount;
    public boolean running = false;
    public int bonusB = 0;
    public byte lastFlag;
    /**
     * restoreRanks overwrites these four entries with savedRanks, but only on tracks of kind 0.
     */
    public byte[] ranks = {1, 1, 1, 1};
    public byte[] damageLevels = {0, 0, 0, 0};
    public byte[] repairLevels = {0, 0, 0, 0};
    public byte[] savedRanks = {0, 0, 0, 0};
    /**
     * Six slots whose fields are reused: left and top are the position, right is the value, bottom
     * is the car index (or -1 when free), padding is the kind.
     */
    public ScoreBox[] popups = null;
    /**
     * Four slots: left and top are the position, right counts the frames to hold, bottom is the
     * text width at 8 pixels per character (or -1 when free), padding indexes
     * preferences.textLines.
     */
    public ScoreBox[] floatLabels = null;
    /**
     * The fields from here to charPos are scratch shared by drawNumber, drawText and measureText;
     * they hold only the values of the latest call.
     */
    public int tensDigit;
    public int onesDigit;
    public int displayNumber;
    public int penX;
    public int charIndex;
    public int glyphIndex;
    public char currentChar;
    public int textWidth;
    public int charPos;
    /**
     * A leading '^' makes drawCredits paint the line as a heading on a band; entry 1 is never
     * shown as written and is replaced by the version string.
     */
    public static final String[] creditLines = {
            "^Carmageddon ",
            " ",
            " ",
            "© 2005 Example Games Ltd.",
            "All Rights Reserved.",
            "Carmageddon is",
            "published by",
            "Sample Publishing",
            "under license by",
            "Example Games.",
            "Carmageddon is",
            "a trademark of",
            "Example Games Ltd.",
            " ",
            "^Developed by",
            "^Demo Studio",
            " ",
            "^Project manager",
            "Alex Reed",
            " ",
            "^Programming",
            "Sam Porter",
            " ",
            "^Graphics",
            "Chris \"Pixel\"",
            "Lane",
            " ",
            "^Music",
            "Jordan Blake",
            " ",
            "^Producer",
            "Taylor Quinn",
            " ",
            "^Additional Programming",
            "Alex Reed",
            "Morgan Hale",
            " ",
            "^Placeholder Labs",
            "Casey Ward",
            "Riley Stone",
            " ",
            "^Special Thanks",
            "Example",
            "Jamie Frost",
            "Drew Lowell",
            " "
    };
    /**
     * Copy of overflow from the latest drawHelpText, so callers can tell whether text still runs
     * past the bottom.
     */
    public boolean lastOverflow = false;

    /**
     * Added to the help text's start y; any negative value also makes drawHelpText show the up
     * arrow.
     */
    public int helpScroll = 0;
    /**
     * Current x of each credit line, one per creditLines entry, set up by initCredits.
     */
    public int[] lineScroll = null;
    public int scrollAmount = 0;

    /**
     * Claims the first free slot of the six and returns 1, or -1 when every slot is busy; car is
     * stored in bottom, so a car of -1 would leave the slot looking free.
     */
    public final int addPopup(int value, int x, int y, int car, byte kind) {
        for (int i = 0; i < 6; i++) {
            if (popups[i].bottom == -1) {
                popups[i].left = x;
                popups[i].top = y;
                popups[i].right = value;
                popups[i].bottom = car;
                popups[i].padding = kind;
                return 1;
            }
        }

        return -1;
    }

    /**
     * Each frame moves x 20 pixels toward the screen centre, stopping within a 20-pixel dead zone,
     * and moves y up 30 pixels while top is above 20.
     */
    public final void updatePopups() {
        for (int i = 0; i < 6; i++)
            if (popups[i].bottom != -1) {
                ScoreBox s;
                // slide toward the horizontal centre of the screen
                if ((s = popups[i]).left > (screenWidth >> 1) + 20)
                    s.left -= 20;
                else if (s.left < (screenWidth >> 1) - 20)
                    popups[i].left += 20;
                // A popup at y 100 goes 70, 40, 10 and on the fourth update (10 <= 20) is applied
                // and freed.
                if (popups[i].top > 20) {
                    popups[i].top -= 30;
                } else {
                    // reached the top: apply the popup value to its car
                    (popups[i]).top = 0;
                    // Only kind 0 has an effect: it adds value * 1000 ms to the car's timeLeft, so
                    // a value of 5 adds 5000; other kinds are just freed.
                    switch (popups[i].padding) {
                        case 0:
                            cars[popups[i].bottom].timeLeft += popups[i].right * 1000;
                            break;
                    }

                    popups[i].bottom = -1;
                }
            }

    }

    /**
     * Frees every slot in both pools without applying the pending popup values; popups and
     * floatLabels must already hold their ScoreBox objects.
     */
    public final void clearEffects() {
        for (int i = 0; i < 6; i++)
            popups[i].bottom = -1;

        for (int j = 0; j < 4; j++)
            floatLabels[j].bottom = -1;

    }

    /**
     * A popup is painted only while -5 < top < screenHeight, and drawNumber further skips top <=
     * 0, so a popup parked at 0 draws nothing.
     */
    public final void drawPopups(Graphics g) {
        ScoreBox s;
        for (int i = 0; i < 6; i++)
            if ((s = popups[i]).bottom != -1 && s.top > -5 && s.top < screenHeight)
                drawNumber(g, s.left, s.top, s.right);

    }

    /**
     * The label starts off the right edge (x = screenWidth) at mid-screen height and slides in
     * from there.
     */
    public final int addLabel(int frames, byte line) {
        return addLabelFull(frames, screenWidth, screenHeight >> 1, line);
    }

    public final int addLabelAtY(int frames, int y, byte line) {
        return addLabelFull(frames, screenWidth, y, line);
    }

    public final int addLabelFull(int frames, int x, int y, byte line) {
        for (int l = 0; l < 4; l++) {
            if (floatLabels[l].bottom != -1) {
                continue;
            }
            floatLabels[l].left = x;
            floatLabels[l].top = y;
            floatLabels[l].right = frames;
            // Eight pixels per character matches drawUpperText's fixed 8-pixel advance; a
            // 10-character line gives a width of 80.
            floatLabels[l].bottom = game.preferences.textLines[line].length() << 3;
            floatLabels[l].padding = line;
            return 1;
        }

        return -1;
    }

    /**
     * Each label has three phases: it slides left 20 pixels a frame until at or past centre, holds
     * while right counts down, then slides left until fully off screen.
     */
    public final void updateLabels() {
        for (int i = 0; i < 4; i++)
            if (floatLabels[i].bottom != -1) {
                ScoreBox s;
                // slide in until centred, wait for the countdown, then slide out to the left
                if ((s = floatLabels[i]).left > screenWidth - s.bottom >> 1 &&
                        s.left > 0) {
                    if ((s.left -= 20) < 0)
                        s.left = 0;
                } else if (s.right > 0)
                    s.right--;
                else if (s.left > 0 - s.bottom - 5) {
                    s.left -= 20;
                } else
                    floatLabels[i].bottom = -1;
            }

    }

    /**
     * Labels are upper-cased first because the large font only holds capital letters and a few
     * symbols.
     */
    public final void drawLabels(Graphics g) {
        ScoreBox s;
        for (int i = 0; i < 4; i++)
            if ((s = floatLabels[i]).bottom != -1 && s.top > -5 && s.top < screenHeight)
                drawUpperText(g, game.preferences.textLines[s.padding].toUpperCase(), s.left, s.top);

    }

    /**
     * Always draws exactly two digits, number mod 100 with a leading zero: 7 shows as 07 and 123
     * as 23; the tens cell is at x and the ones cell at x + 9.
     */
    public final void drawNumber(Graphics g, int x, int y, int number) {
        if (y <= 0 || y >= screenHeight) {
            return;
        }
        displayNumber = number;
        onesDigit = displayNumber % 10;
        tensDigit = (displayNumber - onesDigit) / 10 % 10;
        // The clip is left at this 17-by-7 box on return, so callers must reset it before drawing
        // anything else.
        g.setClip(x, y, 17, 7);
        g.drawImage(digitFont, x, y - tensDigit * 7, Graphics.TOP | Graphics.LEFT);
        g.drawImage(digitFont, x + 9, y - onesDigit * 7, Graphics.TOP | Graphics.LEFT);

    }

    /**
     * For each character, picks a glyph index, shows that cell of smallFont through a 7-by-10
     * clip, optionally overlays an accent built from lines, then advances by the base glyph's
     * width.
     */
    public final void drawText(Graphics g, String s, int x, int y) {
        penX = x;
        if (y >= 0 && y < screenHeight) {
            charIndex = 0;
            while (charIndex < s.length()) {
                currentChar = s.charAt(charIndex);
                // accented letters reuse the base glyph; the accent is drawn on top
                int accent = -1;
                int accentOffset = 0;
                // Printable ASCII maps to char - 32, so 'A' (65) uses glyph 33 and a space uses
                // glyph 0.
                if (currentChar >= ' ' && currentChar <= '~') {
                    glyphIndex = currentChar - 33 + 1;
                } else if (currentChar >= 'à' && currentChar <= 'ä') {
                    glyphIndex = 65;
                    accent = currentChar - 224;
                } else if (currentChar >= 'è' && currentChar <= 'ë') {
                    glyphIndex = 69;
                    if ((accent = currentChar - 232) == 3) {
                        accent++;
                    }
                } else if (currentChar >= 'ì' && currentChar <= 'ï') {
                    // Accents on i get per-letter shifts in accentOffset because its glyph is
                    // narrow; the shifts are added to the base inset of 2 further down.
                    glyphIndex = 73;
                    if ((accent = currentChar - 236) == 3) {
                        accent++;
                        accentOffset = -1;
                    } else if (accent == 2) {
                        accentOffset = -1;
                    } else if (accent == 1) {
                        accentOffset = -1;
                    } else if (accent == 0) {
                        accentOffset = -2;
                    }
                } else if (currentChar >= 'ò' && currentChar <= 'ö') {
                    glyphIndex = 79;
                    accent = currentChar - 242;
                } else if (currentChar >= 'ù' && currentChar <= 'ü') {
                    glyphIndex = 85;
                    if ((accent = currentChar - 249) == 3) {
                        accent++;
                    }
                } else if (currentChar >= 'À' && currentChar <= 'Ä') {
                    glyphIndex = 33;
                    accent = currentChar - 192;
                } else if (currentChar >= 'È' && currentChar <= 'Ë') {
                    glyphIndex = 37;
                    if ((accent = currentChar - 200) == 3) {
                        accent++;
                    }
                } else if (currentChar >= 'Ì' && currentChar <= 'Ï') {
                    glyphIndex = 41;
                    if ((accent = currentChar - 204) == 3) {
                        accent++;
                    }
                    accentOffset = -1;
                } else if (currentChar >= 'Ò' && currentChar <= 'Ö') {
                    glyphIndex = 47;
                    accent = currentChar - 210;
                } else if (currentChar >= 'Ù' && currentChar <= 'Ü') {
                    glyphIndex = 53;
                    if ((accent = currentChar - 217) == 3) {
                        accent++;
                    }
                } else if (currentChar == 'Ñ') {
                    glyphIndex = 46;
                    accent = 3;
                } else if (currentChar == 'ñ') {
                    glyphIndex = 78;
                    accent = 3;
                    accentOffset = -1;
                } else if (currentChar == 'ç') {
                    glyphIndex = 67;
                    accent = 5;
                } else if (currentChar == '©') {
                    glyphIndex = 92;
                } else if (currentChar == '¡') {
                    glyphIndex = 96;
                } else if (currentChar == '¿') {
                    glyphIndex = 97;
                } else {
                    glyphIndex = 0;
                }
                g.setClip(penX, y, 7, 10);
                g.drawImage(smallFont, penX, y - glyphIndex * 10, Graphics.TOP | Graphics.LEFT);
                if (accent >= 0) {
                    int accentY;
                    // Glyph indices above 61 include the lowercase letters, whose accent fits at
                    // the cell top; capitals get theirs 2 pixels higher, above the glyph.
                    if (glyphIndex > 61) {
                        accentY = y;
                    } else {
                        accentY = y - 2;
                    }
                    g.setClip(penX, accentY, 7, 10);
                    g.setColor(16250871);
                    // Accents sit 2 pixels in from the cell edge plus the per-letter shift; for
                    // the grave on i that is -2 + 2 = 0.
                    accentOffset += 2;
                    switch (accent) {
                        case 0: // grave
                            g.drawLine(penX + accentOffset, accentY, penX + accentOffset + 1, accentY + 1);
                            break;

                        case 1: // acute
                            g.drawLine(penX + accentOffset, accentY + 1, penX + accentOffset + 1, accentY);
                            break;

                        case 2: // circumflex
                            g.drawLine(penX + accentOffset, accentY + 1, penX + accentOffset + 1, accentY);
                            g.drawLine(penX + 1 + accentOffset, accentY, penX + accentOffset + 2, accentY + 1);
                            break;

                        case 3: // tilde
                            g.drawLine(penX + accentOffset, accentY, penX + accentOffset, accentY + 1);
                            g.drawLine(penX + accentOffset + 1, accentY, penX + accentOffset + 2, accentY + 1);
                            g.drawLine(penX + accentOffset + 3, accentY, penX + accentOffset + 3, accentY + 1);
                            break;

                        case 4: // diaeresis
                            g.drawLine(penX + accentOffset, accentY + 1, penX + accentOffset, accentY + 1);
                            g.drawLine(penX + accentOffset + 2, accentY + 1, penX + accentOffset + 2, accentY + 1);
                            break;

                        case 5: // cedilla
                            // The cedilla ignores accentOffset and goes below the letter at rows 8
                            // and 9 of the cell.
                            g.drawLine(penX + 2, accentY + 9, penX + 3, accentY + 9);
                            g.drawLine(penX + 3, accentY + 9, penX + 3, accentY + 8);
                            break;
                    }
                }
                // Advancing by the base glyph's width keeps accented letters as wide as their
                // plain form, which is what measureText assumes.
                penX += glyphWidths[glyphIndex];
                charIndex++;
            }
        }
        // Resets the clip to the full screen; without it, later drawing would be confined to the
        // last glyph cell.
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Uses the large font with a fixed 8-pixel advance: A to Z are glyphs 0 to 25, and a few
     * punctuation marks and accented capitals (either case) map to 26 to 33.
     */
    public final void drawUpperText(Graphics g, String s, int x, int y) {
        penX = x;
        if (y >= 0 && y < screenHeight) {
            charIndex = 0;
            while (charIndex < s.length()) {
                boolean accent = false;
                glyphIndex = s.charAt(charIndex) - 65;
                if (glyphIndex > 25 || glyphIndex < 0) {
                    char c;
                    if ((c = s.charAt(charIndex)) == '\'') {
                        glyphIndex = 26;
                    } else if (c == '!') {
                        glyphIndex = 27;
                    } else if (c == 193 || c == 225) {
                        glyphIndex = 28;
                    } else if (c == 201 || c == 233) {
                        glyphIndex = 29;
                    } else if (c == 205 || c == 237) {
                        glyphIndex = 30;
                    } else if (c == 211 || c == 243) {
                        glyphIndex = 31;
                    } else if (c == 218 || c == 250) {
                        glyphIndex = 32;
                    } else if (c == 207 || c == 239) {
                        // I with diaeresis: the I glyph with the dots painted over its top
                        glyphIndex = 30;
                        accent = true;
                    } else if (c == 161) {
                        glyphIndex = 33;
                    }
                }
                if (accent) {
                    g.setClip(penX, y + 3, 8, 9);
                } else {
                    g.setClip(penX, y, 8, 12);
                }
                g.drawImage(largeFont, penX, y - glyphIndex * 12, Graphics.TOP | Graphics.LEFT);
                if (accent) {
                    g.setClip(penX, y, 8, 3);
                    g.setColor(4851463);
                    g.fillRect(penX + 1, y, 6, 3);
                    g.setColor(15241346);
                    g.fillRect(penX + 2, y + 1, 1, 1);
                    g.fillRect(penX + 5, y + 1, 1, 1);
                }
                penX += 8;
                charIndex++;
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Sums glyphWidths over the same base glyphs drawText would advance by, so "Ab" measures
     * glyphWidths[33] + glyphWidths[66]; characters above '~' are first folded to a plain ASCII
     * character.
     */
    public final int measureText(String s) {
        textWidth = 0;
        char c;
        for (charPos = 0; charPos < s.length(); charPos++) {
            // accented characters are measured as their base letter
            if ((c = s.charAt(charPos)) > '~') {
                if (c >= 'à' && c <= 'ä') {
                    c = 'a';
                } else if (c >= 'è' && c <= 'ë') {
                    c = 'e';
                } else if (c >= 'ì' && c <= 'ï') {
                    c = 'i';
                } else if (c >= 'ò' && c <= 'ö') {
                    c = 'o';
                } else if (c >= 'ù' && c <= 'ü') {
                    c = 'u';
                } else if (c >= 'À' && c <= 'Ä') {
                    c = 'A';
                } else if (c >= 'È' && c <= 'Ë') {
                    c = 'E';
                } else if (c >= 'Ì' && c <= 'Ï') {
                    c = 'I';
                } else if (c >= 'Ò' && c <= 'Ö') {
                    c = 'O';
                } else if (c >= 'Ù' && c <= 'Ü') {
                    c = 'U';
                } else if (c == 'Ñ') {
                    c = 'N';
                } else if (c == 'ñ') {
                    c = 'n';
                } else if (c == 161) {
                    c = 33;
                } else if (c == 191) {
                    c = 63;
                } else if (c == 231) {
                    c = 'c';
                } else if (c == '©') {
                    c = '|'; // drawn with glyph 92, as '|'
                } else {
                    c = ' '; // drawn with glyph 0
                }
            }
            if (c > 0)
                textWidth += glyphWidths[c - 33 + 1];
        }
        return textWidth;
    }

    public final void drawTextCentered(Graphics g, String s, int y) {
        // Left edge is centre minus half the measured width; with centerX 88 and a 40-pixel string
        // the text starts at 68.
        drawText(g, s, centerX - (measureText(s) >> 1), y);
    }

    public final void drawTextCenteredAt(Graphics g, String s, int cx, int y) {
        drawText(g, s, cx - (measureText(s) >> 1), y);
    }

    public final void onInit() {
    }

    /**
     * Stops, frees and closes the current music player; any failure is swallowed so callers can
     * always go on.
     */
    public final void stopMusic() {
        try {
            if (menuMusic != null) {
                menuMusic.stop();
                menuMusic.deallocate();
                menuMusic.close();
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Stops all six effect players so a new effect never overlaps an old one; the first exception
     * ends the loop, including when loadSounds has not run yet.
     */
    public final void stopSfx() {
        try {
            for (int i = 0; i < 6; i++) {
                sfxPlayers[i].stop();
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Opens the six AMR resources in fixed order and realizes each player before closing its
     * stream; a failure leaves the remaining slots unfilled and is swallowed.
     */
    public final void loadSounds() {
        InputStream s = null;
        try {
            this.sfxPlayers = new Player[6];

            for (int i = 0; i < 6; i++) {
                switch (i) {
                    case 0:
                        s = getClass().getResourceAsStream("/butt.amr");
                        break;

                    case 1:
                        s = getClass().getResourceAsStream("/go.amr");
                        break;

                    case 2:
                        s = getClass().getResourceAsStream("/moo.amr");
                        break;

                    case 3:
                        s = getClass().getResourceAsStream("/scream.amr");
                        break;

                    case 4:
                        s = getClass().getResourceAsStream("/smash.amr");
                        break;

                    case 5:
                        s = getClass().getResourceAsStream("/waa.amr");
                        break;
                }
                this.sfxPlayers[i] = Manager.createPlayer(s, "audio/amr");
                this.sfxPlayers[i].realize();
                s.close();
                s = null;
                System.gc();
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Does nothing when sound is off; otherwise stops every effect, then plays effect i once from
     * the start.
     */
    public final void playSfx(int i) {
        if (game.preferences.soundOn) {
            try {
                stopSfx();
                this.sfxPlayers[i].setLoopCount(1);
                this.sfxPlayers[i].prefetch();
                this.sfxPlayers[i].start();
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * Index 0 plays menu music, 1 the win tune and 2 the loss tune, each once; any other index
     * leaves the stream null, and the failure that follows is caught.
     */
    public final void playMusic(int i) {
        if (game.preferences.soundOn) {
            InputStream s = null;

            stopMusic();

            try {
                switch (i) {
                    case 0:
                        s = getClass().getResourceAsStream("/menu.mid");
                        break;

                    case 1:
                        s = getClass().getResourceAsStream("/won.mid");
                        break;

                    case 2:
                        s = getClass().getResourceAsStream("/lost.mid");
                        break;
                }
                this.menuMusic = Manager.createPlayer(s, "audio/midi");
                this.menuMusic.realize();
                this.menuMusic.setLoopCount(1);
                this.menuMusic.prefetch();
                this.menuMusic.start();
            } catch (Exception e) {
                return;
            } finally {
                try {
                    s.close();
                } catch (Exception e) {
                }
            }
        }
    }

    public void onTick() {
    }

    public final void onHidden() {
    }

    /**
     * Re-entry guard: a wrapText call made while another is running returns y unchanged.
     */
    public boolean wrapping = false;
    /**
     * Set by wrapText for each line it lays out, so after a paragraph it reflects only that
     * paragraph's last line.
     */
    public boolean overflow = false;

    // Word-wraps one paragraph at about 24 characters per line; returns the next y.
    public final int wrapText(Graphics g, int y, String s) {
        // Breaks at the last space within 24 characters; lines above y 5 are laid out but not
        // drawn, which is how a negative helpScroll scrolls the text up.
        int lineLength = 24;
        // maxY keeps 65 pixels clear at the bottom for the footer and the down arrow.
        int maxY = screenHeight - 25 - 40;
        int minY = 5;
        if (!wrapping) {
            wrapping = true;
        } else {
            return y;
        }
        int start = 0;

        try {
            int end;
            while ((end = s.lastIndexOf(' ', start + lineLength)) != -1 && start < s.length() && start + lineLength <= s.length() - 1) {
                // When no space lies in the window, the word is cut hard at start + 23.
                if (start > end) {
                    end = start + lineLength - 1;
                }
                String line = s.substring(start, end).trim();
                if (y < maxY) {
                    if (y > minY) {
                        drawText(g, line, 7, y);
                    }
                    overflow = false;
                } else {
                    overflow = true;
                }
                start = end + 1;
                y += rowHeight;
            }

            // The final piece is drawn without advancing y, so the y returned is that of the last
            // line, and callers add rowHeight themselves.
            String line = s.substring(start, s.length()).trim();
            if (y < maxY) {
                if (y > minY) {
                    drawText(g, line, 7, y);
                }
                overflow = false;
            } else {
                overflow = true;
            }
        } catch (Exception exception) {
        }
        // Cleared outside the try, so a swallowed exception never leaves the guard stuck on.
        wrapping = false;
        return y;
    }

    // Paragraphs are separated by '#'; scroll arrows are drawn when text is cut off.
    public final void drawHelpText(Graphics g, String s) {
        overflow = false;
        int y = helpScroll + 7;
        int start = 0;

        int j;

        while ((j = s.indexOf('#', start)) != -1) {
            y = wrapText(g, y, s.substring(start, j));
            start = j + 1;
            y += rowHeight;
        }

        wrapText(g, y, s.substring(start, s.length()));
        // An up arrow appears whenever the text has been scrolled (helpScroll below 0).
        if (helpScroll < 0) {
            j = screenWidth - 18;
            g.setColor(16116213);
            g.setClip(j - 1, 30, 12, 8);
            g.fillRect(j - 1, 30, 12, 8);
            g.setColor(5325173);
            g.drawLine(j + 3, 31, j + 6, 31);
            g.drawLine(j + 2, 32, j + 7, 32);
            g.drawLine(j + 1, 33, j + 8, 33);
            g.fillRect(j, 34, 10, 3);
        }
        // A down arrow appears when the final line of the final paragraph lands at or below maxY.
        if (overflow) {
            j = screenWidth - 18;
            g.setColor(16116213);
            g.setClip(j - 1, screenHeight - 30, 12, 8);
            g.fillRect(j - 1, screenHeight - 30, 12, 8);
            g.setColor(5325173);
            g.fillRect(j, screenHeight - 29, 10, 3);
            g.drawLine(j + 1, screenHeight - 26, j + 8, screenHeight - 26);
            g.drawLine(j + 2, screenHeight - 25, j + 7, screenHeight - 25);
            g.drawLine(j + 3, screenHeight - 24, j + 6, screenHeight - 24);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        lastOverflow = overflow;
    }

    /**
     * Fetches the menu and HUD images from asset group 1; it must run before unloadImages, which
     * walks hudIcons.
     */
    public final void loadImages() {
        this.hudIcons = new Image[4];
        panel = this.assets.getImage((byte) 1, (byte) 26);
        arrows = this.assets.getImage((byte) 1, (byte) 0);
        icons = this.assets.getImage((byte) 1, (byte) 17);
        this.hudIcons[0] = this.assets.getImage((byte) 1, (byte) 9);
        this.hudIcons[1] = this.assets.getImage((byte) 1, (byte) 10);
        this.hudIcons[2] = this.assets.getImage((byte) 1, (byte) 11);
        this.hudIcons[3] = this.assets.getImage((byte) 1, (byte) 12);
        carMenu = this.assets.getImage((byte) 1, (byte) 8);
        background = this.assets.getImage((byte) 1, (byte) 1);
        logo = this.assets.getImage((byte) 1, (byte) 19);
        button = this.assets.getImage((byte) 1, (byte) 3);
    }

    /**
     * Drops the image references so the garbage collector can reclaim them.
     */
    public final void unloadImages() {
        panel = null;
        background = null;
        logo = null;
        button = null;
        arrows = null;
        icons = null;
        for (int i = 0; i < 4; i++) {
            hudIcons[i] = null;
        }
        hudIcons = null;
        carMenu = null;
        System.gc();
    }

    // Draws one row of segments: the background, the upgrade preview, the pending and the current level.
    public final void drawHealthBar(Graphics g, int offset, int part, int stepSize, int minLevel, int levelRange, int barX, int barY, int segments) {
        int innerSegments = segments - 2;
        int k;

        for (k = 0; k < segments; k++) {
            drawBox(g, barX + 5 * k, barY + 12 * part, 4, 10, 6179659, 3878553);
        }
        // level is offset plus (base level for this gear and part + saved part level) * stepSize.
        int level = offset + baseLevels[game.preferences.savedCars[carIndex].gear * 5 + part] * stepSize +
                game.preferences.savedCars[carIndex].parts[part] * stepSize;

        // The preview shows one step beyond the pending level, only on the selected row and only
        // while saved plus pending is below 8.
        if (selectedRow == part && pendingLevels[part] + game.preferences.savedCars[carIndex].parts[part] < 8) {
            k = innerSegments * (level + (pendingLevels[part] + 1) * stepSize - minLevel) / levelRange;
            for (int l = 0; l < k + 2; l++) {
                drawBox(g, barX + 5 * l, barY + 12 * part, 4, 10, 6179659, 5546783);
            }
        }
        // Layers are painted preview, then pending, then current, so each later and shorter layer
        // covers the earlier one from the left; with 10 segments, range 80, minimum 0 and level
        // 40, k is 4 and 6 boxes are lit.
        k = innerSegments * (level + pendingLevels[part] * stepSize - minLevel) / levelRange;
        for (int l = 0; l < k + 2; l++) {
            drawBox(g, barX + 5 * l, barY + 12 * part, 4, 10, 6179659, 15441450);
        }
        k = innerSegments * (level - minLevel) / levelRange;
        for (int l = 0; l < k + 2; l++) {
            drawBox(g, barX + 5 * l, barY + 12 * part, 4, 10, 6179659, 15206151);
        }
    }

    /**
     * The marker moves 32 pixels over the full range: offset = speed * 32 / maxSpeed, so 50 of 100
     * places it 16 pixels below y + 11; maxSpeed must not be 0.
     */
    public final void drawSpeedBar(Graphics g, int x, int y, int speed, int maxSpeed) {
        int offset = (speed << 5) / maxSpeed;
        g.setClip(0, 0, screenWidth, screenHeight);
        drawBox(g, x + 3, y + 11 + offset, 4, 6, 5787214, 7696239);
    }

    /**
     * The outline covers w + 1 by h + 1 pixels and the fill exactly its inside.
     */
    public final void drawBox(Graphics g, int x, int y, int w, int h, int outlineCol, int fillCol) {
        g.setColor(outlineCol);
        g.drawRect(x, y, w, h);
        g.setColor(fillCol);
        g.fillRect(x + 1, y + 1, w - 1, h - 1);
    }

    /**
     * Every credit line starts at the right edge and scrolling starts from zero.
     */
    public final void initCredits() {
        lineScroll = new int[creditLines.length];
        int i;
        for (i = 0; i < creditLines.length; i++) {
            lineScroll[i] = screenWidth;
        }
        scrollAmount = 0;
    }

    public final void drawCredits(Graphics g) {
        int i;
        fillScreen(0, g);
        for (i = 0; i < creditLines.length; i++) {
            // Line i sits at i * 12 + screenHeight - scrollAmount, so lines rise as scrollAmount
            // grows and are handled only while -10 < y < screenHeight.
            int l = i * 12 - this.scrollAmount + this.screenHeight;

            if (l >= this.screenHeight || l <= -10) {
                continue;
            }

            // lines ease in from the right and accelerate out in the top third
            if (l < this.screenHeight / 3) {
                if (this.lineScroll[i] >> 3 == 0) {
                    this.lineScroll[i]++;
                } else {
                    this.lineScroll[i] += this.lineScroll[i] >> 3;
                }
            } else {
                this.lineScroll[i] -= this.lineScroll[i] >> 3;
                if (this.lineScroll[i] < 4) {
                    this.lineScroll[i] = 4;
                }
            }
            // a leading '^' marks a heading drawn on a band
            if (creditLines[i].charAt(0) == '^') {
                String s = creditLines[i].substring(1);
                g.setColor(3355511);
                g.fillRect(0, l - 2, this.screenWidth, 13);

                // Entry 1 is replaced by "v" plus the MIDlet-Version property, on a band if it is
                // a heading and plainly otherwise.
                if (i == 1) {
                    s = "v" + this.game.midlet.getAppProperty("MIDlet-Version");
                }
                drawText(g, s, this.lineScroll[i], l);
            } else if (i == 1) {
                drawText(g, "v" + this.game.midlet.getAppProperty("MIDlet-Version"), this.lineScroll[i], l);
            } else {
                drawText(g, creditLines[i], this.lineScroll[i], l);
            }
        }
    }

    public final void fillScreen(int color, Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(color);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * A 32-pixel bar split at value * 32 / total (3 of 4 gives 24); col1 fills the done part, col2
     * the rest, col3 is the edge colour, and -1 skips a part; total must not be 0.
     */
    public final void drawProgress(Graphics g, int x, int y, int col1, int col2, int col3, int value, int total) {
        if (y <= 0 || y >= screenHeight) {
            return;
        }
        int barWidth = 32;
        int offset = value << 5;
        int barPosition = offset / total;
        g.setClip(x, y, barWidth, 5);
        g.setColor(col3);
        if (col1 != -1) {
            g.fillRect(x, y, barPosition, 3);
        }
        if (col2 != -1) {
            g.setColor(col3);
            g.fillRect(x + barPosition - 1, y, barWidth - barPosition, 5);
        }
        if (col1 != -1) {
            g.setColor(col1);
            g.fillRect(x + 1, y + 1, barPosition - 2, 3);
        }
        if (col2 != -1) {
            g.setColor(col2);
            g.fillRect(x + barPosition, y + 1, barWidth - 2 - barPosition, 3);
        }
    }

    // Draws minutes, seconds and hundredths with colon separators.
    public final void drawTimer(Graphics g, int x, int y, int ms) {
        // Colons sit at x + 18 and x + 39 between three two-digit fields; 83456 ms shows 01:23:45,
        // and minutes past 99 keep only their last two digits.
        if (y <= 0 || y >= screenHeight) {
            return;
        }
        g.setClip(x + 18, y + 2, 22, 3);
        g.setColor(16758274);
        g.fillRect(x + 18, y + 2, 2, 1);
        g.fillRect(x + 18, y + 4, 2, 1);
        g.fillRect(x + 39, y + 2, 2, 1);
        g.fillRect(x + 39, y + 4, 2, 1);
        int minutes = ms / 60000;
        drawNumber(g, x, y, minutes);
        ms -= minutes * 60000;
        int seconds = ms / 1000;
        drawNumber(g, x + 21, y, seconds);
        ms -= seconds * 1000;
        int hundredths = ms / 10;
        drawNumber(g, x + 42, y, hundredths);
    }

    /**
     * Sets the sizes and centre that every drawing and clamping method relies on, and shares them
     * with the canvas.
     */
    public final void setScreenSize(GameCanvas2 g) {
        screenWidth = g.getWidth();
        screenHeight = g.getHeight();
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;
        game.gameWidth = screenWidth;
        game.gameHeight = screenHeight;
    }

    public final void update() {
        onTick();
    }

    // Centres the camera on the given point, leading in the car's heading, clamped to the track.
    public final void updateCamera(int targetX, int targetY) {
        int targetSwayX = -SineTable.sineTable[this.cars[this.currentIndex].heading & 0xff] >> 9;
        int targetSwayY = SineTable.sineTable[this.cars[this.currentIndex].heading + 64 & 0xff] >> 9;

        if (swayX < targetSwayX) {
            swayX += 4;
        }
        if (swayX > targetSwayX) {
            swayX -= 4;
        }
        cameraX = targetX - centerX - swayX;
        // X is clamped to 0 through pixelWidth - screenWidth, and 0 wins on a track narrower than
        // the screen.
        if (cameraX > this.track.pixelWidth - screenWidth) {
            cameraX = this.track.pixelWidth - screenWidth;
        }
        if (cameraX < 0) {
            cameraX = 0;
        }
        if (swayY < targetSwayY) {
            swayY += 4;
        }
        if (swayY > targetSwayY) {
            swayY -= 4;
        }
        cameraY = targetY - centerY - swayY;
        if (cameraY > this.track.pixelHeight - screenHeight) {
            cameraY = this.track.pixelHeight - screenHeight;
        }
        // Y may go 27 pixels above the track top but no higher.
        if (cameraY < -27) {
            cameraY = -27;
        }
    }

    public final void restoreRanks() {
        // Ranks are restored only on tracks whose kind is 0; other kinds keep their current ranks.
        if (Track.trackKinds[trackIndex] == 0) {
            for (byte i = 0; i < 4; i++)
                this.ranks[i] = this.savedRanks[i];
        }
    }

    // Reads the '^'-terminated section of /help.txt for the current level.
    public final void loadHelp() {
        int i = 0;

        this.helpText = "Carmageddon v" + this.game.midlet.getAppProperty("MIDlet-Version") + " # #";

        this.helpScroll = 0;
        try {
            DataInputStream s = new DataInputStream(getClass().getResourceAsStream("/help.txt"));

            while (i >= 0) {
                if (i == game.preferences.level) {
                    // Bytes become chars 0 to 255, the ISO-8859-1 range whose accented letters
                    // drawText handles; running out of input before '^' throws, is caught, and
                    // leaves what was read so far.
                    for (char c = (char) s.readUnsignedByte(); c != '^'; c = (char) s.readUnsignedByte()) {
                        this.helpText += c;
                    }
                    i = -1;
                } else {
                    for (char c = (char) s.readUnsignedByte(); c != '^'; c = (char) s.readUnsignedByte()) {
                    }
                    // skip the two bytes that follow each section
                    s.readUnsignedByte();
                    s.readUnsignedByte();
                    i++;
                }
            }
            s.close();
            return;
        } catch (Exception e) {
            return;
        }
    }

    public final void drawHelpScreen(Graphics g) {
        fillScreen(3355443, g);
        drawBox(g, 2, 2, screenWidth - 4, screenHeight - 4, 6251888, 4142432);
        drawBox(g, 5, 5, screenWidth - 10, screenHeight - 22, 6251888, 5325173);
        drawHelpText(g, helpText);
        drawText(g, game.preferences.textLines[10], 18, screenHeight - 14);
    }

    /**
     * Releases the help text and asks for state 1 next.
     */
    public final void resetHelp() {
        helpText = null;
        System.gc();
        nextState = 1;
    }

    /**
     * Scrolls 2 pixels per call and ends once the last line is 20 pixels above the top: with 46
     * lines that is when 552 + screenHeight - scrollAmount < -20.
     */
    public final void scrollCredits() {
        scrollAmount += 2;
        if (creditLines.length * 12 - scrollAmount + screenHeight < -20) {
            clearCredits();
        }
    }

    /**
     * Drops the per-line positions and asks for state 1 next; drawCredits must not run again until
     * initCredits rebuilds them.
     */
    public final void clearCredits() {
        lineScroll = null;
        System.gc();
        nextState = 1;
    }
}
