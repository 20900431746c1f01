/**
 * One actor class with four behaviours picked by mode at construction: the constructor sets
 * per-mode state in the int and byte slots, and update dispatches on mode. Mode 1 waits in state
 * 13, wakes when the hero comes within 32 pixels, then deals 1000 damage on contact and removes
 * itself after another animation. Mode 2 moves vertically between two stops carrying the hero, and
 * is tagged with typeId 33554432 so a mode 3 object linked by id can read its phase. Mode 3 reacts
 * to input while the hero is near it; mode 4 is a one-shot effect.
 */
class Monster extends Actor {
    /**
     * 1 to 4 pick the update routine; other values make both the setup and update do nothing.
     */
    int mode = 0;
    /**
     * Mode 3 only: the actor shown while the hero stands in the trigger zone, null otherwise.
     */
    Actor shield = null;

    Monster(int mode, int sprite, GameObject parent, int x, int y, byte depth, boolean solid, int value, int tileY, int spawnId) {
        super(sprite, parent, x, y, depth, solid);
        this.mode = mode;
        switch (this.mode) {
            case 1:
                // Aligns x to the start of its 8-pixel tile plus 3 pixels.
                this.posX = (this.posX & -2048) + 768;
                return;
            case 2:
                // Slots 0 and 1 hold the two stops in pixels as value*16-1 and tileY*16-1, so 3
                // gives 47; slot 2 holds spawnId.
                this.setInt(0, value * 16 - 1);
                this.setInt(1, tileY * 16 - 1);
                this.setInt(2, spawnId);

                // spawns holds six (id, y) pairs; the last pair matching spawnId overrides the
                // start y.
                for (int i = 0; i < 6; ++i) {
                    if (Game.stage.spawns[i * 2] == spawnId) {
                        this.posY = Game.stage.spawns[i * 2 + 1] << 8;
                    }
                }

                // Starting past the midpoint of the stops selects phase 3, otherwise phase 0.
                // Stops 47 and 95 give a midpoint of 71, so a start y of 80 begins in phase 3.
                if (this.posY >> 8 > (this.getInt(0) + this.getInt(1)) / 2) {
                    this.setInt(3, 3);
                }

                this.setSequence(0);
                // Mode 3 objects find these by this exact typeId.
                this.typeId = 33554432;
                return;
            case 3:
                // Slot 0 is the linked spawnId, used both to find the mode 2 object and by
                // removeById; byte 15 at zero means ready.
                this.setInt(0, value);
                this.setByte(15, (byte) 0);
                return;
            case 4:
                // Sprite 20 effects get typeId 4; a nonzero value sets flag bit 1.
                if (sprite == 20) {
                    this.typeId = 4;
                }

                this.setInt(0, 0);
                if (value != 0) {
                    this.flags |= 1;
                }

                this.setSequence(0);
        }

    }

    final void update() {
        switch (this.mode) {
            case 1:
                this.updateSeek();
                break;
            case 2:
                this.updateAttack();
                break;
            case 3:
                this.updateSpawn();
                break;
            case 4:
                this.updateFade();
        }

    }

    private void updateSeek() {
        switch (this.state) {
            case 0:
                // Loops the animation from frame 2 instead of restarting.
                if (this.atLastFrame()) {
                    this.frame = 2;
                }

                int[] box = Game.hero.getHitBox();
                // A hero in state 0 gets a box widened 3 pixels left and 2 right.
                if (Game.hero.state == 0) {
                    box[0] -= 768;
                    box[2] += 512;
                }

                if (box[0] <= this.posX && box[2] > this.posX && box[1] <= this.posY && box[3] > this.posY) {
                    int x = this.posX >> 8;
                    int y = this.posY >> 8;
                    Game.hero.takeDamage(1000);
                    Game.hero.sliding = true;
                    // On a fatal hit, plays sequence 27 and sets animTimer to -768 or 768 by which
                    // side of this object the hero is on, with flag bit 1 to match, and sets
                    // moveTimer to -4096.
                    if (Game.hero.health <= 0) {
                        Game.hero.setSequence(27);
                        if (Game.hero.posX < this.posX) {
                            Game.hero.animTimer = -768;
                            Game.hero.flags &= -2;
                        } else {
                            Game.hero.animTimer = 768;
                            Game.hero.flags |= 1;
                        }

                        Game.hero.moveTimer = -4096;
                    }

                    // Switches to sprite 17 and state 11, which removes the object once that
                    // animation ends.
                    this.sprite = SpriteSheet.find(17);
                    this.setSequence(0);
                    this.state = 11;
                }
                break;
            case 11:
                if (this.atLastFrame()) {
                    Game.stage.remove(this);
                }
                break;
            case 13:
                // Wakes when the hero is strictly within 8192 (32 pixels) on both axes. It plays
                // sequence 1, then sequence 2 in state 0 once sequence 1 ends.
                if (Game.hero.posX < this.posX + 8192 && Game.hero.posX > this.posX - 8192 && Game.hero.posY < this.posY + 8192 && Game.hero.posY > this.posY - 8192) {
                    this.setSequence(1);
                    this.state = 24;
                }
                break;
            case 24:
                if (!this.atLastFrame()) {
                    return;
                }

                this.setSequence(2);
                this.state = 0;
        }

    }

    private void updateAttack() {
        int hit = 0;
        // The hero is on board when 0 to 24 pixels right of this x and within 8 pixels vertically.
        // That sets hero flag 8 and zeroes moveTimer.
        if (this.posX <= Game.hero.posX && this.posX + 6144 >= Game.hero.posX && this.posY - 2048 <= Game.hero.posY && this.posY + 2048 >= Game.hero.posY) {
            Game.hero.flags2 |= 8;
            Game.hero.moveTimer = 0;
            hit = 1;
            // Flag 16 is consumed once. The fall since savedY, in 8-pixel units, above 11 ends the
            // level and above 7 costs 1 damage, so 96 pixels gives 12 and 64 gives 8.
            if ((Game.hero.flags2 & 16) != 0) {
                Game.hero.flags2 &= -17;
                int dy = Game.hero.posY - Game.hero.savedY >> 11;
                if (dy > 11) {
                    Game.hero.setSequence(27);
                    Game.hero.state = 17;
                    Game.setPhase(10);
                    Game.levelDone = true;
                    return;
                }

                if (dy > 7) {
                    if (Game.hero.takeDamage(1)) {
                        Game.hero.setSequence(12);
                        Game.hero.state = 11;
                    }

                    return;
                }
            }
        }

        // Slot 3 cycles through six phases: 0 wait, 1 move toward slot 1, 2 arrived, 3 wait, 4
        // move toward slot 0, 5 arrived.
        switch (this.getInt(3)) {
            case 0:
                // A trip starts only when the hero stands in state 0 between 4 and 20 pixels right
                // of this x. The hero rides in state 16.
                if (hit != 0 && Game.hero.state == 0 && this.posX + 1024 <= Game.hero.posX && this.posX + 5120 >= Game.hero.posX) {
                    Game.hero.state = 16;
                    this.setInt(3, 1);
                }
                break;
            case 1:
                // Moves 4 pixels per update with flag 32 set, clamps at the stop and returns a
                // carried hero to state 0.
                this.flags |= 32;
                this.posY += 1024;
                if (this.posY < this.getInt(1) << 8) {
                    break;
                }

                if (hit != 0) {
                    Game.hero.state = 0;
                }

                this.posY = this.getInt(1) << 8;
                this.setInt(3, 2);
                break;
            case 2:
                this.flags &= -33;
                // The next trip is armed only after the hero steps off.
                if (hit == 0) {
                    this.setInt(3, 3);
                }
                break;
            case 3:
                if (hit != 0 && Game.hero.state == 0 && this.posX + 1024 <= Game.hero.posX && this.posX + 5120 >= Game.hero.posX) {
                    Game.hero.state = 16;
                    this.setInt(3, 4);
                }
                break;
            case 4:
                this.flags |= 32;
                this.posY -= 1024;
                if (this.posY >= this.getInt(0) << 8) {
                    break;
                }

                if (hit != 0) {
                    Game.hero.state = 0;
                }

                this.posY = this.getInt(0) << 8;
                this.setInt(3, 5);
                break;
            case 5:
                this.flags &= -33;
                if (hit == 0) {
                    this.setInt(3, 0);
                }
                break;
        }

        // A carried hero's y follows this object.
        if (hit != 0) {
            Game.hero.posY = this.posY;
        }
    }

    private void updateSpawn() {
        // A nonzero byte 15 is a cooldown. It counts down only on updates where the linked mode 2
        // object is in phase 0, 2, 3 or 5, not while it moves. The loop stops at the first match,
        // and with no match the count stays.
        if (this.getByte(15) != 0) {
            int found = 0;

            for (int i = 0; i < 64; ++i) {
                if (Game.stage.objects[i] != null && Game.stage.objects[i].typeId == 33554432 && ((Monster) Game.stage.objects[i]).getInt(2) == this.getInt(0)) {
                    switch (((Monster) Game.stage.objects[i]).getInt(3)) {
                        case 0:
                        case 2:
                        case 3:
                        case 5:
                            this.setByte(15, (byte) (this.getByte(15) - 1));
                        case 1:
                        case 4:
                    }
                    break;
                }
            }
        } else if (this.posX <= Game.hero.posX && this.posX + 4352 >= Game.hero.posX && this.posY - 2048 <= Game.hero.posY && this.posY + 2048 >= Game.hero.posY) {
            if (this.shield == null) {
                // Created once per visit at (11, 96) with no parent; removed on input or when the
                // hero leaves.
                this.shield = new Actor(22, (GameObject) null, 11, 96, (byte) 25, true);
            }

            // On any input bit in this mask, removes the shield, sets phase 2 and hero sequence
            // 26, removes objects with the linked id and starts a 25-step cooldown.
            if ((Game.input & 5472) != 0) {
                if (this.shield != null) {
                    Game.stage.remove(this.shield);
                    this.shield = null;
                }

                Game.setPhase(2);
                Game.hero.setSequence(26);
                Game.hero.state = 11;
                Game.stage.removeById(this.getInt(0));
                this.setByte(15, (byte) 25);
            }

            // Returns so the shield stays while the hero remains in range.
            return;
        }

        if (this.shield != null) {
            Game.stage.remove(this.shield);
            this.shield = null;
        }

    }

    private void updateFade() {
        // Slot 0 is set once the last frame is reached, so that frame shows for one more update
        // before removal.
        if (this.getInt(0) != 0) {
            Game.stage.remove(this);
        } else if (this.atLastFrame()) {
            this.setInt(0, 1);
        }

    }
}
