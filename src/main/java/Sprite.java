/*
 * Plays an animation from per-archetype tables held in GameScreen and draws or measures its
 * current frame. setAnimationState loads the frame durations, and advance counts ticks down and
 * steps frameIndex, raising frameChanged and animationEnded for that one call. A frame resolves to
 * a picture, the picture to offset groups, and each group to tiles that the skin may remap; each
 * tile is then mirrored or transposed by transform and shifted by the anchor. draw, measureBounds,
 * measureCollision and findMarker report through static fields shared by every instance, so
 * results must be read before the next call on any Sprite.
 */
import javax.microedition.lcdui.Graphics;

public final class Sprite
{
    /**
     * First index into every GameScreen table this class reads.
     */
    private int archetype;
    /**
     * Row selector into skinRemapRows; a row value of -1 there means tiles are used unremapped.
     */
    private int skin;
    private int animation;
    
    /**
     * Bit 2 mirrors horizontally, bit 1 vertically and bit 4 swaps the axes, applied in that order
     * to each tile.
     */
    private int transform;
    /**
     * Added to every tile position; draw shifts these for the duration of one call and then
     * restores them.
     */
    private int anchorX;
    private int anchorY;
    /**
     * Bit 0x10 enables skipping tiles that GameScreen.isSkipped reports for the current mode;
     * resetFlags sets exactly that bit.
     */
    private int flags;
    private int[] frameDurations;
    /**
     * When true, advance wraps from the last frame back to frame 0; when false it stays on the
     * last frame.
     */
    private boolean initialized;
    /**
     * Ticks left in the current frame; it can go negative before advance carries the overshoot
     * into the next frame.
     */
    private int frameTimer;
    private int frameCount;
    private int frameIndex;
    /**
     * Sum of all frame durations, e.g. durations {3,5,2} give 10.
     */
    private int totalFrameTicks;
    /**
     * Both flags describe only the latest advance call and are cleared at its start.
     */
    private boolean frameChanged;
    private boolean animationEnded;
    /**
     * Non-null only while draw runs, so visitParts mode 0 can reach it.
     */
    static Graphics currentGraphics;
    /**
     * Written by measureBounds, measureCollision and findMarker; callers read them right after the
     * call.
     */
    public static int boundsMinX;
    public static int boundsMinY;
    private static int boundsMaxX;
    private static int boundsMaxY;
    public static int boundsWidth;
    public static int boundsHeight;
    /**
     * One {tileId, dx, dy} row reused by every lookup, so each part resolves to a single tile with
     * zero extra offset.
     */
    private static short[][] scratch;
    
    public Sprite()
    {
        this(0, 0);
    }
    
    /**
     * Selects archetype 0 and skin 0 but loads no animation, so setAnimationState must run before
     * advance or resetFrame, which read frameDurations.
     */
    private Sprite(final int archetype, final int skin)
    {
        this.init(0, 0);
    }
    
    /**
     * Only switches the table indices; frameDurations still belong to the previous animation until
     * setAnimationState runs.
     */
    public final void init(final int archetype, final int skin)
    {
        this.frameTimer = 0;
        this.frameChanged = false;
        this.animationEnded = false;
        this.archetype = archetype;
        this.skin = skin;
    }
    
    public final void resetFlags()
    {
        this.flags = 16;
    }
    
    /**
     * Keeps the current looping flag and transform and restarts the new animation at frame 0.
     */
    public final void setAnimation(final int animation)
    {
        this.setAnimationState(animation, this.initialized, this.transform);
    }
    
    /**
     * Each animation needs at least one frame, since resetFrame reads frameDurations[0];
     * resetFrame must follow the duration load for the same reason.
     */
    public final void setAnimationState(final int animation, final boolean initialized, final int transform)
    {
        this.animation = animation;
        this.frameDurations = GameScreen.animFrameDurations[this.archetype][this.animation];
        this.frameCount = this.frameDurations.length;
        this.totalFrameTicks = 0;
        for (int i = 0; i < this.frameCount; ++i) {
            this.totalFrameTicks += this.frameDurations[i];
        }
        this.initialized = initialized;
        this.resetFrame();
        this.transform = transform;
        // each animation carries a bit mask of the transforms it supports
        if ((GameScreen.animTransforms[this.archetype][this.animation] & 1 << transform) == 0x0) {
            throw new RuntimeException("spriteGlu:  setTransform() archetype,animation,transform unsupported:" + this.archetype + "," + this.animation + "," + transform);
        }
        // Set after resetFrame cleared it, so the first check after a switch reports the new
        // frame.
        this.frameChanged = true;
        this.animationEnded = false;
    }
    
    /**
     * Steps at most one frame per call. Example: durations {4,6}, frame 0 with timer 4, advance(5)
     * leaves -1, moves to frame 1 and sets 6 - 1 = 5; advance(10) instead leaves -6, giving 0,
     * which is raised to the floor 6 >> 1 = 3.
     */
    public final void advance(final int ticks)
    {
        this.frameChanged = false;
        this.animationEnded = false;
        this.frameTimer -= ticks;
        if (this.frameTimer <= 0) {
            final int previousIndex = this.frameIndex;
            // On a non-looping last frame the index stays put, so the timer is never refilled and
            // animationEnded is raised again on every later call.
            if (this.frameIndex == this.frameCount - 1) {
                this.animationEnded = true;
                if (this.initialized) {
                    this.frameIndex = 0;
                }
            }
            else {
                ++this.frameIndex;
            }
            // A looping one-frame animation wraps 0 to 0, so it reports animationEnded each call
            // but never frameChanged.
            if (this.frameIndex != previousIndex) {
                this.frameChanged = true;
                // carry over the overshoot, but keep at least half of the new frame's duration
                int frameTimer = this.frameDurations[this.frameIndex] >> 1;
                this.frameTimer = this.frameDurations[this.frameIndex] + ((this.frameTimer < 0) ? this.frameTimer : 0);
                if (this.frameTimer < frameTimer) {
                    this.frameTimer = frameTimer;
                }
            }
        }
    }
    
    /**
     * dx and dy offset this one draw without moving the sprite.
     */
    public final void draw(final Graphics graphics, final int dx, final int dy)
    {
        this.anchorX += dx;
        this.anchorY += dy;
        Sprite.currentGraphics = graphics;
        this.visitParts(0);
        Sprite.currentGraphics = null;
        this.anchorX -= dx;
        this.anchorY -= dy;
    }
    
    public final void measureBounds()
    {
        // Min starts at MAX_VALUE and max at MIN_VALUE so the first counted tile replaces both; if
        // no tile is counted, each width or height wraps to 1.
        Sprite.boundsMinY = (Sprite.boundsMinX = Integer.MAX_VALUE);
        Sprite.boundsMaxY = (Sprite.boundsMaxX = Integer.MIN_VALUE);
        this.visitParts(2);
        Sprite.boundsWidth = Sprite.boundsMaxX - Sprite.boundsMinX;
        Sprite.boundsHeight = Sprite.boundsMaxY - Sprite.boundsMinY;
    }
    
    public final void measureCollision()
    {
        Sprite.boundsMinY = (Sprite.boundsMinX = Integer.MAX_VALUE);
        Sprite.boundsMaxY = (Sprite.boundsMaxX = Integer.MIN_VALUE);
        this.visitParts(3);
        Sprite.boundsWidth = Sprite.boundsMaxX - Sprite.boundsMinX;
        Sprite.boundsHeight = Sprite.boundsMaxY - Sprite.boundsMinY;
    }
    
    public final void resetFrame()
    {
        this.frameIndex = 0;
        this.frameTimer = this.frameDurations[this.frameIndex];
        this.frameChanged = false;
        this.animationEnded = false;
    }
    
    /**
     * With the timer at 0, the next advance with any non-negative tick count steps the frame at
     * once.
     */
    public final void clearFrameTimer()
    {
        this.frameTimer = 0;
    }
    
    public final boolean isFrameChanged()
    {
        return this.frameChanged;
    }
    
    public final boolean isAnimationEnded()
    {
        return this.animationEnded;
    }
    
    public final int getFrameIndex()
    {
        return this.frameIndex;
    }
    
    /**
     * A negative frame means the current one. Walks tiles in the same order and with the same
     * transform as visitParts but ignores flags, and stops at the first tile whose kind is 1,
     * storing its rectangle and size in the statics; false leaves the statics untouched.
     */
    public final boolean findMarker(final int reserved, final int frame)
    {
        final int frameIndex = (frame >= 0) ? frame : this.frameIndex;
        final short pictureId = GameScreen.animFramePictures[this.archetype][this.animation][frameIndex];
        // Groups and their tiles are both walked from the last index down.
        for (int i = GameScreen.pictureGroupCounts[this.archetype][pictureId] - 1; i >= 0; --i) {
            final short groupId = GameScreen.pictureGroupIds[this.archetype][pictureId][i];
            // Offsets pack signed x in the high 16 bits and signed y in the low 16, e.g.
            // 0x0003FFFE gives x 3 and y -2.
            final int groupX = GameScreen.pictureGroupOffsets[this.archetype][pictureId][i] >> 16;
            final int groupY = (short)GameScreen.pictureGroupOffsets[this.archetype][pictureId][i];
            for (int j = GameScreen.groupTileCounts[this.archetype][groupId] - 1; j >= 0; --j) {
                final short partId = GameScreen.groupTileIds[this.archetype][groupId][j];
                final byte skinIndex;
                short[][] entries;
                // A remap replaces partId only when it appears in the skin's remapFrom list;
                // otherwise the part is used as is.
                if ((skinIndex = GameScreen.skinRemapRows[this.archetype][this.skin]) == -1) {
                    fill(Sprite.scratch[0], partId);
                    entries = Sprite.scratch;
                }
                else {
                    final int mappedIndex;
                    // remapFrom rows must be sorted ascending because indexOf is a binary search.
                    if ((mappedIndex = indexOf(GameScreen.remapFrom[skinIndex], partId)) == -1) {
                        fill(Sprite.scratch[0], partId);
                        entries = Sprite.scratch;
                    }
                    else {
                        final short mappedId = GameScreen.remapTo[skinIndex][mappedIndex];
                        fill(Sprite.scratch[0], mappedId);
                        entries = Sprite.scratch;
                    }
                }
                for (int k = 0; k < entries.length; ++k) {
                    final short tileId = entries[k][0];
                    final int offset = GameScreen.groupTileOffsets[this.archetype][groupId][j];
                    int x = groupX + (offset >> 16) + entries[k][1];
                    int y = groupY + (short)offset + entries[k][2];
                    final int packed;
                    // Width sits in the high 16 bits and height in the low 16, both read unsigned.
                    int width = (packed = GameScreen.getTileSize(tileId)) >>> 16;
                    int height = packed & 0xFFFF;
                    if ((this.transform & 0x2) != 0x0) {
                        // Moves the far edge to -x, e.g. x 2 with width 5 becomes -7, covering
                        // -7..-2 as a mirror of 2..7.
                        x = -(x + width);
                    }
                    if ((this.transform & 0x1) != 0x0) {
                        y = -(y + height);
                    }
                    // The swap comes after the flips, so flip bits refer to the untransposed axes.
                    if ((this.transform & 0x4) != 0x0) {
                        final int swapPos = x;
                        x = y;
                        y = swapPos;
                        final int swapSize = width;
                        width = height;
                        height = swapSize;
                    }
                    final int drawX = x + this.anchorX;
                    final int drawY = y + this.anchorY;
                    if (1 == GameScreen.getTileKind(tileId)) {
                        Sprite.boundsMinX = drawX;
                        Sprite.boundsMinY = drawY;
                        Sprite.boundsMaxX = drawX + width;
                        Sprite.boundsMaxY = drawY + height;
                        Sprite.boundsWidth = width;
                        Sprite.boundsHeight = height;
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * Examines only the last tile of the first group, counting down, that has any tiles; returns
     * that tile's kind for a rectangle and -1 for a picture or an empty frame.
     */
    public final int getCollisionId()
    {
        final short pictureId = GameScreen.animFramePictures[this.archetype][this.animation][this.frameIndex];
        for (int i = GameScreen.pictureGroupCounts[this.archetype][pictureId] - 1; i >= 0; --i) {
            final short groupId = GameScreen.pictureGroupIds[this.archetype][pictureId][i];
            int lastPart;
            if ((lastPart = GameScreen.groupTileCounts[this.archetype][groupId] - 1) >= 0) {
                final short partId = GameScreen.groupTileIds[this.archetype][groupId][lastPart];
                final byte skinIndex;
                short[][] entries;
                if ((skinIndex = GameScreen.skinRemapRows[this.archetype][this.skin]) == -1) {
                    fill(Sprite.scratch[0], partId);
                    entries = Sprite.scratch;
                }
                else {
                    final int mappedIndex;
                    if ((mappedIndex = indexOf(GameScreen.remapFrom[skinIndex], partId)) == -1) {
                        fill(Sprite.scratch[0], partId);
                        entries = Sprite.scratch;
                    }
                    else {
                        final short mappedId = GameScreen.remapTo[skinIndex][mappedIndex];
                        fill(Sprite.scratch[0], mappedId);
                        entries = Sprite.scratch;
                    }
                }
                final short tileId = entries[0][0];
                return GameScreen.isPicture(tileId) ? -1 : GameScreen.getTileKind(tileId);
            }
        }
        return -1;
    }
    
    // mode 0 draws the frame, 2 accumulates its bounding box, 3 stores the first filled rectangle
    private void visitParts(final int mode) {
        // Always uses the current frame, unlike findMarker, which can look at any frame.
        final short pictureId = GameScreen.animFramePictures[this.archetype][this.animation][this.frameIndex];
        for (int i = GameScreen.pictureGroupCounts[this.archetype][pictureId] - 1; i >= 0; --i) {
            final short groupId = GameScreen.pictureGroupIds[this.archetype][pictureId][i];
            final int groupX = GameScreen.pictureGroupOffsets[this.archetype][pictureId][i] >> 16;
            final int groupY = (short)GameScreen.pictureGroupOffsets[this.archetype][pictureId][i];
            for (int j = GameScreen.groupTileCounts[this.archetype][groupId] - 1; j >= 0; --j) {
                final short partId = GameScreen.groupTileIds[this.archetype][groupId][j];
                final byte skinIndex;
                short[][] entries;
                if ((skinIndex = GameScreen.skinRemapRows[this.archetype][this.skin]) == -1) {
                    fill(Sprite.scratch[0], partId);
                    entries = Sprite.scratch;
                }
                else {
                    final int mappedIndex;
                    if ((mappedIndex = indexOf(GameScreen.remapFrom[skinIndex], partId)) == -1) {
                        fill(Sprite.scratch[0], partId);
                        entries = Sprite.scratch;
                    }
                    else {
                        final short mappedId = GameScreen.remapTo[skinIndex][mappedIndex];
                        fill(Sprite.scratch[0], mappedId);
                        entries = Sprite.scratch;
                    }
                }
                for (int k = 0; k < entries.length; ++k) {
                    final short tileId = entries[k][0];
                    final int offset = GameScreen.groupTileOffsets[this.archetype][groupId][j];
                    int x = groupX + (offset >> 16) + entries[k][1];
                    int y = groupY + (short)offset + entries[k][2];
                    final int packed;
                    int width = (packed = GameScreen.getTileSize(tileId)) >>> 16;
                    int height = packed & 0xFFFF;
                    if ((this.transform & 0x2) != 0x0) {
                        x = -(x + width);
                    }
                    if ((this.transform & 0x1) != 0x0) {
                        y = -(y + height);
                    }
                    if ((this.transform & 0x4) != 0x0) {
                        final int swapPos = x;
                        x = y;
                        y = swapPos;
                        final int swapSize = width;
                        width = height;
                        height = swapSize;
                    }
                    final int drawX = x + this.anchorX;
                    final int drawY = y + this.anchorY;
                    // Checked before the mode branch, so the skip applies to drawing and measuring
                    // alike.
                    if ((this.flags & 0x10) != 0x0 && GameScreen.isSkipped(mode, tileId)) {
                        continue;
                    }
                    if (mode == 0) {
                        if (GameScreen.isPicture(tileId)) {
                            // The sprite's transform is combined with the picture's own so a
                            // flipped sprite also flips each picture's pixels.
                            GameScreen.getPicture(tileId, false).draw(Sprite.currentGraphics, drawX, drawY, GameScreen.composeTransforms(this.transform, GameScreen.getPictureTransform(tileId)));
                        }
                        else {
                            final int color;
                            // Rectangle tiles index rectColors from FIRST_RECT_TILE; a colour of
                            // -1 marks an invisible rectangle that is neither drawn nor picked by
                            // mode 3.
                            if ((color = GameScreen.rectColors[tileId - GameScreen.FIRST_RECT_TILE]) == -1) {
                                continue;
                            }
                            Sprite.currentGraphics.setColor(color);
                            Sprite.currentGraphics.fillRect(drawX, drawY, width, height);
                        }
                    }
                    else if (mode != 1) {
                        if (mode != 3) {
                            // Grows the box to cover this tile, counting pictures and invisible
                            // rectangles alike.
                            Sprite.boundsMinX = ((drawX < Sprite.boundsMinX) ? drawX : Sprite.boundsMinX);
                            Sprite.boundsMaxX = ((drawX + width < Sprite.boundsMaxX) ? Sprite.boundsMaxX : (drawX + width));
                            Sprite.boundsMinY = ((drawY < Sprite.boundsMinY) ? drawY : Sprite.boundsMinY);
                            Sprite.boundsMaxY = ((drawY + height < Sprite.boundsMaxY) ? Sprite.boundsMaxY : (drawY + height));
                        }
                        else {
                            if (!GameScreen.isPicture(tileId) && GameScreen.rectColors[tileId - GameScreen.FIRST_RECT_TILE] != -1) {
                                Sprite.boundsMinX = drawX;
                                Sprite.boundsMinY = drawY;
                                Sprite.boundsMaxX = drawX + width;
                                Sprite.boundsMaxY = drawY + height;
                                return;
                            }
                            continue;
                        }
                    }
                }
            }
        }
    }
    
    // binary search in a sorted array, -1 when absent
    private static int indexOf(final short[] array, final int value)
    {
        // Example: array {2,5,9} and value 9 probe index 1 (5), move low to 2, then find 9 at
        // index 2.
        int high = array.length - 1;
        int low = 0;
        while (low <= high) {
            // Addition binds tighter than the shift, so this is (low + high) / 2.
            final int mid = low + high >> 1;
            final short current;
            if ((current = array[mid]) == value) {
                return mid;
            }
            if (value < current) {
                high = mid - 1;
            }
            else if (value > current) {
                low = mid + 1;
            }
        }
        return -1;
    }
    
    /**
     * Turns an id into the single scratch row with no extra offset; callers read entries before
     * the next fill overwrites it.
     */
    private static void fill(final short[] array, final short id) {
        array[0] = id;
        array[1] = 0;
        array[2] = 0;
    }
    
    static {
        // One row, so the tile loops in findMarker and visitParts run once per part.
        Sprite.scratch = new short[1][3];
    }
}
