/*
 * Tests the timing log, the lag monitor and the appearance plan, driving the first two with a
 * hand-set nanosecond clock and collecting their output in a list instead of a real logger. at()
 * moves the clock in milliseconds. Each test reads back the logged lines or the IDs tried.
 */
package fresh.tutorial;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;

/** The timing log, the lag monitor and the appearance plan, each on its own clock. */
class TutorialPartsTest {
  private final AtomicLong clock = new AtomicLong();
  private final List<String> lines = new ArrayList<>();

  private void at(long millis) {
    clock.set(TimeUnit.MILLISECONDS.toNanos(millis));
  }

  @Test
  void timingLogsStagesRepeatsAndStalls() {
    TutorialTiming timing = new TutorialTiming(clock::get, lines::add);
    timing.stage(10);
    timing.issued(10, "Talk to Guide");
    timing.issued(10, "Talk to Guide");
    // Two issues of the same step at time 0 give one line with repeats=2.
    assertTrue(lines.get(lines.size() - 1).contains("event=issued elapsed_ms=0 stage=10 duration_ms=0 gap_ms=0 repeats=2"));
    at(14_000);
    timing.observe(10, "Talk to Guide");
    // At 14 s into the stage there is no stall check yet; at 15 s there is, so the threshold falls
    // between the two.
    assertTrue(lines.stream().noneMatch(line -> line.contains("stall_check")));
    at(15_000);
    timing.observe(10, "Talk to Guide");
    assertTrue(lines.get(lines.size() - 1).contains("event=stall_check elapsed_ms=15000 stage=10 duration_ms=15000"));
    at(20_000);
    timing.stage(20);
    // Changing stage logs the old stage's end before the new stage's start.
    assertTrue(lines.get(lines.size() - 2).contains("event=stage_end elapsed_ms=20000 stage=10 duration_ms=20000"));
    assertTrue(lines.get(lines.size() - 1).contains("event=stage_start elapsed_ms=20000 stage=20"));
  }

  @Test
  void lagMonitorReportsAnOverdueLoopOnceWithClientAndAwtThreads() {
    Map<Thread, StackTraceElement[]> stacks = Map.of(
        new Thread("Client"), new StackTraceElement[0],
        new Thread("AWT-EventQueue-0"), new StackTraceElement[0],
        new Thread("worker"), new StackTraceElement[0]);
    TutorialLagMonitor monitor = new TutorialLagMonitor(clock::get, lines::add, () -> stacks);
    monitor.beginLoop();
    monitor.endLoop(600);
    at(3_500);
    // The loop ended at time 0 with 600 ms promised; at 3500 ms it is 2900 ms overdue and nothing
    // is logged, at 3700 ms it is 3100 ms overdue and it is reported.
    monitor.check();
    assertEquals(List.of(), lines);
    at(3_700);
    monitor.check();
    at(3_800);
    monitor.check();
    assertEquals("TI_LAG phase=waiting_for_scheduler overdue_ms=3100", lines.get(0));
    // One phase line plus the Client and AWT threads; the worker thread is left out, and the check
    // at 3800 ms adds no repeat.
    assertEquals(3, lines.size());
    assertTrue(lines.stream().skip(1).allMatch(line -> line.startsWith("TI_LAG thread=Client")
        || line.startsWith("TI_LAG thread=AWT-EventQueue-0")));
  }

  @Test
  void appearanceMovesOnAfterASuccessOrThreeMisses() {
    TutorialAppearance appearance = new TutorialAppearance(new int[] {1, 2});
    List<Integer> tried = new ArrayList<>();
    // Each step records the ID and reports a miss, so ID 1 is tried three times.
    for (int i = 0; i < 3; i++) appearance.step(id -> tried.add(id) && false);
    // List.add returns true, so this step succeeds on ID 2 and the plan ends.
    assertTrue(appearance.step(id -> tried.add(id)));
    assertTrue(appearance.finished());
    assertArrayEquals(new Integer[] {1, 1, 1, 2}, tried.toArray());
  }
}
