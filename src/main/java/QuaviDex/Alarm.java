/*
 * A one-shot effect: once its animation reaches the last frame, int slot 0 is set, and the next
 * update removes it from the level.
 */
package QuaviDex;

class Alarm extends AnimatedSprite
{
	Alarm(int id, SpriteNode parent, int x, int y, boolean flipHorizontal)
	{
		super(id, parent, x, y, (byte) 30, true);
		this.writeInt(0, 0);
		if (flipHorizontal)
		{
			this.flags |= 1;
		}
		this.flags |= 32;
		this.setAnimation(0);
	}

	void update()
	{
		if (this.readInt(0) != 0)
		{
			GameCanvas.instance.level.removeObject(this);
		}
		else
		{
			if (this.isLastFrame())
			{
				this.writeInt(0, 1);
			}
		}
	}
}
