/*
 * Runs the game as a MIDlet: startApp builds and shows a single GameScreen, and pause, destroy and
 * exit stop its music. The static helpers serve that screen: they turn key codes into action
 * numbers, format times, and draw a loading bar and bitmap-font text. They also hold resource
 * packs in memory and read or write one record per record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public class Game
extends MIDlet
{
	public static Game			instance;
	public static int			menuMode;

	// pack name -> (entry id -> bytes)
	public static Hashtable		packs = new Hashtable();

	protected void startApp()
	throws MIDletStateChangeException
	{
		// startApp runs again after pauseApp; instance is set only on the first run, so a resume
		// only restarts the music.
		if (instance != null) {
			GameScreen.restartMusic();
			return;
		}
		instance = this;
		GameScreen screen;
		try {
			screen = new GameScreen();
		} catch (Exception e) {
			// Reports a failed screen construction to the platform as a failed start.
			throw new MIDletStateChangeException(e.toString());
		}
		screen.addCommand(new Command("OK", Command.OK, 1));
		screen.addCommand(new Command("Back", Command.BACK, 1));
		screen.setCommandListener(screen);
		Display.getDisplay(this).setCurrent(screen);
		screen.start();
	}

	protected void pauseApp()
	{
		GameScreen.stopMusic();
	}

	protected void destroyApp(boolean unconditional)
	{
		GameScreen.stopMusic();
	}

	public final static void exit()
	{
		GameScreen.stopMusic();
		instance.notifyDestroyed();
	}

	// keys
	public final static int gameKey(int k)
	{
		// Digits and negative device codes map to action numbers, such as '2' or -1 to 1 and both
		// soft keys to 17. Any other code comes back unchanged, so callers can still test raw
		// characters such as '#'.
		switch (k)
		{
			case '2': case -1:	return 1;
			case '8': case -2:	return 2;
			case '4': case -3:	return 3;
			case '6': case -4:	return 4;
			case '1':			return 10;
			case '3':			return 11;
			case '7':			return 12;
			case '9':			return 13;
			case '5': case -5:	return 14;
			case '0':			return 15;
			case -6: case -7: case -1000: case -1001: case -1002: return 17;
		}
		return k;
	}

	public final static int menuKey(int k)
	{
		switch (k)
		{
			// 20 is the select action and 21 the back action; -7 selects here, although gameKey
			// maps it to 17.
			case -5: case '5': case -7: case -1000:		return 20;
			case -6: case -8: case -1001: case -1002:	return 21;
		}
		return k;
	}

	public final static int numKey(int k)
	{
		// Returns -1 for anything but '0'..'9', so callers can use k - '0' as an index once the
		// result is not negative.
		return k >= '0' && k <= '9' ? k : -1;
	}

	public final static String formatTime(int seconds)
	{
		int s = seconds % 60;
		// Seconds 65 give "1:05"; the ":0" pads single-digit seconds.
		return new StringBuffer().append(seconds / 60).append(s < 10 ? ":0" : ":").append(s).toString();
	}

	// the loading bar: {value, max, width}
	public final static int[] createProgress(int value, int max, int width)
	{
		return new int[] {value, max, width};
	}

	public final static void setProgress(int[] p, int percent)
	{
		// A percent is scaled to max: percent 50 with max 200 stores 100.
		p[0] = percent * p[1] / 100;
	}

	public final static void drawProgress(Graphics g, int[] p)
	{
		// The shift binds after the subtraction, so a 100 px bar gives x = (132 - 100) / 2 = 16 on
		// the 132 px wide screen.
		int x = 132 - p[2] >> 1;
		g.setColor(0xffffff);
		g.drawRect(x, 160, p[2], 6);
		// The fill is value / max of the width: 100 of 200 fills 50 of a 100 px bar.
		g.fillRect(x, 160, p[0] * p[2] / p[1], 6);
	}

	// resources
	public final static boolean loadPack(String name)
	{
		try {
			DataInputStream dis = new DataInputStream(instance.getClass().getResourceAsStream(new StringBuffer("/").append(name).toString()));
			Hashtable pack = new Hashtable();
			// The pack format is a short entry count, then for each entry a short id, an int
			// length and that many bytes. A repeated id replaces the earlier entry.
			for (int n = dis.readShort(); n > 0; n--) {
				Integer id = new Integer(dis.readShort());
				byte[] data = new byte[dis.readInt()];
				dis.readFully(data);
				pack.put(id, data);
			}
			dis.close();
			packs.put(name, pack);
			return true;
		} catch (Exception e) {
			// A missing resource or short data lands here; the pack is then not registered.
			return false;
		}
	}

	public final static DataInputStream openEntry(String pack, int id)
	{
		// The pack must already be loaded; an id it lacks gives null instead of a stream.
		byte[] data = (byte[])((Hashtable)packs.get(pack)).get(new Integer(id));
		return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
	}

	public final static int[] readInts(DataInputStream dis)
	throws Exception
	{
		// A short count, then that many shorts, sign-extended to int.
		int[] a = new int[dis.readShort()];
		for (int i = 0; i < a.length; i++)
			a[i] = dis.readShort();
		return a;
	}

	public final static String[] readStrings(DataInputStream dis)
	throws Exception
	{
		// Unlike readInts, the count here is an int.
		String[] a = new String[dis.readInt()];
		for (int i = 0; i < a.length; i++)
			a[i] = dis.readUTF();
		return a;
	}

	// record stores
	public final static DataInputStream openRecord(String name)
	throws Exception
	{
		RecordStore rs = RecordStore.openRecordStore(name, false);
		// Only record 1 is read; with createIfNecessary false, a missing store throws and callers
		// can fall back.
		byte[] data = rs.getRecord(1);
		rs.closeRecordStore();
		return new DataInputStream(new ByteArrayInputStream(data));
	}

	public final static void saveRecord(String name, ByteArrayOutputStream baos)
	throws Exception
	{
		RecordStore rs = RecordStore.openRecordStore(name, true);
		byte[] data = baos.toByteArray();
		// The first save adds the record, which is record 1 in a new store; later saves overwrite
		// it, so the store keeps one record.
		if (rs.getNumRecords() == 0)
			rs.addRecord(data, 0, data.length);
		else
			rs.setRecord(1, data, 0, data.length);
		rs.closeRecordStore();
	}

	// a line of font frames
	public final static void drawText(Graphics g, String text, int x, int y, int anchor, ImageData font, String charset)
	{
		// Every character takes font.width, so centring 7 characters 7 px wide moves x left by 49
		// >> 1 = 24.
		if ((anchor & Graphics.HCENTER) != 0)
			x -= text.length() * font.width >> 1;
		else if ((anchor & Graphics.RIGHT) != 0)
			x -= text.length() * font.width;
		if ((anchor & Graphics.VCENTER) != 0)
			y -= font.height >> 1;
		else if ((anchor & Graphics.BOTTOM) != 0)
			y -= font.height;
		for (int i = 0; i < text.length(); i++) {
			// Each character's frame is its index in charset; a character not found, such as a
			// space, draws nothing but still takes its slot.
			int frame = charset.indexOf(text.charAt(i));
			if (frame >= 0)
				font.draw(g, frame, x + i * font.width, y);
		}
	}
}
