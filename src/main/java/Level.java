/*
 * Loads one level from a binary resource and then runs and draws it frame by frame. load reads the
 * file's sections in a fixed order: tile grid, obstacle blocks, actors, shared paths, actor links,
 * trigger areas and enemy path links. It creates actors through createActor, which also records
 * the player and runner, and finishes with reset. update advances a shared tick, moves the visible
 * actors, the camera and a pool of 20 effect slots, and may drive an aim cursor. draw paints
 * obstacles, area markers, y-sorted actors, effects and the HUD. The tick also drives combo
 * timing, blinking and rotating obstacle arrows, and the camera is kept in 16.16 fixed point
 * alongside its integer position.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Level {
    /**
     * Shared by every Level and replaced on each load; each path stores its points interleaved, so
     * point j sits at indices 2j (x) and 2j+1 (y).
     */
    public static short[][] paths;
    /**
     * The five area arrays are parallel and indexed together; bounds are inclusive pixel
     * coordinates, as areaAt tests them.
     */
    public short[] areaX1;
    public short[] areaX2;
    public short[] areaY1;
    public short[] areaY2;
    public byte[] areaTypes;
    /**
     * Fixed pool of 20 effect actors; an animation of -1 marks a free slot that spawnEffect may
     * reuse.
     */
    public Actor[] effects = new Actor[20];
    public Actor[] entities;
    /**
     * Camera position in 16.16 fixed point, so moveCamera can add fractional steps; camX and camY
     * are its integer parts.
     */
    public int camFixX;
    public int camFixY;
    public int camX;
    public int camY;
    public Grapple chaser;
    public Carrier turret;
    public Hero runner;
    public int combo;
    /**
     * Tick at which the combo last grew, or -1; drawHealth shows the combo banner for 1000 ticks
     * after it.
     */
    public int comboTime;
    public int comboShown;
    /**
     * Tick of the previous hit, or -1 before the first hit; addCombo and update compare it against
     * a 500-tick window.
     */
    public int lastHitTime;
    public int startMode;
    public int startDirection;
    public int par;
    public Actor companion;
    public int kind;
    /**
     * dirMapA maps base codes 10..13 (indexed by code-10) to a direction index, and dirCodes maps
     * that index back, so with no rotation code 12 -> index 1 -> 12. dirMapB does the same for
     * codes 30..33 with pairs swapped, for example 30 -> 2 -> 11.
     */
    public int[] dirMapA = {0, 2, 1, 3};
    public int[] dirMapB = {2, 0, 3, 1};
    public int[] dirCodes = {10, 12, 11, 13};
    public Actor shooterActor;
    public int mode;
    public int offsetX;
    public int offsetY;
    public int numX;
    public int numY;
    /**
     * numX*numY bytes in row-major order; each byte, read unsigned, indexes tileTypes.
     */
    public byte[] tileMap;
    public short[] tileTypes;
    public Sprite[] tilesets;
    public int tick;
    /**
     * Obstacle blocks in parallel arrays: pixel origin, size in 12-pixel cells, and a row-major
     * w*h cell array per block.
     */
    public short[] obstacleX;
    public short[] obstacleY;
    public short[] obstacleW;
    public short[] obstacleH;
    public byte[][] obstacleCells;
    public int visibleCount;
    /**
     * Rebuilt by collectVisible on every update and reordered by drawEntities; only the first
     * visibleCount entries are meaningful.
     */
    public Actor[] visible = new Actor[64];
    public int targetX;  // 视角不超过地图边界
    public int targetY;  // 视角不超过地图边界
    /**
     * Aim cursor in 16.16 fixed-point screen coordinates; aimX of -1 turns aiming off, and update
     * then skips updateAim.
     */
    public int aimX;
    public int aimY;
    public boolean aimHit;
    public Actor exitActor;
    public Hero2 playerActor;
    /**
     * Per effect slot: start x, start y, destination x, destination y, handed to pursue; slotFlags
     * holds the shot power for that slot.
     */
    public short[][] slots = new short[20][4];
    public byte[] slotFlags = new byte[20];
    /**
     * Milliseconds of fire held, or -1 when not charging; 1000 and 2000 are the thresholds for
     * power 1 and 2.
     */
    public int chargeTime;
    public int shots;
    public int playTime;
    public boolean hintShown;

    public Level() {
    }

    // 读取关卡数据
    public final void load(int kind, String name, String[] imgNames) {
        // Forces the viewport to reinitialise before the new map is shown.
        GameScreen.viewport.needsInit = true;
        this.kind = kind;
        // Tile types pick a tileset with two bits, so at most four of these sprites are addressed
        // by drawTiles.
        this.tilesets = new Sprite[imgNames.length];
        for (int i = 0; i < imgNames.length; i++) {
            this.tilesets[i] = GameCanvas.loadSprite(imgNames[i]);
        }
        // Every read below consumes the next field of the file in sequence, so the order of these
        // calls is the file format and must match it exactly.
        GameCanvas.openResource(name + ".bin");
        // A leading block of shorts whose length is given by the first byte is read and discarded.
        byte skipCount = GameCanvas.readByte();
        for (int i = 0; i < skipCount; i++) {
            GameCanvas.readShort();
        }
        // mode selects gameplay rules used elsewhere: 1 enables the charge-and-shoot aim, 2
        // creates the chaser, 3 draws obstacle blocks and 4 fires the turret.
        this.mode = GameCanvas.readByte();
        // Pixel origin of the tile grid; all cell lookups subtract it before dividing by the
        // 12-pixel cell size.
        this.offsetX = GameCanvas.readShort();
        this.offsetY = GameCanvas.readShort();
        this.numX = GameCanvas.readShort();
        this.numY = GameCanvas.readShort();
        short typeCount = GameCanvas.readShort();
        this.tileTypes = new short[typeCount];
        for (int i = 0; i < typeCount; i++) {
            this.tileTypes[i] = GameCanvas.readShort();
        }
        this.tileMap = new byte[this.numX * this.numY];
        GameCanvas.readBytes(this.tileMap, 0, this.numX * this.numY);

        byte obstacleCount = GameCanvas.readByte();
        this.obstacleX = new short[obstacleCount];
        this.obstacleY = new short[obstacleCount];
        this.obstacleW = new short[obstacleCount];
        this.obstacleH = new short[obstacleCount];
        this.obstacleCells = new byte[obstacleCount][];
        for (int i = 0; i < obstacleCount; i++) {
            this.obstacleX[i] = GameCanvas.readShort();
            this.obstacleY[i] = GameCanvas.readShort();
            this.obstacleW[i] = GameCanvas.readShort();
            this.obstacleH[i] = GameCanvas.readShort();
            // Cell count of this block, for example 4 by 6 cells gives 24 bytes to read.
            int extent = this.obstacleW[i] * this.obstacleH[i];
            this.obstacleCells[i] = new byte[extent];
            GameCanvas.readBytes(this.obstacleCells[i], 0, extent);
        }

        // Each entity record is id byte, x short, y short, data index byte.
        byte entityCount = GameCanvas.readByte();
        this.entities = new Actor[entityCount];
        for (int i = 0; i < entityCount; i++) {
            byte actorID = GameCanvas.readByte();
            // The concrete class comes from createActor, which also stores the player or runner as
            // a side effect.
            Actor entity = createActor(actorID);
            entity.type = actorID;
            entity.posX = GameCanvas.readShort();
            entity.posY = GameCanvas.readShort();
            entity.dataIndex = GameCanvas.readByte();
            // Enemy types keep their spawn point, which their own reset can return to.
            if (entity.type == 2 || entity.type == 30 || entity.type == 25) {
                Enemy enemy = (Enemy) entity;
                enemy.startX = enemy.posX;
                enemy.startY = enemy.posY;
            }
            // When several entities share one of these types, the last one read is kept; when none
            // appears, the field keeps the value it held before this load.
            if (entity.type == 1) {
                shooterActor = entity;
            }
            if (entity.type == 35) {
                companion = entity;
            }
            if (entity.type == 12) {
                exitActor = entity;
            }
            if (entity.type == 7) {
                turret = (Carrier) entity;
            }
            this.entities[i] = entity;
        }

        short pathCount = GameCanvas.readShort();
        paths = new short[pathCount][];
        for (int i = 0; i < pathCount; i++) {
            short pointCount = GameCanvas.readShort();
            // Two shorts per point, so a 3-point path allocates 6 entries.
            short[] path = new short[pointCount << 1];
            for (int j = 0; j < pointCount; j++) {
                path[j << 1] = GameCanvas.readShort(); //x
                path[(j << 1) + 1] = GameCanvas.readShort(); //y
            }
            paths[i] = path;
        }
        this.startMode = GameCanvas.readByte();
        this.startDirection = GameCanvas.readByte();
        this.par = GameCanvas.readShort();

        // 机关与目标的关联
        byte linkCount = GameCanvas.readByte();
        // The indexed entity must have been created as a BlinkingActor (id 26), otherwise the cast
        // throws ClassCastException.
        for (int i = 0; i < linkCount; i++) {
            short index = GameCanvas.readShort();
            short target = GameCanvas.readShort();
            ((BlinkingActor) this.entities[index]).phaseOffset = target;
        }

        // 区域：x1 y1 x2 y2 类型
        byte areaCount = GameCanvas.readByte();
        this.areaX1 = new short[areaCount];
        this.areaY1 = new short[areaCount];
        this.areaX2 = new short[areaCount];
        this.areaY2 = new short[areaCount];
        this.areaTypes = new byte[areaCount];
        for (int i = 0; i < areaCount; i++) {
            this.areaX1[i] = GameCanvas.readShort();
            this.areaY1[i] = GameCanvas.readShort();
            this.areaX2[i] = GameCanvas.readShort();
            this.areaY2[i] = GameCanvas.readShort();
            this.areaTypes[i] = GameCanvas.readByte();
        }

        // 敌人使用的路径
        byte enemyPathCount = GameCanvas.readByte();
        // The indexed entity must be an Enemy (id 2, 25 or 30) for the cast to succeed.
        for (int i = 0; i < enemyPathCount; i++) {
            short index = GameCanvas.readShort();
            short path = GameCanvas.readShort();
            ((Enemy) this.entities[index]).linkIndex = path;
        }
        GameCanvas.closeResource();

        // The effect pool is rebuilt on every load; reset then marks all 20 slots free.
        for (int i = 0; i < 20; i++) {
            this.effects[i] = new Actor((byte) 79);
        }
        if (this.mode == 2) {
            this.chaser = new Grapple();
        }
        // Relies on the entity table having created a Hero2 through id 0, since createActor is the
        // only place here that sets playerActor.
        playerActor.saveSpawnPoint();
        playTime = 0;
        shots = 0;
        hintShown = false;
        // reset is run last so entities, the chaser and the aim start from a clean state.
        reset();
    }

    // 连击计数
    public final void addCombo() {
        // The first hit only records its time; it cannot extend a combo because there is no
        // earlier hit to chain to.
        if (lastHitTime == -1) {
            lastHitTime = tick;
            return;
        }
        // Hits within 500 ticks chain. Example: hits at ticks 100 and 400 raise combo from 1 to 2;
        // a third at 1000 is 600 ticks later, so it does not grow, and update will already have
        // dropped combo back to 1.
        if (tick - lastHitTime <= 500) {
            combo++;
            // Caps the shown count at 9, so a tenth chained hit still shows 9.
            if (combo >= 10) {
                combo = 9;
            }
            comboTime = tick;
            comboShown = combo;
        }
        // Updated even when the gap was too long, so the next hit measures its window from this
        // one.
        lastHitTime = tick;
    }

    // 返回坐标所在区域的类型，不在任何区域时返回 -1
    public final int areaAt(int x, int y) {
        // Areas are checked in file order and the first containing one wins; all four edges are
        // inclusive.
        for (int i = 0; i < areaTypes.length; i++) {
            if (areaX1[i] <= x && x <= areaX2[i] && areaY1[i] <= y && y <= areaY2[i]) {
                return areaTypes[i];
            }
        }
        return -1;
    }

    /**
     * Restores per-attempt state without rereading the file: clears the combo, restarts tick,
     * turns aiming off, resets every entity, frees all effect slots and resets the chaser and
     * turret; mode 1 then turns the aim cursor back on at screen centre.
     */
    public final void reset() {
        GameScreen.viewport.needsInit = true;
        lastHitTime = -1;
        combo = 1;
        comboTime = -1;
        this.tick = 0;
        this.aimX = -1;
        for (int i = 0; i < entities.length; i++) {
            this.entities[i].reset();
        }
        for (int i = 0; i < 20; i++) {
            this.effects[i].animation = -1;
        }
        if (this.chaser != null) {
            this.chaser.reset();
        }
        if (this.turret != null) {
            this.turret.reset();
        }
        if (this.mode == 1) {
            resetAim();
        }
    }

    // 绘制地图瓦片，debug 时只标出不可通行的格子
    public final void drawTiles(int x, int y, int width, int height, boolean debug) {
        // Converts the view rectangle to a cell range with an exclusive end and clamps it to the
        // grid. Example with offsetX 0, x 30, width 176: startCol 30/12 = 2 and endCol
        // (30+175)/12+1 = 18.
        int startCol;
        if ((startCol = (x - offsetX) / 12) < 0) {
            startCol = 0;
        }
        int startRow;
        if ((startRow = (y - offsetY) / 12) < 0) {
            startRow = 0;
        }
        int endCol;
        if ((endCol = (x + width - 1 - offsetX) / 12 + 1) > numX) {
            endCol = numX;
        }
        int endRow;
        if ((endRow = (y + height - 1 - offsetY) / 12 + 1) > numY) {
            endRow = numY;
        }
        // Screen x of the first drawn column, usually negative; for the example above 0 + 24 - 30
        // = -6, so the column is partly off the left edge.
        int startX = offsetX + startCol * 12 - x;
        int drawY = offsetY + startRow * 12 - y;
        for (int row = startRow; row < endRow; row++) {
            int index = row * numX + startCol;
            int drawX = startX;
            int col = startCol;
            while (col < endCol) {
                short tile;
                // The map byte is masked to read it unsigned; a tile type of -1 draws nothing, and
                // debug mode skips it too.
                if ((tile = tileTypes[tileMap[index] & 0xff]) != -1) {
                    int frame;
                    // Each tileTypes entry packs the tile: the low 8 bits are the frame, bits 8-9
                    // pick the tileset, bit 10 marks it blocked and bits 11 and up hold a
                    // transform. The frame times 12 gives the source y, so frame 5 starts at 60;
                    // -1 means nothing is drawn.
                    int srcY = ((frame = tile & 0xff) << 3) + (frame << 2);
                    Image image = tilesets[tile >> 8 & 3].image;
                    int transform;
                    // Any non-zero transform field collapses to 1 when its low bit is set and to 3
                    // otherwise; zero passes through as no transform.
                    if ((transform = tile >> 11 & 0xff) != 0) {
                        if ((transform & 1) != 0) {
                            transform = 1;
                        } else {
                            transform = 3;
                        }
                    }
                    if (debug) {
                        // isBlocked takes world coordinates, so the screen position is shifted
                        // back by the view origin.
                        if (isBlocked(drawX + x, drawY + y)) {
                            GameScreen.graphics.setColor(255, 0, 0);
                            GameScreen.graphics.drawRect(drawX, drawY, 12, 12);
                        }
                    } else {
                        GameScreen.viewport.drawTile(image, srcY, drawX, drawY, transform);
                    }
                }
                // index advances with col because each map row is stored contiguously.
                col++;
                index++;
                drawX += 12;
            }
            drawY += 12;
        }
    }

    /**
     * Skips blocks that do not overlap the camera rectangle. Cells are drawn in 2 by 2 groups, one
     * sprite per 24-pixel block taken from its top-left cell and drawn at the block centre.
     */
    public final void drawObstacle(int index) {
        short x = this.obstacleX[index];
        short y = this.obstacleY[index];
        int sw = this.obstacleW[index] * 12;
        int sh = this.obstacleH[index] * 12;
        if (x < camX + GameScreen.screenWidth && y < camY + GameScreen.screenHeight && x + sw > camX && y + sh > camY) {
            short w = this.obstacleW[index];
            short h = this.obstacleH[index];
            byte[] obstacles = this.obstacleCells[index];
            int n = 0;
            FrameSet objectSprite = GameScreen.objectSprite;
            // Toggles every 300 ticks and makes the arrow on rotating cells flash.
            boolean blink = (tick / 300 & 1) == 0;
            int row = 0;
            // Starting at +12 puts the sprite at the centre of the 24-pixel block.
            int py = y - camY + 12;
            while (row < h) {
                int col = 0;
                int px = x - camX + 12;
                while (col < w) {
                    int id;
                    // Cell values 0, 1 and 9 draw nothing.
                    if ((id = obstacles[n]) != 9 && id != 0 && id != 1) {
                        if (id == 4) {
                            // Passes the world position of the block's top-left cell, which holds
                            // the 4, so pathDir returns a code 10..13; dirMapA turns it into 0..3,
                            // and with the +8 the flashing arrow uses frames 30..33 over base
                            // frame 17.
                            int dirCode = pathDir(px + camX - 12, py + camY - 12, index);
                            id = dirMapA[dirCode - 10];
                            id += 8;
                            objectSprite.draw(17, px, py);
                            if (blink) {
                                objectSprite.draw(22 + id, px, py);
                            }
                        } else {
                            // Fixed arrows map to frames by offset: code 12 becomes frame 24 and
                            // code 30 becomes frame 26.
                            if (id <= 13) {
                                id -= 10;
                            } else {
                                id -= 26;
                            }
                            objectSprite.draw(22 + id, px, py);
                        }
                    }
                    col += 2;
                    px += 24;
                    // Skips the second cell of the pair in this row.
                    n += 2;
                }
                // After a row pass n already moved w cells; adding w more skips the second row of
                // the pair. Example w 4: n goes 0, 2, reaches 4, then jumps to 8.
                n += w;
                row += 2;
                py += 24;
            }
        }
    }

    // 创建物体
    public final Actor createActor(byte id) {
        // Ids 0 and 29 also become playerActor and runner; ids without their own class fall back
        // to a plain Actor.
        switch (id) {
            case 0:
                playerActor = new Hero2();
                return playerActor;
            case 2:
            case 25:
            case 30:
                return new Enemy(id);
            case 7:
                return new Carrier(id);
            case 26:
                return new BlinkingActor(id);
            case 29:
                runner = new Hero();
                return runner;
            default:
                return new Actor(id);
        }
    }

    // 把两点所在格子之间的地图格设为 tile，至少 size 格宽，超出地图的部分忽略
    public final void setTiles(int size, short x1, short y1, short x2, short y2, byte tile) {
        // Pixel points are converted to cells and ordered into a bounding box. When it is narrower
        // or shorter than size cells it is widened right or down from the left or top edge;
        // example size 2 with both points in column 5 sets columns 5 and 6.
        int col1 = (x1 - offsetX) / 12;
        int row1 = (y1 - offsetY) / 12;
        int col2 = (x2 - offsetX) / 12;
        int row2 = (y2 - offsetY) / 12;
        int left = col1 < col2 ? col1 : col2;
        int right = col1 < col2 ? col2 : col1;
        int top = row1 < row2 ? row1 : row2;
        int bottom = row1 < row2 ? row2 : row1;
        // A straight lane is widened to size cells across, so a 2-cell lane is cleared whole.
        if (right - left + 1 < size) {
            right = left + size - 1;
        }
        if (bottom - top + 1 < size) {
            bottom = top + size - 1;
        }
        // Cells outside the grid are skipped: start indices clamp at 0 and loops stop at numX and
        // numY.
        for (int row = top < 0 ? 0 : top; row <= bottom && row < numY; row++) {
            for (int col = left < 0 ? 0 : left; col <= right && col < numX; col++) {
                tileMap[row * numX + col] = tile;
            }
        }
    }

    public final void spawnEffect(int animation, short x, short y) {
        // Effects spawned this way have no destination and flag 0.
        spawnEffect(animation, x, y, (short) 0, (short) 0, (byte) 0);
    }

    // 占用一个空闲的效果槽
    public final void spawnEffect(int animation, short x, short y, short destX, short destY, byte flag) {
        // The first free slot is taken; when all 20 are busy the effect is not spawned.
        for (int i = 0; i < 20; i++) {
            Actor next;
            if ((next = effects[i]).animation == -1) {
                next.setAnimation(animation);
                next.setPosition(x, y);
                // Start and destination are kept per slot so update can pass them to pursue for
                // animations 2 and 8.
                slots[i][0] = x;
                slots[i][1] = y;
                slots[i][2] = destX;
                slots[i][3] = destY;
                slotFlags[i] = flag;
                return;
            }
        }
    }

    // 返回坐标处的障碍物序号，没有时返回 -1
    public final int obstacleAt(int x, int y) {
        // The first block whose pixel rectangle contains the point decides the result; right and
        // bottom edges are exclusive.
        for (int i = 0; i < obstacleX.length; i++) {
            short left = obstacleX[i];
            short top = obstacleY[i];
            short w = obstacleW[i];
            short h = obstacleH[i];
            if (left <= x && x < left + w * 12 && top <= y && y < top + h * 12) {
                int col = (x - left) / 12;
                int row = (y - top) / 12;
                byte cell;
                // Cells 0 and 1 are not solid, and the search stops with -1 rather than trying
                // later blocks that might overlap here.
                if ((cell = obstacleCells[i][row * w + col]) != 0 && cell != 1) {
                    return i;
                }
                return -1;
            }
        }
        return -1;
    }

    /**
     * Width and height are not used; the result is true only when x is at most offsetX+4 or y is
     * at most offsetY+20.
     */
    public final boolean isHit(int x, int y, int width, int height) {
        if (x > offsetX + 4 && y > offsetY + 20) {
            return false;
        }
        return true;
    }

    // 地图外或带 0x400 标志的瓦片不可通行
    public final boolean isBlocked(int x, int y) {
        // Division truncates toward zero, so points up to 11 pixels left of or above the grid
        // still map to column or row 0; anything past the grid counts as blocked.
        int row = (y - offsetY) / 12;
        int col = (x - offsetX) / 12;
        if (row >= 0 && row < numY && col >= 0 && col < numX) {
            if ((this.tileTypes[this.tileMap[row * numX + col] & 0xff] & 0x400) != 0) {
                return true;
            }
            return false;
        }
        return true;
    }

    // 取得障碍物格子的方向码；旋转格子会随时间转向，并跳过被挡住的方向
    public final int pathDir(int x, int y, int index) {
        // Points outside the block report 1; other cells return their raw value, and only cell 4
        // is resolved to a direction code.
        byte[] cells = obstacleCells[index];
        short left = obstacleX[index];
        short top = obstacleY[index];
        short w = obstacleW[index];
        short h = obstacleH[index];
        int col = (x - left) / 12;
        int row = (y - top) / 12;
        int cell = 1;
        if (row >= 0 && row < h && col >= 0 && col < w) {
            cell = cells[row * w + col];
        }
        // The cell to the right of a rotating cell holds its base code, either 10..13 or 30..33.
        if (cell == 4) {
            int code = cells[row * w + col + 1];
            // Rotates one step every 3000 ticks. Example: base code 11 with turn 1 gives
            // dirMapA[1] + 1 = 3, which is dirCodes[3] = 13.
            int turn = tick / 3000 & 3;
            int dir;
            if (code >= 30) {
                code -= 30;
                dir = dirMapB[code] + turn & 3;
            } else {
                code -= 10;
                dir = dirMapA[code] + turn & 3;
            }
            int first = dir;
            int dirCode;
            // Tries directions in turn starting from the rotated one, checking a lane two cells
            // wide and two cells deep; codes 12 and 13 look down and up, 10 and 11 right and left.
            do {
                dirCode = dirCodes[dir];
                boolean blocked;
                if (dirCode != 10 && dirCode != 11) {
                    int offset = dirCode == 12 ? 12 : -12;
                    blocked = isBlocked(x, y + offset) || isBlocked(x + 12, y + offset) || isBlocked(x, y + offset * 2)
                            || isBlocked(x + 12, y + offset * 2);
                } else {
                    int offset = dirCode == 10 ? 12 : -12;
                    blocked = isBlocked(x + offset, y) || isBlocked(x + offset, y + 12) || isBlocked(x + offset * 2, y)
                            || isBlocked(x + offset * 2, y + 12);
                }
                if (!blocked) {
                    return dirCode;
                }
                dir++;
            } while ((dir &= 3) != first);
            // When all four are blocked the loop ends after the direction just before the first,
            // and that code is returned.
            return dirCode;
        }
        return cell;
    }

    /**
     * Clamps the camera to the map. Only screenHeight-12 is used vertically because drawHealth
     * fills the bottom 12 pixels with the HUD bar. When the map is narrower than the screen, the
     * right-edge clamp runs last and wins.
     */
    public final void moveCameraTo(int x, int y) {
        this.targetX = x;
        this.targetY = y;
        if (targetX < offsetX) {
            targetX = offsetX;
        }
        if (targetY < offsetY) {
            targetY = offsetY;
        }
        if (targetX + GameScreen.screenWidth > offsetX + numX * 12) {
            targetX = offsetX + numX * 12 - GameScreen.screenWidth;
        }
        if (targetY + (GameScreen.screenHeight - 12) > offsetY + numY * 12) {
            targetY = offsetY + numY * 12 - (GameScreen.screenHeight - 12);
        }
        // In mode 0 with the player in manual state, the view's bottom edge is kept no lower than
        // 24 pixels below the player's spawn point.
        if (mode == 0 && playerActor.state == Hero2.ACTION_MANUAL && targetY + (GameScreen.screenHeight - 12) >= playerActor.spawnY + 24) {
            targetY = playerActor.spawnY + 24 - (GameScreen.screenHeight - 12);
        }
    }

    /**
     * Jumps with no smoothing and resyncs the fixed-point position so moveCamera does not drift
     * back.
     */
    public final void centerCamera(int x, int y) {
        moveCameraTo(x, y);
        this.camX = this.targetX;
        this.camY = this.targetY;
        this.camFixX = this.camX << 16;
        this.camFixY = this.camY << 16;
    }

    // 相机以定点数平滑移向目标
    public final void moveCamera(short delta) {
        // Moves the major axis at full speed and the minor one proportionally. Example: dx 100, dy
        // 50 gives stepX 1.0 and stepY 0.5 in 16.16; with delta 64, speed 448, so velX is 7 pixels
        // and velY 3.5.
        int dx = targetX - camX;
        int dy = targetY - camY;
        if (dx == 0 && dy == 0) {
            return;
        }
        int tx = this.targetX << 16;
        int ty = this.targetY << 16;
        int absX = dx >= 0 ? dx : -dx;
        int absY = dy >= 0 ? dy : -dy;
        int max = absX > absY ? absX : absY;
        int stepX = (dx << 16) / max;
        int stepY = (dy << 16) / max;
        int speed = 7 * delta;
        int velX = stepX * speed >> 6;
        int velY = stepY * speed >> 6;
        // Each axis clamps at the target so a large step never overshoots; the loop stops once
        // both integer deltas are zero.
        if (camFixX < tx) {
            camFixX += velX;
            if (camFixX > tx) {
                camFixX = tx;
            }
        } else if (camFixX > tx) {
            camFixX += velX;
            if (camFixX < tx) {
                camFixX = tx;
            }
        }
        if (camFixY < ty) {
            camFixY += velY;
            if (camFixY > ty) {
                camFixY = ty;
            }
        } else if (camFixY > ty) {
            camFixY += velY;
            if (camFixY < ty) {
                camFixY = ty;
            }
        }
        camX = camFixX >> 16;
        camY = camFixY >> 16;
    }

    public final void collectVisible() {
        this.visibleCount = 0;
        // Only a vertical band of 150 pixels beyond the screen is tested; x is not checked, and
        // actors with animation -1 are left out.
        int top = camY - 150;
        int bottom = camY + GameScreen.screenHeight + 150;
        for (int n = 0; n < this.entities.length; n++) {
            Actor next;
            if ((next = this.entities[n]).posY >= top && next.posY <= bottom && next.animation != -1) {
                this.visible[this.visibleCount++] = next;
            }
        }
    }

    public final void update(short delta) {
        // tick restarts on reset and drives combos and timers; playTime is cleared only by load.
        this.tick += delta;
        playTime += delta;
        // 新手提示
        if (tick >= 200 && !hintShown) {
            // Each hint is shown at most once per load and not before tick 200; level 0 waits
            // until the player stands inside a fixed rectangle.
            switch (GameScreen.levelIndex) {
                case 0:
                    if (playerActor.posX >= 72 && playerActor.posY >= 468 && playerActor.posX <= 180 && playerActor.posY <= 492) {
                        GameScreen.startScroll(53);
                        hintShown = true;
                    }
                    break;
                case 1:
                    GameScreen.startScroll(54);
                    hintShown = true;
                    break;
                case 2:
                    GameScreen.startScroll(55);
                    hintShown = true;
                    break;
                case 7:
                    GameScreen.startScroll(57);
                    hintShown = true;
                    break;
                case 12:
                    GameScreen.startScroll(56);
                    hintShown = true;
                    break;
                default:
                    break;
            }
        }
        // Drops the combo once 500 ticks pass with no hit.
        if (tick - lastHitTime > 500) {
            combo = 1;
        }
        // Kinds 1 to 4 lock the camera each frame onto a fixed entity slot (4, or 18 for kind 3)
        // with small vertical offsets, so the level file must contain that slot; kind 3 follows it
        // even in manual state.
        if (kind == 1 && playerActor.state != Hero2.ACTION_MANUAL) {
            centerCamera(entities[4].posX - (GameScreen.screenWidth >> 1), entities[4].posY - (GameScreen.screenHeight >> 1) - 3);
        } else if (kind == 2 && playerActor.state != Hero2.ACTION_MANUAL) {
            centerCamera(entities[4].posX - (GameScreen.screenWidth >> 1), entities[4].posY - (GameScreen.screenHeight >> 1) + 20);
        } else if (kind == 3) {
            centerCamera(entities[18].posX - (GameScreen.screenWidth >> 1), entities[18].posY - (GameScreen.screenHeight >> 1));
        } else if (kind == 4 && playerActor.state != Hero2.ACTION_MANUAL) {
            centerCamera(entities[4].posX - (GameScreen.screenWidth >> 1), entities[4].posY - (GameScreen.screenHeight >> 1) + 3);
        }
        if (this.chaser != null) {
            this.chaser.update(delta);
        }
        // Rebuilt before aiming so updateAim tests this frame's actors.
        collectVisible();
        if (aimX != -1) {
            updateAim(delta);
        }
        for (int i = 0; i < visibleCount; i++) {
            visible[i].update(delta);
            // Stops at once when an actor's update changes the game state, skipping the camera and
            // effects for this frame.
            if (GameScreen.state != 3) {
                return;
            }
        }
        moveCamera(delta);
        for (int i = 0; i < 20; i++) {
            Actor next;
            byte an;
            if ((an = (next = effects[i]).animation) != -1) {
                // 2 follows its slot at the runner's speed; 4..7 play once and free the slot when
                // done; 8 is a fired shot moving at a fixed speed with its power flag.
                switch (an) {
                    case 2:
                        next.pursue(this.slots[i], delta, runner.speed, 0);
                        break;
                    case 4:
                    case 5:
                    case 6:
                    case 7: {
                        next.advanceAnimation(an, delta);
                        if (next.isAnimationDone()) {
                            next.animation = -1;
                            break;
                        }
                        // For 5..7 the top byte of the current frame word selects a scare range:
                        // action 23 gives 2, 22 gives 12, 37 gives 16 and anything else 30.
                        if (an != 4) {
                            int action = GameScreen.ballSprite.animations[an].frames[next.frame] >> 24 & 0xff;
                            int range;
                            if (action == 23) {
                                range = 2;
                            } else if (action == 22) {
                                range = 12;
                            } else if (action == 37) {
                                range = 16;
                            } else {
                                range = 30;
                            }
                            next.scareNearby(next, range, true);
                        }
                        break;
                    }
                    case 8:
                        next.pursue(this.slots[i], delta, 5242880, this.slotFlags[i]);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    // 瞄准光标放到屏幕中央
    public final void resetAim() {
        // Stored in 16.16, so a 176-pixel-wide screen puts aimX at 88 << 16; chargeTime -1 means
        // not charging.
        aimX = GameScreen.screenWidth >> 1 << 16;
        aimY = GameScreen.screenHeight >> 1 << 16;
        chargeTime = -1;
    }

    // 移动瞄准光标并处理射击
    public final void updateAim(short delta) {
        int oldX = aimX;
        int oldY = aimY;
        // Fixed-point step per frame: delta 10 moves 50000, about 0.76 pixel.
        int step = 50000 * delta / 10;
        // 7 << 16: the cursor centre stays 7 pixels inside the edges; a move that would cross is
        // undone, so the cursor stops short instead of sliding to the edge.
        int margin = 458752;
        if (GameScreen.isHeld(8)) {
            aimX += step;
            if (aimX + margin > GameScreen.screenWidth << 16) {
                aimX = oldX;
            }
        }
        if (GameScreen.isHeld(4)) {
            aimX -= step;
            if (aimX - margin < 0) {
                aimX = oldX;
            }
        }
        if (GameScreen.isHeld(1)) {
            int minY = 0;
            if (mode == 4) {
                // Mode 4 keeps the cursor centre at least 28 pixels below the top edge.
                minY = 1835008;
            }
            aimY -= step;
            if (aimY - margin < minY) {
                aimY = oldY;
            }
        }
        if (GameScreen.isHeld(2)) {
            aimY += step;
            // The bottom limit excludes the 12-pixel HUD bar.
            if (aimY + margin > GameScreen.screenHeight - 12 << 16) {
                aimY = oldY;
            }
        }
        aimHit = false;
        int worldX = (aimX >> 16) + camX;
        int worldY = (aimY >> 16) + camY;
        Actor target = null;
        int alive = 0;
        // Enemies with health 0 are ignored; living enemies count toward alive even in state 6 but
        // cannot be targeted. Types 32 and 33 light the hit marker without becoming the target,
        // and the last enemy within 10 pixels in list order is kept.
        for (int n = 0; n < visibleCount; n++) {
            Actor next;
            if ((next = visible[n]).type != 25 && next.type != 30 && next.type != 2) {
                if (next.type != 32 && next.type != 33) {
                    continue;
                }
            } else {
                if (((Enemy) next).health == 0) {
                    continue;
                }
                alive++;
                if (next.state == 6) {
                    continue;
                }
            }
            int dx;
            if ((dx = next.posX - worldX) < 0) {
                dx = -dx;
            }
            int dy;
            if ((dy = next.posY - worldY) < 0) {
                dy = -dy;
            }
            if (dx <= 10 && dy <= 10) {
                aimHit = true;
                if (next.type != 32 && next.type != 33) {
                    target = next;
                }
            }
        }
        // Only visible enemies are counted, so this ends the level when none are left in the
        // collected band.
        if (alive == 0) {
            if (mode == 4) {
                GameScreen.finishLevel();
                return;
            }
            finish();
            return;
        }
        short shotX = (short) ((aimX >> 16) + camX);
        short shotY = (short) ((aimY >> 16) + camY);
        // In mode 4 each press of key 16 sends the turret to the cursor's world point.
        if (mode == 4 && GameScreen.isJustPressed(16)) {
            shots++;
            turret.setGoal(shotX, shotY);
            return;
        }
        if (mode == 1) {
            // No new charge starts until the shooter's firing animation has finished.
            if (!shooterActor.isAnimationDone()) {
                return;
            }
            // 按住蓄力，松开射击
            if (GameScreen.isHeld(16)) {
                // Charge timing starts on the first held frame and grows by delta each frame.
                if (chargeTime == -1) {
                    chargeTime = 0;
                }
                chargeTime += delta;
                return;
            }
            if (chargeTime != -1) {
                shots++;
                shooterActor.setAnimation(1);
                short startX = (short) (shooterActor.posX + 1);
                short startY = (short) (shooterActor.posY - 8);
                int power = 0;
                // Example: 1500 ms held gives power 1 and 2000 ms or more gives power 2.
                if (chargeTime >= 2000) {
                    power = 2;
                } else if (chargeTime >= 1000) {
                    power = 1;
                }
                // With an enemy under the cursor, the shot aims 8 pixels off its position along
                // the axis of its direction instead of at the cursor.
                if (target != null) {
                    shotX = target.posX;
                    shotY = target.posY;
                    switch (target.direction) {
                        case 0:
                            shotX += 8;
                            break;
                        case 1:
                            shotY -= 8;
                            break;
                        case 2:
                            shotY += 8;
                            break;
                        case 3:
                            shotX -= 8;
                            break;
                        default:
                            break;
                    }
                }
                // Animation 8 is moved by update through pursue toward the stored destination.
                spawnEffect(8, startX, startY, shotX, shotY, (byte) power);
                chargeTime = -1;
            }
        }
    }

    // 过关
    public final void finish() {
        // Puts the player into manual state and turns the aim cursor off; levels after index 2
        // also face the player in direction 0.
        GameScreen.sprites[0] = GameScreen.mazeSprite;
        playerActor.state = Hero2.ACTION_MANUAL;
        aimX = -1;
        if (GameScreen.levelIndex > 2) {
            playerActor.direction = 0;
        }
    }

    // 按 y 排序后绘制可见物体
    public final void drawEntities() {
        // Exchange sort on posY so lower actors draw over higher ones; types 24, 26 and 59 sort as
        // y 0 and so draw first, underneath.
        for (int i = 0; i < visibleCount - 1; i++) {
            for (int k = i + 1; k < visibleCount; k++) {
                Actor first = visible[i];
                Actor second = visible[k];
                short firstY = first.posY;
                if (first.type == 24 || first.type == 26 || first.type == 59) {
                    firstY = 0;
                }
                short secondY = second.posY;
                if (second.type == 24 || second.type == 26 || second.type == 59) {
                    secondY = 0;
                }
                if (firstY > secondY) {
                    visible[k] = first;
                    visible[i] = second;
                }
            }
        }
        for (int i = 0; i < visibleCount; i++) {
            Actor next;
            // Types 22, 31 and 50 are skipped here; the chaser draws last, on top.
            if ((next = visible[i]).type != 22 && next.type != 31 && next.type != 50) {
                next.draw(camX, camY);
            }
        }
        if (this.chaser != null) {
            this.chaser.draw(camX, camY);
        }
    }

    public final void drawProgress() {
        Graphics graphics = GameScreen.graphics;
        int countAlive = 0;
        int count = 0;
        // Counts every enemy in the level, not only visible ones.
        for (int i = 0; i < this.entities.length; i++) {
            Actor entity;
            if ((entity = this.entities[i]).type == 25 || entity.type == 30 || entity.type == 2) {
                count++;
                if (((Enemy) entity).health != 0) {
                    countAlive++;
                }
            }
        }
        int countDead = count - countAlive;
        int half = count / 2;
        // Fades red to yellow to green. Example with 10 enemies: 2 dead gives (255, 102, 0); 7
        // dead leaves 3 alive, giving (153, 255, 0).
        if (countDead < half) {
            graphics.setColor(255, countDead * 255 / half, 0);
        } else {
            graphics.setColor(countAlive * 255 / (count - half), 255, 0);
        }
        graphics.fillRect(GameScreen.screenWidth - 36 >> 1, 0, 36, 11);
        graphics.setColor(0);
        graphics.drawRect(GameScreen.screenWidth - 36 >> 1, 0, 35, 10);
        String string = "" + countDead + "/" + count;
        GameScreen.drawString(string, GameScreen.screenWidth >> 1, -1, 64);
    }

    public final void drawHealth() {
        Graphics g = GameScreen.graphics;
        int screenWidth = GameScreen.screenWidth;
        int screenHeight = GameScreen.screenHeight;
        // The combo banner has priority for 1000 ticks; otherwise the progress box shows in modes
        // other than 0 and 3 while the player is not in manual state.
        if (comboTime != -1 && tick - comboTime < 1000) {
            GameScreen.ballSprite.draw(25, screenWidth >> 1, 14);
            GameScreen.drawString(GameScreen.getString(37) + comboShown, (screenWidth >> 1) - 4, 8, 64);
        } else if (mode != 0 && mode != 3 && playerActor.state != Hero2.ACTION_MANUAL) {
            drawProgress();
        }
        g.setColor(95, 116, 155);
        g.fillRect(0, screenHeight - 12 + 1, screenWidth, 10);
        g.setColor(0);
        g.drawLine(0, screenHeight - 12, screenWidth - 1, screenHeight - 12);
        g.drawLine(0, screenHeight - 1, screenWidth - 1, screenHeight - 1);
        if (aimX != -1) {
            int x = aimX >> 16;
            int y = aimY >> 16;
            // Frame 21 marks that the cursor is over an actor.
            GameScreen.ballSprite.draw(aimHit ? 21 : 20, x, y);
        }
        // 血条
        if (mode != 0 || playerActor.state == Hero2.ACTION_MANUAL) {
            int y = screenHeight - 3 - 4;
            g.setColor(56, 31, 45);
            g.fillRect(screenWidth - 53 >> 1, y, 53, 3);
            g.setColor(234, 190, 8);
            g.drawRect((screenWidth - 53 >> 1) - 1, y - 1, 54, 4);
            g.setColor(255, 0, 0);
            int width;
            // 53 pixels stand for 100 health: health 50 gives 26 pixels, and any non-zero health
            // shows at least 1 pixel.
            if ((width = playerActor.health * 53 / 100) == 0 && playerActor.health != 0) {
                width = 1;
            }
            g.fillRect(screenWidth - 53 >> 1, y, width, 3);
            GameScreen.objectSprite.draw(46, 30, y + 1);
        }
        if (playerActor.state == Hero2.ACTION_ENTRANCE) {
            g.setColor(255, 255, 255);
            // Blinks on GameScreen.time with a 200 ms half-period.
            if ((GameScreen.time / 200 & 1) == 0) {
                GameScreen.ballSprite.draw(27, screenWidth >> 1, screenHeight >> 1);
            }
        }
        if (playerActor.state == Hero2.ACTION_BOUNCE) {
            GameScreen.ballSprite.draw(28, screenWidth - 5 - 3, screenHeight - 25 + 1);
            g.setColor(0, 255, 0);
            // Scales bounceHeight so that 2621440 fills 30 pixels.
            int height = playerActor.bounceHeight * 30 / 2621440;
            g.fillRect(screenWidth - 5 - 5, screenHeight - 25 - height, 5, height);
            GameScreen.ballSprite.draw(29, screenWidth - 5 - 5, screenHeight - 25 - height);
        }
        // 蓄力等级
        if (mode == 1 && chargeTime != -1 && playerActor.state != Hero2.ACTION_MANUAL) {
            int power = 0;
            if (chargeTime >= 2000) {
                power = 2;
            } else if (chargeTime >= 1000) {
                power = 1;
            }
            GameScreen.ballSprite.draw(30 + power, screenWidth - 10, 10);
        }
    }

    public final void draw() {
        // Later layers draw on top: obstacles in mode 3, type 5 area markers, sorted actors,
        // effects, then the HUD.
        GameScreen.viewport.setOrigin(camX, camY);
        if (mode == 3) {
            for (int i = 0; i < obstacleX.length; i++) {
                drawObstacle(i);
            }
        }
        for (int i = 0; i < areaX1.length; i++) {
            // For type 5 areas, areaX2 is used as a frame offset from UI frame 35, drawn at areaX1,
            // areaY1.
            if (areaTypes[i] == 5) {
                GameScreen.ballSprite.draw(35 + areaX2[i], areaX1[i] - camX, areaY1[i] - camY);
            }
        }
        drawEntities();
        for (int i = 0; i < 20; i++) {
            Actor next;
            if ((next = effects[i]).animation != -1) {
                next.draw(camX, camY);
            }
        }
        drawHealth();
    }
}
