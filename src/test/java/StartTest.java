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
    assertEquals("SKOB", GameScreen.gameCanvas.name);

    final int playerFrame = GameScreen.gameCanvas.sprite.getFrameIndex();
    final int opponentFrame = GameScreen.enemyBoard.sprite.getFrameIndex();
    Phone.waitFor("both boxers animate", 2000,
        () -> GameScreen.gameCanvas.sprite.getFrameIndex() != playerFrame
            && GameScreen.enemyBoard.sprite.getFrameIndex() != opponentFrame);
  }
}
