// Stand-in for the Paper server (the host that loads the plug-in): a small working replacement written for IxlezaCosmetic, not the real library.
package stubserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/** Runs tasks on the main thread, tick by tick; tasks may be added from any thread. */
final class StandInScheduler implements BukkitScheduler {
    private final AtomicInteger ids = new AtomicInteger();
    private final Queue<Task> incoming = new ConcurrentLinkedQueue<>();
    private final List<Task> tasks = new ArrayList<>();
    private volatile long currentTick;

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskTimer(plugin, task, 0L, -1L);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable runnable, long delay, long period) {
        if (!plugin.isEnabled()) {
            throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
        }
        Task task = new Task(ids.incrementAndGet(), plugin, runnable, currentTick + Math.max(1L, delay), period);
        incoming.add(task);
        return task;
    }

    /** Runs one tick: every task that is due, in the order they were added. */
    void tick() {
        currentTick++;
        for (Task task; (task = incoming.poll()) != null; ) {
            tasks.add(task);
        }
        List<Task> due = new ArrayList<>();
        for (Task task : tasks) {
            if (task.nextRun <= currentTick) {
                due.add(task);
            }
        }
        due.sort(Comparator.comparingInt(Task::getTaskId));
        for (Task task : due) {
            if (task.cancelled) {
                continue;
            }
            // A period of 0 or less runs the task only once in this stub; CraftBukkit's scheduler
            // treats a period of exactly 0 as 1 and repeats the task every tick.
            if (task.period > 0) {
                task.nextRun = currentTick + task.period;
            } else {
                task.cancelled = true;
            }
            try {
                task.runnable.run();
            } catch (Throwable throwable) {
                task.owner.getLogger().log(java.util.logging.Level.WARNING,
                        "Task #" + task.id + " for " + task.owner.getName() + " generated an exception", throwable);
            }
        }
        tasks.removeIf(task -> task.cancelled);
    }

    void cancelTasks(Plugin plugin) {
        for (Task task : incoming) {
            if (task.owner == plugin) {
                task.cancelled = true;
            }
        }
        for (Task task : tasks) {
            if (task.owner == plugin) {
                task.cancelled = true;
            }
        }
    }

    private static final class Task implements BukkitTask {
        private final int id;
        private final Plugin owner;
        private final Runnable runnable;
        private final long period;
        private volatile long nextRun;
        private volatile boolean cancelled;

        private Task(int id, Plugin owner, Runnable runnable, long nextRun, long period) {
            this.id = id;
            this.owner = owner;
            this.runnable = runnable;
            this.nextRun = nextRun;
            this.period = period;
        }

        @Override
        public int getTaskId() {
            return id;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }
}
