/*
 * Holds a process-wide map from string keys to arbitrary objects, with typed getters that throw
 * unless the key holds exactly the requested wrapper type. save turns each value into bytes with
 * Java object serialization, wraps the bytes in an EncodedText named by its key, and writes one
 * TreeNode holding them all through a GzipObjectWriter. load reads that tree back with a
 * CompressedTagReader and puts each decoded value into the same map. Stream, tree and close
 * operations go through helper methods that link each call once into a cached CallSite, then
 * invoke its target.
 */
package com.galletec.nxt.cache;

import gnu.trove.map.TMap;
import gnu.trove.map.hash.THashMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.cynevio.EncodedText;
import org.cynevio.CompressedTagReader;
import org.cynevio.GzipObjectWriter;
import org.cynevio.NamedValue;
import org.cynevio.TreeNode;

public class ValueStore {
    /**
     * Shared by every method; THashMap does no locking and nothing here locks, so concurrent put
     * and load calls need outside coordination.
     */
    private static TMap<String, Object> values = new THashMap<>();

    /**
     * A second put with the same key replaces the earlier value.
     */
    public static void put(String key, Object value) {
        values.put(key, value);
    }

    public static boolean contains(String key) {
        return values.containsKey(key);
    }

    /**
     * A key that is present but holds another type fails the same way as a missing key. For
     * example, a key holding Integer 5 makes getBoolean throw while getInteger returns 5. A stored
     * null fails the instanceof test and also throws.
     */
    public static Boolean getBoolean(String key) {
        if (values.containsKey(key) && (values.get(key) instanceof Boolean)) {
            return (Boolean) values.get(key);
        } else {
            throw new RuntimeException(StringCipher.decrypt(""));
        }
    }

    public static String getString(String key) {
        if (values.containsKey(key) && (values.get(key) instanceof String)) {
            return (String) values.get(key);
        } else {
            throw new RuntimeException(StringCipher.decrypt(""));
        }
    }

    /**
     * There is no widening: a stored Short or Long is rejected, because instanceof Integer matches
     * only Integer itself.
     */
    public static Integer getInteger(String key) {
        if (values.containsKey(key) && (values.get(key) instanceof Integer)) {
            return (Integer) values.get(key);
        } else {
            throw new RuntimeException(StringCipher.decrypt(""));
        }
    }

    /**
     * Likewise a stored Integer 3 is not returned as 3.0; only values put as Double pass.
     */
    public static Double getDouble(String key) {
        if (values.containsKey(key) && (values.get(key) instanceof Double)) {
            return (Double) values.get(key);
        } else {
            throw new RuntimeException(StringCipher.decrypt(""));
        }
    }

    /**
     * The object is written through writeObjectCall, and the bytes are then taken from the
     * in-memory buffer through toByteArrayCall.
     */
    private static byte[] serialize(Object obj) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        writeObjectCall(new ObjectOutputStream(bos), obj);
        return toByteArrayCall(bos);
    }

    /**
     * Reads exactly one object from the array, matching the single object that serialize writes
     * per entry.
     */
    private static Object deserialize(byte[] bytes) throws IOException {
        ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
        return readObjectCall(new ObjectInputStream(bis));
    }

    /**
     * Entries are written in the map's iteration order. A value that is not Serializable makes
     * serialize throw, so save stops at that entry.
     */
    public static void save(File file) throws IOException {
        GzipObjectWriter writer = new GzipObjectWriter(new FileOutputStream(file));
        TMap<String, NamedValue> nodeChildren = new THashMap<>();
        for (String key : values.keySet()) {
            // Each child is keyed by the same string it was stored under, which load uses to
            // restore the key.
            nodeChildren.put(key, new EncodedText(key, serialize(values.get(key))));
        }
        // The root's name comes from StringCipher.decrypt; load never checks that name.
        writeTreeCall(writer, new TreeNode(StringCipher.decrypt(""), nodeChildren));
        closeWriterCall(writer);
    }

    /**
     * Merges into the existing map rather than replacing it: keys found in the file overwrite
     * current values, and other keys keep theirs.
     */
    public static void load(File file) throws IOException {
        CompressedTagReader reader = new CompressedTagReader(new FileInputStream(file));
        // The whole tree is in memory after this read, so the reader is closed before the children
        // are walked.
        TreeNode root = (TreeNode) readTreeCall(reader);
        closeReaderCall(reader);
        // The raw Map from getChildrenCall is taken as EncodedText values; another child type
        // would fail the cast when read below.
        Map<String, EncodedText> encodedChildren = getChildrenCall(root);
        for (String key : encodedChildren.keySet()) {
            EncodedText encodedNode = encodedChildren.get(key);
            values.put(key, deserialize((byte[])getDataCall(encodedNode)));
        }
    }

    // Resolves an encoded member reference into a constant call site
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type, String encoded) {
        MethodHandle handle = null;
        boolean done = false;
        Exception failure = null;
        while (!done) {
            try {
                done = true;
                // The four accumulators act as a keystream state. They are advanced every eight
                // chars and never reset, so each block depends on all earlier blocks.
                int high1 = 0, low1 = 0, high2 = 0, low2 = 0;
                int[] key = new int[4];
                char[] nameChars = name.toCharArray();
                // Packs the first eight chars of name into four ints, two per int, with the odd
                // char in the high 16 bits. For example, chars 0x61 and 0x62 give key[0] =
                // 0x00620061. The name must therefore have at least eight chars.
                key[0] = (nameChars[1] << 16) | nameChars[0];
                key[1] = (nameChars[3] << 16) | nameChars[2];
                key[2] = (nameChars[5] << 16) | nameChars[4];
                key[3] = (nameChars[7] << 16) | nameChars[6];
                char[] chars = encoded.toCharArray();
                // Decrypt
                for (int i = 0, length = chars.length; i < length; i++) {
                    // Runs at i = 0, 8, 16 and so on. Each of the 48 rounds adds key[round % 4]
                    // plus the round number, cycling through the four key words twelve times.
                    if (i % 8 == 0) {
                        for (int round = 0; round <= 47; round++) {
                            low1 += high1 + (high1 << 6 ^ high1 >> 8) + (key[round % 4] + round);
                            high1 += low1 + (low1 << 6 ^ low1 >> 8) + (key[round % 4] + round);
                            low2 += high2 + (high2 << 6 ^ high2 >> 8) + (key[round % 4] + round);
                            high2 += low2 + (low2 << 6 ^ low2 >> 8) + (key[round % 4] + round);

                        }
                    }
                    // Each of the eight positions in a block XORs with one 16-bit slice of the
                    // state: the top half of a high word or the bottom half of a low word, since
                    // the char cast keeps only the low 16 bits.
                    switch (i % 8) {
                        case 0:  chars[i] = (char) (high1 >> 16 ^ chars[i]); break;
                        case 1:  chars[i] = (char) (low1 ^ chars[i]); break;
                        case 2:  chars[i] = (char) (high2 >> 16 ^ chars[i]); break;
                        case 3:  chars[i] = (char) (low2 ^ chars[i]); break;
                        case 4:  chars[i] = (char) (high1 >> 16 ^ chars[i]); break;
                        case 5:  chars[i] = (char) (low1 ^ chars[i]); break;
                        case 6:  chars[i] = (char) (high2 >> 16 ^ chars[i]); break;
                        case 7:  chars[i] = (char) (low2 ^ chars[i]); break;
                    }
                }
                // The decoded layout is: char 0 a kind flag, char 1 the class-name length n, then
                // the class name, then at index n+2 the member-name length m, then the member
                // name, then the method descriptor to the end. For example, with n = 3 the class
                // name fills indexes 2 to 4, m sits at 5, and the member name starts at 6.
                Class<?> targetClass = Class.forName(new String(chars, 2, chars[1]));
                // A flag of 0xB8 selects a static lookup; any other flag looks up a virtual
                // method. The descriptor is resolved with ValueStore's class loader.
                handle = chars[0] == 0xB8 ? lookup.findStatic(targetClass, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                        MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)),
                        ValueStore.class.getClassLoader())) : lookup.findVirtual(targetClass, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                        MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)),
                        ValueStore.class.getClassLoader()));
                // Adapts the found handle to the call-site type, so a receiver typed Object is
                // cast to the real class when the call is made.
                handle = handle.asType(type);
            } catch (Exception caught) {
                // done is already true, so continue ends the loop and any exception surfaces as a
                // BootstrapMethodError with no cause.
                failure = caught;
                continue;
            }
            return new ConstantCallSite(handle);
        }
        throw new BootstrapMethodError();
    }

    /**
     * Uses cell slot 0. The first call links the site and caches either it or its LinkageError, so
     * later calls reuse the site or rethrow that same error.
     */
    private static void writeObjectCall(Object receiver, Object argument) {
        CallSiteCell linked = CallSiteCell.cells.get(0);
        if (linked == null) {
            try { linked = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectPairType(), ""), null); }
            catch (LinkageError error) { linked = CallSiteCell.keep(0, null, error); }
        }
        // invokeExact needs the exact (Object,Object)void type, which the Object-typed parameters
        // give. pass rethrows checked exceptions such as IOException unchanged, even though this
        // method declares none.
        try { ((CallSite) linked.get()).getTarget().invokeExact(receiver, argument); }
        catch (Throwable thrown) { throw CallSiteCell.pass(thrown); }
    }

    /**
     * Slot 1 caches a handle to the bootstrap method itself. Reflective lookup failures are
     * converted to LinkageError by failure before caching.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCell linked = CallSiteCell.cells.get(1);
        if (linked == null) {
            try { linked = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(ValueStore.class, "", bootstrapType()), null); }
            catch (ReflectiveOperationException thrown) { linked = CallSiteCell.keep(1, null, CallSiteCell.failure(thrown)); }
            catch (LinkageError ext) {
                linked = CallSiteCell.keep(1, null, ext);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches the bootstrap method's parameters: lookup, name, call-site type and encoded string,
     * returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class,parameters);
    }

    private static MethodType voidObjectPairType() {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(void.class,parameters);
    }

    /**
     * Slot 2 has its own cell, so its linked target is independent of slot 9, which uses the same
     * call type.
     */
    private static byte[] toByteArrayCall(Object receiver) {
        CallSiteCell linked = CallSiteCell.cells.get(2);
        if (linked == null) {
            try { linked = CallSiteCell.keep(2, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", byteArrayFromObjectType(), ""), null); }
            catch (LinkageError error) { linked = CallSiteCell.keep(2, null, error); }
        }
        try { return (byte[]) ((CallSite) linked.get()).getTarget().invokeExact(receiver); }
        catch (Throwable thrown) { throw CallSiteCell.pass(thrown); }
    }

    private static MethodType byteArrayFromObjectType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(byte[].class,parameters);
    }

    /**
     * Slot 3; the result is whatever object the linked target returns.
     */
    private static Object readObjectCall(Object receiver) {
        CallSiteCell linked = CallSiteCell.cells.get(3);
        if (linked == null) {
            try { linked = CallSiteCell.keep(3, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", objectFromObjectType(), ""), null); }
            catch (LinkageError error) { linked = CallSiteCell.keep(3, null, error); }
        }
        try { return (Object) ((CallSite) linked.get()).getTarget().invokeExact(receiver); }
        catch (Throwable thrown) { throw CallSiteCell.pass(thrown); }
    }

    private static MethodType objectFromObjectType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(Object.class,parameters);
    }

    /**
     * Slot 4 shares the call type of slot 0 but links its own target through a separate cell.
     */
    private static void writeTreeCall(Object receiver, Object argument) {
        CallSiteCell linked = CallSiteCell.cells.get(4);
        if (linked == null) {
            try { linked = CallSiteCell.keep(4, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectPairType(), ""), null); }
            catch (LinkageError error) { linked = CallSiteCell.keep(4, null, error); }
        }
        try { ((CallSite) linked.get()).getTarget().invokeExact(receiver, argument); }
        catch (Throwable thrown) { throw CallSiteCell.pass(thrown); }
    }

    /**
     * Slot 5 is linked separately from slot 7, although both use the same one-argument void type.
     */
    private static void closeWriterCall(Object receiver) {
        CallSiteCell linked = CallSiteCell.cells.get(5);
        if (linked == null) {
            try { linked = CallSiteCell.keep(5, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectType(), ""), null); }
            catch (LinkageError error) { linked = CallSiteCell.keep(5, null, error); }
        }
        try { ((CallSite) linked.get()).getTarget().invokeExact(receiver); }
        catch (Throwable thrown) { throw CallSiteCell.pass(thrown); }
    }

    private static MethodType voidObjectType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(void.class,parameters);
    }

    /**
     * Slot 6 returns NamedValue; load then narrows the result to TreeNode.
     */
    private static NamedValue readTreeCall(Object receiver) {
        CallSiteCell linked = CallSiteCell.cells.get(6);
        if (linked == null) {
            try { linked = CallSiteCell.keep(6, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", namedValueFromObjectType(), ""), null); }
            catch (LinkageError error) { linked = CallSiteCell.keep(6, null, error); }
        }
        try { return (NamedValue) ((CallSite) linked.get()).getTarget().invokeExact(receiver); }
        catch (Throwable thrown) { throw CallSiteCell.pass(thrown); }
    }

    private static MethodType namedValueFromObjectType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(NamedValue.class,parameters);
    }

    private static void closeReaderCall(Object receiver) {
        CallSiteCell linked = CallSiteCell.cells.get(7);
        if (linked == null) {
            try { linked = CallSiteCell.keep(7, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectType(), ""), null); }
            catch (LinkageError error) { linked = CallSiteCell.keep(7, null, error); }
        }
        try { ((CallSite) linked.get()).getTarget().invokeExact(receiver); }
        catch (Throwable thrown) { throw CallSiteCell.pass(thrown); }
    }

    /**
     * Slot 8 returns a raw Map, leaving the entry types unchecked until use.
     */
    private static Map getChildrenCall(Object receiver) {
        CallSiteCell linked = CallSiteCell.cells.get(8);
        if (linked == null) {
            try { linked = CallSiteCell.keep(8, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", mapFromObjectType(), ""), null); }
            catch (LinkageError error) { linked = CallSiteCell.keep(8, null, error); }
        }
        try { return (Map) ((CallSite) linked.get()).getTarget().invokeExact(receiver); }
        catch (Throwable thrown) { throw CallSiteCell.pass(thrown); }
    }

    private static MethodType mapFromObjectType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(Map.class,parameters);
    }

    /**
     * Slot 9; load casts its result to byte[] before deserializing.
     */
    private static byte[] getDataCall(Object receiver) {
        CallSiteCell linked = CallSiteCell.cells.get(9);
        if (linked == null) {
            try { linked = CallSiteCell.keep(9, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", byteArrayFromObjectType(), ""), null); }
            catch (LinkageError error) { linked = CallSiteCell.keep(9, null, error); }
        }
        try { return (byte[]) ((CallSite) linked.get()).getTarget().invokeExact(receiver); }
        catch (Throwable thrown) { throw CallSiteCell.pass(thrown); }
    }
    /**
     * The ten slots, indexes 0 to 9, are each used by exactly one helper above. A cell once stored
     * is never replaced.
     */
    private static final class CallSiteCell {
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(10);

        /**
         * When error is set, get throws it and value is ignored.
         */
        final Object value;
        final LinkageError error;
        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        /**
         * compareAndSet installs a cell only into an empty slot. When two threads race, both
         * return the first cell stored, and the later result is dropped.
         */
        static CallSiteCell keep(int i, Object value, LinkageError error) {
            cells.compareAndSet(i, null, new CallSiteCell(value, error));
            return cells.get(i);
        }
        Object get() {
            if (error != null) {
                throw error;
            } else {
                return value;
            }
        }
        /**
         * args[2] is the call-site type passed by the caller; the returned site must have a target
         * of exactly that type. Errors pass through unchanged, and other throwables are wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object uncooked = bootstrap.invokeWithArguments(args);
                if (!(uncooked instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite)uncooked).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return uncooked;
            } catch (Error ext) {
                throw ext;
            } catch (Throwable ext) {
                throw new BootstrapMethodError(ext);
            }
        }
        /**
         * Requires a bootstrap with at least two parameters whose first is a Lookup. Its result
         * goes through an identity handle for the class in args[2], which casts the result to that
         * class.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error ext) {
                throw ext;
            } catch (Throwable ext) {
                throw new BootstrapMethodError(ext);
            }
        }
        /**
         * Reuses a LinkageError cause as it is. Otherwise it maps IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException to their Error counterparts, falls back
         * to IncompatibleClassChangeError, and keeps the cause, or the exception itself when it
         * has none.
         */
        static LinkageError failure(ReflectiveOperationException r) {
            if (r.getCause() instanceof LinkageError) {
                return (LinkageError) r.getCause();
            } else {
                LinkageError ext = new IncompatibleClassChangeError(r.getMessage());
                ext = r instanceof IllegalAccessException ? new IllegalAccessError(r.getMessage()) : ext;
                ext = r instanceof NoSuchMethodException ? new NoSuchMethodError(r.getMessage()) : ext;
                ext = r instanceof NoSuchFieldException ? new NoSuchFieldError(r.getMessage()) : ext;
                ext.initCause(r.getCause() == null ? r : r.getCause());
                return ext;
            }
        }
        /**
         * The unchecked cast to T is erased, so e is thrown as it is, including checked
         * exceptions. The return type only lets callers write throw pass(e); it never returns.
         */
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            throw (T) e;
        }
    }
}
