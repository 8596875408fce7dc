/*
 * Implements an input-driven scripted character. The constructor reads type, variant, move tables,
 * a script index and a name label from a stream, then loads the archetype, sprite and script. Each
 * advance runs the Actor step, raises the combo on flagged frames, eases an effect's x toward the
 * sprite centre, and samples ten actions. Press and release edges become input events: code bit
 * for a press, bit+10 for a release. A press the script rejects is kept in pendingKey and retried
 * when the next move starts.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Npc extends Actor {
  public String name;

  public boolean inputEnabled;

  int inputBits;

  int prevInputBits;

  int pendingKey;

  boolean locked;

  int disabledKeys;

  private Sprite effectSprite;

  private int effectX;

  boolean effectVisible;

  public Npc(final int resourceId) {
    int scriptIndex = 0;

    try {
      final DataInputStream dataInput = GameScreen.openStream(resourceId);
      super.typeId = dataInput.readUnsignedByte();
      variant = dataInput.readUnsignedByte();

      readMoveTables(dataInput);

      // Of the three label ints read after the script index and two skipped bytes, only the first
      // is kept, as name.
      scriptIndex = dataInput.readUnsignedByte();
      dataInput.readUnsignedByte();
      dataInput.readUnsignedByte();

      name = GameScreen.getLabel(dataInput.readInt());

      GameScreen.getLabel(dataInput.readInt());
      GameScreen.getLabel(dataInput.readInt());

      dataInput.close();
    } catch (IOException exception) {
      exception.printStackTrace();
    }

    // Runs even if reading failed, using whatever values were read.
    GameScreen.loadArchetype(super.typeId, variant);

    initSprite();

    pendingKey = -1;
    locked = false;

    loadScript(GameScreen.getScriptId(scriptIndex));

    inputEnabled = true;
    disabledKeys = 0;

    effectSprite = new Sprite();

    effectVisible = false;
  }

  @Override
public final void release() {
    super.release();

    effectSprite = null;
  }

  public final void disableKey(final int id) {
    disabledKeys = GameScreen.setBit(disabledKeys, id);
  }

  @Override
public final void onAttached() {
    // Attaching always enters block 2.
    enterBlock(2);
  }

  public final void startGlow(final int anim) {
    highlighted = true;

    GameScreen.setGlowAnimation(anim);
    GameScreen.resetGlowArchetype();
  }

  public final void showEffect(final int archetype, final int animation) {
    effectVisible = true;

    effectSprite.init(archetype, 0);
    effectSprite.setAnimationState(animation, true, 0);

    super.measureBounds();

    // Seeds effectX with the current sprite centre.
    effectX = Sprite.boundsMinX + (Sprite.boundsWidth >> 1);
  }

  @Override
public final void advance(final int time) {
    super.advance(time);

    // Frames whose byte 1 has bit 7 set add 5 to the combo, capped at 300, so 298 becomes 300.
    if (sprite.isFrameChanged()) {
      if (GameScreen.testBit(getFrameByte(1), 7)) {
        GameScreen.combo += 5;

        if (GameScreen.combo > 300) {
          GameScreen.combo = 300;
        }
      }
    }

    super.measureBounds();

    final int center = Sprite.boundsMinX + (Sprite.boundsWidth >> 1);

    // Shift binds after the addition, so this averages the old and new values: effectX 0 toward
    // 100 gives 50, then 75.
    effectX = effectX + GameScreen.toFixedPoint(center) >> 1;

    if (effectVisible) {
      effectSprite.advance(time);
    }

    if (GameScreen.isActive()) {
      prevInputBits = inputBits;
      inputBits = 0;

      for (int action = 0; action < 10; action++) {
        if (GameScreen.isActionSet(action)) {
          inputBits |= 1 << action; // inputPressed
        }
      }

      // With prev 0b011 and now 0b110, pressed is 0b100 and released is 0b001.
      final int keyPressed = inputBits & ~prevInputBits;
      final int keyReleased = ~inputBits & prevInputBits;

      if (moveStarted) {
        locked = false;

        // The buffered key is retried once a new move starts. Key 5 also fires code 15 if its bit
        // (32) has already been released.
        if (pendingKey != -1) {
          if (script.fireEvent(1, pendingKey)) { // INPUT
            startBlock();
          }

          if ((pendingKey == 5) && ((inputBits & 32) == 0)) {
            if (script.fireEvent(1, 15)) {
              startBlock();
            }
          }

          pendingKey = -1;
        }
      }

      if (inputEnabled) {
        for (int bit = 0; bit < 10; bit++) {
          int code = -1;

          boolean pressFlag = false;

          if (!GameScreen.testBit(disabledKeys, bit)) {
            if ((keyPressed & 1 << bit) != 0) {
              code = bit;
              pressFlag = true;
            } else if ((keyReleased & 1 << bit) != 0) {
              code = bit + 10;

              // Releasing key 3 cancels its own buffered press.
              if ((bit == pendingKey) && (pendingKey == 3)) {
                pendingKey = -1;
              }
            }

            if (code != -1) {
              if (pressFlag) {
                pendingKey = -1;
              }

              // The first accepted event starts its block and returns, leaving later bits for the
              // next tick. A rejected press is buffered unless locked.
              if (script.fireEvent(1, code)) { // INPUT
                startBlock();

                return;
              } else if (!locked && pressFlag) {
                pendingKey = code;
              }
            }
          }
        }
      }
    }
  }

  @Override
public final void paint(final Graphics graphics, final int x, final int y) {
    super.paint(graphics, x, y);

    if (effectVisible) {
      effectSprite.draw(graphics, x + GameScreen.fromFixedPoint(effectX) + GameScreen.centerX,
          y + GameScreen.floorY);
    }
  }
}
