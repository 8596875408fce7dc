/*
 * MIDlet that registers itself and its canvas with GameScreen, maps pause and start onto
 * GameScreen pause and resume, and runs one background job picked by GameScreen.currentThread.
 */
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class Skob2 extends MIDlet implements Runnable {
  private static GameCanvas canvas;

  private static Displayable currentDisplayable;

  public Skob2() {
    GameScreen.midlet = this;

    currentDisplayable = canvas = GameScreen.createCanvas();
  }

  @Override
public void destroyApp(boolean unconditional) {
  }

  @Override
public void pauseApp() {
    GameScreen.pause(true);
  }

  @Override
public void startApp() {
    Displayable current = currentDisplayable;

    if (current != null) {
      currentDisplayable = current;
      if (GameScreen.display.getCurrent() != current) {
        GameScreen.display.setCurrent(current);
      }
    }

    // Resume only while the game canvas, not another screen, is current.
    if (currentDisplayable == canvas) {
      GameScreen.resume();
    }
  }

  @Override
public void run() {
    // Balanced by the decrement below, which still runs when a job throws because exceptions are
    // caught.
    GameScreen.pendingCount++;

    try {
      switch (GameScreen.currentThread) {
        case 0:
          GameScreen.startGame();
          break;
        case 1:
          GameScreen.initGame();
          break;
        // No break here: after the request and a 100 ms sleep, job 3 falls into job 4 and ends the
        // MIDlet.
        case 3:
          platformRequest(null);
          GameScreen.sleep(100);
        case 4:
          notifyDestroyed();
      }
    } catch (Exception exception) {
    }

    GameScreen.pendingCount--;
    GameScreen.workers[GameScreen.currentThread] = null;
  }
}
