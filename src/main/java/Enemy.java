/**
 * A patrolling enemy driven by its state byte. It paces between two x bounds and waits at each
 * end. When the hero is near with a clear line, it aims (state 19) or attacks (state 20), creating
 * Laser objects on animation events. Hits lead to a hit state (11), a timed stun (21) or death
 * (25), and a fall state (22) returns it to patrol. Shorts 0-2 hold the patrol left bound, right
 * bound and wait length; int 2 holds the stun deadline in seconds; bytes 13, 14 and 15 hold the
 * sleep tick, the wait/aim counter and the patrol phase.
 */
class Enemy extends Enemy2 {

    Enemy(int type, GameObject parent, int posX, int posY, int patrolLeft, int patrolRight, long aggroTime, boolean isSleeping) {
        super(type, parent, posX, posY, (byte) 18);         // 18 = patrol
        // Example: a y of 37 px becomes 37 + 8 = 45, floored to 32, minus 1 = 31. The mask clears
        // the 8 fraction bits plus the low 4 pixel bits.
        this.posY = (this.posY + 256 * 8 & ~0xfff) - 256;    // align feet: round to the 16 px grid, then 1 px up
        // The bounds are stored in pixels, and updatePatrol shifts them left by 8 to compare them
        // with posX.
        setShort(0, (short) patrolLeft);
        setShort(1, (short) patrolRight);
        // The long is cut to 16 bits here.
        setShort(2, (short) aggroTime);
        setByte(15, (byte) 1);                                // 1 = walk right
        typeId = 0x3000003;
        if (isSleeping) {                                         // if sleeping...
            setSequence(3);
            state = 23;                                             // go to sleep
        }
        health = 1;                                           // hits survived: one more kills
    }


    //////////////////////////////////////////////////////////////
    // check to see if it's safe to attack or not
    //////////////////////////////////////////////////////////////
    private final boolean isPathClear(int firePoint) {                            // check path for obstacles
        int test = 0;
        // Clear only when the hero isn't in state 13, this enemy passes checkBounds, and the
        // hero's box spans firePoint, an 8.8 y value.
        if (Game.hero.state != 13 && checkBounds(false)) {
            int[] heroBox = Game.hero.getHitBox();                        // grab hero's hitbox
            if (heroBox[1] <= firePoint && heroBox[3] >= firePoint) {    // if hero hitbox is within firing point
                int midHero = (heroBox[2] + heroBox[0]) / 2;                  // get midpoint of hero
                // Measured in the facing direction, where flag 1 means facing left, so a hero
                // behind the enemy gives a negative distance.
                int distance = (flags & 1) != 0 ? posX - midHero : midHero - posX;  // get distance to hero
                if (distance < 0) return false;                                            // it's behind us, do nothing
                // The addition happens before the shift, so this is the pixel distance rounded up
                // to 8 px tiles. Example: 20 px gives (20 + 7) >> 3 = 3 tiles, and a distance of 0
                // scans nothing and reports clear.
                int width = (distance >> 8) + 7 >> 3;                           // get width for test
                if ((flags & 1) == 0) {                         // if looking right...
                    // A shift by 11 turns 8.8 coordinates into 8 px tile indices. The scan starts
                    // at the enemy's own column and walks toward the hero.
                    for (int c = 0; c < width; c++)                             // scan through length of test
                        if (Tiles.isBlockingTile(Game.stage.getTile((posX >> 11) + c, firePoint >> 11)))
                            return false;
                } else {                                            // if looking left...
                    for (int c = 0; c < width; c++)                             // scan through length of test
                        if (Tiles.isBlockingTile(Game.stage.getTile((posX >> 11) - c, firePoint >> 11)))
                            return false;
                }
                return true;                                                // no obstacle
            }                                                               // end if Hero
        }                                                                 // end if Base
        return false;
    }
    //////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////
    
    Monster attackEffect     = null;
    /**
     * The previous effect is removed from the stage before the new one is made, 20 px above the
     * feet under the same parent.
     */
    private final void spawnEffect(int sequence) {
        if (attackEffect != null) {
            Game.stage.removeObject(attackEffect);
            attackEffect = null;
        }
        attackEffect = new Monster(4, 20, parent , posX >> 8, (posY >> 8) - 20, (byte) 25, true, 0, 0, 0);
        attackEffect.setSequence(sequence);
        attackEffect.flags |= 0x20;
    }
    //////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////
    
    
    //////////////////////////////////////////////////////////////////////////////
    // UPDATE
    // Our main loop.  Contains the logic that drives our little friend.
    //////////////////////////////////////////////////////////////////////////////
    final void update() {
        // State 25 has no case below, so this clears flag 0x20 once the death animation has played
        // through.
        if ((state == 25) && atLastFrame()) {
            flags &= ~0x20;
        }

        switch (state) {

            case 11: {        // HIT
                // Nothing is decided until the hit animation finishes.
                if (!atLastFrame()) break;
                flags &= ~0x20;
                // Bit 4 of the millisecond clock serves as a coin flip.
                if ((System.currentTimeMillis() & 0x10) == 0) {  // at random, press on against the player...
                    if (Game.hero.counter == 0) {
                        state = 22;
                        break;
                    }
                    // The counter is nonzero here, so stats[3] only increments when the counter is
                    // negative.
                    if (Game.hero.counter <= 0) {
                        Game.stats[3]++;                                             // increment stats
                    }
                    Game.hero.counter = 155;
                    Game.stage.dirty = true;                                   // redraw stats
                }
                // Faces the hero before attacking.
                if (posX > Game.hero.posX) {                                     // point at target
                    flags |= 1;
                } else {
                    flags &= ~1;
                }
                state = 20;
                break;                      // chase player
            }

            case 18: {        // PATROL
                updatePatrol();
                break;
            }


            case 19: {    // AIM
                // Fire lines are tested at 18 px and 10 px above the feet, and either one being
                // clear counts. Byte 14 counts clear ticks and is reset before this state is
                // entered.
                if (isPathClear(posY - (18 * 256)) || isPathClear(posY - (10 * 256)))  // safe to shoot!
                    setByte(14, (byte) (getByte(14) + 1));
                // After 6 clear ticks, the clock parity picks between attacking and falling. The
                // fall branch doesn't break, so if the aim animation also ends on this tick, the
                // check below replaces state 22 with 18.
                if (getByte(14) >= 6) {                                                   // it's been long enough, shoot!
                    int shootEye = (int) System.currentTimeMillis();
                    if ((shootEye & 1) == 0) {
                        spawnEffect(1);
                        Game.playSound(1);
                        if (posX > Game.hero.posX) flags |= 1;
                        else flags &= ~1;
                        // Clears flag 8 so the attack animation advances.
                        flags &= ~8;
                        state = 20;
                        break;
                    } else state = 22;                                            // fall down the stairs
                }                             // ..continue aiming
                // If the aim animation runs out without a shot, the enemy goes back to patrol.
                if (atLastFrame()) {
                    spawnEffect(3);
                    Game.playSound(5);
                    state = 18;
                }                 // if out of aiming, go back to patrol
                break;
            }


            case 20: {    // ATTACK
                attack();
                break;
            }


            case 21: {     // STUNNED
                flags |= 0x20;
                // Effect 5 is spawned when the current frame's event fires with value 0.
                if (getFrameAction() == 0) spawnEffect(5);
                // The stun ends only when the enemy is off view and the seconds clock reaches the
                // deadline that onHit put in int slot 2.
                if (!checkBounds(false) && ((int) (System.currentTimeMillis() / 1000) >= getInt(2))) {
                    flags &= ~0x20;
                    state = 18;
                }               // go patrol
                break;
            }


            case 22: {   // FALL DOWN STAIR
                // Calling setSequence on every tick is harmless because it ignores the current
                // sequence.
                setSequence(5);
                // This runs on each tick spent on frame 0, and each call replaces the previous
                // effect.
                if (frame == 0) spawnEffect(4);
                if (!atLastFrame()) break;

                if (Game.hero.counter <= 0) Game.stats[3]++;                                             // increment stats
                Game.hero.counter = 155;
                Game.stage.dirty = true;                                   // redraw stats
                state = 18;                                                                   // go patrol

                // Patrol resumes by walking the way the enemy faces: phase 3 walks left, phase 1
                // walks right.
                if ((flags & 1) != 0) setByte(15, (byte) 3);
                else setByte(15, (byte) 1);
                break;
            }


            case 23: {    // SLEEP
                if (Game.hero.counter != 0) {
                    state = 18;
                    break;
                }
                // Effect 0 is spawned on the first sleep tick and every sixth one after it.
                if (((int) getByte(13) % 6) == 0)
                    spawnEffect(0);
                setByte(13, (byte) (getByte(13) + 1));
                break;
            }

            default:
                break;

        }
    }

    ///////////////////////////////////////////////////////////////
    // PATROL
    // Our little buddy is a wanderer at heart. Let him go!
    ///////////////////////////////////////////////////////////////
    private final void updatePatrol() {
        // Phases: 0 waits at the left bound, 1 walks right, 2 waits at the right bound, 3 walks
        // left. Waiting phases count ticks in byte 14, and walking phases reset it.
        switch (getByte(15)) {

            case 0: {                                // left side...
                setSequence(3);                                              // set patrol animation

                setByte(14, (byte) (getByte(14) + 1));
                // With hero.counter nonzero, the wait is cut to 5 ticks and the enemy faces right
                // and leaves without the turn animation.
                if (Game.hero.counter != 0) {                                        // if active...
                    if (getByte(14) >= 5) {                                // hop after x5 ticks...
                        flags &= ~1;
                        setByte(15, (byte) 1);
                    }
                    break;
                }

                // Otherwise it turns at two thirds of the wait and leaves at the full wait.
                // Example: a wait of 30 turns at tick 20 and walks at tick 30. Sequence 9 is asked
                // for only when the facing actually changes.
                if (getByte(14) >= ((int) getShort(2) * 2) / 3) {                              // walk after x2/3 ticks...
                    if ((flags & 1) != 0) {
                        setSequence(9);
                    }  // do the walk transition
                    flags &= ~1;
                }
                if (getByte(14) >= getShort(2)) {                            // go to rightside after aggroTime ticks
                    setByte(15, (byte) 1);
                }
                break;
            }


            case 1: {                                // go right
                setByte(14, (byte) 0);
                setSequence(0);
                // Walks 1 px per tick. On reaching the bound, posX is clamped to it and the wait
                // at that end begins.
                posX += 256;                                                // step right
                if (posX < ((int) getShort(1) << 8)) break;
                posX = (int) getShort(1) << 8;
                setByte(15, (byte) 2);
                break;
            }


            case 2: {                                // right side...
                setSequence(3);                                              // set patrol animation

                setByte(14, (byte) (getByte(14) + 1));

                if (Game.hero.counter != 0) {                                      // if active...
                    if (getByte(14) >= 5) {                              // hop after x5 ticks...
                        flags |= 1;
                        setByte(15, (byte) 3);
                    }
                    break;
                }

                if (getByte(14) >= ((int) getShort(2) * 2) / 3) {                              // walk after x2/3 ticks...
                    if ((flags & 1) == 0) {
                        setSequence(9);
                    } // do the walk transition
                    flags |= 1;
                }
                if (getByte(14) >= getShort(2)) {                          // go to leftside after aggroTime ticks
                    setByte(15, (byte) 3);
                }
                break;
            }


            case 3: {                                // go left
                setByte(14, (byte) 0);
                setSequence(0);
                // Mirror of phase 1, clamped at the left bound.
                posX -= 256;                                                // step left
                if (posX > ((int) getShort(0) << 8)) break;
                posX = getShort(0) << 8;
                setByte(15, (byte) 0);
                break;
            }
        }

        // This runs after every phase. The hero counts as near when its tile is within 3 rows and
        // 10 columns of the enemy's, which is 24 px and 80 px with 8 px tiles.
        if ((Game.hero.posY >> 11 <= (posY >> 11) + 3) && (Game.hero.posY >> 11 >= (posY >> 11) - 3) && (Game.hero.posX >> 11 >= (posX >> 11) - 10) && (Game.hero.posX >> 11 <= (posX >> 11) + 10)) {
            if (!isPathClear(posY - (18 * 256)) && !isPathClear(posY - (10 * 256))) return;

            // With hero.counter nonzero, the enemy skips aiming and attacks at once, facing the
            // hero.
            if (Game.hero.counter != 0) {
                spawnEffect(1);
                if (posX > Game.hero.posX) {
                    flags |= 1;
                } else {
                    flags &= ~1;
                }
                state = 20;
                return;
            }

            // Otherwise it starts aiming with the clear-tick counter reset.
            setByte(14, (byte) 0);
            setSequence(4);
            spawnEffect(2);
            Game.playSound(8);
            state = 19;
        }
    }

    //////////////////////////////////////////////////////////////
    // ATTACK
    //////////////////////////////////////////////////////////////
    private final void attack() {
        // A Laser is created on each frame whose event fires. It starts 10 px ahead in the facing
        // direction and 19 px above the feet, or 14 px above in sequence 2.
        if (getFrameAction() != 0xFF) {          // if frame requires action...
            if (!isSequence(2)) {
                new Laser(this, posX + ((flags & 1) != 0 ? -256 * 10 : 256 * 10), posY - (256 * 19), (flags & 1) != 0, true, 0x00AA0000);
            } else {
                new Laser(this, posX + ((flags & 1) != 0 ? -256 * 10 : 256 * 10), posY - (256 * 14), (flags & 1) != 0, true, 0x00AA0000);
            }
        }

        // Sequence 2 is kept if already chosen; anything else becomes sequence 1.
        if (!isSequence(2)) {
            setSequence(1);
        }      // set attack animation

        // Further choices wait for the animation to end. Since setSequence ignores the current
        // sequence, repeating the same choice lets the animation keep looping.
        if (!atLastFrame()) {
            return;
        }

        // If the path ahead is clear, the enemy keeps attacking. It uses sequence 2 when the
        // hero's top edge is lower than 20 px above the feet (y grows downward), and sequence 1
        // otherwise.
        if (isPathClear(posY - (18 * 256)) || isPathClear(posY - (10 * 256))) {
            int heroY;
            final int[] hitBox = Game.hero.getHitBox();
            heroY = (hitBox[1]);
            if (heroY > posY - (256 * 20)) {
                setSequence(2);
            } else {
                setSequence(1);
            }
            return;
        }
        // isPathClear reads flag 1, so toggling it tests the other direction. If that side is
        // clear, the enemy stays turned; otherwise the second toggle restores its facing.
        flags ^= 1;
        if (isPathClear(posY - (18 * 256)) || isPathClear(posY - (10 * 256))) {
            int heroY;
            final int[] hitBox = Game.hero.getHitBox();
            heroY = (hitBox[1]);
            if (heroY > posY - (256 * 20)) {
                setSequence(2);
            } else {
                setSequence(1);
            }
            return;
        }
        flags ^= 1;


        // With no clear path either way, the enemy falls when hero.counter is 0. Otherwise it goes
        // back to aiming, with a walk phase that matches its facing.
        if (Game.hero.counter == 0) {              // if we're not successful...
            state = 22;
            return;
        }                                 // fall down the stairs
        setByte(14, (byte) 0);
        state = 19;
        setSequence(0);                                                                // aim
        if ((flags & 1) != 0) {
            setByte(15, (byte) 3);
        } else {
            setByte(15, (byte) 1);
        }
    }

    //////////////////////////////////////////////////////////////
    // ON HIT
    //////////////////////////////////////////////////////////////
    final void onHit(int power) {
        // A negative power stuns the enemy for 30 s instead of damaging it, unless it is already
        // stunned.
        if ((power < 0) && (state != 21)) {           // if spinjump...
            Game.playSound(4);
            setSequence(7);
            long newval = ((System.currentTimeMillis() / 1000) + 30);                    // set delay timer
            setInt(2, (int) newval);
            state = 21;
            return;
        }

        flags |= 0x20;
        health -= power;                      // lose health, dude
        // Health at 0 or more survives. With health 1, a hit of power 1 leaves 0 and plays a hit
        // animation; a second such hit gives -1 and kills.
        if (health >= 0) {                                // if we're still alive...
            // Sequences 2 and 5 get hit animation 6, and everything else gets 8.
            if ((isSequence(2)) || (isSequence(5))) {
                setSequence(6);
            } else {
                setSequence(8);
            }

            state = 11;

            return;
        }
        Game.stats[1]++;                                 // increment kill count
        setSequence(7);                                 // otherwise, die
        // Clears the top 8 flag bits. Flag 0x20, set above, stays set until update clears it at
        // the end of the death animation.
        flags &= 0x00FFFFFF;                      // turn off effects
        state = 25;
        // Only the reference is dropped; the effect object is not removed from the stage here.
        attackEffect = null;     // DEAD
    }                        // of enemy
}    // of class
