/*
 * The reflected type passed to the constructor is stored once and handed back unchanged by every
 * getType call.
 */
package org.evdanor.escape.core.reflect;

import java.lang.reflect.Type;

final class SimpleTypeProvider implements TypeProvider {
    final Type type;

    SimpleTypeProvider(Type type) {
        this.type = type;
    }

    @Override
    public Type getType() {
        return type;
    }
}
