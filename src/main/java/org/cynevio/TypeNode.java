/*
 * Holds a named node with a class and a list of child values, and renders it as text. Each of the
 * 24 invoking helpers, from building the child list to each step of toString, calls through a call
 * site linked on first use. A helper reads its slot in the shared CallLinkage table. If the slot
 * is empty, it runs a bootstrap handle through CallLinkage.createSite and stores the site or the
 * error. It then invokes the site's target with invokeExact. bootstrap decodes the key, using a
 * stream seeded from the site name, into an owner class, method name and descriptor, and binds
 * that method as a constant call site.
 */
package org.cynevio;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * A NamedValue whose value is its child list; the type field is reported by getType and rendered
 * by toString.
 */
public final class TypeNode extends NamedValue {
    private final Class<? extends NamedValue> type;
    /**
     * Set once in the constructor from the result of toChildList; getChildren and getValue both
     * return this same reference.
     */
    private final List<NamedValue> children;

    /**
     * The name goes to NamedValue, and children passes through toChildList. The first construction
     * therefore links slot 0, and a linkage failure there surfaces as an error from this
     * constructor.
     */
    public TypeNode(String name, Class<? extends NamedValue> type, List<NamedValue> children) {
        super(name);
        this.type = type;
        this.children = toChildList(children);
    }

    public Class<? extends NamedValue> getType() {
        return type;
    }

    public List<NamedValue> getChildren() {
        return children;
    }

    @Override
    public String toString() {
        String name = getName();
        // childText stays empty when the name is null or sameText matches it against an empty
        // string literal. The null test runs first, so a null name never reaches the linked
        // comparison. Otherwise nested helpers, read innermost first, build childText on a fresh
        // builder: appendOpen, appendName with the name, appendClose, then textOf turns the
        // builder into a String.
        String childText = name == null || sameText(name, "") ? "" : textOf(appendClose(appendName(appendOpen(new StringBuilder(), StringCipher.decryptString("")), getName()), StringCipher.decryptString("")));
        StringBuilder builder = new StringBuilder();
        // The header is built on its own builder by a chain read from the inside out. The order is
        // appendHeader, appendLabel with childText, appendIndent, appendCount with the child
        // count, appendSuffix, appendPrefix with classText of the type, then appendSeparator.
        // textOfChain yields the String and appendTo adds it to builder; reordering the nesting
        // reorders the pieces.
        appendTo(builder, textOfChain(appendSeparator(appendPrefix(appendSuffix(appendCount(appendIndent(appendLabel(appendHeader(new StringBuilder(), StringCipher.decryptString("")), childText), StringCipher.decryptString("")), children.size()), StringCipher.decryptString("")), classText(type)), StringCipher.decryptString(""))));
        // Each child gets its own temporary builder. appendEntryOpen runs first, then
        // appendEntryStart with the child's toString passed through replaceText, then
        // appendEntryEnd; entryText converts the result and appendEntry adds it to builder. A
        // child that is itself a TypeNode renders recursively.
        for (NamedValue child : children) {
            appendEntry(builder, entryText(appendEntryEnd(appendEntryStart(appendEntryOpen(new StringBuilder(), StringCipher.decryptString("")), replaceText(child.toString(), StringCipher.decryptString(""), StringCipher.decryptString(""))), StringCipher.decryptString(""))));
        }
        // Runs once after the loop, so with no children only the header and this end piece are
        // added.
        appendEnd(builder, StringCipher.decryptString(""));
        return resultText(builder);
    }

    @Override
    public Object getValue() {
        // Same list object as getChildren returns; nothing is copied here.
        return getChildren();
    }

    // Decodes the owner class, method name and descriptor from the key and links a constant call site to that method.
    private static Object bootstrap(java.lang.invoke.MethodHandles.Lookup lookup, String text, java.lang.invoke.MethodType type, String key) {
        // nowhere receives the adapted handle, and issue keeps the exception so the failure is
        // reported after the loop.
        Object nowhere = null;
        int child = 0;
        Exception issue = null;
        // child is set to 2 as the first step of the try, so the body runs exactly once whether
        // linking succeeds or throws.
        while (child == 0) {
            try {
                child = 2;
                int w = 0;
                int x = 0;
                int y = 0;
                int z = 0;
                // Four 32-bit words are packed from the first eight chars of text, low char first.
                // Chars 0x41 and 0x42 at indexes 0 and 1 give keys[0] = 0x00420041. A text shorter
                // than eight chars throws ArrayIndexOutOfBoundsException, which ends as
                // BootstrapMethodError.
                int[] keys = new int[4];
                char[] value = text.toCharArray();
                keys[0] = value[1] << 16 | value[0];
                keys[1] = value[3] << 16 | value[2];
                keys[2] = value[5] << 16 | value[4];
                keys[3] = value[7] << 16 | value[6];
                // class_ starts as the key's chars and is decoded in place, so after the loop it
                // holds the layout read below.
                char[] class_ = key.toCharArray();
                int count = class_.length;
                // Every eight chars, the state w, x, y and z is advanced by 48 mixing rounds, so
                // chars 0, 8, 16 and so on each start a new block. All arithmetic wraps on int
                // overflow.
                for (int cycle = 0; cycle < count; cycle++) {
                    if (cycle % 8 == 0) {
                        for (int vector = 0; vector <= 47; vector++) {
                            x += w + (w << 6 ^ w >> 8) + (keys[vector % 4] + vector);
                            w += x + (x << 6 ^ x >> 8) + (keys[vector % 4] + vector);
                            z += y + (y << 6 ^ y >> 8) + (keys[vector % 4] + vector);
                            y += z + (z << 6 ^ z >> 8) + (keys[vector % 4] + vector);
                        }
                    }
                    // Each char is XORed with 16 bits of state. Positions 0 and 4 use the high
                    // half of w, and 2 and 6 the high half of y. Positions 1, 3, 5 and 7 use x or
                    // z, and the char cast keeps only the low 16 bits.
                    switch (cycle % 8) {
                        case 0 -> class_[cycle] = (char) (w >> 16 ^ class_[cycle]);
                        case 1 -> class_[cycle] = (char) (x ^ class_[cycle]);
                        case 2 -> class_[cycle] = (char) (y >> 16 ^ class_[cycle]);
                        case 3 -> class_[cycle] = (char) (z ^ class_[cycle]);
                        case 4 -> class_[cycle] = (char) (w >> 16 ^ class_[cycle]);
                        case 5 -> class_[cycle] = (char) (x ^ class_[cycle]);
                        case 6 -> class_[cycle] = (char) (y >> 16 ^ class_[cycle]);
                        case 7 -> class_[cycle] = (char) (z ^ class_[cycle]);
                        default -> {
                        }
                    }
                }
                // Decoded layout: char 0 selects static or virtual lookup, and char 1 is the owner
                // name length L, with the name at indexes 2 to L+1. Char L+2 is the method name
                // length M, with the name starting at L+3, and the rest is the descriptor. With L
                // = 5, M = 3 and 20 chars, the method name spans 8 to 10 and the descriptor starts
                // at 11 with length 9.
                Class<?> owner = Class.forName(new String(class_, 2, class_[1]));
                // The marker char tested here picks findStatic; any other value picks findVirtual,
                // whose handle takes the receiver as its first parameter. Both resolve the
                // descriptor with TypeNode's class loader.
                MethodHandle handle = class_[0] == '\u00b8'
                        ? lookup.findStatic(
                            owner,
                            new String(class_, class_[1] + 3, class_[class_[1] + 2]),
                            MethodType.fromMethodDescriptorString(
                                new String(
                                    class_,
                                    class_[1] + class_[class_[1] + 2] + 3,
                                    class_.length - (class_[1] + class_[class_[1] + 2] + 3)
                                ),
                                TypeNode.class.getClassLoader()
                            )
                        )
                        : lookup.findVirtual(
                            owner,
                            new String(class_, class_[1] + 3, class_[class_[1] + 2]),
                            MethodType.fromMethodDescriptorString(
                                new String(
                                    class_,
                                    class_[1] + class_[class_[1] + 2] + 3,
                                    class_.length - (class_[1] + class_[class_[1] + 2] + 3)
                                ),
                                TypeNode.class.getClassLoader()
                            )
                        );
                // asType adapts the found handle to the call-site type, for example widening a
                // receiver to Object. An incompatible type throws WrongMethodTypeException, which
                // is caught like any other failure.
                nowhere = handle.asType(type);
            } catch (Exception problem) {
                issue = problem;
            }
        }
        // Any failure becomes a BootstrapMethodError without the caught exception as its cause,
        // and the calling helper then caches that error in its slot.
        if (issue != null) {
            throw new BootstrapMethodError();
        }
        // A constant site never relinks, so each slot binds one target for as long as the class
        // stays loaded.
        return new ConstantCallSite((MethodHandle) nowhere);
    }

    /**
     * Slot 0, typed (Object)List. As in every helper below, a null slot means not yet linked and
     * createSite runs the bootstrap. A LinkageError, including the BootstrapMethodError createSite
     * throws, is stored so later calls rethrow it instead of retrying.
     */
    private static List toChildList(Object value) {
        CallLinkage link = CallLinkage.cells.get(0);
        if (link == null) {
            try {
                link = CallLinkage.keep(
                    0,
                    CallLinkage.createSite(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        listType(),
                        ""
                    ),
                    null
                );
            } catch (LinkageError error) {
                link = CallLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the static call shape to match listType exactly: the argument is
            // declared Object and the result is cast to List. Changing either throws
            // WrongMethodTypeException.
            return (List) ((CallSite) link.get()).getTarget().invokeExact(value);
        } catch (Throwable e) {
            // rethrow passes any Throwable from the target through unchanged, checked ones
            // included, without wrapping.
            throw CallLinkage.<RuntimeException>rethrow(e);
        }
    }

    /**
     * Slot 1 holds the handle every helper passes to createSite: a static TypeNode method looked
     * up with the bootstrapType signature. A ReflectiveOperationException is turned into a
     * matching LinkageError by failure and cached. A failed lookup makes each helper's first link
     * fail with that error, which the helper then caches in its own slot.
     */
    private static MethodHandle bootstrapHandle() {
        CallLinkage link = CallLinkage.cells.get(1);
        if (link == null) {
            try {
                link = CallLinkage.keep(
                    1,
                    MethodHandles.lookup().findStatic(
                        TypeNode.class,
                        "",
                        bootstrapType()
                    ),
                    null
                );
            } catch (ReflectiveOperationException e) {
                link = CallLinkage.keep(1, null, CallLinkage.failure(e));
            } catch (LinkageError error) {
                link = CallLinkage.keep(1, null, error);
            }
        }
        // Throws the cached error if the lookup failed, otherwise returns the handle.
        return (MethodHandle) link.get();
    }

    /**
     * Matches bootstrap's parameters (lookup, site name, site type, key) and its Object return.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[]{
            MethodHandles.Lookup.class,
            String.class,
            MethodType.class,
            String.class
        });
    }

    /**
     * Site type for slot 0; it must agree with the invokeExact shape in toChildList.
     */
    private static MethodType listType() {
        return MethodType.methodType(List.class, new Class<?>[]{Object.class});
    }

    /**
     * Slot 2, typed (Object, Object)boolean; the boolean cast on the result is what makes
     * invokeExact's return type match sameTextType.
     */
    private static boolean sameText(Object left, Object right) {
        CallLinkage link = CallLinkage.cells.get(2);
        if (link == null) {
            try {
                link = CallLinkage.keep(
                    2,
                    CallLinkage.createSite(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        sameTextType(),
                        ""
                    ),
                    null
                );
            } catch (LinkageError error) {
                link = CallLinkage.keep(2, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) link.get()).getTarget().invokeExact(left, right);
        } catch (Throwable e) {
            throw CallLinkage.<RuntimeException>rethrow(e);
        }
    }

    private static MethodType sameTextType() {
        return MethodType.methodType(boolean.class, new Class<?>[]{Object.class, Object.class});
    }

    /**
     * Slot 3, one Object in and a String out. stringType is also used by slots 8, 16, 18 and 24,
     * but each slot links its own site.
     */
    private static String textOf(Object value) {
        CallLinkage link = CallLinkage.cells.get(3);
        if (link == null) {
            try {
                link = CallLinkage.keep(
                    3,
                    CallLinkage.createSite(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        stringType(),
                        ""
                    ),
                    null
                );
            } catch (LinkageError error) {
                link = CallLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(value);
        } catch (Throwable e) {
            throw CallLinkage.<RuntimeException>rethrow(e);
        }
    }

    private static MethodType stringType() {
        return MethodType.methodType(String.class, new Class<?>[]{Object.class});
    }

    /**
     * Slot 4. Like every (Object, Object)StringBuilder helper, the target is declared Object, so a
     * StringBuilder argument still matches appendType for invokeExact. The result feeds the
     * enclosing call.
     */
    private static StringBuilder appendClose(Object target, Object value) {
        CallLinkage link = CallLinkage.cells.get(4);
        if (link == null) {
            try {
                link = CallLinkage.keep(
                    4,
                    CallLinkage.createSite(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        appendType(),
                        ""
                    ),
                    null
                );
            } catch (LinkageError error) {
                link = CallLinkage.keep(4, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) link.get()).getTarget().invokeExact(target, value);
        } catch (Throwable e) {
            throw CallLinkage.<RuntimeException>rethrow(e);
        }
    }

    /**
     * Shared by slots 4 to 7, 9 to 11, 13 to 15, 17, 19 to 21 and 23; a helper with other
     * parameter types needs its own MethodType, as appendCount does.
     */
    private static MethodType appendType() {
        return MethodType.methodType(StringBuilder.class, new Class<?>[]{Object.class, Object.class});
    }

    /**
     * Slot 5, which receives the node name while childText is built.
     */
    private static StringBuilder appendName(Object target, Object value) {
        CallLinkage link = CallLinkage.cells.get(5);
        if (link == null) {
            try {
                link = CallLinkage.keep(
                    5,
                    CallLinkage.createSite(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        appendType(),
                        ""
                    ),
                    null
                );
            } catch (LinkageError error) {
                link = CallLinkage.keep(5, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) link.get()).getTarget().invokeExact(target, value);
        } catch (Throwable e) {
            throw CallLinkage.<RuntimeException>rethrow(e);
        }
    }

    /**
     * Slot 6, the first step of childText on a fresh builder.
     */
    private static StringBuilder appendOpen(Object target, Object value) {
        CallLinkage link = CallLinkage.cells.get(6);
        if (link == null) {
            try {
                link = CallLinkage.keep(
                    6,
                    CallLinkage.createSite(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        appendType(),
                        ""
                    ),
                    null
                );
            } catch (LinkageError error) {
                link = CallLinkage.keep(6, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) link.get()).getTarget().invokeExact(target, value);
        } catch (Throwable e) {
            throw CallLinkage.<RuntimeException>rethrow(e);
        }
    }

    /**
     * Slot 7, the step that adds the finished header text to the main builder.
     */
    private static StringBuilder appendTo(Object target, Object value) {
        CallLinkage link = CallLinkage.cells.get(7);
        if (link == null) {
            try {
                link = CallLinkage.keep(
                    7,
                    CallLinkage.createSite(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        appendType(),
                        ""
                    ),
                    null
                );
            } catch (LinkageError error) {
                link = CallLinkage.keep(7, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) link.get()).getTarget().invokeExact(target, value);
        } catch (Throwable e) {
            throw CallLinkage.<RuntimeException>rethrow(e);
        }
    }

    /**
     * Slot 8, which converts the header builder to the String that appendTo adds.
     */
    private static String textOfChain(Object value) {
        CallLinkage link = CallLinkage.cells.get(8);
        if (link == null) {
            try {
                link = CallLinkage.keep(
                    8,
                    CallLinkage.createSite(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        stringType(),
                        ""
                    ),
                    null
                );
            } catch (LinkageError error) {
                link = CallLinkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(value);
        } catch (Throwable e) {
            throw CallLinkage.<RuntimeException>rethrow(e);
        }
    }

    /**
     * Slot 9, the outermost append of the header chain.
     */
    private static StringBuilder appendSeparator(Object target, Object value) {
        CallLinkage link = CallLinkage.cells.get(9);
        if (link == null) {
            try {
                link = CallLinkage.keep(
                    9,
                    CallLinkage.createSite(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        appendType(),
                        ""
                    ),
                    null
                );
            } catch (LinkageError error) {
                link = CallLinkage.keep(9, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) link.get()).getTarget().invokeExact(target, value);
        } catch (Throwable e) {
            throw CallLinkage.<RuntimeException>rethrow(e);
        }
    }

    /**
     * Slot 10, which receives classText of the node's type.
     */
    private static StringBuilder appendPrefix(Object target, Object value) {
        CallLinkage link = CallLinkage.cells.get(10);
        if (link == null) {
            try {
                link = CallLinkage.keep(
                    10,
                    CallLinkage.createSite(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        appendType(),
                        ""
                    ),
                    null
                );
            } catch (LinkageError error) {
                link = CallLinkage.keep(10, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) link.get()).getTarget().invokeExact(target, value);
        } catch (Throwable e) {
            throw CallLinkage.<RuntimeException>rethrow(e);
        }
    }

    /**
     * Slot 11, applied between appendCount and appendPrefix in the header chain.
     */
    private static StringBuilder appendSuffix(Object target, Object value) {
        CallLinkage link = CallLinkage.cells.get(11);
        if (link == null) {
            try {
                link = CallLinkage.keep(
                    11,
                    CallLinkage.createSite(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        appendType(),
                        ""
                    ),
                    null
                );
            } catch (LinkageError error) {
                link = CallLinkage.keep(11, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) link.get()).getTarget().invokeExact(target, value);
        } catch (Throwable e) {
            throw CallLinkage.<RuntimeException>rethrow(e);
        }
    }

    /**
     * Slot 12, the only append helper taking an int. The child count is passed unboxed to match
     * appendCountType, so passing an Integer here would break invokeExact.
     */
    private static StringBuilder appendCount(Object target, int value) {
        CallLinkage link = CallLinkage.cells.get(12);
        if (link == null) {
            try {
                link = CallLinkage.keep(
                    12,
                    CallLinkage.createSite(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        appendCountType(),
                        ""
                    ),
                    null
                );
            } catch (LinkageError error) {
                link = CallLinkage.keep(12, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) link.get()).getTarget().invokeExact(target, value);
        } catch (Throwable e) {
            throw CallLinkage.<RuntimeException>rethrow(e);
        }
    }

    private static MethodType appendCountType() {
        return MethodType.methodType(StringBuilder.class, new Class<?>[]{Object.class, int.class});
    }

    /**
     * Slot 13, applied after appendLabel in the header chain.
     */
    private static StringBuilder appendIndent(Object target, Object value) {
        CallLinkage link = CallLinkage.cells.get(13);
        if (link == null) {
            try {
                link = CallLinkage.keep(
                    13,
                    CallLinkage.createSite(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        appendType(),
                        ""
                    ),
                    null
                );
            } catch (LinkageError error) {
                link = CallLinkage.keep(13, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) link.get()).getTarget().invokeExact(target, value);
        } catch (Throwable e) {
            throw CallLinkage.<RuntimeException>rethrow(e);
        }
    }

    /**
     * Slot 14, which receives childText; that text is empty for an unnamed node.
     */
    private static StringBuilder appendLabel(Object target, Object value) {
        CallLinkage link = CallLinkage.cells.get(14);
        if (link == null) {
            try {
                link = CallLinkage.keep(
                    14,
                    CallLinkage.createSite(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        appendType(),
                        ""
                    ),
                    null
                );
            } catch (LinkageError error) {
                link = CallLinkage.keep(14, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) link.get()).getTarget().invokeExact(target, value);
        } catch (Throwable e) {
            throw CallLinkage.<RuntimeException>rethrow(e);
        }
    }

    /**
     * Slot 15, the innermost step of the header chain, applied to a fresh builder.
     */
    private static StringBuilder appendHeader(Object target, Object value) {
        CallLinkage link = CallLinkage.cells.get(15);
        if (link == null) {
            try {
                link = CallLinkage.keep(
                    15,
                    CallLinkage.createSite(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        appendType(),
                        ""
                    ),
                    null
                );
            } catch (LinkageError error) {
                link = CallLinkage.keep(15, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) link.get()).getTarget().invokeExact(target, value);
        } catch (Throwable e) {
            throw CallLinkage.<RuntimeException>rethrow(e);
        }
    }

    /**
     * Slot 16, given the Class object held in type, which reaches the linked target as it is.
     */
    private static String classText(Object value) {
        CallLinkage link = CallLinkage.cells.get(16);
        if (link == null) {
            try {
                link = CallLinkage.keep(
                    16,
                    CallLinkage.createSite(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        stringType(),
                        ""
                    ),
                    null
                );
            } catch (LinkageError error) {
                link = CallLinkage.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(value);
        } catch (Throwable e) {
            throw CallLinkage.<RuntimeException>rethrow(e);
        }
    }

    /**
     * Slot 17, which adds each child's finished text to the main builder, once per child in list
     * order.
     */
    private static StringBuilder appendEntry(Object target, Object value) {
        CallLinkage link = CallLinkage.cells.get(17);
        if (link == null) {
            try {
                link = CallLinkage.keep(
                    17,
                    CallLinkage.createSite(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        appendType(),
                        ""
                    ),
                    null
                );
            } catch (LinkageError error) {
                link = CallLinkage.keep(17, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) link.get()).getTarget().invokeExact(target, value);
        } catch (Throwable e) {
            throw CallLinkage.<RuntimeException>rethrow(e);
        }
    }

    /**
     * Slot 18, which converts a child's temporary builder to a String.
     */
    private static String entryText(Object value) {
        CallLinkage link = CallLinkage.cells.get(18);
        if (link == null) {
            try {
                link = CallLinkage.keep(
                    18,
                    CallLinkage.createSite(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        stringType(),
                        ""
                    ),
                    null
                );
            } catch (LinkageError error) {
                link = CallLinkage.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(value);
        } catch (Throwable e) {
            throw CallLinkage.<RuntimeException>rethrow(e);
        }
    }

    /**
     * Slot 19, the last append of the per-child chain.
     */
    private static StringBuilder appendEntryEnd(Object target, Object value) {
        CallLinkage link = CallLinkage.cells.get(19);
        if (link == null) {
            try {
                link = CallLinkage.keep(
                    19,
                    CallLinkage.createSite(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        appendType(),
                        ""
                    ),
                    null
                );
            } catch (LinkageError error) {
                link = CallLinkage.keep(19, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) link.get()).getTarget().invokeExact(target, value);
        } catch (Throwable e) {
            throw CallLinkage.<RuntimeException>rethrow(e);
        }
    }

    /**
     * Slot 20, which receives the child's text after replaceText.
     */
    private static StringBuilder appendEntryStart(Object target, Object value) {
        CallLinkage link = CallLinkage.cells.get(20);
        if (link == null) {
            try {
                link = CallLinkage.keep(
                    20,
                    CallLinkage.createSite(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        appendType(),
                        ""
                    ),
                    null
                );
            } catch (LinkageError error) {
                link = CallLinkage.keep(20, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) link.get()).getTarget().invokeExact(target, value);
        } catch (Throwable e) {
            throw CallLinkage.<RuntimeException>rethrow(e);
        }
    }

    /**
     * Slot 21, the first append on each child's fresh builder.
     */
    private static StringBuilder appendEntryOpen(Object target, Object value) {
        CallLinkage link = CallLinkage.cells.get(21);
        if (link == null) {
            try {
                link = CallLinkage.keep(
                    21,
                    CallLinkage.createSite(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        appendType(),
                        ""
                    ),
                    null
                );
            } catch (LinkageError error) {
                link = CallLinkage.keep(21, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) link.get()).getTarget().invokeExact(target, value);
        } catch (Throwable e) {
            throw CallLinkage.<RuntimeException>rethrow(e);
        }
    }

    /**
     * Slot 22, the only three-argument site: the child's text and two more strings in, a String
     * out.
     */
    private static String replaceText(Object value, Object oldValue, Object newValue) {
        CallLinkage link = CallLinkage.cells.get(22);
        if (link == null) {
            try {
                link = CallLinkage.keep(
                    22,
                    CallLinkage.createSite(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        replaceType(),
                        ""
                    ),
                    null
                );
            } catch (LinkageError error) {
                link = CallLinkage.keep(22, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(value, oldValue, newValue);
        } catch (Throwable e) {
            throw CallLinkage.<RuntimeException>rethrow(e);
        }
    }

    private static MethodType replaceType() {
        return MethodType.methodType(String.class, new Class<?>[]{Object.class, Object.class, Object.class});
    }

    /**
     * Slot 23, which runs once on the main builder after the child loop.
     */
    private static StringBuilder appendEnd(Object target, Object value) {
        CallLinkage link = CallLinkage.cells.get(23);
        if (link == null) {
            try {
                link = CallLinkage.keep(
                    23,
                    CallLinkage.createSite(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        appendType(),
                        ""
                    ),
                    null
                );
            } catch (LinkageError error) {
                link = CallLinkage.keep(23, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) link.get()).getTarget().invokeExact(target, value);
        } catch (Throwable e) {
            throw CallLinkage.<RuntimeException>rethrow(e);
        }
    }

    /**
     * Slot 24, the last site toString uses; its String is the method's result.
     */
    private static String resultText(Object value) {
        CallLinkage link = CallLinkage.cells.get(24);
        if (link == null) {
            try {
                link = CallLinkage.keep(
                    24,
                    CallLinkage.createSite(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        stringType(),
                        ""
                    ),
                    null
                );
            } catch (LinkageError error) {
                link = CallLinkage.keep(24, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(value);
        } catch (Throwable e) {
            throw CallLinkage.<RuntimeException>rethrow(e);
        }
    }

    // Caches each linked call site, or the linkage error it failed with, by cell index.
    private static final class CallLinkage {
        /**
         * 25 slots, one for each index from 0 to 24. A slot changes from null to a fixed entry at
         * most once.
         */
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(25);
        /**
         * On success, value holds the site or handle and error is null; on failure, value is null
         * and error is set.
         */
        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first entry for a slot win. A thread that loses the race
         * gets the winner's entry back from the read, so all callers see the same site or the same
         * error.
         */
        static CallLinkage keep(int id, Object value, LinkageError error) {
            cells.compareAndSet(id, null, new CallLinkage(value, error));
            return cells.get(id);
        }

        /**
         * Rethrows the stored LinkageError on every call, so a failed link keeps failing the same
         * way.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * arguments are the lookup, name, site type and key, in that order. arguments[2] is the
         * expected MethodType, and the target must have exactly that type. A non-CallSite result
         * or a type mismatch is wrapped in BootstrapMethodError, while Errors from the bootstrap
         * pass through unwrapped.
         */
        static Object createSite(MethodHandle bootstrap, Object... arguments) {
            try {
                Object site = bootstrap.invokeWithArguments(arguments);
                if (!(site instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) site).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters whose first is a Lookup, then runs it.
         * The result passes through an identity handle for the class in arguments[2], which casts
         * or unboxes it to that class. Any failure that is not an Error becomes
         * BootstrapMethodError.
         */
        static Object createConstant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                    || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2])
                    .invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError cause is returned directly. Otherwise IncompatibleClassChangeError is the
         * default and is replaced by the error matching the exception type. For example, a
         * NoSuchMethodException with no cause becomes a NoSuchMethodError with the same message
         * and the exception itself as cause.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError cause) return cause;
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * Throws any Throwable while declaring only the inferred T, which callers fix to
         * RuntimeException, so checked exceptions escape unwrapped. It never returns; the return
         * type only lets callers write throw before the call.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException rethrow(Throwable error) throws T {
            throw (T) error;
        }
    }
}
