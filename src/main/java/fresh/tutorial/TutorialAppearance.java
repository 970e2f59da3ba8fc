package fresh.tutorial;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.IntPredicate;

public final class TutorialAppearance {
    private final int[] plan;
    private int position;
    private int misses;

    public TutorialAppearance(int[] steps) {
        plan = steps.clone();
    }

    public static TutorialAppearance random() {
        int[] ids = {44498960, 44498968, 44498980, 44498991, 44498995, 44498999};
        List<Integer> values = new ArrayList<>();
        for (int id : ids) {
            for (int i = ThreadLocalRandom.current().nextInt(1, 3); i > 0; i--) {
                values.add(id);
            }
        }
        return new TutorialAppearance(values.stream().mapToInt(Integer::intValue).toArray());
    }

    public boolean finished() {
        return position >= plan.length;
    }

    public boolean step(IntPredicate click) {
        if (finished()) {
            return false;
        }
        boolean accepted = click.test(plan[position]);
        // Move on after a success or after three misses on the same step
        if (accepted || ++misses >= 3) {
            position++;
            misses = 0;
        }
        return accepted;
    }
}
