/*
 * Runs the main menu: an animated title with buttons, an options panel with sound and music
 * toggles, and a paged how-to-play guide, leading to GameScreen after Play. render and touchUp
 * read the same flags. panelOpen and howToOpen decide what is drawn and which buttons a tap can
 * hit, and howToOpen takes precedence. Play sets exiting, sets state to 2 and arms a timer 600 ms
 * ahead; render then fades the overlay in and calls startGame once the timer passes. Sharing,
 * rating, scores, the banner and the version text are used only when game.platform is set.
 */
package game.board;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.TimeUtils;

import app.effects.Animator;
import app.effects.Assets;
import app.effects.Background;
import app.effects.PulseSprite;
import app.effects.SoundManager;

public class MenuScreen implements Screen, InputProcessor {

	public MenuScreen(Background game) {
		this.game = game;
		this.optionLeft.stage = -1;
		this.optionCenter.stage = -1;
		this.optionRight.stage = -1; 
		this.optionLabel.stage = -1;
		// Every platform call in this class is behind a null check like this one, so the menu
		// still works without a platform.
		if(game.platform!=null)                      
        {
			game.platform.setBannerVisible(true);
        	game.platform.showScores();
        	version=game.platform.getVersion();
        }

		batch = new SpriteBatch();

		Gdx.input.setInputProcessor(this);
		// Catching the back key lets keyUp receive it instead of the system handling it.
		Gdx.input.setCatchBackKey(true);

		// create the buttons
		playButton = new PulseSprite(360, 670, true, Assets.playButton, true);
		this.playButton.setPulsing(true);

		shareButton = new PulseSprite(160, 900, true, Assets.shareButton, true);
		rateButton = new PulseSprite(360, 1000, true, Assets.rateButton, true);
		optionsButton = new PulseSprite(560, 900, true, Assets.settingsButton, true);
		howToButton = new PulseSprite(500, 830, true, Assets.helpButton , true);

		backButton = new PulseSprite(620, 180, true, Assets.closeButton , true);
		// A sprite's icon is fixed when it is built. These two are built from the current setting
		// here and rebuilt in touchUp after each toggle.
		if (SoundManager.soundEnabled)
			soundButton = new PulseSprite(500, 480, true, Assets.soundOnButton, true);
		else
			soundButton = new PulseSprite(500, 480, true, Assets.soundOffButton, true);

		if (SoundManager.musicEnabled)
			musicButton = new PulseSprite(500, 660, true, Assets.musicOnButton, true);
		else
			musicButton = new PulseSprite(500, 660, true, Assets.musicOffButton, true);		

		
		// set the start state
		state = 0;

		SoundManager.startMusic(0);
	}

	/**
	 * Acts only when state is 2, which is set only by the Play branch of touchUp.
	 */
	private void startGame() {

		if (state == 2)
			game.setScreen(new GameScreen(game));
	}

	/**
	 * Centres the texture on (x, y). Sizes are halved with integer division, so an odd width lands
	 * half a pixel off.
	 */
	private void drawCentered(Texture texture, int x, int y) {
		batch.draw(texture, x - texture.getWidth() / 2, y - texture.getHeight()
				/ 2);
	}

	/**
	 * The origin is the region's centre, so scaling and rotation pivot around (x, y).
	 */
	private void drawRegionRotated(TextureRegion texture, int x, int y,
			float scale, int rotation) {
		batch.draw(texture, x - texture.getRegionWidth() / 2, y
				- texture.getRegionHeight() / 2, texture.getRegionWidth() / 2,
				texture.getRegionHeight() / 2, texture.getRegionWidth(),
				texture.getRegionHeight(), scale, scale, rotation);

	}

	/**
	 * alpha starts at 1, so the menu opens under a full overlay. Fading out drops alpha by delta
	 * each frame, clears it in about 1 s and sets fading to false. Fading in adds 2*delta each
	 * frame and reaches 1 in about 0.5 s, inside the 600 ms Play timer. Both directions clamp to
	 * the range 0 to 1.
	 */
	private void drawFade(float delta, boolean isFadingOut) {

		batch.setColor(1, 1, 1, alpha);
		drawCentered(Assets.blankTexture, 360, 640);

		if (isFadingOut) {
			if (alpha - delta > 0) {
				alpha -= delta;
			} else {
				fading = false;
				alpha = 0;
			}
		}

		else {
			if (alpha + delta * 2 < 1) {
				alpha += delta * 2;
			} else {
				alpha = 1;
			}
		}

		batch.setColor(1, 1, 1, 1);

	}

	@Override
	public void resize(int width, int height) {

	}

	@Override
	public void render(float delta) {

		// update the camera

		Assets.camera.update();

		// clear the screen and set the area the current camera sees to be drawn
		// (the entire screen)

		Gdx.gl.glClearColor(0, 0, 0, 1);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

		Gdx.gl.glViewport((int) Assets.viewport.x, (int) Assets.viewport.y,
				(int) Assets.viewport.width, (int) Assets.viewport.height);

		batch.setProjectionMatrix(Assets.camera.combined);

		if (timer != 0 && timer < TimeUtils.millis()) {
			// timer is up, go to game screen
			startGame();

		}

		batch.begin();
		// draw the background, then the candies
		drawRegionRotated(Assets.mainBackground, 360, 640, 1.253f, 0);
		drawRegionRotated(Assets.stageCandies[0], 360, 1180, 1.2f, 0);

		// set the transformation matrix, then draw all the other objects with it

		Matrix4 matrix = new Matrix4();

		// Background and stage candy are drawn before this transform is set, so the value of
		// Assets.shiftX only shifts what follows.
		matrix.translate(Assets.shiftX, 0, 0);
		batch.setTransformMatrix(matrix);

		titleTop.updateAndDraw(batch, Assets.titles[0], delta);
		titleBottom.updateAndDraw(batch, Assets.titles[1], delta);

		this.playButton.render(batch, delta);
		shareButton.render(batch, delta);
		rateButton.render(batch, delta);
		optionsButton.render(batch, delta);

		if (panelOpen) {
			

			// Draws the blank texture at 70% alpha over the menu, behind the panel.
			batch.setColor(1, 1, 1, 0.7f);
			drawCentered(Assets.blankTexture, 360, 640);
			batch.setColor(1, 1, 1, 1);

			// The panel contents appear only once updateAndDraw reports true. Options creates a
			// fresh Animator each time it opens, so the animation replays.
			boolean panelShown= panelTransition.updateAndDraw(batch, Assets.board, delta);		
			if (panelShown) {
				if(howToOpen)
				{
					Assets.mainFont.getData().setScale(2);
					caption = "How to Play";
					// The scale of 2 must be set before measuring, so that subtracting half the
					// width centres the title on x = 360.
					layout = new GlyphLayout(Assets.mainFont, caption);
					Assets.mainFont.draw(batch, caption, 360 - layout.width / 2, 200);
					Assets.mainFont.getData().setScale(1.5f);
					drawRegionRotated(Assets.howToPlay[page], 360, 520, 1.25f, 0);					
					// Pages 0 to 5 each have their own caption. Any later page, including 6 (the
					// highest touchUp allows), falls to the final caption.
					if (page == 0)
						caption = "Swipe to match 3 of the same candies.";
					else if (page ==1)
						caption = "Match 4 of the same to create a power candy. Match it to destroy all candies in a line.";
					else if (page ==2)
						caption = "Joining two matches of 3 same candies will create an explosion candy. Match it to destroy any candy around it.";
					else if (page ==3)
						caption = "Match two differences set of 3 same candies at once to create a Rainbow Candy.";
					else if (page ==4)
						caption = "Swap Rainbow Candy with other candy will change all the same color you swapped with to other different color.";
					else if (page ==5)
						caption = "When Rainbow Candy is swapped with a power candy will change all of the same color you swapped with to the next rainbow color.";
					else
						caption = "Match 5 of the same to create a Lollipop candy. Swap it with other candy will destroy all the same color you swapped with.";					
						
					// Longer captions get smaller text: 1.1 for pages 0 and 1, 1 for pages 2 to 4,
					// and 0.9 from page 5 on.
					if (page < 2)
						Assets.mainFont.getData().setScale(1.1f);
					else if (page<5)
						Assets.mainFont.getData().setScale(1);
					else
						Assets.mainFont.getData().setScale(0.9f);
					// Wraps into a box 470 wide that starts at x = 125, with alignment 1 (centre),
					// so lines centre on 125 + 235 = 360.
					Assets.mainFont.draw(batch, caption, 125, 700,470,1,true);
					Assets.mainFont.getData().setScale(1.2f);
					// On page 2 this reads "3/" followed by the number of guide images;
					// subtracting the measured width right-aligns it at x = 390.
					caption = ( page + 1 ) + "/"+ Assets.howToPlay.length;
					layout = new GlyphLayout(Assets.mainFont, caption);
					Assets.mainFont.draw(batch, caption,390 - layout.width,1000);
					// The hint is hidden on the last image, where further taps no longer advance.
					if (page<Assets.howToPlay.length-1)
						Assets.drawText(batch, "Tap to continue.", 360, 1200);
					backButton.render(batch, delta);
				}
				else
				{
				Assets.mainFont.getData().setScale(2);
				caption = "Options";
				layout = new GlyphLayout(Assets.mainFont, caption);
				Assets.mainFont.draw(batch, caption, 360 - layout.width / 2, 200);
				Assets.mainFont.getData().setScale(1.5f);
				Assets.mainFont.draw(batch, "Sound", 200,440);		
				Assets.mainFont.draw(batch, "Music", 200,610);
				Assets.mainFont.getData().setScale(0.9f);				
				// The version string defaults to "" and stays hidden when game.platform is null.
				if(version !=null && !version.equals(""))
				{
					caption = "ver. " + version;
					layout = new GlyphLayout(Assets.mainFont, caption);
					Assets.mainFont.draw(batch, caption, 360 - layout.width / 2, 900);
				}
				soundButton.render(batch, delta);
				musicButton.render(batch, delta);
				howToButton.render(batch, delta);
				backButton.render(batch, delta);
				}
			}
		}
		
		if (fading || exiting)
			drawFade(delta, fading);

		batch.end();
	}

	@Override
	public void show() {
	}

	@Override
	public void hide() {
	}

	@Override
	public boolean keyDown(int keycode) {

		return false;
	}

	@Override
	public boolean keyTyped(char character) {

		return false;
	}

	@Override
	public boolean keyUp(int keycode) {
		// 4 is the Android back key
		if (keycode == Input.Keys.BACK)
		{
			// With a platform, the exit confirmation is left to it; without one, the app exits at
			// once.
			if(game.platform!=null)
				game.platform.showConfirmDialog(false);
			else
				Gdx.app.exit();
		}
		return false;
	}

	@Override
	public boolean touchDown(int screenX, int screenY, int pointer, int button) {
		return false;
	}

	@Override
	public boolean touchUp(int screenX, int screenY, int pointer, int button) {

		Vector3 touchPos = new Vector3();

		touchPos.set(screenX, screenY, 0);
		// Converts the touch through the same camera the batch uses, restricted to the viewport,
		// into world coordinates.
		Assets.camera.unproject(touchPos, Assets.offset.x, Assets.offset.y, Assets.viewportSize.x, Assets.viewportSize.y);

		int x = (int) touchPos.x;
		int y = (int) touchPos.y;

		// The same Assets.shiftX value that render feeds into the batch transform is removed here,
		// so hit tests match where the buttons are drawn.
		x -= (int) Assets.shiftX;

		// pause and resume toggle this flag, so taps arriving while paused do nothing.
		if (paused) {
			return false;
		}

		// howToOpen is checked first because panelOpen stays true underneath it. Closing the guide
		// returns to the options panel, not to the main menu.
		if (howToOpen) {
			if (backButton.handleTouch(x, y)) {
				howToOpen = false;
				SoundManager.playSound(2);
			}
			else
			{
				// Any tap off the close button turns the page. The cap of 6 leaves the last
				// caption showing, and further taps change nothing.
				page++;
				if (page>6)
					page = 6;
			}
			
		}
		else if (panelOpen) {
			// The buttons are tried in order, so at most one reacts to a tap.
			if (backButton.handleTouch(x, y)) {
				panelOpen = false;
				SoundManager.playSound(2);
			}
			else if(howToButton.handleTouch(x, y))
			{
				howToOpen=true;
				// Reset so the guide always opens on its first page.
				page=0;
				SoundManager.playSound(2);
			}
			else if (soundButton.handleTouch(x, y)) {
				SoundManager.toggleSound();

				if (SoundManager.soundEnabled)
					soundButton = new PulseSprite(500, 480, true, Assets.soundOnButton, true);
				else
					soundButton = new PulseSprite(500, 480, true, Assets.soundOffButton, true);

				SoundManager.playSound(2);

			} else if (musicButton.handleTouch(x, y)) {
				SoundManager.toggleMusic();

				if (SoundManager.musicEnabled)
					musicButton = new PulseSprite(500, 660, true, Assets.musicOnButton, true);
				else
					musicButton = new PulseSprite(500, 660, true, Assets.musicOffButton, true);

				SoundManager.playSound(2);

			}
		}

		else {

			if (playButton.handleTouch(x, y)) {
				// The 600 ms gives the 0.5 s fade-in time to finish before render calls startGame.
				timer = TimeUtils.millis() + 600;
				state = 2;
				exiting = true;
				SoundManager.playSound(2);
				
			} else if (optionsButton.handleTouch(x, y)) {
				panelOpen = true;
				panelTransition = new Animator(360, 640, 0.6f);
				SoundManager.playSound(2);

			} else if (rateButton.handleTouch(x, y)) {

				if(game.platform!=null)
					game.platform.openMenu();
				SoundManager.playSound(2);

			} else if (shareButton.handleTouch(x, y)) {
				if(game.platform!=null)
					game.platform.shareApp();
				SoundManager.playSound(2);

			}
		}

		return false;
	}

	@Override
	public boolean touchDragged(int screenX, int screenY, int pointer) {
		return false;
	}

	@Override
	public boolean mouseMoved(int screenX, int screenY) {

		return false;
	}

	@Override
	public boolean scrolled(float amountX, float amountY) {

		return false;
	}

	@Override
	public void dispose() {
		batch.dispose();
	}

	@Override
	public void pause() {
		paused = true;

	}

	@Override
	public void resume() {
		paused = false;

	}

	private String caption;
	private GlyphLayout layout;

	private SpriteBatch batch;

	Background game;

	/**
	 * Stays true until the opening fade-out ends. While it is true, drawFade keeps fading out even
	 * if exiting has been set, so the Play fade-in starts only afterwards.
	 */
	private boolean fading = true;
	/**
	 * Set by Play; keeps render drawing the fade, which then rises toward a full overlay.
	 */
	private boolean exiting = false;
	private float alpha = 1;

	private boolean panelOpen = false;
	private boolean howToOpen = false;
	private int page = 0;
	private boolean paused = false;
	// action to perform when the timer runs out: 2 - go to game screen
	private int state = 0;
	/**
	 * Millisecond time at which render runs the pending state action; 0 means nothing is pending.
	 */
	private long timer = 0;
	private String version = "";

	// dynamic sprites
	private Animator titleTop = new Animator(360, 200, 0.5f);
	private Animator titleBottom = new Animator(430, 420, 0.5f);

	private Animator panelTransition = new Animator(360, 640, 0.6f);
	private Animator optionLeft = new Animator(330, 920, 0.4f, -40);
	private Animator optionCenter = new Animator(360, 920, 0.4f);
	private Animator optionRight = new Animator(390, 920, 0.4f, 40);
	private Animator optionLabel = new Animator(360, 950, 0.4f);

	// static button sprites
	private PulseSprite playButton;
	private PulseSprite shareButton;
	private PulseSprite rateButton;
	private PulseSprite optionsButton;
	private PulseSprite howToButton;

	private PulseSprite backButton;
	private PulseSprite soundButton;
	private PulseSprite musicButton;
}
