/*
 * Holds the game's shared graphics, fonts, sounds, music and screen geometry in static fields that
 * any screen can read. Loading happens in stages: loadLoadingScreen loads one standalone texture,
 * and loadAtlasesAsync builds the share, main and game atlases on the render thread, then clears
 * loading. loadRegions must run only after that, because it looks up every named region in those
 * atlases, then builds the blank texture and loads the sounds. loadFonts is separate and blocks
 * until its three fonts are ready, and dispose releases what these methods created.
 */
package app.effects;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;

import com.badlogic.gdx.assets.loaders.BitmapFontLoader;
import com.badlogic.gdx.assets.loaders.TextureLoader;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.utils.TimeUtils;

import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

/**
 * Asset management
 * 
 */
public abstract class Assets {

	/* ******************************************************************** */
	/* ************************* TEXTURE REGION *************************** */
	/* ******************************************************************** */

	public static TextureRegion dropPoint;
	/**
	 * Single regions assigned by name in loadRegions; each stays null until that method runs and
	 * points into an atlas texture, so it is unusable once dispose has released the atlases.
	 */
	public static TextureRegion mainBackground, menuButton, nextButton,
			replayButton, pauseButton, win, jelly, pointer, hint,
			backButton;

	public static TextureRegion dialogBox, slotHighlight, spinButton,
			slotRoller, helpButton, settingsButton, stageBorder, checkedBox,
			checkBox, soundOnButton, soundOffButton, musicOnButton,
			musicOffButton, lock, starCollected, scorebar, outOfTime,
			outOfMoves, complete, barStar, barStarEmpty, check, scroll,
			scrollbar, closeButton, shareButton, rateButton, failed,
			statusBorder, scoreBorder, playButton, leaderboardButton, cloud;

	/**
	 * Allocated with fixed lengths in loadRegions and filled from names with the index appended,
	 * so stars[2] is the region "star2"; an atlas lacking any index makes that fill loop throw.
	 */
	public static TextureRegion[] stars, starsEmpty, finalStars, finalStarsEmpty,
			buttons, hammers, slots, slotMachines, slotMachineButtons, slotStars;

	public static TextureRegion board, startButton, block, freeButton, gummi,
			bubbleGum, yummy, bubble, itemBorder, slotMask, bonusTime,
			noButton, yesButton, character, dialogBoxMask, characterMask;

	/**
	 * loadScreen comes from its own texture in loadLoadingScreen, so it exists before any atlas
	 * does; gameBackground is set in loadRegions.
	 */
	public static TextureRegion loadScreen, gameBackground;

	/**
	 * candies holds ten regions named k0 to k9 and letters five named c0 to c4; the other arrays
	 * follow the same index-suffix naming.
	 */
	public static TextureRegion[] frames, chocolates, stageCandies, howToPlay, titles,
			modes, items, candies, letters, gums, particles, starParticles;

	public static Rectangle bounds;
	/** Screen area the 720x1280 game is letterboxed into (glViewport), set by Background. */
	public static Rectangle viewport = new Rectangle();
	public static OrthographicCamera camera;
	/**
	 * Solid opaque black texture made by createBlankTexture, sized from blankSize.
	 */
	public static Texture blankTexture;
	/**
	 * createBlankTexture reads blankSize and casts its floats to int, so 719.8 by 1280.0 yields a
	 * 719 by 1280 texture; it must hold the wanted size before loadRegions runs.
	 */
	public static Vector2 viewportSize = new Vector2(0, 0), offset = new Vector2(0, 0),
			blankSize = new Vector2(0, 0);
	/** Size of the whole screen in pixels, set by Background. */
	public static Vector2 screenSize = new Vector2(0, 0);
	public static long gameClock = 0;

	/** Texture atlas */
	public static TextureAtlas mainPack, gamePack, sharePack;
	public static Music backgroundMusic;
	/**
	 * Replaced by each of loadAtlasesAsync, loadFonts and loadLoadingScreen; the last two read
	 * their assets back from the manager they just created.
	 */
	private static AssetManager loader = null;
	/**
	 * True while atlases or regions are being built; it returns to false only when
	 * loadAtlasesAsync's posted task or loadRegions finishes without throwing.
	 */
	public static boolean loading = false;

	public static byte[] keyData = null;

	public static TextureRegion placeholder = null;

	/* ******************************************************************** */
	/* ***************************** BITMAP FONT ************************** */
	/* ******************************************************************** */
	public static BitmapFont mainFont, titleFont, secondaryFont;

	/* ******************************************************************** */
	/* ****************************** SOUNDS ****************************** */
	/* ******************************************************************** */

	public static Sound dropSound, matchSound, linearMatchSound, buttonSound, crackSound,
			explodeSound, gummiSound, starSound, rollSound, winSound, jellySound, gumSound;

	public static float shiftX;

	/**
	 * Loads Atlases
	 * 
	 */
	public static void loadAtlasesAsync() {
		loading = true;         
		loader = new AssetManager();
		
		try {
			Gdx.app.log("Assets", "loading image");
			// The worker thread does nothing but hand a task to the render thread, so the atlas
			// building below still runs on the render thread, at a later frame.
			new Thread(new Runnable() {
				@Override
				public void run() {
					// libGDX runs posted runnables on the rendering thread, where the GL context
					// exists, which TextureAtlas needs to upload its page textures.
					Gdx.app.postRunnable(new Runnable() {
						@Override
						public void run() {
							try {
								// Atlases are built in the order share, main, game; if one throws,
								// the later ones are not built and keep their previous value.
								sharePack = new TextureAtlas(ProfileStorage
										.loadAtlasData("share_pack"));
								mainPack = new TextureAtlas(ProfileStorage
										.loadAtlasData("main_pack"));
								gamePack = new TextureAtlas(ProfileStorage
										.loadAtlasData("game_pack"));
								// Cleared only after all three atlases exist, so callers can poll
								// loading to know when loadRegions may run.
								loading = false;
								
							}catch (InvalidKeyException e) {
								// Each checked failure is only printed, so loading stays true and
								// nothing tells the caller that the atlases are incomplete.
								e.printStackTrace();
							}catch (NoSuchAlgorithmException e) {
								e.printStackTrace();
							}catch (NoSuchPaddingException e) {
								e.printStackTrace();
							}catch (IOException e) {
								e.printStackTrace();
							}
						}
					});
				}
			}).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Logged as soon as the thread starts, before the posted task has built any atlas.
		Gdx.app.log("Assets", "image loaded");
	}

	/**
	 * Load regions
	 */
	public static void loadRegions(int percent) {
		// If any lookup below throws, loading stays true, because the reset at the end of this
		// method is never reached.
		loading = true;
		particles = new TextureRegion[8];
		// findRegion returns null for a missing name, so the flip call in each loop throws
		// NullPointerException when the atlas lacks, say, "particle7".
		for (int i = 0; i < particles.length; i++) {
			particles[i] = sharePack.findRegion("particle" + i);
			// With both arguments false, flip swaps no texture coordinates, so the region keeps
			// its orientation from the atlas.
			particles[i].flip(false, false);
		}
		items = new TextureRegion[4];
		for (int i = 0; i < items.length; i++) {
			items[i] = sharePack.findRegion("item" + i);
			items[i].flip(false, false);
		}
		modes = new TextureRegion[4];
		for (int i = 0; i < modes.length; i++) {
			modes[i] = sharePack.findRegion("mode" + i);
			modes[i].flip(false, false);
		}
		
		board = sharePack.findRegion("board");
		board.flip(false, false);
		
		startButton = sharePack.findRegion("start_btn");
		startButton.flip(false, false);
		
		freeButton = sharePack.findRegion("free");
		freeButton.flip(false, false);
		
		// From here on regions come from mainPack; share_pack supplied only the particles, items,
		// modes, board, start and free regions above.
		stars = new TextureRegion[3];
		for (int i = 0; i < stars.length; i++) {
			stars[i] = mainPack.findRegion("star" + i);
			stars[i].flip(false, false);
		}
		starsEmpty = new TextureRegion[3];
		for (int i = 0; i < starsEmpty.length; i++) {
			starsEmpty[i] = mainPack.findRegion("star_empty" + i);
			starsEmpty[i].flip(false, false);
		}
		
		// Seven help pages, named how_to_play0 to how_to_play6.
		howToPlay = new TextureRegion[7];
		for (int i = 0; i < howToPlay.length; i++) {
			howToPlay[i] = mainPack.findRegion("how_to_play" + i);
			howToPlay[i].flip(false, false);
		}
		
		stageCandies = new TextureRegion[5];
		for (int i = 0; i < stageCandies.length; i++) {
			stageCandies[i] = mainPack.findRegion("stage_candy" + i);
			stageCandies[i].flip(false, false);
		}
		
		slotMachineButtons = new TextureRegion[2];
		slotMachineButtons[0] = mainPack.findRegion("slot_machine_btn0");
		slotMachineButtons[0].flip(false, false);
		slotMachineButtons[1] = mainPack.findRegion("slot_machine_btn1");
		slotMachineButtons[1].flip(false, false);
		
		slotStars = new TextureRegion[2];
		slotStars[0] = mainPack.findRegion("slot_star0");
		slotStars[0].flip(false, false);
		slotStars[1] = mainPack.findRegion("slot_star1");
		slotStars[1].flip(false, false);
		
		titles = new TextureRegion[2];
		titles[0] = mainPack.findRegion("title0");
		titles[0].flip(false, false);
		titles[1] = mainPack.findRegion("title1");
		titles[1].flip(false, false);
		
		mainBackground = mainPack.findRegion("main_bg0");
		mainBackground.flip(false, false);
		
		slotMachines = new TextureRegion[2];
		slotMachines[0] = mainPack.findRegion("slot_machine0");
		slotMachines[0].flip(false, false);
		slotMachines[1] = mainPack.findRegion("slot_machine1");
		slotMachines[1].flip(false, false);
		
		helpButton = mainPack.findRegion("help_btn");
		helpButton.flip(false, false);
		
		settingsButton = mainPack.findRegion("settings_btn");
		settingsButton.flip(false, false);
		
		soundOnButton = mainPack.findRegion("sound_on_btn");
		soundOnButton.flip(false, false);
		
		soundOffButton = mainPack.findRegion("sound_off_btn");
		soundOffButton.flip(false, false);
		
		musicOnButton = mainPack.findRegion("music_on_btn");
		musicOnButton.flip(false, false);
		
		musicOffButton = mainPack.findRegion("music_off_btn");
		musicOffButton.flip(false, false);
		
		lock = mainPack.findRegion("lock");
		lock.flip(false, false);
		

		starCollected = mainPack.findRegion("star_collected");
		starCollected.flip(false, false);

		scroll = mainPack.findRegion("scroll");
		scroll.flip(false, false);
	
		closeButton = mainPack.findRegion("close_btn");
		closeButton.flip(false, false);
		
		backButton = mainPack.findRegion("back_btn");
		backButton.flip(false, false);
		
		scrollbar = mainPack.findRegion("scrollbar");
		scrollbar.flip(false, false);
		
		stageBorder = mainPack.findRegion("stage_border");
		stageBorder.flip(false, false);
		
		slotRoller = mainPack.findRegion("slot_roller");
		slotRoller.flip(false, false);
		
		spinButton = mainPack.findRegion("spin_btn");
		spinButton.flip(false, false);
		
		playButton = mainPack.findRegion("play_btn");
		playButton.flip(false, false);
		
		shareButton = mainPack.findRegion("share_btn");
		shareButton.flip(false, false);

		rateButton = mainPack.findRegion("rate_btn");
		rateButton.flip(false, false);
		
		win = mainPack.findRegion("win");
		win.flip(false, false);
		
		leaderboardButton = mainPack.findRegion("leaderboard_btn");
		leaderboardButton.flip(false, false);
		
		// From here on every region comes from gamePack, so all three atlases must have been built
		// before this method is called.
		buttons = new TextureRegion[3];
		for (int i = 0; i < buttons.length; i++) {
			buttons[i] = gamePack.findRegion("item_btn" + i);
			buttons[i].flip(false, false);
		}
		chocolates = new TextureRegion[3];
		for (int i = 0; i < chocolates.length; i++) {
			chocolates[i] = gamePack.findRegion("chocolate" + i);
			chocolates[i].flip(false, false);
		}
		
		starParticles = new TextureRegion[4];
		for (int i = 0; i < starParticles.length; i++) {
			starParticles[i] = gamePack.findRegion("star_particle" + i);
			starParticles[i].flip(false, false);
		}
		
		finalStars = new TextureRegion[3];
		for (int i = 0; i < finalStars.length; i++) {
			finalStars[i] = gamePack.findRegion("final_star" + i);
			finalStars[i].flip(false, false);
		}
		finalStarsEmpty = new TextureRegion[3];
		for (int i = 0; i < finalStarsEmpty.length; i++) {
			finalStarsEmpty[i] = gamePack.findRegion("final_star_empty" + i);
			finalStarsEmpty[i].flip(false, false);
		}
		candies = new TextureRegion[10];
		for (int i = 0; i < candies.length; i++) {
			candies[i] = gamePack.findRegion("k" + i);
			candies[i].flip(false, false);
		}
		letters = new TextureRegion[5];
		for (int i = 0; i < letters.length; i++) {
			letters[i] = gamePack.findRegion("c" + i);
			letters[i].flip(false, false);
		}
		gums = new TextureRegion[3];
		for (int i = 0; i < gums.length; i++) {
			gums[i] = gamePack.findRegion("gum" + i);
			gums[i].flip(false, false);
		}
		slots = new TextureRegion[2];
		slots[0] = gamePack.findRegion("slot0");
		slots[0].flip(false, false);
		slots[1] = gamePack.findRegion("slot1");
		slots[1].flip(false, false);
		
		hammers = new TextureRegion[2];
		hammers[0] = gamePack.findRegion("hammer0");
		hammers[0].flip(false, false);
		hammers[1] = gamePack.findRegion("hammer1");
		hammers[1].flip(false, false);
		
		gameBackground = gamePack.findRegion("gamebg0");
		gameBackground.flip(false, false);
		
		block = gamePack.findRegion("block");
		block.flip(false, false);
		
		replayButton = gamePack.findRegion("replay_btn");
		replayButton.flip(false, false);
		
		menuButton = gamePack.findRegion("menu_btn");
		menuButton.flip(false, false);
		
		pauseButton = gamePack.findRegion("pause_btn");
		pauseButton.flip(false, false);
		
		jelly = gamePack.findRegion("jelly");
		jelly.flip(false, false);

		scorebar = gamePack.findRegion("scorebar");
		scorebar.flip(false, false);
		
		gummi = gamePack.findRegion("gummi");
		gummi.flip(false, false);

		bubbleGum = gamePack.findRegion("bubble_gum");
		bubbleGum.flip(false, false);

		complete = gamePack.findRegion("complete");
		complete.flip(false, false);
		
		nextButton = gamePack.findRegion("next_btn");
		nextButton.flip(false, false);
		
		outOfMoves = gamePack.findRegion("out_of_move");
		outOfMoves.flip(false, false);
		
		outOfTime = gamePack.findRegion("out_of_time");
		outOfTime.flip(false, false);
		
		barStar = gamePack.findRegion("bar_star");
		barStar.flip(false, false);
		
		barStarEmpty = gamePack.findRegion("bar_star_empty");
		barStarEmpty.flip(false, false);
	
		failed = gamePack.findRegion("failed");
		failed.flip(false, false);
		
		checkedBox = gamePack.findRegion("checked_box");
		checkedBox.flip(false, false);
		
		checkBox = gamePack.findRegion("check_box");
		checkBox.flip(false, false);
		
		statusBorder = gamePack.findRegion("status_border");
		statusBorder.flip(false, false);
		
		yummy = gamePack.findRegion("yummy");
		yummy.flip(false, false);
		
		bubble = gamePack.findRegion("bubble");
		bubble.flip(false, false);
		
		itemBorder = gamePack.findRegion("item_border");
		itemBorder.flip(false, false);
		
		slotHighlight = gamePack.findRegion("slot_highlight");
		slotHighlight.flip(false, false);
		
		character = gamePack.findRegion("character");
		character.flip(false, false);
	
		dialogBox = gamePack.findRegion("dialogbox");
		dialogBox.flip(false, false);
		
		characterMask = gamePack.findRegion("character_mask");
		characterMask.flip(false, false);
		
		dialogBoxMask = gamePack.findRegion("dialogbox_mask");
		dialogBoxMask.flip(false, false);
		
		check = gamePack.findRegion("check");
		check.flip(false, false);
		
		cloud = gamePack.findRegion("cloud");
		cloud.flip(false, false);
		
		scoreBorder = gamePack.findRegion("score_border");
		scoreBorder.flip(false, false);
		
		yesButton = gamePack.findRegion("yes_btn");
		yesButton.flip(false, false);
		
		noButton = gamePack.findRegion("no_btn");
		noButton.flip(false, false);
		
		pointer = gamePack.findRegion("pointer");
		pointer.flip(false, false);
		
		hint = gamePack.findRegion("hint");
		hint.flip(false, false);
		
		bonusTime = gamePack.findRegion("bonus_time");
		bonusTime.flip(false, false);
		
		slotMask = gamePack.findRegion("slot_mask");
		slotMask.flip(false, false);
		
		dropPoint = gamePack.findRegion("drop_point");
		dropPoint.flip(false, false);

		// The blank texture and sounds are created on every call, so calling loadRegions twice
		// replaces them without releasing the earlier ones.
		createBlankTexture();
		loadSounds();
		// Reached only when every region was found and both helper calls returned.
		loading = false;
	}
	
	public static void loadFonts() {
		// A fresh manager, loaded synchronously, so the fonts are ready when this method returns.
		loader = new AssetManager();
		BitmapFontLoader.BitmapFontParameter params = new BitmapFontLoader.BitmapFontParameter();
		// Flipped glyphs suit a y-down camera, the same orientation that loadLoadingScreen gives
		// loadScreen with flip(false, true).
		params.flip = true;
		loader.load("data/font0.fnt", BitmapFont.class, params);
		loader.load("data/font1.fnt", BitmapFont.class, params);
		loader.load("data/font2.fnt", BitmapFont.class, params);
		// Blocks the calling thread until all three font files and their page textures are loaded.
		loader.finishLoading();
		mainFont = loader.get("data/font0.fnt", BitmapFont.class);
		// Linear filtering smooths glyphs when a font is drawn scaled, as drawText does at 0.9.
		mainFont.getRegion().getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		secondaryFont = loader.get("data/font1.fnt", BitmapFont.class);
		secondaryFont.getRegion().getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		titleFont = loader.get("data/font2.fnt", BitmapFont.class);
		titleFont.getRegion().getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

	}


	/**
	 * Load sounds
	 */
	public static void loadSounds() {
	
			// Each Sound is decoded fully into memory for short effects; these must exist before
			// dispose runs, since dispose releases every one.
			dropSound = Gdx.audio.newSound(Gdx.files
					.internal("data/drop.ogg"));
			matchSound = Gdx.audio.newSound(Gdx.files
					.internal("data/match.ogg"));
			linearMatchSound = Gdx.audio.newSound(Gdx.files
					.internal("data/linear_match.ogg"));
			buttonSound = Gdx.audio.newSound(Gdx.files
					.internal("data/button.ogg"));
			crackSound = Gdx.audio.newSound(Gdx.files
					.internal("data/crack.ogg"));
			explodeSound = Gdx.audio.newSound(Gdx.files
					.internal("data/explode.ogg"));
			gummiSound = Gdx.audio.newSound(Gdx.files
					.internal("data/gummi.ogg"));
			starSound = Gdx.audio.newSound(Gdx.files
					.internal("data/star.ogg"));
			rollSound = Gdx.audio.newSound(Gdx.files
					.internal("data/roll.ogg"));
			winSound = Gdx.audio.newSound(Gdx.files
					.internal("data/win.ogg"));
			jellySound = Gdx.audio.newSound(Gdx.files
					.internal("data/jelly.ogg"));
			gumSound = Gdx.audio.newSound(Gdx.files
					.internal("data/gum.ogg"));
			
			// Music is streamed from the file rather than held in memory, which suits the long
			// looping track.
			backgroundMusic = Gdx.audio.newMusic(Gdx.files
					.internal("data/music_loop.ogg"));
		
	}

	/** This will load loading-screen assets only **/
	public static void loadLoadingScreen() {
		loader = new AssetManager();
		TextureLoader.TextureParameter params = new TextureLoader.TextureParameter();
		// Only the minifying filter is set; magnification keeps the loader's default.
		params.minFilter = Texture.TextureFilter.Linear;
		loader.load("data/load.png", Texture.class, params);
		loader.finishLoading();
		loadScreen = new TextureRegion(loader.get("data/load.png", Texture.class));
		// A vertical flip matches the y-down drawing that the flipped fonts also assume.
		loadScreen.flip(false, true);
	}

	public static void createBlankTexture() {
		// A zero blankSize makes a zero-sized pixmap, so the size must be set beforehand.
		Pixmap pixmap = new Pixmap((int) Assets.blankSize.x,
				(int) Assets.blankSize.y, Pixmap.Format.RGBA8888);
		// Opaque black; fill paints every pixel with this colour.
		pixmap.setColor(0, 0, 0, 1);
		pixmap.fill();
		Assets.blankTexture = new Texture(pixmap);
		// The Texture has already taken the pixel data, so the pixmap can be released here.
		pixmap.dispose();
	}
	
	public static void drawText(SpriteBatch batch, String text, float x, float y){
		// The layout below is measured at this 0.9 scale, so the centring matches the size that is
		// drawn.
		mainFont.getData().setScale(0.9f);
		// Measures the text so x can act as its horizontal centre, e.g. a 200-pixel-wide line at x
		// 360 starts at 260.
		GlyphLayout layout = new GlyphLayout(mainFont, text);
		// Visible for the first 600 ms of every second and hidden for the remaining 400; at 12345
		// ms the remainder 345 draws the text, at 12750 ms the remainder 750 skips it.
		if (TimeUtils.millis() % 1000 < 600){//blinking
			mainFont.draw(batch, text, x - layout.width/2, y);
		}
		// Restores the shared font to scale 1 so other users of mainFont draw at normal size.
		mainFont.getData().setScale(1);
	}

	/**
	 * Dispose assets
	 */
	public static void dispose() {
		// Every atlas, sound, font and texture field used here must be non-null, so this may run
		// only after loadAtlasesAsync, loadRegions, loadFonts and createBlankTexture have
		// completed.
		sharePack.dispose();
		mainPack.dispose();
		gamePack.dispose();
		// Sounds and music were created by loadSounds, which only loadRegions calls, so that
		// method must have completed.
		dropSound.dispose();
		matchSound.dispose();
		linearMatchSound.dispose();
		buttonSound.dispose();
		crackSound.dispose();
		explodeSound.dispose();
		gummiSound.dispose();
		starSound.dispose();
		rollSound.dispose();
		winSound.dispose();
		jellySound.dispose();
		gumSound.dispose();
		backgroundMusic.dispose();
		blankTexture.dispose();
		// Each font is released through the texture of its first region rather than through the
		// font's own dispose.
		mainFont.getRegion().getTexture().dispose();
		secondaryFont.getRegion().getTexture().dispose();
		titleFont.getRegion().getTexture().dispose();
		Gdx.app.log("Assets", "assets disposed");
	}

}
