// Stand-in for the host application that loads this plug-in: a future of the host's engines, with helpers that unwrap future failures.
package daltetec.async;

import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public interface ICompletableFuture<T> extends Future<T> {

    /** The first cause that is not a CompletionException. */
    static Throwable unwrapCompletionException(Throwable e) {
        while (e instanceof CompletionException && e.getCause() != null) {
            e = e.getCause();
        }
        return e;
    }

    /** The first cause that is not an ExecutionException. */
    static Throwable unwrapExecutionException(Throwable e) {
        while (e instanceof ExecutionException && e.getCause() != null) {
            e = e.getCause();
        }
        return e;
    }

    /** The first cause that is neither a CompletionException nor an ExecutionException. */
    static Throwable unwrapFutureRelatedExceptions(Throwable e) {
        while ((e instanceof CompletionException || e instanceof ExecutionException) && e.getCause() != null) {
            e = e.getCause();
        }
        return e;
    }
}
