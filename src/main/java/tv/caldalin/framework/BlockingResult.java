package tv.caldalin.framework;

/**
 * Runs a producer, possibly on another thread via an executor, and blocks the caller until the
 * value is ready.
 */
public class BlockingResult<T> {
  public interface Producer<U> {
    U run();
  }

  public interface TaskExecutor {
    boolean shouldRunDirectly();
    void execute(Runnable runnable);
  }

  public static class ArrayHolder<E> {
    public final E[] items;
    ArrayHolder(E[] items) {
      this.items = items;
    }
  }

  private final Runnable task;
  private T result;
  private boolean done;

  BlockingResult(final Producer<T> producer) {
    task = new Runnable() {
      public void run() {
        result = producer.run();
        // Inside the anonymous class, this is the Runnable, i.e. task, the same monitor getResult
        // waits on.
        synchronized (this) {
          done = true;
          this.notify();
        }
      }
    };
  }

  // Runs the task directly or through the executor and waits until it has finished.
  T getResult(TaskExecutor executor) {
    // Holding the task monitor serialises concurrent getResult calls. wait releases it so run can
    // set done.
    synchronized (task) {
      done = false;
      if (executor.shouldRunDirectly()) {
        // Runs on the calling thread instead of going through execute.
        task.run();
        return result;
      }
      executor.execute(task);
      try {
        // If interrupted, waiting stops, the interrupt is kept for the caller and the current
        // result is returned, possibly from an earlier call.
        while (!done) {
          task.wait(10);
        }
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
    return result;
  }
}
