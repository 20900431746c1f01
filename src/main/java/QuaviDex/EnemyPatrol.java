/*
 * Guard sprite that walks between two x bounds and raises the agent's alarm when the agent enters
 * its view. update runs patrol in state 31 and watch in state 32, and each of these switches to
 * the other. Int slot 0 holds the left bound, slot 1 holds the right bound, and slot 3 holds the
 * patrol step, which is also used as the animation number.
 */
package QuaviDex;

class EnemyPatrol extends AnimatedSprite
{

    /**
     * Bounds are stored in pixels and shifted into posX's 1/256-pixel units when compared.
     */
    EnemyPatrol(int sheetId, SpriteNode next, int posX, int posY, int leftX, int rightX)
    {
        super(sheetId, next, posX, posY, (byte)31);
        writeInt(0, leftX);
        writeInt(1, rightX);
    }

    void update()
    {
        switch(state)
        {
        case 31:
            patrol();
            break;

        case 32:
            watch();
            break;
        }
    }

    void patrol()
    {
        // Step 0 walks left 1 pixel per frame, 1 waits for the last animation frame, 2 walks
        // right, 3 waits, then the cycle repeats.
        setAnimation(readInt(3));
        switch(readInt(3))
        {
        case 0:
            posX -= 256;
            if(posX > readInt(0) << 8)
                break;
            posX = readInt(0) << 8;
            writeInt(3, 1);
            break;

        case 1:
            if(!isLastFrame())
                break;
            writeInt(3, 2);
            break;

        case 2:
            posX += 256;
            if(posX < readInt(1) << 8)
                break;
            posX = readInt(1) << 8;
            writeInt(3, 3);
            break;

        case 3:
            if(!isLastFrame())
                break;
            writeInt(3, 0);
            break;
        }
        // Extend the view to the patrol bound in the facing direction
        int[] bounds = getBounds();
        if(readInt(3) < 2)
            bounds[0] = readInt(0) << 8;
        else
            bounds[2] = readInt(1) << 8;
        // An Alarm is spawned 12 pixels above the guard only while the timer is zero, but the
        // timer is set and counter 3 bumped on every sighting.
        if(GameCanvas.rectIntersects(bounds, GameCanvas.instance.agent.getBounds()))
        {
            if(GameCanvas.instance.agent.alarmTimer == 0)
                (new Alarm(10, next, posX >> 8, (posY >> 8) - 12, false)).setAnimation(5);
            GameCanvas.instance.agent.alarmTimer = 155;
            Level.counters[3]++;
            state = 32;
        }
    }

    /**
     * Looks across both bounds; it re-arms only a timer that has reached zero, and on losing the
     * agent it resumes patrol at the stored step.
     */
    void watch()
    {
        setAnimation(4);
        int[] bounds = getBounds();
        bounds[0] = readInt(0) << 8;
        bounds[2] = readInt(1) << 8;
        if(GameCanvas.rectIntersects(bounds, GameCanvas.instance.agent.getBounds()))
        {
            if(GameCanvas.instance.agent.alarmTimer == 0)
            {
                GameCanvas.instance.agent.alarmTimer = 155;
                Level.counters[3]++;
            }
        } else
        {
            state = 31;
        }
    }
}
