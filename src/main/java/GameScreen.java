/*
 * Runs the game on a fixed 132x176 canvas as a state machine driven by the static state field. A
 * thread calls render each frame: state 1 shows splash images, 0 loads assets one step per frame,
 * 3 sets up a level and moves to 2 (play), 4 shows menus, 6 handles level completion and 7 shows a
 * scrollable map view. Key events and soft commands go through handleKey, which switches on the
 * same state and on menuIndex. The menus, map and hero exist only after loadAssets finishes. Level
 * records live in parallel static arrays that saveConfig and loadConfig write and read in the same
 * field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameScreen
extends GameCanvas
implements CommandListener, Runnable
{
	/**
	 * Slots are picked by playMusic's index. Slot 0 is the background track, which loops 100 times
	 * per loops and is gated by musicOn. The other slots play once and are gated by soundOn.
	 */
	public static String[] resources = {"/bg.mid", "/start.mid", "/die.mid", "/cpl.mid", "/pick.mid", "/pick.mid"};
	public static String[] contentType = {"audio/midi", "audio/midi", "audio/midi", "audio/midi", "audio/midi", "audio/midi"};
	public static int[] loops = {100, 1, 1, 1, 1, 1};
	public static Player player;
	public static byte[][] musicData;
	/**
	 * Exact byte counts that loadMusic reads with readFully, so each must match its resource's
	 * length.
	 */
	public static int[] musicSizes = {7226, 610, 332, 1091, 284, 284};

	/**
	 * run adds now minus lastTime to gameTime only on unpaused frames.
	 */
	public static long         now, lastTime;

	public static boolean		paused;

	// управление
    public int					lastKeyPress = -1000;

    /**
     * Hands one key from handleKey in state 7 to render's map view, which consumes it and clears
     * the flag on the next frame.
     */
    public static boolean		keyPending		= false;
    public static int			pendingKey;

	/**
	 * While loading, render draws progressAlt2 if set, else progressAlt, else this bar.
	 */
	public static int[]		loadProgress;
	public static int[]		progressAlt;
	public static int[]		progressAlt2;
    /**
     * Step counter for loadAssets; render's exception handler also advances it in state 0, so a
     * step that throws is skipped rather than retried forever.
     */
    public static int			loadStep;

	/**
	 * Milliseconds accumulated while not paused; message, splash and level timers compare against
	 * it.
	 */
	public static long         gameTime;

	public Thread              thread;

	// ресурсы
	public static Player2 hero;
	public static Menu[] menus;
	public static int			menuIndex;

	public static String[]		levelNames;
	/**
	 * Per-level status codes read across the class: -2 not available, -1 completed with a stored
	 * best, -3 loading error, 0 not yet tried, positive values count tries.
	 */
	public static int[]		triesByLevel;
	/**
	 * Holds the try count copied from triesByLevel when a level's first record is saved.
	 */
	public static int[]		bestCounts;
	public static String[]		playerNames;
	/**
	 * Best time in seconds per level; a reset sets 10000 so any real time beats it.
	 */
	public static int[]		bestTimes;
	public static int			elapsedSeconds;

    // надписи
    public static String		labelName			= "Your name";
    public static String		labelNA				= "N/A";
    public static String		labelTries			= "Tries";
    public static String		labelBest			= "Best";
    public static String		labelNotAvailable	= "Not Available";
    public static String		labelStartLevel		= "Start Level";

    public static TileMap map;
    public static int			currentLevel;
    /**
     * Starts at -1 so the first map.load call receives true for "different level".
     */
    public static int			lastLevel			= -1;
    public static int			offsetX, offsetY, viewWidth, viewHeight;
    
    public static String		tryMessage = null;
    public static long         messageUntil;
    public static long         levelStart;
    public static ImageData	levelImage;
    public static ImageData	background;

    public static ImageData	fontImage;
    public static String		fontCharset		= "0123456789/abcdefghijklmnopqrstuvTRYNO";

    public static String		lastName			= "";

    /**
     * Number of the next splash image, read as /spN.img.
     */
    public static byte			imageIndex;
    /**
     * Time the last splash image was shown; handleKey backdates it so the next frame advances at
     * once.
     */
    public static long			lastFrame;

	public static boolean		soundOn						= false;
	public static boolean		musicOn;

	/**
	 * Camera and scroll offsets for the map view (state 7); scrollXBase and scrollYBase are used
	 * when drawing play.
	 */
	public static int 			camX, camY, viewW, viewH, scrollX, scrollY, scrollXBase, scrollYBase;

	public static int			state;
	public static int			index;
	public static int			count;
	public static int			textX, textY;

	/**
	 * Sets the fixed view size and starts in state 1, so the first frames show splash images
	 * before loading begins.
	 */
	public GameScreen()
	throws Exception 
	{
		super(false);
		setFullScreenMode(true);

		viewWidth = 132;
		viewHeight = 176;
		offsetX = 0;
		offsetY = 0;

		loadStep = 0;
		state = 1;
		
	}

	/**
	 * Reads each resource into a byte array of its listed size; any failure is swallowed, leaving
	 * the remaining slots null.
	 */
	public final static void loadMusic()
	throws Exception
	{
		try {
		musicData = new byte[resources.length][];
		for (int i = 0; i < resources.length; i++ ) {
			// "L".getClass() is String's class, used only to reach getResourceAsStream with an
			// absolute path.
			InputStream is = "L".getClass().getResourceAsStream(resources[i]);
			musicData[i] = new byte[musicSizes[i]];
			new DataInputStream(is).readFully(musicData[i]);
			is.close();
			}
		player = null;
		} catch (Exception e) {}
	}

	/**
	 * Builds a fresh Player from the stored bytes each time, after stopMusic, so at most one
	 * player exists. For example, playMusic(2) with soundOn false returns before stopping
	 * anything.
	 */
	public final static void playMusic(int a) 
	{
		try {
			if ( (a==0) && (!musicOn) ) return;
			if ( (a!=0) && (!soundOn) ) return;
			stopMusic();
			player = Manager.createPlayer( new ByteArrayInputStream( musicData[a] ), contentType[a] );
			player.setLoopCount(loops[a]);
			player.start();
		} catch (Exception e) {}	
	}

	public final static void stopMusic() 
	{
		if (player != null)
			try {
				player.stop();
				player.close();
			} catch (Exception e) {}
		player = null;
	}

	/**
	 * The background track resumes only in menu states 4 and 5; any other state is left silent.
	 */
	public final static void restartMusic()
	{
		stopMusic();
		if (musicOn && (state == 4 || state == 5) )
			playMusic(0);
	}

	public final synchronized void start()
	{
		thread = new Thread( this );
		thread.start();
	}

	/**
	 * Loops while the thread field still refers to this thread, so replacing or clearing the field
	 * ends the loop; any exception also ends it silently.
	 */
	public final void run()
	{
		Thread currentThread = Thread.currentThread();

		try {
		while (currentThread == thread) {
			//paint
			render(getGraphics());
			flushGraphics();			
			now = System.currentTimeMillis();
			if (!paused)
				gameTime += now - lastTime;
			lastTime = now;	
			try {
				Thread.sleep(1);
				Thread.yield();
			} catch (InterruptedException e){}
		}} catch (Exception e) {}
	}

	public final static void setPaused(boolean pause) 
	{
		paused = pause;
		if (pause)
			return;
		lastTime = System.currentTimeMillis();
	}

	public final void keyPressed(int keyCode)
	{
		if (lastKeyPress == keyCode)
			return;
		lastKeyPress = keyCode;
		handleKey(keyCode, true);
	}
	
	public final void keyReleased(int keyCode)
	{
		lastKeyPress = -1000;
		handleKey(keyCode, false);
	}

	/**
	 * Dispatches on state; in menus (state 4) it further dispatches on menuIndex and on
	 * Game.menuKey's result, 20 for confirm and 21 for back.
	 */
	public final void handleKey(int keyCode, boolean pressed)
	{
	try {
		switch(state)
		{
			case 1:                                                            // на заставке...
				// Backdating lastFrame makes gameTime - lastFrame exceed 1000, so releasing any
				// key skips to the next splash image.
				if(!pressed)
					lastFrame = gameTime - 1000L - 1L;
				break;

			case 2:
				// Codes 1-4 are orthogonal and 10-13 diagonal directions, the same table render's
				// map view uses.
				switch(Game.gameKey(keyCode))
				{
					case 1:	hero.move(0, -1, pressed);	  break;
					case 2: hero.move(0, 1, pressed);	  break;
					case 3: hero.move(-1, 0, pressed);	  break;
					case 4: hero.move(1, 0, pressed);	  break;
					case 10: hero.move(-1, -1, pressed); break;
					case 11: hero.move(1, -1, pressed);  break;
					case 12: hero.move(-1, 1, pressed);  break;
					case 13: hero.move(1, 1, pressed);   break;
					case 14: if (pressed) hero.action(true);			break;
					case 15: if (pressed) hero.action(false); 			break;

					// When pressed, opens the pause menu (index 6) with the clock stopped and the
					// cursor on the first item.
					case 17: if (!pressed) break;					// меню
					state = 4;
					setPaused(true);
					menuIndex = 6;
					menus[6].selected = 0;
					break;

					// Centres a map smaller than the screen; for example pixelWidth 100 gives (132
					// - 100) >> 1 = 16, since shift binds looser than minus.
					case 35:	if (!pressed)	break;
					state = 7;
					camX = map.pixelWidth >= 132 ? 0 : 132 - map.pixelWidth >> 1;
					camY = map.pixelHeight >= 176 ? 0 : 176 - map.pixelHeight >> 1;
					viewW = 132;
					viewH = 176;
					map.centerOn(Tile.toCell(hero.x), Tile.toCell(hero.y));
					break;
				}
				break;

			case 4:
			if(!pressed)          break;
			Menu menu = menus[menuIndex];

			// An inactive menu swallows every key.
			if(!menu.active)      return;
			int i = Game.menuKey(keyCode);
			if(i == 20)
			{
				switch(menuIndex)
				{
					// The level menu's last item is not a level; it opens the reset confirmation
					// menu 7. Unavailable levels (-2) ignore selection, and others switch to state
					// 3 so the next frame loads the level.
					case 1:                                                       //"уровни"
						currentLevel = menus[menuIndex].selected;
						if(currentLevel != menus[menuIndex].items.length - 1)
						{
							if(triesByLevel[currentLevel] == -2)
								break;
							state = 3;
							restartMusic();
						}else{
							menuIndex = 7;
							menus[menuIndex].title = menus[1].items[menus[1].items.length - 1];
						}
						break;                                                    //"уровни"

					// The last item exits; main item k opens menus[k + 1], so item 0 opens the
					// level list and item 1 opens options.
					case 0:
						if(menus[menuIndex].selected == menus[menuIndex].items.length - 1)
						{
							Game.exit();
							break;
						}
						menuIndex = menu.selected + 1;
						break;

					// Only toggles the checkbox; musicOn and soundOn are applied when leaving this
					// menu with back.
					case 2:
						menus[menuIndex].checked[menus[menuIndex].selected] = !menus[menuIndex].checked[menus[menuIndex].selected];
						break;

					// Item 0 resumes play, item 1 saves and goes to state 5, where render draws
					// nothing and the next key opens the level list, and item 2 exits.
					case 6:
					switch(menus[menuIndex].selected)
					{
						case 0: setPaused(false);
						state = 2;
						menus[menuIndex].selected = 0;
						break;

						case 1:
						state = 5;
						saveConfig();
						restartMusic();
						break;

						case 2: Game.exit(); break;
					}
					break;

					case 8:
					// In name entry, the NUM5 key goes to the menu's text input instead of
					// confirming.
					if(Game.numKey(keyCode) == KEY_NUM5)
					{
						menu.handleKey(keyCode);
						break;
					}

					String s = menus[menuIndex].items[menus[menuIndex].selected];
					// A non-empty name stores the record. On the first completion the try count
					// moves to bestCounts and the level becomes -1, and refreshLevelList may then
					// open another level. An empty name skips saving.
					if(s.length() > 0)
					{
						if(triesByLevel[currentLevel] != -1)
						{
							bestCounts[currentLevel] = triesByLevel[currentLevel];
							triesByLevel[currentLevel] = -1;
						}
						lastName = s;
						playerNames[currentLevel] = s;
						bestTimes[currentLevel] = elapsedSeconds;
						refreshLevelList();
						saveConfig();
					}
					menuIndex = 1;
					menus[menuIndex].selected = currentLevel;
					restartMusic();
					break;

					case 7:
					// Item 0 wipes every record to unavailable with time 10000; refreshLevelList
					// then reopens the first three levels.
					if(menus[menuIndex].selected == 0)
					{
						for(index = 0; index < triesByLevel.length; index++)
						{
							playerNames[index] = "";
							bestTimes[index] = 10000;
							triesByLevel[index] = -2;
						}
						refreshLevelList();
						saveConfig();
						menus[1].selected = 0;
						menus[1].firstVisible = 0;
					}
					menuIndex = 1;
					break;

					default:
					break;
				}
			}
			else if(i == 21)
			{
				switch(menuIndex)
				{
					case 0: break;

					case 8:
						// Back in name entry is passed to the menu as -1003 instead of leaving it.
						menu.handleKey(-1003);
					break;

					case 7:	
						menuIndex = 1;
					break;

					case 6:                                                       // выход из меню
						setPaused(false);
						state = 2;
						menus[menuIndex].selected = 0;
					break;                                                        // выход из меню

					default:
						// Leaving options applies the checkboxes. Every default back returns to
						// the main menu with the cursor on the item that opened this menu; for
						// example menu 2 sets selected to 1.
						if(menuIndex == 2)
						{
							musicOn = menus[2].checked[0];
							soundOn = menus[2].checked[1];
							restartMusic();
						}
						int j = menuIndex - 1;
						menuIndex = 0;
						menus[menuIndex].selected = j;
				}
			}
			else
			{
				menu.handleKey(keyCode);
			}
			break;

			case 5:
				menuIndex = 1;
				menus[menuIndex].selected = currentLevel;
				state = 4;
			break;

			// A press queues a direction for the map view; a release falls through to the default
			// break.
			case 7:	
				if(pressed)
				{ 
					pendingKey = Game.gameKey(keyCode);
					keyPending = true;
					break;
				}

			default:	 break;
		};
		} catch (Exception e) {}
	}

	/**
	 * Each frame either handles a one-shot state and returns, or breaks out to the shared play
	 * drawing below (state 2, and state 4 when the pause menu is open).
	 */
	public final void render(Graphics g)
    {
	try {
		switch(state)
		{
			case 0:
				// One loading step per frame; when loadAssets reports completion the main menu
				// appears with background music.
				if ( loadAssets() ) {
					state = 4;
					restartMusic();
				} else {
					if(levelImage != null)
						levelImage.draw(g, 0, 0, 0);
					else
					{
						g.setColor(0);
						g.fillRect(0, 0, 132, 176);
					}
					int[] progress = progressAlt2 != null ?
						progressAlt2 : progressAlt != null ?
						progressAlt : loadProgress;
					Game.drawProgress(g, progress);
				}

				// A collection pass and a short sleep after each loading step.
				System.gc();
				Thread.sleep(20L);
			return;

			case 1:
				// Shows the next /spN.img once a second; the first index that fails to open ends
				// the splash, switches to loading and reads the menu background.
				if(gameTime - lastFrame > 1000L)
				{
					try
					{
						DataInputStream dis = new DataInputStream("L".getClass().getResourceAsStream(new StringBuffer().append("/sp").append(imageIndex).append(".img").toString()));
						for(; null == (levelImage = ImageData.load(0, dis)); );
						dis.close();
						imageIndex++;
						lastFrame = System.currentTimeMillis();
						g.setColor(0);
						g.fillRect(0, 0, 132, 176);
						levelImage.draw(g, 0, 132 - levelImage.width >> 1, 176 - levelImage.height >> 1);
					}
					catch(Exception exception)
					{
						state = 0;
					}

					if(state == 0)
						try
						{
							DataInputStream dis = new DataInputStream("L".getClass().getResourceAsStream("/bg.img"));
							for(; null == (background = ImageData.load(0, dis)); );
							dis.close();
						}
						catch(Exception exception) {}
				}
			return;

			case 2:
			break;

			case 3:
				// Sets up the level once, then moves straight to play. Only counts of 0 or more
				// are incremented: for example 2 becomes 3 and shows "TRY NO3" for 1000 ms of game
				// time. Completed levels (-1) get no message.
				hero.reset();
				map.load(currentLevel, currentLevel != lastLevel);
				hero.map = map;
				hero.prepare();
				lastLevel = currentLevel;
				state = 2;
				playMusic(1);
				setPaused(false);
				if(triesByLevel[currentLevel] >= 0)
				{
					triesByLevel[currentLevel]++;
					tryMessage = new StringBuffer().append("TRY NO").append(triesByLevel[currentLevel]).toString();
					messageUntil = gameTime + 1000L;
				}
				levelStart = gameTime;
				loadProgress = null;
			return;

			case 4:
				g.setClip(0, 0, 132, 176);
				g.setColor(0);
				g.fillRect(0, 0, 132, 176);
				if(menuIndex != 6)
				{
					if(background != null)
						background.draw(g, 0, 0, 0);
					else
						if(levelImage != null)
							levelImage.draw(g, 0, 0, 0);

						else
						{
							g.setColor(0);
							g.fillRect(0, 0, 132, 176);
						}
					menus[menuIndex].paint(g);
				}
				// The level list gets a footer line built from the selected level's status code.
				if(menuIndex == 1)
				{
					textX = 2;
					textY = 176 - Menu.footerHeight + 1;
					index = menus[menuIndex].selected;
					String s = null;
					switch(triesByLevel[index])
					{
						case -2:  s = labelNotAvailable; break;
						case -1:  s = new StringBuffer().append(labelBest).append(": ").append(Game.formatTime(bestTimes[index])).append(", ").append(playerNames[index]).append(" (").append(bestCounts[index]).append(")").toString();	break;
						case -3: s = "Loading error"; break;
						default: 
						if (triesByLevel[index] == 0)
							s = labelStartLevel;
							else
								s = new StringBuffer().append(labelTries).append(": ").append(triesByLevel[index]).toString();
						break;
					}

					if(null==background)
					{
						g.setClip(0, 0, 132, 176);
						g.setColor(menus[menuIndex].backColor);
						g.fillRect(0, textY - 2, 132, 176 - textY + 2);
					}
					g.setColor(menus[menuIndex].textColor);
					g.drawString(s,  textX, textY, Graphics.TOP | Graphics.LEFT);
				}

				// меню паузы рисуется поверх игрового экрана
				if(menuIndex != 6)
					return;
			break;

			case 6: 
				// For example, 83500 ms since levelStart gives 83 seconds. A completed level opens
				// name entry only for a faster time, prefilled with the stored name; a first
				// completion always opens it with lastName.
				elapsedSeconds = (int)((gameTime - levelStart) / 1000L);
				if(triesByLevel[currentLevel] == -1)
				{
					if(bestTimes[currentLevel] > elapsedSeconds)
					{
						menuIndex = 8;
						menus[menuIndex].items[0] = playerNames[currentLevel];
					}
					else
					{
						menuIndex = 1; 
						menus[menuIndex].selected = currentLevel;
					}
				}
				else
				{
					menuIndex = 8;
					menus[menuIndex].items[0] = lastName;
				}
				state = 4;
			return;	

			case 7:
				g.setClip(0, 0, 132, 176);
				g.setColor(map.backColor);
				g.fillRect(0, 0, 132, 176);
				if(background != null)
					background.draw(g, 0, 0, 0);
				g.translate(camX - scrollX, camY - scrollY);
				for(int j = 0; j < Effect.count; j++)
					Effect.list[j].paint(g, true);

				map.paint(g, true, false);
				hero.paint(g, true);

				// Each queued direction scrolls half a screen: ldx 1 adds 132 >> 1 = 66, and ldx
				// -1 subtracts 66. The result is clamped to 0 and pixelWidth - viewW, and the axis
				// scrolls only when the map is larger than the screen.
				if(keyPending)
				{
					int ldx = 0;
					int ldy = 0;

					switch(pendingKey)
					{
						case 1: ldy = -1; break;
						case 2: ldy = 1; break;
						case 3: ldx = -1; break;
						case 4: ldx = 1; break;
						case 10: ldx = -1; ldy = -1; break;
						case 11: ldx = 1; ldy = -1; break;
						case 12: ldx = -1; ldy = 1; break;
						case 13: ldx = 1; ldy = 1; break;
						// Any key that is not a direction closes the map view and returns to play.
						default: state = 2;
					}
					if(ldx != 0 || ldy != 0)
					{
						if(ldx != 0 && map.pixelWidth > 132)
						{
							scrollX += ldx * 132 >> 1;
							if(scrollX < 0)
								scrollX = 0;
							if(scrollX > map.pixelWidth - viewW)
								scrollX = map.pixelWidth - viewW;
							// Recomputes the first visible tile so map.paint starts at the
							// scrolled position.
							map.firstCol = scrollX / map.tileWidth;
							map.firstColX = map.firstCol * map.tileWidth;
						}
						if(ldy != 0 && map.pixelHeight > 176)
						{
							scrollY += ldy * 176 >> 1;
							if(scrollY < 0)
								scrollY = 0;
							if(scrollY > map.pixelHeight - viewH)
								scrollY = map.pixelHeight - viewH;
							map.firstRow = scrollY / map.tileHeight;
							map.firstRowY = map.firstRow * map.tileHeight;
						}
					}
				}
				keyPending = false;
			return;

			default:
			return;
		}

		hero.update();
		g.setColor(map.backColor);
		g.fillRect(0, 0, 132, 176);
		if(background != null)
			background.draw(g, 0, 0, 0);

		if(viewWidth > 0 && viewHeight > 0)
		{
			int offX, offY;

			// A map wider than the view is shifted by scrollXBase; a narrower one is centred, for
			// example drawWidth 100 gives 16 + offsetX.
			if(viewWidth < map.drawWidth)
				offX = offsetX - scrollXBase;
			else
				offX = (viewWidth - map.drawWidth >> 1) + offsetX;

			if(viewHeight < map.drawHeight)
				offY = offsetY - scrollYBase;
			else
				offY = (viewHeight - map.drawHeight >> 1) + offsetY;

			g.translate(offX, offY);
			g.setClip(scrollXBase, scrollYBase, viewWidth, viewHeight);

			for(int i = 0; i < Effect.count; i++)
				Effect.list[i].paint(g, false);

			map.paint(g, false, false);
			hero.paint(g, false);
			// A second map pass with the last flag true is drawn after the hero, so that layer
			// covers it.
			map.paint(g, false, true);
		}
		// Removes the accumulated translation so the message and menu draw in screen coordinates.
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		g.setClip(0, 0, 132, 176);
		if(messageUntil > gameTime && tryMessage != null)
		{
			g.setColor(0xffffff);
			Game.drawText(g, tryMessage, offsetX + (viewWidth >> 1), viewHeight + offsetY - 5, Graphics.HCENTER | Graphics.BOTTOM, fontImage, fontCharset);
		}

		if(state == 4)
			menus[menuIndex].paint(g);

		} catch (Exception e) {
			// In state 0 a throwing step is skipped. In state 3 a failed level is marked -3
			// (unless it is unavailable) and the level menu returns.
			switch (state) {	
			case 0:
				loadStep++;
				break;
			case 3:
				if (triesByLevel[currentLevel] != -2)
					triesByLevel[currentLevel] = -3;
				refreshLevelList();
				state = 4;
				break;
			default:
			}
	}
	}

	// пошаговая загрузка, один шаг за кадр
	public final static boolean loadAssets() 
	throws Exception
	{
		if ( loadProgress == null ) {
			loadProgress = Game.createProgress(0, 65536, 100);
			loadStep = 0;
			return false;
		}

		switch (loadStep) 
		{
			case 0: 
				Game.loadPack("obj.pak");
				Game.loadPack("lev.pak");
				Game.loadPack("gr.pak");
				Game.setProgress(loadProgress, 10);
				loadStep++; 
			break;

			case 1:
				ImageData.packCount = 0;
				// Loads gr0.pak, gr1.pak and so on until loadPack returns false, leaving the count
				// in packCount.
				while (Game.loadPack( new StringBuffer().append("gr").append(ImageData.packCount).append(".pak").toString() ))
					ImageData.packCount++;

				Game.setProgress(loadProgress, 30);
				loadStep++;
			break;

			case 2:
				ImageData.batchSize = 50;
				// Stays on this step, one batch per frame, until loadNext reports it is done.
				if ( ImageData.loadNext())
					loadStep++;
			break;

			case 3:
				fontImage = ImageData.get(18);
				Game.setProgress(loadProgress, 90);
				loadStep++;
			break;

			case 4:
				// This case has no break, so it falls into case 5: music, menus, map and hero are
				// all created in one frame.
				loadMusic();
				loadMenus();
				Game.setProgress(loadProgress, 95);
				loadStep++;
			case 5:	map = new TileMap();
				hero = new Player2(true);
				Game.setProgress(loadProgress, 99);
				loadStep++;
			break;

			case 6:
				// Entry 100 holds hero tuning as shorts in this exact order, followed by a frame
				// table.
				DataInputStream is = Game.openEntry("obj.pak", 100);
				hero.maxSpeed = is.readShort();
				hero.jumpSpeed = is.readShort();
				hero.jumpDelay = is.readShort();
				hero.walkRight = new Position(ImageData.get(is.readShort()), is.readShort(), is.readShort());
				hero.walkUp = new Position(ImageData.get(is.readShort()), is.readShort(), is.readShort());
				hero.frames  = new int[is.readShort()][];
				for(index = 0; index < hero.frames.length; index++)
					hero.frames[index] = Game.readInts(is);
				is.close();
				Game.setProgress(loadProgress, 100);
				loadStep++;
			break;

			case 7:
				is = Game.openEntry("obj.pak", 200);
				ObjectLoader.load(is);
				is.close();
				loadStep++;
			break;

			default: loadProgress = null;
		 		return true;
		}
		return false;
	}

	public final static void loadMenus() throws Exception
	{
		int imageIndex, cursorImageIndex, textColor, selectColor;
		// The reads below must follow the byte order of mn.bin exactly: four ints, three font
		// ints, then for each of menus 0 to 7 an optional UTF title (menu 6 only), a string list,
		// a style int and a back colour int, then eight UTF labels.
		DataInputStream dis = new DataInputStream(Game.instance.getClass().getResourceAsStream("/mn.bin"));

		imageIndex = dis.readInt();
		cursorImageIndex = dis.readInt();
		textColor = dis.readInt();
		selectColor = dis.readInt();

		Font fnt = Font.getFont(dis.readInt(), dis.readInt(), dis.readInt() );
   		menus = new Menu[9];

		String pauseTitle = null;

		int backColor = 0;
		for(int i = 0; i < 8; i++)
		{
			if(i == 6)
			{
				pauseTitle = dis.readUTF();
			}

			String[] names = Game.readStrings(dis);
			// The level menu's last entry is the reset item, so levelNames omits it. The record
			// arrays are allocated only once, so loading the menus again keeps progress.
			if ( i == 1 )
			{
				levelNames = new String[names.length - 1];
				for(index = 0; index < levelNames.length; index++)	
					levelNames[index] = new String(names[index]);

				if(triesByLevel == null)
				{
					triesByLevel = new int[levelNames.length];
					playerNames = new String[levelNames.length];
					bestTimes = new int[levelNames.length];	
					bestCounts = new int[levelNames.length];	
				}
			}

			int style = dis.readInt();
			// Menus 1-4 take their title from main menu item i - 1, so menu 2 is titled by main
			// item 1. Menu 5 uses its own second entry.
			String title =	i==0 ? "" :
							i==5 ? names[1] :
							i==6 ? pauseTitle :
							i==7 ? "?" :
							menus[0].items[i - 1];

			backColor = dis.readInt();
			menus[i] = new Menu(style, names.length, title, backColor, fnt, imageIndex, textColor, selectColor, cursorImageIndex);
			menus[i].items = names;
			menus[i].itemCount = names.length;
			menus[i].originX = 0;
			menus[i].originY = 0;
			menus[i].layout();
			menus[i].mode = Game.menuMode;
			if ( i == 1 ) {
				// The level list leaves room for the footer status line.
				if ( menus[i].height > 176 - Menu.footerHeight)
					menus[i].height = 176 - Menu.footerHeight;
			}
			else
				if ( menus[i].height > 176 )
					menus[i].height = 176;
		}
		menus[0].width = 132;
		menus[7].width = 132;

		labelName = dis.readUTF();
		labelNA= dis.readUTF();
		labelTries = dis.readUTF();
		labelBest = dis.readUTF();
		labelNotAvailable = dis.readUTF();
		labelStartLevel = dis.readUTF();
		dis.readUTF();
		dis.readUTF();

		// Name entry menu with phone-keypad letters for keys 0 through 9.
		menus[8] = new Menu(3, 1, labelName, backColor, fnt, imageIndex, textColor, selectColor, cursorImageIndex);
		menus[8].setText("");
		menus[8].keyLetters = new String[] {" 0", ".,?!1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"};
		menus[8].layout();
		menus[8].items[0] = "";
		menus[8].width = 124;
		menus[8].mode = Game.menuMode;

		menuIndex = 0;
		dis.close();

		// loadConfig runs after the record arrays exist so it can fill them; the checkboxes then
		// mirror the loaded flags.
		loadConfig();
		menus[2].checked[0] = musicOn;
		menus[2].checked[1] = soundOn;
		refreshLevelList();
	}

	/**
	 * Completed (-1) and errored (-3) levels are skipped. The first three of the rest become
	 * playable (-2 turns into 0) and later ones become -2 labelled N/A. For example, [-1, 0, -2,
	 * -2, -2] opens levels 1-3 and keeps level 4 closed.
	 */
	public final static void refreshLevelList()
	{
		count = 0;
		for(index = 0; index < triesByLevel.length; index++)
		{
			if(triesByLevel[index] == -1 || triesByLevel[index] == -3)
				continue;
			if(++count > 3)
			{
				triesByLevel[index] = -2;
				menus[1].items[index] = labelNA;
				continue;
			}
			if(triesByLevel[index] == -2)
				triesByLevel[index] = 0;
			menus[1].items[index] = levelNames[index];
		}
	}

	/**
	 * Reads in saveConfig's order. Any failure, such as no stored record, falls back to sound off
	 * and music on.
	 */
	public final static void loadConfig()
	{
		try
		{
			DataInputStream in = Game.openRecord("str2cfg");
			soundOn = in.readBoolean();
			musicOn = in.readBoolean();
			if(triesByLevel == null)
				return;
			for(index = 0; index < triesByLevel.length; index++)
			{
				triesByLevel[index] = in.readInt();
				bestCounts[index] = in.readInt();
				bestTimes[index] = in.readInt();
				playerNames[index] = in.readUTF();
			}
			lastName = in.readUTF();
			in.close();
		} catch (Exception e) {
			soundOn = false;
			musicOn = true;
		}
	}

	public final static void saveConfig()
	{
		try
		{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(baos);
		out.writeBoolean(soundOn);
		out.writeBoolean(musicOn);
		// Without record arrays nothing is stored, not even the two flags.
		if(triesByLevel == null)
			return;
		for(index = 0; index < triesByLevel.length; index++)
		{
			out.writeInt(triesByLevel[index]);
			out.writeInt(bestCounts[index]);
			out.writeInt(bestTimes[index]);
			// A null name is written as "???" because writeUTF needs a string.
			out.writeUTF(playerNames[index] != null ? playerNames[index] : "???");
		}
		out.writeUTF(lastName);
		Game.saveRecord("str2cfg", baos);
		} catch (Exception e) {}
	}

	/**
	 * These calls go straight to handleKey, bypassing keyPressed's repeat filter.
	 */
	public final void commandAction(Command command, Displayable d)
    {
        // The command types OK, CANCEL and BACK become the pseudo key codes -1000, -1001 and -1002.
        if(command.getCommandType() == Command.OK)
        {
            handleKey(-1000, true);
            return;
        }
        if(command.getCommandType() == Command.CANCEL)
        {
            handleKey(-1001, true);
            return;
        }
        if(command.getCommandType() == Command.BACK)
           handleKey(-1002, true);
    }
}
