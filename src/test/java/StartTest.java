/*
 * Starts the MIDlet and samples the first fight screen: the opponent's torso and the player's
 * glove in ring coordinates, measured from the ring's centre and up from its floor, and the name's
 * first glyph at the top left. It then checks that both boxers change frame within two seconds.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {
  @Test
  public void loadsAndShowsBothBoxersAnimatedWithThePlayersName() {
    Phone.start();

    final Image image = Phone.screenshot();
    assertEquals("the opponent's torso, in its archetype", 0xD8A070, Phone.ring(image, 0, -90));
    assertEquals("the player's left glove", 0x2040E0, Phone.ring(image, -30, -30));
    assertEquals("the name's first glyph", 0xFFFFFF, Phone.pixel(image, 3, 3));
    assertEquals("SKOB", GameScreen.player.name);

    final int playerFrame = GameScreen.player.sprite.getFrameIndex();
    final int opponentFrame = GameScreen.opponent.sprite.getFrameIndex();
    // Both frames must differ from their start values, so each boxer's animation has moved on.
    Phone.waitFor("both boxers animate", 2000,
        () -> GameScreen.player.sprite.getFrameIndex() != playerFrame
            && GameScreen.opponent.sprite.getFrameIndex() != opponentFrame);
  }
}
