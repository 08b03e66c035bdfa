/*
 * Runs one race, from the scripted intro to the results, as a frame-driven state machine.
 * startGame builds the track, the player car, the rivals and both cameras for one of three modes,
 * then enters state 0. After that updateAndPaint is called every frame: it draws the sky panorama,
 * runs the current state's camera, car and input logic, and then draws the panels, the timer, the
 * minimap and the ranking list on top. exitState tears down the panels of the state being left and
 * calls setState, which prepares the next state and only then stores it. stateTime,
 * letterboxHeight and raceTimer are shared by many states, and their meaning changes from one
 * state to the next.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.DataFile;
import unnamed.ImageBank;
import unnamed.Scene;
import unnamed.Sprite;
import unnamed.Consts;
import unnamed.Util;
import unnamed.Vec3;
import unnamed.VecMath;
import unnamed.Widget;

// Main race gameplay screen
public final class RaceScreen extends BaseScreen {
    // Game objects
    public CarView player;
    /**
     * Holds five rivals in the lap race and one in the other two modes. In rankOrder the index
     * rivals.length stands for the player, so that value must never be a valid rival index.
     */
    private Rival[] rivals;
    private Track track;
    /**
     * The start gate is added to the scene as a node, while the two sprites below are painted by
     * hand each frame.
     */
    private Sprite startGate;
    /**
     * Only built for gate type 28 and null otherwise, which is why every paint call on it is
     * guarded.
     */
    private Sprite gateSprites;
    private Sprite finishSprites;
    /**
     * Minimap picture, chosen by levelIndex % 6, and drawn as a 44 by 44 window around the player.
     */
    private Image trackImage;
    /**
     * Glyph strip used by drawTimer; its height is used as the glyph height.
     */
    private Image digitImage;
    /**
     * Font strip for the player's name in the ranking list, while nameImage is used for the
     * rivals' names.
     */
    private Image rankImage;
    private Image nameImage;
    
    // Camera
    private ChaseCamera chaseCamera;
    /**
     * Scripted camera used by states 0 to 6; setState(7) switches the view to chaseCamera, which
     * follows the player.
     */
    private Camera3D introCamera;
    
    // Game state
    private int raceTimer;
    /**
     * Height of the two movie bars, pushed to the movie panel every frame while state is below 7.
     * It starts at 50 and shrinks in steps of 5 down to 5.
     */
    private int letterboxHeight;
    /**
     * lapCount comes from levelData[7]. currentLap is the number of completed laps, recomputed as
     * player.distance / track.lapLength().
     */
    private byte lapCount;
    private byte currentLap;
    /**
     * Marker position relative to the top-left corner of the minimap window, in minimap pixels.
     */
    private short markerX;
    private short markerY;
    
    // Ranking
    private short[][] rankOrder;
    
    // UI
    private short[][] charWidths;
    /**
     * Same layout as charWidths, for the timer glyphs, indexed by character code minus 34.
     */
    private short[][] numWidths;
    /**
     * Finish-sprite part ids to hide, one row per levelIndex, so a level's finish gate shows only
     * the parts not listed here.
     */
    private int[][] hiddenFinishParts = {
        {1, 2}, {0, 1}, {0, 2}, {0, 2}, {0, 1}, {1, 2},
        {1, 2}, {0, 1}, {0, 2}, {0, 2}, {0, 1}, {1, 2}
    };
    
    // Background images
    private Image[] bgImages;
    
    // Screen flags
    private static boolean running = true;
    /**
     * Cleared when a pause, config, purchase or help overlay opens, and set back to true when play
     * resumes from the pause menu.
     */
    public static boolean gameActive = true;
    /**
     * Set to 11 or 13 when config or help is left, and to 0 when the pause menu is opened from
     * racing. setState(10) uses it to preselect the menu entry.
     */
    private byte lastSubScreen;
    private int lastElapsed; // Frame time seen on the previous intro frame
    
    // Scratch vector for camera moves
    private Vec3 tmpVector;
    
    /**
     * Nodes are removed from the scene while the references still exist, because removeNode needs
     * the objects. needsReload is set before super.dispose runs.
     */
    public final void dispose() {
        removeNode(chaseCamera);
        removeNode(introCamera);
        removeNode(startGate);
        chaseCamera = null;
        introCamera = null;
        player.release();
        player = null;
        track = null;
        
        if (startGate != null) {
            startGate.release();
            startGate = null;
        }
        if (gateSprites != null) {
            gateSprites.release();
            gateSprites = null;
        }
        if (finishSprites != null) {
            finishSprites.release();
            finishSprites = null;
        }
        
        trackImage = null;
        if (bgImages != null) {
            for (int i = 0; i < bgImages.length; i++) {
                bgImages[i] = null;
            }
            bgImages = null;
        }
        
        GameManager.get().needsReload = true;
        super.dispose();
    }
    
    /**
     * Start game with mode parameters
     * params[0]: Stage ID
     * params[1]: Mode ID
     * params[2]: Level index
     */
    public final boolean startGame(byte[] params) {
        clearScenes();
        
        stageId = params[0];
        raceType = params[1];
        levelIndex = params[2];
        
        Scene scene = panel("g0");
        scene.child("st2").setVisible(false);
        scene.child("st3").setVisible(false);
        
        // Initialize based on game mode
        switch (raceType) {
            case 0:  // Lap race against five rivals
                setupLapRace();
                break;
                
            case 1:  // Take the lead and hold it before the timer runs out
                setupTimeTrial();
                break;
                
            case 2:  // Stay ahead until the timer runs out
                setupChase();
                break;
                
            default:
                return false;
        }
        
        // Load images
        DataFile df = DataFile.instance();
        // If a table file cannot be opened, charWidths or numWidths keeps whatever value it
        // already had.
        if (df.open("/data/script/charWidth", "2d")) {
            charWidths = df.readTable();
            df.close();
        }
        if (df.open("/data/script/numWidth", "2d")) {
            numWidths = df.readTable();
            df.close();
        }
        
        // Levels alternate between two sky sets and cycle through six minimap pictures; for
        // example level 7 loads set "bg1" and picture "t1".
        bgImages = Util.loadImages("/data/gfx/", "bg" + levelIndex % 2, 2);
        trackImage = Util.loadImage("/data/gfx/", "t" + levelIndex % 6);
        digitImage = ImageBank.instance().image(58);
        rankImage = ImageBank.instance().image(57);
        nameImage = ImageBank.instance().image(56);
        
        // Six rows in the lap race and two in the timed modes. It is filled at once so that
        // player.place is valid before the first frame.
        rankOrder = new short[rivals.length + 1][2];
        sortRanks();
        
        letterboxHeight = 50;
        frameTime = 0;
        inputMode = 0;
        screenWidth = (short)Util.screenWidth;
        screenHeight = (short)Util.screenHeight;
        gameActive = true;
        running = true;
        
        // Configures the movie and match panels once for this mode before the movie panel is
        // shown.
        updateScenes(true);
        setPanelVisible("movie", true);
        GameManager.get().setLabel("" + levelIndex % 4);
        
        // Runs the teardown for whatever state is current, then setState(0) zeroes stateTime so
        // the intro begins.
        exitState((byte)0);
        finishLoading();
        
        return true;
    }
    
    /**
     * Setup lap race: five rivals on the grid, orbiting intro camera
     */
    private void setupLapRace() {
        short[] levelData = GameManager.get().levels[levelIndex];
        
        // Create track
        track = new Track();
        track.init(levelIndex, levelData[2], levelData[3], (byte)0);
        
        // Create player
        player = new CarView();
        player.setCar(LevelConfig.instance().currentCar);
        player.setTrack(track);
        track.attachCar(player);
        player.setThrottle((byte)0);
        player.setMode((byte)1);
        player.setAutopilot((byte)1);
        player.reset();
        
        // Create rivals, two per track node
        rivals = new Rival[5];
        TrackNode pathNode = track.head;
        
        // Puts two rivals on each node, in lanes 0 and 1. Rivals 0 and 1 start on head.next,
        // rivals 2 and 3 on the node after it, and rival 4 in lane 0 one node further on.
        for (int i = 0; i < 5; i++) {
            rivals[i] = new Rival();
            // The car row is any of the 26 car table rows. The speed is the level's base speed
            // plus -10 plus Util.random(20); for example a base of 150 gives 140 plus the random
            // term.
            rivals[i].setCarAndSpeed(Util.random(26), levelData[4 + raceType] + (-10 + Util.random(20)));
            rivals[i].setTrack(track);
            rivals[i].setNode(pathNode.next, i % 2);
            
            if (i % 2 == 1) {
                pathNode = pathNode.next;
            }
        }
        
        lapCount = (byte)levelData[7];
        currentLap = 0;
        
        // Create start gate
        buildGates(levelData[0]);
        
        chaseCamera = new ChaseCamera(player);
        chaseCamera.setPerspective(90.0F, (float)Util.screenWidth / (float)Util.screenHeight, 1.0F, 1000.0F);
        
        introCamera = new Camera3D((byte)0);
        introCamera.setPerspective(90.0F, (float)Util.screenWidth / (float)Util.screenHeight, 1.0F, 1000.0F);
        // The pivot is 8 units ahead of the player and 4.5 units up. State 1 orbits the camera
        // around the player from there.
        Vec3 pivotPt = VecMath.add(player.pos, VecMath.scale(player.forward, 8.0F));
        // Reads the camera's eye before the next lines replace it. Swapping the order would give a
        // zero-length direction whenever the eye matches the player position.
        Vec3 viewDir = VecMath.subtract(introCamera.eye, player.pos);
        viewDir.normalize();
        
        introCamera.backward = viewDir;
        pivotPt.y += 4.5F;
        introCamera.eye = pivotPt;
        introCamera.update();
        
        addNode(chaseCamera);
        addNode(introCamera);
        addNode(startGate);
        // The intro states draw from introCamera until setState(7) switches to chaseCamera.
        setActiveCamera(introCamera);
    }
    
    /**
     * Setup timed race against one rival that starts behind the grid
     */
    private void setupTimeTrial() {
        short[] levelData = GameManager.get().levels[levelIndex];
        
        // Create track
        track = new Track();
        track.init(levelIndex, levelData[2], levelData[3], (byte)0);
        
        // Create player
        player = new CarView();
        player.setCar(LevelConfig.instance().currentCar);
        player.setTrack(track);
        track.attachCar(player);
        player.setThrottle((byte)0);
        player.setMode((byte)1);
        player.setAutopilot((byte)1);
        player.reset();
        
        // Create rival
        rivals = new Rival[1];
        TrackNode pathNode = track.head;
        rivals[0] = new Rival();
        // findRivalRow(0) picks a random car whose class column is 0. It loops until it finds one.
        int row = findRivalRow(0);
        rivals[0].setCarAndSpeed(row, levelData[4 + raceType] + (-10 + Util.random(20)));
        rivals[0].setTrack(track);
        // The rival starts on the node behind the grid start, and with distance -1 it ranks behind
        // the player until it catches up in states 3 and 4.
        rivals[0].setNode(pathNode.prev, 0);
        rivals[0].distance = -1;
        
        // Create start gate
        buildGates(levelData[0]);
        
        chaseCamera = new ChaseCamera(player);
        chaseCamera.setPerspective(90.0F, (float)Util.screenWidth / (float)Util.screenHeight, 1.0F, 1000.0F);
        
        introCamera = new Camera3D((byte)0);
        introCamera.setPerspective(90.0F, (float)Util.screenWidth / (float)Util.screenHeight, 1.0F, 1000.0F);
        // Same spot as the chase camera but facing the other way, so states 3 and 4 show the rival
        // arriving from behind.
        introCamera.eye = chaseCamera.eye.copy();
        introCamera.backward = VecMath.scale(chaseCamera.backward, -1.0F);
        introCamera.update();
        
        // For example, levelData[8] = 90 gives a 90000 ms countdown.
        raceTimer = levelData[8] * 1000;
        addNode(chaseCamera);
        addNode(introCamera);
        addNode(startGate);
        setActiveCamera(introCamera);
    }
    
    /**
     * Setup chase race: one rival placed beside the track ahead of the player
     */
    private void setupChase() {
        short[] levelData = GameManager.get().levels[levelIndex];
        
        // Create track
        track = new Track();
        track.init(levelIndex, levelData[2], levelData[3], (byte)0);
        
        // Create player
        player = new CarView();
        player.setCar(LevelConfig.instance().currentCar);
        player.setTrack(track);
        track.attachCar(player);
        player.setThrottle((byte)0);
        player.setMode((byte)1);
        player.setAutopilot((byte)1);
        player.reset();
        
        // Create rival
        rivals = new Rival[1];
        // Unlike the other two modes, the rival is placed off the track, beside the node two after
        // head.
        TrackNode startNode = track.head.next;
        rivals[0] = new Rival();
        int row = findRivalRow(1);
        rivals[0].setCarAndSpeed(row, levelData[4 + raceType] + (-10 + Util.random(20)));
        rivals[0].setTrack(track);
        rivals[0].setNode(startNode.next, 0);
        // sideDir is horizontal and at right angles to the node's direction. The rival is put 20
        // units out along it and turned to face back toward the track.
        Vec3 sideDir = VecMath.cross(startNode.next.direction(), Vec3.AXIS_Y);
        rivals[0].pos = VecMath.add(startNode.next.position(), VecMath.scale(sideDir, 20.0F));
        rivals[0].forward = VecMath.scale(sideDir, -1.0F);
        
        // Create start gate
        buildGates(levelData[0]);
        
        chaseCamera = new ChaseCamera(player);
        chaseCamera.setPerspective(90.0F, (float)Util.screenWidth / (float)Util.screenHeight, 1.0F, 1000.0F);
        
        introCamera = new Camera3D((byte)0);
        introCamera.setPerspective(90.0F, (float)Util.screenWidth / (float)Util.screenHeight, 1.0F, 1000.0F);
        introCamera.eye = chaseCamera.eye.copy();
        // Unlike the time trial, the camera looks the same way as the chase camera, so the handoff
        // in state 5 starts without a turn.
        introCamera.backward = chaseCamera.backward.copy();
        introCamera.update();
        
        raceTimer = levelData[9] * 1000;
        // Exactly fills the first nitro gauge, because updateScenes gives each of gu0, gu1 and gu2
        // a maximum of 60000.
        player.nitro = 60000;
        addNode(chaseCamera);
        addNode(introCamera);
        addNode(startGate);
        setActiveCamera(introCamera);
    }
    
    /**
     * Build start and finish gates
     */
    private void buildGates(short gateType) {
        // Gate type 28 selects the "jjs" set, which includes a middle gate sprite. Any other value
        // gets the "xg" set with no middle sprite.
        if (gateType == 28) {
            short[] startFrames = {141, 142, 143, 144};
            startGate = new Sprite("jjs", startFrames);
            startGate.setName("jjs");
            startGate.load();
            startGate.reset();
            
            short[] midFrame = {57};
            gateSprites = new Sprite("jjs_a", midFrame);
            gateSprites.setName("jjs_a");
            gateSprites.load();
            gateSprites.reset();
            
            short[] finishFrames = {29, 30, 31};
            finishSprites = new Sprite("jjs_d", finishFrames);
            finishSprites.setName("jjs_d");
            finishSprites.load();
            finishSprites.reset();
            
            // hiddenFinishParts is indexed by levelIndex, so only 12 levels (0..11) are supported here.
            // Each row lists the finish-sprite parts to hide.
            for (int i = 0; i < hiddenFinishParts[levelIndex].length; i++) {
                finishSprites.setPartVisible(hiddenFinishParts[levelIndex][i], false);
            }
        } else {
            short[] startFrames = {184, 185, 186, 187};
            startGate = new Sprite("xg", startFrames);
            startGate.setName("xg");
            startGate.load();
            startGate.reset();
            
            gateSprites = null;
            
            short[] finishFrames = {29, 30, 31};
            finishSprites = new Sprite("xg_d", finishFrames);
            finishSprites.setName("xg_d");
            finishSprites.load();
            finishSprites.reset();
            
            // Same per-level part hiding as the other branch, also indexed by levelIndex.
            for (int i = 0; i < hiddenFinishParts[levelIndex].length; i++) {
                finishSprites.setPartVisible(hiddenFinishParts[levelIndex][i], false);
            }
        }
    }
    
    /**
     * Pick a random car table row whose class (column 13) is carClass
     */
    private static int findRivalRow(int carClass) {
        int row;
        // Redraws until column 13 matches carClass. If no row among the 26 matches, this never
        // returns.
        for (row = Util.random(26); GameManager.get().carStats[row][13] != carClass; row = Util.random(26)) {
        }
        return row;
    }
    
    /**
     * Update UI display
     */
    private void updateScenes(boolean init) {
        // The init block runs once from startGame; everything after it runs every frame while
        // running is true.
        if (init) {
            Scene movieScene = panel("movie");
            if (raceType == 0) {
                movieScene.child("st3").setVisible(false);
                movieScene.child("st2").setVisible(false);
                movieScene.child("st2").setFrame(0, 55);
                movieScene.child("st2").setFrame(0, 83);
                movieScene.child("st2").setSourceOffset(58, 0);
            } else {
                movieScene.child("st3").setVisible(true);
                movieScene.child("st3").setFrame(0, 101 + raceType);
                movieScene.child("st2").setVisible(false);
            }
            
            Scene matchScene = panel("match");
            ((Widget)matchScene.child("gu0")).setMode((byte)0);
            ((Widget)matchScene.child("gu0")).setMax(60000);
            ((Widget)matchScene.child("gu1")).setMode((byte)0);
            ((Widget)matchScene.child("gu1")).setMax(60000);
            ((Widget)matchScene.child("gu2")).setMode((byte)0);
            ((Widget)matchScene.child("gu2")).setMax(60000);
            ((Widget)matchScene.child("gu3")).setMode((byte)0);
            ((Widget)matchScene.child("gu3")).setMax(player.topSpeed());
            
            // st0 and st1 on the match panel are shown only in the lap race, where the place
            // readout changes every frame.
            if (raceType == 0) {
                matchScene.child("st0").setVisible(true);
                matchScene.child("st1").setVisible(true);
            } else {
                matchScene.child("st0").setVisible(false);
                matchScene.child("st1").setVisible(false);
            }
            
            matchScene.child("st9").setVisible(false);
            matchScene.child("st10").setVisible(false);
            matchScene.child("st12").setVisible(false);
            matchScene.child("st12").setFrame(0, 100);
            matchScene.child("st12").setFrame(0, 99);
            matchScene.child("st12").setFrame(0, 98);
            matchScene.child("st14").setVisible(false);
            matchScene.child("st14").setColor(0xFFFFFF);
            matchScene.child("st15").setVisible(false);
            matchScene.child("st15").setColor(0xFFD700);
        }
        
        // Before racing only the letterbox bars change. From state 7 on, the match panel gauges,
        // place and speed are refreshed instead.
        if (state < 7) {
            Scene movieScene = panel("movie");
            movieScene.child("st0").setHeight(letterboxHeight);
            movieScene.child("st1").setHeight(letterboxHeight);
        } else {
            Scene matchScene = panel("match");
            ((Widget)matchScene.child("gu0")).setLevel(player.nitro);
            ((Widget)matchScene.child("gu1")).setLevel(player.nitro - 60000);
            ((Widget)matchScene.child("gu2")).setLevel(player.nitro - 120000);
            // Picks the place glyph from a strip 29 pixels per place; place 2, third, uses offset
            // 58.
            matchScene.child("st1").setSourceOffset(29 * player.place, 0);
            matchScene.child("st8").setDigits(78, "" + player.currentSpeed(), 18, 20);
            ((Widget)matchScene.child("gu3")).setLevel(player.currentSpeed());
            
            // The banner shows only while racing once the player's nitro store is full.
            if (state == 7 && player.nitro >= Rival.NITRO_FULL) {
                matchScene.child("st14").setVisible(true);
            } else {
                matchScene.child("st14").setVisible(false);
            }
            
            // In the timed modes stateTime is the hold counter, so st9 shows how many whole
            // seconds of the 10 s hold are left.
            if (raceType != 0 && state == 7) {
                if (stateTime == 0) {
                    matchScene.child("st9").setVisible(false);
                } else {
                    matchScene.child("st9").setVisible(true);
                    // The division happens before the multiply, so the offset moves in whole steps
                    // of 40. For example stateTime 3500 gives 6500 / 1000 = 6, then 240.
                    int pos = (10000 - stateTime) / 1000 * 40;
                    matchScene.child("st9").setSourceOffset(pos, 0);
                }
            }
        }
    }
    
    /**
     * Draw timer
     */
    private void drawTimer(Graphics g, int milliseconds, int x, int y) {
        String min = "0";
        String sec = "00";
        String ms = "000";
        
        // A negative time keeps the placeholder strings.
        if (milliseconds >= 0) {
            // For example 83045 ms gives remainMs 45, totalSec 83, remainSec 23 and totalMin 1, so
            // the text drawn is 1'23"045.
            int remainMs = milliseconds % 1000;
            int totalSec = milliseconds / 1000;
            int remainSec = totalSec % 60;
            int totalMin = totalSec / 60;
            
            if (remainMs < 10) {
                ms = "\"00" + remainMs;
            } else if (remainMs < 100) {
                ms = "\"0" + remainMs;
            } else {
                ms = "\"" + remainMs;
            }
            
            if (remainSec < 10) {
                sec = "'0" + remainSec;
            } else {
                sec = "'" + remainSec;
            }
            
            min = "" + totalMin;
        }
        
        String timeStr = min + sec + ms;
        
        // Each glyph is found by its character code minus 34. The '"' character maps to 0, '\'' to
        // 5 and the digits to 14 through 23. x moves right by each glyph's width.
        for (int i = 0; i < timeStr.length(); i++) {
            char c = timeStr.charAt(i);
            int idx = c - 34;
            int charX = numWidths[1][idx];
            int charW = numWidths[0][idx];
            Util.drawRegion(g, digitImage, charX, 0, charW, digitImage.getHeight(), 0, x, y);
            x += charW;
        }
    }
    
    /**
     * Draw text
     */
    private void drawText(Graphics g, String str, int x, int y, Image fontImg) {
        // Upper case is forced because the glyph table is indexed from '-' (45), so 'A' maps to
        // 20.
        str = str.toUpperCase();
        
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            int idx = c - 45;
            
            // A space (32) gives -13 and has no glyph, so it only moves the pen 2 pixels.
            if (idx == -13) {  // Space character
                x += 2;
            } else {
                int charX = charWidths[1][idx];
                int charW = charWidths[0][idx];
                Util.drawRegion(g, fontImg, charX, 0, charW, fontImg.getHeight(), 0, x, y);
                x += charW;
            }
        }
    }
    
    /**
     * Main render loop
     */
    public final void updateAndPaint(int elapsed, Graphics g) {
        // Per frame: sky panorama, then preRender, then the state logic, then postRender3D,
        // panels, finishFrame, and at the end the 2D timer, minimap, scenes and rankings drawn on
        // top.
        beginFrame();
        
        // Draw background panorama from the view angle
        float cosAngle = Vec3.AXIS_Z.dot(activeCamera.backward);
        double sinAngle = Math.sqrt(1.0D - (double)cosAngle * cosAngle);
        double tanAngle = sinAngle / cosAngle;
        double angle;
        
        // Fast arctangent approximation
        if (Math.abs(tanAngle) <= 1.0D) {
            angle = tanAngle / (1.0D + 0.28D * (tanAngle * tanAngle));
        } else {
            angle = -tanAngle / (tanAngle * tanAngle + 0.28D);
            if (tanAngle < -1.0D) {
                angle -= 1.5707963267948966D;
            } else {
                angle += 1.5707963267948966D;
            }
        }
        
        // Halving, and shifting negative values by pi/2, maps the heading into 0 to pi/2, which
        // the next line scales to a 0 to 240 pixel offset.
        if ((angle /= 2.0D) < 0.0D) {
            angle += 1.5707963267948966D;
        }
        
        // Worked case for cosAngle 0.5: tanAngle is about 1.732, the approximation gives about
        // 1.043, halving gives 0.521 and the offset is 79. The cosAngle > 0 branch then draws 199
        // pixels of one image and 41 of the other.
        int skyOffset = (int)(angle * 240.0D * 2.0D / Math.PI);
        
        // The four branches cover the two sides of Z times the two sides of X. Each one joins a
        // slice of both images so that together they fill the 240 pixel width.
        if (activeCamera.backward.dot(Vec3.AXIS_X) > 0.0F) {
            if (cosAngle > 0.0F) {
                int dstX = skyOffset + 120;
                int width2 = 240 - dstX;
                Util.drawRegion(g, bgImages[0], width2, 0, dstX, bgImages[0].getHeight(), 0, 0, 0);
                Util.drawRegion(g, bgImages[1], 0, 0, width2, bgImages[1].getHeight(), 0, dstX, 0);
            } else {
                // Wraps the start column back into the first 240 pixels when the offset is small.
                int x = 240 - skyOffset + 120;
                if (x > 240) {
                    x -= 240;
                }
                int width2 = 240 - x;
                Util.drawRegion(g, bgImages[1], x, 0, width2, bgImages[0].getHeight(), 0, 0, 0);
                Util.drawRegion(g, bgImages[0], 0, 0, x, bgImages[1].getHeight(), 0, width2, 0);
            }
        } else if (cosAngle > 0.0F) {
            int dstX = skyOffset + 120;
            int width2 = 240 - dstX;
            Util.drawRegion(g, bgImages[0], dstX, 0, width2, bgImages[0].getHeight(), 0, 0, 0);
            Util.drawRegion(g, bgImages[1], 0, 0, dstX, bgImages[1].getHeight(), 0, width2, 0);
        } else {
            int x = 240 - skyOffset + 120;
            if (x > 240) {
                x -= 240;
            }
            int width2 = 240 - x;
            Util.drawRegion(g, bgImages[1], width2, 0, x, bgImages[0].getHeight(), 0, 0, 0);
            Util.drawRegion(g, bgImages[0], 0, 0, width2, bgImages[1].getHeight(), 0, x, 0);
        }
        
        // A failure in preRender is logged and the rest of the frame still runs.
        try {
            preRender(g);
        } catch (Exception e) {
            Util.logError(e, "preRender is error");
        }
        
        // State-based rendering
        switch (state) {
            case 0:  // Intro
                // Waits until two frames in a row differ in elapsed time by at most 50 ms, so a
                // long first frame after loading is absorbed. For example elapsed values 400, 33,
                // 33 run the step only on the third frame.
                if (Math.abs(elapsed - lastElapsed) > 50) {
                    lastElapsed = elapsed;
                } else {
                    chaseCamera.update();
                    updateCamera();
                    
                    if (gateSprites != null) {
                        gateSprites.paint(renderer);
                    }
                    
                    track.update();
                    player.think();
                    player.update();
                    player.paint(renderer);
                    
                    for (int i = 0; i < rivals.length; i++) {
                        rivals[i].think();
                        rivals[i].update();
                        rivals[i].paint(renderer);
                    }
                    
                    // Each mode has its own intro: the lap race orbits the player, the time trial
                    // shows the rival driving past, and the chase waits for the rival.
                    switch (raceType) {
                        case 0:
                            exitState((byte)1);
                            break;
                        case 1:
                            exitState((byte)3);
                            break;
                        case 2:
                            exitState((byte)5);
                            break;
                    }
                }
                break;
                
            case 1:  // Camera orbits the player
                chaseCamera.update();
                // The rotation is a fixed step per frame, so the orbit speed depends on frame
                // rate. The next lines re-aim the camera 4.5 units above the player after each
                // step.
                introCamera.rotate(-1.0F);
                
                Vec3 aimPoint = player.pos.copy();
                aimPoint.y += 4.5F;
                Vec3 aimDir = VecMath.subtract(introCamera.eye, aimPoint);
                aimDir.normalize();
                introCamera.backward = aimDir;
                introCamera.update();
                
                updateCamera();
                
                if (gateSprites != null) {
                    gateSprites.paint(renderer);
                }
                
                track.update();
                player.think();
                player.update();
                player.paint(renderer);
                
                for (int i = 0; i < rivals.length; i++) {
                    rivals[i].think();
                    rivals[i].update();
                    rivals[i].paint(renderer);
                }
                
                stateTime += elapsed;
                // After 2 s of orbiting the countdown begins.
                if (stateTime > 2000) {
                    exitState((byte)2);
                }
                break;
                
            case 2:  // Countdown
                chaseCamera.update();
                
                tmpVector = VecMath.subtract(chaseCamera.eye, introCamera.eye);
                
                // The camera moves 0.3 units per frame toward the chase camera's eye while looking
                // at the player. Once it is within 0.3 it takes the chase camera's exact pose, so
                // switching cameras at state 7 does not jump.
                if (tmpVector.length() > 0.3F) {
                    tmpVector.normalize();
                    introCamera.eye = VecMath.add(introCamera.eye, VecMath.scale(tmpVector, 0.3F));
                    
                    Vec3 targetPt = player.pos.copy();
                    targetPt.y += 4.5F;
                    Vec3 dir = VecMath.subtract(introCamera.eye, targetPt);
                    dir.normalize();
                    introCamera.backward = dir;
                    introCamera.update();
                } else {
                    introCamera.eye = chaseCamera.eye.copy();
                    introCamera.backward = chaseCamera.backward.copy();
                    introCamera.update();
                }
                
                updateCamera();
                
                if (gateSprites != null) {
                    gateSprites.paint(renderer);
                }
                
                track.update();
                player.think();
                player.update();
                player.paint(renderer);
                
                for (int i = 0; i < rivals.length; i++) {
                    rivals[i].think();
                    rivals[i].update();
                    rivals[i].paint(renderer);
                }
                
                // stateTime counts down from 3000, which setState(2) sets. The letterbox bars
                // narrow by 5 per frame during the last second and stop at 5.
                stateTime -= elapsed;
                if (stateTime < 1000 && letterboxHeight > 5) {
                    letterboxHeight -= 5;
                }
                
                Scene movieScene = panel("movie");
                
                // Java's % keeps the sign, so once stateTime goes negative neither branch runs. In
                // the first 100 ms of each second the narrower 22-pixel glyph strip is shown
                // instead. For example stateTime 2500 selects offset 2 * 29 = 58.
                if (stateTime % 1000 > 100) {
                    movieScene.child("st2").setFrame(0, 83);
                    movieScene.child("st2").setWidth(29);
                    movieScene.child("st2").setSourceOffset(stateTime / 1000 * 29, 0);
                } else if (stateTime % 1000 >= 0) {
                    movieScene.child("st2").setFrame(0, 55);
                    movieScene.child("st2").setWidth(22);
                    movieScene.child("st2").setSourceOffset(stateTime / 1000 * 22, 0);
                }
                
                // Hides the countdown, shows the start banner (frame 98) on the match panel and
                // begins racing.
                if (stateTime < 0) {
                    movieScene.child("st2").setVisible(false);
                    panel("match").child("st12").setVisible(true);
                    panel("match").child("st12").setFrame(0, 98);
                    exitState((byte)7);
                }
                break;
                
            case 3:  // Rival drives past the reversed camera
                // Here the player is only advanced and drawn; its think and update calls are
                // skipped until racing.
                player.advance(elapsed);
                chaseCamera.update();
                introCamera.eye = chaseCamera.eye.copy();
                introCamera.backward = VecMath.scale(chaseCamera.backward, -1.0F);
                introCamera.update();
                
                updateCamera();
                
                if (gateSprites != null) {
                    gateSprites.paint(renderer);
                }
                
                track.update();
                player.paint(renderer);
                
                for (int i = 0; i < rivals.length; i++) {
                    // Nitro and mode 7 are forced on every frame so the rival keeps boosting past
                    // the camera.
                    rivals[i].nitro = Rival.NITRO_FULL;
                    rivals[i].setMode((byte)7);
                    rivals[i].advance(elapsed);
                    rivals[i].think();
                    rivals[i].update();
                    rivals[i].paint(renderer);
                }
                
                stateTime += elapsed;
                if (stateTime >= 2000) {
                    exitState((byte)4);
                }
                break;
                
            case 4:  // Camera follows the rival until it passes the player
                player.advance(elapsed);
                chaseCamera.update();
                introCamera.eye = chaseCamera.eye.copy();
                
                Vec3 rivalPos = rivals[0].pos.copy();
                // The aim height is set to 4.5 outright, where the other states add 4.5 to the
                // target's height.
                rivalPos.y = 4.5F;
                introCamera.backward = VecMath.subtract(introCamera.eye, rivalPos);
                introCamera.backward.normalize();
                introCamera.update();
                
                updateCamera();
                
                if (gateSprites != null) {
                    gateSprites.paint(renderer);
                }
                
                track.update();
                player.paint(renderer);
                
                for (int i = 0; i < rivals.length; i++) {
                    rivals[i].nitro = Rival.NITRO_FULL;
                    rivals[i].setMode((byte)7);
                    rivals[i].advance(elapsed);
                    rivals[i].think();
                    rivals[i].update();
                    rivals[i].paint(renderer);
                }
                
                sortRanks();
                
                // Once the rival passes the player, the letterbox bars narrow by 5 per frame and
                // racing begins when they reach 5 or below.
                if (rivals[0].distance > player.distance) {
                    if (letterboxHeight > 5) {
                        letterboxHeight -= 5;
                    } else {
                        exitState((byte)7);
                    }
                }
                break;
                
            case 5:  // Wait until the rival is one node ahead
                player.advance(elapsed);
                chaseCamera.update();
                introCamera.eye = chaseCamera.eye.copy();
                introCamera.backward = chaseCamera.backward.copy();
                introCamera.update();
                
                updateCamera();
                
                if (gateSprites != null) {
                    gateSprites.paint(renderer);
                }
                
                track.update();
                player.paint(renderer);
                
                for (int i = 0; i < rivals.length; i++) {
                    rivals[i].think();
                    rivals[i].update();
                    rivals[i].paint(renderer);
                }
                
                sortRanks();
                
                // Moves on only when the gap is exactly 1; any other gap keeps waiting.
                if (rivals[0].distance - player.distance == 1) {
                    exitState((byte)6);
                }
                break;
                
            case 6:  // Camera flies to the rival, then the player passes it
                player.advance(elapsed);
                chaseCamera.update();
                
                Vec3 targetLook = rivals[0].pos.copy();
                targetLook.y += 4.5F;
                
                // The camera flies at 0.4 units per ms; for example, at 40 ms per frame a step is
                // 16 units, and it stops flying once the rival is within one step.
                float dist = VecMath.subtract(targetLook, introCamera.eye).length();
                
                // While the player is still behind, the camera flies toward the rival at 0.4 units
                // per ms. Once it is close enough, or the player has passed, it eases to a spot 8
                // units behind the rival and keeps looking at it.
                if (!(dist <= 0.4F * elapsed) && player.distance <= rivals[0].distance) {
                    introCamera.backward = VecMath.subtract(introCamera.eye, targetLook);
                    introCamera.backward.normalize();
                    // backward points from the target to the eye, so a negative scale moves the
                    // eye toward the rival.
                    introCamera.eye.add(VecMath.scale(introCamera.backward, -0.4F * elapsed));
                    introCamera.update();
                } else {
                    if (player.distance <= rivals[0].distance) {
                        Vec3 offset = VecMath.scale(rivals[0].forward, -8.0F);
                        tmpVector = VecMath.add(targetLook, offset);
                        tmpVector = VecMath.subtract(tmpVector, introCamera.eye);
                        
                        float dist2 = tmpVector.length();
                        tmpVector.normalize();
                        
                        if (dist2 > 0.3F) {
                            introCamera.eye = VecMath.add(introCamera.eye, VecMath.scale(tmpVector, 0.3F));
                        }
                    }
                    
                    Vec3 newDir = VecMath.subtract(introCamera.eye, targetLook);
                    newDir.normalize();
                    introCamera.backward = newDir;
                    introCamera.update();
                }
                
                updateCamera();
                
                if (gateSprites != null) {
                    gateSprites.paint(renderer);
                }
                
                track.update();
                player.paint(renderer);
                
                for (int i = 0; i < rivals.length; i++) {
                    // The rival is frozen until the player overtakes it, then released with a
                    // full nitro store.
                    if (player.distance > rivals[0].distance) {
                        rivals[0].nitro = Rival.NITRO_FULL;
                        rivals[i].advance(elapsed);
                    }
                    rivals[i].think();
                    rivals[i].update();
                    rivals[i].paint(renderer);
                }
                
                sortRanks();
                
                // Once the player is ahead, the letterbox closes and racing starts after a further
                // 2 s.
                if (player.distance > rivals[0].distance) {
                    stateTime += elapsed;
                    
                    if (letterboxHeight > 5) {
                        letterboxHeight -= 5;
                    }
                    
                    if (stateTime > 2000) {
                        exitState((byte)7);
                    }
                }
                break;
                
            case 7:  // Racing
                // stateTime first counts to 1 s to hide the start or lap banner. Lap changes below
                // reset it to show the next banner. The timed races count it in their hold check.
                if (stateTime < 1000) {
                    if (raceType == 0) {
                        stateTime += elapsed;
                    }
                } else {
                    panel("match").child("st12").setVisible(false);
                }
                
                player.advance(elapsed);
                activeCamera.update();
                updateCamera();
                
                if (gateSprites != null) {
                    gateSprites.paint(renderer);
                }
                
                if (finishSprites != null) {
                    finishSprites.paint(renderer);
                }
                
                track.update();
                player.paint(renderer);
                
                for (int i = 0; i < rivals.length; i++) {
                    rivals[i].advance(elapsed);
                    // Every rival is moved each frame, but only those 0 to 2 distance units ahead
                    // of the player run think and update and are drawn.
                    if (rivals[i].distance >= player.distance && rivals[i].distance - player.distance <= 2) {
                        rivals[i].think();
                        rivals[i].update();
                        rivals[i].paint(renderer);
                    }
                }
                
                sortRanks();
                
                switch (raceType) {
                    case 0:  // Lap race
                        // currentLap jumps straight to the number of completed laps. The last-lap
                        // banner (frame 100) is tested before the second-lap banner (frame 99), so
                        // in a two-lap race the last-lap banner is shown. Zeroing stateTime shows
                        // the banner for another second.
                        if (player.distance / track.lapLength() > currentLap) {
                            currentLap = (byte)(player.distance / track.lapLength());
                            Scene scene = panel("match");
                            
                            if (currentLap == lapCount - 1) {
                                scene.child("st12").setVisible(true);
                                scene.child("st12").setFrame(0, 100);
                            } else if (currentLap == 1) {
                                scene.child("st12").setVisible(true);
                                scene.child("st12").setFrame(0, 99);
                            }
                            
                            stateTime = 0;
                        }
                        
                        raceTimer += elapsed;
                        
                        // The race ends when the completed laps equal lapCount, and resultType is
                        // 1 for first place and 2 otherwise.
                        if (currentLap == lapCount) {
                            if (player.place == 0) {
                                resultType = 1;
                            } else {
                                resultType = 2;
                            }
                            
                            // Detaching the callback stops the player's controls before the
                            // results.
                            setCallback(null);
                            player.finishTime = raceTimer;
                            
                            // Estimate finish times of rivals still on the track
                            for (int i = 0; i < rivals.length; i++) {
                                if (rivals[i].finishTime == 0) {
                                    rivals[i].finishTime = (int)(raceTimer
                                        + (player.distance - rivals[i].distance) * 86000 / rivals[i].avgSpeed);
                                }
                            }
                            
                            exitState((byte)8);
                        }
                        break;
                        
                    case 1:  // Win by leading for ten seconds
                        raceTimer -= elapsed;
                        
                        // Losing the lead resets the hold counter, so the 10 s lead must be
                        // unbroken. The hold check comes before the timer check, so reaching both
                        // in the same frame counts as a win.
                        if (player.place != 0) {
                            stateTime = 0;
                        } else {
                            stateTime += elapsed;
                        }
                        
                        if (stateTime >= 10000) {
                            resultType = 1;
                            exitState((byte)8);
                            break;
                        }
                        
                        if (raceTimer <= 0) {
                            raceTimer = 0;
                            resultType = 2;
                            exitState((byte)8);
                        }
                        break;
                        
                    case 2:  // Lose after trailing for ten seconds
                        raceTimer -= elapsed;
                        
                        // Mirror of mode 1: each frame in the lead resets the counter, and
                        // surviving until the timer runs out wins.
                        if (player.place == 0) {
                            stateTime = 0;
                        } else {
                            stateTime += elapsed;
                        }
                        
                        if (stateTime >= 10000) {
                            resultType = 2;
                            exitState((byte)8);
                            break;
                        }
                        
                        if (raceTimer <= 0) {
                            raceTimer = 0;
                            resultType = 1;
                            exitState((byte)8);
                        }
                        break;
                }
                
                // Input is ignored on the frame the race finishes. One key or touch region opens
                // the purchase panel (state 12), unless player.blocked is set; the other opens the
                // pause menu at entry 0.
                if (state != 8) {
                    if ((pressed(262144) || touched(175, 265, 65, 55)) && !player.blocked) {
                        exitState((byte)12);
                    } else if (pressed(131072) || touched(0, 265, 65, 55)) {
                        lastSubScreen = 0;
                        exitState((byte)10);
                    }
                }
                break;
                
            case 8:  // Finish results
                // setState(8) gave the player autopilot, so the cars keep driving behind the
                // result banner.
                player.advance(elapsed);
                activeCamera.update();
                updateCamera();
                
                if (gateSprites != null) {
                    gateSprites.paint(renderer);
                }
                
                track.update();
                player.paint(renderer);
                
                for (int i = 0; i < rivals.length; i++) {
                    rivals[i].advance(elapsed);
                    rivals[i].think();
                    rivals[i].update();
                    rivals[i].paint(renderer);
                }
                
                // Leaves after 3 s or on a key or any tap. Only the lap race shows the ranking
                // list; the timed modes go straight to screen 11.
                if (stateTime > 3000 || pressed(65568) || touched(0, 0, Util.screenWidth, Util.screenHeight)) {
                    if (raceType == 0) {
                        exitState((byte)9);
                    } else {
                        running = false;
                        GameManager.get().changeScreen((byte)11);
                    }
                } else {
                    stateTime += elapsed;
                }
                break;
                
            case 9:  // Ranking screen
                player.advance(elapsed);
                activeCamera.update();
                updateCamera();
                
                if (gateSprites != null) {
                    gateSprites.paint(renderer);
                }
                
                track.update();
                player.paint(renderer);
                
                for (int i = 0; i < rivals.length; i++) {
                    rivals[i].advance(elapsed);
                    rivals[i].think();
                    rivals[i].update();
                    rivals[i].paint(renderer);
                }
                
                if (stateTime > 3000 || pressed(65568) || touched(0, 0, Util.screenWidth, Util.screenHeight)) {
                    running = false;
                    GameManager.get().changeScreen((byte)11);
                } else {
                    stateTime += elapsed;
                }
                break;
                
            case 10:  // Pause menu
                // While paused the cars are updated and drawn but never advanced or given think
                // calls, so the race stays frozen.
                activeCamera.update();
                updateCamera();
                
                if (gateSprites != null) {
                    gateSprites.paint(renderer);
                }
                
                if (finishSprites != null) {
                    finishSprites.paint(renderer);
                }
                
                track.update();
                player.update();
                player.paint(renderer);
                
                for (int i = 0; i < rivals.length; i++) {
                    rivals[i].update();
                    rivals[i].paint(renderer);
                }
                
                if (isMessageOpen()) {
                    // With a message open, a tap on the left button gives up the race as a loss
                    // and leaves to screen 11; a tap on the right button only closes the message.
                    if (touched(13, 134, 53, 37)) {
                        closeMessage();
                        resultType = 2;
                        running = false;
                        GameManager.get().changeScreen((byte)11);
                    } else if (touched(172, 134, 53, 37)) {
                        closeMessage();
                    }
                    
                    // While the message box is open, only the confirm soft key or tap checks
                    // whether it is a question. The back key just closes it.
                    if (!pressed(196640) && !touched(0, 275, 55, 45)) {
                        if (pressed(262144) || touched(185, 275, 55, 45)) {
                            closeMessage();
                        }
                        break;
                    }
                    
                    if (isQuestion()) {
                        closeMessage();
                        resultType = 2;
                        running = false;
                        GameManager.get().changeScreen((byte)11);
                        break;
                    }
                    closeMessage();
                } else if (touched(0, 64, 240, 30)) {
                    menuIndex = 0;
                    selectItem("pause", menuIndex);
                    gameActive = true;
                    exitState((byte)7);
                } else if (touched(0, 104, 240, 30)) {
                    menuIndex = 1;
                    selectItem("pause", menuIndex);
                    running = false;
                    GameManager.get().changeScreen((byte)12);
                } else if (touched(0, 144, 240, 30)) {
                    menuIndex = 2;
                    selectItem("pause", menuIndex);
                    exitState((byte)11);
                } else if (touched(0, 184, 240, 30)) {
                    menuIndex = 3;
                    selectItem("pause", menuIndex);
                    exitState((byte)13);
                } else if (touched(0, 224, 240, 30)) {
                    menuIndex = 4;
                    selectItem("pause", menuIndex);
                    showMessage("\u662f\u5426\u8fd4\u56de\u5730\u56fe\uff1f", (byte)1);
                } else if (!pressed(196640) && !touched(0, 275, 55, 45)) {
                    // Key movement is clamped to entries 0 to 4.
                    if (pressed(4100)) {
                        if (menuIndex > 0) {
                            menuIndex--;
                        }
                        selectItem("pause", menuIndex);
                    } else if (pressed(8448)) {
                        if (menuIndex < 4) {
                            menuIndex++;
                        }
                        selectItem("pause", menuIndex);
                    } else if (pressed(262144) || touched(185, 275, 55, 45)) {
                        gameActive = true;
                        exitState((byte)7);
                    }
                } else {
                    // Confirm runs the highlighted entry, with the same actions as tapping its
                    // row.
                    switch (menuIndex) {
                        case 0:
                            gameActive = true;
                            exitState((byte)7);
                            break;
                        case 1:
                            running = false;
                            GameManager.get().changeScreen((byte)12);
                            break;
                        case 2:
                            exitState((byte)11);
                            break;
                        case 3:
                            exitState((byte)13);
                            break;
                        case 4:
                            showMessage("\u662f\u5426\u8fd4\u56de\u5730\u56fe\uff1f", (byte)1);
                            break;
                    }
                }
                break;
                
            case 11:  // Config screen
                updateConfig(elapsed);
                break;
                
            case 12:  // Nitro refill purchase panel
                activeCamera.update();
                updateCamera();
                
                if (gateSprites != null) {
                    gateSprites.paint(renderer);
                }
                
                if (finishSprites != null) {
                    finishSprites.paint(renderer);
                }
                
                track.update();
                player.update();
                player.paint(renderer);
                
                for (int i = 0; i < rivals.length; i++) {
                    rivals[i].update();
                    rivals[i].paint(renderer);
                }
                
                handleDialog();
                break;
                
            case 13:  // Help screen
                activeCamera.update();
                updateCamera();
                
                if (gateSprites != null) {
                    gateSprites.paint(renderer);
                }
                
                if (finishSprites != null) {
                    finishSprites.paint(renderer);
                }
                
                track.update();
                player.update();
                player.paint(renderer);
                
                for (int i = 0; i < rivals.length; i++) {
                    rivals[i].update();
                    rivals[i].paint(renderer);
                }
                
                // Help has two pages, text 83 and 84, and menuIndex only moves between 0 and 1.
                if (pressed(16400)) {
                    if (menuIndex > 0) {
                        menuIndex--;
                    }
                    
                    panel("help").child("ta0").setAnchor(Consts.DEFAULT_ANCHOR);
                    panel("help").child("ta0").setText(Util.getText(83 + menuIndex));
                    panel("help").child("st4").setText("< " + (menuIndex + 1) + "/2 >");
                } else if (pressed(32832)) {
                    if (menuIndex <= 0) {
                        menuIndex++;
                    }
                    
                    panel("help").child("ta0").setAnchor(Consts.DEFAULT_ANCHOR);
                    panel("help").child("ta0").setText(Util.getText(83 + menuIndex));
                    panel("help").child("st4").setText("< " + (menuIndex + 1) + "/2 >");
                } else if (pressed(262144) || touched(175, 265, 65, 55)) {
                    panel("mainmenu").child("st0").childAt(0).child("st4").setVisible(true);
                    exitState((byte)10);
                }
                break;
        }
        
        // Draw 3D overlay
        try {
            postRender3D();
        } catch (Exception e) {
            Util.logError(e, "postRender3D is error");
        }
        
        // Update UI
        if (running) {
            updateScenes(false);
        }
        
        // The timer, minimap and panels are drawn after finishFrame, so they appear above the 3D
        // scene.
        finishFrame();
        
        // Draw minimap and timer
        if (state >= 7) {
            drawTimer(g, raceTimer, 4, 4);
            
            if (running) {
                // World x and z are divided by 16.7 to give minimap pixels. The 44 by 44 window is
                // centred on the marker but held at 0 at the top and left edges. For example x =
                // 835 gives marker 50, window start 28 and marker offset 22; x = 200 gives marker
                // 11 at window start 0.
                markerX = (short)(player.pos.x / 16.7F);
                markerY = (short)(player.pos.z / 16.7F);
                
                int mapX = markerX - 22;
                int mapY = markerY - 22;
                
                if (mapX < 0) mapX = 0;
                if (mapY < 0) mapY = 0;
                
                if (markerX - mapX > 22) {
                    markerX = 22;
                } else {
                    markerX -= mapX;
                }
                if (markerY - mapY > 22) {
                    markerY = 22;
                } else {
                    markerY -= mapY;
                }
                
                // The window is cut to the picture's size and then clipped at its right and bottom
                // edges.
                int mapW = 44 > trackImage.getWidth() ? trackImage.getWidth() : 44;
                int mapH = 44 > trackImage.getHeight() ? trackImage.getHeight() : 44;
                
                if (mapW + mapX > trackImage.getWidth()) {
                    mapW = trackImage.getWidth() - mapX;
                }
                
                if (mapH + mapY > trackImage.getHeight()) {
                    mapH = trackImage.getHeight() - mapY;
                }
                
                Util.drawRegion(g, trackImage, mapX, mapY, mapW, mapH, 0, 4, 20);
                Util.fillRect(g, 4 + markerX, 20 + markerY, 4, 4, 0xFFD700, 0);
            }
        }
        
        drawScenes(g, elapsed);
        
        // Draw rankings
        if (running && state == 9) {
            // One row per car, 28 pixels apart from y 73, in rankOrder order. The player's row
            // uses rankImage and rival rows use nameImage.
            for (int i = 0; i < rankOrder.length; i++) {
                if (rankOrder[i][0] == rivals.length) {
                    drawText(g, player.carName(), 40, 73 + i * 28, rankImage);
                    drawTimer(g, player.finishTime, 133, 73 + i * 28);
                } else {
                    drawText(g, rivals[rankOrder[i][0]].carName(), 40, 73 + i * 28, nameImage);
                    drawTimer(g, rivals[rankOrder[i][0]].finishTime, 133, 73 + i * 28);
                }
            }
        }
    }
    
    /**
     * Change game state
     */
    protected final void exitState(byte newState) {
        // Tears down the scene of the state being left before the next state is set up. Leaving
        // config or help records it in lastSubScreen so the pause menu reopens on that entry.
        switch (state) {
            case 8:  // From result
                panel("match").child("st10").setVisible(false);
                break;
                
            case 10:  // From pause menu
                setPanelVisible("pause", false);
                break;
                
            case 11:  // From config
                lastSubScreen = 11;
                setPanelVisible("match", true);
                setPanelVisible("config", false);
                break;
                
            case 12:  // From the nitro refill purchase panel
                setPanelVisible("match", true);
                break;
                
            case 13:  // From help
                lastSubScreen = 13;
                setPanelVisible("match", true);
                setPanelVisible("help", false);
                break;
        }
        // setState runs after the teardown, so the panels of the old and new states are never both
        // updated by the switch.
        setState(newState);
    }
    
    /**
     * Set state with setup
     */
    public final void setState(byte newState) {
        // state still holds the old value here and is overwritten only at the end, which lets the
        // setup code below check where it came from.
        switch (newState) {
            case 0:  // Intro
                stateTime = 0;
                break;
                
            case 1:  // Camera orbit
                stateTime = 0;
                break;
                
            case 2:  // Countdown
                stateTime = 3000;
                panel("movie").child("st2").setVisible(true);
                break;
                
            case 3:  // Rival drive-by
                stateTime = 0;
                break;
                
            case 4:  // Follow rival
                stateTime = 0;
                rivals[0].setMode((byte)7);
                setActiveCamera(introCamera);
                break;
                
            case 5:  // Wait for rival
                stateTime = 0;
                break;
                
            case 6:  // Camera flies to rival
                stateTime = 0;
                rivals[0].reset();
                rivals[0].setMode((byte)1);
                break;
                
            case 7:  // Racing
                // Coming back from pause or the purchase panel keeps stateTime, so a lap banner or
                // a timed-mode hold counter carries on where it stopped.
                if (state != 10 && state != 12) {
                    stateTime = 0;
                }
                setActiveCamera(chaseCamera);
                player.setAutopilot((byte)0);
                setCallback(player);
                setPanelVisible("movie", false);
                setPanelVisible("match", true);
                break;
                
            case 8:  // Finish results
                Scene scene = panel("match");
                scene.child("st10").setVisible(true);
                
                if (resultType == 1) {
                    // The reward is the level's column 10 + raceType times 10000, halved for
                    // levels below unlockedLevel. For example, 3 gives 30000, or 15000 when halved.
                    int reward = GameManager.get().levels[levelIndex][10 + raceType] * 10000;
                    
                    if (levelIndex < LevelConfig.instance().unlockedLevel) {
                        reward /= 2;
                    }
                    
                    LevelConfig.instance().addMoney(reward);
                    String rewardText = "\u5956\u91d1\uff1a" + reward + "\u5143";
                    
                    scene.child("st15").setText(rewardText);
                    scene.child("st15").setVisible(true);
                    // Result frames come in pairs per mode, win then loss; for example raceType 1
                    // uses 94 for a win and 95 for a loss.
                    scene.child("st10").setFrame(0, 92 + (raceType << 1));
                } else {
                    scene.child("st10").setFrame(0, 93 + (raceType << 1));
                }
                
                stateTime = 0;
                setCallback(null);
                // The car is reset and handed to autopilot so it keeps driving under the results
                // and rankings.
                player.reset();
                player.setAutopilot((byte)1);
                break;
                
            case 9:  // Rankings
                showRankings();
                break;
                
            case 10:  // Pause menu
                gameActive = false;
                menuIndex = 0;
                
                // Returning from config or help preselects their own entry, 2 or 3, instead of
                // entry 0.
                if (lastSubScreen == 11) {
                    menuIndex = 2;
                } else if (lastSubScreen == 13) {
                    menuIndex = 3;
                }
                
                setPanelVisible("match", false);
                selectItem("pause", menuIndex);
                setPanelVisible("pause", true);
                break;
                
            case 11:  // Config
                gameActive = false;
                setPanelVisible("match", false);
                setBackgroundImage(106);
                
                Scene configScene = panel("config");
                configScene.child("st2").setColor(0xFFFF);
                configScene.child("st3").setColor(0xFFFF);
                configScene.child("st4").setColor(0xFFFF);
                configScene.child("st5").setColor(0xFFFF);
                // Each label is a text id offset by the current setting value, 79 for the first
                // setting and 78 for the second.
                configScene.child("st4").setText(Util.getText(79 + GameManager.get().configValues[0]));
                configScene.child("st5").setText(Util.getText(78 + GameManager.get().configValues[1]));
                
                menuIndex = 0;
                selectItem("config", menuIndex);
                setPanelVisible("config", true);
                break;
                
            case 12:  // Nitro refill purchase panel
                gameActive = false;
                setPanelVisible("match", false);
                showPanel(3, 1, 1, 98, 0);
                break;
                
            case 13:  // Help
                gameActive = false;
                setPanelVisible("match", false);
                setBackgroundImage(107);
                
                panel("mainmenu").child("st0").childAt(0).child("st4").setVisible(false);
                menuIndex = 0;
                
                Scene helpScene = panel("help");
                helpScene.child("st2").setVisible(false);
                helpScene.child("st4").setVisible(true);
                helpScene.child("ta0").setAnchor(Consts.DEFAULT_ANCHOR);
                helpScene.child("ta0").setColor(0xFFFF);
                helpScene.child("st4").setColor(0xFFFF);
                helpScene.child("ta0").setText(Util.getText(83));
                helpScene.child("st4").setText("< " + (menuIndex + 1) + "/2 >");
                
                setPanelVisible("help", true);
                break;
        }
        
        state = newState;
    }
    
    /**
     * Config screen logic
     */
    private void updateConfig(int elapsed) {
        // The world stays frozen here just as in the pause menu.
        activeCamera.update();
        updateCamera();
        
        if (gateSprites != null) {
            gateSprites.paint(renderer);
        }
        
        if (finishSprites != null) {
            finishSprites.paint(renderer);
        }
        
        track.update();
        player.update();
        player.paint(renderer);
        
        for (int i = 0; i < rivals.length; i++) {
            rivals[i].update();
            rivals[i].paint(renderer);
        }
        
        // Tapping the row that is already selected changes its setting, while tapping the other
        // row only selects it.
        if (touched(18, 97, 204, 43)) {
            if (menuIndex == 0) {
                GameManager.get().cycleFirstSetting();
                panel("config").child("st4").setText(Util.getText(79 + GameManager.get().configValues[0]));
            } else {
                menuIndex = 0;
                selectItem("config", menuIndex);
            }
        } else if (touched(18, 178, 204, 43)) {
            if (menuIndex == 1) {
                GameManager.get().cycleSecondSetting();
                panel("config").child("st5").setText(Util.getText(78 + GameManager.get().configValues[1]));
            } else {
                menuIndex = 1;
                selectItem("config", menuIndex);
            }
        } else if (!pressed(196640) && !touched(0, 265, 65, 55)) {
            // The keys move between the two rows, and the back key or its touch region returns to
            // the pause menu.
            if (pressed(4100)) {
                if (menuIndex > 0) {
                    menuIndex--;
                }
                selectItem("config", menuIndex);
            } else if (pressed(8448)) {
                if (menuIndex <= 0) {
                    menuIndex++;
                }
                selectItem("config", menuIndex);
            } else if (pressed(262144) || touched(175, 265, 65, 55)) {
                exitState((byte)10);
            }
        } else if (menuIndex == 0) {
            GameManager.get().cycleFirstSetting();
            panel("config").child("st4").setText(Util.getText(79 + GameManager.get().configValues[0]));
        } else if (menuIndex == 1) {
            GameManager.get().cycleSecondSetting();
            panel("config").child("st5").setText(Util.getText(78 + GameManager.get().configValues[1]));
        }
    }
    
    /**
     * Sort player rankings
     */
    private void sortRanks() {
        // Progress values are refreshed every call, then the rows are exchange-sorted from highest
        // to lowest progress.
        for (short i = 0; i < rivals.length; i++) {
            rankOrder[i][0] = i;
            rankOrder[i][1] = rivals[i].progress();
        }
        
        rankOrder[rivals.length][0] = (short)rivals.length;
        rankOrder[rivals.length][1] = player.progress();
        
        int playerFound = 0;
        
        for (byte i = 0; i < rivals.length; i++) {
            for (int j = i + 1; j <= rivals.length; j++) {
                // When progress is equal, the car farther from its next node moves behind, so the
                // car nearer that node ranks ahead.
                if (rankOrder[i][1] < rankOrder[j][1]) {
                    short swapIdx = rankOrder[i][0];
                    short swapVal = rankOrder[i][1];
                    
                    rankOrder[i][0] = rankOrder[j][0];
                    rankOrder[i][1] = rankOrder[j][1];
                    rankOrder[j][0] = swapIdx;
                    rankOrder[j][1] = swapVal;
                } else if (rankOrder[i][1] == rankOrder[j][1]) {
                    // Tie-breaker: distance to the next track node
                    Rival carA = (rankOrder[i][0] == rivals.length ? player : rivals[rankOrder[i][0]]);
                    Rival carB = (rankOrder[j][0] == rivals.length ? player : rivals[rankOrder[j][0]]);
                    float distA = VecMath.subtract(carA.pos, carA.currentNode().next.position()).length();
                    float distB = VecMath.subtract(carB.pos, carB.currentNode().next.position()).length();
                    
                    if (distA > distB) {
                        short swapIdx = rankOrder[i][0];
                        short swapVal = rankOrder[i][1];
                        
                        rankOrder[i][0] = rankOrder[j][0];
                        rankOrder[i][1] = rankOrder[j][1];
                        rankOrder[j][0] = swapIdx;
                        rankOrder[j][1] = swapVal;
                    }
                }
            }
            
            // place is 0-based, 0 being the leader. The outer loop never reaches the last row, so
            // a player left there is given place rivals.length by the check below; for example
            // last in the lap race is place 5.
            if (rankOrder[i][0] == rivals.length) {
                playerFound = 1;
                player.place = i;
            }
        }
        
        if (playerFound == 0) {
            player.place = (byte)rivals.length;
        }
    }
    
    /**
     * Show rankings
     */
    private void showRankings() {
        stateTime = 0;
        Scene rankScene = panel("rank");
        
        // Sets the six position labels st4 to st9 to glyph offsets 0, 22 and so on up to 110, one
        // per car in the lap race, the only mode that reaches the ranking list.
        for (int i = 0; i < 6; i++) {
            rankScene.child("st" + (i + 4)).setSourceOffset(i * 22, 0);
        }
        
        // Highlights the player's row by its 0-based place and hides the reward text before the
        // panel is shown.
        selectItem("rank", player.place);
        panel("match").child("st15").setVisible(false);
        setPanelVisible("rank", true);
    }
}
