/*
 * Runs one side-scrolling level at a time. update() is the per-tick step: it loads the next level
 * pack when needed, moves the player, enemies, coconuts and shooters, settles hits, power-ups and
 * fruit, scrolls the grid and counts down the end of the level. paint() draws the same objects
 * plus the HUD. loadAssets() must run before resetGame() and initLevel(), because those use the
 * player, sprites and shooters it builds. Player calls back into the instance for collision,
 * firing and sounds, and reads the ticks that update() advances.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Singleton game screen: createInstance() creates or reuses the one instance, loads assets and
 * resets; stop() clears it, so getInstance() returns null afterwards until createInstance() runs
 * again.
 */
public final class GameLevel extends Screen
{
	public static final int[] buffer = new int[4];
	
	/**
	 * Counts update() calls since initLevel(); Player times its animations and invulnerability
	 * against this value.
	 */
	public int ticks = 0;
	public boolean pauseRequested = false;
	public boolean pauseMenuOpen = false;
	/**
	 * paint() draws nothing until this is true, and loadLevel sets it only after the new level is
	 * fully built.
	 */
	public boolean ready = false;
	public int score = 0;
	public int bonus = 0;
	/**
	 * Fruit picked up this level; after the goal is reached, update() drains it one fruit at a
	 * time into the bonus.
	 */
	public int fruitsCollected = 0;
	
	private boolean assetsLoaded = false;
	private int level = 0;
	/**
	 * Holds -1 while the level is under way; otherwise it is the tick after which update() either
	 * advances or halts.
	 */
	private int levelEndTick = 0;
	private boolean timeUp = false;
	/**
	 * Set once a completed level's countdown runs out, so that the next update() loads the
	 * following level.
	 */
	private boolean advancePending = false;
	private boolean goalReached = false;
	private boolean bonusAwarded = false;
	private String message = null;
	private String scoreText = null;
	private String bonusText = null;
	/**
	 * Tick after which the message is cleared; -1 keeps the message on screen until it is
	 * replaced.
	 */
	private int messageTimer = 0;

	public Player player = null;

	private Shooter[] shooters = null;
	private Enemy[] coconuts = null;
	private Sprite counterSprite = null;
	private Sprite ammoIcon = null;
	private Sprite platform = null;
	private Sprite wave = null;

	private Object[] backdropData = null;
	private Object[] tileData = null;
	private byte[] itemData = null;
	private Object[][][] spriteSheets = null;
	private Enemy[] enemies = null;
	private Sprite[] fruitSprites = null;
	private Sprite powerUp = null;
	private Sprite backdrop = null;
	private TileGrid tileGrid = null;
	/**
	 * Horizontal scroll in fixed point (256 per pixel), copied as whole pixels into the canvas
	 * offset each tick.
	 */
	private int scrollX = 0;
	private SoundPlayer[] sounds = null;
	private Random random = new Random();
	private static GameLevel instance = null;

	/**
	 * Reuses an existing instance, so the one-time assets stay loaded across calls. resetGame
	 * leaves level at 0, so the first update() loads level 1.
	 */
	public static final GameLevel createInstance(Object[] backdropIn, Object[] collTiles)
		throws IOException
	{
		if (instance == null)
			instance = new GameLevel();

		instance.loadAssets(backdropIn, collTiles);
		instance.resetGame();

		return instance;
	}

	public static final GameLevel getInstance()
	{
		return instance;
	}

	public static final void releaseInstance()
	{
		if (instance != null)
			instance.stop();
	}

	/**
	 * Blocks, yielding, until the inherited stopped flag reads true, but only if running was set;
	 * the singleton is dropped either way.
	 */
	public final void stop()
	{
		ready = false;

		if (running)
		{
			running = false;

			while (!stopped)
				Thread.yield();
		}

		instance = null;
	}

	public final void halt()
	{
		running = false;
	}

	/**
	 * addScore(0) rebuilds scoreText for the zeroed score. Level 0 makes the next update() load
	 * level 1.
	 */
	public final void resetGame()
	{
		level = 0;
		score = 0;
		addScore(0);
		fruitsCollected = 0;

		player.reset();
	}

	/**
	 * Called by loadLevel after the backdrop, grid and enemies exist. It resets all per-level
	 * state and places the objects.
	 */
	public final void initLevel()
	{
		ticks = 0;
		scrollX = 0;

		GameCanvas canvas = GameCanvas.getInstance();
		canvas.offsetY = 0;
		canvas.offsetX = 0;

		levelEndTick = -1;
		timeUp = false;
		advancePending = false;
		goalReached = false;
		bonusAwarded = false;
		bonus = 0;
		addBonus(0);

		backdrop.reset();
		backdrop.looping = true;
		backdrop.active = true;
		tileGrid.reset();
		tileGrid.active = true;

		message = new StringBuffer(
			ResourceManager.getInstance().getText("Level")).
			append(" ").append(level).toString();
		// Because ticks restart at zero here, the "Level N" banner stays up until ticks pass 20.
		messageTimer = 20;

		player.revive();

		for (int i = 0; i < shooters.length; i++)
			shooters[i].reset();

		for (int i = 0; i < enemies.length; i++)
		{
			enemies[i].activate();
			// Each 6-byte item record follows a 2-byte count: two bytes for Enemy.create, then
			// 16-bit x and y. Positions are scaled, so a stored x of 550 becomes 170 pixels.
			enemies[i].x =
				GameCanvas.toFixed(ResourceManager.read16bits(itemData, i*6 + 4)) * 17 / 55;
			enemies[i].y =
				GameCanvas.toFixed(ResourceManager.read16bits(itemData, i*6 + 6)) * 13 / 42;
		}

		for (int i = 0; i < fruitSprites.length; i++)
			fruitSprites[i].reset();

		powerUp.reset();

		platform.reset();
		wave.reset();

		// Places the platform past the far end of the tile grid, so it only comes into view after
		// the scroll has passed the whole grid.
		platform.x =
			GameCanvas.toFixed(
				tileGrid.getWidth() + canvas.clipBounds[2]
					- platform.getWidth());
		platform.y =
			GameCanvas.toFixed(canvas.height - platform.getHeight());
		wave.x = platform.x;
		wave.y = platform.y;
		wave.frameSpeed = 512;
		// Ping-pong frame order, so the wave animation runs back down instead of jumping from the
		// last frame to the first.
		wave.frameSequence = new byte[]{0, 1, 2, 3, 2, 1};
	}

	public final int getBackgroundColor()
	{
		return 0xE5EA9B;
	}

	/**
	 * The heavy assets load only once per instance. Backdrop and tile data are only stored here;
	 * loadLevel turns them into sprites. Sound follows flag 1 on every call: with the flag off,
	 * sounds are discarded, and a failed load leaves sounds null so playSound does nothing.
	 */
	public final void loadAssets(Object[] backdropIn, Object[] collTiles)
		throws IOException
	{
		ready = false;

		backdropData = backdropIn;
		tileData = collTiles;

		ResourceManager resources = ResourceManager.getInstance();
	
		if (!assetsLoaded)
		{
			GameCanvas canvas = GameCanvas.getInstance();
			
			canvas.setLoadingText(
				-1,
				ResourceManager.getInstance().getText("Please Wait..."),
				true);
			resources.openPack("/res/game.pak", true);

			spriteSheets = Enemy.loadImages();

			player = new Player(resources);

			shooters = new Shooter[6];

			for (int i = 0; i < shooters.length; i++)
				shooters[i] = new Shooter(resources);

			coconuts = new Enemy[3];

			for (int i = 0; i < coconuts.length; i++)
			{
				coconuts[i] = Enemy.create((byte)6, (byte)0, spriteSheets);
				coconuts[i].setState(4);
			}

			fruitSprites = new Sprite[3];

			// All three fruit sprites share one loaded data set.
			Object[] fruitData = resources.loadSpriteData("fruits.s");

			for (int i = 0; i < fruitSprites.length; i++)
				fruitSprites[i] = new Sprite(fruitData);

			powerUp = new Sprite(resources.loadSpriteData("power-ups.s"));
			counterSprite = new Sprite(resources.loadSpriteData("fruit-counter.s"));
			// A second power-ups sprite, fixed to kind 3, serves as the ammo icon in the HUD.
			ammoIcon = new Sprite(resources.loadSpriteData("power-ups.s"));
			ammoIcon.kind = 3;
			platform = new Sprite(resources.loadSpriteData("hugo-platform.s"));
			wave = new Sprite(resources.loadSpriteData("hugo-wave.s"));
			assetsLoaded = true;
			
			resources.closePack();
			canvas.setProgress(-1, true);
		}

		if (resources.getFlag(1))
		{
			if (sounds == null)
			{
				try
				{
					sounds = new SoundPlayer[3];
					sounds[0] = new SoundPlayer("die");
					sounds[1] = new SoundPlayer("game_over");
					sounds[2] = new SoundPlayer("end_level");
				}
				catch (IOException e)
				{
					sounds = null;	
				}
			}
		}
		else
			sounds = null;
	}

	/**
	 * The pack name is built from the number, so level 3 reads /res/level3.pak. The old level's
	 * arrays are dropped before loading, so they can be collected first.
	 */
	private void loadLevel(int levelNum) throws IOException
	{
		ready = false;

		clearLevel();
		System.gc();

		this.level = levelNum;
		
		ResourceManager resource = ResourceManager.getInstance();
		resource.openPack(
			new StringBuffer("/res/level").append(levelNum).append(".pak").
				toString(), false);

		byte[] collData = resource.loadBytes("level");
		itemData = resource.loadBytes("items");
		resource.closePack();

		backdrop = new Sprite(backdropData);
		tileGrid = new TileGrid(tileData, collData);
		// The first 16 bits of the item data give the enemy count; one 6-byte record per enemy
		// follows.
		final int count = ResourceManager.read16bits(itemData, 0);
		enemies = new Enemy[count];

		for (int i = 0, idx = 2; i < count; i++, idx += 6)
			enemies[i] = Enemy.create(itemData[idx], itemData[idx+1], spriteSheets);

		initLevel();

		ready = true;
	}

	private void clearLevel()
	{
		ready = false;
		itemData = null;
		backdrop = null;
		tileGrid = null;
		enemies = null;
	}

	public final void enterGame() throws IOException
	{
		resetGame();
		GameCanvas.getInstance().showScreen(this);
		running = false;
	}

	/**
	 * Opens when the pause key's bit is in keysReleased or when pauseRequested was set.
	 */
	private void showPauseMenu()
	{
		GameCanvas canvas = GameCanvas.getInstance();
		final int keysNew = canvas.keysReleased;

		if (this.pauseRequested || (keysNew & 0x400) != 0)
		{
			this.pauseRequested = false;
			this.pauseMenuOpen = true;

			Dialog dialog = new Dialog();
			dialog.owner = this;
			final String[] options = new String[] {
				ResourceManager.getInstance().getText("Exit"), null,
				(ResourceManager.getInstance().getText("Resume"))};
			dialog.show(ResourceManager.getInstance().getText("Paused"),
				null, options, canvas.centerX, canvas.centerY,
				0, 0);

			canvas.showScreen(dialog);

			// The choice is compared by reference, so only the same Exit String from options
			// matches. Choosing it zeroes the score and halts.
			if (dialog.getChoice() == options[0])
			{
				score = 0;
				halt();
			}

			this.pauseMenuOpen = false;
		}
	}

	/**
	 * Pushes the actor out of solid tiles within the visible area, then clamps its collision box
	 * inside clipX..width and clipY..height. Returns true if either step moved it.
	 */
	public final boolean resolveCollision(Sprite actor)
	{
		final GameCanvas canvas = GameCanvas.getInstance();
		final int startX = actor.x;
		boolean collided =
			tileGrid.pushApart(actor,
				canvas.toFixedX(canvas.clipX - actor.getWidth()),
				GameCanvas.toFixed(canvas.clipY),
				canvas.toFixedX(canvas.width),
				GameCanvas.toFixed(canvas.height));

		final int[] collRect = actor.getBox(actor.getFrame());
		final int left = collRect[0] + canvas.toScreenX(actor.x);
		final int top = collRect[1] + canvas.toScreenY(actor.y);
		final int right = left + collRect[2];
		final int bottom = top + collRect[3];

		// The left clamp is skipped when the tile push moved the actor left, so a wall can carry
		// it past the left edge.
		if (startX <= actor.x && left < canvas.clipX)
		{
			actor.x = canvas.toFixedX(canvas.clipX - collRect[0]);
			collided = true;
		}
		if (right > canvas.width)
		{
			actor.x =
				canvas.toFixedX(
					canvas.width - collRect[0] - collRect[2]);
			collided = true;
		}

		if (top < canvas.clipY)
		{
			actor.y = canvas.toFixedY(canvas.clipY - collRect[1]);
			collided = true;
		}
		if (bottom > canvas.height)
		{
			actor.y =
				canvas.toFixedY(
					canvas.height - collRect[1] - collRect[3]);
			collided = true;
		}

		return collided;
	}

	public final void update()
	{
		// Level 0 exists only after resetGame, so this branch also loads level 1. Advancing past
		// level 8 ends the game instead.
		if (advancePending || level == 0)
		{
			if (level != 8)
			{
				try
				{
					loadLevel(++level);
				}
				catch (IOException e)
				{
					// A level pack that fails to load ends the game and halts at once.
					gameOver();
					halt();
					return;
				}
			}
			else
			{
				gameOver();
			}
		}

		// While the pause dialog is open, nothing in the level advances.
		if (pauseMenuOpen)
			return;
		
		// level still under way...

		showPauseMenu();

		++ticks;
		final GameCanvas canvas = GameCanvas.getInstance();
		canvas.offsetY = 0;
		canvas.offsetX = GameCanvas.fromFixed(scrollX);

		// update enemies, firearms and players:

		player.update();

		for (int i = 0; i < enemies.length; i++)
			enemies[i].update();

		for (int i = 0; i < coconuts.length; i++)
			coconuts[i].update();

		for (int i = 0; i < shooters.length; i++)
		{
			shooters[i].update();

			final int target;

			if (shooters[i].isReady() &&
				(target = shooters[i].findNearest(enemies, 0)) >= 0)
			{
				final int dmg = shooters[i].getDamage();

				enemies[target].takeDamage(dmg);

				// Score and a possible drop come only when the hit leaves the enemy in state 3,
				// and only one power-up can be out at a time.
				if (enemies[target].state == 3)
				{
					addScore(enemies[target].getScore());

					if (!powerUp.active)
					{
						final int kind;

						// The remainder runs from -49 to 49, and only 1 to 9 choose a kind. Kind 0
						// has four remainders and kind 2 has one; zero and every negative
						// remainder give no drop.
						switch (random.nextInt() % 50)
						{
						case 1:
							kind = 2;
							break;

						case 2:
						case 3:
							kind = 1;
							break;

						case 4:
						case 5:
							kind = 3;
							break;

						case 6:
						case 7:
						case 8:
						case 9:
							kind = 0;
							break;

						default:
							kind = -1;
						}

						if (kind != -1)
						{
							powerUp.kind = (byte)kind;
							powerUp.active = true;
							powerUp.x = enemies[target].x;
							powerUp.y = enemies[target].y;
						}
					}
				}
			}
		}

		// Contact damage applies only while the player is flying, is not invulnerable and time is
		// not yet up.
		if (!player.isBusy() && !timeUp)
		{
			int target;

			if ((target = player.findNearest(coconuts, 0)) >= 0)
				player.takeDamage(coconuts[target].getDamage());

			if ((target = player.findNearest(enemies, 0)) >= 0)
				player.takeDamage(enemies[target].getDamage());
		}

		if (powerUp.active)
		{
			if (!powerUp.isAlive())
				powerUp.active = false;
			else if (player.touches(powerUp))
			{
				switch (powerUp.kind)
				{
				case 0:
					player.health += 2;

					if (player.health > 8)
						player.health = 8;
					break;

				case 1:
					player.health = 8;
					break;

				case 2:
					++player.lives;
					break;

				case 3:
					++player.ammo;
				}

				powerUp.active = false;
			}
		}

		Sprite fruit = null;

		// Besides updating live fruit, the loop keeps the last inactive fruit sprite as the one to
		// spawn.
		for (int i = 0; i < fruitSprites.length; i++)
			if (fruitSprites[i].active)
			{
				if (!fruitSprites[i].isAlive())
					fruitSprites[i].active = false;
				else if (player.touches(fruitSprites[i]))
				{
					++fruitsCollected;
					fruitSprites[i].active = false;
				}
			}
			else
				fruit = fruitSprites[i];

		// The remainder ranges over -19 to 19, so a spawn happens on roughly one tick in 39.
		if (fruit != null && random.nextInt() % 20 == 1)
		{
			fruit.active = true;
			// Taking the absolute remainder keeps kind in 0 to 3.
			fruit.kind = (byte)(random.nextInt() % 4);

			if (fruit.kind < 0)
				fruit.kind *= -1;

			fruit.x = canvas.toFixedX(canvas.width);

			final int spanY =
				GameCanvas.toFixed(
					canvas.height - canvas.clipY - fruit.getHeight());

			// After the sign flip, y lies from 0 to just below spanY, in fixed point.
			fruit.y = random.nextInt() % spanY;

			if (fruit.y < 0)
				fruit.y *= -1;
		}

		// The wave animates only while the platform is active; both are switched on together once
		// the platform's isAlive() returns true.
		if (platform.active)
			wave.update();
		else if (platform.isAlive())
			platform.active = wave.active = true;

		if (levelEndTick < 0)
		{
			// level still under way...

			if (!timeUp)
			{
				// The level scrolls one pixel per tick (256 in fixed point); scrollX also drives the
				// horizontal scroll offset.
				scrollX += 256;
				tileGrid.update();
				backdrop.update();
				// The backdrop moves 128 per tick, half the grid's speed, so it lags behind the
				// tiles.
				backdrop.x -= 128;

				// Once the scroll passes the grid width, time is up and the player is frozen,
				// flying right until it passes the grid and reaches the goal.
				if (scrollX > GameCanvas.toFixed(tileGrid.getWidth()))
				{
					timeUp = true;
					player.die();
				}
			}
			else if (player.x > GameCanvas.toFixed(tileGrid.getWidth()) &&
				!goalReached)
			{
				// Leaves 100 ticks for the result screen; bonus awarding below extends this.
				levelEndTick = ticks + 100;
				goalReached = true;
				messageTimer = -1;

				if (level != 8)
					message = ResourceManager.getInstance().getText("Level Complete");
				else
					message = ResourceManager.getInstance().getText("Game Complete");
			}

			// gameOver sets levelEndTick, so this branch is not entered again.
			if (player.lives < 1)
				gameOver();
		}
		else if (ticks > levelEndTick)
		{
			// level is over...

			if (goalReached)
				advancePending = true;
			else
				halt();
		}
		else if (goalReached && (levelEndTick - ticks) % 5 == 0)
		{
			// some ticks have passed since reaching goal - begin awarding bonuses...

			if (fruitsCollected > 0)
			{
				--fruitsCollected;
				addBonus(10);
				levelEndTick += 5;
			}
			else if (!bonusAwarded)
			{
				// first time after finishing collecting fruits

				addBonus(10);

				bonusAwarded = true;
				levelEndTick += 5;
			}
		}

		// Only initLevel sets a positive timer, so only the level banner times out.
		if (messageTimer > 0 && ticks > messageTimer)
		{
			message = null;
			messageTimer = -1;
		}
	}

	/**
	 * Draws the counter icon, then the count 3 pixels to its right and 5 pixels lower.
	 */
	private void drawFruitCount(Graphics g, int x, int y)
	{
		counterSprite.drawAt(g, x, y);

		x += counterSprite.getWidth() + 3;
		y += 5;

		GameCanvas.getInstance().drawTextTimed(
			g, 3,
			String.valueOf(fruitsCollected),
			x, y,
			Graphics.TOP | Graphics.LEFT, 0);
	}

	/**
	 * Draw order sets layering: backdrop, platform and wave, enemies, coconuts, player, shots,
	 * tiles, fruit, then the power-up.
	 */
	public final void paint(Graphics g)
	{
		if (!ready)
			return;

		final GameCanvas canvas = GameCanvas.getInstance();
		final int offsetX = canvas.offsetX;
		// The backdrop is drawn without the scroll offset; it scrolls by its own x instead.
		canvas.offsetX = 0;
		backdrop.draw(g);
		canvas.offsetX = offsetX;

		platform.draw(g);
		wave.draw(g);

		for (int i = 0; i < enemies.length; i++)
			enemies[i].draw(g);

		for (int i = 0; i < coconuts.length; i++)
			coconuts[i].draw(g);

		player.draw(g);

		for (int i = 0; i < shooters.length; i++)
			shooters[i].draw(g);

		tileGrid.draw(g);

		for (int i = 0; i < fruitSprites.length; i++)
			fruitSprites[i].draw(g);

		powerUp.draw(g);

		g.setColor(0xE5EA9B);

		// While paused, only the playfield is drawn, without messages or HUD.
		if (pauseMenuOpen)
			return;

		if (goalReached)
		{
			if (message != null)
				canvas.drawTextTimed(
					g, 3, message,
					canvas.centerX,
					canvas.centerY - 25,
					Graphics.HCENTER | Graphics.TOP, 0);

			canvas.drawTextTimed(
				g, 3, bonusText,
				canvas.centerX,
				canvas.centerY - 10,
				Graphics.HCENTER | Graphics.TOP, 0);

			drawFruitCount(g,
				canvas.centerX - counterSprite.getWidth(),
				canvas.centerY);

			canvas.drawTextTimed(
				g, 3, scoreText,
				canvas.centerX,
				canvas.centerY + 20,
				Graphics.HCENTER | Graphics.TOP, 0);
		}
		else
		{
			if (message != null)
				canvas.drawTextTimed(
					g, 3, message,
					canvas.centerX, canvas.centerY,
					Graphics.BASELINE | Graphics.HCENTER, 0);

			drawFruitCount(g, 0, 0);
		}

		// Power-up frame 2 is the life icon. One icon is drawn per life beyond the current one,
		// from the bottom-right corner leftward.
		final Image lifeImg = powerUp.getImage(2);
		int x = canvas.width - lifeImg.getWidth();
		int y = canvas.height - lifeImg.getHeight();

		for (int i = 1; i < player.lives; i++)
		{
			g.drawImage(lifeImg, x, y, 0);
			x -= lifeImg.getWidth();
		}

		// The next slot shows health as the bottom part of an icon: health 4 with a 16-pixel icon
		// draws the bottom 8 rows.
		if (player.health > 0)
		{
			final int height = lifeImg.getHeight() * player.health / 8;
			final int srcY = lifeImg.getHeight() - height;
			
			canvas.drawImageClipped(g, lifeImg,
				0, srcY, lifeImg.getWidth(), height,
				x, y + srcY);
		}

		// Ammo icons run left to right along the bottom, starting at x = 1.
		x = 1;
		y = canvas.height - ammoIcon.getHeight();

		for (int i = 0; i < player.ammo; i++)
		{
			ammoIcon.drawAt(g, x, y);
			x += ammoIcon.getWidth() + 1;
		}
	}

	/**
	 * Fires the first idle shooter among 3 to 5 in mode 0, and returns true whether or not one was
	 * free.
	 */
	public final boolean fireBullet(int x, int y)
	{
		// try first non-shotgun shooter:
		
		for (int i = 3; i < shooters.length; i++)
			if (!shooters[i].active)
			{
				shooters[i].fire(x, y, 0);

				break;
			}

		return true;
	}

	/**
	 * Fires shooters 0 to 2 together in modes 2, 4 and 3 only if all three are idle; returning
	 * false lets Player keep its ammo.
	 */
	public final boolean fireSpread(int x, int y)
	{
		// try first shotgun shooter:
		
		if (!shooters[0].active && !shooters[1].active && !shooters[2].active)
		{
			shooters[0].fire(x, y, 2);
			shooters[1].fire(x, y, 4);
			shooters[2].fire(x, y, 3);
			return true;
		}

		return false;
	}

	/**
	 * Launches the first type-6 coconut that is not falling; if all are falling, nothing is
	 * thrown.
	 */
	public final void throwCoconut(int x, int y)
	{
		for (int i = 0; i < coconuts.length; i++)
			if (coconuts[i].type == 6 &&
				!coconuts[i].isFalling())
				{
					coconuts[i].launch(x, y);
					break;
				}
	}

	/**
	 * Rebuilds the localized score text on every change, including a change of 0.
	 */
	private void addScore(int add)
	{
		score += add;
		scoreText = new StringBuffer(
			ResourceManager.getInstance().getText("Score")).
			append(": ").append(String.valueOf(score)).toString();
	}

	/**
	 * A bonus is added to the score as well, so both texts stay in step.
	 */
	private void addBonus(int add)
	{
		bonus += add;
		bonusText = new StringBuffer(
			ResourceManager.getInstance().getText("Bonus")).
			append(": ").append(String.valueOf(bonus)).toString();
		addScore(add);
	}

	/**
	 * Starts the 100-tick countdown with goalReached false, so update() halts afterwards instead
	 * of advancing; sound 1 is game_over.
	 */
	private void gameOver()
	{
		levelEndTick = ticks + 100;
		goalReached = false;
		advancePending = false;
		message = ResourceManager.getInstance().getText("Game Over");
		messageTimer = -1;

		playSound(1, 1);
	}

	/**
	 * Index 0 is die, 1 is game_over and 2 is end_level, in the order loadAssets builds them.
	 */
	public final void playSound(int snd, int repeat)
	{
		if (sounds != null)
			sounds[snd].play(repeat);
	}
}
