package com.lantelio.spi;

/**
 * An object that produces localized text.
 */
public interface Translate {

    /**
     * Returns the localized text for the given key, whose untranslated text is defaultText.
     */
    public String textOf(String key, String defaultText);
}
