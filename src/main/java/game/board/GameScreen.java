/*
 * Shows the level-select map: 100 stages on five horizontally scrolling pages of 20, each with its
 * number and stars or a lock, plus total progress, and overlays for a level's details, a daily
 * free-spin notice and a three-reel slot machine. The constructor grants the daily spins and
 * builds the sprites. render draws the map and then at most one overlay, chosen by selectedLevel,
 * showingIntro and inBonus, and the touch and key handlers change those same flags. Leaving is
 * deferred: a handler sets pendingAction, actionTime and exiting, render runs the fade-out, and
 * handlePendingAction swaps the screen once the time has passed. Profile data is read from and
 * written to GameProfile's static fields.
 */
package game.board;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.Screen;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.TimeUtils;

import app.effects.Animator;
import app.effects.Assets;
import app.effects.Background;
import app.effects.EffectEmitter;
import app.effects.GameProfile;
import app.effects.ProfileStorage;
import app.effects.PulseSprite;
import app.effects.ScrollPanel;
import app.effects.SlotWheel;
import app.effects.SoundManager;

import java.util.Calendar;

public class GameScreen implements Screen, InputProcessor {
	Background game;

	private ScrollPanel grid;
	private PulseSprite levelButtons[];
	private PulseSprite closeButton;
	private PulseSprite backButton;
	private PulseSprite slotMachineButton;
	private PulseSprite playButton;
	private EffectEmitter burst;
	private int totalStars;
	/**
	 * True while the daily-bonus notice covers the map; any release clears it in touchUp.
	 */
	private boolean showingIntro;
	/**
	 * Lets render play the notice sound only on the notice's first frame.
	 */
	private boolean bonusPending;

	private SlotWheel reels[];
	private SpriteBatch batch;
	/**
	 * fadeIn starts true with alpha 1, so the screen opens under a fully opaque overlay that
	 * fadeOverlay then clears.
	 */
	private boolean fadeIn = true;
	private boolean exiting = false;
	private float alpha = 1.0f;

	/**
	 * -1 when no level detail is open, otherwise the 0-based stage index.
	 */
	private int selectedLevel;
	private Animator transition;
	/**
	 * 1 leads to MenuScreen and 2 to BoardScreen for selectedLevel, as read by
	 * handlePendingAction.
	 */
	private int pendingAction;
	private long actionTime;
	private int levelType;
	private int targetScore;
	private String label;
	private GlyphLayout layout;
	private boolean inBonus;
	/**
	 * 1 from the start of a spin until render sees all three reels finish, 0 otherwise; while it
	 * is 1, closing the machine and spinning again are refused.
	 */
	private int spinState;
	/**
	 * -1 unless the last spin matched on all three reels, in which case it holds the matched item
	 * index.
	 */
	private int winningItem;
	/**
	 * True while the win panel is shown; the next tap or back key clears it.
	 */
	private boolean bonusDone;
	private PulseSprite spinButton;

	public GameScreen(Background game) {

		this.game = game;
		selectedLevel = -1;
		transition = new Animator(360, 640, 0.6f);
		pendingAction = 0;
		actionTime = 0;
		levelType = 0;
		targetScore= 0;
		inBonus = false;
		spinState = 0;
		winningItem = -1;
		if (game.platform != null)
			game.platform.setBannerVisible(false);

		// Both calendars are truncated to midnight so the comparisons below work in whole days.
		Calendar firstDay = Calendar.getInstance();
		firstDay.set(Calendar.YEAR, 2020);
		firstDay.set(Calendar.MONTH, Calendar.MARCH);
		firstDay.set(Calendar.DAY_OF_MONTH, 11);
		firstDay.set(Calendar.HOUR_OF_DAY, 0);
		firstDay.set(Calendar.MINUTE, 0);
		firstDay.set(Calendar.SECOND, 0);
		firstDay.set(Calendar.MILLISECOND, 0);
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		Gdx.app.log(null,"first day:"+firstDay.getTime().toString());
		Gdx.app.log(null,"day:"+firstDay.getTime().compareTo(today.getTime()));
		// Grants three free spins when the stored last-spin day is before today, or when loaded is
		// set and the fixed first day is before today. Moving lastSpinTime to today's midnight
		// blocks the first condition until the next day, and clearing loaded keeps the second from
		// granting again on the next construction.
		if(GameProfile.lastSpinTime.getTime().compareTo(today.getTime())<0||(GameProfile.loaded&&firstDay.getTime().compareTo(today.getTime())<0)) {
			GameProfile.freeSpins+=3;
			GameProfile.lastSpinTime = Calendar.getInstance();
			GameProfile.lastSpinTime.set(Calendar.HOUR_OF_DAY, 0);
			GameProfile.lastSpinTime.set(Calendar.MINUTE, 0);
			GameProfile.lastSpinTime.set(Calendar.SECOND, 0);
			GameProfile.lastSpinTime.set(Calendar.MILLISECOND, 0);
			GameProfile.saveGame();
			GameProfile.loaded=false;
			showingIntro = true;
			bonusPending = true;
			burst = new EffectEmitter(360, 640, 0, 0, 8, 6);
			// Counts grants in preferences: the first grant stores 0, and each later one adds one.
			Preferences pref = Gdx.app.getPreferences("lcm-preferences");
			if (!pref.contains("played")) {
				pref.putInteger("played", 0);
				pref.flush();
			} else {
				int played = pref.getInteger("played");
				pref.putInteger("played", ++played);
				pref.flush();
			}
		} 
		batch = new SpriteBatch();
		Gdx.input.setInputProcessor(this);
		Gdx.input.setCatchBackKey(true);
		
		playButton = new PulseSprite(360, 1000, true, Assets.startButton, true);
		backButton =new PulseSprite(90,90, true, Assets.backButton, true);
		closeButton = new PulseSprite(620,150, true, Assets.closeButton, true);
		spinButton = new PulseSprite(380, 980, true, Assets.spinButton, true);
		// Texture 1 with pulsing is used when spins remain, texture 0 otherwise; the same choice
		// is repeated wherever the slot machine closes.
		if(GameProfile.freeSpins>0) {
			slotMachineButton = new PulseSprite(120, 1200, true, Assets.slotMachineButtons[1], true);
			slotMachineButton.setPulsing(true);
		} else {
			slotMachineButton = new PulseSprite(120, 1200, true, Assets.slotMachineButtons[0], true);
		}
		grid = new ScrollPanel(0,150,720,880,720, 0, false);
		for(int i=0;i<5;i++)
			grid.addItem(i+1, "", "", null,null);

		// Opens on the page holding the highest unlocked stage, at 20 per page: maxStage 45 gives
		// page 2, and anything above 99 clamps to the last page, index 4.
		if(GameProfile.maxStage>99) {
			grid.scrollToIndex(4);
		} else {
			grid.scrollToIndex(GameProfile.maxStage / 20);
		}

		levelButtons = new PulseSprite[100];
		for (int i = 0; i < levelButtons.length; i++)
			levelButtons[i] = new PulseSprite(0, 0, true, Assets.stageBorder, true);

		// Summed once here, so the total is not refreshed while the screen stays open; it is shown
		// out of 300, three per stage.
		for (int i = 0; i < 100; i++)
			totalStars += GameProfile.stars[i];

	}

	private void handlePendingAction() {
		if (pendingAction == 1)
			game.setScreen(new MenuScreen(game));
		else if (pendingAction == 2)
			game.setScreen(new BoardScreen(game, selectedLevel));
	}

	private void drawCentered(Texture texture, int x, int y) {
		batch.draw(texture, x - texture.getWidth() / 2, y - texture.getHeight() / 2);
	}

	private void drawRegion(TextureRegion t, int x, int y, float scale, int rotation) {
		batch.draw(t, x - t.getRegionWidth() / 2, y - t.getRegionHeight() / 2, t.getRegionWidth() / 2,
				t.getRegionHeight() / 2, t.getRegionWidth(), t.getRegionHeight(), scale, scale, rotation);
	}
	
	/**
	 * Draws blankTexture over the screen at alpha, then steps alpha. Fading in lowers it by delta,
	 * so it clears in about a second and then ends fadeIn. Fading out raises it twice as fast and
	 * holds at 1, so from 0 it reaches 1 after about 0.5 s, before the 600 ms action delay runs
	 * out.
	 */
	private void fadeOverlay(float delta, boolean fadeIn) {
		batch.setColor(1f, 1f, 1f, alpha);
		drawCentered(Assets.blankTexture, 360, 640);
		if (fadeIn) {
			if (alpha - delta > 0)
				alpha -= delta;
			else {
				this.fadeIn = false;
				alpha = 0;
			}
		} else {
			if (alpha + 2.0f * delta < 1f)
				alpha += 2.0f * delta;
			else
				alpha = 1f;
		}
		batch.setColor(1f, 1f, 1f, 1f);
	}
	
	@Override
	public void resize(int width, int height) {
	}

	@Override
	public void render(float delta) {

		Assets.camera.update();
		Gdx.gl.glClearColor(0, 0, 0, 1);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		Gdx.gl.glViewport((int) Assets.viewport.x, (int) Assets.viewport.y, (int) Assets.viewport.width,
				(int) Assets.viewport.height);

		batch.setProjectionMatrix(Assets.camera.combined);

		// actionTime 0 means nothing is pending. Otherwise the screen switches once TimeUtils.millis() passes
		// it, after the fade-out has run.
		if (actionTime != 0 && actionTime < TimeUtils.millis())
			handlePendingAction();

		batch.begin();
		
		/**
		 * Background
		 */
		
		drawRegion(Assets.mainBackground, 360, 640, 1.253f, 0);
		
		/**
		 * Stages
		 */
		
		Matrix4 m = new Matrix4();
		// The transform is not reset later in the frame, so everything drawn after it, overlays
		// and buttons included, carries the shiftX offset.
		m.translate(Assets.shiftX, 0, 0);
		batch.setTransformMatrix(m);
		
		drawRegion(Assets.scroll, 360, 1030, 1.0f, 0);
		grid.render(batch, delta);

		BitmapFont numberFont = Assets.secondaryFont;
		for (int i = 0; i < 100; i++) {
			// 20 stages per page, laid out in 4 columns and 5 rows
			int page = i / 20;
			int row = (i % 20) / 4;
			int pageX = page * 720;
			// Stage 25 is on page 1, row 1, column 1, so xx = scrollY + 720 + 110 + 170 = scrollY
			// + 1000.
			int xx = (int) grid.scrollY + pageX + 110 + (i % 4) * 170;
			// Stages whose x falls outside -90..819 are marked hidden and skip all drawing.
			if (xx < -90 || xx >= 820) {
				levelButtons[i].setHidden(true);
				continue;
			} else {
				levelButtons[i].setHidden(false);
			}
			// Stages near the edges fade linearly: xx = -45 gives 0.5, and xx = 770 also gives
			// 0.5.
			float opacity = 1f;
			if (xx < 0)
				opacity = 1f + xx / 90f;
			else if (xx > 720)
				opacity = 1f - (xx - 720f) / 100f;
			batch.setColor(1f, 1f, 1f, opacity);

			numberFont.setColor(1f, 1f, 1f, opacity);
			levelButtons[i].renderAt(batch, xx, 250 + row * 170, delta);
			// Stages past maxStage show a lock; maxStage itself is open, matching the i <=
			// maxStage test in touchUp.
			if (i > GameProfile.maxStage) {
				drawRegion(Assets.lock, xx, 240 + row * 170, 1f, 0);
			} else {
				String text = "" + (i + 1);
				layout = new GlyphLayout(numberFont, text);
				numberFont.draw(batch, text, xx - layout.width / 2, 220 + (row * 170));
				for (int k = 0; k < 3; k++) {
					if (k < GameProfile.stars[i]) {
						// The middle star is drawn at a y 10 smaller than the outer two.
						if (k == 1)
							drawRegion(Assets.stars[k], xx - 38 + k * 35, 210 + row * 170, 1f, 0);
						else
							drawRegion(Assets.stars[k], xx - 38 + k * 35, 220 + (row * 170), 1f, 0);
					} else {
						if (k == 1)
							drawRegion(Assets.starsEmpty[k], xx - 38 + k * 35, 210 + row * 170, 1f, 0);
						else
							drawRegion(Assets.starsEmpty[k], xx - 38 + k * 35, 220 + (row * 170), 1f, 0);
					}
				}
			}
			// Tint and font colour are reset so later drawing is not faded.
			batch.setColor(1f, 1f, 1f, 1f);
			numberFont.setColor(1f, 1f, 1f, 1f);
		}

		BitmapFont font = Assets.mainFont;
		// Font scales are shared state on the Assets fonts, so each block sets the scale it needs;
		// this line also replaces the 1.5 left behind by the notice block.
		font.getData().setScale(1.4f);

		/**
		 * Progress
		 */
		
		drawRegion(Assets.starCollected, 430,90, 1.0f, 0);
		label = totalStars+"/300";
		layout = new GlyphLayout(font, label);
		font.draw(batch, label, 680-layout.width, 45);

		label = GameProfile.maxStage+"/100";
		layout = new GlyphLayout(font, label);
		font.draw(batch, label, 680-layout.width, 1150);

		/**
		 * Buttons
		 */
		
		backButton.render(batch, delta);	
		slotMachineButton.render(batch, delta);
		
		/**
		 * Level Detail
		 */
		
		if(selectedLevel>=0) {
			// Overlay precedence: the level detail wins; through the else below, the notice and
			// then the slot machine are drawn only when no level is selected.
			batch.setColor(1f, 1f, 1f, 0.7f);
			drawCentered(Assets.blankTexture, 360, 640);
			batch.setColor(1f, 1f, 1f, 1f);
			// The detail text and play button appear only on frames where updateAndDraw returns
			// true, while the close button is drawn on every frame.
			if(transition.updateAndDraw(batch, Assets.board, delta)) {
				Assets.secondaryFont.getData().setScale(1.5f);
				label = "Level "+(selectedLevel+1);
				layout = new GlyphLayout(Assets.secondaryFont, label);
				// Types with no entry in Assets.modes get no icon, and their texts fall to the
				// last branch below.
				if(levelType<Assets.modes.length)
					drawRegion(Assets.modes[levelType], 360,460, 1.0f, 0);
				Assets.secondaryFont.draw(batch, label, 360-layout.width/2,185);
				Assets.secondaryFont.getData().setScale(1f);
				font.getData().setScale(1.1f);
				if(levelType==0)
					label = "Clear all gummies!";
				else if(levelType==1)
					label = "Collect candies!";
				else if(levelType==2)
					label = "Beat the score!";
				else
					label = "Collect gummy bears!";
				layout = new GlyphLayout(font, label);
				font.draw(batch, label, 360-layout.width/2,530);
				font.getData().setScale(0.8f);
				if(levelType==0)
					label = "Match to destroy all the gummies before the moves/time runs out.";
				else if(levelType==1)
					label = "Collect a certain number of candies before running out of moves/time.";
				else if(levelType==2)
					label = "Earn the required score to finish the level.";
				else
					label = "Guide the gummy bears to the bottom of the board.";
				font.draw(batch, label, 125,590,470,1,true);
				
				font.getData().setScale(1.2f);
				font.draw(batch, "Target:", 150,730);
				label = targetScore+"";
				layout = new GlyphLayout(font, label);
				font.draw(batch, label, 570-layout.width,730);
				font.draw(batch, "Best Score:", 150,780);
				label = GameProfile.highscores[selectedLevel]+"";
				layout = new GlyphLayout(font, label);
				font.draw(batch, label, 570-layout.width,780);
				font.getData().setScale(1.0f);

				playButton.render(batch, delta);
			}
			closeButton.render(batch, delta);
		}else
			
		/**
		 * Daily Bonus
		 */

		if(showingIntro) {
			if(bonusPending) {
				SoundManager.playSound(9);
				bonusPending = false;
			}
			batch.setColor(1f, 1f, 1f, 0.7f);
			drawCentered(Assets.blankTexture, 360, 640);
			batch.setColor(1f, 1f, 1f, 1f);
			burst.updateAndDraw(batch, delta);
			drawRegion(Assets.freeButton, 360, 350, 1.0f, 0);
			drawRegion(Assets.items[3], 360, 640,1.2f, 0);
			Assets.mainFont.getData().setScale(1.5f);
			Assets.mainFont.draw(batch, "x3", 460, 660);
			
		} else if(inBonus) {
			if(!bonusDone) {
				batch.setColor(1f, 1f, 1f, 0.7f);
				drawCentered(Assets.blankTexture, 360, 640);
				batch.setColor(1f, 1f, 1f, 1f);
				
			}

			drawRegion(Assets.stageCandies[0], 360, 1190, 1.1f, 0);
			drawRegion(Assets.slotRoller, 370, 640, 1.0f, 0);

			// done stays true only if every reel's update returns true, and every reel is still
			// updated and drawn each frame.
			boolean done = true;
			for(int r=0;r<3;r++) {
				if(!reels[r].update(batch, delta))
					done = false;
			}
			TextureRegion top = Assets.slotMachines[1];
			batch.draw(top, 360-top.getRegionWidth()/2, 1040);
			drawRegion(Assets.slotMachines[0], 360, 621, 1.0f, 0);

			// (t % 1000) / 500 flips between 0 and 1 every 500 of TimeUtils.millis(). While spinning, it
			// flips every 100.
			int blinkFrame = (int)(TimeUtils.millis()%1000/500%2);
			if(spinState==1)
				blinkFrame = (int)(TimeUtils.millis()/100%2);
			// Five lights at the top and five at the bottom alternate between the two slotStars
			// frames, with neighbours out of phase.
			for(int i=0;i<5;i++) {
				TextureRegion t = Assets.slotStars[(blinkFrame+i)%2];
				int xx = i*125+120;
				drawRegion(t, xx, 430, 1.0f, 0);
				drawRegion(t, xx, 850, 1.0f, 0);
			}
			drawRegion(Assets.items[3], 80, 75, 0.5f, 0);
			font.getData().setScale(0.6f);
			label = "Free Spins";
			layout = new GlyphLayout(font, label);
			font.draw(batch, label, 80-layout.width/2, 100);
			font.getData().setScale(1.4f);
			label = "x "+GameProfile.freeSpins;
			font.draw(batch, label, 140, 30);
			// winningItem is at least 0 only after a three-way match. Resetting spinState makes
			// the win sound play once.
			if(done) {
				if(winningItem>=0) {
					bonusDone = true;
					if(spinState==1)
						SoundManager.playSound(9);
				}
				spinState=0;
				// Sound 8, started with the spin in touchUp, is stopped once all reels report
				// done.
				SoundManager.stopSound(8);
			}
			spinButton.render(batch, delta);
			closeButton.render(batch, delta);
			if(bonusDone) {
				batch.setColor(1f, 1f, 1f, 0.8f);
				drawCentered(Assets.blankTexture, 360, 640);
				batch.setColor(1f, 1f, 1f, 1f);
				burst.updateAndDraw(batch, delta);
				drawRegion(Assets.win, 360, 350, 1.0f, 0);
				// winningItem indexes Assets.items and is set only from a match.
				drawRegion(Assets.items[winningItem], 360, 640,1.5f, 0);
			}
		}

		if (fadeIn || exiting)
			fadeOverlay(delta, fadeIn);
		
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
		// back key
		if(keycode == Input.Keys.BACK) {
			if(bonusDone) {
				// The same steps run when the win panel is tapped in touchUp.
				reels[0].stop();
				reels[1].stop();
				reels[2].stop();
				bonusDone = false;
				winningItem = -1;
			} else if(inBonus && spinState==0) {
				if(GameProfile.freeSpins>0) {
					slotMachineButton = new PulseSprite(120, 1200, true, Assets.slotMachineButtons[1], true);
					slotMachineButton.setPulsing(true);
				} else {
					slotMachineButton = new PulseSprite(120, 1200, true, Assets.slotMachineButtons[0], true);
				}
				inBonus = false;
			} else if(selectedLevel>=0) {
				selectedLevel = -1;
			} else if(!inBonus) {
				// The 600 ms delay lets fadeOverlay finish the exit fade before render switches
				// screens.
				actionTime = TimeUtils.millis()+600;
				pendingAction = 1;
				exiting = true;
			}

		}
		return false;
	}

	@Override
	public boolean mouseMoved(int screenX, int screenY) {
		return false;
	}

	@Override
	public void pause() {
	}

	@Override
	public void resume() {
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
	public boolean touchDown(int screenX, int screenY, int pointer, int button) {

		Vector3 touchPos = new Vector3();
		touchPos.set(screenX, screenY, 0);
		Assets.camera.unproject(touchPos, Assets.offset.x, Assets.offset.y, Assets.viewportSize.x, Assets.viewportSize.y);
		// Subtracting Assets.shiftX matches the x shift used for the stage transform.
		int xx = (int)touchPos.x - (int)Assets.shiftX;
		int yy = (int)touchPos.y;
		
		// The grid takes touches only when no overlay is open; touchDragged and touchUp use the
		// same test.
		if(selectedLevel==-1&&!inBonus&&!showingIntro) {
			grid.touchDown(xx, yy);
		}
		return false;
	}

	@Override
	public boolean touchDragged(int screenX, int screenY, int pointer) {

		Vector3 touchPos = new Vector3();
		touchPos.set(screenX, screenY, 0);
		Assets.camera.unproject(touchPos, Assets.offset.x, Assets.offset.y, Assets.viewportSize.x, Assets.viewportSize.y);
		int xx = (int)touchPos.x - (int)Assets.shiftX;
		int yy = (int)touchPos.y;
		
		if(selectedLevel==-1&&!inBonus&&!showingIntro)
			grid.touchDragged(xx, yy);
		
		return false;
	}

	@Override
	public boolean touchUp(int screenX, int screenY, int pointer, int button) {

		Vector3 touchPos = new Vector3();
		touchPos.set(screenX, screenY, 0);
		Assets.camera.unproject(touchPos, Assets.offset.x, Assets.offset.y, Assets.viewportSize.x, Assets.viewportSize.y);
		int xx = (int)touchPos.x - (int)Assets.shiftX;
		int yy = (int)touchPos.y;
		
		int action = 0;
		if(selectedLevel==-1&&!inBonus&&!showingIntro)
			action = grid.touchUp(xx, yy);
		// A -2 from grid.touchUp ends handling here, so no button or overlay reacts to that
		// release.
		if(action==-2)
			return false;
		// Any release, anywhere on the screen, dismisses the notice.
		if(showingIntro)
			showingIntro = false;
		else if(inBonus) {
			if(bonusDone) {
				reels[0].stop();
				reels[1].stop();
				reels[2].stop();
				bonusDone=false;
				winningItem=-1;
			} else if(closeButton.handleTouch(xx, yy)&&spinState==0) {
				if(GameProfile.freeSpins>0) {
					slotMachineButton = new PulseSprite(120, 1200, true, Assets.slotMachineButtons[1], true);
					slotMachineButton.setPulsing(true);
				} else {
					slotMachineButton = new PulseSprite(120, 1200, true, Assets.slotMachineButtons[0], true);
				}
				inBonus = false;
				SoundManager.playSound(2);
				if(game.platform!=null)
					game.platform.showRatingPrompt();
			} else if(spinState==0&&GameProfile.freeSpins>0&&spinButton.handleTouch(xx, yy)) {
				SoundManager.playSound(2);
				SoundManager.playSound(8);
				int result1;
				int result2;
				int result3;
				
				// MathUtils.random(0, 5) is inclusive, so one spin in six takes the forced-match
				// path.
				int rand = MathUtils.random(0, 5);
				if(rand==2) {
					int match = MathUtils.random(0, Assets.items.length-1);
					// Each target is 18 minus the reel's current index plus match, with the second
					// and third reels adding 2 and 4 times the item count. The results are still
					// compared below, so wins from this path and the random one are scored the
					// same way.
					result1 = reels[0].spin(18-reels[0].currentIndex()+match);
					result2 = reels[1].spin(18-reels[1].currentIndex()+Assets.items.length*2+match);
					result3 = reels[2].spin(18-reels[2].currentIndex()+Assets.items.length*4+match);
				} else {
					// The random ranges rise by ten per reel, and an equal result on all three
					// reels can still happen by chance.
					result1 = reels[0].spin(MathUtils.random(15, 23));
					result2 = reels[1].spin(MathUtils.random(25, 33));
					result3 = reels[2].spin(MathUtils.random(35, 43));
				}

				bonusDone = false;
				winningItem=-1;
				// The spin is paid for before the result is scored, and lastSpinTime takes the
				// current time rather than midnight.
				GameProfile.freeSpins--;
				GameProfile.lastSpinTime = Calendar.getInstance();
				// Winning
				if(result1==result2&&result2==result3) {
					winningItem = result1;
					// Items 0 to 2 add one to that stock, and item 3 gives three more free spins;
					// other matched items are only shown.
					if(result1<3)
						GameProfile.items[result1]+=1;
					else if(result1==3)
						GameProfile.freeSpins+=3;
				}
				// The profile is saved at once, before the reels stop.
				GameProfile.saveGame();
				// A new emitter is made for the win panel, and spinState 1 blocks another spin and
				// closing until render sees the reels done.
				burst = new EffectEmitter(360, 640, 0, 0, 8, 6);
				spinState=1;
			}	
		} else if(selectedLevel==-1) {
			if(backButton.handleTouch(xx, yy)) {
				actionTime = TimeUtils.millis()+600;
				pendingAction = 1;
				exiting = true;
				SoundManager.playSound(2);
			} else if(slotMachineButton.handleTouch(xx, yy-40)) {
				// New reels are built each time the machine opens, so reel positions are not kept
				// between visits.
				reels = new SlotWheel[3];
				reels[0] = new SlotWheel(200,630);
				reels[1] = new SlotWheel(370,630);
				reels[2] = new SlotWheel(540,630);
				inBonus = true;
				bonusDone = false;
				spinState=0;
				SoundManager.playSound(2);
			} else {
				for(int i=0;i<levelButtons.length;i++) {
					// Only unlocked stages, i <= maxStage, open the detail, and the return stops
					// at the first hit.
					if(levelButtons[i].handleTouch(xx, yy)&&i<=GameProfile.maxStage) {
						transition = new Animator(360, 640, 0.6f);
						selectedLevel = i;
						playButton.setState(0);
						closeButton.setState(0);
						// Reads the stage definition: the part before the first ';' is split on
						// ',', with field 0 as the level type and field 3 as the target. For
						// 2,a,b,1500;... levelType becomes 2 and targetScore 1500. A null text
						// keeps the previous level's values.
						String stageText = ProfileStorage.loadStageText(selectedLevel);
						if(stageText!=null) {
							stageText = stageText.split(";")[0];
							String[] split = stageText.split(",");
							levelType = Integer.parseInt(split[0]);
							targetScore = Integer.parseInt(split[3]);
						}
						SoundManager.playSound(2);
						return false;
					}
				}
			}
		} else {
			// Play starts the same 600 ms fade, after which render opens BoardScreen for
			// selectedLevel.
			if(playButton.handleTouch(xx, yy)) {
				actionTime = TimeUtils.millis()+600;
				pendingAction = 2;
				exiting = true;
				SoundManager.playSound(2);
			} else if(closeButton.handleTouch(xx, yy)) {
				selectedLevel = -1;
				SoundManager.playSound(2);
			}
		}

		return false;
	}
}
