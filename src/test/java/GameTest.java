/*
 * Starts one game for the whole run and drives it by reflection, because GameScreen's class comes
 * from the emulator's loader and cannot be named here. Each test first forces a state through
 * public statics, for example menuIndex with state 4 to show a menu. It then calls keyPressed and
 * keyReleased directly and polls with waitFor until the game reacts. The game, its records and its
 * packs are shared, so a test leaves state that later ones may see.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDisplayGraphics;

// The game as MicroEmulator starts it: headless, in-process, its classes in MicroEmulator's
// MIDlet class loader. The tests drive GameScreen's keys and read its public statics back.
// Their names order them: the boot test comes first, to watch the splash screens, and the exit
// test last.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest
{
	/**
	 * In Game.gameKey both soft keys give 17, which opens the pause menu in play. In Game.menuKey
	 * -6 is back and -7 is select, so SOFT_LEFT leaves a menu.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	static MIDlet game;
	static Canvas screen;
	static Class<?> gs;

	@BeforeClass
	public static void startGame() throws Exception
	{
		Headless.main(new String[] {"Game"});
		// The screen is only current once startApp has called setCurrent.
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != null && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() != null);
		game = MIDletBridge.getCurrentMIDlet();
		screen = (Canvas)Display.getDisplay(game).getCurrent();
		// gs is the class as the MIDlet loader loaded it; get and set look fields up on it.
		gs = screen.getClass();
	}

	static Object get(String name) throws Exception
	{
		// Only public static fields can be read this way, so the receiver is null.
		return gs.getField(name).get(null);
	}

	static void set(String name, Object value) throws Exception
	{
		gs.getField(name).set(null, value);
	}

	static Object field(Object o, String name) throws Exception
	{
		return o.getClass().getField(name).get(o);
	}

	static void setField(Object o, String name, Object value) throws Exception
	{
		o.getClass().getField(name).set(o, value);
	}

	static int hero(String name) throws Exception
	{
		return (Integer)field(get("hero"), name);
	}

	static Object call(String name) throws Exception
	{
		return gs.getMethod(name).invoke(null);
	}

	static int state() throws Exception
	{
		return (Integer)get("state");
	}

	static Object menu() throws Exception
	{
		// menus is indexed by menuIndex, so this is the menu now on screen.
		return ((Object[])get("menus"))[(Integer)get("menuIndex")];
	}

	static void press(int key) throws Exception
	{
		// The key is delivered on the test thread at once, not through the emulator's event queue.
		gs.getMethod("keyPressed", int.class).invoke(screen, key);
	}

	static void release(int key) throws Exception
	{
		gs.getMethod("keyReleased", int.class).invoke(screen, key);
	}

	static void tap(int... keys) throws Exception
	{
		for (int key : keys) {
			press(key);
			release(key);
		}
	}

	static void waitFor(Callable<Boolean> condition) throws Exception
	{
		long end = System.currentTimeMillis() + 5000;
		while (!condition.call()) {
			// Any wait longer than 5 s fails the test.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(1);
		}
	}

	// the last line that render draws, in the level list the selected level's status line
	static String statusLine() throws Exception
	{
		final Vector<String> lines = new Vector<String>();
		Graphics2D g = new BufferedImage(132, 176, BufferedImage.TYPE_INT_RGB).createGraphics();
		g.setClip(0, 0, 132, 176);
		// The graphics subclass records each string instead of drawing it; the last one recorded
		// is the status line.
		gs.getMethod("render", Graphics.class).invoke(screen, new J2SEDisplayGraphics(g, null) {
			public void drawString(String s, int x, int y, int anchor)
			{
				lines.add(s);
			}
		});
		return lines.lastElement();
	}

	static void showMenu(int index, int selected) throws Exception
	{
		set("menuIndex", index);
		set("state", 4);
		// Only selected changes; firstVisible keeps its old value.
		setField(menu(), "selected", selected);
	}

	static int[] tries(int... values) throws Exception
	{
		// The returned array is the game's own, so with no arguments this only reads it, and
		// values written through it change the game.
		int[] tries = (int[])get("triesByLevel");
		System.arraycopy(values, 0, tries, 0, values.length);
		return tries;
	}

	// waits for the whole start of the level: its try is counted last
	static void startLevel(int level) throws Exception
	{
		// A level's try is counted only once its start is complete; that count is what the wait
		// below watches for.
		int before = tries()[level];
		showMenu(1, level);
		tap(SELECT);
		waitFor(() -> tries()[level] == before + 1);
	}

	// the level's end, as the hero on the exit signals it, after the given seconds of play
	static void finishLevel(int level, int seconds) throws Exception
	{
		set("currentLevel", level);
		set("levelStart", (Long)get("gameTime") - seconds * 1000L - 500L);
		set("state", 6);
		waitFor(() -> state() == 4);
	}

	@Test
	public void bootShowsTheSplashScreensThenLoadsTheMainMenu() throws Exception
	{
		// imageIndex is a byte field; a '5' tap moves from splash 1 to splash 2 within 500 ms.
		waitFor(() -> (Byte)get("imageIndex") == 1);
		long shown = System.currentTimeMillis();
		tap('5');
		waitFor(() -> (Byte)get("imageIndex") == 2);
		assertTrue(System.currentTimeMillis() - shown < 500);
		waitFor(() -> state() == 0);
		waitFor(() -> state() == 4);
		assertEquals(0, get("menuIndex"));
		assertNotNull(get("background"));
		assertEquals(6, ((String[])field(menu(), "items")).length);
		// no record yet: sound off, music on, and the music plays in the menus
		assertEquals(false, get("soundOn"));
		assertEquals(true, get("musicOn"));
		waitFor(() -> get("player") != null);
	}

	@Test
	public void commandsOkAndBackActAsSelectAndBack() throws Exception
	{
		showMenu(0, 1);
		gs.getMethod("commandAction", Command.class, Displayable.class).invoke(screen, new Command("OK", Command.OK, 1), screen);
		// Item 1, Settings, opens menu 2.
		assertEquals(2, get("menuIndex"));
		gs.getMethod("commandAction", Command.class, Displayable.class).invoke(screen, new Command("Back", Command.BACK, 1), screen);
		assertEquals(0, get("menuIndex"));
		// Back returns to the main menu with the item that was opened still selected.
		assertEquals(1, field(menu(), "selected"));
	}

	@Test
	public void mainMenuItemsOpenTheirMenusAndBackReselectsThem() throws Exception
	{
		showMenu(0, 0);
		// Two steps down from item 0 select Help, item 2, which opens menu 3.
		tap(DOWN, DOWN, SELECT);
		assertEquals(3, get("menuIndex"));
		// the help page scrolls with the selection
		for (int i = 0; i < 14; i++)
			tap(DOWN);
		assertTrue((Integer)field(menu(), "firstVisible") > 0);
		tap(SOFT_LEFT);
		assertEquals(0, get("menuIndex"));
		assertEquals(2, field(menu(), "selected"));
	}

	@Test
	public void whenExitIsChosenTheGameEnds() throws Exception
	{
		showMenu(0, 0);
		// Up from item 0 wraps to item 5, Exit.
		tap(UP, SELECT);
		assertTrue(MIDletBridge.getCurrentMIDlet() != game);
		assertNull(get("player"));
	}

	@Test
	public void settingsTakeEffectOnLeaving() throws Exception
	{
		set("musicOn", true);
		set("soundOn", false);
		showMenu(2, 0);
		boolean[] checked = (boolean[])field(menu(), "checked");
		checked[0] = true;
		checked[1] = false;
		// Each SELECT flips the selected box: Music turns off and Sound turns on, but the flags
		// keep their old values until the menu is left.
		tap(SELECT, DOWN, SELECT);
		assertEquals(true, get("musicOn"));
		assertEquals(false, get("soundOn"));
		tap(SOFT_LEFT);
		assertEquals(1, field(menu(), "selected"));
		assertEquals(false, get("musicOn"));
		assertEquals(true, get("soundOn"));
		assertNull(get("player"));
		// Settings reopens with Sound still selected, so UP wraps to Music, and SELECT turns it
		// back on before leaving.
		tap(SELECT, UP, SELECT, SOFT_LEFT);
		assertEquals(Player.STARTED, ((Player)get("player")).getState());
	}

	@Test
	public void levelListStartsOpenLevelsOnlyAndShowsTheirStatus() throws Exception
	{
		// As the expected lines show, -1 is a finished level with a best time, a positive count is
		// tries, 0 an open level, -2 a closed one and -3 a level that failed to load.
		tries(-1, 3, 0, -2, -3);
		((int[])get("bestTimes"))[0] = 65;
		((int[])get("bestCounts"))[0] = 2;
		((String[])get("playerNames"))[0] = "ann";
		String[] status = {"Best: 1:05, ann (2)", "Tries: 3", "Start Level", "Not Available", "Loading error"};
		for (int i = 0; i < status.length; i++) {
			showMenu(1, i);
			assertEquals(status[i], statusLine());
		}
		showMenu(1, 3);
		// A closed level cannot be started; the menus stay up.
		tap(SELECT);
		assertEquals(4, state());
		startLevel(2);
		assertEquals(1, tries()[2]);
	}

	@Test
	public void resetRecordsAsksAndYesClearsThem() throws Exception
	{
		tries(-1, -1, 4, 0, 0);
		showMenu(1, 5);
		tap(SELECT);
		assertEquals(7, get("menuIndex"));
		assertEquals("Reset records", field(menu(), "title"));
		// DOWN selects No, which leaves the records as they were.
		tap(DOWN, SELECT);
		assertEquals(-1, tries()[0]);
		// The level menu still selects Reset records; UP moves from No to Yes.
		tap(SELECT, UP, SELECT);
		assertEquals(1, get("menuIndex"));
		// After the reset, the first three levels are open and the rest closed.
		assertEquals("[0, 0, 0, -2, -2]", Arrays.toString(tries()));
		assertEquals(10000, ((int[])get("bestTimes"))[0]);
		assertEquals("", ((String[])get("playerNames"))[0]);
	}

	@Test
	public void playWalksPicksDiesRetriesJumpsAndFinishes() throws Exception
	{
		set("soundOn", true);
		tries(0);
		startLevel(0);
		assertEquals("TRY NO1", get("tryMessage"));
		Object map = get("map");
		// a wall on the left of the start stops the 8 px box at x 16
		press(LEFT);
		Thread.sleep(200);
		release(LEFT);
		assertEquals(16, hero("x"));
		// the item on the right, with a sound
		Object startSound = get("player");
		// The item is in column 2 of row 1; it is picked once the hero's centre is at x 24 or
		// more.
		press(RIGHT);
		waitFor(() -> (Integer)field(map, "items") == 0);
		release(RIGHT);
		waitFor(() -> get("player") != startSound && get("player") != null);
		assertEquals(Player.CLOSED, ((Player)startSound).getState());
		// down the first column, onto the hazard: a second later, the retry with the item back
		press(LEFT);
		// x < 24 is back in column 1, above the hazard in row 3, which kills at y 36 or more.
		waitFor(() -> hero("x") < 24);
		release(LEFT);
		press(DOWN);
		waitFor(() -> !(Boolean)field(get("hero"), "alive"));
		release(DOWN);
		waitFor(() -> "TRY NO2".equals(get("tryMessage")));
		assertEquals(2, tries()[0]);
		// The retry reloads the cells from the level data, so the picked item is back.
		assertEquals(1, field(map, "items"));
		// down to row 2, then a far jump over the hazard in row 3 to row 4
		press(DOWN);
		waitFor(() -> hero("y") >= 24);
		release(DOWN);
		// While a jump lasts, Player2.update returns before checking the cell, so the hazard in
		// row 3 is crossed without harm.
		tap('5');
		waitFor(() -> hero("y") >= 48);
		Thread.sleep(400);
		assertEquals(true, field(get("hero"), "alive"));
		assertEquals(4, hero("y") / 12);
		// round the hazard, up through the item, and right onto the exit
		press(RIGHT);
		// x 26 is column 2, whose rows 3 and 2 are floor up to the item in row 1. Row 1 then leads
		// right to the exit in column 7.
		waitFor(() -> hero("x") >= 26);
		release(RIGHT);
		press(UP);
		waitFor(() -> (Integer)field(map, "items") == 0);
		release(UP);
		press(RIGHT);
		waitFor(() -> state() == 4);
		release(RIGHT);
		// Finishing opens menu 8, the name entry.
		assertEquals(8, get("menuIndex"));
	}

	@Test
	public void mapViewCentresOnTheHeroScrollsAndReturns() throws Exception
	{
		// Level 4 is the first of three open levels here, so it can be started.
		tries(-1, -1, 0, 0, 0);
		startLevel(4);
		tap('#');
		assertEquals(7, state());
		// the hero's cell 17 at 4 px: 68 + 2 - 66
		assertEquals(4, get("scrollX"));
		assertEquals(48, get("camY"));
		press(RIGHT);
		waitFor(() -> (Integer)get("scrollX") == 70);
		release(RIGHT);
		press(RIGHT);
		waitFor(() -> (Integer)get("scrollX") == 72);
		release(RIGHT);
		tap('*');
		waitFor(() -> state() == 2);
	}

	@Test
	public void pauseMenuFreezesTheGameAndExitToMenuSaves() throws Exception
	{
		tries(7);
		startLevel(0);
		// SOFT_RIGHT maps to 17 in play and opens pause menu 6; gameTime stops while it shows.
		tap(SOFT_RIGHT);
		assertEquals(6, get("menuIndex"));
		long time = (Long)get("gameTime");
		Thread.sleep(100);
		assertEquals(time, get("gameTime"));
		tap(SELECT);
		assertEquals(2, state());
		waitFor(() -> (Long)get("gameTime") > time);
		// SOFT_LEFT pauses again; DOWN selects Exit to menu.
		tap(SOFT_LEFT, DOWN, SELECT);
		assertEquals(4, state());
		assertEquals(1, get("menuIndex"));
		DataInputStream record = (DataInputStream)game.getClass().getMethod("openRecord", String.class).invoke(null, "str2cfg");
		record.readBoolean();
		record.readBoolean();
		// The config record holds two booleans, then level 0's tries: 7 plus the start just
		// counted.
		assertEquals(8, record.readInt());
	}

	@Test
	public void nameEntryTypesByMultiTapAndRecordsTheTime() throws Exception
	{
		tries(3, 0, 0, -2, -2);
		set("lastName", "");
		finishLevel(0, 65);
		assertEquals(8, get("menuIndex"));
		// Two taps of 2 within a second make one letter, SOFT_LEFT erases the letter from 3, and 5
		// adds the last, as the expected bj shows.
		tap('2', '2', '3', SOFT_LEFT, '5');
		assertEquals("bj", ((String[])field(menu(), "items"))[0]);
		tap(SELECT);
		assertEquals(1, get("menuIndex"));
		// Level 0 is now finished, and level 3 opens so that three unfinished levels are open.
		assertEquals("[-1, 0, 0, 0, -2]", Arrays.toString(tries()));
		// The best count is the tries it took: 3.
		assertEquals(3, ((int[])get("bestCounts"))[0]);
		assertEquals(65, ((int[])get("bestTimes"))[0]);
		assertEquals("bj", ((String[])get("playerNames"))[0]);
	}

	@Test
	public void rulesANameIsRecordedOnlyForABetterTimeAndWhenNotEmpty() throws Exception
	{
		tries(-1, 2);
		((int[])get("bestTimes"))[0] = 30;
		((String[])get("playerNames"))[0] = "ann";
		finishLevel(0, 40);
		// 40 s is no better than the 30 s best, so no name is asked.
		assertEquals(1, get("menuIndex"));
		finishLevel(0, 20);
		assertEquals(8, get("menuIndex"));
		assertEquals("ann", ((String[])field(menu(), "items"))[0]);
		tap(SELECT);
		assertEquals(20, ((int[])get("bestTimes"))[0]);
		// an empty name leaves the level as it was
		set("lastName", "");
		finishLevel(1, 20);
		tap(SELECT);
		assertEquals(1, get("menuIndex"));
		// With an empty name the level stays unfinished, with its tries kept.
		assertEquals(2, tries()[1]);
	}

	@Test
	public void rulesOnlyTheFirstThreeLevelsNotFinishedAreOpen() throws Exception
	{
		showMenu(0, 0);		// the level list's status line shares GameScreen.index with these loops
		tries(-1, -2, 5, -3, -2);
		call("refreshLevelList");
		// Level 3's load error is kept and not counted, so levels 1, 2 and 4 are the three open
		// ones.
		assertEquals("[-1, 0, 5, -3, 0]", Arrays.toString(tries()));
		tries(0, 0, 0, 0, 0);
		call("refreshLevelList");
		assertEquals("[0, 0, 0, -2, -2]", Arrays.toString(tries()));
		// A closed level's item text becomes N/A.
		assertEquals("N/A", ((String[])field(((Object[])get("menus"))[1], "items"))[3]);
	}

	@Test
	public void rulesTheConfigIsSavedAndReadBackOrFallsBack() throws Exception
	{
		showMenu(0, 0);
		set("soundOn", true);
		set("musicOn", false);
		tries(-1);
		call("saveConfig");
		set("soundOn", false);
		tries(4);
		call("loadConfig");
		// loadConfig restores the saved flags and tries over the values set since.
		assertEquals(true, get("soundOn"));
		assertEquals(false, get("musicOn"));
		assertEquals(-1, tries()[0]);
		RecordStore.deleteRecordStore("str2cfg");
		call("loadConfig");
		// With no record, the defaults come back: sound off, music on.
		assertEquals(false, get("soundOn"));
		assertEquals(true, get("musicOn"));
	}

	@Test
	public void rulesALevelThatFailsToLoadIsMarkedAndTheNextOneOpens() throws Exception
	{
		Hashtable<?, ?> levels = (Hashtable<?, ?>)((Hashtable<?, ?>)game.getClass().getField("packs").get(null)).get("lev.pak");
		// The key is boxed to an Integer, equal to the key Game.loadPack stored, so openEntry for
		// level 2 now returns null.
		Object level = levels.remove(2);
		set("lastLevel", -1);
		tries(0, 0, 0, -2, -2);
		showMenu(1, 2);
		tap(SELECT);
		waitFor(() -> state() == 4);
		((Hashtable<Object, Object>)levels).put(2, level);
		assertEquals("[0, 0, -3, 0, -2]", Arrays.toString(tries()));
		assertEquals("Loading error", statusLine());
	}
}
