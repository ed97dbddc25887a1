package com.lantelio.spi;

/**
 * Interface to retrieve application properties.
 */
public interface PropertySource {
    /**
     * Returns the value of the named property.
     */
    public String getStringProperty(String what);
}
