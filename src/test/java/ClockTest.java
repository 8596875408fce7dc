/*
 * Checks that a round runs out on time with no input after the first hint closes: the clock falls,
 * the fight ends with time 0 and full energy, the opponent glows, orange shows near its marker,
 * and the results read that the player loses on time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ClockTest {
  @Test
  public void whenTheClockRunsOutTheOpponentGlowsAndTheResultsFollow() {
    Phone.start();
    Phone.closeHint();
    final int start = GameScreen.getTimeLeft();
    Phone.waitFor("the clock counts down", 2000, () -> GameScreen.getTimeLeft() < start - 500);
    Phone.waitFor("the fight ends", 40000, () -> GameScreen.fightOver);
    assertEquals(0, GameScreen.getTimeLeft());
    assertEquals(GameScreen.FULL_ENERGY, GameScreen.energy);
    assertTrue("the opponent glows", GameScreen.opponent.highlighted);
    assertTrue("the glow around the opponent's marker", Phone.near(Phone.screenshot(), 0, -120,
        24, colour -> colour == 0xFF8040));
    Phone.waitFor("the results", 3000, () -> GameScreen.resultsBox.parsedLines != null);
    assertTrue(new String(GameScreen.resultsBox.parsedLines[0]).contains("SKOB LOSES ON TIME"));
  }
}
