// Stand-in for the server API: runs each task on the tick its delay has passed.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public final class BukkitScheduler {
    private record Task(int id, JavaPlugin plugin, Runnable runnable, long dueTick) {}

    private final List<Task> pending = new ArrayList<>();
    private long currentTick;
    private int nextId = 1;

    public int scheduleSyncDelayedTask(JavaPlugin plugin, Runnable task, long delay) {
        Task scheduled = new Task(nextId++, plugin, task, currentTick + delay);
        pending.add(scheduled);
        return scheduled.id();
    }

    public void cancelTasks(JavaPlugin plugin) {
        pending.removeIf(task -> task.plugin() == plugin);
    }

    public boolean hasPending() {
        return !pending.isEmpty();
    }

    public long getCurrentTick() {
        return currentTick;
    }

    /** Advances one tick and runs, in the order scheduled, each task that is due. */
    public void tick() {
        currentTick++;
        List<Task> due = pending.stream().filter(task -> task.dueTick() <= currentTick).toList();
        pending.removeAll(due);
        due.forEach(task -> task.runnable().run());
    }
}
