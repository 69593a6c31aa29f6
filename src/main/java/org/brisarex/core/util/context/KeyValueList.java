/*
 * Keeps an insertion-ordered list of string-keyed pairs that allows repeated keys, and exposes it
 * through NameValueStore. add appends a pair, replace removes the pairs that match and then
 * appends, and the getters and format scan the list from front to back. Key tests, pair reads and
 * StringBuilder steps go through private static helpers. On first use, each helper links a
 * CallSite through one shared bootstrap handle and stores it in its own slot of the CallSiteCache
 * array. resolveHandle turns an encoded key and payload into a class, a member name and a method
 * type, looks that member up, and returns it as a ConstantCallSite adapted to the requested type.
 */
package org.brisarex.core.util.context;

import org.brisarex.core.util.tuple.ImmutablePair;
import org.brisarex.core.util.tuple.Pair;

import java.io.Serializable;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Instances hold mutable state with no locking, so threads that share one and call add or replace
 * need outside synchronization. Java serialization writes the entries list element by element, so
 * the stored pairs and their values must also be serializable.
 */
public class KeyValueList implements Serializable, NameValueStore {
    private static final long serialVersionUID = 20110706L;
    /**
     * getAll, getFirst, keys and format all see the pairs in this order. The same key may appear
     * several times, and getEntries hands out this very list.
     */
    private final List<Pair<String, Object>> entries = new ArrayList<>();

    /**
     * Appends a new pair without looking for an existing key, so a key added twice is stored
     * twice. Returns this so calls chain: add("a",1).add("a",2) leaves two pairs.
     */
    public KeyValueList add(String key, Object value) {
        entries.add(new ImmutablePair<>(key, value));
        return this;
    }

    /**
     * Drops each pair for which keyEquals(key, getRemovalKey(pair)) is true, then appends the new
     * pair. The replaced key therefore ends up last, not at its old position.
     */
    public KeyValueList replace(String key, Object value) {
        // Removing through the iterator avoids the ConcurrentModificationException that calling
        // entries.remove inside a for-each loop would raise.
        Iterator<Pair<String, Object>> iterator = entries.iterator();
        while (iterator.hasNext()) {
            Pair<String, Object> entry = iterator.next();
            if (keyEquals(key, getRemovalKey(entry))) {
                iterator.remove();
            }
        }
        // Runs even when nothing was removed, so replace on an absent key behaves like add.
        return add(key, value);
    }

    /**
     * Builds a fresh list of getEntryValue results for every pair that matchesKey accepts, in list
     * order. When nothing matches it returns an empty list, not null.
     */
    @Override
    public List<Object> getAll(String key) {
        List<Object> values = new ArrayList<>();
        for (Pair<String, Object> entry : entries) {
            if (matchesKey(key, getEntryKey(entry))) {
                values.add(getEntryValue(entry));
            }
        }
        return values;
    }

    /**
     * Returns getFirstValue of the earliest pair that matchesFirstKey accepts and stops there.
     * When no pair matches, the loop ends and null is returned.
     */
    @Override
    public Object getFirst(String key) {
        for (Pair<String, Object> entry : entries) {
            if (matchesFirstKey(key, getFirstKey(entry))) {
                return getFirstValue(entry);
            }
        }
        return null;
    }

    /**
     * Collects getKeyName of each pair into a HashSet, so repeated keys appear once and iteration
     * order does not follow insertion order.
     */
    @Override
    public Set<String> keys() {
        Set names = new HashSet<>();
        for (Pair<String, Object> entry : entries) {
            names.add(getKeyName(entry));
        }
        return names;
    }

    /**
     * Returns the backing list itself, so a caller who adds or removes through it changes this
     * store directly.
     */
    @Override
    public List<Pair<String, Object>> getEntries() {
        return entries;
    }

    /**
     * Builds the text in one StringBuilder: the title if one is given, then, only when pairs
     * exist, a header, one numbered row per pair and a footer. render turns the builder into the
     * returned String.
     */
    @Override
    public String format(String title) {
        // 256 is only the starting capacity; StringBuilder grows past it as needed.
        StringBuilder builder = new StringBuilder(256);
        if (title != null) {
            appendTitle(builder, title);
        }

        if (entries.size() > 0) {
            // appendNewline adds '\n' only when lengthOf reports a positive count for the builder.
            // An untitled list therefore does not start with that separator.
            if (lengthOf(builder) > 0) {
                appendNewline(builder, '\n');
            }
            appendHeader(builder, StringDecoder.decode(""));
            // Rows are counted from 1 because index is bumped before appendIndex, so three pairs
            // are numbered 1, 2 and 3.
            int index = 0;
            for (Pair<String, Object> entry : entries) {
                appendRowOpen(builder, StringDecoder.decode(""));
                index++;
                appendIndex(builder, index);
                appendColon(builder, ':');
                appendKey(builder, getFormatKey(entry));
                appendKeySuffix(builder, StringDecoder.decode(""));

                Object value = getFormatValue(entry);
                // A null value skips toString entirely and gets appendNullMarker instead.
                if (value == null) {
                    appendNullMarker(builder, StringDecoder.decode(""));
                } else {
                    String text;
                    // toString runs code from the stored value, and catching Exception keeps one
                    // failing value from aborting the whole format. The row instead gets text
                    // built in a new StringBuilder through appendErrorPrefix, then appendErrorText
                    // with exceptionText(ex), then toText. Errors are not caught and still
                    // propagate.
                    try {
                        text = value.toString();
                    } catch (Exception ex) {
                        text = toText(appendErrorText(appendErrorPrefix(new StringBuilder(), StringDecoder.decode("")), exceptionText(ex)));
                    }
                    appendValue(builder, text);
                }
                // Runs for null and non-null values alike, so every row is closed by the same
                // step.
                appendValueEnd(builder, StringDecoder.decode(""));
            }
            // The footer is written only after at least one row. With no pairs, only the title
            // step, if any, has touched the builder.
            appendFooter(builder, StringDecoder.decode(""));
        }

        // render is linked with type (Object)String and produces the method's result from the
        // builder.
        return render(builder);
    }

    /**
     * Takes its behaviour from replace: earlier pairs that keyEquals matches are dropped and the
     * new pair is appended. Returns this list.
     */
    @Override
    public NameValueStore setValue(String key, Object value) {
        return replace(key, value);
    }

    /**
     * Delegates to add, so duplicate keys are kept; returns this list.
     */
    @Override
    public NameValueStore addValue(String key, Object value) {
        return add(key, value);
    }

    // Bootstrap method: decodes the payload into owner class, member name and descriptor, then links a constant call site.
    private static Object resolveHandle(MethodHandles.Lookup lookup, String encoded, MethodType type, String payload) {
        // The loop body returns a call site or throws on its first pass, so it never repeats.
        while (true) {
            try {
                // v0 to v3 are the running key state. They start at zero on every call and carry
                // over from one eight-character block to the next, so each block's key depends on
                // every earlier round.
                int v0 = 0;
                int v1 = 0;
                int v2 = 0;
                int v3 = 0;

                // Packs the first eight chars of encoded into four 32-bit words, with the even
                // index as the low half. For example, c[0]=0x0001 and c[1]=0x0002 give
                // t[0]=0x00020001. Fewer than eight chars throws ArrayIndexOutOfBoundsException,
                // which the catch turns into BootstrapMethodError.
                int[] t = new int[4];
                char[] c = encoded.toCharArray();
                t[0] = ((int) c[1] << 16) | (int) c[0];
                t[1] = ((int) c[3] << 16) | (int) c[2];
                t[2] = ((int) c[5] << 16) | (int) c[4];
                t[3] = ((int) c[7] << 16) | (int) c[6];

                // z is the last round index, so each refresh runs 48 rounds (i from 0 to 47) and
                // cycles through t[0..3]. int additions wrap modulo 2^32 and >> keeps the sign
                // bit; both shape the result, so changing types or shift kinds changes every
                // derived value.
                int z = 47, i = 0;
                // toCharArray gives a new array, so s is rewritten in place while payload itself
                // stays unchanged.
                char[] s = payload.toCharArray();
                int n = s.length;
                for (int j = 0; j < n; j++) {
                    // refresh the key state every eight characters.
                    if ((j % 8) == 0) {
                        for (i = 0; i <= z; i++) {
                            v1 += v0 + ((v0 << 6) ^ (v0 >> 8)) + (t[i % 4] + i);
                            v0 += v1 + ((v1 << 6) ^ (v1 >> 8)) + (t[i % 4] + i);
                            v3 += v2 + ((v2 << 6) ^ (v2 >> 8)) + (t[i % 4] + i);
                            v2 += v3 + ((v3 << 6) ^ (v3 >> 8)) + (t[i % 4] + i);
                        }
                    }
                    // convert every character.
                    switch (j % 8) {
                        // Even positions take the high 16 bits of v0 or v2, and odd positions take
                        // the low 16 bits of v1 or v3 through the char cast. Positions 4 to 7
                        // repeat the pattern of 0 to 3, so within one block s[0] and s[4] are
                        // XORed with the same value.
                        case 0:
                            s[j] = (char) (s[j] ^ (v0 >> 16));
                            break;
                        case 1:
                            s[j] = (char) (s[j] ^ v1);
                            break;
                        case 2:
                            s[j] = (char) (s[j] ^ (v2 >> 16));
                            break;
                        case 3:
                            s[j] = (char) (s[j] ^ v3);
                            break;
                        case 4:
                            s[j] = (char) (s[j] ^ (v0 >> 16));
                            break;
                        case 5:
                            s[j] = (char) (s[j] ^ v1);
                            break;
                        case 6:
                            s[j] = (char) (s[j] ^ (v2 >> 16));
                            break;
                        case 7:
                            s[j] = (char) (s[j] ^ v3);
                            break;
                    }
                }

                // Decoded layout: s[0] selects the lookup kind, s[1] is the class-name length, and
                // the name starts at index 2. For example, s[1]=5 puts the class name in s[2..6].
                // Class.forName resolves it with this class's loader.
                Class<?> owner = Class.forName(new String(s, 2, s[1]));
                // s[s[1]+2] holds the member-name length, the name starts at s[1]+3, and the
                // descriptor is everything after the name. Continuing the example with s[7]=4, the
                // name is s[8..11] and the descriptor runs from index 12 to the end. The
                // descriptor is resolved with this class's loader.
                MethodType methodType = MethodType.fromMethodDescriptorString(new String(s, s[1] + 3 + s[s[1] + 2], s.length - (s[1] + 3 + s[s[1] + 2])), KeyValueList.class.getClassLoader());
                MethodHandle methodHandle;
                // Only the value 0xb8 in s[0] selects findStatic. Any other value looks up a
                // virtual method, whose handle takes the receiver as its first parameter.
                switch (s[0]) {
                    case 0xb8:
                        methodHandle = lookup.findStatic(owner, new String(s, s[1] + 3, s[s[1] + 2]), methodType);
                        break;
                    default:
                        methodHandle = lookup.findVirtual(owner, new String(s, s[1] + 3, s[s[1] + 2]), methodType);
                        break;
                }
                // asType converts the found handle to the requested type, for example by casting
                // or boxing to Object. If no conversion fits it throws WrongMethodTypeException,
                // which the catch below turns into BootstrapMethodError.
                methodHandle = methodHandle.asType(type);
                // A ConstantCallSite never changes target, so the linked member stays fixed for as
                // long as the site is kept.
                return new ConstantCallSite(methodHandle);
            } catch (Exception e) {
                // Decoding, class-loading, lookup and adaptation failures all leave this method as
                // a BootstrapMethodError.
                throw new BootstrapMethodError();
            }
        }
    }

    /**
     * Uses slot 0. On the first call the slot is empty, so a call site of type
     * (Object,Object)boolean is linked through bootstrap() and stored with keep. A LinkageError
     * during linking is stored instead, and get() rethrows it on this and every later call.
     * invokeExact needs argument and return types that exactly match the site's type, which is why
     * both parameters are declared Object and the result is cast to boolean.
     */
    private static boolean keyEquals(Object target, Object argument) {
        CallSiteCache helper = CallSiteCache.cells.get(0);
        if(helper == null) {
            try {
                helper = CallSiteCache.keep(0, CallSiteCache.site(bootstrap(), MethodHandles.lookup(), "", typeBoolean(), ""), null);
            }
            catch(LinkageError error) {
                helper = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            return (boolean)((CallSite)helper.get()).getTarget().invokeExact(target, argument);
        }
        catch(Throwable thrown) {
            // pass rethrows whatever the target threw unchanged, checked exceptions included. The
            // throw keyword only satisfies the compiler, since pass never returns.
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Slot 1 holds the bootstrap handle itself: a static method of this class with the
     * typeBootstrap shape, found once and reused by every helper. A ReflectiveOperationException
     * is converted by failure into a LinkageError and cached, and each helper that calls
     * bootstrap() then stores that error in its own slot.
     */
    private static MethodHandle bootstrap() {
        CallSiteCache helper = CallSiteCache.cells.get(1);
        if(helper == null) {
            try {
                helper = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(KeyValueList.class, "", typeBootstrap()), null);
            }
            catch(ReflectiveOperationException error) {
                helper = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            }
            catch(LinkageError error) {
                helper = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle) helper.get();
    }

    /**
     * Lookup, String, MethodType and String, returning Object. This matches the arguments the
     * helpers give CallSiteCache.site, where index 2 is the MethodType the site's target must
     * equal.
     */
    private static MethodType typeBootstrap() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * (Object,Object)boolean, shared by the key tests in slots 0, 3 and 6.
     */
    private static MethodType typeBoolean() {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(boolean.class, parameters);
    }

    /**
     * Uses slot 2 with type (Object)Object. replace passes each pair and compares the result
     * against the given key through keyEquals.
     */
    private static Object getRemovalKey(Object target) {
        CallSiteCache helper = CallSiteCache.cells.get(2);
        if(helper == null) {
            try {
                helper = CallSiteCache.keep(2, CallSiteCache.site(bootstrap(), MethodHandles.lookup(), "", typeObject(), ""), null);
            }
            catch(LinkageError error) {
                helper = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (Object)((CallSite)helper.get()).getTarget().invokeExact(target);
        }
        catch(Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * (Object)Object, shared by the helpers that read from a pair: slots 2, 4, 5, 7, 8, 9, 18 and
     * 20.
     */
    private static MethodType typeObject() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Uses slot 3, with the same linking and caching steps as keyEquals; it is getAll's filter.
     */
    private static boolean matchesKey(Object target, Object argument) {
        CallSiteCache helper = CallSiteCache.cells.get(3);
        if(helper == null) {
            try {
                helper = CallSiteCache.keep(3, CallSiteCache.site(bootstrap(), MethodHandles.lookup(), "", typeBoolean(), ""), null);
            }
            catch(LinkageError error) {
                helper = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (boolean)((CallSite)helper.get()).getTarget().invokeExact(target, argument);
        }
        catch(Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Uses slot 4; getAll passes its result as the second argument to matchesKey.
     */
    private static Object getEntryKey(Object target) {
        CallSiteCache helper = CallSiteCache.cells.get(4);
        if(helper == null) {
            try {
                helper = CallSiteCache.keep(4, CallSiteCache.site(bootstrap(), MethodHandles.lookup(), "", typeObject(), ""), null);
            }
            catch(LinkageError error) {
                helper = CallSiteCache.keep(4, null, error);
            }
        }
        try {
            return (Object)((CallSite)helper.get()).getTarget().invokeExact(target);
        }
        catch(Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Uses slot 5; getAll collects its results.
     */
    private static Object getEntryValue(Object target) {
        CallSiteCache helper = CallSiteCache.cells.get(5);
        if(helper == null) {
            try {
                helper = CallSiteCache.keep(5, CallSiteCache.site(bootstrap(), MethodHandles.lookup(), "", typeObject(), ""), null);
            }
            catch(LinkageError error) {
                helper = CallSiteCache.keep(5, null, error);
            }
        }
        try {
            return (Object)((CallSite)helper.get()).getTarget().invokeExact(target);
        }
        catch(Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Uses slot 6 and is getFirst's match test. Each slot links on its own, so a link failure here
     * leaves getAll and replace untouched.
     */
    private static boolean matchesFirstKey(Object target, Object argument) {
        CallSiteCache helper = CallSiteCache.cells.get(6);
        if(helper == null) {
            try {
                helper = CallSiteCache.keep(6, CallSiteCache.site(bootstrap(), MethodHandles.lookup(), "", typeBoolean(), ""), null);
            }
            catch(LinkageError error) {
                helper = CallSiteCache.keep(6, null, error);
            }
        }
        try {
            return (boolean)((CallSite)helper.get()).getTarget().invokeExact(target, argument);
        }
        catch(Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Uses slot 7; getFirst passes its result to matchesFirstKey.
     */
    private static Object getFirstKey(Object target) {
        CallSiteCache helper = CallSiteCache.cells.get(7);
        if(helper == null) {
            try {
                helper = CallSiteCache.keep(7, CallSiteCache.site(bootstrap(), MethodHandles.lookup(), "", typeObject(), ""), null);
            }
            catch(LinkageError error) {
                helper = CallSiteCache.keep(7, null, error);
            }
        }
        try {
            return (Object)((CallSite)helper.get()).getTarget().invokeExact(target);
        }
        catch(Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Uses slot 8; its result is what getFirst returns for the matching pair.
     */
    private static Object getFirstValue(Object target) {
        CallSiteCache helper = CallSiteCache.cells.get(8);
        if(helper == null) {
            try {
                helper = CallSiteCache.keep(8, CallSiteCache.site(bootstrap(), MethodHandles.lookup(), "", typeObject(), ""), null);
            }
            catch(LinkageError error) {
                helper = CallSiteCache.keep(8, null, error);
            }
        }
        try {
            return (Object)((CallSite)helper.get()).getTarget().invokeExact(target);
        }
        catch(Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Uses slot 9; keys adds each result to its set.
     */
    private static Object getKeyName(Object target) {
        CallSiteCache helper = CallSiteCache.cells.get(9);
        if(helper == null) {
            try {
                helper = CallSiteCache.keep(9, CallSiteCache.site(bootstrap(), MethodHandles.lookup(), "", typeObject(), ""), null);
            }
            catch(LinkageError error) {
                helper = CallSiteCache.keep(9, null, error);
            }
        }
        try {
            return (Object)((CallSite)helper.get()).getTarget().invokeExact(target);
        }
        catch(Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Uses slot 10 with typeAppend. The builder and title go in as Object so the call matches the
     * invokeExact signature.
     */
    private static StringBuilder appendTitle(Object target, Object argument) {
        CallSiteCache helper = CallSiteCache.cells.get(10);
        if(helper == null) {
            try {
                helper = CallSiteCache.keep(10, CallSiteCache.site(bootstrap(), MethodHandles.lookup(), "", typeAppend(), ""), null);
            }
            catch(LinkageError error) {
                helper = CallSiteCache.keep(10, null, error);
            }
        }
        try {
            return (StringBuilder)((CallSite)helper.get()).getTarget().invokeExact(target, argument);
        }
        catch(Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * (Object,Object)StringBuilder, used by slots 10, 13, 14, 17, 19, 21, 23, 24, 26, 27 and 28.
     */
    private static MethodType typeAppend() {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(StringBuilder.class, parameters);
    }

    /**
     * Uses slot 11 with type (Object)int; format only tests whether the result is positive.
     */
    private static int lengthOf(Object target) {
        CallSiteCache helper = CallSiteCache.cells.get(11);
        if(helper == null) {
            try {
                helper = CallSiteCache.keep(11, CallSiteCache.site(bootstrap(), MethodHandles.lookup(), "", typeLength(), ""), null);
            }
            catch(LinkageError error) {
                helper = CallSiteCache.keep(11, null, error);
            }
        }
        try {
            return (int)((CallSite)helper.get()).getTarget().invokeExact(target);
        }
        catch(Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static MethodType typeLength() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(int.class, parameters);
    }

    /**
     * Uses slot 12. The char parameter stays primitive so that '\n' matches typeAppendChar without
     * boxing.
     */
    private static StringBuilder appendNewline(Object target, char argument) {
        CallSiteCache helper = CallSiteCache.cells.get(12);
        if(helper == null) {
            try {
                helper = CallSiteCache.keep(12, CallSiteCache.site(bootstrap(), MethodHandles.lookup(), "", typeAppendChar(), ""), null);
            }
            catch(LinkageError error) {
                helper = CallSiteCache.keep(12, null, error);
            }
        }
        try {
            return (StringBuilder)((CallSite)helper.get()).getTarget().invokeExact(target, argument);
        }
        catch(Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * (Object,char)StringBuilder, shared by slots 12 and 16.
     */
    private static MethodType typeAppendChar() {
        Class<?>[] parameters = {Object.class, char.class};
        return MethodType.methodType(StringBuilder.class, parameters);
    }

    /**
     * Uses slot 13; format calls it once, before the first row.
     */
    private static StringBuilder appendHeader(Object target, Object argument) {
        CallSiteCache helper = CallSiteCache.cells.get(13);
        if(helper == null) {
            try {
                helper = CallSiteCache.keep(13, CallSiteCache.site(bootstrap(), MethodHandles.lookup(), "", typeAppend(), ""), null);
            }
            catch(LinkageError error) {
                helper = CallSiteCache.keep(13, null, error);
            }
        }
        try {
            return (StringBuilder)((CallSite)helper.get()).getTarget().invokeExact(target, argument);
        }
        catch(Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Uses slot 14; called at the start of each row.
     */
    private static StringBuilder appendRowOpen(Object target, Object argument) {
        CallSiteCache helper = CallSiteCache.cells.get(14);
        if(helper == null) {
            try {
                helper = CallSiteCache.keep(14, CallSiteCache.site(bootstrap(), MethodHandles.lookup(), "", typeAppend(), ""), null);
            }
            catch(LinkageError error) {
                helper = CallSiteCache.keep(14, null, error);
            }
        }
        try {
            return (StringBuilder)((CallSite)helper.get()).getTarget().invokeExact(target, argument);
        }
        catch(Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Uses slot 15 with type (Object,int)StringBuilder; format passes the 1-based row number.
     */
    private static StringBuilder appendIndex(Object target, int argument) {
        CallSiteCache helper = CallSiteCache.cells.get(15);
        if(helper == null) {
            try {
                helper = CallSiteCache.keep(15, CallSiteCache.site(bootstrap(), MethodHandles.lookup(), "", typeAppendInt(), ""), null);
            }
            catch(LinkageError error) {
                helper = CallSiteCache.keep(15, null, error);
            }
        }
        try {
            return (StringBuilder)((CallSite)helper.get()).getTarget().invokeExact(target, argument);
        }
        catch(Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static MethodType typeAppendInt() {
        Class<?>[] parameters = {Object.class, int.class};
        return MethodType.methodType(StringBuilder.class, parameters);
    }

    /**
     * Uses slot 16; format passes ':' right after the row number.
     */
    private static StringBuilder appendColon(Object target, char argument) {
        CallSiteCache helper = CallSiteCache.cells.get(16);
        if(helper == null) {
            try {
                helper = CallSiteCache.keep(16, CallSiteCache.site(bootstrap(), MethodHandles.lookup(), "", typeAppendChar(), ""), null);
            }
            catch(LinkageError error) {
                helper = CallSiteCache.keep(16, null, error);
            }
        }
        try {
            return (StringBuilder)((CallSite)helper.get()).getTarget().invokeExact(target, argument);
        }
        catch(Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Uses slot 17; receives the result of getFormatKey.
     */
    private static StringBuilder appendKey(Object target, Object argument) {
        CallSiteCache helper = CallSiteCache.cells.get(17);
        if(helper == null) {
            try {
                helper = CallSiteCache.keep(17, CallSiteCache.site(bootstrap(), MethodHandles.lookup(), "", typeAppend(), ""), null);
            }
            catch(LinkageError error) {
                helper = CallSiteCache.keep(17, null, error);
            }
        }
        try {
            return (StringBuilder)((CallSite)helper.get()).getTarget().invokeExact(target, argument);
        }
        catch(Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Uses slot 18; reads from the pair the key that appendKey writes.
     */
    private static Object getFormatKey(Object target) {
        CallSiteCache helper = CallSiteCache.cells.get(18);
        if(helper == null) {
            try {
                helper = CallSiteCache.keep(18, CallSiteCache.site(bootstrap(), MethodHandles.lookup(), "", typeObject(), ""), null);
            }
            catch(LinkageError error) {
                helper = CallSiteCache.keep(18, null, error);
            }
        }
        try {
            return (Object)((CallSite)helper.get()).getTarget().invokeExact(target);
        }
        catch(Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Uses slot 19; runs after the key and before the value.
     */
    private static StringBuilder appendKeySuffix(Object target, Object argument) {
        CallSiteCache helper = CallSiteCache.cells.get(19);
        if(helper == null) {
            try {
                helper = CallSiteCache.keep(19, CallSiteCache.site(bootstrap(), MethodHandles.lookup(), "", typeAppend(), ""), null);
            }
            catch(LinkageError error) {
                helper = CallSiteCache.keep(19, null, error);
            }
        }
        try {
            return (StringBuilder)((CallSite)helper.get()).getTarget().invokeExact(target, argument);
        }
        catch(Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Uses slot 20; format tests its result for null before calling toString.
     */
    private static Object getFormatValue(Object target) {
        CallSiteCache helper = CallSiteCache.cells.get(20);
        if(helper == null) {
            try {
                helper = CallSiteCache.keep(20, CallSiteCache.site(bootstrap(), MethodHandles.lookup(), "", typeObject(), ""), null);
            }
            catch(LinkageError error) {
                helper = CallSiteCache.keep(20, null, error);
            }
        }
        try {
            return (Object)((CallSite)helper.get()).getTarget().invokeExact(target);
        }
        catch(Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Uses slot 21; used in place of toString when the value is null.
     */
    private static StringBuilder appendNullMarker(Object target, Object argument) {
        CallSiteCache helper = CallSiteCache.cells.get(21);
        if(helper == null) {
            try {
                helper = CallSiteCache.keep(21, CallSiteCache.site(bootstrap(), MethodHandles.lookup(), "", typeAppend(), ""), null);
            }
            catch(LinkageError error) {
                helper = CallSiteCache.keep(21, null, error);
            }
        }
        try {
            return (StringBuilder)((CallSite)helper.get()).getTarget().invokeExact(target, argument);
        }
        catch(Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Uses slot 22 with type (Object)String; turns the builder from format's catch into the row
     * text.
     */
    private static String toText(Object target) {
        CallSiteCache helper = CallSiteCache.cells.get(22);
        if(helper == null) {
            try {
                helper = CallSiteCache.keep(22, CallSiteCache.site(bootstrap(), MethodHandles.lookup(), "", typeString(), ""), null);
            }
            catch(LinkageError error) {
                helper = CallSiteCache.keep(22, null, error);
            }
        }
        try {
            return (String)((CallSite)helper.get()).getTarget().invokeExact(target);
        }
        catch(Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * (Object)String, used by slots 22, 25 and 29.
     */
    private static MethodType typeString() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Uses slot 23; appends exceptionText's result to the builder returned by appendErrorPrefix.
     */
    private static StringBuilder appendErrorText(Object target, Object argument) {
        CallSiteCache helper = CallSiteCache.cells.get(23);
        if(helper == null) {
            try {
                helper = CallSiteCache.keep(23, CallSiteCache.site(bootstrap(), MethodHandles.lookup(), "", typeAppend(), ""), null);
            }
            catch(LinkageError error) {
                helper = CallSiteCache.keep(23, null, error);
            }
        }
        try {
            return (StringBuilder)((CallSite)helper.get()).getTarget().invokeExact(target, argument);
        }
        catch(Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Uses slot 24. format nests it as the inner call, so it runs on the new builder before
     * appendErrorText.
     */
    private static StringBuilder appendErrorPrefix(Object target, Object argument) {
        CallSiteCache helper = CallSiteCache.cells.get(24);
        if(helper == null) {
            try {
                helper = CallSiteCache.keep(24, CallSiteCache.site(bootstrap(), MethodHandles.lookup(), "", typeAppend(), ""), null);
            }
            catch(LinkageError error) {
                helper = CallSiteCache.keep(24, null, error);
            }
        }
        try {
            return (StringBuilder)((CallSite)helper.get()).getTarget().invokeExact(target, argument);
        }
        catch(Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Uses slot 25; given the exception caught from toString.
     */
    private static String exceptionText(Object target) {
        CallSiteCache helper = CallSiteCache.cells.get(25);
        if(helper == null) {
            try {
                helper = CallSiteCache.keep(25, CallSiteCache.site(bootstrap(), MethodHandles.lookup(), "", typeString(), ""), null);
            }
            catch(LinkageError error) {
                helper = CallSiteCache.keep(25, null, error);
            }
        }
        try {
            return (String)((CallSite)helper.get()).getTarget().invokeExact(target);
        }
        catch(Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Uses slot 26; receives either the value's toString result or the error text.
     */
    private static StringBuilder appendValue(Object target, Object argument) {
        CallSiteCache helper = CallSiteCache.cells.get(26);
        if(helper == null) {
            try {
                helper = CallSiteCache.keep(26, CallSiteCache.site(bootstrap(), MethodHandles.lookup(), "", typeAppend(), ""), null);
            }
            catch(LinkageError error) {
                helper = CallSiteCache.keep(26, null, error);
            }
        }
        try {
            return (StringBuilder)((CallSite)helper.get()).getTarget().invokeExact(target, argument);
        }
        catch(Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Uses slot 27; runs once per row for null and non-null values.
     */
    private static StringBuilder appendValueEnd(Object target, Object argument) {
        CallSiteCache helper = CallSiteCache.cells.get(27);
        if(helper == null) {
            try {
                helper = CallSiteCache.keep(27, CallSiteCache.site(bootstrap(), MethodHandles.lookup(), "", typeAppend(), ""), null);
            }
            catch(LinkageError error) {
                helper = CallSiteCache.keep(27, null, error);
            }
        }
        try {
            return (StringBuilder)((CallSite)helper.get()).getTarget().invokeExact(target, argument);
        }
        catch(Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Uses slot 28; called once after the last row.
     */
    private static StringBuilder appendFooter(Object target, Object argument) {
        CallSiteCache helper = CallSiteCache.cells.get(28);
        if(helper == null) {
            try {
                helper = CallSiteCache.keep(28, CallSiteCache.site(bootstrap(), MethodHandles.lookup(), "", typeAppend(), ""), null);
            }
            catch(LinkageError error) {
                helper = CallSiteCache.keep(28, null, error);
            }
        }
        try {
            return (StringBuilder)((CallSite)helper.get()).getTarget().invokeExact(target, argument);
        }
        catch(Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Uses slot 29, the last of the 30 cells; its result is format's return value.
     */
    private static String render(Object target) {
        CallSiteCache helper = CallSiteCache.cells.get(29);
        if(helper == null) {
            try {
                helper = CallSiteCache.keep(29, CallSiteCache.site(bootstrap(), MethodHandles.lookup(), "", typeString(), ""), null);
            }
            catch(LinkageError error) {
                helper = CallSiteCache.keep(29, null, error);
            }
        }
        try {
            return (String)((CallSite)helper.get()).getTarget().invokeExact(target);
        }
        catch(Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    // Lazily linked call sites, one cell per site; a linkage failure is cached and rethrown on every use.
    private static final class CallSiteCache {
        /**
         * Thirty slots, 0 through 29, one per helper. Any slot index outside that range makes get
         * and compareAndSet throw IndexOutOfBoundsException.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(30);

        /**
         * Every keep call shown passes one null: either a linked object with no error, or no value
         * with the error.
         */
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null means the first thread to store wins. A slower thread that
         * linked its own copy drops it and returns the stored one, so all callers of a slot see
         * the same site or the same error.
         */
        static CallSiteCache keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteCache(value, error));
            return cells.get(cell);
        }

        /**
         * Throws the cached LinkageError instead of returning, so a slot that failed to link fails
         * the same way on every call and is never retried.
         */
        Object get() {
            if(error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap with lookup, name, type and extra argument, then checks that the
         * result is a CallSite whose target type equals arguments[2], the type the helper later
         * uses with invokeExact. Errors pass through unchanged. Any other Throwable, including the
         * ClassCastException and WrongMethodTypeException thrown here, becomes a
         * BootstrapMethodError, which the helpers catch as a LinkageError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if(!(made instanceof CallSite callSite)) {
                    throw new ClassCastException();
                }
                if(!callSite.getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            }
            catch(Error error) {
                throw error;
            }
            catch(Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters and Lookup first. It then passes the
         * bootstrap's result through an identity handle for the class in arguments[2], which casts
         * the result to that class. Errors are rethrown as they are; other Throwables are wrapped
         * in BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch(Error error) {
                throw error;
            }
            catch(Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective lookup failure to a LinkageError. A LinkageError cause is returned as
         * it is. IllegalAccessException, NoSuchMethodException and NoSuchFieldException become
         * IllegalAccessError, NoSuchMethodError and NoSuchFieldError. Anything else becomes
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if(thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if(thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if(thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if(thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            // The new error's cause is the original exception's cause when it has one, otherwise
            // the exception itself, so the stack trace still leads to the failed lookup.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Throws any Throwable, checked or not, without wrapping; the cast to T is erased, so the
         * compiler accepts checked types. The RuntimeException return type lets callers write
         * throw pass(...), yet the method never returns.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
