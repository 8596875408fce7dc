/*
 * Presses the right soft key, code -7, and expects the Skob2 MIDlet to be destroyed within five
 * seconds.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitKeyTest {
  @Test
  public void theRightSoftKeyQuits() {
    Phone.start();
    assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Skob2);
    Phone.press(-7);
    Phone.waitFor("the MIDlet is destroyed", 5000,
        () -> !(MIDletBridge.getCurrentMIDlet() instanceof Skob2));
  }
}
