/*
 * Moves the player each tick through three animations: flying, dying and hit. While flying, it
 * turns released and held keys into shots and velocity, and pulls velocity back toward a steady
 * forward drift of 256. Damage, respawn and a blinking invulnerable spell are timed against
 * GameLevel's tick counter from the first update of each animation. It relies on GameLevel for
 * firing, sounds and collision with tiles and screen edges.
 */
import javax.microedition.lcdui.Graphics;

public final class Player extends Sprite
{
	public int ammo;
	public int health;
	public int lives;

	private int forwardSpeed, backSpeed;
	private int upSpeed, downSpeed;
	private int invulnTimer;
	private boolean entering;
	private boolean frozen;

	private Object[][] animations = new Object[3][];
	private int anim, animStart;

	public Player(ResourceManager resource)
	{
		animations[0] = resource.loadSpriteData("fernando-fly.s");
		
		animations[1] = resource.loadSpriteData("fernando-die.s");
		
		animations[2] = resource.loadSpriteData("fernando-hit.s");
		setFrames(animations[anim]);
	}

	public final void reset()
	{
		super.reset();
		velX = 256;
		ammo = 3;
		health = 8;
		lives = 3;
		forwardSpeed = 719;
		backSpeed = -207;
		downSpeed = 463;
		upSpeed = -463;
		invulnTimer = 0;
		frozen = false;
		setAnimation(0);
	}

	public final void update()
	{
		final GameCanvas canvas = GameCanvas.getInstance();
		final GameLevel level = GameLevel.getInstance();

		// setAnimation marks animStart as -1, and it is latched here, so elapsed counts from the
		// first update of the new animation.
		if (animStart == -1)
			animStart = level.ticks;

		final int elapsed = level.ticks - animStart;

		// invulnTimer is a tick count measured from animStart; it ends once elapsed passes it.
		if (elapsed > invulnTimer)
			invulnTimer = 0;

		switch (anim)
		{
		case 0:// flying

			// Pulls velX a third of the way back toward 256: 719 becomes 463 relative, loses 154,
			// and ends at 565.
			velX -= 256;

			if (velX != 0)
			{
				int reg = velX / 3;

				velX -= reg == 0 ? velX : reg;
			}

			velX += 256;

			if (velY != 0)
			{
				int reg = velY / 3;

				velY -= reg == 0 ? velY : reg;
			}

			if (!frozen)
			{
				int keysDown = canvas.keysDown;
				int keysNew = canvas.keysReleased;

				if (keysNew != 0)
				{
					if ((keysNew & 0x100) != 0)
						level.fireBullet(x, y);

					if ((keysNew & 0x200) != 0 && ammo > 0)
						if (level.fireSpread(x, y))
							--ammo;
				}

				if (keysDown != 0)
				{
					// When both are held, down wins over up and back wins over forward.
					if ((keysDown & 0x5040) != 0)
						velY = downSpeed;
					else if ((keysDown & 0x2802) != 0)
						velY = upSpeed;

					if ((keysDown & 0x1804) != 0)
						velX = backSpeed;
					else if ((keysDown & 0x6020) != 0)
						velX = forwardSpeed;
				}
			}

			// After a respawn, the player is forced forward and kept invulnerable until it is on
			// screen past clipX.
			if (entering)
				if (canvas.toScreenX(x) > canvas.clipX)
					entering = false;
				else
				{
					velX = forwardSpeed;
					++invulnTimer;
				}

			if (frozen)
				velX = forwardSpeed;

			if (velX == backSpeed)
				frameSpeed = 512;
			else if (velX == forwardSpeed)
				frameSpeed = 128;
			else
				frameSpeed = 256;

			break;

		case 1:// dying

			// The falling body is pulled down by 92 per tick for 40 ticks, then respawns with 40
			// ticks of invulnerability if lives remain.
			if (elapsed > 40)
			{
				if (lives > 0)
				{
					invulnTimer = 40;
					respawn();
				}
				else
					active = false;
			}
			else
				velY += 92;

			break;

		case 2:// hit

			if (elapsed > 5)
				setAnimation(0);// cancel 'hit'
			else
				velY += 30;
		}

		super.update();

		// If a collision leaves the sprite no longer alive, all remaining health is lost.
		if (anim != 1 && !entering && !frozen && level.resolveCollision(this))
			if (!isAlive())
				takeDamage(health);
	}

	public final void draw(Graphics g)
	{
		// While invulnerable, the player is drawn only on even ticks of the animation, so it
		// blinks.
		if (invulnTimer == 0 ||
			(GameLevel.getInstance().ticks - animStart) % 2 == 0)

			super.draw(g);
	}

	public final void setAnimation(int animIdx)
	{
		animStart = -1;

		if (anim != animIdx)
		{
			anim = animIdx;
			setFrames(animations[animIdx]);
		}
	}

	/**
	 * At zero health or below, a life is lost and health refills only if lives remain. Otherwise
	 * the player is knocked back in the hit animation and is invulnerable for 15 ticks.
	 */
	public final void takeDamage(int amount)
	{
		health -= amount;

		if (health <= 0)
		{
			setAnimation(1);
			GameLevel.getInstance().playSound(0, 1);
			--lives;
			velX = -512;
			velY = -370;

			if (lives > 0)
				health = 8;
		}
		else
		{
			setAnimation(2);
			velX = -256 * 3/2;
			velY = -92;
			invulnTimer = 15;
		}
	}

	private void respawn()
	{
		velX = forwardSpeed;
		velY = 0;

		final GameCanvas canvas = GameCanvas.getInstance();

		x = canvas.toFixedX(canvas.clipX - getWidth());
		y = canvas.toFixedY((canvas.height - canvas.clipY - getHeight()) / 2);
		entering = true;
		active = true;
		setAnimation(0);
	}

	public final void revive()
	{
		frozen = false;
		respawn();
	}

	/**
	 * The player then flies forward ignoring keys and takes no collision, until revive() clears
	 * frozen.
	 */
	public final void die()
	{
		frozen = true;
		GameLevel.getInstance().playSound(2, 1);
	}

	public final boolean isBusy()
	{
		// invulnerable or not in the flying animation:

		return invulnTimer > 0 || anim != 0;
	}

	public final boolean canAct()
	{
		return !isBusy();
	}
}
