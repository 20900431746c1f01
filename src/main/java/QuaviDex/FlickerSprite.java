/*
 * Places the sprite 100 pixels above the given point and raises it one pixel on alternate updates,
 * so it jitters around the stored base row.
 */
package QuaviDex;

class FlickerSprite extends AnimatedSprite
{
	FlickerSprite(int sheetId, SpriteNode next, int x, int y)
	{
		super(sheetId, next, x, y , (byte)31);
		y -= 100;
		posX = x << 8;
		posY = y << 8;
		this.next = next;
		writeByte(4, (byte)0);
		writeInt(0, y);
		state = 31;
	}

	void update()
	{
		if(readByte(4) == 1)
			writeByte(4, (byte)0);
		else
			writeByte(4, (byte)1);

		if(readByte(4) == 1)
		{
			posY = readInt(0) << 8;
			return;
		} else
		{
			posY = readInt(0) - 1 << 8;
			return;
		}
	}
}
