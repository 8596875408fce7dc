import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;
import java.util.function.IntPredicate;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/** Starts the real MIDlet in MicroEmulator's headless mode and drives it as a player would. */
final class Phone {
  static final int BACKGROUND = 0x203040;

  private Phone() {
  }

  static void start() {
    // The emulator runs on a daemon thread so it never keeps the JVM alive. This returns only once
    // the fight screen is up, within 20 s.
    final Thread phone = new Thread(() -> Headless.main(new String[] {"--usesystemclassloader",
        "Skob2"}));
    phone.setDaemon(true);
    phone.start();
    waitFor("the fight is shown", 20000,
        () -> GameScreen.currentScreen == GameScreen.SCREEN_FIGHT);
  }

  // Starts the MIDlet for its loaded tables and images, then stops the game loop.
  static void startQuiet() {
    start();
    GameScreen.quitting = true;
    GameScreen.sleep(200);
  }

  static void waitFor(final String what, final long ms, final BooleanSupplier condition) {
    final long end = System.currentTimeMillis() + ms;
    // Polls every 5 ms. The condition is tested before the deadline, so one that already holds
    // passes at once.
    while (!condition.getAsBoolean()) {
      assertTrue("timed out waiting until " + what, System.currentTimeMillis() < end);
      GameScreen.sleep(5);
    }
  }

  static void press(final int keyCode) {
    // The key is held for 60 ms between press and release.
    GameScreen.canvas.keyPressed(keyCode);
    GameScreen.sleep(60);
    GameScreen.canvas.keyReleased(keyCode);
  }

  static int fire() {
    return GameScreen.canvas.getKeyCode(Canvas.FIRE);
  }

  static int move(final Actor actor) {
    return actor.moves[actor.moveIndex];
  }

  // Closes the hint box that the opponent's intro opens, with the advance key.
  static void closeHint() {
    // Presses 5 until the hint closes, because a press may only reveal or turn a page. Each round
    // takes at least 60 ms.
    waitFor("the hint opens", 10000, () -> GameScreen.hintText != null);
    waitFor("the hint closes", 30000, () -> {
      press('5');
      return GameScreen.hintText == null;
    });
  }

  static Image screenshot() {
    final Image image = Image.createImage(GameScreen.screenWidth, GameScreen.screenHeight);
    GameScreen.paint(image.getGraphics());
    return image;
  }

  static Image blank(final int width, final int height) {
    final Image image = Image.createImage(width, height);
    // A new Graphics draws in black by default, so the whole image starts black.
    image.getGraphics().fillRect(0, 0, width, height);
    return image;
  }

  static int pixel(final Image image, final int x, final int y) {
    final int[] argb = new int[1];
    image.getRGB(argb, 0, 1, x, y, 1, 1);
    // The alpha byte is dropped so colours compare as 0xRRGGBB.
    return argb[0] & 0xFFFFFF;
  }

  // Whether a pixel in the square of the given size around x, y (as for ring) matches.
  static boolean near(final Image image, final int x, final int y, final int size,
      final IntPredicate colour) {
    // Scans a (2 × size + 1)² square, so size 20 reads 41 × 41 = 1681 pixels.
    for (int dy = -size; dy <= size; dy++) {
      for (int dx = -size; dx <= size; dx++) {
        if (colour.test(ring(image, x + dx, y + dy))) {
          return true;
        }
      }
    }
    return false;
  }

  // Where the boxers stand: x from the ring's centre, y up from its floor.
  static int ring(final Image image, final int x, final int y) {
    // y is usually negative: ring(image, 0, -57) reads 57 pixels above the floor at the centre.
    return pixel(image, GameScreen.centerX + x, GameScreen.floorY + y);
  }
}
