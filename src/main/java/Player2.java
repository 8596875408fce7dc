import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Player2 extends Actor {
  private int duration;

  private int remaining;

  private boolean flashing;

  private int phase2;

  private int phaseTime;

  private Sprite shieldSprite;

  private boolean shieldShown;

  private Sprite effectSprite;

  private boolean effectShown;

  private boolean wantShield;

  private static int lastLevel = -1;

  private static int lastSet = -1;

  public Player2(int offset) {
    try {
      final DataInputStream dataInput = GameScreen.openStream(offset);
      typeId = dataInput.readUnsignedByte();

      variant = dataInput.readUnsignedByte();

      readEntry(dataInput);

      dataInput.close();
    } catch (IOException exception) {
      exception.printStackTrace();
    }

    if (GameScreen.activeRow[7] != 255) {
      variant = GameScreen.activeRow[7];
    }

    if (lastLevel != -1) {
      if ((lastLevel != typeId) || (lastSet != variant)) {
        GameScreen.releaseSlot(lastLevel, lastSet);
        GameScreen.loadSlot(typeId, variant);
        lastLevel = typeId;
        lastSet = variant;
      }
    } else {
      GameScreen.loadSlot(typeId, variant);

      lastLevel = typeId;
      lastSet = variant;
    }

    initSprite();

    duration = 200;
    remaining = 0;
    flashing = false;

    shieldSprite = new Sprite();
    shieldSprite.init(0, 0);
    shieldShown = false;

    effectSprite = new Sprite();
    effectSprite.init(0, 0);
    effectShown = false;

    wantShield = false;

    phase2 = 0;
  }

  @Override
public final void reset2() {
    GameScreen.player.restart();

    GameScreen.player.effectVisible = false;

    effectSprite = null;
    shieldSprite = null;

    super.reset2();
  }

  public final void hideEffect() {
    effectShown = false;
  }

  public final void hideShield() {
    shieldShown = false;
  }

  public final boolean resume() {
    if (remaining > 0) {
      return true;
    }

    return false;
  }

  public final void requestShield() {
    wantShield = true;
  }

  public final void showHint(final int animationId) {
    effectSprite.setAnimationState(animationId, true, 0);
    effectShown = true;
  }

  public final void showShield(final int animationId, final int frame) {
    shieldSprite.setAnimationState(animationId, false, frame);
    shieldShown = true;
  }

  public final void readDemoSettings() {
    phase2 = 1;
    phaseTime = 0;
  }

  public final void getEntry(final int offset) {
    highlighted = true;
    GameScreen.resetSlots(offset);
    GameScreen.applyPose(typeId, variant);
  }

  @Override
public final void sendCommand(final int command) {
    super.sendCommand(command);

    shieldShown = false;
  }

  public final void saveDemoState() {
    if (phase2 != 0) {
      phaseTime = 1500;
    }
  }

  public final void stopPlayer() {
    remaining = duration;
  }

  public final void setDuration(final int duration) {
    if (duration == 0) {
      this.duration = 200;
    } else {
      this.duration = duration;
    }
  }

  @Override
public final void startLevel(final int time) {
    if (remaining > 0) {
      flashing = !flashing;

      remaining -= time;

      if (remaining <= 0) {
        remaining = 0;

        sprite.clearFrameTimer();

        super.startLevel(time);
      }
    } else {
      super.startLevel(time);
    }

    if (phase2 != 0) {
      phase2 = 2;
      if (phase2 == 2) {
        boolean done = false;

        if (phaseTime >= 1500) {
          done = true;
        } else {
          phaseTime += time;
        }

        if (done) {
          phase2 = 0;

          hitTest(4, 0);
        }
      }
    }

    if (effectShown) {
      effectSprite.advance(time);
    }

    if (shieldShown) {
      shieldSprite.advance(time);

      if (shieldSprite.isAnimationEnded()) {
        shieldShown = false;
      }
    }
  }

  @Override
public final void paint(final Graphics graphics, int x, int y) {
    if (remaining > 0) {
      x += flashing ? -2 : 2;
    }

    super.paint(graphics, x, y);

    int sx = 0;
    int sy = 0;

    if (shieldShown || wantShield) {
      if (super.runLoop()) {
        sx = Sprite.boundsMinX;
        sy = Sprite.boundsMinY;
      } else {
        shieldShown = false;
        wantShield = false;
      }
    }

    if (wantShield) {
      GameScreen.addBonus();
      wantShield = false;
    }

    if (shieldShown) {
      shieldSprite.draw(graphics, sx + x + GameScreen.centerX, sy + y + GameScreen.screenHeight);
    }

    if (effectShown) {
      effectSprite.draw(graphics, x + GameScreen.centerX, y + GameScreen.screenHeight);
    }
  }
}
