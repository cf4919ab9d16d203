// Tile types: type 0 is the floor and is not drawn; type t is frame t of the tile set.
public final class Tile
{
	public static final int		SIZE	= 12;

	public static final int		SOLID	= 1;		// blocks
	public static final int		ITEM	= 2;		// is picked
	public static final int		HAZARD	= 4;		// kills
	public static final int		EXIT	= 8;
	public static final int		FRONT	= 16;		// drawn over the hero

	public static ImageData		image;
	public static int[]			flags, colors;

	public final static int toCell(int px)
	{
		return px / SIZE;
	}
}
