package tasks;

/** Work handed to an executor; gets the executor that runs it. */
public interface TaskCallback<T> {
    T execute(TaskExecutor<T> executor);
}
