package closing;

import exceptions.ExceptionUtils;

import java.io.Closeable;

public abstract class Closeables {
    /**
     * Closes the resource if not null. When an exception is already in flight, a failure in close
     * is added to it as suppressed and does not replace it.
     */
    public static final void closeAndSuppress(Closeable $this$closeAndSuppress, Throwable exception) {
        try {
            if ($this$closeAndSuppress != null) {
                if (exception == null) {
                    $this$closeAndSuppress.close();
                } else {
                    try {
                        $this$closeAndSuppress.close();
                    } catch (Throwable closeException) {
                        ExceptionUtils.addSuppressed(exception, closeException);
                    }

                }
            }
        } catch (Throwable thrown) {
            // Whatever close throws is rethrown unchanged, checked exceptions included, without
            // being wrapped.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
