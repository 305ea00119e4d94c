/*
 * Runs one round of a rhythm game on a MIDP canvas: paint both advances and draws the round, and
 * keyPressed and keyReleased change the shared fields that paint reads. The int state picks what
 * paint does: 0 plays the round, 1 shows the in-game menu, 2 shows the score, 3 and 11 hand
 * control to the menu canvas, and 12, 20 and 21 show a loading screen, reset the round and load
 * images before returning to 0. During play, dancers' gauges rise on their own and fall while the
 * player holds the matching number key, and a gauge reaching 30 ends the round. Images are loaded
 * by loadImages and dropped by releaseImages, and showNotify reloads them on return to play.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Reads screen size, music players, the text renderer, the display and the menu canvas from the
 * PumpItUp passed to the constructor.
 */
public final class GameCanvas2 extends Canvas{
    PumpItUp app;
    /**
     * Set during play to ten times the elapsed seconds and drawn as four digits on the score
     * screen.
     */
    int score;

    private int width, height;
    int state;              // Game state
    private int gameAction, frameCount;
    /**
     * Counts up once per painted frame for each lane whose gauge has reached 30. Below 40 the
     * crash popup shows, from 40 the game-over image, and past 80 the score screen.
     */
    private int crashTimer;                                 /* Crash timer */
    
    private Image menuBackground, background, timeIcon, scoreIcon, dotImage;
    private Image background0, background1, heartImage, star0Image, star1Image, goImage,
            scoreBoardImage;

    private Sprite sprites[];
    

    private Random random = new Random();
    private String [] menuItems = {"Continue", "New Game", "Main Menu", "Exit"};
    private int menuIndex;
    boolean paused;
    
    /**
     * danceMove is the index, 0 to 4, of the dance sequence all sprites share. tempo starts at 7
     * and falls by one every 200 frames down to 0, and it chooses the music, the animation speed,
     * the gauge growth and which lanes fill.
     */
    private int danceMove, tempo;

    /**
     * stage is 0 while the round runs and counts up after a crash; frameCount and sprite animation
     * stop once it reaches 4.
     */
    private int stage, animTick;        
    /* Round stage; animation tick */
    private int popupState;             /* Game over / crash popup draw state */
    
    private Image[] digitImages;
    private Image sweatImages[];
    private Image crashImages[];
    private Image scoreDigitImages[];
    
    /**
     The animation frame sequence arrays
     */
    private int[][] danceSequences = {{0, 1, 2, 3}, {4, 5, 2, 3}, {6, 7, 8, 9}, {10, 11, 12, 9}, {0, 1, 13, 14}, {15, 16, 17, 18}, {3}, {18}};
    
    /** 
     The screen position array for all character sprites.
     */
    private int[] laneX = {65, 15, 60, 105, 15, 60, 105, 15, 60, 105};
    /**
     * Index 0 is the coach at the bottom centre. Indices 1 to 9 form a three-by-three grid laid
     * out like a phone keypad, so lane 1 is top left and lane 9 bottom right. Each point is where
     * a sprite's bottom centre goes.
     */
    private int[] laneY = {148, 38, 38, 38, 73, 73, 73, 108, 108, 108};
    
    /**
     The red and green values for indicator bar
     */
    private int barRed[] = {102, 130, 172, 213, 255, 255, 255, 255, 255, 255, 217, 204,};
    /**
     * Paired by index, these give twelve colours from green through yellow (255, 255) to red. A
     * gauge value g picks index g / 4, so g = 13 gives (213, 241, 0).
     */
    private int barGreen[] = {204, 213, 227, 241, 255, 230, 204, 179, 153, 115, 38, 00,};
    
    /**
     The x values of each score digit (last entry is the y value), and the x values of the time digits.
     */
    private int[] scoreDigitX = {5, 13, 21, 29, 140,};
    /**
     * The time digits are also drawn at y scoreDigitX[4]. The dot between minutes and seconds goes
     * at x 100, between timeDigitX[1] and timeDigitX[2].
     */
    private int[] timeDigitX = {85, 93, 106, 114, 102};
    
    /**
     * Shuffled permutation of lanes 1 to 9: character k is stored in sprites[laneOrder[k]], so
     * loadImages must run after the shuffle in state 21.
     */
    private int[] laneOrder = new int[9];    /* Character array order - [laneX] */
    /**
     * Index 0 is the coach. A lane's gauge and dancer are drawn only while its flag is 1.
     */
    private int[] laneActive = new int[10];  /* Lane active flags - [laneX] */
    private int[] laneHits = new int[10];    /* Lane hits - [laneX] */
    /**
     * A gauge from 0 to 29 is drawn as a bar; at 30 or more that dancer crashes and the round
     * ends.
     */
    private int[] laneGauge = new int[10];   /* Lane gauge values - [laneX] */
    
    /**
     * Keeps the midlet for shared resources and copies its width and height, which centre the
     * paused band, the game-over image and the loading screen.
     */
    public GameCanvas2(PumpItUp midp) {
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);

        // Screen size information
        app = midp;
        width = midp.width;
        height = midp.height;
    }
    

    /** 
     * Load all character images, animation frames, etc.
     */
    private void loadImages() {
        // Any failed load ends the method at the catch, leaving every image after it null.
        try {
            digitImages = new Image[10];
            scoreDigitImages = new Image[10];
            sweatImages = new Image[3];
            crashImages = new Image[10];
            sprites = new Sprite[10];
            
            menuBackground = Image.createImage("/menubg.png");
            background = Image.createImage("/bg.png");
            Image.createImage("/btn.png");        
            timeIcon = Image.createImage("/time.png");
            dotImage = Image.createImage("/dot.png");    
            scoreIcon = Image.createImage("/score.png");
            background0 = Image.createImage("/bg0.png");    
            background1 = Image.createImage("/bg1.png");  
            heartImage = Image.createImage("/heart.png");   
            star0Image = Image.createImage("/star0.png");	
            star1Image = Image.createImage("/star1.png");  
            goImage = Image.createImage("/go.png");
            scoreBoardImage = Image.createImage("/sc/sc.png");
            
            // Frames are 39 pixels wide, and the second argument is each character's frame height.
            // Because laneOrder holds each of 1 to 9 once, every lane sprite is set exactly once,
            // and crashImages uses the same lane index.
            sprites[0] = new Sprite(Image.createImage("/coach.png"), 39, 44);   
            sprites[laneOrder[0]] = new Sprite(Image.createImage("/fgirl.png"), 39, 26); 
            crashImages[laneOrder[0]] = Image.createImage("/fgirl_crash.png");      
            sprites[laneOrder[1]] = new Sprite(Image.createImage("/fman.png"), 39, 36);  
            crashImages[laneOrder[1]] = Image.createImage("/fman_crash.png"); 
            sprites[laneOrder[2]] = new Sprite(Image.createImage("/fwom.png"), 39, 34);  
            crashImages[laneOrder[2]] = Image.createImage("/fwom_crash.png");
            sprites[laneOrder[3]] = new Sprite(Image.createImage("/tgirl.png"), 39, 34);
            crashImages[laneOrder[3]] = Image.createImage("/tgirl_crash.png");
            sprites[laneOrder[4]] = new Sprite(Image.createImage("/tman.png"), 39, 32); 
            crashImages[laneOrder[4]] = Image.createImage("/tman_crash.png");
            sprites[laneOrder[5]] = new Sprite(Image.createImage("/frab.png"), 39, 30);  
            crashImages[laneOrder[5]] = Image.createImage("/frab_crash.png");
            sprites[laneOrder[6]] = new Sprite(Image.createImage("/ogirl.png"), 39, 30);  
            crashImages[laneOrder[6]] = Image.createImage("/ogirl_crash.png");
            sprites[laneOrder[7]] = new Sprite(Image.createImage("/ycoach.png"), 39, 31);  
            crashImages[laneOrder[7]] = Image.createImage("/ycoach_crash.png");
            sprites[laneOrder[8]] = new Sprite(Image.createImage("/bman.png"), 39, 33);
            crashImages[laneOrder[8]] = Image.createImage("/bman_crash.png");

            // Loads /0.png to /9.png for the play screen digits and /sc/0.png to /sc/9.png for the
            // score screen digits.
            for (int i = 0; i < digitImages.length; i++) {
                digitImages[i] = Image.createImage(new StringBuffer("/").append(i).append(".png").toString());
                scoreDigitImages[i] = Image.createImage(new StringBuffer("/sc/").append(i).append(".png").toString());
            }

            for (int i = 0; i < sweatImages.length; i++) {
                sweatImages[i] = Image.createImage(new StringBuffer("/sweat").append(i).append(".png").toString());
            }
        } catch (Exception ex) {
            System.out.println("Imgcreate err...");
        }
    }
    

    /** 
     * Release all currently loaded images.
     */
    public final void releaseImages() {
        // Drops the references so the garbage collector can reclaim them. sprites becomes null, so
        // paint in state 0 needs loadImages first, which showNotify does.
        try {
            background = null;
            menuBackground = null;
            sprites = null;
            digitImages = null;
            sweatImages = null;
            background0 = null;
            background1 = null;
            heartImage = null;
            scoreIcon = null;
            timeIcon = null;
            dotImage = null;
            
            crashImages = null;
            System.gc();
        } catch (Exception ex) {
            System.out.println("Imgsstop err...");
        }
    }
    

    // Draw the canvas and track events
    public final void paint(Graphics g) {
        int i;
        
        switch (state) {
            
            //GAMEPLAY
            case 0:     
                // While paused this whole branch is skipped, so the round does not advance.
                if (!paused) {
                    g.setColor(255, 255, 255);
                    g.fillRect(0, 0, app.width, app.height);
                    g.drawImage(background, 0, 0, 20);
                    /**
                     Dance animation audio
                     */
                    if (tempo >= 5) {
                        // Tempo 7 to 5 plays the slow track, 4 and 3 stop it for the medium one,
                        // and 2 to 0 stop medium for fast. start is called again on every frame,
                        // and exceptions from the players are ignored.
                        try {
                            app.slowMusic.start();
                        } catch (Exception ex) {
                        }
                    } else if (tempo >= 3) {
                        try {
                            app.slowMusic.stop();
                            app.mediumMusic.start();
                        } catch (Exception ex) {
                        }
                    } else {
                        try {
                            app.mediumMusic.stop();
                            app.fastMusic.start();
                        } catch (Exception ex) {
                        }
                    }
                    if (stage < 4) {
                        // The divisor sets the frames per animation step: tempo 7 gives (6 / 3) +
                        // 1 = 3, tempo 4 gives 2, and tempo 1 or 0 gives 1, so dancers move faster
                        // as tempo falls.
                        if (frameCount % ((tempo - 1) / 3 + 1) == 0) {
                            animTick++;
                            for (i = 0; i < sprites.length; i++) {
                                sprites[i].nextFrame();
                            }
                        }
                    }
                    if (frameCount % 50 == 0) {
                        // Every 50 frames all sprites switch at random to one of the dance
                        // sequences 0 to 4; Math.abs keeps the remainder non-negative.
                        danceMove = Math.abs(random.nextInt() % 5);
                        for (i = 0; i < sprites.length; i++) {
                            sprites[i].setFrameSequence(danceSequences[danceMove]);
                        }
                    }
                    if (stage < 4) {
                        frameCount++;
                    }
                    // Every fifth frame of a running round, lanes from index tempo upward may
                    // fill. (r + 4) / 10 with r in 0 to 9 is 1 only when r is 6 or more, so each
                    // lane rises with a chance of 4 in 10. It rises by 4 - (tempo + 1) / 2 + 1,
                    // which is 1 at tempo 7, 2 at 5, 3 at 3, 4 at 1 and 5 at 0.
                    if (stage == 0 && frameCount % 5 == 0) {
                        for (i = tempo; i < laneActive.length; i++) {
                            laneGauge[i] += (Math.abs(random.nextInt() % 10) + 4) / 10 * (4 - (tempo + 1) / 2 + 1);
                        }
                    }
                    // Every 200 frames tempo drops by one, never below 0, and the lane whose index
                    // equals the new tempo is marked active, so lanes 6, 5, 4 and onward join
                    // after lanes 7 to 9.
                    if (frameCount % 200 == 0) {
                        tempo--;
                        if (tempo <= 0) {
                            tempo = 0;
                        }
                        for (i = tempo; i < laneActive.length; i++) {
                            laneActive[tempo] = 1;
                        }
                    }
                    // Holding a number key drains that lane by 3 on every unpaused frame, whatever
                    // the stage, floored at 0; this is how the player keeps gauges below 30.
                    for (i = 1; i < laneActive.length; i++) {
                        if (selectedLane == i) {
                            laneGauge[i] -= 3;
                            if (laneGauge[i] <= 0) {
                                laneGauge[i] = 0;
                            }
                        }
                    }
                    // The coach is placed with its bottom centre on (65, 148). Once stage leaves 0
                    // it holds the single-frame standing sequence 6.
                    if (stage == 0) {
                        sprites[0].setPosition((laneX[0] - sprites[0].getWidth() / 2), laneY[0] - sprites[0].getHeight());
                    } else {
                        sprites[0].setFrameSequence(danceSequences[6]);
                        sprites[0].setPosition((laneX[0] - sprites[0].getWidth() / 2), laneY[0] - sprites[0].getHeight());
                    }
                    // Lane 0 is skipped here, while the coach is painted inside the loop, once per
                    // lane. The held lane's slot uses background1 instead of background0, and each
                    // slot shows its number from digitImages.
                    for (i = 1; i < laneActive.length; i++) {
                            
                        /**
                         Draw lane background, number, gauge and dancer
                         */
                        sprites[0].paint(g);
                        if (selectedLane == i) {
                            g.drawImage(background1, laneX[i] + 2, laneY[i], 20);
                        } else {
                            g.drawImage(background0, laneX[i] + 2, laneY[i], 20);
                        }
                        g.drawImage(digitImages[i], laneX[i] + 5, laneY[i] + 2, 20);
                        if (laneActive[i] == 1) {
                            if (laneGauge[i] < 30) {
                                
                                /**
                                 Round running: gauge with background, sweat when nearly full
                                 */        
                                if (stage == 0) {
                                    g.setColor(255, 255, 255);
                                    g.fillRect(laneX[i] + 15, laneY[i] - 52 + 30, 6, 32);
                                    g.setColor(0, 0, 0);
                                    g.drawRect(laneX[i] + 16, laneY[i] - 50 + 30, 4, 30);
                                    // The loop leaves the colour set for index gauge / 4, so the
                                    // fill drawn after it takes the gauge's shade.
                                    for (int i1 = 0; i1 < 12; i1++) {
                                        if (laneGauge[i] / 4 == i1) {
                                            g.setColor(barRed[i1], barGreen[i1], 0);
                                        } else if (laneGauge[i] / 4 >= 12) {
                                            // The three sweat images take turns by frameCount % 3,
                                            // each drawn as a pair beside the dancer.
                                            if (frameCount % 3 == 0) {
                                                g.drawImage(sweatImages[1], laneX[i], laneY[i] - 45, 20);
                                                g.drawImage(sweatImages[1], laneX[i] + 2, laneY[i] - 45, 20);
                                            } else if (frameCount % 3 == 1) {
                                                g.drawImage(sweatImages[0], laneX[i] - 11, laneY[i] - 40, 20);
                                                g.drawImage(sweatImages[0], laneX[i] + 12, laneY[i] - 40, 20);
                                            } else {
                                                g.drawImage(sweatImages[2], laneX[i] - 11, laneY[i] - 35, 20);
                                                g.drawImage(sweatImages[2], laneX[i] + 12, laneY[i] - 35, 20);
                                            }
                                            g.setColor(barRed[11], barGreen[11], 0);
                                        }
                                    }
                                    // The filled part starts at laneY - 20 + gauge and is 30 -
                                    // gauge high, so a gauge of 10 fills 20 pixels. The heart,
                                    // anchored bottom-left, sits on top of the fill and moves down
                                    // as the gauge rises.
                                    g.fillRect(laneX[i] + 16, laneY[i] - 50 + laneGauge[i] + 30, 6, 30 - laneGauge[i]);
                                    g.drawImage(heartImage, laneX[i] + 15, laneY[i] - 50 + laneGauge[i] + 30, 36);
                                    sprites[i].setRefPixelPosition((laneX[i] - sprites[i].getWidth() / 2), laneY[i] - sprites[i].getHeight());
                                    sprites[i].paint(g);
                                    
                                /**
                                 A dancer has crashed: others stand still
                                 */
                                } else {
                                    // These bars are 4 pixels wide and have no white backing,
                                    // unlike those of the running round.
                                    sprites[i].setFrameSequence(danceSequences[6]);
                                    g.setColor(0, 0, 0);
                                    g.drawRect(laneX[i] + 16, laneY[i] - 50 + 30, 4, 30);
                                    for (int i1 = 0; i1 < 12; i1++) {
                                        if (laneGauge[i] / 4 == i1) {
                                            g.setColor(barRed[i1], barGreen[i1], 0);
                                        } else if (laneGauge[i] / 4 >= 12) {
                                            g.setColor(barRed[11], barGreen[11], 0);
                                        }
                                    }
                                    g.drawRect(laneX[i] + 16, laneY[i] - 50 + 30, 4, 30);
                                    g.fillRect(laneX[i] + 16, laneY[i] - 50 + laneGauge[i] + 30, 4, 30 - laneGauge[i]);                                   
                                    g.drawImage(heartImage, laneX[i] + 16, laneY[i] - 50 + laneGauge[i] + 30, 36);
                                    sprites[i].setRefPixelPosition((laneX[i] - sprites[i].getWidth() / 2), laneY[i] - sprites[i].getHeight());
                                    sprites[i].paint(g);
                                }
                            /**
                             Gauge is full: this dancer crashes
                             */
                            } else {
                                // At stage 0 this dancer switches to the crash sequence 5, stages
                                // 1 to 3 keep it in place, and stage 4 shows the single frame of
                                // sequence 7.
                                sprites[i].paint(g);
                                if (stage == 0) {
                                    sprites[i].setFrameSequence(danceSequences[5]);                            
                                } else if (stage < 4) {
                                    sprites[i].setRefPixelPosition(laneX[i] - sprites[i].getWidth() / 2, laneY[i] - sprites[i].getHeight());
                                } else if (stage == 4) {
                                    sprites[i].setFrameSequence(danceSequences[7]);
                                }
                                // stage and crashTimer advance here once per frame for every lane
                                // at 30 or more, so two crashed lanes advance them twice as fast.
                                // The test reads crashTimer before its increment, so state 2
                                // follows on the pass where it was 81.
                                if (frameCount % 3 == 0) {
                                    stage++;
                                }
                                if (crashTimer++ > 80) {
                                    state = 2;          // Show score screen
                                } else if (crashTimer < 40) {
                                    popupState = 2;     // Crash popup
                                } else if (crashTimer >= 40) {
                                    popupState = 1;     // Game over image
                                }
                            }
                        }
                    }
                    if (popupState == 1) {
                        g.drawImage(goImage, width / 2, height / 2, 3);
                    } else if (popupState == 2) {
                        g.setColor(255, 255, 255);
                        // An 85-pixel white square with a black inner square frames the crash
                        // images. The star shows star1Image only when frameCount and stage are
                        // both odd.
                        g.fillRect(25, 35, 85, 85);
                        g.setColor(0, 0, 0);
                        g.fillRect(27, 37, 81, 81);
                        // The crash popup shows the crash image of every dancer whose gauge
                        // reached 30. Lane 0 is the coach, who has no crash image.
                        for (i = 1; i < laneActive.length; i++) {
                            if (laneGauge[i] >= 30) {
                                g.drawImage(crashImages[i], app.width / 2, app.height / 2, 3);
                            }
                        }
                        if (frameCount % 2 != 0 && stage % 2 != 0) {
                            g.drawImage(star1Image, app.width / 2, app.height / 2 - 10, 3);
                        } else {
                            g.drawImage(star0Image, app.width / 2, app.height / 2 - 10, 3);
                        }
                    }
                    
                    // Score and elapsed time
                    int seconds = frameCount / 10;
                    // Ten frames count as one second, so frameCount 754 gives seconds 75 and
                    // minutes 1, shows the time as 01:15 and sets score to 750.
                    int minutes = frameCount / 600;
                    g.drawImage(scoreIcon, 5, 125, 20);
                    g.drawImage(timeIcon, 90, 125, 20);
                    if (frameCount % 10 == 0) {
                        score = seconds * 10;
                    }
                    // The score is drawn as the seconds followed by a fixed 0, so 75 seconds shows
                    // 0750. The time shows 00 and the seconds until 60, then the minutes and the
                    // leftover seconds.
                    if (seconds >= 0 && seconds < 10) {
                        g.drawImage(digitImages[0], scoreDigitX[0], scoreDigitX[4], 20);
                        g.drawImage(digitImages[0], scoreDigitX[1], scoreDigitX[4], 20);
                        g.drawImage(digitImages[seconds], scoreDigitX[2], scoreDigitX[4], 20);
                        g.drawImage(digitImages[0], scoreDigitX[3], scoreDigitX[4], 20);
                        g.drawImage(digitImages[0], timeDigitX[0], scoreDigitX[4], 20);
                        g.drawImage(digitImages[0], timeDigitX[1], scoreDigitX[4], 20);
                        g.drawImage(digitImages[0], timeDigitX[2], scoreDigitX[4], 20);
                        g.drawImage(digitImages[seconds], timeDigitX[3], scoreDigitX[4], 20);
                    }
                    if (seconds >= 10 && seconds < 100) {
                        g.drawImage(digitImages[0], scoreDigitX[0], scoreDigitX[4], 20);
                        g.drawImage(digitImages[seconds / 10], scoreDigitX[1], scoreDigitX[4], 20);
                        g.drawImage(digitImages[seconds % 10], scoreDigitX[2], scoreDigitX[4], 20);
                        g.drawImage(digitImages[0], scoreDigitX[3], scoreDigitX[4], 20);
                    }
                    if (seconds >= 100) {
                        g.drawImage(digitImages[seconds / 100], scoreDigitX[0], scoreDigitX[4], 20);
                        g.drawImage(digitImages[seconds / 10 % 10], scoreDigitX[1], scoreDigitX[4], 20);
                        g.drawImage(digitImages[seconds % 10], scoreDigitX[2], scoreDigitX[4], 20);
                        g.drawImage(digitImages[0], scoreDigitX[3], scoreDigitX[4], 20);
                    }
                    if (seconds >= 10 && seconds < 60) {
                        g.drawImage(digitImages[0], timeDigitX[0], scoreDigitX[4], 20);
                        g.drawImage(digitImages[0], timeDigitX[1], scoreDigitX[4], 20);
                        g.drawImage(digitImages[seconds / 10], timeDigitX[2], scoreDigitX[4], 20);
                        g.drawImage(digitImages[seconds % 10], timeDigitX[3], scoreDigitX[4], 20);
                    }
                    if (seconds >= 60) {
                        g.drawImage(digitImages[0], timeDigitX[0], scoreDigitX[4], 20);
                        g.drawImage(digitImages[seconds / 60], timeDigitX[1], scoreDigitX[4], 20);
                        g.drawImage(digitImages[(seconds - minutes * 60) / 10], timeDigitX[2], scoreDigitX[4], 20);
                        g.drawImage(digitImages[(seconds - minutes * 60) % 10], timeDigitX[3], scoreDigitX[4], 20);
                    }
                    g.drawImage(dotImage, 100, scoreDigitX[4] + 1, 20);
                    break;
                }
                // Paused frames draw only this 30-pixel black band with white text centred on the
                // screen.
                g.setColor(0, 0, 0);
                g.fillRect(0, (height / 2) - 15, width, 30);
                g.setColor(255, 255, 255);
                g.drawString("PAUSED", width / 2, ((height / 2) - 15) + 8, 17);
                break;
                    
        //IN-GAME MENU
            case 1:                 
                // Each of the four items sits on a 17-pixel bar from y 100, coloured (255, 204, 0)
                // when it is menuIndex and (255, 102, 0) otherwise.
                for (i = 0; i < menuItems.length; i++) {
                    if (i != menuIndex) {
                        g.setColor(255, 102, 0);
                        app.textRenderer.setFont(1);
                        
                    } else {
                        g.setColor(255, 204, 0);
                        app.textRenderer.setFont(1);
                        
                    }
                    g.fillRect(0, 100 + i * 17, 80, 17);
                    app.textRenderer.drawString(g, menuItems[i], 1, 104 + i * 17, 20);
                }
                break;
        //SCORE SCREEN
            case 2:     
                g.drawImage(menuBackground, 0, 0, 20);
                g.drawImage(scoreBoardImage, app.width / 2, 20, 17);
                // Four digits of score from thousands to units, so 750 is shown as 0750. The
                // bottom bar names the '*' and '#' actions that keyPressed handles in state 2.
                g.drawImage(scoreDigitImages[score / 1000], 5, 60, 20);
                g.drawImage(scoreDigitImages[(score % 1000) / 100], 35, 60, 20);
                g.drawImage(scoreDigitImages[(score % 100) / 10], 65, 60, 20);
                g.drawImage(scoreDigitImages[(score % 10)], 95, 60, 20);
                app.textRenderer.setFont(2);
                g.setColor(0, 0, 0);
                g.fillRect(0, app.height - 15, app.width, 20);
                app.textRenderer.drawString(g, "REPLAY(*)", 2, app.height - 4, 36);
                app.textRenderer.drawString(g, "SUBMIT(#)", app.width - 2, app.height - 4, 40);
                break;

            // States 3 and 11 hand control back to the menu screen. PumpItUp.screenState tells the
            // menu which screen to show next.
            case 3:     
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, app.width, app.height);
                g.setColor(255, 255, 255);
                g.drawString("LOADING...", app.width / 2, app.height - 18, 17);
                PumpItUp.screenState = 16;
                app.display.setCurrent(app.menuCanvas);
                break;

            case 11:
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, app.width, app.height);
                g.setColor(255, 255, 255);
                g.drawString("LOADING...", app.width / 2, app.height - 18, 17);
                // 7778 is the value reached through state 11, both from the menu's New Game and
                // from '*' on the score screen.
                PumpItUp.screenState = 7778;
                app.display.setCurrent(app.menuCanvas);
                break;
                    
            // States 12 and 20 each draw the loading text for one frame before moving on, so the
            // text is drawn before state 21 does the image loading.
            case 12:
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, app.width, app.height);
                g.setColor(255, 255, 255);
                g.drawString("LOADING...", app.width / 2, app.height - 18, 17);
                state = 20;
                break;

            //LOADING SCREEN BEFORE A NEW ROUND
            case 20:       
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, width, height);
                g.setColor(255, 255, 255);
                g.drawString("LOADING...", app.width / 2, height - 18, 17);
                state = 21;
                break;

            case 21: {
                // The shuffle draws without replacement: pick is one of the first 9 - i unused
                // entries, and the last unused one moves into its slot. For example, with i = 0
                // and pick = 2, laneOrder[0] becomes 3 and lanes[2] becomes 5.
                int[] lanes = {4, 7, 3, 2, 1, 8, 9, 6, 5};
                // Reset the round and shuffle the characters over the lanes
                try {
                    menuIndex = 0;
                    // Starting at tempo 7 makes only lanes 7 to 9 fill at first, which matches the
                    // flags set below.
                    tempo = 7;
                    danceMove = 0;
                    stage = 0;
                    
                    frameCount = 0;
                    crashTimer = 0;
                    popupState = 0;
                    
                    for (i = 1; i < laneActive.length; i++) {
                        laneGauge[i] = 0;
                        laneHits[i] = 0;
                        laneActive[i] = 0;
                    }
                    for (i = 0; i < lanes.length; i++) {
                        int pick = Math.abs(random.nextInt() % (lanes.length - i));
                        laneOrder[i] = lanes[pick];
                        lanes[pick] = lanes[lanes.length - i - 1];
                        System.out.println(laneOrder[i]);
                    }
                    for (i = 7; i < laneActive.length; i++) {
                        laneActive[i] = 1;
                    }

                    laneActive[0] = 1;
                } catch (Exception ex) {
                            System.out.println("Array create err...");
                }
                // loadImages needs the new laneOrder, so it runs after the shuffle; score is
                // cleared before play resumes in state 0.
                loadImages();
                score = 0;
                state = 0;
                break;
            }
        }
    }



    /**
     * Starts at 0, which the lane loops in paint never reach, so no gauge drains until a number
     * key is pressed.
     */
    private int selectedLane;                           /* Lane chosen with the number keys */
    public final void keyPressed(int keyCode) {
        if (!paused) {
            if (stage == 0) {
                // Only while the round runs and is not paused do the key codes '1' to '9' map to
                // lanes 1 to 9, which match the keypad positions of the lane grid.
                for (int i = '1'; i < '9'+1; i++) {
                    if (keyCode == i) {
                        selectedLane = keyCode - '0';
                    }
                }
            }
        }
        // gameAction records the direction as 1 for left, 2 for right, 3 for down and 4 for up.
        switch (getGameAction(keyCode)) {
            case UP:
                gameAction = 4;
                break;
            case DOWN:
                gameAction = 3;
                break;
            case LEFT:
                gameAction = 1;
                break;
            case RIGHT:
                gameAction = 2;
                break;
        }
        switch (state) {
            case 1:
                switch (keyCode) {
                    // The 2 and 8 keys are an alternative to up and down. 5 selects the
                    // highlighted item.
                    case KEY_NUM2:
                    case -1:       
                        // Moving up from the first item wraps to the last, and moving down from
                        // the last wraps to the first; for example, up from 0 gives 3.
                        menuIndex = menuIndex <= 0 ? menuIndex + (menuItems.length - 1) : menuIndex - 1;
                        break;
                    case KEY_NUM8:
                    case -2:
                        menuIndex = menuIndex >= menuItems.length - 1 ? 0 : menuIndex + 1;
                        break;
                    case KEY_NUM5:
                    case -5:
                        // Continue returns to play, New Game goes through state 11, Main Menu
                        // reloads the menu images and labels its first item Continue before
                        // showing it, and Exit hands screenState 26 to the menu canvas. Adding 100
                        // leaves menuIndex matching no item, so none is highlighted when the menu
                        // opens again.
                        switch (menuIndex) {
                            case 0:
                                state = 0;
                                menuIndex += 100;
                                break;
                            case 1:
                                state = 11;
                                break;
                            case 2:
                                app.menuCanvas.reloadImages();
                                PumpItUp.screenState = 2;
                                app.menuCanvas.menuItems[0] = "Continue";
                                app.display.setCurrent(app.menuCanvas);
                                menuIndex += 100;
                                break;
                            case 3:
                                PumpItUp.screenState = 26;
                                app.display.setCurrent(app.menuCanvas);
                                break;
                        }
                }
                break;
        }
        // Beside the '*' key, the other codes are soft-key codes used by different handsets. '*'
        // opens the in-game menu during play, or stores the score and replays from the score
        // screen.
        if (keyCode == KEY_STAR || keyCode == -6 || keyCode == -21 || keyCode == 21) {
            switch (state) {
                case 0:
                    if (!paused) {
                        state = 1;
                    }
                    break;
                case 2:
                    // highScores[5] receives the score in every case. The initials and save follow
                    // only when the score is at least one of the first five entries, and then
                    // state 11 hands control to the menu canvas the same way New Game does.
                    app.menuCanvas.highScores[5] = app.game.score;
                    if (app.game.score >= app.menuCanvas.highScores[0] || app.game.score >= app.menuCanvas.highScores[1] || app.game.score >= app.menuCanvas.highScores[2] || app.game.score >= app.menuCanvas.highScores[3] || app.game.score >= app.menuCanvas.highScores[4]) {
                        app.menuCanvas.highScores[5] = app.game.score;
                        app.menuCanvas.initials[5] = app.entryForm.playerName;
                        app.entryForm.save();
                    }
                    state = 11;
                    break;
            }
        }
        // Beside the '#' key, the others are the other soft-key codes. During play it toggles pause
        // and returns at once, so no other handling runs.
        if (keyCode == -22 || keyCode == KEY_POUND || keyCode == 22 || keyCode == -7) {
            switch (state) {
                case 0:
                    paused = !paused;
                    repaint();
                    return;
                case 2:
                    // On the score screen '#' moves to state 3, which hands screenState 16 to the
                    // menu canvas; nothing happens while paused is true.
                    if (paused) break;
                    state = 3;
                    break;
            }
        }
    }

    
    /**
     Track input key release events
     */
    public final void keyReleased(int keyCode) {
        // Releasing one of the keys 1 to 9 moves selectedLane out of the 1 to 9 range, so a gauge
        // falls only while its key is held.
        switch (keyCode) {
            // Each release value is the key's digit plus 10.
            case KEY_NUM1:
                selectedLane = 11;
                break;
            case KEY_NUM2:
                selectedLane = 12;
                break;
            case KEY_NUM3:
                selectedLane = 13;
                break;
            case KEY_NUM4:
                selectedLane = 14;
                break;
            case KEY_NUM5:
                selectedLane = 15;
                break;
            case KEY_NUM6:
                selectedLane = 16;
                break;
            case KEY_NUM7:
                selectedLane = 17;
                break;
            case KEY_NUM8:
                selectedLane = 18;
                break;
            case KEY_NUM9:
                selectedLane = 19;
                break;
        }
    }
    
    /**
     * The platform calls this when the canvas is shown. Menu images are released and play resumes
     * unpaused, and images are reloaded only in state 0, because state 21 loads them for a new
     * round.
     */
    public final void showNotify() {
        app.menuCanvas.releaseImages();
        paused = false;
        if (state == 0) {
            loadImages();
        }
    }
    
}
