/**
 * Runs the player character as a frame-by-frame state machine: update() counts down timers, checks
 * for dropping below the stage, then dispatches on `state` to helpers that read the
 * Game.keysHeld/keysPressed bitmasks, probe the Stage's tile grid (getTileAt) and pixel grid
 * (getPixelTile), and move posX/posY in fixed point where 256 units are one pixel and 2048 one
 * tile (so >>8 gives pixels and >>11 tiles). The bitfield flags2 carries posture between frames
 * and helpers: bit 1 ducking, bit 2 the push flag set while firing, bit 4 reverse slope, bit 8
 * cleared at the end of every frame, bit 16 falling. savedY records where a fall began so
 * updateMovement can grade the landing through takeDamage, and a stomp sets it to -1 to cancel
 * that damage. stompEnemy and the grab check in updateIdle scan the 64 stage object slots and
 * change enemies directly, fireProjectile creates Laser objects, and Game.counters tallies shots,
 * stomps, deaths and elapsed milliseconds.
 */
class Hero extends Actor
{

  int flags2;
  /**
   * Frames of protection after a hit: takeDamage sets it to 5 and ignores amounts under 500 while
   * it is nonzero; update counts it down to 0.
   */
  int cooldown;
  int health;
  /**
   * Counted down to 0 each frame; while nonzero, the fall started from updateIdle begins at frame
   * 1 of its sequence.
   */
  int airTimer;
  int counter;
  /**
   * Height at which the current fall started, or -1 after a stomp so the next landing gives a knee
   * drop instead of damage.
   */
  int savedY;
  byte mode;
  boolean hasMoved;
  /**
   * Cleared at the end of every update; while true it stops updateIdle from firing or grabbing.
   */
  boolean landed;
  /**
   * Last posY seen while not crashing or respawning; the sliding crash in state 17 measures its
   * drop against it.
   */
  int prevY;
  /**
   * When true, state 17 moves the hero using animTimer and a growing fall speed instead of waiting
   * for the crash animation.
   */
  boolean sliding= false;

  /**
   * Shared by all heroes; -1 means no earlier frame, so the first update adds no time to
   * Game.counters[5].
   */
  static long lastFrameTime=-1;

  Hero()
    {
    sprite=SpriteSheet.find(13);
    reset();
    }

    /**
     * Restores full health, standing state 0, sequence 0 and zeroed timers, and reattaches to
     * Game.stage so every (Stage)parent cast below works.
     */
    final void reset()
      {
      parent=Game.stage;
      health=3;
      flags2=0;
      airTimer=0;
      counter=0;
      cooldown=0;
      setSequence(0);
      state=0;
      mode=0;
      animTimer=0;
      moveTimer=0;
      sliding=false;
      }

    final void update()
      {
      hasMoved=false;
      // Bit 0x20 of flags is set again on every frame.
      flags|=0x20;

      airTimer--;
      if (airTimer<0) airTimer=0;

      cooldown--;
      if (cooldown<0) cooldown=0;

      // accumulate elapsed time
      if (lastFrameTime>=0) Game.counters[5]+= (int)(System.currentTimeMillis()-lastFrameTime);
       lastFrameTime=System.currentTimeMillis();

      // check for falling off the stage
      if (state!=17 && state!=28){ // not when crashing or dead
        // Uses posY>>12 (units of two tiles) less 3; for example posY 0x28000 gives 37, so a stage
        // height of 37 or less sends the hero to respawn state 28.
        int y=(posY>>12)-3;
        if (Game.stage.height<=y)
          {
          state=28;
          Game.dirty=true;
          }
        // Not updated while crashing or respawning, so the sliding crash keeps measuring from the
        // last live position.
        prevY=posY;
        }

      switch(state)
        {
        case 0: updateIdle(); break;
        case 1: updateWalking(); break;
        case 2: updateAirborne(); break;
        case 3: updateDucking(); break;
        case 4: fireProjectile(); break;
        case 5:
          // Waits for the animation to end, then snaps posX to a tile centre; facing left first
          // steps back one tile. For example, facing right with posX 0x5400: +256 gives 0x5500,
          // masking gives 0x5000, +1024 gives 0x5400.
          if (!atLastFrame()) break;
          posX+=(flags&1)!=0?-2048:256;
          posX&=~2047;
          posX+=1024;
          posY-=4096;
          // A blocking tile two rows above the new position forces a crouch, so the hero never
          // stands up into a ceiling.
          if (isBlockingTile(((Stage)parent).getTileAt(posX>>11,(posY>>11)-2)))
            {
            flags2|=1; // ducking
            setSequence(4); // duck sprite
            }
          else setSequence(0); // stand
          state=0;
          // Checked again after the new sequence is set; when it reports the last frame, gravity
          // doubles and the hero enters the fall state 8.
          if (atLastFrame())
            {
            Game.gravity*=2;
            state=8;
            }
          break;

        case 6: // slope forward land
          animTimer=0;
          // Waits for the landing animation, except that sequence 13 passes straight through; a
          // standable tile one row up starts the slide state 9, otherwise the hero falls.
          if (!atLastFrame() && !isSequence(13)) break;
          if (Game.canStand(((Stage)parent).getTileAt(posX>>11,(posY>>11)-1)))
            {
            moveTimer=0;
            setSequence(10);
            state=9;
            }
          else
            {
            Game.gravity*=2;
            state=8;
            }
          break;
        case 7: // slope reverse land
          // Frame 2 of this landing tries to squash an enemy underneath before handing over to the
          // state 6 landing check.
          if (frame==2) stompEnemy();
          if (atLastFrame()) state=6;
          break;

        // fall
        case 8:
          {
          setSequence(13);
          
          // tile 11 here acts like a held direction
          boolean ice=((Stage)parent).getTileAt(posX>>11,(posY>>11)-4)==11;

          // Mask 0x8002 ends the fall early: nudges posX by 1024 facing left or by -768 facing
          // right and returns to idle with sequence 23.
          if ((Game.keysHeld&0x8002)!=0)
            {
            if ((flags&1)!=0) posX+=1024; else posX-=768;
            moveTimer=0;
            state=0;
            setSequence(23);
            break;
            }

          if ((Game.keysHeld&0x201)!=0)
            {
            // Column is taken in pixels (4 back when facing left, 2 ahead when facing right) and
            // then divided by 8; for example posX 0x5400 facing right gives (84+2)>>3 = tile 10.
            if (isBlockingTile(((Stage)parent).getTileAt((posX>>8)+((flags&1)!=0?-4:2)>>3,(posY>>11)-5)))
              break;
              
            moveTimer=0;
            setSequence(10);
            state=9;
            break;
            }
            
        // reverse slope
        if (((Game.keysHeld&0x804)==0 && !ice) || (flags&1)==0) 
          {
          if ((Game.keysHeld&0x2008)==0 && !ice) break;
          if ((flags&1)!=0) break;
          int y=((Stage)parent).getTileAt((posX>>11)+2,(posY>>11)-3);
          if (y!=9 && y!=11) break;
          // Moves two tiles across and 3 pixels down onto the reverse slope, and clears ducking so
          // the slide starts upright.
          posX+=4096; // move right
          posY+=768;
          flags2&=~1; // standing
          flags2|=4;  // rev slope
          setSequence(34);
          state=11;
          break;
          }

          int y=((Stage)parent).getTileAt((posX>>11)-2,(posY>>11)-3);
          if (y!=9 && y!=11) break;
          posX-=4096; // move left
          posY+=768;
          flags2&=~1; // standing
          flags2|=4;  // rev slope
          setSequence(34); 
          state=11;
          break;
          }

        // slide
        case 9: 
          // land from slide
          if (!atLastFrame()) break;
          posX+=(flags&1)!=0?-2048:256;
          posX&=~2047;
          posX+=1024;
          posY-=8192;
          if (isBlockingTile(((Stage)parent).getTileAt(posX>>11,(posY>>11)-2)))
            {
            flags2|=1; // ducking
            setSequence(4); // duck sprite
            }
          else setSequence(0); // stand
          state=0;
          break;

        case 10: updateBraking(); break;

        case 11:
          if (atLastFrame()) state=0;
          break;

        // tile curve transition
        case 12:
          {
          // catch head on low ceiling
          if (frame==4 && isBlockingTile(((Stage)parent).getTileAt(posX>>11,(posY>>11)-1)))
            {
            posY-=2048;
            state=0;
            updateIdle();
            break;
            }
          if (!atLastFrame()) break;
          // land if tiles nearby
          int y=((Stage)parent).getTileAt(posX>>11,(posY>>11)-1);
          int y2=((Stage)parent).getTileAt(posX>>11,(posY>>11)-0);
          if (isBlockingTile(y) || isBlockingTile(y2))
            {
            state=0;
            updateIdle();
            }
          else
            {
            setSequence(16);
            state=6;
            }
          break;
          }

        // cell
        case 13:
          // Sequence 25 is set every frame; the break is unconditional, so the hero stays here
          // until a key in mask 0x280c is pressed.
          setSequence(25); // cell
          if ((Game.keysPressed&0x280c)!=0)
            state=0;
            break;

        // selection
        case 14: cycleSelection(); break;

        // forward lip transition
        case 15:
          if (!atLastFrame()) break;
          // Drops 0x1c00 units (three and a half tiles) and enters the selection state with flags
          // bit 8 set.
          posY+=0x1c00;
          setSequence(29); // manipulate
          flags|=8; // show selection
          state=14;
          break;

        // standing
        case 16:
          // Only picks the crouch or stand pose; nothing in this state changes `state`.
          if ((flags2&1)!=0) setSequence(4);
          else setSequence(0);
          break;

        // crashing
        case 17:
          if (sliding)
            {
            // Fall speed grows by 768 per frame and, once above 4096, is clamped back to 4096: 0,
            // 768, ... 3840, 4608 becomes 4096.
            moveTimer+=256*3;
            if (moveTimer>16*256) moveTimer=4096;
            posX+=animTimer;
            posY+=moveTimer;
            // Stays here while the pixel row is still greater than prevY's pixel row minus 24.
            if (posY>>8>(prevY>>8)-24) break; // still falling
            }
          else if (!atLastFrame()) break;
          state=28;
          animTimer=0;
          moveTimer=0;
          break;

        case 28: // respawn
          // Counts a death, then reloads the stage numbered 9 + level - 1 (level 1 loads stage 9)
          // and saves progress.
          Game.counters[4]++; // deaths
          Game.respawn();
          Game.loadStage(9+Game.level-1);
          Game.saveProgress();
          animTimer=0;
          moveTimer=0;
          break;
         }

      // These are cleared at the end of every frame, so they only hold what was set since the last
      // update.
      flags2&=~8;
      landed=false;
      }

    /**
     * Looks four rows above (tx,ty) for a slope edge in the facing direction: facing left matches
     * 11, 12 or 13, facing right matches 10, 11 or 13. A match one column further on (left: 11,
     * 12, 13; right: only 10 or 11) also counts and shifts posX one tile toward it, so callers
     * must expect posX to change.
     */
    private final boolean checkSideTiles(int tx,int ty)
      {
      boolean hit=false;
      int y=((Stage)parent).getTileAt(tx,ty-4); // offset up the sides
      if ((flags&1)!=0)
        {
        if (y ==12 ||
            y== 13 || y==11
            ) hit=true;
        else
          {
          // one left
          y=((Stage)parent).getTileAt(tx-1,ty-4);
          if (y==12 || y==13 || y==11)
            {
            posX-=2048;
            hit=true;
            }
          }
        }
      else
        {
        if (y==10 || y==13 || y==11) hit=true;
        else
          {
          // one right
          y=((Stage)parent).getTileAt(tx+1,ty-4);
          if (y==10||y==11)
            {
            posX+=2048;
            hit=true;
            }
          }
        }
        return hit;
      }


    /**
     * Applies vertical motion for the frame and returns true when it has decided the outcome (a
     * fall started or ended, a slope was taken, or the hero is mid-air), and false when the hero
     * stands still on ground or bit 8 is set. Callers drop back to idle on true.
     */
    private final boolean updateMovement()
      {

      // is he dropping in a trapdoor?
      if ((flags2&8)!=0)
        {
        savedY=posY;
        return false;
        }

      // spiral fall
      if ((flags2&16)!=0)
        {
        // Fall speed grows by 768 per frame up to 3840; above 2048 (8 pixels per frame), a
        // blocking pixel 8 pixels above the feet lifts the hero 7 pixels so he cannot tunnel
        // through thin floors.
        moveTimer+=256*3;
        if (moveTimer>256*15) moveTimer=256*15;
        posY+=moveTimer;
        if (moveTimer>256*8)
          {
          int y=((Stage)parent).getPixelTile((posX>>8)-1,(posY>>8)-8);
          int y2=((Stage)parent).getPixelTile(posX>>8,(posY>>8)-8);
          if (isBlockingTile(y)||isBlockingTile(y2)) posY-=256*7;
          }
        int y=((Stage)parent).getPixelTile((posX>>8)-1,posY>>8);
        int y3=((Stage)parent).getPixelTile(posX>>8,posY>>8);
        if (isBlockingTile(y)||isBlockingTile(y3))
          {
          // Landing: climbs one pixel at a time until neither the feet column nor the one to its
          // left is inside a blocking tile.
          int depth=0;
          moveTimer=0; // reset
          do
            {
            depth++;
            posY-=256;
            y=((Stage)parent).getPixelTile((posX>>8)-1,posY>>8);
            y3=((Stage)parent).getPixelTile(posX>>8,posY>>8);
            } while (isBlockingTile(y) || isBlockingTile(y3));
          int fall=0;
          if ((flags2&16)!=0)
            {
            flags2&=~16; // clear the spiral fall flag
            // Counts whole tiles fallen; for example savedY 0x10000 and landing posY 0x16000 gives
            // 12, which kills (over 11), while 0x14800 gives 9, which costs one health (over 7).
            // Falls of 7 tiles or fewer cost nothing.
            fall=(posY-savedY)>>11;
            // A stomp during the fall set savedY to -1, so any fall length ends in a knee drop
            // with no damage.
            if (savedY ==-1)
              {
              setSequence(12); // knee drop
              state=11;
              return true;
              }

            // fell too far?
            if (fall>11)
              {
              // hit the ground
              setSequence(27); // die
              state=17;
              Game.playSound(10); // died!
              Game.dirty=true;
              return true;
              }

            // big fall?
            if (fall>7)
              {
              // Only a survived hit plays the knee drop; a fatal hit leaves the state that
              // takeDamage chose.
              if (takeDamage(1))
                {
                setSequence(12); // knee drop
                state=11;
                }
              return true;
              }
            return true;
            }
          }
        }
      else
        {
        // on the ground: push up out of blocking tiles
        int y=((Stage)parent).getPixelTile((posX>>8)-1,posY>>8);
        int y2=((Stage)parent).getPixelTile(posX>>8,posY>>8);
        if (isBlockingTile(y)||isBlockingTile(y2))
          {
          do
            {
            posY-=256;
            y=((Stage)parent).getPixelTile((posX>>8)-1,posY>>8);
            y2=((Stage)parent).getPixelTile(posX>>8,posY>>8);
            } while (isBlockingTile(y) || isBlockingTile(y2));
          }
        savedY=posY;
        // start falling if nothing is underfoot
        y=((Stage)parent).getPixelTile((posX>>8)-1,(posY>>8)+1);
        y2=((Stage)parent).getPixelTile(posX>>8,(posY>>8)+1);
        if (!isBlockingTile(y) && !isBlockingTile(y2))
          {
          flags2|=16;
          setSequence(23);
          flags2&=~2;
          return true;
          }
        return false;
        }

      // back off from obstacles while sliding
      if (animTimer!=0 && (posY>>8)<((Stage)parent).height*16)
        {
        posX+=animTimer;
        int tile=((Stage)parent).getPixelTile((posX>>8)+((flags&1)!=0?-7:7),posY>>8);
        if (isHazardTile(tile))
          {
          while (isHazardTile(tile))
            {
            posX+=animTimer>0?-256:256;
            int lastTile=tile;
            tile=((Stage)parent).getPixelTile((posX>>8)+((flags&1)!=0?-7:7),posY>>8);
            }
          animTimer=0;
          }
        }


    // During the first four frames, tests whether the hero reaches a slope edge: snaps to the tile
    // grid, lifts a pixel and checks the side tiles two and three rows below. On a match he mounts
    // the edge; otherwise his position is restored.
    if (frame<4)
      {
      // walking along slope?
      int oldX=posX,oldY=posY;
      posX+=(flags&1)!=0?0:768;
      posX&=~2047; // align to tile
      posY&=~2047;
      posY-=256;
        // check for high tile
      if (checkSideTiles(posX>>11,(posY>>11)+2)||
        checkSideTiles(posX>>11,(posY>>11)+3))
          {
          // With only the upper row matching, the hero is raised a further tile.
          if (!checkSideTiles(posX>>11,(posY>>11)+3)) posY-=2048;

          // check the previous row
          int x=((Stage)parent).getTileAt((posX>>11)-1,(posY>>11)-1);
          int x2=((Stage)parent).getTileAt(posX>>11,(posY>>11)-1);
          int x3=((Stage)parent).getTileAt((posX>>11)+1,(posY>>11)-1);
          // Any hazard across the three tiles of the row above stops the stomp-capable sequence 33
          // and uses the plain landing sequence 13 instead.
          boolean spikes=isHazardTile(x)||isHazardTile(x2)||isHazardTile(x3);
          if (!spikes)
            {
            setSequence(33);
            state=7;
            }
          else
            {
            setSequence(13);
            state=6;
            }
          posX&=~2047;
          // Offsets from the tile corner: -256 facing right and +3328 facing left, so a
          // tile-aligned 0x5000 becomes 0x4F00 or 0x5D00. Resetting savedY afterwards means the
          // mount is not counted as a fall.
          posX+=(flags&1)==0?-256:3*1024+256;
          posY+=4096;
          savedY=posY;
          }
        else
          {
          posX=oldX;
          posY=oldY;
          }
      }

    // check if fallen far enough to hit anything
    int fallen=(posY-savedY)>>11;
    // From three tiles of fall onward, each frame tries to stomp an enemy below.
    if (fallen>2)
      {
      if (fallen>=3)
        {
        // stomp enemies when landing from a fall
        if (stompEnemy()) savedY=-1; // dont do fall damage
        }
      }
    return true;
    }

    /**
     * Returns true after squashing the first live enemy found below the hero. The hero's box is
     * narrowed by 1024 units (4 pixels) on each side, and his bottom edge must be above the
     * enemy's bottom before the boxes are tested for overlap.
     */
    private final boolean stompEnemy()
      {

      int[] myBox=getHitBox();
      // tweak the box
      myBox[0]+=1024;
      myBox[2]-=1024;

      for (int i=0;i<64;i++)
        if (Game.stage.objects[i]!=null)
          {
          // Slots with typeId bit 2 set are treated as Enemy2; those with negative health or in
          // state 21 are skipped.
          if ((Game.stage.objects[i].typeId&2)!=0)
            {
            int[] enemyBox=((Enemy2)Game.stage.objects[i]).getHitBox();
            if (((Enemy2)Game.stage.objects[i]).health>=0 && Game.stage.objects[i].state!=21)
              {
              if (myBox[3]<enemyBox[3])
              if (overlaps(myBox,enemyBox))
                {
                 ((Enemy2)Game.stage.objects[i]).onHit(-1); // squish
                // Game.counters[2] counts defeated or grabbed enemies; only one enemy is hit per
                // call.
                Game.counters[2]++;
                return true;
                }
              }
            }
          }
          return false;
      }
      

    /**
     * Returns true if the hero survives (or the hit is ignored during cooldown) and false if it
     * kills him. An amount of 500 or more bypasses cooldown and, when fatal, plays the crash state
     * 17 with sound 10 instead of going straight to respawn. For example, with 3 health an amount
     * of 1 leaves 2 and enters the recover state 11.
     */
    final boolean takeDamage(int amount)
      {
      if (cooldown!=0 && amount<500) return true;
      int[] oldBox=getHitBox();
      cooldown=5;
      health-=amount;
      if (health<=0)
        {
        if (amount<500)
          {
          // normal death
          animTimer=0;
          moveTimer=0;
          state=28; // die
          }
        else
          {
           // hit the ground
           state=17; // crash
           setSequence(27); // die
           Game.playSound(10);
           }
         Game.dirty=true;
        return false;
        }

       // On a reverse slope the hit throws the hero into a fall. Otherwise he recovers in place
       // and, unless he was in the fall state with sequence 13, posY moves by the change in hitbox
       // top so the new sequence does not lift him off the ground.
       boolean wasRolling=false;
       if ((flags2&4)!=0)
         {
         // get up from reverse slope
         flags2|=16;
         setSequence(23);
         flags2&=~4;
         }
       else
         {
        if (state==8 && isSequence(13)) wasRolling=true;
        setSequence(28); // recover
        
        if (!wasRolling)
          {
          // keep him standing on the ground when damaged
          int[] box=getHitBox();
          if (oldBox[1]<box[1])
            {
            posY+=oldBox[1]-box[1];
            }
          }
         }
      animTimer=0;
      moveTimer=0;
      state=11; // recover
      return true;
      }


    /**
     * Runs standing logic in a fixed priority: ground and fall handling, crouch actions, then
     * firing or grabbing, then turning or moving, then the idle pose. Each branch that acts
     * returns, so only one action starts per frame.
     */
    private final void updateIdle()
      {

      // walking along slope?
      if ((flags2&4)==0)
        {
        if (updateMovement()) return;
        }
      // Stops any sliding and snaps posX to the centre of its tile (low 11 bits cleared, plus
      // 1024).
      animTimer=0; // stop any sliding
      posX&=~2047;
      posX+=1024;

      // test for duck (or force duck)
      if (isBlockingTile(((Stage)parent).getTileAt(posX>>11,(posY>>11)-2)))
        flags2|=1;
        
      if ((flags2&1)!=0)
      {
      // force duck
      Game.gravity=2048;
      // escape
      if ((Game.keysHeld&0x201)!=0)
        {
        // Mask 0x201 clears ducking and the push flag and plays the prone sequence 17 without
        // changing state.
        flags2&=~3;
        setSequence(17); // prone
        return;
        }
      // use the tile below
      if ((Game.keysPressed&0x8002)!=0)
        {
        int x=((Stage)parent).getTileAt((posX>>11)-1,(posY>>11)+1);
        int y=((Stage)parent).getTileAt(posX>>11,(posY>>11)+1);
        int x2=((Stage)parent).getTileAt((posX>>11)+1,(posY>>11)+1);
        // With a tile 10, 12 or 13 below, the hero drops through it. A hazard beside a 10 (left)
        // or 12 (right) cancels the drop; a 10 faces him right, a 12 left, and a 13 keeps his
        // facing. He then moves two tiles down into transition state 12.
        if (y==10||y==13||y==12)
          {
          if ((y==10 && isHazardTile(x)) ||
          (y==12 && isHazardTile(x2))) return;
          flags2&=~3;
          if (y!=13)
            {
            if (y==10) flags&=~1; else flags|=1;
            }
          setSequence(15);
          posX&=~2047;
          posX+=(flags&1)==0?-256:3*1024+256;
          posY+=4096*2;
          state=12;
          return;
          }
        // A tile 0x0f below or below-left starts the forward lip transition, nudging half a tile
        // toward it.
        if (x==0x0f || y==0x0f)
          {
          flags2&=~3;
          setSequence(31);
          if (x==0x0f) posX-=1024; else posX+=1024;
          state=15;
          return;
          }
        }
      }
      else
      {
      // movement
      Game.gravity=0;
      if ((Game.keysPressed&0x201)!=0)
        {

        if ((flags2&4)!=0)
        {
        // get up from reverse slope
        int tile=((Stage)parent).getTileAt(posX>>11,(posY>>11)-4);
        int tile2=((Stage)parent).getTileAt(posX>>11,(posY>>11)-5);
        // Gets up from the reverse slope only when tile 9 is four rows up with tile 0 above it;
        // either way this key press is used up.
        if (tile==9 && tile2==0)
          {
          flags2&=~4; // clear fall flag
          setSequence(10);
          state=9;
          }
        return;
        }
        
        // turn around
        if (((Stage)parent).getTileAt(posX>>11,(posY>>11)-1)==10)
          flags&=~1; // facing right
          
        // test for slope
        boolean slopeR=checkSideTiles(posX>>11,(posY>>11)+1);
        // slopeR tests the side tiles one row down and slopeF also those three rows down, so
        // slopeR implies slopeF.
        boolean slopeF=checkSideTiles(posX>>11,(posY>>11)+3) || slopeR;
        
        int x=((Stage)parent).getTileAt((posX>>11)-1,posY>>11);
        int y=((Stage)parent).getTileAt(posX>>11,posY>>11);
        int x2=((Stage)parent).getTileAt((posX>>11)+1,posY>>11);

        // Tile 14 under or left of the hero starts the selection state, shifting half a tile
        // toward it.
        if (y==14 || x==14)
          {
          if (x==14) posX-=1024; else posX+=1024;
          setSequence(29); // manipulate
          flags|=8; // show selection
          state=14;
          return;
          }
          
        // forward slope
        if (slopeF)
          {
          Game.gravity=-2048; // hang on slope
          if (slopeR)
            {
            setSequence(9);
            state=6;
            }
          else
            {
            setSequence(24);
            state=9;
            posY+=4096;
            }
          posX&=~2047;
          // Offsets from the tile corner: -256 facing right and +3584 facing left.
          posX+=(flags&1)==0?-256:14*256;
         return;
          }

        // cell phone
        if (y==6)
          {
          if (x==6) posX-=1024;
          else
            if (x2==6) posX+=1024;
          state=13;
          return;
          }
          
          // fall tile
          Game.gravity=-2048; // hang
          setSequence(1); // fall
          state=11;
          // Checks the facing-side tiles at the feet row and one and two rows up. Any hazard
          // (including -1) leaves the hero in the short state 11 hop; with all three clear, the
          // fall flag is set and braking state 10 takes over.
          if ((flags&1)!=0) // test left
            {
            if (isHazardTile(x)) return;
            x=((Stage)parent).getTileAt((posX>>11)-1,(posY>>11)-1);
            if (isHazardTile(x)) return;
            x=((Stage)parent).getTileAt((posX>>11)-1,(posY>>11)-2);
            if (isHazardTile(x)) return;
            }
          else // right
            {
            if (isHazardTile(x2)) return;
            x=((Stage)parent).getTileAt((posX>>11)+1,(posY>>11)-1);
            if (isHazardTile(x)) return;
            x=((Stage)parent).getTileAt((posX>>11)+1,(posY>>11)-2);
            if (isHazardTile(x)) return;
            }
          flags2|=16; // bring on the spiral fall
          flags2&=~2;
          setSequence(11);
          if (airTimer!=0) frame=1;
          animTimer=0;
          state=10;
          return;
          }
      else
        {
        // Mask 0x8002 (when 0x201 was not pressed) leaves the reverse slope, or otherwise crouches
        // with sequence 17.
        if ((Game.keysHeld&0x8002)!=0)
        {
        if ((flags2&4)!=0)
          {
          flags2&=~4;
          return;
          }
        setSequence(17);
        flags2|=1; // duck
        flags2&=~2;
        return;
        }
        }
      }

      // fire projectile
      if ((Game.keysHeld&0x1560)!=0)
        {
        // Firing and grabbing are blocked while landed is set or on a reverse slope.
        if (landed) return;

        if ((flags2&4)!=0) return;

        // test for airborne push
        if ((flags2&2)!=0)
          {
          state=4; // fire cannon
          frame=0;
          frameTick=0;
          fireProjectile();
          return;
          }

        // suck out the enemy
        int myBox[]=getHitBox();
        for (int i=0;i<64;i++)
          if (Game.stage.objects[i]!=null)
            if (Game.stage.objects[i].typeId==0x3000003 && Game.stage.objects[i].posY>>8==(posY>>8))
           {
           Enemy me=(Enemy)Game.stage.objects[i];
           if (me.state!=21 && me.health>=0)
            {
            int enemyBox[]=me.getHitBox();
            if (overlaps(myBox,enemyBox)||((me.flags&1^flags&1)==0 && me.posY>>8==(posY>>8)
                && ((flags&1)!=0 ? me.posX<=posX && me.posX>=posX-0x1000 : me.posX>=posX && me.posX<=posX+0x1000)))
              {
 
              // Pulls the enemy to 0x600 units (6 pixels) in front of the hero, facing his way,
              // and puts it in state 21 with a deadline 30 seconds from now in its int slot 2.
              if ((flags&1)!=0) 
                {
                me.posX=posX-0x600;
                me.flags|=1;
                }
              else
                {
                me.posX=posX+0x600;
                me.flags&=~1;
                }

              Game.counters[2]++;
              setSequence(20);
              me.setSequence(10);
              me.setInt(2,(int)(System.currentTimeMillis()/1000)+30);
              state=11;
              me.state=21;
              Game.playSound(12);
              return;
              }
            }
            }

        // fire cannon
        if ((Game.keysPressed&0x1560)!=0 && Game.level!=6 && Game.level!=9)
          {
          state=3;
          updateDucking();
          }
        }

      // turn
      if ((Game.keysHeld&0x804)!=0)
        {
        // A first press only turns the hero to face left (no turn animation on a reverse slope);
        // he moves from the next frame.
        if ((flags&1)==0)
          {
          flags|=1;
          if ((flags2&4)!=0) return;
          setSequence((flags2&1)!=0?19:18); // duck or stand
          state=11;
          return;
          }

        // Probes 5 pixels to the left at 4 pixels above the feet when crouched, or at 8 and 16
        // pixels when standing; a hazard at either keeps him in place.
        int gotSpikes=((Stage)parent).getPixelTile((posX>>8)-5,(posY>>8)+((flags2&1)!=0?-4:-8));
        int spikeHigh=((Stage)parent).getPixelTile((posX>>8)-5,(posY>>8)+((flags2&1)!=0?-4:-16));
        if (isHazardTile(gotSpikes) || isHazardTile(spikeHigh))
          {
          // blocked
          setSequence((flags2&1)!=0?4:0); // stand or kneel
          return;
          }

        // go
        flags2&=~2; // clear fall flag
        // Per-frame speeds: crouched -512 and sliding -256 use state 2; standing -384 uses walking
        // state 1. The chosen handler runs at once so movement starts this frame.
        if ((flags2&1)!=0)
        {
        animTimer=-256*2; // duck
        state=2;
        updateAirborne();
        }
        else
        if ((flags2&4)!=0)
          {
          animTimer=-256; // slide
          state=2;
          updateAirborne();
          }
        else
          {
          animTimer=-384; // stand
          state=1;
          updateWalking();
          }
          return;
        }

      if ((Game.keysHeld&0x2008)!=0)
        {
        if ((flags&1)!=0)
          {
          flags&=~1;
          if ((flags2&4)!=0) return;
          setSequence((flags2&1)!=0?19:18); // duck or stand
          state=11;
          return;
          }

        // Mirrors the left-hand case, probing 4 pixels to the right.
        int gotSpikes=((Stage)parent).getPixelTile((posX>>8)+4,(posY>>8)+((flags2&1)!=0?-4:-8));
        int spikeHigh=((Stage)parent).getPixelTile((posX>>8)+4,(posY>>8)+((flags2&1)!=0?-4:-16));
        if (isHazardTile(gotSpikes) || isHazardTile(spikeHigh))
          {
          // blocked
          setSequence((flags2&1)!=0?4:0); // stand or kneel
          return;
          }

        // go
        flags2&=~2; // clear fall flag
        if ((flags2&1)!=0)
          {
          animTimer=256*2; // duck
          state=2;
          updateAirborne();
          }
        else
          if ((flags2&4)!=0)
            {
            animTimer=256; // slide
            state=2;
            updateAirborne();
            }
        else
          {
          animTimer=384; // stand
          state=1;
          updateWalking();
          }
        return;
        }

      // Without the push flag the pose is crouch, slide or idle. With it, the last frame of the
      // firing pose is held; sequenceLengths keeps two entries per sequence, so sequence 6 reads
      // entry 12.
      if ((flags2&2)==0)
        {
        if ((flags2&1)!=0) setSequence(4); // kneel
        else
          if ((flags2&4)!=0) setSequence(22); // slide
          else setSequence(0); // idle
        }
      else
        {
        if ((flags2&1)!=0) setSequence(8);
        else setSequence(6);
        frame=Actor.sequenceLengths[sequence*2]-1; // end of anim
        }
      }

    /**
     * Moves by animTimer, then zeroes it during updateMovement so the fall-time back-off does not
     * apply the speed a second time, and restores it afterwards.
     */
    private final void updateWalking()
          {
          int savedSpeed=animTimer;
          // move
          posX+=animTimer;
          animTimer=0;

          // walking along slope?
          if (updateMovement())
            {
            state=0;
            return;
            }
          
          animTimer=savedSpeed;
          // Probes 5 pixels ahead when facing left or 4 when facing right, at 4 pixels above the
          // feet when crouched or at 8 and 16 when standing.
          int gotSpikes=((Stage)parent).getPixelTile((posX>>8)+((flags&1)!=0?-5:4),(posY>>8)+((flags2&1)!=0?-4:-8));
          int spikeHigh=((Stage)parent).getPixelTile((posX>>8)+((flags&1)!=0?-5:4),(posY>>8)+((flags2&1)!=0?-4:-16));
          if (isHazardTile(gotSpikes) || isHazardTile(spikeHigh))
          {
          // blocked
          animTimer=0;
          state=0;
          setSequence((flags2&1)!=0?4:0); // stand or kneel
          return;
          }
          setSequence(32); // walking strides
          int mask=(flags&1)!=0?0x804:0x2008;
          // On frame action 1, holding the facing direction turns the walk into a state 2 run at
          // 1024 units (4 pixels) per frame.
          if (getFrameAction()==0x01)
            {
            // test for running jump
            if ((Game.keysHeld&mask)!=0)
              {
              animTimer=(flags&1)!=0?-256*4:256*4;
              state=2;
              }
            }
          if (atLastFrame())
            {
            animTimer=0;
            state=0;
            }
          }


        /**
         * Handles movement along a reverse slope (bit 4) or crouched and fast movement (state 2).
         * It ends the move, undoing the last step, once the frame action is not 0xff and no
         * direction in mask 0x280c is held.
         */
        private final void updateAirborne()
          {
          if ((flags2&4)!=0)
            {
            // reverse slope

            // move
            posX+=animTimer;
            // The tile one column ahead and four rows up must be 9, 10, 11 or 12; anything else
            // drops the hero off the slope.
            int y=((Stage)parent).getTileAt((posX>>11)+((flags&1)!=0?-1:1),(posY>>11)-4);
            if (y!=9 && y!=10 && y!=11 && y!=12)
              {
              // fall off reverse slope
              flags2&=~4; // clear fall flag
              setSequence(23);
              state=0;
              return;
              }
              else
                {
                // test for spikes
                if (isHazardTile(((Stage)parent).getTileAt((posX>>11)+((flags&1)!=0?-1:1),(posY>>11)-2)))
                  {
                  state=0;
                  setSequence(22);
                  return;
                  }
                y=((Stage)parent).getTileAt((posX>>11)+((flags&1)!=0?-1:1),(posY>>11)-4);

                // test for reverse slope land
                if ((flags&1)!=0)
                  {
                  // Facing left into a tile 10, or right into a tile 12, turns the hero around,
                  // moves two tiles and 3 pixels up, and lands through state 6 with sequence 35.
                  if (y==10)
                    {
                    posX-=4096;
                    posY-=768;
                    animTimer=0;
                    flags&=~1;
                    flags2&=~4; // clear fall flag
                    setSequence(35);
                    state=6;
                    return;
                    }
                  }
                else
                  {
                  if (y==12)
                    {
                    posX+=4096;
                    posY-=768;
                    animTimer=0;
                    flags|=1;
                    flags2&=~4; // clear fall flag
                    setSequence(35);
                    state=6;
                    return;
                    }
                  }

                setSequence(21); // slide
                }
            }
          else
            {
          int savedSpeed=animTimer;
          // move
          posX+=animTimer;
          animTimer=0;

          // walking along slope?
          if (updateMovement())
            {
            state=0;
            return;
            }

          animTimer=savedSpeed;
          int gotSpikes=((Stage)parent).getPixelTile((posX>>8)+((flags&1)!=0?-5:4),(posY>>8)+((flags2&1)!=0?-4:-8));
          int spikeHigh=((Stage)parent).getPixelTile((posX>>8)+((flags&1)!=0?-5:4),(posY>>8)+((flags2&1)!=0?-4:-16));
          if (isHazardTile(gotSpikes) || isHazardTile(spikeHigh))
            {
            // blocked
            animTimer=0;
            state=0;
            setSequence((flags2&1)!=0?4:0); // stand or kneel
            return;
            }

          if ((flags2&1)!=0) setSequence(3); else setSequence(2);
            }

          // In the slope branch animTimer was never zeroed, and in the other branch it was
          // restored, so subtracting it removes exactly this frame's step.
          if (getFrameAction()!=0xff && (Game.keysHeld&0x280c)==0)
            {
            posX-=animTimer; // undo the move
            animTimer=0;
            state=0;
            // Braking state 10 starts only when flags2 is entirely zero and mask 0x201 is held,
            // beginning at frame 1 of sequence 11.
            if ((Game.keysHeld&0x201)!=0 && flags2==0)
              {
              state=10;
              setSequence(11);
              frame=1;
              return;
              }
            }
          }

 
 /**
  * Plays the windup; frame 1 sets the push flag, and the last frame hands over to the firing state
  * 4.
  */
 private final void updateDucking()
   {
   if ((flags2&1)!=0)
        {
        // duck
        setSequence(7);
        if (frame==1) flags2|=2; // push flag
        }
      else
        {
        // stand
        setSequence(5);
        if (frame==1) flags2|=2; // push flag
        }
      if (!atLastFrame()) return;
      state=4; // fire
   }

 private final void fireProjectile()
   {
   if ((flags2&1)!=0)
     {
     setSequence(8); // ducking
     }
   else
     {
     setSequence(6); // standing
     }

   int ducking=(flags2&1)!=0?1:0;
   // The muzzle sits 0x1200 ahead and 0xe00 up when crouched, or 0x1300 ahead and 0x1200 up when
   // standing, mirrored when facing left.
   int x=ducking!=0?0x1200:0x1300;
   int y=ducking!=0?0xe00:0x1200;
   if ((flags&1)!=0) x=-x; // flip xpos

    // Only frame 0, tick 0 spawns a Laser, so each firing animation shoots once; Game.counters[0]
    // counts shots.
    if (frame==0 && frameTick==0)
     {
     new Laser(this,posX+x,posY-y,(flags&1)!=0,false,0x00ff0000);
     Game.counters[0]++;
     }
   if (!atLastFrame()) return;
   state=0;
   }

 /**
  * Drives the braking state through per-frame actions from the animation: 0xff means no motion and
  * 0x0a means settle to the ground. Any other action moves the hero 8 pixels per frame with a
  * vertical step chosen by the action value, unless something ahead blocks him.
  */
 private final void updateBraking()
   {
   if (getFrameAction()!=0xff && getFrameAction()!=0x0a)
     {
     posX+=animTimer;
     
     // walking along slope?
     int oldX=posX,oldY=posY;
     posX+=(flags&1)!=0?0:768;
     posX&=~2047; // align to tile
     posY&=~2047;
     posY-=256;
     // check for high tile
     if (checkSideTiles(posX>>11,(posY>>11)+2))
       {
      // check the previous row
      int x=((Stage)parent).getTileAt((posX>>11)-1,(posY>>11)-1);
      int x2=((Stage)parent).getTileAt(posX>>11,(posY>>11)-1);
      int x3=((Stage)parent).getTileAt((posX>>11)+1,(posY>>11)-1);
      boolean spikes=isHazardTile(x)||isHazardTile(x2)||isHazardTile(x3);
      if (!spikes)
        {
        setSequence(33);
        state=7;
        }
      else
        {
         setSequence(13);
         state=6;
        }
      posX&=~2047;
      posX+=(flags&1)==0?-256:3*1024+256;
      posY+=2048;
      return;
      }
      else
        {
        posX=oldX;
        posY=oldY;
        }
      }
      
   // test for obstacles ahead
   int gotSpikes=((Stage)parent).getPixelTile((posX>>8)+((flags&1)!=0?-4:4),(posY>>8)-16);
   int spikeMid=((Stage)parent).getPixelTile((posX>>8)+((flags&1)!=0?-4:4),(posY>>8)-8);
   // The feet probe is used only while the hero is above his starting height (posY < savedY);
   // otherwise the top probe is reused.
   int spikeLow=savedY<=posY?gotSpikes:((Stage)parent).getPixelTile((posX>>8)+((flags&1)!=0?-4:4),(posY>>8));
   if (!isHazardTile(gotSpikes) && !isHazardTile(spikeMid) && !isHazardTile(spikeLow))
     {
     if (getFrameAction()==0x0a)
       {
       // Settling drops at most 4 steps of 4 pixels, stopping early once ground is one pixel
       // below.
       for (int i=0;i<16;i+=4)
         {
         if (isBlockingTile(((Stage)parent).getPixelTile(posX>>8,(posY>>8)+1))) break;
         posY+=1024;
         }
       if (isBlockingTile(((Stage)parent).getPixelTile(posX>>8,(posY>>8)+1)))
         {
         // our feet are on blocking tile
         animTimer=0;
         int y=((Stage)parent).getPixelTile(posX>>8,(posY>>8));
         while (isBlockingTile(y))
           {
           posY-=256;
           y=((Stage)parent).getPixelTile(posX>>8,(posY>>8));
           }
         return;
         }
       // No ground was found, so the hero is handed to idle at half speed with gravity 8, starting
       // sequence 23 at frame 2.
       animTimer/=2;
       Game.gravity=8;
       state=0;
       updateIdle();
       setSequence(23);
       frame=2;
       if ((flags&1)!=0) posX-=256*5;
       }
     else if (getFrameAction()!=0xff)
       {
       if ((flags&1)!=0)
         {
         animTimer=-256*8;
         }
       else
         {
         animTimer=256*8;
         }

       // A tile 0x0b three rows up drops the hero two tiles onto a reverse slope.
       int tile=((Stage)parent).getTileAt(posX>>11,(posY>>11)-3);
       if (tile==0x0b)
         {
         posY+=4096;
         flags2|=4; // reverse slope
         state=0;
         return;
         }

       switch (getFrameAction())
         {
         // Action 0 rises 3 pixels and action 1 rises 2; action 3 sinks 1 pixel and falls through
         // into action 2's 2-pixel sink, 3 in total.
         case 0x00:
           posY-=256;
           posY-=512;
           break;
         case 0x01:
           posY-=512;
           break;
         case 0x03: posY+=256;
         case 0x02:
           {
           posY+=512;
           int c=((Stage)parent).getPixelTile(posX>>8,posY>>8);
           // Sinking into a blocking pixel pushes the hero back up and stops him in idle.
           if (isBlockingTile(c))
             {
             while (isBlockingTile(c))
               {
               posY-=256;
               c=((Stage)parent).getPixelTile(posX>>8,posY>>8);
               }
             animTimer=0; // halt player
             state=0;
             updateIdle();
             return;
             }
           break;
           }
         default:
           break;
         }
       }
     if (atLastFrame()) state=0;
     // From frame 10 on, any direction key in mask 0x280c ends the brake.
     if (frame>=10 && (Game.keysHeld&0x280c)!=0) state=0;
     return;
     }

   if (animTimer!=0)
     {
     // back off the obstacle
     int oldGotSpikes;
     // Steps back a pixel at a time until all three probes are clear. oldGotSpikes keeps the
     // middle probe from the step before, so it holds the tile that last blocked.
     do
       {
       posX+=animTimer>0?-256:256;
       oldGotSpikes=spikeMid;
       gotSpikes=((Stage)parent).getPixelTile((posX>>8)+((flags&1)!=0?-4:4),(posY>>8)-16);
       spikeMid=((Stage)parent).getPixelTile((posX>>8)+((flags&1)!=0?-4:4),(posY>>8)-8);
       spikeLow=savedY<=posY?gotSpikes:((Stage)parent).getPixelTile((posX>>8)+((flags&1)!=0?-4:4),(posY>>8));
       } while (isHazardTile(gotSpikes) || isHazardTile(spikeMid) || isHazardTile(spikeLow));
     if ((flags&1)==0)
       {
       // If the tile that blocked is a slope edge facing the hero (10 or 11 facing right, 12 or 11
       // facing left), the hero lands on it in slide state 9, placed three tiles down at offset
       // 1792 or 1280 inside the tile.
       if (oldGotSpikes==10 || oldGotSpikes==11)
         {
         // reverse slope
         setSequence(10);
         state=9;
         posX&=~2047;
         posX+=1024+256*3;
         posY&=~2047;
         posY+=2048*3;
         animTimer=0;
         return;
         }
       }
     else
       {
       if (oldGotSpikes==12 || oldGotSpikes==11)
         {
         // reverse slope
         setSequence(10);
         state=9;
         posX&=~2047;
         posX+=1024+256;
         posY&=~2047;
         posY+=2048*3;
         animTimer=0;
         return;
         }
       }
     }

    // align to tile centre
    posX&=~2047;
    posX+=1024;
    animTimer=0; // no slide
    state=0;
    updateIdle();
    }

 // selection anim
 private final void cycleSelection()
   {
   // drag up
   if ((Game.keysHeld&0x201)!=0)
     {
     // Uses the column at posX minus 1792; for example posX 0x5400 gives 0x4D00, which is tile 9.
     // A 0x0f tile two rows up with open space above it (not -1, not blocking) finishes with a
     // climb.
     if (((Stage)parent).getTileAt(((posX-1536-256)>>11),(posY>>11)-2)==0x0f)
       {
        // test for no tile above gap
        int t=((Stage)parent).getTileAt(((posX-1536-256)>>11),(posY>>11)-3);
        if (t==-1 || isBlockingTile(t)) return;

        if ((flags&1)==0) posX-=512;
        posY-=5120;
        setSequence(30);
        flags&=~8; // hide selection
        state=11;
        }
    frame++;
    if (frame>=Actor.sequenceLengths[sequence*2]) frame=0;
    posY-=512;
    }
   else if ((Game.keysHeld&0x8002)!=0)
     {
     // get the tile behind
     if (isBlockingTile(((Stage)parent).getTileAt(((posX-1536-256)>>11),posY>>11)))
       {
       if ((flags&1)==0) posX-=512;
       flags&=~8; // hide selection
       state=0;
       }
       
    frame--;
    if (frame<0) frame=Actor.sequenceLengths[sequence*2]-1;
    posY+=512;
    }
   }


   /**
    * Tiles 8, 9, 10, 12 and 15 stop movement; 9 and 15 are not hazards.
    */
   final static boolean isBlockingTile(int value)
   {
   if (value==8) return true;
   if (value==10) return true;
   if (value==12) return true;
   if (value==15) return true;
   if (value==9) return true;
   return false;
   }

   /**
    * Adds -1 to the blocking set minus 9 and 15, so probes that return -1 also block sideways
    * movement.
    */
   private boolean isHazardTile(int value)
     {
     if (value==-1) return true;
     if (value==8) return true;
     if (value==10) return true;
     if (value==12) return true;
     return false;
     }

       /**
        * Boxes are [left, top, right, bottom]. Extending a's left and top by b's width and height
        * reduces overlap to whether b's top-left corner lies inside, with right and bottom edges
        * exclusive. For example [0,0,10,10] and [5,5,15,15] overlap, but [10,0,20,10] only touches
        * it and does not.
        */
       private static final boolean overlaps(int[] a,int[] b)
        {
        int[] wayMap=new int[4];
        int wx=b[2]-b[0];
        int wy=b[3]-b[1];
        wayMap[0]=a[0]-wx;
        wayMap[1]=a[1]-wy;
        wayMap[2]=a[2];
        wayMap[3]=a[3];
        return wayMap[0]<=b[0]&&wayMap[2]>b[0]&&
              wayMap[1]<=b[1]&&wayMap[3]>b[1];
        }


  }
