/*
 * Keeps pick-up animations in a static four-slot array and draws each tile climbing one tile
 * height over 500 ms of game time.
 */
import javax.microedition.lcdui.Graphics;

// A picked item's tile, rising for half a second.
public final class Effect
{
	public static Effect[]		list	= new Effect[4];
	public static int			count;

	public int					tile, x, y;
	public long					start;

	public Effect(int tile, int x, int y)
	{
		this.tile = tile;
		this.x = x;
		this.y = y;
		start = GameScreen.gameTime;
	}

	public final void paint(Graphics g, boolean mapView)
	{
		long t = GameScreen.gameTime - start;
		// At t = 250 ms the tile sits 250 * 12 / 500 = 6 px above its cell; the map view skips it.
		if (!mapView && t < 500L)
			Tile.image.draw(g, tile, x, y - (int)(t * Tile.SIZE / 500L));
	}
}
