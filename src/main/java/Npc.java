import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Npc extends Actor {
  public String name;

  public boolean active2;

  int inputBits;

  int prevInputBits;

  int pendingKey;

  boolean locked;

  int health;

  private Sprite effectSprite;

  private int centerX3;

  boolean effectVisible;

  public Npc(final int offset) {
    int nameOffset = 0;

    try {
      final DataInputStream dataInput = GameScreen.openStream(offset);
      super.typeId = dataInput.readUnsignedByte();
      variant = dataInput.readUnsignedByte();

      readEntry(dataInput);

      nameOffset = dataInput.readUnsignedByte();
      dataInput.readUnsignedByte();
      dataInput.readUnsignedByte();

      name = GameScreen.getLabel(dataInput.readInt());

      GameScreen.getLabel(dataInput.readInt());
      GameScreen.getLabel(dataInput.readInt());

      dataInput.close();
    } catch (IOException exception) {
      exception.printStackTrace();
    }

    GameScreen.loadSlot(super.typeId, variant);

    initSprite();

    pendingKey = -1;
    locked = false;

    selectFrame(GameScreen.getIndexOffset(nameOffset));

    active2 = true;
    health = 0;

    effectSprite = new Sprite();

    effectVisible = false;
  }

  @Override
public final void reset2() {
    super.reset2();

    effectSprite = null;
  }

  public final void showHint(final int id) {
    health = GameScreen.setBit(health, id);
  }

  @Override
public final void totalLength() {
    sendCommand(2);
  }

  public final void getEntry(final int offset) {
    highlighted = true;

    GameScreen.resetSlots(offset);
    GameScreen.resetPose();
  }

  public final void showEffect(final int animationId, final int effectId) {
    effectVisible = true;

    effectSprite.init(animationId, 0);
    effectSprite.setAnimationState(effectId, true, 0);

    super.countFreeSlots();

    centerX3 = Sprite.boundsMinX + (Sprite.boundsWidth >> 1);
  }

  @Override
public final void startLevel(final int time) {
    super.startLevel(time);

    if (sprite.isFrameChanged()) {
      if (GameScreen.testBit(getFrameByte(1), 7)) {
        GameScreen.combo += 5;

        if (GameScreen.combo > 300) {
          GameScreen.combo = 300;
        }
      }
    }

    super.countFreeSlots();

    final int center = Sprite.boundsMinX + (Sprite.boundsWidth >> 1);

    centerX3 = centerX3 + GameScreen.toFixedPoint(center) >> 1;

    if (effectVisible) {
      effectSprite.advance(time);
    }

    if (GameScreen.isActive()) {
      prevInputBits = inputBits;
      inputBits = 0;

      for (int i3 = 0; i3 < 10; i3++) {
        if (GameScreen.isActionSet(i3)) {
          inputBits |= 1 << i3; // inputPressed
        }
      }

      final int keyPressed = inputBits & ~prevInputBits;
      final int keyReleased = ~inputBits & prevInputBits;

      if (animating2) {
        locked = false;

        if (pendingKey != -1) {
          if (animation.setState(1, pendingKey)) { // INPUT
            findMarkedIndex();
          }

          if ((pendingKey == 5) && ((inputBits & 32) == 0)) {
            if (animation.setState(1, 15)) {
              findMarkedIndex();
            }
          }

          pendingKey = -1;
        }
      }

      if (active2) {
        for (int bit = 0; bit < 10; bit++) {
          int code = -1;

          boolean pressFlag = false;

          if (!GameScreen.testBit(health, bit)) {
            if ((keyPressed & 1 << bit) != 0) {
              code = bit;
              pressFlag = true;
            } else if ((keyReleased & 1 << bit) != 0) {
              code = bit + 10;

              if ((bit == pendingKey) && (pendingKey == 3)) {
                pendingKey = -1;
              }
            }

            if (code != -1) {
              if (pressFlag) {
                pendingKey = -1;
              }

              if (animation.setState(1, code)) { // INPUT
                findMarkedIndex();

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
      effectSprite.draw(graphics, x + GameScreen.fromFixedPoint(centerX3) + GameScreen.centerX,
          y + GameScreen.screenHeight);
    }
  }
}
