// Stand-in for the Paper API (stubs/): the server's tick counter and task scheduler.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

public final class BukkitScheduler {
    private static final class Task {
        long due;
        final long period;
        final Runnable run;

        Task(long due, long period, Runnable run) {
            this.due = due;
            this.period = period;
            this.run = run;
        }
    }

    private final List<Task> tasks = new ArrayList<>();
    private int tick;

    public int getCurrentTick() {
        return tick;
    }

    /** Advances n ticks one at a time, running each tick's due tasks in order of scheduling. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            tick++;
            for (Task t : List.copyOf(tasks)) {
                if (t.due == tick) {
                    if (t.period > 0) {
                        t.due += t.period;
                    } else {
                        tasks.remove(t);
                    }
                    t.run.run();
                }
            }
        }
    }

    /** Runs the task at the next tick. */
    public void runTask(Plugin plugin, Runnable task) {
        runTaskLater(plugin, task, 1);
    }

    public void runTaskLater(Plugin plugin, Runnable task, long delay) {
        runTaskTimer(plugin, task, delay, 0);
    }

    /** Runs the task after delay ticks, then every period ticks (once when period is 0). */
    public void runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        tasks.add(new Task(tick + Math.max(1, delay), period, task));
    }
}
