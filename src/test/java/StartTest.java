import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
  @BeforeClass
  public static void start() {
    Phone.start();
  }

  @Test
  public void loadsAndShowsBothBoxersWithTheName() {
    assertEquals("SKOB", GameScreen.gameCanvas.name);
    final Image image = Phone.screenshot();
    javax.imageio.ImageIO.class.getName();
    StringBuilder sb = new StringBuilder();
    for (int y = 0; y < image.getHeight(); y += 4) {
      for (int x = 0; x < image.getWidth(); x += 2) {
        int p = Phone.pixel(image, x, y);
        sb.append(p == 0x203040 ? '.' : p == 0xFFFFFF ? 'W' : p == 0x808890 ? '_' : p == 0xD8A070 ? 's' : p == 0xC02020 ? 'r' : p == 0x2040E0 ? 'b' : p == 0xFFE0B080 || p == 0xE0B080 ? 'h' : '#');
      }
      sb.append('\n');
    }
    System.out.println(sb);
    assertNotEquals(0x203040, Phone.pixel(image, 88, 100));
  }
}
