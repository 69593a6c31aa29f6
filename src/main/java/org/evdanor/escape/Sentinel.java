package org.evdanor.escape;

/**
 * The kind of {@link ObjectUtils#EMPTY}: an object that stands for null where null has another meaning.
 */
public class Sentinel {

    /**
     * Package-private: only this package can create or subclass sentinels.
     */
    Sentinel() {
    }
}
