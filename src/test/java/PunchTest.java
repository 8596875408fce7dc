/*
 * Lands a jab ('5') and a hook ('4') on the opponent and traces the player's moves. punch first
 * waits for the opponent's guard. It then records each change of the player's move until the
 * player is back in move 0, so a jab gives 1, 2, 0. The first jab is thrown just after an opponent
 * attack ends. It must raise hits and bonus to 1, take energy from 100 to 80, put the opponent
 * into its shaking reaction move 1, and draw the spark, the flash and a score digit. The two later
 * punches each take another 20, leaving 40 after three hits.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PunchTest {
  /**
   * Shared by punch and its wait lambda, and cleared at each call.
   */
  private final List<Integer> moves = new ArrayList<>();

  // Presses the key and lists the player's moves until it is back in its guard (move 0).
  private Object[] punch(final int key) {
    moves.clear();
    Phone.waitFor("the opponent's guard", 2000, () -> Phone.move(GameScreen.opponent) == 0);
    Phone.press(key);
    Phone.waitFor("the punch ends in the guard", 3000, () -> {
      final int move = Phone.move(GameScreen.player);
      // The first entry must be non-zero, so guard frames before the punch starts are not
      // recorded; after that only changes are added.
      if (moves.isEmpty() ? move != 0 : moves.get(moves.size() - 1) != move) {
        moves.add(move);
      }
      // Requiring an entry keeps the wait from ending on the guard shown before the key takes
      // effect.
      return move == 0 && !moves.isEmpty();
    });
    return moves.toArray();
  }

  @Test
  public void jabAndHookLandOnTheOpponentAndReturnToTheGuard() {
    Phone.start();
    Phone.closeHint();
    // Between two attacks of the opponent
    Phone.waitFor("an attack", 10000, () -> GameScreen.player.attached);
    Phone.waitFor("the attack ends", 5000, () -> !GameScreen.player.attached);
    // The top-right digit spot is still background before any score is drawn.
    assertEquals("no score yet", Phone.BACKGROUND,
        Phone.pixel(Phone.screenshot(), GameScreen.screenWidth - 9, 3));

    Phone.press('5');
    Phone.waitFor("the spark", 2000, () -> GameScreen.bonus == 1);
    assertEquals(1, GameScreen.hits);
    assertEquals(80, GameScreen.energy);
    assertEquals("the opponent's hit reaction", 1, Phone.move(GameScreen.opponent));
    assertTrue("the opponent shakes", GameScreen.opponent.isShaking());
    final Image image = Phone.screenshot();
    assertTrue("the spark at the opponent's marker", Phone.near(image, 0, -120, 8,
        colour -> colour >> 16 >= 0xF0 && (colour >> 8 & 0xFF) >= 0xE8 && (colour & 0xFF) <= 0xC0));
    assertNotEquals("the flash", Phone.BACKGROUND, Phone.pixel(image, 2, 100));
    assertNotEquals("the score's second digit", Phone.BACKGROUND,
        Phone.pixel(image, GameScreen.screenWidth - 9, 3));
    Phone.waitFor("the jab ends in the guard", 2000, () -> Phone.move(GameScreen.player) == 0);
    // Against the guard (accuracy 50 for two boxers: 100 %) each punch lands

    assertArrayEquals("a jab", new Object[] {1, 2, 0}, punch('5'));
    assertArrayEquals("a hook", new Object[] {3, 4, 0}, punch('4'));
    assertEquals(3, GameScreen.hits);
    assertEquals(40, GameScreen.energy);
  }
}
