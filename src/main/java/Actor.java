// Base class for level actors, which can move, and react to collisions.
public class Actor
{
    public short posX;
    public short posY;
    public byte direction;
    public byte type;
    public byte state;
    
    public byte animation;
    public byte frameCount;
    public byte frame;
    public short frameTimer;
    
    // Fixed-point coordinates
    public int preciseX;
    public int preciseY;
    
    // Index into level data tables (such as paths), if applicable
    public byte dataIndex;
    
    static final int ANIM_FRAME_TIME = 110;
    
    public Actor(byte type) {
        this.type = type;
        this.animation = -1;
        this.state = 0;
        this.dataIndex = -1;
    }
    
    /**
     * Returns true whenever a different frame is now shown. A new index restarts the animation
     * through setAnimation and counts as a change. Otherwise dt builds up in frameTimer, and each
     * frame lasts ANIM_FRAME_TIME. Example: frameTimer 100 and dt 20 give 120, so the frame
     * advances and the timer restarts at 0, dropping the extra 10.
     */
    public final boolean advanceAnimation(int index, short dt) {
        if (animation != index) {
            setAnimation(index);
            return true;
        }
        
        frameTimer += dt;
        if (frameTimer < ANIM_FRAME_TIME) {
            return false;
        }
        
        Animation anim = GameScreen.sprites[this.type].animations[animation];
        frame++;
        frameTimer = 0;
        // A non-looping animation clamps to its last frame and parks the timer at exactly
        // ANIM_FRAME_TIME, which is the state isAnimationDone detects. Later calls push the frame
        // past the end again, clamp it back and return false.
        if (frame >= anim.frameCount) {
            if (!anim.loop) {
                frame = (byte)(anim.frameCount - 1);
                frameTimer = ANIM_FRAME_TIME;
                return false;
            } else {
                frame = 0;
            }
        }
        return true;
    }
    
    /**
     * This always restarts at frame 0, even for the current index. Without a sprite image the
     * animation becomes -1, so update and draw skip the actor.
     */
    public final void setAnimation(int index) {
        FrameSet data = GameScreen.sprites[this.type];
        if (data.image == null) {
            animation = -1;
            return;
        }
        animation = (byte)index;
        frame = 0;
        frameTimer = 0;
        frameCount = data.animations[index].frameCount;
    }
    
    /**
     * True for a clamped non-looping animation, and for a single-frame animation once Actor.update
     * has parked its timer. For a looping animation advanceAnimation never leaves the timer at
     * exactly ANIM_FRAME_TIME.
     */
    public final boolean isAnimationDone() {
        return frame == frameCount - 1 && frameTimer == ANIM_FRAME_TIME;
    }
    
    public void update(short dt) {
        // Single-frame actors are marked done and never reach the path movement below.
        if (frameCount == 1) {
            frameTimer = ANIM_FRAME_TIME;
            return;
        }
        if (animation == -1) {
            return;
        }
        if (type == 21) {
            // Shuttle back and forth between the last two path points
            short []path = Level.paths[dataIndex];
            // Points are stored as x,y pairs, so length >> 1 is the point count. With 5 points (10
            // shorts), last is 4 and the actor shuttles between points 2 and 3, with state
            // recording the leg.
            int last = ((path.length >> 1) - 1);
            if (state == 0) {
                // Speed 30 << 16 means 30 pixels per 1024 time units. With dt 16 the step is 30720
                // in 16.16 fixed point, about 0.47 px.
                if (moveAlongPath(path, last - 2, last - 1, 30 << 16, dt)) {
                    state = 1;
                }
            } else {
                if (moveAlongPath(path, last - 1, last - 2, 30 << 16, dt)) {
                    state = 0;
                }
            }
        }
        advanceAnimation(animation, dt);
    }
    
    public void draw(int viewX, int viewY) {
        if (animation == -1) {
            return;
        }
        Level level = GameScreen.stage;
        // The companion when the level's startDirection is 3, and the watcher when it is right of the
        // hero, are always drawn mirrored.
        if (this == level.companion && level.startDirection == 3 ||
                this == level.exitActor && posX > level.playerActor.posX) {
            drawFlipped(viewX, viewY);
            return;
        }
        // Animations 0 and 17 facing left are drawn mirrored
        if (animation != 17 && animation != 0 || direction != 3) {
            int x = posX - viewX;
            int y = posY - viewY;
            FrameSet data = GameScreen.sprites[this.type];
            // A frame word packs the drawCommands index in the top byte, a signed x offset in bits
            // 8-15 and a signed y offset in the low byte. Example: 0x020005FE gives index 2, x
            // offset 5 and y offset -2.
            int frameInfo = data.animations[animation].frames[frame];
            int partsIndex = frameInfo >> 24 & 0xff;
            int originX = x + (byte)(frameInfo >> 8);
            int originY = y + (byte)frameInfo;
            int []parts = data.drawCommands[partsIndex];
            short []clips = data.sourceRects;
            // Parts are drawn from last to first, so earlier entries in the list end up on top.
            for (int i = parts.length - 1; i >= 0; i--) {
                int part = parts[i];
                // A part word uses the same layout, with a source-rect index and a transform in
                // the two upper bytes. Each rect is four shorts in sourceRects, starting at index
                // * 4.
                int clipIndex = part >> 24 & 0xff;
                int transform = part >> 16 & 0xff;
                int partX = originX + (byte)(part >> 8);
                int partY = originY + (byte)part;
                int clip = clipIndex << 2;
                data.image.drawRegion(clips[clip], clips[clip + 1], clips[clip + 2], clips[clip + 3],
                        transform, partX, partY);
            }
            return;
        }
        drawFlipped(viewX, viewY);
    }
    
    /**
     * Mirrors each part about the frame origin: it negates the part's x offset, toggles the
     * value-2 bit of its transform and moves it left by its own width. The frame's origin offset
     * is not negated. Example: a 10 px wide part at offset 6 spans +6..+16 normally and -16..-6
     * mirrored.
     */
    public final void drawFlipped(int viewX, int viewY) {
        if (animation == -1) {
            return;
        }
        int x = posX - viewX;
        int y = posY - viewY;
        FrameSet data = GameScreen.sprites[this.type];
        int frameInfo = data.animations[animation].frames[frame];
        int partsIndex = frameInfo >> 24 & 0xff;
        int originX = x + (byte)(frameInfo >> 8);
        int originY = y + (byte)frameInfo;
        int []parts = data.drawCommands[partsIndex];
        short []clips = data.sourceRects;
        for (int i = parts.length - 1; i >= 0; i--) {
            int part = parts[i];
            int clipIndex = part >> 24 & 0xff;
            int transform = part >> 16 & 0xff;
            int partX = originX - (byte)(part >> 8);
            int partY = originY + (byte)part;
            int clip = clipIndex << 2;
            // Mirror the part horizontally
            data.image.drawRegion(clips[clip], clips[clip + 1], clips[clip + 2], clips[clip + 3],
                    transform ^ 2, partX - clips[clip + 2], partY);
        }
    }
    
    /**
     * Uses inclusive edges and the sprite set's box offsets around pos. Passing the same x and y
     * twice tests whether that single point lies inside.
     */
    public final boolean overlapsRect(int left, int top, int right, int bottom) {
        FrameSet data = GameScreen.sprites[type];
        return posX + data.left <= right && posX + data.right >= left &&
                posY + data.top <= bottom && posY + data.bottom >= top;
    }
    
    /**
     * Types not listed keep animation -1 and stay hidden and idle. Type 21 starts on point count -
     * 3, the first end of the shuttle in update.
     */
    public void reset() {
        animation = -1;
        direction = 0;
        
        switch (type) {
        case 1:
            setAnimation(0);
            break;
        case 6:
            setAnimation(3);
            break;
        case 7:
            setAnimation(0);
            break;
        case 12:
            setAnimation(2);
            break;
        case 18:
            setAnimation(0);
            break;
        case 19:
            setAnimation(8);
            break;
        case 20:
            setAnimation(1);
            break;
        case 21: {
            setAnimation(3);
            short []path = Level.paths[dataIndex];
            setPosition(path[path.length - 6], path[path.length - 5]);
            break;
        }
        case 22:
        case 31:
        case 50:
            setAnimation(8);
            break;
        case 23:
            setAnimation(0);
            break;
        case 24:
            setAnimation(2);
            break;
        case 26:
            setAnimation(6);
            break;
        case 27:
            // Type 27 faces 3 unless the area 12 px to its right is area 3. Animation 17 facing 3
            // is drawn mirrored.
            direction = 3;
            if (GameScreen.stage.areaAt(posX + 12, posY) == 3) {
                direction = 0;
            }
            setAnimation(17);
            break;
        case 32:
            setAnimation(5);
            break;
        case 33:
            setAnimation(4);
            break;
        case 34:
            setAnimation(19);
            break;
        case 35:
            setAnimation(18);
            break;
        case 58:
            setAnimation(9);
            break;
        case 59:
            setAnimation(20);
            break;
        }
    }
    
    /**
     * Example: an offset of (3, -7) gives 7.
     */
    public final int chebyshevDistance(Actor other) {
        int dx = other.posX - posX;
        if (dx < 0) dx = -dx;
        int dy = other.posY - posY;
        if (dy < 0) dy = -dy;
        return dx >= dy? dx: dy;
    }
    
    /**
     * This is the only way to move both coordinates at once without leaving a fractional remainder
     * in the precise values.
     */
    public final void setPosition(short x, short y) {
                preciseX = (posX = x) << 16;
                preciseY = (posY = y) << 16;
    }
    
    /**
     * Steps along whichever axis of the segment is longer, and moves the other axis in proportion.
     * Arrival is judged only on the longer axis, after which the actor snaps exactly onto the
     * target point. Example: (0,0) to (10,5) with a 1 px step (65536) adds 65536 to x and
     * 65536*5/10 = 32768 to y.
     */
    public final boolean moveAlongPath(short []points, int from, int to, int speed, short dt) {
        int fx = points[from << 1];
        int fy = points[(from << 1) + 1];
        int tx = points[to << 1];
        int ty = points[(to << 1) + 1];
        int dx = tx - fx;
        int dy = ty - fy;
        if (dx < 0) dx = -dx;
        if (dy < 0) dy = -dy;
        // speed is 16.16 pixels per 1024 time units, so (speed * dt) >> 10 is this frame's
        // distance.
        int stepDistance = (speed * dt) >> 10;    
        int point = 0;
        if (dx >= dy) {
            int vx = tx - fx;
            if (vx >= 0) {
                preciseX += stepDistance;
                if (preciseX >= (tx << 16)) {
                    point = 1;
                }
                // Facing codes: 0 is increasing x, 3 decreasing x, 2 increasing y and 1 decreasing
                // y. directionTo uses the same codes.
                direction = 0;
            } else {
                preciseX -= stepDistance;
                if (preciseX <= (tx << 16)) {
                    point = 1;
                }
                direction = 3;
            }
            int vy = ty - fy;
            preciseY += (stepDistance * vy) / dx;
        } else {
            int vy = ty - fy;
            if (vy >= 0) {
                preciseY += stepDistance;
                if (preciseY >= (ty << 16)) {
                    point = 1;
                }
                direction = 2;
            } else {
                preciseY -= stepDistance;
                if (preciseY <= (ty << 16)) {
                    point = 1;
                }
                direction = 1;
            }
            int vx = tx - fx;
            preciseX += (stepDistance * vx) / dy;
        }
        posX = (short)(preciseX >> 16);
        posY = (short)(preciseY >> 16);
        if (point != 0) {
            setPosition((short)tx, (short)ty);
            return true;
        }
        return false;
    }
    
    public final byte directionTo(int x, int y) {
        int dx = x - posX;
        int dy = y - posY;
        // Ties go horizontal, so the actor's own position gives 0.
        if ((dx >= 0? dx: -dx) >= (dy >= 0? dy: -dy)) {
            return dx >= 0? (byte)0: (byte)3;
        } else {                            
            return dy >= 0? (byte)2: (byte)1;
        }
    }
  
    /**
     * Kills living enemies of types 25, 30 and 2 that are within range of item, skipping any in
     * state 6. These types are cast to Enemy. In single mode it returns on the first kill without
     * the effect. In multiple mode one effect 4 is spawned at item after all kills.
     */
    public final boolean scareNearby(Actor item, int range, boolean multiple) {
        Actor []list = GameScreen.stage.visible;
        int count = GameScreen.stage.visibleCount;
        boolean any = false;
        for (int j = 0; j < count; j++) {
            Actor op = list[j];
            if (op.type == 25 ||
                    op.type == 30 ||
                    op.type == 2) {
                // Found one, is it close?
                Enemy bug = (Enemy)op;
                if (bug.health > 0 && bug.state != 6) {
                    if (item.chebyshevDistance(op) < range) {
                        bug.kill();
                        if (!multiple) {
                            return true;
                        }
                        any = true;
                    }
                }
            }
        }
        if (any) {
            GameScreen.stage.spawnEffect(4, item.posX, item.posY);
        }
        return any;
    }
    
    /**
     * Moves from path point 0 to point 1, and struck becomes true on arrival. With animation 2
     * nothing is checked until arrival. Otherwise each step scares within 10 px (12 for animation
     * 2) and tests contact with a single point. Type 21 stops it, while types 32 and 33 are hidden
     * and scare everything within 45 px.
     */
    public final void pursue(short []path, short dt, int speed, int effect) {
        boolean struck = moveAlongPath(path, 0, 1, speed, dt);
        if (!struck && 
                animation == 2) {
            return;
        }
        
        // Scare enemies near this actor
        if (scareNearby(this, 
                    animation == 2? 12: 10, false)) {
            // Just stop in tracks
            struck = true;
        }
        
        int count = GameScreen.stage.visibleCount;
        Actor []list = GameScreen.stage.visible;
        if (!struck) {
            for (int j = 0; j < count; j++) {
                Actor op = list[j];
                if (op.type == 21 && 
                        op.overlapsRect(posX, posY, posX, posY)) {
                    // Just stop in tracks
                    struck = true;
                    break;
                }
                if ((op.type == 32 || op.type == 33) &&
                        op.overlapsRect(posX, posY, posX, posY)) {
                    op.animation = -1;
                    GameScreen.stage.spawnEffect(4, op.posX, op.posY);
                    // Scare enemies near the hit actor
                    scareNearby(op, 45, true);
                    struck = true;
                    break;
                }
            }
        }
        
        // A struck actor hides itself. Only animation 8 leaves an effect, numbered effect + 5.
        if (struck) {
            if (animation == 8) {
                GameScreen.stage.spawnEffect(effect + 5, posX, posY);
            }
            animation = -1;
        }
    }
}
