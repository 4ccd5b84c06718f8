// Player actor.
public final class Hero2 extends Actor
{
    /**
     * State codes for the hero, dispatched on in update.
     */
    static final int ACTION_STEP     = 0;
    static final int ACTION_ENTRANCE = 1;
    static final int ACTION_BOUNCE   = 2;
    static final int ACTION_DRIBBLE  = 3;
    static final int ACTION_THROW    = 4;
    static final int ACTION_MANUAL   = 5;
    static final int ACTION_GLIDE    = 6;
    static final int ACTION_BEGIN    = 7;
    
    /**
     * Pixel coordinates: [0],[1] hold the cell a glide starts from and [2],[3] its destination.
     */
    public short []corners = new short[4];
    public Enemy target;
    /**
     * A 16.16 height kept within 0..40 px by bounceStep. releaseItem adds 20 px to it.
     */
    public int bounceHeight;
    
    // Starting parameters
    public byte startDirection;
    public byte startMode;
    public short spawnX;
    public short spawnY;
    
    /**
     * Accumulates 16.16 time for health regeneration while sliding or in ACTION_BEGIN.
     */
    public int moveRemainder; // Fixed
    public int bounceSpeed; // Fixed
    public int health;
    /**
     * Index into the level's obstacleX/obstacleY tables, or -1 when no obstacle is under the hero.
     */
    public int tileIndex;
    
    // Game time of the last damage taken, -1 if none
    public int lastHurtTime;
    public boolean sliding;
    
    /**
     * Type 0 always resolves to GameScreen.sprites[0], which reset points at the set for the
     * current level mode.
     */
    public Hero2() {
        super((byte) 0);
    }
    
    // Save the level's start mode and direction with the current position as starting point
    public final void saveSpawnPoint() {
        Level level = GameScreen.stage;
        setSpawn((byte)level.startMode, (byte)level.startDirection);
    }
    
    /**
     * The spawn position is the current position, not a value passed in.
     */
    public final void setSpawn(byte mode, byte dir) {
        startMode = mode;
        startDirection = dir;
        spawnX = posX;
        spawnY = posY;
    }
    
    /**
     * Both sprite sets get the same box (x -4..4, y -1..11), which the movement collision checks
     * use. Start modes other than STEP, ENTRANCE and MANUAL only set state and choose no
     * animation. Health is always refilled.
     */
    public final void reset() {        
        int levelType = GameScreen.stage.mode;
        if (levelType != 0 && levelType != 3) {
            GameScreen.sprites[0] = GameScreen.homerSprite;
        } else {
            GameScreen.sprites[0] = GameScreen.mazeSprite;
        }
        
        moveRemainder = 0;
        sliding = false;
        
        GameScreen.homerSprite.setBounds(-4, -1, 4, 11);
        GameScreen.mazeSprite.setBounds(-4, -1, 4, 11);
        lastHurtTime = -1;
        target = null;
        direction = startDirection;
        setPosition(spawnX, spawnY);
        switch(state = startMode) {
        case ACTION_STEP:
            setAnimation(0 + direction);
            break;
        case ACTION_ENTRANCE:
            setAnimation(1);
            GameScreen.stage.centerCamera(
                    posX - (GameScreen.screenWidth >> 1),
                    posY - (GameScreen.screenHeight >> 1));
            break;
        case ACTION_MANUAL:
            setAnimation(1);
            centerView();
            GameScreen.stage.centerCamera(GameScreen.stage.targetX, GameScreen.stage.targetY);
            break;
        }
        
        health = 100;
    }
    
    /**
     * Moves the camera so the hero sits at screen center, shifted ahead in the facing direction:
     * 20/10/8 px in manual play, 50/40/32 otherwise. Example: screenWidth 240, posX 300, facing 0
     * in manual gives x = 300 - 120 + 20 = 200.
     */
    public final void centerView() {
        // Center the level view on the player
        Level level = GameScreen.stage;
        int x = posX - (GameScreen.screenWidth >> 1);
        int y = posY - (GameScreen.screenHeight >> 1);

        // Offset the view in the facing direction
        switch (direction) {
            case 0:
                switch(state) {
                case ACTION_MANUAL:
                    x += 20;
                    break;
                default:
                    x += 50;
                }
                break;
            case 1:
                switch(state) {
                case ACTION_MANUAL:
                    y -= 10;
                    break;
                default:
                    y -= 40;
                }
                break;
            case 2:
                switch(state) {
                case ACTION_MANUAL:
                    y += 8;
                    break;
                default:
                    y += 32;
                }
                break;
            case 3:
                switch(state) {
                case ACTION_MANUAL:
                    x -= 20;
                    break;
                default:
                    x -= 50;
                }
                break;
        }        
        level.moveCameraTo(x, y);
    }
    
    /**
     * Searches all entities, not only visible ones, and launches only the first type 29, which is
     * cast to Hero. It starts 9 px right of and 33 px above the hero.
     */
    public final void releaseItem() {
        Actor []list = GameScreen.stage.entities;
        int count = list.length;
        for (int i = 0; i < count; i++) {
            if (list[i].type == 29) {
                Hero ball = (Hero)list[i];
                ball.launch(bounceHeight + (20 << 16), (short)(posX + 9), (short)(posY - 33));
                break;
            }
        }
    }
    
    /**
     * Holding fire switches to the dribble. Otherwise the height oscillates by bounceSpeed * dt /
     * 400. Example: speed 20 << 16 and dt 20 give 65536, one pixel per call, and the speed
     * reverses at 0 and 40 px.
     */
    public final void bounceStep(short dt) {
        if (GameScreen.isHeld(16)) {
            setAnimation(12);
            state = ACTION_DRIBBLE;             
            return;
        }
        
        bounceHeight += bounceSpeed * dt / 400;
        if (bounceHeight > (40 << 16)) {
            bounceHeight = (40 << 16);
            bounceSpeed = -bounceSpeed;
        }
        
        if (bounceHeight < (0 << 16)) {
            bounceHeight = (0 << 16);
            bounceSpeed = -bounceSpeed;
        }
    }
    
    /**
     * Consumes the press with clearInput before entering ACTION_BOUNCE, starting mid-height and
     * rising.
     */
    public final void startJump() {
        // Press fire to jump, regardless of facing
        if (!GameScreen.isHeld(16)) {
            return;
        }
        
        GameScreen.clearInput();
        state = ACTION_BOUNCE;
        bounceSpeed = (20 << 16);
        bounceHeight = (20 << 16);
    }
    
    /**
     * target must be non-null. Each call costs 6 health and, unlike takeDamage, plays no hurt
     * animation.
     */
    public final void followTarget() {
        direction = directionTo(target.posX, target.posY);
        
        // Taking damage...
        health -= 6;
        if (health <= 0)
            GameScreen.startGameOver();
    }
    
    public final void landOnTile() {
        sliding = true;
        state = ACTION_GLIDE;
        
        // Snap to the center of the grid cell
        Level level = GameScreen.stage;
        // Snaps to the centre of the 24 px cell, measured from the obstacle's origin. Example:
        // obstacleX 100 and posX 161 give (61 / 24) * 24 = 48, so 48 + 100 + 11 = 159.
        posX = (short)(((posX - level.obstacleX[tileIndex]) / 24 * 24) + 
                level.obstacleX[tileIndex] + (12 - 1));
        posY = (short)(((posY - level.obstacleY[tileIndex]) / 24 * 24) + 
                level.obstacleY[tileIndex] + (12 - 1));
        preciseX = (posX << 16);
        preciseY = (posY << 16);
        
        // Follow the tile's forced turn, if any
        corners[0] = corners[2] = posX;
        corners[1] = corners[3] = posY;
        // Code 9 hands control to slideStep. Codes 10-13 push the destination one cell and 30-33
        // two cells, with the signs listed. Any other code leaves the destination on the current
        // cell.
        switch (level.pathDir(corners[0], corners[1], tileIndex)) {
        case 9:
            state = ACTION_BEGIN;
            return;
        case 10: corners[2] += 24; break;
        case 11: corners[2] -= 24; break;
        case 12: corners[3] += 24; break;
        case 13: corners[3] -= 24; break;
        case 30: corners[2] -= (24 << 1); break;
        case 31: corners[2] += (24 << 1); break;
        case 32: corners[3] -= (24 << 1); break;
        case 33: corners[3] += (24 << 1); break;
        }
        
        // Now we have a target tile. Immediately pick initial direction
        level.spawnEffect(4, posX, posY);
        
        health -= 5;
        if (health <= 0)
            GameScreen.startGameOver();
        
        // The animation uses the old facing before direction is pointed at the destination. A
        // destination equal to the current cell yields direction 0.
        setAnimation(0 + (direction != 3? direction: 0));
        direction = directionTo(corners[2], corners[3]);
    }
    
    /**
     * True when any visible actor other than the hero, of one of the listed blocking types,
     * overlaps the box. The break leaves i below count.
     */
    public final boolean hitsSolid(int left, int top, int right, int bottom) {
        Actor []list = GameScreen.stage.visible;
        int count = GameScreen.stage.visibleCount;
        int i = 0;
        while (i < count) {
            Actor item = list[i];
            if (item.overlapsRect(
                    left, top, right, bottom)) {
                if (item != this) {
                    if (item.type == 35 ||
                            item.type == 32 ||
                            item.type == 33 ||
                            item.type == 12 ||
                            item.type == 6 ||
                            item.type == 58) {
                        break;
                    }
                }
            }
            i++;
        }
        return i < count;
    }
    
    /**
     * A hit that leaves health above zero plays animation 13 and stamps the tick, which opens the
     * 800-unit grace period in updateMovement.
     */
    public final void takeDamage(int amount) {
        health -= amount;
        // Taking damage...
        if (health <= 0) {
            GameScreen.startGameOver();
        } else {
            setAnimation(13);
            lastHurtTime = GameScreen.stage.tick;
        }
    }
    
    public final void updateMovement(short dt) {
        // Play out the hurt animation before moving again
        if (animation == 13) {
            advanceAnimation(animation, dt);
            if (isAnimationDone()) {
                setAnimation(0 + direction);
            }
            return;
        }
        
        // Regeneration stops once health is full again.
        if (health == 100) {
            sliding = false;
        }
        
        // Regenerate health after landing on a tile
        if (sliding) {
            // Adds dt/1024 in 16.16, so one health point per just over 1024 time units. Example:
            // dt 32 adds 2048, and the strict > needs 33 calls.
            moveRemainder += (dt << 16) >> 10;
            if (moveRemainder > (1 << 16)) {
                health++;
                moveRemainder -= (1 << 16);
            }
            if (health > 100) {
                health = 100;
            }
        }
        
        // 45 px per 1024 time units. Example: dt 16 gives 46080, about 0.7 px.
        int speed = ((45 << 16) * dt) >> 10;
        short oldX = posX;
        short oldY = posY;
        boolean walking = false;
        
        // Move in the held direction
        if (GameScreen.isHeld(8)) {
            preciseX += speed;
            direction = 0;
            walking = true;            
        } else if (GameScreen.isHeld(4)) {
            preciseX -= speed;
            direction = 3;
            walking = true;
        } else if (GameScreen.isHeld(1)) {
            preciseY -= speed;
            direction = 1;
            walking = true;
        } else if (GameScreen.isHeld(2)) {
            preciseY += speed;
            direction = 2;
            walking = true;
        }
        posX = (short)(preciseX >> 16);
        posY = (short)(preciseY >> 16);

        // Check corners of bounding box for collision with the level
        // and undo the move if any of them are solid. Also don't 
        // allow moving a cell below the spawn point on type 0 levels
        // or through solid actors
        FrameSet sprite = GameScreen.sprites[0];
        int left = posX + sprite.left;
        int right = posX + sprite.right;
        int top = posY + sprite.top;
        int bottom = posY + sprite.bottom;
        Level level = GameScreen.stage;
        // Any blocked corner, level hit or solid actor reverts to the old whole-pixel position,
        // which also discards the fractional progress. Mode 0 levels also stop the box bottom 24
        // px below the spawn point.
        if (level.isBlocked(left, top) || level.isBlocked(right, top) ||
                level.isBlocked(left, bottom) || level.isBlocked(right, bottom) ||
                level.isHit(left, top, right, bottom) ||
                (level.mode == 0 && bottom >= spawnY + 24) ||
                hitsSolid(left, top, right, bottom)) {
            setPosition(oldX, oldY);
        }

        // Now check for collisions with actors
        int count = GameScreen.stage.visibleCount;
        Actor []list = GameScreen.stage.visible;

        // Damage sources only hurt when not recently hurt
        if (lastHurtTime == -1 ||
            GameScreen.stage.tick - lastHurtTime >= 800) {
            for (int i = 0; i < count; i++) {
                // Check constant damage source first
                Actor item = list[i];
                // Only the hero's position point is tested, not the whole box.
                if (item.type == 21) {
                    if (item.overlapsRect(
                                posX, posY, posX, posY)) {
                        takeDamage(40);
                        return;
                    }
                } else if (item.type == 26) {
                    // A type 26 actor hurts only while showing animation 7. Contact switches it to
                    // 6 and delays its next flash by 4001, and the return skips the rest of the
                    // step.
                    BlinkingActor flame = (BlinkingActor)item;
                    if (item.overlapsRect(
                                posX, posY, posX, posY) &&
                        flame.animation == 7) {
                        flame.setAnimation(6);
                        flame.nextFlashTime = 
                                GameScreen.stage.tick + 4001;
                        takeDamage(33);
                        return;
                    }
                }                
            }
        }
        
        // Reached the exit door?
        int area = level.areaAt(posX, posY);
        // Area 2 restarts the entrance sequence and stores this spot as the new spawn, with mode
        // ENTRANCE and facing 1.
        if (area == 0) {
            GameScreen.finishLevel();
        } else if (area == 2) {
            direction = 1;
            state = ACTION_ENTRANCE;
            setAnimation(1);
            level.centerCamera(
                    posX - (GameScreen.screenWidth >> 1),
                    posY - (GameScreen.screenHeight >> 1));
            setSpawn(state, (byte) 1);
            return;
        }
        tileIndex = level.obstacleAt(posX, posY);
        if (tileIndex != -1) {
            landOnTile();
        } else {
            if (walking) {
                // Walk animations start at 3 and idle ones at 0. Facing 3 shares index 0 because
                // draw mirrors it.
                advanceAnimation(3 + 
                        (direction != 3? direction: 0), dt);
            } else {
                advanceAnimation(0 + 
                        (direction != 3? direction: 0), dt);
            }
            centerView();
        }
    }
    
    /**
     * Each time animation 6 + facing shows a new frame, the hero moves a sixth of the
     * start-to-destination vector. Example: 24 px gives (24 << 16) / 6 = 262144, which is 4 px per
     * frame. A blocked corner off obstacles reverts the step and returns to manual play.
     */
    public final void glideToTarget(short dt){
        int divisor = 6;
        if (advanceAnimation(6 + (direction != 3? direction: 0), dt)) {
            short oldX = posX, oldY = posY;
            preciseX += ((corners[2] - corners[0]) << 16) / divisor;
            preciseY += ((corners[3] - corners[1]) << 16) / divisor;
            posX = (short)(preciseX >> 16);
            posY = (short)(preciseY >> 16);
            
            tileIndex = GameScreen.stage.obstacleAt(posX, posY);
            if (tileIndex == -1) {
                FrameSet sprite = GameScreen.sprites[0];
                int left = posX + sprite.left;
                int right = posX + sprite.right;
                int top = posY + sprite.top;
                int bottom = posY + sprite.bottom;
                if (GameScreen.stage.isBlocked(left, top) || 
                        GameScreen.stage.isBlocked(right, top) ||
                        GameScreen.stage.isBlocked(left, bottom) || 
                        GameScreen.stage.isBlocked(right, bottom)) {
                    // Undo the move
                    setPosition(oldX, oldY);
                    state = ACTION_MANUAL;
                    return;
                }
            }
        }
        
        if (isAnimationDone()) {
            // Sets only the whole-pixel position to the destination, then either lands again or
            // resumes manual play.
            posX = corners[2];
            posY = corners[3];
            tileIndex = GameScreen.stage.obstacleAt(posX, posY);
            if (tileIndex == -1) {
                state = ACTION_MANUAL;
            } else {
                landOnTile();
            }
        } else {
            centerView();
        }
    }
    
    public final void slideStep(short dt) {
        advanceAnimation(9 + 
                (direction != 3? direction: 0), dt);
        // dt * 128 against a 2 << 16 threshold: one health point per 1024 time units, the same
        // rate as updateMovement.
        moveRemainder += (dt << 17) >> 10;
        if (moveRemainder > (2 << 16)) {
            health++;
            if (health > 100) {
                health = 100;
            }
            moveRemainder -= (2 << 16);
        }
        
        corners[0] = corners[2] = posX;
        corners[1] = corners[3] = posY;
        
        // A fresh press in a new direction only turns the hero. Pressing again in the same
        // direction aims one cell (24 px) that way.
        if (GameScreen.isJustPressed(8)) {
            if (direction != 0) {
                direction = 0;
                return;
            }
            corners[2] += 24;
        } else if (GameScreen.isJustPressed(4)) {
            if (direction != 3) {
                direction = 3;
                return;
            }
            corners[2] -= 24;
        } else if (GameScreen.isJustPressed(1)) {
            if (direction != 1) {
                direction = 1;
                return;
            }
            corners[3] -= 24;
        } else if (GameScreen.isJustPressed(2)) {
            if (direction != 2) {
                direction = 2;
                return;
            }
            corners[3] += 24;
        } else {
            centerView();
            return;
        }
        
        // See if the destination is clear
        FrameSet sprite = GameScreen.sprites[0];
        int left = corners[2] + sprite.left;
        int right = corners[2] + sprite.right;
        int top = corners[3] + sprite.top;
        int bottom = corners[3] + sprite.bottom;
        // Only tile blocking at the destination box corners is checked, not actors.
        if (GameScreen.stage.isBlocked(left, top) || 
                GameScreen.stage.isBlocked(right, top) ||
                GameScreen.stage.isBlocked(left, bottom) || 
                GameScreen.stage.isBlocked(right, bottom)) {
            // Don't move
            centerView();
            return;
        }
                            
        state = ACTION_GLIDE;
        direction = directionTo(corners[2], corners[3]);
        moveRemainder = 0;
        centerView();
    }
    
    public final void update(short dt) {
        // Dead targets are dropped before dispatch, so the states below see either null or a
        // living target.
        if (target != null && target.health <= 0) {
            target = null;
        }

        switch (state) {
        case ACTION_ENTRANCE:
            startJump();
            break;
        case ACTION_BOUNCE:
            bounceStep(dt);
            break;
        case ACTION_DRIBBLE:
            advanceAnimation(12, dt);
            if (isAnimationDone()) {
                releaseItem();                
                state = ACTION_STEP;
            }
            break;
        case ACTION_THROW:
            advanceAnimation(3 + (direction != 3? direction: 0), dt);
            // If we're through we're through...
            if (isAnimationDone() || target == null) {
                // Once the throw animation finishes, a still-living target is put in state 4 and
                // takes 40 damage.
                if (target != null && target.health > 0) {
                    target.state = 4;
                    target.takeDamage(40);
                } else {
                    target = null;
                }
                state = ACTION_STEP;
                setAnimation(0 + (direction != 3? direction: 0));
            }
            break;
        case ACTION_MANUAL:
            updateMovement(dt);
            break;
        case ACTION_GLIDE:
            // Slide across to the landing
            glideToTarget(dt);
            break;
        case ACTION_BEGIN:
            slideStep(dt);
            break;
        }
    }
    
    public final void draw(int x, int y) {
        if (state == ACTION_DRIBBLE) {
            // Ball offset for each dribble frame
            final int []xCorrections = {5, 4};
            final int []yCorrections = {5, -18};
            GameScreen.ballSprite.draw(
                    12, 
                    posX - x + xCorrections[frame],
                    posY - y + yCorrections[frame]);
            super.draw(x, y);
            return;
        }
        // Facing 3 is always mirrored here. Other facings use Actor.draw, whose own mirroring for
        // animations 0 and 17 needs facing 3 and so is not reached from this branch.
        if (direction != 3) {
            super.draw(x, y);
        } else {
            super.drawFlipped(x, y);
        }
    }
}
