import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ImageData
{
	public static ImageData[]	table;
	public static int			packCount, batchSize;
	public static int			loaded;

	public Image				image;
	public int					width, height;

	// An image record: short id, short frame width, short frame height, int length, a PNG of
	// that length whose frames stand side by side. Null when the record is another id.
	public final static ImageData load(int id, DataInputStream dis)
	throws Exception
	{
		short recordId = dis.readShort();
		ImageData d = new ImageData();
		d.width = dis.readShort();
		d.height = dis.readShort();
		byte[] png = new byte[dis.readInt()];
		dis.readFully(png);
		if (recordId != id)
			return null;
		d.image = Image.createImage(png, 0, png.length);
		return d;
	}

	public final void draw(Graphics g, int frame, int x, int y)
	{
		g.drawRegion(image, frame * width, 0, width, height, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public final static ImageData get(int i)
	{
		return table[i];
	}

	// Loads up to batchSize images a call, each from the first gr pack that holds it.
	public final static boolean loadNext()
	throws Exception
	{
		if (table == null) {
			DataInputStream dis = Game.openEntry("gr.pak", 0);
			table = new ImageData[dis.readShort()];
			dis.close();
		}
		for (int end = Math.min(loaded + batchSize, table.length); loaded < end; loaded++)
			for (int p = 0; p < packCount && table[loaded] == null; p++) {
				DataInputStream dis = Game.openEntry(new StringBuffer().append("gr").append(p).append(".pak").toString(), loaded);
				if (dis != null)
					table[loaded] = load(loaded, dis);
			}
		return loaded == table.length;
	}
}
