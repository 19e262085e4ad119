/*
 * Drives the game from one thread. run ticks and repaints every speed ms. tick sends input either
 * to the cut scene or to the player, enemies and shots. paint shows the loading bar, the cut scene
 * or the level, in that order of priority. Key events only set heldAction and pressedAction, and
 * tick uses up pressedAction once. startLevel rebuilds the World, the Level and the player's
 * shots. Level writes its floor and object tables back into this canvas's public arrays, which
 * drawLevel and Level.floorHeight read. run also tracks pauses, so that the enemies' and shots'
 * clocks can skip the time spent paused.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.m3g.World;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Full-screen canvas and game loop. It shows the cut scenes, runs the level with the player and
 * the enemies, and draws the scene and the health.
 */
public class GameCanvas extends Canvas implements Runnable
{
	/**
	 * A start and an end frame per state, at state * 2, for states 0 to 80.
	 */
	public static final int[] animFrames = new int[162];
	/**
	 * The distance walked or climbed over a state, at state * 2.
	 */
	public static final float[] animDistances = new float[162];

	/**
	 * Every state runs from frame 0 to frame 1000, because the start slot keeps its default 0.
	 * Only the walk and climb states cover a distance, 1 unit each; all other states have distance
	 * 0.
	 */
	static
	{
		for (int state = 0; state <= 80; state++)
		{
			animFrames[state * 2 + 1] = 1000;
		}
		animDistances[2 * 2] = 1.0f;// player walk
		animDistances[62 * 2] = 1.0f;// enemy walk
		animDistances[80 * 2] = 1.0f;// boss climb
	}

	private static final int PLAYER_POWER = 10;
	private static final int KICK_POWER = 15;
	/**
	 * A kick reaches enemies within 1.5 units along the lane and within 1 unit in height, as
	 * checked in updatePlayer.
	 */
	private static final float KICK_REACH = 1.5f;
	/**
	 * After 400 ms, updatePlayer ends the kick and clears every enemy's hurt flag.
	 */
	private static final long KICK_TIME = 400L;

	private TRL midlet;
	public volatile boolean paused = false;
	public volatile int speed;// ms per tick; -1 while paused
	/**
	 * Holds the time at which the loop first saw the pause; 0 means not paused. This lets run
	 * record the start only once and hand the full span to advanceTime on resume.
	 */
	private long pauseStart;
	public Sound sound;
	public LoadingBar loadingBar;
	private BitmapFont normalFont;
	private BitmapFont bigFont;

	// Cut scenes
	// Only the entries that are shown are filled
	public String[] texts = {"Damage", "", "", "", "", "Press FIRE to skip", "", "", "", "", "Press FIRE"};
	public int textColumn = 0;// column of the cut-scene text to show
	public int textColumnCount = 1;
	public String cutSceneImage1 = "/cutScene1.png";
	public String cutSceneImage2 = "/cutScene2.png";
	public CutScene cutScene;// the scene shown, null during play
	public String prompt;// text on the prompt line, null when cleared

	// Level and scene
	public Level level;
	public World scene;
	public Sprite3D grenadeSprite;
	public Sprite3D[] explosionSprites;
	public int objectCount;
	public int[] objectData;// 12 ints per object
	/**
	 * Per object this holds left y, bottom z, right y and top z, as copied by Level; the fifth
	 * slot stays 0.
	 */
	public float[] objectBounds;// 5 floats per object
	public int floorCount;
	public int[] floorData;// 3 ints per floor
	/**
	 * Per floor this holds left y, right y, height at left and height at right, which
	 * Level.floorHeight interpolates.
	 */
	public float[] floorBounds;// 4 floats per floor

	// Player: y is the lane position and z the height, as for the enemies
	public float playerY;
	public float playerZ;
	public float playerOffsetY;
	public float playerOffsetZ;
	public int playerState;// 0 still, 2 walking, 11 kicking, 32 crouched
	public int playerMove;// -1, 0 or 1 along the lane
	public int playerDirection = 1;
	private long kickStart;
	/**
	 * These three shots are reused and are rebuilt by startLevel. FIRE takes the first inactive
	 * one, so at most three fly at once.
	 */
	private Projectile[] playerShots;

	// Input: the action held down and the one pressed since the last tick
	private volatile int heldAction;
	/**
	 * tick clears this as it reads it, so a held key acts once. A second press before the next
	 * tick replaces the first one.
	 */
	private volatile int pressedAction;

	private float[] position = new float[3];// reused by every paint of the side view

	public int fps;
	public int targetFps;
	/**
	 * Counts ticks since fpsTime; tick turns the count into fps once a second has passed.
	 */
	private int frameCount;
	private long fpsTime;
	public boolean showDamage = false;
	public DamageCounter damageCounter = new DamageCounter();

	/**
	 * targetFps is 1000 / speed in whole frames, so speed 20 gives 50. speed must not be 0 here,
	 * or the division throws.
	 */
	public GameCanvas(TRL midlet, int speed)
	{
		this.midlet = midlet;
		this.speed = speed;
		this.targetFps = 1000 / speed;
		this.fps = targetFps;
		setFullScreenMode(true);
		loadingBar = new LoadingBar(this);
	}

	public void init()
	{
		normalFont = new BitmapFont(1);
		bigFont = new BitmapFont(2);
		sound = new Sound();
		// Starts the intro, mode 1, so the first ticks and paints go to the cut scene rather than
		// a level.
		cutScene = startCutScene(1);
	}

	private CutScene startCutScene(int mode)
	{
		CutScene scene = new CutScene(this, bigFont);
		scene.startCutScene(mode);
		return scene;
	}

	/**
	 * Ticks and repaints every speed ms while the MIDlet runs. Nothing moves while paused; on resume
	 * the enemies' and shots' clocks skip the paused span.
	 */
	public void run()
	{
		// Clearing bRunning, as leaveCutScene does, ends the loop after the current sleep.
		midlet.bRunning = true;
		while (midlet.bRunning)
		{
			long now = System.currentTimeMillis();
			int wait = speed;
			// Either the paused flag or a negative speed stops the ticking; the loop then polls
			// every 50 ms.
			if (paused || wait < 0)
			{
				// Only the first paused pass records the time, so the span covers the whole pause.
				if (pauseStart == 0)
				{
					pauseStart = now;
				}
				wait = 50;
			}
			else
			{
				if (pauseStart != 0)
				{
					// The clocks are shifted before the next tick; otherwise a shot paused for 400
					// ms would jump 400 * 0.02 = 8 units at once.
					advanceTime(now - pauseStart);
					pauseStart = 0;
				}
				tick();
				repaint();
				serviceRepaints();
				// Subtracting the work time keeps the period at speed: with speed 20 and 7 ms of
				// work, the loop sleeps 13 ms. Math.max keeps the sleep at 1 ms or more when the
				// work overruns.
				wait -= (int) (System.currentTimeMillis() - now);
			}
			try
			{
				Thread.sleep(Math.max(wait, 1));
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	private void advanceTime(long span)
	{
		// The level is null during the intro, before startLevel has built the enemies and
		// playerShots.
		if (level == null)
		{
			return;
		}
		for (int i = 0; i < level.enemies.length; i++)
		{
			if (level.enemies[i] != null)
			{
				level.enemies[i].advanceTime(span);
			}
		}
		for (int i = 0; i < playerShots.length; i++)
		{
			playerShots[i].advanceTime(span);
		}
	}

	public void tick()
	{
		// Read and clear the press together, so each press acts on one tick only.
		int action = pressedAction;
		pressedAction = 0;

		// During a cut scene nothing in the level is ticked, and only FIRE is acted on.
		if (cutScene != null)
		{
			if (action == FIRE)
			{
				leaveCutScene();
			}
			return;
		}
		if (level == null)
		{
			return;
		}

		long now = System.currentTimeMillis();
		updatePlayer(action, now);

		for (int i = 0; i < level.enemies.length; i++)
		{
			Gunner enemy = level.enemies[i];
			if (enemy == null)
			{
				continue;
			}
			// Set every tick to the enemy's distance from the player along the lane, offset
			// included. For example, an enemy at y 45 with the player at 10 gets 35.
			enemy.freezeTime = Math.abs(enemy.y + enemy.offsetY - playerY);
			// A type-99 enemy in mode 0 at or below half of BOSS_HEALTH, which is 50 here, sets
			// retreat. This code never clears the flag.
			if (enemy.type == 99 && enemy.mode == 0 && enemy.health <= Settings.BOSS_HEALTH / 2)
			{
				level.retreat = true;
			}
			enemy.update();
			// update can empty the enemy's slot, so the slot is checked again before the enemy is
			// animated.
			if (level.enemies[i] == null)
			{
				continue;// it left the level
			}
			enemy.advanceFrame();
			enemy.applyAnimation();
			enemy.render();
			if (!enemy.visible)
			{
				// Hidden enemies also have their group turned off, so the 3D pass skips them.
				enemy.group.setRenderingEnable(false);
			}
		}
		for (int i = 0; i < playerShots.length; i++)
		{
			if (playerShots[i].isActive())
			{
				playerShots[i].update();
			}
			// Inactive shots are still rendered, so that render can switch their node off.
			playerShots[i].render();
		}

		// The drop is collected within 0.5 units along the lane and 1 unit in height. Winning is
		// checked before health, so it takes priority on the same tick.
		if (level.dropActive && Math.abs(playerY - level.dropY) < 0.5f && Math.abs(playerZ - level.dropZ) < 1.0f)
		{
			// The drop is picked up and the level is won
			level.dropActive = false;
			level.dropItem.setRenderingEnable(false);
			cutScene = startCutScene(2);
		}
		else if (level.health <= 0)
		{
			// At 0 health or less the whole level is rebuilt: health returns to 100 and every
			// enemy is spawned again.
			startLevel();
		}

		frameCount++;
		// fps counts ticks, not paints, over each full second since startLevel or since the last
		// count.
		if (now - fpsTime >= 1000)
		{
			fps = frameCount;
			frameCount = 0;
			fpsTime = now;
		}
	}

	/**
	 * FIRE leaves the intro for the level, and the outro for the end of the game.
	 */
	private void leaveCutScene()
	{
		// Any mode other than the intro ends the game: the loop stops and destroyApp is asked to
		// exit unconditionally.
		if (cutScene.mode == cutScene.modeIntro)
		{
			cutScene.releaseCutScene();
			cutScene = null;
			startLevel();
		}
		else
		{
			midlet.bRunning = false;
			try
			{
				midlet.destroyApp(true);
			}
			catch (MIDletStateChangeException e)
			{
				e.printStackTrace();
			}
		}
	}

	public void startLevel()
	{
		// A fresh World drops every node of the previous level. It must exist before Level, whose
		// constructor adds its sprites to it.
		scene = new World();
		level = new Level(this);
		level.spawnEnemies();
		playerShots = new Projectile[3];
		for (int i = 0; i < playerShots.length; i++)
		{
			// Player shots use the thin bullet model and deal PLAYER_POWER, 10 per hit.
			playerShots[i] = new Projectile(level.bulletModel, this, true, null, PLAYER_POWER);
		}
		playerY = 0;
		// The player starts at lane 0 on the first floor, at height 0.
		playerZ = level.floorHeight(playerY);
		playerState = 0;
		playerDirection = 1;
		// fps is counted from here, one second at a time
		frameCount = 0;
		fpsTime = System.currentTimeMillis();
	}

	private void updatePlayer(int action, long now)
	{
		// The kick lasts KICK_TIME from kickStart. GAME_A cannot start another kick while the
		// state is 11.
		if (playerState == 11 && now - kickStart > KICK_TIME)
		{
			// The kick ends; the enemies it hurt can be hurt again
			playerState = 0;
			for (int i = 0; i < level.enemies.length; i++)
			{
				if (level.enemies[i] != null)
				{
					level.enemies[i].hurt = false;
				}
			}
		}

		switch (action)
		{
			case UP:
				// UP only stands the player up from a crouch, and records the time in the level.
				if (playerState == 32)
				{
					playerState = 0;
					level.standTime = now;
				}
				break;
			case DOWN:
				// Crouching is refused during a kick. Pressing DOWN while already crouched sets
				// crouchTime again.
				if (playerState != 11)
				{
					playerState = 32;
					level.crouchTime = now;
				}
				break;
			case FIRE:
				for (int i = 0; i < playerShots.length; i++)
				{
					if (!playerShots[i].isActive())
					{
						// A crouched player fires from 0.8 instead of 1.4, half a unit ahead in
						// the facing direction. The arguments go x, z, y, so the shot starts at x
						// 0.
						float height = (playerState == 32) ? Settings.GUN_HEIGHT_LOW : Settings.GUN_HEIGHT;
						playerShots[i].fire(0, playerZ + height, playerY + playerDirection * 0.5f, playerDirection);
						sound.play(sound.shotSound);
						// This break only leaves the search, so one press fires one shot. With all
						// three shots in flight, FIRE does nothing.
						break;
					}
				}
				break;
			case GAME_A:
				// A kick starts only from standing or walking. It hurts every living enemy in
				// reach at once, and only at the moment of the press.
				if (playerState == 0 || playerState == 2)
				{
					playerState = 11;
					kickStart = now;
					for (int i = 0; i < level.enemies.length; i++)
					{
						Gunner enemy = level.enemies[i];
						if (enemy != null && enemy.isAlive() && Math.abs(enemy.y + enemy.offsetY - playerY) < KICK_REACH &&
								Math.abs(enemy.z - playerZ) < 1.0f)
						{
							enemy.takeDamage(KICK_POWER);
						}
					}
				}
				break;
			case GAME_B:
				showDamage = !showDamage;
				break;
		}

		// Movement follows the held key rather than the press, so holding LEFT or RIGHT walks on
		// every tick, and any other held action stops the walk.
		playerMove = (heldAction == LEFT) ? -1 : (heldAction == RIGHT) ? 1 : 0;
		// Crouching and kicking keep the player in place.
		if (playerState == 0 || playerState == 2)
		{
			playerState = (playerMove == 0) ? 0 : 2;
			if (playerMove != 0)
			{
				playerDirection = playerMove;
				// A walk state (1000 frames at 50 a tick) covers animDistances[2 * 2]
				playerY += playerMove * animDistances[2 * 2] / 20;
				// Each walking tick moves 1 / 20 = 0.05 units, and the height is read from the
				// floor. Walking from y 30 to 40 therefore climbs the slope from 0 to 2.
				playerZ = level.floorHeight(playerY);
			}
		}
	}

	protected void keyPressed(int keyCode)
	{
		// A key with no game action maps to 0 and becomes both the held and the pressed action.
		int action = getGameAction(keyCode);
		heldAction = action;
		pressedAction = action;
	}

	protected void keyReleased(int keyCode)
	{
		// Releasing a key other than the held one leaves the hold alone. Pressing a second key and
		// then letting go of the first keeps the second held.
		if (getGameAction(keyCode) == heldAction)
		{
			heldAction = 0;
		}
	}

	protected void paint(Graphics g)
	{
		// The loading bar covers everything until its progress reaches 100.
		if (loadingBar.progress < 100)
		{
			loadingBar.draw(g);
		}
		else if (cutScene != null)
		{
			cutScene.drawCutScene(g);
		}
		else if (level != null)
		{
			drawLevel(g);
		}
	}

	/**
	 * The 3D pass goes to the renderer. A plain side view of the lane follows, 10 pixels a unit
	 * around the player, then the health bar and, while showDamage is on, the damage dealt.
	 */
	private void drawLevel(Graphics g)
	{
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, getWidth(), getHeight());
		Graphics3D g3d = Graphics3D.getInstance();
		try
		{
			g3d.bindTarget(g);
			g3d.render(scene);
		}
		finally
		{
			// releaseTarget is in finally, so the Graphics is given back even if render throws.
			g3d.releaseTarget();
		}

		g.setColor(128, 128, 128);
		for (int i = 0; i < floorCount; i++)
		{
			// Floors are drawn as grey lines from their left end to their right end.
			g.drawLine(screenX(floorBounds[i * 4]), screenY(floorBounds[i * 4 + 2]), screenX(floorBounds[i * 4 + 1]), screenY(floorBounds[i * 4 + 3]));
		}
		for (int i = 0; i < objectCount; i++)
		{
			// Only type-0 blocks are drawn, filled from top z down to bottom z.
			if (objectData[i * 12] == 0)
			{
				int left = screenX(objectBounds[i * 5]);
				int top = screenY(objectBounds[i * 5 + 3]);
				g.fillRect(left, top, screenX(objectBounds[i * 5 + 2]) - left, screenY(objectBounds[i * 5 + 1]) - top);
			}
		}
		for (int i = 0; i < level.enemies.length; i++)
		{
			Gunner enemy = level.enemies[i];
			if (enemy != null && enemy.visible)
			{
				// Living enemies are drawn red and dead ones darker; the body height follows isUp.
				g.setColor(enemy.isAlive() ? 0xD04040 : 0x804040);
				drawBody(g, enemy.y + enemy.offsetY, enemy.z, enemy.isUp ? Projectile.STAND_HEIGHT : Projectile.CROUCH_HEIGHT);
			}
		}
		g.setColor(0x40A0FF);
		drawBody(g, playerY + playerOffsetY, playerZ + playerOffsetZ, (playerState == 32) ? Projectile.CROUCH_HEIGHT : Projectile.STAND_HEIGHT);

		// Shots, grenades, explosions and the drop, wherever the scene shows them
		g.setColor(0xFFFF80);
		// Every enabled Mesh or Sprite3D child of the World shows as a 3-pixel dot. The node
		// translation is (x, height, lane), so position[2] gives the lane and position[1] the
		// height. The enemy groups are Groups, not meshes or sprites, so they are left out.
		for (int i = 0; i < scene.getChildCount(); i++)
		{
			Node node = scene.getChild(i);
			if (node.isRenderingEnabled() && (node instanceof Mesh || node instanceof Sprite3D))
			{
				node.getTranslation(position);
				g.fillRect(screenX(position[2]) - 1, screenY(position[1]) - 1, 3, 3);
			}
		}

		g.setColor(255, 255, 255);
		g.drawRect(2, 2, 51, 5);
		// The bar's inner width is health / 2: 50 pixels at the starting 100, and never below
		// zero.
		g.fillRect(3, 3, Math.max(level.health, 0) / 2, 4);
		if (showDamage)
		{
			// Printed right-aligned 2 pixels from the right edge, with texts[0] as the label.
			damageCounter.draw(g, texts[0], getWidth() - 2, 2);
		}
	}

	private void drawBody(Graphics g, float y, float z, float height)
	{
		// A box 7 pixels wide, centred on y, and height * 10 pixels tall, so 18 pixels for a
		// standing body. Its top is at z + height.
		g.fillRect(screenX(y) - 3, screenY(z + height), 7, (int) (height * 10));
	}

	private int screenX(float y)
	{
		// 10 pixels per unit with the player at the centre: an enemy 3 units ahead lands 30 pixels
		// right of centre.
		return getWidth() / 2 + (int) ((y - playerY) * 10);
	}

	private int screenY(float z)
	{
		// The player's height sits two thirds of the way down the screen, and greater heights move
		// up the screen.
		return getHeight() * 2 / 3 - (int) ((z - playerZ) * 10);
	}

	/**
	 * A flat quad size high and ratio * size long along the lane, on a blank appearance.
	 */
	public Mesh createQuad(int ratio, float size)
	{
		VertexArray positions = new VertexArray(4, 3, 2);
		short length = (short) ratio;
		// Three shorts per vertex, giving vertices (0,0,0), (0,1,0), (0,0,ratio) and (0,1,ratio),
		// drawn as one strip of two triangles. setPositions scales them by size, so ratio 4 and
		// size 0.05 give a 0.05 by 0.2 quad.
		positions.set(0, 4, new short[]{0, 0, 0, 0, 1, 0, 0, 0, length, 0, 1, length});
		VertexBuffer vertices = new VertexBuffer();
		vertices.setPositions(positions, size, null);
		return new Mesh(vertices, new TriangleStripArray(0, new int[]{4}), new Appearance());
	}

	/**
	 * The prompt line at the bottom of the screen.
	 */
	public void drawPrompt(Graphics g, String text)
	{
		// Remembers the text in prompt while drawing it centred on the bottom line.
		prompt = text;
		normalFont.drawString(g, text, getWidth() / 2, getHeight() - 2, Graphics.HCENTER | Graphics.BOTTOM);
	}

	public void clearPrompt()
	{
		// Only forgets the text; the screen changes at the next paint.
		prompt = null;
	}
}
