package fresh.tutorial;

import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

public final class TutorialLagMonitor implements AutoCloseable {
    private static final long LIMIT = TimeUnit.SECONDS.toNanos(3);
    private final LongSupplier clock;
    private final Consumer<String> output;
    private final Supplier<Map<Thread, StackTraceElement[]>> stacks;
    private ScheduledExecutorService executor;
    private boolean running = true;
    private boolean inLoop;
    private boolean reported;
    private long expectedAt;
    private long lastReport;

    public TutorialLagMonitor(LongSupplier clock, Consumer<String> output,
            Supplier<Map<Thread, StackTraceElement[]>> stacks) {
        this.clock = clock; this.output = output; this.stacks = stacks; expectedAt = clock.getAsLong();
    }

    public synchronized void beginLoop() {
        if (!running) return;
        inLoop = true; expectedAt = clock.getAsLong(); reported = false;
    }

    public synchronized void endLoop(int delayMillis) {
        if (!running) return;
        inLoop = false;
        expectedAt = clock.getAsLong() + TimeUnit.MILLISECONDS.toNanos(Math.max(0, delayMillis));
        reported = false;
    }

    public void check() {
        String phase; long overdue;
        synchronized (this) {
            long now = clock.getAsLong();
            if (!running || now - expectedAt < LIMIT || (reported && now - lastReport < LIMIT)) return;
            overdue = TimeUnit.NANOSECONDS.toMillis(now - expectedAt);
            phase = inLoop ? "inside_script_loop" : "waiting_for_scheduler";
            lastReport = now; reported = true;
        }
        output.accept("TI_LAG phase=" + phase + " overdue_ms=" + overdue);
        // Only dump the client and AWT threads
        stacks.get().forEach((thread, stack) -> {
            String name = thread.getName();
            if (!name.equals("Client") && !name.equals("AWT-Windows") && !name.startsWith("AWT-EventQueue")) return;
            StringBuilder report = new StringBuilder("TI_LAG thread=").append(name)
                    .append(" state=").append(thread.getState());
            for (StackTraceElement frame : stack) report.append("\n  ").append(frame);
            output.accept(report.toString());
        });
    }

    public synchronized void start() {
        if (!running || executor != null) return;
        executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "tutorial-lag-monitor");
            thread.setDaemon(true);
            return thread;
        });
        executor.scheduleWithFixedDelay(() -> {
            try { check(); } catch (RuntimeException error) {
                output.accept("TI_LAG monitor_error=" + error.getClass().getSimpleName());
            }
        }, 1_000, 1_000, TimeUnit.MILLISECONDS);
    }

    @Override public synchronized void close() {
        running = false;
        if (executor != null) { executor.shutdownNow(); executor = null; }
    }
}
