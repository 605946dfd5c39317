package calderia.loli.ui.launcher.callbacks;

/**
 * Turns an error into the short text a dialog shows.
 */
public interface ExceptionSummaryProvider {
    String summarizeException(Throwable error);
}
