/*
 * Runs an aim-and-shoot sequence from a launcher point beside the exit actor, cycling through
 * actors of types 14 to 17 that each walk a randomly chosen route. update dispatches on state: 0
 * follows the route, and holding key 16 while the actor is in aim range moves to 2, which pulls
 * the actor to the launcher and then enters 1. In 1 the angle is steered and key 16 fires into 3,
 * which flies the actor along the aim until it hooks, stops or is scared, then picks the next
 * actor. With no enemies alive, state 4 ends it.
 */
import javax.microedition.lcdui.Graphics;

public final class Grapple extends Actor {

    /**
     * Actor being moved; pickTarget hides the previous one when replacing it.
     */
    public Actor current;

    /** true when a living enemy is within the aim range */
    public boolean enemyNear;

    /** particle lifetimes and velocities */
    public int[] particleLife, particleVel;


    /** Aiming angle in 16:16 fixed point (angle = (angle / 65536) * (2 * Math.PI / 256)) */
    public int angle;

    /**
     * Two x,y pairs, the start and end of a pull or shot, passed to moveAlongPath as points 0 and
     * 1.
     */
    public short[] pullPath = new short[4];

    /**
     * Flat x,y pairs from Level.paths; routeIndex is the pair the actor last reached.
     */
    public short[] route;

    public int routeIndex;

    /** particle speed factor */
    public int speed;


    /**
     * Outputs of setVelocity in 16:16 fixed point, overwritten by every call.
     */
    public int velX, velY;


    /** quarter sine wave, 64 steps per quadrant, values in 16:16 fixed point */
    public static int[] sineTable = {
        0, 1608, 3215, 4821, 6423, 8022, 9616, 11204, 12785, 14359, 15923, 17479, 19024, 20557,
        22078, 23586, 25079, 26557, 28020, 29465, 30893, 32302, 33692, 35061, 36409, 37736, 39039, 40319, 41575,
        42806, 44011, 45189, 46340, 47464, 48558, 49624, 50660, 51665, 52639, 53581, 54491, 55368, 56212, 57022,
        57797, 58538, 59243, 59913, 60547, 61144, 61705, 62228, 62714, 63162, 63571, 63943, 64276, 64571, 64826,
        65043, 65220, 65358, 65457, 65516, 65535};

    public Grapple() {
        super((byte) 27);
        particleLife = new int[25];
        particleVel = new int[50];
    }

    /**
     * Returns the direction from the launcher to (x,y) in the same 256-step 16:16 units as angle.
     * ry is flipped so up is positive, each quadrant is rotated into the first, and its base 0,
     * 64, 128 or 192 is added back. Example: a point straight above gives quarter 0 and the best
     * product at i=62, so 62<<16; straight left rotates to rx=0, ry positive with quarter 64,
     * giving 126<<16.
     */
    public final int angleTo(int x, int y) {
        int rx = x - posX;
        int ry = posY - y;
        // quadrant offset
        int quarter = 0;

        if (rx < 0) {
            if (ry < 0) {
                // x -, y -
                ry = -ry;
                rx = -rx;
                quarter = 0x80;
            }
            else {
                // x -, y +
                int temp = ry;
                // make both positive
                ry = -rx;
                rx = temp;
                quarter = 0x40;
            }
        }
        else {
            if (ry < 0) {
                // make both positive
                int temp = rx;
                rx = -ry;
                ry = temp;
                quarter = 0xc0;
            }
        }

        // If every product is zero or less, as for the launcher's own position, the result is just
        // the quadrant base.
        int angle0 = 0;

        // pick the table angle with the largest dot product
        int prodMax = 0;
        int prod;

        for (int i = 0; i < 63; i++) {
            if (prodMax < (prod = rx * sineTable[63 - i] + ry * sineTable[i])) {
                prodMax = prod;
                angle0 = i;
            }
        }

        // change to 16:16 fixed point
        return (angle0 + quarter) << 16;
    }

    public final void initParticles() {
        for (int i = 0; i < 25; i++) {
            resetParticle(i);
        }
    }

    public final void pickTarget() {
        Actor[] actors = GameScreen.stage.entities;

        int first = 0;
        int last = actors.length;

        // Searching from the slot after the old actor round to its own slot, which is excluded,
        // lets a different actor be chosen.
        if (current != null) {
            current.animation = -1;

            //cycle rope jumpers
            for (first = 0; first < actors.length; first++) {
                if (actors[first] == current) {
                    first = ((last = first) + 1) % actors.length;
                    break;
                }
            }
        }

        // select a new target
        for (int i = first; i != last; i = (i + 1) % actors.length) {
            Actor a = actors[i];
            if (a.type == 14 || a.type == 15 || a.type == 16 || a.type == 17) {
                // Animations 9 to 12 by type are the out-of-range pose; 13 to 16 are used in
                // range.
                a.setAnimation(9 + a.type - 14);
                current = a;
                break;
            }
        }

        // select the route
        int found = 0;
        
        // find number of routes assigned on this position
        for (int i = 0; i < actors.length; i++) {
            // Counts type-3 route markers lying exactly on the player actor's position; the second
            // pass stops at the randomly chosen one, so both loops must use the same test.
            if (actors[i].type == 3 &&
                actors[i].posX == GameScreen.stage.playerActor.posX &&
                actors[i].posY == GameScreen.stage.playerActor.posY) {
                found++;
            }
        }
        
        // choose a route from the set
        int chosen = GameCanvas.nextRandom(found);
        int seen = 0;

        // retrieve the chosen route
        for (int i = 0; i < actors.length; i++) {
            if (actors[i].type == 3 &&
                actors[i].posX == GameScreen.stage.playerActor.posX &&
                actors[i].posY == GameScreen.stage.playerActor.posY) {
                if (seen == chosen)
                {
                    route = Level.paths[actors[i].dataIndex];
                    break;
                }
                seen++;
            }
        }

        // route holds x,y pairs, so indices 0 and 1 are its start point.
        current.setPosition(route[0], route[1]);
        routeIndex = 0;
        speed = 90;
        state = 0;
    }

    public final void reset() {
        // set initial position
        if (GameScreen.stage.exitActor.posX > GameScreen.stage.companion.posX) {
            // The launcher sits 19 above the exit and 10 toward whichever side the companion is
            // on.
            posX = (short) (GameScreen.stage.exitActor.posX - 10);
            posY = (short) (GameScreen.stage.exitActor.posY - 19);
        } else {
            posX = (short) (GameScreen.stage.exitActor.posX + 10);
            posY = (short) (GameScreen.stage.exitActor.posY - 19);
        }

        // default aim diagonally up and left
        angle = 0x600000;

        // With current null, pickTarget searches from slot 0 instead of hiding and skipping a
        // previous actor.
        current = null;
        pickTarget();
        initParticles();
    }

    /**
     * angle is a whole step count, 64 per quadrant, force is 16:16, and velY is positive downward.
     * Example: step 96 becomes 32 in the second quadrant, giving velX = -force*sine[32] and velY =
     * -force*sine[31], up and left. Steps from -63 to 0 take the fourth-quadrant branch, which the
     * dispersion in resetParticle can reach near angle 0.
     */
    public final void setVelocity(int angle, long force) {
        if (angle > 63) {
            // 2nd or 3rd quadrant
            angle -= 64;

            if (angle > 63) {
                // 3rd quadrant
                angle -= 64;
                velX = -(int) ((force * sineTable[63 - angle]) >> 16);
                velY = (int) ((force * sineTable[angle]) >> 16);
            } else {
                // 2nd quadrant
                velX = -(int) ((force * sineTable[angle]) >> 16);
                velY = -(int) ((force * sineTable[63 - angle]) >> 16);
            }
        } else {
            if (angle > 0) {
                // 1st quadrant
                velX = (int) ((force * sineTable[63 - angle]) >> 16);
                velY = -(int) ((force * sineTable[angle]) >> 16);
            } else {
                // 4th quadrant
                velX = (int) ((force * sineTable[63 + angle]) >> 16);
                velY = (int) ((force * sineTable[-angle]) >> 16);
            }
        }
    }

    public final void resetParticle(int i) {
        // 16:16 fixed point, 0 .. 1
        int freq = GameCanvas.nextRandom(0x10000);

        // A zero would give the particle no life and no travel, so it is bumped to keep the
        // countdown in update positive.
        if (freq == 0) {
            freq++;
        }

        // random speed
        long v = freq * speed + 0x80000;

        // Example: freq 0x8000 (0.5) and speed 90 give v = 2949120 + 524288, about 53 in 16:16, so
        // the particle starts about 26 pixels out and reaches the launcher as its life runs out.
        particleLife[i] = freq;

        // add some shot dispersion
        setVelocity((angle >> 16) + GameCanvas.nextRandom(20) - 10, v);
        // Velocities are interleaved, x at 2i and y at 2i+1.
        particleVel[i << 1] = velX;
        particleVel[(i << 1) + 1] = velY;
    }

    /** return true if within 10 angle steps of the aim */
    public final boolean inAimRange(int x, int y) {
        int a = angleTo(x, y);
        // 0xa0000 is 10 steps; the test is a plain range on the raw values.
        return a >= (angle - 0xa0000) && a <= (angle + 0xa0000);
    }

    public final void followRoute(short ms) {
        // Index of the final pair; movement stops there, but aiming and pulling still work.
        int last = (route.length >> 1) - 1;

        if (routeIndex != last) {
                if (current.moveAlongPath(route, routeIndex,
                    routeIndex + 1, 100 << 16, ms)) {
                    routeIndex++;
                }
        }

        // adjust aim
        if (GameScreen.isHeld(4)) {
            // counterclockwise, positive
            if ((angle += ((80 << 16) * ms) >> 10) >= 140 * 0x10000) {
                // The turn rate is 80 steps per 1024 ms, so ms=64 moves 5<<16, kept within 0 to
                // 140 steps.
                angle = 140 * 0x10000;
            }
        }

        if (GameScreen.isHeld(8)) {
            // clockwise, negative
            if ((angle -= ((80 << 16) * ms) >> 10) <= 0) {
                angle = 0;
            }
        }

        // helper animation
        if (!inAimRange(current.posX, current.posY)) {
            current.setAnimation(9 + current.type - 14);
        } else {
            current.setAnimation(13 + current.type - 14);
            if (GameScreen.isHeld(16)) {
                // The pull path runs from the actor to the launcher point and is followed by state
                // 2 in update.
                state = 2;
                pullPath[0] = current.posX;
                pullPath[1] = current.posY;
                pullPath[2] = posX;
                pullPath[3] = posY;
            }
        }
    }

    public final void aim(short ms) {
        // adjust aim
        if (GameScreen.isHeld(4)) {
            // counterclockwise, positive
            if ((angle += ((80 << 16) * ms) >> 10) >= 140 * 0x10000) {
                angle = 140 * 0x10000;
            }
        }

        if (GameScreen.isHeld(8)) {
            // clockwise, negative
            if ((angle -= ((80 << 16) * ms) >> 10) <= 0) {
                angle = 0;
            }
        }

        // Fires on isJustPressed, whereas followRoute starts the pull on isHeld.
        if (GameScreen.isJustPressed(16)) {
            GameScreen.stage.shots++;
            state = 3;

            pullPath[0] = current.posX;
            pullPath[1] = current.posY;

            // A force of screenWidth<<16 makes velX>>16 and velY>>16 the pixel offsets of a shot
            // one screen width long, measured from the actor rather than the launcher.
            setVelocity(angle >> 16, GameScreen.screenWidth << 16);

            pullPath[2] = (short) (pullPath[0] + (velX >> 16));
            pullPath[3] = (short) (pullPath[1] + (velY >> 16));

            speed = 90;
            current.setAnimation(9 + current.type - 14);
        }
    }

    /**
     * Only visible items of type 26 showing animation 7 count as hooks; one overlapping the
     * 22-by-22 box around the actor shows effect 4 and calls pickTarget, which resets state to 0.
     */
    public final boolean tryHook() {
        int itemCount = GameScreen.stage.visibleCount;
        Actor[] items = GameScreen.stage.visible;

        for (int i = 0; i < itemCount; i++) {
            if (items[i].type == 26 && items[i].animation == 0x7) {
                Actor item = items[i];

                if (item.overlapsRect(current.posX - 11,

                        current.posY - 11, current.posX + 11,
                        current.posY + 11)) {
                    // spawn an effect
                    GameScreen.stage.spawnEffect(4,
                            current.posX, current.posY);
                    pickTarget();
                    return true;
                }
            }
        }

        return false;
    }

    public final void release() {
        state = 4;
        // Hides the actor; in state 4 both update and draw return at once.
        current.animation = -1;

    }

    public final void update(short ms) {
        if (state == 4) {
            // grapple released
            return;
        }

        // check if there are any enemies alive
        
        if (countEnemies() == 0) {
            // countEnemies also refreshes enemyNear, so it runs every frame before any state is
            // handled.
            release();
            GameScreen.stage.finish();

            return;
        }

        switch (state) {
            case 0: // following the route
                followRoute(ms);
                break;

            case 1: //aiming
                aim(ms);
                // Returning here skips the particle countdown, since drawAim replaces the
                // particles in this state.
                return;

            case 2:
                // speed from the distance to cover
                speed = (current.preciseX - (posX << 16) + ((posY << 16) - current.preciseY)) >> 16;
                speed >>= 2;

                // A true result from moveAlongPath counts as arrival at the launcher.
                if (current.moveAlongPath(pullPath, 0, 1,
                        60 << 16, ms)) {
                    // switch to player-direct controls
                    state = 1;
                } else {
                    // moving
                    if (tryHook()) {
                        break;
                    }
                }
                break;

            case 3:
                boolean stopped = current.moveAlongPath(pullPath, 0,
                        1, 100 << 16, ms);
                if (tryHook()) {
                    break;
                }

                // A shot that ends without hooking shows effect 4 at its end point.
                if (stopped) {
                    GameScreen.stage.spawnEffect(4,
                            pullPath[2], pullPath[3]);
                } else // moving
                {
                    //check for hook use
                    if (tryHook()) {
                        break;
                    }
                }

                //check for fleeing helpers
                if (scareNearby(current, 12, false) || stopped) {
                    // Either a scare or a finished shot ends this actor's turn, and input is
                    // cleared after the switch.
                    pickTarget();
                    GameScreen.clearInput();
                }
                
                break;
        }

        // regenerate particles
        int lifeInc = (0x10000 * ms) >> 10;

        // lifeInc is 1.0 per 1024 ms in 16:16; ms=256 removes 0x4000, a quarter of the largest
        // life.
        for (int i = 0; i < 25; i++) {
            // life is 16:16 fixed point, from 0 to 1
            particleLife[i] -= lifeInc;

            if (particleLife[i] < 0) {
                resetParticle(i);
            }
        }
    }

    public final void drawAim(int ax, int ay) {
        // draw the aiming line
        Graphics g = GameScreen.graphics;

        if (enemyNear) {
            // red aiming
            g.setColor(255, 0, 0);
        } else {
            // green aiming
            g.setColor(0, 255, 0);
        }

        int ruler = 7;
        int rulerLen = 140;
        int rx = 0, ry = 0;
        // A force of 1<<16 gives a unit direction, so i is a pixel distance; marks every 7 pixels
        // out to 140 make 20 small crosses, offset by the view position ax, ay.
        setVelocity(angle >> 16, 1 << 16);

        for (int i = 0; i < rulerLen; i += ruler) {
            rx = posX - ax + ((i * velX) >> 16);
            ry = posY - ay + ((i * velY) >> 16);
            g.drawLine(rx, ry - 1, rx, ry + 1);
            g.drawLine(rx - 1, ry, rx + 1, ry);
        }
    }

    public final void draw(int ax, int ay) {
        if (state == 4) {
            // grapple is released
            return;
        }

        if (state == 1) {
            drawAim(ax, ay);

            return;
        }

        Graphics g = GameScreen.graphics;

        g.setColor(255, 255, 255);

        // particles
        for (int i = 0, p = 0; i < particleLife.length; i++, p += 2) {
            // Velocity and life are both 16:16, so their long product has 32 fraction bits and the
            // shift by 32 leaves pixels.
            long life = particleLife[i];
            int lx = posX - ax + (int) ((particleVel[p] * life) >> 32);
            int ly = posY - ay + (int) ((particleVel[p + 1] * life) >> 32);

            g.drawLine(lx, ly - 1, lx, ly + 1);
            g.drawLine(lx - 1, ly, lx + 1, ly);
        }

    }

    public final int countEnemies() {
        Actor[] actors = GameScreen.stage.entities;
        Actor a;
        int found = 0;

        enemyNear = false;

        // check if there are enemies left
        for (int i = 0; i < actors.length; i++) {
            // Types 25, 30 and 2 are read as Enemy; nonzero health counts toward the total, but
            // only enemies not in state 6 can set enemyNear.
            if ((a = actors[i]).type == 25 ||
                 a.type == 30 ||
                 a.type == 2) {
                if (((Enemy) a).health != 0) {
                    // count enemy
                    found++;

                    // verify that the target is in aim range
                    if (a.state != 6 && inAimRange(a.posX, a.posY)) {
                        enemyNear = true;
                    }
                } 
            }
        }
        return found;
    }

}
