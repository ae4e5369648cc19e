// Stand-in for the host application that loads this plug-in: a future whose cancel also cancels the futures it was created with.
package daltetec.async;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class MultiCancelCompletableFuture<T> extends CompletableFuture<T> implements ICompletableFuture<T> {

    private final List<CompletableFuture<?>> others;

    private MultiCancelCompletableFuture(List<CompletableFuture<?>> others) {
        this.others = others;
    }

    /** A future that completes as main does; cancelling it cancels main and the others too. */
    public static <T> MultiCancelCompletableFuture<T> create(CompletableFuture<T> main, CompletableFuture<?>... others) {
        List<CompletableFuture<?>> cancelled = new ArrayList<>(Arrays.asList(others));
        cancelled.add(main);
        MultiCancelCompletableFuture<T> future = new MultiCancelCompletableFuture<>(cancelled);
        main.whenComplete((value, error) -> {
            if (error != null) {
                future.completeExceptionally(error);
            } else {
                future.complete(value);
            }
        });
        return future;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        boolean cancelled = super.cancel(mayInterruptIfRunning);
        others.forEach(other -> other.cancel(mayInterruptIfRunning));
        return cancelled;
    }
}
