/*
 * Builds, during class initialization, a list and a set of Locale values and hands out those same
 * two objects through static getters. availableLocales, asList, unmodifiableList and
 * unmodifiableSet each reach their target through a method-handle call site that is linked on
 * first use. Linking goes through bootstrapCall, which decodes a descriptor to find the target
 * class, method name and type. Each linked site, or the LinkageError raised while linking it, is
 * cached in a shared atomic slot array so that linking happens once per slot. The static
 * initializer calls availableLocales first and feeds its array to asList, then feeds that list to
 * both wrappers.
 */
package org.evdanor.escape;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

class AvailableLocales {
  /**
   * Built once in the static initializer; getLocales returns this same instance to every caller.
   */
  private static final List<Locale> locales;
  /**
   * Built from the same list as locales, so a Locale that appears twice there appears once here,
   * and the HashSet it wraps keeps no order.
   */
  private static final Set<Locale> localeSet;

  static {
    // Copying into a new ArrayList separates the stored data from whatever list asList returned.
    ArrayList list = new ArrayList<>(asList(availableLocales()));
    locales = unmodifiableList(list);
    localeSet = unmodifiableSet(new HashSet<>(list));
  }

  static List<Locale> getLocales() {
    return AvailableLocales.locales;
  }

  static Set<Locale> getLocaleSet() {
    return AvailableLocales.localeSet;
  }

  // Decodes the encoded call-site descriptor with a key stream derived from
  // the name and resolves the target method it describes.
  private static Object bootstrapCall(MethodHandles.Lookup lookup, String key, MethodType type, String data) {
    int count = 0;
    Object result = null;
    int state = 0;
    Exception failure = null;
    // state becomes 2 as soon as the body starts, so the body runs at most once; after an
    // exception the continue rechecks state and ends the loop, and the BootstrapMethodError below
    // carries no cause.
    while (state == 0) {
      MethodHandle handle;
      try {
        state = 2;
        int mixA = 0;
        int mixB = 0;
        int mixC = 0;
        int mixD = 0;
        int[] keyWords = new int[4];
        char[] keyChars = key.toCharArray();
        // The first eight chars of the name are packed two per int, with the higher index in the
        // upper 16 bits; a name shorter than eight chars raises an index error, which ends in
        // BootstrapMethodError.
        keyWords[0] = keyChars[1] << 16 | keyChars[0];
        keyWords[1] = keyChars[3] << 16 | keyChars[2];
        keyWords[2] = keyChars[5] << 16 | keyChars[4];
        keyWords[3] = keyChars[7] << 16 | keyChars[6];
        char[] chars = data.toCharArray();
        int length = chars.length;
        // Chars are handled in blocks of eight, and each block first advances the four
        // accumulators; they carry over between blocks, so every block's stream depends on all
        // earlier blocks.
        for (int pos = 0; pos < length; pos++) {
          if (pos % 8 == 0) {
            // There are 48 rounds per block, so each key word is used 12 times, each time offset
            // by the round number.
            for (int round = 0; round <= 47; round++) {
              mixB += mixA + (mixA << 6 ^ mixA >> 8) + (keyWords[round % 4] + round);
              mixA += mixB + (mixB << 6 ^ mixB >> 8) + (keyWords[round % 4] + round);
              mixD += mixC + (mixC << 6 ^ mixC >> 8) + (keyWords[round % 4] + round);
              mixC += mixD + (mixD << 6 ^ mixD >> 8) + (keyWords[round % 4] + round);
            }
          }
          // Positions 0–3 and 4–7 of a block use the same accumulators: even positions take the
          // upper 16 bits of mixA or mixC, and odd positions take mixB or mixD, whose low 16 bits
          // survive the char cast; since XOR undoes itself, one stream serves both to encode and
          // to decode.
          switch (pos % 8) {
            case 0:
              chars[pos] = (char) (mixA >> 16 ^ chars[pos]);
              break;
            case 1:
              chars[pos] = (char) (mixB ^ chars[pos]);
              break;
            case 2:
              chars[pos] = (char) (mixC >> 16 ^ chars[pos]);
              break;
            case 3:
              chars[pos] = (char) (mixD ^ chars[pos]);
              break;
            case 4:
              chars[pos] = (char) (mixA >> 16 ^ chars[pos]);
              break;
            case 5:
              chars[pos] = (char) (mixB ^ chars[pos]);
              break;
            case 6:
              chars[pos] = (char) (mixC >> 16 ^ chars[pos]);
              break;
            case 7:
              chars[pos] = (char) (mixD ^ chars[pos]);
              break;
            default:
              break;
          }
        }
        // Decoded layout: chars[0] is the kind flag, chars[1] is the class-name length, and the
        // name starts at index 2; for example, with chars[1] = 5 the class name fills indices 2–6,
        // index 7 holds the method-name length, and that name starts at 8, so with a length of 3
        // the descriptor runs from 11 to the end.
        Class<?> targetClass = Class.forName(new String(chars, 2, chars[1]));
        MethodHandle target;
        // 0xB8 marks a static target; anything else is resolved as virtual.
        switch (chars[0]) {
          case '\u00b8':
            // The descriptor is parsed with this class's loader, so every type named in it must be
            // visible to that loader.
            target = lookup.findStatic(targetClass, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                    MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                    chars.length - (chars[1] + chars[chars[1] + 2] + 3)), AvailableLocales.class.getClassLoader()));
            break;
          default:
            target = lookup.findVirtual(targetClass, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                    MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                    chars.length - (chars[1] + chars[chars[1] + 2] + 3)), AvailableLocales.class.getClassLoader()));
            break;
        }
        // asType adapts the handle to the requested site type, which createCallSite later checks
        // for an exact match; an incompatible type throws here and lands in the catch.
        handle = target.asType(type);
      } catch (Exception ex) {
        failure = ex;
        continue;
      }
      // A ConstantCallSite fixes its target, so the cached site never changes.
      return new ConstantCallSite(handle);
    }
    Exception last = failure;
    throw new BootstrapMethodError();
  }

  /**
   * Uses slot 0; on first use it links a site and stores it, and a LinkageError from linking is
   * stored instead, so later calls rethrow that same error rather than link again.
   */
  private static List asList(Object[] values) {
    CallSiteCell cell = CallSiteCell.cells.get(0);
    if (cell == null) {
      try {
        cell = CallSiteCell.store(0,
                CallSiteCell.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", asListType(),
                        ""),
                null);
      } catch (LinkageError error) {
        cell = CallSiteCell.store(0, null, error);
      }
    }
    try {
      // invokeExact needs the cast and argument types to match the site type (Object[])List
      // exactly, which createCallSite has already checked.
      return (List) ((CallSite) cell.get()).getTarget().invokeExact(values);
    } catch (Throwable throwable) {
      // sneakyThrow rethrows the throwable itself, checked or not, without wrapping it.
      throw CallSiteCell.sneakyThrow(throwable);
    }
  }

  /**
   * Slot 1 holds the handle to bootstrapCall, which every other slot's linking uses; reflective
   * lookup failures are turned into LinkageErrors so they can be cached and rethrown like the
   * rest.
   */
  private static MethodHandle bootstrapHandle() {
    CallSiteCell cell = CallSiteCell.cells.get(1);
    if (cell == null) {
      try {
        cell = CallSiteCell.store(1, MethodHandles.lookup()
                .findStatic(AvailableLocales.class, "", bootstrapType()),
                null);
      } catch (ReflectiveOperationException e) {
        cell = CallSiteCell.store(1, null, CallSiteCell.toLinkageError(e));
      } catch (LinkageError error) {
        cell = CallSiteCell.store(1, null, error);
      }
    }
    return (MethodHandle) cell.get();
  }

  private static MethodType bootstrapType() {
    // Matches bootstrapCall's parameters in order: lookup, name, site type and encoded data, the
    // same order in which createCallSite passes its arguments.
    return MethodType
            .methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class,
                    String.class);
  }

  private static MethodType asListType() {
    return MethodType.methodType(List.class, Object[].class);
  }

  /**
   * Slot 2, a zero-argument site whose Locale[] result the static initializer feeds to asList.
   */
  private static Locale[] availableLocales() {
    CallSiteCell cell = CallSiteCell.cells.get(2);
    if (cell == null) {
      try {
        cell = CallSiteCell.store(2,
                CallSiteCell.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", availableLocalesType(),
                        ""),
                null);
      } catch (LinkageError error) {
        cell = CallSiteCell.store(2, null, error);
      }
    }
    try {
      return (Locale[]) ((CallSite) cell.get()).getTarget().invokeExact();
    } catch (Throwable throwable) {
      throw CallSiteCell.sneakyThrow(throwable);
    }
  }

  private static MethodType availableLocalesType() {
    return MethodType.methodType(Locale[].class);
  }

  /**
   * Slot 3: the ArrayList copy goes in, and the result becomes locales.
   */
  private static List unmodifiableList(Object value) {
    CallSiteCell cell = CallSiteCell.cells.get(3);
    if (cell == null) {
      try {
        cell = CallSiteCell.store(3,
                CallSiteCell.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", unmodifiableListType(),
                        ""),
                null);
      } catch (LinkageError error) {
        cell = CallSiteCell.store(3, null, error);
      }
    }
    try {
      return (List) ((CallSite) cell.get()).getTarget().invokeExact(value);
    } catch (Throwable throwable) {
      throw CallSiteCell.sneakyThrow(throwable);
    }
  }

  private static MethodType unmodifiableListType() {
    return MethodType.methodType(List.class, Object.class);
  }

  /**
   * Slot 4: the HashSet goes in, and the result becomes localeSet.
   */
  private static Set unmodifiableSet(Object value) {
    CallSiteCell cell = CallSiteCell.cells.get(4);
    if (cell == null) {
      try {
        cell = CallSiteCell.store(4,
                CallSiteCell.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", unmodifiableSetType(),
                        ""),
                null);
      } catch (LinkageError error) {
        cell = CallSiteCell.store(4, null, error);
      }
    }
    try {
      return (Set) ((CallSite) cell.get()).getTarget().invokeExact(value);
    } catch (Throwable throwable) {
      throw CallSiteCell.sneakyThrow(throwable);
    }
  }

  private static MethodType unmodifiableSetType() {
    return MethodType.methodType(Set.class, Object.class);
  }

  // Lazily linked call sites, each remembering either its target or its linkage failure.
  @SuppressWarnings("unchecked")
  private static final class CallSiteCell {
    /**
     * One cell per call site, indexed 0–4 by the helpers above; the length must cover the highest
     * index in use.
     */
    final static AtomicReferenceArray<CallSiteCell> cells;

    static {
      cells = new AtomicReferenceArray<CallSiteCell>(5);
    }

    final Object value;
    final LinkageError error;

    CallSiteCell(Object v, LinkageError e) {
      value = v;
      error = e;
    }

    @SuppressWarnings("unchecked")
    static CallSiteCell store(int index, Object site, LinkageError error) {
      // compareAndSet keeps the first cell stored; a thread that loses the race drops its own cell
      // and returns the winner's, so all threads use one target or one error.
      cells.compareAndSet(index, null, new CallSiteCell(site, error));
      return cells.get(index);
    }

    /**
     * When linking failed, every call throws the same cached error.
     */
    Object get() throws LinkageError {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * args arrive as lookup, name, type and data, so args[2] is the expected MethodType; the
     * result must be a CallSite whose target has exactly that type. Errors pass through unchanged,
     * and other throwables are wrapped in BootstrapMethodError.
     */
    static Object createCallSite(MethodHandle bootstrapSite, Object... args) {
      try {
        Object object = bootstrapSite.invokeWithArguments(args);
        if (!(object instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) object).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return object;
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    static Object createConstant(MethodHandle constantSite, Object... args) {
      try {
        // Accepts only handles with at least two parameters whose first parameter is a Lookup; the
        // result goes through identity on the class in args[2], which casts it to that class.
        if (constantSite.type().parameterCount() >= 2
                && constantSite.type().parameterType(0) == MethodHandles.Lookup.class) {
          return MethodHandles.identity((Class<?>) args[2]).invoke(constantSite.invokeWithArguments(args));
        } else {
          throw new BootstrapMethodError();
        }
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    static LinkageError toLinkageError(ReflectiveOperationException e) {
      // A LinkageError cause is returned as it is. Otherwise each later check overrides the
      // earlier ones, so IncompatibleClassChangeError remains only for other exception kinds; the
      // new error's cause is the exception's own cause or, if there is none, the exception itself.
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }

      LinkageError error = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) {
        error = new IllegalAccessError(e.getMessage());
      }
      if (e instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(e.getMessage());
      }
      if (e instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(e.getMessage());
      }
      error.initCause(e.getCause() == null ? e : e.getCause());
      return error;
    }

    /**
     * The unchecked cast to T lets checked throwables escape undeclared; the RuntimeException
     * return type lets callers write throw, so the compiler treats that path as ending.
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException sneakyThrow(Throwable e)
            throws T {
      throw (T) e;
    }
  }
}
