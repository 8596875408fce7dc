/*
 * Full-screen canvas that passes each lifecycle, key, paint, command and resize callback to static
 * GameScreen methods, which hold all game state; run hands its thread to GameScreen.runLoop, and
 * pointer events do nothing.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
  public GameCanvas() {
    setFullScreenMode(true);
  }

  @Override
public final void hideNotify() {
    // Pause here and resume in showNotify check the same flag, so they stay paired: when
    // soundEnabled is true, neither is called.
    if (!GameScreen.soundEnabled) {
      GameScreen.pause(true);
    }
  }

  @Override
public final void showNotify() {
    if (!GameScreen.soundEnabled) {
      GameScreen.resume();
    }
  }

  @Override
public final void keyPressed(final int keyCode) {
    // The flag tells handleKey the key went down; keyReleased passes false.
    GameScreen.handleKey(keyCode, true);
  }

  @Override
public final void keyReleased(final int keyCode) {
    GameScreen.handleKey(keyCode, false);
  }

  @Override
public final void run() {
    GameScreen.runLoop();
  }

  @Override
public final void paint(final Graphics graphics) {
    GameScreen.paint(graphics);
  }

  @Override
public final void commandAction(final Command command, final Displayable displayable) {
    GameScreen.handleCommand(command);
  }

  @Override
public final void sizeChanged(final int width, final int height) {
    GameScreen.resize(width, height);
  }

  @Override
public final void pointerDragged(final int x, final int y) {
  }

  @Override
public final void pointerPressed(final int x, final int y) {
  }

  @Override
public final void pointerReleased(final int x, final int y) {
  }
}
