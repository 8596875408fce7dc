/*
 * Implements a second scripted actor with a screen shake, an intro timer, a spark sprite placed at
 * a sprite marker, and an effect sprite. The static loadedType and loadedVariant record the
 * archetype currently loaded, so a new instance swaps archetypes only when type or variant
 * differs. While shaking, advance holds the animation and paint offsets x by two pixels to
 * alternating sides. When the intro finishes, event (4,0) is sent. release also resets
 * GameScreen.player and hides its effect.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Player2 extends Actor {
  private int duration;

  private int remaining;

  private boolean shakeLeft;

  private int introPhase;

  private int introTime;

  private Sprite sparkSprite;

  private boolean sparkShown;

  private Sprite effectSprite;

  private boolean effectShown;

  private boolean sparkRequested;

  private static int loadedType = -1;

  private static int loadedVariant = -1;

  public Player2(int resourceId) {
    try {
      final DataInputStream dataInput = GameScreen.openStream(resourceId);
      typeId = dataInput.readUnsignedByte();

      variant = dataInput.readUnsignedByte();

      readMoveTables(dataInput);

      dataInput.close();
    } catch (IOException exception) {
      exception.printStackTrace();
    }

    // An activeRow[7] value of 255 keeps the variant from the stream; any other value replaces it.
    if (GameScreen.activeRow[7] != 255) {
      variant = GameScreen.activeRow[7];
    }

    // With (3,0) loaded and a new actor of (3,1), (3,0) is released and (3,1) is loaded.
    if (loadedType != -1) {
      if ((loadedType != typeId) || (loadedVariant != variant)) {
        GameScreen.releaseArchetype(loadedType, loadedVariant);
        GameScreen.loadArchetype(typeId, variant);
        loadedType = typeId;
        loadedVariant = variant;
      }
    } else {
      GameScreen.loadArchetype(typeId, variant);

      loadedType = typeId;
      loadedVariant = variant;
    }

    initSprite();

    // 200 is the default shake length, in the units passed to advance.
    duration = 200;
    remaining = 0;
    shakeLeft = false;

    sparkSprite = new Sprite();
    sparkSprite.init(0, 0);
    sparkShown = false;

    effectSprite = new Sprite();
    effectSprite.init(0, 0);
    effectShown = false;

    sparkRequested = false;

    introPhase = 0;
  }

  @Override
public final void release() {
    GameScreen.player.restart();

    GameScreen.player.effectVisible = false;

    effectSprite = null;
    sparkSprite = null;

    super.release();
  }

  public final void hideEffect() {
    effectShown = false;
  }

  public final void hideSpark() {
    sparkShown = false;
  }

  public final boolean isShaking() {
    if (remaining > 0) {
      return true;
    }

    return false;
  }

  public final void requestSpark() {
    sparkRequested = true;
  }

  public final void showEffect(final int animationId) {
    effectSprite.setAnimationState(animationId, true, 0);
    effectShown = true;
  }

  public final void showSpark(final int animationId, final int transform) {
    sparkSprite.setAnimationState(animationId, false, transform);
    sparkShown = true;
  }

  public final void startIntro() {
    introPhase = 1;
    introTime = 0;
  }

  public final void startGlow(final int anim) {
    highlighted = true;
    GameScreen.setGlowAnimation(anim);
    // The glow uses this actor's own archetype.
    GameScreen.setGlowArchetype(typeId, variant);
  }

  @Override
public final void enterBlock(final int block) {
    super.enterBlock(block);

    // Entering a block hides the spark.
    sparkShown = false;
  }

  public final void endIntro() {
    if (introPhase != 0) {
      // Puts the timer at its limit, so the next advance finishes the intro.
      introTime = 1500;
    }
  }

  public final void startShaking() {
    remaining = duration;
  }

  public final void setShakeDuration(final int duration) {
    // A duration of 0 falls back to 200.
    if (duration == 0) {
      this.duration = 200;
    } else {
      this.duration = duration;
    }
  }

  @Override
public final void advance(final int time) {
    // The sprite does not advance during a shake. When remaining reaches 0, its frame timer is
    // cleared and it advances once, so duration 200 at steps of 50 resumes on the fourth tick.
    if (remaining > 0) {
      shakeLeft = !shakeLeft;

      remaining -= time;

      if (remaining <= 0) {
        remaining = 0;

        sprite.clearFrameTimer();

        super.advance(time);
      }
    } else {
      super.advance(time);
    }

    // Any nonzero phase becomes 2 and is timed. At steps of 500, introTime reaches 1500 on the
    // third tick and the event fires on the fourth.
    if (introPhase != 0) {
      introPhase = 2;
      if (introPhase == 2) {
        boolean done = false;

        if (introTime >= 1500) {
          done = true;
        } else {
          introTime += time;
        }

        if (done) {
          introPhase = 0;

          sendEvent(4, 0);
        }
      }
    }

    if (effectShown) {
      effectSprite.advance(time);
    }

    if (sparkShown) {
      sparkSprite.advance(time);

      // The spark hides itself when its animation ends, while the effect keeps advancing until
      // hideEffect.
      if (sparkSprite.isAnimationEnded()) {
        sparkShown = false;
      }
    }
  }

  @Override
public final void paint(final Graphics graphics, int x, int y) {
    if (remaining > 0) {
      x += shakeLeft ? -2 : 2;
    }

    super.paint(graphics, x, y);

    int sx = 0;
    int sy = 0;

    // findMarker fills the static Sprite bounds. If the marker is missing, both the spark and any
    // pending request are cancelled.
    if (sparkShown || sparkRequested) {
      if (super.findMarker()) {
        sx = Sprite.boundsMinX;
        sy = Sprite.boundsMinY;
      } else {
        sparkShown = false;
        sparkRequested = false;
      }
    }

    // A requested spark adds the bonus once, at paint time, and only when the marker was found.
    if (sparkRequested) {
      GameScreen.addBonus();
      sparkRequested = false;
    }

    if (sparkShown) {
      sparkSprite.draw(graphics, sx + x + GameScreen.centerX, sy + y + GameScreen.floorY);
    }

    if (effectShown) {
      effectSprite.draw(graphics, x + GameScreen.centerX, y + GameScreen.floorY);
    }
  }
}
