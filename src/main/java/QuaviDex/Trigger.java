/*
 * A rectangular zone that draws nothing; each update intersects it with area's bounds and, on
 * overlap, has the level run onTrigger with its event id.
 */
package QuaviDex;

import javax.microedition.lcdui.Graphics;

/*////////////////////////////////////////////////////////////////////////// 
//  TRIGGER  ///////////////////////////////////////////////////////////// 
//////////////////////////////////////////////////////////////////////////*/
class Trigger extends SpriteNode
{
	AnimatedSprite area;
	int maxX;
	int maxY;
	boolean once;
	int eventId;

	Trigger(SpriteNode next, AnimatedSprite area, int left, int top, int right, int bottom, int eventId, boolean once)
	{
		this.next = next;
		this.area = area;
		// Pixel edges are stored shifted by 8, the fixed-point units of posX that getBounds values
		// are compared in.
		this.posX = left << 8;
		this.posY = top << 8;
		this.maxX = right << 8;
		this.maxY = bottom << 8;
		this.once = once;
		this.eventId = eventId;
		// Event 500 never removes its trigger, so it fires on every overlapping tick.
		if (this.eventId == 500)
		{
			this.once = false;
		}
		this.state = 31; /* idle */
		((Level2) this.next).addObject(this, false);
	}

	void draw(Graphics g)
	{
	}

	void update()
	{
		int[] intersectBounds = new int[4];
		int[] bounds = this.area.getBounds();
		intersectBounds[0] = (bounds[0] > this.posX) ? bounds[0] : this.posX;
		intersectBounds[1] = (bounds[1] > this.posY) ? bounds[1] : this.posY;
		intersectBounds[2] = (bounds[2] < this.maxX) ? bounds[2] : this.maxX;
		intersectBounds[3] = (bounds[3] < this.maxY) ? bounds[3] : this.maxY;
		// Touching edges count as overlap, since only an inverted intersection returns.
		if (intersectBounds[0] > intersectBounds[2] || intersectBounds[1] > intersectBounds[3])
		{ return; }
		// With once set, the trigger removes itself before firing.
		if (this.once)
		{ GameCanvas.instance.level.removeObject(this); }
		GameCanvas.instance.level.onTrigger(this.eventId);
	}
}
