/*
 * Shows a looping "LOADING" caption while the player profile, sounds and texture atlases load,
 * then switches to MenuScreen. The work is spread over render frames. The first frame only draws
 * the caption. The second runs the blocking loads and starts the asynchronous atlas load. Later
 * frames wait for Assets.loading to turn false, then load regions, set state to 1 and arm a 300 ms
 * deadline. goToMenu switches screens only after that deadline has passed and while state is 1.
 */
package game.board;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.Screen;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.utils.TimeUtils;

import app.effects.Assets;
import app.effects.Background;
import app.effects.GameProfile;
import app.effects.ProfileStorage;
import app.effects.SoundManager;

public class LoadingScreen implements Screen,InputProcessor
{    
    private SpriteBatch batch;
    private OrthographicCamera camera;
    private String text;
    private boolean fading=true;
    private boolean fadeEnabled=false;
    private float alpha=1;
	private float progress=0;
	private boolean loaded=false;
	private boolean started=false;
	/**
	 * Set to 1 once regions are loaded; goToMenu refuses to switch until then.
	 */
	private int state=0;
	/**
	 * Millisecond time after which render calls goToMenu. 0 means not armed yet, which also stops
	 * the load-complete branch from running a second time.
	 */
	private long deadline=0;
	
    Background game;

    public LoadingScreen(Background game) 
    {
		this.game=game;
		Assets.loadFonts();
		Assets.loadLoadingScreen();	
    }

    @Override
    public void resize(int width, int height) {
    }

    private void goToMenu()
    {
        if(state==1) game.setScreen(new MenuScreen(game));
    }
    
	private void drawLogoFade (float delta, boolean isFadingOut)
	{
		batch.setColor(1,1,1,alpha);
		batch.draw(Assets.blankTexture,0,0);
		
		if (isFadingOut)
		{
			if (alpha - delta > 0)
			{
				alpha -= delta;
			}
			else 
			{
				fading = false;
				alpha = 0;
			}
		}
		
		else 
		{
			if (alpha + delta*2 < 1)
			{
				alpha += delta*2;
			}				
			else
			{
				alpha = 1; 
			}
		}
		
		batch.setColor(1,1,1,1);
	}
	
	/**
	 * Recomputes star ratings for each stage below GameProfile.maxStage, once per install. The
	 * "fixed0" flag is written only after saveGame, so a failure before that, such as parseInt
	 * throwing on a malformed field, lets it run again on the next launch.
	 */
	private void fixStageRatings() 
	{	
		Preferences prefs = Gdx.app.getPreferences("lcm-preferences");
		if (prefs.contains("fixed0") && prefs.getBoolean("fixed0"))
		{
			return;
		}
		Gdx.app.log(null,"fixing bug0, max stage:"+GameProfile.maxStage);
		
		int perfect;
		for (int i  = 0 ; i < GameProfile.maxStage; ++i) 
		{
			String text = ProfileStorage.loadStageText(i);
			if (text!=null)
			{
				// Only the first ';'-separated segment is read, and its fourth comma field is
				// taken as the perfect score.
				String parts[] = text.split(";")[0].split(",");
				perfect = Integer.parseInt(parts[3]);
			}
			else 
				perfect=0;
			// With perfect 1000, a highscore of 2000 or more gives 3 stars, 1500 to 1999 gives 2,
			// and anything lower gives 1. With no stage text, perfect is 0, so a highscore of zero
			// or more gets 3 stars.
			if(GameProfile.highscores[i] >= 2f*perfect)
			{
				GameProfile.stars [i] = 3;
			}
			else if(GameProfile.highscores[i] >= 1.5f*perfect)
			{
				GameProfile.stars [i] = 2;
			}
			else 
			{
				GameProfile.stars [i] = 1;
			}
		}
		
		GameProfile.saveGame();
		prefs.putBoolean("fixed0", true);
		prefs.flush();
	}
    
    @Override
    public void render(float delta) {
		camera.update();
							
		Gdx.gl.glClearColor(0,0,0,1);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

		Gdx.gl.glViewport((int)Assets.viewport.x,(int)Assets.viewport.y,(int)Assets.viewport.width,(int)Assets.viewport.height);
		
		batch.setProjectionMatrix(camera.combined);

		if (deadline!=0 && deadline < TimeUtils.millis())
			goToMenu();
		
		batch.begin();	
		
		batch.draw(Assets.loadScreen,310,1150);
		
		
		// progress wraps within [0, 500) at 300 per second, so the dots cycle about every 1.67 s.
		// At 250 the loop runs for i = 0, 1, 2 and adds three dots; the most it can add is five.
		progress = (progress + delta*300)%500;
		text="LOADING";
		for(int i = 0 ; i < progress/100 ; ++i)
			text+=".";
		Assets.mainFont.getData().setScale(1);
		Assets.mainFont.draw(batch,text,380,1150);
		
		// Assets.loading must be false, so the async atlas load has finished before loadRegions is
		// called.
		if (loaded && !Assets.loading && deadline==0)
		{
			Assets.loadRegions(0);
			deadline = TimeUtils.millis()+300;
			state=1;
		}
		else if(!loaded && started)
		{
			GameProfile.ensureLoaded();
			fixStageRatings();
			SoundManager.load();
			Assets.loadAtlasesAsync();
			loaded=true;
		}
		
		if (!started) started=true;
		if(fadeEnabled)
			drawLogoFade(delta, fading);
		batch.end();
    }

    @Override
    public void show() 
    {
        batch = new SpriteBatch();
        camera = new OrthographicCamera(720, 1280);
		// yDown true puts the origin at the top-left, so y = 1150 lies near the bottom of the
		// 1280-high world.
		camera.setToOrtho(true, 720, 1280);
        
		Gdx.input.setInputProcessor(this);
		state = 0;
    }

    @Override
    public void hide() {
    
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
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
}
