import org.junit.Test;

public class ScratchTest {
  static void log(String s) {
    System.out.println(System.currentTimeMillis() % 100000 + " " + s + " screen=" + GameScreen.currentScreen + " energy=" + GameScreen.energy + " score=" + GameScreen.scoreLow + " hint=" + (GameScreen.hintText != null) + " clock=" + GameScreen.getScaledLimit() + " hits=" + GameScreen.hits + " misses=" + GameScreen.misses + " bonus=" + GameScreen.bonus + " seq=" + GameScreen.gameCanvas.frameSequence[GameScreen.gameCanvas.sequenceIndex] + " rev=" + GameScreen.gameCanvas.reversed + " opp=" + GameScreen.enemyBoard.frameSequence[GameScreen.enemyBoard.sequenceIndex]);
  }

  @Test
  public void scenario() {
    Phone.start();
    log("started");
    for (int i = 0; i < 10; i++) { GameScreen.sleep(300); log("t"); }
    Phone.press('5');
    for (int i = 0; i < 40; i++) {
      GameScreen.sleep(200);
      log("h page=" + GameScreen.hintBox.pageIndex + " cursor=" + GameScreen.hintBox.cursor);
      if (GameScreen.hintText != null && i % 8 == 7) Phone.press('5');
      if (GameScreen.hintText == null && i > 3) break;
    }
    for (int i = 0; i < 40 && GameScreen.currentScreen == 10; i++) {
      Phone.press(i % 2 == 0 ? '5' : '4');
      GameScreen.sleep(400);
      log("p");
    }
    for (int i = 0; i < 20; i++) { GameScreen.sleep(200); log("r"); }
    Phone.press('8');
    GameScreen.sleep(200);
    log("results page=" + GameScreen.resultsBox.pageIndex);
    Phone.press(Phone.fire());
    for (int i = 0; i < 10; i++) { GameScreen.sleep(200); log("n row7=" + GameScreen.activeRow[7]); }
  }
}
