/*
 * Draws the menu-side screens of the game on a MIDP Canvas and turns key presses into moves
 * between them, all keyed on the shared static PumpItUp.screenState. keyPressed and handleSelect
 * mostly change that state, the current Displayable and a few selection indexes; paint then
 * switches on the state to draw it, and several states also act during paint itself, swapping
 * images, handing the display to the game or another screen, or closing the application.
 * Multi-page text is drawn by drawPagedText from pageIndex, which the up and down keys move and
 * handleSelect resets. The global scoreboard is fetched over HTTP by loadRankings or
 * fetchScoreResponse, whose parsers fill rankNames, rankScores and rankMessage for the ranking
 * screen, state 255. Layout positions come from small tables picked by screen size in the
 * constructor.
 */
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Fields without an access modifier (app, screenTick, initials, highScores, menuItems,
 * pendingSave, returnState) can be reached from other classes of the game; the private ones are
 * touched only by the methods below.
 */
public final class GameCanvas extends Canvas {
    /**
     * The owning midlet, which supplies screen width and height, the Display, the music player and
     * volume controls, the text renderer, the record store and the other screens this canvas hands
     * control to.
     */
    PumpItUp app;
    int screenTick;
    /**
     * Page count of the text block last drawn, recomputed on every drawPagedText call.
     */
    private int pageCount;
    private Image loadingImage;
    private Image introImage;
    private Image menuBackground;
    private Image soundImage;
    /**
     * One-based page of the current text block. Up and down keys change it without limits and
     * handleSelect sets it to 0; drawPagedText clamps it into 1..pageCount before drawing, so an
     * out-of-range value lasts only until the next paint.
     */
    private int pageIndex;
    /**
     * Loading bar width in pixels, raised by 5 per paint. A byte is enough because it stays at
     * most 125: state 0 stops adding once it exceeds 120, and states 8888 and 88888 reset it to 0
     * on reaching 120.
     */
    private byte progress;
    /**
     * Volume step from 0 to 4. Left and right move it on the sound row of the main menu, and paint
     * state 2 applies soundLevel * 25, so 4 gives level 100 and 0 gives silence.
     */
    private int soundLevel;
    /**
     * Row of itemX, itemY and itemSpacing to use; a screen width not matched in the constructor
     * keeps the default 0.
     */
    private int deviceProfile;
    /**
     * Set when states 11 or 13 open the score form or the entry form, cleared when the player
     * declines submission with '#'; on state 99999 it decides whether the score form or the main
     * menu follows.
     */
    boolean pendingSave;
    /**
     * True after paint state 15 moves to the pause menu, so paint state 20 goes straight back to
     * the game instead of showing the intro text; Play Again and New Game clear it.
     */
    private boolean continueAvailable;
    String[] initials;
    /**
     * Six slots: 0 to 4 are the stored top five shown on state 23, and slot 5 receives the score
     * just played before it is compared with them.
     */
    int[] highScores;
    /**
     * Main menu labels. Slot 0 starts as Start Game and is rewritten to Continue or Play Again,
     * and handleSelect branches on that text; slot 2 flips between Sound On and Sound Off; every
     * other row leads to state row + 20.
     */
    String[] menuItems;
    private String[] pauseMenuItems;
    private String[] expiredMessage;
    private String[] introText;
    private String[] instructionsText;
    private String[] scorecardNote;
    private String[] aboutText;
    private String[] submitText;
    /**
     * Highlighted main menu row, 0 to 6, wrapping at both ends.
     */
    private int menuSelection;
    /**
     * Highlighted pause menu row: 0 Continue, 1 New Game, 2 Main Menu, 3 Exit.
     */
    private int pauseSelection;
    /**
     * Set to 0 by the menu-side states and to 2 whenever control passes to the game; this class
     * only writes it.
     */
    int returnState;
    private String userName;
    /**
     * Letter index 0 to 25, wrapping in both directions, changed by left and right on state 99999.
     */
    private int initialIndex;
    private int letterSlot;
    private int keyLatch;
    /**
     * Highlighted box on state 7777: 0, 1 or 2, cycling in both directions.
     */
    private int warningSelection;
    private int entryCount;
    /**
     * Offset of the first visible ranking row on state 255, kept in 0..5 so the rankScores index
     * used by paint stays at most 10, inside its 11 slots.
     */
    private int scrollPage;
    /**
     * Layout tables indexed by deviceProfile: left edge of the menu bars, top of the first menu
     * row or heading, and row pitch.
     */
    private int[] itemX;
    private int[] itemY;
    private int[] itemSpacing;
    /**
     * parsedValues keeps each raw reply entry and parsedNames the same entry after escape
     * decoding; both are sized by the count in the reply.
     */
    private String[] parsedNames;
    private String[] parsedValues;
    private String userEmail;
    /**
     * Upper-cased rank line from the server; when non-null the ranking screen prints it and starts
     * its list one row further down.
     */
    private String rankMessage;
    /**
     * Player names by reply entry, 100 buffers, read by the ranking screen as rankNames[scrollPage
     * + row].
     */
    private StringBuffer[] rankNames;
    /**
     * Scores as text, 11 buffers. loadRankings fills them from index 1 up; parseScoreResponse puts
     * each score at the same index as its name.
     */
    private StringBuffer[] rankScores;
    /**
     * Whole reply of fetchScoreResponse, built one byte at a time with each byte taken as one
     * char, then consumed entry by entry by parseScoreResponse.
     */
    private String responseBody;
    private String url;
    /**
     * Kept in a field so the finally block of fetchScoreResponse can close it whatever happened
     * before.
     */
    private HttpConnection connection;

    /**
     * Builds the fixed text tables, picks the layout profile from app.width and app.height, and
     * loads the menu images; app must already report its screen size when this runs.
     */
    public GameCanvas(PumpItUp pumpItUp) {
        soundLevel = 4;
        initials = new String[]{"A", "B", "C", "D", "E", "F"};
        highScores = new int[6];
        menuItems =
                new String[]{"Start Game", "Instructions", "Sound On", "Top Score", "Global Scorecard", "About Nimbusoft",
                        "Exit"};
        pauseMenuItems = new String[]{"Continue", "New Game", "Main Menu", "Exit"};
        introText =
                new String[]{"Get your group of  ",
                        "lazy couch potatoes",
                        " into shape through ",
                        "a high impact workout.",
                        "Step to the beat and",
                        "make sure you keep ",
                        "them motivated!When you",
                        "see someone's energy",
                        "going down,keep the ",
                        "corresponding key on",
                        "your mobile keypad ",
                        "pressed to build up energy.",
                        "As the beats get faster,",
                        "the tougher it is to ",
                        "keep the energy up!!"};
        instructionsText = new String[]{"Make sure that your ",
                "group stays motivated.",
                "When you see someone's",
                "energy going down,keep",
                "the corresponding key ",
                "on your mobile keypad",
                "pressed to build up",
                "energy.As the beats get",
                " faster,the energy levels",
                " drop more quickly.Do not",
                " let anyone's energy run",
                "out,else it is game ",
                "over for you."};
        scorecardNote = new String[]{"Retrieval of",
                "Global Scorecard",
                "will depend on",
                "carrier networks",
                "and handset",
                "compatibility"};
        aboutText = new String[]{"Did you know that Fugu",
                "is a fatal delicacy?",
                "Now experience the",
                "same heart pounding",
                "but yet deliciously",
                "prepared menu of games",
                "@ www.nimbusoft.example.",
                "What are you waiting",
                "for? Get Hooked!"};
        submitText = new String[]{"Submit your",
                "score to compete",
                "with gamers all",
                "round the globe.",
                "(This feature",
                "will depend on",
                "carrier networks",
                "and handset",
                "compatibility.)"};
        // For profile 1 (240 by 320) the menu bars start at x 60, the first row at y 100, and rows
        // step by 23 pixels.
        itemX = new int[]{100, 60, 70, 45, 5};
        itemY = new int[]{65, 100, 65, 45, 15};
        itemSpacing = new int[]{21, 23, 21, 19, 17};
        app = pumpItUp;
        // Pick the layout table index from the screen size
        if (app.width == 320) {
            // A 320-wide screen takes profile 0 whatever its height; 240 splits on height, so 240
            // by 320 is profile 1 and any other 240-wide screen is profile 2.
            deviceProfile = 0;
        } else if (app.width == 240 && app.height == 320) {
            deviceProfile = 1;
        } else if (app.width == 240) {
            deviceProfile = 2;
        } else if (app.width == 176) {
            deviceProfile = 3;
        } else if (app.width == 128) {
            deviceProfile = 4;
        }
        // Images load in order; the first failure skips the rest, leaving those fields null, and
        // only prints the stack trace.
        try {
            loadingImage = Image.createImage("/loading.png");
            introImage = Image.createImage("/intro.png");
            Image.createImage("/btn.png");
            menuBackground = Image.createImage("/menubg.png");
            soundImage = Image.createImage("/sound.png");
            return;
        } catch (Exception exception) {
            exception.printStackTrace();
            return;
        }
    }

    /**
     * Drops the four menu images and asks the VM to collect them. Paint draws these fields, and
     * Graphics.drawImage rejects null, so reloadImages must run before a menu screen is painted
     * again.
     */
    public final void releaseImages() {
        loadingImage = null;
        introImage = null;
        menuBackground = null;
        soundImage = null;
        System.gc();
    }

    /**
     * First has the game screen release its own images and marks it paused, then reloads the menu
     * images; a failure prints a message and leaves the fields not yet reached as they were.
     */
    public final void reloadImages() {
        app.game.releaseImages();
        app.game.paused = true;
        try {
            loadingImage = Image.createImage("/loading.png");
            introImage = Image.createImage("/intro.png");
            Image.createImage("/btn.png");
            menuBackground = Image.createImage("/menubg.png");
            soundImage = Image.createImage("/sound.png");
            return;
        } catch (Exception exception) {
            System.out.println("menushow err...");
            return;
        }
    }

    /**
     * Each call clears a 250 by 320 area to black, then draws or acts according to
     * PumpItUp.screenState; unlisted states show only that black area. Several states change
     * screenState or the current Displayable here, so what shows next depends on the following
     * repaint.
     */
    public final void paint(Graphics graphics) {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, 250, 320);
        switch (PumpItUp.screenState) {
            // State 0 is the startup screen. progress goes 0, 5, ... 120 over 25 paints, drawing a
            // red bar of that width inside a 120-wide frame; the paint at 120 raises it to 125,
            // and from then on the sound question with Yes(*) and No(#) is shown, which keyPressed
            // answers.
            case 0:
                graphics.setColor(255, 255, 255);
                graphics.fillRect(0, 0, app.width, 320);
                if (progress <= 120) {
                    // Anchor 3 is HCENTER | VCENTER, so the image is centred on the screen; anchor
                    // 20, used for backgrounds, is TOP | LEFT.
                    graphics.drawImage(loadingImage, app.width / 2, app.height / 2, 3);
                    graphics.setColor(255, 255, 255);
                    graphics.fillRect(app.width / 2 - 60, app.height - 20, 120, 10);
                    graphics.setColor(255, 0, 0);
                    graphics.fillRect(app.width / 2 - 60, app.height - 20, progress, 10);
                    progress += 5;
                    graphics.setColor(0, 0, 0);
                    graphics.drawRect(app.width / 2 - 60, app.height - 20, 120, 10);
                    break;
                }
                graphics.drawImage(soundImage, app.width / 2, app.height / 2, 3);
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, app.height - 15, app.width, 20);
                app.textRenderer.setFont(2);
                app.textRenderer.drawString(graphics, "Yes(*)", 2, app.height - 4, 36);
                app.textRenderer.drawString(graphics, "No(#)", app.width - 2, app.height - 4, 40);
                break;
            // State 1 shows the intro picture, starting music only while sound is on (soundOn 0);
            // the select key moves on to state 11112.
            case 1:
                if (app.soundOn == 0) {
                    try {
                        // Errors from the player are swallowed so a sound problem does not stop
                        // the screen from drawing.
                        app.player.start();
                    } catch (Exception exception) {
                    }
                }
                graphics.drawImage(introImage, 0, 0, 20);
                break;
            // State 2 is the main menu. Volumes are reapplied from soundLevel on every paint, so a
            // left or right press takes effect at the next repaint.
            case 2:
                returnState = 0;
                if (app.soundOn == 0) {
                    try {
                        app.player.start();
                    } catch (Exception exception) {
                    }
                    app.musicVolume.setLevel(soundLevel * 25);
                    app.introVolume.setLevel(soundLevel * 25);
                    app.menuVolume.setLevel(soundLevel * 25);
                }
                graphics.drawImage(menuBackground, 0, 0, 20);
                // Each row is a 130-pixel bar at itemY + i * itemSpacing; for profile 0, row 3
                // starts at y 65 + 3 * 21 = 128. The selected row is drawn orange, the others
                // yellow.
                for (int i = 0; i < menuItems.length; i++) {
                    if (i != menuSelection) {
                        graphics.setColor(255, 204, 0);
                    } else {
                        graphics.setColor(255, 102, 0);
                    }
                    graphics.fillRect(itemX[deviceProfile], itemY[deviceProfile] + i * itemSpacing[deviceProfile], 130,
                            16);
                    app.textRenderer.drawString(graphics, menuItems[i], app.width / 2,
                            itemY[deviceProfile] + 5 + i * itemSpacing[deviceProfile], 17);
                    graphics.setColor(0, 0, 0);
                    // The volume slider sits on row 2, the sound row: a 32 by 12 white triangle
                    // outlined in black, with a red triangle 8 * soundLevel wide and 3 *
                    // soundLevel tall inside. At soundLevel 4 the red part fills all 32 by 12; at
                    // 2 it covers 16 by 6.
                    graphics.drawLine(app.width / 2 + 30, itemY[deviceProfile] + 5 + 2 * itemSpacing[deviceProfile] + 8,
                            app.width / 2 + 30 + 32,
                            itemY[deviceProfile] + 5 + 2 * itemSpacing[deviceProfile] + 8);
                    graphics.drawLine(app.width / 2 + 30 + 32, itemY[deviceProfile] + 5 + 2 * itemSpacing[deviceProfile]
                            + 8, app.width / 2 + 30 + 32,
                            itemY[deviceProfile] + 5 + 2 * itemSpacing[deviceProfile] - 4);
                    graphics.drawLine(app.width / 2 + 30, itemY[deviceProfile] + 5 + 2 * itemSpacing[deviceProfile] + 8,
                            app.width / 2 + 30 + 32,
                            itemY[deviceProfile] + 5 + 2 * itemSpacing[deviceProfile] - 4);
                    graphics.setColor(255, 255, 255);
                    graphics.fillTriangle(app.width / 2 + 30,
                            itemY[deviceProfile] + 5 + 2 * itemSpacing[deviceProfile] + 8, app.width / 2 + 30 + 32,
                            itemY[deviceProfile] + 5 + 2 * itemSpacing[deviceProfile] + 8,
                            app.width / 2 + 30 + 32, itemY[deviceProfile] + 5 + 2 * itemSpacing[deviceProfile] - 4);
                    graphics.setColor(255, 0, 0);
                    graphics.fillTriangle(app.width / 2 + 30,
                            itemY[deviceProfile] + 5 + 2 * itemSpacing[deviceProfile] + 8,
                            app.width / 2 + 30 + 8 * soundLevel, itemY[deviceProfile] + 5 + 2 * itemSpacing[deviceProfile]
                                    + 8, app.width / 2 + 30 + 8 * soundLevel,
                            itemY[deviceProfile] + 5 + 2 * itemSpacing[deviceProfile] + 8 - 3 * soundLevel);
                }
                break;
            // State 3 hands the display to the game screen.
            case 3:
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, 250, 320);
                app.display.setCurrent(app.game);
                break;
            // State 9 shows only the menu background; the select key moves it to the submit
            // prompt, state 13.
            case 9:
                graphics.drawImage(menuBackground, app.width / 2, app.height / 2, 3);
                break;
            // State 13 asks whether to submit the score: '*' or an unlisted key opens the entry
            // form, '#' keeps the score locally and returns to the menu.
            case 13:
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, app.width, app.height + 20);
                graphics.drawImage(menuBackground, 0, 0, 20);
                // Nine lines at 9 per page fit one page, so no page marks appear.
                drawPagedText(graphics, submitText, app.width / 2, itemY[deviceProfile], 9, 15, 2);
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, app.height - 15, app.width, 20);
                app.textRenderer.setFont(2);
                app.textRenderer.drawString(graphics, "Yes(*)", 2, app.height - 4, 36);
                app.textRenderer.drawString(graphics, "No(#)", app.width - 2, app.height - 4, 40);
                break;
            // States 15 to 19 and 9999 show LOADING, reload the menu images, set the label of menu
            // slot 0 and choose the next state. State 15 also sets continueAvailable and moves to
            // the pause menu, state 100, with its first row selected.
            case 15:
                drawLoading(graphics);
                reloadImages();
                menuItems[0] = "Continue";
                continueAvailable = true;
                pauseSelection = 0;
                PumpItUp.screenState = 100;
                returnState = 0;
                app.display.setCurrent(app.menuCanvas);
                break;
            case 16:
                drawLoading(graphics);
                // Releasing before reloading lets the old images be collected before the new set
                // is created, instead of holding both at once.
                releaseImages();
                reloadImages();
                menuItems[0] = "Play Again";
                PumpItUp.screenState = 13;
                returnState = 0;
                break;
            case 17:
                releaseImages();
                reloadImages();
                drawLoading(graphics);
                menuItems[0] = "Play Again";
                returnState = 0;
                PumpItUp.screenState = 9;
                app.display.setCurrent(app.menuCanvas);
                break;
            case 18:
                drawLoading(graphics);
                releaseImages();
                reloadImages();
                menuItems[0] = "Continue";
                returnState = 0;
                PumpItUp.screenState = 13;
                app.display.setCurrent(app.menuCanvas);
                break;
            case 19:
                drawLoading(graphics);
                releaseImages();
                reloadImages();
                menuItems[0] = "Play Again";
                returnState = 0;
                PumpItUp.screenState = 13;
                app.display.setCurrent(app.menuCanvas);
                break;
            // State 20 shows the intro text for a new game, or, when continueAvailable is set,
            // returns straight to the game. The select key here moves to 7778, which starts the
            // game.
            case 20:
                if (!continueAvailable) {
                    graphics.drawImage(menuBackground, 0, 0, 20);
                    if (app.soundOn == 0) {
                        try {
                            app.player.start();
                        } catch (Exception exception) {
                        }
                    }
                    // Fifteen intro lines at 8 per page give two pages.
                    drawPagedText(graphics, introText, app.width / 2, itemY[deviceProfile], 8, 17, 2);
                    break;
                }
                returnState = 2;
                app.display.setCurrent(app.game);
                break;
            // State 21 is the instructions page with a heading bar showing menuItems[1].
            case 21:
                if (app.soundOn == 0) {
                    try {
                        app.player.start();
                    } catch (Exception exception) {
                    }
                }
                graphics.drawImage(menuBackground, 0, 0, 20);
                graphics.setColor(255, 204, 0);
                graphics.fillRect(app.width / 2 - 55, itemY[deviceProfile], 110, 16);
                app.textRenderer.setFont(1);
                app.textRenderer.drawString(graphics, menuItems[1], app.width / 2, itemY[deviceProfile] + 4, 17);
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, app.height - 15, app.width, 20);
                app.textRenderer.setFont(2);
                app.textRenderer.drawString(graphics, "Back(#)", app.width - 2, app.height - 4, 40);
                // Thirteen lines at 8 per page give two pages.
                drawPagedText(graphics, instructionsText, app.width / 2, itemY[deviceProfile] + 25, 8, 13, 2);
                break;
            // State 23 lists the local top five. Stripes alternate black and grey, 13 pixels tall,
            // from y 65; rows are written at y 81, 94, 107, 120 and 133 (cellY + 1, cellY starting
            // at 80 and stepping 13).
            case 23: {
                int cellY = 80;
                graphics.drawImage(menuBackground, 0, 0, 20);
                graphics.setColor(255, 204, 0);
                graphics.fillRect(app.width / 2 - 55, itemY[deviceProfile] + 20, 110, 16);
                app.textRenderer.setFont(1);
                app.textRenderer.drawString(graphics, menuItems[3], app.width / 2, itemY[deviceProfile] + 24, 17);
                graphics.setColor(153, 153, 153);
                graphics.fillRect(10, 60, app.width - 20, 90);
                for (int i = 0; i < 3; i++) {
                    graphics.setColor(0, 0, 0);
                    graphics.fillRect(15, 65 + i * 26, app.width - 30, 13);
                }
                for (int i = 0; i < 3; i++) {
                    graphics.setColor(91, 91, 91);
                    graphics.fillRect(15, 65 + i * 26 + 13, app.width - 30, 13);
                }
                app.textRenderer.setFont(2);
                app.textRenderer.drawString(graphics, "Rank", 20, 70, 20);
                app.textRenderer.drawString(graphics, "Score", 80, 70, 20);
                // highScores.length - 1 stops before slot 5, which holds the score just played
                // rather than a stored entry.
                for (int i = 0; i < highScores.length - 1; i++) {
                    app.textRenderer.drawString(graphics, new StringBuffer().append(i + 1).toString(), 25, cellY + 1, 20);
                    app.textRenderer.drawString(graphics, new StringBuffer().append(highScores[i]).toString(), 90,
                            cellY + 1, 20);
                    cellY += 13;
                }
                graphics.setColor(255, 255, 255);
                graphics.fillRect(50, 65, 2, 85);
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, app.height - 15, app.width, 20);
                app.textRenderer.setFont(2);
                app.textRenderer.drawString(graphics, "Back(#)", app.width - 2, app.height - 4, 40);
                break;
            }
            // State 24 is a notice shown before the global scorecard; select or '*' fetches it
            // through handleSelect and loadRankings, '#' returns to the menu.
            case 24:
                if (app.soundOn == 0) {
                    try {
                        app.player.start();
                    } catch (Exception exception) {
                    }
                }
                graphics.drawImage(menuBackground, 0, 0, 20);
                graphics.setColor(255, 204, 0);
                graphics.fillRect(app.width / 2 - 55, itemY[deviceProfile], 110, 16);
                app.textRenderer.setFont(1);
                app.textRenderer.drawString(graphics, menuItems[4], app.width / 2, itemY[deviceProfile] + 4, 17);
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, app.height - 15, app.width, 19);
                // Six lines at 6 per page make one page.
                drawPagedText(graphics, scorecardNote, app.width / 2, itemY[deviceProfile] + 25, 6, 15, 2);
                app.textRenderer.setFont(2);
                app.textRenderer.drawString(graphics, "Continue(*)", 2, app.height - 4, 36);
                app.textRenderer.drawString(graphics, "Back(#)", app.width - 2, app.height - 4, 40);
                break;
            // State 25 is the about page with a heading bar showing menuItems[5].
            case 25:
                if (app.soundOn == 0) {
                    try {
                        app.player.start();
                    } catch (Exception exception) {
                    }
                }
                graphics.drawImage(menuBackground, 0, 0, 20);
                graphics.setColor(255, 204, 0);
                graphics.fillRect(app.width / 2 - 55, itemY[deviceProfile], 120, 16);
                app.textRenderer.setFont(1);
                app.textRenderer.drawString(graphics, menuItems[5], app.width / 2, itemY[deviceProfile] + 4, 17);
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, app.height - 15, app.width, 20);
                app.textRenderer.setFont(2);
                app.textRenderer.drawString(graphics, "Back(#)", app.width - 2, app.height - 4, 40);
                // Nine lines at 7 per page give two pages.
                drawPagedText(graphics, aboutText, app.width / 2, itemY[deviceProfile] + 20, 7, 15, 2);
                break;
            // State 26 closes the application from inside paint: music stops, the record store
            // closes, then the midlet is destroyed and reports it.
            case 26:
                if (app.soundOn == 0) {
                    try {
                        app.player.stop();
                    } catch (Exception exception) {
                    }
                }
                app.recordStore.closeStore();
                app.destroyApp(false);
                app.notifyDestroyed();
                break;
            case 100:
                break;
            // State 255 shows the global ranking. With a rank line present, that line takes the
            // top slot and list rows 1 to 5 are shown; without it, rows 0 to 4. Scores are read
            // from rankScores starting at index 1 either way, which matches how loadRankings
            // stores them.
            case 255: {
                graphics.drawImage(menuBackground, 0, 0, 20);
                graphics.setColor(255, 204, 0);
                graphics.fillRect(app.width / 2 - 65, itemY[deviceProfile], 110, 16);
                app.textRenderer.setFont(1);
                app.textRenderer.drawString(graphics, menuItems[4], app.width / 2, itemY[deviceProfile] + 4, 17);
                for (int i = 0; i < 3; i++) {
                    graphics.setColor(153, 153, 153);
                    graphics.fillRect(35, itemY[deviceProfile] + 25 + 5 + i * 30, app.width - 70, 15);
                }
                for (int i = 0; i < 2; i++) {
                    graphics.setColor(91, 91, 91);
                    graphics.fillRect(35, itemY[deviceProfile] + 25 + 5 + i * 30 + 15, app.width - 70, 15);
                }
                int cellY = 136;
                app.textRenderer.setFont(2);
                int rowEnd;
                int firstRow;
                if (rankMessage != null) {
                    app.textRenderer.drawString(graphics, rankMessage, app.width / 2, 120, 17);
                    rowEnd = 6;
                    firstRow = 1;
                } else {
                    rowEnd = 5;
                    firstRow = 0;
                }
                try {
                    // Example with scrollPage 2 and a rank line: rows show rankNames[3] to [7]
                    // beside rankScores[3] to [7]. Without a rank line, rankNames[2] to [6] pair
                    // with rankScores[3] to [7].
                    int scoreRow = 1;
                    for (int i = firstRow; i < rowEnd; i++) {
                        app.textRenderer.drawString(graphics, rankNames[scrollPage + i].toString(), 50,
                                cellY + 1, 20);
                        app.textRenderer.drawString(graphics, rankScores[scoreRow + scrollPage].toString(),
                                app.width - 60 - 5, cellY + 1, 24);
                        cellY += 14;
                        scoreRow++;
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, app.height - 15, app.width, 19);
                app.textRenderer.setFont(2);
                app.textRenderer.drawString(graphics, "Back(#)", app.width - 2, app.height - 4, 40);
                // The '{' and '}' marks show that scrolling up or down is possible, matching the
                // 0..5 limit on scrollPage.
                if (scrollPage > 0) {
                    app.textRenderer.drawString(graphics, "{", app.width / 2, app.height - 7, 33);
                }
                if (scrollPage < 5) {
                    app.textRenderer.drawString(graphics, "}", app.width / 2, app.height - 7, 17);
                }
                break;
            }
            // State 910 shows the scorecard title; select moves to the submit prompt, state 13.
            case 910:
                graphics.drawImage(menuBackground, 0, 0, 20);
                SpriteRenderer.draw(graphics, "scorecard", app.width / 2, 100, 20, 0, SpriteRenderer.font);
                break;
            case 999:
                drawLoading(graphics);
                break;
            // State 7777 draws three boxes of fixed text, outlining all of them and filling the
            // one at warningSelection in red: 0 is the box at y 10, 1 the box at y 90, 2 the short
            // box at y 170.
            case 7777:
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(255, 0, 0);
                switch (warningSelection) {
                    case 0:
                        graphics.fillRect(5, 10, app.width - 10, 60);
                        break;
                    case 1:
                        graphics.fillRect(5, 90, app.width - 10, 60);
                        break;
                    case 2:
                        graphics.fillRect(5, 170, app.width - 10, 20);
                        break;
                    default:
                        break;
                }
                app.textRenderer.setFont(1);
                app.textRenderer.drawString(graphics, "Thoi gian su dung da het,", app.width / 2, 25, 17);
                app.textRenderer.drawString(graphics, "de choi tiep hay bam vao", app.width / 2, 35, 17);
                app.textRenderer.drawString(graphics, "day de gui tin nhan kich,", app.width / 2, 45, 17);
                app.textRenderer.drawString(graphics, "hoat.", app.width / 2, 55, 17);
                app.textRenderer.drawString(graphics, "Nhap ma so vao day de tiep", app.width / 2, 115, 17);
                app.textRenderer.drawString(graphics, "tuc choi", app.width / 2, 125, 17);
                app.textRenderer.drawString(graphics, "Thoat", app.width / 2, 175, 17);
                graphics.setColor(255, 255, 255);
                graphics.drawRect(5, 10, app.width - 10, 60);
                graphics.drawRect(5, 90, app.width - 10, 60);
                graphics.drawRect(5, 170, app.width - 10, 20);
                break;
            // State 7778 starts a fresh game: music stops, the game's score is cleared, its state
            // set to 20 and the display given to it.
            case 7778:
                if (app.soundOn == 0) {
                    try {
                        app.player.stop();
                    } catch (Exception exception) {
                    }
                }
                drawLoading(graphics);
                app.game.score = 0;
                app.game.state = 20;
                returnState = 2;
                app.display.setCurrent(app.game);
                break;
            // States 8888 and 88888 count progress from 0 to 120 in steps of 5 over 24 paints,
            // then reset it, add one to the record store's launch count and move on, to state 1 or
            // state 20 respectively.
            case 8888:
                graphics.setColor(255, 255, 255);
                graphics.fillRect(0, 0, app.width, app.height + 20);
                graphics.drawImage(null, app.width / 2, app.height / 2, 3);
                progress += 5;
                if (progress >= 120) {
                    progress = 0;
                    PumpItUp.screenState = 1;
                    app.recordStore.launchCount++;
                    break;
                }
                break;
            case 9999:
                drawLoading(graphics);
                releaseImages();
                reloadImages();
                menuItems[0] = "Play Again";
                returnState = 0;
                PumpItUp.screenState = 910;
                app.display.setCurrent(app.menuCanvas);
                break;
            // State 11112 resets the loading counter and moves to the main menu, which the next
            // repaint draws.
            case 11112:
                progress = 0;
                PumpItUp.screenState = 2;
                break;
            case 44444:
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, 240, 320);
                expiredMessage =
                        new String[]{"Your game tries", "are over, Please", "delete the game", "and download it",
                                "again from globe", "wapsite to play more!"};
                // Six lines at 8 per page make one page.
                drawPagedText(graphics, expiredMessage, app.width / 2, 50, 8, 12, 2);
                break;
            case 88888:
                graphics.setColor(255, 255, 255);
                graphics.fillRect(0, 0, app.width, app.height + 20);
                graphics.drawImage(null, app.width / 2, app.height / 2, 3);
                progress += 5;
                if (progress >= 120) {
                    progress = 0;
                    PumpItUp.screenState = 20;
                    app.recordStore.launchCount++;
                    break;
                }
                break;
            case 99999:
                break;
            default:
                break;
        }
    }

    /**
     * Requests a repaint of the whole screen, which is how state changes made by the key handlers
     * get drawn.
     */
    public final void refresh() {
        repaint(0, 0, app.width, app.height);
    }

    /**
     * The '#', '*', 2, 4, 5, 6 and 8 keys are handled together with the negative device key
     * codes. Cases that end with break, plus unlisted codes, fall through
     * to the handling after the switch.
     */
    public final void keyPressed(int keyCode) {
        // Every case that returns handles its key entirely, so '#' and the direction keys never
        // reach the common path after the switch.
        switch (keyCode) {
            case -7:
            case KEY_POUND:
                // On the startup prompt '#' answers No: sound off, volume 0, and the intro
                // follows. progress > 120 means the bar has finished, since it stops at 125.
                if (PumpItUp.screenState == 0 && progress > 120) {
                    app.soundOn = 1;
                    app.menuCanvas.menuItems[2] = "Sound Off";
                    soundLevel = 0;
                    PumpItUp.screenState = 1;
                }
                // From the information pages and the ranking, '#' is Back to the main menu.
                if (PumpItUp.screenState == 24 || PumpItUp.screenState == 23 || PumpItUp.screenState == 25 ||
                        PumpItUp.screenState == 255 || PumpItUp.screenState == 21) {
                    PumpItUp.screenState = 2;
                } else if (PumpItUp.screenState == 13) {
                    pendingSave = false;
                    highScores[5] = app.game.score;
                    if (app.game.score >= highScores[0] || app.game.score >= highScores[1] ||
                            app.game.score >= highScores[2] || app.game.score >= highScores[3] ||
                            app.game.score >= highScores[4]) {
                        app.menuCanvas.highScores[5] = app.game.score;
                        app.menuCanvas.initials[5] = app.entryForm.playerName;
                        app.entryForm.save();
                    }
                    PumpItUp.screenState = 2;
                    app.display.setCurrent(app.menuCanvas);
                }
                return;
            // '*' and -6 do nothing here and take the common path below, where they answer Yes on
            // the startup prompt, open the entry form on state 13 and otherwise act like select.
            case -6:
            case KEY_STAR:
                break;
            case -5:
            case KEY_NUM5:
                // The select key runs handleSelect except on states 7, 9, 10, 11 and 13; on 9 it
                // moves to the submit prompt instead.
                if (PumpItUp.screenState != 10 && PumpItUp.screenState != 7 && PumpItUp.screenState != 13 &&
                        PumpItUp.screenState != 11 && PumpItUp.screenState != 9) {
                    handleSelect();
                } else if (PumpItUp.screenState == 9) {
                    PumpItUp.screenState = 13;
                    app.display.setCurrent(app.menuCanvas);
                }
                return;
            case -4:
            case KEY_NUM6:
                // Right raises the volume only while the sound row is selected, capped at 4.
                if (PumpItUp.screenState == 2) {
                    if (menuSelection == 2) {
                        soundLevel++;
                        if (soundLevel >= 4) {
                            soundLevel = 4;
                        }
                    }
                }
                if (PumpItUp.screenState == 99999) {
                    // Letters wrap from 25 back to 0, and each letter change returns letterSlot to
                    // 0.
                    initialIndex = initialIndex >= 25 ? 0 : initialIndex + 1;
                    letterSlot = 0;
                } else if (PumpItUp.screenState == 20) {
                    // keyLatch takes a direction only while it is 0, so only the first right or
                    // left press on state 20 sets it.
                    if (keyLatch == 0) {
                        keyLatch = 1;
                    }
                } else if (PumpItUp.screenState == 3) {
                    // Right on state 3 gives the display back to the game.
                    app.display.setCurrent(app.game);
                }
                return;
            case -3:
            case KEY_NUM4:
                // Left lowers the volume only on the sound row, floored at 0.
                if (PumpItUp.screenState == 2) {
                    if (menuSelection == 2) {
                        soundLevel--;
                        if (soundLevel <= 0) {
                            soundLevel = 0;
                        }
                    }
                }
                if (PumpItUp.screenState == 99999) {
                    // From 0 the index goes to 0 + 25 = 25, otherwise down by one.
                    initialIndex = initialIndex <= 0 ? initialIndex + 25 : initialIndex - 1;
                    letterSlot = 0;
                } else if (PumpItUp.screenState == 20) {
                    if (keyLatch == 0) {
                        keyLatch = -1;
                    }
                }
                return;
            case -2:
            case KEY_NUM8:
                if (PumpItUp.screenState == 2) {
                    // Down wraps from the last of the seven menu rows, 6, back to 0.
                    menuSelection = menuSelection >= menuItems.length - 1 ? 0 : menuSelection + 1;
                } else if (PumpItUp.screenState != 3) {
                    if (PumpItUp.screenState == 100) {
                        pauseSelection = pauseSelection >= pauseMenuItems.length - 1 ? 0 : pauseSelection + 1;
                    } else if (PumpItUp.screenState == 255) {
                        // Scrolling stops at 5 so the ranking rows never read past rankScores[10].
                        if (scrollPage < 5) {
                            scrollPage = scrollPage + 1;
                        }
                    } else if (PumpItUp.screenState == 99999) {
                        letterSlot = letterSlot >= ((Object[]) null).length - 1 ? 0 : letterSlot + 1;
                    } else if (PumpItUp.screenState == 7777) {
                        // The warning choice cycles 0, 1, 2, then back to 0.
                        if (warningSelection < 2) {
                            warningSelection++;
                        } else {
                            warningSelection = 0;
                        }
                    } else if (PumpItUp.screenState == 21 || PumpItUp.screenState == 20 || PumpItUp.screenState == 210 ||
                            PumpItUp.screenState == 211 || PumpItUp.screenState == 212 || PumpItUp.screenState == 213 ||
                            PumpItUp.screenState == 214 || PumpItUp.screenState == 25) {
                        // pageIndex may pass the page count here; drawPagedText clamps it back on
                        // the next paint.
                        pageIndex++;
                    }
                }
                return;
            case -1:
            case KEY_NUM2:
                if (PumpItUp.screenState == 2) {
                    // Up from row 0 jumps to 0 + (7 - 1) = 6, the last row.
                    menuSelection = menuSelection <= 0 ? menuSelection + (menuItems.length - 1) : menuSelection - 1;
                } else if (PumpItUp.screenState != 3) {
                    if (PumpItUp.screenState == 100) {
                        pauseSelection =
                                pauseSelection <= 0 ? pauseSelection + (pauseMenuItems.length - 1) : pauseSelection - 1;
                    } else if (PumpItUp.screenState == 99999) {
                        letterSlot = letterSlot <= 0 ? letterSlot + (((Object[]) null).length - 1) : letterSlot - 1;
                    } else if (PumpItUp.screenState == 255) {
                        if (scrollPage > 0) {
                            scrollPage = scrollPage - 1;
                        }
                    } else if (PumpItUp.screenState == 7777) {
                        if (warningSelection > 0) {
                            warningSelection--;
                        } else {
                            warningSelection = 2;
                        }
                    } else if (PumpItUp.screenState == 21 || PumpItUp.screenState == 210 || PumpItUp.screenState == 211 ||
                            PumpItUp.screenState == 212 || PumpItUp.screenState == 213 || PumpItUp.screenState == 214 ||
                            PumpItUp.screenState == 25 || PumpItUp.screenState == 20) {
                        pageIndex--;
                    }
                }
                return;
            default:
                break;
        }
        // Left soft key and any other key
        if (PumpItUp.screenState == 0 && progress > 120) {
            app.soundOn = 0;
            app.menuCanvas.menuItems[2] = "Sound On";
            soundLevel = 4;
            PumpItUp.screenState = 1;
            System.out.println("sound on");
        }
        // On states 11 and 13 the key opens the score form or the entry form, and pendingSave
        // records that a submission was started.
        if (PumpItUp.screenState == 11) {
            pendingSave = true;
            app.display.setCurrent(app.scoreForm);
        } else if (PumpItUp.screenState == 13) {
            pendingSave = true;
            app.display.setCurrent(app.entryForm);
        }
        // State 1 is excluded so the key that just answered the sound prompt, which moved to state
        // 1, does not also skip the intro.
        if (PumpItUp.screenState != 10 && PumpItUp.screenState != 7 && PumpItUp.screenState != 13 &&
                PumpItUp.screenState != 11 && PumpItUp.screenState != 1) {
            handleSelect();
        }
    }

    /**
     * Acts on the current screen for the select key and the common key path: back from information
     * pages, main and pause menu choices, scoreboard fetches and final score handling. Every path
     * ends by resetting scrollPage and pageIndex, so the screen it leads to opens on its first
     * page or at the top of the ranking.
     */
    final void handleSelect() {
        if (PumpItUp.screenState == 25 || PumpItUp.screenState == 23 || PumpItUp.screenState == 21 ||
                PumpItUp.screenState == 210 || PumpItUp.screenState == 211 || PumpItUp.screenState == 212 ||
                PumpItUp.screenState == 213 || PumpItUp.screenState == 214 || PumpItUp.screenState == 255) {
            PumpItUp.screenState = 2;
        } else if (PumpItUp.screenState == 1) {
            PumpItUp.screenState = 11112;
        } else if (PumpItUp.screenState == 2) {
            // Row 0 branches on its label, row 2 toggles sound, and any other row opens state row
            // + 20: row 3 gives 23, the top scores, and row 6 gives 26, which exits during the
            // next paint.
            if (menuSelection > 0) {
                if (menuSelection == 2) {
                    // The label decides the direction of the toggle; the player is started or
                    // stopped only while soundOn is 0 at the time of the press.
                    if (menuItems[2].equals("Sound On")) {
                        menuItems[2] = "Sound Off";
                        if (app.soundOn == 0) {
                            try {
                                app.player.stop();
                            } catch (Exception exception) {
                            }
                        }
                        app.soundOn = 1;
                    } else if (menuItems[2].equals("Sound Off")) {
                        menuItems[2] = "Sound On";
                        if (app.soundOn == 0) {
                            try {
                                app.player.start();
                            } catch (Exception exception) {
                            }
                        }
                        app.soundOn = 0;
                    }
                } else {
                    PumpItUp.screenState = menuSelection + 20;
                }
            } else {
                // Play Again clears continueAvailable so state 20 shows the intro text instead of
                // resuming the old game.
                if (menuItems[0].equals("Play Again")) {
                    continueAvailable = false;
                    PumpItUp.screenState = 20;
                    app.display.setCurrent(app.menuCanvas);
                }
                if (menuItems[0].equals("Start Game")) {
                    PumpItUp.screenState = 20;
                    app.display.setCurrent(app.menuCanvas);
                }
                // Continue resumes the game: music stops, the game's state is set to 0, and
                // soundOn is set again from the menu label.
                if (menuItems[0].equals("Continue")) {
                    if (app.soundOn == 0) {
                        try {
                            app.player.stop();
                        } catch (Exception exception) {
                        }
                    }
                    app.game.state = 0;
                    app.display.setCurrent(app.game);
                    returnState = 2;
                    app.soundOn = menuItems[2].equals("Sound On") ? 0 : 1;
                }
            }
        } else if (PumpItUp.screenState == 20) {
            PumpItUp.screenState = 7778;
        } else if (PumpItUp.screenState == 3) {
        } else if (PumpItUp.screenState == 24) {
            // rankScores must exist before loadRankings runs, since its parser appends each score
            // into these 11 empty buffers.
            rankScores = new StringBuffer[11];
            for (int i = 0; i < rankScores.length; i++) {
                rankScores[i] = new StringBuffer("");
            }
            rankNames = loadRankings();
        } else if (PumpItUp.screenState == 240) {
            fetchScoreResponse();
        } else if (PumpItUp.screenState == 100) {
            // Pause menu: 0 resumes through the loading state 999, 1 starts a new game, 2 goes to
            // the main menu, 3 exits through state 26.
            switch (pauseSelection) {
                case 0:
                    if (app.soundOn == 0) {
                        try {
                            app.player.stop();
                        } catch (Exception exception) {
                        }
                    }
                    // Resuming passes through state 999, which paints only the loading text, while
                    // the game screen takes the display.
                    PumpItUp.screenState = 999;
                    returnState = 2;
                    app.display.setCurrent(app.game);
                    break;
                case 1:
                    continueAvailable = false;
                    PumpItUp.screenState = 20;
                    app.display.setCurrent(app.menuCanvas);
                    break;
                case 2:
                    PumpItUp.screenState = 2;
                    app.display.setCurrent(app.menuCanvas);
                    break;
                case 3:
                    PumpItUp.screenState = 26;
                    break;
            }
        } else if (PumpItUp.screenState == 910) {
            PumpItUp.screenState = 13;
            app.display.setCurrent(app.menuCanvas);
        } else if (PumpItUp.screenState == 99999) {
            // Final score handling: the score is stored locally when it reaches any of the top
            // five, as on the '#' path; then pendingSave picks the score form or the main menu.
            app.entryForm.entryData = null;
            highScores[5] = app.game.score;
            if (app.game.score >= highScores[0] || app.game.score >= highScores[1] || app.game.score >= highScores[2] ||
                    app.game.score >= highScores[3] || app.game.score >= highScores[4]) {
                app.menuCanvas.highScores[5] = app.game.score;
                app.menuCanvas.initials[5] = app.entryForm.playerName;
                app.entryForm.save();
            }
            if (pendingSave) {
                PumpItUp.screenState = 11;
                app.scoreForm.setEntry(app.game.score, app.entryForm.playerName);
                app.display.setCurrent(app.scoreForm);
            } else {
                PumpItUp.screenState = 2;
                app.display.setCurrent(app.menuCanvas);
            }
        }
        scrollPage = 0;
        pageIndex = 0;
    }

    /**
     * Fills the screen black and writes LOADING... near the bottom; anchor 17 is TOP | HCENTER, so
     * the text is centred on x.
     */
    private void drawLoading(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, app.width, app.height);
        g.setColor(255, 255, 255);
        g.drawString("LOADING...", app.width / 2, app.height - 18, 17);
    }

    private void drawPagedText(Graphics g, String[] strings, int x, int y, int maxLines, int lineHeight, int textFont) {
        // pageCount is the ceiling of length / maxLines: 9 lines at 7 per page give 1 + 1 = 2,
        // while 6 lines at 6 per page give exactly 1.
        if (strings.length % maxLines == 0) {
            pageCount = strings.length / maxLines;
        } else {
            pageCount = strings.length / maxLines + 1;
        }
        if (pageIndex < 1) {
            pageIndex = 1;
        }
        if (pageIndex > pageCount) {
            pageIndex = pageCount;
        }
        app.textRenderer.setFont(2);
        // Line i is drawn in slot i - (pageIndex - 1) * maxLines, so the first line of each page
        // sits at y.
        for (int i = pageIndex * maxLines - maxLines; i < pageIndex * maxLines; i++) {
            app.textRenderer.drawString(g, strings[i], x, y + (i - pageIndex * maxLines + maxLines) * lineHeight, 17);
            if (i == strings.length - 1) {
                break;
            }
        }
        // '}' means a later page exists and '{' an earlier one; a single page shows neither.
        if (pageIndex == 1 && pageCount != 1) {
            app.textRenderer.drawString(g, "}", app.width / 2, app.height - 12, 17);
        } else if (pageIndex == pageCount && pageCount != 1) {
            app.textRenderer.drawString(g, "{", app.width / 2, app.height - 12, 33);
        } else if (pageCount > 1) {
            app.textRenderer.drawString(g, "}", app.width / 2, app.height - 12, 17);
            app.textRenderer.drawString(g, "{", app.width / 2, app.height - 12, 33);
        }
    }

    // Percent-encodes a value for use in a URL query
    private static String encode(String value) {
        // Letters, digits, '-', '_' and '.' pass through; every other byte of the UTF-8 form
        // becomes '%' and two upper-case hex digits, so "a b" becomes a%20b.
        byte[] bytes;
        try {
            bytes = value.getBytes("UTF-8");
        } catch (Exception exception) {
            // If the UTF-8 encoding is not supported, the platform default encoding is used
            // instead.
            bytes = value.getBytes();
        }
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xff turns a signed byte such as -61 into 195, so the hex lookup gets
            // 12 and 3 and writes %C3.
            int b = bytes[i] & 0xff;
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || b == '-' || b == '_'
                    || b == '.') {
                buffer.append((char) b);
            } else {
                buffer.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
            }
        }
        return buffer.toString();
    }

    /**
     * Sends the player's name, email and current score as query parameters, reads the whole reply
     * into responseBody and hands it to parseScoreResponse, which opens the ranking screen once
     * enough entries arrive. A missing name or email is sent as an empty value. Any failure
     * returns to the main menu state; the connection is closed in finally either way.
     */
    private void fetchScoreResponse() {
        try {
            if (app.entryForm.userInfo[0] != null && app.entryForm.userInfo[0] != "") {
                userName = app.entryForm.userInfo[0];
            } else {
                userName = "";
            }
            if (app.entryForm.userInfo[1] != null && app.entryForm.userInfo[1] != "") {
                userEmail = app.entryForm.userInfo[1];
            } else {
                userEmail = "";
            }
            responseBody = "";
            url =
                    new StringBuffer("http://www.scores.example/backend/globalhighscore1.asp?game=Aerobics&name=").append
                            (encode(userName)).append("&email=").append(encode(userEmail)).append("&score=")
                            .append(app.game.score).toString();
            // The request goes out when the input stream is opened on the HttpConnection.
            connection = (HttpConnection) Connector.open(url);
            InputStream inputStream = connection.openInputStream();
            connection.getLength();
            connection.getResponseCode();
            int read;
            // Each byte becomes one char, so multi-byte characters are not recombined here; the
            // escapes decoded by parseScoreResponse are plain ASCII and pass through intact.
            while ((read = inputStream.read()) != -1) {
                String previous = responseBody;
                responseBody = new StringBuffer(String.valueOf(previous)).append((char) read).toString();
            }
            inputStream.close();
            parseScoreResponse();
        } catch (Exception exception) {
            PumpItUp.screenState = 2;
            exception.printStackTrace();
        } finally {
            // The inner catch keeps a failure in close, for example when the connection was never
            // opened and is null, from escaping the method.
            try {
                connection.close();
                connection = null;
                System.gc();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Requests the ranking with the player's name and email but no score, and parses the reply
     * into up to 100 name buffers returned to the caller, scores appended into rankScores, and an
     * optional rankMessage. After the connection closes in finally, the screen moves to the
     * ranking, state 255, whether or not parsing succeeded.
     */
    private StringBuffer[] loadRankings() {
        StringBuffer[] names = null;
        HttpConnection httpConnection = null;
        try {
            names = new StringBuffer[100];
            if (app.entryForm.userInfo[0] != null && app.entryForm.userInfo[0] != "") {
                userName = app.entryForm.userInfo[0];
            } else {
                userName = "";
            }
            if (app.entryForm.userInfo[1] != null && app.entryForm.userInfo[1] != "") {
                userEmail = app.entryForm.userInfo[1];
            } else {
                userEmail = "";
            }
            for (int i = 0; i < names.length; i++) {
                names[i] = new StringBuffer("");
            }
            StringBuffer response = new StringBuffer("");
            String address =
                    new StringBuffer("http://www.scores.example/backend/globalhighscore1.asp?game=Aerobics&name=").append
                            (encode(userName)).append("&email=").append(encode(userEmail)).toString();
            httpConnection = (HttpConnection) Connector.open(address);
            InputStream inputStream = httpConnection.openInputStream();
            int read;
            while ((read = inputStream.read()) != -1) {
                response.append((char) read);
            }
            inputStream.close();
            // Entries are separated by "~~"; a '-' splits a name from its score
            int entryIndex = 0;
            // valueIndex is raised before each score is stored, so the first score lands in
            // rankScores[1]; the ranking screen reads scores from index 1 for that reason.
            int valueIndex = 0;
            boolean firstEntry = true;
            boolean readingScore = false;
            // Clearing rankMessage first keeps a rank line from an earlier fetch from lingering
            // when the new reply has none.
            rankMessage = null;
            // Example: the reply "your rank is 7~~AAA-120~~BBB-90~~" gives rankMessage "YOUR RANK
            // IS 7", names[1] "AAA" and names[2] "BBB", with "120" in rankScores[1] and "90" in
            // rankScores[2].
            for (int i = 0; i < response.length(); i++) {
                // Two tildes end an entry. The i++ below skips the second tilde so it is not read
                // as text of the next entry.
                if (response.charAt(i) == '~' && response.charAt(i + 1) == '~') {
                    // firstEntry is true only until the first separator, so only the first entry can
                    // be taken as the rank message.
                    if (firstEntry) {
                        firstEntry = !firstEntry;
                        // The rank line is recognised by its first twelve characters, trimmed. A
                        // shorter entry is taken whole.
                        String temp = names[entryIndex].toString()
                                .substring(0, Math.min(12, names[entryIndex].length())).trim();
                        System.out.println(new StringBuffer("temp=").append(temp).toString());
                        if (temp.endsWith("your rank is")) {
                            // Only a matching first entry becomes rankMessage; otherwise
                            // rankMessage stays null and the first entry is shown as an ordinary
                            // ranking row.
                            rankMessage = names[entryIndex].toString().toUpperCase();
                        }
                    }
                    i++;
                    entryIndex++;
                    readingScore = false;
                    continue;
                }
                if (names[entryIndex] == null) {
                    names[entryIndex] = new StringBuffer(response.charAt(i));
                    continue;
                }
                // After a '-', the remaining characters of the entry go to the score list until
                // the next "~~" clears readingScore. The limit 11 matches the rankScores array built
                // in handleSelect.
                if (readingScore && valueIndex < 11) {
                    rankScores[valueIndex].append(response.charAt(i));
                    continue;
                }
                // A '-' is not stored; it only switches to reading the score and moves to the next
                // score slot.
                if (response.charAt(i) == '-') {
                    readingScore = true;
                    valueIndex++;
                    continue;
                }
                // Any other character extends the name of the current entry.
                names[entryIndex].append(response.charAt(i));
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            try {
                httpConnection.close();
                System.gc();
                PumpItUp.screenState = 255;
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        return names;
    }

    /**
     * Expects a run of entries, each ended by "~~", followed by '{' and the entry count, with the
     * count text running to the end of the body. Example: "your rank is 3~~AAA-120~~BBB-90~~{3"
     * gives entryCount 3; entries are taken off the front one at a time, and after the second the
     * ranking screen is shown.
     */
    private void parseScoreResponse() {
        try {
            // Non-numeric count text throws, and a count below zero or above the body length is
            // rejected the same way; the outer catch prints it and the ranking tables keep their
            // previous contents.
            entryCount =
                    Integer.parseInt(responseBody.substring(responseBody.indexOf('{') + 1, responseBody.length()));
            if (entryCount < 0 || entryCount > responseBody.length()) {
                throw new NumberFormatException(new StringBuffer("entry count ").append(entryCount).toString());
            }
            // Both arrays hold exactly entryCount entries.
            parsedValues = new String[entryCount];
            parsedNames = new String[entryCount];
            int entry = 0;
            // Each pass removes the first entry and its "~~", so the loop ends when no separator
            // is left and the trailing count text is left unparsed.
            while (responseBody.indexOf("~~") != -1) {
                parsedValues[entry] = responseBody.substring(0, responseBody.indexOf("~~"));
                String text = parsedValues[entry];
                StringBuffer decoded = new StringBuffer();
                // Replace each "\\u" hex escape in the entry with its character
                int start = -2;
                int next = text.indexOf("\\u", -2);
                while (start != next) {
                    if (next == -1) {
                        decoded.append(text);
                        break;
                    }
                    if (start < 0) {
                        start = 0;
                    }
                    if (next == 0) {
                        next = text.indexOf("\\u", start + 2);
                    }
                    if (next == -1) {
                        next = 0;
                    }
                    String part = text.substring(start, next);
                    if (part.indexOf("\\u") >= 0) {
                        // Every part after the first starts at an escape, so its characters 2 to 5
                        // must be four hex digits; anything else throws, and the outer catch
                        // abandons the whole parse.
                        String hex = part.substring(2, 6);
                        String rest = part.substring(6, part.length());
                        char c = (char) Integer.parseInt(hex, 16);
                        decoded.append(c);
                        decoded.append(rest);
                    } else {
                        decoded.append(part);
                    }
                    // The next cut is the following escape or the end of the text, so the last
                    // part runs to the end; once start reaches the end, the loop condition stops.
                    start = next;
                    if ((next = text.indexOf("\\u", start + 2)) == -1) {
                        next = text.length();
                    }
                }
                parsedNames[entry] = decoded.toString();
                responseBody = responseBody.substring(responseBody.indexOf("~~") + 2);
                // entry stops rising at entryCount - 1, and reaching that value hands the display
                // to the menu canvas on the ranking state.
                if (entry < entryCount - 1) {
                    entry++;
                    if (entry == entryCount - 1) {
                        PumpItUp.screenState = 255;
                        app.display.setCurrent(app.menuCanvas);
                    }
                }
            }
            // The ranking screen reads rankNames and rankScores: the first entry is the rank line,
            // each other one splits into name and score at its last '-'.
            rankMessage = parsedNames[0].toUpperCase();
            rankNames = new StringBuffer[100];
            rankScores = new StringBuffer[11];
            for (int i = 0; i < rankNames.length; i++) {
                // Slot 0 and slots past the received entries take "-", which splits into an empty
                // name and an empty score, so the screen shows blanks there. "AAA-120" splits at
                // its last '-' into "AAA" and "120", so a name containing '-' keeps it.
                String item = i > 0 && i < entryCount ? parsedNames[i] : "-";
                rankNames[i] = new StringBuffer(item.substring(0, item.lastIndexOf('-')));
                // Only the first 11 slots get a score, the most the ranking screen reads.
                if (i < rankScores.length) {
                    rankScores[i] = new StringBuffer(item.substring(item.lastIndexOf('-') + 1));
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
