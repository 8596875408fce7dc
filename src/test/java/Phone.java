import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/** Starts the real MIDlet in MicroEmulator's headless mode and drives it as a player would. */
final class Phone {
  private Phone() {
  }

  static void start() {
    final Thread phone = new Thread(() -> Headless.main(new String[] {"--usesystemclassloader",
        "Skob2"}));
    phone.setDaemon(true);
    phone.start();
    waitFor("the fight is shown", 20000,
        () -> GameScreen.currentScreen == GameScreen.SCREEN_FIGHT);
  }

  static void waitFor(final String what, final long ms, final BooleanSupplier condition) {
    final long end = System.currentTimeMillis() + ms;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out waiting until " + what, System.currentTimeMillis() < end);
      GameScreen.sleep(10);
    }
  }

  static void press(final int keyCode) {
    GameScreen.canvas.keyPressed(keyCode);
    GameScreen.sleep(100);
    GameScreen.canvas.keyReleased(keyCode);
  }

  static int fire() {
    return GameScreen.canvas.getKeyCode(Canvas.FIRE);
  }

  // Closes the hint box that the opponent's intro opens, with the advance key.
  static void closeHint() {
    waitFor("the hint opens", 10000, () -> GameScreen.hintText != null);
    waitFor("the hint closes", 30000, () -> {
      press('5');
      return GameScreen.hintText == null;
    });
  }

  static Image screenshot() {
    final Image image = Image.createImage(GameScreen.screenWidth, GameScreen.screenFullHeight);
    GameScreen.paint(image.getGraphics());
    return image;
  }

  static int pixel(final Image image, final int x, final int y) {
    final int[] argb = new int[1];
    image.getRGB(argb, 0, 1, x, y, 1, 1);
    return argb[0] & 0xFFFFFF;
  }
}
