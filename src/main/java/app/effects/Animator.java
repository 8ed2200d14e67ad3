/*
 * Plays one short sprite effect per instance, and the integer kind picks which one. A constructor
 * sets the position, target, speeds and scale, and the caller then invokes updateAndDraw once per
 * frame with the batch and the elapsed seconds. Each kind is a small state machine that usually
 * draws with the current fields, then advances scale, angle, alpha or position, with stage as its
 * step counter. The method returns true once the effect reports it is done, or false otherwise.
 * Some kinds never return true, so the caller decides when to drop those.
 */
package app.effects;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

public class Animator {

	/**
	 * kind selects the branch in updateAndDraw and stage counts steps within it. A negative stage
	 * suspends the effect. Kinds 0, 9 and 16 wait on stage values that only the caller sets.
	 * subType is read only by kind 15.
	 */
	public int kind, stage, subType;
	/**
	 * angleLimit is the target angle for kinds 3, 6 and 9, and a timer counting up from 0 for
	 * kinds 14 and 16. peakScale is the scale the growth steps settle at.
	 */
	private float scale = 1.f, angle, angleLimit, alpha = 1.f, peakScale = 1.f;
	private boolean movingRight = false, movingUp = false;
	public float x, y;
	private float startX, startY;
	private float targetX, targetY;
	/**
	 * These are per-second magnitudes for kinds 0 and 8, signed velocities for kinds 1 and 15, and
	 * for kind 9 speedX is the spin rate in degrees per second.
	 */
	private float speedX, speedY;
	private TextureRegion texture;
	/**
	 * Only the kind 8 and kind 15 constructors create this, and only kinds 8 and 15 draw it.
	 */
	private FrameAnimation trailSprite;
	
	public Animator(int x, int y, int targetX, int targetY, int kind, int speed) {
		this.startX = x; this.startY = y; this.x = startX; this.y = startY; this.kind = kind;
		this.targetX = targetX; this.targetY = targetY;
		movingRight = targetX>x;
		movingUp = targetY>y;
		// time to cover the longer axis; both axes arrive together
		float time = (Math.abs(targetX-x)>Math.abs(targetY-y))?Math.abs(targetX-x)/(float)speed:Math.abs(targetY-y)/(float)speed;
		// For a move from (0,0) to (300,100) at speed 150, time is 2 s, which gives speedX 150 and
		// speedY 50.
		speedX = Math.abs(targetX-x)/time; speedY = Math.abs(targetY-y)/time;
		// Kind 8 grows from 0.5 to 1.2. Any horizontal motion orients the trail at 180 (rightward)
		// or 0 (leftward), and a purely vertical move uses 270 (upward) or 90 (downward).
		if(kind==8){
			scale = 0.5f;
			peakScale = 1.2f;
			if(speedX>0 && movingRight){
				trailSprite = new FrameAnimation(Assets.starParticles, 0.5f, 180f, false);
			}
			else if(speedX>0){
				trailSprite = new FrameAnimation(Assets.starParticles, 0.5f, 0f, false);
			}
			else if(speedY>0 && movingUp){
				trailSprite = new FrameAnimation(Assets.starParticles, 0.5f, 270f, false);
			}
			else
				trailSprite = new FrameAnimation(Assets.starParticles, 0.5f, 90f, false);
		}
	}
	
	public Animator(int x, int y, int targetX, int targetY, float scale, int kind, int speed) {
		this.startX = x; this.startY = y; this.x = startX; this.y = startY; this.kind = kind;
		this.targetX = targetX; this.targetY = targetY;
		this.scale = scale; this.peakScale = scale;
		movingRight = targetX>x;
		movingUp = targetY>y;
		// a mostly vertical move takes half as long
		float time = (Math.abs(targetX-x)>Math.abs(targetY-y))?Math.abs(targetX-x)/(float)speed:Math.abs(targetY-y)/(float)speed/2f;
		// For a move from (0,0) to (100,300) at speed 150, time is 300/150/2 = 1 s, which gives
		// speedY 300 and speedX 100.
		speedX = Math.abs(targetX-x)/time; speedY = Math.abs(targetY-y)/time;
		if(kind==1){
			// The speed argument is ignored here: a signed velocity of 1.2 times the offset
			// reaches the target in about 0.83 s, whatever the distance.
			speedX = (targetX-x)*1.2f; speedY = (targetY-y)*1.2f;
		}
		if(kind==15){
			speedX = (targetX-x)*1.2f; speedY = (targetY-y)*1.2f;
			trailSprite = new FrameAnimation(Assets.starParticles, 0.5f, 0f, false);
		}
	}
	
	/**
	 * peakScale stays 1, so kind 2 bounces to 1.1, then 0.9, then rests at 1.
	 */
	public Animator(int x, int y, float scale) {
		this.x = x; this.y = y; this.kind = 2; this.scale = scale;
	}
	
	public Animator(int x, int y, float scale, int targetAngle) {
		this.x = x; this.y = y; this.kind = 3; this.scale = scale; this.angleLimit = targetAngle;
	}
	
	/**
	 * Kinds other than 2, 11, 14, 18 and 19 keep only kind, and every other field stays at its
	 * default.
	 */
	public Animator(TextureRegion texture, int x, int y, float scale, float peakScale, int kind) {
		this.kind = kind;
		if(kind==2 || kind==14){
			this.texture = texture; this.x = x; this.y = y; this.scale = scale; this.peakScale = peakScale;
		}
		else if(kind==11){
			this.texture = texture; this.x = x; this.y = y; this.alpha = 1; this.scale = scale; this.peakScale = peakScale;
		}
		else if(kind==18){
			this.texture = texture; this.x = x; this.y = y; this.alpha = 1; this.scale = scale; this.peakScale = peakScale;
		}
		else if(kind==19){
			this.texture = texture; this.x = x; this.y = y; this.alpha = 1; this.scale = scale; this.peakScale = peakScale;
		}
	}
	
	/**
	 * The stored texture is drawn whenever updateAndDraw receives a null region.
	 */
	public void setTexture(TextureRegion texture){
		this.texture = texture;
	}
	
	public Animator(int x, int y, float scale, float peakScale, int kind) {
		this.kind = kind; this.x = x; this.y = y; this.scale = scale; this.peakScale = peakScale;
		if(kind==11) this.alpha = 1;
	}
	
	/**
	 * The pivot is the top centre, so scaling and rotation hinge there. Integer halving drops half
	 * a pixel on odd sizes.
	 */
	private void drawFromTop(SpriteBatch batch, TextureRegion region, float offsetX, float offsetY, float factor, float angle){
		batch.draw(region, x-region.getRegionWidth()/2+offsetX, y-region.getRegionHeight()/2+offsetY, region.getRegionWidth()/2, region.getRegionHeight(),
				region.getRegionWidth(), region.getRegionHeight(), factor, factor, angle);
	}
	
	/**
	 * The pivot is the region's centre, so the sprite scales and rotates about (x,y).
	 */
	private void drawCentered(SpriteBatch batch, TextureRegion region, float offsetX, float offsetY, float factor, float angle){
		batch.draw(region, x-region.getRegionWidth()/2+offsetX, y-region.getRegionHeight()/2+offsetY, region.getRegionWidth()/2, region.getRegionHeight()/2,
				region.getRegionWidth(), region.getRegionHeight(), factor, factor, angle);
	}
	
	public boolean updateAndDraw(SpriteBatch batch, TextureRegion animRegion, float delta){
		
		// A region passed in takes precedence over the stored texture.
		if(animRegion==null && texture!=null) animRegion = texture;
		
		if(stage<0)
			return false;
		
		// Kind 0 moves without ever returning true. On arrival it only advances stage 0 to 1 or 2
		// to 3.
		if(kind==0){
			drawCentered(batch, animRegion, 0, 0, scale, 0);
			
			if(speedX!=0){
				// A step that would pass the target snaps to it. At x=95 with target 100, speedX
				// 150 and delta 0.05, 102.5 is not below 100, so x becomes 100.
				if(movingRight && x+speedX*delta<targetX)
					x += speedX*delta;
				else if(movingRight)
					x = targetX;
				else if(x-speedX*delta>targetX)
					x -= speedX*delta;
				else
					x = targetX;
			}
			if(speedY!=0){
				if(movingUp && y+speedY*delta<targetY)
					y += speedY*delta;
				else if(movingUp)
					y = targetY;
				else if(y-speedY*delta>targetY)
					y -= speedY*delta;
				else
					y = targetY;
			}
			if(y==targetY && x==targetX){
				if(stage==0 || stage==2)
					stage += 1;
			}
		}
		else if(kind==1){
			
			// Kind 1 moves by signed velocity, clamped on overshoot, and returns true on arrival.
			drawCentered(batch, animRegion, 0, 0, scale, 0);
			
			if(speedX!=0){
				x += speedX*delta;
				if(speedX>0 && x>targetX)
					x = targetX;
				else if(speedX<0 && x<targetX)
					x = targetX;
			}
			if(speedY!=0){
				y += speedY*delta;
				if(speedY>0 && y>targetY)
					y = targetY;
				else if(speedY<0 && y<targetY)
					y = targetY;
			}
			if(x==targetX && y==targetY)
				return true;
		}
		else if(kind==2){
			drawCentered(batch, animRegion, 0, 0, scale, angle);
			
			// From 0.5 with peakScale 1, kind 2 rises to 1.1 in about 0.35 s, falls to 0.9 in 0.2
			// s and settles at 1 in 0.2 s. The next call returns true.
			if(stage==0){
				scale += 1.7f*delta;
				if(scale>=peakScale+0.1f){
					scale = peakScale+0.1f;
					stage += 1;
				}
			}
			else if(stage==1){
				scale -= 1.0f*delta;
				if(scale<peakScale-0.1f){
					scale = peakScale-0.1f;
					stage += 1; 
				}
			}
			else if(stage==2){
				scale += 0.5f*delta;
				if(scale>peakScale){
					scale = peakScale;
					stage += 1;
				}
			}
			else
				return true;
			
		}
		else if(kind==3){
			drawFromTop(batch, animRegion, 0, 0, scale, angle);
			
			// This bounce uses fixed limits of 1.1, 0.9 and 1 and ignores peakScale.
			if(stage==0){
				scale += 1.5f*delta;
				if(scale>=1.1f){
					scale = 1.1f;
					stage += 1;
				}
			}
			else if(stage==1){
				scale -= 1.0f*delta;
				if(scale<0.9f){
					scale = 0.9f;
					stage += 1; 
				}
			}
			else if(stage==2){
				scale += 0.5f*delta;
				if(scale>1){
					scale = 1;
					stage += 1;
				}
			}
			
			// Rotation toward angleLimit at 80 degrees per second runs on its own, apart from the
			// scale steps. Kind 3 never returns true.
			if(angle<angleLimit){
				angle += 80*delta;
				if(angle>=angleLimit)
					angle = angleLimit;
			}
			else if(angle>angleLimit){
				angle -= 80*delta;
				if(angle<=angleLimit)
					angle = angleLimit;
			}
		}
		else if(kind==4){
			// After shrinking to 0.3 at 2 per second, kind 4 stops drawing and returns true on
			// every later call.
			if(stage!=0)
				return true;
			drawFromTop(batch, animRegion, 0, 0, scale, angle);
			scale -= 2f*delta;
			if(scale<0.3f){
				scale = 0.3f;
				stage += 1; 
			}
			
		}
		else if(kind==5){
			if(stage==0){
				
				// The tint and alpha follow scale/peakScale under additive source-colour blending.
				// The overlay particle, drawn 50 units up, takes the complementary alpha.
				batch.setColor(scale/peakScale, scale/peakScale, scale/peakScale, scale/peakScale);
				batch.setBlendFunction(GL20.GL_SRC_COLOR, GL20.GL_ONE);
				drawFromTop(batch, animRegion, 0, 0, scale, angle);
				// Standard alpha blending comes back before the next draw, because the other kinds
				// draw assuming it.
				batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
				batch.setColor(1, 1, 1, (1-(scale/peakScale)));
				drawFromTop(batch, Assets.particles[0], 0, 50, 1f, 0f);
				batch.setColor(1, 1, 1, 1);
				
				// Once scale reaches 0.5, kind 5 draws nothing and never returns true.
				scale -= 0.5f*delta;
				if(scale<0.5f){
					scale = 0.5f;
					stage += 1;
				}
			}
		}
		else if(kind==6){
			// Kind 6 grows to 1 at 1.1 per second, then fades at 1 per second. It returns true
			// once, when alpha drops below 0.1.
			batch.setColor(1, 1, 1, alpha);
			drawCentered(batch, animRegion, 0, 0, scale, angle);
			batch.setColor(1, 1, 1, 1);
			if(stage==0){
				scale += 1.1f*delta;
				if(scale>=1){
					scale = 1;
					stage += 1;
				}
			}
			else if(stage==1){
				alpha -= 1.f*delta;
				if(alpha<0.1){
					stage += 1;
					return true;
				}
			}
			
			// The angle turns toward angleLimit at 500 degrees per second in every stage.
			if(angle<angleLimit){
				angle += 500*delta;
				if(angle>=angleLimit)
					angle = angleLimit;
			}
			else if(angle>angleLimit){
				angle -= 500*delta;
				if(angle<=angleLimit)
					angle = angleLimit;
			}
		}
		else if(kind==7){
			// Kind 7 runs the kind 2 bounce about a top pivot, then stages 3 and 4 alternate
			// forever. Each dips 0.1 below peakScale and back at 0.2 per second, taking 0.5 s per
			// half.
			drawFromTop(batch, animRegion, 0, 0, scale, angle);
			
			if(stage==0){
				scale += 1.7f*delta;
				if(scale>=peakScale+0.1f){
					scale = peakScale+0.1f;
					stage += 1;
				}
			}
			else if(stage==1){
				scale -= 1.f*delta;
				if(scale<peakScale-0.1f){
					scale = peakScale-0.1f;
					stage += 1; 
				}
			}
			else if(stage==2){
				scale += 0.5f*delta;
				if(scale>peakScale){
					scale = peakScale;
					stage += 1;
				}
			}
			else if(stage==3){
				scale -= 0.2f*delta;
				if(scale<peakScale-0.1f){
					scale = peakScale-0.1f;
					stage = 4; 
				}
			}
			else if(stage==4){
				scale += 0.2f*delta;
				if(scale>=peakScale){
					scale = peakScale;
					stage = 3;
				}
			}
		}
		else if(kind==8){
			// The trail is drawn at the position truncated to int, using the current scale.
			trailSprite.advance(delta, 13f, true);
			trailSprite.draw(batch, (int)x, (int)y, scale);
			// From 0.5 to peakScale 1.2 at 1 per second, growth takes 0.7 s. Movement then follows
			// the kind 0 rules, and the effect returns true on arrival.
			if(stage==0){
				scale += 1.0f*delta;
				if(scale>=peakScale){
					scale = peakScale;
					stage += 1; 
				}
			}
			if(speedX!=0){
				if(movingRight && x+speedX*delta<targetX)
					x += speedX*delta;
				else if(movingRight)
					x = targetX;
				else if(x-speedX*delta>targetX)
					x -= speedX*delta;
				else
					x = targetX;
			}
			if(speedY!=0){
				if(movingUp && y+speedY*delta<targetY)
					y += speedY*delta;
				else if(movingUp)
					y = targetY;
				else if(y-speedY*delta>targetY)
					y -= speedY*delta;
				else
					y = targetY;
			}
			if(x==targetX && y==targetY)
				return true;
		}
		else if(kind==9){
			
			drawCentered(batch, animRegion, 0, 0, scale, angle);
			
			// speedX is reused here as the spin speed
			if(angle<angleLimit){
				
				// The spin accelerates at 600 per second squared, up to 600 degrees per second,
				// while the angle is below 720. Within 1080 degrees of the limit it slows at 166.5
				// per second squared, down to 6. Going from 600 to 6 takes about 3.6 s, and the
				// speed holds steady in between.
				if(angle<720 && speedX<600){
					speedX += delta*600;
					if(speedX>600)
						speedX=600;
				}
				else if(angle>angleLimit-1080){
					if(speedX>6){
						speedX -= delta*166.5f;
						if(speedX<6)
							speedX = 6;
					}
				}
				angle += speedX*delta;
				if(angle>angleLimit)
					angle = angleLimit;
				
			}
			else if(stage==1){
				stage += 1; return true;
			}
		}
		else if(kind==10){
			drawCentered(batch, animRegion, 0, 0, scale, 0);
			// Kind 10 rises to targetY, drops 80 below it at 0.6 times speed, rises at 0.4, drops
			// 40 at 0.2, rises at 0.15, then returns true. Stage 0 only moves while y is below
			// targetY.
			if(stage==0){
				if(y<targetY){
					y += speedY*delta;
					if(y>=targetY){
						y = targetY;
						stage += 1;
					}
				}
			}
			else if(stage==1){
				if(y>=targetY-80){
					y -= speedY*0.6f*delta;
					if(y<=targetY-80){
						y = targetY-80;
						stage += 1;
					}
				}
			}
			else if(stage==2){
				if(y<targetY){
					y += speedY*0.4f*delta;
					if(y>=targetY){
						y = targetY;
						stage += 1;
					}
				}
			}
			else if(stage==3){
				if(y>=targetY-40){
					y -= speedY*0.2f*delta;
					if(y<=targetY-40){
						y = targetY-40;
						stage += 1;
					}
				}
			}
			else if(stage==4){
				if(y<targetY){
					y += speedY*0.15f*delta;
					if(y>=targetY){
						y = targetY;
						stage += 1;
					}
				}
			}
			else{
				return true;
			}
		}
		else if(kind==11){
			// Kind 11 moves y down 80 units per second and grows to peakScale at 1 per second. It
			// then fades at 1.5 per second, about 0.67 s from alpha 1, and returns true at 0.
			batch.setColor(1, 1, 1, alpha);
			if(animRegion==null)
				drawCentered(batch, texture, 0, 0, scale, 0f);
			else
				drawCentered(batch, animRegion, 0, 0, scale, 0f);
			batch.setColor(1, 1, 1, 1);
			y -= 80.f*delta;
			if(scale<peakScale){
				scale += 1.f*delta;
				if(scale>peakScale)
					scale = peakScale;
			}
			if(alpha>0 && scale==peakScale){
				alpha -= 1.5f*delta;
				if(alpha<=0){
					alpha = 0;
					return true;
				}
			}
		}
		else if(kind==12){
			drawCentered(batch, animRegion, 0, 0, scale, angle);
			// Kind 12 shrinks only from above 1, so a starting scale of 1 or less never returns
			// true. The spin continues regardless.
			if(scale>1){
				scale -= 0.8f*delta;
				if(scale<=1){
					scale = 1;
					return true;
				}
			}
			angle += 500*delta;
		}
		else if(kind==13){
			// Kind 13 shrinks at 2.5 per second, so from 1 it ends in 0.36 s. It fades at 2 per
			// second once scale is below 0.5.
			if(scale>0.1f){
				batch.setColor(1, 1, 1, alpha);
				drawCentered(batch, animRegion, 0, 0, scale, 0f);
				batch.setColor(1, 1, 1, 1);
				scale -= 2.5f*delta;
				if(scale<.5f)
					alpha -= 2*delta;
			}
			if(scale<=0.1f)
				return true;
		}
		else if(kind==14){
			drawCentered(batch, animRegion, 0, 0, scale, angle);
			// Kind 14 runs the kind 2 bounce, then holds before finishing.
			if(stage==0){
				scale += 1.7f*delta;
				if(scale>=peakScale+0.1f){
					scale = peakScale+0.1f;
					stage += 1;
				}
			}
			else if(stage==1){
				scale -= 1.f*delta;
				if(scale<peakScale-0.1f){
					scale = peakScale-0.1f;
					stage += 1; 
				}
			}
			else if(stage==2){
				scale += 0.5f*delta;
				if(scale>=peakScale){
					scale = peakScale;
					stage += 1;
				}
			}
			else if(stage==3){
				// angleLimit serves as a hold timer here
				angleLimit += 50*delta;
				// From its default 0, the hold lasts 1 s.
				if(angleLimit>=50)
					stage += 1;
			}
			else{
				return true;
			}
		}
		else if(kind==15){
			if(subType == 15){
				batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
				// Additive halo making one full turn per 2000 units of Assets.gameClock; at a
				// remainder of 500 the angle is -90. Default blending is restored right after.
				drawCentered(batch, Assets.particles[4], 0, 0, 0.38f, -((int)((Assets.gameClock%2000)/(1999.f)*360)) );
				batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
			}
			drawCentered(batch, animRegion, 0, 0, scale, 0);
			// subType 12 draws two half-scale trails 10 units left and right, facing opposite
			// ways. subType 13 draws them 10 units below and above.
			if(subType == 12){
				trailSprite.advance(delta, 15f, false);
				trailSprite.drawScaled(batch, (int)x-10, (int)y, 0.5f, 0);
				trailSprite.drawScaled(batch, (int)x+10, (int)y, 0.5f, 180);
			}
			else if(subType == 13){
				trailSprite.advance(delta, 15f, false);
				trailSprite.drawScaled(batch, (int)x, (int)y-10, 0.5f, 90);
				trailSprite.drawScaled(batch, (int)x, (int)y+10, 0.5f, 270);
			}
			// Movement matches kind 1: signed velocity, clamped on overshoot, and returns true on
			// arrival.
			if(speedX!=0){
				x += speedX*delta;
				if(speedX>0 && x>targetX)
					x = targetX;
				else if(speedX<0 && x<targetX)
					x = targetX;
			}
			if(speedY!=0){
				y += speedY*delta;
				if(speedY>0 && y>targetY)
					y = targetY;
				else if(speedY<0 && y<targetY)
					y = targetY;
			}
			if(x==targetX && y==targetY)
				return true;
		}
		else if(kind==16){
			
			// Kind 16 draws at a fixed scale of 1.5. In stage 0 it draws without turning until the
			// caller sets stage 1.
			drawCentered(batch, animRegion, 0, 0, 1.5f, angle);
			
			// It turns to 130 degrees at 300 per second, pauses 0.5 s, then spins to 360 at 400
			// per second. Finally it resets the angle to 0 and returns true once.
			if(stage==1){
				angle += 300*delta;
				if(angle>=130){
					stage++;
				}
			}
			else if(stage==2){
				// angleLimit serves as a pause timer here
				angleLimit += 100*delta;
				if(angleLimit>=50){
					// Resetting to 0 lets the timer run again.
					angleLimit=0;
					stage++;
				}
			}
			else if(stage==3){
				angle += 400*delta;
				if(angle>=360){
					angle=0;
					stage++;
					return true;
				}
			}
			
		}
		else if(kind==17){
			// Kind 17 grows while alpha falls, both at 1.6 per second, so from alpha 1 it ends
			// after about 0.62 s.
			batch.setColor(1, 1, 1, alpha);
			drawCentered(batch, animRegion, 0, 0, scale, 0f);
			batch.setColor(1, 1, 1, 1);
			scale += 1.6f*delta;
			alpha -= 1.6f*delta;
			if(alpha<=0.01f)
				return true;
		}
		else if(kind==18){
			batch.setColor(1, 1, 1, alpha);
			drawCentered(batch, animRegion, 0, 0, scale, angle);
			batch.setColor(1, 1, 1, 1);
			// Kind 18 spins at 500 degrees per second throughout. It fades only after scale has
			// reached peakScale.
			scale += 2f*delta;
			angle += 500*delta;
			if(scale>=peakScale){
				scale = peakScale;
				alpha -= 1.f*delta;
				if(alpha<=0){
					return true;
				}
			}
		}
		else if(kind==19){
			batch.setColor(1, 1, 1, alpha);
			// Kind 19 always draws at scale 1. Its scale field serves only as a timer that delays
			// the fade until it reaches peakScale.
			drawCentered(batch, animRegion, 0, 0, 1, 0);
			batch.setColor(1, 1, 1, 1);
			scale += 4f*delta;
			if(scale>=peakScale){
				scale = peakScale;
				alpha -= 1.f*delta;
				if(alpha<=0){
					return true;
				}
			}
		}
		
		// The effect is still running, or the kind has no branch.
		return false;
	}

}
