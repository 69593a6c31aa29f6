/*
 * Caches one instance per owner class and, for each locale, loads a properties resource found
 * relative to that class into a PropertyResourceBundle whose parent is the bundle of a fallback
 * locale. forClass hands out shared instances through a weakly held static map. getBundle fills a
 * per-instance concurrent map under a lock, recursing through fallback locales. format reads a
 * pattern from the default-locale bundle and fills in arguments. Most steps go through private
 * static helpers, each of which links a call site once through bootstrapCall and keeps either the
 * result or the linkage error in its own CallCell slot for reuse.
 */
package org.ixvatra;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Instances are meant to be shared per owner class through forClass, but the public constructor
 * also allows unshared instances that the static map never sees. Serialization writes only
 * ownerClass, and readResolve swaps the object read from the stream for the shared one.
 */
public final class ClassBundleCache implements Serializable {
    /**
     * The WeakHashMap holds its keys weakly and the values are WeakReferences, so this map keeps
     * neither an unused owner class nor an unused cache instance alive. WeakHashMap is not
     * synchronized; in this class only the synchronized forClass touches it.
     */
    private static final Map<Class, WeakReference<ClassBundleCache>> bundlesByClass = new WeakHashMap<>();

    /**
     * Per-instance map from requested locale to its bundle. A locale with no resource of its own
     * maps to the same bundle object as its fallback. Being transient, it is not serialized, and
     * field initializers do not run for a deserialized object, so readResolve must replace such an
     * object before use. ConcurrentHashMap allows the lock-free first lookup in getBundle but
     * throws NullPointerException for a null locale.
     */
    private final transient Map<Locale, ResourceBundle> localeBundles = new ConcurrentHashMap<>();
    
    /**
     * The class used to locate the resources. It is the only serialized state and the key for
     * forClass.
     */
    public final Class ownerClass;

    /**
     * Locale with an empty language, returned by fallbackLocale as the last step before null, when
     * only the variant test reports a non-empty value.
     */
    private static final Locale EMPTY_LOCALE = new Locale("");

    /**
     * Returns the live shared instance for ownerClass, or creates and registers a new one. Being
     * static synchronized, it serializes all access to bundlesByClass. WeakHashMap accepts a null
     * key, so a null ownerClass also gets an instance.
     */
    public synchronized static ClassBundleCache forClass(final Class ownerClass) {
    	
        // A miss yields null and goes straight to creating an instance.
        final WeakReference<?> weakReference = bundlesByClass.get(ownerClass);

        if (weakReference != null) {
            // referent resolves the weak reference through the call site in slot 0. A null result
            // means the instance was already collected, so a replacement is built below and the
            // stale entry is overwritten by put.
            final ClassBundleCache cachedInstance = (ClassBundleCache)ClassBundleCache.referent(weakReference);

            if (cachedInstance != null) {
                return cachedInstance;
            }
        }

        final ClassBundleCache newInstance = new ClassBundleCache(ownerClass);
        // Registering the new instance replaces any cleared reference for the same key, so each
        // class keeps a single entry.
        bundlesByClass.put(ownerClass, new WeakReference<ClassBundleCache>(newInstance));

        return newInstance;
    }

    /**
     * Stores the owner without registering it in bundlesByClass; callers that want the shared
     * per-class cache go through forClass.
     */
    public ClassBundleCache(final Class ownerClass) {
        this.ownerClass = ownerClass;
    }

    /**
     * Java serialization calls this after an instance is read. Returning the shared instance
     * restores the transient bundle map, which is null in the object built from the stream, and
     * keeps one instance per owner class.
     */
    private Object readResolve() {
        return ClassBundleCache.forClass(this.ownerClass);
    }

    /**
     * Returns the cached bundle for locale or loads it, recursing into fallback locales to supply
     * parents. A loaded resource is read at most once per instance while its entry stays cached. A
     * failure throws MissingResourceException and caches nothing for that locale, so a later call
     * tries again.
     */
    public ResourceBundle getBundle(final Locale locale) {
        // Lock-free fast path: a cached bundle is returned without taking the monitor.
        ResourceBundle bundle = localeBundles.get(locale);

        if (bundle != null) {
            return bundle;
        }

        // Loading runs under this instance's monitor, so two threads never read the same resource
        // at once. The monitor is reentrant, which the recursive getBundle calls for fallback
        // locales rely on.
        synchronized (this) {
            // Checks again after taking the lock, since another thread may have stored the bundle
            // between the fast-path read and the lock.
            bundle = localeBundles.get(locale);

            if (bundle != null) {
                return bundle;
            }

            // Computed first because the same fallback serves both as the parent of a loaded
            // bundle and as the substitute when no resource exists. Null ends the chain.
            final Locale fallbackLocale = fallbackLocale(locale);
            final String localeText = ClassBundleCache.localeString(locale);
            // The nested calls run innermost first. A fresh builder receives classBinaryName of
            // the owner, then a locale suffix, then a decoded extension. resourcePath turns the
            // builder into the path text, and classResource takes ownerClass and that path. The
            // suffix is '_' followed by localeText when lengthOf(localeText) is positive;
            // otherwise the empty literal is appended and the base resource is used. A null URL
            // selects the fallback branch below.
            final URL resourceUrl = ClassBundleCache.classResource(this.ownerClass,
                    ClassBundleCache.resourcePath(ClassBundleCache.appendExtension(ClassBundleCache.appendLocaleSuffix(
                            ClassBundleCache.appendClassName(new StringBuilder(), ClassBundleCache.classBinaryName(this.ownerClass)),
                            ClassBundleCache.lengthOf(localeText) > 0
                                    ? ClassBundleCache.localeTail(ClassBundleCache.appendLocaleText(
                                            ClassBundleCache.appendUnderscore(new StringBuilder(), '_'), localeText))
                                    : ""),
                            StringDecoder.decode(""))));

            if (resourceUrl != null) {
                try {
                    // An IOException thrown while opening, reading or closing reaches the catch
                    // below. This includes one that a helper rethrows unchanged through
                    // CallCell.pass.
                    final InputStream stream = ClassBundleCache.openStream(resourceUrl);

                    bundle = new PropertyResourceBundle(stream);
                    ClassBundleCache.closeStream(stream);
                    
                    if (fallbackLocale != null) {
                        // The parent is resolved recursively before this bundle is published, so a
                        // key missing here is looked up in the fallback bundle. A failure anywhere
                        // in the fallback chain propagates and leaves this locale uncached.
                        ClassBundleCache.setParent(bundle, this.getBundle(fallbackLocale));
                    }

                    // Publishing only after the parent is set means readers on the lock-free path
                    // never see a bundle without its parent.
                    localeBundles.put(locale, bundle);
                }
                catch (IOException ex) {
                    // Wraps the read failure. The message is a decoded prefix followed by the
                    // resource URL, the class-name argument is classNameForError applied to
                    // ownerClass, and the key is null.
                    final MissingResourceException exception = new MissingResourceException(
                            ClassBundleCache.messageText(ClassBundleCache.appendUrl(
                                    ClassBundleCache.appendMessagePrefix(new StringBuilder(), StringDecoder.decode("")),
                                    resourceUrl)),
                            ClassBundleCache.classNameForError(this.ownerClass), null);

                    // Attaches the caught IOException as the cause through the helper in slot 20.
                    // Its return value is not needed.
                    ClassBundleCache.initCause(exception, ex);

                    throw exception;
                }
            }
            else {
                if (fallbackLocale != null) {
                    // Without a resource of its own, the locale is mapped to the fallback bundle
                    // object itself, so later calls for this locale skip the search.
                    bundle = this.getBundle(fallbackLocale);
                    localeBundles.put(locale, bundle);
                }
                else {
                    // No resource and no fallback. The message joins a decoded prefix with the
                    // owner name from slot 24, and the class-name argument comes from slot 25.
                    throw new MissingResourceException(
                            ClassBundleCache.missingMessageText(ClassBundleCache.appendMissingBundle(
                                    ClassBundleCache.appendMissingPrefix(new StringBuilder(), StringDecoder.decode("")),
                                    ClassBundleCache.ownerNameForMessage(this.ownerClass))),
                            ClassBundleCache.ownerNameForException(this.ownerClass), null);
                }
            }
        }

        return bundle;
    }

    @Override
    public String toString() {
        // Appends left to right through the builder helpers in slots 30, 29, 28 and 27: the
        // runtime class name, a decoded separator, the owner class name and a decoded suffix. Slot
        // 26 then converts the builder to the returned text.
        return ClassBundleCache.toStringText(ClassBundleCache.appendToStringClass(ClassBundleCache.appendToStringName(
                ClassBundleCache.appendToStringPrefix(ClassBundleCache.appendToStringHeader(new StringBuilder(),
                        ClassBundleCache.runtimeClassName(this.getClass())), StringDecoder.decode("")),
                ClassBundleCache.ownerClassName(this.ownerClass)), StringDecoder.decode("")));
    }

    /**
     * Makes three tests in order. If languageLength of languageOf(locale) is positive, it returns
     * a Locale built from languageFor and countryOf. Otherwise, if countryLength of
     * countryFor(locale) is positive, it returns a Locale built from languageOnly. Otherwise, if
     * variantLength of variantOf(locale) is positive, it returns EMPTY_LOCALE. Otherwise it
     * returns null, which getBundle treats as the end of the chain.
     */
    private Locale fallbackLocale(final Locale locale) {
        return (ClassBundleCache.languageLength(ClassBundleCache.languageOf(locale)) > 0) ? new Locale(ClassBundleCache.languageFor(locale), ClassBundleCache.countryOf(locale)) : ((ClassBundleCache.countryLength(ClassBundleCache.countryFor(locale)) > 0) ? new Locale(ClassBundleCache.languageOnly(locale)) : ((ClassBundleCache.variantLength(ClassBundleCache.variantOf(locale)) > 0) ? EMPTY_LOCALE : null));
    }

    /**
     * Uses the bundle of the locale from slot 44. lookupString fetches the entry for formatCode,
     * and formatMessage combines it with formatArgs. A MissingResourceException from getBundle
     * propagates to the caller.
     */
    public String format(final String formatCode, final Object... formatArgs) {
        final ResourceBundle bundle = this.getBundle(ClassBundleCache.defaultLocale());

        // formatArgs is passed as a single Object[] argument, matching the (Object, Object[]) type
        // of slot 42, so the varargs array is not spread.
        return ClassBundleCache.formatMessage(ClassBundleCache.lookupString(bundle, formatCode), formatArgs);
    }

    /** Bootstrap method that decodes the call target from its arguments and links it. */
    private static Object bootstrapCall(final MethodHandles.Lookup caller, final String handleName,
    								   final MethodType methodType, final String bundleKey)
    {
        // state guards the loop and is set to 2 before any work, so the body runs at most once.
        // Success returns a call site; after a caught exception, continue re-tests the guard,
        // leaves the loop and ends in BootstrapMethodError.
        int state = 0;
        Exception lastException = null;

        while (state == 0) {
            MethodHandle callHandle;

            try {
                state = 2;
                // Four 32-bit accumulators start at zero and are never reset, so the stream for
                // each block of eight depends on every earlier block. int overflow simply wraps.
                int h0 = 0;
                int h1 = 0;
                int h2 = 0;
                int h3 = 0;

                // The first eight characters of the name form the key
                final int[] key = new int[4];
                // handleName needs at least eight characters. A shorter name throws
                // ArrayIndexOutOfBoundsException, which the catch turns into BootstrapMethodError.
                final char[] keyChars = handleName.toCharArray();

                // Each key word packs two characters, with the odd-indexed one in the high half.
                // Example: 0x0041 at index 0 and 0x0042 at index 1 give key[0] = 0x00420041.
                key[0] = keyChars[1] << 16 | keyChars[0];
                key[1] = keyChars[3] << 16 | keyChars[2];
                key[2] = keyChars[5] << 16 | keyChars[4];
                key[3] = keyChars[7] << 16 | keyChars[6];

                // toCharArray gives a new array that is decoded in place, so bundleKey itself is
                // untouched.
                char[] xored = bundleKey.toCharArray();
                int length = xored.length;

                for (int x = 0; x < length; x++) {
                    // The accumulators advance once per block of eight characters, before the
                    // first character of that block is decoded.
                    if (x % 8 == 0) {
                        // Runs 48 mixing rounds, and round r adds key[r % 4] + r, so round 5 adds
                        // key[1] + 5. h0 and h1 feed each other, as do h2 and h3, through a left
                        // shift by 6 and an arithmetic right shift by 8.
                        for (int r = 0; r <= 47; r++) {
                            h1 += h0 + (h0 << 6 ^ h0 >> 8) + (key[r % 4] + r);
                            h0 += h1 + (h1 << 6 ^ h1 >> 8) + (key[r % 4] + r);
                            h3 += h2 + (h2 << 6 ^ h2 >> 8) + (key[r % 4] + r);
                            h2 += h3 + (h3 << 6 ^ h3 >> 8) + (key[r % 4] + r);
                        }
                    }
                    // Positions 0 and 4 of a block are XORed with the high 16 bits of h0,
                    // positions 1 and 5 with the low bits of h1, 2 and 6 with the high bits of h2,
                    // and 3 and 7 with the low bits of h3. The char cast keeps the low 16 bits:
                    // for h0 = 0x12345678, h0 >> 16 gives 0x1234, while h1 = 0x12345678 gives
                    // 0x5678.
                    switch (x % 8) {
                        case 7:
                        case 3:
                            xored[x] = (char) (h3 ^ xored[x]);
                            break;

                        case 2:
                        case 6:
                            xored[x] = (char) (h2 >> 16 ^ xored[x]);
                            break;

                        case 5:
                        case 1:
                            xored[x] = (char) (h1 ^ xored[x]);
                            break;

                        case 4:
                        case 0:
                            xored[x] = (char) (h0 >> 16 ^ xored[x]);
                            break;

                        // x is never negative, so x % 8 is always 0 to 7 and this branch is never
                        // taken.
                        default:
                            break;
                    }
                }

                // Decoded layout: kind, class name length, class name, method name length, method name, descriptor
                Class declaringClass = Class.forName(new String(xored, 2, xored[1]));
                MethodHandle handle;

                // Class.forName resolves the declaring class through this class's loader. The
                // first decoded character then selects the lookup: 184 uses findStatic and any
                // other value uses findVirtual. Both resolve with the access rights of the
                // caller's lookup.
                switch (xored[0]) {
                    case 184:
                        // Worked split: with a class-name length of 5 at index 1, the name
                        // occupies indices 2 to 6 and the method-name length sits at index 7. For
                        // a method-name length of 3, the name is indices 8 to 10 and the
                        // descriptor runs from index 11 to the end. The descriptor is parsed
                        // against this class's loader.
                        handle = caller.findStatic(declaringClass,
                                new String(xored, xored[1] + 3, xored[xored[1] + 2]),
                                MethodType.fromMethodDescriptorString(
                                        new String(xored, xored[1] + xored[xored[1] + 2] + 3,
                                                xored.length - (xored[1] + xored[xored[1] + 2] + 3)),
                                        ClassBundleCache.class.getClassLoader()));
                        break;

                    default:
                        handle = caller.findVirtual(declaringClass,
                                new String(xored, xored[1] + 3, xored[xored[1] + 2]),
                                MethodType.fromMethodDescriptorString(
                                        new String(xored, xored[1] + xored[xored[1] + 2] + 3,
                                                xored.length - (xored[1] + xored[xored[1] + 2] + 3)),
                                        ClassBundleCache.class.getClassLoader()));
                        break;
                }

                // asType adapts the handle to the call site's type, casting, boxing or unboxing as
                // needed. An incompatible type throws WrongMethodTypeException, which is handled
                // like any other failure.
                callHandle = handle.asType(methodType);
            }
            catch (Exception e) {
                lastException = e;
                continue;
            }

            // A ConstantCallSite fixes its target permanently, so each slot's handle is resolved
            // only once.
            return new ConstantCallSite(callHandle);
        }

        throw new BootstrapMethodError();
    }

    /**
     * Shows the pattern every slot helper follows: read the slot, link on first use, then invoke
     * the target with invokeExact. This one uses slot 0 with type (Object)Object, and forClass
     * calls it with a weak reference.
     */
    private static Object referent(Object obj) {
        // A filled slot holds either a call site or the LinkageError from the first failed link,
        // and either is reused without linking again.
        CallCell linked = CallCell.cells.get(0);

        if (linked == null) {
            try {
                // On first use, the bootstrap handle from slot 1 is invoked with this class's
                // lookup, a name, the expected type and an encoded key. CallCell.site accepts only
                // a call site of exactly that type. keep stores the result only if the slot is
                // still empty, so racing threads all continue with the first stored cell.
                linked = CallCell.keep(0, CallCell.site(ClassBundleCache.bootstrapHandle(),
                    MethodHandles.lookup(), "", ClassBundleCache.objectToObjectType(),
                    ""), null);
            }
            catch (LinkageError error) {
                // A link failure is cached too, so every later call rethrows the same error
                // instead of linking again. Because bootstrapHandle is called inside the try, a
                // failure cached in slot 1 is copied into this slot as well.
                linked = CallCell.keep(0, null, error);
            }
        }

        try {
            // invokeExact requires the symbolic type here, taken from the cast and the declared
            // argument types, to equal the target type exactly. Changing either without changing
            // objectToObjectType makes every call throw WrongMethodTypeException.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(obj);
        }
        catch (Throwable error) {
            // Any throwable, checked or not, is rethrown unchanged. pass is declared to return
            // RuntimeException only so that the throw statement compiles.
            throw CallCell.pass(error);
        }
    }

    /**
     * Resolves once a handle to a static method of this class with the type from bootstrapType,
     * which matches bootstrapCall's parameters. Slot 1 caches the handle itself rather than a call
     * site.
     */
    private static MethodHandle bootstrapHandle() {
        CallCell linked = CallCell.cells.get(1);

        if (linked == null) {
            try {
                linked = CallCell.keep(1, MethodHandles.lookup().findStatic(
                    ClassBundleCache.class, "", ClassBundleCache.bootstrapType()), null);
            }
            catch (ReflectiveOperationException error) {
                // Reflective lookup failures are turned into LinkageErrors by CallCell.failure so
                // they can be cached and rethrown by get.
                linked = CallCell.keep(1, null, CallCell.failure(error));
            }
            catch (LinkageError error) {
                linked = CallCell.keep(1, null, error);
            }
        }

        // Either returns the cached handle or throws the cached error.
        return (MethodHandle) linked.get();
    }

    /**
     * The type (Lookup, String, MethodType, String) returning Object. Every CallCell.site call
     * passes its arguments in this order.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Expected target type for slot 0, which CallCell.site compares with the linked target's type.
     */
    private static MethodType objectToObjectType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Slot 2, type (Object)String. getBundle calls it on the requested locale and uses the result
     * as the text appended after '_' in the resource path.
     */
    private static String localeString(Object obj) {
        CallCell linked = CallCell.cells.get(2);

        if (linked == null) {
            try {
                linked = CallCell.keep(2, CallCell.site(ClassBundleCache.bootstrapHandle(),
                    MethodHandles.lookup(), "", ClassBundleCache.objectToStringType(),
                    ""), null);
            }
            catch (LinkageError error) {
                linked = CallCell.keep(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(obj);
        }
        catch (Throwable error) {
            throw CallCell.pass(error);
        }
    }

    /**
     * Shared by every helper whose target takes one Object and returns String: slots 2, 4, 8, 10,
     * 16, 19, 21, 24, 25, 26, 31, 32, 34, 35, 36, 38, 39 and 41.
     */
    private static MethodType objectToStringType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Slot 3, type (Object, Object)URL. getBundle passes ownerClass and the finished path, and
     * treats a null result as no resource for that locale.
     */
    private static URL classResource(Object obj, Object arg2) {
        CallCell linked = CallCell.cells.get(3);

        if (linked == null) {
            try {
                linked = CallCell.keep(3, CallCell.site(ClassBundleCache.bootstrapHandle(),
                    MethodHandles.lookup(), "", ClassBundleCache.objectsToUrlType(),
                    ""), null);
            }
            catch (LinkageError error) {
                linked = CallCell.keep(3, null, error);
            }
        }

        try {
            return (URL) ((CallSite) linked.get()).getTarget().invokeExact(obj, arg2);
        }
        catch (Throwable error) {
            throw CallCell.pass(error);
        }
    }

    /**
     * Expected type for slot 3 only.
     */
    private static MethodType objectsToUrlType() {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(URL.class, parameters);
    }

    /**
     * Slot 4, type (Object)String. getBundle applies it to the builder holding the assembled path.
     */
    private static String resourcePath(Object obj) {
        CallCell linked = CallCell.cells.get(4);

        if (linked == null) {
            try {
                linked = CallCell.keep(4, CallCell.site(ClassBundleCache.bootstrapHandle(),
                    MethodHandles.lookup(), "", ClassBundleCache.objectToStringType(),
                    ""), null);
            }
            catch (LinkageError error) {
                linked = CallCell.keep(4, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(obj);
        }
        catch (Throwable error) {
            throw CallCell.pass(error);
        }
    }

    /**
     * Slot 5 is the last append in the path expression, adding the decoded extension to the
     * builder.
     */
    private static StringBuilder appendExtension(Object obj, Object arg2) {
        CallCell linked = CallCell.cells.get(5);

        if (linked == null) {
            try {
                linked = CallCell.keep(5, CallCell.site(ClassBundleCache.bootstrapHandle(),
                    MethodHandles.lookup(), "", ClassBundleCache.objectsToBuilderType(),
                    ""), null);
            }
            catch (LinkageError error) {
                linked = CallCell.keep(5, null, error);
            }
        }

        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(obj, arg2);
        }
        catch (Throwable error) {
            throw CallCell.pass(error);
        }
    }

    /**
     * Shared by the builder-returning helpers with two Object arguments: slots 5, 6, 7, 11, 17,
     * 18, 22, 23, 27, 28, 29 and 30.
     */
    private static MethodType objectsToBuilderType() {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(StringBuilder.class, parameters);
    }

    /**
     * Slot 6 appends the locale suffix to the builder that already holds the class name; the
     * suffix is either the '_'-prefixed locale text or the empty literal.
     */
    private static StringBuilder appendLocaleSuffix(Object obj, Object arg2) {
        CallCell linked = CallCell.cells.get(6);

        if (linked == null) {
            try {
                linked = CallCell.keep(6, CallCell.site(ClassBundleCache.bootstrapHandle(),
                    MethodHandles.lookup(), "", ClassBundleCache.objectsToBuilderType(),
                    ""), null);
            }
            catch (LinkageError error) {
                linked = CallCell.keep(6, null, error);
            }
        }

        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(obj, arg2);
        }
        catch (Throwable error) {
            throw CallCell.pass(error);
        }
    }

    /**
     * Slot 7 starts the path by appending the result of classBinaryName to a fresh builder.
     */
    private static StringBuilder appendClassName(Object obj, Object arg2) {
        CallCell linked = CallCell.cells.get(7);

        if (linked == null) {
            try {
                linked = CallCell.keep(7, CallCell.site(ClassBundleCache.bootstrapHandle(),
                    MethodHandles.lookup(), "", ClassBundleCache.objectsToBuilderType(),
                    ""), null);
            }
            catch (LinkageError error) {
                linked = CallCell.keep(7, null, error);
            }
        }

        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(obj, arg2);
        }
        catch (Throwable error) {
            throw CallCell.pass(error);
        }
    }

    /**
     * Slot 8, type (Object)String, applied to ownerClass to form the leading part of the resource
     * path.
     */
    private static String classBinaryName(Object obj) {
        CallCell linked = CallCell.cells.get(8);

        if (linked == null) {
            try {
                linked = CallCell.keep(8, CallCell.site(ClassBundleCache.bootstrapHandle(),
                    MethodHandles.lookup(), "", ClassBundleCache.objectToStringType(),
                    ""), null);
            }
            catch (LinkageError error) {
                linked = CallCell.keep(8, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(obj);
        }
        catch (Throwable error) {
            throw CallCell.pass(error);
        }
    }

    /**
     * Slot 9, type (Object)int. getBundle tests whether its result for localeText is positive to
     * decide whether to add a suffix.
     */
    private static int lengthOf(Object obj) {
        CallCell linked = CallCell.cells.get(9);

        if (linked == null) {
            try {
                linked = CallCell.keep(9, CallCell.site(ClassBundleCache.bootstrapHandle(),
                    MethodHandles.lookup(), "", ClassBundleCache.objectToIntType(),
                    ""), null);
            }
            catch (LinkageError error) {
                linked = CallCell.keep(9, null, error);
            }
        }

        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(obj);
        }
        catch (Throwable error) {
            throw CallCell.pass(error);
        }
    }

    /**
     * Expected type for the int-returning slots 9, 33, 37 and 40.
     */
    private static MethodType objectToIntType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(int.class, parameters);
    }

    /**
     * Slot 10, type (Object)String, turns the builder holding '_' and the locale text into the
     * suffix string.
     */
    private static String localeTail(Object obj) {
        CallCell linked = CallCell.cells.get(10);

        if (linked == null) {
            try {
                linked = CallCell.keep(10, CallCell.site(ClassBundleCache.bootstrapHandle(),
                    MethodHandles.lookup(), "", ClassBundleCache.objectToStringType(),
                    ""), null);
            }
            catch (LinkageError error) {
                linked = CallCell.keep(10, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(obj);
        }
        catch (Throwable error) {
            throw CallCell.pass(error);
        }
    }

    /**
     * Slot 11 appends localeText to the builder that already holds the underscore.
     */
    private static StringBuilder appendLocaleText(Object obj, Object arg2) {
        CallCell linked = CallCell.cells.get(11);

        if (linked == null) {
            try {
                linked = CallCell.keep(11, CallCell.site(ClassBundleCache.bootstrapHandle(),
                    MethodHandles.lookup(), "", ClassBundleCache.objectsToBuilderType(),
                    ""), null);
            }
            catch (LinkageError error) {
                linked = CallCell.keep(11, null, error);
            }
        }

        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(obj, arg2);
        }
        catch (Throwable error) {
            throw CallCell.pass(error);
        }
    }

    /**
     * Slot 12, type (Object, char)StringBuilder. The parameter stays a primitive char so the call
     * matches objectCharToBuilderType exactly, without boxing.
     */
    private static StringBuilder appendUnderscore(Object obj, char arg2) {
        CallCell linked = CallCell.cells.get(12);

        if (linked == null) {
            try {
                linked = CallCell.keep(12, CallCell.site(ClassBundleCache.bootstrapHandle(),
                    MethodHandles.lookup(), "", ClassBundleCache.objectCharToBuilderType(),
                    ""), null);
            }
            catch (LinkageError error) {
                linked = CallCell.keep(12, null, error);
            }
        }

        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(obj, arg2);
        }
        catch (Throwable error) {
            throw CallCell.pass(error);
        }
    }

    /**
     * Expected type for slot 12 only.
     */
    private static MethodType objectCharToBuilderType() {
        Class<?>[] parameters = {Object.class, char.class};
        return MethodType.methodType(StringBuilder.class, parameters);
    }

    /**
     * Slot 13, type (Object)InputStream. getBundle passes the resource URL and hands the result to
     * PropertyResourceBundle.
     */
    private static InputStream openStream(Object obj) {
        CallCell linked = CallCell.cells.get(13);

        if (linked == null) {
            try {
                linked = CallCell.keep(13, CallCell.site(ClassBundleCache.bootstrapHandle(),
                    MethodHandles.lookup(), "", ClassBundleCache.objectToStreamType(),
                    ""), null);
            }
            catch (LinkageError error) {
                linked = CallCell.keep(13, null, error);
            }
        }

        try {
            return (InputStream) ((CallSite) linked.get()).getTarget().invokeExact(obj);
        }
        catch (Throwable error) {
            throw CallCell.pass(error);
        }
    }

    /**
     * Expected type for slot 13 only.
     */
    private static MethodType objectToStreamType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(InputStream.class, parameters);
    }

    /**
     * Slot 14, type (Object)void, invoked on the stream after the bundle has been read. Because
     * the call has no cast, invokeExact's symbolic return type is void, which matches
     * objectToVoidType.
     */
    private static void closeStream(Object obj) {
        CallCell linked = CallCell.cells.get(14);

        if (linked == null) {
            try {
                linked = CallCell.keep(14, CallCell.site(ClassBundleCache.bootstrapHandle(),
                    MethodHandles.lookup(), "", ClassBundleCache.objectToVoidType(),
                    ""), null);
            }
            catch (LinkageError error) {
                linked = CallCell.keep(14, null, error);
            }
        }

        try {
            ((CallSite) linked.get()).getTarget().invokeExact(obj);
        }
        catch (Throwable error) {
            throw CallCell.pass(error);
        }
    }

    /**
     * Expected type for slot 14 only.
     */
    private static MethodType objectToVoidType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Slot 15, type (Object, Object)void. getBundle passes the new bundle and the fallback
     * locale's bundle so that lookups can fall through to the parent.
     */
    private static void setParent(Object obj, Object arg2) {
        CallCell linked = CallCell.cells.get(15);

        if (linked == null) {
            try {
                linked = CallCell.keep(15, CallCell.site(ClassBundleCache.bootstrapHandle(),
                    MethodHandles.lookup(), "", ClassBundleCache.objectsToVoidType(),
                    ""), null);
            }
            catch (LinkageError error) {
                linked = CallCell.keep(15, null, error);
            }
        }

        try {
            ((CallSite) linked.get()).getTarget().invokeExact(obj, arg2);
        }
        catch (Throwable error) {
            throw CallCell.pass(error);
        }
    }

    /**
     * Expected type for slot 15 only.
     */
    private static MethodType objectsToVoidType() {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Slot 16 produces the message text of the exception thrown when reading a resource fails.
     */
    private static String messageText(Object obj) {
        CallCell linked = CallCell.cells.get(16);

        if (linked == null) {
            try {
                linked = CallCell.keep(16, CallCell.site(ClassBundleCache.bootstrapHandle(),
                    MethodHandles.lookup(), "", ClassBundleCache.objectToStringType(),
                    ""), null);
            }
            catch (LinkageError error) {
                linked = CallCell.keep(16, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(obj);
        }
        catch (Throwable error) {
            throw CallCell.pass(error);
        }
    }

    /**
     * Slot 17 appends the failing resource URL after the decoded prefix.
     */
    private static StringBuilder appendUrl(Object obj, Object arg2) {
        CallCell linked = CallCell.cells.get(17);

        if (linked == null) {
            try {
                linked = CallCell.keep(17, CallCell.site(ClassBundleCache.bootstrapHandle(),
                    MethodHandles.lookup(), "", ClassBundleCache.objectsToBuilderType(),
                    ""), null);
            }
            catch (LinkageError error) {
                linked = CallCell.keep(17, null, error);
            }
        }

        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(obj, arg2);
        }
        catch (Throwable error) {
            throw CallCell.pass(error);
        }
    }

    /**
     * Slot 18 appends the decoded prefix to a fresh builder for the read-failure message.
     */
    private static StringBuilder appendMessagePrefix(Object obj, Object arg2) {
        CallCell linked = CallCell.cells.get(18);

        if (linked == null) {
            try {
                linked = CallCell.keep(18, CallCell.site(ClassBundleCache.bootstrapHandle(),
                    MethodHandles.lookup(), "", ClassBundleCache.objectsToBuilderType(),
                    ""), null);
            }
            catch (LinkageError error) {
                linked = CallCell.keep(18, null, error);
            }
        }

        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(obj, arg2);
        }
        catch (Throwable error) {
            throw CallCell.pass(error);
        }
    }

    /**
     * Slot 19, applied to ownerClass for the class-name argument of the read-failure exception.
     */
    private static String classNameForError(Object obj) {
        CallCell linked = CallCell.cells.get(19);

        if (linked == null) {
            try {
                linked = CallCell.keep(19, CallCell.site(ClassBundleCache.bootstrapHandle(),
                    MethodHandles.lookup(), "", ClassBundleCache.objectToStringType(),
                    ""), null);
            }
            catch (LinkageError error) {
                linked = CallCell.keep(19, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(obj);
        }
        catch (Throwable error) {
            throw CallCell.pass(error);
        }
    }

    /**
     * Slot 20, type (Object, Object)Throwable. getBundle passes the new exception and the caught
     * IOException, and ignores the returned value.
     */
    private static Throwable initCause(Object obj, Object arg2) {
        CallCell linked = CallCell.cells.get(20);

        if (linked == null) {
            try {
                linked = CallCell.keep(20, CallCell.site(ClassBundleCache.bootstrapHandle(),
                    MethodHandles.lookup(), "", ClassBundleCache.objectsToThrowableType(),
                    ""), null);
            }
            catch (LinkageError error) {
                linked = CallCell.keep(20, null, error);
            }
        }

        try {
            return (Throwable) ((CallSite) linked.get()).getTarget().invokeExact(obj, arg2);
        }
        catch (Throwable error) {
            throw CallCell.pass(error);
        }
    }

    /**
     * Expected type for slot 20 only.
     */
    private static MethodType objectsToThrowableType() {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(Throwable.class, parameters);
    }

    /**
     * Slot 21 converts the builder holding the missing-bundle message to text.
     */
    private static String missingMessageText(Object obj) {
        CallCell linked = CallCell.cells.get(21);

        if (linked == null) {
            try {
                linked = CallCell.keep(21, CallCell.site(ClassBundleCache.bootstrapHandle(),
                    MethodHandles.lookup(), "", ClassBundleCache.objectToStringType(),
                    ""), null);
            }
            catch (LinkageError error) {
                linked = CallCell.keep(21, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(obj);
        }
        catch (Throwable error) {
            throw CallCell.pass(error);
        }
    }

    /**
     * Slot 22 appends the owner name from slot 24 after the decoded prefix.
     */
    private static StringBuilder appendMissingBundle(Object obj, Object arg2) {
        CallCell linked = CallCell.cells.get(22);

        if (linked == null) {
            try {
                linked = CallCell.keep(22, CallCell.site(ClassBundleCache.bootstrapHandle(),
                    MethodHandles.lookup(), "", ClassBundleCache.objectsToBuilderType(),
                    ""), null);
            }
            catch (LinkageError error) {
                linked = CallCell.keep(22, null, error);
            }
        }

        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(obj, arg2);
        }
        catch (Throwable error) {
            throw CallCell.pass(error);
        }
    }

    /**
     * Slot 23 appends the decoded prefix that starts the missing-bundle message.
     */
    private static StringBuilder appendMissingPrefix(Object obj, Object arg2) {
        CallCell linked = CallCell.cells.get(23);

        if (linked == null) {
            try {
                linked = CallCell.keep(23, CallCell.site(ClassBundleCache.bootstrapHandle(),
                    MethodHandles.lookup(), "", ClassBundleCache.objectsToBuilderType(),
                    ""), null);
            }
            catch (LinkageError error) {
                linked = CallCell.keep(23, null, error);
            }
        }

        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(obj, arg2);
        }
        catch (Throwable error) {
            throw CallCell.pass(error);
        }
    }

    /**
     * Slot 24, applied to ownerClass for the text of the missing-bundle message.
     */
    private static String ownerNameForMessage(Object obj) {
        CallCell linked = CallCell.cells.get(24);

        if (linked == null) {
            try {
                linked = CallCell.keep(24, CallCell.site(ClassBundleCache.bootstrapHandle(),
                    MethodHandles.lookup(), "", ClassBundleCache.objectToStringType(),
                    ""), null);
            }
            catch (LinkageError error) {
                linked = CallCell.keep(24, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(obj);
        }
        catch (Throwable error) {
            throw CallCell.pass(error);
        }
    }

    /**
     * Slot 25, applied to ownerClass for the class-name argument of the missing-bundle exception.
     */
    private static String ownerNameForException(Object obj) {
        CallCell linked = CallCell.cells.get(25);

        if (linked == null) {
            try {
                linked = CallCell.keep(25, CallCell.site(ClassBundleCache.bootstrapHandle(),
                    MethodHandles.lookup(), "", ClassBundleCache.objectToStringType(),
                    ""), null);
            }
            catch (LinkageError error) {
                linked = CallCell.keep(25, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(obj);
        }
        catch (Throwable error) {
            throw CallCell.pass(error);
        }
    }

    /**
     * Slot 26 is the final step of toString, turning the finished builder into the returned
     * string.
     */
    private static String toStringText(Object obj) {
        CallCell linked = CallCell.cells.get(26);

        if (linked == null) {
            try {
                linked = CallCell.keep(26, CallCell.site(ClassBundleCache.bootstrapHandle(),
                    MethodHandles.lookup(), "", ClassBundleCache.objectToStringType(),
                    ""), null);
            }
            catch (LinkageError error) {
                linked = CallCell.keep(26, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(obj);
        }
        catch (Throwable error) {
            throw CallCell.pass(error);
        }
    }

    /**
     * Slot 27 appends the trailing decoded text in toString.
     */
    private static StringBuilder appendToStringClass(Object obj, Object arg2) {
        CallCell linked = CallCell.cells.get(27);

        if (linked == null) {
            try {
                linked = CallCell.keep(27, CallCell.site(ClassBundleCache.bootstrapHandle(),
                    MethodHandles.lookup(), "", ClassBundleCache.objectsToBuilderType(),
                    ""), null);
            }
            catch (LinkageError error) {
                linked = CallCell.keep(27, null, error);
            }
        }

        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(obj, arg2);
        }
        catch (Throwable error) {
            throw CallCell.pass(error);
        }
    }

    /**
     * Slot 29 appends the decoded separator after the runtime class name. Slot numbers do not
     * follow declaration order, so this helper and appendToStringName must each keep their own
     * index.
     */
    private static StringBuilder appendToStringPrefix(Object obj, Object arg2) {
        CallCell linked = CallCell.cells.get(29);

        if (linked == null) {
            try {
                linked = CallCell.keep(29, CallCell.site(ClassBundleCache.bootstrapHandle(),
                    MethodHandles.lookup(), "", ClassBundleCache.objectsToBuilderType(),
                    ""), null);
            }
            catch (LinkageError error) {
                linked = CallCell.keep(29, null, error);
            }
        }

        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(obj, arg2);
        }
        catch (Throwable error) {
            throw CallCell.pass(error);
        }
    }

    /**
     * Slot 28 appends the owner class name text from slot 32.
     */
    private static StringBuilder appendToStringName(Object obj, Object arg2) {
        CallCell linked = CallCell.cells.get(28);

        if (linked == null) {
            try {
                linked = CallCell.keep(28, CallCell.site(ClassBundleCache.bootstrapHandle(),
                    MethodHandles.lookup(), "", ClassBundleCache.objectsToBuilderType(),
                    ""), null);
            }
            catch (LinkageError error) {
                linked = CallCell.keep(28, null, error);
            }
        }

        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(obj, arg2);
        }
        catch (Throwable error) {
            throw CallCell.pass(error);
        }
    }

    /**
     * Slot 30 is the first append in toString, writing the runtime class name into a fresh
     * builder.
     */
    private static StringBuilder appendToStringHeader(Object obj, Object arg2) {
        CallCell linked = CallCell.cells.get(30);

        if (linked == null) {
            try {
                linked = CallCell.keep(30, CallCell.site(ClassBundleCache.bootstrapHandle(),
                    MethodHandles.lookup(), "", ClassBundleCache.objectsToBuilderType(),
                    ""), null);
            }
            catch (LinkageError error) {
                linked = CallCell.keep(30, null, error);
            }
        }

        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(obj, arg2);
        }
        catch (Throwable error) {
            throw CallCell.pass(error);
        }
    }

    /**
     * Slot 31, applied to the Class returned by getClass.
     */
    private static String runtimeClassName(Object obj) {
        CallCell linked = CallCell.cells.get(31);

        if (linked == null) {
            try {
                linked = CallCell.keep(31, CallCell.site(ClassBundleCache.bootstrapHandle(),
                    MethodHandles.lookup(), "", ClassBundleCache.objectToStringType(),
                    ""), null);
            }
            catch (LinkageError error) {
                linked = CallCell.keep(31, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(obj);
        }
        catch (Throwable error) {
            throw CallCell.pass(error);
        }
    }

    /**
     * Slot 32, applied to ownerClass.
     */
    private static String ownerClassName(Object obj) {
        CallCell linked = CallCell.cells.get(32);

        if (linked == null) {
            try {
                linked = CallCell.keep(32, CallCell.site(ClassBundleCache.bootstrapHandle(),
                    MethodHandles.lookup(), "", ClassBundleCache.objectToStringType(),
                    ""), null);
            }
            catch (LinkageError error) {
                linked = CallCell.keep(32, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(obj);
        }
        catch (Throwable error) {
            throw CallCell.pass(error);
        }
    }

    /**
     * Slot 33, type (Object)int. It is fallbackLocale's first test, applied to the result of slot
     * 34.
     */
    private static int languageLength(Object obj) {
        CallCell linked = CallCell.cells.get(33);

        if (linked == null) {
            try {
                linked = CallCell.keep(33, CallCell.site(ClassBundleCache.bootstrapHandle(),
                    MethodHandles.lookup(), "", ClassBundleCache.objectToIntType(),
                    ""), null);
            }
            catch (LinkageError error) {
                linked = CallCell.keep(33, null, error);
            }
        }

        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(obj);
        }
        catch (Throwable error) {
            throw CallCell.pass(error);
        }
    }

    /**
     * Slot 34. Slot 33 measures its result for the locale.
     */
    private static String languageOf(Object obj) {
        CallCell linked = CallCell.cells.get(34);

        if (linked == null) {
            try {
                linked = CallCell.keep(34, CallCell.site(ClassBundleCache.bootstrapHandle(),
                    MethodHandles.lookup(), "", ClassBundleCache.objectToStringType(),
                    ""), null);
            }
            catch (LinkageError error) {
                linked = CallCell.keep(34, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(obj);
        }
        catch (Throwable error) {
            throw CallCell.pass(error);
        }
    }

    /**
     * Slot 35 supplies the first constructor argument of the locale built when the first test
     * passes.
     */
    private static String languageFor(Object obj) {
        CallCell linked = CallCell.cells.get(35);

        if (linked == null) {
            try {
                linked = CallCell.keep(35, CallCell.site(ClassBundleCache.bootstrapHandle(),
                    MethodHandles.lookup(), "", ClassBundleCache.objectToStringType(),
                    ""), null);
            }
            catch (LinkageError error) {
                linked = CallCell.keep(35, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(obj);
        }
        catch (Throwable error) {
            throw CallCell.pass(error);
        }
    }

    /**
     * Slot 36 supplies the second constructor argument of that same locale.
     */
    private static String countryOf(Object obj) {
        CallCell linked = CallCell.cells.get(36);

        if (linked == null) {
            try {
                linked = CallCell.keep(36, CallCell.site(ClassBundleCache.bootstrapHandle(),
                    MethodHandles.lookup(), "", ClassBundleCache.objectToStringType(),
                    ""), null);
            }
            catch (LinkageError error) {
                linked = CallCell.keep(36, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(obj);
        }
        catch (Throwable error) {
            throw CallCell.pass(error);
        }
    }

    /**
     * Slot 37, type (Object)int. It is the second test in fallbackLocale, applied to the result of
     * slot 38.
     */
    private static int countryLength(Object obj) {
        CallCell linked = CallCell.cells.get(37);

        if (linked == null) {
            try {
                linked = CallCell.keep(37, CallCell.site(ClassBundleCache.bootstrapHandle(),
                    MethodHandles.lookup(), "", ClassBundleCache.objectToIntType(),
                    ""), null);
            }
            catch (LinkageError error) {
                linked = CallCell.keep(37, null, error);
            }
        }

        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(obj);
        }
        catch (Throwable error) {
            throw CallCell.pass(error);
        }
    }

    /**
     * Slot 38. Slot 37 measures its result for the locale.
     */
    private static String countryFor(Object obj) {
        CallCell linked = CallCell.cells.get(38);

        if (linked == null) {
            try {
                linked = CallCell.keep(38, CallCell.site(ClassBundleCache.bootstrapHandle(),
                    MethodHandles.lookup(), "", ClassBundleCache.objectToStringType(),
                    ""), null);
            }
            catch (LinkageError error) {
                linked = CallCell.keep(38, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(obj);
        }
        catch (Throwable error) {
            throw CallCell.pass(error);
        }
    }

    /**
     * Slot 39 supplies the only constructor argument of the locale built when the second test
     * passes.
     */
    private static String languageOnly(Object obj) {
        CallCell linked = CallCell.cells.get(39);

        if (linked == null) {
            try {
                linked = CallCell.keep(39, CallCell.site(ClassBundleCache.bootstrapHandle(),
                    MethodHandles.lookup(), "", ClassBundleCache.objectToStringType(),
                    ""), null);
            }
            catch (LinkageError error) {
                linked = CallCell.keep(39, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(obj);
        }
        catch (Throwable error) {
            throw CallCell.pass(error);
        }
    }

    /**
     * Slot 40 is the third test in fallbackLocale, applied to the result of slot 41. A positive
     * value selects EMPTY_LOCALE.
     */
    private static int variantLength(Object obj) {
        CallCell linked = CallCell.cells.get(40);

        if (linked == null) {
            try {
                linked = CallCell.keep(40, CallCell.site(ClassBundleCache.bootstrapHandle(),
                    MethodHandles.lookup(), "", ClassBundleCache.objectToIntType(),
                    ""), null);
            }
            catch (LinkageError error) {
                linked = CallCell.keep(40, null, error);
            }
        }

        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(obj);
        }
        catch (Throwable error) {
            throw CallCell.pass(error);
        }
    }

    /**
     * Slot 41. Slot 40 measures its result for the locale.
     */
    private static String variantOf(Object obj) {
        CallCell linked = CallCell.cells.get(41);

        if (linked == null) {
            try {
                linked = CallCell.keep(41, CallCell.site(ClassBundleCache.bootstrapHandle(),
                    MethodHandles.lookup(), "", ClassBundleCache.objectToStringType(),
                    ""), null);
            }
            catch (LinkageError error) {
                linked = CallCell.keep(41, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(obj);
        }
        catch (Throwable error) {
            throw CallCell.pass(error);
        }
    }

    /**
     * Slot 42, type (Object, Object[])String. format passes the looked-up pattern and the argument
     * array.
     */
    private static String formatMessage(Object obj, Object[] arg2) {
        CallCell linked = CallCell.cells.get(42);

        if (linked == null) {
            try {
                linked = CallCell.keep(42, CallCell.site(ClassBundleCache.bootstrapHandle(),
                    MethodHandles.lookup(), "", ClassBundleCache.objectAndArgsToStringType(),
                    ""), null);
            }
            catch (LinkageError error) {
                linked = CallCell.keep(42, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(obj, arg2);
        }
        catch (Throwable error) {
            throw CallCell.pass(error);
        }
    }

    /**
     * Expected type for slot 42. The parameter must stay an array type for invokeExact to match.
     */
    private static MethodType objectAndArgsToStringType() {
        Class<?>[] parameters = {Object.class, Object[].class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Slot 43, type (Object, Object)String. format passes the bundle and formatCode.
     */
    private static String lookupString(Object obj, Object arg2) {
        CallCell linked = CallCell.cells.get(43);

        if (linked == null) {
            try {
                linked = CallCell.keep(43, CallCell.site(ClassBundleCache.bootstrapHandle(),
                    MethodHandles.lookup(), "", ClassBundleCache.objectsToStringType(),
                    ""), null);
            }
            catch (LinkageError error) {
                linked = CallCell.keep(43, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(obj, arg2);
        }
        catch (Throwable error) {
            throw CallCell.pass(error);
        }
    }

    /**
     * Expected type for slot 43 only.
     */
    private static MethodType objectsToStringType() {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Slot 44, type ()Locale, so invokeExact is called with no arguments.
     */
    private static Locale defaultLocale() {
        CallCell linked = CallCell.cells.get(44);

        if (linked == null) {
            try {
                linked = CallCell.keep(44, CallCell.site(ClassBundleCache.bootstrapHandle(),
                    MethodHandles.lookup(), "", ClassBundleCache.noArgsToLocaleType(),
                    ""), null);
            }
            catch (LinkageError error) {
                linked = CallCell.keep(44, null, error);
            }
        }

        try {
            return (Locale) ((CallSite) linked.get()).getTarget().invokeExact();
        }
        catch (Throwable error) {
            throw CallCell.pass(error);
        }
    }

    /**
     * Expected type for slot 44 only.
     */
    private static MethodType noArgsToLocaleType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(Locale.class, parameters);
    }

    /**
     * Immutable result of linking one slot. It holds either a value, which is a call site or, in
     * slot 1, the bootstrap handle, or the LinkageError that linking raised.
     */
    private static final class CallCell {
        /**
         * One slot per helper, indices 0 to 44, each used by exactly one method. Adding a helper
         * needs a new index and a larger array, since a shared index would hand one helper another
         * helper's call site.
         */
        static final AtomicReferenceArray<CallCell> cells = new AtomicReferenceArray<>(45);

        /**
         * In every keep call in this class, exactly one of value and error is non-null.
         */
        final Object value;
        final LinkageError error;

        CallCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs the cell only if the slot is still null, and the slot is then
         * read back. When threads race, each of them returns the first cell stored, and the
         * results of the others are dropped.
         */
        static CallCell keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallCell(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the same cached error object on every call, without wrapping it.
         */
        Object get() {
            if (error != null) {
                throw error;
            } else {
                return value;
            }
        }

        /**
         * Invokes the bootstrap handle with the spread arguments (lookup, name, type, key) and
         * accepts the result only if it is a CallSite whose target type equals arguments[2].
         * Errors, including LinkageErrors from bootstrapCall, pass through unchanged. Anything
         * else, such as the ClassCastException or WrongMethodTypeException thrown here, is wrapped
         * in BootstrapMethodError, so the callers' LinkageError catches see every failure except
         * Errors of other kinds.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object linked = bootstrap.invokeWithArguments(arguments);

                if (!(linked instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) linked).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return linked;
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        /**
         * Requires the bootstrap handle to take at least two parameters with a Lookup first. It
         * then invokes the handle and passes the result through an identity handle for the class
         * in arguments[2], which converts it to that type or fails. Errors pass through, and other
         * throwables become BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                    || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        /**
         * Maps a reflective failure to a LinkageError. A LinkageError cause is returned as is;
         * otherwise IllegalAccessException gives IllegalAccessError, NoSuchMethodException gives
         * NoSuchMethodError, NoSuchFieldException gives NoSuchFieldError, and any other gives
         * IncompatibleClassChangeError, each with the same message. Example: a
         * NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is that
         * exception.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(error.getMessage());

            if (error instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(error.getMessage());
            }
            // The cause is the underlying cause when one exists, otherwise the reflective
            // exception itself, so the original failure stays reachable.
            linkageError.initCause(error.getCause() == null ? error : error.getCause());

            return linkageError;
        }

        /**
         * Throws its argument without checking. At each call T is inferred as RuntimeException,
         * and the erased cast lets checked exceptions escape methods that do not declare them. It
         * never returns; the RuntimeException return type only lets callers write throw
         * pass(error).
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable exception) throws T {
            throw (T) exception;
        }
    }
}
