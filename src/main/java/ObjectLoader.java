import java.io.DataInputStream;

public final class ObjectLoader
{
	// obj.pak entry 200: a short image id, a short type count, then per type a byte of flags
	// and an int colour for the map view.
	public final static void load(DataInputStream dis)
	throws Exception
	{
		Tile.image = ImageData.get(dis.readShort());
		int n = dis.readShort();
		Tile.flags = new int[n];
		Tile.colors = new int[n];
		for (int i = 0; i < n; i++) {
			Tile.flags[i] = dis.readByte();
			Tile.colors[i] = dis.readInt();
		}
	}
}
