/*
 * Lays texts out in a 40 px wide box with the shipped font. It checks how lines wrap and are
 * grouped into pages (parsedLines row 1 holds line starts, 2 line lengths, 5 page starts and 6
 * page line counts), how much text each page reveals, and how keys turn pages or scroll a box
 * created with a negative height. The key presses go through GameScreen.pressedKeys, as they would
 * in the game.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

// With the shipped font: 6 px a character, 4 a space, 8 a line.
public class FormattedTextLayoutTest {
  @BeforeClass
  public static void start() {
    Phone.startQuiet();
  }

  /**
   * Sets the text and paints it once into the image; the tests then read the box's fields and
   * pixels.
   */
  private static FormattedTextLayout laidOut(final int height, final String text,
      final Image image) {
    final FormattedTextLayout box = new FormattedTextLayout(40, height);
    box.addFont(GameScreen.font);
    box.setText(text);
    box.paint(image.getGraphics(), 0, 0, 0, 0, 100, 100);
    return box;
  }

  private static int[] ints(final char[] chars) {
    final int[] ints = new int[chars.length];
    for (int i = 0; i < chars.length; i++) {
      ints[i] = chars[i];
    }
    return ints;
  }

  /**
   * Sets the pressed bits for one scroll call and clears them again, as step does at its end.
   */
  private static void scroll(final FormattedTextLayout box, final int keys, final int amount) {
    GameScreen.pressedKeys = keys;
    box.scroll(amount);
    GameScreen.pressedKeys = 0;
  }

  @Test
  public void wrapsAtSpacesAndPagesByHeightAndParagraph() {
    // Height 16 holds two 8 px lines per page. %b ends a page early, so the third line (which
    // includes %b in its 5 characters) gets page 1 to itself, and DD gets page 2.
    final FormattedTextLayout box = laidOut(16, "AAA BBB CCC%bDD", Phone.blank(100, 100));
    assertArrayEquals("line starts", new int[] {0, 4, 8, 13}, ints(box.parsedLines[1]));
    assertArrayEquals("line lengths", new int[] {3, 3, 5, 2}, ints(box.parsedLines[2]));
    assertArrayEquals("page starts", new int[] {0, 2, 3}, ints(box.parsedLines[5]));
    assertArrayEquals("page lines", new int[] {2, 1, 1}, ints(box.parsedLines[6]));
  }

  @Test
  public void revealsAsMuchAsItIsGivenAndTheAdvanceKeyShowsThenTurnsThePage() {
    final FormattedTextLayout box = laidOut(16, "AAA BBB CCC%bDD", Phone.blank(100, 100));
    box.scroll(1);
    box.scroll(1);
    assertEquals("three characters: the first line", 1, box.cursor);
    final Image image = Phone.blank(100, 100);
    box.paint(image.getGraphics(), 0, 0, 0, 0, 100, 100);
    assertEquals("the first line shown", 0xFFFFFF, Phone.pixel(image, 14, 2));
    assertEquals("and the next one shown", 0xFFFFFF, Phone.pixel(image, 2, 10));
    assertEquals("but no more", 0, Phone.pixel(image, 8, 10));

    // FIRE shows the rest of the page before anything else happens.
    scroll(box, GameScreen.KEY_FIRE, 0);
    assertEquals("the whole text revealed", 4, box.cursor);
    // Bit 22, the -6 soft key, turns to the next page: index 1 with cursor 2.
    scroll(box, 1 << 22, 0);
    assertArrayEquals(new int[] {1, 2}, new int[] {box.pageIndex, box.cursor});
    scroll(box, GameScreen.KEY_FIRE, 0);
    scroll(box, GameScreen.KEY_FIRE, 0);
    scroll(box, GameScreen.KEY_FIRE, 0);
    scroll(box, GameScreen.KEY_FIRE, 0);
    // Further FIRE presses past the last page leave the page index at 2.
    assertEquals("stays on the last page", 2, box.pageIndex);
  }

  /**
   * The timeout fails the test rather than letting it hang if paging never moves on.
   */
  @Test(timeout = 10000)
  public void aLineTallerThanThePageGetsAPageOfItsOwn() {
    // Height 6 is shorter than one 8 px line, so each line still gets a page of its own.
    final FormattedTextLayout box = laidOut(6, "AAA BBB", Phone.blank(100, 100));
    assertArrayEquals("page starts", new int[] {0, 1}, ints(box.parsedLines[5]));
    assertArrayEquals("page lines", new int[] {1, 1}, ints(box.parsedLines[6]));
  }

  @Test
  public void theThirdPageOfParagraphsShowsItsOwnText() {
    final FormattedTextLayout box = laidOut(16, "AA%bBB%bCCCC", Phone.blank(100, 100));
    for (int i = 0; i < 5; i++) {
      scroll(box, GameScreen.KEY_FIRE, 0);
    }
    assertEquals(2, box.pageIndex);
    final Image image = Phone.blank(100, 100);
    box.paint(image.getGraphics(), 0, 0, 0, 0, 100, 100);
    assertEquals("its four characters on the top line", 0xFFFFFF, Phone.pixel(image, 20, 2));
    assertEquals("and nothing below", 0, Phone.pixel(image, 2, 10));
  }

  @Test
  public void theScrollBoxScrollsWithinItsLinesAndShowsTheArrowsThatApply() {
    Image image = Phone.blank(100, 100);
    // A height of -24 makes a scroll box. Bit 7 (DOWN or '8') scrolls down and stops at index 3
    // for five lines; bit 8 (UP or '2') scrolls back to 0. Each arrow shows only while scrolling
    // that way is possible.
    final FormattedTextLayout box = laidOut(-24, "A\nB\nC\nD\nE", image);
    assertEquals("up arrow", 0, Phone.pixel(image, 16, 3));
    assertEquals("down arrow", 0xFFFFFF, Phone.pixel(image, 16, 24));
    for (int i = 0; i < 5; i++) {
      scroll(box, 128, 0);
    }
    assertEquals("two of five lines show", 3, box.pageIndex);
    image = Phone.blank(100, 100);
    box.paint(image.getGraphics(), 0, 0, 0, 0, 100, 100);
    assertEquals("up arrow", 0xFFFFFF, Phone.pixel(image, 16, 3));
    assertEquals("down arrow", 0, Phone.pixel(image, 16, 24));
    for (int i = 0; i < 5; i++) {
      scroll(box, 256, 0);
    }
    assertEquals(0, box.pageIndex);
  }
}
