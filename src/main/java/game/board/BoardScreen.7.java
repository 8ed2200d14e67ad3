package game.board;

import core.Drawable;
import core.Game;
import core.Renderable;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.utils.TimeUtils;

import app.effects.Assets;
import app.effects.Creature;
import app.effects.EffectEmitter;
import app.effects.FloatingLabel;
import app.effects.FrameAnimation;
import app.effects.GameProfile;
import app.effects.ProgressBar;
import app.effects.PulseSprite;
import app.effects.SoundManager;
import app.effects.SpriteEffect;
import app.effects.TimedButton;
import java.util.ArrayList;
import java.util.List;

/**
 * Board screen for one level. render drives the whole level frame by frame: intro, play, the
 * end-of-level phases and the result screen. Phase 0 is play, phases above 0 end the level, and
 * phases 6 to 10 reveal the result.
 */
public class BoardScreen implements Renderable, Drawable {

    private int rowCount = 8;
    private int columnCount = 8;
    private TimedButton grid[][];


    private int movesLeft;

    private List tiles;
    private List animations;
    private List fallingList;
    /**
     * Because this list is static, it is shared by every BoardScreen and by any other code that
     * reaches it. The grid adds emitters here when a cell times out.
     */
    public static final List effects = new ArrayList();
    private List effects2;

    private SpriteEffect banner;
    private boolean active2 = true;
    private int phase = 0;

    /**
     * Milliseconds left in a timed level; 120000 is two minutes.
     */
    private long timeLeft = 120000;

    private long lastTime = 0;

    private long bonusUntilMs = 0;

    private long comboTimeMs = 0;

    private int hintIndex;
    private int bonusCount2;
    private GlyphLayout layout;

    private int level;
    private boolean paused = false;
    private boolean scoreSaved = false;
    private boolean customShader = false;
    private FrameBuffer frameBuffer;
    private ShaderProgram shader;
    final String vertText = Game.files.internal("data/vertexShader.glsl").readString();
    final String fragText = Game.files.internal("data/pixelShader.glsl").readString();

    private FrameAnimation cellAtlas;
    private EffectEmitter boardRect;
    private boolean doubleBonus;
    private boolean active = true;
    private float speed = 1;

    private int activeItem;

    private boolean animating2;
    private int dragOffsetX;
    private int dragOffsetY;
    private PulseSprite backButton;
    private PulseSprite background;
    private PulseSprite bottomLayer;
    private PulseSprite frame;
    private PulseSprite backdrop;
    private PulseSprite[] levelButtons;
    private PulseSprite overlay;

    /**
     * -1 means no tutorial step. Values 0 to 4 select the cells cut out of the tutorial mask.
     */
    private int selectedIndex = -1;
    /**
     * Time of the last clock sample. 0 means the next frame only takes a sample.
     */
    private long animEnd = 0;
    private long cascadeTimerMs = 0;

    private float displayScore;
    private int currentScore;
    private int clearedCount;
    private long elapsed = 0;
    private String levelName;
    private int candyIndex;
    private SpriteBatch batch;
    private int colorCount;
    private ProgressBar animator;
    private int combo = 0;
    private boolean hasMoves;
    private int dropTotal;
    private int[][] goals;
    private int levelType;
    private PulseSprite flashSprite;
    private EffectEmitter[] obstacles;
    private float fadeAlpha;
    private boolean debugMode = false;
    private boolean hintShown = false;

    private long start2;

    /**
     * Draws one frame: the board, the HUD, the tutorial mask and the level overlays.
     */
    @Override
    public void render(float delta) {
        Assets.camera.update();
        Game.gl.glClearColor(0, 0, 0, 1);
        Game.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        Game.gl.glViewport((int) Assets.viewport.x, (int) Assets.viewport.y, (int) Assets.viewport.width, (int) Assets.viewport.height);
        batch.setProjectionMatrix(Assets.camera.combined);

        // A timed level whose clock ran out during play ends here with startLevel(false). This
        // check comes before the clock is advanced, so the end is seen one frame after timeLeft
        // reaches 0.
        if(doubleBonus && timeLeft<=0 && phase==0) {
            startLevel(false);
        } else if(phase<=4 &&  !active && !paused) {
            if(elapsed<2000 ) {
                if(!GameProfile.tutorialSeen) {

                    // animEnd holds the time of the previous sample. The first frame only records
                    // it, so time before the intro began is not counted. While hintShown is set,
                    // neither elapsed nor animEnd changes.
                    if(animEnd==0){
                        animEnd = TimeUtils.millis();
                    } else if(!hintShown) {
                        elapsed += TimeUtils.millis() - animEnd;
                        animEnd = TimeUtils.millis();
                    }

                    // At 2000 ms the sample time is reset so the game clock below starts from a
                    // fresh sample. The tutorial mask is turned on only if a tutorial step is
                    // selected.
                    if(elapsed>=2000) {
                        animEnd = 0;
                        if(selectedIndex>=0) customShader = true;
                    }

                }

            } else if(Assets.startTime==0 && animEnd==0) {
                animEnd = TimeUtils.millis();
            } else if(!hintShown) {
                Assets.startTime += TimeUtils.millis() - animEnd;

                // The countdown of timed levels runs only in phase 0 and stops while a cascade is
                // scheduled. It is clamped at 0 so the HUD never shows a negative value.
                if (doubleBonus && phase==0 && cascadeTimerMs==0) {
                    timeLeft -= TimeUtils.millis() - animEnd;
                    if(timeLeft<0) {
                        timeLeft = 0;
                    }
                }
                animEnd = TimeUtils.millis();
            }
        }


        if(hintShown) {
            fadeAlpha = delta;
            delta = 0;
        }

        // Past phase 4 the result screen runs on its own clock. fadeAlpha keeps the real frame
        // time for the result sprites, while delta is zeroed so board pieces stop moving. On the
        // first such frame animEnd only records the sample time.
        if(phase>4) {
            fadeAlpha = delta;

            if(comboTimeMs==0&&animEnd==0) {
                animEnd = TimeUtils.millis();
            } else {
                comboTimeMs += TimeUtils.millis() - animEnd;
                animEnd = TimeUtils.millis();
            }

            // Phase is rebuilt from comboTimeMs on every frame: 0 ms gives 6, 800 ms gives 7, 1600
            // ms gives 8, 2400 ms gives 9 and 3200 ms gives 10. Any assignment to phase further
            // down therefore lasts only for the rest of this frame. The int cast applies to
            // comboTimeMs before the division.
            phase = 6 + ((int) comboTimeMs/800);
            delta = 0;
        }


        // lastTime is an absolute TimeUtils.millis() deadline, and zero disables it. Once it has
        // passed, goToNextScreen is called before anything is drawn.
        if(lastTime!=0&&lastTime<TimeUtils.millis()) {
            goToNextScreen();
        }

        // Tutorial pass. The mask is drawn with the default shader into the frame buffer, which is
        // cleared to mid grey. The visible pass then switches to the custom shader, which reads
        // the mask from texture unit 1. The mask is skipped while the level overlay is shown.
        if(customShader &&  !hintShown) {
            // start new FBO
            Game.gl.glClearColor(0.5f, 0.5f, 0.5f, 1);
            frameBuffer.begin();
            Game.gl.glViewport((int) Assets.viewport.x, (int) Assets.viewport.y, (int) Assets.viewport.width, (int) Assets.viewport.height);
            batch.setProjectionMatrix(Assets.camera.combined);

            batch.setShader(SpriteBatch.createDefaultShader());
            // This clear uses the grey set above, because the frame buffer is bound at this point.
            Game.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

            batch.begin();

            Matrix4 matrix = new Matrix4();

            matrix.K(Assets.scale, 0, 0);
            batch.setTransformMatrix(matrix);

            // Each tutorial step cuts out a fixed set of cells, indexed grid[row][col]. Step 4
            // reaches grid[5][6], so the board needs at least 6 rows and 7 columns. A step outside
            // 0 to 4 draws no cells, only the dialog and character masks.
            if(selectedIndex==0) {
                batch.draw(Assets.slotMask, grid[3][2].centerX-Assets.slotMask.getRegionWidth()/2
                        , grid[3][2].centerY-Assets.slotMask.getRegionHeight()/2 );
                batch.draw(Assets.slotMask, grid[3][3].centerX-Assets.slotMask.getRegionWidth()/2
                        , grid[3][3].centerY-Assets.slotMask.getRegionHeight()/2 );
                batch.draw(Assets.slotMask, grid[3][4].centerX-Assets.slotMask.getRegionWidth()/2
                        , grid[3][4].centerY-Assets.slotMask.getRegionHeight()/2 );
                batch.draw(Assets.slotMask, grid[2][4].centerX-Assets.slotMask.getRegionWidth()/2
                        , grid[2][4].centerY-Assets.slotMask.getRegionHeight()/2 );
            } else if(selectedIndex==1) {


                batch.draw(Assets.slotMask, grid[3][2].centerX-Assets.slotMask.getRegionWidth()/2
                        , grid[3][2].centerY-Assets.slotMask.getRegionHeight()/2 );
                batch.draw(Assets.slotMask, grid[3][3].centerX-Assets.slotMask.getRegionWidth()/2
                        , grid[3][3].centerY-Assets.slotMask.getRegionHeight()/2 );
                batch.draw(Assets.slotMask, grid[3][4].centerX-Assets.slotMask.getRegionWidth()/2
                        , grid[3][4].centerY-Assets.slotMask.getRegionHeight()/2 );
                batch.draw(Assets.slotMask, grid[3][5].centerX-Assets.slotMask.getRegionWidth()/2
                        , grid[3][5].centerY-Assets.slotMask.getRegionHeight()/2 );

                batch.draw(Assets.slotMask, grid[2][4].centerX-Assets.slotMask.getRegionWidth()/2
                        , grid[2][4].centerY-Assets.slotMask.getRegionHeight()/2 );

            } else if(selectedIndex==2) {

                batch.draw(Assets.slotMask, grid[3][2].centerX-Assets.slotMask.getRegionWidth()/2
                        , grid[3][2].centerY-Assets.slotMask.getRegionHeight()/2 );
                batch.draw(Assets.slotMask, grid[3][3].centerX-Assets.slotMask.getRegionWidth()/2
                        , grid[3][3].centerY-Assets.slotMask.getRegionHeight()/2 );
                batch.draw(Assets.slotMask, grid[3][4].centerX-Assets.slotMask.getRegionWidth()/2
                        , grid[3][4].centerY-Assets.slotMask.getRegionHeight()/2 );
                batch.draw(Assets.slotMask, grid[3][5].centerX-Assets.slotMask.getRegionWidth()/2
                        , grid[3][5].centerY-Assets.slotMask.getRegionHeight()/2 );

                batch.draw(Assets.slotMask, grid[2][4].centerX-Assets.slotMask.getRegionWidth()/2
                        , grid[2][4].centerY-Assets.slotMask.getRegionHeight()/2 );
                batch.draw(Assets.slotMask, grid[4][4].centerX-Assets.slotMask.getRegionWidth()/2
                        , grid[4][4].centerY-Assets.slotMask.getRegionHeight()/2 );

            } else  if(selectedIndex==3){

                batch.draw(Assets.slotMask, grid[2][3].centerX-Assets.slotMask.getRegionWidth()/2
                        , grid[2][3].centerY-Assets.slotMask.getRegionHeight()/2 );
                batch.draw(Assets.slotMask, grid[2][4].centerX-Assets.slotMask.getRegionWidth()/2
                        , grid[2][4].centerY-Assets.slotMask.getRegionHeight()/2 );
                batch.draw(Assets.slotMask, grid[3][3].centerX-Assets.slotMask.getRegionWidth()/2
                        , grid[3][3].centerY-Assets.slotMask.getRegionHeight()/2 );
                batch.draw(Assets.slotMask, grid[3][4].centerX-Assets.slotMask.getRegionWidth()/2
                        , grid[3][4].centerY-Assets.slotMask.getRegionHeight()/2 );

                batch.draw(Assets.slotMask, grid[4][3].centerX-Assets.slotMask.getRegionWidth()/2
                        , grid[4][3].centerY-Assets.slotMask.getRegionHeight()/2 );
                batch.draw(Assets.slotMask, grid[4][4].centerX-Assets.slotMask.getRegionWidth()/2
                        , grid[4][4].centerY-Assets.slotMask.getRegionHeight()/2 );

            } else if(selectedIndex==4) {

                batch.draw(Assets.slotMask, grid[5][2].centerX-Assets.slotMask.getRegionWidth()/2
                        , grid[5][2].centerY-Assets.slotMask.getRegionHeight()/2 );
                batch.draw(Assets.slotMask, grid[5][3].centerX-Assets.slotMask.getRegionWidth()/2
                        , grid[5][3].centerY-Assets.slotMask.getRegionHeight()/2 );
                batch.draw(Assets.slotMask, grid[5][4].centerX-Assets.slotMask.getRegionWidth()/2
                        , grid[5][4].centerY-Assets.slotMask.getRegionHeight()/2 );

                batch.draw(Assets.slotMask, grid[5][5].centerX-Assets.slotMask.getRegionWidth()/2
                        , grid[5][5].centerY-Assets.slotMask.getRegionHeight()/2 );

                batch.draw(Assets.slotMask, grid[5][6].centerX-Assets.slotMask.getRegionWidth()/2
                        , grid[5][6].centerY-Assets.slotMask.getRegionHeight()/2 );

                batch.draw(Assets.slotMask, grid[4][4].centerX-Assets.slotMask.getRegionWidth()/2
                        , grid[4][4].centerY-Assets.slotMask.getRegionHeight()/2 );

            }

            drawRegionCentered(Assets.dialogBoxMask, 310, 1120, 1, 0);
            drawRegionCentered(Assets.characterMask, 620, 1150, 1, 0);



            batch.end();
            frameBuffer.end();
            // The clear colour goes back to black before the screen is cleared for the visible
            // pass.
            Game.gl.glClearColor(0, 0, 0, 1);
            Game.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
            Game.gl.glViewport((int) Assets.viewport.x, (int) Assets.viewport.y, (int) Assets.viewport.width, (int) Assets.viewport.height);
            batch.setProjectionMatrix(Assets.camera.combined);
            batch.setShader(this.shader);
            batch.begin();
            frameBuffer.getColorBufferTexture().bind(1); // mask texture to texture unit 1
            // Unit 0 is bound last so it stays the active unit. SpriteBatch binds its own textures
            // to the active unit, while the shader reads the mask from unit 1.
            Assets.blankTexture.bind(0);
        } else {
            batch.begin();
        }

        batch.setColor(1, 1, 1, speed);
        drawRegionCentered(Assets.gameBackground, 360, 640, 1.253f, 0);
        batch.setColor(1, 1, 1, 1);
        Matrix4 matrix = new Matrix4();
        matrix.K(Assets.scale, 0, 0);
        batch.setTransformMatrix(matrix);


        this.boardRect.updateAndDraw(batch, delta);

        batch.draw(Assets.scoreBorder, 55, 19);

        // The board is drawn only after the 2000 ms intro has run.
        if (elapsed >= 2000) {

            // This local hides the field of the same name. It is true once a set bonus time has
            // passed on the game clock, and it is passed to every piece's render call.
            boolean active2 = false;
            if (bonusUntilMs > 0 && bonusUntilMs < Assets.startTime) {
                active2 = true;
            }

            for (int row = 0; row < rowCount; row++) {

                for (int col = 0; col < columnCount; col++) {

                    // Inactive cells, and cells still covered by chocolate, get a slot background.
                    // The plain slot alternates between two textures by column parity.
                    if (!grid[row][col].active || grid[row][col].pendingCount > 0) {

                        if (grid[row][col].enabled) {
                            drawRegionCentered(Assets.slotHighlight, grid[row][col].centerX, grid[row][col].centerY, 1, 0);
                        } else {
                            drawRegionCentered(Assets.slots[col % 2], grid[row][col].centerX, grid[row][col].centerY, 1, 0);
                        }

                    }

                    if (grid[row][col].checkTimeout()) {
                        effects.add(new EffectEmitter(grid[row][col].centerX, grid[row][col].centerY, 0, 0, 10, 8));
                    }

                    // The chocolate texture index is pendingCount - 1, so pendingCount must stay
                    // between 1 and the length of Assets.chocolates. An active cell without
                    // chocolate skips the gummy layers and drop point below.
                    if (grid[row][col].active && grid[row][col].pendingCount > 0) {
                        drawRegionCentered(Assets.chocolates[grid[row][col].pendingCount - 1], grid[row][col].centerX, grid[row][col].centerY, 1, 0);
                    } else if (grid[row][col].active) {
                        continue;
                    }

                    if (grid[row][col].delay > 0) {

                        // One gummy texture is drawn per remaining layer, with layers after the
                        // first at 0.7 alpha. The colour is reset afterwards so later draws are
                        // opaque.
                        for (int shadowIndex = 0; shadowIndex < grid[row][col].delay; shadowIndex++) {

                            if (shadowIndex > 0) batch.setColor(1, 1, 1, 0.7f);
                            drawRegionCentered(Assets.gummi, grid[row][col].centerX, grid[row][col].centerY, 1, 0);

                        }

                        batch.setColor(1, 1, 1, 1);
                    }

            // In levelType 3 the bottom row shows a drop point at a fixed height of 1030.
            if(levelType==3&&row==rowCount-1) {
                if(!grid[row][col].active || grid[row][col].pendingCount>0)
                    drawRegionCentered(Assets.dropPoint, grid[row][col].centerX, 1030, 1, 0);
            }

                }
            }

            // chocolate and explotion cap the sounds per frame. At most two landing sounds and
            // three clear sounds play, however many pieces land or clear together.
            for (int row = 0, chocolate = 0, explotion = 0; row < rowCount; row++) {
                for (int col = 0; col < columnCount; col++) {

                    // the candy index is read once, the cell may be cleared further down
                    int index = grid[row][col].candyIndex;
                    if (index == -1) continue;
                    {

                        // A piece's sizeX and sizeY are the row and column of its target cell.
                        // moveToward reports whether the piece moved this frame.
                        boolean changed = ((Creature) tiles.get(index)).moveToward(grid[((Creature) tiles.get(index)).sizeX][((Creature) tiles.get(index)).sizeY].centerX, grid[((Creature) tiles.get(index)).sizeX][((Creature) tiles.get(index)).sizeY].centerY, delta);

                        if(changed&&chocolate<2) {
                            // A moving piece plays the landing sound on the bottom row or over a
                            // hovered cell. The short-circuit keeps sizeX + 1 from being read on
                            // the bottom row.
                            if(((Creature) tiles.get(index)).sizeX==rowCount-1||grid[((Creature) tiles.get(index)).sizeX+1][((Creature) tiles.get(index)).sizeY].hovered) {
                                SoundManager.playSound( 0);
                                chocolate++;
                            } else {
                                // The loop condition does not depend on ix. The loop either stops
                                // at once or runs to the bottom row, where the sound plays once.
                                if(grid[((Creature) tiles.get(index)).sizeX+1][((Creature) tiles.get(index)).sizeY].candyIndex>=0) for(int ix=((Creature) tiles.get(index)).sizeX+1;ix<rowCount && grid[((Creature) tiles.get(index)).sizeX+1][((Creature) tiles.get(index)).sizeY].candyIndex != -1 && isSettled(grid[((Creature) tiles.get(index)).sizeX+1][((Creature) tiles.get(index)).sizeY].candyIndex); ix++){

                                    if (ix == rowCount -1) {
                                        SoundManager.playSound( 0);
                                        chocolate ++;
                                    }
                                }
                            }
                        }
                        if(!((Creature) tiles.get(index)).shadowed) grid[row][col].hovered = false;

                        // render returns true on the frame a piece finishes clearing, so this
                        // block runs once for that piece.
                        if (((Creature) tiles.get(index)).render(batch, delta, active2))
                        {

                            if(explotion<3) {
                                SoundManager.playSound( 1);
                                explotion++;
                            }
                            clearedCount++;

                            if(((Creature) tiles.get(index)).kind>0) {
                                activate(grid[row][col].candyIndex, ((Creature) tiles.get(index)).kind -1, -1);

                                // spawnIndex becomes the score the piece is worth: a base per kind
                                // plus 50 per colour. With colorCount 5, kinds 1 and 2 give 350
                                // and kind 3 gives 550. A kind not listed here, or kind 4 or 14
                                // with reserve left, keeps its old value.
                                if(((Creature) tiles.get(index)).kind<3) {
                                    ((Creature) tiles.get(index)).spawnIndex = 100 + (50 * colorCount);
                                } else if(((Creature) tiles.get(index)).kind==3) {
                                    ((Creature) tiles.get(index)).spawnIndex = 300 + (50 * colorCount);
                                } else if(((Creature) tiles.get(index)).kind==4&&((Creature) tiles.get(index)).reserve==0) {
                                    ((Creature) tiles.get(index)).spawnIndex = 200 + (50 * colorCount);

                                } else if(((Creature) tiles.get(index)).kind==14&&((Creature) tiles.get(index)).reserve==0) {
                                    ((Creature) tiles.get(index)).spawnIndex = 250 + (50 * colorCount);

                                } else if(((Creature) tiles.get(index)).kind==5) {
                                    ((Creature) tiles.get(index)).spawnIndex = 400 + (50 * colorCount);

                                } else if(((Creature) tiles.get(index)).kind==8) {
                                    ((Creature) tiles.get(index)).spawnIndex = 200 + (50 * colorCount);
                                }
                            }
                            {
                                // Collected pieces fly to their goal icon in the HUD, using the
                                // same spacing as the HUD. With three goals stepY is 100, so the
                                // targets are x 500, 400 and 300.
                                if(levelType==1||(levelType==3&&((Creature) tiles.get(index)).kind==0)) {
                                    int stepY = 200;
                                    if(goals.length==2) stepY = 130;
                                    else if(goals.length==3) stepY = 100;
                                    for(int i=0;i<goals.length;i++) {
                                        // subType carries the goal id plus one, so the finished
                                        // flight can find its goal. Ids above 10 are special kinds
                                        // stored as kind + 10: kind 4 maps to goal 14 and subType
                                        // 15. A goal already at 0 gets no flight.
                                        if(goals[i][0]==((Creature) tiles.get(index)).animIndex&&((Creature) tiles.get(index)).kind==0&&goals[i][1]>0) {
                                            SpriteEffect animation = new SpriteEffect((int) ((Creature) tiles.get(index)).posX, (int)  ((Creature) tiles.get(index)).posY, (stepY * -(i+1)) + 600, 100, 0.8f, 1, 500);
                                            animation.subType = ((Creature) tiles.get(index)).animIndex+1;
                                            animation.setTexture(Assets.digits[((Creature) tiles.get(index)).animIndex]);

                                            animations.add(animation);
                                        }  else if(goals[i][0]>10&&((Creature) tiles.get(index)).kind+10==goals[i][0]) {
                                            // A kind 4 piece counts towards its goal only when its
                                            // reserve is 1.
                                            if((((Creature) tiles.get(index)).reserve==1||(((Creature) tiles.get(index)).kind != 4))&&goals[i][1]>0) {
                                                SpriteEffect animation = new SpriteEffect(grid[row][col].centerX, grid[row][col].centerY, (stepY * (i+1)) * -1 + 600, 100, 0.8f, 15, 500);
                                                animation.subType = ((Creature) tiles.get(index)).kind+11;
                                                animation.setTexture(Assets.digits[((Creature) tiles.get(index)).animIndex]);
                                                animations.add(animation);
                                            }
                                        }
                                    }
                                }
                            }

                            {
                                // For plain pieces the score is whatever spawnIndex already held.
                                currentScore += ((Creature) tiles.get(index)).spawnIndex;
                                FloatingLabel animation = new FloatingLabel((int) ((Creature) tiles.get(index)).posX, (int) ((Creature) tiles.get(index)).posY, 1, ((Creature) tiles.get(index)).spawnIndex + "", 0, null);

                                fallingList.add(animation);
                                effects.add(new EffectEmitter((int)  ((Creature) tiles.get(index)).posX, (int)  ((Creature) tiles.get(index)).posY, 0, 0, 8, 2));
                            }



                            clearNeighbors(row, col);

                            if((((Creature) tiles.get(index)).kind ==4||((Creature) tiles.get(index)).kind ==14)&&((Creature) tiles.get(index)).reserve>0) {
                                ((Creature) tiles.get(index)).nextState = ((Creature) tiles.get(index)).kind;
                                ((Creature) tiles.get(index)).chain = 5;
                            }


                            if(grid[row][col].hovered) grid[row][col].hovered = false;

                            // Each clear peels one gummy layer. In levelType 0, goals[0][1] counts
                            // peeled layers against the target in goals[0][0]. The level is won
                            // when they match and the score target is reached.
                            if(grid[row][col].delay>0) {
                                grid[row][col].delay--;

                                effects.add(new EffectEmitter((int) ((Creature) tiles.get(index)).posX, (int)  ((Creature) tiles.get(index)).posY,0, 0, 6, 9));

                                SoundManager.playSound( 5);

                                if(levelType==0) {
                                    goals[0][1]++;
                                    if(goals[0][0]==goals[0][1]&&currentScore>=dropTotal){
                                        startLevel(true);
                                    }
                                }

                            }
                            // A piece with no next state frees its cell. Otherwise it is restarted
                            // with a fresh candyIndex and stays in place.
                            if(((Creature) tiles.get(index)).nextState ==0){
                                grid[row][col].candyIndex = -1;
                            } else {
                                ((Creature) tiles.get(index)).restart(candyIndex);
                                candyIndex++;
                            }

                        }


                        if(debugMode) {



                            Assets.mainFont.getData().setScale(0.8f);
                            Assets.mainFont.draw(batch, "C:" + index, ((Creature) tiles.get(index)).posX - 15, ((Creature) tiles.get(index)).posY + 15);
                            Assets.mainFont.getData().setScale(1);
                        }

                    }



                }

                if(debugMode)
                Assets.mainFont.draw(batch,"R"+row, 5, grid[row][0].centerY);

            }


            if(debugMode) {
                for (int row = rowCount - 1; row >= 0; row--) {
                    for (int col = 0; col < columnCount; col++) {
                        Assets.mainFont.getData().setScale(0.8f);
                        Assets.mainFont.draw(batch, "SC:" + grid[row][col].candyIndex, grid[row][col].centerX - 15, grid[row][col].centerY - 15);
                        Assets.mainFont.getData().setScale(1);
                    }
                }
            }



        }

        // Board logic is frozen while the level overlay is shown. Cells are updated and refilled
        // before the turn is processed. Matches are resolved only while no bonus time is pending,
        // and a scheduled cascade drops once the game clock passes cascadeTimerMs.
        if(!hintShown) {
            updateCells();
            fillEmptyCells();
            processTurn(false);

            if(bonusUntilMs ==0) resolveBoard();

            if (cascadeTimerMs > 0 && cascadeTimerMs < Assets.startTime) {
                dropPieces();
                // Resetting the timer also lets the countdown of timed levels run again.
                cascadeTimerMs = 0;
            }
        }

        // The shown score counts up at 1600 points per second once the level has ended and at 800
        // before that, clamped at the real score. At 60 fps in phase 0 it gains about 13 points
        // per frame.
        if(displayScore<currentScore) {
            if(phase>0) displayScore += 40*delta*40;
            else displayScore += 40*delta*20;
            if(displayScore>currentScore) displayScore = currentScore;

            // Reaching the target wins the level, but only while the counter is still catching up
            // and before the score is saved.
            if(currentScore>=dropTotal&&!scoreSaved) {
                startLevel(true);
            }

        } else displayScore = currentScore;

        // Stars unlock at 1, 1.5 and 2 times dropTotal, at most one per frame; for a target of
        // 1000 that is 1000, 1500 and 2000. hintIndex counts started star animations and
        // bonusCount2 the finished ones.
        if(displayScore>=dropTotal&&hintIndex<3) {
            if(hintIndex==0) {

                // The x positions 450, 582 and 714 are 132 apart, matching the star slots drawn
                // below.
                SpriteEffect effect = new SpriteEffect(450-Assets.barStar.getRegionWidth()/2, 168, 2, 1, 12);
                effect.setTexture(Assets.barStar);
                effect.subType = 55;
                animations.add(effect);
                hintIndex++;
            } else if(hintIndex==1&&displayScore >= dropTotal*1.5f) {
                SpriteEffect effect = new SpriteEffect(582-Assets.barStar.getRegionWidth()/2, 168, 2, 1, 12);
                effect.setTexture(Assets.barStar);
                effect.subType = 55;
                animations.add(effect);
                hintIndex++;
            } else if(hintIndex==2&&displayScore >= dropTotal*2) {
                SpriteEffect effect = new SpriteEffect(714-Assets.barStar.getRegionWidth()/2, 168, 2, 1, 12);
                effect.setTexture(Assets.barStar);
                effect.subType = 55;
                animations.add(effect);
                hintIndex++;
            }
        }

        levelName = (int) displayScore+"";
        // The bar is full at twice the target. A shown score of 1500 against a target of 1000
        // fills it to 0.75.
        animator.draw(batch, delta, 430, 170, displayScore/(dropTotal*2));

        for(int i=0;i<3;i++) {
            if(i>=bonusCount2) {
                drawRegionCentered(Assets.barStarEmpty, 450-Assets.barStarEmpty.getRegionWidth()/2+ (i*132), 168,1,0);
            } else {
                drawRegionCentered(Assets.barStar, (i*132)+(450-Assets.barStar.getRegionWidth()/2), 168,1,0);
            }
        }

        batch.setColor(1, 1, 1, 1);
        Assets.mainFont.getData().setScale(0.9f);
        Assets.mainFont.draw(batch, "Score:", 360, 230);
        Assets.mainFont.getData().setScale(1.5f);
        layout = new GlyphLayout(Assets.mainFont,levelName );
        Assets.mainFont.draw(batch, levelName, 680-layout.width, 200);
        Assets.mainFont.getData().setScale(1);

        if(levelType==0) {
            Assets.mainFont.getData().setScale(1);


            drawRegionCentered(Assets.gummi, 380, 100, 0.8f, 0);

            if(goals[0][1]==goals[0][0]) {
                batch.draw(Assets.check, 395, 110);
            } else {
                levelName = goals[0][1]+"/"+goals[0][0];
                layout = new GlyphLayout(Assets.mainFont,levelName );
                Assets.mainFont.draw(batch, levelName, 480-layout.width, 90);
            }
        } else if (levelType==1||levelType==3)  {
            Assets.mainFont.getData().setScale(1);
            if(cellAtlas!=null) { cellAtlas.advance(delta, 15f, false);}
            int stepY = 200;
            if(goals.length==2) stepY = 130;
            else if(goals.length==3) stepY = 100;
            for(int i=0;i<goals.length;i++) {
                // Goal ids up to 10 index the piece icons directly. Ids 11, 12, 14 and 18 are
                // special pieces with their own icons.
                if(goals[i][0]<=10)
                    drawRegionCentered(Assets.digits[goals[i][0]], (stepY * -(i+1))+600, 105, 0.8f, 0);
                else if(goals[i][0]==11) {
                    if(cellAtlas==null) cellAtlas = new FrameAnimation(Assets.starParticles, 0.4f, 0, false);
                    drawRegionCentered(Assets.digits[2], (stepY * -(i+1))+600, 105, 0.8f, 0);
                    cellAtlas.drawScaled(batch, (stepY * -(i+1))+590, 105, 0.4f, 0);
                    cellAtlas.drawScaled(batch, (stepY * -(i+1))+610, 105, 0.4f, 180f);
                } else if(goals[i][0]==12) {

                    if(cellAtlas==null) cellAtlas = new FrameAnimation(Assets.starParticles, 0.4f, 0, false);
                    drawRegionCentered(Assets.digits[0], (stepY * -(i+1))+600, 105, 0.8f, 0);
                    cellAtlas.drawScaled(batch, (stepY * -(i+1))+600, 95, 0.4f, 0);
                    cellAtlas.drawScaled(batch, (stepY * -(i+1))+600, 115, 0.4f, 180f);
                } else if(goals[i][0]==14) {
                    batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
                    // The glow turns once every 2000 ms of game clock and is drawn additively. The
                    // normal blend is restored before the next draw.
                    drawRegionCentered(Assets.glows[4], (stepY * -(i+1))+600, 105, 0.35f, (int) (-(int)(360*(Assets.startTime%2000/1999f))));
                    batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
                    drawRegionCentered(Assets.digits[0], (stepY * -(i+1))+600, 105, 0.8f, 0);
                } else if(goals[i][0]==18) {
                    drawRegionCentered(Assets.digits[6], (stepY * -(i+1))+600, 105, 0.8f, 0);
                }

                if(goals[i][1]>0) {
                    levelName = goals[i][1]+"";
                    layout = new GlyphLayout(Assets.mainFont,levelName );
                    Assets.mainFont.draw(batch, levelName,(stepY * -(i+1))+630-layout.width/2f, 90);
                } else {
                    batch.draw(Assets.check, (stepY * -(i+1))+610, 105);
                }

            }


        } else if (levelType==2) {
            Assets.mainFont.getData().setScale(1.2f);
            levelName = "Target: "+dropTotal;
            layout = new GlyphLayout(Assets.mainFont,levelName );
            Assets.mainFont.draw(batch, levelName,410-layout.width/2f, 70 );

        }


        drawRegionCentered(Assets.statusBorder, 110, 110, 1, 0);

        if(doubleBonus){
            Assets.mainFont.getData().setScale(0.8f);
            levelName = "Time";
            layout = new GlyphLayout(Assets.mainFont,levelName);
            Assets.mainFont.draw(batch, levelName,110-layout.width/2, 50);


            Assets.titleFont.getData().setScale(1);
            // Whole seconds, rounded down, so 1999 ms shows as 1.
            int sec = ((int) (timeLeft/1000));
            if(sec<0) sec=0;
            levelName = ""+sec;
            layout = new GlyphLayout(Assets.titleFont,levelName);
            Assets.titleFont.draw(batch, levelName,110-layout.width/2, 20);
        } else {
            Assets.mainFont.getData().setScale(0.8f);
            levelName = "Moves";
            layout = new GlyphLayout(Assets.mainFont,levelName);
            Assets.mainFont.draw(batch, levelName,110-layout.width/2, 50);


            Assets.titleFont.getData().setScale(1);
            levelName = ""+movesLeft;
            layout = new GlyphLayout(Assets.titleFont,levelName);
            Assets.titleFont.draw(batch, levelName,110-layout.width/2, 20);
        }

        // The list is walked backwards so remove(i) does not skip the next entry.
        if(!animations.isEmpty())
        for(int i=animations.size()-1;i>=0;i--) {
            // subType 1 to 54 are goal flights. When one lands, its goal is decremented but not
            // below 0. The level is won once every goal is at 0 or less and the score target is
            // reached.
            if(((SpriteEffect) animations.get(i)).subType > 0 && ((SpriteEffect) animations.get(i)).subType < 55) {
                if (((SpriteEffect) animations.get(i)).updateAndDraw(batch, null, delta))    {
                    int count =0;

                    for(int ij=0;ij<goals.length;ij++) {
                        if(goals[ij][0]==((SpriteEffect) animations.get(i)).subType-1) {
                            if(goals[ij][1]>0)  goals[ij][1]--;
                        }
                        if(goals[ij][1]<=0){
                            count++;
                        }

                    }

                    if(count==goals.length&&currentScore>=dropTotal) {
                        startLevel(true);
                    }

                    animations.remove(i);
                }

            } else if (((SpriteEffect) animations.get(i)).updateAndDraw(batch, null, delta))     {
                // subType 55 is a star, which fills a HUD slot only after its animation has
                // finished.
                if (((SpriteEffect) animations.get(i)).subType==55) {
                    bonusCount2++;
                }
                animations.remove(i);
            }
        }

        backButton.render(batch, delta);

        drawRegionCentered(Assets.headerBar, 360, 1220, 1, 0);

        for (int i = 0; i < levelButtons.length; i++) {
            levelButtons[i].render(batch, delta);

            Assets.mainFont.getData().setScale(1);
            levelName = ""+GameProfile.items[i];
            layout = new GlyphLayout(Assets.mainFont,levelName);
            Assets.mainFont.draw(batch, levelName,levelButtons[i].getX()+50-layout.width, 1150);
        }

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

        // start2 is an absolute TimeUtils.millis() deadline for the drag hint.
        if((start2)>TimeUtils.millis()) {
            Assets.mainFont.getData().setScale(0.8f);

            levelName = "Drag item to any candy to use it.";
            layout = new GlyphLayout(Assets.mainFont,levelName);
            Assets.mainFont.draw(batch, levelName,360-layout.width/2, 1030);
        }


        if(customShader) {
            Assets.mainFont.getData().setScale(0.9f);

            drawRegionCentered(Assets.board, 310, 1120, 1, 0);

            // Any step other than 0 to 3 shows the last tutorial text.
            if(selectedIndex==0) {
                Assets.mainFont.getData().setScale(1.1f);
                levelName = "Swipe to match 3 of the same candies.";
            } else if(selectedIndex==1) {
                levelName = "Match 4 of the same to create a power candy. Match it to destroy all candies in a line.";
            } else if(selectedIndex==2) {
                levelName = "Joining two matches of 3 same candies will create an explosion candy. Match it to destroy any candy around it.";
            } else if(selectedIndex==3) {
                levelName = "Match two differences set of 3 same candies at once to create a Rainbow Candy.";
            }else {
                levelName = "Match 5 of the same to create a Lollipop candy. Swap it with other candy will destroy all the same color you swapped with.";
            }



            Assets.mainFont.draw(batch, levelName, 50, 1020, 470, -1, true );

            drawRegionCentered(Assets.character2, 620, 1150, 1, 0);
        }

        if(!effects.isEmpty()) {
            for(int i=effects.size()-1;i>=0;i--) {

                // Type 5 emitters in stage 1 move to stage 2 before they are drawn.
                if( ((EffectEmitter) effects.get(i)).getType()==5 && ((EffectEmitter) effects.get(i)).getStage()==1 ) ((EffectEmitter) effects.get(i)).setStage(2);

                if(((EffectEmitter) effects.get(i)).updateAndDraw(batch,delta)) effects.remove(i);
            }

            // speed is the background alpha. It returns to 1 only when both effect lists are
            // empty.
            if(effects.isEmpty()&&effects2.isEmpty()) speed = 1;
        }

        if(!fallingList.isEmpty()) for(int i=fallingList.size()-1;i>=0;i--) {
            if( ((FloatingLabel) fallingList.get(i)).renderAndCheckDone(batch, delta)) fallingList.remove(i);
        }


        if(!effects2.isEmpty()) {
            for(int i=effects2.size()-1;i>=0;i--) {
                // Types 18 and up and type 8 draw without a particle region. Other types use
                // Assets.particles indexed by subType.
                if(((SpriteEffect) effects2.get(i)).type >=18&&((SpriteEffect) effects2.get(i)).updateAndDraw(batch,null,delta)) effects2.remove(i);
                else if(((SpriteEffect) effects2.get(i)).type !=8&&((SpriteEffect) effects2.get(i)).type <18&&((SpriteEffect) effects2.get(i)).updateAndDraw(batch, Assets.particles[((SpriteEffect) effects2.get(i)).subType],delta)) effects2.remove(i);
                else if(((SpriteEffect) effects2.get(i)).type ==8&&((SpriteEffect) effects2.get(i)).updateAndDraw(batch,null, delta)) effects2.remove(i);
            }

            if(effects2.isEmpty()&&effects.isEmpty()) speed = 1;
        }

        Assets.mainFont.setColor(1,1,1,1);
        Assets.mainFont.getData().setScale(1);

        // delta is zero under the overlay, so these sprites animate with fadeAlpha, which holds
        // the real frame time.
        if(hintShown) {
            batch.setColor(1, 1, 1, 0.7f);
            drawCentered(Assets.blankTexture, 360, 640);
            batch.setColor(1, 1, 1, 1);

            levelName = "LEVEL "+(level+1);

            Assets.mainFont.getData().setScale(1.5f);
            layout = new GlyphLayout(Assets.mainFont,levelName);
            Assets.mainFont.draw(batch, levelName, 360-layout.width/2f, 200);
            Assets.mainFont.getData().setScale(1);

            backdrop.render(batch, fadeAlpha);
            background.render(batch, fadeAlpha);
            flashSprite.render(batch, fadeAlpha);
        }


        // The intro banner runs while elapsed is between 0 and 2000. At 1500 ms it is replaced by
        // the exit banner, marked subType 1, so the swap happens only once.
        if(elapsed>0&&elapsed<2000) {

            if(banner.subType==0) {
                batch.setColor(1, 1, 1, 0.6f);
                drawCentered(Assets.blankTexture, 360, 640);
                batch.setColor(1, 1, 1, 1);
                if(banner.updateAndDraw(batch, Assets.bubble,delta)) {
                    // Mode icons exist only for levelType below 10.
                    if(levelType<10) drawRegionCentered(Assets.modes[levelType], 360, 570, 1, 0);

                    Assets.mainFont.getData().setScale(1.4f);
                    levelName = "LEVEL "+(level+1);
                    layout = new GlyphLayout(Assets.mainFont,levelName);
                    Assets.mainFont.draw(batch, levelName, 360-layout.width/2f, 190);

                    Assets.mainFont.getData().setScale(1.1f);

                    if(levelType ==0) {
                        levelName = "Clear all gummies!";
                    }  else if(levelType==1) {
                        levelName = "Collect candies!";
                    } else if(levelType == 2) {
                        levelName =  "Beat the score!";
                    } else {
                        levelName =  "Collect gummy bears!";
                    }

                    layout = new GlyphLayout(Assets.mainFont,levelName);
                    Assets.mainFont.draw(batch, levelName, 360-layout.width/2f, 660);
                }
            } else {
                banner.updateAndDraw(batch, Assets.bubble, delta);
            }

            if(elapsed>=1500) {
                if(banner.subType==0) {
                    banner = new SpriteEffect(360, 600, 1, 1, 17);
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


            Assets.scrollbar.getData().setScale(1);

            if(phase==1) {
                // The end prompt waits until the score counter has caught up and no flights
                // remain.
                if(hasMoves &&displayScore==currentScore&&animations.isEmpty()) {
                    batch.setColor(1, 1, 1, 0.4f);
                    drawCentered(Assets.blankTexture, 360, 640);

                    batch.setColor(1, 1, 1, 1);
                    if(banner.updateAndDraw(batch, null, delta)) {
                        if(scoreSaved) {

                            if(tryBonusTime(false)) {
                                phase=2;
                                banner =new SpriteEffect(Assets.bonusTime, 360, 600, 0.5f, 1, 14);
                            } else {
                                phase=3;
                                banner = new SpriteEffect(360, 640, 0.5f, 1, 2 );
                            }


                        } else if(animating2 ||combo>15||GameProfile.items[2]<=0) {
                            phase=3;
                            banner = new SpriteEffect(360, 640, 0.5f, 1, 2 );
                        } else {
                            drawRegionCentered(Assets.items[2], 360, 820, 0.8f, 0);
                            Assets.mainFont.getData().setScale(1.3f);
                            Assets.mainFont.draw(batch, ""+GameProfile.items[2], 390, 830);
                            Assets.mainFont.getData().setScale(1);

                            levelName ="Do you want to use item?";
                            layout = new GlyphLayout(Assets.mainFont, levelName);
                            Assets.mainFont.draw(batch, levelName, 360 - layout.width / 2f, 660);

                            if (doubleBonus) {
                                levelName = "+15 seconds";
                            } else {
                                levelName = "+3 moves";
                            }
                            layout = new GlyphLayout(Assets.mainFont, levelName);
                            Assets.mainFont.draw(batch, levelName, 360 - layout.width / 2f, 900);

                            frame.render(batch, delta);
                            overlay.render(batch, delta);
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
                    banner = new SpriteEffect(360, 640, 0.5f, 1, 2 );
                }
            }

            // Phase 5 starts only after every effect and flight has finished and the counter has
            // caught up.
            if(phase==4&&effects2.isEmpty()&&effects.isEmpty()&&animations.isEmpty()&&displayScore==currentScore) {
                phase=5;
            }

            if(phase>5) {
                batch.setColor(1, 1, 1, 0.6f);
                drawCentered(Assets.blankTexture, 360, 640);
                batch.setColor(1, 1, 1, 1);
                banner.updateAndDraw(batch, Assets.resultPanel, fadeAlpha);
            }

            if(phase>6) {

                if(scoreSaved) {
                    for(int stars=0;stars<3;stars++) {
                        if(stars==1) drawRegionCentered(Assets.finalStarsEmpty[stars], (stars * 180)+180, 270, 1, 0);
                        else drawRegionCentered(Assets.finalStarsEmpty[stars], (stars * 180)+180, 300, 1, 0);
                    }

                    Assets.mainFont.getData().setScale(1.3f);
                    levelName = "Best Score";
                    layout = new GlyphLayout(Assets.mainFont,levelName);
                    Assets.mainFont.draw(batch, levelName, 360-layout.width/2f, 470);

                    levelName = GameProfile.highscores[level]+"";
                    Assets.mainFont.getData().setScale(2.1f);
                    layout = new GlyphLayout(Assets.mainFont,levelName);
                    Assets.mainFont.draw(batch, levelName, 360-layout.width/2f, 530);
                } else {
                    drawRegionCentered(Assets.sharePack, 360, 250, 1, 0);
                    Assets.mainFont.getData().setScale(1);
                    Assets.mainFont.draw(batch, "Reach target score", 140, 500);



                    if(hintIndex>0) drawRegionCentered(Assets.checkedBox, 590, 530, 1, 0 );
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
                        for(int ij=0;ij<goals.length;ij++) {
                            if(goals[ij][1]<=0){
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
                        for(int ij=0;ij<goals.length;ij++) {
                            if(goals[ij][1]<=0){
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

                Assets.scrollbar.getData().setScale(1.2f);
                levelName = "Level "+(level+1);
                layout = new GlyphLayout(Assets.scrollbar,levelName);
                Assets.scrollbar.draw(batch, levelName, 360-layout.width/2f, 360);
                Assets.scrollbar.getData().setScale(1);

                Assets.mainFont.getData().setScale(1.3f);
                levelName = "Score";
                layout = new GlyphLayout(Assets.mainFont,levelName);
                Assets.mainFont.draw(batch, "Score", 360-layout.width/2f, 670);

                levelName = currentScore+"";
                Assets.mainFont.getData().setScale(2.1f);
                layout = new GlyphLayout(Assets.mainFont,levelName);
                Assets.mainFont.draw(batch, levelName, 360-layout.width/2f, 730);

                Assets.mainFont.getData().setScale(1);
            }

            // Each result star is drawn only if it was earned and the score was saved. Otherwise
            // phase jumps to 10 so the buttons show at once. Since phase is rebuilt each frame,
            // the jump repeats on every such frame.
            if(phase>7) {
                if(hintIndex>0&&scoreSaved) obstacles[0].updateAndDraw(batch, fadeAlpha);
                else phase = 10;
            }

            if(phase>8) {
                if(1<hintIndex&&scoreSaved)  obstacles[1].updateAndDraw(batch, fadeAlpha);
                else phase = 10;
            }

            if(phase>9) {
                if(2<hintIndex&&scoreSaved) obstacles[2].updateAndDraw(batch, fadeAlpha);

                background.render(batch, fadeAlpha);
                flashSprite.render(batch, fadeAlpha);

                // The next-level button needs the next stage unlocked and is hidden from level
                // index 99 on.
                if(GameProfile.maxStage>=level+1&&level<99) bottomLayer.render(batch, fadeAlpha);
            }

        }

        // Under the overlay delta is zero, so the fade uses fadeAlpha to keep running.
        if(active||paused) {
            if(hintShown) fade(fadeAlpha, active);
            else fade(delta, active);
        }


        batch.end();


    }



}
