/*
 * Closes a resource without letting a close failure replace an exception that is already being
 * handled.
 */
package closing;

import exceptions.ExceptionUtils;

import java.io.Closeable;

public abstract class Closeables {
    /**
     * A null closeable does nothing. With no pending exception, a close failure is thrown as it
     * is, checked or not. With one, the close failure is attached to it as suppressed and nothing
     * is thrown.
     */
    public static final void closeAndSuppress(Closeable closeable, Throwable exception) {
        try {
            if (closeable != null) {
                if (exception == null) {
                    closeable.close();
                } else {
                    try {
                        closeable.close();
                    } catch (Throwable closeException) {
                        ExceptionUtils.addSuppressed(exception, closeException);
                    }

                }
            }
        } catch (Throwable thrown) {
            // sneakyThrow never returns; the throw keyword only tells the compiler that this path
            // ends.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
