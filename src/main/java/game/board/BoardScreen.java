/*
 * Runs one match-3 level as a libGDX Screen that is also its own InputProcessor. Pieces live in
 * the tiles list, and the cells grid points into it through tileIndex, so every move rewrites a
 * piece's row and column and the cells' tileIndex; render then animates the piece toward its new
 * cell center. Touch handlers only record intent: a selected piece, a swap in swappedPair and
 * swapMark, or an armed item. Each render frame drops pieces, refills the top row, resolves
 * matches, looks for a hint and, once the level ends, steps phase through the bonus and result
 * screens. resetState clears the level state and calls loadLevel, which parses the stage text,
 * builds the board and recolors away ready-made runs; the effects list here and Assets.gameClock
 * are static and so reach beyond this instance.
 */
package game.board;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.TimeUtils;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;

import app.effects.Animator;
import app.effects.Assets;
import app.effects.Background;
import app.effects.Creature;
import app.effects.EffectEmitter;
import app.effects.FloatingLabel;
import app.effects.FrameAnimation;
import app.effects.GameProfile;
import app.effects.PlatformActions;
import app.effects.ProfileStorage;
import app.effects.ProgressBar;
import app.effects.PulseSprite;
import app.effects.SoundManager;
import app.effects.TimedButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Screen for one match-3 level. It holds the grid, its tiles, the moves or time counters, the hint
 * search and the result screen.
 *
 * Board screen for one level. render drives the whole level frame by frame: intro, play, the
 * end-of-level phases and the result screen. Phase 0 is play, phases above 0 end the level, and
 * phases 6 to 10 reveal the result.
 *
 * Board input handling: taps select tiles or arm items, drags swap tiles or aim items, and
 * releases use items, drive the pause and result menus, and, with levelType 10 or above, edit the
 * level.
 */
public class BoardScreen implements Screen, InputProcessor
{
    /**
     * Static, so every BoardScreen shares this one list; Creature and this screen's clears,
     * specials and timed-out cells add emitters to it.
     */
	public static final List<EffectEmitter> effects = new ArrayList<EffectEmitter>();
	
	/**
	 * The Animator used for the intro bubble and for each end-of-level banner. render replaces it
	 * with a closing animation 1500 ms into the intro, and checkLevelEnd, the phase 1 and phase 2
	 * steps of render, and resetState each give it a new value.
	 */
	private Animator banner;
	/**
	 * touchStartX and touchStartY hold the world position of the last touchDown after the
	 * Assets.shiftX correction, and touchDragged measures a drag from them against a 25-unit
	 * threshold. currentScore is the sum of the points of every cleared piece, added in render
	 * when a piece finishes clearing, and it is what saveRecords, checkLevelEnd and the result
	 * screen compare with targetScore.
	 */
	private int touchStartX, touchStartY, boardWidth, boardHeight, pieceSize, currentScore;
	private float pieceScale;
	/**
	 * bonusCount rises by one on each settled play-phase pass of checkForMoves while it is below
	 * half of movesLeft. comboCount counts pieces cleared since the last resolveMatches pass that
	 * found no group and no waiting mode 4 piece; render raises it, and resolveMatches shows the
	 * yummy animation if it had passed 25 before zeroing it.
	 */
	private int boardSize, bonusCount, comboCount;
	/**
	 * Scratch string reused for almost every label drawn in render. touchUp also leaves "+15" or
	 * "+3" in it for the item label, and render overwrites it on the next frame.
	 */
	private String text;
	/**
	 * Score needed to win, read from the fourth header field. One star needs this score, two need
	 * 1.5 times it and three need twice it, both for the stars saveRecords stores and for the bar
	 * stars in render.
	 */
	private int targetScore;
	/**
	 * Rebuilt for each label so that its measured width can center or right-align the text. The
	 * font scale must be set before the layout is built, which is the order render keeps.
	 */
	private GlyphLayout layout;
	/**
	 * Level goals, one row per goal. For levels of type 1 and 3, loadLevel gives each row four
	 * fields: goal id (a color index, or above 10 a special kind plus 10), count still to collect,
	 * total count, and count already placed on the board. For type 0 only row 0 is used: field 0
	 * is the total of gummy layers and field 1 the layers cleared so far.
	 */
	private int[][] goals;
	// Per board column: lowest and highest color index
	private int[][] cardLimits;
	// Per board column: lowest and highest color index, and the row from which they apply
	private int[][] altColorRanges;
	/**
	 * Sparkle animation for goal icons with ids 11 and 12. render creates it on first use and
	 * advances it every frame, and resetState drops it so that the next level starts it again.
	 */
	private FrameAnimation goalSparkle;
	/**
	 * Keeps the real frame time on frames where render sets delta to zero, under the pause menu
	 * and on the result screen. Buttons, the fade and the result stars animate with it while the
	 * board pieces stand still.
	 */
	private float realDelta;
	
    /**
     * fade clears fadingOut once a fade-out reaches 0.
     */
    private boolean fadingOut = true, leaving = false;
    /**
     * Alpha of the full-screen blank texture that fade draws. Starting at 1 while fadingOut is
     * true makes the level appear by fading in from a fully covered screen.
     */
    private float overlayAlpha = 1;
    /**
     * True while a tutorial step is shown. Outside the pause menu, render then draws the step's
     * cut-outs into frameBuffer and draws the scene through shader. Dragging a piece turns it off
     * and clears tutorialStep; pause and resume only switch the batch shader.
     */
    private boolean customShader = false;
	/**
	 * Field initializers run before the constructor body, so both shader sources have been read
	 * from their internal files by the time the constructor compiles the ShaderProgram.
	 */
	final String vertexShaderSource = Gdx.files.internal("data/vertexShader.glsl").readString();
	final String pixelShaderSource = Gdx.files.internal("data/pixelShader.glsl").readString();
	
    /**
     * Tutorial step on show, or -1 for none. loadLevel sets it to the level number for levels 0 to
     * 4 that have tutorial text, and render picks the cut-out cells and the message from it.
     */
    private int tutorialStep = -1;
    /**
     * Read by restoreState, which asks the platform for an interstitial only while this is true.
     * resetState sets it to true for every new attempt.
     */
    private boolean interstitialAllowed = true;
    /**
     * comboCount2 must equal 5 for goToNextScreen to change screens; the constructor and both menu
     * buttons set it. starsStarted counts the bar-star animations started as displayScore passes
     * 1, 1.5 and 2 times targetScore, so the result screen also reads it as the number of stars
     * earned.
     */
    private int comboCount2 = 0, starsStarted = 0;
    /**
     * timeLeft: milliseconds left in a timed level; 120000 is two minutes.
     * checkLevelEnd ends a timed level once it is no longer above zero.
     */
    private long timeLeft = 120000, elapsed = 0, leaveAtMs = 0, reshuffleAtMs = 0, dragHintUntilMs = 0;
    /**
     * Counts reshuffles and planted moves since the last hint was found. updateCells and
     * findMatches raise it, a found hint zeroes it, and checkForMoves chooses its reaction from
     * it: below 10 a reshuffle, from 10 to 15 a planted move, above 15 the end of the level. Phase
     * 1 also skips the extra-moves offer when it is above 15.
     */
    private int noMoveCount = 0;
    /**
     * lastSampleMs: time of the last clock sample. 0 means the next frame only takes a sample.
     */
    private long hintAtMs = 0, lastSampleMs = 0, resultTimeMs = 0;
    /**
     * pauseMenuShown freezes board logic and zeroes delta in render. debugMode draws piece and
     * cell indexes over the board. levelWon is set by checkLevelEnd and can be withdrawn in phase
     * 3 by checkForMoves when the score is short after the bonus.
     */
    private boolean pauseMenuShown = false, debugMode = false, levelWon = false;
	/**
	 * Editor layer list used when levelType is 10. Each entry is {cell id, layer type, count},
	 * with cell id rowCount * row + col. touchUp keeps the list sorted by cell id, and loadLevel
	 * walks it with a single cursor in row-major order, so the ordering is what lets every entry
	 * be reached.
	 */
	private ArrayList<int[]> floorEntries = new ArrayList<int[]>();
	
	/**
	 * Alpha of the background image. activate lowers it to 0.7 for every special effect, and
	 * render sets it back to 1 once both effect lists have emptied.
	 */
	private float backgroundAlpha = 1;
	/**
	 * Board size in cells. cells is sized from these only when the instance is created; resetState
	 * sizes a fresh cooldowns array from columnCount on each reset.
	 */
	private int rowCount = 8, columnCount = 8;
	/**
	 * rowCount and columnCount are declared first, so they are set before these arrays are sized.
	 * The result is 8x8 cells and 8 cooldowns.
     * Indexed [row][column]. A cell's x and y are compared with its tile's position to tell
     * whether the tile has settled.
     * tileIndex is an index into tiles, or -1 for an empty cell, and is checked
     * before any lookup where it may be empty.
	 */
	private TimedButton[][] cells = new TimedButton[rowCount][columnCount];
	/**
	 * Every piece on the board plus pooled pieces in mode 10. A piece's position in this list is
	 * its identity everywhere else: in cells[row][col].tileIndex, swappedPair, lastSelected and
	 * the groups of resolveMatches. Only resetState and loadLevel clear the list, no code removes
	 * a single piece, and fillEmptyCells reuses mode 10 pieces for new ones.
	 */
	private List<Creature> tiles = new ArrayList<Creature>();
	/**
	 * Per column, the Assets.gameClock time before which fillEmptyCells may not create another
	 * piece there.
	 */
	private long[] cooldowns = new long[columnCount];
	
	/**
	 * Index into tiles of the piece under the current touch, or -1. touchDown sets it,
	 * touchDragged swaps it with a neighbour once the drag passes 25 units, and touchUp clears it
	 * in play, so a selection lasts for a single touch.
	 */
	private int lastSelected = -1;
	/**
	 * Running counter given to each new, reshuffled or restarted piece and to setPendingState.
	 * Pieces created later carry higher values, which resolveMatches uses when it chooses where a
	 * cascade's special goes. loadLevel also uses it to index the tutorial entries, which match
	 * the cells only because resetState zeroes it just before.
	 */
	private int candyIndex = 0;
	/**
	 * The two pieces of the last player swap, the dragged one first and its neighbour second.
	 * touchDragged fills it; resolveMatches reads it to combine specials and sets both entries to
	 * -1 once the swap has been combined, matched or undone.
	 */
	private int[] swappedPair = new int[2];
	/**
	 * animating is true from a swap until resolveMatches settles it, and while it is true
	 * touchDragged starts no new swap. boardSettled is recomputed by resolveMatches and
	 * checkForMoves; the touch handlers accept items and swaps only while it is true, and phase 1
	 * waits for it before showing its banner.
	 */
	private boolean animating = false, boardSettled = true;
	/**
	 * Cascade counter for the current move. A swap sets it to 0 and each resolving pass with a
	 * group adds one before scoring, so the first group of a move scores 50 per piece and a
	 * follow-up group 100. Items and the bonus step set it to 1.
	 */
	private int cascades = 0;
	
	/**
	 * movesLeft counts moves in a move-limited level. A bonusState of 10 makes fillEmptyCells turn
	 * two new pieces into the extra kind. activeItem is 0 when no item is dragged, otherwise the
	 * item button number plus one. dragDistance sums the pointer's travel during an item drag
	 * until it passes 50.
	 */
	private int movesLeft = 0, bonusState = 0, activeItem = 0, dragDistance = 0;
	/**
	 * Set when the player answers no to the extra-moves offer in phase 1, so render moves on to
	 * phase 3. The yes button and resetState clear it.
	 */
	private boolean itemDeclined = false;
	/**
	 * Level type from the stage header. The intro text in render names 0 as gummies, 1 as
	 * collecting candies, 2 as score only and the rest as gummy bears. Values of 10 and above turn
	 * on the editor in touchUp, and loadLevel sets 10 when no stage text exists.
	 */
	private int levelType = 1;
	
	/**
	 * True for time-limited levels. checkLevelEnd, processTurn and the items then use timeLeft
	 * instead of movesLeft, and resolveMatches charges no move for a swap.
	 */
	private boolean timed = false;
	/**
	 * Size of the color palette where no column range applies: the color clear, the special-pair
	 * recolors and the fallback column ranges in loadLevel all draw from 0 to colorCount - 1.
	 */
	private int colorCount = 6;
	
	/**
	 * Floating score and message labels; render draws them and removes each once
	 * renderAndCheckDone reports it finished.
	 */
	private List<FloatingLabel> floatingLabels = new ArrayList<FloatingLabel>();
	/**
	 * Sweeps and bursts started by activate and the hammer item; render picks how each is drawn
	 * from its kind and removes it when done.
	 */
	private List<Animator> effects2 = new ArrayList<Animator>();
	/**
	 * Goal flights, the yummy banner and the bar-star animations. render decrements a goal when an
	 * animation with subType 1 to 54 finishes and counts a landed star for subType 55.
	 */
	private List<Animator> animations = new ArrayList<Animator>();
	/**
	 * Result-screen star emitters. checkLevelEnd fills all three on a win, and render draws them
	 * one at a time from phase 8 on.
	 */
	private EffectEmitter[] resultStars = new EffectEmitter[3];
	/**
	 * Score bar; render fills it by displayScore divided by twice targetScore, so it is full at
	 * the three-star score.
	 */
	private ProgressBar scoreBar = new ProgressBar(530);
	
	/**
	 * Owner of this screen: it gives access to the platform actions and is asked to change screens
	 * in goToNextScreen.
	 */
	Background screenManager;
	/**
	 * Zero-based level number. The on-screen text adds one, and saveRecords uses it to index the
	 * profile arrays that it reads for levels 0 to 99.
	 */
	private int level;
	/**
	 * The single SpriteBatch for all drawing. resetState sets its shader, so the constructor
	 * creates it before calling resetState.
	 */
	private SpriteBatch batch;
	
	/**
	 * Off-screen target of the tutorial mask pass, sized to Assets.screenSize. Its color texture
	 * is bound to texture unit 1 while the scene is drawn through shader.
	 */
	private FrameBuffer frameBuffer;
	private ShaderProgram shader;
	
	/**
	 * These buttons are rebuilt at new positions whenever the layout changes: checkLevelEnd places
	 * the result buttons, and pause and resume move replay and menu. handleTouch therefore always
	 * tests the layout currently on screen.
	 */
	private PulseSprite pauseButton, resumeButton, replayButton, menuButton, nextButton, yesButton, noButton;
	private PulseSprite[] itemButtons;
	/**
	 * Emitter drawn behind the board on every frame.
	 */
	private EffectEmitter boardRect;
	
    /**
     * Level phase. 0 is play, and checkLevelEnd sets 1. render moves 1 to 2 for the bonus banner
     * or straight to 3, and 2 to 3. checkForMoves moves 3 to 4 once the board rests and, for a
     * win, no bonus is left. render moves 4 to 5 once all effects are done, and from then on
     * rebuilds it each frame from resultTimeMs as 6 to 10.
     */
    private int phase = 0;
    /**
     * Score on screen. render raises it toward currentScore at 800 points per second in play and
     * 1600 once phase is above 0, and the phase 1 and phase 4 steps wait until it has caught up.
     */
    private float displayScore;
    /**
     * Number of bar-star animations that have finished; render fills that many star slots.
     */
    private int starsLanded;
    /**
     * dragOffsetX and dragOffsetY place the dragged item's pointer: the touch point moved 35 units
     * left and 190 units lower in y. touchUp applies the same shift to find the cell that receives
     * the item.
     */
    private int dragOffsetX;
    private int dragOffsetY;
	
    // Layout/constants
    private static final int BOARD_LEFT = 12;
    /**
     * Board geometry in world units: a 696 by 696 square whose corner is at (12, 293). With 8
     * columns and 8 rows each cell is 87 units, so cell (0, 0) is centered at (55, 336) and cell
     * (7, 7) at (664, 945).
     */
    private static final int BOARD_TOP = 293;
    private static final int BOARD_PIX_W = 696;
    private static final int BOARD_PIX_H = 696;
    /**
     * Milliseconds taken from timeLeft for each bonus piece in a timed level. With 23000 ms left,
     * processTurn spawns five pieces, and the fifth takes the clock below zero, where it is
     * clamped to 0.
     */
    private static final int TIMER_DRAIN = 5000;
	
	/**
	 * Creates the rendering objects and buttons, takes the input, then loads the level through
	 * resetState. resetState sets the batch shader, so the batch must exist first. comboCount2 is
	 * set to 5 here so goToNextScreen can act once a leave deadline passes.
	 */
	public BoardScreen(Background manager, int level)
	{	this.screenManager = manager;
		
		PlatformActions platform = screenManager.platform;
		// The platform banner is hidden during play; pause shows it and resume hides it again.
		if(platform != null) platform.setBannerVisible(false);
		
		this.level = level;
		
		batch = new SpriteBatch();
		frameBuffer = new FrameBuffer(Pixmap.Format.RGBA8888, (int) Assets.screenSize.x, (int) Assets.screenSize.y, false);
		shader = new ShaderProgram(vertexShaderSource, pixelShaderSource);
		// Uniforms are set once here. u_lightmap names texture unit 1, the unit render binds the
		// mask texture to before it draws through this shader.
		shader.begin();
		shader.setUniformf("resolution", Assets.screenSize.x, Assets.screenSize.y);
		shader.setUniformi("u_lightmap", 1);
		shader.setUniformf("ambientColor", 0.8f, 0.8f, 0.8f, 1);
		shader.end();
		
		// From now on this screen receives every touch and key event.
		Gdx.input.setInputProcessor(this);
		// Catching the back key keeps the platform from acting on it, so keyUp can use it to open
		// and close the pause menu.
		Gdx.input.setCatchBackKey(true);
		
		// Positions are in the world whose center is (360, 640). The result and pause layouts are
		// set later in checkLevelEnd, pause and resume.
		pauseButton = new PulseSprite(655, 100, true, Assets.pauseButton, true);
		resumeButton = new PulseSprite(360, 640 - 40, true, Assets.startButton, true);
		replayButton = new PulseSprite(200, 960 - 30, true, Assets.replayButton, true);
		menuButton = new PulseSprite(360, 960 - 30, true, Assets.menuButton, true);
		nextButton = new PulseSprite(520, 960 - 30, true, Assets.nextButton, true);
		yesButton = new PulseSprite(720 / 2 - 100, 1120 - 70, true, Assets.yesButton, true);
		noButton = new PulseSprite(720 / 2 + 100, 1120 - 70, true, Assets.noButton, true);
		
		// Item buttons sit at x 180, 360 and 540 on y 1160; button i spends GameProfile.items[i]
		// and sets activeItem to i + 1.
		itemButtons = new PulseSprite[3];
		itemButtons[0] = new PulseSprite(180, 1280 - 120, true, Assets.buttons[0], true);
		itemButtons[1] = new PulseSprite(180 * 2, 1280 - 120, true, Assets.buttons[1], true);
		itemButtons[2] = new PulseSprite(180 * 3, 1280 - 120, true, Assets.buttons[2], true);
		
		boardRect = new EffectEmitter(0, 0, 0, 0, 8, 15);
		
		// Clears every counter and list, then builds the board through loadLevel.
		this.resetState();
		this.comboCount2 = 5;
	}
    
    /**
     * Stores the result of a won level: unlocks the next level when this one is the highest
     * unlocked, keeps a beaten high score with its stars, and reports to the platform when it is
     * connected or otherwise marks an upload as pending. checkForMoves calls it in phase 3 once
     * the bonus pieces are used up.
     */
    private void saveRecords()
	{	if(this.levelWon && this.currentScore >= this.targetScore)
    	{	if(GameProfile.maxStage == this.level) GameProfile.maxStage++;
    		if(this.currentScore > GameProfile.highscores[this.level])
    		{	GameProfile.highscores[this.level] = this.currentScore;
    			// Stars change only when the high score is beaten. With targetScore 1000, 2000 or
    			// more gives 3, 1500 or more gives 2, and anything else gives 1.
    			if(this.currentScore >= this.targetScore * 2f)
    			{	GameProfile.stars[this.level] = 3;
    			}
    			else if(this.currentScore >= this.targetScore * 1.5f)
    			{	GameProfile.stars[this.level] = 2;
    			}
    			else GameProfile.stars[this.level] = 1;
    		}
    		
    		PlatformActions platform = screenManager.platform;
    		if(platform != null && platform.isConnected())
    		{	int totalStars = 0;
    			// Sums the stars of levels 0 to 99 for the third report.
    			for(int i = 0; i <= 99; i++)
    			{	totalStars += GameProfile.stars[i];
    			}
    			
    			// Reports the level score, then the next level number and the star total under
    			// categories 1 and 2, the last two only when they exceed GameProfile.uploadedStage
    			// and GameProfile.uploadedStars.
    			platform.reportScore(this.currentScore, 0);
    			if(this.level + 1 > GameProfile.uploadedStage) platform.reportScore(this.level + 1, 1);
    			if(totalStars > GameProfile.uploadedStars) platform.reportScore(totalStars, 2);
    		}
    		else
    		{	GameProfile.pendingUpload = true;
    		}
    		
    		// The profile is saved on every win that reaches this block.
    		GameProfile.saveGame();
    	}
	}
    
    /**
     * Called before the result screen's replay, menu and next actions, and by the pause menu's
     * replay while fadingOut is set, before the new attempt or screen begins.
     */
    private void restoreState()
    {	GameProfile.interstitialShowing = false;
    	
    	// An interstitial is shown only while interstitialAllowed is true. interstitialShowing is cleared either way.
    	if(this.interstitialAllowed)
    	{	PlatformActions platform = screenManager.platform;
    		if(platform != null) platform.showInterstitial(true);
    	}
    }
    
	/**
	 * True when the cell is open and holds a piece; findMatches needs three such cells in a line.
	 */
	private boolean isCellFilled(int row, int col)
	{	return (!this.cells[row][col].closed && this.cells[row][col].tileIndex >= 0);
	}
	
	/**
	 * Exchanges two pieces' row and column and the two cells' tileIndex; render then moves each
	 * piece toward its new cell center. Calling it again with the same pair restores the layout,
	 * which resolveMatches and checkForMoves do. With checkIdle both pieces must be at rest, and a
	 * piece with lockTicks above zero is refused. Returns whether the exchange took place.
	 */
	private boolean swapPieces(int index1, int index2, boolean checkIdle)
	{	if(checkIdle)
		{	if(!this.isSettled(index1) || !this.isSettled(index2)) return false;
		}
		
		if(this.tiles.get(index1).lockTicks > 0 || this.tiles.get(index2).lockTicks > 0) return false;
		
		// Save the first piece's position before overwriting it.
		int row1 = this.tiles.get(index1).row;
		int col1 = this.tiles.get(index1).column;
		// Example: piece 3 in row 2, column 4 and piece 9 in row 2, column 5 end with piece 3 in
		// column 5, cells[2][5].tileIndex 3, piece 9 in column 4 and cells[2][4].tileIndex 9.
		this.tiles.get(index1).row = this.tiles.get(index2).row;
		this.tiles.get(index1).column = this.tiles.get(index2).column;
		this.cells[this.tiles.get(index2).row][this.tiles.get(index2).column].tileIndex = index1;
		this.tiles.get(index2).row = row1;
		this.tiles.get(index2).column = col1;
		this.cells[row1][col1].tileIndex = index2;
		
		return true;
	}

	/**
	 * Turns a random idle plain piece into a bonus piece; processTurn calls it once for each move
	 * or time slice it spends.
	 */
	private void spawnPiece(int index)
	{	// The scan below ends only if at least one piece has kind 0 and mode 0 and is not
		// shadowed. Otherwise it wraps forever.
		int pick = MathUtils.random(0, this.tiles.size() - 1);
		
		// scan forward from a random start for an idle, visible piece
		while(tiles.get(pick).kind != 0 || tiles.get(pick).mode != 0 || tiles.get(pick).shadowed)
		{	pick++;
			if(pick >= this.tiles.size()) pick = 0;
		}
		
		// The emitter runs from (110, 110), where render draws the moves or time counter, to the
		// chosen piece, with the same from-to argument order that activate uses for its beams.
		effects.add(new EffectEmitter(110, 110, (int)this.tiles.get(pick).posX, (int)this.tiles.get(pick).posY, 5, 5));
		// activate gets 700 and 450 plus 50 per cascade. nextState 4 makes render restart this
		// piece in its cell instead of emptying it when it clears, and bonus piece i gets chain i
		// + 5.
		this.tiles.get(pick).activate(700, this.cascades * 50 + 450, false);
		this.tiles.get(pick).nextState = 4;
		this.tiles.get(pick).chain = index + 5;
		
		// candyIndex only grows, so pieces made later always carry higher values.
		this.candyIndex++;
	}
	
	/**
	 * Moves settled pieces one cell down into empty open cells, then lets at most one piece per
	 * column slide diagonally under a blocked cell. Only tileIndex, row and column change, and
	 * render moves the piece afterwards. A moved piece is not settled until it arrives, so each
	 * piece falls at most one cell per call. In levels of type 3, goal pieces reaching the bottom
	 * row are first switched to mode 5.
	 */
	private void dropPieces()
	{	if(this.levelType == 3)
    	{	for(int i = 0; i < columnCount; i++)
    		{	if(this.isMovable(this.cells[rowCount - 1][i].tileIndex) && this.isSettled(this.cells[rowCount - 1][i].tileIndex) && this.tiles.get(this.cells[rowCount - 1][i].tileIndex).swapMark <= 0)
    			{	for(int j = 0; j < this.goals.length; j++)
    				{	if(this.goals[j][0] == this.tiles.get(this.cells[rowCount - 1][i].tileIndex).animIndex && this.goals[j][1] > 0)
    					{	this.tiles.get(this.cells[rowCount - 1][i].tileIndex).mode = 5;
    					}
    				}
    			}
    		}
    	}

		// straight drops into empty cells below
		for(int x = 0; x < this.columnCount; x++)
		{	for(int y = this.rowCount - 1; y > 0; y--)
			{	if(this.cells[y][x].tileIndex == -1 && !this.cells[y][x].blocked && !this.cells[y - 1][x].blocked && this.isSettled(this.cells[y - 1][x].tileIndex))
				{	 this.cells[y][x].tileIndex = this.cells[y - 1][x].tileIndex;
					 // Only the row changes, so the piece's position now differs from its cell
					 // center and isSettled reports false until render has moved it there.
					 this.tiles.get(this.cells[y][x].tileIndex).row = y;
					 this.cells[y - 1][x].tileIndex = -1;
				}
			}
		}
		
		// diagonal slides into empty cells that sit under a blocked cell; at most one per column
		boolean done;
		// done records whether the current empty cell has been dealt with, either by a diagonal
		// slide or because a straight drop will fill it.
		for(int x = 0; x < this.columnCount; x++)
		{	rows:
			for(int y = 1; y < this.rowCount; y++)
			{	if(this.cells[y][x].tileIndex == -1 && !this.cells[y][x].blocked)
				{	done = false;
					// Scan upward. An empty cell keeps scanning, and a filled unpressed cell means
					// a straight drop will fill this one. Only a blocked cell above allows a
					// diagonal slide.
					for(int y2 = y - 1; y2 >= 0; y2--)
					{	if(this.cells[y2][x].tileIndex < 0 || this.cells[y2][x].blocked)
						{	if(this.cells[y2][x].blocked)
							{	if(x - 1 >= 0 && !this.cells[y - 1][x - 1].blocked && this.isSettled(this.cells[y - 1][x - 1].tileIndex))
								{	done = !this.cells[y][x].slidFromLeft || (x + 1 >= this.columnCount || this.cells[y - 1][x + 1].blocked || !this.isSettled(this.cells[y - 1][x + 1].tileIndex));
									if(done)
									{	 this.cells[y][x].tileIndex = this.cells[y - 1][x - 1].tileIndex;
										 this.tiles.get(this.cells[y][x].tileIndex).row = y;
										 this.tiles.get(this.cells[y][x].tileIndex).column = x;
										 this.cells[y - 1][x - 1].tileIndex = -1;
										 this.cells[y][x].slidFromLeft = true;
									}
								}
								
								// The upper-right piece is used when no left slide was taken.
								// slidFromLeft false lets the next slide into this cell prefer the
								// left again.
								if(!done)
								{	if(x + 1 < this.columnCount && !this.cells[y - 1][x + 1].blocked && this.isSettled(this.cells[y - 1][x + 1].tileIndex))
									{	 this.cells[y][x].tileIndex = this.cells[y - 1][x + 1].tileIndex;
										 this.tiles.get(this.cells[y][x].tileIndex).row = y;
										 this.tiles.get(this.cells[y][x].tileIndex).column = x;
										 this.cells[y - 1][x + 1].tileIndex = -1;
										 this.cells[y][x].slidFromLeft = false;
										 done = true;
									}
								}
								
								// break rows ends this column after one slide; further empty cells
								// in it wait for a later call.
								if(done) break rows;
							}
						}
						else done = true;
						
						// When neither slide was possible, the upward scan continues past the
						// blocked cell.
						if(done) break;
					}
				}
			}
		}
	}

	/**
	 * A piece is movable when it exists, is not shadowed and its cell is not blocked. -1 gives
	 * false, so callers may pass an empty cell's tileIndex directly.
	 */
	private boolean isMovable(int index)
	{	return (index >= 0 && !this.tiles.get(index).shadowed && !this.cells[this.tiles.get(index).row][this.tiles.get(index).column].blocked);
	}
	
	/**
	 * This differs from isMovable by testing the cell's closed flag instead of blocked.
	 */
	private boolean isSelectable(int index)
	{	return (index >= 0 && !this.tiles.get(index).shadowed && !this.cells[this.tiles.get(index).row][this.tiles.get(index).column].closed);
	}
	
	/**
	 * Mode 10 pieces are reported settled with no position check; loadLevel and fillEmptyCells
	 * treat them as pooled pieces outside the grid. Other pieces are settled only in mode 0 or 4
	 * and only when their position equals their cell center exactly, so moveToward has to land on
	 * the center precisely. -1 is never settled, which dropPieces relies on to leave empty cells
	 * alone.
	 */
	private boolean isSettled(int index)
	{	if(index >= 0 && this.tiles.get(index).mode == 10) return true;
		return (index >= 0 && (this.tiles.get(index).mode == 0 || this.tiles.get(index).mode == 4 || this.tiles.get(index).mode == 10) && this.cells[this.tiles.get(index).row][this.tiles.get(index).column].centerX == this.tiles.get(index).posX && this.cells[this.tiles.get(index).row][this.tiles.get(index).column].centerY == this.tiles.get(index).posY);
	}
	
    /**
     * render calls this once leaveAtMs has passed; the switch to GameScreen happens only while
     * comboCount2 is 5.
     */
    private void goToNextScreen()
    {	if(this.comboCount2 == 5)
    	{	screenManager.setScreen(new GameScreen(screenManager));
    	}
    }

    /**
     * One resolution pass. It returns false at once while any tile is still moving. Otherwise it
     * combines a swapped pair of specials, finds runs of 3 or more, turns them into groups and
     * destroys them, charges a move for a player swap, and reverts a swap that matched nothing.
     * When recolorRuns is true, runs are broken up by recoloring instead of being grouped.
     * In the comments below a tile's special is its kind, its color is animIndex, upgraded is
     * reserve, covered is shadowed, a pending special is nextState, and a tile kind is its mode.
     */
    private boolean resolveMatches(boolean recolorRuns) {
        // The first loop only checks for motion. Matching begins on a later call, once every piece
        // rests at its cell, and render calls this on every frame.
        boardSettled = true;
        boolean hasSpecials = false;
        for (int i = 0; i < tiles.size(); i++) {
            // Nothing is resolved while any tile is still moving. boardSettled stays false until a
            // pass finds every tile settled.
            if (!isSettled(i)) {
                boardSettled = false;
                break;
            }
            // Mode 4 pieces wait for checkForMoves to collect them; while any exist, comboCount is
            // not reset further down.
            if (tiles.get(i).mode == 4) {
                hasSpecials = true;
            }
        }
        if (!boardSettled) {
            return false;
        }
        // Set only by a special combination or by a group containing a swapped piece; it decides
        // whether a move is charged.
        boolean swapResolved = false;
        // Two swapped special tiles are combined
        if (swappedPair[0] >= 0 && swappedPair[1] >= 0) {
            if (((tiles.get(swappedPair[0]).kind == 1 || tiles.get(swappedPair[0]).kind == 2) && (tiles.get(swappedPair[1]).kind == 1 || tiles.get(swappedPair[1]).kind == 2))) {
                cascades++;
                spawnEffects();
                // Kind 3 clears through activate type 2, which sweeps both the row and the column,
                // so two line specials combine into a cross. The partner becomes plain.
                tiles.get(swappedPair[0]).kind = 3;
                tiles.get(swappedPair[1]).kind = 0;
                // The points grow by 50 per cascade, and swappedPair[0] gets 300 more than its
                // partner. With cascades = 2 they are 400 and 100.
                tiles.get(swappedPair[0]).collect(cascades * 50 + 300, false);
                tiles.get(swappedPair[1]).collect(cascades * 50, false);
                tiles.get(swappedPair[0]).swapMark = 0;
                tiles.get(swappedPair[1]).swapMark = 0;
                animating = false;
                swappedPair[0] = -1;
                swappedPair[1] = -1;
                swapResolved = true;
            } else if ((tiles.get(swappedPair[0]).kind == 8 || tiles.get(swappedPair[1]).kind == 8) &&
                    (tiles.get(swappedPair[0]).animIndex < 8 && tiles.get(swappedPair[1]).animIndex < 8)) {
                cascades++;
                tiles.get(swappedPair[0]).swapMark = 0;
                tiles.get(swappedPair[1]).swapMark = 0;
                spawnEffects();
                // Here swappedPair[0] is kind 8. The partner's kind chooses the effect: kind 5
                // gives two color clears, kind 8 the two-color recolor of type 18, kind 4 the
                // three-row and three-column sweeps of types 10 and 11, another special type 17,
                // and a plain piece type 7. Types 17 and 7 receive the color of the piece that is
                // not kind 8.
                if (tiles.get(swappedPair[0]).kind == 8) {
                    if (tiles.get(swappedPair[1]).kind == 5) {
                        tiles.get(swappedPair[1]).kind = 0;
                        tiles.get(swappedPair[1]).collect(cascades * 50, false);
                        tiles.get(swappedPair[0]).kind = 0;
                        tiles.get(swappedPair[0]).collect(cascades * 50 + 700, false);
                        // The second activation takes the next color and wraps to 0 after
                        // colorCount - 1. With colorCount = 6, a roll of 5 gives colors 5 and 0.
                        int color = MathUtils.random(0, colorCount - 1);
                        activate(swappedPair[1], 4, color);
                        if (color == colorCount - 1) {
                            activate(swappedPair[0], 4, 0);
                        } else {
                            activate(swappedPair[0], 4, color + 1);
                        }
                    } else if (tiles.get(swappedPair[1]).kind == 8) {
                        tiles.get(swappedPair[1]).kind = 0;
                        tiles.get(swappedPair[1]).collect(cascades * 50, false);
                        tiles.get(swappedPair[0]).kind = 0;
                        tiles.get(swappedPair[0]).collect(cascades * 50 + 500, false);
                        // Type 18 draws its own color pair, so the animIndex passed here is not
                        // read.
                        activate(swappedPair[0], 18, tiles.get(swappedPair[1]).animIndex);
                    } else if (tiles.get(swappedPair[1]).kind == 4) {
                        tiles.get(swappedPair[1]).kind = 0;
                        tiles.get(swappedPair[1]).collect(cascades * 50, false);
                        tiles.get(swappedPair[0]).kind = 0;
                        tiles.get(swappedPair[0]).collect(cascades * 50 + 500, false);
                        activate(swappedPair[0], 10, -1);
                        activate(swappedPair[0], 11, -1);
                    } else if (tiles.get(swappedPair[1]).kind > 0) {
                        tiles.get(swappedPair[1]).kind = 0;
                        tiles.get(swappedPair[1]).collect(cascades * 50, false);
                        tiles.get(swappedPair[0]).kind = 0;
                        tiles.get(swappedPair[0]).collect(cascades * 50 + 400, false);
                        activate(swappedPair[0], 17, tiles.get(swappedPair[1]).animIndex);
                    } else {
                        tiles.get(swappedPair[1]).kind = 0;
                        tiles.get(swappedPair[1]).collect(cascades * 50, false);
                        tiles.get(swappedPair[0]).kind = 0;
                        tiles.get(swappedPair[0]).collect(cascades * 50 + 200, false);
                        activate(swappedPair[0], 7, tiles.get(swappedPair[1]).animIndex);
                    }
                } else if (tiles.get(swappedPair[0]).kind == 5) {
                    tiles.get(swappedPair[1]).kind = 0;
                    tiles.get(swappedPair[1]).collect(cascades * 50, false);
                    tiles.get(swappedPair[0]).kind = 0;
                    tiles.get(swappedPair[0]).collect(cascades * 50 + 700, false);
                    int color = MathUtils.random(0, colorCount - 1);
                    activate(swappedPair[0], 4, color);
                    if (color == colorCount - 1) {
                        activate(swappedPair[0], 4, 0);
                    } else {
                        activate(swappedPair[0], 4, color + 1);
                    }
                } else if (tiles.get(swappedPair[0]).kind == 4) {
                    tiles.get(swappedPair[1]).kind = 0;
                    tiles.get(swappedPair[1]).collect(cascades * 50, false);
                    tiles.get(swappedPair[0]).kind = 0;
                    tiles.get(swappedPair[0]).collect(cascades * 50 + 500, false);
                    activate(swappedPair[0], 10, -1);
                    activate(swappedPair[0], 11, -1);
                } else if (tiles.get(swappedPair[0]).kind > 0) {
                    tiles.get(swappedPair[1]).kind = 0;
                    tiles.get(swappedPair[1]).collect(cascades * 50, false);
                    tiles.get(swappedPair[0]).kind = 0;
                    tiles.get(swappedPair[0]).collect(cascades * 50 + 400, false);
                    activate(swappedPair[0], 17, tiles.get(swappedPair[0]).animIndex);
                } else {
                    tiles.get(swappedPair[1]).kind = 0;
                    tiles.get(swappedPair[1]).collect(cascades * 50, false);
                    tiles.get(swappedPair[0]).kind = 0;
                    tiles.get(swappedPair[0]).collect(cascades * 50 + 200, false);
                    activate(swappedPair[0], 7, tiles.get(swappedPair[0]).animIndex);
                }
                animating = false;
                swappedPair[0] = -1;
                swappedPair[1] = -1;
                swapResolved = true;
            } else if ((tiles.get(swappedPair[0]).kind == 5 || tiles.get(swappedPair[1]).kind == 5) && (tiles.get(swappedPair[0]).animIndex < 8 && tiles.get(swappedPair[1]).animIndex < 8)) {
                cascades++;
                tiles.get(swappedPair[0]).swapMark = 0;
                tiles.get(swappedPair[1]).swapMark = 0;
                spawnEffects();
                if (tiles.get(swappedPair[0]).kind == 5) {
                    if (tiles.get(swappedPair[1]).kind == 5) {
                        tiles.get(swappedPair[0]).kind = 0;
                        tiles.get(swappedPair[0]).collect(cascades * 50 + 900, false);
                        tiles.get(swappedPair[1]).kind = 0;
                        tiles.get(swappedPair[1]).collect(cascades * 50, false);
                        activate(swappedPair[0], 9, tiles.get(swappedPair[1]).animIndex);
                    } else if (tiles.get(swappedPair[1]).kind > 0) {
                        activate(swappedPair[0], tiles.get(swappedPair[1]).kind + 4, tiles.get(swappedPair[1]).animIndex);
                        tiles.get(swappedPair[0]).kind = 0;
                        tiles.get(swappedPair[0]).collect(cascades * 50 + 400, false);
                    } else {
                        activate(swappedPair[0], 4, tiles.get(swappedPair[1]).animIndex);
                        tiles.get(swappedPair[0]).kind = 0;
                        tiles.get(swappedPair[0]).collect(cascades * 50 + 400, false);
                    }
                    tiles.get(swappedPair[1]).kind = 0;
                    tiles.get(swappedPair[1]).collect(cascades * 50, false);
                } else {
                    if (tiles.get(swappedPair[0]).kind > 0) {
                        activate(swappedPair[0], tiles.get(swappedPair[0]).kind + 4, tiles.get(swappedPair[0]).animIndex);
                        tiles.get(swappedPair[0]).kind = 0;
                        tiles.get(swappedPair[0]).collect(cascades * 50 + 400, false);
                    } else {
                        activate(swappedPair[0], 4, tiles.get(swappedPair[0]).animIndex);
                        tiles.get(swappedPair[0]).kind = 0;
                        tiles.get(swappedPair[0]).collect(cascades * 50 + 400, false);
                    }
                    tiles.get(swappedPair[1]).kind = 0;
                    tiles.get(swappedPair[1]).collect(cascades * 50, false);
                }
                animating = false;
                swappedPair[0] = -1;
                swappedPair[1] = -1;
                swapResolved = true;
            } else if (tiles.get(swappedPair[0]).kind == 4 && tiles.get(swappedPair[1]).kind == 4) {
                cascades++;
                spawnEffects();
                tiles.get(swappedPair[0]).swapMark = 0;
                tiles.get(swappedPair[1]).swapMark = 0;
                tiles.get(swappedPair[0]).kind = 14;
                tiles.get(swappedPair[1]).kind = 14;
                tiles.get(swappedPair[0]).collect(cascades * 50, false);
                tiles.get(swappedPair[1]).collect(cascades * 50, false);
                animating = false;
                swappedPair[0] = -1;
                swappedPair[1] = -1;
                swapResolved = true;
            } else if ((tiles.get(swappedPair[0]).kind == 4 || tiles.get(swappedPair[1]).kind == 4) &&
                    (tiles.get(swappedPair[0]).kind > 0 && tiles.get(swappedPair[1]).kind > 0)) {
                cascades++;
                tiles.get(swappedPair[0]).swapMark = 0;
                tiles.get(swappedPair[1]).swapMark = 0;
                spawnEffects();
                int type = (tiles.get(swappedPair[1]).kind == 4) ? tiles.get(swappedPair[0]).kind : tiles.get(swappedPair[1]).kind;
                activate(swappedPair[0], 10 + (type - 1), -1);
                tiles.get(swappedPair[0]).kind = 0;
                tiles.get(swappedPair[1]).kind = 0;
                tiles.get(swappedPair[0]).collect(cascades * 50 + 400, false);
                tiles.get(swappedPair[1]).collect(cascades * 50, false);
                animating = false;
                swappedPair[0] = -1;
                swappedPair[1] = -1;
                swapResolved = true;
            }
        }

        ArrayList<Integer> unmatchedSwaps = new ArrayList<>();
        ArrayList<ArrayList<Integer>> matchesGroups = new ArrayList<>();
        ArrayList<Integer> specials = new ArrayList<>();
        boolean recolored = false;

        // Scan every settled tile for runs to the right and upwards
        for (int x = 0; x < columnCount; x++) {
            for (int y = rowCount - 1; y >= 0; y--) {
                if (cells[y][x].tileIndex != -1 &&
                        tiles.get(cells[y][x].tileIndex).matchState != 3 &&
                        tiles.get(cells[y][x].tileIndex).mode != 10 &&
                        tiles.get(cells[y][x].tileIndex).posX == cells[y][x].centerX &&
                        tiles.get(cells[y][x].tileIndex).posY == cells[y][x].centerY) {
                    // neededColor is the start piece's animIndex; each scan stops at the first
                    // cell that is empty, moving or of another color.
                    int neededColor = tiles.get(cells[y][x].tileIndex).animIndex;
                    int touchedGroup = 0;

                    ArrayList<Integer> run = new ArrayList<>();

                    for (int z = x + 1; z < columnCount; z++) {
                        if (cells[y][z].tileIndex >= 0 &&
                                tiles.get(cells[y][z].tileIndex).matchState != 1 && tiles.get(cells[y][z].tileIndex).matchState != 3 &&
                                tiles.get(cells[y][z].tileIndex).posX == cells[y][z].centerX &&
                                tiles.get(cells[y][z].tileIndex).posY == cells[y][z].centerY &&
                                tiles.get(cells[y][z].tileIndex).animIndex == neededColor) {
                            run.add(cells[y][z].tileIndex);
                            tiles.get(cells[y][z].tileIndex).matchState = 1;
                            // A neighbour that already belongs to a group from this pass makes the
                            // whole run join that group; this is how L and T shapes become a
                            // single group.
                            if (tiles.get(cells[y][z].tileIndex).groupId > 0) {
                                touchedGroup = tiles.get(cells[y][z].tileIndex).groupId;
                            }
                        } else {
                            break;
                        }
                    }
                    int specialType;
                    int horizontalCount;
                    // Two neighbours plus the start piece make a run of three.
                    if (run.size() >= 2) {
                        if (recolorRuns) {
                            // The run is broken up by shifting one tile's color instead of being matched
                            for (int z = 0; z < run.size(); z++) {
                                if (tiles.get(run.get(z)).colorLocked) {
                                    continue;
                                }
                                if (altColorRanges != null && tiles.get(run.get(z)).row >= altColorRanges[tiles.get(run.get(z)).column][2]) {
                                    if (tiles.get(run.get(z)).animIndex < altColorRanges[tiles.get(run.get(z)).column][1]) {
                                        tiles.get(run.get(z)).animIndex++;
                                    } else {
                                        tiles.get(run.get(z)).animIndex = altColorRanges[tiles.get(run.get(z)).column][0];
                                    }
                                } else {
                                    if (tiles.get(run.get(z)).animIndex < cardLimits[tiles.get(run.get(z)).column][1]) {
                                        tiles.get(run.get(z)).animIndex++;
                                    } else {
                                        tiles.get(run.get(z)).animIndex = cardLimits[tiles.get(run.get(z)).column][0];
                                    }
                                }
                                // A value at or past colorCount falls back to 0, so a range wider
                                // than the palette still gives a valid color.
                                if (tiles.get(run.get(z)).animIndex >= colorCount) {
                                    tiles.get(run.get(z)).animIndex = 0;
                                }

                                tiles.get(run.get(0)).matchState = 0;
                                tiles.get(run.get(1)).matchState = 0;

                                run.clear();

                                recolored = true;
                                break;
                            }
                            specialType = 0;
                            horizontalCount = 0;
                        } else {
                            // Four or more horizontal neighbours, five in a line, ask for kind 5,
                            // and fewer ask for kind 2. Only groups above three pieces actually
                            // receive a special. Example: the start plus three to the right gives
                            // run size 3 and specialType 2.
                            horizontalCount = run.size();
                            if (run.size() >= 4) {
                                specialType = 5;
                            } else {
                                specialType = 2;
                            }
                        }
                    } else {
                        // With fewer than two neighbours the horizontal part is dropped, and
                        // touchedGroup is cleared so the lone neighbour's group cannot pull in a
                        // vertical run from this start.
                        run.clear();
                        specialType = 0;
                        horizontalCount = 0;
                        touchedGroup = 0;
                    }
                    // The vertical scan appends to the same run list, after any horizontal
                    // neighbours.
                    for (int z = y - 1; z >= 0; z--) {
                        if (cells[z][x].tileIndex >= 0 &&
                                tiles.get(cells[z][x].tileIndex).matchState != 2 && tiles.get(cells[z][x].tileIndex).matchState != 3 &&
                                tiles.get(cells[z][x].tileIndex).posX == cells[z][x].centerX &&
                                tiles.get(cells[z][x].tileIndex).posY == cells[z][x].centerY &&
                                tiles.get(cells[z][x].tileIndex).animIndex == neededColor) {
                            run.add(cells[z][x].tileIndex);
                            tiles.get(cells[z][x].tileIndex).matchState = 2;
                            if (tiles.get(cells[z][x].tileIndex).groupId > 0) {
                                touchedGroup = tiles.get(cells[z][x].tileIndex).groupId;
                            }
                        } else {
                            break;
                        }
                    }

                    // run holds the horizontal neighbours before the vertical ones, so the
                    // difference from horizontalCount is the number of vertical neighbours. A single
                    // vertical neighbour is dropped, and two or more make a run. Example: 2 to the
                    // right, 2 upwards and the start tile form a 5-tile L.
                    if (run.size() - horizontalCount == 1) {
                        run.remove(run.size() - 1);
                    } else if (run.size() - horizontalCount >= 2) {
                        if (recolorRuns) {
                            // run.clear inside the loop empties the list, so after the first piece
                            // it recolors the loop condition ends it, as the break does in the
                            // horizontal case.
                            for (int z = 0; z < run.size(); z++) {
                                if (tiles.get(run.get(z)).colorLocked) {
                                    continue;
                                }
                                if (altColorRanges != null && tiles.get(run.get(z)).row >= altColorRanges[tiles.get(run.get(z)).column][2]) {
                                    if (tiles.get(run.get(z)).animIndex < altColorRanges[tiles.get(run.get(z)).column][1]) {
                                        tiles.get(run.get(z)).animIndex++;
                                    } else {
                                        tiles.get(run.get(z)).animIndex = altColorRanges[tiles.get(run.get(z)).column][0];
                                    }
                                } else {
                                    if (tiles.get(run.get(z)).animIndex < cardLimits[tiles.get(run.get(z)).column][1]) {
                                        tiles.get(run.get(z)).animIndex++;
                                    } else {
                                        tiles.get(run.get(z)).animIndex = cardLimits[tiles.get(run.get(z)).column][0];
                                    }
                                }
                                if (tiles.get(run.get(z)).animIndex >= colorCount) {
                                    tiles.get(run.get(z)).animIndex = 0;
                                }

                                tiles.get(run.get(0)).matchState = 0;
                                tiles.get(run.get(1)).matchState = 0;

                                run.clear();

                                recolored = true;
                            }
                        } else if (run.size() - horizontalCount >= 4) {
                            specialType = 5;
                        } else if (specialType != 5) {
                            specialType = 1;
                        }
                    }

                    // The start piece joins only when at least two neighbours remain from either
                    // direction.
                    if (run.size() >= 2) {
                        run.add(cells[y][x].tileIndex);
                        if (tiles.get(cells[y][x].tileIndex).groupId > 0) {
                            touchedGroup = tiles.get(cells[y][x].tileIndex).groupId;
                        }

                        // A run touching an existing group is merged into that group
                        if (touchedGroup > 0) {
                            // groupId is 1-based and specials runs parallel to matchesGroups, so
                            // entry touchedGroup - 1 is the group's special: a five raises it to
                            // 5, and any other merge makes it 4 unless it is already 5. Pieces in
                            // mode 5 or 2 are dropped from the run before the rest joins the
                            // group.
                            if (specialType == 5) {
                                specials.set(touchedGroup - 1, 5);
                            } else if (specials.get(touchedGroup - 1) != 5) {
                                specials.set(touchedGroup - 1, 4);
                            }
                            for (int i = run.size() - 1; i >= 0; i--) {
                                if (tiles.get(run.get(i)).mode == 5 || tiles.get(run.get(i)).mode == 2) {
                                    run.remove(run.get(i));
                                } else {
                                    tiles.get(run.get(i)).groupId = touchedGroup;
                                    cells[tiles.get(run.get(i)).row][tiles.get(run.get(i)).column].slidFromLeft = false;
                                }
                            }
                            touchedGroup--;
                            matchesGroups.get(touchedGroup).addAll(run);
                        } else {
                            // A new group of five or more pieces that is not a straight five, such
                            // as an L, asks for kind 4; any other group keeps the run's own
                            // specialType.
                            if (run.size() > 4 && specialType != 5) {
                                specials.add(4);
                            } else {
                                specials.add(specialType);
                            }
                            matchesGroups.add(run);

                            for (int tileIndex : run) {
                                // Pieces get the group's 1-based number, which later starts reach
                                // through touchedGroup.
                                tiles.get(tileIndex).groupId = matchesGroups.size();
                                cells[tiles.get(tileIndex).row][tiles.get(tileIndex).column].slidFromLeft = false;
                            }
                        }
                    } else {
                        // A swapped piece that ends in no group is collected here for the revert
                        // below.
                        if (tiles.get(cells[y][x].tileIndex).swapMark > 0 && tiles.get(cells[y][x].tileIndex).groupId == 0) {
                            unmatchedSwaps.add(cells[y][x].tileIndex);
                        }
                    }
                }
            }
        }
        // cascades rises once per pass that found any group, before the points below are computed.
        if (matchesGroups.size() > 0) {
            cascades++;
        } else if (!hasSpecials) {
            if (comboCount > 25) {
                if (phase == 0) {
                    animations.add(new Animator(Assets.yummy, 360, 600, 0.5f, 1.f, 14));
                }
            }
            comboCount = 0;
        }

        // Every piece of a group is collected for 50 points per cascade. Groups above three pieces
        // also give one piece a pending special through nextState, with reserve 1 when the special
        // is 4.
        for (int z = 0; z < matchesGroups.size(); z++) {
            if (matchesGroups.get(z).size() > 3) {
                boolean madeBySwap = false;
                int highestOrder = 0;
                for (int tileIndex : matchesGroups.get(z)) {
                    // A group of 4 or more leaves one special. It goes to the swapped tile when
                    // the player made the group. Otherwise it goes to the tile with the highest
                    // order that is neither upgraded nor covered.
                    if (tiles.get(tileIndex).swapMark > 0 && tiles.get(tileIndex).reserve == 0) {
                        madeBySwap = true;
                        animating = false;
                        swappedPair[0] = -1;
                        swappedPair[1] = -1;
                        swapResolved = true;
                        break;
                    } else if (tiles.get(tileIndex).order > highestOrder &&
                            tiles.get(tileIndex).reserve == 0 && !tiles.get(tileIndex).shadowed) {
                        highestOrder = tiles.get(tileIndex).order;
                    }
                }
                for (int tileIndex : matchesGroups.get(z)) {
                    if (madeBySwap) {
                        if (tiles.get(tileIndex).swapMark > 0) {
                            // A nonzero nextState makes render restart the piece in its cell
                            // instead of emptying the cell when the piece finishes clearing.
                            tiles.get(tileIndex).nextState = specials.get(z);
                            if (specials.get(z) == 4) {
                                tiles.get(tileIndex).reserve = 1;
                            }
                            tiles.get(tileIndex).swapMark = 0;
                        }
                    } else if (tiles.get(tileIndex).order == highestOrder) {
                        tiles.get(tileIndex).nextState = specials.get(z);
                        if (specials.get(z) == 4) {
                            tiles.get(tileIndex).reserve = 1;
                        }
                    }
                    tiles.get(tileIndex).collect(cascades * 50, false);
                }
            } else {
                // Groups of three only score; a swapped piece in one also ends the swap.
                for (int tileIndex : matchesGroups.get(z)) {
                    if (tiles.get(tileIndex).swapMark > 0) {
                        tiles.get(tileIndex).swapMark = 0;
                        animating = false;
                        // swappedPair is cleared right after this, so only the first swapped tile
                        // met can set pending special 8.
                        if (matchesGroups.size() == 2 && matchesGroups.get(1).size() <= 3) {
                            int index = swappedPair[0];
                            if (index >= 0) {
                                tiles.get(index).nextState = 8;
                            }
                        }
                        swappedPair[0] = -1;
                        swappedPair[1] = -1;
                        swapResolved = true;
                    }
                    tiles.get(tileIndex).collect(cascades * 50, false);
                }
            }
        }
        // Only swap-driven changes set swapResolved, so cascades alone cost no move. While
        // timed is set, the move is free.
        if (swapResolved && !timed) {
            movesLeft--;
            if (movesLeft <= 0) {
                checkLevelEnd(false);
            }
        }

        // hintAtMs 0 lets render call checkForMoves again, since render searches for a hint only
        // while none is pending.
        if (matchesGroups.size() > 0 || swapResolved) {
            hintAtMs = 0L;
        }

        // matchState is reset for the next pass, except on mode 5 pieces, which keep 3 and so
        // never match again.
        for (Creature n : tiles) {
            if (n.mode == 5) {
                n.matchState = 3;
            } else if (n.matchState != 3) {
                n.matchState = 0;
            }
            if (matchesGroups.size() > 0 || swapResolved) {
                // Any match or settled swap removes the hint highlight.
                n.highlighted = false;
            }
        }

        // A swap that made no match is undone
        if (unmatchedSwaps.size() >= 2) {
            // Both marks and swappedPair are cleared so the reverted pair is not taken as a swap on
            // the next pass.
            swapPieces(unmatchedSwaps.get(0), unmatchedSwaps.get(1), false);
            tiles.get(unmatchedSwaps.get(0)).swapMark = 0;
            tiles.get(unmatchedSwaps.get(1)).swapMark = 0;
            animating = false;
            swappedPair[0] = -1;
            swappedPair[1] = -1;
        } else if (unmatchedSwaps.size() == 1) {
            tiles.get(unmatchedSwaps.get(0)).swapMark = 0;
            animating = false;
            swappedPair[0] = -1;
            swappedPair[1] = -1;
        }

        // Only recoloring makes this true, so the loops in loadLevel, findMatches and updateCells
        // repeat until no run is left; render ignores the result.
        return recolored;

    }

    /**
     * For levels of type 1, starts a flying icon from each swapped special whose kind plus 10 is a
     * goal id with count left. Callers run it before a combination rewrites kind, so it sees the
     * kinds the player swapped. The target is x 600 - spacing * (i + 1), y 100, the HUD slot of
     * goal i: with three goals slot 1 is at x 400. subType kind + 11 lets render decrement the
     * goal whose id is subType - 1 when the flight ends.
     */
    private void spawnEffects() {
        if (levelType == 1) {
            // horizontal distance between goal slots depends on how many goals there are
            int spacing;
            if (goals.length == 2) {
                spacing = 130;
            } else if (goals.length == 3) {
                spacing = 100;
            } else {
                spacing = 200;
            }
            for (int i = 0; i < goals.length; i++) {
                if (goals[i][0] > 10 && (tiles.get(swappedPair[0]).kind + 10) == goals[i][0] && goals[i][1] > 0) {
                    Animator anim = new Animator((int) tiles.get(swappedPair[0]).posX, (int) tiles.get(swappedPair[0]).posY, -(spacing * (i + 1)) + 600, 100, 0.8f, 15, 500);
                    anim.subType = tiles.get(swappedPair[0]).kind + 11;
                    anim.setTexture(Assets.candies[tiles.get(swappedPair[0]).animIndex]);
                    animations.add(anim);
                }
                // The second swapped tile is tested on its own, so both swapped tiles can each
                // start an animation toward the same goal in one pass.
                if (goals[i][0] > 10 && (tiles.get(swappedPair[1]).kind + 10) == goals[i][0] && goals[i][1] > 0) {
                    Animator anim2 = new Animator((int) tiles.get(swappedPair[1]).posX, (int) tiles.get(swappedPair[1]).posY, -(spacing * (i + 1)) + 600, 100, 0.8f, 15, 500);
                    anim2.subType = tiles.get(swappedPair[1]).kind + 11;
                    anim2.setTexture(Assets.candies[tiles.get(swappedPair[1]).animIndex]);
                    animations.add(anim2);
                }
            }
        }
    }

    /**
     * Called by render for each cleared piece. Each orthogonal neighbour cell that still holds
     * chocolate, shown by a pendingCount above 0, is released with a burst and a sound; the bounds
     * tests skip neighbours beyond the board edge.
     */
    private void clearNeighbors(int row, int col) {
        // Only the four orthogonal neighbours are touched, never the cell itself.
        if (row - 1 >= 0 && this.cells[row - 1][col].pendingCount > 0) {
            this.cells[row - 1][col].release();
            effects.add(new EffectEmitter(this.cells[row - 1][col].centerX, this.cells[row - 1][col].centerY, 0, 0, 10, 8));
            SoundManager.playSound(6);
        }
        if (row + 1 < rowCount && this.cells[row + 1][col].pendingCount > 0) {
            this.cells[row + 1][col].release();
            effects.add(new EffectEmitter(this.cells[row + 1][col].centerX, this.cells[row + 1][col].centerY, 0, 0, 10, 8));
            SoundManager.playSound(6);
        }
        if (col - 1 >= 0 && this.cells[row][col - 1].pendingCount > 0) {
            this.cells[row][col - 1].release();
            effects.add(new EffectEmitter(this.cells[row][col - 1].centerX, this.cells[row][col - 1].centerY, 0, 0, 10, 8));
            SoundManager.playSound(6);
        }
        if (col + 1 < columnCount && this.cells[row][col + 1].pendingCount > 0) {
            this.cells[row][col + 1].release();
            effects.add(new EffectEmitter(this.cells[row][col + 1].centerX, this.cells[row][col + 1].centerY, 0, 0, 10, 8));
            SoundManager.playSound(6);
        }
    }

    // Marks the tiles around the first qualifying run of three that is found, then resolves the board.
    private void findMatches() {
        // Plants a sure move after reshuffles found none. At the first line of three filled open
        // cells with a selectable piece, it paints four pieces with the column's low color,
        // cardLimits[col][0], except one painted with the high color, so swapping that one with
        // its neighbour lines up three low pieces. colorLocked keeps the recolor passes that
        // follow from changing them. Example: low, low, high, low across col to col + 3; swapping
        // the last two gives three lows.
        scan:
        for (int col = 0; col < this.columnCount; col++) {
            for (int row = this.rowCount - 1; row >= 0; row--) {
                // Horizontal patterns, in order: a fourth cell to the right, then a cell to the
                // left, then the row below, then the row above, each taking the odd color.
                if (col < this.columnCount - 2 && this.isCellFilled(row, col) && this.isCellFilled(row, col + 1) && this.isCellFilled(row, col + 2) && (this.isSelectable(this.cells[row][col].tileIndex) || this.isSelectable(this.cells[row][col + 1].tileIndex) || this.isSelectable(this.cells[row][col + 2].tileIndex))) {
                    if (col < this.columnCount - 3 && !this.cells[row][col + 3].closed && !this.tiles.get(this.cells[row][col + 2].tileIndex).shadowed && !this.tiles.get(this.cells[row][col + 3].tileIndex).shadowed) {
                        this.tiles.get(this.cells[row][col].tileIndex).animIndex = this.cardLimits[col][0];
                        this.tiles.get(this.cells[row][col].tileIndex).colorLocked = true;
                        this.tiles.get(this.cells[row][col + 1].tileIndex).animIndex = this.cardLimits[col][0];
                        this.tiles.get(this.cells[row][col + 1].tileIndex).colorLocked = true;
                        this.tiles.get(this.cells[row][col + 2].tileIndex).animIndex = this.cardLimits[col][1];
                        this.tiles.get(this.cells[row][col + 2].tileIndex).colorLocked = true;
                        this.tiles.get(this.cells[row][col + 3].tileIndex).animIndex = this.cardLimits[col][0];
                        this.tiles.get(this.cells[row][col + 3].tileIndex).colorLocked = true;
                        break scan;
                    } else if (col > 0 && !this.cells[row][col - 1].closed && !this.tiles.get(this.cells[row][col - 1].tileIndex).shadowed && !this.tiles.get(this.cells[row][col].tileIndex).shadowed) {
                        this.tiles.get(this.cells[row][col - 1].tileIndex).animIndex = this.cardLimits[col][0];
                        this.tiles.get(this.cells[row][col - 1].tileIndex).colorLocked = true;
                        this.tiles.get(this.cells[row][col].tileIndex).animIndex = this.cardLimits[col][1];
                        this.tiles.get(this.cells[row][col].tileIndex).colorLocked = true;
                        this.tiles.get(this.cells[row][col + 1].tileIndex).animIndex = this.cardLimits[col][0];
                        this.tiles.get(this.cells[row][col + 1].tileIndex).colorLocked = true;
                        this.tiles.get(this.cells[row][col + 2].tileIndex).animIndex = this.cardLimits[col][0];
                        this.tiles.get(this.cells[row][col + 2].tileIndex).colorLocked = true;
                        break scan;
                    } else if (col < this.columnCount - 2 && row < this.rowCount - 1 && (this.isSelectable(this.cells[row + 1][col].tileIndex) && this.isSelectable(this.cells[row][col].tileIndex) || this.isSelectable(this.cells[row + 1][col + 1].tileIndex) && this.isSelectable(this.cells[row][col + 1].tileIndex) || this.isSelectable(this.cells[row + 1][col + 2].tileIndex) && this.isSelectable(this.cells[row][col + 2].tileIndex))) {
                        for (int i = 0, done = 0; i < 3; i++) {
                            if (done != 1 && !this.cells[row + 1][col + i].closed && !this.tiles.get(this.cells[row + 1][col + i].tileIndex).shadowed && !this.tiles.get(this.cells[row][col + i].tileIndex).shadowed) {
                                this.tiles.get(this.cells[row + 1][col + i].tileIndex).animIndex = this.cardLimits[col][0];
                                this.tiles.get(this.cells[row + 1][col + i].tileIndex).colorLocked = true;
                                this.tiles.get(this.cells[row][col + i].tileIndex).animIndex = this.cardLimits[col][1];
                                this.tiles.get(this.cells[row][col + i].tileIndex).colorLocked = true;
                                done = 1;
                            } else {
                                this.tiles.get(this.cells[row][col + i].tileIndex).animIndex = this.cardLimits[col][0];
                                this.tiles.get(this.cells[row][col + i].tileIndex).colorLocked = true;
                            }
                        }
                        break scan;
                    } else if (col >= 0 && row > 0 && (this.isSelectable(this.cells[row - 1][col].tileIndex) && this.isSelectable(this.cells[row][col].tileIndex) || this.isSelectable(this.cells[row - 1][col + 1].tileIndex) && this.isSelectable(this.cells[row][col + 1].tileIndex) || this.isSelectable(this.cells[row - 1][col + 2].tileIndex) && this.isSelectable(this.cells[row][col + 2].tileIndex))) {
                        for (int i = 0, done = 0; i < 3; i++) {
                            if (done != 1 && !this.cells[row - 1][col + i].closed && !this.tiles.get(this.cells[row - 1][col + i].tileIndex).shadowed && !this.tiles.get(this.cells[row][col + i].tileIndex).shadowed) {
                                this.tiles.get(this.cells[row - 1][col + i].tileIndex).animIndex = this.cardLimits[col][0];
                                this.tiles.get(this.cells[row - 1][col + i].tileIndex).colorLocked = true;
                                this.tiles.get(this.cells[row][col + i].tileIndex).animIndex = this.cardLimits[col][1];
                                this.tiles.get(this.cells[row][col + i].tileIndex).colorLocked = true;
                                done = 1;
                            } else {
                                this.tiles.get(this.cells[row][col + i].tileIndex).animIndex = this.cardLimits[col][0];
                                this.tiles.get(this.cells[row][col + i].tileIndex).colorLocked = true;
                            }
                        }
                        break scan;
                    }
                }
                // Vertical patterns, scanning toward row 0 from row: the odd piece goes to row -
                // 3, then row + 1, then the neighbouring column on the right, then the left.
                if (row >= 2 && this.isCellFilled(row, col) && this.isCellFilled(row - 1, col) && this.isCellFilled(row - 2, col) && (this.isSelectable(this.cells[row][col].tileIndex) || this.isSelectable(this.cells[row - 1][col].tileIndex) || this.isSelectable(this.cells[row - 2][col].tileIndex))) {
                    if (row > 2 && !this.cells[row - 3][col].closed && !this.tiles.get(this.cells[row - 2][col].tileIndex).shadowed && !this.tiles.get(this.cells[row - 3][col].tileIndex).shadowed) {
                        this.tiles.get(this.cells[row][col].tileIndex).animIndex = this.cardLimits[col][0];
                        this.tiles.get(this.cells[row][col].tileIndex).colorLocked = true;
                        this.tiles.get(this.cells[row - 1][col].tileIndex).animIndex = this.cardLimits[col][0];
                        this.tiles.get(this.cells[row - 1][col].tileIndex).colorLocked = true;
                        this.tiles.get(this.cells[row - 2][col].tileIndex).animIndex = this.cardLimits[col][1];
                        this.tiles.get(this.cells[row - 2][col].tileIndex).colorLocked = true;
                        this.tiles.get(this.cells[row - 3][col].tileIndex).animIndex = this.cardLimits[col][0];
                        this.tiles.get(this.cells[row - 3][col].tileIndex).colorLocked = true;
                        break scan;
                    } else if (row < this.rowCount - 1 && !this.cells[row + 1][col].closed && !this.tiles.get(this.cells[row + 1][col].tileIndex).shadowed && !this.tiles.get(this.cells[row][col].tileIndex).shadowed) {
                        this.tiles.get(this.cells[row + 1][col].tileIndex).animIndex = this.cardLimits[col][0];
                        this.tiles.get(this.cells[row + 1][col].tileIndex).colorLocked = true;
                        this.tiles.get(this.cells[row][col].tileIndex).animIndex = this.cardLimits[col][1];
                        this.tiles.get(this.cells[row][col].tileIndex).colorLocked = true;
                        this.tiles.get(this.cells[row - 1][col].tileIndex).animIndex = this.cardLimits[col][0];
                        this.tiles.get(this.cells[row - 1][col].tileIndex).colorLocked = true;
                        this.tiles.get(this.cells[row - 2][col].tileIndex).animIndex = this.cardLimits[col][0];
                        this.tiles.get(this.cells[row - 2][col].tileIndex).colorLocked = true;
                        break scan;
                    } else if (row >= 2 && col < this.columnCount - 1 && (this.isSelectable(this.cells[row][col + 1].tileIndex) && this.isSelectable(this.cells[row][col].tileIndex) || this.isSelectable(this.cells[row - 1][col + 1].tileIndex) && this.isSelectable(this.cells[row - 1][col].tileIndex) || this.isSelectable(this.cells[row - 2][col + 1].tileIndex) && this.isSelectable(this.cells[row - 2][col].tileIndex))) {
                        for (int i = 0, done = 0; i < 3; i++) {
                            if (done != 1 && !this.cells[row - i][col + 1].closed && !this.tiles.get(this.cells[row - i][col + 1].tileIndex).shadowed && !this.tiles.get(this.cells[row - i][col].tileIndex).shadowed) {
                                this.tiles.get(this.cells[row - i][col + 1].tileIndex).animIndex = this.cardLimits[col][0];
                                this.tiles.get(this.cells[row - i][col + 1].tileIndex).colorLocked = true;
                                this.tiles.get(this.cells[row - i][col].tileIndex).animIndex = this.cardLimits[col][1];
                                this.tiles.get(this.cells[row - i][col].tileIndex).colorLocked = true;
                                done = 1;
                            } else {
                                this.tiles.get(this.cells[row - i][col].tileIndex).animIndex = this.cardLimits[col][0];
                                this.tiles.get(this.cells[row - i][col].tileIndex).colorLocked = true;
                            }
                        }
                        break scan;
                    } else if (row >= 2 && col > 0 && (this.isSelectable(this.cells[row][col - 1].tileIndex) && this.isSelectable(this.cells[row][col].tileIndex) || this.isSelectable(this.cells[row - 1][col - 1].tileIndex) && this.isSelectable(this.cells[row - 1][col].tileIndex) || this.isSelectable(this.cells[row - 2][col - 1].tileIndex) && this.isSelectable(this.cells[row - 2][col].tileIndex))) {
                        for (int i = 0, done = 0; i < 3; i++) {
                            if (done != 1 && !this.cells[row - i][col - 1].closed && !this.tiles.get(this.cells[row - i][col - 1].tileIndex).shadowed && !this.tiles.get(this.cells[row - i][col].tileIndex).shadowed) {
                                this.tiles.get(this.cells[row - i][col - 1].tileIndex).animIndex = this.cardLimits[col][0];
                                this.tiles.get(this.cells[row - i][col - 1].tileIndex).colorLocked = true;
                                this.tiles.get(this.cells[row - i][col].tileIndex).animIndex = this.cardLimits[col][1];
                                this.tiles.get(this.cells[row - i][col].tileIndex).colorLocked = true;
                                done = 1;
                            } else {
                                this.tiles.get(this.cells[row - i][col].tileIndex).animIndex = this.cardLimits[col][0];
                                this.tiles.get(this.cells[row - i][col].tileIndex).colorLocked = true;
                            }
                        }
                        break scan;
                    }
                }
            }
        }
        // Counts this forced move toward the limit above which checkForMoves ends the level.
        this.noMoveCount++;
        // The empty body is intended: resolveMatches(true) repeats until it reports false, and
        // only then is checkForMoves called.
        while (this.resolveMatches(true)) {
        }
        this.checkForMoves();
    }

        /**
         * Runs a special's effect from piece tileIndex. render calls it with kind - 1 when a
         * special clears: kind 1 gives row sweep 0, kind 2 column sweep 1, kind 3 both as 2, kind
         * 4 bomb 3, kind 5 color clear 4, kind 8 recolor 7, and kind 14 bomb with ring 13.
         * resolveMatches passes the combination types. A targetColor of -1 lets a type draw its
         * own color. Hit pieces get activate, and chocolate cells on the path are armed with the
         * same value.
         */
        private void activate(int tileIndex, int behaviorType, int targetColor) {
                // Dims the background until render finds both effect lists empty.
                backgroundAlpha = 0.7f;
                Creature tile = tiles.get(tileIndex);

                // -------- LINE CLEAR (HORIZONTAL) --------
                if (behaviorType == 0 || behaviorType == 2 || behaviorType == 10) {

                        SoundManager.playSound(3);

                        int column = tile.column;
                        // Each piece this effect collects directly receives cascades * 50.
                        int points = cascades * 50;
                        int firstRow;

                        // Type 10 also hits the cells above and below and sweeps three rows
                        if (behaviorType == 10) {
                                int row = tile.row;
                                firstRow = row - 1;

                                // Cell above
                                if (firstRow >= 0) {
                                        TimedButton cell = cells[firstRow][column];

                                        // A piece in an unblocked cell is collected at once; an
                                        // empty or blocked cell reacts only when it holds
                                        // chocolate.
                                        if (cell.tileIndex >= 0 && !cell.blocked) {
                                                tiles.get(cell.tileIndex).collect(points, true);
                                        } else if (cell.pendingCount > 0) {
                                                cell.release();
                                                effects.add(new EffectEmitter(cells[firstRow][column].centerX,
                                                                cells[firstRow][column].centerY,
                                                                0, 0, 10, 8));
                                                SoundManager.playSound(6);
                                        }
                                }

                                // Cell below
                                if (row + 1 < rowCount) {

                                        TimedButton cell = cells[row + 1][column];
                                        if (cell.tileIndex >= 0 && !cell.blocked) {
                                                tiles.get(cell.tileIndex).collect(points, true);
                                        } else if (cell.pendingCount > 0) {
                                                cell.release();
                                                effects.add(new EffectEmitter(cells[row + 1][column].centerX,
                                                                cells[row + 1][column].centerY, 0, 0, 10, 8));
                                                SoundManager.playSound(6);
                                        }
                                }
                        } else {
                                firstRow = tile.row;
                        }

                        // Horizontal effect animation
                        for (int row2 = firstRow; row2 < rowCount && row2 < firstRow + 3; row2++) {
                                if (row2 >= 0) {

                                        // Left sweep effect
                                        Animator effect = new Animator(
                                                        cells[row2][column].centerX,
                                                        cells[row2][column].centerY,
                                                        -150,
                                                        cells[row2][column].centerY,
                                                        8, 800);
                                        effects2.add(effect);

                                        // The walks start one cell away from the source column.
                                        // For type 10 the source column's cells above and below
                                        // were already collected directly.
                                        if (column > 0) {
                                                int column2 = column - 1;
                                                int moveIndex = 0;

                                                // Walks left from the source and gives each piece's
                                                // activate, or each chocolate cell's arm, a value of
                                                // 100 per step: 0, 100, 200 and so on. Seven steps
                                                // cover an 8-column row from either end.
                                                while (column2 >= 0 && moveIndex < 7) {

                                                        int stage = cascades * 50;

                                                        // A cell whose tileIndex is -1 or which is blocked holds
                                                        // no live tile, and it is hit only when pendingCount
                                                        // > 0. Otherwise tileIndex is the tile's index in tiles.
                                                        if (cells[row2][column2].tileIndex == -1 ||
                                                                        cells[row2][column2].blocked) {
                                                                if (cells[row2][column2].pendingCount > 0)
                                                                        cells[row2][column2].arm(moveIndex * 100);
                                                        } else {
                                                                tiles.get(cells[row2][column2].tileIndex)
                                                                                .activate(moveIndex * 100, stage, true);
                                                        }

                                                        column2--;
                                                        moveIndex++;
                                                }
                                        }

                                        // Right sweep effect
                                        Animator effect2 = new Animator(
                                                        cells[row2][column].centerX,
                                                        cells[row2][column].centerY,
                                                        870,
                                                        cells[row2][column].centerY,
                                                        8, 800);
                                        effects2.add(effect2);

                                        // The right walk mirrors the left one and stops at the
                                        // last column.
                                        if (column < columnCount - 1) {
                                                int column3 = column + 1;
                                                int moveIndex2 = 0;

                                                while (column3 < columnCount && moveIndex2 < 7) {

                                                        int stage2 = cascades * 50;

                                                        if (cells[row2][column3].tileIndex == -1 ||
                                                                        cells[row2][column3].blocked) {
                                                                if (cells[row2][column3].pendingCount > 0)
                                                                        cells[row2][column3]
                                                                                        .arm(moveIndex2 * 100);
                                                        } else {
                                                                tiles.get(cells[row2][column3].tileIndex)
                                                                                .activate(moveIndex2 * 100, stage2,
                                                                                                true);
                                                        }

                                                        column3++;
                                                        moveIndex2++;
                                                }
                                        }

                                        // Only type 10 sweeps more than one row
                                        if (behaviorType != 10) {
                                                break;
                                        }
                                }
                        }
                }

                // -------- LINE CLEAR (VERTICAL) --------
                if (behaviorType == 1 || behaviorType == 2 || behaviorType == 11) {

                        SoundManager.playSound(3);

                        int row = tile.row;
                        int points = cascades * 50;
                        int firstColumn;

                        // Type 11 also hits the cells left and right and sweeps three columns
                        if (behaviorType == 11) {
                                int column = tile.column;
                                firstColumn = column - 1;

                                // Cell to the left
                                if (firstColumn >= 0) {
                                        TimedButton cell = cells[row][firstColumn];

                                        if (cell.tileIndex >= 0 && !cell.blocked) {
                                                tiles.get(cell.tileIndex).collect(points, true);
                                        } else if (cell.pendingCount > 0) {
                                                cell.release();
                                                effects.add(new EffectEmitter(cells[row][firstColumn].centerX,
                                                                cells[row][firstColumn].centerY,
                                                                0, 0, 10, 8));
                                                SoundManager.playSound(6);
                                        }
                                }

                                // Cell to the right
                                if (column + 1 < columnCount) {
                                        TimedButton cell = cells[row][column + 1];

                                        if (cell.tileIndex >= 0 && !cell.blocked) {
                                                tiles.get(cell.tileIndex).collect(points, true);
                                        } else if (cell.pendingCount > 0) {
                                                cell.release();
                                                effects.add(new EffectEmitter(cells[row][column + 1].centerX,
                                                                cells[row][column + 1].centerY,
                                                                0, 0, 10, 8));
                                                SoundManager.playSound(6);
                                        }
                                }
                        } else {
                                firstColumn = tile.column;
                        }

                        // Vertical effect animation
                        for (int column2 = firstColumn; column2 < columnCount && column2 < firstColumn + 3;
                                        column2++) {
                                if (column2 >= 0) {

                                        // Top sweep effect
                                        Animator effect = new Animator(
                                                        cells[row][column2].centerX,
                                                        cells[row][column2].centerY,
                                                        cells[row][column2].centerX,
                                                        -50,
                                                        8, 800);
                                        effects2.add(effect);

                                        // The vertical walks start one row away from the source;
                                        // the walk toward row 0 uses the same 100 per step as the
                                        // row sweeps.
                                        if (row > 0) {
                                                int row2 = row - 1;
                                                int moveIndex = 0;

                                                while (row2 >= 0 && moveIndex < 7) {

                                                        int stage = cascades * 50;

                                                        if (cells[row2][column2].tileIndex == -1 ||
                                                                        cells[row2][column2].blocked) {
                                                                if (cells[row2][column2].pendingCount > 0)
                                                                        cells[row2][column2].arm(moveIndex * 100);
                                                        } else {
                                                                tiles.get(cells[row2][column2].tileIndex)
                                                                                .activate(moveIndex * 100, stage, true);
                                                        }

                                                        row2--;
                                                        moveIndex++;
                                                }
                                        }

                                        // Bottom sweep effect
                                        Animator effect2 = new Animator(
                                                        cells[row][column2].centerX,
                                                        cells[row][column2].centerY,
                                                        cells[row][column2].centerX,
                                                        1330,
                                                        8, 800);
                                        effects2.add(effect2);

                                        if (row < rowCount - 1) {
                                                int row3 = row + 1;
                                                int moveIndex2 = 0;

                                                while (row3 < rowCount && moveIndex2 < 7) {

                                                        int stage2 = cascades * 50;

                                                        if (cells[row3][column2].tileIndex == -1 ||
                                                                        cells[row3][column2].blocked) {
                                                                if (cells[row3][column2].pendingCount > 0)
                                                                        cells[row3][column2]
                                                                                        .arm(moveIndex2 * 100);
                                                        } else {
                                                                tiles.get(cells[row3][column2].tileIndex)
                                                                                .activate(moveIndex2 * 100, stage2,
                                                                                                true);
                                                        }

                                                        row3++;
                                                        moveIndex2++;
                                                }
                                        }

                                        // Only type 11 sweeps more than one column
                                        if (behaviorType != 11) {
                                                break;
                                        }
                                }
                        }
                }

                // Every type except 3 and 13 returns at the end of this block, including the line
                // types above, so only the bombs continue below.
                if (behaviorType != 3 && behaviorType != 13) {

                        // -------- COLOR CLEAR (random color moves on until one matches) --------
                        if (behaviorType == 4) {

                                int retry;

                                if (targetColor == -1) {
                                        // Colors run from 0 to colorCount - 1. retry 1 means the
                                        // search may move on to further colors.
                                        targetColor = MathUtils.random(0, colorCount - 1);
                                        retry = 1;
                                } else {
                                        retry = 0;
                                }

                                // Burst at the source piece before the color search.
                                effects2.add(new Animator(Assets.candies[7],
                                                (int) tile.posX,
                                                (int) tile.posY,
                                                1.0f, 2.0f, 18));

                                // A randomly drawn color keeps stepping to the next color,
                                // wrapping to 0 after colorCount - 1, until some mode-0 tile
                                // matches or every color has been tried. A color passed in starts
                                // with retry 0, so one pass returns even when nothing matched.
                                // Example: colorCount 5, draw 4 with no match, and the next pass
                                // tries 0.
                                while (true) {
                                        for (int i = 0; i < tiles.size(); i++) {

                                                if (tiles.get(i).mode == 0 &&
                                                                tiles.get(i).animIndex == targetColor) {

                                                        effects.add(new EffectEmitter(
                                                                        (int) tile.posX,
                                                                        (int) tile.posY,
                                                                        (int) tiles.get(i).posX,
                                                                        (int) tiles.get(i).posY,
                                                                        5, 5));

                                                        tiles.get(i).activate(700L, cascades * 50, true);
                                                        retry = 0;
                                                }
                                        }

                                        // retry counts colors tried. With colorCount 6, a drawn
                                        // color that matches nothing lets this test fail while
                                        // retry is 1 to 5 and return once it reaches 6, so six
                                        // colors are tried in all.
                                        if (retry == 0 || retry++ >= colorCount)
                                                return;

                                        targetColor++;

                                        if (targetColor >= colorCount)
                                                targetColor = 0;
                                }
                        }

                        // Types 5, 6 and 8 give each plain, uncovered piece of the color a
                        // nextState of 1, 2 or 4, numbering them through chain 1, 2, 3 in list
                        // order.
                        if (behaviorType == 5 || behaviorType == 6 || behaviorType == 8) {

                                // -------- CONVERT (one color becomes special tiles) --------
                                int chainCount;

                                if (targetColor == -1) {
                                        // The color range is looked up in cardLimits by the tile's column.
                                        int[] range = cardLimits[tile.column];
                                        chainCount = 0;
                                        // MathUtils.random includes both ends, so with
                                        // cardLimits[tile.column] = {1, 4} the color drawn is 1,
                                        // 2, 3 or 4.
                                        targetColor = MathUtils.random(range[0], cardLimits[tile.column][1]);
                                } else {
                                        chainCount = 0;
                                }

                                effects2.add(new Animator(
                                                Assets.candies[7],
                                                (int) tile.posX,
                                                (int) tile.posY,
                                                1.0f, 2.0f, 18));

                                for (int i = 0; i < tiles.size(); i++) {

                                        if (tiles.get(i).mode == 0 &&
                                                        !tiles.get(i).shadowed &&
                                                        tiles.get(i).kind == 0 &&
                                                        tiles.get(i).animIndex == targetColor) {

                                                effects.add(new EffectEmitter(
                                                                (int) tile.posX,
                                                                (int) tile.posY,
                                                                (int) tiles.get(i).posX,
                                                                (int) tiles.get(i).posY,
                                                                5, 5));

                                                tiles.get(i).activate(700L, cascades * 50, true);

                                                tiles.get(i).nextState = behaviorType - 4;
                                                chainCount++;
                                                tiles.get(i).chain = chainCount;
                                        }
                                }
                        } else if (behaviorType == 7 || behaviorType == 17) {

                                // -------- RECOLOR (one color gets another color) --------
                                if (targetColor == -1) {
                                        targetColor = MathUtils.random(
                                                        cardLimits[tile.column][0],
                                                        cardLimits[tile.column][1]);
                                }

                                for (int i = 0; i < tiles.size(); i++) {

                                        if (tiles.get(i).mode == 0
                                                        && tiles.get(i).animIndex == targetColor) {

                                                effects.add(new EffectEmitter(
                                                                (int) tile.posX,
                                                                (int) tile.posY,
                                                                (int) tiles.get(i).posX,
                                                                (int) tiles.get(i).posY,
                                                                5, 5));

                                                if (behaviorType == 17) {

                                                        // Next color in the column's range, wrapping around
                                                        if (targetColor == cardLimits[tiles.get(i).column][1])
                                                                tiles.get(i).setPendingState(candyIndex,
                                                                                cardLimits[tiles.get(i).column][0], 700L);
                                                        else
                                                                tiles.get(i).setPendingState(candyIndex,
                                                                                targetColor + 1, 700L);
                                                } else {

                                                        // Random color in the column's range, never the old one
                                                        int newColor = MathUtils.random(
                                                                        cardLimits[tiles.get(i).column][0],
                                                                        cardLimits[tiles.get(i).column][1]);

                                                        // altColorRanges may be null, and then only
                                                        // cardLimits apply. Otherwise a tile whose row
                                                        // reaches the threshold in index 2 draws from the
                                                        // alternate range.
                                                        if (altColorRanges != null &&
                                                                        tiles.get(i).row >= altColorRanges[tiles.get(i).column][2]) {
                                                                newColor = MathUtils.random(
                                                                                altColorRanges[tiles.get(i).column][0],
                                                                                altColorRanges[tiles.get(i).column][1]);
                                                        }

                                                        // A draw equal to the old color steps to the next
                                                        // one in the same range, wrapping. With range {0, 5}
                                                        // and old color 3, a draw of 3 becomes 4, while a
                                                        // draw of 5 is kept as it is.
                                                        if (newColor == targetColor) {

                                                                if (altColorRanges != null &&
                                                                                tiles.get(i).row >= altColorRanges[tiles.get(i).column][2]) {

                                                                        if (newColor == altColorRanges[tiles.get(i).column][1])
                                                                                newColor = altColorRanges[tiles.get(i).column][0];
                                                                        else
                                                                                newColor += 1;

                                                                } else if (newColor == cardLimits[tiles.get(i).column][1]) {
                                                                        newColor = cardLimits[tiles.get(i).column][0];
                                                                } else {
                                                                        newColor += 1;
                                                                }
                                                        }

                                                        tiles.get(i).setPendingState(candyIndex, newColor, 700L);
                                                }

                                                // Raised once per recolored tile and handed to
                                                // setPendingState. This method only ever increases it.
                                                candyIndex++;
                                        }
                                }
                        } else if (behaviorType == 18) {

                                // -------- RECOLOR (two neighbouring colors) --------
                                int color = MathUtils.random(0, colorCount - 1);
                                // The pair is the drawn color and the one after it, wrapping: with
                                // colorCount 6, drawing 5 pairs it with 0.
                                int nextColor = color + 1;

                                if (color == colorCount - 1)
                                        nextColor = 0;

                                for (int j = 0; j < tiles.size(); j++) {

                                        if (tiles.get(j).mode == 0
                                                        && (tiles.get(j).animIndex == color ||
                                                                        tiles.get(j).animIndex == nextColor)) {

                                                effects.add(new EffectEmitter(
                                                                (int) tile.posX,
                                                                (int) tile.posY,
                                                                (int) tiles.get(j).posX,
                                                                (int) tiles.get(j).posY,
                                                                5, 5));

                                                // Both colors of the pair become the color after
                                                // nextColor, wrapping to 0. With colorCount 6, pair
                                                // 4,5 becomes 0 and pair 5,0 becomes 1. With three
                                                // or more colors neither picked color remains.
                                                if (nextColor == colorCount - 1)
                                                        tiles.get(j).setPendingState(candyIndex, 0, 700L);
                                                else
                                                        tiles.get(j).setPendingState(candyIndex, nextColor + 1, 700L);

                                                candyIndex++;
                                        }
                                }
                        } else if (behaviorType == 9) {

                                // -------- MASSIVE --------
                                effects2.add(new Animator(Assets.candies[7],
                                                (int) tile.posX,
                                                (int) tile.posY,
                                                1.0f, 2.0f, 18));

                                for (int i = 0; i < tiles.size(); i++) {

                                        if (isSettled(i) && tiles.get(i).mode == 0) {

                                                effects.add(new EffectEmitter(
                                                                (int) tile.posX,
                                                                (int) tile.posY,
                                                                (int) tiles.get(i).posX,
                                                                (int) tiles.get(i).posY,
                                                                5, 5));

                                                tiles.get(i).activate(700L, cascades * 50, true);
                                        }
                                }
                        }
                        return;
                }

                // -------- BOMB (3×3, type 13 also the ring around it) --------
                if (tile.reserve == 1) {
                        effects.add(new EffectEmitter((int) tile.posX,
                                        (int) tile.posY,
                                        0, 0,
                                        10, 7));
                } else {
                        effects.add(new EffectEmitter((int) tile.posX,
                                        (int) tile.posY,
                                        0, 0,
                                        10, 16));
                }

                int row = tile.row;
                int col = tile.column;

                // Column and row of the eight neighbours
                int[] neighbours = new int[] {
                                col - 1, row - 1,
                                col, row - 1,
                                col + 1, row - 1,
                                col + 1, row,
                                col + 1, row + 1,
                                col, row + 1,
                                col - 1, row + 1,
                                col - 1, row
                };

                // Neighbour pieces in unblocked cells are activated with 50 and chocolate cells
                // armed with 50. Cells off the board are skipped, so a corner bomb hits three
                // cells.
                for (int k = 0; k < neighbours.length; k += 2) {

                        if (neighbours[k] >= 0 && neighbours[k] < columnCount &&
                                        neighbours[k + 1] >= 0 && neighbours[k + 1] < rowCount) {

                                if (cells[neighbours[k + 1]][neighbours[k]].tileIndex >= 0 &&
                                                !cells[neighbours[k + 1]][neighbours[k]].blocked) {

                                        tiles.get(cells[neighbours[k + 1]][neighbours[k]].tileIndex)
                                                        .activate(50L, cascades * 50, true);

                                } else if (cells[neighbours[k + 1]][neighbours[k]].pendingCount > 0) {
                                        cells[neighbours[k + 1]][neighbours[k]].arm(50L);
                                }
                        }
                }

                // Type 13 adds the 16 cells two steps away, activated with 100, which makes a 5 by
                // 5 area around the piece.
                if (behaviorType == 13) {

                        // Column and row of the ring two cells away
                        int[] ring = new int[] {
                                        col - 2, row - 2,
                                        col - 1, row - 2,
                                        col, row - 2,
                                        col + 1, row - 2,
                                        col + 2, row - 2,
                                        col + 2, row - 1,
                                        col + 2, row,
                                        col + 2, row + 1,
                                        col + 2, row + 2,
                                        col + 1, row + 2,
                                        col, row + 2,
                                        col - 1, row + 2,
                                        col - 2, row + 2,
                                        col - 2, row + 1,
                                        col - 2, row,
                                        col - 2, row - 1
                        };

                        for (int l = 0; l < ring.length; l += 2) {

                                if (ring[l] >= 0 && ring[l] < columnCount &&
                                                ring[l + 1] >= 0 && ring[l + 1] < rowCount) {

                                        if (cells[ring[l + 1]][ring[l]].tileIndex >= 0 &&
                                                        !cells[ring[l + 1]][ring[l]].blocked) {

                                                tiles.get(cells[ring[l + 1]][ring[l]].tileIndex)
                                                                .activate(100L, cascades * 50, true);

                                        } else if (cells[ring[l + 1]][ring[l]].pendingCount > 0) {
                                                cells[ring[l + 1]][ring[l]].arm(100L);
                                        }
                                }
                        }
                }

                SoundManager.playSound(4);
        }

        /**
         * Places the texture so its center lands on (x, y); the half sizes use integer division.
         */
        private void drawCentered(Texture texture, int x, int y) {
                batch.draw(
                                texture,
                                x - texture.getWidth() / 2,
                                y - texture.getHeight() / 2);
        }

        /**
         * The origin is the region's center, so scale and the rotation, in degrees, both act
         * around (x, y).
         */
        private void drawRegionCentered(TextureRegion region, int x, int y, float scale, int angle) {
                batch.draw(
                                region,
                                x - region.getRegionWidth() / 2,
                                y - region.getRegionHeight() / 2,
                                region.getRegionWidth() / 2,
                                region.getRegionHeight() / 2,
                                region.getRegionWidth(),
                                region.getRegionHeight(),
                                scale, scale, angle);
        }

        /**
         * Draws the full-screen blank texture at overlayAlpha and moves that alpha. Fading out
         * lowers it by delta, one second from 1 to 0, and then clears fadingOut; fading in raises
         * it by twice delta, half a second to 1, where it stays covered. render calls it while
         * fadingOut or leaving is set, with realDelta under the pause menu.
         */
        private void fade(float deltaTime, boolean fadeOut) {
                batch.setColor(1f, 1f, 1f, overlayAlpha);
                drawCentered(Assets.blankTexture, 360, 640);

                if (fadeOut) {
                        if (overlayAlpha - deltaTime > 0f) {
                                overlayAlpha = overlayAlpha - deltaTime;
                        } else {
                                fadingOut = false;
                                overlayAlpha = 0f;
                        }
                } else {
                        if (overlayAlpha + 2f * deltaTime < 1f) {
                                overlayAlpha = overlayAlpha + 2f * deltaTime;
                        } else {
                                overlayAlpha = 1f;
                        }
                }

                batch.setColor(1f, 1f, 1f, 1f);
        }


    /**
     * Runs once the board has settled: finishes a won level, and otherwise looks for a
     * possible move to hint at, reacting when none is left.
     */
    private void checkForMoves() {
        // boardSettled stays true only when the board is at rest. Every tile must be settled, none in
        // mode 5 or 3, none already highlighted, and no top-row cell empty and inactive. Every
        // later step is gated on it.
        this.boardSettled = true;
        // waitingTiles gathers the mode 4 pieces to collect, and swappedTiles the pieces that
        // still carry a swap mark.
        ArrayList<Integer> waitingTiles = new ArrayList<>();
        ArrayList<Integer> swappedTiles = new ArrayList<>();
        // The loop stops at the first tile that fails, so the two lists are complete only when
        // boardSettled survives. That is the only case in which they are read.
        for (int i = 0; i < this.tiles.size(); i++) {
            // A highlighted piece also counts as unsettled, so a board that shows a hint is not
            // searched again.
            if (!isSettled(i) || this.tiles.get(i).mode == 5 || this.tiles.get(i).mode == 3 || this.tiles.get(i).highlighted) {
                this.boardSettled = false;
                break;
            }
            if (this.tiles.get(i).swapMark > 0) {
                swappedTiles.add(Integer.valueOf(i));
            }
            if (this.tiles.get(i).mode == 4) {
                waitingTiles.add(Integer.valueOf(i));
            }
        }
        // An open top-row cell without a piece means fillEmptyCells still has work, so the board
        // is not at rest.
        for (int col = 0; col < this.columnCount; col++) {
            TimedButton cell = this.cells[0][col];
            if (cell.tileIndex == -1 && !cell.closed) {
                this.boardSettled = false;
                break;
            }
        }
        // All mode 4 tiles are collected at once and counted as one cascade. boardSettled is cleared
        // so the end-of-level and hint steps wait for the board to settle again.
        if (waitingTiles.size() > 0 && this.boardSettled) {
            this.cascades++;
            Iterator<Integer> it = waitingTiles.iterator();
            while (it.hasNext()) {
                this.tiles.get(it.next()).collect(0, false);
            }
            this.boardSettled = false;
        }
        // In phase 3 a settled board finishes a won level. While processTurn(true) returns true,
        // phase stays 3 and the next call tries again. When it returns false, the score against
        // targetScore decides whether records are saved or the win is withdrawn.
        if (this.phase == 3 && this.boardSettled) {
            if (this.levelWon) {
                if (!processTurn(true)) {
                    if (this.currentScore >= this.targetScore) {
                        saveRecords();
                    } else {
                        this.levelWon = false;
                    }
                    this.phase = 4;
                }
            } else {
                this.phase = 4;
            }
        }
        // Hints are searched only in play on a board at rest.
        if (this.boardSettled && this.phase == 0) {
            if (this.bonusCount < this.movesLeft / 2) {
                this.bonusCount++;
            }
            // Pieces still marked as swapped are exchanged back for the search and exchanged again
            // afterwards, so the search sees the layout from before that swap and the cells end as
            // they were.
            if (swappedTiles.size() >= 2) {
                swapPieces(swappedTiles.get(0), swappedTiles.get(1), false);
            }
            // Look for a swap that would make a match and highlight its tiles as a hint
            boolean moveFound = false;
            search:
            for (int col = 0; col < this.columnCount; col++) {
                for (int row = this.rowCount - 1; row >= 0; row--) {
                    int layer = this.cells[row][col].tileIndex;
                    if (layer >= 0) {
                        // A kind 5 or kind 8 piece can be swapped with any movable neighbour, so
                        // it is a move by itself. The upper neighbour must also have an animIndex
                        // below 8, the same limit the special pairs in resolveMatches use.
                        if (this.tiles.get(layer).kind == 5 || this.tiles.get(this.cells[row][col].tileIndex).kind == 8) {
                            int prevRow = row - 1;
                            if (prevRow >= 0 && isMovable(this.cells[prevRow][col].tileIndex) && this.tiles.get(this.cells[prevRow][col].tileIndex).animIndex < 8) {
                                this.tiles.get(this.cells[row][col].tileIndex).highlighted = true;
                                this.tiles.get(this.cells[prevRow][col].tileIndex).highlighted = true;
                                moveFound = true;
                                break search;
                            }
                            int nextRow = row + 1;
                            if (nextRow < this.rowCount && isMovable(this.cells[nextRow][col].tileIndex)) {
                                this.tiles.get(this.cells[row][col].tileIndex).highlighted = true;
                                this.tiles.get(this.cells[nextRow][col].tileIndex).highlighted = true;
                                moveFound = true;
                                break search;
                            }
                            int prevCol = col - 1;
                            if (prevCol >= 0 && isMovable(this.cells[row][prevCol].tileIndex)) {
                                this.tiles.get(this.cells[row][col].tileIndex).highlighted = true;
                                this.tiles.get(this.cells[row][prevCol].tileIndex).highlighted = true;
                                moveFound = true;
                                break search;
                            }
                            int nextCol = col + 1;
                            if (nextCol < this.columnCount && isMovable(this.cells[row][nextCol].tileIndex)) {
                                this.tiles.get(this.cells[row][col].tileIndex).highlighted = true;
                                this.tiles.get(this.cells[row][nextCol].tileIndex).highlighted = true;
                                moveFound = true;
                                break search;
                            }
                        }
                        // Two tiles of kind above zero side by side, to the right or below, count
                        // as a move. The neighbour's tileIndex is checked for -1 before the lookup.
                        if (this.tiles.get(this.cells[row][col].tileIndex).kind > 0) {
                            int nextCol = col + 1;
                            if (nextCol < this.columnCount) {
                                int neighbour = this.cells[row][nextCol].tileIndex;
                                if (neighbour >= 0 && this.tiles.get(neighbour).kind > 0) {
                                    this.tiles.get(this.cells[row][col].tileIndex).highlighted = true;
                                    this.tiles.get(this.cells[row][nextCol].tileIndex).highlighted = true;
                                    moveFound = true;
                                    break search;
                                }
                            }
                            int nextRow = row + 1;
                            if (nextRow < this.rowCount) {
                                int neighbour = this.cells[nextRow][col].tileIndex;
                                if (neighbour >= 0 && this.tiles.get(neighbour).kind > 0) {
                                    this.tiles.get(this.cells[row][col].tileIndex).highlighted = true;
                                    this.tiles.get(this.cells[nextRow][col].tileIndex).highlighted = true;
                                    moveFound = true;
                                    break search;
                                }
                            }
                        }
                        // Plain tiles are matched by animIndex through isColorAt. Each pattern is a
                        // same-type pair with a movable cell beyond it that a third matching tile
                        // could be swapped into. For example, with matches at col and col-1 and
                        // col-2 movable, a match at row±1 of col-2 or at col-3 completes the line.
                        int tileType = this.tiles.get(this.cells[row][col].tileIndex).animIndex;
                        int twoLeft = col - 2;
                        // Horizontal patterns for a pair in this row. Once a pair with a movable
                        // cell beyond it is found, break horizontal skips the remaining horizontal
                        // patterns even when no third piece was found.
                        horizontal:
                        {
                            if (twoLeft >= 0 && isMovable(this.cells[row][twoLeft].tileIndex)) {
                                int oneLeft = col - 1;
                                // The pair piece is accepted even when shadowed; only the piece
                                // that would be swapped in must be uncovered.
                                if (isColorAt(this.cells[row][oneLeft].tileIndex, tileType, false)) {
                                    int nextRow = row + 1;
                                    if (nextRow < this.rowCount && isColorAt(this.cells[nextRow][twoLeft].tileIndex, tileType, true)) {
                                        this.tiles.get(this.cells[nextRow][twoLeft].tileIndex).highlighted = true;
                                        moveFound = true;
                                    } else {
                                        int prevRow = row - 1;
                                        if (prevRow >= 0 && isColorAt(this.cells[prevRow][twoLeft].tileIndex, tileType, true)) {
                                            this.tiles.get(this.cells[prevRow][twoLeft].tileIndex).highlighted = true;
                                            moveFound = true;
                                        } else {
                                            int threeLeft = col - 3;
                                            if (threeLeft >= 0 && isColorAt(this.cells[row][threeLeft].tileIndex, tileType, true)) {
                                                this.tiles.get(this.cells[row][threeLeft].tileIndex).highlighted = true;
                                                moveFound = true;
                                            }
                                        }
                                    }
                                    if (moveFound) {
                                        this.tiles.get(this.cells[row][col].tileIndex).highlighted = true;
                                        this.tiles.get(this.cells[row][oneLeft].tileIndex).highlighted = true;
                                        // The hint also covers further pieces of the same color in
                                        // line, stopping at the first other or already highlighted
                                        // one.
                                        for (int k = col - 3; k >= 0 && isColorAt(this.cells[row][k].tileIndex, tileType, true)
                                                && !this.tiles.get(this.cells[row][k].tileIndex).highlighted; k--) {
                                            this.tiles.get(this.cells[row][k].tileIndex).highlighted = true;
                                        }
                                        break search;
                                    }
                                    break horizontal;
                                }
                            }
                            int twoRight = col + 2;
                            if (twoRight < this.columnCount && isMovable(this.cells[row][twoRight].tileIndex)) {
                                int oneRight = col + 1;
                                if (isColorAt(this.cells[row][oneRight].tileIndex, tileType, false)) {
                                    int nextRow = row + 1;
                                    if (nextRow < this.rowCount && isColorAt(this.cells[nextRow][twoRight].tileIndex, tileType, true)) {
                                        this.tiles.get(this.cells[nextRow][twoRight].tileIndex).highlighted = true;
                                        moveFound = true;
                                    } else {
                                        int prevRow = row - 1;
                                        if (prevRow >= 0 && isColorAt(this.cells[prevRow][twoRight].tileIndex, tileType, true)) {
                                            this.tiles.get(this.cells[prevRow][twoRight].tileIndex).highlighted = true;
                                            moveFound = true;
                                        } else {
                                            int threeRight = col + 3;
                                            if (threeRight < this.columnCount && isColorAt(this.cells[row][threeRight].tileIndex, tileType, true)) {
                                                this.tiles.get(this.cells[row][threeRight].tileIndex).highlighted = true;
                                                moveFound = true;
                                            }
                                        }
                                    }
                                    if (moveFound) {
                                        this.tiles.get(this.cells[row][col].tileIndex).highlighted = true;
                                        this.tiles.get(this.cells[row][oneRight].tileIndex).highlighted = true;
                                        for (int k = col + 3; k < this.columnCount && isColorAt(this.cells[row][k].tileIndex, tileType, true)
                                                && !this.tiles.get(this.cells[row][k].tileIndex).highlighted; k++) {
                                            this.tiles.get(this.cells[row][k].tileIndex).highlighted = true;
                                        }
                                        break search;
                                    }
                                    break horizontal;
                                }
                            }
                            // Gap pattern: col and col + 2 match and col + 1 is movable; a
                            // matching piece above or below col + 1 would fill the gap.
                            if (twoRight < this.columnCount) {
                                int oneRight = col + 1;
                                if (isMovable(this.cells[row][oneRight].tileIndex) && isColorAt(this.cells[row][twoRight].tileIndex, tileType, false)) {
                                    int nextRow = row + 1;
                                    if (nextRow < this.rowCount && isColorAt(this.cells[nextRow][oneRight].tileIndex, tileType, true)) {
                                        this.tiles.get(this.cells[nextRow][oneRight].tileIndex).highlighted = true;
                                        moveFound = true;
                                    } else {
                                        int prevRow = row - 1;
                                        if (prevRow >= 0 && isColorAt(this.cells[prevRow][oneRight].tileIndex, tileType, true)) {
                                            this.tiles.get(this.cells[prevRow][oneRight].tileIndex).highlighted = true;
                                            moveFound = true;
                                        }
                                    }
                                    if (moveFound) {
                                        this.tiles.get(this.cells[row][col].tileIndex).highlighted = true;
                                        this.tiles.get(this.cells[row][twoRight].tileIndex).highlighted = true;
                                        for (int k = col + 3; k < this.columnCount && isColorAt(this.cells[row][k].tileIndex, tileType, true)
                                                && !this.tiles.get(this.cells[row][k].tileIndex).highlighted; k++) {
                                            this.tiles.get(this.cells[row][k].tileIndex).highlighted = true;
                                        }
                                        break search;
                                    }
                                }
                            }
                        }
                        // Vertical patterns: a pair toward row 0, then a pair toward the last row,
                        // then a gap. When a pair with a movable cell beyond it has no third
                        // piece, continue moves on to the next cell and skips the remaining
                        // vertical patterns.
                        int twoUp = row - 2;
                        if (twoUp >= 0 && isMovable(this.cells[twoUp][col].tileIndex)) {
                            int oneUp = row - 1;
                            if (isColorAt(this.cells[oneUp][col].tileIndex, tileType, false)) {
                                int nextCol = col + 1;
                                if (nextCol < this.columnCount && isColorAt(this.cells[twoUp][nextCol].tileIndex, tileType, true)) {
                                    this.tiles.get(this.cells[twoUp][nextCol].tileIndex).highlighted = true;
                                    moveFound = true;
                                } else {
                                    int prevCol = col - 1;
                                    if (prevCol >= 0 && isColorAt(this.cells[twoUp][prevCol].tileIndex, tileType, true)) {
                                        this.tiles.get(this.cells[twoUp][prevCol].tileIndex).highlighted = true;
                                        moveFound = true;
                                    } else {
                                        int threeUp = row - 3;
                                        if (threeUp >= 0 && isColorAt(this.cells[threeUp][col].tileIndex, tileType, true)) {
                                            this.tiles.get(this.cells[threeUp][col].tileIndex).highlighted = true;
                                            moveFound = true;
                                        }
                                    }
                                }
                                if (moveFound) {
                                    this.tiles.get(this.cells[row][col].tileIndex).highlighted = true;
                                    this.tiles.get(this.cells[oneUp][col].tileIndex).highlighted = true;
                                    for (int k = row - 3; k >= 0 && isColorAt(this.cells[k][col].tileIndex, tileType, true)
                                            && !this.tiles.get(this.cells[k][col].tileIndex).highlighted; k--) {
                                        this.tiles.get(this.cells[k][col].tileIndex).highlighted = true;
                                    }
                                    break search;
                                }
                                continue;
                            }
                        }
                        int twoDown = row + 2;
                        if (twoDown < this.rowCount && isMovable(this.cells[twoDown][col].tileIndex)) {
                            int oneDown = row + 1;
                            if (isColorAt(this.cells[oneDown][col].tileIndex, tileType, false)) {
                                int nextCol = col + 1;
                                if (nextCol < this.columnCount && isColorAt(this.cells[twoDown][nextCol].tileIndex, tileType, true)) {
                                    this.tiles.get(this.cells[twoDown][nextCol].tileIndex).highlighted = true;
                                    moveFound = true;
                                } else {
                                    int prevCol = col - 1;
                                    if (prevCol >= 0 && isColorAt(this.cells[twoDown][prevCol].tileIndex, tileType, true)) {
                                        this.tiles.get(this.cells[twoDown][prevCol].tileIndex).highlighted = true;
                                        moveFound = true;
                                    } else {
                                        int threeDown = row + 3;
                                        if (threeDown < this.rowCount && isColorAt(this.cells[threeDown][col].tileIndex, tileType, true)) {
                                            this.tiles.get(this.cells[threeDown][col].tileIndex).highlighted = true;
                                            moveFound = true;
                                        }
                                    }
                                }
                                if (moveFound) {
                                    this.tiles.get(this.cells[row][col].tileIndex).highlighted = true;
                                    this.tiles.get(this.cells[oneDown][col].tileIndex).highlighted = true;
                                    for (int k = row + 3; k < this.rowCount && isColorAt(this.cells[k][col].tileIndex, tileType, true)
                                            && !this.tiles.get(this.cells[k][col].tileIndex).highlighted; k++) {
                                        this.tiles.get(this.cells[k][col].tileIndex).highlighted = true;
                                    }
                                    break search;
                                }
                                continue;
                            }
                        }
                        if (twoDown < this.rowCount) {
                            int oneDown = row + 1;
                            if (isMovable(this.cells[oneDown][col].tileIndex) && isColorAt(this.cells[twoDown][col].tileIndex, tileType, false)) {
                                int nextCol = col + 1;
                                if (nextCol < this.columnCount && isColorAt(this.cells[oneDown][nextCol].tileIndex, tileType, true)) {
                                    this.tiles.get(this.cells[oneDown][nextCol].tileIndex).highlighted = true;
                                    moveFound = true;
                                } else {
                                    int prevCol = col - 1;
                                    if (prevCol >= 0 && isColorAt(this.cells[oneDown][prevCol].tileIndex, tileType, true)) {
                                        this.tiles.get(this.cells[oneDown][prevCol].tileIndex).highlighted = true;
                                        moveFound = true;
                                    }
                                }
                                if (moveFound) {
                                    this.tiles.get(this.cells[row][col].tileIndex).highlighted = true;
                                    this.tiles.get(this.cells[twoDown][col].tileIndex).highlighted = true;
                                    for (int k = row + 3; k < this.rowCount && isColorAt(this.cells[k][col].tileIndex, tileType, true)
                                            && !this.tiles.get(this.cells[k][col].tileIndex).highlighted; k++) {
                                        this.tiles.get(this.cells[k][col].tileIndex).highlighted = true;
                                    }
                                    break search;
                                }
                            }
                        }
                    }
                }
            }
            // Exchanges the pending swap back, leaving the cells as they were before the search.
            if (swappedTiles.size() >= 2) {
                swapPieces(swappedTiles.get(0), swappedTiles.get(1), false);
            }
            // This reacts only while reshuffleAtMs is zero. Once the notice sets it, later calls
            // without a move do nothing here.
            if (!moveFound && this.reshuffleAtMs == 0L) {
                // With a running clock and noMoveCount at zero, only the "No Move!" label is shown and
                // reshuffleAtMs is set to 1500 after Assets.gameClock.
                if (Assets.gameClock != 0L && this.noMoveCount <= 0) {
                    this.floatingLabels.add(new FloatingLabel(360, 640, 1.5f, "No Move!", 0, null));
                    this.reshuffleAtMs = Assets.gameClock + 1500L;
                    return;
                }
                // noMoveCount chooses the reaction. Above 15 the level is ended, from 10 to 15
                // findMatches runs, and below 10 updateCells runs. This method never raises noMoveCount.
                if (this.noMoveCount > 15) {
                    // The counter zeroed here is the one checkLevelEnd tests for this kind of level,
                    // so the level always ends there.
                    if (this.timed) {
                        this.timeLeft = 0L;
                    } else {
                        this.movesLeft = 0;
                    }
                    checkLevelEnd(false);
                    return;
                }
                if (this.noMoveCount >= 10) {
                    findMatches();
                    return;
                }
                updateCells();
                return;
            }
            // A hint resets noMoveCount, and hintAtMs is set to 3000 after Assets.gameClock.
            if (moveFound && this.phase == 0) {
                this.noMoveCount = 0;
                this.hintAtMs = Assets.gameClock + 3000L;
            }
        }
    }

    /**
     * Ends the level once its goal is met with enough score, or once moves or time run out,
     * and sets up the result banner and buttons.
     */
    private void checkLevelEnd(boolean resetCounters) {
        boolean goalMet = false;
        // Type 2 has no goal besides targetScore.
        if (this.levelType == 2) {
            goalMet = true;
        } else if (this.levelType == 0) {
            // Type 0 is met when the cleared gummy layers equal their total.
            if (this.goals[0][0] == this.goals[0][1]) {
                goalMet = true;
            }
        } else if (this.levelType == 1 || this.levelType == 3) {
            // Types 1 and 3 are met when every goal count is down to zero or below.
            int index = 0;
            int reached = 0;
            while (index < this.goals.length) {
                if (this.goals[index][1] <= 0) {
                    reached++;
                }
                index++;
            }
            if (reached == this.goals.length) {
                goalMet = true;
            }
        }
        if (!goalMet || this.currentScore < this.targetScore) {
            // If the goal is not met, or the score is short, the level ends only on running out. A
            // moves level ends only when movesLeft is exactly zero. A timed level
            // ends once timeLeft is zero or below. In every other case nothing changes.
            if ((timed || this.movesLeft != 0) && (!timed || this.timeLeft > 0L)) {
                return;
            }
        }
        // levelWon records a win: goal met and currentScore at least targetScore. checkForMoves
        // reads it again in phase 3.
        this.phase = 1;
        if (goalMet && this.currentScore >= this.targetScore) {
            this.levelWon = true;
        } else {
            this.levelWon = false;
        }
        if (this.levelWon) {
            this.banner = new Animator(Assets.complete, 360, 600, 0.5f, 1.0f, 14);
            // Three emitters are placed at x 180, 360 and 540, with the middle one at y 270 and
            // the others at 300. Their last argument runs 11, 12, 13. resultStars needs at least
            // three slots.
            for (int i = 0; i < 3; i++) {
                if (i == 1) {
                    this.resultStars[i] = new EffectEmitter((i * 180) + 180, 270, 0, 0, 15, i + 11);
                } else {
                    this.resultStars[i] = new EffectEmitter((i * 180) + 180, 300, 0, 0, 15, i + 11);
                }
            }
        } else if (this.timed) {
            this.banner = new Animator(Assets.outOfTime, 360, 600, 0.5f, 1.0f, 14);
        } else {
            this.banner = new Animator(Assets.outOfMoves, 360, 600, 0.5f, 1.0f, 14);
        }
        // Result layout: replay, menu and next across y 960 to 1000, with yes and no at y 1050 for
        // the extra-moves offer.
        this.replayButton = new PulseSprite(150, 960, true, Assets.replayButton, true);
        this.menuButton = new PulseSprite(360, 1000, true, Assets.menuButton, true);
        this.nextButton = new PulseSprite(570, 960, true, Assets.nextButton, true);
        this.yesButton = new PulseSprite(260, 1050, true, Assets.yesButton, true);
        this.noButton = new PulseSprite(460, 1050, true, Assets.noButton, true);
        // Clearing hintAtMs and every highlight keeps the last hint off the end screens.
        this.hintAtMs = 0L;
        Iterator<Creature> it = this.tiles.iterator();
        while (it.hasNext()) {
            it.next().highlighted = false;
        }
    }

    /**
     * Reset all game state and entities
     */
    private void resetState() {
        // The tutorial shader is dropped; loadLevel sets tutorialStep again when the level has
        // tutorial text.
        this.batch.setShader(null);
        this.customShader = false;
        this.tutorialStep = -1;
        // Assets.gameClock is static and shared. While it is zero, checkForMoves skips the "No
        // Move!" label.
        Assets.gameClock = 0L;
        this.interstitialAllowed = true;
        this.elapsed = 0L;
        this.lastSampleMs = 0L;
        this.reshuffleAtMs = 0L;
        this.hintAtMs = 0L;
        this.resultTimeMs = 0L;
        this.phase = 0;
        this.noMoveCount = 0;
        this.backgroundAlpha = 1.0f;
        // candyIndex must be 0 when loadLevel runs, since loadLevel indexes the tutorial entries
        // with it.
        this.candyIndex = 0;
        this.lastSelected = -1;
        this.animating = false;
        // A default of 30 moves; loadLevel replaces it from the header of a move-limited level.
        // timeLeft is not reset here and takes its value only from the header of a timed level.
        this.movesLeft = 30;
        this.bonusCount = 0;
        this.levelWon = false;
        this.itemDeclined = false;
        this.goalSparkle = null;
        this.displayScore = 0.0f;
        this.currentScore = 0;
        this.comboCount = 0;
        this.starsStarted = 0;
        this.starsLanded = 0;
        this.cascades = 0;
        this.cooldowns = new long[this.columnCount];
        // Clears the static effect list as well, so bursts left from the previous attempt are
        // dropped.
        effects.clear();
        this.effects2.clear();
        this.floatingLabels.clear();
        this.animations.clear();
        this.tiles.clear();
        this.altColorRanges = null;
        this.banner = new Animator(360, 600, 0.5f, 1.0f, 2);
        // Each goal is a pair. Type 1 gets three goals with ids 0, 1 and 2, each with 20 to go,
        // and checkLevelEnd treats a goal as reached when its count is zero or below. Type 0 gets one
        // pair. Other types keep the goals array they already had.
        if (this.levelType == 0) {
            this.goals = new int[1][2];
        } else if (this.levelType == 1) {
            this.goals = new int[3][2];
            this.goals[0][0] = 0;
            this.goals[0][1] = 20;
            this.goals[1][0] = 1;
            this.goals[1][1] = 20;
            this.goals[2][0] = 2;
            this.goals[2][1] = 20;
        }
        // levelType is not reset above, so the previous level's type chose the goals set up here
        // before loadLevel reads the new header.
        loadLevel();
    }


    // true if a match is still pending or a bonus step was played out
    private boolean processTurn(boolean apply) {
        // Bonus points are fixed at 50 per piece, because cascades is set to 1.
        cascades = 1;
        boolean match = false;
        for (int col = 0; col < columnCount; col++) {
            for (int row = 0; row < rowCount; row++) {
                // While any special is left on the board, each one is collected when apply is set,
                // and the call returns true, so checkForMoves tries again once they have cleared.
                if (cells[row][col].tileIndex >= 0 && tiles.get(cells[row][col].tileIndex).kind > 0) {
                    match = true;
                    if (apply) {
                        int points = 50 * cascades;
                        tiles.get(cells[row][col].tileIndex).collect(points, false);
                    }
                }
            }
        }
        if (match) return true;
        // leftover time or moves are turned into bonus pieces, at most 10 per call
        boolean needFill = false;
        // Each pass spends one move or TIMER_DRAIN ms and spawns one bonus piece, at most ten per
        // call. Example: 12 moves left spawn 10 pieces now and leave 2 for the next call.
        for (int i = 0; ; i++) {
            if (timed) {
                if (timeLeft <= 0) break;
            } else {
                if (movesLeft <= 0) break;
            }
            // With apply false this is only a query: render asks in phase 1 whether anything is
            // left to turn into bonus pieces.
            if (!apply) return true;
            if (timed) {
                timeLeft -= TIMER_DRAIN;
            } else {
                movesLeft--;
            }
            spawnPiece(i);
            // The sound plays once per call, for the first piece.
            if (i == 0) {
                SoundManager.playSound(3);
            }
            needFill = true;
            if (timed) {
                if (timeLeft <= 0) {
                    timeLeft = 0;
                    break;
                }
            } else {
                if (movesLeft <= 0) {
                    movesLeft = 0;
                    break;
                }
            }
            if (i + 1 >= 10) break;
        }
        return needFill;
    }

    /**
     * When rejectShadowed is true a shadowed tile never matches; when false the shadow flag is not
     * checked. A negative index, as for an empty cell, never matches.
     */
    private boolean isColorAt(int index, int color, boolean rejectShadowed) {
        return index >= 0 && (!rejectShadowed || !tiles.get(index).shadowed) && tiles.get(index).animIndex == color;
    }

    /**
     * Creates new pieces in the top row: the row loop starts at 0 and counts down, so it visits
     * row 0 only, and dropPieces carries pieces down from there. A new piece is a mode 10 piece
     * from tiles, reinitialized at the cell's x and at y 200, outside the board, which starts at y
     * 293, with a color from the column's range. When no mode 10 piece accepts, the cell stays
     * empty until a later frame.
     */
    private void fillEmptyCells() {
        List<Integer> newlyCreatedList = new ArrayList<>();
        for (int col = 0; col < columnCount; col++) {
            for (int row = 0; row >= 0; row--) {
                // A column waits for its cooldown, and a closed top cell stops it altogether.
                if (cooldowns[col] > Assets.gameClock) break;
                if (cells[row][col].closed) break;
                if (cells[row][col].tileIndex == -1) {
                    boolean shouldCreate = true;
                    for (int k = row - 1; k >= 0; k--) {
                        // A blocked cell above this one blocks the refill.
                        if (cells[k][col].blocked) shouldCreate = false;
                    }
                    if (!shouldCreate) continue;
                    // The first mode 10 piece whose reinitialize returns true is used.
                    for (int t = 0; t < tiles.size(); t++) {
                        if (tiles.get(t).mode == 10) {
                            Creature c = tiles.get(t);
                            int centerX = cells[row][col].centerX;
                            int centerY = 200;
                            int colorKind = MathUtils.random(cardLimits[col][0], cardLimits[col][1]);
                            if (c.reinitialize(centerX, centerY, row, col, colorKind, candyIndex,
                                    false, true)) {
                                if (levelType == 3) {
                                    for (int m = 0; m < goals.length; m++) {
                                        // A goal piece drops only after the score passes a share
                                        // of targetScore proportional to the goals already placed;
                                        // with targetScore 3000, goals[m][2] 3 and goals[m][3] 1 the
                                        // bar is 1000, using integer division.
                                        if (goals[m][3] < goals[m][2] && goals[m][3] == goals[m][2] - goals[m][1] &&
                                                currentScore > targetScore * goals[m][3] / goals[m][2]) {
                                            goals[m][3] += 1;
                                            tiles.get(t).animIndex = goals[m][0];
                                            break;
                                        }
                                    }
                                }
                                // Holds this column for 100 past Assets.gameClock before it may
                                // spawn again.
                                cooldowns[col] = Assets.gameClock + 100;
                                candyIndex++;
                                // The new piece is linked to the cell and remembered for the bonus
                                // step below.
                                cells[row][col].tileIndex = t;
                                newlyCreatedList.add(t);
                                break;
                            }
                        }
                    }
                }
            }
        }
        // With at least 8 new tiles, two of them become the extra kind colorCount + 1; removing
        // each pick keeps the two distinct, and resetting bonusState makes this happen once.
        if (bonusState == 10 && newlyCreatedList.size() >= 8) {
            for (int j = 0; j < 2; j++) {
                int i = MathUtils.random(0, newlyCreatedList.size() - 1);
                tiles.get(newlyCreatedList.get(i)).animIndex =
                        colorCount + 1;
                newlyCreatedList.remove(i);
            }
            bonusState = 0;
        }
    }

    /**
     * Builds a fresh board. It clears tiles, reads the stage and tutorial text, parses the header,
     * goals, column ranges and preset cells, creates one piece and one cell per grid position in
     * row-major order, applies presets or editor layers, and finally recolors until no ready-made
     * run is left. touchUp also calls it to rebuild the editor board.
     */
    private void loadLevel() {
        tiles.clear();
        // With the 696-unit board and 8 columns, each cell is 87 units.
        int cellW = BOARD_PIX_W / columnCount;
        int cellH = BOARD_PIX_H / rowCount;
        Creature c;
        // Default preset list of {cell id, layer type, count}. Parsed stage text replaces it, and
        // editor type 10 reads floorEntries instead, so these entries are read only when levelType
        // is above 10.
        int[][] initialConfig = new int[][]{{2, 1, 1}, {5, 1, 1},
                {10, 1, 1}, {13, 1, 1}, {18, 1, 1}, {21, 1, 1},
                {25, 1, 1}, {27, 1, 1}, {28, 1, 1}, {30, 1, 1}, {32, 1, 1}, {39, 1, 1}};
        String levelString = ProfileStorage.loadStageText(level);
        String tutorialText = ProfileStorage.loadTutorialText(level);
        // Without stage text every column draws from all colorCount colors; this table has
        // exactly 8 columns, so columnCount must stay 8.
        if (levelString == null) {
            levelType = 10;
            cardLimits =
                    new int[][]{{0, colorCount - 1}, {0, colorCount - 1}, {0,
                            colorCount - 1}, {0, colorCount - 1},
                            {0, colorCount - 1}, {0, colorCount - 1}, {0, colorCount - 1}
                            , {0, colorCount - 1}};
        }
        String[] tutorialEntries = null;
        // Tutorial entries are read only for levels 0 to 4. Each comma-separated entry is a color
        // for one cell in row-major order, and a negative entry leaves that cell random.
        if (level < 5 && tutorialText != null) {
            tutorialStep = level;
            tutorialEntries = tutorialText.split(",");
        }
        if (levelType < 10) {
            // sections: header; goals; column color ranges; then one line per preset cell
            String[] levelArray = levelString.split(";");
            String[] header = levelArray[0].split(",");
            // Header fields: level type, 1 for timed or else move-limited, seconds or moves,
            // targetScore, goal count, preset cell count.
            levelType = Integer.parseInt(header[0]);
            if (Integer.parseInt(header[1]) == 1) {
                timed = true;
                // Seconds become milliseconds: 90 gives 90000.
                timeLeft = Integer.parseInt(header[2]) * 1000;
            } else {
                timed = false;
                movesLeft = Integer.parseInt(header[2]);
            }
            targetScore = Integer.parseInt(header[3]);
            if (levelType == 0) {
                goals = new int[1][2];
            } else if (levelType == 1 || levelType == 3) {
                // Goals get four fields: id and count from each pair of the goal section, a copy
                // of the count as the total, and a placed count starting at 0.
                goals = new int[Integer.parseInt(header[4])][4];
                String[] goalFields = levelArray[1].split(",");
                for (int i = 0; i < goals.length; i++) {
                    goals[i][0] = Integer.parseInt(goalFields[i * 2]);
                    goals[i][1] = Integer.parseInt(goalFields[i * 2 + 1]);
                    goals[i][2] = Integer.parseInt(goalFields[i * 2 + 1]);
                }
            }
            // The range section holds two numbers per column, low then high, so 8 columns use the
            // first 16 fields.
            cardLimits = new int[columnCount][2];
            String[] rangeFields = levelArray[2].split(",");
            if (rangeFields.length > 1) {
                for (int i = 0; i < cardLimits.length; i++) {
                    cardLimits[i][0] = Integer.parseInt(rangeFields[i * 2]);
                    cardLimits[i][1] = Integer.parseInt(rangeFields[i * 2 + 1]);
                }
                // Fields after the 16th form triples of low, high and starting row for the
                // alternate ranges. 40 fields give 8 triples, one per column, as the board loops
                // index them by column.
                if (rangeFields.length > 16) {
                    altColorRanges = new int[(rangeFields.length - 16) / 3][3];
                    for (int i = 0; i < altColorRanges.length; i++) {
                        altColorRanges[i][0] = Integer.parseInt(rangeFields[16 + i * 3]);
                        altColorRanges[i][1] = Integer.parseInt(rangeFields[17 + i * 3]);
                        altColorRanges[i][2] = Integer.parseInt(rangeFields[18 + i * 3]);
                    }
                }
            } else {
                // A range section with a single field gives every column the full palette, 0 to
                // colorCount - 1.
                cardLimits = new int[][]{{0, colorCount - 1}, {0, colorCount - 1},
                        {0, colorCount - 1}, {0, colorCount - 1}, {0,
                        colorCount - 1}, {0, colorCount - 1}, {0, colorCount - 1}, {0,
                        colorCount - 1}};
            }
            // header[5] presets follow, one section each from the fourth on, each holding a cell
            // id, a layer type and a count.
            if (Integer.parseInt(header[5]) > 0) {
                initialConfig = new int[Integer.parseInt(header[5])][3];
                for (int i = 0; i < initialConfig.length; i++) {
                    String[] preset = levelArray[i + 3].split(",");
                    initialConfig[i][0] = Integer.parseInt(preset[0]);
                    initialConfig[i][1] = Integer.parseInt(preset[1]);
                    initialConfig[i][2] = Integer.parseInt(preset[2]);
                }
            } else {
                initialConfig = null;
            }
        }
        // index is a cursor into the preset or editor list. A cell matches only the entry under
        // the cursor, so entries must be sorted by cell id. The id is rowCount * row + col, the
        // row-major index while the board is square.
        int index = 0;
        for (int row = 0; row < rowCount; row++) {
            for (int col = 0; col < columnCount; col++) {
                if (tutorialEntries != null && Integer.parseInt(tutorialEntries[candyIndex]) >= 0) {
                    c = new Creature(col * cellW + (cellW / 2 + BOARD_LEFT), row * cellH + (cellH / 2 + BOARD_TOP),
                            cellW, cellH, row, col,
                            0.95f, Integer.parseInt(tutorialEntries[candyIndex]),
                            candyIndex, false);
                } else {
                    if (altColorRanges != null && row >= altColorRanges[col][2]) {
                        c = new Creature(cellW / 2 + BOARD_LEFT + col * cellW,
                                cellH / 2 + BOARD_TOP + row * cellH,
                                cellW, cellH, row, col, 0.95f,
                                MathUtils.random(altColorRanges[col][0], altColorRanges[col][1])
                                , candyIndex, false);
                    } else {
                        c = new Creature(cellW / 2 + BOARD_LEFT + col * cellW,
                                cellH / 2 + BOARD_TOP + row * cellH,
                                cellW, cellH, row, col, 0.95f,
                                MathUtils.random(cardLimits[col][0], cardLimits[col][1]), candyIndex,
                                false);
                    }
                }
                candyIndex++;
                tiles.add(c);
                // tiles was cleared above, so piece k and the cell built with it share index k
                // until a preset unlinks them.
                cells[row][col] = new TimedButton(cellW / 2 + BOARD_LEFT + col * cellW,
                        cellH / 2 + BOARD_TOP + row * cellH, tiles.size() - 1);
                if (levelType == 10) {
                    if (index < floorEntries.size() && floorEntries.get(index)[0] == rowCount * row + col) {
                        // Layer types: 1 is a closed, blocked empty cell and 2 the same with
                        // chocolate of the given count; in both the piece goes to mode 10, the
                        // pool fillEmptyCells draws from. 3 and 6 shadow the piece with style 0, 4
                        // and 7 with style 1 and also block the cell, and 5 to 7 add gummy layers,
                        // which count toward a type 0 goal.
                        if (floorEntries.get(index)[1] == 1) {
                            cells[row][col].blocked = true;
                            tiles.get(cells[row][col].tileIndex).mode = 10;
                            // Cleared only after the tile was set to mode 10, since that lookup
                            // goes through tileIndex.
                            cells[row][col].tileIndex = -1;
                            cells[row][col].closed = true;
                        }
                        if (floorEntries.get(index)[1] == 2) {
                            tiles.get(cells[row][col].tileIndex).mode = 10;
                            // The tile was already moved to mode 10 through tileIndex above; tileIndex is
                            // cleared after that.
                            cells[row][col].blocked = true;
                            cells[row][col].closed = true;
                            cells[row][col].tileIndex = -1;
                            cells[row][col].pendingCount = floorEntries.get(index)[2];
                        }
                        if (floorEntries.get(index)[1] == 3 || floorEntries.get(index)[1] == 6) {
                            tiles.get(cells[row][col].tileIndex).addShadow(0);
                        }
                        if (floorEntries.get(index)[1] == 4 || floorEntries.get(index)[1] == 7) {
                            tiles.get(cells[row][col].tileIndex).addShadow(1);
                            cells[row][col].blocked = true;
                        }
                        if (floorEntries.get(index)[1] == 5 || floorEntries.get(index)[1] == 6
                                || floorEntries.get(index)[1] == 7) {
                            cells[row][col].gummiLayers = floorEntries.get(index)[2];
                            if (levelType == 0) {
                                goals[0][0] += floorEntries.get(index)[2];
                            }
                        }
                        index++;
                    }
                }
                else if (initialConfig != null && index < initialConfig.length) {
                    if (initialConfig[index][0] == rowCount * row + col) {
                        if (initialConfig[index][1] == 1) {
                            cells[row][col].blocked = true;
                            tiles.get(cells[row][col].tileIndex).mode = 10;
                            cells[row][col].tileIndex = -1;
                            cells[row][col].closed = true;
                        }
                        if (initialConfig[index][1] == 2) {
                            tiles.get(cells[row][col].tileIndex).mode = 10;
                            cells[row][col].blocked = true;
                            cells[row][col].closed = true;
                            cells[row][col].tileIndex = -1;
                            cells[row][col].pendingCount = initialConfig[index][2];
                        }
                        if (initialConfig[index][1] == 3 || initialConfig[index][1] == 6) {
                            tiles.get(cells[row][col].tileIndex).addShadow(0);
                        }
                        if (initialConfig[index][1] == 4 || initialConfig[index][1] == 7) {
                            tiles.get(cells[row][col].tileIndex).addShadow(1);
                            cells[row][col].blocked = true;
                        }
                        if (initialConfig[index][1] == 5 || initialConfig[index][1] == 6 || initialConfig[index][1] == 7) {
                            cells[row][col].gummiLayers = initialConfig[index][2];
                            if (levelType == 0) {
                                goals[0][0] += initialConfig[index][2];
                            }
                        }
                        // Type 9 presets a piece's color and counts it as placed for the goal with
                        // that id, so fillEmptyCells places no further goal piece of that id until
                        // one has been collected.
                        if (initialConfig[index][1] == 9) {
                            tiles.get(cells[row][col].tileIndex).animIndex = initialConfig[index][2];
                            for (int i = 0; i < goals.length; i++) {
                                if (goals[i][0] == initialConfig[index][2]) {
                                    goals[i][3] += 1;
                                    break;
                                }
                            }
                        }
                        index++;
                    }
                }
            }
        }
        // Recolor passes repeat until no run of three is left, so the level starts without ready
        // matches.
        while (resolveMatches(true)) {
        }
    }

    /**
     * Reshuffles in place: every movable plain piece with animIndex below 8 gets a new random
     * color from its column's range at its own cell and keeps its order, while specials, covered
     * and blocked pieces stay. checkForMoves, the reshuffle deadline in render and item 1 call it,
     * and the recolor loop and checkForMoves follow.
     */
    private void updateCells() {
        for (int col = 0; col < columnCount; col++) {
            for (int row = 0; row < rowCount; row++) {
                // Only movable tiles with kind at or below zero and animIndex below 8 are
                // re-rolled; higher animIndex pieces keep their kind, and order is carried over.
                if (isMovable(cells[row][col].tileIndex)) {
                    if (tiles.get(cells[row][col].tileIndex).kind <= 0
                            && tiles.get(cells[row][col].tileIndex).animIndex < 8) {
                        if (altColorRanges != null && row >= altColorRanges[col][2]) {
                            tiles.get(cells[row][col].tileIndex).reinitialize(cells[row][col].centerX,
                                    cells[row][col].centerY, row, col, MathUtils.random(altColorRanges[col][0],
                                            altColorRanges[col][1]),
                                    tiles.get(cells[row][col].tileIndex).order, false, false);
                        } else {
                            tiles.get(cells[row][col].tileIndex).reinitialize(cells[row][col].centerX,
                                    cells[row][col].centerY, row, col, MathUtils.random(cardLimits[col][0],
                                            cardLimits[col][1]),
                                    tiles.get(cells[row][col].tileIndex).order, false, false);
                        }
                    }
                }
            }
        }
        // noMoveCount is bumped once per call, before matches are resolved.
        noMoveCount++;
        while (resolveMatches(true)) {
        }
        checkForMoves();
    }

    public void handleEvent(int state, int tag) {

    }

    /**
     * Draws one frame: the board, the HUD, the tutorial mask and the level overlays.
     */
    @Override
    public void render(float delta) {
        // Camera, clear and viewport are set every frame, first for the screen and then again
        // around the tutorial mask pass.
        Assets.camera.update();
        Gdx.gl.glClearColor(0, 0, 0, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        Gdx.gl.glViewport((int) Assets.viewport.x, (int) Assets.viewport.y, (int) Assets.viewport.width, (int) Assets.viewport.height);
        batch.setProjectionMatrix(Assets.camera.combined);

        // A timed level whose clock ran out during play ends here with checkLevelEnd(false). This
        // check comes before the clock is advanced, so the end is seen one frame after timeLeft
        // reaches 0.
        if(timed && timeLeft<=0 && phase==0) {
            checkLevelEnd(false);
        } else if(phase<=4 &&  !fadingOut && !leaving) {
            // The first 2000 ms of elapsed are the intro, and that time does not run while an
            // interstitial is on show.
            if(elapsed<2000 ) {
                if(!GameProfile.interstitialShowing) {

                    // lastSampleMs holds the time of the previous sample. The first frame only records
                    // it, so time before the intro began is not counted. While pauseMenuShown is set,
                    // neither elapsed nor lastSampleMs changes.
                    if(lastSampleMs==0){
                        lastSampleMs = TimeUtils.millis();
                    } else if(!pauseMenuShown) {
                        elapsed += TimeUtils.millis() - lastSampleMs;
                        lastSampleMs = TimeUtils.millis();
                    }

                    if(elapsed>=2000) {
                        // Zeroing lastSampleMs at the end of the intro makes the next frame only
                        // take a sample before the game clock starts. A level with a tutorial
                        // turns on the mask at this point.
                        lastSampleMs = 0;
                        if(tutorialStep>=0) customShader = true;
                    }

                }

            } else if(Assets.gameClock==0 && lastSampleMs==0) {
                lastSampleMs = TimeUtils.millis();
            } else if(!pauseMenuShown) {
                // Example: samples 16 ms apart add 16 to the game clock and, in the play phase of
                // a timed level, take 16 from timeLeft.
                Assets.gameClock += TimeUtils.millis() - lastSampleMs;

                // The level timer stands still while a "No Move!" reshuffle is pending.
                if (timed && phase==0 && reshuffleAtMs==0) {
                    timeLeft -= TimeUtils.millis() - lastSampleMs;
                    if(timeLeft<0) {
                        timeLeft = 0;
                    }
                }
                lastSampleMs = TimeUtils.millis();
            }
        }


        if(pauseMenuShown) {
            // Under the pause menu, board motion stops because delta is 0, while realDelta keeps
            // the overlay animating.
            realDelta = delta;
            delta = 0;
        }

        // Past phase 4 the result screen runs on its own clock. realDelta keeps the real frame
        // time for the result sprites, while delta is zeroed so board pieces stop moving. On the
        // first such frame lastSampleMs only records the sample time.
        if(phase>4) {
            realDelta = delta;

            if(resultTimeMs==0&&lastSampleMs==0) {
                lastSampleMs = TimeUtils.millis();
            } else {
                resultTimeMs += TimeUtils.millis() - lastSampleMs;
                lastSampleMs = TimeUtils.millis();
            }

            // Phase is rebuilt from resultTimeMs on every frame: 0 ms gives 6, 800 ms gives 7, 1600
            // ms gives 8, 2400 ms gives 9 and 3200 ms gives 10. Any assignment to phase further
            // down therefore lasts only for the rest of this frame. The int cast applies to
            // resultTimeMs before the division.
            phase = 6 + ((int) resultTimeMs/800);
            delta = 0;
        }


        // leaveAtMs is an absolute TimeUtils.millis() deadline, and zero disables it. Once it has
        // passed, goToNextScreen is called before anything is drawn.
        if(leaveAtMs!=0&&leaveAtMs<TimeUtils.millis()) {
            goToNextScreen();
        }

        // Mask pass: the tutorial cut-outs are drawn into frameBuffer over a grey clear. The
        // screen is then cleared again, and the batch switches to shader, with the mask on texture
        // unit 1, for the rest of the frame.
        if(customShader &&  !pauseMenuShown) {
            // start new FBO
            Gdx.gl.glClearColor(0.5f, 0.5f, 0.5f, 1);
            frameBuffer.begin();
            Gdx.gl.glViewport((int) Assets.viewport.x, (int) Assets.viewport.y, (int) Assets.viewport.width, (int) Assets.viewport.height);
            batch.setProjectionMatrix(Assets.camera.combined);

            batch.setShader(null);
            Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

            batch.begin();

            Matrix4 matrix = new Matrix4();

            // The shiftX translation matches the touch handlers, which subtract Assets.shiftX from
            // the touch x.
            matrix.translate(Assets.shiftX, 0, 0);
            batch.setTransformMatrix(matrix);

            // Each tutorial step cuts out a fixed set of cells, indexed cells[row][col]. Step 4
            // reaches cells[5][6], so the board needs at least 6 rows and 7 columns. A step outside
            // 0 to 4 draws no cells, only the dialog and character masks.
            if(tutorialStep==0) {
                batch.draw(Assets.slotMask, cells[3][2].centerX-Assets.slotMask.getRegionWidth()/2
                        , cells[3][2].centerY-Assets.slotMask.getRegionHeight()/2 );
                batch.draw(Assets.slotMask, cells[3][3].centerX-Assets.slotMask.getRegionWidth()/2
                        , cells[3][3].centerY-Assets.slotMask.getRegionHeight()/2 );
                batch.draw(Assets.slotMask, cells[3][4].centerX-Assets.slotMask.getRegionWidth()/2
                        , cells[3][4].centerY-Assets.slotMask.getRegionHeight()/2 );
                batch.draw(Assets.slotMask, cells[2][4].centerX-Assets.slotMask.getRegionWidth()/2
                        , cells[2][4].centerY-Assets.slotMask.getRegionHeight()/2 );
            } else if(tutorialStep==1) {


                batch.draw(Assets.slotMask, cells[3][2].centerX-Assets.slotMask.getRegionWidth()/2
                        , cells[3][2].centerY-Assets.slotMask.getRegionHeight()/2 );
                batch.draw(Assets.slotMask, cells[3][3].centerX-Assets.slotMask.getRegionWidth()/2
                        , cells[3][3].centerY-Assets.slotMask.getRegionHeight()/2 );
                batch.draw(Assets.slotMask, cells[3][4].centerX-Assets.slotMask.getRegionWidth()/2
                        , cells[3][4].centerY-Assets.slotMask.getRegionHeight()/2 );
                batch.draw(Assets.slotMask, cells[3][5].centerX-Assets.slotMask.getRegionWidth()/2
                        , cells[3][5].centerY-Assets.slotMask.getRegionHeight()/2 );

                batch.draw(Assets.slotMask, cells[2][4].centerX-Assets.slotMask.getRegionWidth()/2
                        , cells[2][4].centerY-Assets.slotMask.getRegionHeight()/2 );

            } else if(tutorialStep==2) {

                batch.draw(Assets.slotMask, cells[3][2].centerX-Assets.slotMask.getRegionWidth()/2
                        , cells[3][2].centerY-Assets.slotMask.getRegionHeight()/2 );
                batch.draw(Assets.slotMask, cells[3][3].centerX-Assets.slotMask.getRegionWidth()/2
                        , cells[3][3].centerY-Assets.slotMask.getRegionHeight()/2 );
                batch.draw(Assets.slotMask, cells[3][4].centerX-Assets.slotMask.getRegionWidth()/2
                        , cells[3][4].centerY-Assets.slotMask.getRegionHeight()/2 );
                batch.draw(Assets.slotMask, cells[3][5].centerX-Assets.slotMask.getRegionWidth()/2
                        , cells[3][5].centerY-Assets.slotMask.getRegionHeight()/2 );

                batch.draw(Assets.slotMask, cells[2][4].centerX-Assets.slotMask.getRegionWidth()/2
                        , cells[2][4].centerY-Assets.slotMask.getRegionHeight()/2 );
                batch.draw(Assets.slotMask, cells[4][4].centerX-Assets.slotMask.getRegionWidth()/2
                        , cells[4][4].centerY-Assets.slotMask.getRegionHeight()/2 );

            } else  if(tutorialStep==3){

                batch.draw(Assets.slotMask, cells[2][3].centerX-Assets.slotMask.getRegionWidth()/2
                        , cells[2][3].centerY-Assets.slotMask.getRegionHeight()/2 );
                batch.draw(Assets.slotMask, cells[2][4].centerX-Assets.slotMask.getRegionWidth()/2
                        , cells[2][4].centerY-Assets.slotMask.getRegionHeight()/2 );
                batch.draw(Assets.slotMask, cells[3][3].centerX-Assets.slotMask.getRegionWidth()/2
                        , cells[3][3].centerY-Assets.slotMask.getRegionHeight()/2 );
                batch.draw(Assets.slotMask, cells[3][4].centerX-Assets.slotMask.getRegionWidth()/2
                        , cells[3][4].centerY-Assets.slotMask.getRegionHeight()/2 );

                batch.draw(Assets.slotMask, cells[4][3].centerX-Assets.slotMask.getRegionWidth()/2
                        , cells[4][3].centerY-Assets.slotMask.getRegionHeight()/2 );
                batch.draw(Assets.slotMask, cells[4][4].centerX-Assets.slotMask.getRegionWidth()/2
                        , cells[4][4].centerY-Assets.slotMask.getRegionHeight()/2 );

            } else if(tutorialStep==4) {

                batch.draw(Assets.slotMask, cells[5][2].centerX-Assets.slotMask.getRegionWidth()/2
                        , cells[5][2].centerY-Assets.slotMask.getRegionHeight()/2 );
                batch.draw(Assets.slotMask, cells[5][3].centerX-Assets.slotMask.getRegionWidth()/2
                        , cells[5][3].centerY-Assets.slotMask.getRegionHeight()/2 );
                batch.draw(Assets.slotMask, cells[5][4].centerX-Assets.slotMask.getRegionWidth()/2
                        , cells[5][4].centerY-Assets.slotMask.getRegionHeight()/2 );

                batch.draw(Assets.slotMask, cells[5][5].centerX-Assets.slotMask.getRegionWidth()/2
                        , cells[5][5].centerY-Assets.slotMask.getRegionHeight()/2 );

                batch.draw(Assets.slotMask, cells[5][6].centerX-Assets.slotMask.getRegionWidth()/2
                        , cells[5][6].centerY-Assets.slotMask.getRegionHeight()/2 );

                batch.draw(Assets.slotMask, cells[4][4].centerX-Assets.slotMask.getRegionWidth()/2
                        , cells[4][4].centerY-Assets.slotMask.getRegionHeight()/2 );

            }

            // The dialog and character masks sit where the tutorial box and character are drawn
            // later in this frame, at (310, 1120) and (620, 1150).
            drawRegionCentered(Assets.dialogBoxMask, 310, 1120, 1, 0);
            drawRegionCentered(Assets.characterMask, 620, 1150, 1, 0);



            batch.end();
            frameBuffer.end();
            Gdx.gl.glClearColor(0, 0, 0, 1);
            Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
            Gdx.gl.glViewport((int) Assets.viewport.x, (int) Assets.viewport.y, (int) Assets.viewport.width, (int) Assets.viewport.height);
            batch.setProjectionMatrix(Assets.camera.combined);
            batch.setShader(this.shader);
            batch.begin();
            frameBuffer.getColorBufferTexture().bind(1); // mask texture to texture unit 1
            // Binding unit 0 last leaves unit 0 active for the batch's own textures.
            Assets.blankTexture.bind(0);
        } else {
            batch.begin();
        }

        // backgroundAlpha dims only the background image.
        batch.setColor(1, 1, 1, backgroundAlpha);
        drawRegionCentered(Assets.gameBackground, 360, 640, 1.253f, 0);
        batch.setColor(1, 1, 1, 1);
        Matrix4 matrix = new Matrix4();
        matrix.translate(Assets.shiftX, 0, 0);
        batch.setTransformMatrix(matrix);


        this.boardRect.updateAndDraw(batch, delta);

        batch.draw(Assets.scoreBorder, 55, 19);

        // The board appears only after the intro.
        if (elapsed >= 2000) {

            // True once the hint time has passed on the game clock; it is passed to every piece's
            // render call.
            boolean showHint = false;
            if (hintAtMs > 0 && hintAtMs < Assets.gameClock) {
                showHint = true;
            }

            for (int row = 0; row < rowCount; row++) {

                for (int col = 0; col < columnCount; col++) {

                    // Open cells, and cells still covered by chocolate, get a slot background.
                    // The plain slot alternates between two textures by column parity.
                    if (!cells[row][col].closed || cells[row][col].pendingCount > 0) {

                        // targeted marks the cell under a dragged item.
                        if (cells[row][col].targeted) {
                            drawRegionCentered(Assets.slotHighlight, cells[row][col].centerX, cells[row][col].centerY, 1, 0);
                        } else {
                            drawRegionCentered(Assets.slots[col % 2], cells[row][col].centerX, cells[row][col].centerY, 1, 0);
                        }

                    }

                    // checkTimeout is tested on every cell each frame, closed or not, and a cell
                    // that reports true gets a burst.
                    if (cells[row][col].checkTimeout()) {
                        effects.add(new EffectEmitter(cells[row][col].centerX, cells[row][col].centerY, 0, 0, 10, 8));
                    }

                    // The chocolate texture index is pendingCount - 1, so pendingCount must stay
                    // between 1 and the length of Assets.chocolates. A closed cell without
                    // chocolate skips the gummy layers and drop point below.
                    if (cells[row][col].closed && cells[row][col].pendingCount > 0) {
                        drawRegionCentered(Assets.chocolates[cells[row][col].pendingCount - 1], cells[row][col].centerX, cells[row][col].centerY, 1, 0);
                    } else if (cells[row][col].closed) {
                        continue;
                    }

                    if (cells[row][col].gummiLayers > 0) {

                        // The first gummy layer is drawn opaque and each extra layer at 0.7 alpha
                        // on top.
                        for (int shadowIndex = 0; shadowIndex < cells[row][col].gummiLayers; shadowIndex++) {

                            if (shadowIndex > 0) batch.setColor(1, 1, 1, 0.7f);
                            drawRegionCentered(Assets.gummi, cells[row][col].centerX, cells[row][col].centerY, 1, 0);

                        }

                        batch.setColor(1, 1, 1, 1);
                    }

            // Type 3 levels mark each open bottom-row column with a drop point at y 1030, past the
            // last row's center at 945.
            if(levelType==3&&row==rowCount-1) {
                if(!cells[row][col].closed || cells[row][col].pendingCount>0)
                    drawRegionCentered(Assets.dropPoint, cells[row][col].centerX, 1030, 1, 0);
            }

                }
            }

            // landingSounds and clearSounds cap the sounds per frame. At most two landing sounds and
            // three clear sounds play, however many pieces land or clear together.
            for (int row = 0, landingSounds = 0, clearSounds = 0; row < rowCount; row++) {
                for (int col = 0; col < columnCount; col++) {

                    // the candy index is read once, the cell may be cleared further down
                    int index = cells[row][col].tileIndex;
                    if (index == -1) continue;
                    {

                        // A piece's row and column are those of its target cell.
                        // moveToward reports whether the piece moved this frame.
                        boolean changed = tiles.get(index).moveToward(cells[tiles.get(index).row][tiles.get(index).column].centerX, cells[tiles.get(index).row][tiles.get(index).column].centerY, delta);

                        if(changed&&landingSounds<2) {
                            // A moving piece plays the landing sound on the bottom row or over a
                            // blocked cell. The short-circuit keeps row + 1 from being read on
                            // the bottom row.
                            if(tiles.get(index).row==rowCount-1||cells[tiles.get(index).row+1][tiles.get(index).column].blocked) {
                                SoundManager.playSound( 0);
                                landingSounds++;
                            } else {
                                // Otherwise the sound needs a settled piece right below. The loop
                                // condition keeps testing that same cell, so the loop runs to the
                                // last row and plays the sound once there.
                                if(cells[tiles.get(index).row+1][tiles.get(index).column].tileIndex>=0) for(int ix=tiles.get(index).row+1;ix<rowCount && cells[tiles.get(index).row+1][tiles.get(index).column].tileIndex != -1 && isSettled(cells[tiles.get(index).row+1][tiles.get(index).column].tileIndex); ix++){

                                    if (ix == rowCount -1) {
                                        SoundManager.playSound( 0);
                                        landingSounds ++;
                                    }
                                }
                            }
                        }
                        // A cell's blocked flag follows its piece's shadow: once the piece is
                        // uncovered the cell is free.
                        if(!tiles.get(index).shadowed) cells[row][col].blocked = false;

                        // The piece's render returns true on the frame it finishes clearing; from
                        // here the clear is scored and the cell is updated.
                        if (tiles.get(index).render(batch, delta, showHint))
                        {

                            if(clearSounds<3) {
                                SoundManager.playSound( 1);
                                clearSounds++;
                            }
                            comboCount++;

                            if(tiles.get(index).kind>0) {
                                activate(cells[row][col].tileIndex, tiles.get(index).kind -1, -1);

                                // points becomes the score the piece is worth: a base per kind
                                // plus 50 per cascade. With cascades 5, kinds 1 and 2 give 350
                                // and kind 3 gives 550. A kind not listed here, or kind 4 or 14
                                // with reserve left, keeps its old value.
                                if(tiles.get(index).kind<3) {
                                    tiles.get(index).points = 100 + (50 * cascades);
                                } else if(tiles.get(index).kind==3) {
                                    tiles.get(index).points = 300 + (50 * cascades);
                                } else if(tiles.get(index).kind==4&&tiles.get(index).reserve==0) {
                                    tiles.get(index).points = 200 + (50 * cascades);

                                } else if(tiles.get(index).kind==14&&tiles.get(index).reserve==0) {
                                    tiles.get(index).points = 250 + (50 * cascades);

                                } else if(tiles.get(index).kind==5) {
                                    tiles.get(index).points = 400 + (50 * cascades);

                                } else if(tiles.get(index).kind==8) {
                                    tiles.get(index).points = 200 + (50 * cascades);
                                }
                            }
                            {
                                // Collected pieces fly to their goal icon in the HUD, using the
                                // same spacing as the HUD. With three goals spacing is 100, so the
                                // targets are x 500, 400 and 300.
                                if(levelType==1||(levelType==3&&tiles.get(index).kind==0)) {
                                    int spacing = 200;
                                    if(goals.length==2) spacing = 130;
                                    else if(goals.length==3) spacing = 100;
                                    for(int i=0;i<goals.length;i++) {
                                        // Plain goal pieces send subType color + 1, and the
                                        // animation loop later decrements the goal whose id is
                                        // subType - 1.
                                        if(goals[i][0]==tiles.get(index).animIndex&&tiles.get(index).kind==0&&goals[i][1]>0) {
                                            Animator animation = new Animator((int) tiles.get(index).posX, (int)  tiles.get(index).posY, (spacing * -(i+1)) + 600, 100, 0.8f, 1, 500);
                                            animation.subType = tiles.get(index).animIndex+1;
                                            animation.setTexture(Assets.candies[tiles.get(index).animIndex]);

                                            animations.add(animation);
                                        }  else if(goals[i][0]>10&&tiles.get(index).kind+10==goals[i][0]) {
                                            if((tiles.get(index).reserve==1||(tiles.get(index).kind != 4))&&goals[i][1]>0) {
                                                Animator animation = new Animator(cells[row][col].centerX, cells[row][col].centerY, (spacing * (i+1)) * -1 + 600, 100, 0.8f, 15, 500);
                                                animation.subType = tiles.get(index).kind+11;
                                                animation.setTexture(Assets.candies[tiles.get(index).animIndex]);
                                                animations.add(animation);
                                            }
                                        }
                                    }
                                }
                            }

                            {
                                // For plain pieces the score is whatever points already held.
                                currentScore += tiles.get(index).points;
                                // The label shows the points at the piece's position.
                                FloatingLabel animation = new FloatingLabel((int) tiles.get(index).posX, (int) tiles.get(index).posY, 1, tiles.get(index).points + "", 0, null);

                                floatingLabels.add(animation);
                                effects.add(new EffectEmitter((int)  tiles.get(index).posX, (int)  tiles.get(index).posY, 0, 0, 8, 2));
                            }



                            // A clear releases chocolate in the four cells around it.
                            clearNeighbors(row, col);

                            // A kind 4 or 14 piece with reserve left keeps a nonzero nextState, so
                            // the branch below restarts it in place instead of emptying the cell.
                            if((tiles.get(index).kind ==4||tiles.get(index).kind ==14)&&tiles.get(index).reserve>0) {
                                tiles.get(index).nextState = tiles.get(index).kind;
                                tiles.get(index).chain = 5;
                            }


                            cells[row][col].blocked = false;

                            // Each clear at a cell removes one gummy layer. In a type 0 level that
                            // counts toward the goal and may end the level at once.
                            if(cells[row][col].gummiLayers>0) {
                                cells[row][col].gummiLayers--;

                                effects.add(new EffectEmitter((int) tiles.get(index).posX, (int)  tiles.get(index).posY,0, 0, 6, 9));

                                SoundManager.playSound( 5);

                                if(levelType==0) {
                                    goals[0][1]++;
                                    if(goals[0][0]==goals[0][1]&&currentScore>=targetScore){
                                        checkLevelEnd(true);
                                    }
                                }

                            }
                            // nextState 0 empties the cell for dropPieces and fillEmptyCells; any
                            // other value restarts the same piece in place with a new candyIndex,
                            // which is how specials appear where a group was cleared.
                            if(tiles.get(index).nextState ==0){
                                cells[row][col].tileIndex = -1;
                            } else {
                                tiles.get(index).restart(candyIndex);
                                candyIndex++;
                            }

                        }


                        // In debug mode each piece's index is printed over it.
                        if(debugMode) {



                            Assets.mainFont.getData().setScale(0.8f);
                            Assets.mainFont.draw(batch, "C:" + index, tiles.get(index).posX - 15, tiles.get(index).posY + 15);
                            Assets.mainFont.getData().setScale(1);
                        }

                    }



                }

                if(debugMode)
                Assets.mainFont.draw(batch,"R"+row, 5, cells[row][0].centerY);

            }


            // Debug view: each cell's tileIndex below its center.
            if(debugMode) {
                for (int row = rowCount - 1; row >= 0; row--) {
                    for (int col = 0; col < columnCount; col++) {
                        Assets.mainFont.getData().setScale(0.8f);
                        Assets.mainFont.draw(batch, "SC:" + cells[row][col].tileIndex, cells[row][col].centerX - 15, cells[row][col].centerY - 15);
                        Assets.mainFont.getData().setScale(1);
                    }
                }
            }



        }

        // Board logic is frozen while the level overlay is shown. Pieces drop and the top row is
        // refilled before the matches are resolved. The settled board is checked for moves only
        // while no hint is pending, and the board is reshuffled once the game clock passes the
        // reshuffleAtMs set by the "No Move!" notice.
        if(!pauseMenuShown) {
            dropPieces();
            fillEmptyCells();
            resolveMatches(false);

            if(hintAtMs ==0) checkForMoves();

            if (reshuffleAtMs > 0 && reshuffleAtMs < Assets.gameClock) {
                updateCells();
                reshuffleAtMs = 0;
            }
        }

        // Counting runs at 800 points per second in play and 1600 later, about 13 and 27 points a
        // frame at 60 frames per second.
        if(displayScore<currentScore) {
            if(phase>0) displayScore += 40*delta*40;
            else displayScore += 40*delta*20;
            if(displayScore>currentScore) displayScore = currentScore;

            // checkLevelEnd ends the level here only when the goals are also met; otherwise it
            // returns unchanged while moves or time remain.
            if(currentScore>=targetScore&&!levelWon) {
                checkLevelEnd(true);
            }

        } else displayScore = currentScore;

        // Stars unlock at 1, 1.5 and 2 times targetScore, at most one per frame; for a target of
        // 1000 that is 1000, 1500 and 2000. starsStarted counts started star animations and
        // starsLanded the finished ones.
        if(displayScore>=targetScore&&starsStarted<3) {
            if(starsStarted==0) {

                Animator effect = new Animator(450-Assets.barStar.getRegionWidth()/2, 168, 2, 1, 12);
                effect.setTexture(Assets.barStar);
                effect.subType = 55;
                animations.add(effect);
                starsStarted++;
            } else if(starsStarted==1&&displayScore >= targetScore*1.5f) {
                Animator effect = new Animator(582-Assets.barStar.getRegionWidth()/2, 168, 2, 1, 12);
                effect.setTexture(Assets.barStar);
                effect.subType = 55;
                animations.add(effect);
                starsStarted++;
            } else if(starsStarted==2&&displayScore >= targetScore*2) {
                Animator effect = new Animator(714-Assets.barStar.getRegionWidth()/2, 168, 2, 1, 12);
                effect.setTexture(Assets.barStar);
                effect.subType = 55;
                animations.add(effect);
                starsStarted++;
            }
        }

        // The score text is the whole-number part of displayScore, right-aligned at x 680.
        text = (int) displayScore+"";
        // Example: displayScore 1500 with targetScore 1000 fills three quarters of the bar.
        scoreBar.drawProgress(batch, delta, 430, 170, displayScore/(targetScore*2));

        // Star slots are 132 units apart, and those with an index below starsLanded are drawn
        // filled.
        for(int i=0;i<3;i++) {
            if(i>=starsLanded) {
                drawRegionCentered(Assets.barStarEmpty, 450-Assets.barStarEmpty.getRegionWidth()/2+ (i*132), 168,1,0);
            } else {
                drawRegionCentered(Assets.barStar, (i*132)+(450-Assets.barStar.getRegionWidth()/2), 168,1,0);
            }
        }

        batch.setColor(1, 1, 1, 1);
        Assets.mainFont.getData().setScale(0.9f);
        Assets.mainFont.draw(batch, "Score:", 360, 230);
        Assets.mainFont.getData().setScale(1.5f);
        layout = new GlyphLayout(Assets.mainFont,text );
        Assets.mainFont.draw(batch, text, 680-layout.width, 200);
        Assets.mainFont.getData().setScale(1);

        // Type 0 HUD: a gummy icon with cleared over total layers, or a check once they are equal.
        if(levelType==0) {
            Assets.mainFont.getData().setScale(1);


            drawRegionCentered(Assets.gummi, 380, 100, 0.8f, 0);

            if(goals[0][1]==goals[0][0]) {
                batch.draw(Assets.check, 395, 110);
            } else {
                text = goals[0][1]+"/"+goals[0][0];
                layout = new GlyphLayout(Assets.mainFont,text );
                Assets.mainFont.draw(batch, text, 480-layout.width, 90);
            }
        } else if (levelType==1||levelType==3)  {
            Assets.mainFont.getData().setScale(1);
            if(goalSparkle!=null) { goalSparkle.advance(delta, 15f, false);}
            // Goal slots use the same spacing as the flying icons, so slot i sits at x 600 -
            // spacing * (i + 1).
            int spacing = 200;
            if(goals.length==2) spacing = 130;
            else if(goals.length==3) spacing = 100;
            for(int i=0;i<goals.length;i++) {
                if(goals[i][0]<=10)
                    drawRegionCentered(Assets.candies[goals[i][0]], (spacing * -(i+1))+600, 105, 0.8f, 0);
                else if(goals[i][0]==11) {
                    if(goalSparkle==null) goalSparkle = new FrameAnimation(Assets.starParticles, 0.4f, 0, false);
                    drawRegionCentered(Assets.candies[2], (spacing * -(i+1))+600, 105, 0.8f, 0);
                    goalSparkle.drawScaled(batch, (spacing * -(i+1))+590, 105, 0.4f, 0);
                    goalSparkle.drawScaled(batch, (spacing * -(i+1))+610, 105, 0.4f, 180f);
                } else if(goals[i][0]==12) {

                    if(goalSparkle==null) goalSparkle = new FrameAnimation(Assets.starParticles, 0.4f, 0, false);
                    drawRegionCentered(Assets.candies[0], (spacing * -(i+1))+600, 105, 0.8f, 0);
                    goalSparkle.drawScaled(batch, (spacing * -(i+1))+600, 95, 0.4f, 0);
                    goalSparkle.drawScaled(batch, (spacing * -(i+1))+600, 115, 0.4f, 180f);
                } else if(goals[i][0]==14) {
                    batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
                    // The glow turns once every 2000 ms of game clock and is drawn additively
                    // before the normal blend is restored.
                    drawRegionCentered(Assets.particles[4], (spacing * -(i+1))+600, 105, 0.35f, -(int)(360*(Assets.gameClock%2000/1999f)));
                    batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
                    drawRegionCentered(Assets.candies[0], (spacing * -(i+1))+600, 105, 0.8f, 0);
                } else if(goals[i][0]==18) {
                    drawRegionCentered(Assets.candies[6], (spacing * -(i+1))+600, 105, 0.8f, 0);
                }

                if(goals[i][1]>0) {
                    text = goals[i][1]+"";
                    layout = new GlyphLayout(Assets.mainFont,text );
                    Assets.mainFont.draw(batch, text,(spacing * -(i+1))+630-layout.width/2f, 90);
                } else {
                    batch.draw(Assets.check, (spacing * -(i+1))+610, 105);
                }

            }


        } else if (levelType==2) {
            Assets.mainFont.getData().setScale(1.2f);
            text = "Target: "+targetScore;
            layout = new GlyphLayout(Assets.mainFont,text );
            Assets.mainFont.draw(batch, text,410-layout.width/2f, 70 );

        }


        drawRegionCentered(Assets.statusBorder, 110, 110, 1, 0);

        if(timed){
            Assets.mainFont.getData().setScale(0.8f);
            text = "Time";
            layout = new GlyphLayout(Assets.mainFont,text);
            Assets.mainFont.draw(batch, text,110-layout.width/2, 50);


            Assets.titleFont.getData().setScale(1);
            // Whole seconds, rounded down: 14999 ms shows 14.
            int sec = ((int) (timeLeft/1000));
            if(sec<0) sec=0;
            text = ""+sec;
            layout = new GlyphLayout(Assets.titleFont,text);
            Assets.titleFont.draw(batch, text,110-layout.width/2, 20);
        } else {
            Assets.mainFont.getData().setScale(0.8f);
            text = "Moves";
            layout = new GlyphLayout(Assets.mainFont,text);
            Assets.mainFont.draw(batch, text,110-layout.width/2, 50);


            Assets.titleFont.getData().setScale(1);
            text = ""+movesLeft;
            layout = new GlyphLayout(Assets.titleFont,text);
            Assets.titleFont.draw(batch, text,110-layout.width/2, 20);
        }

        if(!animations.isEmpty())
        for(int i=animations.size()-1;i>=0;i--) {
            // Goal flights, subType 1 to 54, decrement each goal whose id is subType - 1 when they
            // land, and the level ends when all goals are done and the score is reached. The loop
            // runs backward so finished entries can be removed in place.
            if(animations.get(i).subType > 0 && animations.get(i).subType < 55) {
                if (animations.get(i).updateAndDraw(batch, null, delta))    {
                    int count =0;

                    for(int j=0;j<goals.length;j++) {
                        if(goals[j][0]==animations.get(i).subType-1) {
                            if(goals[j][1]>0)  goals[j][1]--;
                        }
                        if(goals[j][1]<=0){
                            count++;
                        }

                    }

                    if(count==goals.length&&currentScore>=targetScore) {
                        checkLevelEnd(true);
                    }

                    animations.remove(i);
                }

            } else if (animations.get(i).updateAndDraw(batch, null, delta))     {
                // A landed bar star, subType 55, fills one more star slot.
                if (animations.get(i).subType==55) {
                    starsLanded++;
                }
                animations.remove(i);
            }
        }

        pauseButton.render(batch, delta);

        drawRegionCentered(Assets.itemBorder, 360, 1220, 1, 0);

        // Each item button shows the count left in GameProfile.items.
        for (int i = 0; i < itemButtons.length; i++) {
            itemButtons[i].render(batch, delta);

            Assets.mainFont.getData().setScale(1);
            text = ""+GameProfile.items[i];
            layout = new GlyphLayout(Assets.mainFont,text);
            Assets.mainFont.draw(batch, text,itemButtons[i].getX()+50-layout.width, 1150);
        }

        // While an item is dragged, the pointer and the item icon follow dragOffsetX and
        // dragOffsetY.
        if(activeItem >0) {
            batch.draw(Assets.pointer, dragOffsetX,dragOffsetY);

            if(activeItem ==1){
                batch.draw(Assets.items[0], dragOffsetX,dragOffsetY,
                        0, 0, Assets.items[0].getRegionWidth(), Assets.items[0].getRegionHeight(), 0.65f, 0.65f, 0);
            } else if(activeItem ==2){
                batch.draw(Assets.hammers[0], dragOffsetX-50,dragOffsetY-50);
            } else if(activeItem ==3){

                batch.draw(Assets.items[2], dragOffsetX+10,dragOffsetY+10,
                        0, 0, Assets.items[2].getRegionWidth(), Assets.items[2].getRegionHeight(), 0.65f, 0.65f, 0);
            }
        }

        // dragHintUntilMs is an absolute TimeUtils.millis() deadline for the drag hint.
        if((dragHintUntilMs)>TimeUtils.millis()) {
            Assets.mainFont.getData().setScale(0.8f);

            text = "Drag item to any candy to use it.";
            layout = new GlyphLayout(Assets.mainFont,text);
            Assets.mainFont.draw(batch, text,360-layout.width/2, 1030);
        }


        // Tutorial box and character drawn over the mask; steps other than 0 to 3 show the last
        // message.
        if(customShader) {
            Assets.mainFont.getData().setScale(0.9f);

            drawRegionCentered(Assets.board, 310, 1120, 1, 0);

            if(tutorialStep==0) {
                Assets.mainFont.getData().setScale(1.1f);
                text = "Swipe to match 3 of the same candies.";
            } else if(tutorialStep==1) {
                text = "Match 4 of the same to create a power candy. Match it to destroy all candies in a line.";
            } else if(tutorialStep==2) {
                text = "Joining two matches of 3 same candies will create an explosion candy. Match it to destroy any candy around it.";
            } else if(tutorialStep==3) {
                text = "Match two differences set of 3 same candies at once to create a Rainbow Candy.";
            }else {
                text = "Match 5 of the same to create a Lollipop candy. Swap it with other candy will destroy all the same color you swapped with.";
            }



            // The text wraps left-aligned in a 470-unit box starting at x 50.
            Assets.mainFont.draw(batch, text, 50, 1020, 470, -1, true );

            drawRegionCentered(Assets.character, 620, 1150, 1, 0);
        }

        if(!effects.isEmpty()) {
            for(int i=effects.size()-1;i>=0;i--) {

                // Type 5 emitters are moved from stage 1 to stage 2 before they update.
                if( effects.get(i).getType()==5 && effects.get(i).getStage()==1 ) effects.get(i).setStage(2);

                if(effects.get(i).updateAndDraw(batch,delta)) effects.remove(i);
            }

            // The background alpha returns to 1 only when both effect lists are empty.
            if(effects.isEmpty()&&effects2.isEmpty()) backgroundAlpha = 1;
        }

        if(!floatingLabels.isEmpty()) for(int i=floatingLabels.size()-1;i>=0;i--) {
            if( floatingLabels.get(i).renderAndCheckDone(batch, delta)) floatingLabels.remove(i);
        }


        if(!effects2.isEmpty()) {
            for(int i=effects2.size()-1;i>=0;i--) {
                // effects2 entries are drawn by kind: 18 and above and kind 8 without a particle
                // texture, the others with the particle chosen by subType; finished entries are
                // removed.
                if(effects2.get(i).kind >=18&&effects2.get(i).updateAndDraw(batch,null,delta)) effects2.remove(i);
                else if(effects2.get(i).kind !=8&&effects2.get(i).kind <18&&effects2.get(i).updateAndDraw(batch, Assets.particles[effects2.get(i).subType],delta)) effects2.remove(i);
                else if(effects2.get(i).kind ==8&&effects2.get(i).updateAndDraw(batch,null, delta)) effects2.remove(i);
            }

            if(effects2.isEmpty()&&effects.isEmpty()) backgroundAlpha = 1;
        }

        Assets.mainFont.setColor(1,1,1,1);
        Assets.mainFont.getData().setScale(1);

        // delta is zero under the overlay, so these sprites animate with realDelta, which holds
        // the real frame time.
        if(pauseMenuShown) {
            batch.setColor(1, 1, 1, 0.7f);
            drawCentered(Assets.blankTexture, 360, 640);
            batch.setColor(1, 1, 1, 1);

            text = "LEVEL "+(level+1);

            Assets.mainFont.getData().setScale(1.5f);
            layout = new GlyphLayout(Assets.mainFont,text);
            Assets.mainFont.draw(batch, text, 360-layout.width/2f, 200);
            Assets.mainFont.getData().setScale(1);

            resumeButton.render(batch, realDelta);
            replayButton.render(batch, realDelta);
            menuButton.render(batch, realDelta);
        }


        // Intro overlay while elapsed lies between 0 and 2000: a dimmed screen and the banner
        // bubble, then, once it has opened, the mode icon, the level number and the goal text.
        if(elapsed>0&&elapsed<2000) {

            if(banner.subType==0) {
                batch.setColor(1, 1, 1, 0.6f);
                drawCentered(Assets.blankTexture, 360, 640);
                batch.setColor(1, 1, 1, 1);
                if(banner.updateAndDraw(batch, Assets.bubble,delta)) {
                    // Mode icons are drawn only for types below 10.
                    if(levelType<10) drawRegionCentered(Assets.modes[levelType], 360, 570, 1, 0);

                    Assets.mainFont.getData().setScale(1.4f);
                    text = "LEVEL "+(level+1);
                    layout = new GlyphLayout(Assets.mainFont,text);
                    Assets.mainFont.draw(batch, text, 360-layout.width/2f, 190);

                    Assets.mainFont.getData().setScale(1.1f);

                    if(levelType ==0) {
                        text = "Clear all gummies!";
                    }  else if(levelType==1) {
                        text = "Collect candies!";
                    } else if(levelType == 2) {
                        text =  "Beat the score!";
                    } else {
                        text =  "Collect gummy bears!";
                    }

                    layout = new GlyphLayout(Assets.mainFont,text);
                    Assets.mainFont.draw(batch, text, 360-layout.width/2f, 660);
                }
            } else {
                banner.updateAndDraw(batch, Assets.bubble, delta);
            }

            // After 1500 ms the banner is replaced once by its closing animation; subType 1 stops
            // the swap from repeating.
            if(elapsed>=1500) {
                if(banner.subType==0) {
                    banner = new Animator(360, 600, 1, 1, 17);
                    banner.subType = 1;
                }
            }


        } else if(elapsed==0) {
            batch.setColor(1, 1, 1, 0.6f);
            drawCentered(Assets.blankTexture, 360, 640);
            batch.setColor(1, 1, 1, 1);
        }

        if(phase>0) {

            batch.setColor(1, 1, 1, 1);


            Assets.secondaryFont.getData().setScale(1);

            // Phase 1 waits until the board rests, the score has finished counting and no goal
            // flight is in the air before it shows the banner.
            if(phase==1) {
                if(boardSettled &&displayScore==currentScore&&animations.isEmpty()) {
                    batch.setColor(1, 1, 1, 0.4f);
                    drawCentered(Assets.blankTexture, 360, 640);

                    batch.setColor(1, 1, 1, 1);
                    if(banner.updateAndDraw(batch, null, delta)) {
                        if(levelWon) {

                            // A won level goes to the bonus banner, phase 2, when specials, moves
                            // or time are left, and otherwise straight to phase 3.
                            if(processTurn(false)) {
                                phase=2;
                                banner =new Animator(Assets.bonusTime, 360, 600, 0.5f, 1, 14);
                            } else {
                                phase=3;
                                banner = new Animator(360, 640, 0.5f, 1, 2 );
                            }


                        } else if(itemDeclined ||noMoveCount>15||GameProfile.items[2]<=0) {
                            phase=3;
                            banner = new Animator(360, 640, 0.5f, 1, 2 );
                        } else {
                            drawRegionCentered(Assets.items[2], 360, 820, 0.8f, 0);
                            Assets.mainFont.getData().setScale(1.3f);
                            Assets.mainFont.draw(batch, ""+GameProfile.items[2], 390, 830);
                            Assets.mainFont.getData().setScale(1);

                            text ="Do you want to use item?";
                            layout = new GlyphLayout(Assets.mainFont, text);
                            Assets.mainFont.draw(batch, text, 360 - layout.width / 2f, 660);

                            if (timed) {
                                text = "+15 seconds";
                            } else {
                                text = "+3 moves";
                            }
                            layout = new GlyphLayout(Assets.mainFont, text);
                            Assets.mainFont.draw(batch, text, 360 - layout.width / 2f, 900);

                            yesButton.render(batch, delta);
                            noButton.render(batch, delta);
                        }

                    }
                }
            }

            if(phase==2) {
                batch.setColor(1, 1, 1, 0.4f);
                drawCentered(Assets.blankTexture, 360, 640);
                batch.setColor(1, 1, 1, 1);
                if(banner.updateAndDraw(batch, null, delta)) {
                    phase=3;
                    banner = new Animator(360, 640, 0.5f, 1, 2 );
                }
            }

            // Phase 4 becomes 5 only once every effect and animation is done and the score display
            // has caught up; the step from 3 to 4 happens in checkForMoves.
            if(phase==4&&effects2.isEmpty()&&effects.isEmpty()&&animations.isEmpty()&&displayScore==currentScore) {
                phase=5;
            }

            // Result dialog from phase 6 on, animated with realDelta.
            if(phase>5) {
                batch.setColor(1, 1, 1, 0.6f);
                drawCentered(Assets.blankTexture, 360, 640);
                batch.setColor(1, 1, 1, 1);
                banner.updateAndDraw(batch, Assets.dialogBox, realDelta);
            }

            if(phase>6) {

                // A won level shows empty star frames and the best score; a lost one lists the
                // conditions with a box checked for each one met. The score box is checked once a
                // bar star was started, which happens when displayScore reached targetScore.
                if(levelWon) {
                    for(int stars=0;stars<3;stars++) {
                        if(stars==1) drawRegionCentered(Assets.finalStarsEmpty[stars], (stars * 180)+180, 270, 1, 0);
                        else drawRegionCentered(Assets.finalStarsEmpty[stars], (stars * 180)+180, 300, 1, 0);
                    }

                    Assets.mainFont.getData().setScale(1.3f);
                    text = "Best Score";
                    layout = new GlyphLayout(Assets.mainFont,text);
                    Assets.mainFont.draw(batch, text, 360-layout.width/2f, 470);

                    text = GameProfile.highscores[level]+"";
                    Assets.mainFont.getData().setScale(2.1f);
                    layout = new GlyphLayout(Assets.mainFont,text);
                    Assets.mainFont.draw(batch, text, 360-layout.width/2f, 530);
                } else {
                    drawRegionCentered(Assets.failed, 360, 250, 1, 0);
                    Assets.mainFont.getData().setScale(1);
                    Assets.mainFont.draw(batch, "Reach target score", 140, 500);



                    if(starsStarted>0) drawRegionCentered(Assets.checkedBox, 590, 530, 1, 0 );
                    else drawRegionCentered(Assets.checkBox, 590, 530, 1, 0 );




                    if(levelType ==0) {
                        Assets.mainFont.draw(batch, "Clear all gummies", 140, 550);


                        if(goals[0][0]==goals[0][1]) {
                            drawRegionCentered(Assets.checkedBox, 590, 580, 1, 0 );
                        } else {
                            drawRegionCentered(Assets.checkBox, 590, 580, 1, 0);
                        }
                    } else if(levelType==1) {
                        Assets.mainFont.draw(batch, "Collect candies", 140, 550);


                        int count =0;
                        for(int j=0;j<goals.length;j++) {
                            if(goals[j][1]<=0){
                                count++;
                            }
                        }

                        if(count==goals.length) {
                            drawRegionCentered(Assets.checkedBox, 590, 580, 1, 0 );
                        } else {
                            drawRegionCentered(Assets.checkBox, 590, 580, 1, 0);
                        }

                    } else if(levelType ==3) {
                        Assets.mainFont.draw(batch, "Collect all gummy", 140, 550);
                        Assets.mainFont.draw(batch, "bears", 140, 590);

                        int count =0;
                        for(int j=0;j<goals.length;j++) {
                            if(goals[j][1]<=0){
                                count++;
                            }
                        }

                        if(count==goals.length) {
                            drawRegionCentered(Assets.checkedBox, 590, 600, 1, 0 );
                        } else {
                            drawRegionCentered(Assets.checkBox, 590, 600, 1, 0);
                        }
                    }
                }

                Assets.secondaryFont.getData().setScale(1.2f);
                text = "Level "+(level+1);
                layout = new GlyphLayout(Assets.secondaryFont,text);
                Assets.secondaryFont.draw(batch, text, 360-layout.width/2f, 360);
                Assets.secondaryFont.getData().setScale(1);

                Assets.mainFont.getData().setScale(1.3f);
                text = "Score";
                layout = new GlyphLayout(Assets.mainFont,text);
                Assets.mainFont.draw(batch, "Score", 360-layout.width/2f, 670);

                text = currentScore+"";
                Assets.mainFont.getData().setScale(2.1f);
                layout = new GlyphLayout(Assets.mainFont,text);
                Assets.mainFont.draw(batch, text, 360-layout.width/2f, 730);

                Assets.mainFont.getData().setScale(1);
            }

            // A lost level, or one with fewer stars, sets phase 10 so the buttons below appear in
            // the same frame: after one star they show from 2400 ms, and after a loss from 1600
            // ms.
            if(phase>7) {
                if(starsStarted>0&&levelWon) resultStars[0].updateAndDraw(batch, realDelta);
                else phase = 10;
            }

            if(phase>8) {
                if(1<starsStarted&&levelWon)  resultStars[1].updateAndDraw(batch, realDelta);
                else phase = 10;
            }

            if(phase>9) {
                if(2<starsStarted&&levelWon) resultStars[2].updateAndDraw(batch, realDelta);

                replayButton.render(batch, realDelta);
                menuButton.render(batch, realDelta);

                // Next is offered only when the following level is unlocked and this is not level
                // 99.
                if(GameProfile.maxStage>=level+1&&level<99) nextButton.render(batch, realDelta);
            }

        }

        // Under the overlay delta is zero, so the fade uses realDelta to keep running.
        if(fadingOut||leaving) {
            if(pauseMenuShown) fade(realDelta, fadingOut);
            else fade(delta, fadingOut);
        }


        batch.end();


    }




    @Override
    public boolean keyDown(int keycode) {
        return false;
    }

    @Override
    public boolean keyUp(int keycode) {
        // Back opens or closes the pause menu during play after the intro, and is ignored
        // otherwise.
        if (keycode == Input.Keys.BACK && phase == 0 && elapsed >= 2000) {
            if (!pauseMenuShown) {
                pause();
            } else {
                resume();
            }
        }
        return false;
    }

    @Override
    public boolean keyTyped(char character) {
        return false;
    }

    @Override
    public boolean touchDown(final int x, final int y, int pointer,
                             int button) {
        Vector3 touch = new Vector3();
        touch.set(x, y, 0);
        Assets.camera.unproject(touch, Assets.offset.x, Assets.offset.y,
                Assets.viewportSize.x, Assets.viewportSize.y);
        // The touch is unprojected into world space and shifted left by Assets.shiftX, the same
        // conversion used in all three touch handlers.
        int touchX = (int) touch.x - (int) Assets.shiftX;
        int touchY = (int) touch.y;
        touchStartX = touchX;
        touchStartY = touchY;
        int i;
        // Touches count only once the game clock runs, in play and without the pause menu, and
        // item buttons also need a board at rest. A touch on an item button ends here even when
        // none of that item is left.
        if (Assets.gameClock != 0 && !pauseMenuShown && phase == 0) {
            if (boardSettled) {
                for (i = 0; i < itemButtons.length; i++) {
                    if (itemButtons[i].handleTouch(touchX, touchY)) {
                        if (GameProfile.items[i] > 0) {
                            activeItem = i + 1;
                            // dragDistance restarts at 0 with each arming, so a new drag must
                            // travel past 50 before it can target a cell.
                            dragDistance = 0;
                            // The pointer is drawn 35 units left of the finger and 190 units lower
                            // in y; touchDragged and touchUp apply the same shift to find the
                            // target cell.
                            dragOffsetX = touchX - 35;
                            dragOffsetY = touchY - 190;
                            // Shows the drag hint text for two seconds.
                            dragHintUntilMs = TimeUtils.millis() + 2000;
                        }
                        return false;
                    }
                }
            }
            if (!tiles.isEmpty()) {
                lastSelected = -1;
                // The first piece that accepts the tap becomes lastSelected, and touchDragged
                // turns a drag from it into a swap.
                for (i = 0; i < tiles.size(); i++) {
                    if (!tiles.get(i).handleTap(touchX, touchY)) {
                        continue;
                    }
            /* Check neighbor */
                    if (lastSelected != i && lastSelected != -1) {
                        // Adjacent means row differs by one with equal column, or column differs
                        // by one with equal row. Any other tile simply becomes the new
                        // selection.
                        if (!(tiles.get(i).row == tiles
                                .get(lastSelected).row + 1
                                || tiles.get(i).row == tiles
                                .get(lastSelected).row - 1)
                                || tiles.get(i).column != tiles
                                .get(lastSelected).column) {
                            if (!(tiles.get(i).column == tiles
                                    .get(lastSelected).column + 1
                                    || tiles.get(i).column == tiles
                                    .get(lastSelected).column - 1)
                                    || tiles.get(i).row != tiles
                                    .get(lastSelected).row) {
                                lastSelected = i;
                                return false;
                            }
                        }

                        /* AUTO SWAP LOGIC */
                        int oldX = tiles.get(lastSelected).row;
                        int oldY = tiles.get(lastSelected).column;

                        // Swap positions
                        tiles.get(lastSelected).row = tiles.get(i).row;
                        tiles.get(lastSelected).column = tiles.get(i).column;
                        cells[tiles.get(i).row][tiles.get(i).column].tileIndex = lastSelected;

                        tiles.get(i).row = oldX;
                        tiles.get(i).column = oldY;
                        cells[oldX][oldY].tileIndex = i;
                        lastSelected = -1;
                        return false;
                    } else {
                        lastSelected = i;
                        return false;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public boolean touchDragged(int x, int y, int pointer) {
        Vector3 touch = new Vector3();
        touch.set(x, y, 0);
        Assets.camera.unproject(touch, Assets.offset.x, Assets.offset.y,
                Assets.viewportSize.x, Assets.viewportSize.y);
        int touchX = (int) touch.x - (int) Assets.shiftX;
        int touchY = (int) touch.y;
        if (activeItem > 0) {
            if (dragDistance <= 50) {
                // The distance is the sum of the x and y steps, and it stops growing once past 50.
                // Example: two moves of 30 units give 60, enough to target.
                dragDistance = dragDistance
                        + Math.abs(dragOffsetX - (touchX - 35))
                        + Math.abs(dragOffsetY - (touchY - 190));
            }
            dragOffsetX = touchX - 35;
            dragOffsetY = touchY - 190;
            for (int row = 0; row < rowCount; row++) {
                for (int col = 0; col < columnCount; col++) {
                    // Cells not under the pointer lose their mark, so only the cell under the
                    // pointer can stay targeted.
                    if (cells[row][col].contains(dragOffsetX, dragOffsetY,
                            BOARD_PIX_W / columnCount, BOARD_PIX_H / rowCount)) {
                        if (cells[row][col].tileIndex >= 0) {
                            // A cell is targeted only once the drag has passed 50, so a short touch
                            // on the item button cannot target the cell beneath it.
                            if (dragDistance > 50) {
                                cells[row][col].targeted = true;
                            }
                        }
                    } else {
                        cells[row][col].targeted = false;
                    }
                }
            }
        }
        // A swap needs a board at rest, no swap still being resolved and an uncovered selected
        // piece. x is tested first, so a diagonal drag past 25 on both axes swaps horizontally.
        if (activeItem == 0 && phase == 0) {
            if (lastSelected >= 0 && boardSettled && !animating && !tiles.get(lastSelected).shadowed) {
                // Dragging a selected tile drops the custom shader and clears tutorialStep.
                if (customShader) {
                    customShader = false;
                    batch.setShader(null);
                    tutorialStep = -1;
                }
                // Konvertera dragen till riktning
                if (touchX - touchStartX > 25) { // Drar åt HÖGER
                    // A piece on the edge has no neighbour on that side and does not swap.
                    if (tiles.get(lastSelected).column < columnCount - 1) {
                        int neighbor = cells[tiles.get(lastSelected).row][tiles.get(lastSelected).column + 1].tileIndex;
                        if (neighbor >= 0 && !tiles.get(neighbor).shadowed) {
                            // The swap is tried only with a present, unshadowed neighbour, and
                            // swappedPair keeps them.
                            if (swapPieces(lastSelected, neighbor, true)) {
                                // swapMark 1 marks the dragged piece and 2 its partner; cascades 0
                                // makes the first group of this move score 50 per piece.
                                tiles.get(lastSelected).swapMark = 1;
                                tiles.get(neighbor).swapMark = 2;
                                swappedPair[0] = lastSelected;
                                swappedPair[1] = neighbor;
                                lastSelected = -1;
                                animating = true;
                                cascades = 0;
                            }
                        }
                    }
                } else if (touchX - touchStartX < -25) { // Drar åt VÄNSTER
                    if (tiles.get(lastSelected).column > 0) {
                        int neighbor = cells[tiles.get(lastSelected).row][tiles.get(lastSelected).column - 1].tileIndex;
                        if (neighbor >= 0 && !tiles.get(neighbor).shadowed) {
                            if (swapPieces(lastSelected, neighbor, true)) {

                                tiles.get(lastSelected).swapMark = 1;
                                tiles.get(neighbor).swapMark = 2;

                                swappedPair[0] = lastSelected;
                                swappedPair[1] = neighbor;
                                lastSelected = -1;
                                animating = true;
                                cascades = 0;

                            }
                        }
                    }
                } else if (touchY - touchStartY > 25) { // Drar UPPÅT
                    // A rise in touch y pairs the piece with row + 1, the row whose cell center y
                    // is larger.
                    if (tiles.get(lastSelected).row < rowCount - 1) {
                        int neighbor = cells[tiles.get(lastSelected).row + 1][tiles.get(lastSelected).column].tileIndex;
                        if (neighbor >= 0 && !tiles.get(neighbor).shadowed) {
                            if (swapPieces(lastSelected, neighbor, true)) {
                                tiles.get(lastSelected).swapMark = 1;
                                tiles.get(neighbor).swapMark = 2;
                                swappedPair[0] = lastSelected;
                                swappedPair[1] = neighbor;
                                lastSelected = -1;
                                animating = true;
                                cascades = 0;

                            }
                        }
                    }
                } else if (touchY - touchStartY < -25) { // Drar NED
                    if (tiles.get(lastSelected).row > 0) {
                        int neighbor = cells[tiles.get(lastSelected).row - 1][tiles.get(lastSelected).column].tileIndex;
                        if (neighbor >= 0 && !tiles.get(neighbor).shadowed) {
                            if (swapPieces(lastSelected, neighbor, true)) {
                                tiles.get(lastSelected).swapMark = 1;
                                tiles.get(neighbor).swapMark = 2;
                                swappedPair[0] = lastSelected;
                                swappedPair[1] = neighbor;
                                lastSelected = -1;
                                animating = true;
                                cascades = 0;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    @Override
    public boolean touchUp(final int x, final int y, int pointer,
                           int button) {
        Vector3 touch = new Vector3();
        touch.set(x, y, 0);
        Assets.camera.unproject(touch, Assets.offset.x, Assets.offset.y,
                Assets.viewportSize.x, Assets.viewportSize.y);
        int touchX = (int) touch.x - (int) Assets.shiftX;
        int touchY = (int) touch.y;
        // Releases do nothing before the game clock starts.
        if (Assets.gameClock == 0) {
            return false;
        }
        if (phase == 0) {
            int i;
            String tempString;
            if (levelType >= 10) {
                // level editing: 10 edits floor layers, other values cycle tile cards
                for (i = 0; i < rowCount; i++) {
                    boolean got = false;
                    for (int j = 0; j < columnCount; j++) {
                        int cellValue = (rowCount * i) + j;
                        if (cells[i][j].contains(touchX, touchY, BOARD_PIX_W / columnCount, BOARD_PIX_H / rowCount)) {
                            if (levelType == 10) {
                                if (!floorEntries.isEmpty()) {
                                    for (int h = 0; h < floorEntries.size(); h++) {
                                        if (cellValue == floorEntries.get(h)[0]) {
                                            // Taps cycle a cell's layer: types 2, 5, 6 and 7 first
                                            // count up to 3, any other type moves to the next type
                                            // with count 1, and reaching type 8 removes the entry.
                                            // Example: {v,1,1}, then {v,2,1}, {v,2,2}, {v,2,3} and
                                            // {v,3,1}.
                                            if ((floorEntries.get(h)[1] == 2 && floorEntries.get(h)[2] < 3)
                                                    || (floorEntries.get(h)[1] == 5 && floorEntries.get(h)[2] < 3)
                                                    || (floorEntries.get(h)[1] == 6 && floorEntries.get(h)[2] < 3)
                                                    || (floorEntries.get(h)[1] == 7 && floorEntries.get(h)[2] < 3)) {
                                                floorEntries.get(h)[2]++;
                                            } else {
                                                floorEntries.get(h)[1]++;
                                                floorEntries.get(h)[2] = 1;
                                                if (floorEntries.get(h)[1] >= 8) {
                                                    floorEntries.remove(h);
                                                }
                                            }
                                            got = true;
                                            break;
                                        }
                                        // A new cell is inserted before the first larger id or
                                        // appended at the end, so the list stays sorted as
                                        // loadLevel needs.
                                        if (cellValue < floorEntries.get(h)[0]) {
                                            floorEntries.add(h, new int[]{cellValue, 1, 1});
                                            got = true;
                                            break;
                                        }
                                        if (h == floorEntries.size() - 1) {
                                            floorEntries.add(new int[]{cellValue, 1, 1});
                                            got = true;
                                            break;
                                        }
                                    }
                                } else {
                                    floorEntries.add(new int[]{cellValue, 1, 1});
                                    got = true;
                                }
                                // The board is rebuilt from the list, and the list is logged as
                                // brace-delimited triples.
                                loadLevel();
                                tempString = "";
                                for (int h = 0; h < floorEntries.size(); h++) {
                                    tempString += Arrays.toString(floorEntries.get(h)).replaceAll("\\[", "{").replaceAll("\\]", "}") + ";";
                                }
                                Gdx.app.log(null, "floor size:" + floorEntries.size() + " data:" + tempString);
                            } else if (cells[i][j].tileIndex >= 0) {
                                tiles.get(cells[i][j].tileIndex).animIndex++;
                                // Card values cycle per column between cardLimits[j][0] and
                                // cardLimits[j][1], wrapping back to the low end. A tap on an
                                // empty cell changes nothing.
                                if (tiles.get(cells[i][j].tileIndex).animIndex > cardLimits[j][1]) {
                                    tiles.get(cells[i][j].tileIndex).animIndex = cardLimits[j][0];
                                }
                                tempString = "{";
                                for (int k = 0; k < rowCount; k++) {
                                    for (int l = 0; l < columnCount; l++) {
                                        if (cells[k][l].tileIndex < 0) {
                                            tempString += "-1,";
                                        } else {
                                            tempString += tiles.get(cells[k][l].tileIndex).animIndex + ",";
                                        }
                                    }
                                }
                                tempString += "}";
                                Gdx.app.log(null, "cards:" + tempString);
                                got = true;
                            }
                        }
                        if (got) {
                            break;
                        }
                    }
                }
            } else if (boardSettled && activeItem > 0) {
                // Same 35/190 shift as touchDragged, so the cell hit here is the one targeted
                // during the drag.
                touchX -= 35;
                for (int row = 0; row < rowCount; row++) {
                    for (int col = 0; col < columnCount; col++) {
                        if (cells[row][col].contains(touchX, touchY - 190, BOARD_PIX_W / columnCount, BOARD_PIX_H / rowCount)) {
                            // Only a settled tile in a cell targeted by a long enough drag takes
                            // the item.
                            if (isSettled(cells[row][col].tileIndex) && cells[row][col].targeted) {
                                // Item 1 reshuffles the board, item 2 collects the one plain
                                // piece, animIndex below 8, and spends nothing on any other piece,
                                // and item 3 adds 15 seconds or 3 moves. A used item is taken from
                                // GameProfile.items and saved.
                                if (activeItem == 1) {
                                    cascades = 1;
                                    updateCells();
                                    GameProfile.items[activeItem - 1]--;
                                    GameProfile.saveGame();
                                    break;
                                } else if (activeItem == 2) {
                                    if (tiles.get(cells[row][col].tileIndex).animIndex < 8) {
                                        cascades = 1;
                                        hintAtMs = 0;
                                        tiles.get(cells[row][col].tileIndex).collect(cascades * 50, false);
                                        for (i = 0; i < tiles.size(); i++) {
                                            tiles.get(i).highlighted = false;
                                        }
                                        effects2.add(new Animator(Assets.hammers[1], cells[row][col].centerX + 55, cells[row][col].centerY - 60, 1.0f, 2.0f, 19));
                                        GameProfile.items[activeItem - 1]--;
                                        GameProfile.saveGame();
                                    }
                                    break;
                                } else if (activeItem == 3) {
                                    cascades = 1;
                                    if (timed) {
                                        timeLeft += 15000;
                                        text = "+15";
                                    } else {
                                        movesLeft += 3;
                                        text = "+3";
                                    }
                                    floatingLabels.add(new FloatingLabel(120, 120, 1.3f, text, 1, Assets.items[2]));
                                    GameProfile.items[activeItem - 1]--;

                                    GameProfile.saveGame();
                                    break;
                                }
                            }
                        }
                    }
                }
                // Every release ends the item drag: the marks are cleared and activeItem is reset,
                // whether or not the item was used.
                for (int row = 0; row < rowCount; row++) {
                    for (int col = 0; col < columnCount; col++) {
                        cells[row][col].targeted = false;
                    }
                }
                activeItem = 0;
                return false;
            }
            if (pauseMenuShown) {
                if (resumeButton.handleTouch(touchX, touchY)) {
                    SoundManager.playSound(2);
                    resume();
                    return false;
                }
                // Replay clears interstitialShowing, restores state only while fadingOut, then resets and
                // resumes.
                if (replayButton.handleTouch(touchX, touchY)) {
                    GameProfile.interstitialShowing = false;
                    if (fadingOut) {

                        restoreState();

                    }
                    SoundManager.playSound(2);
                    resetState();
                    resume();
                    return false;
                }
                if (menuButton.handleTouch(touchX, touchY)) {

                    SoundManager.playSound(2);

                    // Menu sets leaveAtMs 600 past TimeUtils.millis() and comboCount2 to 5 with leaving,
                    // instead of acting here.
                    leaveAtMs = TimeUtils.millis() + 600;
                    comboCount2 = 5;
                    leaving = true;
                    return false;
                }
            } else {
                if (pauseButton.handleTouch(touchX, touchY)) {
                    SoundManager.playSound(2);
                    pause();
                    return false;
                }
                // Any other release in play ends the selection.
                lastSelected = -1;
            }
        } else if (phase == 1) {
            // Yes spends item 3 and returns to play with the extra time or moves; no lets render
            // move on to phase 3.
            if (yesButton.handleTouch(touchX, touchY)) {
                itemDeclined = false;
                cascades = 1;
                if (timed) {
                    timeLeft += 15000;
                    text = "+15";
                } else {
                    movesLeft += 3;
                    text = "+3";
                }

                floatingLabels.add(new FloatingLabel(120, 120, 1.3f, text, 1, Assets.items[2]));
                GameProfile.items[2]--;
                GameProfile.saveGame();
                phase = 0;
                return false;
            } else if (noButton.handleTouch(touchX, touchY)) {
                itemDeclined = true;
                return false;
            }
        } else if (phase > 5) {
            if (replayButton.handleTouch(touchX, touchY)) {

                // Replay, menu and next on the result screen each call restoreState first, which
                // may request an interstitial.
                restoreState();
                SoundManager.playSound(2);
                resetState();
                resume();
                return false;
            } else if (menuButton.handleTouch(touchX, touchY)) {

                restoreState();
                SoundManager.playSound(2);
                // Leaving waits 600 ms, longer than the half second the leaving fade takes to
                // cover the screen, before render's leaveAtMs check changes screens.
                leaveAtMs = TimeUtils.millis() + 600;
                comboCount2 = 5;
                leaving = true;
                return false;
            } else if (nextButton.handleTouch(touchX, touchY)) {
                // Next loads the following level on this same screen by raising level and
                // resetting.
                if (GameProfile.maxStage >= level + 1 && level < 99) {

                    restoreState();
                    SoundManager.playSound(2);
                    level++;
                    resetState();
                    resume();
                }
            }
        }
        return false;
    }

    @Override
    public boolean mouseMoved(int x, int y) {
        return false;
    }

    @Override
    public boolean scrolled(float amountX, float amountY) {
        return false;
    }

    @Override
    public void pause() {
        // Moves replay and menu to the pause layout at y 760 beside resume, and drops the mask
        // shader while the menu covers the board.
        Gdx.app.log("LCM", "game paused");
        // Pausing again, or outside phase 0, does nothing. The banner is shown only while
        // interstitialShowing is false.
        if (!pauseMenuShown && phase == 0) {
            PlatformActions platform = screenManager.platform;
            if (platform != null && !GameProfile.interstitialShowing) {
                platform.setBannerVisible(true);
            }
            if (customShader) {
                batch.setShader(null);
            }
            resumeButton.setState(0);
            replayButton = new PulseSprite(150, 760, true, Assets.replayButton, true);
            menuButton = new PulseSprite(570, 760, true, Assets.menuButton, true);
            pauseMenuShown = true;
        }
    }

    @Override
    public void resume() {
        // Closes the pause menu, hides the banner, restores the mask shader and puts replay and
        // menu back in the play layout. Resetting lastSampleMs keeps the paused time out of the
        // game clock and out of timeLeft.
        Gdx.app.log("LCM", "game resumed");
        if (pauseMenuShown) {
            PlatformActions platform = screenManager.platform;
            if (platform != null) {
                platform.setBannerVisible(false);
            }
            if (customShader) {
                batch.setShader(shader);
            }
            pauseMenuShown = false;
            replayButton = new PulseSprite(150, 960, true, Assets.replayButton, true);
            menuButton = new PulseSprite(360, 990, true, Assets.menuButton, true);
            if (!GameProfile.interstitialShowing) {
                // lastSampleMs is reset only while interstitialShowing is false.
                lastSampleMs = TimeUtils.millis();
            }
        }
    }


    @Override
    public void show() {
    }

    @Override
    public void hide() {
    }

    @Override
    public void resize(int width, int height) {
    }

    @Override
    public void dispose() {
        // Frees the GL resources made in the constructor: batch, frame buffer and shader.
        batch.dispose();
        frameBuffer.dispose();
        shader.dispose();
    }
}
