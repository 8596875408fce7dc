/*
 * Runs a two-boxer fight game on a MIDP canvas through static state, and as an instance wraps one
 * Image for drawing. initGame reads labels, tile, skin and fight tables from jar resources named
 * by number, builds the font, text boxes and arrow sprites, then calls startGame to set up the
 * next fight row. runLoop calls step, then repaints about every 40 ms. step and paint share the
 * key bitmasks, timers, round clock, tint and screen state with startGame and handleKey, and all
 * four are synchronized on the class so that none of them sees a fight that is half built.
 * Fighters, scripts and text boxes call the public statics to read tables, send scores and show
 * hints.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

/**
 * The game manager (statics: start, loop, drawing, input, resources, sprite tables, the fight's
 * state and the calls that scripts make) and, as an instance, one image.
 */
public final class GameScreen {
  // Resource N is the file /N in the jar; the data generator writes them under these numbers.
  static final int RES_LABELS = 0;

  static final int RES_TILES = 1;

  static final int RES_SKINS = 2;

  static final int RES_FIGHTS = 3;

  static final int RES_FONT = 4;

  static final int RES_FONT_SHEET = 5;

  static final int RES_ARCHETYPES = 10;

  static final int RES_SCRIPTS = 30;

  static final int SCREEN_LOADING = 0;

  static final int SCREEN_FIGHT = 10;

  static final int SCREEN_RESULTS = 11;

  static final int KEY_FIRE = 1 << 4;

  /**
   * Bits 4 and 22 of pressedKeys: FIRE or digit 5 (bit 4) and the -6 soft key (bit 22). Either one
   * closes a finished hint in step.
   */
  static final int KEY_ADVANCE = 4194320;

  /**
   * Tile numbers below this index the picture tables. Tile numbers at or above it index the rect
   * tables after subtracting it, so tile 1100 is rect 2.
   */
  static final int FIRST_RECT_TILE = 1098;

  static final int ANIM_UP_ARROW = 0;

  static final int ANIM_DOWN_ARROW = 1;

  static final int ANIM_GLOW = 4;

  /**
   * The energy that reset sets. Once energy is 0 or below, tryClose ends the fight as a KO.
   */
  static final int FULL_ENERGY = 100;

  /**
   * The alpha that a setTint flash starts from before it ramps down to 0.
   */
  static final int TINT_ALPHA = 160;

  /**
   * Each entry's index is the key bit it sets: '4' gives 0 (like LEFT), '6' gives 1 (RIGHT), '5'
   * gives 4 (FIRE), '8' gives 7 (DOWN) and '2' gives 8 (UP).
   */
  private static final int[] KEY_DIGITS = {'4', '6', '1', '3', '5', '7', '9', '8', '2', '0'};

  private static final Random random = new Random();

  // Start
  public static Skob2 midlet;

  public static Display display;

  static GameCanvas canvas;

  /**
   * Slots indexed by the number passed to startWorker: 1 from createCanvas, 3 from quit, and 0
   * when FIRE leaves the results.
   */
  public static Thread[] workers = new Thread[5];

  public static int currentThread;

  public static int pendingCount;

  /**
   * Null when no loop thread exists: resume starts one only then, and runLoop sets it back to null
   * on exit.
   */
  private static Thread loopThread;

  public static boolean soundEnabled = true;

  static boolean paused;

  static boolean quitting;

  private static long lastTime;

  public static int currentScreen;

  static int screenWidth;

  static int screenHeight;

  public static int centerX;

  public static int floorY;

  // Keys
  private static int heldKeys;

  /**
   * Bits of the keys pressed since the last step. step clears them at its end, so each press
   * counts in exactly one step.
   */
  static int pressedKeys;

  // Resources
  private static String[] labels;

  /**
   * Resource ids of the loaded move tables, parallel to moveTables. The index into both is the
   * handle that readMoveTable returns.
   */
  private static int[] moveTableIds = new int[0];

  private static byte[][][] moveTables = new byte[0][][];

  /**
   * One row per fight. Column 0 goes to the Npc, 1 to the Player2, 2 is the opponent's script
   * index and 3 the round length in seconds.
   */
  private static int[][] fights;

  /**
   * Only ever counts up; startGame takes it modulo the row count, so the fights repeat in a cycle.
   */
  private static int fightIndex;

  static Font2 font;

  // Sprite tables and tiles
  public static int[][][] animFrameDurations = new int[3][][];

  public static byte[][] animTransforms = new byte[3][];

  public static short[][][] animFramePictures = new short[3][][];

  public static byte[][] pictureGroupCounts = new byte[3][];

  public static short[][][] pictureGroupIds = new short[3][][];

  public static int[][][] pictureGroupOffsets = new int[3][][];

  public static byte[][] groupTileCounts = new byte[3][];

  public static short[][][] groupTileIds = new short[3][][];

  public static int[][][] groupTileOffsets = new int[3][][];

  public static byte[][] skinRemapRows = new byte[3][];

  /**
   * Rows of from/to pairs read from the skins resource, with remapTo[r][i] pairing
   * remapFrom[r][i].
   */
  public static short[][] remapFrom;

  public static short[][] remapTo;

  public static int[] rectColors;

  private static int[] rectKinds;

  private static int[] rectSizes;

  private static int[] pictureIds;

  private static int[] pictureTransforms;

  private static int[] pictureSizes;

  /**
   * Cache of loaded tile images, one slot per picture tile. getPicture fills it lazily and
   * clearTiles empties it.
   */
  private static GameScreen[] pictures;

  /**
   * The Graphics whose clip saveClip last stored. restoreClip ignores any other Graphics.
   */
  private static Graphics clipOwner;

  private static int clipX;

  private static int clipY;

  private static int clipWidth;

  private static int clipHeight;

  // The fight
  public static Npc player;

  public static Player2 opponent;

  public static int[] activeRow;

  public static int score;

  public static int bonus;

  public static int energy;

  public static int init;

  public static int bonusLevel;

  public static int heat;

  public static int combo;

  public static int maxCombo;

  public static int alertState;

  public static int baseTileY;

  public static int cameraX;

  public static int cameraY;

  public static int doors;

  public static int ammo;

  public static int round;

  public static int hits;

  public static int misses;

  public static int failCount;

  public static int targetIndex;

  public static int colOffset;

  public static int accuracyScale;

  static boolean fightOver;

  /**
   * Milliseconds left in the round, shown rounded up to whole seconds.
   */
  static ValueRamp clock = new ValueRamp();

  private static ValueRamp tint = new ValueRamp();

  private static int tintColor;

  /**
   * Reused ARGB buffer, one pixel per screen column. paint replaces it only when the screen width
   * changes.
   */
  private static int[] tintRow = new int[0];

  /**
   * Pending timers, in parallel with timerIds. At most 8 can wait at once, and addTimer drops any
   * more.
   */
  private static int[] timerTimes = new int[8];

  private static int[] timerIds = new int[8];

  private static int timerCount;

  static FormattedTextLayout hintBox;

  /**
   * Non-null while a hint is on screen. While it is set, the timers and the round clock stop and
   * isActive is false.
   */
  static String hintText;

  static FormattedTextLayout resultsBox;

  private static String resultsText;

  /**
   * Two layers, drawn separately through paintGlow. Layer n plays animation glowAnim + n.
   */
  private static Sprite[] glow;

  private static int glowAnim;

  // The image of an instance
  private final Image image;

  public GameScreen(final Image image) {
    this.image = image;
  }

  public final void draw(final Graphics graphics, final int x, final int y) {
    graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Draws the whole image through drawRegion, so the given Sprite transform constant can turn or
   * mirror it.
   */
  public final void draw(final Graphics graphics, final int x, final int y, final int transform) {
    graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y,
        Graphics.TOP | Graphics.LEFT);
  }

  public final int getAdvance() {
    return image.getWidth();
  }

  public final int getHeight() {
    return image.getHeight();
  }

  /**
   * Draws untransformed, just like draw(graphics, x, y).
   */
  public final void drawIcon(final Graphics graphics, final int x, final int y) {
    draw(graphics, x, y);
  }

  // Start
  public static GameCanvas createCanvas() {
    display = Display.getDisplay(midlet);
    canvas = new GameCanvas();
    canvas.addCommand(new Command("Exit", Command.EXIT, 1));
    canvas.setCommandListener(canvas);
    startWorker(1);
    return canvas;
  }

  static void startWorker(final int index) {
    currentThread = index;
    workers[index] = new Thread(midlet);
    workers[index].start();
  }

  /**
   * Setting quitting ends runLoop's loop after its current frame and stops resume from starting
   * another loop thread.
   */
  private static void quit() {
    quitting = true;
    startWorker(3);
  }

  /**
   * The four resources are read in a fixed order: labels (count, then UTF strings), tiles (picture
   * entries, then rect entries), skins and fights. An IOException stops reading at that point and
   * is only printed, so the tables after it stay unset.
   */
  public static void initGame() {
    resize(canvas.getWidth(), canvas.getHeight());

    try {
      DataInputStream dataInput = openStream(RES_LABELS);
      labels = new String[dataInput.readUnsignedShort()];
      for (int i = 0; i < labels.length; i++) {
        labels[i] = dataInput.readUTF();
      }
      dataInput.close();

      dataInput = openStream(RES_TILES);
      final int pictureCount = dataInput.readUnsignedShort();
      pictureIds = new int[pictureCount];
      pictureTransforms = new int[pictureCount];
      pictureSizes = new int[pictureCount];
      pictures = new GameScreen[pictureCount];
      for (int i = 0; i < pictureCount; i++) {
        pictureIds[i] = dataInput.readUnsignedShort();
        pictureTransforms[i] = dataInput.readUnsignedByte();
        pictureSizes[i] = dataInput.readInt();
      }
      final int rectCount = dataInput.readUnsignedShort();
      rectColors = new int[rectCount];
      rectKinds = new int[rectCount];
      rectSizes = new int[rectCount];
      for (int i = 0; i < rectCount; i++) {
        rectColors[i] = dataInput.readInt();
        rectKinds[i] = dataInput.readUnsignedByte();
        rectSizes[i] = dataInput.readInt();
      }
      dataInput.close();

      dataInput = openStream(RES_SKINS);
      remapFrom = new short[dataInput.readUnsignedByte()][];
      remapTo = new short[remapFrom.length][];
      for (int r = 0; r < remapFrom.length; r++) {
        remapFrom[r] = new short[dataInput.readUnsignedByte()];
        remapTo[r] = new short[remapFrom[r].length];
        for (int i = 0; i < remapFrom[r].length; i++) {
          remapFrom[r][i] = dataInput.readShort();
          remapTo[r][i] = dataInput.readShort();
        }
      }
      dataInput.close();

      dataInput = openStream(RES_FIGHTS);
      // Java evaluates the array dimensions left to right, so the first byte is the row count and
      // the second the column count.
      fights = new int[dataInput.readUnsignedByte()][dataInput.readUnsignedByte()];
      for (int r = 0; r < fights.length; r++) {
        for (int c = 0; c < fights[r].length; c++) {
          fights[r][c] = dataInput.readUnsignedByte();
        }
      }
      dataInput.close();
    } catch (IOException exception) {
      exception.printStackTrace();
    }

    // Archetype 0 must be loaded before the arrow and glow sprites below are created and animated.
    loadArchetype(0, 0);

    // One long carries two resource ids: the font sheet (5) in the high 32 bits and the font data
    // (4) in the low 32 bits.
    font = new Font2((long) RES_FONT_SHEET << 32 | RES_FONT);

    hintBox = new FormattedTextLayout(screenWidth - 16, 3 * font.getAscent());
    hintBox.addFont(font);
    // A negative height makes this a scroll box of 8 lines, with the arrows set up below, rather
    // than a paged box.
    resultsBox = new FormattedTextLayout(screenWidth - 16, -8 * font.getAscent());
    resultsBox.addFont(font);

    FormattedTextLayout.upArrow = new Sprite();
    FormattedTextLayout.upArrow.setAnimationState(ANIM_UP_ARROW, false, 0);
    FormattedTextLayout.downArrow = new Sprite();
    FormattedTextLayout.downArrow.setAnimationState(ANIM_DOWN_ARROW, false, 0);

    glow = new Sprite[] {new Sprite(), new Sprite()};

    startGame();
  }

  public static synchronized void startGame() {
    // Setting SCREEN_LOADING first makes step and paint skip the fight while the boxers are
    // replaced.
    currentScreen = SCREEN_LOADING;

    if (opponent != null) {
      opponent.release();
      player.release();
    }

    // Takes rows cyclically: with 2 rows, fightIndex 0, 1, 2 picks rows 0, 1, 0.
    activeRow = fights[fightIndex++ % fights.length];
    // Clears the FIRE press that left the results, so it does not also end the new opponent's
    // intro.
    clearKeys();
    timerCount = 0;
    hintText = null;
    fightOver = false;
    tint = new ValueRamp();

    player = new Npc(activeRow[0]);
    opponent = new Player2(activeRow[1]);
    loadOpponentScript(activeRow[2]);
    opponent.startIntro();

    player.runRootAction(0);
    opponent.runRootAction(0);

    currentScreen = SCREEN_FIGHT;
  }

  public static void runLoop() {
    lastTime = System.currentTimeMillis();

    while (!quitting) {
      final long now = System.currentTimeMillis();
      // The step time is measured from the previous frame's start. While paused, lastTime still
      // moves on each frame, so the paused time is never added.
      final int time = (int) (now - lastTime);
      lastTime = now;

      if (!paused) {
        step(time);
      }

      canvas.repaint();
      canvas.serviceRepaints();

      // Pads each frame to 40 ms: a frame that took 15 ms sleeps 25, and one that took 40 ms or
      // more does not sleep.
      final long spent = System.currentTimeMillis() - now;
      if (spent < 40) {
        sleep((int) (40 - spent));
      }
    }

    loopThread = null;
  }

  public static void pause(final boolean value) {
    paused = value;
  }

  public static void resume() {
    paused = false;
    // Restarts the frame timer, so the first step after a pause is not given the whole paused
    // time.
    lastTime = System.currentTimeMillis();

    if (loopThread == null && !quitting) {
      loopThread = new Thread(canvas);
      loopThread.start();
    }
  }

  public static void handleCommand(final Command command) {
    if (command.getCommandType() == Command.EXIT) {
      quit();
    }
  }

  /**
   * initGame calls this before it creates the boxes, so hintBox is still null on the first call.
   * resultsBox is built together with hintBox, so it is non-null whenever hintBox is.
   */
  public static void resize(final int width, final int height) {
    screenWidth = width;
    screenHeight = height;
    centerX = width / 2;
    floorY = height - 30;

    if (hintBox != null) {
      hintBox.width = width - 16;
      resultsBox.width = width - 16;
      // Setting the same text again lays it out for the new width.
      if (hintText != null) {
        hintBox.setText(hintText);
      }
      if (resultsText != null) {
        resultsBox.setText(resultsText);
      }
    }
  }

  /**
   * An interrupt just ends the sleep early.
   */
  public static void sleep(final int ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException exception) {
    }
  }

  // Keys
  public static synchronized void handleKey(final int code, final boolean pressed) {
    final int bit = keyBit(code);

    if (bit == -1) {
      return;
    }

    if (!pressed) {
      heldKeys = clearBit(heldKeys, bit);
      return;
    }

    heldKeys = setBit(heldKeys, bit);
    pressedKeys = setBit(pressedKeys, bit);

    if (bit == 23) {
      quit();
    } else if (currentScreen == SCREEN_FIGHT) {
      opponent.endIntro();
    }
  }

  /**
   * Soft keys are checked first, then digits, then game actions, so a digit that is also a game
   * action takes its digit bit. FIRE and '5' both give 4.
   */
  private static int keyBit(final int code) {
    if (code == -6) {
      return 22;
    } else if (code == -7) {
      return 23;
    }

    for (int i = 0; i < KEY_DIGITS.length; i++) {
      if (KEY_DIGITS[i] == code) {
        return i;
      }
    }

    switch (canvas.getGameAction(code)) {
      case Canvas.LEFT:
        return 0;
      case Canvas.RIGHT:
        return 1;
      case Canvas.FIRE:
        return 4;
      case Canvas.DOWN:
        return 7;
      case Canvas.UP:
        return 8;
      default:
        return -1;
    }
  }

  // Forgets the keys held, so that the key that closes a screen does not act again in the next.
  private static void clearKeys() {
    heldKeys = 0;
    pressedKeys = 0;
  }

  /**
   * True while the key is held, and also for one step after a tap that was pressed and released
   * between two steps.
   */
  public static boolean isActionSet(final int action) {
    return testBit(heldKeys | pressedKeys, action);
  }

  /**
   * True if any bit of the mask was pressed since the last step; held keys do not count.
   */
  public static boolean isFlagSet(final int mask) {
    return (pressedKeys & mask) != 0;
  }

  public static boolean isActive() {
    return currentScreen == SCREEN_FIGHT && !fightOver && !paused && hintText == null;
  }

  // Resources
  public static DataInputStream openStream(final int id) {
    return new DataInputStream(GameScreen.class.getResourceAsStream("/" + id));
  }

  public static Image loadResource(final int id) throws IOException {
    final DataInputStream dataInput = openStream(id);
    final Image image = Image.createImage(dataInput);
    dataInput.close();
    return image;
  }

  public static String getLabel(final int id) {
    return labels[id];
  }

  /**
   * Scripts follow RES_SCRIPTS, so index 2 is resource 32.
   */
  public static int getScriptId(final int index) {
    return RES_SCRIPTS + index;
  }

  /**
   * Reads a move table's resource id from the caller's stream. If that table is already loaded, it
   * returns the existing index. Otherwise it reads the table: a count of moves, then for each move
   * a frame count and a record of 4 header bytes plus 2 bytes per frame (3 frames make 10 bytes).
   * The arrays are then copied into ones that are one longer, so earlier indices stay valid.
   */
  public static int readMoveTable(final DataInputStream dataInput) throws IOException {
    final int id = dataInput.readUnsignedShort();

    for (int i = 0; i < moveTableIds.length; i++) {
      if (moveTableIds[i] == id) {
        return i;
      }
    }

    final DataInputStream tableInput = openStream(id);
    final byte[][] moves = new byte[tableInput.readUnsignedByte()][];
    for (int move = 0; move < moves.length; move++) {
      moves[move] = new byte[4 + 2 * tableInput.readUnsignedByte()];
      tableInput.readFully(moves[move]);
    }
    tableInput.close();

    final int index = moveTableIds.length;
    final int[] ids = new int[index + 1];
    final byte[][][] tables = new byte[index + 1][][];
    System.arraycopy(moveTableIds, 0, ids, 0, index);
    System.arraycopy(moveTables, 0, tables, 0, index);
    ids[index] = id;
    tables[index] = moves;
    moveTableIds = ids;
    moveTables = tables;
    return index;
  }

  public static byte getMoveAnimation(final int table, final int move) {
    return moveTables[table][move][0];
  }

  public static byte getMoveTransform(final int table, final int move) {
    return moveTables[table][move][1];
  }

  public static byte getMoveSpark(final int table, final int move) {
    return moveTables[table][move][2];
  }

  public static byte getMoveAccuracy(final int table, final int move) {
    return moveTables[table][move][3];
  }

  /**
   * The frame bytes follow the 4 header bytes, two per frame, so frame 2 with offset 1 is byte 9.
   */
  public static byte getMoveFrameByte(final int table, final int move, final int frame,
      final int offset) {
    return moveTables[table][move][4 + 2 * frame + offset];
  }

  // Sprite tables and tiles
  public static void loadArchetype(final int type, final int variant) {
    if (animFrameDurations[type] != null) {
      return;
    }

    try {
      final DataInputStream dataInput = openStream(RES_ARCHETYPES + type);

      final int animCount = dataInput.readUnsignedByte();
      animFrameDurations[type] = new int[animCount][];
      animTransforms[type] = new byte[animCount];
      animFramePictures[type] = new short[animCount][];
      for (int anim = 0; anim < animCount; anim++) {
        animTransforms[type][anim] = dataInput.readByte();
        final int frames = dataInput.readUnsignedByte();
        animFrameDurations[type][anim] = new int[frames];
        animFramePictures[type][anim] = new short[frames];
        for (int frame = 0; frame < frames; frame++) {
          animFrameDurations[type][anim][frame] = dataInput.readUnsignedShort();
          animFramePictures[type][anim][frame] = dataInput.readShort();
        }
      }

      final int pictureCount = dataInput.readUnsignedByte();
      pictureGroupCounts[type] = new byte[pictureCount];
      pictureGroupIds[type] = new short[pictureCount][];
      pictureGroupOffsets[type] = new int[pictureCount][];
      readParts(dataInput, pictureGroupCounts[type], pictureGroupIds[type], pictureGroupOffsets[type]);

      final int groupCount = dataInput.readUnsignedByte();
      groupTileCounts[type] = new byte[groupCount];
      groupTileIds[type] = new short[groupCount][];
      groupTileOffsets[type] = new int[groupCount][];
      readParts(dataInput, groupTileCounts[type], groupTileIds[type], groupTileOffsets[type]);

      skinRemapRows[type] = new byte[dataInput.readUnsignedByte()];
      dataInput.readFully(skinRemapRows[type]);

      dataInput.close();
    } catch (IOException exception) {
      exception.printStackTrace();
    }
  }

  // Reads a list of parts per entry: how many, then an id and an x, y offset for each.
  private static void readParts(final DataInputStream dataInput, final byte[] counts,
      final short[][] ids, final int[][] offsets) throws IOException {
    for (int i = 0; i < counts.length; i++) {
      counts[i] = dataInput.readByte();
      ids[i] = new short[counts[i]];
      offsets[i] = new int[counts[i]];
      for (int j = 0; j < counts[i]; j++) {
        ids[i][j] = dataInput.readShort();
        // x fills the high 16 bits and y the low 16. The mask stops a negative y from filling the
        // high half, so x 3 and y -1 pack as 0x0003FFFF.
        offsets[i][j] = dataInput.readShort() << 16 | dataInput.readShort() & 0xFFFF;
      }
    }
  }

  /**
   * After this, the next loadArchetype for the type reads its resource again.
   */
  public static void releaseArchetype(final int type, final int variant) {
    animFrameDurations[type] = null;
    animTransforms[type] = null;
    animFramePictures[type] = null;
    pictureGroupCounts[type] = null;
    pictureGroupIds[type] = null;
    pictureGroupOffsets[type] = null;
    groupTileCounts[type] = null;
    groupTileIds[type] = null;
    groupTileOffsets[type] = null;
    skinRemapRows[type] = null;
  }

  public static boolean isPicture(final int tile) {
    return tile < FIRST_RECT_TILE;
  }

  /**
   * Loads on first use, or every time reload is true. If loading fails, the slot keeps what it
   * held before (null or the old image), and that is what is returned.
   */
  public static GameScreen getPicture(final int tile, final boolean reload) {
    if (pictures[tile] == null || reload) {
      try {
        pictures[tile] = new GameScreen(loadResource(pictureIds[tile]));
      } catch (IOException exception) {
        exception.printStackTrace();
      }
    }

    return pictures[tile];
  }

  public static int getPictureTransform(final int tile) {
    return pictureTransforms[tile];
  }

  // The transform that draws a tile turned by tileTransform, then by spriteTransform.
  public static int composeTransforms(final int spriteTransform, final int tileTransform) {
    final int turned = turn(spriteTransform, turn(tileTransform, 0x56));

    for (int transform = 0; transform < 8; transform++) {
      if (turn(transform, 0x56) == turned) {
        return transform;
      }
    }

    return 0;
  }

  // Turns a point (x + 4) << 4 | (y + 4) as Sprite does: bit 1 mirrors x, bit 0 y, bit 2 swaps.
  private static int turn(final int transform, final int point) {
    // Coordinates are stored plus 4 in a nibble each, so values from -4 to 11 fit. The mirrors are
    // applied before the swap, and the order matters for 4 combined with 1 or 2.
    int x = (point >> 4) - 4;
    int y = (point & 15) - 4;

    if ((transform & 2) != 0) {
      x = -x;
    }
    if ((transform & 1) != 0) {
      y = -y;
    }
    if ((transform & 4) != 0) {
      final int swap = x;
      x = y;
      y = swap;
    }

    return (x + 4) << 4 | (y + 4);
  }

  public static int getTileKind(final int tile) {
    // Pictures are always kind 0.
    return isPicture(tile) ? 0 : rectKinds[tile - FIRST_RECT_TILE];
  }

  public static int getTileSize(final int tile) {
    return isPicture(tile) ? pictureSizes[tile] : rectSizes[tile - FIRST_RECT_TILE];
  }

  /**
   * Modes 0 and 2 skip tiles of kind 1. Picture tiles are never skipped, because their kind is 0.
   */
  public static boolean isSkipped(final int mode, final int tile) {
    return (mode == 0 || mode == 2) && getTileKind(tile) == 1;
  }

  /**
   * Keeps the same length; getPicture loads the images again on demand.
   */
  public static void clearTiles() {
    pictures = new GameScreen[pictures.length];
  }

  // Small helpers
  public static int setBit(final int value, final int bit) {
    return value | 1 << bit;
  }

  public static int clearBit(final int value, final int bit) {
    return value & ~(1 << bit);
  }

  public static boolean testBit(final int value, final int bit) {
    return (value & 1 << bit) != 0;
  }

  /**
   * True unless the entry is the byte value 255.
   */
  public static boolean hasBitSet(final int[] row, final int index) {
    return row[index] != 255;
  }

  /**
   * Returns a value from 0 to max inclusive. Random.nextInt throws IllegalArgumentException when
   * max + 1 is not positive, so max must be 0 or more.
   */
  public static int randomUpTo(final int max) {
    return random.nextInt(max + 1);
  }

  /**
   * 10 fractional bits: 3 becomes 3072.
   */
  public static int toFixedPoint(final int value) {
    return value << 10;
  }

  /**
   * An arithmetic shift rounds toward negative infinity: 1535 gives 1, and -1 gives -1.
   */
  public static int fromFixedPoint(final int value) {
    return value >> 10;
  }

  /**
   * Works on an array sorted in ascending order and checks only indices low + 1 through high; low
   * itself is never returned. The loop keeps array[low] < key <= array[high]. For example, with
   * {1, 3, 5, 7}, low 0, high 3 and key 5, middle 1 moves low to 1, middle 2 moves high to 2, and
   * the result is 2.
   */
  public static int binarySearch(final int[] array, final int key, int low, int high) {
    while (high - low > 1) {
      final int middle = (low + high) >>> 1;

      if (array[middle] < key) {
        low = middle;
      } else {
        high = middle;
      }
    }

    return high > low && array[high] == key ? high : -1;
  }

  public static void saveClip(final Graphics graphics) {
    clipOwner = graphics;
    clipX = graphics.getClipX();
    clipY = graphics.getClipY();
    clipWidth = graphics.getClipWidth();
    clipHeight = graphics.getClipHeight();
  }

  public static void restoreClip(final Graphics graphics) {
    if (clipOwner == graphics) {
      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
  }

  // The fight
  public static void reset() {
    score = 0;
    bonus = 0;
    energy = FULL_ENERGY;
    init = 0;
    bonusLevel = 0;
    heat = 0;
    combo = 0;
    maxCombo = 0;
    alertState = 0;
    baseTileY = 0;
    cameraX = 0;
    cameraY = 0;
    doors = 0;
    ammo = 0;
    round = 0;
    hits = 0;
    misses = 0;
    failCount = 0;
    targetIndex = 0;
    colOffset = 0;
    accuracyScale = 256;
  }

  public static void startRound(final int number) {
    round = number;
    clock = new ValueRamp();
    // The clock starts at the row's seconds in milliseconds (60 gives 60000) and runs at -1000.
    clock.startRamp(0, activeRow[3] * 1000, -1000);
  }

  public static int getTimeLeft() {
    return clock.getValue();
  }

  public static int getBoxerCount() {
    return (player != null ? 1 : 0) + (opponent != null ? 1 : 0);
  }

  /**
   * Silently does nothing when all 8 slots are in use. The same id may be added more than once.
   */
  public static void addTimer(final int ms, final int id) {
    if (timerCount == timerTimes.length) {
      return;
    }

    timerTimes[timerCount] = ms;
    timerIds[timerCount++] = id;
  }

  public static void applyScore(final int points) {
    score += points;
  }

  public static void enterOpponentBlock(final int block) {
    opponent.enterBlock(block);
  }

  public static void loadOpponentScript(final int script) {
    opponent.loadScript(getScriptId(script));
  }

  /**
   * Packs the components as 0xRRGGBB, so each must be 0 to 255. An ms of 0 is raised to 1 to avoid
   * dividing by zero; ms 500 gives a rate of -320.
   */
  public static void setTint(final int red, final int green, final int blue, final int ms) {
    tintColor = red << 16 | green << 8 | blue;
    tint = new ValueRamp();
    tint.startRamp(0, TINT_ALPHA, -TINT_ALPHA * 1000 / Math.max(ms, 1));
  }

  public static void tick(final int note, final int ms) {
    if (soundEnabled) {
      try {
        // playTone takes a MIDI note (0 to 127), a duration in ms and a volume (0 to 100). A
        // MediaException just means no sound.
        Manager.playTone(note, ms, 60);
      } catch (MediaException exception) {
      }
    }
  }

  public static void showHint(final int label) {
    // The label shows at once and holds the timers and clock until step closes it.
    hintText = getLabel(label);
    hintBox.setText(hintText);
  }

  /**
   * Returns true for the rest of the fight once it has ended. The fight ends when energy is 0 or
   * below (KO, and the player glows) or when the clock is done (the opponent glows). Ending it
   * also drops any open hint.
   */
  public static boolean tryClose() {
    if (fightOver) {
      return true;
    }

    if (energy > 0 && !clock.isDone()) {
      return false;
    }

    fightOver = true;
    hintText = null;

    if (energy <= 0) {
      player.startGlow(ANIM_GLOW);
    } else {
      opponent.startGlow(ANIM_GLOW);
    }

    return true;
  }

  public static void setGlowAnimation(final int anim) {
    glowAnim = anim;
  }

  /**
   * setGlowAnimation must be called first, since layer n starts glowAnim + n.
   */
  public static void setGlowArchetype(final int type, final int variant) {
    for (int layer = 0; layer < glow.length; layer++) {
      glow[layer].init(type, variant);
      glow[layer].setAnimationState(glowAnim + layer, false, 0);
    }
  }

  public static void resetGlowArchetype() {
    setGlowArchetype(0, 0);
  }

  public static void advanceGlow(final int ms) {
    glow[0].advance(ms);
    glow[1].advance(ms);

    // Only fires once, because it moves the screen off SCREEN_FIGHT. Time left is rounded up to
    // whole seconds (1 ms shows 1, 0 shows 0), and energy shown is never below 0.
    if (glow[0].isAnimationEnded() && currentScreen == SCREEN_FIGHT) {
      currentScreen = SCREEN_RESULTS;
      resultsText = "RESULTS\n" + player.name + (energy <= 0 ? " WINS BY KO" : " LOSES ON TIME")
          + "\nROUND " + round + "\nSCORE " + score + "\nHITS " + hits + "\nMISSES " + misses
          + "\nBONUS " + bonus + "\nMAX COMBO " + maxCombo + "\nENERGY LEFT " + Math.max(energy, 0)
          + "\nTIME LEFT " + (getTimeLeft() + 999) / 1000 + "\nFIRE: NEXT FIGHT";
      resultsBox.setText(resultsText);
    }
  }

  public static void paintGlow(final Graphics graphics, final int x, final int y,
      final int layer) {
    glow[layer].draw(graphics, x, y);
  }

  public static void addBonus() {
    bonus++;
    opponent.showSpark(player.getSparkAnimation(), 0);
  }

  /**
   * Does nothing while loading. It does not clear pressedKeys then either, which is why startGame
   * clears the keys.
   */
  private static synchronized void step(final int time) {
    if (currentScreen == SCREEN_LOADING) {
      return;
    }

    // The hint holds the fight: its timers and the round clock wait until it closes.
    if (hintText == null) {
      // Runs backwards so that a fired timer can be replaced by the last entry: that entry has
      // already been counted down in this step, so it is not counted twice.
      for (int i = timerCount - 1; i >= 0; i--) {
        timerTimes[i] -= time;

        if (timerTimes[i] <= 0) {
          final int id = timerIds[i];
          timerCount--;
          timerTimes[i] = timerTimes[timerCount];
          timerIds[i] = timerIds[timerCount];
          // Both boxers receive event 3 with the timer's id.
          player.sendEvent(3, id);
          opponent.sendEvent(3, id);
        }
      }

      if (!fightOver) {
        clock.advance(time);
      }
    }

    tint.advance(time);

    if (hintText != null) {
      final char[][] lines = hintBox.parsedLines;
      final int page = hintBox.pageIndex;

      // Closes the hint only on its last page, once the cursor has reached that page's first line
      // plus its line count (parsedLines rows 5 and 6), and only when FIRE, '5' or the -6 soft key
      // was pressed. The keys are cleared so that the press does not act in the fight.
      if (lines != null && isFlagSet(KEY_ADVANCE) && page == lines[5].length - 1
          && hintBox.cursor >= lines[5][page] + lines[6][page]) {
        hintText = null;
        clearKeys();
      } else {
        hintBox.scroll(1);
      }
    }

    player.advance(time);
    opponent.advance(time);

    if (currentScreen == SCREEN_RESULTS) {
      // Short.MAX_VALUE reveals the whole results text in one step.
      resultsBox.scroll(Short.MAX_VALUE);

      if (isFlagSet(KEY_FIRE)) {
        currentScreen = SCREEN_LOADING;
        resultsText = null;
        // Setting SCREEN_LOADING stops step and paint from using the fight until the next one
        // starts.
        startWorker(0);
      }
    }

    pressedKeys = 0;
  }

  public static synchronized void paint(final Graphics graphics) {
    // Paints back to front: background, floor, opponent, player, top text, hint, tint, then
    // results over the tint.
    graphics.setClip(0, 0, screenWidth, screenHeight);
    graphics.setColor(0x203040);
    graphics.fillRect(0, 0, screenWidth, screenHeight);

    if (currentScreen == SCREEN_LOADING) {
      return;
    }

    graphics.setColor(0x808890);
    graphics.fillRect(0, floorY, screenWidth, screenHeight - floorY);

    opponent.paint(graphics, 0, 0);
    player.paint(graphics, 0, 0);

    font.drawString(graphics, player.name, 2, 2, Graphics.TOP | Graphics.LEFT);
    font.drawString(graphics, String.valueOf((getTimeLeft() + 999) / 1000), centerX, 2,
        Graphics.TOP | Graphics.HCENTER);
    font.drawString(graphics, String.valueOf(score), screenWidth - 2, 2,
        Graphics.TOP | Graphics.RIGHT);

    if (hintText != null) {
      paintBox(graphics, hintBox, 14, hintBox.height);
    }

    final int alpha = tint.getValue();

    if (alpha > 0) {
      if (tintRow.length != screenWidth) {
        tintRow = new int[screenWidth];
      }
      for (int i = 0; i < screenWidth; i++) {
        tintRow[i] = alpha << 24 | tintColor;
      }
      // A row as an image with alpha, since MicroEmulator's drawRGB replaces pixels, not blends.
      final Image row = Image.createRGBImage(tintRow, screenWidth, 1, true);
      for (int y = 0; y < screenHeight; y++) {
        graphics.drawImage(row, 0, y, Graphics.TOP | Graphics.LEFT);
      }
    }

    if (currentScreen == SCREEN_RESULTS) {
      paintBox(graphics, resultsBox, 40, -resultsBox.height + 8);
    }
  }

  /**
   * Fills a black box with a 4 px margin and outlines it in white. drawRect covers width + 1 by
   * height + 1 pixels, hence -9 and +7 to match the fill. The text is drawn at x 8, clipped to the
   * box's width and the given height.
   */
  private static void paintBox(final Graphics graphics, final FormattedTextLayout box, final int y,
      final int height) {
    graphics.setColor(0x000000);
    graphics.fillRect(4, y - 4, screenWidth - 8, height + 8);
    graphics.setColor(0xFFFFFF);
    graphics.drawRect(4, y - 4, screenWidth - 9, height + 7);
    box.paint(graphics, 8, y, 8, y, box.width, height);
  }
}
