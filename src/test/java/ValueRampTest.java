/*
 * Checks ValueRamp's timing. At rate 5 the value goes from 0 to 5 in 1000 ms and stops at 10. A
 * negative rate starts at the top and falls to the bottom, stopping at 0 rather than going below
 * it. The four-argument start holds the reached target for the wait given. After that wait the
 * chained next ramp takes over the value.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ValueRampTest {
  @Test
  public void rampsUpOrDownAtItsRateAndStopsAtTheTarget() {
    final ValueRamp ramp = new ValueRamp();
    // Rates are per 1000 ms: 5 gives 5 after one second; the next 2000 ms would reach 15 but stops
    // at 10.
    ramp.startRamp(0, 10, 5);
    assertEquals(0, ramp.getValue());
    ramp.advance(1000);
    assertEquals(5, ramp.getValue());
    assertFalse(ramp.isDone());
    ramp.advance(2000);
    assertEquals(10, ramp.getValue());
    assertTrue(ramp.isDone());

    ramp.startRamp(0, 10, -5);
    assertEquals(10, ramp.getValue());
    ramp.advance(1000);
    assertEquals(5, ramp.getValue());
    // 1500 ms at -5 would fall to -2.5; the value stops at 0.
    ramp.advance(1500);
    assertEquals(0, ramp.getValue());
  }

  @Test
  public void waitsAtTheTargetThenHandsOverToTheNextRamp() {
    final ValueRamp ramp = new ValueRamp();
    ramp.startRamp(0, 10, 10, 500);
    ramp.next = new ValueRamp();
    // The next ramp falls from its top, 4, at 2 per second, so one second after the 500 ms wait it
    // shows 2, and the following second brings it to 0 and done.
    ramp.next.startRamp(0, 4, -2);
    ramp.advance(1000);
    assertEquals("the target is reached", 10, ramp.getValue());
    ramp.advance(400);
    assertFalse("still waiting", ramp.isDone());
    assertEquals("the target holds while it waits", 10, ramp.getValue());
    ramp.advance(1000);
    assertEquals("the next ramp moves after the wait", 2, ramp.getValue());
    assertFalse(ramp.isDone());
    ramp.advance(1000);
    assertTrue(ramp.isDone());
  }
}
