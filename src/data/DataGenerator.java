/*
 * Builds the game's binary resource files and writes each one into the directory given as the
 * first argument, named by its resource number, along with two solid-colour PNGs. writeAll writes
 * the labels, tiles, skins, fights, font, archetypes, records and scripts in that order. Each file
 * is assembled in a Data buffer of big-endian writes and saved by write. Archetype hands out
 * indexes for groups, pictures and animations, and later calls refer back to those indexes. Group
 * and Script nest compiled script entries and add up their action, operand, literal, condition and
 * branch counts for the script header.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Makes the game's data, the files /N that GameScreen reads, from the tables below. The art is a
 * blank placeholder: coloured rectangles, and plain PNGs for the font sheet and one picture tile.
 * Run by the build: java src/data/DataGenerator.java OUTPUT_DIRECTORY
 */
public final class DataGenerator {
  // Resource numbers: the fixed ones are GameScreen's RES_* constants.
  static final int LABELS = 0, TILES = 1, SKINS = 2, FIGHTS = 3, FONT = 4, FONT_SHEET = 5;
  /**
   * The three archetypes go to ARCHETYPES + i (10, 11 and 12), and the two scripts go to SCRIPTS
   * and SCRIPTS + 1 (30 and 31).
   */
  static final int HEAD_PNG = 6, ARCHETYPES = 10, PLAYER = 20, OPPONENT = 21, SCRIPTS = 30;
  static final int PLAYER_MOVES = 40, OPPONENT_MOVES = 41;

  // Tiles: pictures below 1098, rectangles from 1098 (colour, kind 0 body or 1 marker, size).
  static final int HEAD = 0;
  /**
   * Row i of RECTS becomes tile R + i, so the rows must stay in the same order as the constants on
   * the next line; MARKER is row 0.
   */
  static final int R = 1098;
  static final int MARKER = R, TORSO = R + 1, SHORTS = R + 2, GLOVE = R + 3, LEG = R + 4,
      PLAYER_GLOVE = R + 5, FOREARM = R + 6, SPARK = R + 7, BLUE_SHORTS = R + 8,
      BLUE_GLOVE = R + 9, HALO = R + 10, SPARKLE = R + 11, ARROW = R + 12, TRAIL = R + 13,
      BIG_GLOVE = R + 14, ORANGE_HALO = R + 15, ARROW_TIP = R + 16;
  /**
   * Each row holds colour, kind, width and height. writeAll packs the size as width << 16 |
   * height, so TORSO's 36 by 44 becomes 36 * 65536 + 44 = 2359340.
   */
  static final int[][] RECTS = {
      {-1, 1, 4, 4}, {0xD8A070, 0, 36, 44}, {0xC02020, 0, 34, 18}, {0xD01010, 0, 14, 14},
      {0xD8A070, 0, 12, 48}, {0x2040E0, 0, 22, 22}, {0xC89060, 0, 16, 40}, {0xFFF040, 0, 10, 10},
      {0x2040C0, 0, 34, 18}, {0x1030D0, 0, 14, 14}, {0xFFF080, 0, 50, 50}, {0xFFFFFF, 0, 6, 6},
      {0xFFFFFF, 0, 12, 2}, {0xFF9020, 0, 8, 8}, {0xD01010, 0, 26, 26}, {0xFF8040, 0, 60, 60},
      {0xFFFFFF, 0, 4, 3}};

  // Animations: name = {transform mask, then duration and picture per frame}.
  static final int MASK_PLAIN = 1, MASK_MIRROR = 1 | 1 << 2;

  // Labels
  static final String[] LABEL_TEXT = {
      "SKOB", "ROUND 1! THE CHAMP IS WAITING.%bPRESS 5 TO JAB AND 4 TO HOOK.%bKNOCK HIM OUT"
          + " BEFORE THE CLOCK RUNS OUT. PRESS 5 TO FIGHT!", "BRUNO", "THE CHAMP"};

  /**
   * Output directory; write and png create every file here under its decimal resource number.
   */
  private final File out;

  DataGenerator(final File out) {
    this.out = out;
  }

  public static void main(final String[] args) throws IOException {
    // Without an argument this throws ArrayIndexOutOfBoundsException. The result of mkdirs is
    // ignored, so a directory that can't be created only shows up when the first file write fails.
    final File out = new File(args[0]);
    out.mkdirs();
    new DataGenerator(out).writeAll();
  }

  void writeAll() throws IOException {
    final Data labels = new Data();
    // Each label is a u16 count followed by strings from writeUTF, each carrying its own u16 byte
    // length. The %b sequences are written as they stand.
    labels.u16(LABEL_TEXT.length);
    for (final String text : LABEL_TEXT) {
      labels.utf(text);
    }
    write(LABELS, labels);

    final Data tiles = new Data();
    // There is one picture tile, which is tile 0 (HEAD): resource HEAD_PNG, kind byte 0, size 20
    // << 16 | 20. The 20 by 20 PNG written below matches this size.
    tiles.u16(1).u16(HEAD_PNG).u8(0).i32(20 << 16 | 20);
    tiles.u16(RECTS.length);
    for (final int[] rect : RECTS) {
      tiles.i32(rect[0]).u8(rect[1]).i32(rect[2] << 16 | rect[3]);
    }
    write(TILES, tiles);
    png(HEAD_PNG, 20, 20, 0xFFE0B080);

    // Skin 1 of the opponent: red shorts and gloves become blue (sorted by the tile replaced).
    final Data skins = new Data().u8(1).u8(2);
    skins.u16(SHORTS).u16(BLUE_SHORTS).u16(GLOVE).u16(BLUE_GLOVE);
    write(SKINS, skins);

    // Fights: player record, opponent record, opponent script, round seconds, -, -, -, skin.
    write(FIGHTS, new Data().u8(2).u8(8)
        .u8(PLAYER).u8(OPPONENT).u8(1).u8(30).u8(0).u8(0).u8(0).u8(255)
        .u8(PLAYER).u8(OPPONENT).u8(1).u8(30).u8(0).u8(0).u8(0).u8(1));

    writeFont();
    writeArchetypes();

    // Records: archetype, skin, move tables; the player adds script, name and two labels.
    write(PLAYER, new Data().u8(1).u8(0).u8(1).u16(0).u16(PLAYER_MOVES)
        .u8(0).u8(0).u8(0).i32(0).i32(2).i32(3));
    write(OPPONENT, new Data().u8(2).u8(0).u8(1).u16(0).u16(OPPONENT_MOVES));

    writeScripts();
  }

  // ---- Font: ascii 33-126 on a plain sheet, the space as an extra glyph ----
  void writeFont() throws IOException {
    // Four zero bytes come first, then the bytes 1, 7, 1, 1.
    final Data font = new Data().u8(0).u8(0).u8(0).u8(0);
    font.u8(1).u8(7).u8(1).u8(1);
    final StringBuilder codes = new StringBuilder();
    for (char c = 33; c < 127; c++) {
      codes.append(c);
    }
    // Writes 94 codes, 33 through 126, then an extra-glyph count of 1 for the space that follows
    // the glyph table.
    font.u16(codes.length()).u16(1).utf(codes.toString());
    for (int i = 0; i < codes.length(); i++) {
      // Glyphs sit on a grid 16 columns wide with 6 by 8 pixel cells: '!' (i = 0) is at (0, 0) and
      // '~' (i = 93) is at (78, 40). Six rows fill the 96 by 48 sheet exactly.
      font.u16(i % 16 * 6).u16(i / 16 * 8).u8(5).u8(7).u8(0).u8(0).u8(5).u8(0);
    }
    font.utf(" ").u8(0).u8(4);
    write(FONT, font);
    png(FONT_SHEET, 96, 48, 0xFFFFFFFF);
  }

  // ---- Archetypes: animations over pictures, pictures over part groups, groups over tiles ----
  static final class Archetype {
    /**
     * Each entry holds the mask followed by duration and picture pairs, so the frame count is
     * (length - 1) / 2.
     */
    final List<int[]> anims = new ArrayList<>();
    final List<int[]> pictures = new ArrayList<>();
    final List<int[]> groups = new ArrayList<>();
    /**
     * Unmodified, this is written as the single byte 255 (-1 & 0xFF).
     */
    int[] skins = {-1};

    /**
     * Arguments come in triples of tile, x and y. parts writes length / 3 as the part count, so a
     * partial triple would be miscounted.
     */
    int group(final int... tileXY) {
      groups.add(tileXY);
      return groups.size() - 1;
    }

    /**
     * Takes triples of group, x and y. Called with no arguments, it makes an empty picture with no
     * parts.
     */
    int picture(final int... groupXY) {
      pictures.add(groupXY);
      return pictures.size() - 1;
    }

    void anim(final int mask, final int... durationPicture) {
      final int[] anim = new int[durationPicture.length + 1];
      anim[0] = mask;
      System.arraycopy(durationPicture, 0, anim, 1, durationPicture.length);
      anims.add(anim);
    }

    int frames(final int anim) {
      // anim(MASK_PLAIN, 60, small, 80, big, 60, small) stores 7 ints, so (7 - 1) / 2 = 3 frames.
      return (anims.get(anim).length - 1) / 2;
    }

    Data data() {
      // Counts are written as single bytes, so each list holds at most 255 entries before the
      // count wraps.
      final Data data = new Data().u8(anims.size());
      for (final int[] anim : anims) {
        data.u8(anim[0]).u8((anim.length - 1) / 2);
        for (int i = 1; i < anim.length; i++) {
          data.u16(anim[i]);
        }
      }
      parts(data, pictures);
      parts(data, groups);
      data.u8(skins.length);
      for (final int skin : skins) {
        data.u8(skin & 0xFF);
      }
      return data;
    }

    private static void parts(final Data data, final List<int[]> list) {
      data.u8(list.size());
      for (final int[] parts : list) {
        data.u8(parts.length / 3);
        for (final int value : parts) {
          // Negative offsets are written as 16-bit two's complement, for example -41 becomes
          // 0xFFD7.
          data.u16(value & 0xFFFF);
        }
      }
    }
  }

  final Archetype[] archetypes = {new Archetype(), new Archetype(), new Archetype()};

  void writeArchetypes() throws IOException {
    // 0: effects. 0 up arrow, 1 down arrow (12 px wide), 2 and 3 sparks, 4 and 5 glow layers.
    final Archetype effects = archetypes[0];
    // The 4-pixel tip sits at x 4 of the 12-pixel shaft, so it is centred. In up the tip is at y 0
    // and the shaft below it at y 3; in down the order is reversed.
    final int up = effects.picture(effects.group(ARROW_TIP, 4, 0, ARROW, 0, 3), 0, 0);
    final int down = effects.picture(effects.group(ARROW, 0, 0, ARROW_TIP, 4, 2), 0, 0);
    effects.anim(MASK_PLAIN, 1000, up);
    effects.anim(MASK_PLAIN, 1000, down);
    // At -5, -5 the 10 by 10 SPARK is centred on the origin. The four 6 by 6 SPARKLEs below sit to
    // the left, right, top and bottom of it.
    final int spark = effects.group(SPARK, -5, -5);
    final int star = effects.group(SPARKLE, -13, -3, SPARKLE, 7, -3, SPARKLE, -3, -13,
        SPARKLE, -3, 7);
    final int small = effects.picture(spark, 0, 0);
    final int big = effects.picture(spark, 0, 0, star, 0, 0);
    effects.anim(MASK_PLAIN, 60, small, 80, big, 60, small);
    effects.anim(MASK_PLAIN, 60, big, 60, small, 60, big, 60, small);
    // Effects already has animations 0 to 3, so glow adds 4 and 5 without padding.
    glow(effects, HALO);

    // 1: the player, gloves from behind; 0 guard, 1 punch out, 2 punch back (mirrored: hook).
    final Archetype player = archetypes[1];
    final int gloves = player.group(PLAYER_GLOVE, -41, -40, FOREARM, -38, -18,
        PLAYER_GLOVE, 19, -40, FOREARM, 22, -18, MARKER, -2, -50);
    final int leftGlove = player.group(PLAYER_GLOVE, -41, -40, FOREARM, -38, -18);
    final int punch = player.group(PLAYER_GLOVE, 0, 0, FOREARM, 3, 22, MARKER, 9, 9);
    // The guard animation bobs the gloves down 2 pixels on the second frame.
    player.anim(MASK_PLAIN, 400, player.picture(gloves, 0, 0), 400, player.picture(gloves, 0, 2));
    // Animations 1 and 2 are what the player moves refer to: moves 1 and 2 play them as-is, and
    // moves 3 and 4 play them with transform 2.
    player.anim(MASK_MIRROR, 90, player.picture(leftGlove, 0, 0, punch, 8, -70),
        120, player.picture(leftGlove, 0, 0, punch, -4, -100));
    player.anim(MASK_MIRROR, 120, player.picture(leftGlove, 0, 0, punch, 10, -60));

    // 2: the opponent. 0 guard, 1 intro, 2 hit, 3 attack, 4 and 5 glow layers, 6 the player's
    // gloves knocked away (played by the player when attached), 7 the glove trail effect.
    final Archetype opponent = archetypes[2];
    // Skin list {-1, 0}, written as bytes 255 and 0.
    opponent.skins = new int[] {-1, 0};
    final int body = opponent.group(HEAD, -10, -130, MARKER, -2, -122, TORSO, -18, -110,
        SHORTS, -17, -66);
    final int legs = opponent.group(LEG, -15, -48, LEG, 3, -48);
    final int guard = opponent.group(GLOVE, -24, -104, GLOVE, 10, -104);
    final int raised = opponent.group(GLOVE, -30, -150, GLOVE, 16, -150);
    final int attack = opponent.group(BIG_GLOVE, -13, -96, GLOVE, 14, -110);
    opponent.anim(MASK_PLAIN, 400, opponent.picture(legs, 0, 0, body, 0, 0, guard, 0, 0),
        400, opponent.picture(legs, 0, 0, body, 0, 1, guard, 0, 1));
    final int introA = opponent.picture(legs, 0, 0, body, 0, 0, raised, 0, 0);
    // introB lowers the raised gloves by 6 pixels, so the intro alternates A, B, A.
    final int introB = opponent.picture(legs, 0, 0, body, 0, 0, raised, 0, 6);
    opponent.anim(MASK_PLAIN, 300, introA, 300, introB, 300, introA);
    opponent.anim(MASK_PLAIN, 150, opponent.picture(legs, 0, 0, body, 5, -4, guard, 8, -2),
        150, opponent.picture(legs, 0, 0, body, 3, -2, guard, 4, 0));
    opponent.anim(MASK_PLAIN, 150, opponent.picture(legs, 0, 0, body, 0, 0, guard, 0, 0),
        200, opponent.picture(legs, 0, 0, body, 0, 3, attack, 0, 0),
        150, opponent.picture(legs, 0, 0, body, 0, 0, guard, 0, 0));
    // With exactly four animations at this point, the glow lands at 4 and 5. The knocked and trail
    // animations that follow therefore get indexes 6 and 7, which OPPONENT_MOVES and the comment
    // above rely on.
    glow(opponent, ORANGE_HALO);
    final int knocked = opponent.group(PLAYER_GLOVE, -56, -20, FOREARM, -53, 2,
        PLAYER_GLOVE, 34, -20, FOREARM, 37, 2, MARKER, -2, -12);
    opponent.anim(MASK_PLAIN, 150, opponent.picture(knocked, 0, 0), 300,
        opponent.picture(knocked, 0, 8), 150, opponent.picture(knocked, 0, 0));
    final int trail = opponent.group(TRAIL, 0, 0, TRAIL, 10, 4);
    opponent.anim(MASK_PLAIN, 80, opponent.picture(trail, -20, -70), 80,
        opponent.picture(trail, -24, -64));

    for (int i = 0; i < archetypes.length; i++) {
      write(ARCHETYPES + i, archetypes[i].data());
    }

    // Move tables: animation, transform, spark (D), base accuracy (E), two bytes per frame
    // (bit 7 of the second marks a combo frame).
    write(PLAYER_MOVES, moves(player, new int[][] {
        {0, 0, 2, 0}, {1, 0, 2, 0}, {2, 0, 2, 0}, {1, 2, 3, 0, 0x80}, {2, 2, 3, 0}}));
    // Opponent moves 0 to 4 play animations 0, 2, 1, 3 and 6. These are the move numbers the
    // opponent script's blocks list.
    write(OPPONENT_MOVES, moves(opponent, new int[][] {
        {0, 0, 2, 50}, {2, 0, 2, 40}, {1, 0, 2, 50}, {3, 0, 2, 20}, {6, 0, 2, 0}}));
  }

  // Glow layers at animations 4 (behind the boxer) and 5 (in front), centred on its marker.
  private static void glow(final Archetype archetype, final int halo) {
    final int back = archetype.group(halo, -25, -25);
    final int front = archetype.group(SPARKLE, -20, -22, SPARKLE, 16, -14, SPARKLE, -8, 18);
    final int[] behind = new int[12];
    final int[] before = new int[12];
    // Each layer gets six 150 ms frames and adds twelve pictures. The back layer's y alternates 0
    // and 3. In the front layer, -i % 2 * 4 gives y offsets 0, -4, 0, -4, 0, -4 and i % 3 * 4
    // gives x offsets 0, 4, 8, 0, 4, 8.
    for (int i = 0; i < 6; i++) {
      behind[2 * i] = 150;
      behind[2 * i + 1] = archetype.picture(back, 0, i % 2 * 3);
      before[2 * i] = 150;
      before[2 * i + 1] = archetype.picture(front, i % 3 * 4, -i % 2 * 4);
    }
    // Pads with empty 100 ms animations so the layers land at 4 and 5. If an archetype already had
    // more than four animations, they would land later.
    while (archetype.anims.size() < 4) {
      archetype.anim(MASK_PLAIN, 100, archetype.picture());
    }
    archetype.anim(MASK_PLAIN, behind);
    archetype.anim(MASK_PLAIN, before);
  }

  private static Data moves(final Archetype archetype, final int[][] moves) {
    final Data data = new Data().u8(moves.length);
    for (final int[] move : moves) {
      // The frame count comes from the animation, so an animation index that doesn't exist throws.
      // For {1, 2, 3, 0, 0x80}, animation 1 has 2 frames: the bytes are 2, 1, 2, 3, 0, then 0 and
      // 0x80 twice.
      final int frames = archetype.frames(move[0]);
      data.u8(frames).u8(move[0]).u8(move[1]).u8(move[2]).u8(move[3]);
      for (int frame = 0; frame < frames; frame++) {
        data.u8(0).u8(move.length > 4 ? move[4] : 0);
      }
    }
    return data;
  }

  // ---- Scripts: the compiled form that ScriptRunner reads ----
  static int imm(final int value) {
    // Bit 15 marks an immediate value, so imm(20) is 0x8014.
    return 0x8000 | value;
  }

  static int op(final int code) {
    // op(13) is 0x10D. The VAR_ constants carry neither flag.
    return 0x100 | code;
  }

  static final int RAND_3 = op(1), RAND_100 = op(2), ENERGY = op(4), COMBO = op(14),
      MAX_COMBO = op(15), HITS = op(11), MISSES = op(12), ACCURACY = op(13), MOVE = op(25),
      VAR_POINTS = 0, VAR_BONUS = 1;

  static int event(final int kind, final int code) {
    // event(2, 1) gives (3 << 8) | 1 = 0x301.
    return (kind + 1) << 8 | code;
  }

  static final class Group {
    final Data data = new Data();
    /**
     * These counts include those of nested groups, which add folds in, so the script header can
     * report totals.
     */
    int entries, actions, operands, literals, conditions, branches;

    Group call(final int primitive, final int... args) {
      entries++;
      actions++;
      // The tag bytes are 0 for call, 1 for enter, 2 for set, 3 for on and 4 for when. The entry
      // count is written as one byte when the group is added.
      data.u8(0).u16(0x100 | primitive).u8(args.length);
      for (final int arg : args) {
        data.u16(arg);
      }
      return this;
    }

    Group enter(final int block) {
      entries++;
      literals++;
      data.u8(1).u8(block);
      return this;
    }

    Group set(final int lhs, final int operator, final int rhs) {
      entries++;
      operands++;
      data.u8(2).u16(lhs).u16(rhs).u8(operator);
      return this;
    }

    Group on(final int event, final Group handler) {
      entries++;
      branches++;
      data.u8(3).u16(event);
      return add(handler);
    }

    // A chain of comparisons (compare, a, b, group, ...): the first that holds runs its group.
    Group when(final Object... chain) {
      entries++;
      data.u8(4);
      // The chain must come in fours of Integers with a Group fourth; otherwise the cast or the
      // index throws. Each condition writes a, b and the compare byte, then its group, then 1 if
      // another follows or 0 for the last. In punch's LE...ALWAYS chain this gives 1 then 0.
      for (int i = 0; i < chain.length; i += 4) {
        conditions++;
        data.u16((Integer) chain[i + 1]).u16((Integer) chain[i + 2]).u8((Integer) chain[i]);
        add((Group) chain[i + 3]);
        data.u8(i + 4 < chain.length ? 1 : 0);
      }
      return this;
    }

    private Group add(final Group group) {
      // Writes the nested group's entry count before its bytes, so a reader can tell where it
      // ends.
      data.u8(group.entries).bytes(group.data);
      actions += group.actions;
      operands += group.operands;
      literals += group.literals;
      conditions += group.conditions;
      branches += group.branches;
      return this;
    }
  }

  static Group group() {
    return new Group();
  }

  static final int EQ = 0, GT = 2, LE = 5, ALWAYS = 6;
  static final int ADD = 0, SUB = 1, INC = 2, SET = 6, TABLE = 0x80;

  static final class Script {
    final List<Object[]> blocks = new ArrayList<>();
    final List<Group> roots = new ArrayList<>();
    int[][] tables = {};
    int[] constants = {0};
    int variables;

    void block(final int parent, final int[] moves, final Group group) {
      blocks.add(new Object[] {parent, moves, group});
    }

    Data data() {
      // all is used only to sum counts; its bytes are never written.
      final Group all = new Group();
      for (final Object[] block : blocks) {
        all.add((Group) block[2]);
      }
      for (final Group root : roots) {
        all.add(root);
      }
      // Each root is written with an extra leading 0 byte, and the header counts one more action
      // per root.
      final Data data = new Data().u8(0).u8(blocks.size()).u8(all.actions + roots.size())
          .u8(all.operands).u8(all.literals).u8(all.conditions).u8(all.branches);
      data.u8(constants.length);
      for (final int constant : constants) {
        data.u8(constant);
      }
      data.u8(tables.length);
      for (final int[] table : tables) {
        data.u8(table.length);
        for (final int value : table) {
          data.u16(value);
        }
      }
      data.u8(variables);
      for (int i = 0; i < variables; i++) {
        // Every variable starts as 0.
        data.u16(0);
      }
      data.u8(0);
      for (final Object[] block : blocks) {
        final int[] moves = (int[]) block[1];
        data.u8((Integer) block[0]).u8(moves.length);
        for (final int move : moves) {
          data.u8(move);
        }
        final Group group = (Group) block[2];
        data.u8(group.entries).bytes(group.data);
      }
      data.u8(roots.size());
      for (final Group root : roots) {
        data.u8(0).u8(root.entries).bytes(root.data);
      }
      return data;
    }
  }

  void writeScripts() throws IOException {
    // The player (script 0). Blocks: 0 guard, 1 jab, 2 attached to the opponent, 3 hook.
    final Script player = new Script();
    player.variables = 2;
    // A single table of immediates 0, 5, 10 and 20, which the SET | TABLE step (operator byte
    // 0x86) in punch reads.
    player.tables = new int[][] {{imm(0), imm(5), imm(10), imm(20)}};
    // Parent 255 marks a top-level block. The handlers enter block 1 (jab) or block 3 (hook).
    player.block(255, new int[] {0}, group().call(16)
        .on(event(1, 4), group().enter(1))
        .on(event(1, 0), group().enter(3)));
    player.block(255, new int[] {1, 2}, punch(1));
    player.block(255, new int[] {}, group().call(5).call(16)
        .on(event(2, 1), group().call(3).enter(0)));
    // The hook does the same as the jab plus a call to primitive 15 with 7.
    player.block(255, new int[] {3, 4}, punch(3).call(15, imm(7)));
    player.roots.add(group().call(7).call(24, imm(1)).call(25).enter(0));
    write(SCRIPTS, player.data());

    // The opponent (script 1). Blocks: 0 guard, 1 hit, 2 intro, 3 attack, 4 the moves that the
    // player plays when attached. Events of 1, 2 and 3 fall back to the guard's.
    final Script opponent = new Script();
    opponent.block(255, new int[] {0}, group()
        .on(event(2, 1), group().enter(0))
        .on(event(4, 0), group().call(14, imm(1)).call(19, imm(2), imm(0)).call(26, imm(1)))
        .on(event(3, 0), group().call(6).call(11, imm(2), imm(400)).call(2, imm(4))
            .call(19, imm(4), imm(0)).enter(3)));
    // Blocks 1 to 4 give 0 as their parent, the guard block.
    opponent.block(0, new int[] {1}, group().call(21, imm(240)).call(27));
    opponent.block(0, new int[] {2}, group().on(event(2, 1), group().enter(2)));
    opponent.block(0, new int[] {3}, group().call(17));
    opponent.block(0, new int[] {4}, group());
    opponent.roots.add(group().enter(2));
    write(SCRIPTS + 1, opponent.data());
  }

  // A punch whose first move is `out`: when it ends, the punch lands at the opponent's accuracy
  // (else it misses); when the punch is over, back to the guard.
  private static Group punch(final int out) {
    // A landed punch takes 20 energy, counts a hit and sets points to 10 + COMBO + VAR_BONUS. For
    // example, COMBO 2 and a bonus of 5 give 17.
    final Group landed = group()
        .set(ENERGY, SUB, imm(20)).set(HITS, INC, 0)
        .set(VAR_POINTS, SET, imm(10)).set(VAR_POINTS, ADD, COMBO)
        .set(VAR_BONUS, SET | TABLE, RAND_3).set(VAR_POINTS, ADD, VAR_BONUS)
        .call(10, VAR_POINTS).call(4, imm(1)).call(18).call(1).call(8, imm(72), imm(60))
        .call(6);
    // A miss counts a miss and resets COMBO to 0. INC ignores its rhs, so 0 is passed.
    final Group missed = group().set(MISSES, INC, 0).set(COMBO, SET, imm(0));
    return group()
        .when(GT, COMBO, MAX_COMBO, group().set(MAX_COMBO, SET, COMBO))
        .on(event(2, 0), group().when(EQ, MOVE, imm(out), group()
            .when(LE, RAND_100, ACCURACY, landed, ALWAYS, 0, 0, missed)))
        .on(event(2, 1), group().enter(0));
  }

  // ---- Output ----
  void write(final int id, final Data data) throws IOException {
    // Overwrites any existing file of that name; try-with-resources closes it even when the copy
    // throws.
    try (FileOutputStream file = new FileOutputStream(new File(out, String.valueOf(id)))) {
      data.buffer.writeTo(file);
    }
  }

  void png(final int id, final int width, final int height, final int argb) throws IOException {
    final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    for (int y = 0; y < height; y++) {
      // Every pixel gets the same ARGB value, and the file is named by its id with no extension.
      for (int x = 0; x < width; x++) {
        image.setRGB(x, y, argb);
      }
    }
    ImageIO.write(image, "png", new File(out, String.valueOf(id)));
  }

  static final class Data {
    /**
     * DataOutputStream writes big-endian. u8 and u16 keep only the low 8 or 16 bits, so u8(256)
     * writes 0.
     */
    final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    final DataOutputStream out = new DataOutputStream(buffer);

    Data u8(final int value) {
      return run(() -> out.writeByte(value));
    }

    Data u16(final int value) {
      return run(() -> out.writeShort(value));
    }

    Data i32(final int value) {
      return run(() -> out.writeInt(value));
    }

    Data utf(final String value) {
      // writeUTF throws if the encoded string exceeds 65535 bytes, which surfaces here as
      // IllegalStateException.
      return run(() -> out.writeUTF(value));
    }

    Data bytes(final Data data) {
      return run(() -> data.buffer.writeTo(out));
    }

    /**
     * Converts the checked IOException into IllegalStateException so writes can be chained with a
     * returned this.
     */
    private Data run(final Write write) {
      try {
        write.run();
      } catch (IOException exception) {
        throw new IllegalStateException(exception);
      }
      return this;
    }
  }

  /**
   * Lets the lambdas in Data throw IOException, which Runnable can't.
   */
  interface Write {
    void run() throws IOException;
  }
}
