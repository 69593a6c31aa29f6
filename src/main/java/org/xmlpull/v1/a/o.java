package org.xmlpull.v1.a;

/**
 * A node that writes itself to a serializer.
 */
public interface o {

    /**
     * The target is typed as org.xmlpull.v1.d_2, not the XmlSerializer interface.
     */
    void a(org.xmlpull.v1.d_2 serializer);
}
