/*
 * Drives the running MIDlet through the hint box that the opponent's intro opens. It checks that
 * the box reveals its characters a step at a time, that the advance key '5' completes the page,
 * and that key -6 turns pages and finally closes the box. pageShown counts a page as whole once
 * the layout's cursor reaches the sum of that page's entries in rows 5 and 6 of parsedLines. While
 * the hint is open the clock and the opponent must stand still, and once it closes both must go
 * on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class HintTest {
  private static boolean pageShown() {
    final FormattedTextLayout box = GameScreen.hintBox;
    final char[][] lines = box.parsedLines;
    return lines != null && box.cursor >= lines[5][box.pageIndex] + lines[6][box.pageIndex];
  }

  @Test
  public void theHintRevealsTurnsItsPagesAndCloses() {
    Phone.start();
    Phone.waitFor("the hint opens", 5000, () -> GameScreen.hintText != null);
    Phone.waitFor("the layout", 1000, () -> GameScreen.hintBox.parsedLines != null);
    assertTrue("revealed a character a step", !pageShown());
    final Image image = Phone.screenshot();
    assertEquals("the box", 0, Phone.pixel(image, 5, 30));
    assertEquals("its first glyph", 0xFFFFFF, Phone.pixel(image, 9, 15));
    // Row 5 holds one entry per page, so its length is the page count.
    final int pages = GameScreen.hintBox.parsedLines[5].length;
    assertEquals(3, pages);

    // During the reveal '5' finishes the current page instead of turning it, so pageIndex stays 0.
    Phone.press('5');
    Phone.waitFor("the page is shown whole", 1000, HintTest::pageShown);
    assertEquals(0, GameScreen.hintBox.pageIndex);
    // After the turn the new page reveals step by step again, hence the longer wait for it to be
    // whole.
    Phone.press(-6);
    Phone.waitFor("the second page", 1000, () -> GameScreen.hintBox.pageIndex == 1);
    Phone.waitFor("the second page revealed", 5000, HintTest::pageShown);
    Phone.press('5');
    Phone.waitFor("the last page", 1000, () -> GameScreen.hintBox.pageIndex == 2);
    // On the last page '5' only completes the reveal, so the hint stays open until -6 is pressed.
    Phone.press('5');
    Phone.waitFor("the last page shown", 1000, HintTest::pageShown);
    assertTrue(GameScreen.hintText != null);
    final int clock = GameScreen.getTimeLeft();
    GameScreen.sleep(1000);
    assertEquals("the clock waits for the hint", clock, GameScreen.getTimeLeft());
    assertFalse("the opponent waits for the hint", GameScreen.player.attached);
    Phone.press(-6);
    Phone.waitFor("the hint closes", 1000, () -> GameScreen.hintText == null);
    assertTrue("the player may act", GameScreen.isActive());
    Phone.waitFor("the clock goes on", 1000, () -> GameScreen.getTimeLeft() < clock);
    Phone.waitFor("the opponent's first attack", 4000, () -> GameScreen.player.attached);
  }
}
