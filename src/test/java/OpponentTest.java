/*
 * Checks that any key cuts the opponent's intro (move 2) short, so that its hint opens well inside
 * a second. After the hint closes, the opponent must attack on its own: the opponent plays move 3,
 * the player the reaction move 4, a red flash is drawn, and then the player returns to its guard.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OpponentTest {
  @Test
  public void aKeySkipsTheIntroThenTheOpponentAttacksOnATimer() {
    Phone.start();
    assertEquals("the intro", 2, Phone.move(GameScreen.opponent));
    final long pressed = System.currentTimeMillis();
    Phone.press('1');
    Phone.waitFor("the intro's hint", 1000, () -> GameScreen.hintText != null);
    assertTrue("before the intro's own end", System.currentTimeMillis() - pressed < 1000);
    Phone.closeHint();

    Phone.waitFor("an attack", 5000, () -> GameScreen.player.attached);
    assertEquals("the opponent attacks", 3, Phone.move(GameScreen.opponent));
    assertEquals("the player plays the opponent's hit reaction", 4,
        Phone.move(GameScreen.player));
    final int flash = Phone.pixel(Phone.screenshot(), 2, 150);
    // The red channel must beat the blue by more than 0x30; for 0xC02020 that is 0xC0 against
    // 0x50.
    assertTrue("a red flash", (flash >> 16) > (flash & 0xFF) + 0x30);
    Phone.waitFor("the player's guard", 3000, () -> !GameScreen.player.attached
        && Phone.move(GameScreen.player) == 0);
  }
}
