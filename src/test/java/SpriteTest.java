/*
 * Starts the MIDlet quietly for its loaded archetype tables and images, then builds Sprites
 * directly from them. The tests cover frame timing, looping, how transforms turn the bounds, skin
 * tile remapping and markers. Each test makes its own Sprite through init and then
 * setAnimationState. measureBounds, findMarker and measureCollision leave their results in
 * Sprite's static bounds fields, so those fields are read straight after each call.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

// Over the shipped archetypes: 1 the player, 2 the opponent (guard: 2 frames of 400 ms).
public class SpriteTest {
  @BeforeClass
  public static void start() {
    Phone.startQuiet();
  }

  private static Sprite sprite(final int archetype, final int skin, final int anim,
      final boolean loop, final int transform) {
    final Sprite sprite = new Sprite();
    sprite.init(archetype, skin);
    sprite.setAnimationState(anim, loop, transform);
    return sprite;
  }

  private static int[] bounds(final Sprite sprite) {
    sprite.measureBounds();
    return new int[] {Sprite.boundsMinX, Sprite.boundsMinY, Sprite.boundsWidth,
        Sprite.boundsHeight};
  }

  @Test
  public void advanceCarriesTheOvershootButKeepsHalfTheNextFrame() {
    Sprite sprite = sprite(2, 0, 0, false, 0);
    // 450 ms passes frame 0's 400 ms and carries 50 ms into frame 1, so 349 more leaves 1 ms, and
    // the 350th ms ends the animation.
    sprite.advance(450);
    assertEquals(1, sprite.getFrameIndex());
    assertTrue(sprite.isFrameChanged());
    sprite.advance(349);
    assertFalse(sprite.isAnimationEnded());
    sprite.advance(1);
    assertTrue("ends on its last frame", sprite.isAnimationEnded());
    assertEquals(1, sprite.getFrameIndex());

    sprite = sprite(2, 0, 0, false, 0);
    // 1000 ms would overshoot well past frame 1, but half of frame 1, 200 ms, is kept, so 199 more
    // does not end it and 200 does.
    sprite.advance(1000);
    sprite.advance(199);
    assertFalse(sprite.isAnimationEnded());
    sprite.advance(1);
    assertTrue(sprite.isAnimationEnded());
  }

  @Test
  public void aLoopingAnimationStartsAgain() {
    final Sprite sprite = sprite(2, 0, 0, true, 0);
    // At 800 ms a looping animation wraps to frame 0 and still reports its end.
    sprite.advance(400);
    sprite.advance(400);
    assertTrue(sprite.isAnimationEnded());
    assertEquals(0, sprite.getFrameIndex());
  }

  @Test
  public void eachTransformBitTurnsTheBounds() {
    final byte transforms = GameScreen.animTransforms[2][0];
    // -1 allows every transform bit for this animation; the shared table is restored in finally so
    // that the refusal test below still sees the shipped value.
    GameScreen.animTransforms[2][0] = -1;
    try {
      final int[] plain = bounds(sprite(2, 0, 0, false, 0));
      // Mirroring takes minX to -(minX + width); flipping does the same for y, and swapping
      // exchanges x with y and width with height.
      assertArrayEquals("mirrored", new int[] {-plain[0] - plain[2], plain[1], plain[2], plain[3]},
          bounds(sprite(2, 0, 0, false, 2)));
      assertArrayEquals("flipped", new int[] {plain[0], -plain[1] - plain[3], plain[2], plain[3]},
          bounds(sprite(2, 0, 0, false, 1)));
      assertArrayEquals("swapped", new int[] {plain[1], plain[0], plain[3], plain[2]},
          bounds(sprite(2, 0, 0, false, 4)));
    } finally {
      GameScreen.animTransforms[2][0] = transforms;
    }
  }

  @Test(expected = RuntimeException.class)
  public void anUnsupportedTransformIsRefused() {
    // With the shipped transform table, mirroring this animation throws, and the test passes only
    // if it does.
    sprite(2, 0, 0, false, 2);
  }

  @Test
  public void aSkinRemapsItsTiles() {
    final Image image = Phone.blank(100, 200);
    // Each sprite is drawn with its floor at the given y, so 57 above the floor reaches the shorts
    // and 125 above reaches the head.
    sprite(2, 0, 0, false, 0).draw(image.getGraphics(), 50, 190);
    sprite(2, 1, 0, false, 0).draw(image.getGraphics(), 50, 100);
    assertEquals("red shorts", 0xC02020, Phone.pixel(image, 50, 190 - 57));
    assertEquals("blue shorts", 0x2040C0, Phone.pixel(image, 50, 100 - 57));
    assertEquals("the head is a picture", 0xE0B080, Phone.pixel(image, 50, 190 - 125));
  }

  @Test
  public void markersAreFoundButLeftOutOfBounds() {
    final Sprite player = sprite(1, 0, 0, false, 0);
    // findMarker leaves the marker's own 4 by 4 rectangle in the static bounds.
    assertTrue(player.findMarker(1, 0));
    assertArrayEquals("the marker", new int[] {-2, -50, 4, 4}, new int[] {Sprite.boundsMinX,
        Sprite.boundsMinY, Sprite.boundsWidth, Sprite.boundsHeight});
    // While the flags set by findMarker remain, measureBounds still reaches up to the marker at
    // -50; resetFlags drops that, leaving -40.
    assertEquals("with the marker", -50, bounds(player)[1]);
    player.resetFlags();
    assertArrayEquals("without it", new int[] {-41, -40, 82, 62}, bounds(player));
    // measureCollision leaves the first filled rectangle in the static bounds, here starting at x
    // 22.
    player.measureCollision();
    assertEquals("the first filled rectangle: the right forearm", 22, Sprite.boundsMinX);
  }
}
