/*
 * Runs a side-view golf game on a MIDP Canvas: one game thread loops over processKeyPress,
 * updateGame and a synchronous repaint, while the UI thread only records keys in keyPressed and
 * keyReleased. The boolean inMenu switches between two state machines: menuScreen drives menus,
 * splash and name entry, and gameState drives a hole in play, from the intro through aiming,
 * flight and scoring. Ball motion runs moveBallStep → updateBallPhysics → moveBall, which reads
 * the tile flags around the ball and passes each contact to reflectBall or the slope and cup
 * handlers, all sharing the velocity, spin and position fields. Per-player strokes and ball
 * positions live in golfCards, whose slot 0 holds the figure at the cup. Options and best scores
 * persist in two record stores.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Acts as its own Runnable: showNotify starts gameThread once, and run keeps ticking while running
 * is true. paint and the key callbacks arrive on the UI thread and share these fields with the
 * game thread; only keyDown and running are volatile, and commitTyping is the one synchronized
 * method.
 */
public final class GolfCanvas extends Canvas implements Runnable {
    /**
     * Ticks left before updateGame realizes and starts music; zero means nothing is pending, and
     * stopMusic sets it to 10 so playback is tried again ten ticks later.
     */
    static int musicDelay;
    private int aboutLines;
    /**
     * Aim direction in Golf fixed-point degrees: 0 to 90 aims right and above 90 aims left,
     * because updateAimVector and launchBall mirror angles past 90 and negate x.
     */
    private int angle;
    /**
     * Milliseconds the golfer stays still before updateGame starts an idle gesture, counted from
     * statusTimer; resetIdleAnim sets both.
     */
    private int idleDelay;
    /**
     * Wind changes velX only while this is set; moveBallStep clears it once the ball slows, and
     * beginTurn and randomizeWind set it again.
     */
    private boolean windBlowing;
    /**
     * Offset of the aim marker from the ball, computed by updateAimVector; paint centres the 16 px
     * marker at the ball plus this offset.
     */
    private int aimX;
    private int aimY;
    private Font bigFont;
    private boolean exploding;
    /**
     * Look-around scroll speed: 24576 when a direction key goes down, tripled by updateGame after
     * the key is held one second, and reset to 24576 on release.
     */
    private int scrollSpeed;
    /**
     * Fixed play height; menus and the HUD lay out inside 204 rows, and paint blacks out rows 204
     * to 220 below it.
     */
    static int screenHeight;
    static int screenWidth;
    /**
     * Index of the text cursor in nameBuffer, 0 to nameLength; while showCommit is set it indexes
     * the pending multi-tap letter.
     */
    private int cursorPos;
    /**
     * Lie of the ball: placeBall sets 3 for sand and 1 otherwise. Sand gives flat shots, a
     * different swing and friction in place of air drag.
     */
    private byte m_surface;
    private byte tileCol;
    /**
     * Set by every reflectBall call and cleared at the start of each moveBallStep tick; once set,
     * moveBall stops checking and moveBallStep ends its stepping loop.
     */
    private boolean hitWall;
    /**
     * Course in play, 1 to 3 from setCourse, used in map file names and high-score slots; the
     * leaderboard screen reuses it as 0 to 2.
     */
    private byte m_courseIndex;
    /**
     * Whether the results screen shows the unlock message from drawMenuPrompts; showLeaderboard
     * sets it only when a player's round unlocked something.
     */
    private boolean showPrompt;
    /**
     * First text line shown by drawHelpText; it moves by pages of 8 and is clamped to the maximum
     * loadLanguage computes for each text.
     */
    private int textScroll;
    /**
     * Index into golfCards, counting from 1 because slot 0 is never a player. The scorecard state
     * reuses it to page through each player's card.
     */
    private int currentPlayer;
    /**
     * Start time shared by three uses: look-around acceleration, the sunk-ball notice and the wait
     * after the figure lands.
     */
    private long timerStart;
    /**
     * Where a sunk ball is put back, set in moveBallStep from the zone holding the tile where the
     * ball stopped.
     */
    private int dropX;
    private int dropY;
    /**
     * Set when the ball lands on a flag-5 tile; the ball then sinks straight down, and once it
     * stops updateBallFlight shows the notice and drops it at dropX, dropY.
     */
    private boolean inHazard;
    /**
     * Velocity per second; positive velY moves down, since gravity adds to it. Multiplying by
     * m_frameTime gives the move for one tick.
     */
    private int velX;
    private int velY;
    /**
     * Copy of level.cupX and cupY taken when a hole loads; the hole-out jump and the sand aiming
     * refer to it.
     */
    private int cupX;
    private int cupY;
    /**
     * Vertical speed of the figure in the hole-out jump; it starts at -1966080, upward, and
     * gravity in updateGame reverses it.
     */
    private int jumpSpeed;
    /**
     * True while the view and aim face left; updateGame flips it when the pan in state 12 ends,
     * and turnAround compares it with adjustAngle's result to detect a turn.
     */
    private boolean facingBack;
    /**
     * Visible menu window: rows v_menuTop up to menuEnd, exclusive, at most six.
     */
    private int v_menuTop;
    /**
     * Length of the last tick in seconds as a Golf fixed-point value, where 4096 is one: run sets
     * 136, about 1/30 s, for fast ticks and caps it at 410, about 0.1 s.
     */
    private int m_frameTime;
    /**
     * Game action of the last key, left at 0 for the soft keys -6 and -7.
     */
    private int keyAction;
    /**
     * Chosen play mode, 0 plain and 1 with wind; it selects the row of unlock flags,
     * saveFlags[gameMode * 3 + course], and setWindEnabled turns wind on only for 1.
     */
    private byte gameMode;
    private Thread gameThread;
    /**
     * Timed-shot mode, toggled by the left soft key while aiming; the shot must be holed within 5
     * seconds or the ball explodes with a two-stroke penalty.
     */
    private boolean timerMode;
    private long shotTimerStart;
    /**
     * Horizontal scroll and the ball's screen x at the moment a turn starts;
     * level.scrollHorizontal pans from them in state 12.
     */
    private int panBallX;
    /**
     * Largest textScroll for the help text, which is the start of its last 8-line page as computed
     * by loadLanguage; aboutLines, challengeLines and lockedLines do the same for the other texts.
     */
    private int helpLines;
    /**
     * Best totals, five slots per course in ascending order, paired with scoreNames by index.
     */
    public int[] scores;
    /**
     * Current hole, 1 to 9; parTable and the stroke records are indexed by holeNumber - 1.
     */
    private byte holeNumber;
    private boolean holed;
    /**
     * Holds splash.png during the intro and flags.png on the language screen; it is set to null
     * after each to free memory.
     */
    private Image splashScreen;
    /**
     * Seven explosion frames, indexed in paint by explosionAnim's frame number.
     */
    private Image[] explosionImages;
    /**
     * Player number tags used in place of the sprite-sheet ones while the language is 62;
     * loadLanguage loads it and drops it.
     */
    private Image fpImage;
    private Image spritesImage;
    private Image wormImage;
    /**
     * Loop flag for run; showNotify sets it before starting the thread.
     */
    volatile boolean running;
    /**
     * Raw code of the last press: -6 and -7 are the left and right soft keys, and number keys have
     * positive codes.
     */
    private int keyCode;
    private int charIndex;
    /**
     * Set by keyPressed on the UI thread and cleared by processKeyPress on the game thread, so at
     * most one press is handled per tick.
     */
    private volatile boolean keyDown;
    /**
     * Set by keyReleased and cleared in processKeyPress; the released key itself is not recorded.
     */
    private boolean keyUp;
    private int menuEnd;
    /**
     * currentNames index of the left soft key label, or -1 for none; m_rightSoftKey works the same
     * way.
     */
    private int m_leftSoftKey;
    static boolean soundOn;
    /**
     * currentNames index of the chosen language's menu entry, 60 to 64; 61 adds Spanish
     * punctuation and 62 switches the player tags to fpImage.
     */
    private int v_language;
    /**
     * Entries 0 to 58 are loaded from the language file; 59 to 65 are fixed here so the language
     * screen can be shown before any file is read.
     */
    private String[] currentNames;
    /**
     * True while a multi-tap letter at cursorPos can still be changed by pressing the same key
     * again.
     */
    private boolean showCommit;
    /**
     * The ball dropped below the map; its card then keeps the previous lie.
     */
    private boolean ballOut;
    private TileMap level;
    private int panStartX;
    private Font smallFont;
    /**
     * currentNames indexes of the entries on the current menu screen; handleFireKey also uses them
     * as action codes.
     */
    private int[] menuItems;
    /**
     * Option toggles, copied to saveFlags[6] to [9] by saveOptions and read back by loadOptions.
     */
    static boolean musicOn;
    private int nextX;
    private int nextY;
    /**
     * Par for holes 1 to 9 of the current course, set by setCourse.
     */
    private byte[] parTable;
    /**
     * Selects menu handling and drawing over play; play state is kept while a menu is open.
     */
    private boolean inMenu;
    public String[] scoreNames;
    /**
     * Power bar direction, +1 or -1, flipped by updateGame when chargeLevel reaches 1 or 15.
     */
    private int chargeStep;
    private boolean charging;
    private int lastKeyPressed;
    /**
     * Screen the back key returns to, or -1 when it does nothing.
     */
    private int backMenuScreen;
    /**
     * gameState to return to when the timer explosion in state 6 ends.
     */
    private int savedState;
    private long statusTimer;
    private boolean useWind;
    private int challengeLines;
    /**
     * Ball height when placed in sand and at the start of the current tick; while they match,
     * reflectBall nudges the ball off a slope edge.
     */
    private int sandStartY;
    private int sandCurrentY;
    /**
     * Players who have finished the hole; when it equals the player count, holing out starts the
     * figure's jump.
     */
    private int finishedPlayers;
    public Random random;
    private int m_rightSoftKey;
    /**
     * Ten persisted bytes: 0 to 2 unlock plain courses 1 to 3, 3 to 5 the wind courses, 6 to 9
     * hold the option toggles; 1 means unlocked or on.
     */
    public byte[] saveFlags;
    /**
     * Ball contact state: 0 airborne, 1 rolling on a floor with no vertical speed, 2 deflected by
     * a slope or falling out or sinking, which gets half gravity and no air drag.
     */
    private int motionState;
    /**
     * Tile of the ball, updated by placeBall and at the end of each moveBallStep tick; the slope
     * handlers and the sand nudges use it instead of moveBall's per-step row and column.
     */
    private byte tileRow;
    private boolean loading;
    private int menuScreen;
    private int v_menuCursor;
    /**
     * Held turning direction, -1, 0 or 1, passed to adjustAngle by turnAround.
     */
    private byte m_aimDir;
    /**
     * Power level 1 to 15 shown by the charge bar; the shot's power is 50 + 14 * chargeLevel.
     */
    private int chargeLevel;
    private Font tinyFont;
    static boolean vibrationOn;
    /**
     * Extra horizontal speed carried between bounces; wall and slope contacts derive it from the
     * other axis.
     */
    private int spin;
    private SpriteAnimation golferAnim;
    private SpriteAnimation explosionAnim;
    private SpriteAnimation splashAnim;
    private SpriteAnimation ballAnim;
    private SpriteAnimation meterAnim;
    private SpriteAnimation splashingAnim;
    /**
     * Play phase: 1 hole intro, 2 aiming and charging, 3 looking around, 4 ball in flight, 5
     * scorecard, 6 timer explosion, 7 figure jumping at the cup, 8 jump paused, 9 results, 10
     * pause after a player finishes, 11 sunk-ball notice, 12 turning pan.
     */
    private int gameState;
    /**
     * Consecutive ticks with almost no movement; moveBallStep stops the ball when it gets too
     * high.
     */
    private byte stuckFrames;
    /**
     * The current shot has come to rest; updateBallFlight then scores it and passes play on.
     */
    private boolean ballStopped;
    /**
     * Nine names per course, used both for random high-score entries and for the intro name of
     * holes 1 to 9.
     */
    String[] course1Names;
    String[] course2Names;
    String[] course3Names;
    /**
     * Text shown by drawHelpText, ';'-separated lines; it points at one of the Golf text fields
     * before a text screen opens.
     */
    private String helpText;
    /**
     * The swing has been started; further select presses are ignored and, in timed mode, the 5 s
     * clock runs.
     */
    private boolean shotTaken;
    /**
     * Meter frame at which the ball leaves: 9 inside swing sequence 1, 14 inside sand sequence 3.
     */
    private byte swingFrame = 9;
    /**
     * Name being typed; nameLength and cursorPos are kept in step with it by the typing methods.
     */
    private StringBuffer nameBuffer;
    /**
     * Number of letters typed, at most 8.
     */
    private int nameLength;
    private long stateStart;
    private int numPlayers;
    private int menuSize;
    private int lockedLines;
    /**
     * Time of the last multi-tap press, used to commit a pending letter after one second and to
     * time the cursor blink.
     */
    private long lastTypeTime;
    static boolean hintsOn;
    /**
     * Idle gestures left before the longer sequence 4 plays instead of sequence 3; refilled with a
     * random count after it plays.
     */
    private int idleCycle;
    /**
     * Wind added to velX per second while airborne: ±15, ±30 or ±45 from randomizeWind, or 0
     * without wind.
     */
    private int windSpeed;
    /**
     * One card per player at 1 to numPlayers, plus slot 0 for the figure standing at the cup.
     */
    private ScoreCard[] golfCards;
    /**
     * Start of the 3 s pause in state 10 or the 1.5 s pause in state 8.
     */
    private long pauseStart;
    /**
     * Position of the current player's ball on the map; screen position is this plus level.scrollX
     * and scrollY.
     */
    private int m_ballX;
    private int m_ballY;
    /**
     * Music player shared by all instances; updateGame starts it once musicDelay runs out.
     */
    static Player music;

    public GolfCanvas() {
        course1Names = new String[] {
            "Eric", "Nigel", "Dwayne", "Boris", "Adam", "Keith", "Bruce", "Joe", "Jake"
        };
        course2Names = new String[] {
            "Tom", "Philip", "Ben", "George", "Harry", "Steven", "Daniel", "James", "Dennis"
        };
        course3Names = new String[] {
            "Jack", "Terry", "Charlie", "Graham", "Sandro", "Darren", "Simon", "Oliver", "Russ"
        };
        musicDelay = 0;
        screenWidth = getWidth();
        // Play height is fixed rather than taken from getHeight.
        screenHeight = 204;
        // Created here but started in showNotify the first time the canvas is shown.
        gameThread = new Thread(this); 
        bigFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE); 
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM); 
        tinyFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL); 
        meterAnim = new SpriteAnimation(0, 0, 29, 25, 4, false); 
        golferAnim = new SpriteAnimation(0, 24, 16, 36, 5, false); 
        ballAnim = new SpriteAnimation(147, 60, 8, 8, 1, false); 
        explosionAnim = new SpriteAnimation(0, 0, 32, 32, 1, false); 
        splashAnim = new SpriteAnimation(112, 24, 24, 36, 1, false); 
        splashingAnim = new SpriteAnimation(0, 0, 24, 24, 2, false); 
        // Meter sequences: 0 idle, 1 swing over frames 7 to 13, 2 sand idle, 3 sand swing over
        // frames 14 to 15; updateGame compares getFrame with swingFrame inside 1 or 3.
        meterAnim.addSequence(0, 0, 6, 80); 
        meterAnim.addSequence(1, 7, 13, 80); 
        meterAnim.addSequence(2, 0, 2, 80); 
        meterAnim.addSequence(3, 14, 15, 80); 
        // Golfer sequences 0 to 2 are still frames that resetIdleAnim picks at random; 3 and 4 are
        // the idle gestures updateGame starts.
        golferAnim.addSequence(0, 0, 0, 80);
        golferAnim.addSequence(1, 1, 1, 80);
        golferAnim.addSequence(2, 2, 2, 80);
        golferAnim.addSequence(3, 3, 3, 80);
        golferAnim.addSequence(4, 4, 6, 80);
        splashAnim.addSequence(0, 0, 2, 80); 
        splashingAnim.addSequence(0, 0, 1, 80); 
        splashingAnim.addSequence(1, 2, 6, 80); 
        ballAnim.addSequence(0, 0, 7, 120);
        explosionAnim.addSequence(0, 0, 7, 100);
        // The map is sized to the 204-row play area, not the whole screen.
        level = new TileMap(screenWidth, screenHeight); 
        gameMode = 0;
        numPlayers = 1;
        random = new Random(System.currentTimeMillis()); 

        // 59 file entries plus the seven fixed entries set below.
        currentNames = new String[66];
        currentNames[59] = "LANGUAGE";
        currentNames[60] = "ENGLISH";
        currentNames[61] = "ESPA\u00d1OL";
        currentNames[62] = "FRAN\u00c7AIS";
        currentNames[63] = "ITALIANO";
        currentNames[64] = "DEUTSCH";
        currentNames[65] = "Select";

        // First aim is 45 degrees, to the right.
        angle = Golf.toFixed(45); 
        windSpeed = 0;
        setFullScreenMode(true);

        // Runs last because loadHighScores may draw names with random from the course name arrays,
        // both set above.
        initialize();
    }

	/**
	 * Turns the aim one notch and reports whether it now points left (above 90). In sand the angle
	 * snaps to 180 or 0, a flat shot; elsewhere each call moves 2.5 degrees, dir below zero
	 * raising it and any other value, zero included, lowering it, so from 45 or 135 it stays
	 * within 20 to 160. updateAimVector then moves the marker.
	 */
	private boolean adjustAngle(int dir)
	{	
		if (m_surface == 3) {
			if (dir < 0) {
				angle = Golf.toFixed(180); 
			} else {
				angle = 0; 
			}
		} else {
			if (dir < 0) {
				if (angle < Golf.toFixed(160)) { 
					angle += Golf.parseFixed("2.5");
				}
			} else {
				if (angle > Golf.toFixed(20)) {
					angle -= Golf.parseFixed("2.5");
				}
			}
		}

		updateAimVector();

		if (angle > Golf.toFixed(90))
			return true; 

		return false; 
	}

	// Starts the camera pan when the golfer turns to face the other way.
	private void turnAround() {
		// adjustAngle runs on every call while a direction is held, so the aim moves each tick;
		// only when its answer differs from facingBack does the view start panning to the other
		// side.
		if ((m_aimDir != 0) && (facingBack != adjustAngle(m_aimDir))) { 
			// The pan starts from this scroll offset and the ball's screen x; turnAround is not
			// called again until level.scrollHorizontal reports the pan done.
			panStartX = level.scrollX; 
			panBallX = Golf.fixedToInt(level.scrollX + m_ballX); 
			gameState = 12;
		}
	}

	/**
	 * Applies one tick of gravity, drag, wind and friction to velX and velY; moveBallStep calls it
	 * before stepping, except once the ball is holed.
	 */
	private void updateBallPhysics() {
		// A ball out of bounds or sinking in a hazard falls under half gravity.
		if (ballOut || inHazard) 
			motionState = 2; 

		// Gravity is added only while this tick's fall is under 16, one tile height.
		if (Golf.multiplyFixed(velY, m_frameTime) < Golf.toFixed(16)) {
			if (motionState == 0) { 
				// 614400 is 150 per second squared; a 1/30 s tick (136) adds about 5 to velY.
				velY += Golf.multiplyFixed(614400, m_frameTime); 
			} else if (motionState == 2) { 
				velY += Golf.divideFixed(Golf.multiplyFixed(614400, m_frameTime), Golf.toFixed(2)); 
			}
		}

		// An airborne ball off sand (state 0) keeps 4055/4096, about 99 %, of velX per tick and
		// takes wind; state 2 off sand gets neither. Rolling or sand balls go to the else branch.
		if ((m_surface != 3) && (motionState != 1)) { 
			if (motionState == 0) { 
				velX = Golf.multiplyFixed(velX, 4055); 

				if (useWind && (m_surface != 3) && windBlowing) { 
					velX += Golf.multiplyFixed(windSpeed, m_frameTime); 
				}
			}
		} else {
			if (motionState == 1)
				velY = 0;

			// Rolling or sand friction keeps 92 % of velX per tick, and a rolling ball also loses
			// all vertical speed.
			velX = Golf.multiplyFixed(velX, Golf.parseFixed("0.92")); 
		}

		int xPerFrame = Golf.multiplyFixed(velX, m_frameTime);

		// Below 205, about 0.05, per tick the ball stops horizontally; a rolling ball stops below
		// 512, 0.125.
		if (Math.abs(xPerFrame) < 205) { 
			velX = 0;
			return;
		} 

		if (Math.abs(xPerFrame) < 512 && motionState == 1) { 
			velX = 0;
		}
	}

	// Checks the tiles around the ball's next position and reacts to walls and slopes.
	private void moveBall(TileMap level, int xPerStep, int yPerStep) {
		// Tile of the ball's current position, not of the step target; tiles are 16 across.
		int row = Golf.fixedToInt(m_ballY) / 16; 
		int column = Golf.fixedToInt(m_ballX) / 16; 

		// Below the last row the ball is out; its card will keep the previous lie.
		if (row >= level.tileRows) {
			ballOut = true; 
			return;
		}

		byte upLeft = 0;
		byte upRight = 0;
		byte downLeft = 0;
		byte downRight = 0;
		byte up;
		byte center;
		byte down;
		byte left;
		byte right;

		// Flag codes as handled below: 0 empty, 1 solid, 2 and 3 the two 45-degree slopes, 4 a
		// bump, 5 sinks the ball, 6 stops it dead on contact, 7 the cup.
		center = (row > level.tileRows - 1) ? 0 : level.flags[row][column];

		// Map edges above and to the sides read as solid so the ball bounces off them; past the
		// bottom row reads as empty so the ball can fall out.
		if (row <= 0) {
			up = 1;
		} else {
			up = level.flags[row - 1][column];
		}

		down = (row >= level.tileRows - 1) ? 0 : level.flags[row + 1][column];

		if (column <= 0) {
			left = 1;
		} else {
			left = level.flags[row][column - 1];
		}

		if (column >= level.tileCols - 1) {
			right = 1;
		} else {
			right = level.flags[row][column + 1];
		}

		// Diagonals are read only when both neighbouring sides are empty; because edges read as 1,
		// that also keeps row - 1 and column ± 1 inside the array.
		if ((up == 0) && (left == 0)) {
			upLeft = level.flags[row - 1][column - 1];
		}

		if ((up == 0) && (right == 0)) {
			upRight = level.flags[row - 1][column + 1];
		}

		if ((down == 0) && (left == 0)) {
			downLeft = (row >= level.tileRows - 1) ? 0
					: level.flags[row + 1][column - 1];
		}

		if ((down == 0) && (right == 0)) {
			downRight = (row >= level.tileRows - 1) ? 0
					: level.flags[row + 1][column + 1];
		}

		// gx and gy are the step target relative to the current tile's top-left corner, so they
		// drop below 0 or pass 16 when the step crosses a tile edge.
		nextX = m_ballX + xPerStep;
		nextY = m_ballY + yPerStep;

		int gx = Golf.fixedToInt(nextX) - (column * 16);
		int gy = Golf.fixedToInt(nextY) - (row * 16);

		// Already inside a solid tile: each axis being moved along is bounced and the ball put
		// back outside the side it came from. For column 3, moving left places it at x 64 and
		// moving right at x 40.
		if (center == 1) { 
			motionState = 0; 

			if (velX < 0) { 
				reflectBall(2, center, gx, gy);
				m_ballX = Golf.toFixed((column + 1) * 16); 
			} else if (velX > 0) { 
				reflectBall(3, center, gx, gy);
				m_ballX = Golf.toFixed((column * 16) - 8); 
			}

			if (velY < 0) { 
				reflectBall(0, center, gx, gy);
				m_ballY = Golf.toFixed((row + 1) * 16);
			} else if (velY > 0) { 
				reflectBall(1, center, gx, gy);
				m_ballY = Golf.toFixed((row * 16) - 8); 
			}

			return;
		} else if (center == 2) { 
			// Slope handlers receive the tick's tileRow and tileCol; gx and gy carry the position
			// inside the tile.
			handleFallingSlope(tileRow, tileCol, gx, gy);
		} else if (center == 3) { 
			handleRisingSlope(tileRow, tileCol, gx, gy);
		} else if (center == 4) { 
			handleBump(tileRow, tileCol, gx, gy);
		} else if (center == 7) { 
			handleCup(gx, gy);
		}

		// Any bounce from a handler above ends this step; moveBallStep then spreads the rest of
		// the tick's motion.
		if (hitWall) {
			return;
		}

		// Within 4 (half the 8 px ball) of the left edge while moving left, the left neighbour
		// decides, but only when the ball's own tile is empty; gx + 16 re-expresses the offset in
		// that tile's frame.
		if ((velX < 0) && (gx <= 0 + 4)) {
			if (center == 0) { 
				if ((left == 1) || (left == 3) || (left == 6)) { 
					reflectBall(2, left, gx, gy);
				} else if (left == 2) { 
					handleFallingSlope(tileRow, tileCol - 1, gx + 16, gy);
				} else if (left == 4) { 
					handleBump(tileRow, tileCol - 1, gx + 16, gy);
				}

				if ((velY < 0) && (gy <= 0 + 4)) {
					if ((upLeft == 1) || (upLeft == 6)) { 
						// When gx <= gy the corner contact counts as ceiling, otherwise as left
						// wall.
						if (gx <= gy) { 
							reflectBall(0, upLeft, gx, gy);
						} else { 
							reflectBall(2, upLeft, gx, gy);
						}
					}
				} else if ((velY > 0) && (gy + 4 >= 16)) {
					if (downLeft == 7) { 
						// Below-left, the anti-diagonal gx = 16 - gy splits the corner: on or left
						// of it the cup or floor is used, otherwise the tile acts as a wall,
						// except hazard tiles, which never act as walls.
						if (gx <= 16 - gy) { 
							handleCup(gx + 16, gy - 16);
						} else { 
							reflectBall(1, downLeft, gx, gy);
						}
					} else if ((downLeft == 1) || (downLeft == 3)
							|| (downLeft == 6) || (downLeft == 5)) { 
						if (gx <= 16 - gy) { 
							reflectBall(1, downLeft, gx, gy);
						} else if ((downLeft != 5)) { 
							reflectBall(2, downLeft, gx, gy);
						}
					} else if (downLeft == 2) { 
						handleFallingSlope(tileRow + 1, tileCol - 1, gx + 16,
								gy - 16);
					} else if (downLeft == 4) { 
						handleBump(tileRow + 1, tileCol - 1, gx + 16,
								gy - 16);
					}
				}
			}
		} else if ((velX > 0) && (gx + 4 >= 16)) {
			// Mirror image of the left-side checks for a ball moving right within 4 of the right
			// edge; gx - 16 moves the offset into the right tile's frame.
			if (center == 0) { 
				if ((right == 1) || (right == 2) || (right == 6)) { 
					reflectBall(3, right, gx, gy);
				} else if (right == 3) { 
					handleRisingSlope(tileRow, tileCol + 1, gx - 16, gy);
				} else if (right == 4) { 
					handleBump(tileRow, tileCol + 1, gx - 16, gy);
				}

				if ((velY < 0) && (gy <= 0 + 4)) {
					if ((upRight == 1) || (upRight == 6)) { 
						if (16 - gx <= gy) { 
							reflectBall(0, upRight, gx, gy);
						} else { 
							reflectBall(2, upRight, gx, gy);
						}
					}
				} else if ((velY > 0) && (gy + 4 >= 16)) {
					if (downRight == 7) { 
						if (gx >= gy) { 
							handleCup(gx - 16, gy - 16);
						} else { 
							reflectBall(1, downRight, gx, gy);
						}
					} else if ((downRight == 1) || (downRight == 2)
							|| (downRight == 6) || (downRight == 5)) { 
						if (gx >= gy) { 
							reflectBall(1, downRight, gx, gy);
						} else if ((downRight != 5)) { 
							reflectBall(3, downRight, gx, gy);
						}
					} else if (downRight == 3) { 
						handleRisingSlope(tileRow + 1, tileCol + 1, gx - 16,
								gy - 16);
					} else if (downRight == 4) { 
						handleBump(tileRow + 1, tileCol + 1, gx - 16,
								gy - 16);
					}
				}
			}
		}

		// Vertical contact is checked on every step after the sideways checks; any non-empty tile
		// above acts as a ceiling.
		if ((velY < 0) && (gy <= 0 + 4)) {
			if (up != 0) { 
				reflectBall(0, up, gx, gy);
			}
		} else if (velY >= 0) {
			// velY of zero counts here too, so a rolling ball is checked against the floor on
			// every step; within 4 of the bottom edge the tile below decides.
			if (gy + 4 >= 16) { 
				if (down == 7) { 
					handleCup(gx, gy - 16);
					return;
				}

				if ((down == 1) || (down == 6) || (down == 5)) { 
					reflectBall(1, down, gx, gy);
					return;
				}

				// Over a slope or bump below, a rolling ball becomes airborne again so the slope
				// handlers can deflect it.
				if (motionState == 1) { 
					motionState = 0; 
				}

				if (down == 2) { 
					handleFallingSlope(tileRow + 1, tileCol, gx, gy - 16);
					return;
				} else if (down == 3) { 
					handleRisingSlope(tileRow + 1, tileCol, gx, gy - 16);
					return;
				} else if (down == 4) { 
					handleBump(tileRow + 1, tileCol, gx, gy - 16);
					return;
				}
			} else {
				// Away from the floor the ball is airborne.
				motionState = 0; 
			}
		}
	}

	/**
	 * The cup holes the ball only when xi lies strictly between 4 and 12; nearer its sides the cup
	 * bounces the ball like a floor. xi 8 holes, xi 3 or 13 bounces.
	 */
	private void handleCup(int xi, int yi) {
		if (xi > 4 && xi < 12) {
			reflectBall(7, 7, xi, yi);
		} else {
			reflectBall(1, 7, xi, yi);
		}
	}

	/**
	 * Flag 3 has its surface on the line x + y = 16, low at the left and high at the right.
	 * Contact is when the ball's bottom, yi + 4, reaches it: xi 6 with yi 6 gives 16 and deflects,
	 * yi 5 does not and leaves the ball airborne.
	 */
	private void handleRisingSlope(int row, int column, int xi, int yi) {
		if (((xi >= 0) && (xi + yi + 4 >= 16))) {
			reflectBall(5, 3, xi, yi);
		} else {
			motionState = 0; 
		}
	}

	/**
	 * Flag 2 has its surface on the line y = x, high at the left and low at the right; contact is
	 * when yi + 4 reaches xi, as with xi 10 and yi 6, otherwise the ball is left airborne.
	 */
	private void handleFallingSlope(int row, int column, int xi, int yi) {
		if ((xi <= 16) && (yi + 4 >= xi)) {
			reflectBall(6, 2, xi, yi);
		}
		else
			motionState = 0;
	}

	/**
	 * Only the lower half reacts: x 0 to 8 uses the handleRisingSlope diagonal, and x 8 to 16
	 * uses the handleFallingSlope one.
	 */
	private void handleBump(int row, int column, int xi, int yi) {
		// A bump reacts only when the ball's bottom is in the lower half of the tile.
		if (yi + 4 >= 8) {
			if (xi >= 0 && xi <= 8) { 
				handleRisingSlope(row, column, xi, yi);
			} else if (xi <= 16 && xi >= 8) { 
				handleFallingSlope(row, column, xi, yi);
			}
		}
	}

	// side: 0 ceiling, 1 floor, 2 left wall, 3 right wall, 5/6 slopes, 7 hole
	private void reflectBall(int side, int terrain, int gx, int gy) {
		// Each case rewrites velocity and spin for the surface hit and snaps the ball to that
		// surface from nextX or nextY. Multipliers are fractions of 4096: 2048 halves, 1229 keeps
		// 30 %, 3277 keeps 80 %.
		switch (side) {
			case 0: 
				// Ceiling: vertical speed reversed and halved, horizontal halved, ball centre put
				// 4 below the current tile's top.
				velY = -Golf.multiplyFixed(velY, 2048); 
				velX = Golf.multiplyFixed(velX, 2048); 
				m_ballY = nextY - Golf.toFixed(gy - 4); 
				break;

			case 1: 
				// 136 is a 1/30 s tick, so a bounce that would rise less than one unit in such a
				// tick turns into rolling.
				if (Golf.multiplyFixed(velY, 136) < Golf.toFixed(1)) {
					motionState = 1;
					velY = 0;
				}

				// Flag 6 stops the ball dead; flag 5 sends it sinking at 10 per second with no
				// sideways motion; an out or sinking ball loses vertical speed; any other floor
				// bounces it back at half speed.
				if (terrain == 6) { 
					velY = 0;
					velX = 0;
				} else if (terrain == 5) { 
					velY = Golf.toFixed(10);
					velX = 0; 
					inHazard = true;
				} else if (!ballOut && !inHazard)
					velY = Golf.multiplyFixed(-velY, 2048); 
				else
					velY = 0; 

				// Except in the cup or a hazard, spin is added to velX, the sum halved and half of
				// the result kept as new spin (sand skips this), and the ball rests with its
				// centre 4 above the tile's bottom.
				if ((terrain != 5) && (terrain != 7)) {
					if (m_surface != 3) {
						velX = Golf.multiplyFixed(velX + spin, 2048); 
						spin = Golf.divideFixed(velX, Golf.toFixed(2)); 
					}

					m_ballY = nextY - Golf.toFixed(gy + 4 - 16); 
				}

				if ((terrain == 7)) { 
					m_ballY = nextY - Golf.toFixed(gy + 4); 
				}

				break;

			case 2: 
				// Left wall: the rebound, spin minus velX, times 0.3 and forced positive so the
				// ball leaves rightwards; spin becomes half the vertical speed, and the ball is
				// set 4 right of the wall.
				velX = Golf.multiplyFixed(spin - velX, 1229); 
				spin = Math.abs(Golf.divideFixed(velY, Golf.toFixed(2)));
				if (velX < 0) 
					velX = (-velX);

				m_ballX = nextX - Golf.toFixed(gx - 4); 
				break;

			case 3: 
				// Right wall mirrors it: the ball leaves leftwards with spin of the opposite sign,
				// 4 left of the tile's right edge.
				velX = Golf.multiplyFixed(spin - velX, 1229); 
				spin = -Math.abs(Golf.divideFixed(velY, Golf.toFixed(2)));
				if (velX > 0) 
					velX = (-velX);

				m_ballX = nextX - Golf.toFixed(gx + 4 - 16); 
				break;

			case 5: 
				// A sand ball still at its start height moving right is set 4 left of its tile's
				// right edge before deflecting; for tileCol 5 that is x 92.
				if (m_surface == 3) {
					if (velX > 0 && Golf.fixedToInt(sandStartY) == Golf
							.fixedToInt(sandCurrentY)) 
						m_ballX = Golf.toFixed(((tileCol + 1) << 4) - (16 / 4)); 
				}

				motionState = 2; 

				int vSwap = velX; 
				// The slope mirrors the velocity across its 45-degree surface: for x + y = 16,
				// (vx, vy) becomes (-vy, -vx). This tick's gravity is added to vy first, spin is
				// mixed in, the result kept at 30 %, and the ball goes into state 2.
				int vyPerSecond = velY + Golf.multiplyFixed(614400, m_frameTime); 
				velY = Golf.multiplyFixed(-vSwap - spin, 1229); 
				velX = Golf.multiplyFixed(-vyPerSecond + spin, 1229); 
				spin = Golf.multiplyFixed(-velY, 3277) + Golf.multiplyFixed(velX, 3277); 
				break;

			case 6: 
				if (m_surface == 3) {
					if (velX < 0 && Golf.fixedToInt(sandStartY) == Golf
							.fixedToInt(sandCurrentY)) { 
						// Mirror case: a sand ball at its start height moving left is set 4 right
						// of its tile's left edge.
						m_ballX = Golf.toFixed((tileCol << 4) + 4); 
					}
				}

				motionState = 2; 

				vSwap = velX; 
				// For y = x the mirror maps (vx, vy) to (vy, vx), again with gravity, spin and the
				// 30 % factor.
				vyPerSecond = velY + Golf.multiplyFixed(614400, m_frameTime); 
				velY = Golf.multiplyFixed(vSwap + spin, 1229); 
				velX = Golf.multiplyFixed(vyPerSecond + spin, 1229); 
				spin = Golf.multiplyFixed(velY, 3277) + Golf.multiplyFixed(velX, 3277); 
				break;
			case 7:
				velY = 0;
				velX = 0;

				// A holed ball is parked 2 px below level.cupY, the golfCards[0] spot.
				// Physics is skipped while holed is set.
				m_ballY = level.cupY + Golf.toFixed(2); 
				m_ballX = level.cupX; 
				spin = 0;
				holed = true; 
				break;
			default:
				break;
		}

		// Set for every side, unknown ones included, so any call ends the current step.
		hitWall = true; 
	}

	/**
	 * Deletes one letter, committing a pending multi-tap letter first. At cursor 0 the letter
	 * under the cursor goes; on the last letter that letter goes and the cursor steps back;
	 * otherwise the letter before the cursor goes. With "abc" and the cursor at 3, the cursor
	 * moves to 2 and 'c' is removed.
	 */
	private void deleteNameChar() {
		if (showCommit)
			commitTyping();

		if (nameLength > 0) {
			if (cursorPos == 0) {
				nameBuffer.deleteCharAt(0);
			} else {
				if (cursorPos == nameLength - 1) {
					nameBuffer.deleteCharAt(cursorPos--);
				}
				else {
					cursorPos--;
					nameBuffer.deleteCharAt(cursorPos);
				}
			}
			nameLength--;
		}
	}

	/**
	 * Drops the thread reference only; run keeps looping until running becomes false.
	 */
	public final void stopGame() {
		gameThread = null;
	}

	/**
	 * Draws the up and down scroll arrows side by side above the soft keys, from sprite row 60 for
	 * a direction that can scroll and row 67 for one that cannot.
	 */
	private void drawArrowButtons(Graphics g, boolean leftActive,
			boolean rightActive) {
		if (leftActive) {
			drawSpriteRegion(g, spritesImage, 0, 60, 11, 7, (screenWidth >> 1) - 8, screenHeight - 24);
		} else {
			drawSpriteRegion(g, spritesImage, 0, 67, 11, 7, (screenWidth >> 1) - 8, screenHeight - 24);
		}

		if (rightActive) {
			drawSpriteRegion(g, spritesImage, 11, 60, 11, 7, (screenWidth >> 1) + 3, screenHeight - 24);
			return;
		}

		drawSpriteRegion(g, spritesImage, 11, 67, 11, 7, (screenWidth >> 1) + 3, screenHeight - 24);
	}

	/**
	 * Fills a box and draws light top and left edges and dark bottom and right edges; the lines
	 * reach x + w and y + h, one pixel past the fill.
	 */
	private void drawBevelBox(Graphics g, int x, int y, int w, int h) {
		g.setColor(0xDDCC88);
		g.fillRect(x, y, w, h);
		g.setColor(0xFFFFBB);
		g.drawLine(x, y, x + w, y);
		g.drawLine(x, y, x, y + h);
		g.setColor(0xAA9955);
		g.drawLine(x + w, y, x + w, y + h);
		g.drawLine(x, y + h, x + w, y + h);
	}

	/**
	 * Names what the round unlocked, matching the flag showLeaderboard sets: course 1 or 2 names
	 * the next course (entries 30, 31), with entry 24, the second mode item, added in wind mode;
	 * plain course 3 names course 1 with entry 24. Spanish splits the two labels over two lines,
	 * and entry 49 goes underneath.
	 */
	private void drawMenuPrompts(Graphics g) {
		g.setColor(0xFFFFFF);

		if (m_courseIndex == 1) { 
			if (useWind) {
				if (v_language == 61) {
					g.drawString(currentNames[30], screenWidth >> 1,
							(screenHeight - 50), Graphics.HCENTER | Graphics.BOTTOM);
					g.drawString(currentNames[24], screenWidth >> 1,
							(screenHeight - 36), Graphics.HCENTER | Graphics.BOTTOM);
				} else {
					g.drawString(currentNames[30] + " "
							+ currentNames[24], screenWidth >> 1,
							(screenHeight - 40), Graphics.HCENTER | Graphics.BOTTOM);
				}
			} else
				g.drawString(currentNames[30], screenWidth >> 1, (screenHeight - 40),
						Graphics.HCENTER | Graphics.BOTTOM);

			g.drawString(currentNames[49], screenWidth >> 1, (screenHeight - 23),
					Graphics.HCENTER | Graphics.BOTTOM);
			return;
		}

		if (m_courseIndex == 2) { 
			if (useWind) {
				if (v_language == 61) {
					g.drawString(currentNames[31], screenWidth >> 1,
							(screenHeight - 50), Graphics.HCENTER | Graphics.BOTTOM);
					g.drawString(currentNames[24], screenWidth >> 1,
							(screenHeight - 36), Graphics.HCENTER | Graphics.BOTTOM);
				} else {
					g.drawString(currentNames[31] + " "
							+ currentNames[24], screenWidth >> 1,
							(screenHeight - 40), Graphics.HCENTER | Graphics.BOTTOM);
				}
			} else
				g.drawString(currentNames[31], screenWidth >> 1, (screenHeight - 40),
						Graphics.HCENTER | Graphics.BOTTOM);

			g.drawString(currentNames[49], screenWidth >> 1, (screenHeight - 23),
					Graphics.HCENTER | Graphics.BOTTOM);
			return;
		}

		if (m_courseIndex == 3 && !useWind) { 
			if (v_language == 61) {
				g.drawString(currentNames[29], screenWidth >> 1, (screenHeight - 50),
						Graphics.HCENTER | Graphics.BOTTOM);
				g.drawString(currentNames[24], screenWidth >> 1,
						(screenHeight - 36), Graphics.HCENTER | Graphics.BOTTOM);
			} else {
				g.drawString(currentNames[29] + " "
						+ currentNames[24], screenWidth >> 1,
						(screenHeight - 40), Graphics.HCENTER | Graphics.BOTTOM);
			}

			g.drawString(currentNames[49], screenWidth >> 1, (screenHeight - 23),
					Graphics.HCENTER | Graphics.BOTTOM);
		}
	}

	/**
	 * Draws rows v_menuTop to menuEnd, 23 px apart from y 45, each with a black outline from four
	 * offset copies and the cursor row in green. The options screen adds a right-aligned on or off
	 * label (entries 11 and 12); the language screen adds a 12 px flag cut by index; the
	 * player-count screen prefixes the count.
	 */
	private void drawMenuItems(Graphics g) {
		String s = null;
		g.setFont(smallFont);
		boolean isEnabled = false;

		for (int i = v_menuTop; i < menuEnd; i++) {
			s = currentNames[menuItems[i]];
			int y = 45 + 23 * (i - v_menuTop);

			if (menuScreen == 3) {
				switch (menuItems[i]) {
					case 7:
						isEnabled = musicOn;
						break;
					case 8:
						isEnabled = vibrationOn;
						break;
					case 9:
						isEnabled = soundOn;
						break;
					case 10:
						isEnabled = hintsOn;
						break;
				}

				g.setColor(0x000000);
				g.drawString(s, 24, y - 1, Graphics.LEFT
						| Graphics.TOP);
				g.drawString(currentNames[isEnabled ? 11 : 12],
						screenWidth - 25 - 1, y - 1,
						Graphics.RIGHT | Graphics.TOP);

				g.drawString(s, 26, y + 1, Graphics.LEFT
						| Graphics.TOP);
				g.drawString(currentNames[isEnabled ? 11 : 12],
						screenWidth - 25 + 1, y + 1,
						Graphics.RIGHT | Graphics.TOP);

				g.drawString(s, 26, y - 1, Graphics.LEFT
						| Graphics.TOP);
				g.drawString(currentNames[isEnabled ? 11 : 12],
						screenWidth - 25 + 1, y - 1,
						Graphics.RIGHT | Graphics.TOP);

				g.drawString(s, 24, y + 1, Graphics.LEFT
						| Graphics.TOP);
				g.drawString(currentNames[isEnabled ? 11 : 12],
						screenWidth - 25 - 1, y + 1,
						Graphics.RIGHT | Graphics.TOP);

				if (i == v_menuCursor)
					g.setColor(0x0CE084);
				else
					g.setColor(0xffffff);

				g.drawString(s, 25, y, Graphics.LEFT
						| Graphics.TOP);
				g.drawString(currentNames[isEnabled ? 11 : 12],
						screenWidth - 25, y,
						Graphics.RIGHT | Graphics.TOP);
			} else {
				if (menuScreen == 59)
					drawSpriteRegion(g, splashScreen, 12 * i, 0, 12, 9, 35, y + 2);
				else if (menuScreen == 1)
					s = (i + 1) + " " + s;

				g.setColor(0x000000);
				g.drawString(s, (screenWidth >> 1) - 1, y - 1,
						Graphics.TOP | Graphics.HCENTER);
				g.drawString(s, (screenWidth >> 1) + 1, y + 1,
						Graphics.TOP | Graphics.HCENTER);
				g.drawString(s, (screenWidth >> 1) + 1, y - 1,
						Graphics.TOP | Graphics.HCENTER);
				g.drawString(s, (screenWidth >> 1) - 1, y + 1,
						Graphics.TOP | Graphics.HCENTER);

				if (i == v_menuCursor)
					g.setColor(0x0CE084);
				else
					g.setColor(0xffffff);

				g.drawString(s, (screenWidth >> 1), y, Graphics.TOP
						| Graphics.HCENTER);
			}
		}
	}

	/**
	 * Clips to the target rectangle and offsets the whole image so the source region lands at x,
	 * y. Leaves the clip at the play area.
	 */
	private void drawSpriteRegion(Graphics g, Image image, int srcX, int srcY,
			int width, int height, int x, int y) {
		g.setClip(x, y, width, height);
		g.drawImage(image, -srcX + x, -srcY + y, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Draws the current player's card: holes 1 to 5 and 6 to 9 in two rows with par beneath, and
	 * strokes for each hole played, green under par, red over, black at par. The last box shows
	 * totalStrokes as a score against par, E when even.
	 */
	private void drawScorecard(Graphics g) {
		g.setColor(0x000000);
		g.fillRect(0, 0, screenWidth, screenHeight);

		g.setColor(0xFFFFFF);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
		String s;

		if (m_courseIndex == 1) {
			s = currentNames[29];
		} else if (m_courseIndex == 2) {
			s = currentNames[30];
		} else {
			s = currentNames[31];
		}

		g.drawString(s + " : " + currentNames[33] + " " + holeNumber, 8, 5, Graphics.LEFT | Graphics.TOP);
		// currentPlayer here is the card being shown; processKeyPress steps it through the players
		// while gameState is 5.
		String s1 = currentNames[20] + " " + currentPlayer;
		g.drawString(s1 + " - " + golfCards[currentPlayer].playerName, 8, 25, Graphics.LEFT | Graphics.TOP);

		drawBevelBox(g, 1, 45, 174, 135);

		for (int i = 0; i < 5; i++)
			drawBevelBox(g, 40 + (i * 22), 49, 22, 25);

		for (int i = 0; i < 4; i++)
			drawBevelBox(g, 40 + (i * 22), 114, 22, 25);

		drawBevelBox(g, 128, 114, 44, 41); 

		g.setColor(0x8899DD);
		g.fillRect(1, 75, 174, 16);
		g.fillRect(1, 140, 126, 16);

		g.setColor(0xBBCCFF);
		g.fillRect(1, 75, 1, 16);
		g.fillRect(1, 140, 1, 16);

		g.setColor(0x5577BB);
		g.fillRect(174, 75, 1, 16);

		g.setColor(0xFFFFFF);

		for (int i = 0; i < 5; i++)
			g.fillRect(41 + (i * 22), 91, 20, 22);

		for (int i = 0; i < 4; i++)
			g.fillRect(41 + (i * 22), 157, 20, 22);

		g.fillRect(129, 157, 42, 22);

		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
		g.setColor(0x886633);
		g.drawString(currentNames[33], 8, 54, Graphics.LEFT | Graphics.TOP);
		g.drawString(currentNames[33], 8, 120, Graphics.LEFT | Graphics.TOP);
		g.drawString(currentNames[52], 131, 136, Graphics.LEFT | Graphics.TOP);

		for (int i = 0; i < 5; i++) {
			g.drawString("" + (i + 1), 51 + (22 * i), 54, Graphics.TOP | Graphics.HCENTER);
		}

		for (int i = 0; i < 4; i++) {
			g.drawString("" + (i + 6), 51 + (22 * i), 120, Graphics.TOP | Graphics.HCENTER);
		}

		g.setColor(0x334499);
		g.drawString(currentNames[34], 13, 74, Graphics.LEFT | Graphics.TOP);
		g.drawString(currentNames[34], 13, 139, Graphics.LEFT | Graphics.TOP);

		for (int i = 0; i < 5; i++) {
			g.drawString("" + parTable[i], 51 + (22 * i), 74, Graphics.TOP | Graphics.HCENTER);
		}

		for (int i = 0; i < 4; i++) {
			g.drawString("" + parTable[i + 5], 51 + (22 * i), 139, Graphics.TOP | Graphics.HCENTER);
		}

		int strokes;

		// Covers holes up to and including the current one, because nextHole raises holeNumber
		// only after the scorecard is dismissed.
		for (int holes = 0; holes < holeNumber; holes++) {
			strokes = golfCards[currentPlayer].holeStrokes[holes];

			if (strokes < parTable[holes]) {
				g.setColor(0x00FF00);
			} else if (strokes > parTable[holes]) {
				g.setColor(0xFF0000);
			} else {
				g.setColor(0x000000);
			}

			if (holes < 5) {
				g.drawString("" + strokes, 51 + (22 * holes), 94, Graphics.TOP | Graphics.HCENTER);
			} else {
				g.drawString("" + strokes, 51 + (22 * (holes - 5)), 160, Graphics.TOP | Graphics.HCENTER);
			}
		}

		if (golfCards[currentPlayer].totalStrokes == 0) {
			g.setColor(0x000000); 
			g.drawString("E", 150, 160, Graphics.TOP | Graphics.HCENTER);
			return;
		} else if (golfCards[currentPlayer].totalStrokes < 0) {
			g.setColor(0x00FF00); 
		} else {
			g.setColor(0xFF0000); 
		}

		g.drawString("" + golfCards[currentPlayer].totalStrokes, 150, 160, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Draws the screen title in the large font with a black outline; name screens 105 to 108 show
	 * entry 20 and the player number, other screens use menuScreen itself as the currentNames
	 * index.
	 */
	private void drawTitleLabel(Graphics g) {
		String s = null;

		switch (menuScreen) {
			case 105:
				s = currentNames[20] + " 1";
				break;
			case 106:
				s = currentNames[20] + " 2";
				break;
			case 107:
				s = currentNames[20] + " 3";
				break;
			case 108:
				s = currentNames[20] + " 4";
				break;
			default:
				s = currentNames[menuScreen];
				break;
		}

		g.setFont(bigFont);
		g.setColor(0x000000);
		g.drawString(s, (screenWidth >> 1) - 1, 9, Graphics.TOP
				| Graphics.HCENTER);
		g.drawString(s, (screenWidth >> 1) + 1, 11, Graphics.TOP
				| Graphics.HCENTER);
		g.drawString(s, (screenWidth >> 1) + 1, 9, Graphics.TOP
				| Graphics.HCENTER);
		g.drawString(s, (screenWidth >> 1) - 1, 11, Graphics.TOP
				| Graphics.HCENTER);
		g.setColor(0xffffff);
		g.drawString(s, (screenWidth >> 1), 10, Graphics.TOP
				| Graphics.HCENTER);
	}

	/**
	 * Draws the outlined soft key labels in the bottom corners; -1 hides a side.
	 */
	private void drawSoftKeyLabels(Graphics g) {
		g.setFont(smallFont);

		if (m_leftSoftKey >= 0) {
			g.setColor(0x000000);
			g.drawString(currentNames[m_leftSoftKey], 4, screenHeight - 2 - 1,
					Graphics.BOTTOM | Graphics.LEFT);
			g.drawString(currentNames[m_leftSoftKey], 6, screenHeight - 2 + 1,
					Graphics.BOTTOM | Graphics.LEFT);
			g.drawString(currentNames[m_leftSoftKey], 6, screenHeight - 2 - 1,
					Graphics.BOTTOM | Graphics.LEFT);
			g.drawString(currentNames[m_leftSoftKey], 4, screenHeight - 2 + 1,
					Graphics.BOTTOM | Graphics.LEFT);
			g.setColor(0xffffff);
			g.drawString(currentNames[m_leftSoftKey], 5, screenHeight - 2,
					Graphics.BOTTOM | Graphics.LEFT);
		}

		if (m_rightSoftKey >= 0) {
			g.setColor(0x000000);
			g.drawString(currentNames[m_rightSoftKey], screenWidth - 5 - 1,
					screenHeight - 2 - 1, Graphics.BOTTOM | Graphics.RIGHT);
			g.drawString(currentNames[m_rightSoftKey], screenWidth - 5 + 1,
					screenHeight - 2 + 1, Graphics.BOTTOM | Graphics.RIGHT);
			g.drawString(currentNames[m_rightSoftKey], screenWidth - 5 + 1,
					screenHeight - 2 - 1, Graphics.BOTTOM | Graphics.RIGHT);
			g.drawString(currentNames[m_rightSoftKey], screenWidth - 5 - 1,
					screenHeight - 2 + 1, Graphics.BOTTOM | Graphics.RIGHT);
			g.setColor(0xffffff);
			g.drawString(currentNames[m_rightSoftKey], screenWidth - 5,
					screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	/**
	 * Black copies at the four diagonal offsets form a one-pixel outline behind the coloured text;
	 * drawOutlinedEntry does the same for a currentNames entry.
	 */
	private void drawOutlinedString(Graphics g, String text, int x, int y,
			int color, int anchor) {
		g.setColor(0x000000);
		g.drawString(text, x - 1, y - 1, anchor);
		g.drawString(text, x + 1, y + 1, anchor);
		g.drawString(text, x + 1, y - 1, anchor);
		g.drawString(text, x - 1, y + 1, anchor);
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}

	private void drawOutlinedEntry(Graphics g, int index, int x, int y,
			int color, int anchor) {
		g.setColor(0x000000);
		g.drawString(currentNames[index], x - 1, y - 1, anchor);
		g.drawString(currentNames[index], x + 1, y + 1, anchor);
		g.drawString(currentNames[index], x + 1, y - 1, anchor);
		g.drawString(currentNames[index], x - 1, y + 1, anchor);
		g.setColor(color);
		g.drawString(currentNames[index], x, y, anchor);
	}

	/**
	 * Draws entry 25 above a box holding the name. Without a pending letter the whole name is
	 * drawn and a cursor bar at cursorPos blinks every 512 ms; with one, the letters before it,
	 * the pending letter in green and the rest are drawn separately.
	 */
	public final void drawNameInput(Graphics g, int x, int y) {
		g.setColor(0xffffff);
		drawOutlinedEntry(g, 25, screenWidth >> 1, y - 20, 0xffffff, Graphics.HCENTER
				| Graphics.BOTTOM);

		g.drawRect(15, y - 2, screenWidth - 30, 20);

		String s = null;
		g.setFont(smallFont);
		Font f = smallFont;

		if (!showCommit) {
			g.setColor(0xffffff);
			s = nameBuffer.toString();
			g.drawString(s, x, y, Graphics.LEFT
					| Graphics.TOP);
			int offset = 0;
			int w = 0;

			// Adds character widths up to the cursor; the slot past the last letter counts 7 px.
			for (int i = 0; i <= nameLength; i++) {
				if (i == nameLength) {
					w = 7;
				} else {
					w = f.charWidth(nameBuffer.charAt(i)); 
				}

				if (i == cursorPos) {
					// blinking cursor
					if (((System.currentTimeMillis() - lastTypeTime) >> 9) % 2L == 0L) {
						g.setColor(0x0CE084);
						g.drawRect(x + offset - 1, y, 1, f.getHeight());
					}

					return;
				}

				offset += w;
			}

			return;
		}

		// In this branch cursorPos indexes the pending letter, so cursorPos + 1 is at most
		// nameLength.
		s = nameBuffer.toString();

		g.setColor(0xffffff);
		g.drawString(s.substring(0, cursorPos), x, y, Graphics.LEFT
				| Graphics.TOP);

		for (int i = 0; i < cursorPos; i++) {
			x += f.charWidth(nameBuffer.charAt(i));
		}

		g.setColor(0x0CE084);
		g.drawString(s.substring(cursorPos, cursorPos + 1), x, y,
				Graphics.LEFT | Graphics.TOP);
		x += f.charWidth(nameBuffer.charAt(cursorPos));

		g.setColor(0xffffff);
		g.drawString(s.substring(cursorPos + 1, nameLength), x, y,
				Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * Paints the current menu screen on a cleared background; each case draws only its own layout.
	 */
	private void drawScreen(Graphics g) {
		clearBackground(g);

		switch (menuScreen) {
			case 0:
			case 1:
			case 3:
			case 22:
			case 28:
			case 54:
			case 59:
				drawTitleLabel(g);
				drawMenuItems(g);
				drawSoftKeyLabels(g);
				return;

			case 2: { 
				if (level.background != null) {
					g.drawImage(level.background, 0, 0, Graphics.TOP | Graphics.LEFT);
					drawTitleLabel(g);
					drawSoftKeyLabels(g);

					// Five rows for course index 0 to 2 (slots 0-4, 5-9, 10-14); listing stops at
					// the first empty name, and an empty slot 0 shows entry 27 instead.
					int firstSlot = m_courseIndex * 5 + v_menuTop;
					int endSlot = firstSlot + 5;

					for (int i = firstSlot; i < endSlot; i++) {
						if (null != scoreNames[i]) {
							g.drawString(scoreNames[i], 10, 45 + (23 * (i -
									firstSlot)), Graphics.LEFT | Graphics.TOP);
							g.drawString("" + scores[i], (screenWidth - 10), 45 +
									(23 * (i - firstSlot)), Graphics.RIGHT | Graphics.TOP);
						} else {
							if (i == 0) {
								g.drawString(currentNames[27],
										screenWidth >> 1, (screenHeight >> 1),
										Graphics.TOP | Graphics.HCENTER);
							}

							break;
						}
					}

					// Left and right arrows use different sprite cells depending on whether
					// another course lies that way.
					if (m_courseIndex > 0) {
						drawSpriteRegion(g, spritesImage, 22, 60, 7, 11, (screenWidth >> 1) - 8, screenHeight - 13);
					} else {
						drawSpriteRegion(g, spritesImage, 29, 60, 7, 11, (screenWidth >> 1) - 8, screenHeight - 13);
					}

					if (m_courseIndex < 2) {
						drawSpriteRegion(g, spritesImage, 36, 60, 7, 11, (screenWidth >> 1) + 3, screenHeight - 13);
						return;
					}

					drawSpriteRegion(g, spritesImage, 43, 60, 7, 11, (screenWidth >> 1) + 3, screenHeight - 13);
					return;
				}
				break;
			}

			case 4:
			case 24:
			case 38:
			case 51: { 
				// Help and about draw on black; the two locked-content texts draw over the
				// background loaded for them.
				if (menuScreen != 4 && menuScreen != 51) {
					g.drawImage(level.background, 0, 0, Graphics.TOP | Graphics.LEFT);
				} else {
					clearBackground(g);
				}

				drawTitleLabel(g);
				drawSoftKeyLabels(g);
				drawHelpText(g);
				return;
			}

			// Yes/no screen reached from pause item 5: select goes to the main menu, the back key
			// returns to the pause menu.
			case 5: {
				g.setFont(bigFont);
				g.setColor(0xffffff);
				g.drawString(currentNames[26], screenWidth >> 1, (screenHeight >>
						1) - 10, Graphics.TOP | Graphics.HCENTER);
				g.drawString(currentNames[50], screenWidth >> 1, (screenHeight >>
						1) + 7, Graphics.TOP | Graphics.HCENTER);
				drawSoftKeyLabels(g);
				return;
			}

			case 55:
				g.setFont(bigFont);
				g.setColor(0xffffff);

				// Language 61 wraps the question in inverted and normal question marks.
				if (v_language == 61) {
					g.drawString("\u00bf" + currentNames[55] + "?",
							screenWidth >> 1, (screenHeight >> 1) - 10, Graphics.TOP | Graphics.HCENTER);
				} else {
					g.drawString(currentNames[55] + "?", screenWidth >> 1,
							(screenHeight >> 1) - 10, Graphics.TOP | Graphics.HCENTER);
				}

				drawSoftKeyLabels(g);
				break;

			// Three regions of splash.png, each shown 2 seconds by updateMenus; nothing is drawn
			// if the image failed to load.
			case 101:
				if (splashScreen != null) {
					drawSpriteRegion(g, splashScreen, 0, 0, 128, 44, (screenWidth - 128) >> 1,
							(screenHeight - 44) >> 1);
					return;
				}

				break;

			case 102:
				if (splashScreen != null) {
					drawSpriteRegion(g, splashScreen, 0, 44, 128, 98, (screenWidth - 128) >> 1,
							(screenHeight - 98) >> 1);
					return;
				}

				break;

			case 103:
				if (splashScreen != null) {
					drawSpriteRegion(g, splashScreen, 0, 142, 128, 117, (screenWidth - 128) >> 1,
							(screenHeight - 117) >> 1);
					return;
				}

				break;

			case 105:
			case 106:
			case 107:
			case 108:
				drawTitleLabel(g);
				drawSoftKeyLabels(g);
				drawNameInput(g, 20, (screenHeight >> 1) + 2);
				return;
			default:
				break;
		}
	}

	/**
	 * Black, except the third splash screen, which gets a light blue backdrop.
	 */
	private void clearBackground(Graphics g) {
		if (menuScreen == 103) {
			g.setColor(0x729AFE);
		} else {
			g.setColor(0x000000);
		}

		g.fillRect(0, 0, screenWidth, screenHeight);
	}

	// Help text is stored as ';'-separated lines; eight lines are shown per page.
	private void drawHelpText(Graphics g) {
		if (null == helpText)
			return;

		char[] textLines = helpText.toCharArray();

		if (null == textLines)
			return;

		int pos = 0;
		int len = 0;
		int y = 45;

		g.setColor(0xffffff);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));

		// Skips textScroll lines by hopping past each ';'.
		for (int i = 0; i < textScroll; i++) {
			len = helpText.indexOf(';', pos) - pos;
			pos += len + 1;
		}

		// Up to 8 lines, 17 px apart; an empty line draws nothing but keeps its row.
		for (int i = textScroll; i < textScroll + 8 && pos < textLines.length;
				i++) {
			len = helpText.indexOf(';', pos) - pos;

			if (len > 0) {
				g.drawChars(textLines, pos, len, screenWidth >> 1, y, Graphics.TOP |
						Graphics.HCENTER);
			}

			pos += len + 1;
			y += 17;
		}

		// The down arrow is active while text remains after this page.
		drawArrowButtons(g, textScroll > 0, pos < textLines.length);
	}

	/**
	 * Ends a nine-hole round: shows the results screen in its loading state, unlocks the next
	 * course if earned and saves, then merges the players into the high scores.
	 */
	private void showLeaderboard() {
		gameState = 9;
		loading = true;
		showPrompt = false; 
		// Painted at once so the loading messages are visible during the record store writes
		// below.
		repaint();
		serviceRepaints();

		// Runs only while the course this round can unlock is still locked. A player finishing at
		// or under par (totalStrokes <= 0) sets saveFlags[m_courseIndex], which with courses
		// numbered from 1 is the next course's flag, or the flag 3 places further in wind play;
		// plain course 3 sets flag 3, the first wind course.
		if ((saveFlags[m_courseIndex] == 0) || (useWind && (m_courseIndex < 3) &&
				(saveFlags[3 + m_courseIndex] == 0))) {
			for (int i = golfCards.length - 1; i > 0; i--) {
				if (golfCards[i].totalStrokes <= 0) {
					showPrompt = true;

					if (useWind) {
						saveFlags[3 + m_courseIndex] = 1;
					} else {
						saveFlags[m_courseIndex] = 1;
					}

					break;
				}
			}

			// Options are saved whenever this branch runs, even if no player qualified.
			saveOptions();
		}

		loading = false;
		insertHighScore();
	}

	/**
	 * Mirrors angles past 90 into 0 to 90 before projecting a length of 30, then negates x: 135
	 * projects as 45 and the marker goes left.
	 */
	private void updateAimVector() {
		int vx;
		int vy;

		int comparisonAngle = Golf.toFixed(90); 
		int adjustedAngle = angle > comparisonAngle ? comparisonAngle
				- (angle - comparisonAngle) : angle;
		vx = Golf.projectX(30, adjustedAngle);
		vy = Golf.projectY(30, adjustedAngle);

		if (adjustedAngle != angle) { 
			vx = -vx;
		}

		aimX = vx; 
		aimY = vy;
	}

	/**
	 * Returns the pos-th lower-case letter on a phone keypad key, or '\0' for a key without
	 * letters or a pos past its letters; keys 7 and 9 have four.
	 */
	private char getMultiTapChar(int keypad, int pos) {
		char c = '\0';

		switch (keypad) {
			case 2:
				if (pos < 3) {
					c = "abc".charAt(pos);
				}

				break;
			case 3:
				if (pos < 3) {
					c = "def".charAt(pos);
				}

				break;
			case 4:
				if (pos < 3) {
					c = "ghi".charAt(pos);
				}

				break;
			case 5:
				if (pos < 3) {
					c = "jkl".charAt(pos);
				}

				break;
			case 6:
				if (pos < 3) {
					c = "mno".charAt(pos);
				}

				break;
			case 7:
				if (pos < 4) {
					c = "pqrs".charAt(pos);
				}

				break;
			case 8:
				if (pos < 3) {
					c = "tuv".charAt(pos);
				}

				break;
			case 9:
				if (pos < 4) {
					c = "wxyz".charAt(pos);
				}

				break;
		}

		return c;
	}

	/**
	 * Number of letters on a key, used to wrap charIndex; -1 for keys without letters.
	 */
	private int getMultiTapCycle(int keypad) {
		int cycle = -1;

		switch (keypad) {
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 8:
				cycle = 3;
				break;
			case 7:
			case 9:
				cycle = 4;
				break;
		}

		return cycle;
	}

	/**
	 * Stops and releases the player and schedules another start ten ticks later through
	 * musicDelay; any exception, a null music included, is swallowed.
	 */
	private void stopMusic() {
		try {
			music.stop();
			music.deallocate();
			music.deallocate();
			musicDelay = 10;
		} catch (Exception e) {
		}
	}

	/**
	 * Handles the latest press and release once per tick on the game thread. Menus go to
	 * handleFireKey; in play the right soft key pauses and other keys act by gameState; a release
	 * stops turning or stops look-around scrolling.
	 */
	private void processKeyPress() {
		if (keyDown) {
			keyDown = false;

			if (inMenu)
				handleFireKey();
			else if (keyCode == -7) 
				openPauseMenu();
			else {
				// direction keys while aiming switch to looking around the course
				if ((gameState == 2) && (!shotTaken)) {
					boolean scroll = false;
					if (keyCode < 0 && keyCode != -6) {
						if ((keyAction == Canvas.UP) || (keyAction == Canvas.DOWN)
								|| (keyAction == Canvas.LEFT) || (keyAction == Canvas.RIGHT)) {
							scroll = true;
						}
					}

					// Entering state 3 here lets the switch below treat the same key as a scroll
					// direction at once.
					if (scroll) {
						gameState = 3;
						meterAnim.play(0, 0, 0, false); 
						// Base look-around speed; updateGame triples it after one second.
						scrollSpeed = 24576;
						timerStart = System.currentTimeMillis();
					}
				}

				switch (gameState) {
					case 2: 
						// The left soft key toggles timed mode, but not mid-charge or in sand.
						if (keyCode == -6) {
							if (!charging && m_surface != 3) { 
								timerMode = !timerMode;
							}
						} else if (keyCode == KEY_NUM4) {
							m_aimDir = -1;
							turnAround();
						} else if (keyCode == KEY_NUM6) {
							m_aimDir = 1;
							turnAround();
						} else if ((keyCode == KEY_NUM5) ||
								(keyAction == Canvas.FIRE)) {
							// The first select press starts the meter and charging; the second
							// takes the shot.
							if (!charging) {
								if (m_surface == 3) {
									meterAnim.play(2, 1, 0, false); 
								} else {
									meterAnim.play(0, 1, 0, false);
								}

								charging = true;
							}  
							else {
								if (!shotTaken) {
									takeShot();
								}
							}
						}

						break;

					case 3: { 
						boolean quit = false;
						if (keyCode < 0) {
							if (keyAction == Canvas.UP) {
								level.scrollDy = scrollSpeed;
								level.scrollDx = 0;
							} else if (keyAction == Canvas.DOWN) {
								level.scrollDy = -scrollSpeed;
								level.scrollDx = 0;
							} else if (keyAction == Canvas.LEFT) {
								level.scrollDx = scrollSpeed;
								level.scrollDy = 0;
							} else if (keyAction == Canvas.RIGHT) {
								level.scrollDx = -scrollSpeed;
								level.scrollDy = 0;
							} else
								quit = true;
						} else
							quit = true;

						// Any other key leaves look-around: the view recentres if the ball is
						// within 10 px of an edge and aiming resumes; select restarts the meter,
						// any other key drops charging.
						if (quit) {
							int screenX = Golf.fixedToInt(m_ballX + level.scrollX);
							int screenY = Golf.fixedToInt(m_ballY + level.scrollY);

							if (((screenX - 10 < 0) ||
									(screenX + 10 > screenWidth)) ||
									((screenY - 10 < 0) ||
											(screenY + 10 > screenHeight))) {
								level.dragTo(m_ballX, m_ballY, angle, true);
							}

							gameState = 2;
							if ((keyCode != KEY_NUM5) &&
									(keyAction != Canvas.FIRE)) {
								charging = false;
							} else if (m_surface == 3) {
								meterAnim.play(2, 1, 0, false); 
							} else {
								meterAnim.play(0, 1, 0, false); 
							}

							// The power bar starts again from 1 either way.
							chargeLevel = 1;
							chargeStep = 1;
						}

						break;
					}

					case 5: 
						// Each press in the scorecard state shows the next player's card; after
						// the last, the next hole loads.
						if (++currentPlayer >= golfCards.length) {
							nextHole();
						}

						break;

					case 9: 
						// On the results screen the left soft key opens the menu, going straight
						// to the main menu rather than the pause list.
						if (keyCode == -6) {
							openPauseMenu();
							setScreen(0);
						}

						break;
				}
			}
		}

		// A release acts whatever key it was, since keyReleased does not record it.
		if (keyUp) {
			keyUp = false;

			if (!inMenu) {
				switch (gameState) {
					case 2: 
					case 12: 
						m_aimDir = 0;
						break;
					case 3: 
						scrollSpeed = 24576;
						timerStart = System.currentTimeMillis();
						level.scrollDx = 0;
						level.scrollDy = 0;
						return;
				}
			}
		}
	}

	/**
	 * Number keys 2 to 9 type letters; keyCode - (KEY_NUM2 - 2) gives the digit, as KEY_NUM0 to
	 * KEY_NUM9 are the codes of '0' to '9'. Left and right move the cursor within 0 to nameLength,
	 * committing a pending letter first.
	 */
	private void handleTextKey() {
		if (keyCode > 0) {
			switch (keyCode) {
				case KEY_NUM2:
				case KEY_NUM3:
				case KEY_NUM4:
				case KEY_NUM5:
				case KEY_NUM6:
				case KEY_NUM7:
				case KEY_NUM8:
				case KEY_NUM9:
					typeNameChar(keyCode - (KEY_NUM2 - 2));
					break;
			}

			return;
		}

		switch (keyAction) {
			case Canvas.LEFT:
				if (showCommit)
					commitTyping();

				if (--cursorPos < 0)
					cursorPos = 0;

				break;

			case Canvas.RIGHT:
				if (showCommit)
					commitTyping();

				cursorPos++;

				if (cursorPos > nameLength)
					cursorPos = nameLength;

				break;
		}
	}

	/**
	 * Handles keys on menu screens: the first branch covers navigation and the back key, the
	 * select branch below runs for the left soft key or a negative code with the FIRE action.
	 * Number keys have positive codes, so KEY_NUM5 never selects here and can type on name
	 * screens.
	 */
	private void handleFireKey() {
		if (keyCode != -6 && (keyCode >= 0 || keyAction != Canvas.FIRE)) {
			// Back key: on name screens it deletes a letter and leaves only when the name is
			// already empty; elsewhere it goes to backMenuScreen if one is set.
			if (keyCode == -7) { 
				switch (menuScreen) {
					case 105:
					case 106:
					case 107:
					case 108:
						if (nameBuffer.length() > 0) {
							deleteNameChar();

							// With the name now empty only the back label shows, as select needs a
							// letter.
							if (nameBuffer.length() == 0) {
								m_leftSoftKey = -1;
								m_rightSoftKey = 14;
								return;
							}

							break;
						}

						setScreen(backMenuScreen);
						return;

					default:
						if (backMenuScreen >= 0) {
							setScreen(backMenuScreen);
							return;
						}

						break;
				}
			} else {
				switch (menuScreen) {
					case 0:
					case 1:
					case 3:
					case 22:
					case 28:
					case 54:
					case 59:
						switch (keyAction) {
							// Up from the top wraps to the last item and shows the last six; down
							// from the bottom wraps to the top; otherwise the six-row window
							// follows the cursor.
							case Canvas.UP:
								if (v_menuCursor > 0) {
									v_menuCursor--;

									if (v_menuCursor < v_menuTop) {
										v_menuTop--;
										menuEnd--;
									}

									break;
								}

								v_menuCursor = menuSize - 1;
								menuEnd = menuSize;
								v_menuTop = menuEnd - 6;

								if (v_menuTop < 0)
									v_menuTop = 0;

								break;

							case Canvas.DOWN:
								if (v_menuCursor < menuSize - 1) {
									v_menuCursor++;

									if (v_menuCursor >= menuEnd) {
										v_menuTop++;
										menuEnd++;
									}

									break;
								}

								v_menuCursor = 0;
								v_menuTop = 0;

								menuEnd = v_menuTop + 6;

								if (menuEnd > menuSize)
									menuEnd = menuSize;

								break;
						}

						return;

					case 2:
						switch (keyAction) {
							case Canvas.UP:
								if (v_menuTop > 0) {
									v_menuTop--;
									menuEnd--;
									return;
								}

								break;
							case Canvas.LEFT:
								// Left and right move between course indexes 0 to 2 and load that
								// course's background, which loadBackground numbers from 1.
								if (m_courseIndex > 0) {
									m_courseIndex--;
									level.loadBackground(m_courseIndex + 1);
									return;
								}

								break;
							case Canvas.RIGHT:
								if (m_courseIndex < 2) {
									m_courseIndex++;
									level.loadBackground(m_courseIndex + 1);
									return;
								}

								break;
							case Canvas.DOWN:
								if (menuEnd < 5) {
									v_menuTop++;
									menuEnd++;
								}

								break;
						}

						break;

					case 4:
					case 24:
					case 38:
					case 51: {
						int max;

						// Each text screen scrolls by pages of 8 lines between 0 and its last page
						// start.
						if (menuScreen == 4)
							max = helpLines; 
						else if (menuScreen == 51)
							max = aboutLines; 
						else if (menuScreen == 24)
							max = challengeLines; 
						else
							max = lockedLines; 

						if (keyAction == Canvas.UP) {
							textScroll -= 8;

							if (textScroll < 0) {
								textScroll = 0;
								return;
							}

							break;
						}

						if (keyAction == Canvas.DOWN) {
							textScroll += 8;

							if (textScroll > max) {
								textScroll = max;
								return;
							}
						}

						break;
					}

					case 105:
					case 106:
					case 107:
					case 108: {
						handleTextKey();

						if (nameBuffer.length() == 0) {
							m_leftSoftKey = -1;
							m_rightSoftKey = 14;
							return;
						}

						m_leftSoftKey = 17;
						m_rightSoftKey = 16;
						return;
					}
					default:
						break;
				}
			}

			return;
		}

		switch (menuScreen) {
			case 0:
			case 3:
			case 54:
				// Main, options and pause screens act on the selected entry's index: 1 opens the
				// mode list, 2 the leaderboard at course index 0, 3 options, 4 help, 5 the
				// leave-round question, 6 resumes play, 7 to 10 flip the toggles, 51 shows about,
				// 55 the exit question.
				switch (menuItems[v_menuCursor]) {
					case 1:
						setScreen(22);
						break;
					case 2:
						m_courseIndex = 0;
						level.loadBackground(m_courseIndex + 1);
						setScreen(2);
						break;
					case 3:
						setScreen(3);
						break;
					case 4:
						textScroll = 0;
						helpText = Golf.helpText;
						setScreen(4);
						break;
					case 5:
						setScreen(5);
						break;
					case 6:
						closeMenu();
						break;
					case 7:
						musicOn = !musicOn;
						break;
					case 8:
						vibrationOn = !vibrationOn;
						break;
					case 9:
						soundOn = !soundOn;
						break;
					case 10:
						hintsOn = !hintsOn;
						break;
					case 51:
						textScroll = 0;
						helpText = Golf.aboutText;
						setScreen(51);
						break;
					case 55:
						setScreen(55);
						break;
					default:
						break;
				}

				break;

			case 1:
				// Creates numPlayers cards plus the figure slot, then asks for names from screen
				// 105.
				numPlayers = v_menuCursor + 1;
				createGolfers(numPlayers);
				resetNameInput();
				setScreen(105);
				break;

			case 5:
				inMenu = true;
				setScreen(0);
				break;

			case 22:
				gameMode = (byte) v_menuCursor;

				// Modes other than 0 need at least one wind course unlocked; otherwise the
				// locked-mode text appears over the first course's background.
				if (gameMode != 0 && countUnlocked() <= 0) {
					textScroll = 0;
					helpText = Golf.modeLockedText;
					level.loadBackground(1);
					setScreen(24);
					break;
				}

				setScreen(28);
				setWindEnabled(gameMode);
				break;

			case 28:
				// saveFlags[gameMode * 3 + cursor] is the unlock flag; entries 29, 30 and 31
				// select courses 1, 2 and 3. A locked course shows its text over that course's
				// background.
				if (saveFlags[gameMode * 3 + v_menuCursor] == 1) {
					if (menuItems[v_menuCursor] == 29) {
						setCourse(1);
					} else if (menuItems[v_menuCursor] == 30) {
						setCourse(2);
					} else if (menuItems[v_menuCursor] == 31) {
						setCourse(3);
					}

					setScreen(1);
					break;
				}

				textScroll = 0;
				helpText = Golf.courseLockedText;
				level.loadBackground(v_menuCursor + 1);
				setScreen(38);
				break;

			case 55:
				Golf.quit();
				break;

			case 59:
				// The flags image is released before the theme starts; the cursor 0 to 4 matches
				// loadLanguage's numbering.
				splashScreen = null;
				System.gc();
				Golf.playTheme();
				loadLanguage(v_menuCursor);
				setScreen(0);
				break;

			case 105:
				// A non-empty name is stored for this player, then the next player is asked or the
				// round starts; with an empty name select changes nothing, as handleTextKey finds
				// no letter key or cursor move.
				if (nameBuffer.toString().length() > 0) {
					setPlayerName(1, nameBuffer.toString());

					if (numPlayers > 1) {
						resetNameInput();
						setScreen(106);
						break;
					}

					startNewRound();
					break;
				}

				handleTextKey();
				break;

			case 106:
				if (nameBuffer.toString().length() > 0) {
					setPlayerName(2, nameBuffer.toString());

					if (numPlayers > 2) {
						resetNameInput();
						setScreen(107);
						break;
					}

					startNewRound();
					break;
				}

				handleTextKey();
				break;

			case 107:
				if (nameBuffer.toString().length() > 0) {
					setPlayerName(3, nameBuffer.toString());

					if (numPlayers > 3) {
						resetNameInput();
						setScreen(108);
						break;
					}

					startNewRound();
					break;
				}

				handleTextKey();
				break;

			case 108:
				if (nameBuffer.toString().length() > 0) {
					setPlayerName(4, nameBuffer.toString());
					startNewRound();
					break;
				}

				handleTextKey();
				break;

			default:
				break;
		}
	}

	/**
	 * Each course has its own sand tile ids: 8 and 9 on course 1, 10 and 11 on courses 2 and 3.
	 * The tile under the ball decides the lie.
	 */
	private void placeBall(int x, int y, int course) {
		boolean trap = false;
		m_ballX = x;
		m_ballY = y;

		// tileRow + 1 below is the tile under the ball, which decides the lie.
		tileRow = (byte) (Golf.fixedToInt(m_ballY) / 16); 
		tileCol = (byte) (Golf.fixedToInt(m_ballX) / 16); 

		if (course == 1) {
			if ((level.tiles[tileRow + 1][tileCol] == 8) ||
					(level.tiles[tileRow + 1][tileCol] == 9))
				trap = true;
		} else if (course == 2) {
			if ((level.tiles[tileRow + 1][tileCol] == 10) ||
					(level.tiles[tileRow + 1][tileCol] == 11))
				trap = true;
		} else if (course == 3) {
			if ((level.tiles[tileRow + 1][tileCol] == 10) ||
					(level.tiles[tileRow + 1][tileCol] == 11))
				trap = true;
		}

		// Sand needs that row inside the map and records the start height for reflectBall; any
		// other lie resets the aim to 45 or 135, keeping its side.
		if ((tileRow < level.tileRows - 1) && (trap)) {
			m_surface = 3; 
			sandStartY = m_ballY;
		} else {
			if (angle <= Golf.toFixed(90)) {
				angle = Golf.toFixed(45); 
			} else {
				angle = Golf.toFixed(135); 
			}

			m_surface = 1; 
		}

		updateAimVector(); 
	}

	// Three holes are packed into each map file.
	private void loadCourse() {
		// State 1 is the hole intro, shown 3 s by updateGame before beginTurn.
		gameState = 1;
		finishedPlayers = 0; 

		if (useWind)
			randomizeWind();

		try {
			// Holes 1-3 are in file 1, 4-6 in file 2, 7-9 in file 3; skip is the hole's place in
			// its file, and each earlier hole is prefixed by its byte length as a short. Hole 5 of
			// course 2 opens /map22.dat and skips one hole.
			int file = ((holeNumber - 1) / 3) + 1;
			DataInputStream ds = new DataInputStream(getClass().getResourceAsStream("/map" +
					m_courseIndex + "" + file + ".dat"));

			int skip = holeNumber % 3;

			if (skip == 0) {
				skip = 3;
			}

			for (int j = 1; j < skip; j++) {
				ds.skipBytes(ds.readShort());
			}

			level.loadLevel(ds);

			ds.close();
		} catch (Exception e) {
			// A failed load is only printed; the rest of the setup still runs on whatever level
			// holds.
			e.printStackTrace();
		}

		System.gc();

		// Slot 0 is not a player; it holds the figure at level.cupX/Y. Players start at the
		// spawn point, stored 4 px lower.
		for (int i = golfCards.length - 1; i >= 0; i--) {
			// Every card starts the hole on stroke 1.
			golfCards[i].strokes = 1;

			if (i > 0) {
				golfCards[i].setBallPosition(level.spawnX, level.spawnY +
						16384);
			} else {
				cupX = level.cupX;
				cupY = level.cupY;
				golfCards[i].setBallPosition(level.cupX, level.cupY);
			}
		}

		angle = Golf.toFixed(45); 
		// Aim starts at 45 and the camera moves to the spawn, where player 1 begins.
		placeBall(level.spawnX, level.spawnY, m_courseIndex); 
		level.dragTo(m_ballX, m_ballY, angle, true);

		currentPlayer = 1;
		timerMode = false;
		shotTimerStart = 0L;
		m_aimDir = 0;
		jumpSpeed = 0;
		meterAnim.play(0, 0, 0, false);
		golferAnim.play(0, 0, 0, false);
		explosionAnim.play(0, 0, 0, false);
		resetIdleAnim(0);
		idleCycle = 1; 
		stateStart = System.currentTimeMillis(); 
	}

	/**
	 * Clears the flight state for a new shot and returns adjustAngle's answer for dir, whether the
	 * aim now points left.
	 */
	private boolean resetShot(int dir) {
		velX = 0;
		velY = 0;
		spin = 0;
		motionState = 0;
		holed = false;
		ballStopped = false;
		ballOut = false;
		inHazard = false;

		return adjustAngle(dir);
	}

	/**
	 * Starts the current player's shot from the lie on their card and returns to aiming in state
	 * 2.
	 */
	private void beginTurn() {
		golfCards[currentPlayer].setBallPosition(golfCards[currentPlayer].ballX,
				golfCards[currentPlayer].ballY);
		// Cards store ball positions 16384, 4 units, lower; this undoes the offset.
		placeBall(golfCards[currentPlayer].ballX,
				golfCards[currentPlayer].ballY - 16384, m_courseIndex);

		// In sand the aim faces cupX, the golfCards[0] position.
		if (m_surface == 3) { 
			if (golfCards[currentPlayer].ballX < cupX) {
				m_aimDir = 1;
			} else {
				m_aimDir = -1;
			}
		} else {
			m_aimDir = 0;
		}

		// In sand adjustAngle snaps to 0 or 180 toward the cup; facingBack records the side the
		// aim ended on.
		facingBack = resetShot(m_aimDir);

		level.dragTo(m_ballX, m_ballY, angle, true);

		meterAnim.play(0, 0, 0, false);
		// The player's ball animation restarts still and its state is saved back into the card.
		golfCards[currentPlayer].ballAnimState = ballAnim.play(0, 0, 0, false);
		golfCards[currentPlayer].ballAnimTime = ballAnim.timer;
		chargeLevel = 1;
		chargeStep = 1;
		shotTaken = false;
		timerMode = false;
		exploding = false;
		charging = false;
		// Wind blows again at the start of each shot.
		windBlowing = true;
		gameState = 2;
	}

	/**
	 * Clears the name and the multi-tap state; lastKeyPressed -1 never equals a key from 2 to 9,
	 * so the first press never counts as a repeat.
	 */
	private void resetNameInput() {
		if (nameBuffer == null)
			nameBuffer = new StringBuffer();

		showCommit = false;
		cursorPos = 0;
		charIndex = 0;
		lastKeyPressed = -1;
		lastTypeTime = System.currentTimeMillis();
		nameLength = 0;
		nameBuffer.delete(0, nameBuffer.length());
	}

	/**
	 * Sets up arrays and default toggles, then reads saved options and high scores, which may
	 * overwrite them. menuScreen -1 makes updateMenus start the splash sequence; a missing
	 * splash.png leaves the splash screens blank.
	 */
	private void initialize() {
		menuItems = new int[10];
		menuScreen = -1;
		scoreNames = new String[15];
		scores = new int[15];
		saveFlags = new byte[10];
		musicOn = true;
		vibrationOn = true;
		soundOn = true;
		hintsOn = true;

		try {
			splashScreen = Image.createImage("/splash.png");
		} catch (Exception e) {
		}

		loadOptions(); 
		loadHighScores();
	}

	// Multi-tap text entry: repeated presses of a key cycle through its letters.
	private void typeNameChar(int keyPad) {
		char c = '\0';

		// A pending letter older than one second is committed first, moving the cursor past it.
		if (showCommit) {
			if (System.currentTimeMillis() - lastTypeTime >= 1000L) {
				commitTyping();
			}
		}

		// Up to 8 letters; with 8, only cycling the pending letter on the same key is allowed.
		if ((nameLength < 8) || ((nameLength == 8) && showCommit &&
				(keyPad == lastKeyPressed))) {
			// A different key fixes the pending letter and starts a new one.
			if (showCommit && (lastKeyPressed != keyPad)) {
				commitTyping();
			}

			if ((c = getMultiTapChar(keyPad, charIndex)) == '\0') {
				return;
			}

			// A pending letter is replaced in place, otherwise a new one is inserted; pressing 2
			// twice quickly gives 'a', then 'b' at the same position, with charIndex at 2.
			if (showCommit) {
				nameBuffer.deleteCharAt(cursorPos);
				nameBuffer.insert(cursorPos, c);
			} else {
				nameBuffer.insert(cursorPos, c);
				nameLength++;
			}

			if (keyPad > 1) {
				showCommit = true;
				lastTypeTime = System.currentTimeMillis();

				// charIndex wraps after the key's last letter, so a fourth quick press of 2 gives
				// 'a' again.
				if (++charIndex >= getMultiTapCycle(keyPad)) {
					charIndex = 0;
				}
			} else {
				if (cursorPos < 8) {
					cursorPos++;
				}
			}
		}

		lastKeyPressed = keyPad;
	}

	/**
	 * Merges each player's total into the course's five slots at (m_courseIndex - 1) * 5, lower
	 * being better. A score goes above the first entry it strictly beats, pushing the rest down
	 * and dropping the fifth; ties stay below older entries. With -2, 0, 1, 5, 7 and a new 1, the
	 * table becomes -2, 0, 1, 1, 5.
	 */
	private void insertHighScore() {
		boolean inserted = false; 
		int n = (m_courseIndex - 1) * 5;
		int newScore = 0;

		for (int i = golfCards.length - 1; i > 0; i--) {
			newScore = golfCards[i].totalStrokes;

			for (int j = n; j < n + 5; j++) {
				if (newScore < scores[j]) {
					for (int k = n + 5 - 1; k > j; k--) {
						scoreNames[k] = scoreNames[k - 1];
						scores[k] = scores[k - 1];
					}

					scoreNames[j] = golfCards[i].playerName;
					scores[j] = newScore;
					inserted = true; 
					break;
				}
			}
		}

		// Written back only if something changed.
		if (inserted)
			saveHighScores();
	}

	/**
	 * Reads 15 names and scores from the golfscr store, or on first run fills each course with -2,
	 * 0, 1, 5, 7 and random names from its list, then saves them. Failures are swallowed, leaving
	 * whatever the arrays hold.
	 */
	public final void loadHighScores() {
		RecordStore store = null;
		boolean created = false;

		try {
			store = RecordStore.openRecordStore("golfscr", true);

			if (store.getNumRecords() == 0) {
				int score = 0;

				for (int i = 0; i < 15; i++) {
					switch (i % 5) {
						case 0:
							score = -2;
							break;
						case 1:
							score = 0;
							break;
						case 2:
							score = 1;
							break;
						case 3:
							score = 5;
							break;
						case 4:
							score = 7;
							break;
					}

					scores[i] = score;

					if (i < 5) {
						// nextInt() % 9 lies in -8 to 8, so its absolute value picks one of the
						// nine names.
						scoreNames[i] = course1Names[Math.abs(random.nextInt() % 9)];
					} else if (i < 10) {
						scoreNames[i] = course2Names[Math.abs(random.nextInt() %
								9)];
					} else {
						scoreNames[i] = course3Names[Math.abs(random.nextInt() %
								9)];
					}
				}

				created = true;
			} else {
				// Record 1 holds each name as a length byte followed by its bytes, then 15 score
				// bytes, as saveHighScores writes it.
				byte[] scoreData = store.getRecord(1);

				int pos = 0;
				byte length = 0;

				for (int i = 0; i < 15; i++) {
					length = scoreData[pos++];
					scoreNames[i] = new String(scoreData, pos, length);
					pos += length;
				}

				for (int i = 0; i < 15; i++)
					scores[i] = scoreData[pos++];
			}
		} catch (Exception e) {
		} finally {
			try {
				store.closeRecordStore();
			} catch (Exception e) {
			}
		}

		if (created)
			saveHighScores();
	}

	/**
	 * Loads the sprite sheets and the seven frames /explosion01.png to /explosion07.png; a failure
	 * stops silently and leaves later images null.
	 */
	private void loadImages() {
		try {
			spritesImage = Image.createImage("/sprites.png");
			wormImage = Image.createImage("/worm.png");
			explosionImages = new Image[7];

			for (int i = 1; i <= 7; i++) {
				explosionImages[i - 1] = Image.createImage("/explosion0" + i + ".png");
			}
		} catch (Exception e) {
		}
	}

	// Text blocks are read as ';'-separated lines; line counts are rounded down to a page start.
	public final void loadLanguage(int lang) {
		String f = null;
		DataInputStream ds = null;

		try {
			// lang is the language screen's cursor, in the order of entries 60 to 64; v_language
			// becomes that entry's currentNames index.
			switch (lang) {
				case 1:
					f = "/es.utf";
					v_language = 61;
					break;
				case 2:
					f = "/fr.utf";
					v_language = 62;
					break;
				case 3:
					f = "/it.utf";
					v_language = 63;
					break;
				case 4:
					f = "/de.utf";
					v_language = 64;
					break;
				default:
					f = "/en.utf";
					v_language = 60;
					break;
			}

			ds = new DataInputStream(getClass().getResourceAsStream(f));

			// Entries 0 to 58: each starts with a short, and a UTF string follows only when it is
			// positive; otherwise the entry is empty.
			for (int i = 0; i < 59; i++) {
				if (ds.readShort() > 0) {
					currentNames[i] = ds.readUTF();
				} else {
					currentNames[i] = "";
				}
			}

			// Then three blocks, help, locked mode and locked course, each a line count followed
			// by that many UTF lines, joined with ';'.
			helpLines = ds.readShort();

			StringBuffer sb = new StringBuffer();

			for (int i = 0; i < helpLines; i++) {
				sb.append(ds.readUTF());
				sb.append(";");
			}

			Golf.helpText = sb.toString();

			// Turns the line count into the last page start: 20 lines give 16, 16 lines give 8.
			if (helpLines % 8 == 0) {
				helpLines -= 8;
			} else {
				helpLines -= helpLines % 8;
			}

			challengeLines = ds.readShort();

			sb = new StringBuffer();

			for (int i = 0; i < challengeLines; i++) {
				sb.append(ds.readUTF());
				sb.append(";");
			}

			Golf.modeLockedText = sb.toString();

			if (challengeLines % 8 == 0) {
				challengeLines -= 8;
			} else {
				challengeLines -= challengeLines % 8;
			}

			lockedLines = ds.readShort();

			sb = new StringBuffer();

			for (int i = 0; i < lockedLines; i++) {
				sb.append(ds.readUTF());
				sb.append(";");
			}

			Golf.courseLockedText = sb.toString();

			if (lockedLines % 8 == 0) {
				lockedLines -= 8;
			} else {
				lockedLines -= lockedLines % 8;
			}

			ds.close();
			// The about text comes from one file shared by all languages.
			ds = new DataInputStream(getClass().getResourceAsStream("/about.utf"));

			aboutLines = ds.readShort();
			sb = new StringBuffer();

			for (int i = 0; i < aboutLines; i++) {
				sb.append(ds.readUTF());
				sb.append(";");
			}

			Golf.aboutText = sb.toString();

			if (aboutLines % 8 == 0) {
				aboutLines -= 8;
			} else {
				aboutLines -= aboutLines % 8;
			}
		} catch (Exception e) {
		} finally {
			try {
				ds.close();
			} catch (Exception e) {
			}
		}

		// Language 62 uses fpImage for player tags in paint; it is loaded once and released for
		// other languages.
		if (v_language == 62) {
			if (fpImage == null) {
				try {
					fpImage = Image.createImage("/fp.png");
				} catch (Exception fe) {
				}
			}
		} else {
			fpImage = null;
		}
	}

	/**
	 * Reads the ten option bytes from the golfpro store. On first run only flag 0, the first plain
	 * course, is unlocked and every toggle is on, and those defaults are saved; a shorter record
	 * pads missing flags with 0.
	 */
	private void loadOptions() {
		RecordStore store = null;
		boolean flush = false;

		try {
			store = RecordStore.openRecordStore("golfpro", true);

			if (store.getNumRecords() == 0) {
				saveFlags[0] = 1; 

				for (int n = 1; n < 6; n++)
					saveFlags[n] = 0;

				for (int n = 6; n < 10; n++)
					saveFlags[n] = 1;

				flush = true;
			} else {
				byte[] buffer = store.getRecord(1);

				for (int n = 0; n < 10; n++) {
					if (n < buffer.length) {
						saveFlags[n] = buffer[n];
					} else {
						saveFlags[n] = 0;
					}
				}

				musicOn = saveFlags[6] == 1;
				vibrationOn = saveFlags[7] == 1;
				soundOn = saveFlags[8] == 1;
				hintsOn = saveFlags[9] == 1;
			}
		} catch (Exception e) {
		} finally {
			try {
				store.closeRecordStore();
			} catch (Exception e) {
			}
		}

		if (flush) {
			saveOptions();
		}
	}

	// Moves the ball for one frame in small steps so it cannot pass through tiles.
	private void moveBallStep() {
		// A holed ball skips physics; in sand the height before this tick is kept for
		// reflectBall's start-height test.
		if (!holed) { 
			if (m_surface == 3)
				sandCurrentY = m_ballY; 

			updateBallPhysics();
		}

		// The distances moved in this frame.
		int xPerFrame = Golf.multiplyFixed(velX, m_frameTime); 
		int yBeforeBounce;
		int yPerFrame = yBeforeBounce = Golf.multiplyFixed(velY, m_frameTime);

		// Wind stops until the next turn once both moves in a tick fall under one unit (4096).
		if (useWind && Math.abs(xPerFrame) < 4096 && Math.abs(yPerFrame) < 4096)
			windBlowing = false;

		// Dividing by 65536, sixteen units, expresses the move in tile widths, and the larger axis
		// sets the step count. A 40 unit move along x gives absMajor 2.5, two steps and stepX 16,
		// so no step crosses more than one tile.
		int xOut = Golf.divideFixed(xPerFrame, 65536);
		int yOut = Golf.divideFixed(yPerFrame, 65536);

		int majorAxis = Math.abs(xOut) > Math.abs(yOut) ? xOut : yOut;
		int absMajor = Math.abs(majorAxis);

		// Moves shorter than a tile take one step of the whole distance.
		if (Golf.fixedToInt(absMajor) == 0)
			absMajor = Golf.toFixed(1); 

		int stepX = Golf.divideFixed(xPerFrame, absMajor);
		int stepY = Golf.divideFixed(yPerFrame, absMajor);
		// steps counts the steps down, and is also the divisor for the remaining motion after a bounce.
		int steps = Golf.fixedToInt(absMajor); 

		hitWall = false;

		do {
			moveBall(level, stepX, stepY);

			if (hitWall) {
				// After a bounce the new velocity's tick move, divided by the steps left, is
				// applied once and stepping ends; a rolling ball uses the 1/30 s tick (136) for x.
				xPerFrame = Golf.multiplyFixed(velX, m_frameTime);
				yPerFrame = Golf.multiplyFixed(velY, m_frameTime);

				if (motionState > 0 && !holed) {
					if ((motionState == 1)) { 
						m_ballX += Golf.divideFixed(Golf
								.multiplyFixed(velX, 136), Golf
								.toFixed(steps));
					} else {
						m_ballX += Golf.divideFixed(xPerFrame, Golf
								.toFixed(steps));
					}

					m_ballY += Golf.divideFixed(yPerFrame, Golf
							.toFixed(steps));
				}

				// Bounce sound only for vertical moves above 5 in the tick, and never once holed.
				if (Math.abs(yPerFrame) > Golf.toFixed(5) && !holed)
					Golf.playBounce();

				break;
			}

			// Out or sinking balls are not stepped; below they drop by the tick's vertical move
			// until stopped.
			if (!ballOut && !inHazard) {
				m_ballX += stepX;
				m_ballY += stepY;
			}
		} while (--steps > 0);

		if (!ballOut && !inHazard) {
			// The camera follows the ball each tick.
			level.dragTo(m_ballX, m_ballY, -1, false);
		} else if (!ballStopped) {
			m_ballY += yPerFrame;
		}

		// Past the map's pixel height the ball is out and stopped at once.
		if (m_ballY > Golf.toFixed(level.pixelHeight)) {
			ballStopped = true;
			ballOut = true;
		}

		tileRow = (byte) (Golf.fixedToInt(m_ballY) >> 4); 
		tileCol = (byte) (Golf.fixedToInt(m_ballX) >> 4); 

		// A tick counts as still when holed, when both moves are under 41 (about 0.01), or when a
		// downward move turned upward; a holed ball stops after 4 such ticks in a row, any other
		// after 11.
		if (!holed && (!(yBeforeBounce > 0) || !(yPerFrame < 0)) &&
				(Math.abs(yPerFrame) >= 41 || Math.abs(xPerFrame) >= 41)) {
			stuckFrames = 0;
		} else {
			stuckFrames++;

			if ((holed && stuckFrames >= 4) || stuckFrames > 10) {
				ballStopped = true;
				stuckFrames = 0;
			}
		}

		int zone;

		// A stopped sinking ball gets its drop point from the zone holding its tile, the bottom
		// row if it went out: zone entry [4] gives the column centre, [5] the top of the row
		// below. Column 3 and row 5 give x 56 and y 96.
		if (ballStopped && inHazard && (zone = level.findZone(ballOut ? level.tileRows - 1 : tileRow,
				tileCol)) >= 0) {
			dropX = Golf.toFixed(level.zones[zone][4] << 4) + 32768;
			dropY = Golf.toFixed(level.zones[zone][5] + 1 << 4);
		}
	}

	/**
	 * Leaves the menus and loads hole 1 of the chosen course; loadBackground gets the course
	 * number from 1.
	 */
	private void startNewRound() {
		closeMenu();

		holeNumber = 1; 
		currentPlayer = 1;
		showPrompt = false;

		loadCourse();
		level.loadBackground(m_courseIndex);
	}

	/**
	 * After hole 9 the round ends on the results screen with holeNumber back at 1.
	 */
	private void nextHole() {
		if (++holeNumber > 9) {
			holeNumber = 1;
			showLeaderboard();

			return;
		}

		loadCourse();
	}

	/**
	 * inMenu makes updateGame and paint switch to the menu screens; play state is kept for
	 * resuming.
	 */
	private void openPauseMenu() {
		inMenu = true; 
		setScreen(54);
	}

	/**
	 * Resumes whatever gameState was running.
	 */
	private void closeMenu() {
		inMenu = false; 
	}			 

	/**
	 * Rewrites the golfscr store from scratch so the new record is record 1, which loadHighScores
	 * reads; name lengths and scores are each cast to a single byte.
	 */
	private void saveHighScores() {
		try {
			RecordStore.deleteRecordStore("golfscr");
		} catch (Exception e) {
		}

		RecordStore store = null;
		byte[] scoreData = new byte[4096];
		int pos = 0;
		int length = 0;

		for (int i = 0; i < 15; i++) {
			length = scoreNames[i].length();
			scoreData[pos++] = (byte) length;
			System.arraycopy(scoreNames[i].getBytes(), 0, scoreData, pos,
					length);
			pos += length;
		}

		for (int i = 0; i < 15; i++)
			scoreData[pos++] = (byte) scores[i];

		try {
			store = RecordStore.openRecordStore("golfscr", true);
			store.addRecord(scoreData, 0, pos);
		} catch (Exception e) {
		} finally {
			try {
				store.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Copies the four toggles into saveFlags[6] to [9] and rewrites golfpro with all ten flags as
	 * its only record.
	 */
	public final void saveOptions() {
		try {
			RecordStore.deleteRecordStore("golfpro");
		} catch (Exception e) {
		}

		saveFlags[6] = (byte) (musicOn ? 1 : 0);
		saveFlags[7] = (byte) (vibrationOn ? 1 : 0);
		saveFlags[8] = (byte) (soundOn ? 1 : 0);
		saveFlags[9] = (byte) (hintsOn ? 1 : 0);

		RecordStore store = null;

		try {
			store = RecordStore.openRecordStore("golfpro", true);
			store.addRecord(saveFlags, 0, saveFlags.length);
		} catch (Exception e) {
		} finally {
			try {
				store.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Sets the course, numbered from 1, and its par for holes 1 to 9; any value other than 1 or 2
	 * gets the third table.
	 */
	public final void setCourse(int course) {
		m_courseIndex = (byte) course;

		if (course == 1) {
			parTable = new byte[] { 3, 4, 7, 8, 4, 5, 5, 6, 5 };
		} else if (course == 2) {
			parTable = new byte[] { 2, 4, 4, 8, 7, 5, 8, 5, 5 };
		} else {
			parTable = new byte[] { 2, 3, 4, 7, 5, 6, 4, 4, 4 };
		}
	}

	/**
	 * After a gesture in sequence 3 the golfer returns to a random still 0 to 2. The next wait is
	 * Math.abs(nextInt() % 9 + 1) * 500 ms; the inner value lies in -7 to 9, so the wait is 0 to
	 * 4.5 s.
	 */
	private void resetIdleAnim(int sequence) {
		if (sequence == 3) {
			golferAnim.play(Math.abs(random.nextInt() % 3), 0, 0, false);
		}

		statusTimer = System.currentTimeMillis();
		idleDelay = Math.abs(random.nextInt() % 9 + 1) * 500;
	}

	/**
	 * Only mode 1 has wind; turning it off also zeroes windSpeed.
	 */
	public final void setWindEnabled(int enabled) {
		if (enabled == 1) {
			useWind = true;
		} else {
			useWind = false;
			windSpeed = 0;
		}
	}

	/**
	 * playerNum counts from 1, since slot 0 holds the figure.
	 */
	public final void setPlayerName(int playerNum, String s) {
		golfCards[playerNum].setPlayerName(s);
	}

	/**
	 * One card per player plus slot 0; the old array is dropped first.
	 */
	public final void createGolfers(int numPlayers) {
		golfCards = null;
		System.gc();

		golfCards = new ScoreCard[numPlayers + 1];

		for (int i = 0; i <= numPlayers; i++) {
			golfCards[i] = new ScoreCard();
		}
	}

	/**
	 * Switches the menu screen: resets cursor and scroll, fills menuItems with currentNames
	 * indexes, sets the soft key labels and the back target; menuEnd limits the window to six
	 * rows.
	 */
	private void setScreen(int screen) {
		v_menuTop = 0;
		v_menuCursor = 0;
		backMenuScreen = -1; 

		switch (screen) {
			case 0:
				menuItems[0] = 1;
				menuItems[1] = 2;
				menuItems[2] = 3;
				menuItems[3] = 4;
				menuItems[4] = 51;
				menuItems[5] = 55;
				menuSize = 6;
				m_leftSoftKey = 13; 
				m_rightSoftKey = 14; 
				backMenuScreen = 59;
				break;

			case 1:
				menuItems[0] = 20;
				menuItems[1] = 21;
				menuItems[2] = 21;
				menuItems[3] = 21;
				menuSize = 4;
				m_leftSoftKey = 13; 
				m_rightSoftKey = 14; 
				backMenuScreen = 28; 
				break;

			case 2:
				// The leaderboard falls through to the about screen's soft keys and back target.
				menuSize = 5;

			case 51:
				m_leftSoftKey = -1;
				m_rightSoftKey = 14;
				backMenuScreen = 0;
				break;

			case 3:
				menuSize = 0;
				menuItems[menuSize++] = 7;
				menuItems[menuSize++] = 8;
				m_leftSoftKey = 13;
				m_rightSoftKey = 14; 
				// Options go back to whichever screen opened them, main or pause.
				backMenuScreen = menuScreen;
				break;

			case 4:
				m_leftSoftKey = -1;
				m_rightSoftKey = 14;
				backMenuScreen = menuScreen;
				break;

			case 5:
				m_leftSoftKey = 18; 
				m_rightSoftKey = 19; 
				backMenuScreen = 54;
				break;

			case 22:
				menuItems[0] = 23;
				menuItems[1] = 24;
				menuSize = 2;
				m_leftSoftKey = 13; 
				m_rightSoftKey = 14; 
				backMenuScreen = 0; 
				break;

			case 24:
				m_leftSoftKey = -1;
				m_rightSoftKey = 14;
				backMenuScreen = 22;
				break;

			case 28:
				menuItems[0] = 29;
				menuItems[1] = 30;
				menuItems[2] = 31;
				menuSize = 3;
				m_leftSoftKey = 13; 
				m_rightSoftKey = 14; 
				backMenuScreen = 22;
				break;

			case 38:
				m_leftSoftKey = -1;
				m_rightSoftKey = 14;
				backMenuScreen = 28;
				break;

			case 54:
				menuItems[0] = 6;
				menuItems[1] = 3;
				menuItems[2] = 4;
				menuItems[3] = 5;
				menuSize = 4;
				m_leftSoftKey = 13; 
				// The pause menu has no back target; its item 6 resumes play.
				m_rightSoftKey = -1; 
				break;

			case 55:
				m_leftSoftKey = 18; 
				m_rightSoftKey = 19; 
				backMenuScreen = 0;
				break;

			case 59:
				try {
					// The language screen reuses splashScreen for the flag strip.
					if (splashScreen == null)
						splashScreen = Image.createImage("/flags.png");
				} catch (Exception e) {
				}

				menuItems[0] = 60;
				menuItems[1] = 61;
				menuItems[2] = 62;
				menuItems[3] = 63;
				menuItems[4] = 64;
				menuSize = 5;
				m_leftSoftKey = 65; 
				m_rightSoftKey = -1; 
				break;

			case 105:
			case 106:
			case 107:
			case 108:
				resetNameInput();

				m_leftSoftKey = -1; 
				m_rightSoftKey = 14; 
				backMenuScreen = 1;
				break;
			default:
				break;
		}

		menuScreen = screen;
		menuEnd = menuSize < 6 ? menuSize : 6;
	}

	/**
	 * Random direction and strength 1 to 3, times 15: 15, 30 or 45, which paint's gauge shows as
	 * three bar lengths. An even nextInt() gives the negative direction.
	 */
	private void randomizeWind() {
		windSpeed = ((random.nextInt() % 2 == 0) ? -1 : 1) *
				Golf.toFixed(Math.abs(random.nextInt() % 3) + 1);
		windSpeed *= 15; 
		windBlowing = true;
	}

	/**
	 * Turns power and angle into velX and velY with the same mirroring as updateAimVector;
	 * updateGame passes 50 + 14 * chargeLevel, so 64 to 260.
	 */
	private void launchBall(int power) {
		int vx;
		int vy;
		int comparisonAngle = Golf.toFixed(90); 
		int adjustedAngle = angle > comparisonAngle ? comparisonAngle
				- (angle - comparisonAngle) : angle;
		vx = Golf.projectX(power, adjustedAngle);
		vy = Golf.projectY(power, adjustedAngle);

		if (adjustedAngle != angle) { 
			vx = -vx;
		}

		velX = vx; 
		velY = vy;		
		ballStopped = false;

		Golf.playSwing(); 
	}

	/**
	 * Starts the swing; updateGame launches the ball when the meter reaches swingFrame. The 5 s
	 * timed-shot clock starts here.
	 */
	private void takeShot() {
		m_aimDir = 0;

		if (m_surface == 3) { 
			meterAnim.play(3, 1, 0, false); 
			swingFrame = 14; 
		} else {
			meterAnim.play(1, 1, 0, false); 
			swingFrame = 9; 
		}

		shotTaken = true;

		if (timerMode)
			shotTimerStart = System.currentTimeMillis();
	}

	/**
	 * Passes play on after a shot. With one player, a settled card leads to the scorecard,
	 * otherwise new wind and another shot. With several, turns rotate to the next unsettled
	 * player, with new wind each time the order wraps to player 1; once all are settled the
	 * scorecard starts at player 1.
	 */
	private void nextPlayer() {
		int lastPlayer = golfCards.length - 1;

		if (lastPlayer == 1) {
			if (golfCards[currentPlayer].settled) {
				gameState = 5; 

				return;
			}

			if (useWind) {
				randomizeWind();
			}
		} else {
			int n = 0;

			while (true) {
				if ((n++) == lastPlayer) {
					gameState = 5; 
					currentPlayer = 1;

					return;
				} else {
					currentPlayer++;

					if (currentPlayer > lastPlayer) {
						currentPlayer = 1;

						if (useWind) {
							randomizeWind();
						}
					}

					if (!golfCards[currentPlayer].settled)
						break;
				}
			}
		}

		beginTurn();
	}

	/**
	 * Fixes the pending letter and moves the cursor past it, at most to 8.
	 */
	private synchronized void commitTyping() {
		showCommit = false;

		if (cursorPos < 8) {
			cursorPos++;
		}

		charIndex = 0;
	}

	/**
	 * Each player's ball animation lives in ScoreCard.ballAnimState and ballAnimTime, so ballAnim
	 * is restored and saved around every use.
	 */
	private void updateBallFlight() {
		moveBallStep();

		// Under 512 (0.125) per tick on both axes the ball shows its still frame; otherwise its
		// rolling animation continues from the card's saved state.
		if (Golf.multiplyFixed(Math.abs(velX), m_frameTime) < 512 &&
				Golf.multiplyFixed(Math.abs(velY), m_frameTime) < 512) {
			golfCards[currentPlayer].ballAnimState = ballAnim.play(0, 0, 0, false);
			golfCards[currentPlayer].ballAnimTime = ballAnim.timer;
		} else {
			ballAnim.restoreState(golfCards[currentPlayer].ballAnimState,
					golfCards[currentPlayer].ballAnimTime);
			golfCards[currentPlayer].ballAnimState = ballAnim.play(0, 1, 1, true);
			golfCards[currentPlayer].ballAnimTime = ballAnim.timer;
		}

		// In timed mode a stopped ball does not end the turn; only holing it or the timer
		// explosion does.
		if (timerMode) {
			if (ballStopped) {
				golfCards[currentPlayer].ballAnimState = ballAnim.play(0, 0, 0, false);
				golfCards[currentPlayer].ballAnimTime = ballAnim.timer;
			}

			if (!holed && !exploding) {
				return;
			}
		}

		if (ballStopped) {
			golfCards[currentPlayer].ballAnimState = ballAnim.play(0, 0, 0, false);
			golfCards[currentPlayer].ballAnimTime = ballAnim.timer;

			// A holed ball settles the player and records the hole. The last player to finish, or
			// any timed hole, starts the figure's jump in state 7; others get the 3 s pause of
			// state 10.
			if (holed) {
				golfCards[currentPlayer].settled = true; 
				finishedPlayers++;

				golfCards[currentPlayer].recordStroke(holeNumber - 1,
						parTable[holeNumber - 1], timerMode);

				if ((finishedPlayers == golfCards.length - 1) || timerMode) {
					explosionAnim.play(0, 1, 0, true); 
					exploding = true;
					jumpSpeed = -1966080;
					gameState = 7;
					Golf.playExplosion(); 
					splashAnim.play(0, 1, 1, false);
					splashingAnim.play(0, 1, 1, false);
				} else {
					gameState = 10; 
					pauseStart = System.currentTimeMillis();
				}

				return;
			}

			golfCards[currentPlayer].strokes++;

			// Reaching 12 strokes ends the hole for that player.
			if (golfCards[currentPlayer].strokes >= 12) {
				golfCards[currentPlayer].settled = true; 
				finishedPlayers++;

				golfCards[currentPlayer].recordStroke(holeNumber - 1,
						parTable[holeNumber - 1], timerMode);
				gameState = 10; 
				pauseStart = System.currentTimeMillis(); 

				return;
			}

			// A sunk ball shows a notice (state 11), then is dropped at dropX, dropY with one
			// penalty stroke.
			if (inHazard) {
				gameState = 11; 
				timerStart = System.currentTimeMillis();
			} else {
				// A ball still on the course becomes the card's new lie, stored 4 lower; an out
				// ball leaves the old lie, so the next shot is from there.
				if (!ballOut) {
					golfCards[currentPlayer].setBallPosition(m_ballX, m_ballY +
							16384);
				}
			}

			if (gameState != 11) {
				nextPlayer();
			}
		}
	}

	/**
	 * One tick of game logic: starts delayed music, runs the menus when inMenu, otherwise animates
	 * the golfer, checks the shot timer and advances gameState, then steps the shared animations.
	 */
	private void updateGame() {
		// musicDelay counts ticks down; at zero the player is prepared and looped, and a failure
		// goes through stopMusic, which schedules another try.
		if (musicDelay != 0 && --musicDelay == 0 && music != null) {
			try {
				musicDelay = 0;
				music.realize();
				music.prefetch();
				music.setLoopCount(-1);
				music.start();
			} catch (Exception e) {
				stopMusic();
			}
		}

		if (inMenu) {
			updateMenus();
			return;
		}

		if (gameState != 7) {
			// Sequences 3 and 4 are gestures; when one wraps to frame 0 a new still and wait are
			// chosen. From a still, a gesture starts once idleDelay has passed, sequence 4 every
			// idleCycle-th time.
			int animNo = golferAnim.getSequence(); 
			golferAnim.update(); 

			if (animNo > 2) {
				if (golferAnim.getFrame() == 0) {
					resetIdleAnim(animNo);
				}
			} else if ((System.currentTimeMillis() - statusTimer) >= idleDelay) {
				if (--idleCycle == 0) {
					Math.abs(random.nextInt() % 3); 
					golferAnim.play(4, 1, 0, true);
					idleCycle = Math.abs(random.nextInt() % 10 + 1);
				} else
					golferAnim.play(3, 1, 0, true); 
			}
		}

		// the shot timer ran out
		if (((gameState == 2) || (gameState == 4)) && timerMode && shotTaken && !exploding
				&& (System.currentTimeMillis() - shotTimerStart) > 5000L) {
			// Over 5 s without holing, the explosion plays in state 6 and savedState remembers
			// where to return.
			exploding = true;
			savedState = gameState;
			gameState = 6;

			explosionAnim.play(0, 1, 0, true); 
			shotTimerStart = System.currentTimeMillis();
			Golf.playExplosion();
		}

		switch (gameState) {
			case 1: 
				if (System.currentTimeMillis() - stateStart >= 3000L) {
					beginTurn();
				}
				break;

			case 2: 
				if (shotTaken) {
					// The ball leaves when the swing reaches swingFrame, with power 50 + 14 *
					// chargeLevel.
					if ((meterAnim.getSequence() == 1 ||
							meterAnim.getSequence() == 3) &&
							meterAnim.getFrame() >= swingFrame) {
						gameState = 4; 

						golfCards[currentPlayer].ballAnimState = ballAnim.play(0, 1, 1, true);
						golfCards[currentPlayer].ballAnimTime = ballAnim.timer;
						launchBall(50 + (chargeLevel * 14)); 
						chargeLevel = 1; 
						chargeStep = 1;
					}
				} else {
					if (charging) { 
						// The power bar bounces between 1 and 15: chargeStep flips at either end,
						// so the level runs 2, 3 … 15, 14 … 1, 2.
						chargeLevel += chargeStep;

						if (chargeLevel == 1 || chargeLevel == 15) {
							chargeStep = -chargeStep;
						}
					}

					turnAround();
				}

				break;

			case 3: 
				// After one second of holding, scrolling triples in speed and keeps its direction.
				if (scrollSpeed == 24576 && (System.currentTimeMillis() - timerStart) > 1000L) {
					scrollSpeed *= 3;
					if (level.scrollDy < 0)
						level.scrollDy = -scrollSpeed;
					else if (level.scrollDy > 0)
						level.scrollDy = scrollSpeed;

					if (level.scrollDx < 0)
						level.scrollDx = -scrollSpeed;
					else if (level.scrollDx > 0)
						level.scrollDx = scrollSpeed;
				}

				level.updateScroll(); 
				break;

			case 4: 
				updateBallFlight(); 
				break;

			case 6: 
				// When the explosion ends, a ball that was in flight and not holed costs two
				// strokes; reaching 12 adds one more and ends the hole.
				if (explosionAnim.isPlaying() == 0) {
					exploding = false;
					charging = false;
					explosionAnim.play(0, 0, 0, false);
					gameState = savedState;

					if ((gameState == 4) && !holed) {
						golfCards[currentPlayer].strokes += 2;

						if (golfCards[currentPlayer].strokes >= 12) {
							golfCards[currentPlayer].strokes++;
							golfCards[currentPlayer].settled = true; 
							finishedPlayers++;

							golfCards[currentPlayer].recordStroke(holeNumber -
									1, parTable[holeNumber - 1], timerMode);
							gameState = 10; 
							pauseStart = System.currentTimeMillis(); 
							break;
						}

						nextPlayer();
					}
				}

				break;

			case 7: { 
				splashAnim.update();
				splashingAnim.update();

				// checkY is the figure's screen y plus 24; rising past the top of the screen
				// pauses the jump for 1.5 s in state 8.
				int checkY = golfCards[0].ballY + level.scrollY +
						Golf.toFixed(24);

				if (golfCards[0].ballY < (cupY + Golf.toFixed(16))) {
					if ((jumpSpeed < 0) && (checkY < 0)) {
						pauseStart = System.currentTimeMillis();
						gameState = 8;
					} else {
						// Gravity of 960 per second squared pulls the figure back; once it falls,
						// the splash animation switches sequence.
						jumpSpeed += Golf.multiplyFixed(3932160, m_frameTime);

						if (jumpSpeed > 0)
							splashingAnim.play(1, 0, 0, false);

						golfCards[0].ballY += Golf.multiplyFixed(jumpSpeed,
								m_frameTime);

						// The landing is clamped 16 px below cupY. After 3 s the figure is reset
						// and play moves on.
						if (golfCards[0].ballY >= cupY + Golf.toFixed(16)) {
							golfCards[0].ballY = cupY + Golf.toFixed(16);
							splashingAnim.play(1, 1, 0, false);
							timerStart = System.currentTimeMillis();
						}
					}
				} else {
					if ((System.currentTimeMillis() - timerStart) > 3000L) {
						golfCards[0].ballY = cupY;

						exploding = false;
						nextPlayer(); 
					}
				}

				break;
			}

			case 8: 
				splashAnim.update();
				splashingAnim.update();

				if ((System.currentTimeMillis() - pauseStart) >= 1500L) {
					// After the pause the figure falls from rest.
					jumpSpeed = 0;
					gameState = 7;
					splashAnim.play(0, 0, 0, false);
				}

				break;

			case 10: 
				if (System.currentTimeMillis() - pauseStart >= 3000L) {
					nextPlayer(); 
				}

				break;

			case 11: 
				// After the 2 s notice a sunk ball is dropped at dropX, dropY with one penalty
				// stroke; 12 strokes end the hole.
				if ((System.currentTimeMillis() - timerStart) >= 2000L) {
					golfCards[currentPlayer].setBallPosition(dropX, dropY);
					golfCards[currentPlayer].strokes++;

					if (golfCards[currentPlayer].strokes >= 12) {
						golfCards[currentPlayer].settled = true; 
						finishedPlayers++;

						golfCards[currentPlayer].recordStroke(holeNumber - 1,
								parTable[holeNumber - 1], timerMode);
						gameState = 10; 
						pauseStart = System.currentTimeMillis(); 
						break;
					}

					nextPlayer();
				}

				break;

			case 12: 
				// When the pan finishes the view faces the other side and aiming resumes.
				if (level.scrollHorizontal(panStartX, panBallX, facingBack)) {
					facingBack = !facingBack; 
					gameState = 2; 
				}

				break;
			default:
				break;
		}

		// Animations advance except on the intro, scorecard and results screens. ballAnim is one
		// object shared by all players, so it is loaded from and saved back to the current card
		// around each update.
		if ((gameState != 1) && (gameState != 5) && (gameState != 9)) {
			if (null != meterAnim)
				meterAnim.update();

			if (null != ballAnim) {
				ballAnim.restoreState(golfCards[currentPlayer].ballAnimState,
						golfCards[currentPlayer].ballAnimTime);
				ballAnim.update();
				golfCards[currentPlayer].ballAnimState = ballAnim.state;
				golfCards[currentPlayer].ballAnimTime = ballAnim.timer;
			}

			if (null != explosionAnim)
				explosionAnim.update();
		}
	}

	/**
	 * A pending letter is fixed after one second without another press.
	 */
	private void updateTypingTimeout() {
		if (showCommit) {
			if ((System.currentTimeMillis() - lastTypeTime) >= 1000L) {
				commitTyping();
			}
		}
	}

	/**
	 * Runs the splash sequence -1, 101, 102, 103, two seconds per screen, then frees the splash
	 * image, loads the game sprites and opens the language screen.
	 */
	private void updateMenus() {
		switch (menuScreen) {
			case -1:
				setScreen(101);
				stateStart = System.currentTimeMillis();

				return;

			case 101:
				if (System.currentTimeMillis() - stateStart >= 2000L) {
					setScreen(102);
					stateStart = System.currentTimeMillis();
					return;
				}

				break;

			case 102:
				if (System.currentTimeMillis() - stateStart >= 2000L) {
					setScreen(103);
					stateStart = System.currentTimeMillis();
					return;
				}

				break;

			case 103:
				if (System.currentTimeMillis() - stateStart >= 2000L) {
					splashScreen = null;
					System.gc();
					loadImages();
					setScreen(59);
					return;
				}

				break;

			case 105:
			case 106:
			case 107:
			case 108:
				updateTypingTimeout();
				break;
			default:
				break;
		}
	}

	/**
	 * Counts unlocked wind courses, flags 3 to 5.
	 */
	private int countUnlocked() {
		int unlocked = 0;

		for (int i = 3; i < 6; i++) {
			if (saveFlags[i] == 1)
				unlocked++;
		}

		return unlocked;
	}

	/**
	 * When the canvas is hidden during play the pause menu opens and is painted at once.
	 */
	public final void hideNotify() {
		if (!inMenu) {
			openPauseMenu();
			repaint();
			serviceRepaints();
		}
	}

	public final void keyPressed(int kc) {
		keyCode = kc;
		keyAction = 0;

		// Soft keys keep keyAction 0, so they never match a direction or FIRE.
		if ((keyCode != -6) && (keyCode != -7)) {
			keyAction = getGameAction(kc);
		}

		// Set last, so the game thread never sees the press with the previous key's values.
		keyDown = true; 
	}

	// The pressed key's code and action stay for processKeyPress, even when the release comes
	// within the same tick.
	public final void keyReleased(int kc) {
		keyUp = true; 
	}

	/**
	 * Draws menus, the hole intro, the scorecard, the results screen, or the course with figure,
	 * balls, aim and HUD, depending on inMenu and gameState. Every path except the intro, which
	 * fills all 220 rows, ends by blacking out rows 204 to 220.
	 */
	public final void paint(Graphics g) {
		if (inMenu) {
			drawScreen(g);
			g.setClip(0, 204, screenWidth, 220);
			g.setColor(0x000000);
			g.fillRect(0, 204, 176, 16);
			return;
		}

		g.setFont(smallFont);

		if (gameState == 1) {
			g.setColor(0x000000);
			g.fillRect(0, 0, screenWidth, 220);

			g.setColor(0xffffff);
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));

			// The intro uses course name entry holeNumber - 1, so each of the nine holes has its
			// own name.
			if (m_courseIndex == 1) {
				g.drawString(currentNames[32] + ", " + course1Names[holeNumber - 1] + "!",
						screenWidth >> 1, 10, Graphics.TOP | Graphics.HCENTER);
			} else if (m_courseIndex == 2) {
				g.drawString(currentNames[32] + ", " + course2Names[holeNumber - 1] + "!",
						screenWidth >> 1, 10, Graphics.TOP | Graphics.HCENTER);
			} else {
				g.drawString(currentNames[32] + ", " + course3Names[holeNumber - 1] + "!",
						screenWidth >> 1, 10, Graphics.TOP | Graphics.HCENTER);
			}

			drawSpriteRegion(g, spritesImage, 184, 18, 42, 42, (screenWidth - 42) >> 1, 65);
			g.setFont(smallFont);

			if (m_courseIndex == 1)
				g.drawString(currentNames[29], screenWidth >> 1, 140, Graphics.TOP |
						Graphics.HCENTER);
			else if (m_courseIndex == 2)
				g.drawString(currentNames[30], screenWidth >> 1, 140, Graphics.TOP |
						Graphics.HCENTER);
			else
				g.drawString(currentNames[31], screenWidth >> 1, 140, Graphics.TOP |
						Graphics.HCENTER);

			g.drawString(currentNames[33] + " " + holeNumber + " - " + currentNames[34] + " " +
					parTable[holeNumber - 1], screenWidth >> 1, 160, Graphics.TOP |
					Graphics.HCENTER);
			g.drawString(currentNames[36], screenWidth >> 1, 180, Graphics.TOP |
					Graphics.HCENTER);
			return;
		} else if (gameState == 5) { 
			drawScorecard(g);

			g.setClip(0, 204, screenWidth, 220);
			g.setColor(0x000000);
			g.fillRect(0, 204, 176, 16);
			return;
		} else if (gameState == 9) { 
			g.setClip(0, 0, screenWidth, screenHeight);
			g.drawImage(level.background, 0, 0, Graphics.TOP | Graphics.LEFT);

			drawOutlinedEntry(g, 48, screenWidth >> 1, 10, 0xffffff, Graphics.TOP
					| Graphics.HCENTER);

			for (int i = 1; i < golfCards.length; i++) {
				g.drawString(golfCards[i].playerName, 15, 30 + (22 * i),
						Graphics.LEFT | Graphics.TOP);
				g.drawString("" + golfCards[i].totalStrokes, (screenWidth -
						15), 30 + (22 * i), Graphics.RIGHT | Graphics.TOP);
			}

			g.setFont(tinyFont);

			// While showLeaderboard is saving, entries 57 and 58 replace the prompt and soft key
			// label.
			if (loading) {
				drawOutlinedString(g, currentNames[57],
						screenWidth >> 1, (screenHeight - 25), 0xffffff, Graphics.HCENTER |
						Graphics.BOTTOM);
				drawOutlinedString(g, currentNames[58],
						screenWidth >> 1, (screenHeight - 5), 0xffffff, Graphics.HCENTER |
						Graphics.BOTTOM);
			} else {
				if (showPrompt) {
					drawMenuPrompts(g);
				}

				drawOutlinedEntry(g, 15, 3, screenHeight - 3, 0xffffff,
						Graphics.LEFT | Graphics.BOTTOM);
			}

			g.setClip(0, 204, screenWidth, 220);
			g.setColor(0x000000);
			g.fillRect(0, 204, 176, 16);
			return;
		}

		level.render(g);

		if (null != golfCards[currentPlayer]) {
			// frameSize packs width in the high 16 bits and height in the low 16; the figure is
			// drawn centred on golfCards[0], the cup slot, with its bottom at that point.
			int width = (golferAnim.frameSize >> 16 >> 1) + 2;
			int height = (golferAnim.frameSize & 0xffff);

			if (gameState != 7 && gameState != 8) {
				golferAnim.draw(g, spritesImage, Golf.fixedToInt(
						golfCards[0].ballX + level.scrollX) - width,
						Golf.fixedToInt(golfCards[0].ballY + level.scrollY) -
								height, false);
			} else {
				// During the hole-out a splash is drawn at the cup; once jumpSpeed turns positive
				// the figure is drawn 16 right or 20 left, depending on which side of cupX the
				// current ball lies.
				splashAnim.draw(g, spritesImage, Golf.fixedToInt(cupX + level.scrollX) -
						width - 3, Golf.fixedToInt(cupY +
						level.scrollY) - height, false);

				if (jumpSpeed > 0) {
					if (golfCards[currentPlayer].ballX < cupX) {
						splashingAnim.draw(g, spritesImage, Golf.fixedToInt(
								golfCards[0].ballX + level.scrollX) + 16 -
								width, Golf.fixedToInt(golfCards[0].ballY +
								level.scrollY) - height, false);
					} else {
						splashingAnim.draw(g, spritesImage, Golf.fixedToInt(
								golfCards[0].ballX + level.scrollX) - 20 -
								width, Golf.fixedToInt(golfCards[0].ballY +
								level.scrollY) - height, false);
					}
				} else {
					splashingAnim.draw(g, spritesImage, Golf.fixedToInt(
							golfCards[0].ballX + level.scrollX) - width,
							Golf.fixedToInt(golfCards[0].ballY + level.scrollY) -
									height, false);
				}
			}

			width = meterAnim.frameSize >> 16 >> 1;
			height = (meterAnim.frameSize & 0xffff);

			boolean flip;
			// The meter sprite is mirrored when aiming left and shifted 4 px, right when mirrored
			// and left otherwise.
			if (angle > Golf.toFixed(90)) {
				flip = true;
				width -= 4;
			} else {
				flip = false;
				width += 4;
			}

			meterAnim.draw(g, wormImage, Golf.fixedToInt(
					golfCards[currentPlayer].ballX + level.scrollX) - width,
					Golf.fixedToInt(golfCards[currentPlayer].ballY +
					level.scrollY) - height, flip);

			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0x000000);

			// Player tags are 13 px wide per player, from fpImage for language 62, otherwise from
			// the sprite sheet.
			if (v_language == 62) {
				drawSpriteRegion(g, fpImage, (currentPlayer - 1) * 13, 0,
						13, 11, Golf.fixedToInt(golfCards[currentPlayer].
						ballX + level.scrollX) - width, Golf.fixedToInt(
						golfCards[currentPlayer].ballY + level.scrollY) - height -
						7);
			} else {
				drawSpriteRegion(g, spritesImage, 95 + (currentPlayer - 1) * 13, 60,
						13, 11, Golf.fixedToInt(golfCards[currentPlayer].
						ballX + level.scrollX) - width, Golf.fixedToInt(
						golfCards[currentPlayer].ballY + level.scrollY) - height -
						7);
			}
		}

		g.setClip(0, 0, screenWidth, screenHeight);

		// Other players' balls are drawn as triangles coloured by player 1 to 4 until they settle;
		// the current ball is drawn by its animation, flipped when moving left and hidden during
		// the hole-out.
		for (int i = golfCards.length - 1; i > 0; i--) {
			if (currentPlayer == i) {
				if (exploding && explosionAnim.isPlaying() == 1) {
					int frameNo = explosionAnim.getFrame();

					// Explosion frames 0-4 are centred; frames 5 and 6 are drawn 16 px up and left.
					if (frameNo < 5)
						g.drawImage(explosionImages[frameNo], Golf.fixedToInt(m_ballX + level.scrollX), Golf
								.fixedToInt(m_ballY + level.scrollY), Graphics.HCENTER | Graphics.VCENTER);
					else if (frameNo < 7)
						g.drawImage(explosionImages[frameNo], Golf.fixedToInt(m_ballX + level.scrollX) - 16, Golf
								.fixedToInt(m_ballY + level.scrollY) - 16, Graphics.TOP | Graphics.LEFT);
				}

				ballAnim.restoreState(golfCards[currentPlayer].ballAnimState,
						golfCards[currentPlayer].ballAnimTime);

				if ((gameState != 7) && (gameState != 8)) {
					if (velX < 0) {
						ballAnim.draw(g, spritesImage, Golf.fixedToInt(m_ballX +
								level.scrollX) - (4), Golf.fixedToInt(m_ballY +
								level.scrollY) - (4), true);
					} else {
						ballAnim.draw(g, spritesImage, Golf.fixedToInt(m_ballX +
								level.scrollX) - (4), Golf.fixedToInt(m_ballY +
								level.scrollY) - (4), false);
					}
				}
			} else {
				ballAnim.restoreState(golfCards[i].ballAnimState, golfCards[i].ballAnimTime);

				if (!golfCards[i].settled) {
					g.setClip(0, 0, screenWidth, screenHeight);

					int xt = Golf.fixedToInt(golfCards[i].ballX + level.scrollX) -
							(4);
					int yt = Golf.fixedToInt(golfCards[i].ballY + level.scrollY);

					switch (i) {
						case 1:
							g.setColor(0xffffff);
							g.fillTriangle(xt, yt, xt - 4, yt + 10, xt + 4, yt + 10);
							break;
						case 2:
							g.setColor(0xff0000);
							g.fillTriangle(xt, yt, xt - 4, yt + 10, xt + 4, yt + 10);
							break;
						case 3:
							g.setColor(0xffff00);
							g.fillTriangle(xt, yt, xt - 4, yt + 10, xt + 4, yt + 10);
							break;
						case 4:
							g.setColor(0x0000ff);
							g.fillTriangle(xt, yt, xt - 4, yt + 10, xt + 4, yt + 10);
							break;
						default:
							break;
					}
				}
			}
		}

		g.setClip(0, 0, screenWidth, screenHeight);

		if ((gameState == 2) || (gameState == 12)) {
			int ballScreenX = Golf.fixedToInt(m_ballX + level.scrollX);
			int ballScreenY = Golf.fixedToInt(m_ballY + level.scrollY);
			drawSpriteRegion(g, spritesImage, 200, 0, 16, 16,
					(Golf.fixedToInt(aimX) + ballScreenX) - 8,
					(Golf.fixedToInt(aimY) + ballScreenY) - 8);

			// The charge bar is 30 px; chargeLevel * 2 fills it completely at level 15.
			if (charging) {
				g.setColor(0x000000);
				g.fillRect(ballScreenX - 20, ballScreenY + 5, 30, 5);
				g.setColor(0x80FFFF);
				g.fillRect(ballScreenX - 20, ballScreenY + 5, chargeLevel * 2, 5);
			}
		} else if ((gameState == 10) || (gameState == 7) || (gameState == 8)) {
			g.setColor(0xffffff);

			// vs_Par picks the messages: par 4 in 3 strokes gives -1, "Birdie!". A one-stroke hole
			// shows entries 40 and 41 instead, and 12 strokes show no second line.
			int vs_Par = golfCards[currentPlayer].strokes - parTable[holeNumber -
					1];

			if (golfCards[currentPlayer].strokes <= 1) {
				g.drawString(currentNames[40], screenWidth >> 1,
						(screenHeight >> 1) - 20, Graphics.TOP | Graphics.HCENTER);
				g.drawString(currentNames[41], screenWidth >> 1,
						(screenHeight >> 1) + 5, Graphics.TOP | Graphics.HCENTER);
			} else if (vs_Par < -1) {
				g.drawString(currentNames[45], screenWidth >> 1,
						(screenHeight >> 1) - 20, Graphics.TOP | Graphics.HCENTER);
			} else if (vs_Par < 1) {
				g.drawString(currentNames[46], screenWidth >> 1,
						(screenHeight >> 1) - 20, Graphics.TOP | Graphics.HCENTER);
			} else {
				g.drawString(currentNames[47], screenWidth >> 1,
						(screenHeight >> 1) - 20, Graphics.TOP | Graphics.HCENTER);
			}

			if (golfCards[currentPlayer].strokes > 1 &&
					golfCards[currentPlayer].strokes < 12) {
				String pre = "";

				if (v_language == 61) {
					pre = "\u00a1";
				}

				if (vs_Par == -5) { 
					g.drawString(pre + currentNames[44] +
							" Eagle!", screenWidth >> 1, (screenHeight >> 1) + 5,
							Graphics.TOP | Graphics.HCENTER);
				} else if (vs_Par == -4) { 
					g.drawString(pre + currentNames[43] +
							" Eagle!", screenWidth >> 1, (screenHeight >> 1) + 5,
							Graphics.TOP | Graphics.HCENTER);
				} else if (vs_Par == -3) { 
					g.drawString(pre + currentNames[42] +
							" Eagle!", screenWidth >> 1, (screenHeight >> 1) + 5,
							Graphics.TOP | Graphics.HCENTER);
				} else if (vs_Par == -2) {
					g.drawString(pre + "Eagle!", screenWidth >> 1,
							(screenHeight >> 1) + 5, Graphics.TOP | Graphics.HCENTER);
				} else if (vs_Par == -1) {
					g.drawString(pre + "Birdie!", screenWidth >> 1,
							(screenHeight >> 1) + 5, Graphics.TOP | Graphics.HCENTER);
				} else if (vs_Par == 0) {
					g.drawString(pre + "Par!", screenWidth >> 1, (screenHeight >>
							1) + 5, Graphics.TOP | Graphics.HCENTER);
				} else if (vs_Par == 1) {
					g.drawString(pre + "Bogey!", screenWidth >> 1, (screenHeight >>
							1) + 5, Graphics.TOP | Graphics.HCENTER);
				} else if (vs_Par == 2) { 
					g.drawString(pre + currentNames[42] + " Bogey!",
							screenWidth >> 1, (screenHeight >> 1) + 5, Graphics.TOP |
							Graphics.HCENTER);
				} else if (vs_Par == 3) { 
					g.drawString(pre + currentNames[43] + " Bogey!",
							screenWidth >> 1, (screenHeight >> 1) + 5, Graphics.TOP |
							Graphics.HCENTER);
				} else if (vs_Par == 4) { 
					g.drawString(pre + currentNames[44] +
							" Bogey!", screenWidth >> 1, (screenHeight >> 1) + 5,
							Graphics.TOP | Graphics.HCENTER);
				}
			}
		} else if (gameState == 11) {
			g.setColor(0xffffff);
			g.drawString(currentNames[39], screenWidth >> 1,
					(screenHeight >> 1) - 5, Graphics.TOP | Graphics.HCENTER);
		}

		if (timerMode && (!exploding) && (gameState != 10)) {
			g.setColor(0xffffff);
			drawSpriteRegion(g, spritesImage, 168, 0, 16, 16, 2,
					screenHeight - 36);

			if (shotTaken) {
				// Seconds left by integer division: 3200 ms remaining shows 3s.
				g.drawString("" + ((5000L - (System.currentTimeMillis() - shotTimerStart)) /
						1000L) +
						"s", 20, screenHeight - 20, Graphics.LEFT |
						Graphics.BOTTOM);
			}
		} else {
			drawSpriteRegion(g, spritesImage, 184, 0, 16, 16, 2,
					screenHeight - 36);
		}

		if (gameState != 1 && gameState != 5) {
			// totalStrokes is shown against par, E when zero; par and strokes draw in black, then
			// in white one pixel off, for a shadow.
			int score = golfCards[currentPlayer].totalStrokes;

			g.setColor(0x000000);
			g.drawString(currentNames[34] + " " + parTable[holeNumber - 1],
					screenWidth - 5, 4, Graphics.TOP | Graphics.RIGHT);
			g.drawString(currentNames[35] + " " +
					golfCards[currentPlayer].strokes, screenWidth - 5, 17,
					Graphics.TOP | Graphics.RIGHT);

			if (score == 0) {
				g.drawString("E", 3, screenHeight - 2,
						Graphics.BOTTOM | Graphics.LEFT);
			} else {
				g.drawString("" + score, 3, screenHeight - 2,
						Graphics.BOTTOM | Graphics.LEFT);
			}

			g.setColor(0xffffff);
			g.drawString(currentNames[34] + " " + parTable[holeNumber - 1],
					screenWidth - (4), 3, Graphics.TOP | Graphics.RIGHT);
			g.drawString(currentNames[35] + " " +
					golfCards[currentPlayer].strokes, screenWidth - (4), 18,
					Graphics.TOP | Graphics.RIGHT);

			if (score == 0) {
				g.drawString("E", 4, screenHeight - 3,
						Graphics.BOTTOM | Graphics.LEFT);
			} else {
				g.drawString("" + score, 4, screenHeight - 3,
						Graphics.BOTTOM | Graphics.LEFT);
			}
		}

		// wind gauge: the bar gets shorter as the wind gets stronger
		if (useWind) {
			// Strength 15, 30 or 45 gives fill widths 13, 9 or 5; positive wind, which raises
			// velX, fills the right half.
			int windLevel = Golf.fixedToInt(Math.abs(windSpeed));
			int windX = screenWidth - 47;
			int windY = screenHeight - 13;
			int filledArea = 0;
			int freeArea = 0;

			drawSpriteRegion(g, spritesImage, 50, 60, 45, 11, windX, windY);

			if (windLevel <= 20) {
				freeArea = 13;

				if (windSpeed > 0) {
					filledArea = windX + 28;
				} else {
					filledArea = windX + 4;
				}
			} else if (windLevel <= 40) {
				freeArea = 9;

				if (windSpeed > 0) {
					filledArea = windX + 32;
				} else {
					filledArea = windX + 4;
				}
			} else {
				freeArea = 5;

				if (windSpeed > 0) {
					filledArea = windX + 36;
				} else {
					filledArea = windX + 4;
				}
			}

			if (windSpeed > 0) {
				g.setColor(0xE74859);
				g.fillRect(filledArea, windY + 3, freeArea, 5);
				g.setColor(0x425CBC);
				g.fillRect(windX + 4, windY + 3, 17, 5);
			} else {
				g.setColor(0x425CBC);
				g.fillRect(filledArea, windY + 3, freeArea, 5);
				g.setColor(0xE74859);
				g.fillRect(windX + 24, windY + 3, 17, 5);
			}
		}

		g.setClip(0, 204, screenWidth, 220);
		g.setColor(0x000000);
		g.fillRect(0, 204, 176, 16);
	}

	/**
	 * Game loop on gameThread: input, update and a synchronous repaint when shown, then a sleep
	 * that keeps each tick at least 30 ms long.
	 */
	public final void run() {
		while (running) {
			long t = System.currentTimeMillis();

			processKeyPress(); 
			updateGame(); 

			if (isShown()) {
				repaint();
				serviceRepaints();
			}

			long sleep;

			int delta = (int) (System.currentTimeMillis() - t);

			// m_frameTime scales movement to the time the frame took
			if (delta > 100) { 
				// Ticks over 100 ms are capped at 410, 0.1 s, so one tick never moves more than
				// that much time.
				m_frameTime = 410;
				sleep = 0;
			} else if (delta < 30) { 
				// Fast ticks count as 136, about 1/30 s, and the thread sleeps out the rest of 30
				// ms.
				m_frameTime = 136;

				sleep = 30 - delta;
			} else { 
				// Between 30 and 100 ms the tick is delta / 1000 seconds: 50 ms gives about 205.
				m_frameTime = Golf.divideFixed(Golf
						.toFixed(delta), 4096000);
				sleep = 0;
			}

			try {
				Thread.sleep(sleep);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Starts the loop the first time the canvas is shown, in menu mode so the splash runs first;
	 * later calls find running set and do nothing.
	 */
	public final void showNotify() {
		if (!inMenu && !running) {
			inMenu = true; 
			running = true; 
			gameThread.start(); 
		}
	}
}
