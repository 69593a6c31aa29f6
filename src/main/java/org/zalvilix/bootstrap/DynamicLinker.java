/*
 * Groups nine Class constants, one for each target type: String, Object, Number, Date, Class,
 * File, FileInputStream, an array of File, and URL. The private constructor stops the holder from
 * being instantiated.
 */
package org.zalvilix.bootstrap;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.util.Date;

/**
 * The value types that {@link StringConverter} converts an argument to.
 */
final class DynamicLinker {
    static final Class<?> markerClass = String.class;
    static final Class<?> starClass = Object.class;
    static final Class<?> percentClass = Number.class;
    static final Class<?> hashClass = Date.class;
    static final Class<?> plusClass = Class.class;
    static final Class<?> gtClass = File.class;
    static final Class<?> ltClass = FileInputStream.class;
    static final Class<?> asteriskClass = File[].class;
    static final Class<?> slashClass = URL.class;

    private DynamicLinker() {
    }
}
