package calderia.loli.ui.launcher.callbacks;

/**
 * Looks up a translated text by key, with its arguments filled in.
 */
public interface TranslationProvider {
    String tr(String key, Object... args);
}
