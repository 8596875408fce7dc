import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public abstract class Actor {
  protected int typeId;

  protected int variant;

  int startFrame;

  private int frameCount;

  short[] frameSequence;

  int sequenceIndex;

  protected ScriptRunner animation;

  protected Sprite sprite;

  protected boolean animating2;

  boolean finished2;

  protected boolean highlighted;

  boolean reversed;

  int currentFrame;

  private ScriptRunner linkedAnimation;

  protected final void readEntry(final DataInputStream dataInput) throws IOException {
    startFrame = -1;
    frameCount = dataInput.readUnsignedByte();
    dataInput.readUnsignedShort();
    for (int offset = 0; offset < frameCount; offset++) {
      final int frameValue = GameScreen.readEntry(dataInput);

      if (startFrame == -1) {
        startFrame = frameValue;
      }
    }
  }

  protected final void initSprite() {
    sprite = new Sprite();
    sprite.init(typeId, variant);
    sprite.setAnimationState(0, false, 0);
    sprite.resetFlags();
    animating2 = false;
    finished2 = false;
    reversed = false;
    currentFrame = 0;
    linkedAnimation = null;
  }

  public void reset2() {
    reversed = false;
    linkedAnimation = null;
    frameSequence = null;
    animation = null;
    sprite = null;
  }

  public final void createPlayer(final int index) {
    final int action = animation.actions.length / 6 - animation.constantBytes[index] - 1;
    animation.runGroup(animation.actions[action * 6 + 1]);
    currentValue();
  }

  public final void selectFromStart(final int index) {
    final int action = animation.actions.length / 6 - index - 1;
    animation.runGroup(animation.actions[action * 6 + 1]);
    currentValue();
  }

  public final void restart() {
    reversed = false;
    currentFrame = 0;
    linkedAnimation = null;
    sprite.init(typeId, variant);
    sprite.setAnimationState(0, false, 0);
  }

  public final void resetPose() {
    highlighted = false;
  }

  public final void countFreeSlots() {
    sprite.measureBounds();
  }

  public final byte getFrameByte(final int offset) {
    return GameScreen.getRecordColor(reversed ? currentFrame : startFrame,
        frameSequence[sequenceIndex], sprite.getFrameIndex(), offset);
  }

  public final byte getFrameValue() {
    return GameScreen.getRecordByteD(reversed ? currentFrame : startFrame,
        frameSequence[sequenceIndex]);
  }

  public final boolean isSpriteFinished() {
    return sprite.isFrameChanged();
  }

  public final boolean runLoop() {
    return sprite.hitTest(1, 0);
  }

  public final int getSpriteResult() {
    int collisionId;

    if ((collisionId = sprite.getCollisionId()) != -1) {
      return collisionId;
    }

    return 0;
  }

  public final boolean hitTest(final int x, final int y) {
    return animation.setState(x, y);
  }

  public final void selectFrame(int offset) {
    try {
      final DataInputStream dataInput = GameScreen.openStream(offset);
      animation = new ScriptRunner(dataInput);
      dataInput.close();
    } catch (IOException exception) {
      exception.printStackTrace();
    }
  }

  public void totalLength() {
  }

  public final void attachTo(final Actor actor, final int animIndex) {
    reversed = true;
    currentFrame = actor.startFrame;
    linkedAnimation = actor.animation;

    final short[] sequence;

    if ((sequence = linkedAnimation.blockBytes[animIndex]).length > 0) {
      setSequence(sequence);
      sprite.init(actor.typeId, actor.variant);
      sprite.setAnimationState(GameScreen.getRecordByte(currentFrame,
              frameSequence[sequenceIndex]), false,
          GameScreen.getRecordFlag(currentFrame, frameSequence[sequenceIndex]));
    }

    totalLength();
  }

  private void setSequence(final short[] array) {
    this.frameSequence = array;
    sequenceIndex = 0;
  }

  public void sendCommand(final int event) {
    animation.enterBlock(event);

    final short[] sequence;

    if ((sequence = animation.getCode()).length > 0) {
      setSequence(sequence);
      sprite.setAnimationState(GameScreen.getRecordByte(reversed ? currentFrame : startFrame,
              frameSequence[sequenceIndex]), false,
          GameScreen.getRecordFlag(reversed ? currentFrame : startFrame,
              frameSequence[sequenceIndex]));
    }
  }

  public void startLevel(final int time) {
    animating2 = false;
    finished2 = false;

    currentValue();

    sprite.advance(time);

    if (sprite.isAnimationEnded()) {
      if (sequenceIndex == frameSequence.length - 1) {
        finished2 = true;
        animation.setState(2, 1);
      }

      if (!animation.dirty) {
        animation.setState(2, 0);
      }

      if (animation.dirty) {
        findMarkedIndex();
      } else {
        if (sequenceIndex == frameSequence.length - 1) {
          sequenceIndex = 0;
        } else {
          sequenceIndex++;
        }

        sprite.setAnimationState(
            GameScreen
                .getRecordByte(reversed ? currentFrame : startFrame, frameSequence[sequenceIndex]),
            false, GameScreen.getRecordFlag(reversed ? currentFrame : startFrame,
                frameSequence[sequenceIndex]));
      }
    }

    if (highlighted) {
      GameScreen.update(time);
    }
  }

  public void paint(final Graphics graphics, int x, int y) {
    int centerX2 = 0;
    int centerY2 = 0;

    if (highlighted) {
      sprite.hitTest(1, -1);

      centerX2 = Sprite.boundsMinX + (Sprite.boundsWidth >> 1);
      centerY2 = Sprite.boundsMinY + (Sprite.boundsHeight >> 1);

      GameScreen.paintSprites(graphics, x + centerX2 + GameScreen.centerX,
          y + centerY2 + GameScreen.screenHeight, 0);
    }

    sprite.draw(graphics, x + GameScreen.centerX, y + GameScreen.screenHeight);

    if (highlighted) {
      GameScreen.paintSprites(graphics, x + centerX2 + GameScreen.centerX,
          y + centerY2 + GameScreen.screenHeight, 1);
    }
  }

  protected final void currentValue() {
    if (animation.dirty) {
      findMarkedIndex();
    }
  }

  protected final void findMarkedIndex() {
    animating2 = true;

    if (animation.setState(2, 2)) {
      findMarkedIndex();
    } else {
      final short[] sequence;

      if ((sequence = animation.getCode()).length > 0) {
        setSequence(sequence);
        sprite.setAnimationState(GameScreen.getRecordByte(reversed ? currentFrame : startFrame,
                frameSequence[sequenceIndex]), false,
            GameScreen.getRecordFlag(reversed ? currentFrame : startFrame,
                frameSequence[sequenceIndex]));
      }

      animation.dirty = false;
    }
  }
}
