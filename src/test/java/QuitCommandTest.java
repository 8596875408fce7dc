/*
 * Sends an EXIT command to the canvas's own command handler. It expects MicroEmulator's current
 * MIDlet to stop being Skob2 within five seconds.
 */
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitCommandTest {
  @Test
  public void theExitCommandQuits() {
    Phone.start();
    assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Skob2);
    GameScreen.canvas.commandAction(new Command("Exit", Command.EXIT, 1), GameScreen.canvas);
    Phone.waitFor("the MIDlet is destroyed", 5000,
        () -> !(MIDletBridge.getCurrentMIDlet() instanceof Skob2));
  }
}
