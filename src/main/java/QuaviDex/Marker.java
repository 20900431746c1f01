/*
 * An animated sprite built in state 31 whose update does nothing.
 */
package QuaviDex;

class Marker extends AnimatedSprite
{
	Marker(int id, SpriteNode parent, int x, int y, int animationIndex)
	{
		super(id, parent, x, y, (byte) 31);
	}

	void update()
	{
	}
}
