package org.xmlpull.v1.d;

/**
 * The parser factory the serializer wrapper keeps to make the parser it reads fragments with.
 */
public class b_2 extends org.xmlpull.v1.ParserFactoryLoader {
}
