/*
 * Renders an object as text by walking its class and then its superclass chain, reading each
 * declared field reflectively and handing accepted name and value pairs to the inherited styled
 * builder. accept and getValue are the subclass hooks, while the static and transient flags, a
 * sorted exclusion array and an optional class limit decide which fields pass. Most low-level
 * steps go through private static helpers. Each helper links a call site on first use by invoking
 * a bootstrap handle with an encoded string, then caches the site, or the LinkageError raised
 * while linking, in its own slot of CallLinker's shared array.
 */
package org.ralsarex.dynamic;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;
import org.base.common.text.ArrayHelper;

/**
 * Builds the {@code toString()} text of an object from its declared fields and the fields of its
 * superclasses, read through reflection.
 *
 * <p>
 * A subclass can control field output by overriding the methods:
 * </p>
 * <ul>
 * <li>{@link #accept(java.lang.reflect.Field)}</li>
 * <li>{@link #getValue(java.lang.reflect.Field)}</li>
 * </ul>
 */
public class ReflectionStringBuilder extends StyledStringBuilder {

    /**
     * Off by default, so accept rejects static fields unless a constructor or setAppendStatics
     * turns this on.
     */
    private boolean appendStatics = false;

    /**
     * Off by default, so accept rejects transient fields unless a constructor or
     * setAppendTransients turns this on.
     */
    private boolean appendTransients = false;

    /**
     * Field names that are not included in output.
     */
    protected String[] excludeFieldNames;

    /**
     * Class up to which to include field names.
     */
    private Class<?> upToClass = null;

    /**
     * Builds the {@code String} representation of an object with the default style.
     */
    public static String reflectionToString(final Object object) {
        // Delegates with a null style, transient and static fields off and no class limit; the
        // last overload in the chain builds a fresh builder for every call.
        return reflectionToString(object, null, false, false, null);
    }

    public static String reflectionToString(final Object object, final BuilderStyle style) {
        // Same defaults as the single-argument form apart from the given style.
        return reflectionToString(object, style, false, false, null);
    }

    /**
     * Builds the {@code String} representation of an object, optionally including transient fields.
     */
    public static String reflectionToString(final Object object, final BuilderStyle style, final boolean outputTransients) {
        // Leaves static fields off and the class walk unbounded.
        return reflectionToString(object, style, outputTransients, false, null);
    }

    /**
     * Builds the {@code String} representation of an object without an upper class limit.
     */
    public static String reflectionToString(final Object object, final BuilderStyle style, final boolean outputTransients, final boolean outputStatics) {
        // A null limit makes toString walk the chain until the superclass check ends it.
        return reflectionToString(object, style, outputTransients, outputStatics, null);
    }

    /**
     * Builds the {@code String} representation of an object, stopping at the given superclass.
     */
    public static <T> String reflectionToString(final T object, final BuilderStyle style, final boolean outputTransients, final boolean outputStatics,
                                                final Class<? super T> reflectUpToClass) {
        // setUpToClass runs inside the constructor, so an invalid limit throws
        // IllegalArgumentException before any text is built.
        return new ReflectionStringBuilder(object, style, null, reflectUpToClass, outputTransients, outputStatics).toString();
    }

    public static String reflectionToString(final Object object, final Collection<String> excludeFieldNames) {
        // Resolves to the varargs overload below, because the converted value is a String[]; null
        // entries in the collection are dropped on the way.
        return reflectionToString(object, toStringArray(excludeFieldNames));
    }

    /**
     * Converts the given Collection into an array of Strings. The return array could be empty but never
     * {@code null}.
     *
     */
    static String[] toStringArray(final Collection<String> collection) {
        // A null collection yields the shared empty array instead of throwing.
        return collection == null ? ArrayHelper.EMPTY_STRING_ARRAY : toStringArray(collection.toArray());
    }

    /**
     * Converts the given array into an array of Strings, skipping {@code null} elements.
     *
     */
    static String[] toStringArray(final Object[] array) {
        // Sized for the case with no nulls. For the input {"a", null, 7} the loop keeps two
        // entries and returns {"a", "7"}. A null array throws NullPointerException here, which is
        // why setExcludeFieldNames tests for null first.
        final List<String> list = new ArrayList<>(array.length);
        for (final Object e : array) {
            if (e != null) {
                list.add(e.toString());
            }
        }
        // List.toArray fills the given array when the list fits in it, and otherwise allocates a
        // new String[] of the exact size.
        return list.toArray(ArrayHelper.EMPTY_STRING_ARRAY);
    }

    public static String reflectionToString(final Object object, final String... excludeFieldNames) {
        // Uses the single-argument constructor, so style, flags and class limit keep their
        // defaults; the names are copied, filtered and sorted by setExcludeFieldNames before
        // toString walks the fields.
        return new ReflectionStringBuilder(object).setExcludeFieldNames(excludeFieldNames).toString();
    }

    /**
     * Constructor.
     *
     */
    public ReflectionStringBuilder(final Object object) {
        super(object);
    }

    /**
     * Constructor.
     *
     */
    public ReflectionStringBuilder(final Object object, final BuilderStyle style) {
        super(object, style);
    }

    /**
     * Constructor.
     *
     */
    public ReflectionStringBuilder(final Object object, final BuilderStyle style, final StringBuffer buffer) {
        super(object, style, buffer);
    }

    /**
     * Constructor to create the instance.
     *
     */
    public <T> ReflectionStringBuilder(T object, BuilderStyle style, StringBuffer buffer, Class<? super T> reflectUpToClass, boolean outputTransients, boolean outputStatics) {
        // The object must be stored by the super constructor first, because setUpToClass reads it
        // back through getObject to validate the limit.
        super(object, style, buffer);
        // May throw IllegalArgumentException, in which case the flag setters below never run.
        this.setUpToClass(reflectUpToClass);
        this.setAppendTransients(outputTransients);
        this.setAppendStatics(outputStatics);
    }

    /**
     * <p>
     * Tests if a field should be accepted for output.
     * </p>
     *
     * @param field The Field to test.
     * @return true if the field is accepted for output.
     */
    protected boolean accept(final Field field) {
        // Checks run in order and the first rejection wins. This one passes the field through
        // getName and looks up the int 36 in the result; any index other than -1 rejects the field
        // regardless of the flags checked below.
        if (indexOf(getName(field), 36) != -1) {
            // Reject field from inner class.
            return false;
        }
        // The modifier value comes from the getModifiers helper and is tested by isTransient; a
        // matching field survives only when transient output is enabled.
        if (isTransient(getModifiers(field)) && !isAppendTransients()) {
            // Reject transient fields.
            return false;
        }
        // Uses a separate helper pair, getFieldModifiers and isStatic, for the same pattern;
        // comparing with true here is equivalent to a plain negation.
        if (isStatic(getFieldModifiers(field)) && isAppendStatics() != true) {
            // Reject static fields.
            return false;
        }
        // A null array excludes nothing. Any index of zero or more counts as a match, so a name
        // listed twice behaves the same as once.
        if (excludeFieldNames != null && indexOf(excludeFieldNames, getFieldName(field)) >= 0) {
            // Reject fields from the getExcludeFieldNames list.
            return false;
        }
        // Reached only after every check above has passed.
        return true;
    }

    /**
     * <p>
     * Appends the fields and values defined by the given object of the given Class.
     * </p>
     *
     */
    protected void appendFieldsIn(final Class<?> clazz) {
        // When isArray reports the class as an array, the whole object is appended once as a
        // single value and no per-field loop runs.
        if (isArray(clazz)) {
            this.appendObject(getObject());
            return;
        }

        // Only fields declared on this exact class are returned; toString calls this method once
        // per class in the chain to reach inherited fields.
        final Field[] fields = getDeclaredFields(clazz);
        // Access is granted to the whole array before the loop so that getValue can read
        // non-public members; if this helper throws, no field of this class is appended.
        setAccessible(fields, true);
        for (final Field field : fields) {
            // The label is computed for every field, including fields that accept then rejects.
            String fieldName = fieldLabel(field);
            if (accept(field)) {
                try {
                    // keeps the catch below legal; the linked calls do not declare the exception
                    if (false) {
                        throw (IllegalAccessException) null;
                    }
                    // Goes through the overridable getValue, so a subclass can substitute or mask
                    // the value before it reaches append.
                    final Object fieldValue = getValue(field);
                    append(fieldName, fieldValue);
                } catch (final IllegalAccessException ex) {
                    // The failure becomes an InternalError whose message the string helpers
                    // assemble from decoded text followed by what getMessage yields for the caught
                    // exception.
                    throw new InternalError(toString(append(appendString(new StringBuilder(), MessageDecoder.decode("")), getMessage(ex))));
                }
            }
        }
    }

    /**
     * Gets a copy of the exclude field names.
     *
     * @return a copy of the exclude field names.
     */
    public String[] getExcludeFieldNames() {
        // Returns a clone, so callers cannot reorder or alter the sorted array that accept
        // searches.
        return excludeFieldNames.clone();
    }

    /**
     * Gets the last super class to stop appending fields for.
     *
     * @return The last super class to stop appending fields for.
     */
    public Class<?> getUpToClass() {
        // A null result means the walk in toString is not bounded by a class.
        return upToClass;
    }

    /**
     * Reads the value of the given field on the built object.
     *
     * @param field The Field to query.
     * @return The Field value.
     * 
     */
    protected Object getValue(final Field field) {
        // Default hook that reads the field on the object under construction through the
        // fieldValue helper, field first and object second; subclasses override it to change what
        // each accepted field prints.
        return fieldValue(field, getObject());
    }

    /**
     * Tests whether or not to append static fields.
     *
     * @return Whether or not to append static fields.
     */
    public boolean isAppendStatics() {
        return appendStatics;
    }

    /**
     * Tests whether or not to append transient fields.
     *
     * @return Whether or not to append transient fields.
     */
    public boolean isAppendTransients() {
        return appendTransients;
    }

    /**
     * Appends the given object to the buffer using the style.
     *
     * @param object The object to be appended
     * @return {@code this}
     */
    public ReflectionStringBuilder appendObject(final Object object) {
        // Passes the buffer, the style, a null field name and the object to appendField;
        // appendFieldsIn takes this path for array classes.
        appendField(getBuffer(), getStyle(), null, object);
        return this;
    }

    /**
     * Sets whether or not to append static fields.
     *
     * @param appendStatics Whether or not to append static fields.
     */
    public void setAppendStatics(final boolean appendStatics) {
        // Takes effect on the next toString, because accept reads the flag separately for each
        // field.
        this.appendStatics = appendStatics;
    }

    /**
     * Sets whether or not to append transient fields.
     *
     * @param appendTransients Whether or not to append transient fields.
     */
    public void setAppendTransients(final boolean appendTransients) {
        this.appendTransients = appendTransients;
    }

    /**
     * Sets the field names to exclude. Null excludes nothing.
     *
     * @param excludeFieldNamesParam The exclude field names, or null.
     * @return {@code this}
     */
    public ReflectionStringBuilder setExcludeFieldNames(final String... excludeFieldNamesParam) {
        // Null clears any earlier array rather than keeping it.
        if (excludeFieldNamesParam == null) {
            this.excludeFieldNames = null;
        } else {
            // Copies through toStringArray, so null entries are dropped and the array that gets
            // sorted is never the caller's own.
            this.excludeFieldNames = toStringArray(excludeFieldNamesParam);
            // Sorts the copy in place with the sort helper; it stays in that order afterwards, and
            // getExcludeFieldNames hands out clones of it.
            sort(this.excludeFieldNames);
        }
        return this;
    }

    /**
     * Sets the upper class limit, after which no super classes will be included; null will include all
     * super classes.
     *
     * @param reflectUpToClass The upper class limit after which to stop including superclass fields, or
     *                         null.
     */
    public void setUpToClass(final Class<?> reflectUpToClass) {
        // Validation runs only for a non-null limit and a non-null object; with a null object any
        // class is stored unchecked.
        if (reflectUpToClass != null) {
            final Object object = getObject();
            // isInstance receives the limit first and the object second.
            if (object != null && !isInstance(reflectUpToClass, object)) {
                // Thrown before the assignment, so a rejected limit leaves the previous value in
                // place.
                throw new IllegalArgumentException(MessageDecoder.decode(""));
            }
        }
        this.upToClass = reflectUpToClass;
    }

    /**
     * Appends the fields of the object's class and of its superclasses up to the upper class limit.
     */
    @Override
    public String toString() {
        // With no object there are no fields to walk, and the current buffer text is returned
        // through bufferToString instead of the inherited toString.
        if (getObject() == null) {
            return bufferToString(this.getBuffer());
        }
        Class<?> clazz = getObject().getClass();
        // The object's own class is always processed first, even when it equals the limit.
        appendFieldsIn(clazz);
        // Continues while getSuperclass gives a non-null result and the current class is not the
        // limit, each step replacing clazz with what superclassOf returns. If the limit equals the
        // object's own class, the condition fails at once and only that class's fields appear. A
        // null limit never matches, so then only the null check ends the loop.
        while (getSuperclass(clazz) != null && clazz != getUpToClass()) {
            clazz = superclassOf(clazz);
            appendFieldsIn(clazz);
        }
        // All field text is in the buffer by now, and the inherited toString produces the final
        // result.
        return super.toString();
    }

    /**
     * Resolves the target of a call site from two strings. The callee name seeds four mixing
     * accumulators, the adapter string is XORed in place with values drawn from them, and the
     * result is parsed as a lookup kind, an owner class name, a member name and a method
     * descriptor.
     */
    private static Object bootstrap(MethodHandles.Lookup caller, String callee, MethodType type,
        String adapter) {
      // The body runs once: redo is cleared at the top of the try and never set again, so a caught
      // exception also ends the loop.
      boolean redo = true;
      Object second = null;
      while (redo) {
        final MethodHandle callSite;
        try {
          redo = false;
          int mixA = 0;
          int mixB = 0;
          int mixC = 0;
          int mixD = 0;
          // The key packs the first eight chars of the callee name in pairs, with the higher-index
          // char in the upper 16 bits; chars 'a' and 'b' at positions 0 and 1 give key[0] =
          // 0x00620061. A name shorter than eight chars throws here, and the catch turns that into
          // a BootstrapMethodError.
          int[] key = new int[4];
          char[] nameChars = callee.toCharArray();
          key[0] = nameChars[1] << 16 | nameChars[0];
          key[1] = nameChars[3] << 16 | nameChars[2];
          key[2] = nameChars[5] << 16 | nameChars[4];
          key[3] = nameChars[7] << 16 | nameChars[6];
          char[] chars = adapter.toCharArray();
          int length = chars.length;
          for (int index = 0; index < length; index++) {
            if (index % 8 == 0) {
              // refill the keystream from the call-site name every eight characters
              for (int round = 0; round <= 47; round++) {
                // Each refill runs 48 rounds that cycle through key[round % 4]. The accumulators
                // are never reset, so every eight-char block gets new values that depend on all
                // earlier rounds; int overflow wraps silently as Java arithmetic does.
                mixB += mixA + (mixA << 6 ^ mixA >> 8) + (key[round % 4] + round);
                mixA += mixB + (mixB << 6 ^ mixB >> 8) + (key[round % 4] + round);
                mixD += mixC + (mixC << 6 ^ mixC >> 8) + (key[round % 4] + round);
                mixC += mixD + (mixD << 6 ^ mixD >> 8) + (key[round % 4] + round);
              }
            }
            // Positions 0 and 4 of each block use the upper 16 bits of mixA, and positions 2 and 6
            // those of mixC; positions 1, 5, 3 and 7 use the low 16 bits of mixB and mixD, which
            // the char cast keeps. Applying the same XOR twice restores the input.
            switch (index % 8) {
              case 0:
                chars[index] = (char) (mixA >> 16 ^ chars[index]);
                break;
              case 1:
                chars[index] = (char) (mixB ^ chars[index]);
                break;
              case 2:
                chars[index] = (char) (mixC >> 16 ^ chars[index]);
                break;
              case 3:
                chars[index] = (char) (mixD ^ chars[index]);
                break;
              case 4:
                chars[index] = (char) (mixA >> 16 ^ chars[index]);
                break;
              case 5:
                chars[index] = (char) (mixB ^ chars[index]);
                break;
              case 6:
                chars[index] = (char) (mixC >> 16 ^ chars[index]);
                break;
              case 7:
                chars[index] = (char) (mixD ^ chars[index]);
                break;
              default:
                break;
            }
          }
          // After the transform, chars[1] holds the length of the owner name, which starts at
          // index 2; with chars[1] = 5 the owner spans indexes 2 to 6.
          final Class owner = Class.forName(new String(chars, 2, chars[1]));
          MethodHandle target;
          // chars[0] selects the lookup kind, and any value other than the static marker is
          // resolved as a virtual method.
          switch (chars[0]) {
            // 0xB8 marks a static target
            case '\u00b8':
              // Continuing the example, the member name length sits at index 7 and the name starts
              // at index 8; with a length of 3 the descriptor runs from index 11 to the end.
              String name = new String(chars, chars[1] + 3, chars[chars[1] + 2]);
              String desc = new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3));
              // The descriptor is parsed with this class's loader, so every type it names must be
              // visible to that loader.
              target = caller.findStatic(owner, name, MethodType.fromMethodDescriptorString(desc, ReflectionStringBuilder.class.getClassLoader()));
              break;
            default:
              name = new String(chars, chars[1] + 3, chars[chars[1] + 2]);
              desc = new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3));
              // For a virtual target the resulting handle takes the receiver as an extra leading
              // parameter.
              target = caller.findVirtual(owner, name, MethodType.fromMethodDescriptorString(desc, ReflectionStringBuilder.class.getClassLoader()));
              break;
          }
          // asType adapts the resolved handle to the exact call-site type, adding casts or boxing;
          // an impossible adaptation throws and is caught below.
          callSite = target.asType(type);
        } catch (Exception ex) {
          second = ex;
          continue;
        }

        // A ConstantCallSite fixes the target, so a linked helper keeps calling the same handle
        // for as long as its slot holds it.
        return new ConstantCallSite(callSite);
      }

      final Exception last = (Exception) second;
      // Reached only after an exception inside the try, so every resolution failure surfaces as
      // BootstrapMethodError.
      throw new BootstrapMethodError();
    }

    /**
     * Slot 0. Like every helper below, the first call links a site by passing this class's lookup,
     * an empty name, the expected type and an encoded string to the bootstrap handle, then stores
     * it with keep; later calls only read the slot.
     */
    private static int indexOf(Object source, int other) {
      // Two threads may both find the slot empty and both link; keep stores only the first result,
      // and both continue with that one.
      CallLinker site = CallLinker.cellular.get(0);
      if (site == null) {
        try {
          site = CallLinker.keep(0,
              CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectIntToIntType(),
              ""),
              null);
        } catch (LinkageError error) {
          // A linkage failure is cached too, so this call and every later one rethrow the same
          // error from get.
          site = CallLinker.keep(0, null, error);
        }
      }
      try {
        // invokeExact needs the site type to match exactly; here it is (Object, int) int, matching
        // the declared parameter types and the int cast.
        return ((int) ((CallSite) site.get()).getTarget().invokeExact(source, other));
      } catch (Throwable type) {
        // pass rethrows any Throwable unchanged, checked ones included, without wrapping it.
        throw CallLinker.pass(type);
      }
    }

    /**
     * Slot 1 caches a handle to a static method of this class with the type from bootstrapType,
     * the shape (Lookup, String, MethodType, String) Object that bootstrap has. Every other helper
     * passes this handle to CallLinker.site.
     */
    private static MethodHandle bootstrapHandle() {
      CallLinker site = CallLinker.cellular.get(1);
      if (site == null) {
        try {
          site = CallLinker.keep(1, MethodHandles.lookup().findStatic(ReflectionStringBuilder.class, "", bootstrapType()), null);
        } catch (ReflectiveOperationException error) {
          // A reflective lookup failure is turned into a LinkageError by failure and cached, so
          // later links fail fast with it.
          site = CallLinker.keep(1, null, CallLinker.failure(error));
        } catch (LinkageError error) {
          site = CallLinker.keep(1, null, error);
        }
      }
      // Throws the cached error when linking failed, and otherwise returns the handle.
      return (MethodHandle) site.get();
    }

    private static MethodType bootstrapType() {
      final Class<?>[] types = {
          MethodHandles.Lookup.class, String.class, MethodType.class, String.class
      };
      return MethodType.methodType(Object.class, types);
    }

    private static MethodType objectIntToIntType() {
      final Class<?>[] types = {
          Object.class, int.class
      };
      return MethodType.methodType(int.class, types);
    }

    /**
     * Slot 2, with site type (Object) String; accept passes a Field here.
     */
    private static String getName(Object source) {
      CallLinker site = CallLinker.cellular.get(2);
      if (site == null) {
        try {
          site = CallLinker.keep(2,
              CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToStringType(),
              ""),
              null);
        } catch (LinkageError error) {
          site = CallLinker.keep(2, null, error);
        }
      }
      try {
        return (java.lang.String) ((CallSite) site.get()).getTarget().invokeExact(source);
      } catch (Throwable type) {
        throw CallLinker.pass(type);
      }
    }

    private static MethodType objectToStringType() {
      final Class<?>[] types = {
          Object.class
      };
      return MethodType.methodType(String.class, types);
    }

    /**
     * Slot 3, with site type (int) boolean; accept feeds it the value from getModifiers.
     */
    private static boolean isTransient(int source) {
      CallLinker site = CallLinker.cellular.get(3);
      if (site == null) {
        try {
          site = CallLinker.keep(3,
              CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", intToBooleanType(),
              ""),
              null);
        } catch (LinkageError error) {
          site = CallLinker.keep(3, null, error);
        }
      }
      try {
        return ((boolean) ((CallSite) site.get()).getTarget().invokeExact(source));
      } catch (Throwable type) {
        throw CallLinker.pass(type);
      }
    }

    private static MethodType intToBooleanType() {
      final Class<?>[] types = {
          int.class
      };
      return MethodType.methodType(boolean.class, types);
    }

    /**
     * Slot 4, with site type (Object) int.
     */
    private static int getModifiers(Object source) {
      CallLinker site = CallLinker.cellular.get(4);
      if (site == null) {
        try {
          site = CallLinker.keep(4,
              CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToIntType(),
              ""),
              null);
        } catch (LinkageError error) {
          site = CallLinker.keep(4, null, error);
        }
      }
      try {
        return ((int) ((CallSite) site.get()).getTarget().invokeExact(source));
      } catch (Throwable type) {
        throw CallLinker.pass(type);
      }
    }

    private static MethodType objectToIntType() {
      final Class<?>[] types = {
          Object.class
      };
      return MethodType.methodType(int.class, types);
    }

    /**
     * Slot 5, with the same (int) boolean site type as slot 3 but a separately linked target.
     */
    private static boolean isStatic(int source) {
      CallLinker site = CallLinker.cellular.get(5);
      if (site == null) {
        try {
          site = CallLinker.keep(5,
              CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", intToBooleanType(),
              ""),
              null);
        } catch (LinkageError error) {
          site = CallLinker.keep(5, null, error);
        }
      }
      try {
        return ((boolean) ((CallSite) site.get()).getTarget().invokeExact(source));
      } catch (Throwable type) {
        throw CallLinker.pass(type);
      }
    }

    /**
     * Slot 6, a separate site from slot 4 although both have type (Object) int.
     */
    private static int getFieldModifiers(Object source) {
      CallLinker site = CallLinker.cellular.get(6);
      if (site == null) {
        try {
          site = CallLinker.keep(6,
              CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToIntType(),
              ""),
              null);
        } catch (LinkageError error) {
          site = CallLinker.keep(6, null, error);
        }
      }
      try {
        return ((int) ((CallSite) site.get()).getTarget().invokeExact(source));
      } catch (Throwable type) {
        throw CallLinker.pass(type);
      }
    }

    /**
     * Slot 7, with site type (Object[], Object) int; accept uses it to search the exclusion array.
     */
    private static int indexOf(Object[] source, Object other) {
      CallLinker site = CallLinker.cellular.get(7);
      if (site == null) {
        try {
          site = CallLinker.keep(7,
              CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectArrayObjectToIntType(),
              ""),
              null);
        } catch (LinkageError error) {
          site = CallLinker.keep(7, null, error);
        }
      }
      try {
        return ((int) ((CallSite) site.get()).getTarget().invokeExact(source, other));
      } catch (Throwable type) {
        throw CallLinker.pass(type);
      }
    }

    private static MethodType objectArrayObjectToIntType() {
      final Class<?>[] types = {
          Object[].class, Object.class
      };
      return MethodType.methodType(int.class, types);
    }

    /**
     * Slot 8, with site type (Object) String; accept supplies the value searched for in the
     * exclusion array.
     */
    private static String getFieldName(Object source) {
      CallLinker site = CallLinker.cellular.get(8);
      if (site == null) {
        try {
          site = CallLinker.keep(8,
              CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToStringType(),
              ""),
              null);
        } catch (LinkageError error) {
          site = CallLinker.keep(8, null, error);
        }
      }
      try {
        return (java.lang.String) ((CallSite) site.get()).getTarget().invokeExact(source);
      } catch (Throwable type) {
        throw CallLinker.pass(type);
      }
    }

    /**
     * Slot 9, with site type (Object) boolean; it receives the class currently being walked.
     */
    private static boolean isArray(Object source) {
      CallLinker site = CallLinker.cellular.get(9);
      if (site == null) {
        try {
          site = CallLinker.keep(9,
              CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToBooleanType(),
              ""),
              null);
        } catch (LinkageError error) {
          site = CallLinker.keep(9, null, error);
        }
      }
      try {
        return ((boolean) ((CallSite) site.get()).getTarget().invokeExact(source));
      } catch (Throwable type) {
        throw CallLinker.pass(type);
      }
    }

    private static MethodType objectToBooleanType() {
      final Class<?>[] types = {
          Object.class
      };
      return MethodType.methodType(boolean.class, types);
    }

    /**
     * Slot 10; the Field[] cast must match the return type of the site exactly for invokeExact.
     */
    private static Field[] getDeclaredFields(Object source) {
      CallLinker site = CallLinker.cellular.get(10);
      if (site == null) {
        try {
          site = CallLinker.keep(10,
              CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToFieldArrayType(),
              ""),
              null);
        } catch (LinkageError error) {
          site = CallLinker.keep(10, null, error);
        }
      }
      try {
        return ((java.lang.reflect.Field[]) ((CallSite) site.get()).getTarget().invokeExact(source));
      } catch (Throwable type) {
        throw CallLinker.pass(type);
      }
    }

    private static MethodType objectToFieldArrayType() {
      final Class<?>[] types = {
          Object.class
      };
      return MethodType.methodType(Field[].class, types);
    }

    /**
     * Slot 11; the return type is void, so the call stands as a bare statement with no cast, as
     * invokeExact requires.
     */
    private static void setAccessible(AccessibleObject[] source, boolean other) {
      CallLinker site = CallLinker.cellular.get(11);
      if (site == null) {
        try {
          site = CallLinker.keep(11,
              CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", accessibleArrayBooleanToVoidType(),
              ""),
              null);
        } catch (LinkageError error) {
          site = CallLinker.keep(11, null, error);
        }
      }
      try {
        ((CallSite) site.get()).getTarget().invokeExact(source, other);
      } catch (Throwable type) {
        throw CallLinker.pass(type);
      }
    }

    private static MethodType accessibleArrayBooleanToVoidType() {
      final Class<?>[] types = {
          AccessibleObject[].class, boolean.class
      };
      return MethodType.methodType(void.class, types);
    }

    /**
     * Slot 12; it supplies the label that appendFieldsIn pairs with each value.
     */
    private static String fieldLabel(Object source) {
      CallLinker site = CallLinker.cellular.get(12);
      if (site == null) {
        try {
          site = CallLinker.keep(12,
              CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToStringType(),
              ""),
              null);
        } catch (LinkageError error) {
          site = CallLinker.keep(12, null, error);
        }
      }
      try {
        return (java.lang.String) ((CallSite) site.get()).getTarget().invokeExact(source);
      } catch (Throwable type) {
        throw CallLinker.pass(type);
      }
    }

    /**
     * Slot 13; being static and taking Object, it does not override the instance toString, and the
     * one-argument call in appendFieldsIn resolves here.
     */
    private static String toString(Object source) {
      CallLinker site = CallLinker.cellular.get(13);
      if (site == null) {
        try {
          site = CallLinker.keep(13,
              CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToStringType(),
              ""),
              null);
        } catch (LinkageError error) {
          site = CallLinker.keep(13, null, error);
        }
      }
      try {
        return (java.lang.String) ((CallSite) site.get()).getTarget().invokeExact(source);
      } catch (Throwable type) {
        throw CallLinker.pass(type);
      }
    }

    /**
     * Slot 14, with site type (Object, Object) StringBuilder.
     */
    private static StringBuilder append(Object source, Object other) {
      CallLinker site = CallLinker.cellular.get(14);
      if (site == null) {
        try {
          site = CallLinker.keep(14,
              CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsToStringBuilderType(),
              ""),
              null);
        } catch (LinkageError error) {
          site = CallLinker.keep(14, null, error);
        }
      }
      try {
        return ((java.lang.StringBuilder) ((CallSite) site.get()).getTarget().invokeExact(source, other));
      } catch (Throwable type) {
        throw CallLinker.pass(type);
      }
    }

    private static MethodType twoObjectsToStringBuilderType() {
      final Class<?>[] types = {
          Object.class, Object.class
      };
      return MethodType.methodType(StringBuilder.class, types);
    }

    /**
     * Slot 15, with the same site type as slot 14 but linked separately; it runs first when the
     * InternalError message is built.
     */
    private static StringBuilder appendString(Object source, Object other) {
      CallLinker site = CallLinker.cellular.get(15);
      if (site == null) {
        try {
          site = CallLinker.keep(15,
              CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsToStringBuilderType(),
              ""),
              null);
        } catch (LinkageError error) {
          site = CallLinker.keep(15, null, error);
        }
      }
      try {
        return ((java.lang.StringBuilder) ((CallSite) site.get()).getTarget().invokeExact(source, other));
      } catch (Throwable type) {
        throw CallLinker.pass(type);
      }
    }

    /**
     * Slot 16; appendFieldsIn gives it the caught IllegalAccessException.
     */
    private static String getMessage(Object source) {
      CallLinker site = CallLinker.cellular.get(16);
      if (site == null) {
        try {
          site = CallLinker.keep(16,
              CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToStringType(),
              ""),
              null);
        } catch (LinkageError error) {
          site = CallLinker.keep(16, null, error);
        }
      }
      try {
        return (java.lang.String) ((CallSite) site.get()).getTarget().invokeExact(source);
      } catch (Throwable type) {
        throw CallLinker.pass(type);
      }
    }

    /**
     * Slot 17; it receives the Field first and the target object second, in the order getValue
     * passes them.
     */
    private static Object fieldValue(Object source, Object other) {
      CallLinker site = CallLinker.cellular.get(17);
      if (site == null) {
        try {
          site = CallLinker.keep(17,
              CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsToObjectType(),
              ""),
              null);
        } catch (LinkageError error) {
          site = CallLinker.keep(17, null, error);
        }
      }
      try {
        return ((java.lang.Object) ((CallSite) site.get()).getTarget().invokeExact(source, other));
      } catch (Throwable type) {
        throw CallLinker.pass(type);
      }
    }

    private static MethodType twoObjectsToObjectType() {
      final Class<?>[] types = {
          Object.class, Object.class
      };
      return MethodType.methodType(Object.class, types);
    }

    /**
     * Slot 18; all four arguments are typed Object at the call, matching the site, and
     * appendObject passes buffer, style, null and the object in that order.
     */
    private static void appendField(Object source, Object other, Object tail, Object head) {
      CallLinker site = CallLinker.cellular.get(18);
      if (site == null) {
        try {
          site = CallLinker.keep(18,
              CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", fourObjectsToVoidType(),
              ""),
              null);
        } catch (LinkageError error) {
          site = CallLinker.keep(18, null, error);
        }
      }
      try {
        ((CallSite) site.get()).getTarget().invokeExact(source, other, tail, head);
      } catch (Throwable type) {
        throw CallLinker.pass(type);
      }
    }

    private static MethodType fourObjectsToVoidType() {
      final Class<?>[] types = {
          Object.class, Object.class, Object.class, Object.class
      };
      return MethodType.methodType(void.class, types);
    }

    /**
     * Slot 19; the array is changed in place and nothing is returned.
     */
    private static void sort(Object[] source) {
      CallLinker site = CallLinker.cellular.get(19);
      if (site == null) {
        try {
          site = CallLinker.keep(19,
              CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectArrayToVoidType(),
              ""),
              null);
        } catch (LinkageError error) {
          site = CallLinker.keep(19, null, error);
        }
      }
      try {
        ((CallSite) site.get()).getTarget().invokeExact(source);
      } catch (Throwable type) {
        throw CallLinker.pass(type);
      }
    }

    private static MethodType objectArrayToVoidType() {
      final Class<?>[] types = {
          Object[].class
      };
      return MethodType.methodType(void.class, types);
    }

    /**
     * Slot 20; it receives the limit class first and the object second.
     */
    private static boolean isInstance(Object source, Object other) {
      CallLinker site = CallLinker.cellular.get(20);
      if (site == null) {
        try {
          site = CallLinker.keep(20,
              CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsToBooleanType(),
              ""),
              null);
        } catch (LinkageError error) {
          site = CallLinker.keep(20, null, error);
        }
      }
      try {
        return ((boolean) ((CallSite) site.get()).getTarget().invokeExact(source, other));
      } catch (Throwable type) {
        throw CallLinker.pass(type);
      }
    }

    private static MethodType twoObjectsToBooleanType() {
      final Class<?>[] types = {
          Object.class, Object.class
      };
      return MethodType.methodType(boolean.class, types);
    }

    /**
     * Slot 21; toString uses it only when the built object is null.
     */
    private static String bufferToString(Object source) {
      CallLinker site = CallLinker.cellular.get(21);
      if (site == null) {
        try {
          site = CallLinker.keep(21,
              CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToStringType(),
              ""),
              null);
        } catch (LinkageError error) {
          site = CallLinker.keep(21, null, error);
        }
      }
      try {
        return ((java.lang.String) ((CallSite) site.get()).getTarget().invokeExact(source));
      } catch (Throwable type) {
        throw CallLinker.pass(type);
      }
    }

    /**
     * Slot 22; toString treats a null result as the end of the chain.
     */
    private static Class getSuperclass(Object source) {
      CallLinker site = CallLinker.cellular.get(22);
      if (site == null) {
        try {
          site = CallLinker.keep(22,
              CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToClassType(),
              ""),
              null);
        } catch (LinkageError error) {
          site = CallLinker.keep(22, null, error);
        }
      }
      try {
        return ((java.lang.Class) ((CallSite) site.get()).getTarget().invokeExact(source));
      } catch (Throwable type) {
        throw CallLinker.pass(type);
      }
    }

    private static MethodType objectToClassType() {
      final Class<?>[] types = {
          Object.class
      };
      return MethodType.methodType(Class.class, types);
    }

    /**
     * Slot 23, the last index of the 24-slot array; it supplies the next class in the walk in
     * toString.
     */
    private static Class superclassOf(Object source) {
      CallLinker site = CallLinker.cellular.get(23);
      if (site == null) {
        try {
          site = CallLinker.keep(23,
              CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToClassType(),
              ""),
              null);
        } catch (LinkageError error) {
          site = CallLinker.keep(23, null, error);
        }
      }
      try {
        return ((java.lang.Class) ((CallSite) site.get()).getTarget().invokeExact(source));
      } catch (Throwable type) {
        throw CallLinker.pass(type);
      }
    }

    /**
     * The per-helper cache: each index from 0 to 23 is used by exactly one helper in this class
     * and is filled once, with either a linked value or the LinkageError raised while linking.
     */
    private static final class CallLinker {
      static final AtomicReferenceArray<CallLinker> cellular;

      static {
        // Exactly 24 slots, one for each helper index used above; an index outside 0 to 23 would
        // throw IndexOutOfBoundsException.
        cellular = new AtomicReferenceArray<>(24);
      }

      /**
       * Every keep call in this class sets exactly one of value and error and passes null for the
       * other.
       */
      final Object value;

      final LinkageError error;

      CallLinker(Object target, LinkageError fault) {
        value = target;
        error = fault;
      }

      static CallLinker keep(int ndx, Object target, LinkageError fault) {
        // compareAndSet succeeds only on an empty slot, so the first stored entry wins and later
        // ones are discarded; the read that follows returns the winner, which may differ from the
        // argument.
        cellular.compareAndSet(ndx, null, new CallLinker(target, fault));
        return cellular.get(ndx);
      }

      Object get() {
        // Rethrowing the same cached instance means a failed link is never retried.
        if (error != null) {
          throw error;
        }
        return value;
      }

      static Object site(MethodHandle bootstrap, Object... args) {
        try {
          // args hold the lookup, name, expected type and encoded string in that order, matching
          // the bootstrap parameters.
          Object target = bootstrap.invokeWithArguments(args);
          if (!(target instanceof CallSite)) {
            throw new ClassCastException();
          }
          // args[2] is the expected MethodType; the target must match it exactly, or the
          // invokeExact in the calling helper would fail, so a mismatch is reported here instead.
          if (!((CallSite) target).getTarget().type().equals(args[2])) {
            throw new WrongMethodTypeException();
          }
          return target;
        } catch (Error err) {
          throw err;
        } catch (Throwable type) {
          throw new BootstrapMethodError(type);
        }
      }

      static Object constant(MethodHandle bootstrap, Object... args) {
        try {
          // Requires at least two parameters with a Lookup first before invoking anything;
          // otherwise a bare BootstrapMethodError is thrown.
          if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
            throw new BootstrapMethodError();
          }
          // The bootstrap result is passed through an identity handle for the class held in
          // args[2], which casts it to that type.
          return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
        } catch (Error err) {
          throw err;
        } catch (Throwable type) {
          throw new BootstrapMethodError(type);
        }
      }

      static LinkageError failure(ReflectiveOperationException cause) {
        // A cause that is already a LinkageError is returned as it is.
        if (cause.getCause() instanceof LinkageError) {
          return (LinkageError) cause.getCause();
        }
        // Starts as IncompatibleClassChangeError and is replaced by the error matching the
        // exception type; a NoSuchMethodException becomes a NoSuchMethodError, for instance.
        LinkageError source = new IncompatibleClassChangeError(cause.getMessage());
        if (cause instanceof IllegalAccessException) {
          source = new IllegalAccessError(cause.getMessage());
        }
        if (cause instanceof NoSuchMethodException) {
          source = new NoSuchMethodError(cause.getMessage());
        }
        if (cause instanceof NoSuchFieldException) {
          source = new NoSuchFieldError(cause.getMessage());
        }
        // The cause is set to the exception's own cause when there is one, and otherwise to the
        // exception itself.
        source.initCause(cause.getCause() == null ? cause : cause.getCause());
        return source;
      }

      static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
        // The cast to T is erased, so any Throwable, checked or not, is thrown as it is. The
        // RuntimeException return type only lets callers write throw pass(t), which tells the
        // compiler that the branch ends there.
        throw (T) error;
      }
    }
}
