package org.evdanor.escape;

import java.lang.annotation.Annotation;
import org.ralsarex.dynamic.BuilderStyle;

/**
 * The style {@link AnnotationUtil} formats an annotation in: {@code @Type(name=value, ...)}, named by its
 * annotation type instead of its proxy class.
 */
class AnnotationToStringStyle extends BuilderStyle {

    AnnotationToStringStyle() {
        setUseShortClassName(true);
        setUseIdentityHashCode(false);
        setContentStart("(");
        setContentEnd(")");
        setFieldSeparator(", ");
    }

    @Override
    protected String getShortClassName(final Class<?> type) {
        // A proxy's class name is generated, so the first annotation interface supplies the name,
        // fully qualified.
        for (final Class<?> implemented : type.getInterfaces()) {
            if (Annotation.class.isAssignableFrom(implemented)) {
                return "@" + implemented.getName();
            }
        }
        // No annotation interface: no class name is printed.
        return "";
    }
}
