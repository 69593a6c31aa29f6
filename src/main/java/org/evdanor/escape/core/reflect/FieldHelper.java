/*
 * Finds Field objects by name on a class and on the chain of classes that a helper steps to, and
 * reads or writes field values either for a given instance or with a null instance. Each public
 * entry point validates its arguments, locates a field, and then reads or writes it. Every one of
 * those steps goes through a private wrapper. On first use, a wrapper links a CallSite by invoking
 * a bootstrap handle with a MethodType and a key. It stores the site, or the linkage error, in its
 * own slot of the shared LinkageCache.CACHES array, and from then on calls the site's target with
 * invokeExact. Most public methods come in pairs: a short form passes false as the accessible flag
 * to a longer form that does the work.
 */
package org.evdanor.escape.core.reflect;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class FieldHelper {
    /**
     * Searches with the accessible flag off, then hands the result, which may be null, to
     * touchField and drops its boolean answer. The field is returned whatever touchField reports,
     * unless touchField throws.
     */
    public static Field findField(final Class<?> clazz, final String fieldName) {
        Field field = findFieldInHierarchy(clazz, fieldName, false);
        touchField(field);
        return field;
    }

    /**
     * Runs up to two passes. The first walks from clazz along the classes given by superclassOf
     * and asks each one for a declared field. The second asks every element of
     * collectFieldList(clazz) for the field and keeps the last match. The accessible flag only
     * affects which first-pass matches are returned.
     */
    public static Field findFieldInHierarchy(final Class<?> clazz, final String fieldName, boolean accessible) {
        // The clazz null test and the isNotEmptyName result are computed here and handed to the
        // checks in slots 2 and 3. The message object for each comes from StringTable.lookup.
        requireTrue(clazz != null, StringTable.lookup(""), new Object[0]);
        requireNamed(isNotEmptyName(fieldName), StringTable.lookup(""), new Object[0]);

        Class<?> searchClass = clazz;
        // The walk stops when superclassOf returns null, so a chain of three classes costs at most
        // three getDeclaredField calls before the second pass.
        while (searchClass != null) {
            try {
                // The target's NoSuchFieldException reaches the catch below unchanged, because
                // LinkageCache.pass rethrows without wrapping. The search then moves on to the
                // next class.
                final Field field = getDeclaredField(searchClass, fieldName);

                // A field whose modifiers pass isStaticModifier is returned at once, without any
                // change to its accessibility.
                if (isStaticModifier(fieldModifiers(field))) {
                    return field;
                }
                // Any other match is returned only when accessible is true, after
                // makeAccessible(field, true). With false, the match is dropped and the walk
                // continues, so such a field can only come back from the second pass.
                if (accessible) {
                    makeAccessible(field, true);
                    return field;
                }
            } catch (final NoSuchFieldException localNoSuchFieldException) {
                // ignore
            }
            searchClass = superclassOf(searchClass);
        }

        // The second pass starts with no match. Every element of the list is tried, and a failed
        // lookup on one element does not stop the loop.
        Field field = null;
        for (final Object clazzFields : collectFieldList(clazz)) {
            try {
                final Field candidate = lookupField(clazzFields, fieldName);

                // The check receives field == null before the assignment below, so it sees true
                // for the first match and false for any later one. For example, with matches at
                // list positions 1 and 3, the call at position 3 passes false, with fieldName and
                // clazz as message arguments.
                requireUnique(field == null, StringTable.lookup(""), new Object[]{fieldName, clazz});

                // If the check returns normally, a later match replaces an earlier one, so the
                // last match wins.
                field = candidate;
            } catch (final NoSuchFieldException ignore) {
            }
        }
        // Null here means that neither pass produced a field for this name.
        return field;
    }

    /**
     * Looks only at clazz itself, with the accessible flag off.
     */
    public static Field findFieldOrNull(final Class<?> clazz, final String fieldName) {
        return findDeclaredFieldOrNull(clazz, fieldName, false);
    }

    /**
     * Asks clazz alone through findNamedField, with no walk through other classes. The result is
     * returned when isPresent says so, or when accessible is true; otherwise the method returns
     * null.
     */
    public static Field findDeclaredFieldOrNull(final Class<?> clazz, final String fieldName, boolean accessible) {
        // The clazz null test and the isNonEmpty result for the name go to the checks in slots 13
        // and 14 before any lookup.
        requireNonNullClass(clazz != null, StringTable.lookup(""), new Object[0]);
        requireNonNullName(isNonEmpty(fieldName), StringTable.lookup(""), new Object[0]);
        try {
            final Field field = findNamedField(clazz, fieldName);
            // When isPresent reports true, the field is returned without touching its accessible
            // flag.
            if (isPresent(field)) {
                return field;
            }
            // When isPresent reports false, the flag decides: true sets accessibility to true and
            // returns the field, while false falls through to null.
            if (accessible) {
                setAccessibleFlag(field, true);
                return field;
            }
            return null;
        } catch (final NoSuchFieldException localNoSuchFieldException) {
            // A missing field yields null instead of an exception. Other throwables from the
            // lookup target pass straight through.
            return null;
        }
    }

    /**
     * Copies the list from collectFields into an array of exactly its size. An empty list gives an
     * empty array.
     */
    public static Field[] getAllFields(final Class<?> clazz) {
        final List<Field> fields = collectFields(clazz);
        return fields.toArray(new Field[fields.size()]);
    }

    /**
     * Gathers the declared fields of clazz and then of each class that parentClassOf returns,
     * until it returns null. The slot 19 check sees the clazz null test first.
     */
    public static List<Field> collectFields(final Class<?> clazz) {
        requireClass(clazz != null, StringTable.lookup(""), new Object[0]);
        final List<Field> fields = new ArrayList<>();
        Class<?> searchClass = clazz;

        // Order is clazz first, then each following class, with every class's array order kept. If
        // clazz and the next class both declare x, the list holds two entries named x, and the one
        // from clazz comes first.
        while (searchClass != null) {
            final Field[] localFields = declaredFieldsOf(searchClass);

            // Nothing is filtered or de-duplicated; every element of each returned array is
            // appended.
            for (final Field field : localFields) {
                fields.add(field);
            }
            searchClass = parentClassOf(searchClass);
        }
        return fields;
    }

    /**
     * Reads with a null instance and the accessible flag off.
     */
    public static Object getFieldValue(final Field field) {
        return getFieldValueAccessible(field, false);
    }

    /**
     * Checks the field against null (slot 22). It then passes the isValidModifier result for its
     * modifiers, together with the field's name, to the slot 23 check. Finally it reads with a
     * null instance.
     */
    public static Object getFieldValueAccessible(final Field field, final boolean accessible) {
        requireFieldNonNull(field != null, StringTable.lookup(""), new Object[0]);

        // The modifiers are read once, and the check below uses that int; fieldNameOf is only
        // evaluated to build the message arguments.
        final int fieldModifiers = getModifiersOf(field);

        requireFieldType(isValidModifier(fieldModifiers), StringTable.lookup(""), new Object[]{fieldNameOf(field)});

        // The caller's accessible flag goes through unchanged, unlike the named variants below,
        // which always pass false here.
        return getInstanceFieldValueAccessible(field, null, accessible);
    }

    /**
     * Reads a field found by name in clazz's hierarchy, with the accessible flag off.
     */
    public static Object getNamedFieldValue(final Class<?> clazz, final String fieldName) {
        return getNamedFieldValueAccessible(clazz, fieldName, false);
    }

    /**
     * Applies accessible during the hierarchy search, where it makes a non-passing first-pass
     * match accessible. It then reads with false.
     */
    public static Object getNamedFieldValueAccessible(final Class<?> clazz, final String fieldName, final boolean accessible) {
        final Field field = findFieldInHierarchy(clazz, fieldName, accessible);

        // A null result goes to the slot 27 check, with fieldName and clazz as message arguments.
        // The read below runs only if that check returns normally.
        requireFieldFound(field != null, StringTable.lookup(""), new Object[]{fieldName, clazz});

        return getFieldValueAccessible(field, false);
    }

    /**
     * Reads a field declared directly on clazz, with the accessible flag off.
     */
    public static Object getNamedStaticValue(final Class<?> clazz, final String fieldName) {
        return getNamedStaticValueAccessible(clazz, fieldName, false);
    }

    /**
     * Uses the one-class lookup, so a field declared only on another class in the chain is not
     * seen here. The message arguments are the classNameOf text and then the field name.
     */
    public static Object getNamedStaticValueAccessible(final Class<?> clazz, final String fieldName, final boolean accessible) {
        final Field field = findDeclaredFieldOrNull(clazz, fieldName, accessible);
        requireNamedField(field != null, StringTable.lookup(""), new Object[]{classNameOf(clazz), fieldName});
        return getFieldValueAccessible(field, false);
    }

    /**
     * Reads the field for the given instance, with the accessible flag off.
     */
    public static Object getInstanceFieldValue(final Field field, final Object instance) {
        return getInstanceFieldValueAccessible(field, instance, false);
    }

    /**
     * Prepares the field's accessibility, then reads it for instance through the slot 34 site. The
     * instance may be null, as the callers above pass.
     */
    public static Object getInstanceFieldValueAccessible(final Field field, final Object instance, final boolean accessible) {
        requireFieldNotNull(field != null, StringTable.lookup(""), new Object[0]);

        // The flag is set only when accessible is requested and isAccessibleFlag reports false. In
        // every other case ensureAccessible runs, and its boolean result is dropped.
        if (accessible && !isAccessibleFlag(field)) {
            setAccessibleOn(field, true);
        } else {
            ensureAccessible(field);
        }
        // The field comes first and the instance second, matching the two Object parameters of the
        // slot 34 type.
        return getFieldValueRaw(field, instance);
    }

    /**
     * Reads a field of object, found in the hierarchy of its runtime class, with the accessible
     * flag off.
     */
    public static Object getObjectFieldValue(final Object object, final String fieldName) {
        return getObjectFieldValueAccessible(object, fieldName, false);
    }

    /**
     * Reads a field of object, searched in the hierarchy of its runtime class.
     */
    public static Object getObjectFieldValueAccessible(final Object object, final String fieldName, final boolean accessible) {
        // The object null test is handed to the slot 35 check before getClass is called on the
        // object.
        requireObject(object != null, StringTable.lookup(""), new Object[0]);

        // The runtime class, not the static type of the reference, starts the search. A field
        // declared on a subclass of the declared type is therefore still found.
        final Class<?> clazz = object.getClass();
        final Field field = findFieldInHierarchy(clazz, fieldName, accessible);

        requireFieldByName(field != null, StringTable.lookup(""), new Object[]{fieldName, clazz});
        // The instance read passes false, because any accessibility change was already made during
        // the hierarchy search.
        return getInstanceFieldValueAccessible(field, object, false);
    }

    /**
     * Reads a field declared directly on object's runtime class, with the accessible flag off.
     */
    public static Object getObjectFieldValueDeclared(final Object object, final String fieldName) {
        return getObjectFieldValueDeclaredAccessible(object, fieldName, false);
    }

    /**
     * Like the hierarchy version, but looks only at the runtime class itself through
     * findDeclaredFieldOrNull.
     */
    public static Object getObjectFieldValueDeclaredAccessible(final Object object, final String fieldName, final boolean accessible) {
        requireObjectB(object != null, StringTable.lookup(""), new Object[0]);

        final Class<?> clazz = object.getClass();
        final Field field = findDeclaredFieldOrNull(clazz, fieldName, accessible);
        // The message arguments here are clazz and then fieldName, the reverse of the order used
        // in getObjectFieldValueAccessible.
        requireFieldB(field != null, StringTable.lookup(""), new Object[]{clazz, fieldName});

        return getInstanceFieldValueAccessible(field, object, false);
    }

    /**
     * Writes value with a null instance and the accessible flag off.
     */
    public static void setFieldValue(final Field field, final Object value) {
        setFieldValueAccessible(field, value, false);
    }

    /**
     * Checks the field against null (slot 39) and checks its modifiers (slot 40). It then writes
     * value with a null instance.
     */
    public static void setFieldValueAccessible(final Field field, final Object value, final boolean accessible) {
        requireFieldC(field != null, StringTable.lookup(""), new Object[0]);

        // The modifiers come from the slot 42 site, separate from the one used by
        // getFieldValueAccessible.
        final int fieldModifiers = modifiersOfTarget(field);

        // Java evaluates arguments left to right. So isFinalModifier, StringTable.lookup, typeOf,
        // typeNameOf and nameOf all run before requireNotFinal, even when the check then passes.
        requireNotFinal(
                isFinalModifier(fieldModifiers),
                StringTable.lookup(""),
                new Object[]{typeNameOf(typeOf(field)), nameOf(field)}
        );

        // The accessible flag is passed on, so the instance writer decides whether to set
        // accessibility.
        setInstanceFieldValueAccessible(field, null, value, accessible);
    }

    /**
     * Writes a field found by name in clazz's hierarchy, with the accessible flag off.
     */
    public static void setNamedFieldValue(final Class<?> clazz, final String fieldName, final Object value) {
        setNamedFieldValueAccessible(clazz, fieldName, value, false);
    }

    /**
     * The hierarchy search uses accessible, and the write below goes through
     * setFieldValueAccessible, so the modifier check applies.
     */
    public static void setNamedFieldValueAccessible(final Class<?> clazz, final String fieldName, final Object value, final boolean accessible) {
        final Field field = findFieldInHierarchy(clazz, fieldName, accessible);

        requireNamedTarget(field != null, StringTable.lookup(""), new Object[]{fieldName, clazz});
        // False is passed here because the lookup already applied accessible.
        setFieldValueAccessible(field, value, false);
    }

    /**
     * Writes a field declared directly on clazz, with the accessible flag off.
     */
    public static void setNamedStaticValue(final Class<?> clazz, final String fieldName, final Object value) {
        setNamedStaticValueAccessible(clazz, fieldName, value, false);
    }

    /**
     * Finds the field on clazz alone, then writes it with a null instance.
     */
    public static void setNamedStaticValueAccessible(final Class<?> clazz, final String fieldName, final Object value, final boolean accessible) {
        final Field field = findDeclaredFieldOrNull(clazz, fieldName, accessible);
        requireStaticField(field != null, StringTable.lookup(""), new Object[]{staticClassName(clazz), fieldName});
        // Goes straight to setInstanceFieldValueAccessible, so the modifier check in
        // setFieldValueAccessible does not run on this path.
        setInstanceFieldValueAccessible(field, null, value, false);
    }

    /**
     * Clears the final bit with the forced-access flag on.
     */
    public static void removeFinalModifier(final Field field) {
        removeFinalModifierIf(field, true);
    }

    /**
     * Rewrites the field's modifier bits through another Field, obtained from Field.class. It only
     * acts when the slot 55 test passes on the modifiers from slot 56.
     */
    public static void removeFinalModifierIf(final Field field, final boolean accessible) {
        requireFieldOrZero(field != null, StringTable.lookup(""), new Object[0]);
        // A missing modifiers field or a refused write ends the method quietly. Other throwables,
        // including check failures, pass out unchanged.
        try {
            if (hasFinalBit(modifiersOfStatic(field))) {
                // The name of the Field.class member to look up comes from StringTable.lookup.
                final Field modifiersField = getFieldFromClass(Field.class, StringTable.lookup(""));
                // Access is forced only when the caller asks and wasAccessible reports false. The
                // same boolean later decides whether it is reset.
                final boolean doForceAccess = accessible && !wasAccessible(modifiersField);

                if (doForceAccess) {
                    setAccessibleBefore(modifiersField, true);
                }
                try {
                    // The mask keeps every bit except Modifier.FINAL (0x10). For example, a read
                    // of 0x1A (private 0x2, static 0x8, final 0x10) writes 0x0A. The modifiers are
                    // read again here, not reused from the test above.
                    setIntValue(modifiersField, field, getModifiersNow(field) & ~Modifier.FINAL);
                } finally {
                    // The reset runs even if the write throws, and only when this call set the
                    // flag. A flag that was already true stays true.
                    if (doForceAccess) {
                        restoreAccessible(modifiersField, false);
                    }
                }
            }
        } catch (final NoSuchFieldException localNoSuchFieldException) {
            // ignore
        } catch (final IllegalAccessException localIllegalAccessException) {
            // ignore
        }
    }

    /**
     * Writes a field of object, found in the hierarchy of its runtime class, with the accessible
     * flag off.
     */
    public static void setObjectFieldValue(final Object object, final String fieldName, final Object value) {
        setObjectFieldValueAccessible(object, fieldName, value, false);
    }

    /**
     * Finds the field through the runtime class's hierarchy, then writes it on object.
     */
    public static void setObjectFieldValueAccessible(final Object object, final String fieldName, final Object value, final boolean accessible) {
        // The object null test reaches the slot 63 check before getClass is called.
        requireNonNullObject(object != null, StringTable.lookup(""), new Object[0]);

        final Class<?> clazz = object.getClass();
        final Field field = findFieldInHierarchy(clazz, fieldName, accessible);

        // The message arguments are the classNameOf2 text and then the field name.
        requireFieldOnObject(field != null, StringTable.lookup(""), new Object[]{classNameOf2(clazz), fieldName});
        // Writes on object itself, skipping the modifier check that setFieldValueAccessible
        // performs.
        setInstanceFieldValueAccessible(field, object, value, false);
    }

    /**
     * Writes a field declared directly on object's runtime class, with the accessible flag off.
     */
    public static void setObjectFieldValueDeclared(final Object object, final String fieldName, final Object value) {
        setObjectFieldValueDeclaredAccessible(object, fieldName, value, false);
    }

    /**
     * Same shape as the hierarchy version, but the lookup is limited to the runtime class through
     * findDeclaredFieldOrNull.
     */
    public static void setObjectFieldValueDeclaredAccessible(final Object object, final String fieldName, final Object value, final boolean accessible) {
        requireObjectField(object != null, StringTable.lookup(""), new Object[0]);

        final Class<?> clazz = object.getClass();
        final Field field = findDeclaredFieldOrNull(clazz, fieldName, accessible);

        // The message arguments come from classNameOf3 and fieldName. Slots 66 to 68 serve only
        // this method.
        requireFieldOnObjectB(field != null, StringTable.lookup(""), new Object[]{classNameOf3(clazz), fieldName});
        setInstanceFieldValueAccessible(field, object, value, false);
    }

    /**
     * Writes value for the given instance, with the accessible flag off.
     */
    public static void setInstanceFieldValue(final Field field, final Object instance, final Object value) {
        setInstanceFieldValueAccessible(field, instance, value, false);
    }

    /**
     * Mirrors getInstanceFieldValueAccessible, with its own slots 49 to 53.
     */
    public static void setInstanceFieldValueAccessible(final Field field, final Object instance, final Object value, final boolean accessible) {
        requireFieldPresent(field != null, StringTable.lookup(""), new Object[0]);
        // The accessibility change runs only when it is requested and isAccessibleNow reports
        // false. Otherwise the ensureAccessibleNow result is dropped.
        if (accessible && !isAccessibleNow(field)) {
            setAccessibleTo(field, true);
        } else {
            ensureAccessibleNow(field);
        }
        // The argument order is field, instance, value, matching the three Object parameters of
        // the slot 53 type.
        setValue(field, instance, value);
    }

    // Bootstrap for the call sites below: decodes the target class, member name and
    // descriptor from the key and links a static or virtual handle to it.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type, final String key) {
        // Any Exception thrown anywhere below, including an index error from a short name or key,
        // becomes a BootstrapMethodError without a cause.
        try {
            // Four int accumulators start at zero and carry over between 8-character blocks; they
            // are never reset. int overflow wraps silently.
            int gp1 = 0, gp2 = 0, gp3 = 0, gp4 = 0;
            // There are four key words, so ci % jk cycles through indices 0 to 3.
            int jk = 4;
            int[] keyStream = new int[4];
            char[] kd = name.toCharArray();

            // Each key word packs two name characters, the odd index in the high 16 bits and the
            // even index in the low 16 bits. The name therefore needs at least eight characters.
            keyStream[0] = kd[1] << 16 | kd[0];
            keyStream[1] = kd[3] << 16 | kd[2];
            keyStream[2] = kd[5] << 16 | kd[4];
            keyStream[3] = kd[7] << 16 | kd[6];

            // The key is changed in place, one character at a time.
            var j = key.toCharArray();

            for (int i = 0, len = j.length; i < len; i++) {
                // At the start of each 8-character block, the accumulators go through 48 more
                // mixing rounds. A 20-character key triggers the rounds at i = 0, 8 and 16, for
                // 144 rounds in all.
                if (i % 8 == 0)
                    for (int ci = 0; ci <= 47; ci++) {
                        gp2 += gp1 + (gp1 << 6 ^ gp1 >> 8) + (keyStream[ci % jk] + ci);
                        gp1 += gp2 + (gp2 << 6 ^ gp2 >> 8) + (keyStream[ci % jk] + ci);
                        gp4 += gp3 + (gp3 << 6 ^ gp3 >> 8) + (keyStream[ci % jk] + ci);
                        gp3 += gp4 + (gp4 << 6 ^ gp4 >> 8) + (keyStream[ci % jk] + ci);
                    }

                // Within one block the same four accumulator values are used twice. Positions 0
                // and 4 take the high half of gp1, 1 and 5 the low half of gp2, 2 and 6 the high
                // half of gp3, and 3 and 7 the low half of gp4. The char cast keeps only the low
                // 16 bits.
                switch (i % 8) {
                    case 0:
                        j[i] ^= (char) (gp1 >> 16);
                        break;
                    case 1:
                        j[i] ^= (char) gp2;
                        break;
                    case 2:
                        j[i] ^= (char) (gp3 >> 16);
                        break;
                    case 3:
                        j[i] ^= (char) gp4;
                        break;
                    case 4:
                        j[i] ^= (char) (gp1 >> 16);
                        break;
                    case 5:
                        j[i] ^= (char) gp2;
                        break;
                    case 6:
                        j[i] ^= (char) (gp3 >> 16);
                        break;
                    case 7:
                        j[i] ^= (char) gp4;
                        break;
                }
            }

            // The decoded layout is: j[0] is the kind selector; j[1] is the class name length L,
            // with the name in j[2] to j[L+1]; j[L+2] is the member name length M; the descriptor
            // follows. For L=5 and M=3, the class name is j[2..6], the member name is j[8..10],
            // and the descriptor starts at index 11.
            Class<?> clazz = Class.forName(new String(j, 2, j[1]));
            MethodHandle mh;
            // Selector value 184 chooses a static lookup; any other value chooses a virtual
            // lookup.
            switch (j[0]) {
                case 184:
                    // The descriptor is parsed with FieldHelper's class loader, and the member is
                    // resolved with the caller's lookup rights.
                    mh = lookup.findStatic(clazz,
                            new String(j, j[1] + 3, j[j[1] + 2]),
                            MethodType.fromMethodDescriptorString(
                                    new String(j, j[1] + j[j[1] + 2] + 3,
                                            j.length - (j[1] + j[j[1] + 2] + 3)),
                                    FieldHelper.class.getClassLoader()));
                    break;
                default:
                    mh = lookup.findVirtual(clazz,
                            new String(j, j[1] + 3, j[j[1] + 2]),
                            MethodType.fromMethodDescriptorString(
                                    new String(j, j[1] + j[j[1] + 2] + 3,
                                            j.length - (j[1] + j[j[1] + 2] + 3)),
                                    FieldHelper.class.getClassLoader()));
                    break;
            }
            // asType adapts the found handle to the requested type. This lets the wrappers declare
            // Object parameters while the target takes concrete types. The site is constant, so
            // its target never changes after linking.
            return new ConstantCallSite(mh.asType(type));
        } catch (Exception e) {
            throw new BootstrapMethodError();
        }
    }

    // One cell per call site or handle: holds the linked value or the linkage error.
    private static final class LinkageCache {

        /**
         * The linked result: a CallSite for the call wrappers, or a MethodHandle for slot 1. It is
         * null when linking failed.
         */
        final Object value;
        /**
         * Non-null only when linking failed. A cell holds either value or error.
         */
        final LinkageError error;

        /**
         * There are 69 slots, indexed 0 to 68. Each private wrapper below owns one index. Slots
         * start null and are filled at most once.
         */
        static final AtomicReferenceArray<LinkageCache> CACHES = new AtomicReferenceArray<>(69);

        LinkageCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * The first writer wins. A thread that loses the race gets back the cell the winner
         * stored, so all callers share one CallSite or one error.
         */
        static LinkageCache keep(int idx, Object value, LinkageError error) {
            LinkageCache.CACHES.compareAndSet(idx, null, new LinkageCache(value, error));
            // The slot is re-read instead of returning the new cell, because the compareAndSet may
            // have failed.
            return LinkageCache.CACHES.get(idx);
        }

        /**
         * A stored error is thrown again on every call, so a failed link is never retried.
         */
        Object get() {
            if (error != null)
                throw error;
            return value;
        }

        /**
         * Invokes the bootstrap handle with lookup, name, type and key. It accepts the result only
         * if it is a CallSite whose target type equals the requested MethodType.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object o = bootstrap.invokeWithArguments(args);
                // A wrong result type raises ClassCastException, and a type mismatch raises
                // WrongMethodTypeException. Both are RuntimeExceptions, so the catch below wraps
                // them in BootstrapMethodError.
                if (!(o instanceof CallSite c)) {
                    throw new ClassCastException();
                }
                if (!c.getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return o;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap that takes at least two parameters, the first a Lookup. It then
         * returns the bootstrap's result after passing it through an identity handle for the Class
         * in args[2].
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The identity handle for args[2] makes invoke cast the result to that class, so a
                // result of the wrong type fails here.
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Turns a reflective failure into a LinkageError. A cause that is already a LinkageError
         * is returned as it is.
         */
        static LinkageError failure(ReflectiveOperationException x) {
            if (x.getCause() instanceof LinkageError) {
                return (LinkageError) x.getCause();
            }

            // IncompatibleClassChangeError is the default. The checks that follow replace it with
            // the matching error, so a NoSuchMethodException becomes a NoSuchMethodError.
            LinkageError e = new IncompatibleClassChangeError(x.getMessage());
            if (x instanceof IllegalAccessException) {
                e = new IllegalAccessError(x.getMessage());
            }
            if (x instanceof NoSuchMethodException) {
                e = new NoSuchMethodError(x.getMessage());
            }
            if (x instanceof NoSuchFieldException) {
                e = new NoSuchFieldError(x.getMessage());
            }
            // The cause is the original exception's own cause when it has one, or the exception
            // itself when it has none.
            e.initCause(x.getCause() == null ? x : x.getCause());
            return e;
        }

        /**
         * Rethrows t unchanged. The unchecked cast to T lets checked exceptions escape without
         * being declared. Callers write throw pass(t) only so the compiler sees the method end.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    /**
     * Slot 0 takes an Object and returns a boolean. The pattern repeats in every wrapper below.
     * Read the slot; if empty, link a site through bootstrapHandle with this type and store it, or
     * store the LinkageError; then call the target.
     */
    private static boolean touchField(Object param2) {
        // The slot is read without a lock. Two threads may both link, but keep makes them agree on
        // one cell.
        LinkageCache c = LinkageCache.CACHES.get(0);

        if (c == null) {
            try {
                c = LinkageCache.keep(0, LinkageCache.site(FieldHelper.bootstrapHandle(),
                        MethodHandles.lookup(), "", FieldHelper.objectToBoolean(), ""), null);
            } catch (LinkageError e) {
                c = LinkageCache.keep(0, null, e);
            }
        }
        try {
            // get either returns the stored CallSite or throws the cached linkage error.
            var ms = (CallSite) c.get();
            // invokeExact needs the call's symbolic type to equal the target type exactly, which
            // site already checked. That is why the result is cast to boolean here.
            return (boolean) ms.getTarget().invokeExact(param2);
        } catch (Throwable t) {
            // Throwables from the target, checked ones included, leave through pass unchanged.
            throw LinkageCache.pass(t);
        }
    }

    /**
     * Slot 1 holds a MethodHandle rather than a CallSite. It is a static method on FieldHelper
     * with the shape from bootstrapType, found with FieldHelper's own lookup.
     */
    private static MethodHandle bootstrapHandle() {
        LinkageCache c = LinkageCache.CACHES.get(1);

        if (c == null) {
            try {
                c = LinkageCache.keep(1, MethodHandles.lookup().findStatic(FieldHelper.class, "",
                        FieldHelper.bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // Reflective failures go through LinkageCache.failure, so this slot also only ever
                // caches a LinkageError.
                c = LinkageCache.keep(1, null, LinkageCache.failure(e));
            } catch (LinkageError e) {
                c = LinkageCache.keep(1, null, e);
            }
        }
        // Every call wrapper calls this method the first time it links, so a failure cached here
        // surfaces in each of those wrappers.
        return (MethodHandle) c.get();
    }

    /**
     * The bootstrap shape: Lookup, String, MethodType and String parameters, returning Object.
     * These match the four arguments that every wrapper passes to site.
     */
    private static MethodType bootstrapType() {
        Class<?>[] j = { MethodHandles.Lookup.class, String.class, MethodType.class, String.class };
        return MethodType.methodType(Object.class, j);
    }

    /**
     * A shape with one Object parameter returning boolean, shared by the predicate wrappers such
     * as slots 0, 4, 15 and 17.
     */
    private static MethodType objectToBoolean() {
        Class<?>[] j = { Object.class };
        return MethodType.methodType(boolean.class, j);
    }

    /**
     * Slot 2 is the first check in findFieldInHierarchy. It receives the clazz null test, a
     * message object and an empty argument array.
     */
    private static void requireTrue(boolean param2, Object param3, Object[] param4) {
        LinkageCache c = LinkageCache.CACHES.get(2);

        if (c == null) {
            try {
                c = LinkageCache.keep(2, LinkageCache.site(FieldHelper.bootstrapHandle(),
                        MethodHandles.lookup(), "", FieldHelper.voidBoolObjArr(), ""), null);
            } catch (LinkageError e) {
                c = LinkageCache.keep(2, null, e);
            }
        }
        try {
            var ms = (CallSite) c.get();
            ms.getTarget().invokeExact(param2, param3, param4);
        } catch (Throwable t) {
            throw LinkageCache.pass(t);
        }
    }

    /**
     * A shape with a boolean, an Object and an Object[] parameter returning void, used by every
     * check wrapper.
     */
    private static MethodType voidBoolObjArr() {
        Class<?>[] j = { boolean.class, Object.class, Object[].class };
        return MethodType.methodType(void.class, j);
    }

    /**
     * Slot 3 receives the name test result in findFieldInHierarchy.
     */
    private static void requireNamed(boolean param2, Object param3, Object[] param4) {
        LinkageCache c = LinkageCache.CACHES.get(3);

        if (c == null) {
            try {
                c = LinkageCache.keep(3, LinkageCache.site(FieldHelper.bootstrapHandle(),
                        MethodHandles.lookup(), "", FieldHelper.voidBoolObjArr(), ""), null);
            } catch (LinkageError e) {
                c = LinkageCache.keep(3, null, e);
            }
        }
        try {
            var ms = (CallSite) c.get();
            ms.getTarget().invokeExact(param2, param3, param4);
        } catch (Throwable t) {
            throw LinkageCache.pass(t);
        }
    }

    /**
     * Slot 4 gives findFieldInHierarchy the boolean that is passed on to the slot 3 check.
     */
    private static boolean isNotEmptyName(Object param2) {
        LinkageCache c = LinkageCache.CACHES.get(4);

        if (c == null) {
            try {
                c = LinkageCache.keep(4, LinkageCache.site(FieldHelper.bootstrapHandle(),
                        MethodHandles.lookup(), "", FieldHelper.objectToBoolean(), ""), null);
            } catch (LinkageError e) {
                c = LinkageCache.keep(4, null, e);
            }
        }
        try {
            var ms = (CallSite) c.get();
            return (boolean) ms.getTarget().invokeExact(param2);
        } catch (Throwable t) {
            throw LinkageCache.pass(t);
        }
    }

    /**
     * Slot 5 gives the next class for the first pass. A null return ends that walk.
     */
    private static Class superclassOf(Object param2) {
        LinkageCache c = LinkageCache.CACHES.get(5);

        if (c == null) {
            try {
                c = LinkageCache.keep(5, LinkageCache.site(FieldHelper.bootstrapHandle(),
                        MethodHandles.lookup(), "", FieldHelper.objectToClass(), ""), null);
            } catch (LinkageError e) {
                c = LinkageCache.keep(5, null, e);
            }
        }
        try {
            var ms = (CallSite) c.get();
            return (Class) ms.getTarget().invokeExact(param2);
        } catch (Throwable t) {
            throw LinkageCache.pass(t);
        }
    }

    /**
     * A shape with one Object parameter returning Class, used for slots 5, 20 and 44.
     */
    private static MethodType objectToClass() {
        Class<?>[] j = { Object.class };
        return MethodType.methodType(Class.class, j);
    }

    /**
     * Slot 6 performs the per-class lookup in the first pass. Its NoSuchFieldException is caught
     * by the caller and the walk continues.
     */
    private static Field getDeclaredField(Object param2, Object param3) throws NoSuchFieldException {
        LinkageCache c = LinkageCache.CACHES.get(6);

        if (c == null) {
            try {
                c = LinkageCache.keep(6, LinkageCache.site(FieldHelper.bootstrapHandle(),
                        MethodHandles.lookup(), "", FieldHelper.objectPairToField(), ""), null);
            } catch (LinkageError e) {
                c = LinkageCache.keep(6, null, e);
            }
        }
        try {
            var ms = (CallSite) c.get();
            return (Field) ms.getTarget().invokeExact(param2, param3);
        } catch (Throwable t) {
            throw LinkageCache.pass(t);
        }
    }

    /**
     * A shape with two Object parameters returning Field, used for slots 6, 11, 16 and 57.
     */
    private static MethodType objectPairToField() {
        Class<?>[] j = { Object.class, Object.class };
        return MethodType.methodType(Field.class, j);
    }

    /**
     * Slot 7 tests the modifier int and decides whether a first-pass match is returned at once.
     */
    private static boolean isStaticModifier(int param2) {
        LinkageCache c = LinkageCache.CACHES.get(7);

        if (c == null) {
            try {
                c = LinkageCache.keep(7, LinkageCache.site(FieldHelper.bootstrapHandle(),
                        MethodHandles.lookup(), "", FieldHelper.intToBoolean(), ""), null);
            } catch (LinkageError e) {
                c = LinkageCache.keep(7, null, e);
            }
        }
        try {
            var ms = (CallSite) c.get();
            return (boolean) ms.getTarget().invokeExact(param2);
        } catch (Throwable t) {
            throw LinkageCache.pass(t);
        }
    }

    /**
     * A shape with one int parameter returning boolean, used for the modifier tests in slots 7,
     * 24, 41 and 55.
     */
    private static MethodType intToBoolean() {
        Class<?>[] j = { int.class };
        return MethodType.methodType(boolean.class, j);
    }

    /**
     * Slot 8 gives the modifier int tested by slot 7.
     */
    private static int fieldModifiers(Object param2) {
        LinkageCache c = LinkageCache.CACHES.get(8);

        if (c == null) {
            try {
                c = LinkageCache.keep(8, LinkageCache.site(FieldHelper.bootstrapHandle(),
                        MethodHandles.lookup(), "", FieldHelper.objectToInt(), ""), null);
            } catch (LinkageError e) {
                c = LinkageCache.keep(8, null, e);
            }
        }
        try {
            var ms = (CallSite) c.get();
            return (int) ms.getTarget().invokeExact(param2);
        } catch (Throwable t) {
            throw LinkageCache.pass(t);
        }
    }

    /**
     * A shape with one Object parameter returning int, used for the modifier reads in slots 8, 25,
     * 42, 56 and 61.
     */
    private static MethodType objectToInt() {
        Class<?>[] j = { Object.class };
        return MethodType.methodType(int.class, j);
    }

    /**
     * Slot 9 sets accessibility during the first pass when accessible is requested.
     */
    private static void makeAccessible(Object param2, boolean param3) {
        LinkageCache c = LinkageCache.CACHES.get(9);

        if (c == null) {
            try {
                c = LinkageCache.keep(9, LinkageCache.site(FieldHelper.bootstrapHandle(),
                        MethodHandles.lookup(), "", FieldHelper.objectBoolToVoid(), ""), null);
            } catch (LinkageError e) {
                c = LinkageCache.keep(9, null, e);
            }
        }
        try {
            var ms = (CallSite) c.get();
            ms.getTarget().invokeExact(param2, param3);
        } catch (Throwable t) {
            throw LinkageCache.pass(t);
        }
    }

    /**
     * A shape with an Object and a boolean parameter returning void, used for the accessibility
     * setters.
     */
    private static MethodType objectBoolToVoid() {
        Class<?>[] j = { Object.class, boolean.class };
        return MethodType.methodType(void.class, j);
    }

    /**
     * Slot 10 gives the list that the second pass of findFieldInHierarchy iterates over.
     */
    private static List collectFieldList(Object param2) {
        LinkageCache c = LinkageCache.CACHES.get(10);

        if (c == null) {
            try {
                c = LinkageCache.keep(10, LinkageCache.site(FieldHelper.bootstrapHandle(),
                        MethodHandles.lookup(), "", FieldHelper.objectToList(), ""), null);
            } catch (LinkageError e) {
                c = LinkageCache.keep(10, null, e);
            }
        }
        try {
            var ms = (CallSite) c.get();
            return (List) ms.getTarget().invokeExact(param2);
        } catch (Throwable t) {
            throw LinkageCache.pass(t);
        }
    }

    /**
     * A shape with one Object parameter returning List, used only for slot 10.
     */
    private static MethodType objectToList() {
        Class<?>[] j = { Object.class };
        return MethodType.methodType(List.class, j);
    }

    /**
     * Slot 11 is the second-pass lookup. A NoSuchFieldException skips that list element.
     */
    private static Field lookupField(Object param2, Object param3) throws NoSuchFieldException {
        LinkageCache c = LinkageCache.CACHES.get(11);

        if (c == null) {
            try {
                c = LinkageCache.keep(11, LinkageCache.site(FieldHelper.bootstrapHandle(),
                        MethodHandles.lookup(), "", FieldHelper.objectPairToField(), ""), null);
            } catch (LinkageError e) {
                c = LinkageCache.keep(11, null, e);
            }
        }
        try {
            var ms = (CallSite) c.get();
            return (Field) ms.getTarget().invokeExact(param2, param3);
        } catch (Throwable t) {
            throw LinkageCache.pass(t);
        }
    }

    /**
     * Slot 12 receives true on the first second-pass match and false on any later one.
     */
    private static void requireUnique(boolean param2, Object param3, Object[] param4) {
        LinkageCache c = LinkageCache.CACHES.get(12);

        if (c == null) {
            try {
                c = LinkageCache.keep(12, LinkageCache.site(FieldHelper.bootstrapHandle(),
                        MethodHandles.lookup(), "", FieldHelper.voidBoolObjArr(), ""), null);
            } catch (LinkageError e) {
                c = LinkageCache.keep(12, null, e);
            }
        }
        try {
            var ms = (CallSite) c.get();
            ms.getTarget().invokeExact(param2, param3, param4);
        } catch (Throwable t) {
            throw LinkageCache.pass(t);
        }
    }

    /**
     * Slot 13 receives the clazz null test for findDeclaredFieldOrNull.
     */
    private static void requireNonNullClass(boolean param2, Object param3, Object[] param4) {
        LinkageCache c = LinkageCache.CACHES.get(13);

        if (c == null) {
            try {
                c = LinkageCache.keep(13, LinkageCache.site(FieldHelper.bootstrapHandle(),
                        MethodHandles.lookup(), "", FieldHelper.voidBoolObjArr(), ""), null);
            } catch (LinkageError e) {
                c = LinkageCache.keep(13, null, e);
            }
        }
        try {
            var ms = (CallSite) c.get();
            ms.getTarget().invokeExact(param2, param3, param4);
        } catch (Throwable t) {
            throw LinkageCache.pass(t);
        }
    }

    /**
     * Slot 14 receives the name test result for findDeclaredFieldOrNull.
     */
    private static void requireNonNullName(boolean param2, Object param3, Object[] param4) {
        LinkageCache c = LinkageCache.CACHES.get(14);

        if (c == null) {
            try {
                c = LinkageCache.keep(14, LinkageCache.site(FieldHelper.bootstrapHandle(),
                        MethodHandles.lookup(), "", FieldHelper.voidBoolObjArr(), ""), null);
            } catch (LinkageError e) {
                c = LinkageCache.keep(14, null, e);
            }
        }
        try {
            var ms = (CallSite) c.get();
            ms.getTarget().invokeExact(param2, param3, param4);
        } catch (Throwable t) {
            throw LinkageCache.pass(t);
        }
    }

    /**
     * Slot 15 gives the boolean passed on to the slot 14 check.
     */
    private static boolean isNonEmpty(Object param2) {
        LinkageCache c = LinkageCache.CACHES.get(15);

        if (c == null) {
            try {
                c = LinkageCache.keep(15, LinkageCache.site(FieldHelper.bootstrapHandle(),
                        MethodHandles.lookup(), "", FieldHelper.objectToBoolean(), ""), null);
            } catch (LinkageError e) {
                c = LinkageCache.keep(15, null, e);
            }
        }
        try {
            var ms = (CallSite) c.get();
            return (boolean) ms.getTarget().invokeExact(param2);
        } catch (Throwable t) {
            throw LinkageCache.pass(t);
        }
    }

    /**
     * Slot 16 is the one-class lookup. Its NoSuchFieldException makes findDeclaredFieldOrNull
     * return null.
     */
    private static Field findNamedField(Object param2, Object param3) throws NoSuchFieldException {
        LinkageCache c = LinkageCache.CACHES.get(16);

        if (c == null) {
            try {
                c = LinkageCache.keep(16, LinkageCache.site(FieldHelper.bootstrapHandle(),
                        MethodHandles.lookup(), "", FieldHelper.objectPairToField(), ""), null);
            } catch (LinkageError e) {
                c = LinkageCache.keep(16, null, e);
            }
        }
        try {
            var ms = (CallSite) c.get();
            return (Field) ms.getTarget().invokeExact(param2, param3);
        } catch (Throwable t) {
            throw LinkageCache.pass(t);
        }
    }

    /**
     * Slot 17 decides whether findDeclaredFieldOrNull returns the field directly.
     */
    private static boolean isPresent(Object param2) {
        LinkageCache c = LinkageCache.CACHES.get(17);

        if (c == null) {
            try {
                c = LinkageCache.keep(17, LinkageCache.site(FieldHelper.bootstrapHandle(),
                        MethodHandles.lookup(), "", FieldHelper.objectToBoolean(), ""), null);
            } catch (LinkageError e) {
                c = LinkageCache.keep(17, null, e);
            }
        }
        try {
            var ms = (CallSite) c.get();
            return (boolean) ms.getTarget().invokeExact(param2);
        } catch (Throwable t) {
            throw LinkageCache.pass(t);
        }
    }

    /**
     * Slot 18 sets accessibility in findDeclaredFieldOrNull when isPresent is false and accessible
     * is true.
     */
    private static void setAccessibleFlag(Object param2, boolean param3) {
        LinkageCache c = LinkageCache.CACHES.get(18);

        if (c == null) {
            try {
                c = LinkageCache.keep(18, LinkageCache.site(FieldHelper.bootstrapHandle(),
                        MethodHandles.lookup(), "", FieldHelper.objectBoolToVoid(), ""), null);
            } catch (LinkageError e) {
                c = LinkageCache.keep(18, null, e);
            }
        }
        try {
            var ms = (CallSite) c.get();
            ms.getTarget().invokeExact(param2, param3);
        } catch (Throwable t) {
            throw LinkageCache.pass(t);
        }
    }

    /**
     * Slot 19 receives the clazz null test for collectFields before the walk starts.
     */
    private static void requireClass(boolean param2, Object param3, Object[] param4) {
        LinkageCache c = LinkageCache.CACHES.get(19);

        if (c == null) {
            try {
                c = LinkageCache.keep(19, LinkageCache.site(FieldHelper.bootstrapHandle(),
                        MethodHandles.lookup(), "", FieldHelper.voidBoolObjArr(), ""), null);
            } catch (LinkageError e) {
                c = LinkageCache.keep(19, null, e);
            }
        }
        try {
            var ms = (CallSite) c.get();
            ms.getTarget().invokeExact(param2, param3, param4);
        } catch (Throwable t) {
            throw LinkageCache.pass(t);
        }
    }

    /**
     * Slot 20 gives the next class for collectFields. A null return ends the walk.
     */
    private static Class parentClassOf(Object param2) {
        LinkageCache c = LinkageCache.CACHES.get(20);

        if (c == null) {
            try {
                c = LinkageCache.keep(20, LinkageCache.site(FieldHelper.bootstrapHandle(),
                        MethodHandles.lookup(), "", FieldHelper.objectToClass(), ""), null);
            } catch (LinkageError e) {
                c = LinkageCache.keep(20, null, e);
            }
        }
        try {
            var ms = (CallSite) c.get();
            return (Class) ms.getTarget().invokeExact(param2);
        } catch (Throwable t) {
            throw LinkageCache.pass(t);
        }
    }

    /**
     * Slot 21 gives one class's field array, which is appended whole to the collected list.
     */
    private static Field[] declaredFieldsOf(Object param2) {
        LinkageCache c = LinkageCache.CACHES.get(21);

        if (c == null) {
            try {
                c = LinkageCache.keep(21, LinkageCache.site(FieldHelper.bootstrapHandle(),
                        MethodHandles.lookup(), "", FieldHelper.objectToFieldArray(), ""), null);
            } catch (LinkageError e) {
                c = LinkageCache.keep(21, null, e);
            }
        }
        try {
            var ms = (CallSite) c.get();
            return (Field[]) ms.getTarget().invokeExact(param2);
        } catch (Throwable t) {
            throw LinkageCache.pass(t);
        }
    }

    /**
     * A shape with one Object parameter returning Field[], used only for slot 21.
     */
    private static MethodType objectToFieldArray() {
        Class<?>[] j = { Object.class };
        return MethodType.methodType(Field[].class, j);
    }

    /**
     * Slot 22 receives the field null test in getFieldValueAccessible.
     */
    private static void requireFieldNonNull(boolean param2, Object param3, Object[] param4) {
        LinkageCache c = LinkageCache.CACHES.get(22);

        if (c == null) {
            try {
                c = LinkageCache.keep(22, LinkageCache.site(FieldHelper.bootstrapHandle(),
                        MethodHandles.lookup(), "", FieldHelper.voidBoolObjArr(), ""), null);
            } catch (LinkageError e) {
                c = LinkageCache.keep(22, null, e);
            }
        }
        try {
            var ms = (CallSite) c.get();
            ms.getTarget().invokeExact(param2, param3, param4);
        } catch (Throwable t) {
            throw LinkageCache.pass(t);
        }
    }

    /**
     * Slot 23 receives the modifier test result, with the field's name as its only message
     * argument.
     */
    private static void requireFieldType(boolean param2, Object param3, Object[] param4) {
        LinkageCache c = LinkageCache.CACHES.get(23);

        if (c == null) {
            try {
                c = LinkageCache.keep(23, LinkageCache.site(FieldHelper.bootstrapHandle(),
                        MethodHandles.lookup(), "", FieldHelper.voidBoolObjArr(), ""), null);
            } catch (LinkageError e) {
                c = LinkageCache.keep(23, null, e);
            }
        }
        try {
            var ms = (CallSite) c.get();
            ms.getTarget().invokeExact(param2, param3, param4);
        } catch (Throwable t) {
            throw LinkageCache.pass(t);
        }
    }

    /**
     * Slot 24 tests the modifier int read from slot 25.
     */
    private static boolean isValidModifier(int param2) {
        LinkageCache c = LinkageCache.CACHES.get(24);

        if (c == null) {
            try {
                c = LinkageCache.keep(24, LinkageCache.site(FieldHelper.bootstrapHandle(),
                        MethodHandles.lookup(), "", FieldHelper.intToBoolean(), ""), null);
            } catch (LinkageError e) {
                c = LinkageCache.keep(24, null, e);
            }
        }
        try {
            var ms = (CallSite) c.get();
            return (boolean) ms.getTarget().invokeExact(param2);
        } catch (Throwable t) {
            throw LinkageCache.pass(t);
        }
    }

    /**
     * Slot 25 gives the modifiers that getFieldValueAccessible checks before reading.
     */
    private static int getModifiersOf(Object param2) {
        LinkageCache c = LinkageCache.CACHES.get(25);

        if (c == null) {
            try {
                c = LinkageCache.keep(25, LinkageCache.site(FieldHelper.bootstrapHandle(),
                        MethodHandles.lookup(), "", FieldHelper.objectToInt(), ""), null);
            } catch (LinkageError e) {
                c = LinkageCache.keep(25, null, e);
            }
        }
        try {
            var ms = (CallSite) c.get();
            return (int) ms.getTarget().invokeExact(param2);
        } catch (Throwable t) {
            throw LinkageCache.pass(t);
        }
    }

    /**
     * Slot 26 gives the name used only as a message argument in getFieldValueAccessible.
     */
    private static String fieldNameOf(Object param2) {
        LinkageCache c = LinkageCache.CACHES.get(26);

        if (c == null) {
            try {
                c = LinkageCache.keep(26, LinkageCache.site(FieldHelper.bootstrapHandle(),
                        MethodHandles.lookup(), "", FieldHelper.objectToString(), ""), null);
            } catch (LinkageError e) {
                c = LinkageCache.keep(26, null, e);
            }
        }
        try {
            var ms = (CallSite) c.get();
            return (String) ms.getTarget().invokeExact(param2);
        } catch (Throwable t) {
            throw LinkageCache.pass(t);
        }
    }

    /**
     * A shape with one Object parameter returning String, used for the name and message helpers.
     */
    private static MethodType objectToString() {
        Class<?>[] j = { Object.class };
        return MethodType.methodType(String.class, j);
    }

    /**
     * Slot 27 receives the found-field test in getNamedFieldValueAccessible.
     */
    private static void requireFieldFound(boolean param2, Object param3, Object[] param4) {
        LinkageCache c = LinkageCache.CACHES.get(27);

        if (c == null) {
            try {
                c = LinkageCache.keep(27, LinkageCache.site(FieldHelper.bootstrapHandle(),
                        MethodHandles.lookup(), "", FieldHelper.voidBoolObjArr(), ""), null);
            } catch (LinkageError e) {
                c = LinkageCache.keep(27, null, e);
            }
        }
        try {
            var ms = (CallSite) c.get();
            ms.getTarget().invokeExact(param2, param3, param4);
        } catch (Throwable t) {
            throw LinkageCache.pass(t);
        }
    }

    /**
     * Slot 28 receives the found-field test in getNamedStaticValueAccessible.
     */
    private static void requireNamedField(boolean param2, Object param3, Object[] param4) {
        LinkageCache c = LinkageCache.CACHES.get(28);

        if (c == null) {
            try {
                c = LinkageCache.keep(28, LinkageCache.site(FieldHelper.bootstrapHandle(),
                        MethodHandles.lookup(), "", FieldHelper.voidBoolObjArr(), ""), null);
            } catch (LinkageError e) {
                c = LinkageCache.keep(28, null, e);
            }
        }
        try {
            var ms = (CallSite) c.get();
            ms.getTarget().invokeExact(param2, param3, param4);
        } catch (Throwable t) {
            throw LinkageCache.pass(t);
        }
    }

    /**
     * Slot 29 gives the class text placed first in slot 28's message arguments.
     */
    private static String classNameOf(Object param2) {
        LinkageCache c = LinkageCache.CACHES.get(29);

        if (c == null) {
            try {
                c = LinkageCache.keep(29, LinkageCache.site(FieldHelper.bootstrapHandle(),
                        MethodHandles.lookup(), "", FieldHelper.objectToString(), ""), null);
            } catch (LinkageError e) {
                c = LinkageCache.keep(29, null, e);
            }
        }
        try {
            var ms = (CallSite) c.get();
            return (String) ms.getTarget().invokeExact(param2);
        } catch (Throwable t) {
            throw LinkageCache.pass(t);
        }
    }

    /**
     * Slot 30 receives the field null test at the start of every instance read.
     */
    private static void requireFieldNotNull(boolean param2, Object param3, Object[] param4) {
        LinkageCache c = LinkageCache.CACHES.get(30);

        if (c == null) {
            try {
                c = LinkageCache.keep(30, LinkageCache.site(FieldHelper.bootstrapHandle(),
                        MethodHandles.lookup(), "", FieldHelper.voidBoolObjArr(), ""), null);
            } catch (LinkageError e) {
                c = LinkageCache.keep(30, null, e);
            }
        }
        try {
            var ms = (CallSite) c.get();
            ms.getTarget().invokeExact(param2, param3, param4);
        } catch (Throwable t) {
            throw LinkageCache.pass(t);
        }
    }

    /**
     * Slot 31 reports the current flag. Only a false answer, together with accessible true, leads
     * to slot 32.
     */
    private static boolean isAccessibleFlag(Object param2) {
        LinkageCache c = LinkageCache.CACHES.get(31);

        if (c == null) {
            try {
                c = LinkageCache.keep(31, LinkageCache.site(FieldHelper.bootstrapHandle(),
                        MethodHandles.lookup(), "", FieldHelper.objectToBoolean(), ""), null);
            } catch (LinkageError e) {
                c = LinkageCache.keep(31, null, e);
            }
        }
        try {
            var ms = (CallSite) c.get();
            return (boolean) ms.getTarget().invokeExact(param2);
        } catch (Throwable t) {
            throw LinkageCache.pass(t);
        }
    }

    /**
     * Slot 32 sets accessibility before an instance read.
     */
    private static void setAccessibleOn(Object param2, boolean param3) {
        LinkageCache c = LinkageCache.CACHES.get(32);

        if (c == null) {
            try {
                c = LinkageCache.keep(32, LinkageCache.site(FieldHelper.bootstrapHandle(),
                        MethodHandles.lookup(), "", FieldHelper.objectBoolToVoid(), ""), null);
            } catch (LinkageError e) {
                c = LinkageCache.keep(32, null, e);
            }
        }
        try {
            var ms = (CallSite) c.get();
            ms.getTarget().invokeExact(param2, param3);
        } catch (Throwable t) {
            throw LinkageCache.pass(t);
        }
    }

    /**
     * Slot 33 runs before a read whenever slot 32 does not, and its result is ignored.
     */
    private static boolean ensureAccessible(Object param2) {
        LinkageCache c = LinkageCache.CACHES.get(33);

        if (c == null) {
            try {
                c = LinkageCache.keep(33, LinkageCache.site(FieldHelper.bootstrapHandle(),
                        MethodHandles.lookup(), "", FieldHelper.objectToBoolean(), ""), null);
            } catch (LinkageError e) {
                c = LinkageCache.keep(33, null, e);
            }
        }
        try {
            var ms = (CallSite) c.get();
            return (boolean) ms.getTarget().invokeExact(param2);
        } catch (Throwable t) {
            throw LinkageCache.pass(t);
        }
    }

    /**
     * Slot 34 performs the read, taking the field and then the instance.
     */
    private static Object getFieldValueRaw(Object param2, Object param3) {
        LinkageCache c = LinkageCache.CACHES.get(34);

        if (c == null) {
            try {
                c = LinkageCache.keep(34, LinkageCache.site(FieldHelper.bootstrapHandle(),
                        MethodHandles.lookup(), "", FieldHelper.objectPairToObject(), ""), null);
            } catch (LinkageError e) {
                c = LinkageCache.keep(34, null, e);
            }
        }
        try {
            var ms = (CallSite) c.get();
            return (Object) ms.getTarget().invokeExact(param2, param3);
        } catch (Throwable t) {
            throw LinkageCache.pass(t);
        }
    }

    /**
     * A shape with two Object parameters returning Object, used only for slot 34.
     */
    private static MethodType objectPairToObject() {
        Class<?>[] j = { Object.class, Object.class };
        return MethodType.methodType(Object.class, j);
    }

    /**
     * Slot 35 receives the object null test in getObjectFieldValueAccessible.
     */
    private static void requireObject(boolean param2, Object param3, Object[] param4) {
        LinkageCache c = LinkageCache.CACHES.get(35);

        if (c == null) {
            try {
                c = LinkageCache.keep(35, LinkageCache.site(FieldHelper.bootstrapHandle(),
                        MethodHandles.lookup(), "", FieldHelper.voidBoolObjArr(), ""), null);
            } catch (LinkageError e) {
                c = LinkageCache.keep(35, null, e);
            }
        }
        try {
            var ms = (CallSite) c.get();
            ms.getTarget().invokeExact(param2, param3, param4);
        } catch (Throwable t) {
            throw LinkageCache.pass(t);
        }
    }

    /**
     * Slot 36 receives the found-field test, with fieldName and clazz as message arguments.
     */
    private static void requireFieldByName(boolean param2, Object param3, Object[] param4) {
        LinkageCache c = LinkageCache.CACHES.get(36);

        if (c == null) {
            try {
                c = LinkageCache.keep(36, LinkageCache.site(FieldHelper.bootstrapHandle(),
                        MethodHandles.lookup(), "", FieldHelper.voidBoolObjArr(), ""), null);
            } catch (LinkageError e) {
                c = LinkageCache.keep(36, null, e);
            }
        }
        try {
            var ms = (CallSite) c.get();
            ms.getTarget().invokeExact(param2, param3, param4);
        } catch (Throwable t) {
            throw LinkageCache.pass(t);
        }
    }

    /**
     * Slot 37 receives the object null test in getObjectFieldValueDeclaredAccessible.
     */
    private static void requireObjectB(boolean param2, Object param3, Object[] param4) {
        LinkageCache c = LinkageCache.CACHES.get(37);

        if (c == null) {
            try {
                c = LinkageCache.keep(37, LinkageCache.site(FieldHelper.bootstrapHandle(),
                        MethodHandles.lookup(), "", FieldHelper.voidBoolObjArr(), ""), null);
            } catch (LinkageError e) {
                c = LinkageCache.keep(37, null, e);
            }
        }
        try {
            var ms = (CallSite) c.get();
            ms.getTarget().invokeExact(param2, param3, param4);
        } catch (Throwable t) {
            throw LinkageCache.pass(t);
        }
    }

    /**
     * Slot 38 receives the found-field test, with clazz and fieldName as message arguments.
     */
    private static void requireFieldB(boolean param2, Object param3, Object[] param4) {
        LinkageCache c = LinkageCache.CACHES.get(38);

        if (c == null) {
            try {
                c = LinkageCache.keep(38, LinkageCache.site(FieldHelper.bootstrapHandle(),
                        MethodHandles.lookup(), "", FieldHelper.voidBoolObjArr(), ""), null);
            } catch (LinkageError e) {
                c = LinkageCache.keep(38, null, e);
            }
        }
        try {
            var ms = (CallSite) c.get();
            ms.getTarget().invokeExact(param2, param3, param4);
        } catch (Throwable t) {
            throw LinkageCache.pass(t);
        }
    }

    /**
     * Slot 39 receives the field null test in setFieldValueAccessible.
     */
    private static void requireFieldC(boolean param2, Object param3, Object[] param4) {
        LinkageCache c = LinkageCache.CACHES.get(39);

        if (c == null) {
            try {
                c = LinkageCache.keep(39, LinkageCache.site(FieldHelper.bootstrapHandle(),
                        MethodHandles.lookup(), "", FieldHelper.voidBoolObjArr(), ""), null);
            } catch (LinkageError e) {
                c = LinkageCache.keep(39, null, e);
            }
        }
        try {
            var ms = (CallSite) c.get();
            ms.getTarget().invokeExact(param2, param3, param4);
        } catch (Throwable t) {
            throw LinkageCache.pass(t);
        }
    }

    /**
     * Slot 40 receives the isFinalModifier result, with the type text and the field name as
     * message arguments.
     */
    private static void requireNotFinal(boolean param2, Object param3, Object[] param4) {
        LinkageCache c = LinkageCache.CACHES.get(40);

        if (c == null) {
            try {
                c = LinkageCache.keep(40, LinkageCache.site(FieldHelper.bootstrapHandle(),
                        MethodHandles.lookup(), "", FieldHelper.voidBoolObjArr(), ""), null);
            } catch (LinkageError e) {
                c = LinkageCache.keep(40, null, e);
            }
        }
        try {
            var ms = (CallSite) c.get();
            ms.getTarget().invokeExact(param2, param3, param4);
        } catch (Throwable t) {
            throw LinkageCache.pass(t);
        }
    }

    /**
     * Slot 41 tests the modifier int read from slot 42.
     */
    private static boolean isFinalModifier(int param2) {
        LinkageCache c = LinkageCache.CACHES.get(41);

        if (c == null) {
            try {
                c = LinkageCache.keep(41, LinkageCache.site(FieldHelper.bootstrapHandle(),
                        MethodHandles.lookup(), "", FieldHelper.intToBoolean(), ""), null);
            } catch (LinkageError e) {
                c = LinkageCache.keep(41, null, e);
            }
        }
        try {
            var ms = (CallSite) c.get();
            return (boolean) ms.getTarget().invokeExact(param2);
        } catch (Throwable t) {
            throw LinkageCache.pass(t);
        }
    }

    /**
     * Slot 42 gives the modifiers checked before a write with a null instance.
     */
    private static int modifiersOfTarget(Object param2) {
        LinkageCache c = LinkageCache.CACHES.get(42);

        if (c == null) {
            try {
                c = LinkageCache.keep(42, LinkageCache.site(FieldHelper.bootstrapHandle(),
                        MethodHandles.lookup(), "", FieldHelper.objectToInt(), ""), null);
            } catch (LinkageError e) {
                c = LinkageCache.keep(42, null, e);
            }
        }
        try {
            var ms = (CallSite) c.get();
            return (int) ms.getTarget().invokeExact(param2);
        } catch (Throwable t) {
            throw LinkageCache.pass(t);
        }
    }

    /**
     * Slot 43 turns the Class from slot 44 into the text used as a message argument.
     */
    private static String typeNameOf(Object param2) {
        LinkageCache c = LinkageCache.CACHES.get(43);

        if (c == null) {
            try {
                c = LinkageCache.keep(43, LinkageCache.site(FieldHelper.bootstrapHandle(),
                        MethodHandles.lookup(), "", FieldHelper.objectToString(), ""), null);
            } catch (LinkageError e) {
                c = LinkageCache.keep(43, null, e);
            }
        }
        try {
            var ms = (CallSite) c.get();
            return (String) ms.getTarget().invokeExact(param2);
        } catch (Throwable t) {
            throw LinkageCache.pass(t);
        }
    }

    /**
     * Slot 44 gives the Class whose text comes from slot 43.
     */
    private static Class typeOf(Object param2) {
        LinkageCache c = LinkageCache.CACHES.get(44);

        if (c == null) {
            try {
                c = LinkageCache.keep(44, LinkageCache.site(FieldHelper.bootstrapHandle(),
                        MethodHandles.lookup(), "", FieldHelper.objectToClass(), ""), null);
            } catch (LinkageError e) {
                c = LinkageCache.keep(44, null, e);
            }
        }
        try {
            var ms = (CallSite) c.get();
            return (Class) ms.getTarget().invokeExact(param2);
        } catch (Throwable t) {
            throw LinkageCache.pass(t);
        }
    }

    /**
     * Slot 45 gives the field name placed second in slot 40's message arguments.
     */
    private static String nameOf(Object param2) {
        LinkageCache c = LinkageCache.CACHES.get(45);

        if (c == null) {
            try {
                c = LinkageCache.keep(45, LinkageCache.site(FieldHelper.bootstrapHandle(),
                        MethodHandles.lookup(), "", FieldHelper.objectToString(), ""), null);
            } catch (LinkageError e) {
                c = LinkageCache.keep(45, null, e);
            }
        }
        try {
            var ms = (CallSite) c.get();
            return (String) ms.getTarget().invokeExact(param2);
        } catch (Throwable t) {
            throw LinkageCache.pass(t);
        }
    }

    /**
     * Slot 46 receives the found-field test in setNamedFieldValueAccessible.
     */
    private static void requireNamedTarget(boolean param2, Object param3, Object[] param4) {
        LinkageCache c = LinkageCache.CACHES.get(46);

        if (c == null) {
            try {
                c = LinkageCache.keep(46, LinkageCache.site(FieldHelper.bootstrapHandle(),
                        MethodHandles.lookup(), "", FieldHelper.voidBoolObjArr(), ""), null);
            } catch (LinkageError e) {
                c = LinkageCache.keep(46, null, e);
            }
        }
        try {
            var ms = (CallSite) c.get();
            ms.getTarget().invokeExact(param2, param3, param4);
        } catch (Throwable t) {
            throw LinkageCache.pass(t);
        }
    }

    /**
     * Slot 47 receives the found-field test in setNamedStaticValueAccessible.
     */
    private static void requireStaticField(boolean param2, Object param3, Object[] param4) {
        LinkageCache c = LinkageCache.CACHES.get(47);

        if (c == null) {
            try {
                c = LinkageCache.keep(47, LinkageCache.site(FieldHelper.bootstrapHandle(),
                        MethodHandles.lookup(), "", FieldHelper.voidBoolObjArr(), ""), null);
            } catch (LinkageError e) {
                c = LinkageCache.keep(47, null, e);
            }
        }
        try {
            var ms = (CallSite) c.get();
            ms.getTarget().invokeExact(param2, param3, param4);
        } catch (Throwable t) {
            throw LinkageCache.pass(t);
        }
    }

    /**
     * Slot 48 gives the class text placed first in slot 47's message arguments.
     */
    private static String staticClassName(Object param2) {
        LinkageCache c = LinkageCache.CACHES.get(48);

        if (c == null) {
            try {
                c = LinkageCache.keep(48, LinkageCache.site(FieldHelper.bootstrapHandle(),
                        MethodHandles.lookup(), "", FieldHelper.objectToString(), ""), null);
            } catch (LinkageError e) {
                c = LinkageCache.keep(48, null, e);
            }
        }
        try {
            var ms = (CallSite) c.get();
            return (String) ms.getTarget().invokeExact(param2);
        } catch (Throwable t) {
            throw LinkageCache.pass(t);
        }
    }

    /**
     * Slot 49 receives the field null test at the start of every instance write.
     */
    private static void requireFieldPresent(boolean param2, Object param3, Object[] param4) {
        LinkageCache c = LinkageCache.CACHES.get(49);

        if (c == null) {
            try {
                c = LinkageCache.keep(49, LinkageCache.site(FieldHelper.bootstrapHandle(),
                        MethodHandles.lookup(), "", FieldHelper.voidBoolObjArr(), ""), null);
            } catch (LinkageError e) {
                c = LinkageCache.keep(49, null, e);
            }
        }
        try {
            var ms = (CallSite) c.get();
            ms.getTarget().invokeExact(param2, param3, param4);
        } catch (Throwable t) {
            throw LinkageCache.pass(t);
        }
    }

    /**
     * Slot 50 reports the current flag before a write. Only a false answer, together with
     * accessible true, leads to slot 51.
     */
    private static boolean isAccessibleNow(Object param2) {
        LinkageCache c = LinkageCache.CACHES.get(50);

        if (c == null) {
            try {
                c = LinkageCache.keep(50, LinkageCache.site(FieldHelper.bootstrapHandle(),
                        MethodHandles.lookup(), "", FieldHelper.objectToBoolean(), ""), null);
            } catch (LinkageError e) {
                c = LinkageCache.keep(50, null, e);
            }
        }
        try {
            var ms = (CallSite) c.get();
            return (boolean) ms.getTarget().invokeExact(param2);
        } catch (Throwable t) {
            throw LinkageCache.pass(t);
        }
    }

    /**
     * Slot 51 sets accessibility before an instance write.
     */
    private static void setAccessibleTo(Object param2, boolean param3) {
        LinkageCache c = LinkageCache.CACHES.get(51);

        if (c == null) {
            try {
                c = LinkageCache.keep(51, LinkageCache.site(FieldHelper.bootstrapHandle(),
                        MethodHandles.lookup(), "", FieldHelper.objectBoolToVoid(), ""), null);
            } catch (LinkageError e) {
                c = LinkageCache.keep(51, null, e);
            }
        }
        try {
            var ms = (CallSite) c.get();
            ms.getTarget().invokeExact(param2, param3);
        } catch (Throwable t) {
            throw LinkageCache.pass(t);
        }
    }

    /**
     * Slot 52 runs before a write whenever slot 51 does not, and its result is ignored.
     */
    private static boolean ensureAccessibleNow(Object param2) {
        LinkageCache c = LinkageCache.CACHES.get(52);

        if (c == null) {
            try {
                c = LinkageCache.keep(52, LinkageCache.site(FieldHelper.bootstrapHandle(),
                        MethodHandles.lookup(), "", FieldHelper.objectToBoolean(), ""), null);
            } catch (LinkageError e) {
                c = LinkageCache.keep(52, null, e);
            }
        }
        try {
            var ms = (CallSite) c.get();
            return (boolean) ms.getTarget().invokeExact(param2);
        } catch (Throwable t) {
            throw LinkageCache.pass(t);
        }
    }

    /**
     * Slot 53 performs the write, taking the field, the instance and then the value.
     */
    private static void setValue(Object param2, Object param3, Object param4) {
        LinkageCache c = LinkageCache.CACHES.get(53);

        if (c == null) {
            try {
                c = LinkageCache.keep(53, LinkageCache.site(FieldHelper.bootstrapHandle(),
                        MethodHandles.lookup(), "", FieldHelper.threeObjectsToVoid(), ""), null);
            } catch (LinkageError e) {
                c = LinkageCache.keep(53, null, e);
            }
        }
        try {
            var ms = (CallSite) c.get();
            ms.getTarget().invokeExact(param2, param3, param4);
        } catch (Throwable t) {
            throw LinkageCache.pass(t);
        }
    }

    /**
     * A shape with three Object parameters returning void, used only for slot 53.
     */
    private static MethodType threeObjectsToVoid() {
        Class<?>[] j = { Object.class, Object.class, Object.class };
        return MethodType.methodType(void.class, j);
    }

    /**
     * Slot 54 receives the field null test in removeFinalModifierIf.
     */
    private static void requireFieldOrZero(boolean param2, Object param3, Object[] param4) {
        LinkageCache c = LinkageCache.CACHES.get(54);

        if (c == null) {
            try {
                c = LinkageCache.keep(54, LinkageCache.site(FieldHelper.bootstrapHandle(),
                        MethodHandles.lookup(), "", FieldHelper.voidBoolObjArr(), ""), null);
            } catch (LinkageError e) {
                c = LinkageCache.keep(54, null, e);
            }
        }
        try {
            var ms = (CallSite) c.get();
            ms.getTarget().invokeExact(param2, param3, param4);
        } catch (Throwable t) {
            throw LinkageCache.pass(t);
        }
    }

    /**
     * Slot 55 tests the modifiers from slot 56 and decides whether any rewriting happens.
     */
    private static boolean hasFinalBit(int param2) {
        LinkageCache c = LinkageCache.CACHES.get(55);

        if (c == null) {
            try {
                c = LinkageCache.keep(55, LinkageCache.site(FieldHelper.bootstrapHandle(),
                        MethodHandles.lookup(), "", FieldHelper.intToBoolean(), ""), null);
            } catch (LinkageError e) {
                c = LinkageCache.keep(55, null, e);
            }
        }
        try {
            var ms = (CallSite) c.get();
            return (boolean) ms.getTarget().invokeExact(param2);
        } catch (Throwable t) {
            throw LinkageCache.pass(t);
        }
    }

    /**
     * Slot 56 gives the modifiers tested before rewriting.
     */
    private static int modifiersOfStatic(Object param2) {
        LinkageCache c = LinkageCache.CACHES.get(56);

        if (c == null) {
            try {
                c = LinkageCache.keep(56, LinkageCache.site(FieldHelper.bootstrapHandle(),
                        MethodHandles.lookup(), "", FieldHelper.objectToInt(), ""), null);
            } catch (LinkageError e) {
                c = LinkageCache.keep(56, null, e);
            }
        }
        try {
            var ms = (CallSite) c.get();
            return (int) ms.getTarget().invokeExact(param2);
        } catch (Throwable t) {
            throw LinkageCache.pass(t);
        }
    }

    /**
     * Slot 57 looks up the named member on Field.class. Its NoSuchFieldException ends
     * removeFinalModifierIf quietly.
     */
    private static Field getFieldFromClass(Object param2, Object param3) throws NoSuchFieldException {
        LinkageCache c = LinkageCache.CACHES.get(57);

        if (c == null) {
            try {
                c = LinkageCache.keep(57, LinkageCache.site(FieldHelper.bootstrapHandle(),
                        MethodHandles.lookup(), "", FieldHelper.objectPairToField(), ""), null);
            } catch (LinkageError e) {
                c = LinkageCache.keep(57, null, e);
            }
        }
        try {
            var ms = (CallSite) c.get();
            return (Field) ms.getTarget().invokeExact(param2, param3);
        } catch (Throwable t) {
            throw LinkageCache.pass(t);
        }
    }

    /**
     * Slot 58 reports whether the modifiers field is already accessible. This decides both the
     * forcing and the later reset.
     */
    private static boolean wasAccessible(Object param2) {
        LinkageCache c = LinkageCache.CACHES.get(58);

        if (c == null) {
            try {
                c = LinkageCache.keep(58, LinkageCache.site(FieldHelper.bootstrapHandle(),
                        MethodHandles.lookup(), "", FieldHelper.objectToBoolean(), ""), null);
            } catch (LinkageError e) {
                c = LinkageCache.keep(58, null, e);
            }
        }
        try {
            var ms = (CallSite) c.get();
            return (boolean) ms.getTarget().invokeExact(param2);
        } catch (Throwable t) {
            throw LinkageCache.pass(t);
        }
    }

    /**
     * Slot 59 forces access on the modifiers field before the write.
     */
    private static void setAccessibleBefore(Object param2, boolean param3) {
        LinkageCache c = LinkageCache.CACHES.get(59);

        if (c == null) {
            try {
                c = LinkageCache.keep(59, LinkageCache.site(FieldHelper.bootstrapHandle(),
                        MethodHandles.lookup(), "", FieldHelper.objectBoolToVoid(), ""), null);
            } catch (LinkageError e) {
                c = LinkageCache.keep(59, null, e);
            }
        }
        try {
            var ms = (CallSite) c.get();
            ms.getTarget().invokeExact(param2, param3);
        } catch (Throwable t) {
            throw LinkageCache.pass(t);
        }
    }

    /**
     * Slot 60 writes the masked int, taking the modifiers field, the target field and then the
     * int. Its IllegalAccessException is swallowed by the caller.
     */
    private static void setIntValue(Object param2, Object param3, int param4) throws IllegalAccessException {
        LinkageCache c = LinkageCache.CACHES.get(60);

        if (c == null) {
            try {
                c = LinkageCache.keep(60, LinkageCache.site(FieldHelper.bootstrapHandle(),
                        MethodHandles.lookup(), "", FieldHelper.objectsIntToVoid(), ""), null);
            } catch (LinkageError e) {
                c = LinkageCache.keep(60, null, e);
            }
        }
        try {
            var ms = (CallSite) c.get();
            ms.getTarget().invokeExact(param2, param3, param4);
        } catch (Throwable t) {
            throw LinkageCache.pass(t);
        }
    }

    /**
     * A shape with two Object parameters and an int parameter returning void, used only for slot
     * 60.
     */
    private static MethodType objectsIntToVoid() {
        Class<?>[] j = { Object.class, Object.class, int.class };
        return MethodType.methodType(void.class, j);
    }

    /**
     * Slot 61 reads the modifiers again, just before the mask is applied.
     */
    private static int getModifiersNow(Object param2) {
        LinkageCache c = LinkageCache.CACHES.get(61);

        if (c == null) {
            try {
                c = LinkageCache.keep(61, LinkageCache.site(FieldHelper.bootstrapHandle(),
                        MethodHandles.lookup(), "", FieldHelper.objectToInt(), ""), null);
            } catch (LinkageError e) {
                c = LinkageCache.keep(61, null, e);
            }
        }
        try {
            var ms = (CallSite) c.get();
            return (int) ms.getTarget().invokeExact(param2);
        } catch (Throwable t) {
            throw LinkageCache.pass(t);
        }
    }

    /**
     * Slot 62 resets the modifiers field's flag to false in the finally block.
     */
    private static void restoreAccessible(Object param2, boolean param3) {
        LinkageCache c = LinkageCache.CACHES.get(62);

        if (c == null) {
            try {
                c = LinkageCache.keep(62, LinkageCache.site(FieldHelper.bootstrapHandle(),
                        MethodHandles.lookup(), "", FieldHelper.objectBoolToVoid(), ""), null);
            } catch (LinkageError e) {
                c = LinkageCache.keep(62, null, e);
            }
        }
        try {
            var ms = (CallSite) c.get();
            ms.getTarget().invokeExact(param2, param3);
        } catch (Throwable t) {
            throw LinkageCache.pass(t);
        }
    }

    /**
     * Slot 63 receives the object null test in setObjectFieldValueAccessible.
     */
    private static void requireNonNullObject(boolean param2, Object param3, Object[] param4) {
        LinkageCache c = LinkageCache.CACHES.get(63);

        if (c == null) {
            try {
                c = LinkageCache.keep(63, LinkageCache.site(FieldHelper.bootstrapHandle(),
                        MethodHandles.lookup(), "", FieldHelper.voidBoolObjArr(), ""), null);
            } catch (LinkageError e) {
                c = LinkageCache.keep(63, null, e);
            }
        }
        try {
            var ms = (CallSite) c.get();
            ms.getTarget().invokeExact(param2, param3, param4);
        } catch (Throwable t) {
            throw LinkageCache.pass(t);
        }
    }

    /**
     * Slot 64 receives the found-field test, with the classNameOf2 text and the field name as
     * message arguments.
     */
    private static void requireFieldOnObject(boolean param2, Object param3, Object[] param4) {
        LinkageCache c = LinkageCache.CACHES.get(64);

        if (c == null) {
            try {
                c = LinkageCache.keep(64, LinkageCache.site(FieldHelper.bootstrapHandle(),
                        MethodHandles.lookup(), "", FieldHelper.voidBoolObjArr(), ""), null);
            } catch (LinkageError e) {
                c = LinkageCache.keep(64, null, e);
            }
        }
        try {
            var ms = (CallSite) c.get();
            ms.getTarget().invokeExact(param2, param3, param4);
        } catch (Throwable t) {
            throw LinkageCache.pass(t);
        }
    }

    /**
     * Slot 65 gives the class text for slot 64's message arguments.
     */
    private static String classNameOf2(Object param2) {
        LinkageCache c = LinkageCache.CACHES.get(65);

        if (c == null) {
            try {
                c = LinkageCache.keep(65, LinkageCache.site(FieldHelper.bootstrapHandle(),
                        MethodHandles.lookup(), "", FieldHelper.objectToString(), ""), null);
            } catch (LinkageError e) {
                c = LinkageCache.keep(65, null, e);
            }
        }
        try {
            var ms = (CallSite) c.get();
            return (String) ms.getTarget().invokeExact(param2);
        } catch (Throwable t) {
            throw LinkageCache.pass(t);
        }
    }

    /**
     * Slot 66 receives the object null test in setObjectFieldValueDeclaredAccessible.
     */
    private static void requireObjectField(boolean param2, Object param3, Object[] param4) {
        LinkageCache c = LinkageCache.CACHES.get(66);

        if (c == null) {
            try {
                c = LinkageCache.keep(66, LinkageCache.site(FieldHelper.bootstrapHandle(),
                        MethodHandles.lookup(), "", FieldHelper.voidBoolObjArr(), ""), null);
            } catch (LinkageError e) {
                c = LinkageCache.keep(66, null, e);
            }
        }
        try {
            var ms = (CallSite) c.get();
            ms.getTarget().invokeExact(param2, param3, param4);
        } catch (Throwable t) {
            throw LinkageCache.pass(t);
        }
    }

    /**
     * Slot 67 receives the found-field test for the one-class write on object.
     */
    private static void requireFieldOnObjectB(boolean param2, Object param3, Object[] param4) {
        LinkageCache c = LinkageCache.CACHES.get(67);

        if (c == null) {
            try {
                c = LinkageCache.keep(67, LinkageCache.site(FieldHelper.bootstrapHandle(),
                        MethodHandles.lookup(), "", FieldHelper.voidBoolObjArr(), ""), null);
            } catch (LinkageError e) {
                c = LinkageCache.keep(67, null, e);
            }
        }
        try {
            var ms = (CallSite) c.get();
            ms.getTarget().invokeExact(param2, param3, param4);
        } catch (Throwable t) {
            throw LinkageCache.pass(t);
        }
    }

    /**
     * Slot 68, the last index of the 69-slot array, gives the class text for slot 67's message
     * arguments.
     */
    private static String classNameOf3(Object param2) {
        LinkageCache c = LinkageCache.CACHES.get(68);

        if (c == null) {
            try {
                c = LinkageCache.keep(68, LinkageCache.site(FieldHelper.bootstrapHandle(),
                        MethodHandles.lookup(), "", FieldHelper.objectToString(), ""), null);
            } catch (LinkageError e) {
                c = LinkageCache.keep(68, null, e);
            }
        }
        try {
            var ms = (CallSite) c.get();
            return (String) ms.getTarget().invokeExact(param2);
        } catch (Throwable t) {
            throw LinkageCache.pass(t);
        }
    }
}
