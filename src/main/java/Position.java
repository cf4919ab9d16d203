// A sprite image and the offset from its owner's position at which it is drawn.
public final class Position
{
	public ImageData	image;
	public int			x, y;

	public Position(ImageData image, int x, int y)
	{
		this.image = image;
		this.x = x;
		this.y = y;
	}
}
