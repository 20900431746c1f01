/*
 * Checkpoint region: when its owner's bounds first overlap it, it records restart data in the
 * level. On entry it saves the restart position, the agent's lowest flag bit, six counters, three
 * objective flags and slot values of objects with two specific zOrder values. activated makes this
 * happen once per entry and is cleared when the owner leaves.
 */
package QuaviDex;

class TriggerZone extends SpriteNode
{

    AnimatedSprite owner;

    int right;

    int bottom;

    int restartX;

    int restartY;

    boolean activated;

    TriggerZone(SpriteNode next, AnimatedSprite owner, int posX, int posY, int right, int bottom, int restartX, int restartY)
    {
        activated = false;
        this.next = next;
        this.owner = owner;
        // Corners arrive in pixels and are shifted into the 1/256-pixel units that getBounds is
        // compared in.
        this.posX = posX << 8;
        this.posY = posY << 8;
        this.right = right << 8;
        this.bottom = bottom << 8;
        this.restartX = restartX;
        this.restartY = restartY;
        state = 31;
        ((Level2)this.next).addObject(this, false);
    }

    void update()
    {
        // Intersection of the owner's bounds with this zone
        int[] overlap = new int[4];
        int[] bounds = owner.getBounds();
        // The overlap takes the larger left and top and the smaller right and bottom; inclusive
        // tests count touching edges as inside.
        overlap[0] = bounds[0] <= posX ? posX : bounds[0];
        overlap[1] = bounds[1] <= posY ? posY : bounds[1];
        overlap[2] = bounds[2] >= right ? right : bounds[2];
        overlap[3] = bounds[3] >= bottom ? bottom : bounds[3];
        if(overlap[0] <= overlap[2] && overlap[1] <= overlap[3])
        {
            if(activated)
                return;
            activated = true;
            ((Level)next).startX = restartX << 8;
            ((Level)next).startY = restartY << 8;
            ((Level)next).savedFlags = GameCanvas.instance.agent.flags & 1;
            for(int i = 0; i < 6; i++)
                ((Level)next).savedCounters[i] = Level.counters[i];

            for(int i = 0; i < 3; i++)
                GameCanvas.instance.level.savedObjectives[i] = GameCanvas.instance.objectiveDone[i];

            int elevators = 0;
            int doors = 0;
            // Each match fills the next pair in elevatorSlots or doorSlots in slot order, so those
            // arrays need two shorts per matching object.
            for(int i = 0; i < 64; i++)
                if(GameCanvas.instance.level.objects[i] != null)
                {
                    // zOrder 0x2000000 saves int slot 2 and the pixel y; 0x1000001 saves slots 0
                    // and 3.
                    if(GameCanvas.instance.level.objects[i].zOrder == 0x2000000)
                    {
                        AnimatedSprite s = (AnimatedSprite)GameCanvas.instance.level.objects[i];
                        GameCanvas.instance.level.elevatorSlots[elevators * 2 + 0] = (short)s.readInt(2);
                        GameCanvas.instance.level.elevatorSlots[elevators * 2 + 1] = (short)(s.posY >> 8);
                        elevators++;
                    } else
                    if(GameCanvas.instance.level.objects[i].zOrder == 0x1000001)
                    {
                        AnimatedSprite s = (AnimatedSprite)GameCanvas.instance.level.objects[i];
                        GameCanvas.instance.level.doorSlots[doors * 2 + 0] = (short)s.readInt(0);
                        GameCanvas.instance.level.doorSlots[doors * 2 + 1] = (short)s.readInt(3);
                        doors++;
                    }
                }

        } else
        {
            activated = false;
        }
    }
}
