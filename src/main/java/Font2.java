/*
 * Implements a bitmap font. It loads a glyph sheet image and a metrics stream, then builds one
 * code table sorted in ascending order that merges drawable glyphs with extra glyphs that only add
 * spacing. findCharIndex maps a char to a signed index: n > 0 is drawable glyph n-1, a negative
 * value v is extra glyph -1-v, and 0 means unknown. Chars 1 and 2 are treated as controls with an
 * advance of zero and one pixel. Measuring sums the advances, and drawing clips each glyph's sheet
 * rectangle against the caller's clip between saveClip and restoreClip.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class Font2 {
  private int ascent;

  private int descent;

  private int letterSpacing;

  private int baseOffset;

  private GameScreen sheet;

  private int glyphCount;

  private int[] charCodes;

  private int[] charIndexes;

  private short[] glyphX;

  private short[] glyphY;

  private byte[] glyphWidth;

  private byte[] glyphHeight;

  private byte[] glyphOffsetX;

  private byte[] glyphOffsetY;

  private byte[] glyphAdvance;

  private byte[] extraOffset;

  private byte[] extraAdvance;

  static {
    // accented letters, lower and upper case in pairs
    "\u010d\u010c\u017e\u017d\u016f\u016e\u0159\u0158\u00e9\u00c9\u00e0\u00c0\u00f3\u00d3\u00e7\u00c7\u00e3\u00c3\u00e1\u00c1\u00fa\u00da\u00ed\u00cd\u00f1\u00d1\u00e2\u00c2\u00ea\u00ca\u00ee\u00ce\u00f4\u00d4\u00fb\u00db\u00f6\u00d6\u00e8\u00c8\u00f2\u00d2\u00fc\u00dc\u00e4\u00c4\u00f5\u00d5\u00f9\u00d9\u00ec\u00cc"
        .toCharArray();
  }

  /**
   * Two resource ids are packed into one long: the upper 32 bits give the sheet and the lower 32
   * give the data, so 0x0000000500000009 yields sheet 5 and data 9.
   */
  public Font2(long resources) {
    this.load((int)(resources >>> 32), (int)resources);
  }

  /**
   * Any exception during loading ends it without a report.
   */
  private void load(int sheetId, int dataId) {
    try {
      sheet = new GameScreen(GameScreen.loadResource(sheetId));

      final DataInputStream dataInput = GameScreen.openStream(dataId);
      // The first four header bytes are skipped.
      dataInput.readUnsignedByte();
      dataInput.readUnsignedByte();
      dataInput.readUnsignedByte();
      dataInput.readUnsignedByte();
      descent = dataInput.readUnsignedByte(); // fontDescent
      ascent = dataInput.readUnsignedByte(); // fontAscent
      letterSpacing = dataInput.readByte(); // fontHSpace
      baseOffset = dataInput.readByte(); // fontVSpace

      final int charCount = dataInput.readUnsignedShort(); // gNGlyphs
      final int extraCount = dataInput.readUnsignedShort(); // gNExtraGlyphs
      glyphCount = charCount + extraCount;

      // ascent includes the vertical spacing, so ascent 10 with baseOffset 2 becomes 12.
      ascent += baseOffset;

      charCodes = new int[glyphCount];
      charIndexes = new int[glyphCount];

      glyphX = new short[charCount];
      glyphY = new short[charCount];
      glyphWidth = new byte[charCount];
      glyphHeight = new byte[charCount];
      glyphOffsetX = new byte[charCount];
      glyphOffsetY = new byte[charCount];
      glyphAdvance = new byte[charCount];

      extraOffset = new byte[extraCount];
      extraAdvance = new byte[extraCount];

      // The UTF string's chars pair in order with the glyph records that follow; each record has
      // eight bytes and the last one is ignored.
      final char[] codes = dataInput.readUTF().toCharArray(); // glyphTable

      for (int i = 0; i < charCount; i++) {
        glyphX[i] = dataInput.readShort(); // gCharSpecs.rectX
        glyphY[i] = dataInput.readShort(); // gCharSpecs.rectY
        glyphWidth[i] = dataInput.readByte(); // gCharSpecs.rectW
        glyphHeight[i] = dataInput.readByte(); // gCharSpecs.rectH
        glyphOffsetX[i] = dataInput.readByte(); // gCharSpecs.xoff
        glyphOffsetY[i] = dataInput.readByte(); // gCharSpecs.yoff
        glyphAdvance[i] = dataInput.readByte(); // gCharSpecs.xadvance
        dataInput.readByte();
      }

      final char[] extraCodes = dataInput.readUTF().toCharArray(); // extraGlyphTable

      for (int j = 0; j < extraCount; j++) {
        extraOffset[j] = dataInput.readByte(); // gExtraSpecs.xoff
        extraAdvance[j] = dataInput.readByte(); // gExtraSpecs.xadvance
      }

      dataInput.close();
      {
        // Merges the two code lists by comparing heads, and a tie goes to the extra glyph. With
        // codes "AC" and extra " ", the result is ' ' (-1), 'A' (1), 'C' (2).
        int out = 0;
        int i = 0;
        int j = 0;

        while (out < glyphCount) {
          if ((j == extraCount) || ((i < charCount) && (codes[i] < extraCodes[j]))) {
            charIndexes[out] = i + 1;
            charCodes[out++] = codes[i++];
          } else {
            charIndexes[out] = -j - 1;
            charCodes[out++] = extraCodes[j++];
          }
        }
      }
    } catch (Exception exception) {
    }
  }

  private int findCharIndex(final char charValue) {
    int idx;

    // A non-negative search result is taken as a position in charCodes.
    if ((idx = GameScreen.binarySearch(charCodes, charValue, -1, glyphCount - 1)) >= 0) {
      return charIndexes[idx];
    }

    return 0;
  }

  public final int getAscent() {
    return ascent;
  }

  /**
   * Drawable glyphs add letterSpacing to their advance, extra glyphs use their stored advance
   * alone, and unknown chars add nothing.
   */
  public final int getCharAdvance(final char ch) {
    if (ch == 1) {
      return 0;
    } else if (ch == 2) {
      return 1;
    }

    int advance = 0;

    int idx;

    if ((idx = findCharIndex(ch)) > 0) {
      advance = glyphAdvance[idx - 1] + letterSpacing;
    } else if (idx < 0) {
      advance = extraAdvance[-1 - idx];
    }

    return advance;
  }

  public final int measure(final char[] chars, int offset, final int count) {
    int width = 0;

    for (int endOffset = offset + count; offset < endOffset; offset++) {
      width += getCharAdvance(chars[offset]);
    }

    return width;
  }

  public final int measure(final char[] chars) {
    return measure(chars, 0, chars.length);
  }

  /**
   * The current Graphics clip serves as the clip rectangle.
   */
  public final void drawString(final Graphics graphics, final String str, final int x, final int y,
      final int anchor) {
    drawCharsClipped(graphics, str.toCharArray(), 0, str.length(), x, y, graphics.getClipX(),
        graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight(), anchor);
  }

  public final void drawChars(final Graphics graphics, final char[] str, final int x, final int y,
      final int anchor) {
    drawCharsClipped(graphics, str, 0, str.length, x, y, graphics.getClipX(), graphics.getClipY(),
        graphics.getClipWidth(), graphics.getClipHeight(), anchor);
  }

  public final void drawCharsClipped(final Graphics graphics, final char[] chars, int offset,
      final int length, int x, int y, int clipX, int clipY, int clipW, int clipH, final int anchor) {
    GameScreen.saveClip(graphics);

    try {
      final int width = measure(chars, offset, length);

      // Horizontal anchors shift by the measured width, so width 40 with HCENTER moves x left by
      // 20. Vertically, BOTTOM shifts by ascent, BASELINE by descent and VCENTER by half the
      // ascent.
      if ((anchor & Graphics.HCENTER) != 0) {
        x -= width >> 1;
      } else if ((anchor & Graphics.RIGHT) != 0) {
        x -= width;
      }

      if ((anchor & Graphics.BOTTOM) != 0) {
        y -= ascent;
      } else if ((anchor & Graphics.BASELINE) != 0) {
        y -= descent;
      } else if ((anchor & Graphics.VCENTER) > 0) {
        y -= ascent >> 1;
      }

      for (int endOffset = offset + length; offset < endOffset; offset++) {
        final char ch = chars[offset];

        if (ch == 1) {
          continue;
        }

        if (ch == 2) {
          x++;
          continue;
        }

        int idx;

        if ((idx = findCharIndex(ch)) > 0) {
          idx--;

          final byte w = glyphWidth[idx];
          final byte h = glyphHeight[idx];
          final byte dx = glyphOffsetX[idx];
          final byte dy = glyphOffsetY[idx];
          final byte adv = glyphAdvance[idx];

          final int glyphLeft = x + dx;
          final int glyphTop = y + dy;
          // Intersects the glyph box with the clip, where a negative clipW or clipH leaves that
          // side unbounded. For glyphLeft 5, w 8, clipX 0 and clipW 10, the visible run is 5..10,
          // width 5.
          final int visibleX = Math.max(glyphLeft, clipX);
          final int visibleY = Math.max(glyphTop, clipY);
          final int visibleWidth = ((clipW < 0) ? (glyphLeft + w) : (Math.min(glyphLeft + w, clipX + clipW))) - visibleX;
          final int visibleHeight = ((clipH < 0) ? (glyphTop + h) : (Math.min(glyphTop + h, clipY + clipH))) - visibleY;

          if ((visibleWidth > 0) && (visibleHeight > 0)) {
            graphics.setClip(visibleX, visibleY, visibleWidth, visibleHeight);
            // The whole sheet is drawn offset so that the glyph's rectangle lands at glyphLeft and
            // glyphTop, and the setClip above limits output to that glyph.
            sheet.draw(graphics, x + dx - glyphX[idx], y + dy - glyphY[idx]);
          }

          x += adv + letterSpacing;
        } else if (idx < 0) {
          x += extraAdvance[-1 - idx];
        }
      }
    } catch (Exception exception) {
    }

    // The clip is restored even when drawing threw.
    GameScreen.restoreClip(graphics);
  }
}
