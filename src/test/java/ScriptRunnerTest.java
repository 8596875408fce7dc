/*
 * Builds small scripts with DataGenerator, serialises them to bytes and runs each through a new
 * ScriptRunner. The scripts act on GameScreen's static values, which clear resets before every
 * test. The tests cover the assignment kinds, operand kinds, the eleven comparison kinds, chained
 * conditions, event lookup with its fall back to the parent block, and root actions reached
 * directly or through the constants table.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;

public class ScriptRunnerTest {
  /**
   * The game values that most tests read and write, named after the GameScreen fields they reach.
   */
  private static final int SCORE = DataGenerator.op(9), BONUS = DataGenerator.op(10),
      HEAT = DataGenerator.op(20);

  private static ScriptRunner runner(final DataGenerator.Script script) throws IOException {
    return new ScriptRunner(new DataInputStream(new ByteArrayInputStream(
        script.data().buffer.toByteArray())));
  }

  private static DataGenerator.Group group() {
    return DataGenerator.group();
  }

  private static int imm(final int value) {
    return DataGenerator.imm(value);
  }

  @Before
  public void clear() {
    GameScreen.reset();
  }

  @Test
  public void eachAssignmentKindWritesItsResultAndImmediatesStayUnwritten() throws IOException {
    final DataGenerator.Script script = new DataGenerator.Script();
    // Traced from the preset values: kind 0 adds (10 + 5 = 15), kind 1 subtracts (10 - 3 = 7), and
    // kinds 2 and 3 step 10 to 11 and 9 whatever their operand. Kind 4 multiplies (10 × 6 = 60)
    // and kind 6 stores 9. Kinds 5, 7 and 8 turn 10, 1 and 3 into 2, 9 and 2. The last set has an
    // immediate as its target, so nothing is written.
    script.block(255, new int[0], group()
        .set(SCORE, 0, imm(5)).set(BONUS, 1, imm(3)).set(HEAT, 2, imm(0))
        .set(DataGenerator.op(14), 3, imm(0)).set(DataGenerator.op(15), 4, imm(6))
        .set(DataGenerator.op(11), 5, imm(4)).set(DataGenerator.op(12), 6, imm(9))
        .set(DataGenerator.op(18), 7, imm(3)).set(DataGenerator.op(17), 8, imm(0))
        .set(imm(1), 6, imm(2)));
    GameScreen.score = 10;
    GameScreen.bonus = 10;
    GameScreen.heat = 10;
    GameScreen.combo = 10;
    GameScreen.maxCombo = 10;
    GameScreen.hits = 10;
    GameScreen.doors = 1;
    GameScreen.ammo = 3;
    runner(script).enterBlock(0);
    assertArrayEquals(new int[] {15, 7, 11, 9, 60, 2, 9, 9, 2}, new int[] {GameScreen.score,
        GameScreen.bonus, GameScreen.heat, GameScreen.combo, GameScreen.maxCombo,
        GameScreen.hits, GameScreen.misses, GameScreen.doors, GameScreen.ammo});
  }

  @Test
  public void operandsAreImmediatesVariablesGameValuesOrReadThroughATable() throws IOException {
    final DataGenerator.Script script = new DataGenerator.Script();
    script.variables = 1;
    script.tables = new int[][] {{imm(100), SCORE}, {imm(7)}};
    // A plain number as target or operand is script variable 0. The 0x80 in a kind makes the
    // operand an index into a table, and the extra 0x10 of 0x90 picks the second table. So table
    // 0, entry 1 reads score (33), table 0, entry 0 gives 100, and table 1, entry 0 gives 7. Game
    // value 99 is unknown and reads as 0.
    script.block(255, new int[0], group()
        .set(0, 6, SCORE).set(BONUS, 6, 0)
        .set(HEAT, 6 | 0x80, imm(1)).set(DataGenerator.op(14), 6 | 0x80, imm(0))
        .set(DataGenerator.op(15), 6 | 0x90, imm(0)).set(DataGenerator.op(11), 6,
            DataGenerator.op(99)));
    GameScreen.score = 33;
    GameScreen.hits = 5;
    runner(script).enterBlock(0);
    assertEquals("a variable", 33, GameScreen.bonus);
    assertEquals("a table's game value", 33, GameScreen.heat);
    assertEquals("a table's immediate", 100, GameScreen.combo);
    assertEquals("the second table", 7, GameScreen.maxCombo);
    assertEquals("an unknown game value", 0, GameScreen.hits);
  }

  // Each comparison kind k sets bit k of heat when it holds for score and bonus.
  private static int holding(final int a, final int b) throws IOException {
    final DataGenerator.Group group = group();
    for (int compare = 0; compare <= 10; compare++) {
      group.when(compare, SCORE, BONUS, group().set(HEAT, 7, imm(compare)));
    }
    final DataGenerator.Script script = new DataGenerator.Script();
    script.block(255, new int[0], group);
    GameScreen.score = a;
    GameScreen.bonus = b;
    GameScreen.heat = 0;
    runner(script).enterBlock(0);
    return GameScreen.heat;
  }

  @Test
  public void eachComparisonKind() throws IOException {
    // == != > >= < <= always bit !bit and nand
    assertEquals(Integer.parseInt("01011001110", 2), holding(6, 2));
    assertEquals(Integer.parseInt("01101101001", 2), holding(2, 2));
    assertEquals(Integer.parseInt("10101110010", 2), holding(1, 2));
  }

  @Test
  public void chainedConditionsRunTheFirstThatHolds() throws IOException {
    final DataGenerator.Script script = new DataGenerator.Script();
    // Three chained conditions: score 1 or score 2 picks the first or second branch, and any other
    // score falls through to the third, whose kind 6 always holds.
    script.block(255, new int[0], group().when(0, SCORE, imm(1), group().set(HEAT, 6, imm(1)),
        0, SCORE, imm(2), group().set(HEAT, 6, imm(2)), 6, imm(0), imm(0), group().set(HEAT, 6, imm(3))));
    // One runner is reused, so each enterBlock reruns the chain with the new score.
    final ScriptRunner runner = runner(script);
    for (int score = 1; score <= 3; score++) {
      GameScreen.score = score;
      runner.enterBlock(0);
      assertEquals(score, GameScreen.heat);
    }
  }

  @Test
  public void eventsMatchExactlyOrByMaskAndFallBackToTheParentBlock() throws IOException {
    final DataGenerator.Script script = new DataGenerator.Script();
    // Block 0 has no parent (255) and moves {5}. Block 1 has moves {6}, and block 2 has no moves;
    // both have block 0 as their parent. Event (1, 4) matches exactly and enters block 1. The
    // masked branch (0x80 | 0x0C) accepts value 3 but not value 5.
    script.block(255, new int[] {5}, group()
        .on(DataGenerator.event(1, 4), group().enter(1))
        .on(DataGenerator.event(1, 0x80 | 0x0C), group().enter(2))
        .on(DataGenerator.event(2, 0), group().set(HEAT, 2, imm(0))));
    script.block(0, new int[] {6}, group().on(DataGenerator.event(2, 0), group().set(BONUS, 2, imm(0))));
    script.block(0, new int[0], group());
    final ScriptRunner runner = runner(script);
    runner.enterBlock(0);

    assertFalse("no branch for (1, 5)", runner.fireEvent(1, 5));
    assertFalse("nor for (3, 4)", runner.fireEvent(3, 4));
    // fireEvent is true here because the branch enters a block, and false where no branch matches
    // or where no block is entered.
    assertTrue(runner.fireEvent(1, 4));
    assertArrayEquals(new short[] {6}, runner.getMoves());
    // From block 1 the event finds no branch of its own, so block 0's masked branch runs and
    // enters block 2.
    assertTrue("the parent's branch", runner.fireEvent(1, 3));
    assertArrayEquals("the parent's moves for a block with none", new short[] {5},
        runner.getMoves());
    runner.enterBlock(1);
    // Block 1's branch raises bonus from 0 to 1. Because it entered no block, the parent's branch
    // also runs and raises heat.
    assertFalse(runner.fireEvent(2, 0));
    assertEquals("the block's own branch", 1, GameScreen.bonus);
    assertEquals("then the parent's, as the first entered no block", 1, GameScreen.heat);
  }

  @Test
  public void rootActionsRunFromSelectFromStartAndThroughTheConstantsFromCreatePlayer()
      throws IOException {
    final DataGenerator.Script script = new DataGenerator.Script();
    script.constants = new int[] {1, 0};
    script.block(255, new int[0], group());
    // Root 0 sets heat to 10 and root 1 sets it to 11.
    script.roots.add(group().set(HEAT, 6, imm(10)));
    script.roots.add(group().set(HEAT, 6, imm(11)));
    // An empty anonymous subclass gives an Actor to hold the runner.
    final Actor actor = new Actor() {
    };
    actor.script = runner(script);
    actor.runRootAction(1);
    assertEquals(11, GameScreen.heat);
    // runConstantAction(n) runs the root that constants[n] names: constants[1] is 0, which gives
    // heat 10, and constants[0] is 1, which gives heat 11.
    actor.runConstantAction(1);
    assertEquals(10, GameScreen.heat);
    actor.runConstantAction(0);
    assertEquals(11, GameScreen.heat);
  }
}
