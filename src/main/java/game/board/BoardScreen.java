package game.board;

import engine.Drawable;
import engine.Game;
import engine.Renderable;
import util.RandomUtil;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;

import app.effects.Assets;
import app.effects.Background;
import app.effects.Creature;
import app.effects.EffectEmitter;
import app.effects.FrameAnimation;
import app.effects.GameProfile;
import app.effects.PlatformActions;
import app.effects.ProgressBar;
import app.effects.PulseSprite;
import app.effects.SpriteEffect;
import app.effects.TimedButton;

import java.util.ArrayList;
import java.util.List;

public class BoardScreen implements Renderable, Drawable
{	public static final List effects = new ArrayList();
	
	private SpriteEffect banner;
	private int boardX, boardY, boardWidth, boardHeight, pieceSize, currentScore;
	private float pieceScale;
	private int boardSize, bonusCount, comboCount;
	private String levelName;
	private int dropTotal;
	private GlyphLayout glyphLayout;
	private int[][] goals;
	private int[][] cardLimits;
	private int[][] altColorRanges;
	private FrameAnimation frameAnimation;
	private float alpha;
	
    private boolean active = true, paused = false;
    private float scale = 1;
    private boolean customShader = false;
	/**
	 * Field initialisers run before the constructor body, so both shader sources are loaded when
	 * the shader is built.
	 */
	final String vertexShaderSource = Game.files.read("data/vertexShader.glsl").readString();
	final String pixelShaderSource = Game.files.read("data/pixelShader.glsl").readString();
	
    private int selectedIndex = -1;
    private boolean active2 = true;
    private int comboCount2 = 0, hintIndex = 0;
    private long durationMs = 120000, elapsed = 0, lastTime = 0, cascadeTimerMs = 0, bonusDeadline = 0;
    private int combo = 0;
    private long bonusUntilMs = 0, animEnd = 0, comboTimeMs = 0;
    private boolean hintShown = false, debugMode = false, scoreSaved = false;
	private ArrayList messages = new ArrayList();
	
	private float speed = 1;
	private int rowCount = 8, columnCount = 8;
	/**
	 * rowCount and columnCount are declared first, so they are set before these arrays are sized.
	 * The result is 8x8 cells and 8 cooldowns.
	 */
	private TimedButton[][] cells = new TimedButton[rowCount][columnCount];
	private List tiles = new ArrayList();
	private long[] cooldowns = new long[columnCount];
	
	private int lastSelected = -1;
	private int candyIndex = 0;
	private int[] cursor = new int[2];
	private boolean animating = false, hasMoves = true;
	private int cascades = 0;
	
	private int movesLeft = 0, bonusState = 0, activeItem = 0, dragDistance = 0;
	private boolean animating2 = false;
	private int levelType = 1;
	
	private boolean doubleBonus = false;
	private int colorCount2 = 6;
	
	private List fallingList = new ArrayList();
	private List effects2 = new ArrayList();
	private List animations = new ArrayList();
	private EffectEmitter[] obstacles = new EffectEmitter[3];
	private ProgressBar animator = new ProgressBar(530);
	
	Background screenManager;
	private int level;
	private SpriteBatch batch;
	
	private FrameBuffer frameBuffer;
	private ShaderProgram shader;
	
	private PulseSprite backButton, backdrop, background, flashSprite, bottomLayer, frame, overlay;
	private PulseSprite[] levelButtons;
	private EffectEmitter boardRect;
	
	public BoardScreen(Background manager, int level)
	{	this.screenManager = manager;
		
		PlatformActions platform = screenManager.platform;
		if(platform != null) platform.setBannerVisible(false);
		
		this.level = level;
		
		batch = new SpriteBatch();
		// The off-screen buffer matches the screen size in pixels. It has no depth buffer.
		frameBuffer = new FrameBuffer(Pixmap.Format.RGBA8888, (int) Assets.screenSize.x, (int) Assets.screenSize.y, false);
		shader = new ShaderProgram(vertexShaderSource, pixelShaderSource);
		// Uniforms are set between begin and end. u_lightmap samples texture unit 1.
		shader.begin();
		shader.setUniformf("resolution", Assets.screenSize.x, Assets.screenSize.y);
		shader.setUniformi("u_lightmap", 1);
		shader.setUniformf("ambientColor", 0.8f, 0.8f, 0.8f, 1);
		shader.end();
		
		Game.input.addListener(this);
		Game.input.setEnabled(true);
		
		backButton = new PulseSprite(655, 100, true, Assets.pauseButton, true);
		backdrop = new PulseSprite(360, 640 - 40, true, Assets.startButton, true);
		background = new PulseSprite(200, 960 - 30, true, Assets.replayButton, true);
		flashSprite = new PulseSprite(360, 960 - 30, true, Assets.menuButton, true);
		bottomLayer = new PulseSprite(520, 960 - 30, true, Assets.nextButton, true);
		// This pair sits at x 260 and 460, centred on 360.
		frame = new PulseSprite(720 / 2 - 100, 1120 - 70, true, Assets.yesButton, true);
		overlay = new PulseSprite(720 / 2 + 100, 1120 - 70, true, Assets.noButton, true);
		
		levelButtons = new PulseSprite[3];
		// Item buttons sit at x 180, 360 and 540, with y at 1160.
		levelButtons[0] = new PulseSprite(180, 1280 - 120, true, Assets.itemButtons[0], true);
		levelButtons[1] = new PulseSprite(180 * 2, 1280 - 120, true, Assets.itemButtons[1], true);
		levelButtons[2] = new PulseSprite(180 * 3, 1280 - 120, true, Assets.itemButtons[2], true);
		
		boardRect = new EffectEmitter(0, 0, 0, 0, 8, 15);
		
		this.resetState();
		// This is set after resetState, so goToNextScreen finds 5 here and switches screens.
		this.comboCount2 = 5;
	}
    
    private void saveRecords()
	{	if(this.scoreSaved && this.currentScore >= this.dropTotal)
    	{	if(GameProfile.maxStage == this.level) GameProfile.maxStage++;
    		if(this.currentScore > GameProfile.highscores[this.level])
    		{	GameProfile.highscores[this.level] = this.currentScore;
    			// Stars change only when the high score is beaten. With dropTotal 1000, 2000 or
    			// more gives 3, 1500 or more gives 2, and anything else gives 1.
    			if(this.currentScore >= this.dropTotal * 2f)
    			{	GameProfile.stars[this.level] = 3;
    			}
    			else if(this.currentScore >= this.dropTotal * 1.5f)
    			{	GameProfile.stars[this.level] = 2;
    			}
    			else GameProfile.stars[this.level] = 1;
    		}
    		
    		PlatformActions platform = screenManager.platform;
    		if(platform != null && platform.isConnected())
    		{	int totalStars = 0;
    			// This sums indices 0 to 99, so stars needs at least 100 entries.
    			for(int i = 0; i <= 99; i++)
    			{	totalStars += GameProfile.stars[i];
    			}
    			
    			// The second argument picks the channel: 0 is score, 1 is stage reached, 2 is
    			// total stars.
    			this.screenManager.platform.reportScore(this.currentScore, 0);
    			if(this.level + 1 > GameProfile.uploadedStage) this.screenManager.platform.reportScore(this.level + 1, 1);
    			if(totalStars > GameProfile.uploadedStars) this.screenManager.platform.reportScore(totalStars, 2);
    		}
    		else
    		{	GameProfile.pendingUpload = true;
    		}
    		
    		GameProfile.saveGame();
    	}
	}
    
    private void restoreState()
    {	GameProfile.tutorialSeen = false;
    	
    	// An interstitial is shown only while active2 is true. tutorialSeen is cleared either way.
    	if(this.active2)
    	{	PlatformActions platform = screenManager.platform;
    		if(platform != null) platform.showInterstitial(true);
    	}
    }
    
	private boolean isCellFilled(int x, int y)
	{	return (!this.cells[x][y].active && this.cells[x][y].layer >= 0);
	}
	
	private boolean swapPieces(int index1, int index2, boolean checkIdle)
	{	if(checkIdle)
		{	if(!this.isSettled(index1) || !this.isSettled(index2)) return false;
		}
		
		// A locked piece (lockTicks above zero) on either side blocks the swap, even when
		// checkIdle is false.
		if(((Creature)this.tiles.get(index1)).lockTicks > 0 || ((Creature)this.tiles.get(index2)).lockTicks > 0) return false;
		
		// sizeX holds the row and sizeY the column, as cells is indexed [row][column]. Save the
		// first piece's position before overwriting it.
		int temp1 = ((Creature)this.tiles.get(index1)).sizeX;
		int temp2 = ((Creature)this.tiles.get(index1)).sizeY;
		((Creature)this.tiles.get(index1)).sizeX = ((Creature)this.tiles.get(index2)).sizeX;
		((Creature)this.tiles.get(index1)).sizeY = ((Creature)this.tiles.get(index2)).sizeY;
		// index1 now holds index2's old position, so that cell must point to index1.
		this.cells[((Creature)this.tiles.get(index2)).sizeX][((Creature)this.tiles.get(index2)).sizeY].layer = index1;
		((Creature)this.tiles.get(index2)).sizeX = temp1;
		((Creature)this.tiles.get(index2)).sizeY = temp2;
		this.cells[temp1][temp2].layer = index2;
		
		return true;
	}

	private void spawnPiece(int index)
	{	int numFruit = index;
		// The scan below ends only if at least one piece has kind 0 and mode 0 and is not
		// shadowed. Otherwise it wraps forever.
		int numIndex = RandomUtil.nextInt(0, this.tiles.size() - 1);
		
		// scan forward from a random start for an idle, visible piece
		while(((Creature)tiles.get(numIndex)).kind != 0 || ((Creature)tiles.get(numIndex)).mode != 0 || ((Creature)tiles.get(numIndex)).shadowed)
		{	numIndex++;
			if(numIndex >= this.tiles.size()) numIndex = 0;
		}
		
		// effects is static, so this emitter is shared with every BoardScreen instance.
		this.effects.add(new EffectEmitter(110, 110, (int)((Creature)this.tiles.get(numIndex)).posX, (int)((Creature)this.tiles.get(numIndex)).posY, 5, 5));
		((Creature)this.tiles.get(numIndex)).activate(700, this.cascades * 50 + 450, false);
		((Creature)this.tiles.get(numIndex)).nextState = 4;
		((Creature)this.tiles.get(numIndex)).chain = numFruit + 5;
		
		this.candyIndex++;
	}
	
	private void dropPieces()
	{	if(this.levelType == 3)
    	{	for(int i = 0; i < columnCount; i++)
    		{	if(this.isMovable(this.cells[rowCount - 1][i].layer) && this.isSettled(this.cells[rowCount - 1][i].layer) && ((Creature)this.tiles.get(this.cells[rowCount - 1][i].layer)).phase <= 0)
    			{	for(int j = 0; j < this.goals.length; j++)
    				{	if(this.goals[j][0] == ((Creature)this.tiles.get(this.cells[rowCount - 1][i].layer)).animIndex && this.goals[j][1] > 0)
    					{	((Creature)this.tiles.get(this.cells[rowCount - 1][i].layer)).mode = 5;
    					}
    				}
    			}
    		}
    	}

		// straight drops into empty cells below
		for(int x = 0; x < this.columnCount; x++)
		{	for(int y = this.rowCount - 1; y > 0; y--)
			{	if(this.cells[y][x].layer == -1 && !this.cells[y][x].pressed && !this.cells[y - 1][x].pressed && this.isSettled(this.cells[y - 1][x].layer))
				{	 this.cells[y][x].layer = this.cells[y - 1][x].layer;
					 ((Creature)this.tiles.get(this.cells[y][x].layer)).sizeX = y;
					 this.cells[y - 1][x].layer = -1;
				}
			}
		}
		
		// diagonal slides into empty cells that sit under a blocked cell; at most one per column
		boolean flag;
		for(int x = 0; x < this.columnCount; x++)
		{	rows:
			for(int y = 1; y < this.rowCount; y++)
			{	if(this.cells[y][x].layer == -1 && !this.cells[y][x].pressed)
				{	flag = false;
					// Scan upward. An empty cell keeps scanning, and a filled unpressed cell means
					// a straight drop will fill this one. Only a pressed cell above allows a
					// diagonal slide.
					for(int y2 = y - 1; y2 >= 0; y2--)
					{	if(this.cells[y2][x].layer < 0 || this.cells[y2][x].pressed)
						{	if(this.cells[y2][x].pressed)
							{	if(x - 1 >= 0 && !this.cells[y - 1][x - 1].pressed && this.isSettled(this.cells[y - 1][x - 1].layer))
								{	flag = !this.cells[y][x].hovered || (x + 1 >= this.columnCount || this.cells[y - 1][x + 1].pressed || !this.isSettled(this.cells[y - 1][x + 1].layer));
									if(flag)
									{	 this.cells[y][x].layer = this.cells[y - 1][x - 1].layer;
										 ((Creature)this.tiles.get(this.cells[y][x].layer)).sizeX = y;
										 ((Creature)this.tiles.get(this.cells[y][x].layer)).sizeY = x;
										 this.cells[y - 1][x - 1].layer = -1;
										 this.cells[y][x].hovered = true;
									}
								}
								
								if(!flag)
								{	if(x + 1 < this.columnCount && !this.cells[y - 1][x + 1].pressed && this.isSettled(this.cells[y - 1][x + 1].layer))
									{	 this.cells[y][x].layer = this.cells[y - 1][x + 1].layer;
										 ((Creature)this.tiles.get(this.cells[y][x].layer)).sizeX = y;
										 ((Creature)this.tiles.get(this.cells[y][x].layer)).sizeY = x;
										 this.cells[y - 1][x + 1].layer = -1;
										 this.cells[y][x].hovered = false;
										 flag = true;
									}
								}
								
								if(flag) break rows;
							}
						}
						else flag = true;
						
						if(flag) break;
					}
				}
			}
		}
	}

	private boolean isMovable(int index)
	{	return (index >= 0 && !((Creature)this.tiles.get(index)).shadowed && !this.cells[((Creature)this.tiles.get(index)).sizeX][((Creature)this.tiles.get(index)).sizeY].pressed);
	}
	
	/**
	 * This differs from isMovable by testing the cell's active flag instead of pressed.
	 */
	private boolean isSelectable(int i)
	{	return (i >= 0 && !((Creature)this.tiles.get(i)).shadowed && !this.cells[((Creature)this.tiles.get(i)).sizeX][((Creature)this.tiles.get(i)).sizeY].active);
	}
	
	private boolean isSettled(int index)
	{	if(index >= 0 && ((Creature)this.tiles.get(index)).mode == 10) return true;
		// Modes 0 and 4 count as settled only when the piece sits exactly on its cell centre, an
		// exact float compare. Mode 10 counts as settled anywhere. A negative index is never
		// settled.
		return (index >= 0 && (((Creature)this.tiles.get(index)).mode == 0 || ((Creature)this.tiles.get(index)).mode == 4 || ((Creature)this.tiles.get(index)).mode == 10) && this.cells[((Creature)this.tiles.get(index)).sizeX][((Creature)this.tiles.get(index)).sizeY].centerX == ((Creature)this.tiles.get(index)).posX && this.cells[((Creature)this.tiles.get(index)).sizeX][((Creature)this.tiles.get(index)).sizeY].centerY == ((Creature)this.tiles.get(index)).posY);
	}
	
    private void goToNextScreen()
    {	if(this.comboCount2 == 5)
    	{	screenManager.setScreen(new NextScreen(screenManager));
    	}
    }
}
