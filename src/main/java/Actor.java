/**
 * Runs one game object per instance, whether it is a player form, an enemy, a door, a ladder, a
 * stair, a pickup or an exit, chosen by typeId and switched on or off by flags[3]. Each tick()
 * skips inactive, frameless, off-screen or dialog-frozen actors. It then moves the actor through
 * tile collision with moveStep, adds acceleration, and runs a per-type state machine that reacts
 * to animFinished, key input and the controlled actor, which is
 * ActorManager.actors[currentLevel][playerSlot]. setState loads the first frame, the hitbox and
 * the speeds for a state from the Animation tables, and drawAt renders and advances frames, which
 * sets the animFinished flag that the next tick reads. Shared game state is read and written
 * through static GameScreen and ActorManager fields, and load/save move the per-actor record in
 * and out of byte buffers.
 */
public final class Actor {
    public int stateTimer;
    // Positions and speeds are 24.8 fixed point.
    public int posX;
    public int posY;
    /**
     * State number that indexes the animation sequence and the speed table. Player forms encode
     * selectedSlot * 10 + phase below 60 and use 60 and above for shared states.
     */
    public int state = 1;
    /**
     * Frame number inside animation.records, or -1 for no frame, which stops ticking, frame
     * advance and box lookups.
     */
    public int frameId;
    /**
     * Loaded from record bit 32 and written back by save. isPlayerOnStair treats an actor with
     * this set and onGround true as a carrying stair.
     */
    public boolean stairStep;
    /**
     * Read from an unsigned record byte, so it starts between 0 and 255. takeBlow lowers it and
     * compares it with zero to choose hurt or death states.
     */
    public int health;
    public int typeId;
    /**
     * Ticks of invulnerability left. takeHit sets it to 3 and ignores damage while it is non-zero,
     * and tick counts it down.
     */
    public int cooldown;
    /**
     * Tile type found beside the left edge by snapToWallX. moveStep sets it to -1 before moving, 3
     * means a solid tile, and 4 means a solid tile with another solid tile directly above it.
     */
    public int leftTile;
    public int rightTile;
    /**
     * Tile type under or over the hitbox as recorded by snapToWallY. updatePlayer reads it after
     * moveStep in the same tick to detect walking off a floor.
     */
    public int bottomTile;
    public int topTile;
    /**
     * Per-tick displacement in the 24.8 format, so 256 is one pixel. tick adds accelX and accelY
     * after moving and caps downward speedY at 4096, which is 16 pixels a tick.
     */
    public int speedX;
    public int accelX;
    public int speedY;
    public int accelY;
    /**
     * Ticks spent on the current frame. A value of -1 set by requestAnimEnd(true) freezes the
     * animation because advanceFrame returns early on any negative value.
     */
    public byte frameTick;
    public int frameIndex;
    /**
     * General counter used by enemy AI for attack and patrol delays and by player states. reset
     * sets it to -1.
     */
    public int timer;
    /**
     * When set, advanceFrame stays on the last frame at the end of a sequence instead of wrapping
     * to frame 0. setState clears it.
     */
    public boolean holdLast;
    /**
     * Set by advanceFrame when a sequence passes its last frame and cleared by setState. Nearly
     * every state machine waits on it before changing state.
     */
    public boolean animFinished;
    /**
     * Read by setState to negate the new vertical speed. updatePlayer clears it at the start of
     * each of its calls, so only a setState issued right after it is set sees it.
     */
    public boolean climbingDown;
    public boolean dormant;
    /**
     * Patrol length in ticks set by rollAttackDelay, between 10 and 29. Non-aggressive enemies
     * turn around once timer exceeds it.
     */
    int chaseLimit;
    /**
     * Ticks counted while an aggressive enemy patrols. The enemy turns at 32 instead of using
     * chaseLimit.
     */
    int aggroTicks;
    /**
     * Loaded from bit 1 of a record byte. It selects the aggroTicks rule in place of chaseLimit
     * when patrolling.
     */
    boolean aggressive;
    /**
     * Shared sprite data for this typeId, giving frame sequences, durations, 8-byte box records
     * per frame and four speeds per state.
     */
    Animation animation;
    /**
     * Queues the next combo or crouch stage. It is set when fire or down is seen during a stage
     * and consumed when the stage's animation ends.
     */
    boolean attackPending;
    /**
     * Serves two roles. For stair actors it marks that the player is standing on them, and for
     * moving actors moveStep resets it each move to whether any stair is carrying the player.
     */
    boolean onGround;
    /**
     * Two-value marker for a stair actor; 1 means the player was snapped onto the stair and may
     * step off the lower end or over the top by walking the right way.
     */
    byte pushPhase;
    /**
     * Index 0 mirrors the actor horizontally by negating x speeds and box sides, index 1 flips
     * vertical speeds and the drawing, and index 3 makes the actor active. Index 2 is copied,
     * cleared and saved with the others.
     */
    public boolean[] flags;
    /**
     * Body box in pixels relative to the position, as left, top, right, bottom. It is read from
     * the first four bytes of the frame record and mirrored when flags[0] is set.
     */
    public int[] hitbox;
    public byte[] scratch;
    /**
     * Attack box in the same layout as hitbox, built from bytes 4 to 7 of the frame record. It is
     * reused on each call to getAttackBox.
     */
    public int[] attackBox;
    /**
     * Its sign follows the facing flag, and save stores a negative value as bit 16.
     */
    public int facingOffset = 44;
    public int baseOffset = -34;

    /**
     * Allocates the four-entry arrays that the rest of the class indexes without null checks. load
     * or setState must still run before use because animation stays null.
     */
    public Actor() {
        this.climbingDown = false;
        this.dormant = false;
        this.aggressive = false;
        this.attackPending = false;
        this.pushPhase = 0;
        this.onGround = false;
        this.chaseLimit = 0;
        this.aggroTicks = 0;
        this.flags = new boolean[4];
        this.hitbox = new int[4];
        this.scratch = new byte[4];
        this.attackBox = new int[4];
    }

    /**
     * State 0 waits for its animation to end and for the player to touch it, which pushBlocker
     * reports by returning true. State 1 then removes the pickup and restores health to 100 once
     * its own animation ends.
     */
    private void updateHealthPickup() {
        switch (this.state) {
            case 0:
                if (this.animFinished && pushBlocker()) {
                    setState(1, 1);
                    return;
                }
                return;
            case 1:
                if (this.animFinished) {
                    this.flags[3] = false;
                    GameScreen.healthPercent = 100;
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Answers whether the actor may keep walking, meaning solid floor just past its leading edge
     * and no wall at that side. The floor row is one pixel below the hitbox bottom. For example,
     * posX of 100 pixels, hitbox[2] of 10, clearance 16 and tileWidth 16 probe column 126 / 16 =
     * 7. The snapToWallX calls can move posX when a wall already overlaps the hitbox.
     */
    private boolean isPathClear(boolean moving, int clearance) {
        int checkY = ((this.posY >> 8) + this.hitbox[3] + 1) / GameScreen.tileHeight;
        int probeX;
        if (!moving) {
            probeX = ((this.posX >> 8) + this.hitbox[0] - clearance) / GameScreen.tileWidth;
        } else {
            probeX = ((this.posX >> 8) + this.hitbox[2] + clearance) / GameScreen.tileWidth;
            // Probing past the right end of map row 0 counts as no floor, so the walker turns back
            // at the map edge.
            if ((this.posX >> 8) + this.hitbox[2] + clearance >= GameScreen.mapWidths[0] * GameScreen.tileWidth) {
                return false;
            }
        }
        byte type = GameScreen.tileTypeAt(probeX, checkY);
        // Floor is clear only when the tile is exactly type 3. Any other value, including 4,
        // counts as a drop.
        if (type != 3) {
            return false;
        }
        if (moving) {
            if (snapToWallX(1, false)) {
                return false;
            }
        } else if (snapToWallX(-1, false)) {
            return false;
        }
        return true;
    }

    /**
     * Resolves horizontal overlap with solid tiles on one side. It probes the column at the left
     * or right hitbox edge, or one pixel beyond it when force is set, and scans rows from the
     * bottom of the hitbox upward. It stops at the first type 3 tile and places the edge flush
     * against it. It returns true when the recorded type is 3 or higher, so moveStep can zero its
     * horizontal step.
     */
    private boolean snapToWallX(int direction, boolean force) {
        int edgeX = this.posX >> 8;
        if (direction == -1) {
            edgeX += this.hitbox[0];
            if (force) {
                edgeX--;
            }
        } else {
            edgeX += this.hitbox[2];
            if (force) {
                edgeX++;
            }
        }
        // Integer division truncates toward zero, so a pixel edge of -5 would give column 0.
        // Mapping negative edges to -1 keeps the probe off the first column.
        int probeX = edgeX < 0 ? -1 : edgeX / GameScreen.tileWidth;
        // The top row is taken one pixel below the hitbox top, so a tile touching only the top
        // pixel row does not block sideways motion.
        int startRow = ((this.posY >> 8) + this.hitbox[1] + 1) / GameScreen.tileHeight;
        int endRow = ((this.posY >> 8) + this.hitbox[3]) / GameScreen.tileHeight;
        // A forced probe records the last tile read even when nothing blocks.
        boolean blocked = force;
        byte type = 0;
        int probeRow = endRow;
        while (probeRow >= startRow) {
            type = GameScreen.tileTypeAt(probeX, probeRow);
            if (type != 3) {
                probeRow--;
                continue;
            }
            // A solid tile with another solid tile above it inside the scanned rows is reported as
            // type 4, which callers can tell apart from a single step.
            if (probeRow != startRow && GameScreen.tileTypeAt(probeX, probeRow - 1) == 3) {
                type = 4;
            }
            if (direction != -1 && (direction != 0 || !this.flags[0])) {
                // Right-side snap, for example with probeX 7, tileWidth 16 and hitbox[2] 10: posX
                // = (112 - 1 - 10) << 8, so the right edge lands on pixel 111 just left of the
                // tile.
                this.posX = probeX * GameScreen.tileWidth - 1 - this.hitbox[2] << 8;
            } else {
                // Left-side snap places hitbox[0] on the first pixel after the tile, which is
                // (probeX + 1) * tileWidth.
                this.posX = (probeX + 1) * GameScreen.tileWidth - this.hitbox[0] << 8;
            }
            blocked = true;
            break;
        }
        // Non-forced probes that find nothing leave leftTile or rightTile at their earlier value.
        // moveStep relies on this to know which sides still need a forced probe.
        if (blocked) {
            if (direction == -1) {
                this.leftTile = type;
            } else if (direction == 1) {
                this.rightTile = type;
            }
        }
        if (type >= 3) {
            return true;
        }
        return false;
    }

    /**
     * Vertical counterpart of snapToWallX, scanning hitbox columns left to right at the top or
     * bottom row. Only typeId 0 and 1 collide vertically, and other types get false with nothing
     * recorded. Only direction -1 or 1 moves posY, so the -2 used by updatePlayer is a pure
     * ceiling probe that still records topTile.
     */
    private boolean snapToWallY(int direction, boolean force) {
        if (this.typeId > 1) {
            return false;
        }
        int startCol = ((this.posX >> 8) + this.hitbox[0]) / GameScreen.tileWidth;
        int endCol = ((this.posX >> 8) + this.hitbox[2]) / GameScreen.tileWidth;
        int probeY = this.posY >> 8;
        if (direction < 0) {
            probeY += this.hitbox[1];
            if (force) {
                probeY--;
            }
        } else if (direction > 0) {
            probeY += this.hitbox[3];
            if (force) {
                probeY++;
            }
        }
        int probeRow = probeY / GameScreen.tileHeight;
        // A forced probe records the last tile read even when nothing blocks.
        boolean blocked = force;
        byte type = 0;
        int probeCol = startCol;
        while (probeCol <= endCol) {
            type = GameScreen.tileTypeAt(probeCol, probeRow);
            if (type != 3) {
                probeCol++;
                continue;
            }
            if (direction == -1) {
                // Head bump: the hitbox top is placed on the first pixel row below the solid tile.
                this.posY = (probeRow + 1) * GameScreen.tileHeight - this.hitbox[1] << 8;
            } else if (direction == 1) {
                // Landing: the hitbox bottom is placed one pixel above the tile's top row, so the
                // next forced probe one pixel lower sees the floor.
                this.posY = probeRow * GameScreen.tileHeight - 1 - this.hitbox[3] << 8;
            }
            blocked = true;
            break;
        }
        if (blocked) {
            if (direction < 0) {
                this.topTile = type;
            } else if (direction > 0) {
                this.bottomTile = type;
            }
        }
        if (type == 3) {
            return true;
        }
        return false;
    }

    /**
     * Hands control between the two player forms in slots 0 and 1 of the level's actor table. The
     * target copies all four flags and the position, and this actor's flags 2 and 3 are cleared so
     * it stops ticking. Slot 0 gets state selectedSlot * 10 + stateOffset and slot 1 gets state
     * selectedSlot. For example, selectedSlot 2 with switchPlayerActor(0, 9) gives state 29.
     * Nothing happens if the slot is already in control.
     */
    private void switchPlayerActor(int slot, int stateOffset) {
        if (GameScreen.playerSlot != slot) {
            GameScreen.playerSlot = slot;
            Actor target = ActorManager.actors[GameScreen.currentLevel][GameScreen.playerSlot];
            target.flags[0] = this.flags[0];
            target.flags[1] = this.flags[1];
            target.flags[2] = this.flags[2];
            target.flags[3] = this.flags[3];
            target.posX = this.posX;
            target.posY = this.posY;
            target.setState(slot == 0 ? GameScreen.selectedSlot * 10 + stateOffset : GameScreen.selectedSlot, 1);
            this.flags[2] = false;
            this.flags[3] = false;
        }
    }

    /**
     * Attack-form behaviour. Most states return to the normal form when their animation ends.
     * States 3 and 6 form a combo chain in which fire pressed during the swing queues the next
     * stage, 3 goes to 6 and 6 goes to 7, with music cue 1.
     */
    private void updatePlayerAttack() {
        switch (this.state) {
            case 0:
            case 1:
            case 2:
            case 4:
            case 5:
            case 7:
                if (this.animFinished) {
                    switchPlayerActor(0, 0);
                    return;
                }
                return;
            case 3:
                // The end check runs before the fire check, so a press on the same tick as the end
                // is queued for the stage just entered rather than lost.
                if (this.animFinished) {
                    if (this.attackPending) {
                        setState(6, 1);
                        GameScreen.playMusic(1);
                    } else {
                        switchPlayerActor(0, 0);
                    }
                    this.attackPending = false;
                }
                if (isFirePressed()) {
                    this.attackPending = true;
                    return;
                }
                return;
            case 6:
                if (this.animFinished) {
                    if (this.attackPending) {
                        setState(7, 1);
                        GameScreen.playMusic(1);
                    } else {
                        switchPlayerActor(0, 0);
                    }
                    this.attackPending = false;
                }
                if (isFirePressed()) {
                    this.attackPending = true;
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Player behaviour for the normal form. Below 60 the state is selectedSlot * 10 + phase, so
     * switching on state % 10 lets each weapon set share one machine; for example, state 27 with
     * slot 2 selected is phase 7. States 60 to 64 are shared across weapon sets. Phase transitions
     * rely on moveStep having already run this tick, because bottomTile and the landing switch to
     * phase 6 come from it.
     */
    private void updatePlayer() {
        this.climbingDown = false;
        switch (this.state < 60 ? this.state % 10 : this.state) {
            case 0:
                // Input order sets priority: fire, then up, then down, then sideways, then
                // falling. Only the first match acts in a tick.
                if (isFirePressed()) {
                    switchPlayerActor(1, 0);
                    GameScreen.playMusic(1);
                    this.timer = 0;
                    return;
                } else if (isUpKey(true)) {
                    setState((GameScreen.selectedSlot * 10) + 2, 1);
                    // requestAnimEnd must follow setState, because setState clears holdLast.
                    requestAnimEnd(false);
                    this.timer = 0;
                    return;
                } else if (isDownKey(true) && !isPlayerOnStair()) {
                    this.attackPending = true;
                    setState((GameScreen.selectedSlot * 10) + 7, 1);
                    requestAnimEnd(false);
                    this.timer = 0;
                    return;
                } else if (isLeftOrRightKey(true)) {
                    // this.state + 1 is the walk phase of the current weapon set.
                    // orientAndSetState sets facing before loading speeds so speedX gets the right
                    // sign.
                    orientAndSetState(this.state + 1, 44);
                    this.timer = 0;
                    return;
                } else if (!snapToWallY(1, true) && !isPlayerOnStair()) {
                    setState((GameScreen.selectedSlot * 10) + 4, 1);
                    return;
                } else {
                    return;
                }
            case 1:
                if (isDownKey(true) && !isPlayerOnStair()) {
                    this.attackPending = true;
                    setState(this.state + 7, 1);
                    return;
                }
                // Walking stops when the key for the current facing is no longer set in prevKeys,
                // unless inputLockTimer is still running, for example during a door sequence that
                // forces a walk.
                if (this.flags[0]) {
                    if (!isLeftKey(false) && GameScreen.inputLockTimer == 0) {
                        setState(GameScreen.selectedSlot * 10, 1);
                    }
                } else if (!isRightKey(false) && GameScreen.inputLockTimer == 0) {
                    setState(GameScreen.selectedSlot * 10, 1);
                }
                // bottomTile comes from this tick's moveStep. Anything but type 3 beneath, with no
                // stair carrying the player, starts phase 4.
                if (this.bottomTile != 3 && !this.onGround) {
                    setState((GameScreen.selectedSlot * 10) + 4, 1);
                    return;
                }
                return;
            case 2:
                if (this.animFinished) {
                    setState(this.state + 1, 1);
                    return;
                }
                return;
            case 3:
            case 4:
                if (this.animFinished) {
                    setState(this.state + 1, 1);
                    return;
                }
                return;
            // Phase 5 leaves by the landing in moveStep, which sets phase 6 when a downward snap
            // hits solid ground.
            case 5:
            default:
                return;
            case 6:
                if (this.animFinished) {
                    setState(GameScreen.selectedSlot * 10, 1);
                    return;
                }
                return;
            case 7:
                if (this.animFinished) {
                    if (this.attackPending) {
                        setState(this.state + 1, 1);
                        return;
                    } else {
                        setState(GameScreen.selectedSlot * 10, 1);
                        return;
                    }
                } else {
                    return;
                }
            // At the end of phase 8 the player drops back to phase 7. If the ceiling probe one
            // pixel above the hitbox finds solid tile, the player goes straight back to phase 8,
            // so the two alternate until the space above is clear.
            case 8:
                if (this.animFinished) {
                    setState(this.state - 1, 1);
                    this.attackPending = false;
                    if (snapToWallY(-2, true)) {
                        setState(this.state + 1, 1);
                        this.attackPending = true;
                        return;
                    }
                    return;
                }
                return;
            case 9:
                if (this.animFinished) {
                    // Phase 9 is entered from takeHit. Health above zero resumes phase 0, and
                    // otherwise the chain 62, 63, 64 leads to the game-over screen.
                    if (GameScreen.healthPercent > 0) {
                        setState(GameScreen.selectedSlot * 10, 1);
                        return;
                    } else {
                        setState(62, 1);
                        return;
                    }
                } else {
                    return;
                }
            case 60:
                // climbingDown is set before setState(61) so the state's vertical speed is negated
                // for a downward climb.
                if (isUpKey(true)) {
                    this.climbingDown = false;
                    setState(61, 1);
                    this.timer = 0;
                    return;
                } else if (isDownKey(true)) {
                    this.climbingDown = true;
                    setState(61, 1);
                    this.timer = 0;
                    return;
                } else {
                    return;
                }
            case 61:
                // isUpOrDownKey(true) reads prevKeys, so climbing continues only while one of
                // those bits stays set.
                if (!isUpOrDownKey(true)) {
                    setState(60, 1);
                    this.timer = 0;
                    return;
                }
                return;
            case 62:
            case 63:
                if (this.animFinished) {
                    setState(this.state + 1, 1);
                    return;
                }
                return;
            case 64:
                if (this.animFinished) {
                    GameScreen.showGameOver();
                    return;
                }
                return;
        }
    }

    /**
     * Ladder logic. While the player overlaps the ladder horizontally and vertically, up or down
     * in phase 0 of the normal form starts climbing state 60 and centres the player on the
     * ladder's x. Sideways input in state 60 turns the player and drops into phase 4.
     */
    private void grabOrLeaveLadder() {
        if (this.flags[3]) {
            Actor other = ActorManager.actors[GameScreen.currentLevel][GameScreen.playerSlot];
            // The vertical test needs the ladder's origin at or below the player's box top, and
            // the ladder's box top at or above the player's origin.
            if (this.posY >= other.posY + (other.hitbox[1] << 8) && this.posY + (this.hitbox[1] << 8) <= other.posY) {
                if (this.posX > other.posX) {
                    // Contact bound from the left side, for example with the ladder at 100 pixels,
                    // hitbox[0] of -4 and player hitbox[2] of 6: boundX is 90 pixels, and any
                    // player x past it means the boxes touch.
                    int boundX = this.posX + ((this.hitbox[0] - other.getHitbox()[2]) << 8);
                    if (other.posX > boundX) {
                        if ((isUpKey(true) || isDownKey(true)) && GameScreen.playerSlot == 0 && other.state % 10 == 0) {
                            other.setState(60, 1);
                            other.posX = this.posX;
                        }
                        if (isLeftOrRightKey(true) && other.state == 60) {
                            other.setFacing(isLeftKey(true));
                            other.setState((GameScreen.selectedSlot * 10) + 4, 1);
                        }
                    }
                    return;
                }
                int boundX = this.posX + ((this.hitbox[2] - other.getHitbox()[0]) << 8);
                if (other.posX < boundX) {
                    if ((isUpKey(true) || isDownKey(true)) && GameScreen.playerSlot == 0 && other.state % 10 == 0) {
                        other.setState(60, 1);
                        other.posX = this.posX;
                    }
                    if (isLeftOrRightKey(true) && other.state == 60) {
                        other.setFacing(isLeftKey(true));
                        other.setState((GameScreen.selectedSlot * 10) + 4, 1);
                    }
                }
            }
        }
    }

    private void updateLadder() {
        grabOrLeaveLadder();
    }

    /**
     * Stair carrying for the controlled actor. While the player is below the stair's box top and
     * less than 19 pixels above its origin, and not in phase 3 or 8, the player's x relative to
     * the stair chooses a step 4 or 12 pixels high. The player is snapped onto it, and onGround is
     * marked so isPlayerOnStair reports support. side picks one of two mirrored layouts. For
     * example, with side 0, facing flag clear, stair at x 100 px and player at 94 px, 102 lies in
     * (100, 108], so the player moves to x 96 px, 4 px above the stair origin.
     */
    private void handleOverlap(int side) {
        if (!this.flags[3]) {
            return;
        }
        Actor other = ActorManager.actors[GameScreen.currentLevel][GameScreen.playerSlot];
        if (other.state % 10 != 8 && other.state % 10 != 3) {
            if (this.posY > other.posY + (other.hitbox[1] << 8) && this.posY - 4864 < other.posY) {
                this.pushPhase = 0;
                if (side == 0) {
                    if (this.pushPhase == 0) {
                        if (!other.flags[0]) {
                            if (other.posX + 2048 > this.posX && other.posX + 2048 <= this.posX + 2048) {
                                other.posX = this.posX + 1024 - 2048;
                                other.posY = this.posY - 1024;
                                this.onGround = true;
                            } else if (other.posX + 2048 > this.posX + 2048 && other.posX + 2048 < this.posX + 4096) {
                                other.posX = this.posX + 3072 - 2048;
                                other.posY = this.posY - 3072;
                                this.pushPhase = 1;
                                this.onGround = true;
                            }
                        } else if (other.posX + 2048 > this.posX - 1024 && other.posX + 2048 <= this.posX + 2048) {
                            other.posX = this.posX + 1024 - 2048;
                            other.posY = this.posY - 1024;
                            this.pushPhase = 1;
                            this.onGround = true;
                        } else if (other.posX + 2048 > this.posX + 2048 && other.posX + 2048 < this.posX + 5632) {
                            other.posX = this.posX + 3072 - 2048;
                            other.posY = this.posY - 3072;
                            this.onGround = true;
                        }
                    }
                    // Exit moves from a snapped position happen when the player is in phase 1
                    // facing the matching way. From the low step the player goes 12 px sideways
                    // and 2 px above the stair origin, and onGround clears. From the high step the
                    // player goes 18 px up onto the top.
                    if (this.pushPhase == 1) {
                        if (other.posY == this.posY - 1024) {
                            if (other.flags[0] && other.state % 10 == 1) {
                                other.posX = this.posX - 3072;
                                other.posY = this.posY - 512;
                                this.pushPhase = 0;
                                this.onGround = false;
                            }
                            return;
                        }
                        if (other.posY == this.posY - 3072 && !other.flags[0] && other.state % 10 == 1) {
                            other.posX = this.posX + 4096 - 2048;
                            other.posY = this.posY - 4608;
                            this.pushPhase = 0;
                        }
                    }
                    return;
                }
                if (this.pushPhase == 0) {
                    if (other.flags[0]) {
                        if (other.posX - 2048 > this.posX && other.posX - 2048 < this.posX + 2048) {
                            other.posX = this.posX + 1024 + 2048;
                            other.posY = this.posY - 3072;
                            this.pushPhase = 1;
                            this.onGround = true;
                        } else if (other.posX - 2048 >= this.posX + 2048 && other.posX - 2048 < this.posX + 4096) {
                            other.posX = this.posX + 3072 + 2048;
                            other.posY = this.posY - 1024;
                            this.onGround = true;
                        }
                    } else if (other.posX - 2048 > this.posX + 2048 && other.posX - 2048 < this.posX + 4096) {
                        other.posX = this.posX + 3072 + 2048;
                        other.posY = this.posY - 1024;
                        this.pushPhase = 1;
                        this.onGround = true;
                    } else if (other.posX - 2048 > this.posX - 2048 && other.posX - 2048 <= this.posX + 2048) {
                        other.posX = this.posX + 1024 + 2048;
                        other.posY = this.posY - 3072;
                        this.onGround = true;
                    }
                }
                if (this.pushPhase == 1) {
                    if (other.posY == this.posY - 1024) {
                        if (!other.flags[0] && other.state % 10 == 1) {
                            other.posX = this.posX + 4096 + 2048;
                            other.posY = this.posY - 512;
                            this.pushPhase = 0;
                            this.onGround = false;
                        }
                        return;
                    }
                    if (other.posY == this.posY - 3072 && other.flags[0] && other.state % 10 == 1) {
                        other.posX = this.posX + 2048;
                        other.posY = this.posY - 4608;
                        this.pushPhase = 0;
                    }
                }
                return;
            }
            // Outside the vertical band the stair stops reporting the player as carried.
            this.onGround = false;
        }
    }

    /**
     * The stair's state, 0 or 1, chooses which mirrored step layout handleOverlap applies.
     */
    private void updateStair() {
        switch (this.state) {
            case 0:
                handleOverlap(0);
                return;
            case 1:
                handleOverlap(1);
                return;
            default:
                return;
        }
    }

    /**
     * Enemy type 8. While dialogIndex is 3 there is no combat, and the approaching player, within
     * 22 px horizontally and 60 px vertically in phase 0 or 1, is stopped and a dialog opens.
     * Otherwise contact damage is applied, a blow is checked, and the attack sequence runs until
     * death state 9 activates level actor 2 or 3 for the next step.
     */
    private void updateGuardAttack() {
        int level = GameScreen.currentLevel;
        Actor other = ActorManager.actors[level][GameScreen.playerSlot];
        if (GameScreen.dialogIndex == 3) {
            if (Math.abs(this.posX - other.posX) <= 5632) {
                if (isWithinVerticalRange(15360) && other.state % 10 <= 1) {
                    other.setState(GameScreen.selectedSlot * 10, 1);
                    GameScreen.showingDialog = true;
                    return;
                }
                return;
            }
            return;
        }
        boolean hit = other.overlapsEntity(this);
        // The player takes damage when this actor's attack box overlaps the player's body and the
        // player is in the attack form, or is standing, walking or in phase 7 or 8. takeHit's
        // cooldown stops repeat hits on consecutive ticks.
        if (hit && (GameScreen.playerSlot == 1 || other.state % 10 <= 1 || (other.state % 10 <= 8 && other.state % 10 >= 7))) {
            other.takeHit(12);
        }
        switch (this.state) {
            case 0:
                // A blow taken this tick has already changed state, so the attack timer is
                // skipped.
                if (!takeBlow(other)) {
                    if (this.animFinished && isNearPlayerX()) {
                        this.timer++;
                        // The attack starts once more than 16 ticks pass with the player within
                        // 264 px horizontally, which isNearPlayerX tests, and 60 px vertically.
                        if (isWithinVerticalRange(15360) && this.timer > 16) {
                            setState(this.state + 1, 1);
                            this.timer = 0;
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            case 1:
                if (this.animFinished) {
                    // Adds 2 to a random remainder modulo 6 to choose the follow-up state and sets
                    // a 12-step shake on both axes.
                    setState((Math.abs(GameScreen.random.nextInt()) % 6) + 2, 1);
                    ActorManager.bounceY = 12;
                    ActorManager.bounceX = 12;
                    return;
                }
                return;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 8:
                if (this.animFinished) {
                    setState(0, 1);
                }
                return;
            case 7:
                if (this.animFinished) {
                    setState(this.state + 1, 1);
                    return;
                }
                return;
            case 9:
                if (this.animFinished) {
                    // The actor activated on death depends on whether weapon 2 is already
                    // unlocked, slot 2 before and slot 3 after.
                    if (!GameScreen.weaponUnlocked[2]) {
                        ActorManager.actors[level][2].flags[3] = true;
                    } else {
                        ActorManager.actors[level][3].flags[3] = true;
                    }
                    this.flags[3] = false;
                    if (GameScreen.dialogIndex == GameScreen.stageEnds[0]) {
                        GameScreen.showingDialog = true;
                        return;
                    }
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Enemy type 21, following the same outline as updateGuardAttack with dialog index 7 and
     * contact damage 14. The idle state chooses between two attacks at random: state 1, which
     * shakes the screen and ends in 2, or the chain 3, 4, 5, 6.
     */
    private void updateHunterAttack() {
        int level = GameScreen.currentLevel;
        Actor other = ActorManager.actors[level][GameScreen.playerSlot];
        if (GameScreen.dialogIndex == 7) {
            if (Math.abs(this.posX - other.posX) <= 5632) {
                if (isWithinVerticalRange(15360) && other.state % 10 <= 1) {
                    other.setState(GameScreen.selectedSlot * 10, 1);
                    GameScreen.showingDialog = true;
                    return;
                }
                return;
            }
            return;
        }
        boolean hit = other.overlapsEntity(this);
        if (hit && (GameScreen.playerSlot == 1 || other.state % 10 <= 1 || (other.state % 10 <= 8 && other.state % 10 >= 7))) {
            other.takeHit(14);
        }
        switch (this.state) {
            case 0:
                if (!takeBlow(other)) {
                    if (this.animFinished && isNearPlayerX()) {
                        this.timer++;
                        if (isWithinVerticalRange(15360) && this.timer > 16) {
                            if (Math.abs(GameScreen.random.nextInt()) % 2 == 0) {
                                setState(1, 1);
                            } else {
                                setState(3, 1);
                            }
                            this.timer = 0;
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            case 1:
                if (this.animFinished) {
                    setState(2, 1);
                    ActorManager.bounceY = 12;
                    ActorManager.bounceX = 12;
                    return;
                }
                return;
            case 2:
            case 6:
                if (this.animFinished) {
                    setState(0, 1);
                    return;
                }
                return;
            case 3:
            case 4:
            case 5:
                if (this.animFinished) {
                    setState(this.state + 1, 1);
                    return;
                }
                return;
            // Death state 7 activates slot 2 or slot 3 depending on weapon 3, deactivates this
            // actor and opens a dialog at stage end 1.
            case 7:
                if (this.animFinished) {
                    if (!GameScreen.weaponUnlocked[3]) {
                        ActorManager.actors[level][2].flags[3] = true;
                    } else {
                        ActorManager.actors[level][3].flags[3] = true;
                    }
                    this.flags[3] = false;
                    if (GameScreen.dialogIndex == GameScreen.stageEnds[1]) {
                        GameScreen.showingDialog = true;
                        return;
                    }
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Enemy type 23, with dialog index 11 and contact damage 16. In states 0 to 5 pushBlocker
     * makes it a solid body the player cannot walk through. takeBlow sends it to death state 6,
     * which unlocks progression through slot 2 or 3 depending on weapon 4.
     */
    private void updateBruteAttack() {
        int level = GameScreen.currentLevel;
        Actor other = ActorManager.actors[level][GameScreen.playerSlot];
        if (GameScreen.dialogIndex == 11) {
            if (Math.abs(this.posX - other.posX) <= 5632) {
                if (isWithinVerticalRange(15360) && other.state % 10 <= 1) {
                    other.setState(GameScreen.selectedSlot * 10, 1);
                    GameScreen.showingDialog = true;
                    return;
                }
                return;
            }
            return;
        }
        boolean hit = other.overlapsEntity(this);
        if (hit && (GameScreen.playerSlot == 1 || other.state % 10 <= 1 || (other.state % 10 <= 8 && other.state % 10 >= 7))) {
            other.takeHit(16);
        }
        switch (this.state) {
            case 0:
                pushBlocker();
                if (!takeBlow(other)) {
                    if (this.animFinished && isNearPlayerX()) {
                        this.timer++;
                        if (isWithinVerticalRange(15360) && this.timer > 16) {
                            setState(1, 1);
                            this.timer = 0;
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            case 1:
                pushBlocker();
                if (this.animFinished) {
                    // Adds 2 to a random remainder modulo 4 to choose one of the attack states
                    // that return to 0.
                    setState((Math.abs(GameScreen.random.nextInt()) % 4) + 2, 1);
                    return;
                }
                return;
            case 2:
            case 3:
            case 4:
            case 5:
                pushBlocker();
                if (this.animFinished) {
                    setState(0, 1);
                    return;
                }
                return;
            case 6:
                if (this.animFinished) {
                    if (!GameScreen.weaponUnlocked[4]) {
                        ActorManager.actors[level][2].flags[3] = true;
                    } else {
                        ActorManager.actors[level][3].flags[3] = true;
                    }
                    this.flags[3] = false;
                    if (GameScreen.dialogIndex == GameScreen.stageEnds[2]) {
                        GameScreen.showingDialog = true;
                        return;
                    }
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Enemy type 22. Its dialog trigger reaches 90 px horizontally and contact damage is 18.
     * Attack state 1 shakes the screen immediately when it picks 2, and when it picks 3 the shake
     * comes at the end of 3 before the chain 4, 5, 6. Death state 7 activates slot 3 and sets
     * bossDead, which load later uses to reactivate type 19 state 6.
     */
    private void updateBossAttack() {
        int level = GameScreen.currentLevel;
        Actor other = ActorManager.actors[level][GameScreen.playerSlot];
        if (GameScreen.dialogIndex == 15) {
            if (Math.abs(this.posX - other.posX) <= 23040) {
                if (isWithinVerticalRange(15360) && other.state % 10 <= 1) {
                    other.setState(GameScreen.selectedSlot * 10, 1);
                    GameScreen.showingDialog = true;
                    return;
                }
                return;
            }
            return;
        }
        boolean hit = other.overlapsEntity(this);
        if (hit && (GameScreen.playerSlot == 1 || other.state % 10 <= 1 || (other.state % 10 <= 8 && other.state % 10 >= 7))) {
            other.takeHit(18);
        }
        switch (this.state) {
            case 0:
                if (!takeBlow(other)) {
                    if (this.animFinished && isNearPlayerX()) {
                        this.timer++;
                        if (isWithinVerticalRange(15360) && this.timer > 16) {
                            setState(this.state + 1, 1);
                            this.timer = 0;
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            case 1:
                if (this.animFinished) {
                    int next = (Math.abs(GameScreen.random.nextInt()) % 2) + 2;
                    setState(next, 1);
                    if (next == 2) {
                        ActorManager.bounceY = 12;
                        ActorManager.bounceX = 12;
                    }
                    return;
                }
                return;
            case 2:
            case 6:
                if (this.animFinished) {
                    setState(0, 1);
                    return;
                }
                return;
            case 3:
                if (this.animFinished) {
                    ActorManager.bounceY = 12;
                    ActorManager.bounceX = 12;
                    setState(this.state + 1, 1);
                    return;
                }
                return;
            case 4:
            case 5:
                if (this.animFinished) {
                    setState(this.state + 1, 1);
                    return;
                }
                return;
            case 7:
                if (this.animFinished) {
                    ActorManager.actors[level][3].flags[3] = true;
                    this.flags[3] = false;
                    GameScreen.bossDead = true;
                    if (GameScreen.dialogIndex == GameScreen.stageEnds[3]) {
                        GameScreen.showingDialog = true;
                        return;
                    }
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Enemy type 24, with dialog index 20 in a 60 px range and contact damage 20. Idle state 0
     * attacks when the player is within 80 px horizontally and 10 px vertically, is not in a 60+
     * state, and sits on the side the facing ternary requires: flags[0] false when the player is
     * to the left and true when to the right. Otherwise it patrols in state 3 after a short turn
     * in state 2.
     */
    private void updateStalkerAttack() {
        int level = GameScreen.currentLevel;
        Actor other = ActorManager.actors[level][GameScreen.playerSlot];
        if (GameScreen.dialogIndex == 20) {
            if (Math.abs(this.posX - other.posX) <= 15360) {
                if (isWithinVerticalRange(15360) && other.state % 10 <= 1) {
                    other.setState(GameScreen.selectedSlot * 10, 1);
                    GameScreen.showingDialog = true;
                    return;
                }
                return;
            }
            return;
        }
        boolean hit = other.overlapsEntity(this);
        if (hit && (GameScreen.playerSlot == 1 || other.state % 10 <= 1 || (other.state % 10 <= 8 && other.state % 10 >= 7))) {
            other.takeHit(20);
        }
        switch (this.state) {
            case 0:
                pushBlocker();
                if (!takeBlow(other)) {
                    if (this.animFinished && isNearPlayerX()) {
                        this.timer++;
                        if (Math.abs(this.posX - other.posX) <= 20480 && isWithinVerticalRange(2560) && other.state < 60
                                && (this.posX - other.posX > 0 ? !this.flags[0] : this.flags[0])) {
                            if (this.timer > 16) {
                                // A random remainder below 2 out of 5 picks the state 1 attack.
                                // Otherwise a new patrol length is rolled and state 2 leads into
                                // patrol.
                                int decision = Math.abs(GameScreen.random.nextInt()) % 5;
                                if (decision <= 1) {
                                    setState(1, 1);
                                } else {
                                    rollAttackDelay();
                                    setState(2, 1);
                                }
                                this.timer = 0;
                            }
                            return;
                        }
                        // Out of range, the enemy stops idling after more than 8 ticks.
                        if (this.timer > 8) {
                            rollAttackDelay();
                            setState(2, 1);
                            this.timer = 0;
                        }
                    }
                    return;
                }
                return;
            case 1:
            case 5:
            case 6:
                pushBlocker();
                if (this.animFinished) {
                    setState(0, 1);
                    return;
                }
                return;
            case 2:
                if (this.animFinished) {
                    setState(3, 1);
                    return;
                }
                return;
            case 3:
                pushBlocker();
                if (!takeBlow(other) && isNearPlayerX()) {
                    // While patrolling, meeting the player in range and on the required side
                    // starts state 4 or 5 at random.
                    if (Math.abs(this.posX - other.posX) <= 20480 && (this.posX - other.posX > 0 ? !this.flags[0] : this.flags[0])) {
                        int decision = Math.abs(GameScreen.random.nextInt()) % 2;
                        if (decision == 0) {
                            setState(4, 1);
                        } else {
                            setState(5, 1);
                        }
                        this.timer = 0;
                        return;
                    }
                    this.timer++;
                    if (this.aggressive) {
                        this.aggroTicks++;
                    }
                    // Without aggression the patrol turns after chaseLimit ticks, and with it
                    // after 32 aggroTicks. setFacing flips the speeds before state 5 so the walk
                    // continues the other way.
                    if ((!this.aggressive && this.timer > this.chaseLimit) || (this.aggressive && this.aggroTicks >= 32)) {
                        setFacing(!this.flags[0]);
                        setState(5, 1);
                        this.timer = 0;
                        this.aggroTicks = 0;
                        return;
                    }
                    return;
                }
                return;
            case 4:
                if (this.animFinished) {
                    setState(5, 1);
                    return;
                }
                return;
            case 7:
                if (this.animFinished) {
                    // Death deactivates this actor and marks the level cleared, which load uses to
                    // deactivate type 0 and activate type 20.
                    this.flags[3] = false;
                    GameScreen.levelCleared = true;
                    if (GameScreen.dialogIndex == GameScreen.stageEnds[4]) {
                        GameScreen.showingDialog = true;
                        return;
                    }
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * True when the player is less than 264 px away horizontally in 24.8 terms. It gates most
     * enemy thinking, so distant enemies stay idle.
     */
    private boolean isNearPlayerX() {
        return Math.abs(this.posX - ActorManager.actors[GameScreen.currentLevel][GameScreen.playerSlot].posX) < 67584;
    }

    /**
     * Inclusive vertical distance test against the controlled actor, with range in 24.8 units;
     * 15360 is 60 px and 2560 is 10 px.
     */
    private boolean isWithinVerticalRange(int range) {
        return Math.abs(this.posY - ActorManager.actors[GameScreen.currentLevel][GameScreen.playerSlot].posY) <= range;
    }

    /**
     * Detects this actor being struck by a player form. It counts only while the attack form is in
     * control and the player's state is at most 7. The striking actor comes from
     * ActorManager.findOverlap and must have typeId 0 or 1. The reaction depends on this actor's
     * typeId, and true means the tick was spent on the hit so callers skip their AI.
     */
    private boolean takeBlow(Actor player) {
        Actor hit = ActorManager.findOverlap(this);
        if (player.state <= 7 && GameScreen.playerSlot != 0) {
            if (hit == null) {
                return false;
            }
            if (hit.typeId > 1) {
                return false;
            }
            switch (hit.typeId) {
                case 1:
                    // A type 1 striker deals selectedSlot + 1 damage and starts the hit effect 72
                    // px behind or 39 px ahead of it by facing, 58 px above its origin. For
                    // example, slot 2 deals 3. A type 0 striker sets health to 0.
                    this.health -= GameScreen.selectedSlot + 1;
                    this.animation.start((hit.posX >> 8) + (hit.flags[0] ? -72 : 39), (hit.posY >> 8) - 58, hit.flags[0]);
                    break;
                default:
                    this.health = 0;
                    break;
            }
            switch (this.typeId) {
                case 2:
                case 3:
                case 4:
                case 5:
                case 25:
                case 26:
                case 28:
                    if (this.health <= 0) {
                        setState(4, 1);
                        return true;
                    }
                    ActorManager.bounceY = 6;
                    ActorManager.bounceX = 6;
                    // If the ternary finds the actor facing the wrong way for the striker's side,
                    // it turns first so the hurt state's speeds push it the other way.
                    if (this.posX - hit.posX > 0 ? this.flags[0] : !this.flags[0]) {
                        setFacing(!this.flags[0]);
                    }
                    setState(3, 1);
                    return true;
                case 8:
                    if (this.health <= 0) {
                        GameScreen.flashing = true;
                        ActorManager.bounceY = 18;
                        ActorManager.bounceX = 18;
                        setState(9, 1);
                        return true;
                    }
                    // A non-fatal hit on these types only queues a screen flash, with no hurt
                    // state.
                    GameScreen.queueFlash(16777215);
                    return true;
                case 12:
                    ActorManager.bounceY = 6;
                    ActorManager.bounceX = 6;
                    if (this.health <= 0) {
                        setState(3, 1);
                        return true;
                    }
                    // Three-step health rule, for example health 12 with selectedSlot 2 drops to
                    // 9, below 10, so the actor goes to state 2. At 0 or below it goes to state 3.
                    if (this.health < 10) {
                        setState(2, 1);
                        return true;
                    }
                    setState(1, 1);
                    return true;
                case 21:
                case 22:
                    if (this.health <= 0) {
                        GameScreen.flashing = true;
                        ActorManager.bounceY = 18;
                        ActorManager.bounceX = 18;
                        setState(7, 1);
                        return true;
                    }
                    GameScreen.queueFlash(16777215);
                    return true;
                case 23:
                    if (this.health <= 0) {
                        GameScreen.flashing = true;
                        ActorManager.bounceY = 18;
                        ActorManager.bounceX = 18;
                        // On death, type 23 breaks out of the switch into setState(6), its death
                        // state, after the flash and shake.
                        break;
                    }
                    GameScreen.queueFlash(16777215);
                    return true;
                case 24:
                    if (this.health <= 0) {
                        GameScreen.flashing = true;
                        ActorManager.bounceY = 18;
                        ActorManager.bounceX = 18;
                        setState(7, 1);
                        return true;
                    }
                    // A non-fatal hit on type 24 falls through to state 6, which
                    // updateStalkerAttack returns to 0 when it ends.
                    break;
                case 27:
                    if (this.health <= 0) {
                        setState(5, 1);
                        return true;
                    }
                    ActorManager.bounceY = 6;
                    ActorManager.bounceX = 6;
                    // When type 27 was facing the wrong way it turns and goes to state 4. When it
                    // was already facing correctly, a random remainder below 2 out of 6 chooses
                    // state 3 instead.
                    if (this.posX - hit.posX > 0 ? this.flags[0] : !this.flags[0]) {
                        setFacing(!this.flags[0]);
                    } else if (Math.abs(GameScreen.random.nextInt()) % 6 < 2) {
                        setState(3, 1);
                        return true;
                    }
                    setState(4, 1);
                    return true;
                default:
                    return true;
            }
            setState(6, 1);
            return true;
        }
        return false;
    }

    /**
     * Box test in pixels. The given box sits relative to (x, y), this actor's hitbox sits relative
     * to its own position, and extra widens the test on every side. A box with equal left and
     * right, such as the all-zero box getAttackBox returns for a frame with no data, never
     * overlaps.
     */
    private boolean overlapsBox(int x, int y, int[] box, int extra) {
        if (box[0] == box[2]) {
            return false;
        }
        int[] my = this.getHitbox();
        // Offsets are taken in 24.8 and then shifted, so for example a 1280 difference becomes 5
        // px.
        int dx = (x - this.posX) >> 8;
        int dy = (y - this.posY) >> 8;
        if (dx + box[0] > my[2] + extra || dy + box[1] > my[3] + extra) {
            return false;
        }
        if (dx + box[2] >= my[0] - extra && dy + box[3] >= my[1] - extra) {
            return true;
        }
        return false;
    }

    /**
     * Tests the given actor's attack box against this actor's body box. Calls like
     * other.overlapsEntity(this) therefore check whether this actor's attack reaches the player.
     */
    final boolean overlapsEntity(Actor actor) {
        return overlapsBox(actor.posX, actor.posY, actor.getAttackBox(), 0);
    }

    /**
     * Scans the current level's actors from the last down to index 2, skipping the two player
     * slots. It returns true at the first one that has stairStep set and is marking the player as
     * carried.
     */
    private static boolean isPlayerOnStair() {
        int level = GameScreen.currentLevel;
        int count = ActorManager.actors[level].length;
        for (int i = count - 1; i > 1; i--) {
            Actor item = ActorManager.actors[level][i];
            if (item.stairStep && item.onGround) {
                return true;
            }
        }
        return false;
    }

    /**
     * Makes an active actor a solid body for the controlled player. When the vertical extents
     * overlap and the player is not in a 60+ state, the player is pushed out on the side it came
     * from. Returns true on contact, which doors, pickups and items use as a touch test.
     */
    private boolean pushBlocker() {
        if (this.flags[3]) {
            int level = GameScreen.currentLevel;
            Actor other = ActorManager.actors[level][GameScreen.playerSlot];
            if (other.state >= 60 || this.posY + (this.hitbox[1] << 8) > other.posY + (other.hitbox[3] << 8) || this.posY + (this.hitbox[3] << 8) < other.posY + (other.hitbox[1] << 8)) {
                return false;
            }
            if (this.posX > other.posX) {
                int left = this.posX + ((this.hitbox[0] - other.getHitbox()[2]) << 8);
                if (other.posX > left) {
                    int diff = other.posX - left;
                    // Deep overlap moves the player 8 px out per tick, less its own speedX, so it
                    // cannot walk in. Shallow overlap snaps straight to the boundary; for example
                    // a 5 px overlap, 1280, is under 2048. snapToWallX then stops the push from
                    // ending inside a wall.
                    if (diff > 2048) {
                        other.posX -= 2048 + other.speedX;
                    } else {
                        other.posX = left;
                    }
                    other.snapToWallX(-1, false);
                    return true;
                }
            } else {
                int right = this.posX + ((this.hitbox[2] - other.getHitbox()[0]) << 8);
                if (other.posX < right) {
                    int diff = right - other.posX;
                    if (diff > 2048) {
                        other.posX += 2048 - other.speedX;
                    } else {
                        other.posX = right;
                    }
                    other.snapToWallX(1, false);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds the attack box from bytes 4 to 7 of the current frame's 8-byte record. It is zeroed
     * first, so frame -1 or missing records give a zero-width box. When mirrored, the sides swap
     * and negate; for example left 5 and right 20 become left -20 and right -5.
     */
    private int[] getAttackBox() {
        byte[] bytes = this.animation.records;
        for (int i = 0; i < 4; i++) {
            this.attackBox[i] = 0;
        }
        if (!(this.frameId == -1 || bytes == null)) {
            this.attackBox[1] = bytes[(this.frameId * 8) + 4 + 1];
            this.attackBox[3] = bytes[(this.frameId * 8) + 4 + 3];
            if (this.flags[0]) {
                this.attackBox[0] = -bytes[(this.frameId * 8) + 4 + 2];
                this.attackBox[2] = -bytes[(this.frameId * 8) + 4 + 0];
            } else {
                this.attackBox[0] = bytes[(this.frameId * 8) + 4 + 0];
                this.attackBox[2] = bytes[(this.frameId * 8) + 4 + 2];
            }
        }
        return this.attackBox;
    }

    /**
     * Door types 13 to 18. State 0 waits for the controlled normal form to touch it. A weapon gate
     * is applied, then a dialog gate, and then the door opens. During states 1 to 3 inputLockTimer
     * is held at 10 each tick while the player is made to walk through, and the door in state 4 is
     * solid again.
     */
    private void updateDoor() {
        int level = GameScreen.currentLevel;
        Actor target = ActorManager.actors[level][GameScreen.playerSlot];
        switch (this.state) {
            case 0:
                if (this.animFinished && pushBlocker()) {
                    if (GameScreen.playerSlot == 0) {
                        // Doors other than 18 need weaponUnlocked[typeId - 12]; for example door
                        // 14 needs weapon 2. When it is locked, a player with facing flag clear
                        // gets the sealed-door dialog.
                        if (this.typeId != 18 && !GameScreen.weaponUnlocked[this.typeId - 12]) {
                            if (!target.flags[0]) {
                                GameScreen.showingDialog = true;
                                GameScreen.doorSealed = true;
                                return;
                            }
                            return;
                        } else if (this.typeId != 18 && GameScreen.dialogIndex == GameScreen.stageStarts[this.typeId - 13]) {
                            target.setState(GameScreen.selectedSlot * 10, 1);
                            GameScreen.showingDialog = true;
                            return;
                        } else {
                            target.setState(GameScreen.selectedSlot * 10, 1);
                            // The target level is typeId - 12, for example door 14 leads to level
                            // 2 and door 18 to level 6.
                            GameScreen.nextLevel = this.typeId - 12;
                            setState(1, 1);
                            GameScreen.inputLockTimer = 10;
                            ActorManager.bounceY = 8;
                            ActorManager.bounceX = 8;
                            return;
                        }
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            case 1:
                GameScreen.inputLockTimer = 10;
                if (this.animFinished) {
                    setState(2, 1);
                    // Sets the player's walk phase while input is locked, moving it through the
                    // opened door.
                    target.setState((GameScreen.selectedSlot * 10) + 1, 1);
                    return;
                }
                return;
            case 2:
                GameScreen.inputLockTimer = 10;
                if (this.animFinished) {
                    // The door waits until its attack box reaches the player's body before
                    // closing, so it cannot close before the player arrives.
                    boolean hit = target.overlapsEntity(this);
                    if (!hit) {
                        return;
                    }
                    target.setState(GameScreen.selectedSlot * 10, 1);
                    setState(3, 1);
                    ActorManager.bounceY = 8;
                    ActorManager.bounceX = 8;
                    return;
                } else {
                    return;
                }
            case 3:
                GameScreen.inputLockTimer = 10;
                if (this.animFinished) {
                    setState(this.state + 1, 1);
                    return;
                }
                return;
            case 4:
                pushBlocker();
                return;
            default:
                return;
        }
    }

    /**
     * Enemy types 2 to 5, 25, 26 and 28. They idle in state 0 and attack in state 2 when the
     * player is close and on the required side, and otherwise patrol in state 1, turning at patrol
     * length, at a drop-off or, if aggressive, after 32 ticks. State 3 is hurt and state 4 is
     * death. Contact damage is 5.
     */
    private void updateSoldierAttack() {
        int level = GameScreen.currentLevel;
        Actor other = ActorManager.actors[level][GameScreen.playerSlot];
        boolean hit = other.overlapsEntity(this);
        // In the normal form the player is not hit while in a 60+ state such as a ladder or death,
        // a limit the other enemies do not have.
        if (hit && (GameScreen.playerSlot == 1 || (other.state < 60 && (other.state % 10 <= 1 || (other.state % 10 <= 8 && other.state % 10 >= 7))))) {
            other.takeHit(5);
        }
        switch (this.state) {
            case 0:
                pushBlocker();
                if (!takeBlow(other)) {
                    if (this.animFinished && isNearPlayerX()) {
                        // Attack reach is 32 px, doubled to 64 px for type 28.
                        int range = 8192;
                        if (this.typeId == 28) {
                            range = 16384;
                        }
                        this.timer++;
                        if (Math.abs(this.posX - other.posX) <= range && isWithinVerticalRange(2560) && other.state < 60
                                && (this.posX - other.posX > 0 ? !this.flags[0] : this.flags[0])) {
                            if (this.timer > 10) {
                                setState(2, 1);
                                this.timer = 0;
                            }
                            return;
                        }
                        if (this.timer > 8) {
                            rollAttackDelay();
                            setState(1, 1);
                            this.timer = 0;
                        }
                    }
                    return;
                }
                return;
            case 1:
                pushBlocker();
                if (!takeBlow(other) && isNearPlayerX()) {
                    int range = 8192;
                    if (this.typeId == 28) {
                        range = 16384;
                    }
                    if (Math.abs(this.posX - other.posX) <= range && isWithinVerticalRange(2560) && other.state < 60
                            && (this.posX - other.posX > 0 ? !this.flags[0] : this.flags[0])) {
                        setState(0, 1);
                        this.timer = 0;
                        return;
                    }
                    this.timer++;
                    if (this.aggressive) {
                        this.aggroTicks++;
                    }
                    // Non-aggressive patrols also turn when isPathClear finds no floor or a wall
                    // 16 px ahead, which keeps them on their platform.
                    if ((!this.aggressive && (this.timer > this.chaseLimit || !isPathClear(this.flags[0], 16))) || (this.aggressive && this.aggroTicks >= 32)) {
                        setFacing(!this.flags[0]);
                        setState(0, 1);
                        this.timer = 0;
                        this.aggroTicks = 0;
                        return;
                    }
                    return;
                }
                return;
            case 2:
                pushBlocker();
                // Type 2 starts a vertical shake while frame 6 of its attack is showing.
                if (this.typeId == 2 && this.frameId == 6) {
                    ActorManager.bounceY = 6;
                }
                if (this.animFinished) {
                    setState(0, 1);
                    return;
                }
                return;
            case 3:
                pushBlocker();
                if (this.animFinished) {
                    setState(0, 1);
                    return;
                }
                return;
            case 4:
                if (this.animFinished) {
                    this.flags[3] = false;
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Enemy type 27, the same plan as updateSoldierAttack with a fixed 48 px attack reach. States
     * 3 and 4 are its two hurt reactions from takeBlow and state 5 is death.
     */
    private void updateRunnerAttack() {
        int level = GameScreen.currentLevel;
        Actor other = ActorManager.actors[level][GameScreen.playerSlot];
        boolean hit = other.overlapsEntity(this);
        if (hit && (GameScreen.playerSlot == 1 || (other.state < 60 && (other.state % 10 <= 1 || (other.state % 10 <= 8 && other.state % 10 >= 7))))) {
            other.takeHit(5);
        }
        switch (this.state) {
            case 0:
                pushBlocker();
                if (!takeBlow(other)) {
                    if (this.animFinished && isNearPlayerX()) {
                        this.timer++;
                        if (Math.abs(this.posX - other.posX) <= 12288 && isWithinVerticalRange(2560) && other.state < 60
                                && (this.posX - other.posX > 0 ? !this.flags[0] : this.flags[0])) {
                            if (this.timer > 10) {
                                setState(2, 1);
                                this.timer = 0;
                            }
                            return;
                        }
                        if (this.timer > 8) {
                            rollAttackDelay();
                            setState(1, 1);
                            this.timer = 0;
                        }
                    }
                    return;
                }
                return;
            case 1:
                pushBlocker();
                if (!takeBlow(other) && isNearPlayerX()) {
                    if (Math.abs(this.posX - other.posX) <= 12288 && isWithinVerticalRange(2560) && other.state < 60
                            && (this.posX - other.posX > 0 ? !this.flags[0] : this.flags[0])) {
                        setState(0, 1);
                        this.timer = 0;
                        return;
                    }
                    this.timer++;
                    if (this.aggressive) {
                        this.aggroTicks++;
                    }
                    if ((!this.aggressive && (this.timer > this.chaseLimit || !isPathClear(this.flags[0], 16))) || (this.aggressive && this.aggroTicks >= 32)) {
                        setFacing(!this.flags[0]);
                        setState(0, 1);
                        this.timer = 0;
                        this.aggroTicks = 0;
                        return;
                    }
                    return;
                }
                return;
            case 2:
                pushBlocker();
                if (this.typeId == 2 && this.frameId == 6) {
                    ActorManager.bounceY = 6;
                }
                if (this.animFinished) {
                    setState(0, 1);
                    return;
                }
                return;
            case 3:
            case 4:
                pushBlocker();
                if (this.animFinished) {
                    setState(0, 1);
                    return;
                }
                return;
            case 5:
                if (this.animFinished) {
                    this.flags[3] = false;
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Type 12 is a solid, hittable object with no movement. takeBlow moves it through states 1 and
     * 2 as health drops below 10, and to state 3 at zero, after which it removes itself when the
     * animation ends.
     */
    private void updateIdleHold() {
        int level = GameScreen.currentLevel;
        Actor other = ActorManager.actors[level][GameScreen.playerSlot];
        switch (this.state) {
            case 0:
                pushBlocker();
                takeBlow(other);
                return;
            case 1:
                pushBlocker();
                takeBlow(other);
                return;
            case 2:
                pushBlocker();
                takeBlow(other);
                return;
            case 3:
                if (this.animFinished) {
                    this.flags[3] = false;
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Runs one update and returns false when the actor was skipped. Movement comes before
     * acceleration, so a change of acceleration first affects position on the following tick.
     * Movement also comes before behaviour, so the state machines see this tick's tile records.
     */
    public final boolean tick() {
        if (!this.flags[3]) {
            return false;
        }
        if (this.frameId == -1) {
            return false;
        }
        // Only types above 1 are culled off screen, so the two player forms keep updating
        // anywhere.
        if (this.typeId > 1 && !isOnScreen(this)) {
            return false;
        }
        // While a dialog is showing, enemy types freeze while doors, items and the player still
        // run.
        if (GameScreen.showingDialog && ((this.typeId >= 2 && this.typeId <= 5) || this.typeId == 8 || (this.typeId >= 21 && this.typeId <= 28))) {
            return false;
        }
        if (this.cooldown > 0) {
            this.cooldown--;
        }
        // Only player forms and enemy types run through tile collision, and other types keep their
        // position.
        switch (this.typeId) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
                moveStep(false);
                break;
        }
        this.speedX += this.accelX;
        this.speedY += this.accelY;
        // For example speedY 4000 plus accelY 200 gives 4200, which is capped to 4096.
        if (this.speedY > 4096) {
            this.speedY = 4096;
        }
        switch (this.typeId) {
            case 0:
                updatePlayer();
                break;
            case 1:
                updatePlayerAttack();
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 25:
            case 26:
            case 28:
                updateSoldierAttack();
                break;
            case 6:
                updateLadder();
                break;
            case 7:
            case 9:
            case 10:
            case 11:
                updateStair();
                break;
            case 8:
                updateGuardAttack();
                break;
            case 12:
                updateIdleHold();
                break;
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
                updateDoor();
                break;
            case 19:
                updateSword();
                break;
            case 20:
                updateExit();
                break;
            case 21:
                updateHunterAttack();
                break;
            case 22:
                updateBossAttack();
                break;
            case 23:
                updateBruteAttack();
                break;
            case 24:
                updateStalkerAttack();
                break;
            case 27:
                updateRunnerAttack();
                break;
            case 29:
                updateHealthPickup();
                break;
        }
        return true;
    }

    /**
     * hitbox is allocated in the constructor, so this returns the array as last filled by
     * refreshHitbox.
     */
    private int[] getHitbox() {
        if (this.hitbox == null) {
            refreshHitbox();
        }
        return this.hitbox;
    }

    /**
     * Fills hitbox from the first four bytes of the frame record, or leaves zeros for frame -1 or
     * missing records. When mirrored, left and right are negated and swapped, so left -6 and right
     * 10 become left -10 and right 6.
     */
    private int[] refreshHitbox() {
        for (int i = 0; i < 4; i++) {
            this.hitbox[i] = 0;
        }
        byte[] bytes = this.animation.records;
        if (!(this.frameId == -1 || bytes == null)) {
            // Masks frameId to 0..255 so a sign-extended frame value indexes the records as
            // unsigned.
            this.frameId &= 255;
            this.hitbox[1] = bytes[(this.frameId * 8) + 1];
            this.hitbox[3] = bytes[(this.frameId * 8) + 3];
            if (this.flags[0]) {
                this.hitbox[0] = (byte) (-bytes[(this.frameId * 8) + 2]);
                this.hitbox[2] = (byte) (-bytes[(this.frameId * 8) + 0]);
            } else {
                this.hitbox[0] = bytes[(this.frameId * 8) + 0];
                this.hitbox[2] = bytes[(this.frameId * 8) + 2];
            }
        }
        return this.hitbox;
    }

    /**
     * Clears the actor for reuse. animation becomes null, so load must run before setState or tick
     * is used again. timer is set to -1 rather than 0.
     */
    public final void reset() {
        this.animation = null;
        this.posX = 0;
        this.posY = 0;
        this.speedX = 0;
        this.speedY = 0;
        this.accelX = 0;
        this.accelY = 0;
        for (int i = 0; i < 4; i++) {
            this.flags[i] = false;
            this.hitbox[i] = 0;
            this.scratch[i] = 0;
            this.attackBox[i] = 0;
        }
        this.frameId = 0;
        this.frameTick = 0;
        this.state = 0;
        this.frameIndex = 0;
        this.typeId = 0;
        this.timer = -1;
        this.holdLast = false;
        this.animFinished = false;
        this.cooldown = 0;
    }

    /**
     * Reads one actor record: byte 0 typeId, byte 1 state, byte 2 flag bits, byte 3 health, byte 4
     * aggression bit, two skipped bytes, then two-byte x and y in pixels, shifted into 24.8. For
     * example, x 100 gives posX 25600. Progress flags override the stored active bit. Finally
     * setState applies the state's first frame and speeds.
     */
    public final void load(byte[] data, int offset) {
        this.typeId = data[offset++];
        this.animation = ActorManager.sprites[this.typeId];
        this.state = data[offset++];
        byte bits = data[offset++];
        this.flags[0] = (bits & 1) != 0;
        this.flags[1] = (bits & 2) != 0;
        this.flags[2] = (bits & 4) != 0;
        this.flags[3] = (bits & 8) != 0;
        this.facingOffset = (bits & 16) != 0 ? -44 : 44;
        this.stairStep = (bits & 32) != 0;
        // After the level is cleared the normal player form starts inactive and the exit starts
        // active.
        if (GameScreen.levelCleared) {
            if (this.typeId == 0) {
                this.flags[3] = false;
            } else if (this.typeId == 20) {
                this.flags[3] = true;
            }
        }
        if (GameScreen.weaponUnlocked[1] && this.typeId == 19) {
            this.flags[3] = false;
        }
        // This check follows the weapon check, so type 19 in state 6 is reactivated after the boss
        // falls even when weapon 1 is unlocked.
        if (GameScreen.bossDead && this.typeId == 19 && this.state == 6) {
            this.flags[3] = true;
        }
        this.health = data[offset++] & 255;
        this.aggressive = (data[offset++] & 1) != 0;
        offset++;
        offset++;
        this.posX = GameScreen.readShortAt(data, offset) << 8;
        offset += 2;
        this.posY = GameScreen.readShortAt(data, offset) << 8;
        if (this.typeId == 0) {
            // The normal player form starts in phase 0 of the selected weapon set instead of the
            // stored state.
            setState(GameScreen.selectedSlot * 10, 1);
        } else {
            setState(this.state, 1);
        }
        this.onGround = false;
    }

    /**
     * Visibility window with half a screen of margin left and right and none vertically. For
     * example, screenWidth 240 and scrollX 100 accept boxes touching x from -20 to 460.
     */
    private static boolean isOnScreen(Actor actor) {
        if ((actor.posX >> 8) + actor.hitbox[0] > ActorManager.scrollX + GameScreen.screenWidth + (GameScreen.screenWidth >> 1) || (actor.posX >> 8) + actor.hitbox[2] < ActorManager.scrollX - (GameScreen.screenWidth >> 1)) {
            return false;
        }
        if ((actor.posY >> 8) + actor.hitbox[1] > ActorManager.scrollY + GameScreen.screenHeight || (actor.posY >> 8) + actor.hitbox[3] < ActorManager.scrollY) {
            return false;
        }
        return true;
    }

    /**
     * Type 19 item. State 0 moves to a per-level waiting state, currentLevel + 1. Touching in
     * states 1 to 5 starts pickup states 7 to 11, which unlock weapon state - 6. State 6,
     * available after bossDead, rises 24 px into the sequence 12 and 13, which resets the player
     * and relocks weapons 1 to 4.
     */
    private void updateSword() {
        int level = GameScreen.currentLevel;
        Actor other = ActorManager.actors[level][GameScreen.playerSlot];
        switch (this.state) {
            case 0:
                if (this.animFinished) {
                    // This puts level 0 in state 1 and level 4 in state 5.
                    setState(GameScreen.currentLevel + 1, 1);
                    return;
                }
                return;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                if (pushBlocker()) {
                    setState(this.state + 6, 1);
                    GameScreen.playMusic(2);
                    return;
                }
                return;
            case 6:
                if (pushBlocker()) {
                    this.posY -= 6144;
                    setState(this.state + 6, 1);
                    return;
                }
                return;
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                if (this.animFinished) {
                    this.flags[3] = false;
                    // For example state 9 unlocks weapon 3 and checks stageMids[2]. Pickups above
                    // state 7 also activate level actor 3.
                    GameScreen.weaponUnlocked[this.state - 6] = true;
                    if (this.state != 7) {
                        ActorManager.actors[level][3].flags[3] = true;
                    }
                    if (GameScreen.dialogIndex == GameScreen.stageMids[this.state - 7]) {
                        GameScreen.showingDialog = true;
                        return;
                    }
                    return;
                }
                return;
            case 12:
                if (this.animFinished) {
                    // While the dialog index is 17 this state only opens the dialog and does not
                    // advance.
                    if (GameScreen.dialogIndex == 17) {
                        GameScreen.showingDialog = true;
                        return;
                    }
                    setState(13, 1);
                    other.setState(0, 1);
                    GameScreen.selectedSlot = 0;
                    return;
                }
                return;
            case 13:
                if (this.animFinished) {
                    setState(5, 1);
                    GameScreen.weaponUnlocked[1] = false;
                    GameScreen.weaponUnlocked[2] = false;
                    GameScreen.weaponUnlocked[3] = false;
                    GameScreen.weaponUnlocked[4] = false;
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Every key helper returns false while health is negative, gamePhase is -1 or a dialog is up,
     * so input does nothing then. Here true reads keysNew and false reads prevKeys.
     */
    private static boolean isDownKey(boolean pressedNow) {
        if (GameScreen.healthPercent < 0 || GameScreen.gamePhase == -1 || GameScreen.showingDialog) {
            return false;
        }
        int keys = pressedNow ? GameScreen.keysNew : GameScreen.prevKeys;
        if ((keys & 2304) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Reads keysNew only, against its own bit mask.
     */
    private static boolean isFirePressed() {
        if (GameScreen.healthPercent < 0 || GameScreen.gamePhase == -1 || GameScreen.showingDialog || (GameScreen.keysNew & 16416) == 0) {
            return false;
        }
        return true;
    }

    /**
     * The mask 12368 is the union of the left mask 4112 and the right mask 8256. Here true reads
     * prevKeys, the reverse of isLeftKey and isRightKey.
     */
    private static boolean isLeftOrRightKey(boolean held) {
        if (GameScreen.healthPercent < 0 || GameScreen.gamePhase == -1 || GameScreen.showingDialog) {
            return false;
        }
        int keys = held ? GameScreen.prevKeys : GameScreen.keysNew;
        if ((keys & 12368) != 0) {
            return true;
        }
        return false;
    }

    private static boolean isLeftKey(boolean pressedNow) {
        if (GameScreen.healthPercent < 0 || GameScreen.gamePhase == -1 || GameScreen.showingDialog) {
            return false;
        }
        int keys = pressedNow ? GameScreen.keysNew : GameScreen.prevKeys;
        if ((keys & 4112) != 0) {
            return true;
        }
        return false;
    }

    private static boolean isRightKey(boolean pressedNow) {
        if (GameScreen.healthPercent < 0 || GameScreen.gamePhase == -1 || GameScreen.showingDialog) {
            return false;
        }
        int keys = pressedNow ? GameScreen.keysNew : GameScreen.prevKeys;
        if ((keys & 8256) != 0) {
            return true;
        }
        return false;
    }

    /**
     * The mask 3332 is the union of the up mask 1028 and the down mask 2304. As with
     * isLeftOrRightKey, true reads prevKeys.
     */
    private static boolean isUpOrDownKey(boolean held) {
        if (GameScreen.healthPercent < 0 || GameScreen.gamePhase == -1 || GameScreen.showingDialog) {
            return false;
        }
        int keys = held ? GameScreen.prevKeys : GameScreen.keysNew;
        if ((keys & 3332) != 0) {
            return true;
        }
        return false;
    }

    private static boolean isUpKey(boolean pressedNow) {
        if (GameScreen.healthPercent < 0 || GameScreen.gamePhase == -1 || GameScreen.showingDialog) {
            return false;
        }
        int keys = pressedNow ? GameScreen.keysNew : GameScreen.prevKeys;
        if ((keys & 1028) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Type 20 exit. State 0 waits for its animation end while the normal form is in control. In
     * state 1 a touch deactivates the player, and state 2 then removes the exit and marks the
     * level cleared. States 3 to 5 play a sequence that reactivates the player at the end of 4 and
     * removes the exit at the end of 5.
     */
    private void updateExit() {
        int level = GameScreen.currentLevel;
        Actor target = ActorManager.actors[level][GameScreen.playerSlot];
        switch (this.state) {
            case 0:
                if (this.animFinished && GameScreen.playerSlot == 0) {
                    setState(1, 1);
                    return;
                }
                return;
            case 1:
                if (this.animFinished && pushBlocker()) {
                    setState(2, 1);
                    target.flags[3] = false;
                    return;
                }
                return;
            case 2:
                if (this.animFinished) {
                    this.flags[3] = false;
                    GameScreen.levelCleared = true;
                    return;
                }
                return;
            case 3:
                if (this.animFinished) {
                    setState(4, 1);
                    return;
                }
                return;
            case 4:
                if (this.animFinished) {
                    setState(5, 1);
                    target.flags[3] = true;
                    return;
                }
                return;
            case 5:
                if (this.animFinished) {
                    this.flags[3] = false;
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Moves by speedX and speedY in sub-steps with tile collision, then fills any unrecorded side
     * tile with a forced probe. The step count makes each sub-step about one tile or less. For
     * example speedX 6144, 24 px, with tileWidth 16 gives 6144 / 16 >> 8 = 1, so 2 steps of 12 px.
     * Returns false only when not forced and not moving.
     */
    private boolean moveStep(boolean force) {
        if (!force && this.speedX == 0 && this.speedY == 0) {
            return false;
        }
        int steps = Math.max(Math.abs(this.speedX / GameScreen.tileWidth) >> 8, Math.abs(this.speedY / GameScreen.tileHeight) >> 8) + 1;
        int deltaX = this.speedX / steps;
        int deltaY = this.speedY / steps;
        // Side records start at -1 so the forced probes at the end can tell which sides this move
        // has not yet recorded.
        this.leftTile = -1;
        this.rightTile = -1;
        this.topTile = -1;
        this.bottomTile = -1;
        this.onGround = isPlayerOnStair();
        // A player form in state 3 resolves only the floor before moving, and every other actor
        // first clears existing wall overlaps in an order chosen by facing. A side already blocked
        // cancels motion toward it.
        if (this.typeId <= 1 && this.state == 3) {
            snapToWallY(1, false);
        } else if (this.flags[0]) {
            if (snapToWallX(-1, false) && deltaX < 0) {
                deltaX = 0;
            }
            if (snapToWallX(1, false) && deltaX > 0) {
                deltaX = 0;
            }
        } else {
            if (snapToWallX(1, false) && deltaX > 0) {
                deltaX = 0;
            }
            if (snapToWallX(-1, false) && deltaX < 0) {
                deltaX = 0;
            }
        }
        for (int i = 0; i < steps; i++) {
            // Each sub-step moves x and resolves walls before moving y, so a diagonal move slides
            // along a wall instead of sticking to it.
            this.posX += deltaX;
            if (this.speedX != 0) {
                boolean sideHit;
                if (this.speedX > 0) {
                    sideHit = snapToWallX(1, false);
                } else {
                    sideHit = snapToWallX(-1, false);
                }
                if (sideHit) {
                    deltaX = 0;
                }
            }
            this.posY += deltaY;
            if (this.speedY != 0) {
                boolean vertHit;
                if (this.speedY > 0) {
                    vertHit = snapToWallY(1, false);
                    // The normal player form landing outside 60+ states enters phase 6 of the
                    // current weapon set.
                    if (vertHit && this.typeId <= 0 && this.state < 60) {
                        setState((GameScreen.selectedSlot * 10) + 6, 1);
                    }
                } else {
                    vertHit = snapToWallY(-1, false);
                }
                if (vertHit) {
                    deltaY = 0;
                }
            }
        }
        // A blocked vertical move clears speedY and also clears accelY when falling, so gravity
        // restarts only when a state loads new speeds. deltaY is also 0 when speedY is smaller
        // than steps; for example speedY 1 over 2 steps clears speedY.
        if (deltaY == 0) {
            if (this.speedY > 0) {
                this.accelY = 0;
            }
            this.speedY = 0;
        }
        if (this.leftTile == -1) {
            snapToWallX(-1, true);
        }
        if (this.rightTile == -1) {
            snapToWallX(1, true);
        }
        if (this.topTile == -1) {
            snapToWallY(-1, true);
        }
        if (this.bottomTile == -1) {
            snapToWallY(1, true);
        }
        return true;
    }

    /**
     * Steps the animation one tick. With off set it skips the duration wait and advances at once.
     * For example, with a duration of 3 the frame holds for two calls and changes on the third.
     * Passing the last frame either wraps to 0 or, when holdLast is set, stays on the last frame,
     * and sets animFinished in both cases.
     */
    private int advanceFrame(boolean off) {
        if (this.frameId == -1) {
            return -1;
        }
        if (this.frameTick < 0) {
            return -1;
        }
        if (!off) {
            this.frameTick++;
            if (this.frameTick < this.animation.getDuration(this.state, this.frameIndex)) {
                return this.frameId;
            }
        }
        this.frameIndex++;
        if (this.frameIndex >= this.animation.counts[this.state]) {
            if (this.holdLast) {
                this.frameIndex--;
            } else {
                this.frameIndex = 0;
            }
            this.animFinished = true;
        }
        this.frameId = this.animation.getFrame(this.state, this.frameIndex) & 255;
        this.frameTick = 0;
        return this.frameId;
    }

    /**
     * Enters a state. It clears animFinished and holdLast, shows the first frame and refreshes the
     * hitbox. When bit 1 of flags is set it loads the four speeds stored at state * 4, in the
     * order speedX, speedY, accelX, accelY. Horizontal values are negated when flags[0] is set,
     * speedY is negated for flags[1] or climbingDown, and accelY for flags[1] only. State -1
     * instead hides the actor with frame -1 and a zero hitbox.
     */
    final void setState(int newState, int flags) {
        this.animFinished = false;
        this.state = newState;
        if (this.state == -1) {
            this.frameId = -1;
            this.frameIndex = -1;
            refreshHitbox();
            return;
        }
        this.frameIndex = 0;
        this.frameTick = 0;
        this.frameId = this.animation.getFrame(this.state, this.frameIndex);
        this.holdLast = false;
        refreshHitbox();
        if ((flags & 1) > 0) {
            this.speedX = this.animation.speeds[(this.state * 4) + 0];
            if (this.flags[0]) {
                this.speedX = -this.speedX;
            }
            this.speedY = this.animation.speeds[(this.state * 4) + 1];
            if (this.flags[1] || this.climbingDown) {
                this.speedY = -this.speedY;
            }
            this.accelX = this.animation.speeds[(this.state * 4) + 2];
            if (this.flags[0]) {
                this.accelX = -this.accelX;
            }
            this.accelY = this.animation.speeds[(this.state * 4) + 3];
            if (this.flags[1]) {
                this.accelY = -this.accelY;
            }
        }
    }

    /**
     * Turns the actor and negates its horizontal motion so it keeps its speed the other way. The
     * hitbox is only re-read in phase-0 states and otherwise stays mirrored the old way until the
     * next setState.
     */
    private void setFacing(boolean facing) {
        if (this.flags[0] != facing) {
            this.flags[0] = facing;
            this.speedX = -this.speedX;
            this.accelX = -this.accelX;
            this.facingOffset = -this.facingOffset;
            if (this.state % 10 == 0) {
                refreshHitbox();
            }
        }
    }

    /**
     * Applies damage to the shared health unless cooldown is running, then blocks further hits for
     * 3 ticks. In the attack form the player is switched back to the normal form in phase 9, and
     * otherwise enters phase 9 directly. For example, with selectedSlot 1 the state becomes 19.
     */
    private void takeHit(int damage) {
        if (this.cooldown == 0) {
            GameScreen.healthPercent -= damage;
            GameScreen.portraitShift = 2;
            if (GameScreen.playerSlot == 1) {
                switchPlayerActor(0, 9);
            } else {
                setState((GameScreen.selectedSlot * 10) + 9, 1);
            }
            this.cooldown = 3;
        }
    }

    /**
     * Writes only the flag byte at offset + 2, with the same bit layout that load reads, including
     * 16 for a negative facingOffset and 32 for stairStep.
     */
    public final void save(byte[] buffer, int offset) {
        byte flagBits = 0;
        if (this.flags[0]) {
            flagBits = 1;
        }
        if (this.flags[1]) {
            flagBits = (byte) (flagBits + 2);
        }
        if (this.flags[2]) {
            flagBits = (byte) (flagBits + 4);
        }
        if (this.flags[3]) {
            flagBits = (byte) (flagBits + 8);
        }
        if (this.facingOffset < 0) {
            flagBits = (byte) (flagBits + 16);
        }
        if (this.stairStep) {
            flagBits = (byte) (flagBits + 32);
        }
        buffer[offset + 2] = flagBits;
    }

    public final void drawAt(int cameraX, int cameraY) {
        // typeId 0 is drawn wherever it is, and other types only inside the isOnScreen window.
        // Frames advance only while gameState is 7, so other screens freeze animations and the
        // animFinished checks that depend on them.
        if (this.typeId < 1 || isOnScreen(this)) {
            int drawX = (this.posX >> 8) - cameraX;
            int drawY = (this.posY >> 8) - cameraY;
            this.animation.draw(drawX, drawY, this.flags[0], this.flags[1], this.frameId);
            this.animation.animate();
            if (GameScreen.gameState == 7) {
                advanceFrame(false);
            }
        }
    }

    /**
     * With immediate set, the current frame is frozen through a negative frameTick and
     * animFinished is never set. Otherwise the sequence plays to its end, stays on the last frame
     * and still reports animFinished.
     */
    private void requestAnimEnd(boolean immediate) {
        if (immediate) {
            this.frameTick = -1;
        } else {
            this.holdLast = true;
        }
    }

    private void rollAttackDelay() {
        // The remainder is taken before abs, so it lies in -19..19, and the result lies in 10..29.
        this.chaseLimit = Math.abs(GameScreen.random.nextInt() % 20) + 10;
    }

    /**
     * Reads prevKeys to face the pressed direction, left taking priority over right, and leaves
     * facing unchanged when neither is set. Facing must be set before setState so the loaded
     * speeds get the correct sign.
     */
    private void orientAndSetState(int newState, int offset) {
        int flags = GameScreen.prevKeys;
        if ((flags & 4112) != 0) {
            this.flags[0] = true;
            this.facingOffset = -offset;
        } else if ((flags & 8256) != 0) {
            this.facingOffset = offset;
            this.flags[0] = false;
        }
        setState(newState, 1);
    }
}
