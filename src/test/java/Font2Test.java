import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

// Over the shipped font: glyphs 5 x 7 on a plain white sheet, 1 px apart; ascent 8.
public class Font2Test {
  @BeforeClass
  public static void start() {
    Phone.startQuiet();
  }

  // The first and last x, and the first y, of the white pixels that the text leaves.
  private static int[] drawn(final String text, final int anchor) {
    final Image image = Phone.blank(100, 60);
    GameScreen.font.drawString(image.getGraphics(), text, 50, 30, anchor);
    int first = -1;
    int last = -1;
    int top = -1;
    for (int y = 0; y < 60; y++) {
      for (int x = 0; x < 100; x++) {
        if (Phone.pixel(image, x, y) == 0xFFFFFF) {
          first = first == -1 || x < first ? x : first;
          last = Math.max(last, x);
          top = top == -1 ? y : top;
        }
      }
    }
    return new int[] {first, last, top};
  }

  @Test
  public void anchorsPlaceTheText() {
    assertArrayEquals(new int[] {50, 54, 30}, drawn("A", Graphics.TOP | Graphics.LEFT));
    assertArrayEquals(new int[] {44, 48, 30}, drawn("A", Graphics.TOP | Graphics.RIGHT));
    assertArrayEquals(new int[] {47, 51, 30}, drawn("A", Graphics.TOP | Graphics.HCENTER));
    assertEquals(22, drawn("A", Graphics.BOTTOM | Graphics.LEFT)[2]);
    assertEquals(29, drawn("A", Graphics.BASELINE | Graphics.LEFT)[2]);
    assertEquals(26, drawn("A", Graphics.VCENTER | Graphics.LEFT)[2]);
  }

  @Test
  public void extraGlyphsAndControlCodesOnlyAdvance() {
    assertEquals(6 + 4 + 6, GameScreen.font.measure("A A".toCharArray()));
    assertEquals(6 + 1 + 6, GameScreen.font.measure("A\u0001\u0002A".toCharArray()));
    assertEquals("an unknown character", 0, GameScreen.font.measure("\u00e9".toCharArray()));
    assertArrayEquals(new int[] {50, 64, 30}, drawn("A A", Graphics.TOP | Graphics.LEFT));
  }

  @Test
  public void drawingStaysInTheClipAndRestoresTheGraphicsClip() {
    final Image image = Phone.blank(100, 60);
    final Graphics graphics = image.getGraphics();
    graphics.setClip(1, 2, 90, 50);
    GameScreen.font.drawCharsClipped(graphics, "AAAA".toCharArray(), 1, 2, 10, 10, 15, 0, 4, 60,
        Graphics.TOP | Graphics.LEFT);
    assertEquals("the first glyph, left of the clip", 0, Phone.pixel(image, 14, 12));
    assertEquals("the second glyph, from x 16", 0xFFFFFF, Phone.pixel(image, 16, 12));
    assertEquals(0xFFFFFF, Phone.pixel(image, 18, 12));
    assertEquals("right of the clip", 0, Phone.pixel(image, 19, 12));
    assertArrayEquals(new int[] {1, 2, 90, 50}, new int[] {graphics.getClipX(),
        graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight()});
  }
}
