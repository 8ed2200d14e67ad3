/*
 * Runs short particle effects chosen by a numeric type: the constructor seeds parallel
 * per-particle arrays with randomized positions, velocities, scales, alphas and angles, and
 * updateAndDraw, called once per frame, draws every particle through the shared batch and then
 * advances it by the frame's delta. The same arrays take type-specific meanings, so angle holds a
 * target scale for type 4 and slot holds a span, a respawn counter or an image index depending on
 * the type. Textures come from the shared Assets fields and one sound from SoundManager. A caller
 * can poll getStage to learn when a type 5 head has reached its target, and updateAndDraw returns
 * true once a finishing type has run out.
 */
package app.effects;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

public class EffectEmitter {

	/**
	 * Selects the branch in both the constructor and updateAndDraw; a type with no branch leaves
	 * the arrays null, draws nothing and returns false every frame.
	 */
	private int type;
	/**
	 * Particle count and loop bound for every type; types 6, 11, 12 and 13 give it a different
	 * role, described in their branches.
	 */
	private int count;
		
	/**
	 * posX, posY, alpha and scale are indexed by particle and hold world position, opacity and
	 * draw scale. Alpha may start above 1: the fades subtract from it, so the surplus keeps a
	 * particle fully opaque for a while before it visibly fades.
	 */
	private float[] posX;
	private float[] posY;
	private float[] alpha;
	private float[] scale;
	/**
	 * Type 1 stores each particle's vertical span, types 3 and 14 allocate one cell and type 3
	 * counts respawns in it, and type 17 stores an image index from 0 to 2.
	 */
	private float[] slot;
	/**
	 * Velocities in world units per second; they are always multiplied by the frame delta.
	 */
	private float[]	velX;
	private float[] velY;
	/**
	 * End point for types 1 and 5; for the other types that set it, the origin to which particles
	 * return on respawn.
	 */
	private int		targetX;
	private int		targetY;
	
	/**
	 * Rotation in degrees for most types; type 4 keeps the scale that the current grow or shrink
	 * phase aims for here instead.
	 */
	private float[] angle;
	
	/**
	 * Stays 0 until the type 5 head first reaches its target, then turns 1; setStage lets the
	 * caller change it.
	 */
	private int stage;
	
	/**
	 * Types 5, 7, 8, 11-13 and 16 write index 0 directly, so count must be at least 1. Types 11-13
	 * also write index 1, so they need at least 2. Any other type leaves every array null.
	 */
	public EffectEmitter(int startX, int startY, int endX, int endY, int count, int type){
		
		this.type = type;
		
		// Whole-unit vertical distance used to slow the climb of type 1 particles over short
		// spans.
		int span;
		
		// Type 1: particles climb from start toward end, and velX holds the whole horizontal
		// offset that updateAndDraw later applies along a curve.
		if(type == 1){
		
			this.count = count;
			alpha = new float[count];
			posX = new float[count];
			posY = new float[count];
			scale = new float[count];
			slot = new float[count];
			targetX = endX;
			targetY = endY;
			velX = new float[count];
			velY = new float[count];
			
			for(int i=0; i<count; i++){
				posX[i] = startX + MathUtils.random(-50, 50);
				posY[i] = startY + MathUtils.random(-50, 50);
				alpha[i] = 0.0f;
				scale[i] = MathUtils.random(1, 4) / 10.0f;
				velX[i] = startX - endX;
				
				// Worked example: start y 900 and end y 500 gives a span of 400, at least 350, so
				// the speed is a plain 200-350; a span of 175 gives 0.5 times 200-300, so 100-150,
				// and shorter climbs move slower.
				slot[i] = Math.abs(startY - endY);
				span = (int)slot[i];
				if(span < 350){
					velY[i] = span / 350.0f * MathUtils.random(200, 300);
				} else {
					velY[i] = MathUtils.random(200, 350);
				}
				
				
			}
		
		} else if(type == 2){
			
			this.count = count;
			
			posX = new float[count];
			posY = new float[count];
			scale = new float[count];
			angle = new float[count];
			alpha = new float[count];
			velX = new float[count];
			velY = new float[count];
			
			for(int i=0; i<count; i++){
			
				posX[i] = startX + MathUtils.random(-10, 10);
				posY[i] = startY + MathUtils.random(-10, 10);
				scale[i] = MathUtils.random(3, 6) / 10.0f;
				angle[i] = MathUtils.random(0, 360);
				alpha[i] = MathUtils.random(10, 15) / 10.0f;
				velY[i] = MathUtils.random(-80, 80);
				velX[i] = MathUtils.random(-80, 80);
				
			}
				
		} else if(type == 3){
			
			this.count = count;
			
			posX = new float[count];
			posY = new float[count];
			scale = new float[count];
			angle = new float[count];
			alpha = new float[count];
			targetX = startX;
			targetY = startY;
			slot = new float[1];
			velX = new float[count];
			velY = new float[count];
			
			for(int i=0; i<count; i++){
			
				posX[i] = startX;
				posY[i] = startY;
				scale[i] = MathUtils.random(3, 10) / 10.0f;
				angle[i] = MathUtils.random(0, 250);
				alpha[i] = MathUtils.random(1, 10) / 10.0f;
				velY[i] = MathUtils.random(-400, 400);
				velX[i] = MathUtils.random(-400, 400);
				
			}
			
		} else if(type == 4){
			
			this.count = count;
			
			posX = new float[count];
			posY = new float[count];
			scale = new float[count];
			angle = new float[count];
			alpha = new float[count];
			targetX = startX;
			targetY = startY;
			velX = new float[count];
			velY = new float[count];
			
			for(int i=0; i<count; i++){
				
				posX[i] = startX + MathUtils.random(-300, 300);
				posY[i] = startY + MathUtils.random(-600, 600);
				scale[i] = 0.0f;
				angle[i] = MathUtils.random(3, 10) / 10.0f;
				alpha[i] = 0.0f;
				velX[i] = MathUtils.random(0, 100);
			}
			
		} else if(type == 5){
			
			this.count = count;
			
			posX = new float[count];
			posY = new float[count];
			scale = new float[count];
			angle = new float[count];
			alpha = new float[count];
			targetX = endX;
			targetY = endY;
			velX = new float[count];
			velY = new float[count];
			
			posX[0] = startX;
			posY[0] = startY;
			scale[0] = 1.0f;
			alpha[0] = 1.0f;
			angle[0] = MathUtils.random(0, 180);
			// Speed is 1.2 times the distance per second, so the head arrives after about 0.83
			// seconds, where updateAndDraw clamps it.
			velX[0] = (endX - startX) * 1.2f;
			velY[0] = (endY - startY) * 1.2f;
			
			for(int i=1; i<count; i++){
				
				posX[i] = startX;
				posY[i] = startY;
				scale[i] = MathUtils.random(3, 7) / 10.0f;
				velX[i] = MathUtils.random(-300, 300);
				velY[i] = MathUtils.random(-300, 300);
				alpha[i] = MathUtils.random(3, 15) / 10.0f;
				angle[i] = MathUtils.random(0, 180);
			}
			
		} else if(type == 6){
			
			this.count = count;
			
			posX = new float[1];
			posY = new float[1];
			scale = new float[1];
			angle = new float[1];
			alpha = new float[1];
			targetX = startX;
			targetY = startY;
			
			alpha[0] = 1.0f;
			scale[0] = 0.4f;
			
		} else if(type == 7 || type == 16){
			
			this.count = count;
			
			posX = new float[count];
			posY = new float[count];
			scale = new float[count];
			angle = new float[count];
			alpha = new float[count];
			velX = new float[count];
			velY = new float[count];
			
			posX[0] = startX;
			posY[0] = startY;
			scale[0] = 0.1f;
			alpha[0] = 1.0f;
			
			for(int i=1; i<count; i++){
				
				posX[i] = startX + MathUtils.random(-10, 10);
				posY[i] = startY + MathUtils.random(-10, 10);
				scale[i] = MathUtils.random(3, 6) / 10.0f;
				angle[i] = MathUtils.random(0, 360);
				alpha[i] = MathUtils.random(10, 15) / 10.0f;
				velY[i] = MathUtils.random(-80, 80);
				velX[i] = MathUtils.random(-80, 80);
				
			}
			
			
		} else if(type == 8){
			
			this.count = count;
			
			posX = new float[count];
			posY = new float[count];
			scale = new float[count];
			angle = new float[count];
			alpha = new float[count];
			velX = new float[count];
			velY = new float[count];
			
			posX[0] = startX;
			posY[0] = startY;
			scale[0] = 0.1f;
			alpha[0] = 1.0f;
			
			for(int i=1; i<count; i++){
				
				posX[i] = startX + MathUtils.random(-30, 30);
				posY[i] = startY + MathUtils.random(-30, 30);
				scale[i] = MathUtils.random(5, 10) / 10.0f;
				angle[i] = MathUtils.random(0, 360);
				alpha[i] = MathUtils.random(15, 20) / 10.0f;
				velY[i] = MathUtils.random(-140, -50);
				velX[i] = MathUtils.random(-40, 40);
				
			}
		
		} else if(type == 9 || type == 10){
			
			this.count = count;

			posX = new float[count];
			posY = new float[count];
			scale = new float[count];
			alpha = new float[count];
			velX = new float[count];
			velY = new float[count];			

			for(int i=0; i<count; i++){
			
				posX[i] = startX + MathUtils.random(-10, 10);
				posY[i] = startY + MathUtils.random(-10, 10);
				scale[i] = MathUtils.random(3, 10) / 10.0f;
				alpha[i] = MathUtils.random(10, 15) / 10.0f;
				velY[i] = MathUtils.random(-80, 80);
				velX[i] = MathUtils.random(-80, 80);
									
			}
			
		} else if(type == 11 || type == 12 || type == 13){
			
			this.count = count;
			
			posX = new float[count];
			posY = new float[count];
			scale = new float[count];
			angle = new float[count];
			alpha = new float[count];
			velX = new float[count];
			velY = new float[count];
			
			posX[0] = startX;
			posY[0] = startY;
			scale[0] = 2.0f;
			alpha[0] = 0.0f;
			targetX = startX;
			targetY = startY;
			
			alpha[1] = 1.0f;
			scale[1] = 0.0f;
			
			for(int i=2; i<count; i++){
				
				posX[i] = startX + MathUtils.random(-10, 10);
				posY[i] = startY + MathUtils.random(-10, 10);
				scale[i] = MathUtils.random(5, 12) / 10.0f;
				angle[i] = MathUtils.random(0, 360);
				alpha[i] = MathUtils.random(12, 18) / 10.0f;
				velY[i] = MathUtils.random(-100, 100);
				velX[i] = MathUtils.random(-100, 100);
				
			}
			
		} else if(type == 14){
			
			this.count = count;
		
			posX = new float[count];
			posY = new float[count];
			scale = new float[count];
			angle = new float[count];
			alpha = new float[count];
			targetX = startX;
			targetY = startY;
			slot = new float[1];
			velX = new float[count];
			velY = new float[count];
			
			for(int i=0; i<count; i++){
			
				posX[i] = startX;
				posY[i] = startY;
				scale[i] = MathUtils.random(2, 5) / 10.0f;
				angle[i] = MathUtils.random(0, 250);
				alpha[i] = MathUtils.random(1, 10) / 10.0f;
				velY[i] = MathUtils.random(-50, 50);
				velX[i] = MathUtils.random(-50, 50);
				
			}
			
		} else if(type == 15){
            
            this.count = count;

            posX = new float[count];
            posY = new float[count];
            scale = new float[count];
            alpha = new float[count];
            velX = new float[count];
            
            for(int i=0; i<count; i++){
            
                posX[i] = MathUtils.random(-50, 770);
                posY[i] = MathUtils.random(-20, 650);
                scale[i] = MathUtils.random(5, 10) / 10.0f;
                alpha[i] = MathUtils.random(7, 9) / 10.0f;
                velX[i] = MathUtils.random(5, 40);
                
                if(MathUtils.random(0, 1) == 1){
                    velX[i] *= -1;
                }
                                    
            }
                    
        } else if(type == 17){
			
			this.count = count;
			
			posX = new float[count];
			posY = new float[count];
			scale = new float[count];
			alpha = new float[count];
			velX = new float[count];
			velY = new float[count];
			angle = new float[count];
			slot = new float[count];
			
			for(int i=0; i<count; i++){
			
				posX[i] = startX + MathUtils.random(-10, 10);
				posY[i] = startY + MathUtils.random(-10, 10);
				
				scale[i] = MathUtils.random(9, 12) / 10.0f;
				angle[i] = MathUtils.random(0, 360);
				alpha[i] = MathUtils.random(11, 13) / 10.0f;
				
				velY[i] = MathUtils.random(150, 200);
				if(MathUtils.random(0, 1) == 1){
                    velY[i] *= -1;
                }
				velX[i] = MathUtils.random(150, 200);
				if(MathUtils.random(0, 1) == 1){
                    velX[i] *= -1;
                }
				
				slot[i] = MathUtils.random(0, 2);
				
			}
			
		}
		
	}
	
	/**
	 * Draws the region centred on x, y, scaled by factor and rotated around its centre; half sizes
	 * use integer division.
	 */
	private void drawRegion(SpriteBatch batch, TextureRegion region, float x, float y, float factor, float rotation){
		batch.draw(region, x - (region.getRegionWidth()/2), y - (region.getRegionHeight()/2),
				region.getRegionWidth()/2, region.getRegionHeight()/2,
				region.getRegionWidth(), region.getRegionHeight(), factor, factor, rotation);
	}
	
	/**
	 * Draws the current frame and then steps the state by delta seconds; the batch colour is reset
	 * to white after tinted draws because it tints every later draw. Returns true only for types
	 * that can finish, once all their particles are done.
	 */
	public boolean updateAndDraw(SpriteBatch batch, float delta){
		
		if(type == 1){
		
			boolean flagCompleted = true;
			
			float drawX;
			
			for(int i=0; i<count; i++){
				
				// Worked example with span 400: at the start the ratio is 0, so drawX is posX;
				// halfway it is 0.5 to the 8th, about 0.004, so x barely moves; at the end it is 1
				// and drawX is about endX. The particle therefore swerves only in its last
				// stretch.
				drawX = posX[i] - velX[i] * (float)Math.pow((slot[i] - (posY[i] - targetY)) / slot[i], 8);
				// Stops the swerve from carrying a particle past targetX on either side.
				if((drawX < targetX && velX[i] > 0) || (drawX > targetX && velX[i] < 0)){
					drawX = targetX;
				}
				
				batch.setColor(1.0f, 1.0f, 1.0f, alpha[i]);
				drawRegion(batch, Assets.particles[0], drawX, posY[i], scale[i], 0);
				
				// Fades in while more than 50 units from the target in y, and fades out once
				// within 60 units of it in x.
				if(alpha[i] < 1 && (posY[i] - targetY) > 50){
					
					alpha[i] += 2.0f * delta;
					if(alpha[i] > 1){
						alpha[i] = 1.0f;
					}
					
				} else if(Math.abs(drawX - targetX) < 60){
					
					alpha[i] -= 3.0f * delta;
					if(alpha[i] < 0){
						alpha[i] = 0;
					}
					
				}
			
				// Completion needs every posY exactly equal to targetY, which the clamp below
				// guarantees.
				if(posY[i] != targetY){
					
					flagCompleted = false;
					
					posY[i] -= velY[i] * delta;
					
					// Brakes by 100 per second within 150 units of the target, but never below a
					// speed of 50.
					if((posY[i] - targetY) < 150 && velY[i] > 50){
						velY[i] -= 100 * delta;
					}
					
					
					if(posY[i] < targetY){
						posY[i] = targetY;
					}
				}
			
			}
		
			batch.setColor(1.0f, 1.0f, 1.0f, 1.0f);
			
			if(flagCompleted){
				return true;
			}
			
		} else if(type == 2){
			
			boolean flagCompleted = true;
			
			for(int i=0; i<count; i++){
				
				// A negative alpha marks a finished spark; the effect completes only when every
				// spark is negative.
				if(alpha[i] < 0){
					continue;
				}
				
				// Alpha of 1 or more leaves the batch white, so the surplus draws fully opaque.
				if(alpha[i] < 1){
					batch.setColor(1.0f, 1.0f, 1.0f, alpha[i]);
				}
				
				drawRegion(batch, Assets.particles[1], posX[i], posY[i], scale[i], angle[i]);
				batch.setColor(1.0f, 1.0f, 1.0f, 1.0f);
				
				posX[i] += velX[i] * delta;
				posY[i] += velY[i] * delta;
				alpha[i] -= 0.5f * delta;
				
				angle[i] += 100 * delta;
				
				flagCompleted = false;
				
			}
			
			if(flagCompleted){
				return true;
			}
			
		} else if(type == 3){
			
			boolean flagCompleted = true;
			
			for(int i=0; i<count; i++){
				
				if(alpha[i] < 0){
					continue;
				}
				
				// Colour by index, tested in this order: i = 10 is cyan by the first test, 8 blue,
				// 6 red, 2 green, and 1 or 7 white.
				if(i % 5 == 0){
					batch.setColor(0.4f, 1.0f, 1.0f, alpha[i]);					
				} else if(i % 4 == 0){
					batch.setColor(0.4f, 0.4f, 1.0f, alpha[i]);					
				} else if(i % 3 == 0){
					batch.setColor(1.0f, 0.4f, 0.4f, alpha[i]);					
				} else if(i % 2 == 0){
					batch.setColor(0.4f, 1.0f, 0.4f, alpha[i]);					
				} else {
					batch.setColor(1.0f, 1.0f, 1.0f, alpha[i]);
				}
				
				drawRegion(batch, Assets.particles[1], posX[i], posY[i], scale[i], angle[i]);
				batch.setColor(1.0f, 1.0f, 1.0f, 1.0f);
				
				// A particle at exactly 0 alpha is drawn invisibly and no longer moves, and it
				// counts as finished just like a negative one.
				if(alpha[i] > 0){
					
					posX[i] += velX[i] * delta;
					posY[i] += velY[i] * delta;
					
					// Fades only after spinning past 200 degrees; starting angles reach 250, so
					// some fade at once.
					if(angle[i] > 200){
						alpha[i] -= 1.5f * delta;
					}
					
					angle[i] += 200 * delta;
					
					// Worked example: with count 10, at most 30 respawns happen in total, spread
					// over whichever particles fade first; after that the burst dies out.
					if(alpha[i] <= 0 && slot[0] < count * 3){
						
						slot[0]++;
						
						posX[i] = targetX;
						posY[i] = targetY;
						scale[i] = MathUtils.random(3, 10) / 10.0f;
						angle[i] = MathUtils.random(0, 90);
						alpha[i] = 1.0f;
						velY[i] = MathUtils.random(-400, 400);
						velX[i] = MathUtils.random(-400, 400);

					}
					
					flagCompleted = false;
					
				}
				
			}
			
			batch.setColor(1.0f, 1.0f, 1.0f, 1.0f);
			
			if(flagCompleted){
				return true;
			}
			
		} else if(type == 4){
			
			for(int i=0; i<count; i++){
				
				// Each finished cycle adds 10 to velY, so after the sixth cycle it is 60 and the
				// particle is never drawn or updated again; this type never returns true.
				if(velY[i] > 50){
					continue;
				}
					
				//draw
				batch.setColor(1.0f, 1.0f, 1.0f, alpha[i]);
				drawRegion(batch, Assets.particles[2], posX[i], posY[i], scale[i], 0);
				
				if(scale[i] < angle[i]){
					
					scale[i] += delta * 0.8f;
					if(alpha[i] < 1){
						alpha[i] += delta * 1.5f;
						
						if(alpha[i] > 1){
							alpha[i] = 1;
						}
					}
					
					// Peak reached: the next phase shrinks toward 0.1.
					if(scale[i] >= angle[i]){
						scale[i] = angle[i];
						angle[i] = 0.1f;
						velX[i] += 50; 
					}
					
				} else if(scale[i] > angle[i]){
					
					scale[i] -= delta * 0.8f;
					
					// Below scale 0.3 alpha follows scale, so scale 0.15 gives alpha 0.5.
					if(scale[i] < 0.3f){
						alpha[i] = scale[i] / 0.3f;
					}
					
					if(scale[i] <= angle[i]){
						
						alpha[i] = 0.0f;
						scale[i] = angle[i];
						angle[i] = 1.0f;
						
						// velX starts between 0 and 100 and grows by 50 per phase, so it is at
						// least 100 after every shrink, and each shrink ends in a reset at a new
						// random spot with velX back at 0.
						velX[i] += 50;
						if(velX[i] >= 100){
							velY[i] += 10;
							alpha[i] = 0.0f;
							scale[i] = 0.0f;
							angle[i] = MathUtils.random(5, 10) / 10.0f;
							
							velX[i] = 0.0f;
							
							posX[i] = targetX + MathUtils.random(-300, 300);
							posY[i] = targetY + MathUtils.random(-600, 600);
						}
						
					}
				}
				
				batch.setColor(1.0f, 1.0f, 1.0f, 1.0f);
				
			}
			
		} else if(type == 5){
			
			boolean flagCompleted = true;
			
			batch.setColor(1.0f, 1.0f, 1.0f, alpha[0]);
			drawRegion(batch, Assets.particles[1], posX[0], posY[0], scale[0], angle[0]);
			
			posX[0] += velX[0] * delta;
			// Clamping to the target on each axis lets the exact equality test below succeed.
			if(velX[0] > 0 && posX[0] > targetX){
				posX[0] = targetX;
			} else if(velX[0] < 0 && posX[0] < targetX){
				posX[0] = targetX;
			}
			
			posY[0] += velY[0] * delta;
			if(velY[0] > 0 && posY[0] > targetY){
				posY[0] = targetY;
			} else if(velY[0] < 0 && posY[0] < targetY){
				posY[0] = targetY;
			}
			
			if(posX[0] != targetX || posY[0] != targetY){
				
				flagCompleted = false;
				
			} else {
				
				// The head fades at 2.5 per second, about 0.4 seconds to vanish once it has
				// arrived.
				alpha[0] -= 2.5f * delta;
				
				// Set only on the first frame at the target; if a caller sets stage back to 0
				// while the head is still there, it turns 1 again on the next frame.
				if(stage == 0){
					stage = 1;
				}
				
				if(alpha[0] <= 0){
					alpha[0] = 0.0f;
				} else {
					flagCompleted = false;
				}
				
			}
			
			angle[0] += 300 * delta;
			
			for(int i=1; i<count; i++){
				
				// Alpha above 1 is drawn fully opaque.
				if(alpha[i] > 1){
					batch.setColor(1.0f, 1.0f, 1.0f, 1.0f);
				} else {
					batch.setColor(1.0f, 1.0f, 1.0f, alpha[i]);					
				}
				drawRegion(batch, Assets.particles[1], posX[i], posY[i], scale[i], angle[i]);
				batch.setColor(1.0f, 1.0f, 1.0f, 1.0f);
				
				if(alpha[i] > 0){
					
					alpha[i] -= 1.0f * delta;
					if(alpha[i] <= 0){
						
						alpha[i] = 0.0f;
						
						// Trail particles respawn at the head only while it is still moving, so
						// the trail dies out after arrival.
						if(posX[0] != targetX || posY[0] != targetY){
							
							alpha[i] = MathUtils.random(8, 15) / 10.0f;
							
							posX[i] = posX[0];
							posY[i] = posY[0];
							
							scale[i] = MathUtils.random(3, 7) / 10.0f;
							
							velX[i] = MathUtils.random(-100, 100);
							velY[i] = MathUtils.random(-100, 100);
							
							angle[i] = MathUtils.random(0, 180);
							
						}
						
					}
					
					flagCompleted = false;
					
				}
				
				posX[i] += velX[i] * delta;
				posY[i] += velY[i] * delta;
				
				angle[i] += 100 * delta;
				
			}
			
			batch.setColor(1.0f, 1.0f, 1.0f, 1.0f);
			
			if(flagCompleted){
				return true;
			}
			
		} else if(type == 6){
			
			batch.setColor(1.0f, 1.0f, 1.0f, alpha[0]);
			
			// Each pass draws two rays at the same 45-degree step, one turning clockwise and one
			// counter-clockwise, so count 8 fills a full circle.
			for(int i=0; i<count; i++){
				
				batch.draw(Assets.particles[3], 
						targetX, targetY - Assets.particles[3].getRegionHeight()/2,
						0, Assets.particles[3].getRegionHeight()/2,
						Assets.particles[3].getRegionWidth(), Assets.particles[3].getRegionHeight(),
						scale[0], scale[0], angle[0] + (i * 45));

				batch.draw(Assets.particles[3], 
						targetX, targetY - Assets.particles[3].getRegionHeight()/2,
						0, Assets.particles[3].getRegionHeight()/2,
						Assets.particles[3].getRegionWidth(), Assets.particles[3].getRegionHeight(),
						scale[0], scale[0], -angle[0] + (i * 45));
				
			}
			
			angle[0] += 100 * delta;
			// Scale grows 0.5 per second from 0.4 and holds at 1 after 1.2 seconds; this type
			// never returns true.
			if(scale[0] + 0.5f * delta < 1){
				scale[0] += 0.5f * delta;
			} else {
				scale[0] = 1.0f;
			}
			
			batch.setColor(1.0f, 1.0f, 1.0f, 1.0f);
			
		} else if(type == 7){
			
			boolean flagCompleted = true;
			
			// Additive blending brightens the flash; the default blend is restored right after it.
			batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
			
			batch.setColor(1.0f, 1.0f, 1.0f, alpha[0]);
			drawRegion(batch, Assets.particles[4], posX[0], posY[0], scale[0], angle[0]);
			
			batch.setColor(1.0f, 1.0f, 1.0f, 1.0f);
			batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
			
			scale[0] += 2.5f * delta;
			angle[0] += 300 * delta;
			
			// The flash grows from 0.1 to full size in 0.36 seconds, then fades; from then on it
			// no longer keeps the effect from completing, even while still visible.
			if(scale[0] > 1){
				
				scale[0] = 1.0f;
				alpha[0] -= 1.0f * delta;

				if(alpha[0] <= 0){
					alpha[0] = 0.0f;
				}
				
			} else {
				flagCompleted = false;
			}
			
			for(int i=1; i<count; i++){
				
				if(alpha[i] < 0){
					continue;
				}
				
				if(alpha[i] < 1){
					batch.setColor(1.0f, 1.0f, 1.0f, alpha[i]);
				}
				
				drawRegion(batch, Assets.particles[1], posX[i], posY[i], scale[i], angle[i]);
				batch.setColor(1.0f, 1.0f, 1.0f, 1.0f);
				
				posX[i] += velX[i] * delta;
				posY[i] += velY[i] * delta;
				alpha[i] -= 0.5f * delta;
				
				angle[i] += 100 * delta;
				
				flagCompleted = false;
				
			}
			
			if(flagCompleted){
				return true;
			}
			
		} else if(type == 8){
			
			boolean flagCompleted = true;
			
			for(int i=0; i<count; i++){
				
				if(alpha[i] < 0){
					continue;
				}
				
				if(alpha[i] < 1){
					batch.setColor(1.0f, 1.0f, 1.0f, alpha[i]);
				}
				
				// Cycles through five piece images, so Assets.letters needs at least five
				// entries.
				drawRegion(batch, Assets.letters[i%5], posX[i], posY[i], scale[i], angle[i]);
				batch.setColor(1.0f, 1.0f, 1.0f, 1.0f);
				
				posX[i] += velX[i] * delta;
				posY[i] += velY[i] * delta;
				// Gravity: velY grows 150 per second, so the upward start of each piece turns into
				// a fall.
				velY[i] += 150 * delta;
				
				alpha[i] -= 0.5f * delta;
				
				angle[i] += 50 * delta;
				
				flagCompleted = false;
				
			}
			
			if(flagCompleted){
				return true;
			}
			
		} else if(type == 9 || type == 10){
			
			boolean flagCompleted = true;
			
			for(int i=0; i<count; i++){
				
				if(alpha[i] < 0){
					continue;
				}
				
				if(alpha[i] < 1){
					batch.setColor(1.0f, 1.0f, 1.0f, alpha[i]);
				}
				
				// Scale is multiplied by alpha, so a particle that starts at alpha 1.5 draws half
				// again as large and shrinks as it fades.
				drawRegion(batch, Assets.particles[type-4], posX[i], posY[i], scale[i] * alpha[i], 0);

				batch.setColor(1.0f, 1.0f, 1.0f, 1.0f);
				
				posX[i] += velX[i] * delta;
				posY[i] += velY[i] * delta;
				alpha[i] -= 0.5f * delta;
				
				flagCompleted = false;
				
			}
			
			if(flagCompleted){
				return true;
			}
			
		} else if(type == 11 || type == 12 || type == 13){
			
			// The ray burst only runs after the star has landed at scale 1.
			if(scale[0] == 1){
				
				if(alpha[1] > 0 || scale[1] != 1){
					
					batch.setColor(1.0f, 1.0f, 1.0f, alpha[1]);
					for(int i=0; i<8; i++){
						
						batch.draw(Assets.particles[3], 
								targetX, targetY - Assets.particles[3].getRegionHeight()/2,
								0, Assets.particles[3].getRegionHeight()/2,
								Assets.particles[3].getRegionWidth(), Assets.particles[3].getRegionHeight(),
								scale[1], scale[1], angle[1] + (i * 45));

						batch.draw(Assets.particles[3], 
								targetX, targetY - Assets.particles[3].getRegionHeight()/2,
								0, Assets.particles[3].getRegionHeight()/2,
								Assets.particles[3].getRegionWidth(), Assets.particles[3].getRegionHeight(),
								scale[1], scale[1], -angle[1] + (i * 45));
					
					}
					
					angle[1] += 100 * delta;
					if(scale[1] + 0.8f * delta < 1){
						scale[1] += 0.8f * delta;
					} else {
						scale[1] = 1.0f;
						// Once the fade would drop alpha to 0.1 or lower it snaps to 0, which
						// together with scale 1 stops the burst from being drawn.
						if(alpha[1] - (0.7f * delta) > 0.1f){
							alpha[1] -= 0.7f * delta;
						} else {
							alpha[1] = 0.0f;
						}
					}
					
					batch.setColor(1.0f, 1.0f, 1.0f, 1.0f);
					
				}
				
			}
			
			batch.setColor(1.0f, 1.0f, 1.0f, alpha[0]);
			// Types 11-13 map to finalStars[0] through finalStars[2].
			drawRegion(batch, Assets.finalStars[type-11], posX[0], posY[0], scale[0], 0);
			batch.setColor(1.0f, 1.0f, 1.0f, 1.0f);
			
			if(alpha[0] < 1){
				alpha[0] += 3 * delta;
				if(alpha[0] >= 1){
					alpha[0] = 1.0f;
				}
			}
			
			// The star shrinks from 2 to 1 at 1.5 per second, about 0.67 seconds; scale is then
			// exactly 1, so the sound plays only once and the sparks start on later frames. These
			// types never return true.
			if(scale[0] != 1){
				
				scale[0] -= 1.5f * delta;
				
				if(scale[0] <= 1){
					scale[0] = 1.0f;
					SoundManager.playSound(7);
				}
				
			} else {
				
				for(int i=2; i<count; i++){
					
					if(alpha[i] < 0){
						continue;
					}
					
					if(alpha[i] < 1){
						batch.setColor(1.0f, 1.0f, 1.0f, alpha[i]);
					}
					
					drawRegion(batch, Assets.particles[1], posX[i], posY[i], scale[i] * alpha[i], angle[i]);
					batch.setColor(1.0f, 1.0f, 1.0f, 1.0f);
					
					posX[i] += velX[i] * delta;
					posY[i] += velY[i] * delta;
					alpha[i] -= 0.5f * delta;
					
					angle[i] += 100 * delta;

				}
					
			}
			
		} else if(type == 14){
		
			boolean flagCompleted = true;
		
			for(int i=0; i<count; i++){
				
				if(i % 5 == 0){
					batch.setColor(0.4f, 1.0f, 1.0f, alpha[i]);					
				} else if(i % 4 == 0){
					batch.setColor(0.4f, 0.4f, 1.0f, alpha[i]);					
				} else if(i % 3 == 0){
					batch.setColor(1.0f, 0.4f, 0.4f, alpha[i]);					
				} else if(i % 2 == 0){
					batch.setColor(0.4f, 1.0f, 0.4f, alpha[i]);					
				} else {
					batch.setColor(1.0f, 1.0f, 1.0f, alpha[i]);
				}
				
				drawRegion(batch, Assets.particles[1], posX[i], posY[i], scale[i], angle[i]);
				batch.setColor(1.0f, 1.0f, 1.0f, 1.0f);
				
				posX[i] += velX[i] * delta;
				posY[i] += velY[i] * delta;
				
				alpha[i] -= 0.5f * delta;
				
				angle[i] += 200 * delta;
				
				// Respawning without limit keeps this effect running, so it completes only when
				// count is 0.
				if(alpha[i] <= 0){
					
					posX[i] = targetX;
					posY[i] = targetY;
					scale[i] = MathUtils.random(2, 5) / 10.0f;
					angle[i] = MathUtils.random(0, 90);
					alpha[i] = MathUtils.random(5, 10) / 10.0f;
					velY[i] = MathUtils.random(-50, 50);
					velX[i] = MathUtils.random(-50, 50);

				}
				
				flagCompleted = false;
				
			}
			
			batch.setColor(1.0f, 1.0f, 1.0f, 1.0f);
			
			if(flagCompleted){
				return true;
			}
			
		} else if(type == 15){
            
            for(int i=0; i<count; i++){
            	
            	batch.setColor(1.0f, 1.0f, 1.0f, alpha[i]);
            	drawRegion(batch, Assets.cloud, posX[i], posY[i], scale[i], 0);
                batch.setColor(1.0f, 1.0f, 1.0f, 1.0f);
                
                posX[i] += velX[i] * delta;
                
                // A cloud leaving the band from -300 to 1020 re-enters at the edge it moved away
                // from with a new height; this type never returns true.
                if(posX[i] < -300 || posX[i] > 1020){
                    if(velX[i] > 0){
                        posX[i] = MathUtils.random(-290, -200);
                    } else {
                        posX[i] = MathUtils.random(920, 1010);
                    }
                    posY[i] = MathUtils.random(-20, 650);
                }
            }
            
        } else if(type == 16){
        	
        	boolean flagCompleted = true;
        	
        	// Same flash and sparks as type 7, drawn with particles[0] instead.
        	batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
        	batch.setColor(1.0f, 1.0f, 1.0f, alpha[0]);
        	drawRegion(batch, Assets.particles[0], posX[0], posY[0], scale[0], angle[0]);
        	batch.setColor(1.0f, 1.0f, 1.0f, 1.0f);
        	batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        	
        	scale[0] += 2.5f * delta;
			angle[0] += 300 * delta;
			
			if(scale[0] > 1){
				
				scale[0] = 1.0f;
				alpha[0] -= 1.0f * delta;
				
				if(alpha[0] <= 0){
					alpha[0] = 0.0f;
				}
				
			} else {
				flagCompleted = false;
			}
			
			for(int i=1; i<count; i++){
				
				if(alpha[i] < 0){
					continue;
				}
				
				if(alpha[i] < 1){
					batch.setColor(1.0f, 1.0f, 1.0f, alpha[i]);
				}
				
				drawRegion(batch, Assets.particles[1], posX[i], posY[i], scale[i], angle[i]);
				batch.setColor(1.0f, 1.0f, 1.0f, 1.0f);
				
				posX[i] += velX[i] * delta;
				posY[i] += velY[i] * delta;
				alpha[i] -= 0.5f * delta;
				
				angle[i] += 100 * delta;
				
				flagCompleted = false;
				
			}
			
			if(flagCompleted){
				return true;
			}
        	
        } else if(type == 17){
			
			boolean flagCompleted = true;
			
			for(int i=0; i<count; i++){
				
				if(alpha[i] < 0){
					continue;
				}
				
				if(alpha[i] < 1){
					batch.setColor(1.0f, 1.0f, 1.0f, alpha[i]);
				}
				
				drawRegion(batch, Assets.gums[(int)slot[i]], posX[i], posY[i], scale[i], angle[i]);
				
				// Pieces move, grow and spin only while alpha is above 1, which lasts 0.2-0.6
				// seconds at 0.5 per second, then fade where they stopped.
				if(alpha[i] > 1){
					
					posX[i] += velX[i] * delta;
					posY[i] += velY[i] * delta;
					
					scale[i] += 1.0f * delta;
					
					angle[i] += 150 * delta;
				}
				
				alpha[i] -= 0.5f * delta;
				
				batch.setColor(1.0f, 1.0f, 1.0f, 1.0f);
				
				flagCompleted = false;
				
			}
			
			if(flagCompleted){
				return true;
			}
			
		}
		
		return false;
		
	}

	/**
	 * Read by the caller to learn when a type 5 head has first reached its target.
	 */
	public int getStage(){
		return stage;
	}
	
	public int getType(){
	    return type;
	}
	
	/**
	 * Only type 5 changes stage by itself, and only from 0 to 1.
	 */
	public void setStage(int stage){
		this.stage = stage;
	}

}
