// Writes the game's data files beside this one: blank placeholder art (single-colour images,
// the font drawn from a system font), silent MIDI files, the menus and the levels from the text
// rows below. Run from the project's root: java src/main/resources/MakeData.java
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

/**
 * Writes the files with relative paths, so the working directory decides where they land.
 */
public class MakeData
{
	static final String DIR = "src/main/resources/";

	// Tile types by their letter: floor, wall, item, hazard, exit, bush (drawn over the hero).
	// S is the start, on the floor.
	static final String TYPES = ".#*~E%";
	/**
	 * These match Tile's SOLID, ITEM, HAZARD, EXIT and FRONT bits, in the order of TYPES.
	 */
	static final int[] FLAGS = {0, 1, 2, 4, 8, 16};
	/**
	 * These serve both as the map-view colours and as the flat colours of the tile set's six
	 * frames.
	 */
	static final int[] COLORS = {0x303030, 0x909090, 0xffff00, 0xff2020, 0x20ff20, 0x207020};

	static final String[] NAMES = {"Meadow", "Cellar", "Garden", "Caves", "Fortress"};
	/**
	 * Every row of a level must be as long as the first, since the width and the start cell come
	 * from rows[0].
	 */
	static final String[][] LEVELS = {
		{
			"#########",
			"#S*....E#",
			"#.......#",
			"#~....%.#",
			"#.......#",
			"#########",
		},
		{
			"###########",
			"#S..#....*#",
			"#...#.###.#",
			"#.*.#...#.#",
			"#...###.#.#",
			"#.......#.#",
			"#~~~~~~~#.#",
			"#.......#.#",
			"#.*.....~.#",
			"#.......#.#",
			"#####.###.#",
			"#E........#",
			"###########",
		},
		{
			"################",
			"#S.....%%%.....#",
			"#.####.%%%.###.#",
			"#.#*.#.....#*#.#",
			"#.#..#.~~~.#.#.#",
			"#.##.#.....#.#.#",
			"#......###.....#",
			"#.~~~..#*#..~~.#",
			"#......#.#.....#",
			"#.###..#.#..##.#",
			"#.#*#.......#*.#",
			"#.#.#..~~~..#..#",
			"#...#.......#..#",
			"#.%%%...*...%%.#",
			"#.............E#",
			"################",
		},
		{
			"####################",
			"#S...#......#.....*#",
			"#.##.#.####.#.###..#",
			"#.#*.#.#..#.#.#*#..#",
			"#.#..#.#..#...#.#..#",
			"#.####.##.#####.#..#",
			"#......~~.......#..#",
			"#.####.##.#####....#",
			"#.#*...#...*..#.##.#",
			"#.#....#......#..#.#",
			"#.######.######..#.#",
			"#~~~~~~..~~~~~~..#E#",
			"#................#.#",
			"####################",
		},
		{
			"###################################################",
			"#........#.......S..#.............*...............#",
			"#.######.#.########.#.###########...#####.#######.#",
			"#.#*...#.#.#......#.#.#.........#...#*..#.#.....#.#",
			"#.#....#.#.#.####.#.#.#.#######.#...#...#.#.###.#.#",
			"#.#....#...#.#*.#.#...#.#*....#.#...#.~.#.#.#*#.#.#",
			"#.###.######.#..#.#####.#.....#.#...#...#.#.#.#.#.#",
			"#............#..#.......#..~~~#.#...##.##.#.#.#.#.#",
			"#.%%%%%%.....##.#########.....#.#.................#",
			"#.%%%%%%..................#####.#...%%%%%.~~~~~.%.#",
			"#.%%%%%%.~~~~~.#.##########.....#...%%%%%.~*~~~.%.#",
			"#........~*..~.#.#........#.###.#...%%%%%.~~~~~.%.#",
			"#........~~~~~.#.#.~~~~~~.#.#*#...................#",
			"#..............#.#.~~*~~~.#.#.#.####.#.#.#.#.#.#.##",
			"#.####.#######.#.#.~~~~~~.#.#.#...................#",
			"#.#*.#.#.....#.#.#........#...####..#############.#",
			"#.#..#.#..*..#.#.#.########.......E...............#",
			"#.#..........#.#...................#####.####.#####",
			"#.................................................#",
			"###################################################",
		},
	};

	public static void main(String[] args) throws IOException
	{
		write("sp0.img", record(0, 100, 40, png(100, 40, 0x800000)));
		write("sp1.img", record(0, 100, 40, png(100, 40, 0x008000)));
		write("bg.img", record(0, 132, 176, png(132, 176, 0x000040)));
		// ImageData.loadNext reads entry 0 as a short image count: the bytes 0, 19 make 19, so ids
		// 0 to 18.
		write("gr.pak", pack(new int[] {0}, new byte[][] {{0, 19}}));
		// The ids are ImageData indexes; each record repeats its id, because ImageData.load
		// returns null when the two differ.
		write("gr0.pak", pack(new int[] {0, 1, 2, 3, 4}, new byte[][] {
			record(0, 4, 4, png(4, 4, 0xffff00)),								// menu image
			record(1, 5, 5, png(5, 5, 0xffff00)),								// cursor
			record(2, 12, 12, png(12, 12, COLORS)),								// tile set
			record(3, 10, 10, png(10, 10, 0x00ffff, 0x00ffff)),					// hero, right and left
			record(4, 10, 10, png(10, 10, 0x00ffff, 0x00ffff))}));				// hero, up and down
		// Id 18 is the only image in gr1.pak. ImageData.loadNext tries gr0.pak first and finds it
		// here.
		write("gr1.pak", pack(new int[] {18}, new byte[][] {record(18, 7, 10, font("0123456789/abcdefghijklmnopqrstuvTRYNO"))}));

		// the hero: speeds, jump time, its two images with their offsets, four frame lists
		ByteArrayOutputStream hero = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(hero);
		// The reader must take these shorts in the same order; nothing here marks where one value
		// ends.
		for (int v : new int[] {48, 100, 400, 3, -5, -5, 4, -5, -5, 4, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1})
			out.writeShort(v);
		ByteArrayOutputStream tiles = new ByteArrayOutputStream();
		out = new DataOutputStream(tiles);
		// Image 2 is the tile set, so frame t of it is tile type t, as Tile expects.
		out.writeShort(2);
		out.writeShort(TYPES.length());
		for (int i = 0; i < TYPES.length(); i++) {
			out.writeByte(FLAGS[i]);
			out.writeInt(COLORS[i]);
		}
		// Entry 200 follows ObjectLoader's layout: an image id, a type count, then a byte of flags
		// and an int colour per type.
		write("obj.pak", pack(new int[] {100, 200}, new byte[][] {hero.toByteArray(), tiles.toByteArray()}));

		int[] ids = new int[LEVELS.length];
		byte[][] levels = new byte[LEVELS.length][];
		for (int n = 0; n < LEVELS.length; n++) {
			String[] rows = LEVELS[n];
			ByteArrayOutputStream level = new ByteArrayOutputStream();
			out = new DataOutputStream(level);
			// The level header follows TileMap.load: cols, rows, back colour, start col and start
			// row.
			out.writeShort(rows[0].length());
			out.writeShort(rows.length);
			out.writeInt(0x000000);
			String all = String.join("", rows);
			// In level 0 the S is at index 10 of the joined rows, with 9 columns: column 10 % 9 =
			// 1, row 10 / 9 = 1.
			out.writeShort(all.indexOf('S') % rows[0].length());
			out.writeShort(all.indexOf('S') / rows[0].length());
			// The start cell is written as floor. Every other letter becomes its index in TYPES,
			// so '#' is 1 and '%' is 5.
			for (char c : all.replace('S', '.').toCharArray())
				out.writeByte(TYPES.indexOf(c));
			ids[n] = n;
			levels[n] = level.toByteArray();
		}
		write("lev.pak", pack(ids, levels));

		String[] music = {"bg", "start", "die", "cpl", "pick"};
		// Each midi call writes a file of exactly the listed size.
		int[] sizes = {7226, 610, 332, 1091, 284};
		for (int i = 0; i < music.length; i++)
			write(music[i] + ".mid", midi(sizes[i]));

		ByteArrayOutputStream menus = new ByteArrayOutputStream();
		out = new DataOutputStream(menus);
		// menu image, cursor image, text colour, select colour; font face, style, size
		for (int v : new int[] {0, 1, 0xffffff, 0xffff00, 0, 0, 8})
			out.writeInt(v);
		// Menus are written in this order and read back by position. The level menu's item i is
		// level i, with Reset records last.
		String[][] items = {
			{"Levels", "Settings", "Help", "Keys", "About", "Exit"},
			{NAMES[0], NAMES[1], NAMES[2], NAMES[3], NAMES[4], "Reset records"},
			{"Music", "Sound"},
			{"Pick up every", "yellow item, then", "walk onto the green", "exit. Red cells", "kill: jump over", "them, far with 5,", "near with 0.",
				"Dark green bushes", "hide you.", "Each start of a", "level is a try.", "The best time of", "each level is kept.",
				"Finish a level and", "the next one opens."},
			{"2 4 6 8: walk", "1 3 7 9: diagonals", "5: long jump", "0: short jump", "#: map view", "Soft keys: pause"},
			{"Version 1.0", "About the game", "A small action", "game for MIDP 2.0", "phones."},
			{"Continue", "Exit to menu", "Exit game"},
			{"Yes", "No"}};
		for (int i = 0; i < items.length; i++) {
			// Only menu 6 has a title string written before its item count.
			if (i == 6)
				out.writeUTF("Pause");
			out.writeInt(items[i].length);
			for (String s : items[i])
				out.writeUTF(s);
			// Menu 2, Music and Sound, gets style 1, Menu's check list; the rest are plain lists.
			out.writeInt(i == 2 ? 1 : 0);		// style
			out.writeInt(0x000080);				// back colour
		}
		// These strings follow the last menu, in a fixed order the reader must keep.
		for (String s : new String[] {"Your name", "N/A", "Tries", "Best", "Not Available", "Start Level", "OK", "Back"})
			out.writeUTF(s);
		write("mn.bin", menus.toByteArray());
	}

	static void write(String name, byte[] data) throws IOException
	{
		// Replaces any existing file of that name.
		try (FileOutputStream f = new FileOutputStream(DIR + name)) {
			f.write(data);
		}
	}

	// frames side by side, each one flat colour
	static byte[] png(int w, int h, int... colors) throws IOException
	{
		// One frame per colour: png(12, 12, COLORS) makes a 72 x 12 strip of six frames.
		BufferedImage image = new BufferedImage(w * colors.length, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		for (int i = 0; i < colors.length; i++) {
			g.setColor(new Color(colors[i]));
			g.fillRect(i * w, 0, w, h);
		}
		return encode(image);
	}

	static byte[] font(String charset) throws IOException
	{
		// Each character gets a 7 x 10 cell, the frame size of record 18. ARGB keeps the unpainted
		// pixels transparent.
		BufferedImage image = new BufferedImage(7 * charset.length(), 10, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 11));
		g.setColor(Color.WHITE);
		for (int i = 0; i < charset.length(); i++)
			g.drawString(charset.substring(i, i + 1), 7 * i, 9);
		return encode(image);
	}

	static byte[] encode(BufferedImage image) throws IOException
	{
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// ImageIO's standard PNG writer gives bytes that Image.createImage can read on the device.
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}

	static byte[] record(int id, int w, int h, byte[] png) throws IOException
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		// This is the layout ImageData.load reads: short id, short frame width, short frame
		// height, int length, then the PNG.
		out.writeShort(id);
		out.writeShort(w);
		out.writeShort(h);
		out.writeInt(png.length);
		out.write(png);
		return b.toByteArray();
	}

	static byte[] pack(int[] ids, byte[][] entries) throws IOException
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		// This is the layout Game.loadPack reads: short count, then short id, int length and bytes
		// per entry.
		out.writeShort(ids.length);
		for (int i = 0; i < ids.length; i++) {
			out.writeShort(ids[i]);
			out.writeInt(entries[i].length);
			out.write(entries[i]);
		}
		return b.toByteArray();
	}

	// A silent MIDI file of exactly size bytes: one track, a text event of padding, then the
	// end of the track a second later.
	static byte[] midi(int size) throws IOException
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		out.writeBytes("MThd");
		// The header chunk is 4 + 4 + 6 = 14 bytes and the track header 8 more, hence the 22 taken
		// off the size.
		out.writeInt(6);
		out.writeShort(0);
		out.writeShort(1);
		out.writeShort(96);
		out.writeBytes("MTrk");
		out.writeInt(size - 22);
		// Size 284 leaves 262 track bytes. After the 5-byte text event head, the 3-byte end event
		// and its 2-byte delta, 252 bytes are padding.
		int text = size - 22 - 5 - 3 - 2;		// a two-byte length: every size here is over 150
		// The text length is a two-byte variable-length number: 252 is written as 0x81, 124, that
		// is 1 * 128 + 124. This holds for lengths 128 to 16383.
		out.write(new byte[] {0, (byte)0xff, 1, (byte)(0x80 | text >> 7), (byte)(text & 0x7f)});
		out.write(new byte[text]);
		// The delta 0x83, 0 is 3 * 128 = 384 ticks, followed by the end-of-track meta event.
		out.write(new byte[] {(byte)0x83, 0, (byte)0xff, 0x2f, 0});
		return b.toByteArray();
	}
}
