/*
 * Drives a stationary turret that cycles through closing, forward, opening and return phases, and
 * fires a burst of lasers when the hero is level with it and no blocking tile lies between them.
 * Its per-object shorts hold the two phase lengths (0, 1), a tick counter (2), the phase (3), the
 * shots left in a burst (4) and a firing frame counter (5). update advances the phase machine,
 * canShoot decides when to start firing, and onHit spawns a Monster and moves the turret to dying.
 * Each shot and each hit resets the hero's counter to 155 and marks the stage HUD counter for
 * redraw.
 */
import javax.microedition.lcdui.Graphics;

class Turret extends Enemy2
{
    Turret(int id, GameObject parent, int x, int y, int wandering, int sleeping)
    {
        super(id,parent,x,y,(byte)26);
        setShort(0,(short)wandering);
        setShort(1,(short)sleeping);
        // A health of 0 marks the turret as alive; onHit sets it to -1 so later hits are ignored.
        health = 0;
        // align it to the tile grid, 3 pixels in
        posX &= ~0x7ff;
        posX += (1<<8)*3;
    }

    final void render( Graphics g )
    {

        // Bit 0 of flags is restored after drawing because update and canShoot use it to pick the
        // firing direction.
        int tempFlags = flags;
        // never flip the graphics while moving forward or opening
        if( isSequence(SEQUENCE_MOVE) || isSequence(SEQUENCE_OPENING) )
            flags &= ~1;
        super.render(g);
        flags = tempFlags;
    }

    final void update()
    {
        int v = 0;


        switch( state )
        {
        case STATE_IDLE:


            switch( getShort(3) )
            {
            case 0:
                // closing door
                setSequence(SEQUENCE_CLOSING);
                // end transition:
                if( atLastFrame() )
                {
                    setShort(2,(short)0);
                    setShort(3,(short)1);
                }
                break;
            case 1:
                // moving around
                // set the flip flag
                flags |= 1;
                // animate the movement
                setSequence(SEQUENCE_MOVE);

                // While the hero counter is running the phase length is halved by integer
                // division, so a wandering value of 9 gives 4 ticks.
                v = getShort(0);
                if( Scene.hero.counter != 0 )
                    v/=2;

                // The check runs before the increment, so with a v of 4 the phase switches when
                // the counter reaches 4; the counter is reset only when the next door sequence
                // reaches its last frame.
                if( getShort(2) >= v )
                {
                    // go into transition
                    setShort(3,(short)2);
                }
                // check for hero position
                setShort(2,(short)(getShort(2)+1));
                if( canShoot(posY-(4<<8)) )
                {
                    // show laser beam
                    state = STATE_FIRING;
                    // A burst has 10 shots, and the tick counter is reset so the phase starts
                    // counting again after firing.
                    setShort(4,(short)10);
                    setShort(2,(short)0 );
                }
                break;
            case 2:
                // opening door
                setSequence(SEQUENCE_OPENING);
                // end transition:
                if( atLastFrame() )
                {
                    setShort(2,(short)0 );
                    setShort(3,(short)3);
                }
                break;
            case 3:
                // moving around
                // clear the flip flag
                flags &= ~1;
                // animate the movement
                setSequence(SEQUENCE_MOVE_BACK);

                v = getShort(1);
                if( Scene.hero.counter != 0 )
                    v/=2;

                if( getShort(2) >= v )
                {
                    // go into transition
                    setShort(3,(short)0);
                }
                // check for hero position
                setShort(2,(short)(getShort(2)+1));
                if( canShoot(posY-(4<<8)) )
                {
                    // show laser beam
                    state = STATE_FIRING;
                    setShort(4,(short)10);
                    setShort(2,(short)0 );
                }
                break;
            default:
                break;
            }

            break;
        case STATE_FIRING:
            setSequence(SEQUENCE_LASER);

            int y = 0;
            // fire only every other frame, at alternating heights
            setShort(5,(short)(getShort(5)+1));
            // On the counter minus one, the values 0, 2, 4 and 6 give heights of 18, 15, 16 and 14
            // pixels; odd values return before shooting, so the shot count falls only every other
            // tick and 10 shots take 20 ticks.
            switch( ((getShort(5)-1)&7)  )
            {
            case 0:
                y = 18*(1<<8);
                break;
            case 2:
                y = 15*(1<<8);
                break;
            case 4:
                y = 16*(1<<8);
                break;
            case 6:
                y = 14*(1<<8);
                break;
            default:
                return;

            }


            // The laser starts 25 pixels ahead in the facing direction, toward smaller x when flag
            // bit 0 is set.
            new Laser(this, posX+((flags&1)!=0?-(25*(1<<8)):(25*(1<<8))), posY-y,
                      (flags&1)!=0, true, 0 );
            // keep on incrementing the counter
            if( Scene.hero.counter <= 0 )
                Scene.counters[3]++;
            Scene.hero.counter = 155;
            Scene.stage.coinDirty = true;

            setShort(4,(short)(getShort(4)-1));
            // The phase in short 3 is left unchanged, so after the burst the turret resumes the
            // phase it was in.
            if(getShort(4) == 0 )
                state = STATE_IDLE;
            break;

        case STATE_DYING:
            setSequence(SEQUENCE_DYING);

            // No case handles STATE_NONE, so once the dying sequence is set, update does nothing
            // more.
            state = STATE_NONE;
            break;
        default:
            break;
        }
    }

    final void onHit(int type)
    {
        // check if we are not dead
        if( type <= 0 )
            return;
        // A health below zero means an earlier hit already destroyed the turret, so the spawn and
        // the counter refresh happen only once.
        if( health < 0 )
            return;
        health = -1;
        if( Scene.hero.counter <= 0 )
            Scene.counters[3]++;
        Scene.hero.counter = 155;
        Scene.stage.coinDirty = true;
        new Monster( 4, 17, parent, posX>>8, (posY>>8)-12, (byte)25, true, 0, 0, 0 ).setSequence(0);
        state = STATE_DYING;
    }

    private final boolean canShoot(int y)
    {
        // hero in-line with our position?
        int d = 0;
        if( Scene.hero.state == 13 )
            return false;
        // inside y range
        int[] h = Scene.hero.getHitBox();
        // Hit box entries 1 and 3 bound the hero vertically, and the firing height y must lie
        // between them.
        if( !( h[1] > y || h[3] < y) )
        {
            int mid = (h[2]+h[0])/2;
            // d is the hero's distance in the facing direction, so a hero behind the turret gives
            // a negative d and fails the next check.
            if( (flags&1) != 0 )
                d = (posX-mid);
            else
                d = (mid-posX);
            // check if we are far enough away to start firing
            if( d < (4<<8) )
                return false;

            // number of 8 pixel tiles between us and the hero, rounded up
            int count = (d>>8)+7 >> 3;
            // The shift applies after the addition, so a d of 20 pixels gives (20 + 7) >> 3 = 3
            // tiles, each checked from the turret's own 8 pixel column at row y >> 11.
            if( (flags&1) == 0 )
            {
                for( int v = 0; v < count; ++v )
                {
                    if( Hero.isBlockingTile( Scene.stage.getTile((posX>>11)+v, y>>11 ) ) )
                        return false;
                }
            }
            else
            {
                for( int v = 0; v < count; ++v )
                {
                    if( Hero.isBlockingTile( Scene.stage.getTile( (posX>>11)-v, y>>11 )) )
                        return false;

                }
            }


            return true;
        }

        return false;
    }

    private static final int SEQUENCE_MOVE = 5;
    private static final int SEQUENCE_OPENING = 4;
    private static final int SEQUENCE_LASER = 1;
    private static final int SEQUENCE_CLOSING = 0;
    private static final int SEQUENCE_MOVE_BACK = 3;
    private static final int SEQUENCE_DYING = 2;
    private static final int STATE_NONE = 25;
    private static final int STATE_IDLE = 26;
    private static final int STATE_FIRING = 0x1e;
    private static final int STATE_DYING = 0x1f;

}
