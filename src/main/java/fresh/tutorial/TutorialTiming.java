package fresh.tutorial;

import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

public final class TutorialTiming {
    private final LongSupplier clock;
    private final Consumer<String> output;
    private final String run = UUID.randomUUID().toString();
    private final long started;
    private long stageAt;
    private long issuedAt;
    private long lastWarning;
    private int stage = -1;
    private int repeats;
    private String issued = "";
    private String status = "";
    private boolean hasIssued;
    private boolean finished;

    public TutorialTiming(LongSupplier clock, Consumer<String> output) {
        this.clock = clock;
        this.output = output;
        started = clock.getAsLong();
        emit("start", -1, 0, 0, "");
    }

    private long ms(long nanos) { return Math.max(0, nanos / 1_000_000); }

    private void emit(String event, int stage, long stageMs, long actionMs, String detail) {
        output.accept("TI_TIMING run=" + run +
                " event=" + event +
                " elapsed_ms=" + ms(clock.getAsLong() - started) +
                " stage=" + stage +
                " duration_ms=" + stageMs +
                " gap_ms=" + actionMs +
                " repeats=" + repeats +
                " detail=" + detail.replace('\n', ' ').replace('\r', ' '));
    }

    public void stage(int value) {
        if (value == stage) return;
        long now = clock.getAsLong();
        if (stage >= 0) emit("stage_end", stage, ms(now - stageAt), 0, "next_stage=" + value);
        stage = value;
        stageAt = now;
        lastWarning = now;
        repeats = 0;
        emit("stage_start", value, 0, hasIssued ? ms(now - issuedAt) : 0, "");
    }

    public void issued(int value, String key) {
        long now = clock.getAsLong();
        repeats = hasIssued && key.equals(issued) ? repeats + 1 : 1;
        emit("issued", value, ms(now - stageAt), hasIssued ? ms(now - issuedAt) : 0, key);
        issued = key;
        issuedAt = now;
        hasIssued = true;
    }

    public void observe(int value, String next) {
        long now = clock.getAsLong();
        if (!next.equals(status)) {
            status = next;
            emit("observed", value, ms(now - stageAt), hasIssued ? ms(now - issuedAt) : 0, next);
        }
        // Report a possible stall at most every 15 seconds
        if (value >= 0 && value < 1000 && ms(now - stageAt) >= 15_000 && ms(now - lastWarning) >= 15_000) {
            lastWarning = now;
            emit("stall_check", value, ms(now - stageAt), hasIssued ? ms(now - issuedAt) : 0, next);
        }
    }

    public void finish(int value, String reason) {
        if (finished) return;
        finished = true;
        emit("finish", value, ms(clock.getAsLong() - started),
                hasIssued ? ms(clock.getAsLong() - issuedAt) : 0, reason);
    }
}
