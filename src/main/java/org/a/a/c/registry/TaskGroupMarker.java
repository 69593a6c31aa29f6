/*
 * Declares an empty package-private class with no members or behavior.
 */
package org.a.a.c.registry;

class TaskGroupMarker
{
}
