/*
 * Closes an AutoCloseable while keeping the first failure primary. If a cause is already in
 * flight, a failure from close is attached to it as suppressed. With no cause, a close failure
 * propagates unchanged, checked exceptions included, via sneakyThrow. A null closeable does
 * nothing.
 */
package closeable;

import exceptions.ExceptionHelper;

public abstract class Closeables {
   public static final void closeWithSuppressed(AutoCloseable closeable, Throwable cause) {
      try {
         if(closeable != null) {
            if(cause == null) {
               closeable.close();
            } else {
               try {
                  closeable.close();
               } catch (Throwable closeException) {
                  // The cause is not rethrown here. The caller stays responsible for throwing it.
                  ExceptionHelper.addSuppressed(cause, closeException);
               }
            }
         }
      } catch (Throwable thrown) {
         // Rethrows the close failure as is. The RuntimeException return type only lets this be
         // written as a throw statement.
         throw sneakyThrow(thrown);
      }
   }

   // Rethrows any throwable without having to declare checked exceptions
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
