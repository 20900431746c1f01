/*
 * Runs the player character. update is called once per tick and, unless GameCanvas.screen is 14,
 * dispatches on state to one handler. The handler reads GameCanvas.keysHeld and keysPressed,
 * probes map tiles through the Level2 reached as this.next, and changes posX, posY, state and
 * animation; clampView then scrolls that map. draw computes a light level from shadow tiles, draws
 * an indicator strip and the current animation frame, and advances the frame timer that handlers
 * read through frameIndex, getFrameValue and isLastFrame. Handlers share the bit sets stateFlags
 * (posture) and flags (bit 1 faces negative x and mirrors the frame, bit 8 stops automatic frame
 * advance), plus anchorY, the height a fall is measured from. load must run before update or draw,
 * since it fetches the sprite sheet and then calls onEnter to reset lives, state and flags.
 */
package QuaviDex;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Positions and speeds are fixed point: 256 units make a pixel and 2048 an 8-pixel tile, so >> 8
 * gives pixels and >> 11 gives tile coordinates. Coordinates are relative to the chain of nodes
 * starting at this.next, whose offsets draw adds up.
 */
class Agent extends AnimatedSprite {
    // bit 1: crouched, 2: weapon drawn, 4: hanging, 16: falling
    int stateFlags;
    /**
     * Written by draw on every call: 0 to 4, with 0 the darkest; state 12 always yields 0.
     */
    int lightLevel;
    /**
     * Ticks of invulnerability: takeHit sets 5 and update lowers it by one per tick down to 0;
     * while it is nonzero, takeHit takes no lives.
     */
    int hurtTimer;
    /**
     * Set to 3 by onEnter; takeHit subtracts its damage, and reaching 0 or below starts the crash
     * state.
     */
    int lives;
    /**
     * Counts down by one per tick and never goes below 0; while it is nonzero, a jump from
     * updateStanding or updateSneaking starts at frame 2 of animation 12.
     */
    int boostTimer;
    int alarmTimer;
    /**
     * The posY a fall is measured from, in the same fixed point; fall heights are (posY - anchorY)
     * >> 11 tiles. moveAndFall writes it on every supported tick, ledge catches and updateLedge
     * reset it, and -1 marks a fall that hit a guard.
     */
    int anchorY;
    /**
     * Dark-time counter for the light indicator: it counts up to 6 while lightLevel is 0, and is
     * set to -1 when light returns, so the next dark spell starts from 0 again.
     */
    byte darkTicks;
    /**
     * Cleared at the start of each update; handlers set it when the agent moves or acts during the
     * tick.
     */
    boolean movedThisTick;
    boolean tickFlag;
    /**
     * When set, the action keys do nothing in updateStanding; update clears it after the handler,
     * so it holds for one tick only.
     */
    boolean actionLocked;
    /**
     * Set while hanging from a ledge. It shortens the drop after which moveAndFall looks for a
     * guard underneath from 3 tiles to 1; a supported landing clears it.
     */
    boolean airborne;
    /**
     * Indicator strip drawn by draw; loaded from /h.png and left null if loading fails.
     */
    Image sprites;

    /**
     * sheet stays null until load fetches it, so draw must not run before load.
     */
    Agent() {
        this.sheet = null;
    }

    /**
     * Fetches sprite sheet 0 and the indicator strip, then resets the agent through onEnter. A
     * failure to load the image is swallowed, and the method returns true.
     */
    boolean load() {
        this.sheet = SpriteCache.get(0);
        try {
            this.sprites = Image.createImage("/h.png");
        } catch (Exception e) {
        }

        this.onEnter();
        return true;
    }

    /**
     * Puts the agent back to standing (state 0, animation 0) with 3 lives, no speed, no timers and
     * no posture bits. flags becomes exactly 32, which clears facing (bit 1) and manual frame
     * stepping (bit 8).
     */
    void onEnter() {
        this.flags = 32;
        this.lives = 3;
        this.stateFlags = 0;
        this.airborne = false;
        this.boostTimer = 0;
        this.alarmTimer = 0;
        this.hurtTimer = 0;
        this.setAnimation(0);
        this.state = 0;
        this.darkTicks = 0;
        this.speedX = this.speedY = 0;
    }

    void update() {
        this.movedThisTick = false;
        this.tickFlag = false;
        // Both timers fall by one per tick and stop at 0, before the handler reads them.
        --this.boostTimer;
        if (this.boostTimer < 0) {
            this.boostTimer = 0;
        }

        --this.hurtTimer;
        if (this.hurtTimer < 0) {
            this.hurtTimer = 0;
        }

        // On screen 14 only the timers run: there is no handler, no scrolling and no end-of-tick
        // clearing.
        if (GameCanvas.screen != 14) {
            // States without a case, such as 17 to 70, leave the agent untouched for the tick;
            // state 71 is the ledge hang that updateDrop enters.
            switch(this.state) {
                case 0:
                    this.updateStanding();
                    break;
                case 1:
                    this.updateWalking();
                    break;
                case 2:
                    this.updateSneaking();
                    break;
                case 3:
                    this.drawWeapon();
                    break;
                case 4:
                    this.fireShot();
                    break;
                case 5:
                    this.updateClimb();
                    break;
                case 6:
                    this.updateDrop();
                    break;
                case 7:
                    this.updatePullUp();
                    break;
                case 8:
                    this.updateRise();
                    break;
                case 9:
                    this.updateJump();
                    break;
                case 10:
                    this.updateWait();
                    break;
                case 11:
                    this.updateRappel();
                    break;
                case 12:
                    this.updateHidden();
                    break;
                case 13:
                    this.updateLadder();
                    break;
                case 14:
                    this.updateOntoLadder();
                    break;
                case 15:
                    this.updateStandStill();
                    break;
                case 16:
                    this.updateCrash();
                    break;
                case 71:
                    this.updateLedge();
            }

            // Runs after the handler, so scrolling follows the position the handler just set; it
            // can still switch to the crash state if the agent has dropped below the map.
            this.clampView();
            // Clears stateFlags bit 8, so the bit lasts a single tick.
            this.stateFlags &= -9;
            this.actionLocked = false;
        }
    }

    void draw(Graphics g) {
        // light starts at 8, and each of two tile lookups lowers it through the fallthrough cases:
        // tile 40 takes 4, 104 takes 3, 168 takes 2 and 232 takes 1. Example: 40 at the feet and
        // 168 above leave 8 - 4 - 2 = 2, so lightLevel is 1.
        int light = 8;
        // shadow tiles at the feet and one tile above lower the light level
        switch(GameCanvas.instance.level.tileIdAt(this.posX >> 11, this.posY >> 11)) {
            case 40:
                --light;
            case 104:
                --light;
            case 168:
                --light;
            case 232:
                --light;
                break;
            default:
                break;
        }

        switch(GameCanvas.instance.level.tileIdAt(this.posX >> 11, (this.posY >> 11) - 1)) {
            case 40:
                --light;
            case 104:
                --light;
            case 168:
                --light;
            case 232:
                --light;
                break;
            default:
                break;
        }

        // Halving maps 0..8 to 0..4.
        int lightLevel = light >> 1;
        if (this.state == 12) {
            lightLevel = 0;
        }

        this.lightLevel = lightLevel;
        // The indicator occupies a 22x26 clip at (95, 131). Drawing the strip at x 95 or 73 shows
        // its columns 0-21 or 22-43 through that clip; at 51, a smaller 19x17 clip shows columns
        // 44-62.
        g.setClip(95, 131, 22, 26);
        if (lightLevel == 0) {
            if (this.darkTicks < 0) {
                this.darkTicks = 0;
            }

            // The first six dark frames (darkTicks 0 to 5) show the second slice; after that
            // darkTicks stays at 6 and the third slice shows.
            if (this.darkTicks <= 5) {
                g.drawImage(this.sprites, 73, 131, 0);
                ++this.darkTicks;
            } else {
                g.setClip(95, 131, 19, 17);
                g.drawImage(this.sprites, 51, 131, 0);
            }
        } else {
            // Any light resets the dark count; the -1 becomes 0 the next time it is dark.
            if (this.darkTicks > 0) {
                this.darkTicks = -1;
            }

            g.drawImage(this.sprites, 95, 131, 0);
        }

        // Screen pixel position: the agent's own offset plus that of every node after it, each
        // shifted to pixels separately.
        int screenX = this.posX >> 8;
        int screenY = this.posY >> 8;

        for(SpriteNode node = this.next; node != null; node = node.next) {
            screenX += node.posX >> 8;
            screenY += node.posY >> 8;
        }

        // animations has two entries per animation, frame count then first step. steps has 4
        // bytes per step: byte 0 is the frame's descriptor, byte 1 its duration in ticks. The
        // descriptor times 6 indexes frameData: width, height, anchor x, anchor y, image x high
        // and low byte.
        int frame = (this.sheet.steps[(this.sheet.animations[this.animIndex * 2 + 1] + this.frameIndex) * 4] & 255) * 6 & 4095;
        int drawX;
        int drawY;
        short imageX;
        if ((this.flags & 1) != 0) {
            // mirrored frame is drawn one pixel column at a time
            drawX = screenX - (this.sheet.frameData[frame] - this.sheet.frameData[frame + 2] - 2);
            drawY = screenY - this.sheet.frameData[frame + 3];
            // imageX is the frame's left column in the sheet, rebuilt from its high and low bytes.
            imageX = (short)(this.sheet.frameData[frame + 4] << 8 & '\uff00' | this.sheet.frameData[frame + 5] & 255);

            for(int column = 0; column < this.sheet.frameData[frame]; ++column) {
                // Columns outside the 120-pixel-wide view are skipped, after the 4-pixel left
                // shift that both branches apply.
                if (drawX - 4 + column >= 0 && drawX - 4 + column < 120) {
                    g.setClip(0, 0, 120, 128);
                    g.clipRect(drawX - 4 + column, drawY, 1, this.sheet.frameData[frame + 1]);
                    // The clip advances one pixel per column while the image moves two, so clip
                    // column c shows sheet column imageX + width - 1 - c, which reverses the
                    // frame.
                    g.drawImage(this.sheet.image, drawX - imageX - this.sheet.frameData[frame] + 1 + column * 2 - 4, drawY, 0);
                }
            }
        } else {
            drawX = screenX - this.sheet.frameData[frame + 2];
            drawY = screenY - this.sheet.frameData[frame + 3];
            imageX = (short)(this.sheet.frameData[frame + 4] << 8 & '\uff00' | this.sheet.frameData[frame + 5] & 255);
            g.setClip(0, 0, 120, 128);
            // A frame starting left of the view gets a clip narrowed to its visible part: with
            // drawX 2 and width 16, the clip is 14 pixels wide from x 0.
            if (drawX - 4 >= 0) {
                g.clipRect(drawX - 4, drawY, this.sheet.frameData[frame], this.sheet.frameData[frame + 1]);
            } else {
                g.clipRect(0, drawY, this.sheet.frameData[frame] + drawX - 4, this.sheet.frameData[frame + 1]);
            }

            // Subtracting imageX shifts the sheet so that the frame's own columns land under the
            // clip.
            g.drawImage(this.sheet.image, drawX - imageX - 4, drawY, 0);
        }

        // Frame advance stops while the game is suspended unless flag 16 is set, and always while
        // flag 8 is set; updateLadder steps frames by hand in that case.
        if (GameCanvas.suspended && (this.flags & 16) == 0) {
            return;
        }

        if ((this.flags & 8) != 0) {
            return;
        }

        // A step duration of 0 holds the frame until a handler changes it.
        if (this.sheet.steps[(this.sheet.animations[this.animIndex * 2 + 1] + this.frameIndex) * 4 + 1] == 0) {
            return;
        }

        ++this.frameTick;
        // frameTick is raised before the comparison, so a step of duration 3 advances on the third
        // call.
        if ((this.sheet.steps[(this.sheet.animations[this.animIndex * 2 + 1] + this.frameIndex) * 4 + 1] & 255) > this.frameTick) {
            return;
        }

        this.frameTick = 0;
        ++this.frameIndex;
        // After the last step, the animation wraps back to frame 0.
        if (this.sheet.animations[this.animIndex * 2] > this.frameIndex) {
            return;
        }
        this.frameIndex = 0;
    }

    // Ledge check; may shift the agent onto a neighbouring ledge tile
    boolean findLedge(int tileX, int tileY) {
        int tile = ((Level2)this.next).tileIdAt(tileX, tileY - 4);
        boolean found = false;

        if ((this.flags & 1) != 0) {
            if (tile == 808 || tile == 872 || tile == 744) {
                found = true;
            } else {
                int side = ((Level2)this.next).tileIdAt(tileX - 1, tileY - 4);
                if (side == 808 || side == 872 || side == 744) {
                    this.posX -= 2048;
                    found = true;
                }
            }
        } else {
            if (tile == 680 || tile == 872 || tile == 744) {
                found = true;
            } else {
                int side = ((Level2)this.next).tileIdAt(tileX + 1, tileY - 4);
                if (side == 680 || side == 744) {
                    this.posX += 2048;
                    found = true;
                }
            }
        }

        return found;
    }

    /**
     * Returns true when this call handled vertical motion (a fall starting, continuing or
     * landing), false when the agent stands on support. Both branches add speedX to posX, so callers
     * that already applied speedX must clear it first.
     */
    boolean moveAndFall() {
        int steps = 0;
        // Clearing flags bit 8 restores automatic frame advance, which updateLadder turns off.
        this.flags &= -9;
        if ((this.stateFlags & 8) != 0) {
            return false;
        }

        // Not yet falling: move horizontally, then lift the feet out of any blocking tile one
        // pixel at a time. The two probes sit at the pixel column just left of posX and at posX.
        if ((this.stateFlags & 16) == 0) {
            this.posX += this.speedX;

            int left = ((Level2)this.next).tileAtPixel((this.posX >> 8) - 1, this.posY >> 8);
            int right = ((Level2)this.next).tileAtPixel(this.posX >> 8, this.posY >> 8);
            if (isBlocking(left) || isBlocking(right)) {
                do {
                    this.posY -= 256;
                    left = ((Level2)this.next).tileAtPixel((this.posX >> 8) - 1, this.posY >> 8);
                    right = ((Level2)this.next).tileAtPixel(this.posX >> 8, this.posY >> 8);
                } while(isBlocking(left) || isBlocking(right));
            }

            // Every supported tick stores the current height, so a fall is measured from the last
            // place the agent stood.
            this.anchorY = this.posY;
            left = ((Level2)this.next).tileAtPixel((this.posX >> 8) - 1, (this.posY >> 8) + 1);
            right = ((Level2)this.next).tileAtPixel(this.posX >> 8, (this.posY >> 8) + 1);
            // If the pixel below either foot column is blocking, the agent has support and does
            // not fall.
            if (isBlocking(left) || isBlocking(right)) {
                return false;
            }

            // Starts a fall: sets falling bit 16, switches to animation 13 and clears weapon bit
            // 2. It returns true without moving down this tick; the next call takes the falling
            // path.
            this.stateFlags |= 16;
            this.setAnimation(13);
            this.stateFlags &= -3;
            return true;
        }

        this.movedThisTick = true;
        // speedY is the fall speed: +768 per tick, capped at 3840, i.e. 3, 6, 9, 12, then 15 pixels
        // per tick.
        this.speedY += 768;
        if (this.speedY > 4096 - 256) {
            this.speedY = 4096 - 256;
        }

        this.posY += this.speedY;
        // Above 8 pixels per tick, a blocking tile 8 pixels above the new feet means this step
        // went past a floor surface; lifting 7 pixels brings the feet up toward it before the
        // landing check below.
        if (this.speedY > 2048) {
            int upperLeft = ((Level2)this.next).tileAtPixel((this.posX >> 8) - 1, (this.posY >> 8) - 8);
            int upperRight = ((Level2)this.next).tileAtPixel(this.posX >> 8, (this.posY >> 8) - 8);
            if (isBlocking(upperLeft) || isBlocking(upperRight)) {
                this.posY -= 2048 - 256;
            }
        }

        int left = ((Level2)this.next).tileAtPixel((this.posX >> 8) - 1, this.posY >> 8);
        int right = ((Level2)this.next).tileAtPixel(this.posX >> 8, this.posY >> 8);
        // Landing: vertical speed stops and the feet are lifted out of the floor one pixel at a
        // time.
        if (isBlocking(left) || isBlocking(right)) {
            this.speedY = 0;

            do {
                ++steps;
                this.posY -= 256;
                left = ((Level2)this.next).tileAtPixel((this.posX >> 8) - 1, this.posY >> 8);
                right = ((Level2)this.next).tileAtPixel(this.posX >> 8, this.posY >> 8);
            } while(isBlocking(left) || isBlocking(right));

            if ((this.stateFlags & 16) != 0) {
                this.stateFlags &= -17;
                this.airborne = false;
                // Fall height in whole tiles. Example: from anchor row 10 to landing row 19 is 9
                // tiles, more than 7, so takeHit(1) is called; more than 11 crashes outright, and
                // 7 or fewer lands unhurt.
                int fallHeight = this.posY - this.anchorY >> 11;
                // The -1 marker from a guard hit is tested before the height, since posY - (-1)
                // would read as a long fall.
                if (this.anchorY == -1) {
                    // landed on a guard
                    this.setAnimation(14);
                    this.state = 10;
                } else if (fallHeight > 11) {
                    this.setAnimation(25);
                    this.state = 16;
                } else if (fallHeight > 7) {
                    // On a true result, animation 14 and state 10 are set; this also covers the
                    // invulnerable case, where takeHit changed nothing.
                    if (this.takeHit(1)) {
                        this.setAnimation(14);
                        this.state = 10;
                    }
                }
                return true;
            }
        }

        // Horizontal drift while falling happens only while posY in pixels is under mapHeight *
        // 16. An obstacle 4 pixels ahead pushes the agent back one pixel at a time and cancels
        // speedX.
        if (this.speedX != 0 && this.posY >> 8 < ((Level2)this.next).mapHeight * 16) {
            this.posX += this.speedX;

            int ahead = ((Level2)this.next).tileAtPixel((this.posX >> 8) + ((this.flags & 1) != 0 ? -4 : 4), this.posY >> 8);
            if (this.isObstacle(ahead)) {
                for(; this.isObstacle(ahead); ahead = ((Level2)this.next).tileAtPixel((this.posX >> 8) + ((this.flags & 1) != 0 ? -4 : 4), this.posY >> 8)) {
                    this.posX += this.speedX > 0 ? -256 : 256;
                }

                this.speedX = 0;
            }
        }

        // Only the first four frames of the fall may catch a ledge. The probe position is snapped:
        // 3 pixels forward when facing positive x, x rounded down to the tile, and y rounded to
        // its tile row less one pixel. findLedge is tried with row offsets +2 and +3, and the
        // saved position comes back if neither matches.
        if (this.frameIndex < 4) {
            // Ledge detection
            int savedX = this.posX;
            int savedY = this.posY;
            this.posX += (this.flags & 1) != 0 ? 0 : 768;
            this.posX &= -2048;
            this.posY &= -2048;
            this.posY -= 256;
            if (!this.findLedge(this.posX >> 11, (this.posY >> 11) + 2) && !this.findLedge(this.posX >> 11, (this.posY >> 11) + 3)) {
                this.posX = savedX;
                this.posY = savedY;
            } else {
                // A match at +3 is the lower ledge, so the agent moves a tile down to line up with
                // it.
                if (this.findLedge(this.posX >> 11, (this.posY >> 11) + 3)) {
                    this.posY += 2048;
                }

                // An obstacle in any of the three tiles of the row above blocks the pull-up, and
                // the agent hangs instead (state 6, animation 15).
                int aboveLeft = ((Level2)this.next).tileIdAt((this.posX >> 11) - 1, (this.posY >> 11) - 1);
                int above = ((Level2)this.next).tileIdAt(this.posX >> 11, (this.posY >> 11) - 1);
                int aboveRight = ((Level2)this.next).tileIdAt((this.posX >> 11) + 1, (this.posY >> 11) - 1);
                boolean blocked = false;
                if (this.isObstacle(aboveLeft) || this.isObstacle(above) || this.isObstacle(aboveRight)) {
                    blocked = true;
                }

                if (!blocked) {
                    this.setAnimation(34);
                    this.state = 7;
                } else {
                    this.setAnimation(15);
                    this.airborne = true;
                    this.state = 6;
                }

                // Final placement: one tile toward positive x when facing negative x, and two
                // tiles down. anchorY restarts here, so the drop so far is not counted.
                this.posX += (this.flags & 1) != 0 ? 2048 : 0;
                this.posY += 4096;
                this.anchorY = this.posY;
            }
        }

        // After 3 tiles of fall, or 1 tile after a hang, a guard under the agent is checked each
        // tick; hitting one sets anchorY to -1, which the landing code reads.
        int fallHeight = this.posY - this.anchorY >> 11;
        if (fallHeight >= 3 && !this.airborne || fallHeight >= 1 && this.airborne) {
            if (this.landOnGuard()) {
                this.anchorY = -1;
            }
        }

        return true;
    }

    /**
     * Checks the five sightedGuards slots in order. It hits the first guard that has zOrder bit 2,
     * is not in state 20, has health of at least 0, and whose box overlaps the agent's while the
     * agent's bounds[3] is the smaller. That guard gets onHit(-1), and counters[2] grows only when
     * its zOrder is exactly 50331651; the result tells whether any guard was hit.
     */
    boolean landOnGuard() {
        int[] bounds = this.getBounds();

        for(int slot = 0; slot < 5; ++slot) {
            if (GameCanvas.instance.level.sightedGuards[slot] != null && (GameCanvas.instance.level.sightedGuards[slot].zOrder & 2) != 0 && GameCanvas.instance.level.sightedGuards[slot].state != 20) {
                int[] guardBounds = GameCanvas.instance.level.sightedGuards[slot].getBounds();
                if (GameCanvas.instance.level.sightedGuards[slot].health >= 0 && bounds[3] < guardBounds[3] && GameCanvas.rectIntersects(bounds, guardBounds)) {
                    GameCanvas.instance.level.sightedGuards[slot].onHit(-1);
                    if (GameCanvas.instance.level.sightedGuards[slot].zOrder == 50331651) {
                        Level.counters[2]++;
                    }

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * While hurtTimer is nonzero, a hit is ignored and reported as survived. Otherwise the hit
     * starts 5 ticks of invulnerability and subtracts damage. At 0 lives or fewer, crash state 16
     * starts and false is returned; else hurt animation 24 in state 10 stops the agent. If the new
     * animation's bounds[1] is larger, posY moves by the difference: 40 before and 44 after give
     * posY += -4.
     */
    boolean takeHit(int damage) {
        if (this.hurtTimer != 0) {
            return true;
        }

        int[] before = this.getBounds();
        this.hurtTimer = 5;
        this.lives -= damage;
        boolean alive;
        if (this.lives <= 0) {
            this.setAnimation(25);
            this.state = 16;
            alive = false;
        } else {
            this.setAnimation(24);
            this.state = 10;
            this.speedX = 0;
            this.speedY = 0;
            alive = true;
        }

        int[] after = this.getBounds();
        if (before[1] < after[1]) {
            this.posY += before[1] - after[1];
        }

        return alive;
    }

    /**
     * State 0: applies gravity unless hanging, snaps to the tile centre, then picks the next state
     * from the keys in a fixed priority. Posture keys come first, then the action keys, then the
     * two direction masks, and finally an idle animation.
     */
    void updateStanding() {
        if ((this.stateFlags & 4) == 0) {
            if (this.moveAndFall()) {
                return;
            }

            this.airborne = false;
        }

        this.speedX = 0;
        // Snaps posX to the middle of its tile: 0x5A00 becomes 0x5800 + 0x400 = 0x5C00.
        this.posX &= -2048;
        this.posX += 1024;
        // A blocking tile two rows up forces crouching.
        if (isBlocking(((Level2)this.next).tileIdAt(this.posX >> 11, (this.posY >> 11) - 2))) {
            this.stateFlags |= 1;
        }

        if ((this.stateFlags & 1) != 0) {
            // Holding 0x201 stands up; the mask -4 clears both crouch bit 1 and weapon bit 2.
            if ((GameCanvas.keysHeld & 0x201) != 0) {
                this.stateFlags &= -4;
                this.setAnimation(28);
                return;
            }

            // A fresh 0x8002 press while crouched looks at the row below the feet for a ledge tile
            // to lower from, or for tile 1000, which leads to state 14.
            if ((GameCanvas.keysPressed & 0x8002) != 0) {
                int left = ((Level2)this.next).tileIdAt((this.posX >> 11) - 1, (this.posY >> 11) + 1);
                int center = ((Level2)this.next).tileIdAt(this.posX >> 11, (this.posY >> 11) + 1);
                int right = ((Level2)this.next).tileIdAt((this.posX >> 11) + 1, (this.posY >> 11) + 1);
                // At a ledge tile, 680 makes the agent face positive x, 808 makes it face negative
                // x, and 872 keeps its facing; it then goes five tiles down into state 11. 680
                // with an obstacle to the left, or 808 with one to the right, cancels the move.
                if (center == 680 || center == 872 || center == 808) {
                    if (center == 680 && this.isObstacle(left) || center == 808 && this.isObstacle(right)) {
                        return;
                    }

                    this.stateFlags &= -4;
                    if (center != 872) {
                        if (center == 680) {
                            this.flags &= -2;
                        } else {
                            this.flags |= 1;
                        }
                    }

                    this.setAnimation(18);
                    this.posX += (this.flags & 1) != 0 ? 1024 : -1280;
                    this.posY += 10240;
                    this.state = 11;
                    return;
                }

                // Each case puts posX on the right edge of the matching column: from a tile
                // centre, -4 pixels for the left column, +4 for the centre and +12 for the right.
                // updateLadder later probes 7 pixels back from there, inside that column.
                if (left == 1000 || center == 1000 || right == 1000) {
                    this.stateFlags &= -4;
                    this.setAnimation(27);
                    if (left == 1000) {
                        this.posX -= 1024;
                    } else if (center == 1000) {
                        this.posX += 1024;
                    } else {
                        this.posX += 3072;
                    }

                    this.state = 14;
                    return;
                }
            }
        } else {
            if ((GameCanvas.keysPressed & 0x201) != 0) {
                if ((this.stateFlags & 4) != 0) {
                    int above = ((Level2)this.next).tileIdAt(this.posX >> 11, (this.posY >> 11) - 4);
                    int top = ((Level2)this.next).tileIdAt(this.posX >> 11, (this.posY >> 11) - 5);
                    if (above == 616 && top == 0) {
                        this.stateFlags &= -5;
                        this.setAnimation(10);
                        this.state = 8;
                        return;
                    }

                    return;
                }

                // Each findLedge call may move posX a tile sideways, and that move stays, so later
                // probes in this group use the moved column.
                boolean ledgeAtFeet = this.findLedge(this.posX >> 11, this.posY >> 11);
                boolean ledgeBelow1 = this.findLedge(this.posX >> 11, (this.posY >> 11) + 1);
                boolean ledgeBelow2 = this.findLedge(this.posX >> 11, (this.posY >> 11) + 2);
                boolean canClimb = this.findLedge(this.posX >> 11, (this.posY >> 11) + 3) || ledgeBelow2 || ledgeBelow1 || ledgeAtFeet;

                int left = ((Level2)this.next).tileIdAt((this.posX >> 11) - 1, this.posY >> 11);
                int center = ((Level2)this.next).tileIdAt(this.posX >> 11, this.posY >> 11);
                int right = ((Level2)this.next).tileIdAt((this.posX >> 11) + 1, this.posY >> 11);
                // Tile 936 near the feet starts climbing (state 13). Flag 8 stops automatic frame
                // advance, so updateLadder steps frames with movement.
                if (left == 936 || center == 936 || right == 936) {
                    this.setAnimation(29);
                    this.flags |= 8;
                    if (left == 936) {
                        this.posX -= 1024;
                    } else if (center == 936) {
                        this.posX += 1024;
                    } else {
                        this.posX += 3072;
                    }

                    this.state = 13;
                    return;
                }

                // A ledge at offset 0 or 1 starts a climb (state 5, animation 9). Otherwise the
                // agent moves down 2 or 3 tiles and starts the rise (state 8); updateRise later
                // lifts it 5 tiles, so the net gain is 3 or 2 tiles.
                if (canClimb) {
                    if (!ledgeBelow1 && !ledgeAtFeet) {
                        if (ledgeBelow2) {
                            this.posY += 4096;
                            this.setAnimation(10);
                        } else {
                            this.posY += 6144;
                            this.setAnimation(11);
                        }
                    } else {
                        this.setAnimation(9);
                    }

                    if (ledgeBelow1 || ledgeAtFeet) {
                        this.state = 5;
                    } else {
                        if ((this.flags & 1) != 0) {
                            this.posX -= 512;
                        }

                        this.state = 8;
                    }

                    // Final horizontal offset: +6 pixels when facing negative x (plus the -2 above
                    // for a rise), and -5 when facing positive x.
                    this.posX += (this.flags & 1) != 0 ? 1536 : -1280;
                    return;
                }

                // Tile 424 near the feet enters state 12, where draw treats the agent as unlit; a
                // match on the left or right moves the agent half a tile toward it.
                if (left == 424 || center == 424 || right == 424) {
                    if (left == 424) {
                        this.posX -= 1024;
                    } else if (right == 424) {
                        this.posX += 1024;
                    }

                    this.state = 12;
                    return;
                }

                // An obstacle three rows up rules out a jump, so nothing happens.
                int overhead = ((Level2)this.next).tileIdAt(this.posX >> 11, (this.posY >> 11) - 3);
                if (this.isObstacle(overhead)) {
                    return;
                }

                // State 10 with animation 1 is set first, so a blocked path ends as an on-the-spot
                // animation instead of a jump.
                this.setAnimation(1);
                this.state = 10;
                if ((this.flags & 1) != 0) {
                    if (this.isObstacle(left)) {
                        return;
                    }

                    if (this.isObstacle(((Level2)this.next).tileIdAt((this.posX >> 11) - 1, (this.posY >> 11) - 1))) {
                        return;
                    }

                    if (this.isObstacle(((Level2)this.next).tileIdAt((this.posX >> 11) - 1, (this.posY >> 11) - 2))) {
                        return;
                    }
                } else {
                    if (this.isObstacle(right)) {
                        return;
                    }

                    if (this.isObstacle(((Level2)this.next).tileIdAt((this.posX >> 11) + 1, (this.posY >> 11) - 1))) {
                        return;
                    }

                    if (this.isObstacle(((Level2)this.next).tileIdAt((this.posX >> 11) + 1, (this.posY >> 11) - 2))) {
                        return;
                    }
                }

                // The path is clear, so the agent jumps (state 9); a nonzero boostTimer skips the
                // first two frames.
                this.state = 9;
                this.setAnimation(12);
                if (this.boostTimer != 0) {
                    this.frameIndex = 2;
                }

                return;
            }

            // Holding 0x8002 makes a hanging agent let go and move one tile up in posY; otherwise
            // the agent crouches and clears weapon bit 2.
            if ((GameCanvas.keysHeld & 0x8002) != 0) {
                if ((this.stateFlags & 4) != 0) {
                    this.stateFlags &= -5;
                    this.posY -= 2048;
                    return;
                }

                this.setAnimation(28);
                this.stateFlags |= 1;
                this.stateFlags &= -3;
                return;
            }
        }

        // Action keys, unavailable while hanging: fire if the weapon is drawn, else try to knock
        // out a guard in reach, else draw the weapon on a fresh press.
        if ((GameCanvas.keysHeld & 0x1060) != 0 && (this.stateFlags & 4) == 0) {
            if (this.actionLocked) {
                return;
            }

            if ((this.stateFlags & 2) != 0) {
                this.state = 4;
                this.frameIndex = 0;
                this.frameTick = 0;
                this.fireShot();
                return;
            }

            // knock out a guard standing close in front
            for(int slot = 0; slot < 5; ++slot) {
                // The first qualifying slot wins; only guards whose zOrder is exactly 50331651 are
                // considered.
                if (GameCanvas.instance.level.sightedGuards[slot] != null && GameCanvas.instance.level.sightedGuards[slot].zOrder == 50331651 && GameCanvas.instance.level.sightedGuards[slot].state != 20 && GameCanvas.instance.level.sightedGuards[slot].health >= 0) {
                    Guard guard = (Guard)GameCanvas.instance.level.sightedGuards[slot];
                    // The guard must be in state 17, 18 or 22 at the same posY, from half a tile
                    // behind to 2 tiles in front. It is placed 6 pixels in front with the agent's
                    // facing and set to state 20, which landOnGuard and this loop skip. Its timer
                    // 2 is set 30 seconds ahead.
                    if ((guard.state == 17 || guard.state == 18 || guard.state == 22) && guard.posY == this.posY && ((this.flags & 1) != 0 ? guard.posX <= this.posX + 1024 && guard.posX >= this.posX - 4096 : guard.posX >= this.posX - 1024 && guard.posX <= this.posX + 4096)) {
                        if ((this.flags & 1) != 0) {
                            guard.posX = this.posX - 1536;
                            guard.flags |= 1;
                        } else {
                            guard.posX = this.posX + 1536;
                            guard.flags &= -2;
                        }

                        // counters[2] is raised both here and in landOnGuard for guards with this
                        // zOrder.
                        Level.counters[2]++;
                        this.setAnimation(36);
                        guard.setAnimation(9);
                        guard.writeInt(2, (int)(System.currentTimeMillis() / 1000L) + 30);
                        this.state = 10;
                        guard.state = 20;
                        return;
                    }
                }
            }

            // Only a new press draws the weapon; holding the keys with no guard in reach does
            // nothing more.
            if ((GameCanvas.keysPressed & 0x1060) != 0) {
                this.state = 3;
                this.drawWeapon();
            }
        }

        // Keys 2052 move toward negative x. While facing the other way, a press only turns the
        // agent (animation 21, or 22 when crouched, in state 10); a hanging agent instead shifts
        // 10 pixels.
        if ((GameCanvas.keysHeld & 2052) != 0) {
            if ((this.flags & 1) == 0) {
                this.flags |= 1;
                if ((this.stateFlags & 4) != 0) {
                    this.posX += 2560;
                    return;
                }

                this.setAnimation((this.stateFlags & 1) != 0 ? 22 : 21);
                this.state = 10;
                return;
            }

            // Probes 5 pixels ahead, 4 pixels up when crouched or 8 and 16 pixels up when
            // standing; an obstacle at either probe blocks the step.
            int ahead = ((Level2)this.next).tileAtPixel((this.posX >> 8) - 5, (this.posY >> 8) + ((this.stateFlags & 1) != 0 ? -4 : -8));
            int aheadHigh = ((Level2)this.next).tileAtPixel((this.posX >> 8) - 5, (this.posY >> 8) + ((this.stateFlags & 1) != 0 ? -4 : -16));
            if (!this.isObstacle(ahead) && !this.isObstacle(aheadHigh)) {
                // Crouched and hanging moves go through updateSneaking at 2 and 1 pixels per tick,
                // standing ones through updateWalking at 2. Calling the handler now makes the move
                // happen this tick.
                this.stateFlags &= -3;
                if ((this.stateFlags & 1) != 0) {
                    this.speedX = -512;
                    this.state = 2;
                    this.updateSneaking();
                } else if ((this.stateFlags & 4) != 0) {
                    this.speedX = -256;
                    this.state = 2;
                    this.updateSneaking();
                } else {
                    this.speedX = -512;
                    this.state = 1;
                    this.updateWalking();
                }

                return;
            }

            this.setAnimation((this.stateFlags & 1) != 0 ? 3 : 0);
            return;
        }

        // Mirror of the branch above for keys 8200, except that the probe sits 4 pixels ahead
        // rather than 5.
        if ((GameCanvas.keysHeld & 8200) != 0) {
            if ((this.flags & 1) != 0) {
                this.flags &= -2;
                if ((this.stateFlags & 4) != 0) {
                    this.posX -= 2560;
                    return;
                }

                this.setAnimation((this.stateFlags & 1) != 0 ? 22 : 21);
                this.state = 10;
                return;
            }

            int ahead = ((Level2)this.next).tileAtPixel((this.posX >> 8) + 4, (this.posY >> 8) + ((this.stateFlags & 1) != 0 ? -4 : -8));
            int aheadHigh = ((Level2)this.next).tileAtPixel((this.posX >> 8) + 4, (this.posY >> 8) + ((this.stateFlags & 1) != 0 ? -4 : -16));
            if (!this.isObstacle(ahead) && !this.isObstacle(aheadHigh)) {
                this.stateFlags &= -3;
                if ((this.stateFlags & 1) != 0) {
                    this.speedX = 512;
                    this.state = 2;
                    this.updateSneaking();
                } else if ((this.stateFlags & 4) != 0) {
                    this.speedX = 256;
                    this.state = 2;
                    this.updateSneaking();
                } else {
                    this.speedX = 512;
                    this.state = 1;
                    this.updateWalking();
                }

                return;
            }

            this.setAnimation((this.stateFlags & 1) != 0 ? 3 : 0);
            return;
        }

        // With no keys, the agent shows the idle animation for its posture, or, with the weapon
        // drawn, the aiming animation held on its last frame.
        if ((this.stateFlags & 2) == 0) {
            if ((this.stateFlags & 1) != 0) {
                this.setAnimation(3);
            } else if ((this.stateFlags & 4) != 0) {
                this.setAnimation(31);
            } else {
                this.setAnimation(0);
            }
        } else {
            if ((this.stateFlags & 1) != 0) {
                this.setAnimation(8);
            } else {
                this.setAnimation(6);
            }

            this.frameIndex = this.sheet.animations[this.animIndex * 2] - 1;
        }

    }

    /**
     * State 1. speedX is applied here and cleared before moveAndFall so the step is not added twice,
     * then restored.
     */
    void updateWalking() {
        this.movedThisTick = true;
        int speed = this.speedX;
        this.posX += this.speedX;
        this.speedX = 0;
        if (this.moveAndFall()) {
            this.state = 0;
            return;
        }

        this.speedX = speed;
        // Probes the same two heights as updateStanding, 4 pixels ahead in the facing direction.
        int ahead = ((Level2)this.next).tileAtPixel((this.posX >> 8) + ((this.flags & 1) != 0 ? -4 : 4), (this.posY >> 8) + ((this.stateFlags & 1) != 0 ? -4 : -8));
        int aheadHigh = ((Level2)this.next).tileAtPixel((this.posX >> 8) + ((this.flags & 1) != 0 ? -4 : 4), (this.posY >> 8) + ((this.stateFlags & 1) != 0 ? -4 : -16));
        if (!this.isObstacle(ahead) && !this.isObstacle(aheadHigh)) {
            this.setAnimation(35);
            int runKeys = (this.flags & 1) != 0 ? 2052 : 8200;
            // When getFrameValue reports 1 and the facing direction is still held, the walk
            // becomes state 2 at 4 pixels per tick; otherwise it ends when isLastFrame holds.
            if (this.getFrameValue() == 1 && (GameCanvas.keysHeld & runKeys) != 0) {
                this.speedX = (this.flags & 1) != 0 ? -1024 : 1024;
                this.state = 2;
            }

            if (this.isLastFrame()) {
                this.speedX = 0;
                this.state = 0;
            }

            return;
        }

        this.speedX = 0;
        this.state = 0;
        this.setAnimation((this.stateFlags & 1) != 0 ? 3 : 0);
    }

    /**
     * State 2: moves by speedX, either along a hang (bit 4) or on the ground, and stops when the
     * direction keys are released.
     */
    void updateSneaking() {
        this.movedThisTick = true;
        // When hanging, the tile five rows above must be 616, 680, 744 or 808, or the hold is lost
        // and the agent returns to state 0. An obstacle one column ahead and two rows up stops the
        // movement.
        if ((this.stateFlags & 4) != 0) {
            this.posX += this.speedX;
            int overhead = ((Level2)this.next).tileIdAt(this.posX >> 11, (this.posY >> 11) - 5);
            if (overhead != 616 && overhead != 680 && overhead != 744 && overhead != 808) {
                this.stateFlags &= -5;
                this.state = 0;
                return;
            }

            if (this.isObstacle(((Level2)this.next).tileIdAt((this.posX >> 11) + ((this.flags & 1) != 0 ? -1 : 1), (this.posY >> 11) - 2))) {
                this.state = 0;
                this.setAnimation(31);
                return;
            }

            int overheadEnd = ((Level2)this.next).tileIdAt(this.posX >> 11, (this.posY >> 11) - 5);
            // Reaching 680 while facing negative x, or 808 while facing positive x, ends the hang:
            // the agent turns around, shifts by -6 or +10 pixels, rises a pixel and enters state 6
            // with animation 33.
            if ((this.flags & 1) != 0) {
                if (overheadEnd == 680) {
                    this.posX -= 1536;
                    this.posY -= 256;
                    this.speedX = 0;
                    this.flags &= -2;
                    this.stateFlags &= -5;
                    this.setAnimation(33);
                    this.state = 6;
                    return;
                }
            } else if (overheadEnd == 808) {
                this.posX += 2560;
                this.posY -= 256;
                this.speedX = 0;
                this.flags |= 1;
                this.stateFlags &= -5;
                this.setAnimation(33);
                this.state = 6;
                return;
            }

            this.setAnimation(32);
        } else {
            // Ground movement follows updateWalking: speedX is applied once here, cleared around
            // moveAndFall and then restored.
            int speed = this.speedX;
            this.posX += this.speedX;
            this.speedX = 0;
            if (this.moveAndFall()) {
                this.state = 0;
                return;
            }

            this.speedX = speed;
            int ahead = ((Level2)this.next).tileAtPixel((this.posX >> 8) + ((this.flags & 1) != 0 ? -4 : 4), (this.posY >> 8) + ((this.stateFlags & 1) != 0 ? -4 : -8));
            int aheadHigh = ((Level2)this.next).tileAtPixel((this.posX >> 8) + ((this.flags & 1) != 0 ? -4 : 4), (this.posY >> 8) + ((this.stateFlags & 1) != 0 ? -4 : -16));
            if (this.isObstacle(ahead) || this.isObstacle(aheadHigh)) {
                this.speedX = 0;
                this.state = 0;
                this.setAnimation((this.stateFlags & 1) != 0 ? 3 : 0);
                return;
            }

            if ((this.stateFlags & 1) != 0) {
                this.setAnimation(4);
            } else {
                this.setAnimation(2);
            }
        }

        // 10252 is 2052 | 8200, both direction masks. With neither held, this tick's step is
        // undone and the agent stands, except on frames where getFrameValue is 255.
        if (this.getFrameValue() != 255 && (GameCanvas.keysHeld & 10252) == 0) {
            this.posX -= this.speedX;
            this.speedX = 0;
            this.state = 0;
            // Holding 0x201 with no stateFlags bits set turns the stop into a jump from frame 2,
            // after the same headroom checks as updateStanding.
            if ((GameCanvas.keysHeld & 0x201) != 0 && this.stateFlags == 0) {
                if ((this.flags & 1) != 0) {
                    if (this.isObstacle(((Level2)this.next).tileIdAt(this.posX >> 11, (this.posY >> 11) - 3))) {
                        return;
                    }

                    if (this.isObstacle(((Level2)this.next).tileIdAt((this.posX >> 11) - 1, (this.posY >> 11) - 1))) {
                        return;
                    }

                    if (this.isObstacle(((Level2)this.next).tileIdAt((this.posX >> 11) - 1, (this.posY >> 11) - 2))) {
                        return;
                    }
                } else {
                    if (this.isObstacle(((Level2)this.next).tileIdAt(this.posX >> 11, (this.posY >> 11) - 3))) {
                        return;
                    }

                    if (this.isObstacle(((Level2)this.next).tileIdAt((this.posX >> 11) + 1, (this.posY >> 11) - 1))) {
                        return;
                    }

                    if (this.isObstacle(((Level2)this.next).tileIdAt((this.posX >> 11) + 1, (this.posY >> 11) - 2))) {
                        return;
                    }
                }

                this.state = 9;
                this.setAnimation(12);
                this.frameIndex = 2;
            }
        }
    }

    /**
     * State 3: plays the draw animation for the posture (7 crouched, 5 standing), sets weapon bit
     * 2 from frame 1, and moves to firing (state 4) when the animation ends.
     */
    void drawWeapon() {
        this.movedThisTick = true;
        if ((this.stateFlags & 1) != 0) {
            this.setAnimation(7);
            if (this.frameIndex == 1) {
                this.stateFlags |= 2;
            }
        } else {
            this.setAnimation(5);
            if (this.frameIndex == 1) {
                this.stateFlags |= 2;
            }
        }

        if (this.isLastFrame()) {
            this.state = 4;
        }
    }

    /**
     * State 4: a shot is made only at frame 0, tick 0, and the agent returns to state 0 at the
     * animation's end.
     */
    void fireShot() {
        this.movedThisTick = true;
        if ((this.stateFlags & 1) != 0) {
            this.setAnimation(8);
        } else {
            this.setAnimation(6);
        }

        boolean crouched = (this.stateFlags & 1) != 0;
        // Muzzle offset: 8 pixels forward and 14 up when crouched, 10 forward and 21 up when
        // standing, with x negated when facing negative x.
        int offsetX = crouched ? 2048 : 2560;
        int offsetY = crouched ? 3584 : 5376;
        if ((this.flags & 1) != 0) {
            offsetX = -offsetX;
        }

        if (this.frameIndex == 0 && this.frameTick == 0) {
            // Alarm takes pixel coordinates while Searchlight takes fixed point; counters[0] is
            // raised once per shot.
            new Alarm(9, this.next, this.posX + offsetX >> 8, this.posY - offsetY >> 8, (this.flags & 1) != 0);
            new Searchlight(this, this.posX + offsetX, this.posY - offsetY, (this.flags & 1) != 0, false);
            Level.counters[0]++;
        }

        if (this.isLastFrame()) {
            this.state = 0;
        }

    }

    /**
     * State 5: while the frame value is not 255, a ledge three rows up in the column just ahead,
     * with none four rows up, moves the agent a tile down so that the ledge sits four rows up. The
     * climb ends in state 6.
     */
    void updateClimb() {
        this.movedThisTick = true;
        if (this.getFrameValue() != 255) {
            int offset = (this.flags & 1) != 0 ? -1024 : 1024;
            int upper = ((Level2)this.next).tileIdAt(this.posX + offset >> 11, (this.posY >> 11) - 4);
            int lower = ((Level2)this.next).tileIdAt(this.posX + offset >> 11, (this.posY >> 11) - 3);
            if (!this.isLedge(upper) && this.isLedge(lower)) {
                this.posY += 2048;
            }
        }

        if (this.isLastFrame()) {
            this.state = 6;
        }
    }

    /**
     * State 7: at frame 2, a guard under the agent is hit; the state then moves to 6.
     */
    void updatePullUp() {
        this.movedThisTick = true;
        if (this.frameIndex == 2) {
            this.landOnGuard();
        }

        if (this.isLastFrame()) {
            this.state = 6;
        }
    }

    /**
     * State 6: stops horizontal motion and waits for the current animation before choosing between
     * rising and hanging.
     */
    void updateDrop() {
        this.movedThisTick = true;
        this.speedX = 0;
        // Animation 15 counts as done at once. If the tile in front one row up matches isSolid
        // and row 5 up does not, the agent rises (state 8); otherwise it hangs (state 71).
        if (this.isLastFrame() || this.isAnimation(15)) {
            int front = ((Level2)this.next).tileIdAt((this.posX >> 11) + ((this.flags & 1) != 0 ? 1 : 0), (this.posY >> 11) - 1);
            int overhead = ((Level2)this.next).tileIdAt(this.posX >> 11, (this.posY >> 11) - 5);
            if (GameCanvas.isSolid(front) && !GameCanvas.isSolid(overhead)) {
                this.speedY = 0;
                this.setAnimation(10);
                this.state = 8;
                return;
            }

            this.state = 71;
        }

    }

    /**
     * State 71: hangs with animation 15. 0x8002 lets go, moving up a tile and falling through
     * state 0. 0x201 rises (state 8) unless the side tile is 744 or the tile above is blocking. A
     * direction key toward a neighbouring 616 or 744 tile starts hanging movement (bit 4,
     * animation 30).
     */
    void updateLedge() {
        this.setAnimation(15);
        this.airborne = true;
        // When the tile four rows up is 744, the sideways move needs no direction key.
        boolean onCorner = ((Level2)this.next).tileIdAt(this.posX >> 11, (this.posY >> 11) - 4) == 744;
        if ((GameCanvas.keysHeld & 0x8002) != 0) {
            if ((this.flags & 1) != 0) {
                this.posX += 1024;
            }

            this.posY -= 2048;
            this.speedY = 0;
            this.state = 0;
            this.setAnimation(13);
        } else if ((GameCanvas.keysHeld & 0x201) != 0) {
            int side;
            if ((this.flags & 1) == 0) {
                side = ((Level2)this.next).tileIdAt((this.posX >> 11) + 1, (this.posY >> 11) - 4);
            } else {
                side = ((Level2)this.next).tileIdAt((this.posX >> 11) - 2, (this.posY >> 11) - 4);
            }

            if (side == 744) {
                return;
            }

            // The column is worked out in pixels, 4 back or 2 ahead of posX, then divided by 8: at
            // pixel 100 facing positive x it is 102 >> 3 = 12.
            int overhead = ((Level2)this.next).tileIdAt((this.posX >> 8) + ((this.flags & 1) != 0 ? -4 : 2) >> 3, (this.posY >> 11) - 5);
            if (isBlocking(overhead)) {
                return;
            }

            this.speedY = 0;
            this.setAnimation(10);
            this.state = 8;
        } else if ((GameCanvas.keysHeld & 2052) == 0 && !onCorner || (this.flags & 1) == 0) {
            if (((GameCanvas.keysHeld & 8200) != 0 || onCorner) && (this.flags & 1) == 0) {
                int side = ((Level2)this.next).tileIdAt((this.posX >> 11) + 1, (this.posY >> 11) - 4);
                if (side != 616 && side != 744) {
                    return;
                }

                this.posX += 1280;
                this.posY += 256;
                this.stateFlags &= -2;
                this.stateFlags |= 4;
                this.setAnimation(30);
                this.state = 10;
            }
        } else {
            int side = ((Level2)this.next).tileIdAt((this.posX >> 11) - 2, (this.posY >> 11) - 4);
            if (side != 616 && side != 744) {
                return;
            }

            this.posX -= 1280;
            this.posY += 256;
            this.stateFlags &= -2;
            this.stateFlags |= 4;
            this.setAnimation(30);
            this.state = 10;
        }

        // Runs after every branch that does not return, so after letting go the fall is measured
        // from half a tile above posY.
        this.anchorY = this.posY - 1024;
    }

    /**
     * State 8: at the end of the rise, snaps to the centre of the tile reached and moves up five
     * tiles. Example: facing positive x at pixel 100 gives 101, rounded down to 96, plus 4, so 100
     * again; facing negative x gives 92, the tile to the left.
     */
    void updateRise() {
        if (this.isLastFrame()) {
            this.posX += (this.flags & 1) != 0 ? -2048 : 256;
            this.posX &= -2048;
            this.posX += 1024;
            this.posY -= 10240;
            if (isBlocking(((Level2)this.next).tileIdAt(this.posX >> 11, (this.posY >> 11) - 2))) {
                this.stateFlags |= 1;
                this.setAnimation(3);
            } else {
                this.setAnimation(0);
            }

            this.state = 0;
        }
    }

    /**
     * State 9: getFrameValue drives the arc. Values 0 to 3 move posY, 10 marks the landing frame,
     * and frames with 255 skip movement and the ledge check. On active frames the agent moves by
     * speedX, tries to catch a ledge as moveAndFall does (offset +2 only), then checks three
     * probes ahead; a hit makes it back off and stand.
     */
    void updateJump() {
        this.movedThisTick = true;
        if (this.getFrameValue() != 255 && this.getFrameValue() != 10) {
            this.posX += this.speedX;
            int savedX = this.posX;
            int savedY = this.posY;
            this.posX += (this.flags & 1) != 0 ? 0 : 768;
            this.posX &= -2048;
            this.posY &= -2048;
            this.posY -= 256;
            if (this.findLedge(this.posX >> 11, (this.posY >> 11) + 2)) {
                int aboveLeft = ((Level2)this.next).tileIdAt((this.posX >> 11) - 1, (this.posY >> 11) - 1);
                int above = ((Level2)this.next).tileIdAt(this.posX >> 11, (this.posY >> 11) - 1);
                int aboveRight = ((Level2)this.next).tileIdAt((this.posX >> 11) + 1, (this.posY >> 11) - 1);
                boolean blocked = false;
                if (this.isObstacle(aboveLeft) || this.isObstacle(above) || this.isObstacle(aboveRight)) {
                    blocked = true;
                }

                if (!blocked) {
                    this.setAnimation(34);
                    this.state = 7;
                } else {
                    this.setAnimation(15);
                    this.airborne = true;
                    this.state = 6;
                }

                this.posX += (this.flags & 1) != 0 ? 2048 : 0;
                this.posY += 4096;
            } else {
                this.posX = savedX;
                this.posY = savedY;
            }
        }

        int aheadHigh = ((Level2)this.next).tileAtPixel((this.posX >> 8) + ((this.flags & 1) != 0 ? -4 : 4), (this.posY >> 8) - 16);
        int aheadMid = ((Level2)this.next).tileAtPixel((this.posX >> 8) + ((this.flags & 1) != 0 ? -4 : 4), (this.posY >> 8) - 8);
        int aheadLow;
        // While the agent is above its take-off height (anchorY > posY), the low probe looks 8
        // pixels ahead at the feet; otherwise it repeats the high probe.
        if (this.anchorY <= this.posY) {
            aheadLow = aheadHigh;
        } else {
            aheadLow = ((Level2)this.next).tileAtPixel((this.posX >> 8) + ((this.flags & 1) != 0 ? -8 : 8), this.posY >> 8);
        }

        if (!this.isObstacle(aheadHigh) && !this.isObstacle(aheadMid) && !this.isObstacle(aheadLow)) {
            // On the landing frame with ground below, speedX stops only at an edge (no ground 8
            // pixels ahead) and the jump goes on. With no ground, speed halves and the agent falls
            // from frame 2 of animation 13.
            if (this.getFrameValue() == 10) {
                if (isBlocking(((Level2)this.next).tileAtPixel(this.posX >> 8, (this.posY >> 8) + 1))) {
                    if (!isBlocking(((Level2)this.next).tileAtPixel((this.posX >> 8) + ((this.flags & 1) != 0 ? -8 : 8), (this.posY >> 8) + 1))) {
                        this.speedX = 0;
                    }

                    return;
                }

                this.speedX /= 2;
                this.state = 0;
                this.setAnimation(13);
                this.frameIndex = 2;
                if ((this.flags & 1) != 0) {
                    this.posX -= 1280;
                }
            } else if (this.getFrameValue() != 255) {
                // Other active frames move 8 pixels per tick.
                if ((this.flags & 1) != 0) {
                    this.speedX = -2048;
                } else {
                    this.speedX = 2048;
                }

                // A 744 tile three rows up is grabbed: the agent moves two tiles down into a hang
                // (bit 4) in state 0.
                if (((Level2)this.next).tileIdAt(this.posX >> 11, (this.posY >> 11) - 3) == 744) {
                    this.posY += 4096;
                    this.stateFlags |= 4;
                    this.state = 0;
                    return;
                }

                // Frame value 0 rises 5 pixels, 1 rises 3, 2 sinks 3 and 3 sinks 5 (case 4 falls
                // into case 3). The sinking cases push the feet out of any floor and land at once
                // through updateStanding.
                switch(this.getFrameValue() + 1) {
                    case 1:
                        this.posY -= 512;
                        this.posY -= 768;
                        break;
                    case 2:
                        this.posY -= 768;
                        break;
                    case 4:
                        this.posY += 512;
                    case 3:
                        this.posY += 768;
                        int ground = ((Level2)this.next).tileAtPixel(this.posX >> 8, this.posY >> 8);
                        if (isBlocking(ground)) {
                            while(isBlocking(ground)) {
                                this.posY -= 256;
                                ground = ((Level2)this.next).tileAtPixel(this.posX >> 8, this.posY >> 8);
                            }

                            this.speedX = 0;
                            this.state = 0;
                            this.updateStanding();
                            return;
                        }
                        break;
                    default:
                        break;
                }
            }

            if (this.isLastFrame()) {
                this.state = 0;
            }

            // From frame 9, a held direction key ends the jump into state 0.
            if (this.frameIndex >= 9 && (GameCanvas.keysHeld & 10252) != 0) {
                this.state = 0;
            }
        } else {
            // Backs off against speedX a pixel at a time until all three probes clear, then stands.
            do {
                this.posX += this.speedX > 0 ? -256 : 256;
                aheadHigh = ((Level2)this.next).tileAtPixel((this.posX >> 8) + ((this.flags & 1) != 0 ? -4 : 4), (this.posY >> 8) - 16);
                aheadMid = ((Level2)this.next).tileAtPixel((this.posX >> 8) + ((this.flags & 1) != 0 ? -4 : 4), (this.posY >> 8) - 8);
                if (this.anchorY <= this.posY) {
                    aheadLow = aheadHigh;
                } else {
                    aheadLow = ((Level2)this.next).tileAtPixel((this.posX >> 8) + ((this.flags & 1) != 0 ? -4 : 4), this.posY >> 8);
                }
            } while(this.isObstacle(aheadHigh) || this.isObstacle(aheadMid) || this.isObstacle(aheadLow));

            this.speedX = 0;
            this.state = 0;
            this.updateStanding();
        }

    }

    /**
     * State 10: a one-shot animation that returns to state 0 when it ends or when isAnimation(0)
     * holds.
     */
    void updateWait() {
        this.movedThisTick = true;
        if (this.isLastFrame() || this.isAnimation(0)) {
            this.state = 0;
        }
    }

    /**
     * State 11 lowers the agent, which updateStanding has moved five tiles down. An obstacle in
     * front at frame 4 (two rows up) or frame 5 (one row up) cancels the lowering, moving the
     * agent back up 3 or 2 tiles. At the end, two clear tiles in front make it hang (state 6);
     * otherwise it stands.
     */
    void updateRappel() {
        if (this.frameIndex == 4 && this.isObstacle(((Level2)this.next).tileIdAt((this.posX >> 11) + ((this.flags & 1) != 0 ? 1 : 0), (this.posY >> 11) - 2))) {
            if ((this.flags & 1) != 0) {
                this.posX += 1024;
            }

            this.state = 0;
            this.posY -= 6144;
            this.updateStanding();
        } else if (this.frameIndex == 5 && this.isObstacle(((Level2)this.next).tileIdAt((this.posX >> 11) + ((this.flags & 1) != 0 ? 1 : 0), (this.posY >> 11) - 1))) {
            if ((this.flags & 1) != 0) {
                this.posX += 1024;
            }

            this.state = 0;
            this.posY -= 4096;
            this.updateStanding();
        } else {
            this.movedThisTick = true;
            if (this.isLastFrame()) {
                int upper = ((Level2)this.next).tileIdAt((this.posX >> 11) + ((this.flags & 1) != 0 ? 1 : 0), (this.posY >> 11) - 1);
                int lower = ((Level2)this.next).tileIdAt((this.posX >> 11) + ((this.flags & 1) != 0 ? 1 : 0), (this.posY >> 11) - 0);
                if (!isBlocking(upper) && !isBlocking(lower)) {
                    this.setAnimation(19);
                    this.state = 6;
                } else {
                    if ((this.flags & 1) != 0) {
                        this.posX += 1024;
                    }

                    this.state = 0;
                    this.updateStanding();
                }
            }

        }
    }

    /**
     * State 12: holds animation 20 until any key in 0xaa0f is pressed.
     */
    void updateHidden() {
        this.setAnimation(20);
        if ((GameCanvas.keysPressed & 0xaa0f) != 0) {
            this.state = 0;
        }

    }

    /**
     * State 13, with flags bit 8 set: each tick a key is held moves the agent 2 pixels and steps
     * the frame forward (up) or back (down), so the animation follows the movement. The climbed
     * column is 7 pixels behind posX, which updateStanding left on that column's right edge.
     */
    void updateLadder() {
        if ((GameCanvas.keysHeld & 0x201) != 0) {
            // Row 3 is the upper limit for climbing.
            if ((this.posY >> 11) - 3 <= 0) {
                return;
            }

            // The column is the raw position, off the map, so this never holds: in the ladder's
            // column it would meet the top, 1000, a step before the exit below and stop the climb.
            if (isBlocking(((Level2)this.next).tileIdAt(this.posX - 1792, (this.posY >> 11) - 3))) {
                return;
            }

            this.movedThisTick = true;
            ++this.frameIndex;
            if (this.frameIndex >= this.sheet.animations[this.animIndex * 2]) {
                this.frameIndex = 0;
            }

            this.posY -= 512;
            // Tile 1000 two rows up ends the climb: frame advance resumes, and the agent steps 4
            // pixels back and 3 tiles up into animation 26.
            if (((Level2)this.next).tileIdAt(this.posX - 1792 >> 11, (this.posY >> 11) - 2) == 1000) {
                this.flags &= -9;
                this.posX -= 1024;
                this.posY -= 6144;
                this.setAnimation(26);
                this.state = 10;
            }
        } else if ((GameCanvas.keysHeld & 0x8002) != 0) {
            this.movedThisTick = true;
            --this.frameIndex;
            if (this.frameIndex < 0) {
                this.frameIndex = this.sheet.animations[this.animIndex * 2] - 1;
            }

            this.posY += 512;
            // A blocking tile at the feet ends the descent in state 0.
            if (isBlocking(((Level2)this.next).tileIdAt(this.posX - 1792 >> 11, this.posY >> 11))) {
                this.flags &= -9;
                this.posX -= 1024;
                this.state = 0;
            }
        }

    }

    /**
     * State 14: after its animation, moves 28 pixels down and enters state 13 with manual frame
     * stepping.
     */
    void updateOntoLadder() {
        if (this.isLastFrame()) {
            this.posY += 7168;
            this.setAnimation(29);
            this.flags |= 8;
            this.state = 13;
        }
    }

    /**
     * State 15: only sets the idle animation; this handler never leaves the state.
     */
    void updateStandStill() {
        if ((this.stateFlags & 1) != 0) {
            this.setAnimation(3);
        } else {
            this.setAnimation(0);
        }
    }

    /**
     * State 16: falls like moveAndFall, but capped at 16 pixels per tick and still moving by
     * speedX. A ceiling hit lifts the agent 8 pixels and settles it as a landing. When the
     * animation ends, counters[4] is raised and GameCanvas.screen becomes 11.
     */
    void updateCrash() {
        boolean hitCeiling = false;
        this.flags &= -9;
        this.speedY += 768;
        if (this.speedY > 4096) {
            this.speedY = 4096;
        }

        this.posX += this.speedX;
        this.posY += this.speedY;
        if (this.speedY > 2048) {
            int upperLeft = ((Level2)this.next).tileAtPixel((this.posX >> 8) - 1, (this.posY >> 8) - 8);
            int upperRight = ((Level2)this.next).tileAtPixel(this.posX >> 8, (this.posY >> 8) - 8);
            if (isBlocking(upperLeft) || isBlocking(upperRight)) {
                hitCeiling = true;
                this.posY -= 2048;
            }
        }

        int left = ((Level2)this.next).tileAtPixel((this.posX >> 8) - 1, this.posY >> 8);
        int right = ((Level2)this.next).tileAtPixel(this.posX >> 8, this.posY >> 8);
        if (isBlocking(left) || isBlocking(right) || hitCeiling) {
            this.speedY = 0;

            do {
                this.posY -= 256;
                left = ((Level2)this.next).tileAtPixel((this.posX >> 8) - 1, this.posY >> 8);
                right = ((Level2)this.next).tileAtPixel(this.posX >> 8, this.posY >> 8);
            } while(isBlocking(left) || isBlocking(right));

            this.speedX = 0;
        }

        if (this.isLastFrame()) {
            Level.counters[4]++;
            GameCanvas.screen = 11;
            this.speedX = 0;
            this.speedY = 0;
        }

    }

    /**
     * Starts the crash state once the row three above the feet reaches mapHeight or beyond, then
     * keeps the map scrolled in whole 128-pixel screens.
     */
    void clampView() {
        int headRow = (this.posY >> 11) - 3;
        if (GameCanvas.instance.level.mapHeight <= headRow) {
            this.setAnimation(25);
            this.state = 16;
        }

        // offsetInScreen is the pixel x within its 128-pixel screen; within 3 pixels of either
        // edge, the view is left alone.
        int offsetInScreen = (this.posX & 0x7f00) >> 8;
        if (offsetInScreen >= 4 && offsetInScreen <= 124) {
            // Example: at pixel 140, 142 rounds down to 128, so the map is wanted at -128 in x; y
            // uses the point 16 pixels above the feet.
            int viewX = this.posX + 512 & -32768;
            int viewY = this.posY - 4096 & -32768;
            // The map's position, rounded to the nearest tile, is compared, and scroll is called
            // only when it differs.
            int mapX = this.next.posX + 1024 & -2048;
            int mapY = this.next.posY + 1024 & -2048;
            if (mapX != -viewX || mapY != -viewY) {
                ((Level2)this.next).scroll(-viewX, -viewY);
            }

        }
    }

    private boolean isLedge(int tile) {
        if (tile == 680) {
            return true;
        } else if (tile == 808) {
            return true;
        } else if (tile == 744) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Used for floor and ceiling probes; unlike isObstacle, it accepts 1000 and 616 and not -2.
     */
    static boolean isBlocking(int tile) {
        if (tile == 552) {
            return true;
        } else if (tile == 680) {
            return true;
        } else if (tile == 808) {
            return true;
        } else if (tile == 1000) {
            return true;
        } else {
            return tile == 616 ? true : false;
        }
    }

    /**
     * Used for probes ahead and overhead; a -2 from the tile lookups also counts as an obstacle.
     */
    private boolean isObstacle(int tile) {
        if (tile == 552) {
            return true;
        } else if (tile == 680) {
            return true;
        } else if (tile == 808) {
            return true;
        } else {
            return tile == -2 ? true : false;
        }
    }
}
