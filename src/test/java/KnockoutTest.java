/*
 * Plays a whole fight by pressing '5' every 200 ms until fightOver is set, then checks the
 * knockout glow near the player's marker and the results screen. The results text begins with the
 * winner and the round. Its scroll arrows follow pageIndex as '8' and '2' move it. Fire then
 * starts a new fight with activeRow[7] at 1. That fight is drawn in skin 1, with blue shorts where
 * the first fight had red, and starts at full energy.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class KnockoutTest {
  @Test
  public void aKnockoutGlowsShowsTheResultsAndFireStartsTheNextFightInTheOtherSkin() {
    Phone.start();
    assertEquals("red shorts", 0xC02020, Phone.ring(Phone.screenshot(), 0, -57));
    Phone.closeHint();
    Phone.waitFor("a knockout", 20000, () -> {
      Phone.press('5');
      GameScreen.sleep(200);
      return GameScreen.fightOver;
    });
    assertTrue(GameScreen.energy <= 0);
    assertTrue("the player glows", GameScreen.player.highlighted);
    GameScreen.sleep(550);
    assertTrue("the glow around the player's marker", Phone.near(Phone.screenshot(), -1, -30, 20,
        colour -> colour == 0xFFF080));

    Phone.waitFor("the results", 3000,
        () -> GameScreen.currentScreen == GameScreen.SCREEN_RESULTS);
    Phone.waitFor("the results' layout", 1000, () -> GameScreen.resultsBox.parsedLines != null);
    assertTrue(new String(GameScreen.resultsBox.parsedLines[0]).startsWith(
        "RESULTS\nSKOB WINS BY KO\nROUND 1\nSCORE "));
    Image image = Phone.screenshot();
    assertEquals("the results box", 0, Phone.pixel(image, 5, 80));
    // On the first page only the down arrow shows, since there is nothing above to scroll to.
    assertEquals("no up arrow", 0, Phone.pixel(image, GameScreen.centerX, 41));
    assertEquals("the down arrow", 0xFFFFFF, Phone.pixel(image, GameScreen.centerX, 106));
    Phone.press('8');
    Phone.waitFor("scrolled down", 1000, () -> GameScreen.resultsBox.pageIndex == 1);
    // Once scrolled, the up arrow appears at the same point that was empty on the first page.
    assertEquals("the up arrow", 0xFFFFFF, Phone.pixel(Phone.screenshot(), GameScreen.centerX, 41));
    Phone.press('2');
    Phone.waitFor("scrolled up", 1000, () -> GameScreen.resultsBox.pageIndex == 0);

    Phone.press(Phone.fire());
    Phone.waitFor("the next fight", 5000, () -> GameScreen.currentScreen
        == GameScreen.SCREEN_FIGHT && !GameScreen.fightOver && GameScreen.activeRow[7] == 1);
    assertEquals("skin 1: blue shorts", 0x2040C0, Phone.ring(Phone.screenshot(), 0, -57));
    assertEquals(GameScreen.FULL_ENERGY, GameScreen.energy);
  }
}
