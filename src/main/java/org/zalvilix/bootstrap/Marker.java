/*
 * Declares an empty package-private class that has no members and no behavior.
 */
package org.zalvilix.bootstrap;

class Marker {
}
