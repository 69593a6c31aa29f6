/*
 * TreeNode is a NamedValue that holds a map of named children and renders itself as text built
 * from its name, the child count and each child's own text. Each private static helper links one
 * call site the first time it runs, caches it in a fixed slot of CallLinker.cells and then calls
 * the site's target with invokeExact. Slot 1 holds the handle to the bootstrap method, and every
 * other slot from 0 to 21 belongs to one helper. Each helper calls bootstrapHandle before linking
 * its own site, so slot 1 is filled before any site slot. A linking failure is cached too, so
 * later calls rethrow it without linking again.
 */
package org.cynevio;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Map;

/**
 * The constructor, getChildren and getValue all work with the single map returned by wrapChildren
 * for the constructor argument.
 */
public final class TreeNode extends NamedValue {

    /**
     * Assigned once in the constructor from the result of the slot 0 call site, never from the
     * argument directly.
     */
    private final Map<String, NamedValue> children;

    public TreeNode(String name, Map<String, NamedValue> children) {
        super(name);
        // The argument reaches the field only through the call site in slot 0, so what is stored
        // depends entirely on the handle that site resolved to.
        this.children = wrapChildren(children);
    }

    /**
     * Returns the stored reference as is; this method makes no copy.
     */
    public Map<String, NamedValue> getChildren() {
        return children;
    }

    @Override
    public String toString() {
        String name = getName();
        String label = "";
        // The label is built only when the name is non-null and textEquals returns false for it
        // and the literal; otherwise label stays the empty literal assigned just above.
        if (name != null && !textEquals(name, "")) {
            // Nested calls run innermost first: a new StringBuilder goes through the slot 6 helper
            // with a decrypted literal, then slot 5 with getName() (called again rather than
            // reusing the local), then slot 4 with another literal, and slot 3 turns the result
            // into the label String.
            label = labelToString(appendLabelSuffix(appendLabelName(appendLabelPrefix(new StringBuilder(), StringCipher.decryptString("")), getName()), StringCipher.decryptString("")));
        }
        // Output accumulator; the header, then one piece per entry, then the footer are passed
        // into it in that order.
        StringBuilder builder = new StringBuilder();
        // Innermost first: slot 13 with a literal, slot 12 with the label, slot 11 with a literal,
        // slot 10 with children.size() as a primitive int, slot 9 with a literal, slot 8 to a
        // String, and slot 7 receives the builder together with that String.
        appendHeader(builder, headerToString(appendHeaderSuffix(appendChildCount(appendCountPrefix(appendHeaderLabel(appendHeaderPrefix(new StringBuilder(), StringCipher.decryptString("")), label), StringCipher.decryptString("")), children.size()), StringCipher.decryptString(""))));
        // Entries are visited in the map's own iteration order, and only values are used, never
        // keys. A null value throws NullPointerException at the toString call, and a child that is
        // itself a TreeNode recurses into this same method.
        for (Map.Entry<String, NamedValue> e : children.entrySet()) {
            // For each child, slot 19 receives the child's text and two decrypted literals. Its
            // String then passes through slots 18, 17 and 16, slot 15 turns the builder into a
            // String, and slot 14 receives the output builder together with that String.
            appendEntry(builder, entryToString(appendEntrySuffix(appendEntryText(appendEntryPrefix(new StringBuilder(), StringCipher.decryptString("")), replaceText(e.getValue().toString(), StringCipher.decryptString(""), StringCipher.decryptString(""))), StringCipher.decryptString(""))));
        }
        // The footer goes through slot 20 after the loop, so it follows every entry, even when the
        // map is empty.
        appendFooter(builder, StringCipher.decryptString(""));
        // Slot 21 produces the returned String from the accumulated builder.
        return builderToString(builder);
    }

    @Override
    public Object getValue() {
        // Returns the same map reference as getChildren.
        return getChildren();
    }

    // Resolves a call site from the owner class, member name and descriptor encoded in the bootstrap argument
    private static Object bootstrap(java.lang.invoke.MethodHandles.Lookup lookup, String name, java.lang.invoke.MethodType type, String encoded) {
        MethodHandle handle;
        try {
            // The four 32-bit accumulators start at zero on every call, so the generated stream
            // depends only on the key taken from name.
            int h0 = 0;
            int h1 = 0;
            int h2 = 0;
            int h3 = 0;
            // name must have at least eight chars. A shorter name throws an index exception, which
            // the catch below turns into BootstrapMethodError.
            int[] key = new int[4];
            char[] keyChars = name.toCharArray();
            // Packs two chars per int with the lower index in the low 16 bits; for example, chars
            // 0x0041 then 0x0042 give 0x00420041.
            key[0] = (keyChars[1] << 16) | keyChars[0];
            key[1] = (keyChars[3] << 16) | keyChars[2];
            key[2] = (keyChars[5] << 16) | keyChars[4];
            key[3] = (keyChars[7] << 16) | keyChars[6];
            // Decoded in place; after the loop this array holds the plain layout read by the
            // lookups below.
            char[] data = encoded.toCharArray();
            for (int i = 0, length = data.length; i < length; i++) {
                // The state is stirred once before index 0 and again before every eighth char, so
                // each block of eight chars shares one state.
                if (i % 8 == 0) {
                    for (int round = 0; round <= 47; round++) {
                        // Int arithmetic wraps silently, and >> is a sign-extending shift. round %
                        // 4 cycles through the key words, and adding round makes each of the 48
                        // rounds add a different amount.
                        h1 += h0 + ((h0 << 6) ^ (h0 >> 8)) + (key[round % 4] + round);
                        h0 += h1 + ((h1 << 6) ^ (h1 >> 8)) + (key[round % 4] + round);
                        h3 += h2 + ((h2 << 6) ^ (h2 >> 8)) + (key[round % 4] + round);
                        h2 += h3 + ((h3 << 6) ^ (h3 >> 8)) + (key[round % 4] + round);
                    }
                }
                // Positions 0 and 4 use the high 16 bits of h0, and positions 2 and 6 use those of
                // h2. Positions 1, 5, 3 and 7 use h1 or h3, whose high bits the char cast drops.
                // XOR undoes itself, so the same stream both encodes and decodes.
                switch (i % 8) {
                    case 0:
                        data[i] = (char) ((data[i]) ^ (h0 >> (16)));
                        continue;
                    case 1:
                        data[i] = (char) ((data[i]) ^ (h1));
                        continue;
                    case 2:
                        data[i] = (char) ((data[i]) ^ (h2 >> (16)));
                        continue;
                    case 3:
                        data[i] = (char) ((data[i]) ^ (h3));
                        continue;
                    case 4:
                        data[i] = (char) ((data[i]) ^ (h0 >> (16)));
                        continue;
                    case 5:
                        data[i] = (char) ((data[i]) ^ (h1));
                        continue;
                    case 6:
                        data[i] = (char) ((data[i]) ^ (h2 >> (16)));
                        continue;
                    case 7:
                        data[i] = (char) ((data[i]) ^ (h3));
                        continue;
                }
            }
            // Layout: data[0] picks the lookup kind, data[1] is the class name length, and the
            // name starts at index 2. Example: with data[1] = 5, the class name is chars 2..6,
            // data[7] holds the member name length m, the member name starts at 8 and the
            // descriptor runs from 8 + m to the end.
            Class<?> owner = Class.forName(new String(data, 2, data[1]));
            // Selector 184 resolves a static method; any other value resolves a virtual one, whose
            // receiver becomes the first parameter.
            switch (data[0]) {
                case 184:
                    // The descriptor is parsed with TreeNode's class loader. asType adapts the
                    // handle to the call site type, and an impossible adaptation throws and is
                    // caught below.
                    handle = (lookup.findStatic(owner, new String(data, (data[1]) + (3), data[((data[1]) + (2))]), java.lang.invoke.MethodType.fromMethodDescriptorString(new String(data, ((data[1]) + (data[((data[1]) + (2))])) + (3), (data.length) - (((data[1]) + (data[((data[1]) + (2))])) + (3))), TreeNode.class.getClassLoader()))).asType(type);
                    break;
                default:
                    handle = (lookup.findVirtual(owner, new String(data, (data[1]) + (3), data[((data[1]) + (2))]), java.lang.invoke.MethodType.fromMethodDescriptorString(new String(data, ((data[1]) + (data[((data[1]) + (2))])) + (3), (data.length) - (((data[1]) + (data[((data[1]) + (2))])) + (3))), TreeNode.class.getClassLoader()))).asType(type);
                    break;
            }
        } catch (Exception ex) {
            // Any Exception, including lookup and index failures, becomes a BootstrapMethodError
            // with no cause attached; Errors are not caught here and propagate unchanged.
            throw new BootstrapMethodError();
        }
        // A ConstantCallSite's target cannot be changed after linking, so each slot keeps one
        // handle.
        return new ConstantCallSite(handle);
    }

    private static Map wrapChildren(Object object) {
        // Fast path: once slot 0 is filled, later calls skip linking entirely.
        CallLinker linked = CallLinker.cells.get(0);
        if (linked == null) {
            try {
                // If two threads link at the same time, keep installs only the first result, and
                // both threads continue with the installed one.
                linked = CallLinker.keep(0, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", mapSiteType(), ""), null);
            } catch (LinkageError error) {
                // The LinkageError is cached, so every later call rethrows this same error instead
                // of linking again.
                linked = CallLinker.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call's static types to match mapSiteType exactly, (Object)Map,
            // which the Object parameter and the Map cast provide.
            return (Map) ((CallSite) linked.get()).getTarget().invokeExact(object);
        } catch (Throwable throwable) {
            // pass rethrows the target's throwable unchanged, checked ones included, without
            // wrapping.
            throw CallLinker.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallLinker linked = CallLinker.cells.get(1);
        if (linked == null) {
            try {
                // Resolves a static method of TreeNode by the literal member name and
                // bootstrapType, so the handle's type matches bootstrap's declared signature.
                linked = CallLinker.keep(1, MethodHandles.lookup().findStatic(TreeNode.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // failure converts the reflective exception into a LinkageError so it fits the
                // cache, which stores only LinkageError.
                linked = CallLinker.keep(1, null, CallLinker.failure(error));
            } catch (LinkageError error) {
                linked = CallLinker.keep(1, null, error);
            }
        }
        // get rethrows a cached error on every call, so a failed bootstrap lookup makes every
        // helper fail the same way.
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Mirrors bootstrap's parameters in order: Lookup, member name String, MethodType, encoded
        // String, returning Object.
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class, String.class);
    }

    private static MethodType mapSiteType() {
        // The exact type of the slot 0 site; CallLinker.site rejects a site whose target type
        // differs.
        return MethodType.methodType(Map.class, Object.class);
    }

    private static boolean textEquals(Object object, Object object1) {
        CallLinker linked = CallLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = CallLinker.keep(2, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", equalsSiteType(), ""), null);
            } catch (LinkageError error) {
                linked = CallLinker.keep(2, null, error);
            }
        }
        try {
            // The primitive boolean cast keeps the call's static return type equal to
            // equalsSiteType, as invokeExact requires.
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(object, object1);
        } catch (Throwable throwable) {
            throw CallLinker.pass(throwable);
        }
    }

    private static MethodType equalsSiteType() {
        // Shared by slot 2 only; its primitive boolean return differs from the Object-returning
        // helpers.
        return MethodType.methodType(boolean.class, Object.class, Object.class);
    }

    private static String labelToString(Object object) {
        CallLinker linked = CallLinker.cells.get(3);
        if (linked == null) {
            try {
                linked = CallLinker.keep(3, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", toStringSiteType(), ""), null);
            } catch (LinkageError error) {
                linked = CallLinker.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(object);
        } catch (Throwable throwable) {
            throw CallLinker.pass(throwable);
        }
    }

    private static MethodType toStringSiteType() {
        // Shared by slots 3, 8, 15 and 21, each of which returns a String from one Object.
        return MethodType.methodType(String.class, Object.class);
    }

    private static StringBuilder appendLabelSuffix(Object object, Object object1) {
        CallLinker linked = CallLinker.cells.get(4);
        if (linked == null) {
            try {
                linked = CallLinker.keep(4, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", appendSiteType(), ""), null);
            } catch (LinkageError error) {
                linked = CallLinker.keep(4, null, error);
            }
        }
        try {
            // The StringBuilder cast must match appendSiteType's return type exactly; a wider cast
            // would fail at invokeExact.
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(object, object1);
        } catch (Throwable throwable) {
            throw CallLinker.pass(throwable);
        }
    }

    private static MethodType appendSiteType() {
        // Shared by every slot whose helper takes two Objects and returns StringBuilder: 4, 5, 6,
        // 7, 9, 11, 12, 13, 14, 16, 17, 18 and 20.
        return MethodType.methodType(StringBuilder.class, Object.class, Object.class);
    }

    private static StringBuilder appendLabelName(Object object, Object object1) {
        CallLinker linked = CallLinker.cells.get(5);
        if (linked == null) {
            try {
                linked = CallLinker.keep(5, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", appendSiteType(), ""), null);
            } catch (LinkageError error) {
                linked = CallLinker.keep(5, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(object, object1);
        } catch (Throwable throwable) {
            throw CallLinker.pass(throwable);
        }
    }

    private static StringBuilder appendLabelPrefix(Object object, Object object1) {
        CallLinker linked = CallLinker.cells.get(6);
        if (linked == null) {
            try {
                linked = CallLinker.keep(6, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", appendSiteType(), ""), null);
            } catch (LinkageError error) {
                linked = CallLinker.keep(6, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(object, object1);
        } catch (Throwable throwable) {
            throw CallLinker.pass(throwable);
        }
    }

    private static StringBuilder appendHeader(Object object, Object object1) {
        CallLinker linked = CallLinker.cells.get(7);
        if (linked == null) {
            try {
                linked = CallLinker.keep(7, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", appendSiteType(), ""), null);
            } catch (LinkageError error) {
                linked = CallLinker.keep(7, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(object, object1);
        } catch (Throwable throwable) {
            throw CallLinker.pass(throwable);
        }
    }

    private static String headerToString(Object object) {
        CallLinker linked = CallLinker.cells.get(8);
        if (linked == null) {
            try {
                linked = CallLinker.keep(8, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", toStringSiteType(), ""), null);
            } catch (LinkageError error) {
                linked = CallLinker.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(object);
        } catch (Throwable throwable) {
            throw CallLinker.pass(throwable);
        }
    }

    private static StringBuilder appendHeaderSuffix(Object object, Object object1) {
        CallLinker linked = CallLinker.cells.get(9);
        if (linked == null) {
            try {
                linked = CallLinker.keep(9, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", appendSiteType(), ""), null);
            } catch (LinkageError error) {
                linked = CallLinker.keep(9, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(object, object1);
        } catch (Throwable throwable) {
            throw CallLinker.pass(throwable);
        }
    }

    /**
     * The count stays a primitive int all the way to invokeExact, matching appendIntSiteType, so
     * it is never boxed.
     */
    private static StringBuilder appendChildCount(Object object, int i) {
        CallLinker linked = CallLinker.cells.get(10);
        if (linked == null) {
            try {
                linked = CallLinker.keep(10, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", appendIntSiteType(), ""), null);
            } catch (LinkageError error) {
                linked = CallLinker.keep(10, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(object, i);
        } catch (Throwable throwable) {
            throw CallLinker.pass(throwable);
        }
    }

    private static MethodType appendIntSiteType() {
        // The only site type here with a primitive int parameter, used by slot 10.
        return MethodType.methodType(StringBuilder.class, Object.class, int.class);
    }

    private static StringBuilder appendCountPrefix(Object object, Object object1) {
        CallLinker linked = CallLinker.cells.get(11);
        if (linked == null) {
            try {
                linked = CallLinker.keep(11, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", appendSiteType(), ""), null);
            } catch (LinkageError error) {
                linked = CallLinker.keep(11, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(object, object1);
        } catch (Throwable throwable) {
            throw CallLinker.pass(throwable);
        }
    }

    private static StringBuilder appendHeaderLabel(Object object, Object object1) {
        CallLinker linked = CallLinker.cells.get(12);
        if (linked == null) {
            try {
                linked = CallLinker.keep(12, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", appendSiteType(), ""), null);
            } catch (LinkageError error) {
                linked = CallLinker.keep(12, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(object, object1);
        } catch (Throwable throwable) {
            throw CallLinker.pass(throwable);
        }
    }

    private static StringBuilder appendHeaderPrefix(Object object, Object object1) {
        CallLinker linked = CallLinker.cells.get(13);
        if (linked == null) {
            try {
                linked = CallLinker.keep(13, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", appendSiteType(), ""), null);
            } catch (LinkageError error) {
                linked = CallLinker.keep(13, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(object, object1);
        } catch (Throwable throwable) {
            throw CallLinker.pass(throwable);
        }
    }

    private static StringBuilder appendEntry(Object object, Object object1) {
        CallLinker linked = CallLinker.cells.get(14);
        if (linked == null) {
            try {
                linked = CallLinker.keep(14, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", appendSiteType(), ""), null);
            } catch (LinkageError error) {
                linked = CallLinker.keep(14, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(object, object1);
        } catch (Throwable throwable) {
            throw CallLinker.pass(throwable);
        }
    }

    private static String entryToString(Object object) {
        CallLinker linked = CallLinker.cells.get(15);
        if (linked == null) {
            try {
                linked = CallLinker.keep(15, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", toStringSiteType(), ""), null);
            } catch (LinkageError error) {
                linked = CallLinker.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(object);
        } catch (Throwable throwable) {
            throw CallLinker.pass(throwable);
        }
    }

    private static StringBuilder appendEntrySuffix(Object object, Object object1) {
        CallLinker linked = CallLinker.cells.get(16);
        if (linked == null) {
            try {
                linked = CallLinker.keep(16, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", appendSiteType(), ""), null);
            } catch (LinkageError error) {
                linked = CallLinker.keep(16, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(object, object1);
        } catch (Throwable throwable) {
            throw CallLinker.pass(throwable);
        }
    }

    private static StringBuilder appendEntryText(Object object, Object object1) {
        CallLinker linked = CallLinker.cells.get(17);
        if (linked == null) {
            try {
                linked = CallLinker.keep(17, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", appendSiteType(), ""), null);
            } catch (LinkageError error) {
                linked = CallLinker.keep(17, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(object, object1);
        } catch (Throwable throwable) {
            throw CallLinker.pass(throwable);
        }
    }

    private static StringBuilder appendEntryPrefix(Object object, Object object1) {
        CallLinker linked = CallLinker.cells.get(18);
        if (linked == null) {
            try {
                linked = CallLinker.keep(18, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", appendSiteType(), ""), null);
            } catch (LinkageError error) {
                linked = CallLinker.keep(18, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(object, object1);
        } catch (Throwable throwable) {
            throw CallLinker.pass(throwable);
        }
    }

    private static String replaceText(Object object, Object object1, Object object2) {
        CallLinker linked = CallLinker.cells.get(19);
        if (linked == null) {
            try {
                linked = CallLinker.keep(19, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", replaceSiteType(), ""), null);
            } catch (LinkageError error) {
                linked = CallLinker.keep(19, null, error);
            }
        }
        try {
            // Three Object arguments match replaceSiteType exactly; the String cast matches its
            // return type.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(object, object1, object2);
        } catch (Throwable throwable) {
            throw CallLinker.pass(throwable);
        }
    }

    private static MethodType replaceSiteType() {
        // Used by slot 19 only.
        return MethodType.methodType(String.class, Object.class, Object.class, Object.class);
    }

    private static StringBuilder appendFooter(Object object, Object object1) {
        CallLinker linked = CallLinker.cells.get(20);
        if (linked == null) {
            try {
                linked = CallLinker.keep(20, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", appendSiteType(), ""), null);
            } catch (LinkageError error) {
                linked = CallLinker.keep(20, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(object, object1);
        } catch (Throwable throwable) {
            throw CallLinker.pass(throwable);
        }
    }

    private static String builderToString(Object object) {
        CallLinker linked = CallLinker.cells.get(21);
        if (linked == null) {
            try {
                linked = CallLinker.keep(21, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", toStringSiteType(), ""), null);
            } catch (LinkageError error) {
                linked = CallLinker.keep(21, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(object);
        } catch (Throwable throwable) {
            throw CallLinker.pass(throwable);
        }
    }

    // Caches each linked call site, or the error from linking it, once per cell
    private static final class CallLinker {
        /**
         * Twenty-two slots, indices 0 to 21, each written at most once through compareAndSet. An
         * index must stay unique to one helper or two helpers would share a site.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<CallLinker> cells = new java.util.concurrent.atomic.AtomicReferenceArray<CallLinker>(22);

        /**
         * The linked result, either a CallSite or, for slot 1, the bootstrap MethodHandle; null
         * when linking failed.
         */
        final Object value;

        /**
         * Non-null only when linking failed; get checks it before value.
         */
        final LinkageError error;

        CallLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallLinker keep(int index, Object value, LinkageError error) {
            // Installs the new entry only if the slot is still empty, then returns whatever the
            // slot now holds, which may be another thread's entry; the losing entry is discarded.
            cells.compareAndSet(index, null, new CallLinker(value, error));
            //noinspection ConstantConditions
            return cells.get(index);
        }

        /**
         * Reports a failure by throwing the cached error again on every call.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                // invokeWithArguments spreads args as lookup, name, type and the extra String,
                // matching bootstrap's four parameters.
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof java.lang.invoke.CallSite))
                    throw new ClassCastException();
                // args[2] is the requested MethodType. The linked target must have exactly that
                // type, or the helpers' invokeExact calls would fail later.
                if (!((java.lang.invoke.CallSite) result).getTarget().type().equals(args[2]))
                    throw new java.lang.invoke.WrongMethodTypeException();
                return result;
            } catch (Error throwable) {
                // Errors such as BootstrapMethodError and the LinkageErrors pass through unchanged
                // so they can be cached; any other throwable is wrapped.
                throw throwable;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return java.lang.invoke.MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error throwable) {
                throw throwable;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException throwable) {
            // A LinkageError cause is returned as is rather than wrapped a second time.
            if (throwable.getCause() instanceof LinkageError) {
                return (LinkageError) throwable.getCause();
            }
            // IncompatibleClassChangeError is the default, and the checks below replace it; the
            // three exception types are separate classes, so at most one replacement applies.
            LinkageError result = new IncompatibleClassChangeError(throwable.getMessage());
            if (throwable instanceof IllegalAccessException) {
                result = new IllegalAccessError(throwable.getMessage());
            }
            if (throwable instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(throwable.getMessage());
            }
            if (throwable instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(throwable.getMessage());
            }
            // The chained cause is the original cause when there is one, otherwise the exception
            // itself, so the stack trace still reaches the reflective failure.
            result.initCause(throwable.getCause() == null ? throwable : throwable.getCause());
            return result;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // Because T is erased, this cast is not checked at runtime, so a checked throwable is
            // rethrown as is. The declared return type lets callers write throw before the call.
            throw (T) throwable;
        }
    }
}
