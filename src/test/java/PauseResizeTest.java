/*
 * Both tests share one MIDlet started once for the class. pauseApp must freeze the clock and the
 * opponent's animation frame, and startApp must let the clock run on from where it stopped.
 * sizeChanged must recentre the ring and resize the hint box to the new width.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class PauseResizeTest {
  @BeforeClass
  public static void start() {
    Phone.start();
  }

  @Test
  public void pauseStopsTheGameAndResumeGoesOnWithoutAJump() {
    GameScreen.midlet.pauseApp();
    GameScreen.sleep(100);
    final int clock = GameScreen.getTimeLeft();
    final int frame = GameScreen.opponent.sprite.getFrameIndex();
    GameScreen.sleep(1000);
    assertEquals(clock, GameScreen.getTimeLeft());
    assertEquals(frame, GameScreen.opponent.sprite.getFrameIndex());

    GameScreen.midlet.startApp();
    // After resuming, the clock ticks again within a second.
    Phone.waitFor("the clock goes on", 1000, () -> GameScreen.getTimeLeft() < clock);
    GameScreen.sleep(200);
    // The bound rules out the clock catching up on the second spent paused.
    assertTrue("no jump of the paused second", GameScreen.getTimeLeft() > clock - 700);
  }

  @Test
  public void aSizeChangeMovesTheRingAndTheBoxes() {
    GameScreen.canvas.sizeChanged(240, 320);
    assertEquals(120, GameScreen.centerX);
    assertEquals(240 - 16, GameScreen.hintBox.width);
    final Image image = Phone.screenshot();
    assertEquals(240, image.getWidth());
    // The same torso point that StartTest reads as ring(0, -90), here with the floor at 290 on the
    // 320-high screen.
    assertEquals("the opponent's torso", 0xD8A070, Phone.pixel(image, 120, 290 - 90));
  }
}
