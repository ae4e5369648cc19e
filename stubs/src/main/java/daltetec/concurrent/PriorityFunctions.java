// Stand-in for the host application that loads this plug-in: work items tagged with the task they belong to.
package daltetec.concurrent;

public class PriorityFunctions {

    public static class PriorityRunnable implements Runnable {

        private final Runnable runnable;
        private final String taskId;

        public PriorityRunnable(Runnable runnable, String taskId) {
            this.runnable = runnable;
            this.taskId = taskId;
        }

        @Override
        public void run() {
            runnable.run();
        }
    }
}
