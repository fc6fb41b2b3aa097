package pit;

/**
 * One actor of a play session: the player, the partner, an enemy, a shot, a pickup, a burst, a
 * popup, debris or an effect particle. (x, y) is its point on the screen, its feet, and the frame
 * is drawn with its top-left corner at (screenX, screenY), centerX and centerY up and left of the
 * point. The sheet holds columns frames a row. The meaning of most fields depends on the kind of
 * actor, as GameScreen documents where it uses them.
 */
public class Sprite
{
	public short x;
	public short y;
	public short screenX;
	public short screenY;
	public short width;
	public short height;
	public byte columns;
	public byte frame;
	public byte animStep;
	public byte direction;
	public byte state;
	public byte savedState;
	public byte counter;
	public short accelX;
	public short accelY;
	public short velX;
	public short velY;
	public short type;
	public short imageIndex;
	public short centerX;
	public short centerY;
	/**
	 * The hit box reaches halfWidth and halfHeight each side of (x, y). They start at half the
	 * frame.
	 */
	public short halfWidth;
	public short halfHeight;
	public short speed;
	public short health;
	public short pathLength;
	public short timer;
	public byte entry;
	public byte slot;
	public boolean appearing;
	public boolean visible = true;
	public Sprite parent;
	public Sprite[] children = new Sprite[4];
	public byte childCount;

	public Sprite(int x, int y, int width, int height, int columns)
	{
		this.width = (short) width;
		this.height = (short) height;
		this.columns = (byte) columns;
		centerX = (short) (width / 2);
		centerY = (short) (height / 2);
		halfWidth = centerX;
		halfHeight = centerY;
		setPosition(x, y);
	}

	public void setPosition(int x, int y)
	{
		this.x = (short) x;
		this.y = (short) y;
		screenX = (short) (x - centerX);
		screenY = (short) (y - centerY);
	}

	/**
	 * Moves the point and the drawn corner together, so an offset given to the corner for a hop
	 * is kept.
	 */
	public void move(int dx, int dy)
	{
		x += dx;
		y += dy;
		screenX += dx;
		screenY += dy;
	}

	public boolean collidesWith(Sprite other)
	{
		return Math.abs(x - other.x) < halfWidth + other.halfWidth && Math.abs(y - other.y) < halfHeight + other.halfHeight;
	}

	/**
	 * Tells whether the drawn frame overlaps the rectangle.
	 */
	public boolean overlapsRect(int rx, int ry, int w, int h)
	{
		return screenX < rx + w && rx < screenX + width && screenY < ry + h && ry < screenY + height;
	}

	/**
	 * c takes the first free entry of children. With all four taken it is not added.
	 */
	public void addChild(Sprite c)
	{
		for (int i = 0; i < children.length; i++)
		{
			if (children[i] == null)
			{
				children[i] = c;
				childCount++;
				c.parent = this;
				return;
			}
		}
	}

	public void removeChild(Sprite c)
	{
		for (int i = 0; i < children.length; i++)
		{
			if (children[i] == c)
			{
				children[i] = null;
				childCount--;
				return;
			}
		}
	}
}
