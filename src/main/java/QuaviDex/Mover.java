/*
 * A sprite bobbing one pixel per update, down while frameCounter bit 1 is set, otherwise up.
 */
package QuaviDex;

class Mover extends AnimatedSprite
{
	Mover(int id, SpriteNode parent, int x, int y, byte state)
	{
		super(id, parent, x, y, state);
		this.flags |= 32;
	}

	void update()
	{
		if ((GameCanvas.instance.frameCounter & 2) != 0)
		{
			this.posY += 256;
		}
		else
		{
			this.posY -= 256;
		}
	}
}
