/*
 * Loads a Chip implementation from a jar or a URL and forwards its getters to it. The File
 * constructor reads a properties entry from the jar to find the class name, while the URL
 * constructor takes the name directly. Both then load the class through a new URLClassLoader and
 * instantiate it. Most calls on library objects go through a private static helper. On first use
 * the helper links a call site with the handle from bootstrapPermanent and stores it in its own
 * CallSiteCache cell; afterwards it invokes the target with invokeExact. Cells 0 to 15 each belong
 * to one helper, with cell 1 holding the bootstrap handle itself.
 */
package com.galletec.nxt.chips;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.swing.JPanel;

public class ChipLoader {
    
    /**
     * The loaded plugin instance, set only by the constructors; every getter below reads it.
     */
    private Chip chip;
    
    /**
     * Expects a jar. readManifest scans it for a properties entry, lookupProperty reads the class
     * name from that entry, and the jar becomes the only URL of a new class loader. A null name,
     * or one for which parseLength yields 0, stops loading. Exceptions from these steps surface
     * wrapped in ChipException.
     */
    public ChipLoader(File chipFile) throws ChipException {
        try {
            Properties manifest = readManifest(chipFile);
            String className = lookupProperty(manifest, StringDecoder.decode(""));
            if (className == null || parseLength(className) == 0) {
                throw new ChipException(StringDecoder.decode(""));
            }
            // The File goes through toUri and then toUrl, so the class loader receives a URL built
            // from the jar path.
            URL[] urls = { toUrl(toUri(chipFile)) };
            URLClassLoader cl = new URLClassLoader(urls);
            Class<?> clazz = loadClass(cl, className);
            // The instance is cast to Chip; a class of another type fails here with
            // ClassCastException, which the catch below wraps.
            this.chip = (Chip) instantiate(clazz);
        } catch (Exception ex) {
            // Failures from any step above, checked or unchecked, reach the caller as a
            // ChipException that carries the cause.
            throw new ChipException(ex);
        }
    }

    /**
     * Used when the caller already knows the class URL and name, so no jar is read. It uses its
     * own cells, 7 to 9, which link separately from the cells the first constructor uses.
     */
    public ChipLoader(URL url, String className) throws ChipException {
        try {
            // parseCount has the same int-returning shape as parseLength but owns a separate cell,
            // index 7.
            if ((null == className) || (0 == parseCount(className))) {
                throw new ChipException(StringDecoder.decode(""));
            }
            URL[] urls = { url };
            URLClassLoader cl = new URLClassLoader(urls);
            Class<?> clazz = loadClassAlt(cl, className);
            this.chip = (Chip) instantiateOther(clazz);
        } catch (Exception ex) {
            throw new ChipException(ex);
        }
    }
    
    /**
     * Each getter below forwards straight to the loaded chip and returns whatever it returns.
     */
    public JPanel getPanel() {
        return this.chip.getPanel();
    }
    
    public String getVersion() {
        return this.chip.getVersion();
    }
    
    public String getInternalName() {
        return this.chip.getInternalName();
    }
    
    public String getMenuName() {
        return this.chip.getMenuName();
    }
    
    public String getIcon() {
        return this.chip.getIcon();
    }
    
    public int[] getPermissions() {
        return this.chip.getPermissions();
    }

    public JPanel getSettingsPanel() {
        return this.chip.getSettingsPanel();
    }
    
    /**
     * Walks every entry of the jar and, for each entry whose name matches the target string, loads
     * it into a fresh Properties object. When several entries match, the last one loaded wins;
     * when none match, the result is null.
     */
    private Properties readManifest(File chipFile) throws IOException {
        Properties manifest = null;
        JarFile jarFile = new JarFile(chipFile);
        Enumeration<JarEntry> e = entries(jarFile);
        while (e.hasMoreElements()) {
            JarEntry element = e.nextElement();
            // The comparison goes through matches, with the entry name as the first argument.
            if (matches(entryName(element), StringDecoder.decode(""))) {
                InputStream is = null;
                // closeStream runs in the finally even when loading fails. If openStream itself
                // throws, is stays null and closing is skipped.
                try {
                    is = openStream(jarFile, element);
                    manifest = new Properties();
                    // Each matching entry gets a new Properties object, so earlier matches are
                    // discarded rather than merged.
                    loadInto(manifest, is);
                } finally {
                    if (is != null) {
                        closeStream(is);
                    }
                }
            }
        }
        return manifest;
    }
    
    /**
     * Pattern shared by every call helper below. It reads this helper's cell; if the cell is
     * empty, it links a call site by running the bootstrap handle with a lookup, a name, the exact
     * MethodType and one more string, then stores the result with keep. A LinkageError during
     * linking is stored instead, so every later call rethrows it rather than retrying. The target
     * is then called with invokeExact, whose (Object, Object)String type must match exactly.
     */
    private static String lookupProperty(Object obj0, Object obj1) {
        CallSiteCache linked = CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(0,
                        CallSiteCache.link(bootstrapPermanent(), MethodHandles.lookup(), "", pairToStringType(), ""),
                        null);
            } catch (LinkageError ex) {
                linked = CallSiteCache.keep(0, null, ex);
            }
        }
        try {
            // Any throwable from the target, checked or not, escapes unchanged through
            // rethrowUnchecked. The throw keyword only satisfies the compiler, since that call
            // never returns.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(obj0, obj1);
        } catch (final Throwable ex) {
            throw CallSiteCache.<RuntimeException>rethrowUnchecked(ex);
        }
    }
    
    /**
     * Type for two-argument call sites that return String; link checks the bound target against
     * it.
     */
    private static MethodType pairToStringType() {
        final Class<?>[] params = { Object.class, Object.class };
        return MethodType.methodType(String.class, params);
    }
    
    /**
     * Returns the handle that creates every call site, cached in cell 1. It looks up a static
     * method of ChipLoader with the (Lookup, String, MethodType, String)Object shape, the same
     * shape as bootstrapDynamic3. A ReflectiveOperationException is converted to the matching
     * LinkageError so it can be stored and rethrown like the others.
     */
    private static MethodHandle bootstrapPermanent() {
        CallSiteCache linked = CallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(ChipLoader.class, "", bootstrapDynamicType()), null);
            } catch (ReflectiveOperationException ex) {
                linked = CallSiteCache.keep(1, null, CallSiteCache.toLinkageError(ex));
            } catch (LinkageError ex) {
                linked = CallSiteCache.keep(1, null, ex);
            }
        }
        // Throws the stored error if the lookup failed, so every call helper then fails at its own
        // link step as well.
        return (MethodHandle) linked.get();
    }
    
    /**
     * Parameters follow the standard invokedynamic bootstrap shape: lookup, name and call-site
     * type, plus one static string argument.
     */
    private static MethodType bootstrapDynamicType() {
        final Class<?>[] params = { MethodHandles.Lookup.class, String.class, MethodType.class, String.class };
        return MethodType.methodType(Object.class, params);
    }
    
    private static MethodType objToUriType() {
        final Class<?>[] params = { Object.class };
        return MethodType.methodType(URI.class, params);
    }

    /**
     * Cell 2 returns an int from one argument; the File constructor treats 0 as an unusable class
     * name.
     */
    private static int parseLength(Object obj0) {
        CallSiteCache linked = CallSiteCache.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(2,
                        CallSiteCache.link(bootstrapPermanent(), MethodHandles.lookup(), "", objToIntType(), ""),
                        null);
            } catch (LinkageError ex) {
                linked = CallSiteCache.keep(2, null, ex);
            }
        }
        try {
            // The (int) cast is part of the exact call-site type; invokeExact with any other
            // return type would throw WrongMethodTypeException.
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(obj0);
        } catch (final Throwable ex) {
            throw CallSiteCache.<RuntimeException>rethrowUnchecked(ex);
        }
    }
    
    private static MethodType objToIntType() {
        final Class<?>[] params = { Object.class };
        return MethodType.methodType(int.class, params);
    }
    
    private static MethodType pairToClassType() {
        final Class<?>[] params = { Object.class, Object.class };
        return MethodType.methodType(Class.class, params);
    }
    
    /**
     * Cells are numbered per helper rather than in declaration order, so toUri owns cell 4 and
     * toUrl below owns cell 3.
     */
    private static URI toUri(Object obj0) {
        CallSiteCache linked = CallSiteCache.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(4,
                        CallSiteCache.link(bootstrapPermanent(), MethodHandles.lookup(), "", objToUriType(), ""),
                        null);
            } catch (LinkageError ex) {
                linked = CallSiteCache.keep(4, null, ex);
            }
        }
        try {
            return (URI) ((CallSite) linked.get()).getTarget().invokeExact(obj0);
        } catch (final Throwable ex) {
            throw CallSiteCache.<RuntimeException>rethrowUnchecked(ex);
        }
    }
    
    private static URL toUrl(Object obj0) {
        CallSiteCache linked = CallSiteCache.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(3,
                        CallSiteCache.link(bootstrapPermanent(), MethodHandles.lookup(), "", objToUrlType(), ""),
                        null);
            } catch (LinkageError ex) {
                linked = CallSiteCache.keep(3, null, ex);
            }
        }
        try {
            return (URL) ((CallSite) linked.get()).getTarget().invokeExact(obj0);
        } catch (final Throwable ex) {
            throw CallSiteCache.<RuntimeException>rethrowUnchecked(ex);
        }
    }
    
    private static MethodType objToUrlType() {
        final Class<?>[] params = { Object.class };
        return MethodType.methodType(URL.class, params);
    }
    
    private static MethodType objToObjectType() {
        final Class<?>[] params = { Object.class };
        return MethodType.methodType(Object.class, params);
    }
    
    /**
     * instantiate and instantiateOther share the (Object)Object type but keep separate cells, 5
     * and 8, and each is linked on its own first use.
     */
    private static Object instantiate(Object obj0) {
        CallSiteCache linked = CallSiteCache.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(5,
                        CallSiteCache.link(bootstrapPermanent(), MethodHandles.lookup(), "", objToObjectType(), ""),
                        null);
            } catch (LinkageError ex) {
                linked = CallSiteCache.keep(5, null, ex);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(obj0);
        } catch (final Throwable ex) {
            throw CallSiteCache.<RuntimeException>rethrowUnchecked(ex);
        }
    }
    
    /**
     * The raw Class return matches pairToClassType; callers pass the class loader first and the
     * class name second.
     */
    private static Class loadClass(Object obj0, Object obj1) {
        CallSiteCache linked = CallSiteCache.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(6,
                        CallSiteCache.link(bootstrapPermanent(), MethodHandles.lookup(), "", pairToClassType(), ""),
                        null);
            } catch (LinkageError ex) {
                linked = CallSiteCache.keep(6, null, ex);
            }
        }
        try {
            return (Class) ((CallSite) linked.get()).getTarget().invokeExact(obj0, obj1);
        } catch (final Throwable ex) {
            throw CallSiteCache.<RuntimeException>rethrowUnchecked(ex);
        }
    }

    private static int parseCount(Object obj0) {
        CallSiteCache linked = CallSiteCache.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(7,
                        CallSiteCache.link(bootstrapPermanent(), MethodHandles.lookup(), "", objToIntType(), ""),
                        null);
            } catch (LinkageError ex) {
                linked = CallSiteCache.keep(7, null, ex);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(obj0);
        } catch (final Throwable ex) {
            throw CallSiteCache.<RuntimeException>rethrowUnchecked(ex);
        }
    }
    
    private static Object instantiateOther(Object obj0) {
        CallSiteCache linked = CallSiteCache.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(8,
                        CallSiteCache.link(bootstrapPermanent(), MethodHandles.lookup(), "", objToObjectType(), ""),
                        null);
            } catch (LinkageError ex) {
                linked = CallSiteCache.keep(8, null, ex);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(obj0);
        } catch (final Throwable ex) {
            throw CallSiteCache.<RuntimeException>rethrowUnchecked(ex);
        }
    }
    
    /**
     * Cell 9 has the same shape as loadClass but is used only by the URL constructor.
     */
    private static Class loadClassAlt(Object obj0, Object obj1) {
        CallSiteCache linked = CallSiteCache.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(9,
                        CallSiteCache.link(bootstrapPermanent(), MethodHandles.lookup(), "", pairToClassType(), ""),
                        null);
            } catch (LinkageError ex) {
                linked = CallSiteCache.keep(9, null, ex);
            }
        }
        try {
            return (Class) ((CallSite) linked.get()).getTarget().invokeExact(obj0, obj1);
        } catch (final Throwable ex) {
            throw CallSiteCache.<RuntimeException>rethrowUnchecked(ex);
        }
    }
    
    private static MethodType objToEnumerationType() {
        final Class<?>[] params = { Object.class };
        return MethodType.methodType(Enumeration.class, params);
    }
    
    /**
     * Cell 10; readManifest assigns the raw Enumeration to an Enumeration<JarEntry>.
     */
    private static Enumeration entries(Object obj0) {
        CallSiteCache linked = CallSiteCache.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(10,
                        CallSiteCache.link(bootstrapPermanent(), MethodHandles.lookup(), "", objToEnumerationType(), ""),
                        null);
            } catch (LinkageError ex) {
                linked = CallSiteCache.keep(10, null, ex);
            }
        }
        try {
            return (Enumeration) ((CallSite) linked.get()).getTarget().invokeExact(obj0);
        } catch (final Throwable ex) {
            throw CallSiteCache.<RuntimeException>rethrowUnchecked(ex);
        }
    }
    
    private static MethodType pairToBooleanType() {
        final Class<?>[] params = { Object.class, Object.class };
        return MethodType.methodType(boolean.class, params);
    }
    
    /**
     * Cell 11; readManifest uses its boolean result to pick which entries to load.
     */
    private static boolean matches(Object obj0, Object obj1) {
        CallSiteCache linked = CallSiteCache.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(11,
                        CallSiteCache.link(bootstrapPermanent(), MethodHandles.lookup(), "", pairToBooleanType(), ""),
                        null);
            } catch (LinkageError ex) {
                linked = CallSiteCache.keep(11, null, ex);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(obj0, obj1);
        } catch (final Throwable ex) {
            throw CallSiteCache.<RuntimeException>rethrowUnchecked(ex);
        }
    }
    
    private static String entryName(Object obj0) {
        CallSiteCache linked = CallSiteCache.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(12,
                        CallSiteCache.link(bootstrapPermanent(), MethodHandles.lookup(), "", objToStringType(), ""),
                        null);
            } catch (LinkageError ex) {
                linked = CallSiteCache.keep(12, null, ex);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(obj0);
        } catch (final Throwable ex) {
            throw CallSiteCache.<RuntimeException>rethrowUnchecked(ex);
        }
    }
    
    private static MethodType objToStringType() {
        final Class<?>[] params = { Object.class };
        return MethodType.methodType(String.class, params);
    }
    
    /**
     * Cell 13, called with the jar first and the entry second.
     */
    private static InputStream openStream(Object obj0, Object obj1) {
        CallSiteCache linked = CallSiteCache.cells.get(13);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(13,
                        CallSiteCache.link(bootstrapPermanent(), MethodHandles.lookup(), "", pairToInputStreamType(), ""),
                        null);
            } catch (LinkageError ex) {
                linked = CallSiteCache.keep(13, null, ex);
            }
        }
        try {
            return (InputStream) ((CallSite) linked.get()).getTarget().invokeExact(obj0, obj1);
        } catch (final Throwable ex) {
            throw CallSiteCache.<RuntimeException>rethrowUnchecked(ex);
        }
    }
    
    private static MethodType pairToInputStreamType() {
        final Class<?>[] params = { Object.class, Object.class };
        return MethodType.methodType(InputStream.class, params);
    }
    
    /**
     * Cell 14; a void call site invokes the target without a cast, so the exact type stays
     * (Object, Object)void.
     */
    private static void loadInto(Object obj0, Object obj1) {
        CallSiteCache linked = CallSiteCache.cells.get(14);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(14,
                        CallSiteCache.link(bootstrapPermanent(), MethodHandles.lookup(), "", pairToVoidType(), ""),
                        null);
            } catch (LinkageError ex) {
                linked = CallSiteCache.keep(14, null, ex);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(obj0, obj1);
        } catch (final Throwable ex) {
            throw CallSiteCache.<RuntimeException>rethrowUnchecked(ex);
        }
    }
    
    private static MethodType pairToVoidType() {
        final Class<?>[] params = { Object.class, Object.class };
        return MethodType.methodType(void.class, params);
    }
    
    /**
     * Cell 15, the last of the sixteen cells.
     */
    private static void closeStream(Object obj0) {
        CallSiteCache linked = CallSiteCache.cells.get(15);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(15,
                        CallSiteCache.link(bootstrapPermanent(), MethodHandles.lookup(), "", objToVoidType(), ""),
                        null);
            } catch (LinkageError ex) {
                linked = CallSiteCache.keep(15, null, ex);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(obj0);
        } catch (final Throwable ex) {
            throw CallSiteCache.<RuntimeException>rethrowUnchecked(ex);
        }
    }
    
    private static MethodType objToVoidType() {
        final Class<?>[] params = { Object.class };
        return MethodType.methodType(void.class, params);
    }
    
    /**
     * Call-site bootstrap: decrypts the target descriptor with a key taken from the
     * call-site name and binds the static or virtual method it names.
     */
    private static Object bootstrapDynamic3(MethodHandles.Lookup l, String name, MethodType type, String arg) {
        // The loop body runs once. attempt is set to 2 before any other work, so a failure inside
        // continues to the loop test, ends the loop and reaches the BootstrapMethodError below.
        int attempt = 0;
        while (attempt == 0) {
            MethodHandle mh;
            try {
                attempt = 2;
                int a = 0;
                int b = 0;
                int c = 0;
                int d = 0;
                // The first eight chars of the name form four key words, with the odd-position
                // char in the upper half. A name shorter than eight chars throws inside the try
                // and ends in BootstrapMethodError. Example: 'A' (0x41) at position 0 and 'B'
                // (0x42) at position 1 give k[0] = 0x00420041.
                int[] k = new int[4];
                char[] arrc = name.toCharArray();
                k[0] = arrc[1] << 16 | arrc[0];
                k[1] = arrc[3] << 16 | arrc[2];
                k[2] = arrc[5] << 16 | arrc[4];
                k[3] = arrc[7] << 16 | arrc[6];
                char[] cs = arg.toCharArray();
                int n = cs.length;
                for (int i = 0; i < n; ++i) {
                    // At every eighth char the state words a, b, c and d are stirred for 48 steps,
                    // continuing from their previous values. Each of the next eight chars then
                    // takes 16 bits from one word.
                    if (i % 8 == 0) {
                        for (int state = 0; state <= 47; ++state) {
                            b += a + (a << 6 ^ a >> 8) + (k[state % 4] + state);
                            a += b + (b << 6 ^ b >> 8) + (k[state % 4] + state);
                            d += c + (c << 6 ^ c >> 8) + (k[state % 4] + state);
                            c += d + (d << 6 ^ d >> 8) + (k[state % 4] + state);
                        }
                    }
                    // Even positions XOR with the upper 16 bits of a or c, and odd positions with
                    // b or d, whose cast to char keeps the low 16 bits. Example: position 10 uses
                    // c >> 16 from the second refill.
                    switch (i % 8) {
                        case 0: {
                            cs[i] = (char)(cs[i] ^ a >> 16);
                            break;
                        }
                        case 1: {
                            cs[i] = (char)(cs[i] ^ b);
                            break;
                        }
                        case 2: {
                            cs[i] = (char)(cs[i] ^ c >> 16);
                            break;
                        }
                        case 3: {
                            cs[i] = (char)(cs[i] ^ d);
                            break;
                        }
                        case 4: {
                            cs[i] = (char)(cs[i] ^ a >> 16);
                            break;
                        }
                        case 5: {
                            cs[i] = (char)(cs[i] ^ b);
                            break;
                        }
                        case 6: {
                            cs[i] = (char)(cs[i] ^ c >> 16);
                            break;
                        }
                        case 7: {
                            cs[i] = (char)(cs[i] ^ d);
                            break;
                        }
                        default:
                            break;
                    }
                }
                // Decoded layout: cs[0] selects the lookup kind, cs[1] is the owner class name
                // length, and the name starts at index 2. Example: with cs[1] = 5 the owner is
                // cs[2..6], cs[7] holds the method name length, the name begins at index 8, and
                // the remaining chars form the method descriptor.
                Class owner = Class.forName(new String(cs, 2, cs[1]));
                MethodHandle target;
                switch (cs[0]) {
                case '\u00b8':
                    // The descriptor's types are resolved with ChipLoader's own class loader.
                    target = l.findStatic(owner, 
                    new String(cs, cs[1] + 3, cs[cs[1] + 2]), 
                    MethodType.fromMethodDescriptorString(new String(cs, cs[1] + cs[cs[1] + 2] + 3, cs.length - (cs[1] + cs[cs[1] + 2] + 3)), ChipLoader.class.getClassLoader()));
                    break;
                default:
                    target = l.findVirtual(owner, 
                    new String(cs, cs[1] + 3, cs[cs[1] + 2]), 
                    MethodType.fromMethodDescriptorString(new String(cs, cs[1] + cs[cs[1] + 2] + 3, cs.length - (cs[1] + cs[cs[1] + 2] + 3)), ChipLoader.class.getClassLoader()));
                    break;
                }
                // asType adapts the resolved handle to the call-site type, such as (Object)URI, by
                // inserting casts; a handle that cannot be adapted throws and ends in
                // BootstrapMethodError.
                mh = target.asType(type);
            } catch (Exception ex) {
                continue;
            }
            // A ConstantCallSite fixes the target, so each cell stays bound to one method for the
            // life of the class.
            return new ConstantCallSite(mh);
        }
        throw new BootstrapMethodError();
    }

    /** Lazily linked call sites, one cell per site; a linkage failure is kept and rethrown on each use. */
    private static final class CallSiteCache {
        /**
         * Sixteen cells, indices 0 to 15, one per helper above; a null cell means that helper is
         * not yet linked.
         */
        final static AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<CallSiteCache>(16);
        final Object value;
        final LinkageError error;

        CallSiteCache(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(
                final int index,
                final Object value,
                final LinkageError error
                )
        {
            // compareAndSet lets only the first thread store a cell. A thread that loses the race
            // gets the winner's cell from the following get, so all callers share one call site or
            // one error.
            cells.compareAndSet(index, null, new CallSiteCache(value, error));
            return cells.get(index);
        }

        /**
         * Rethrows the same stored error object on every call.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap with the given arguments and checks the result: it must be a CallSite
         * whose target type equals arguments[2], so that the later invokeExact matches. Errors
         * pass through unchanged. Any other throwable, including the ClassCastException and
         * WrongMethodTypeException thrown here, is wrapped in BootstrapMethodError.
         */
        static Object link(
                final MethodHandle bootstrap,
                final Object... arguments
                )
        {
            try {
                final Object callSite = bootstrap.invokeWithArguments(arguments);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) callSite).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (final Error ex) {
                throw ex;
            } catch (final Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        /**
         * Calls a bootstrap for a plain value. It requires at least two parameters with a Lookup
         * first, then passes the result through an identity handle of the class in arguments[2],
         * which casts the value to that class.
         */
        static Object constant(
                final MethodHandle bootstrap,
                final Object... arguments
                )
        {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (final Error ex) {
                throw ex;
            } catch (final Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        /**
         * Maps a reflective failure to a LinkageError. A LinkageError cause is returned as is;
         * otherwise the subclass follows the exception type, falling back to
         * IncompatibleClassChangeError. Example: a NoSuchMethodException with no cause becomes a
         * NoSuchMethodError whose cause is that exception.
         */
        static LinkageError toLinkageError(final ReflectiveOperationException reflex) {
            if (reflex.getCause() instanceof LinkageError) {
                return (LinkageError) reflex.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(reflex.getMessage());
            if (reflex instanceof IllegalAccessException) {
                error = new IllegalAccessError(reflex.getMessage());
            }
            if (reflex instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(reflex.getMessage());
            }
            if (reflex instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(reflex.getMessage());
            }
            error.initCause(reflex.getCause() == null ? reflex : reflex.getCause());
            return error;
        }

        /**
         * Throws any Throwable without declaring it: T is inferred as RuntimeException at the call
         * site and the cast is erased, so checked exceptions pass through unchanged.
         */
        static <T extends Throwable> RuntimeException rethrowUnchecked(
                final Throwable th)
        throws T
        {
            throw (T) th;
        }
    }
}
