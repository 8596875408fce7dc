/*
 * Runs a scripted sprite character from three parts: move tables read from a stream, a
 * ScriptRunner that holds blocks of move sequences and event handlers, and a Sprite that plays the
 * animation of one move at a time. Each advance steps the sprite. When a move's animation
 * finishes, the actor fires type-2 script events, then either starts the moves of a block the
 * script has just entered or steps to the next move, wrapping to the first. While attached, every
 * move lookup uses the other actor's move table in place of its own. typeId and variant must be
 * set before initSprite, and loadScript must run before advance, enterBlock or any event.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public abstract class Actor {
  protected int typeId;

  protected int variant;

  int moveTable;

  private int tableCount;

  short[] moves;

  int moveIndex;

  protected ScriptRunner script;

  protected Sprite sprite;

  protected boolean moveStarted;

  boolean sequenceEnded;

  protected boolean highlighted;

  boolean attached;

  int attachedMoveTable;

  private ScriptRunner attachedScript;

  /**
   * Reads a count byte and skips a short, then reads that many tables through
   * GameScreen.readMoveTable. Only the first returned id is kept in moveTable, and a count of zero
   * leaves it at -1.
   */
  protected final void readMoveTables(final DataInputStream dataInput) throws IOException {
    moveTable = -1;
    tableCount = dataInput.readUnsignedByte();
    dataInput.readUnsignedShort();
    for (int offset = 0; offset < tableCount; offset++) {
      final int table = GameScreen.readMoveTable(dataInput);

      if (moveTable == -1) {
        moveTable = table;
      }
    }
  }

  protected final void initSprite() {
    sprite = new Sprite();
    sprite.init(typeId, variant);
    sprite.setAnimationState(0, false, 0);
    sprite.resetFlags();
    moveStarted = false;
    sequenceEnded = false;
    attached = false;
    attachedMoveTable = 0;
    attachedScript = null;
  }

  public void release() {
    attached = false;
    attachedScript = null;
    moves = null;
    script = null;
    sprite = null;
  }

  public final void runConstantAction(final int index) {
    // Actions are six-value records indexed from the end of the array. With 12 entries (2 records)
    // and a constant byte of 0, action = 2 - 0 - 1 = 1, so the group comes from actions[7].
    final int action = script.actions.length / 6 - script.constantBytes[index] - 1;
    script.runGroup(script.actions[action * 6 + 1]);
    startBlockIfEntered();
  }

  public final void runRootAction(final int index) {
    final int action = script.actions.length / 6 - index - 1;
    script.runGroup(script.actions[action * 6 + 1]);
    startBlockIfEntered();
  }

  public final void restart() {
    attached = false;
    attachedMoveTable = 0;
    attachedScript = null;
    sprite.init(typeId, variant);
    sprite.setAnimationState(0, false, 0);
  }

  public final void stopGlow() {
    highlighted = false;
  }

  public final void measureBounds() {
    sprite.measureBounds();
  }

  /**
   * The lookup is keyed by the current move id and the sprite's frame index, in the borrowed table
   * while attached.
   */
  public final byte getFrameByte(final int offset) {
    return GameScreen.getMoveFrameByte(attached ? attachedMoveTable : moveTable,
        moves[moveIndex], sprite.getFrameIndex(), offset);
  }

  public final byte getSparkAnimation() {
    return GameScreen.getMoveSpark(attached ? attachedMoveTable : moveTable,
        moves[moveIndex]);
  }

  public final boolean isFrameChanged() {
    return sprite.isFrameChanged();
  }

  public final boolean findMarker() {
    return sprite.findMarker(1, 0);
  }

  public final int getSpriteResult() {
    int collisionId;

    // A collision id of -1 is reported as 0.
    if ((collisionId = sprite.getCollisionId()) != -1) {
      return collisionId;
    }

    return 0;
  }

  public final boolean sendEvent(final int type, final int code) {
    return script.fireEvent(type, code);
  }

  public final void loadScript(int resourceId) {
    try {
      final DataInputStream dataInput = GameScreen.openStream(resourceId);
      script = new ScriptRunner(dataInput);
      dataInput.close();
    } catch (IOException exception) {
      exception.printStackTrace();
    }
  }

  public void onAttached() {
  }

  /**
   * Borrows the other actor's move table and script block moves. The sprite switches to that
   * actor's archetype only when the block has moves, and onAttached runs in every case.
   */
  public final void attachTo(final Actor actor, final int block) {
    attached = true;
    attachedMoveTable = actor.moveTable;
    attachedScript = actor.script;

    final short[] sequence;

    if ((sequence = attachedScript.blockMoves[block]).length > 0) {
      setSequence(sequence);
      sprite.init(actor.typeId, actor.variant);
      sprite.setAnimationState(GameScreen.getMoveAnimation(attachedMoveTable,
              moves[moveIndex]), false,
          GameScreen.getMoveTransform(attachedMoveTable, moves[moveIndex]));
    }

    onAttached();
  }

  private void setSequence(final short[] array) {
    this.moves = array;
    moveIndex = 0;
  }

  public void enterBlock(final int block) {
    script.enterBlock(block);

    final short[] sequence;

    if ((sequence = script.getMoves()).length > 0) {
      setSequence(sequence);
      sprite.setAnimationState(GameScreen.getMoveAnimation(attached ? attachedMoveTable : moveTable,
              moves[moveIndex]), false,
          GameScreen.getMoveTransform(attached ? attachedMoveTable : moveTable,
              moves[moveIndex]));
    }
  }

  /**
   * The flags are cleared first so that they describe only this tick.
   */
  public void advance(final int time) {
    moveStarted = false;
    sequenceEnded = false;

    startBlockIfEntered();

    sprite.advance(time);

    if (sprite.isAnimationEnded()) {
      // On the last move, the sequence-end event (2,1) fires before the per-move event (2,0); a
      // handler that enters a block sets dirty, which suppresses (2,0) and the step to the next
      // move.
      if (moveIndex == moves.length - 1) {
        sequenceEnded = true;
        script.fireEvent(2, 1);
      }

      if (!script.dirty) {
        script.fireEvent(2, 0);
      }

      if (script.dirty) {
        startBlock();
      } else {
        // Wraps around, so with 3 moves index 2 goes back to 0.
        if (moveIndex == moves.length - 1) {
          moveIndex = 0;
        } else {
          moveIndex++;
        }

        sprite.setAnimationState(
            GameScreen
                .getMoveAnimation(attached ? attachedMoveTable : moveTable, moves[moveIndex]),
            false, GameScreen.getMoveTransform(attached ? attachedMoveTable : moveTable,
                moves[moveIndex]));
      }
    }

    if (highlighted) {
      GameScreen.advanceGlow(time);
    }
  }

  public void paint(final Graphics graphics, int x, int y) {
    int glowX = 0;
    int glowY = 0;

    if (highlighted) {
      // findMarker fills the static Sprite bounds, whose centre places the glow. Glow layer 0 is
      // drawn behind the sprite and layer 1 in front. With minX -10 and width 20, glowX is 0.
      sprite.findMarker(1, -1);

      glowX = Sprite.boundsMinX + (Sprite.boundsWidth >> 1);
      glowY = Sprite.boundsMinY + (Sprite.boundsHeight >> 1);

      GameScreen.paintGlow(graphics, x + glowX + GameScreen.centerX,
          y + glowY + GameScreen.floorY, 0);
    }

    sprite.draw(graphics, x + GameScreen.centerX, y + GameScreen.floorY);

    if (highlighted) {
      GameScreen.paintGlow(graphics, x + glowX + GameScreen.centerX,
          y + glowY + GameScreen.floorY, 1);
    }
  }

  protected final void startBlockIfEntered() {
    if (script.dirty) {
      startBlock();
    }
  }

  /**
   * If the event (2,2) reports handling, the method recurses, so handlers can chain blocks. dirty
   * is cleared only at the end, which stops startBlockIfEntered from rerunning it.
   */
  protected final void startBlock() {
    moveStarted = true;

    if (script.fireEvent(2, 2)) {
      startBlock();
    } else {
      final short[] sequence;

      if ((sequence = script.getMoves()).length > 0) {
        setSequence(sequence);
        sprite.setAnimationState(GameScreen.getMoveAnimation(attached ? attachedMoveTable : moveTable,
                moves[moveIndex]), false,
            GameScreen.getMoveTransform(attached ? attachedMoveTable : moveTable,
                moves[moveIndex]));
      }

      script.dirty = false;
    }
  }
}
