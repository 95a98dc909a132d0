/*
 * Writes any uncaught exception, with its thread's name and its stack trace, through the app's
 * Log.e, then passes it on to the default handler that was in place when this one was built. The
 * constructor only reads the current default; installing the instance is left to the caller.
 */
package uk.co.jallaren.harrypotterclock;

class UnexpectedExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler previousHandler;

    UnexpectedExceptionHandler() {
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        if (handler instanceof UnexpectedExceptionHandler) {
            // a later start takes the place of the earlier one, so nothing is logged twice
            handler = ((UnexpectedExceptionHandler) handler).previousHandler;
        }
        previousHandler = handler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.e("Uncaught exception in thread " + thread.getName() + ": " + android.util.Log.getStackTraceString(ex));
        // When no default handler was set beforehand, the exception is only logged.
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, ex);
        }
    }
}
