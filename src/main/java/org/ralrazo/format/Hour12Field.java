/*
 * Writes a calendar's hour as an integer through a wrapped FieldFormatter, which does the
 * appending and reports the width. The hour comes from two call sites that are linked on first
 * use. The private bootstrap unscrambles a text argument with a key taken from the name argument,
 * resolves the method that text describes, and fixes it in a ConstantCallSite. Both sites, the
 * bootstrap handle and any linkage error are cached once per class in the Linkage cells, so later
 * calls skip resolution.
 */
package org.ralrazo.format;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Formatter for practical HOUR field on a 12 hour clock.
 */
class Hour12Field implements FieldFormatter {
    
    /**
     * Receives every computed value and supplies the width; assigned once and never replaced.
     */
    private final FieldFormatter delegate;
    
    Hour12Field(FieldFormatter delegate) {
        this.delegate = delegate;
    }
    
    @Override
    public int maxLength() {
        return delegate.maxLength();
    }
    
    @Override
    public void format(StringBuffer buf, Calendar c) {
        int value;
        // The first call site gets the calendar and HOUR. A zero result is replaced by the second
        // site's result plus one, so a second result of 11 gives 12. Any other first result,
        // negatives included, passes through unchanged.
        value = invokeCalendarHour(c, Calendar.HOUR);
        if (value == 0) {
            value = invokeCalendarHourZero(c, Calendar.HOUR) + 1;
        }
        delegate.appendValue(buf, value);
    }
    
    @Override
    public void appendValue(StringBuffer buf, int value) {
        // Values given here skip the call sites and the zero substitution.
        delegate.appendValue(buf, value);
    }
    
    /**
     * Name needs at least eight chars and data at least three header chars. An index or lookup
     * failure ends in BootstrapMethodError.
     */
    private static Object bootstrap(java.lang.invoke.MethodHandles.Lookup lookup, String name,
                                    java.lang.invoke.MethodType type, String data) {
      int dflag__ = 0;
      Exception ex__ = null;
      // a single attempt: the flag is set before anything can fail
      while (dflag__ == 0) {
        MethodHandle mh__;
        try {
          dflag__ = 2;
          int v1 = 0;
          int v2 = 0;
          int v3 = 0;
          int v4 = 0;
          int[] seed__ = new int[4];
          char[] ds = name.toCharArray();
          // Each seed word packs two adjacent name chars, with the odd-indexed one in the high 16
          // bits.
          seed__[0] = ds[1] << 16 | ds[0];
          seed__[1] = ds[3] << 16 | ds[2];
          seed__[2] = ds[5] << 16 | ds[4];
          seed__[3] = ds[7] << 16 | ds[6];
          char[] ms = data.toCharArray();
          for (int i__ = 0, length_ = ms.length; i__ < length_; i__++) {
            if (i__ % 8 == 0) {
              // Each eight-char block first gets 48 rounds, each adding seed word round % 4 plus
              // the round number. The accumulators are never reset, so each block's key depends on
              // all earlier rounds.
              for (int round__ = 0; round__ <= 47; round__++) {
                v2 += v1 + (v1 << 6 ^ v1 >> 8) + (seed__[round__ % 4] + round__);
                v1 += v2 + (v2 << 6 ^ v2 >> 8) + (seed__[round__ % 4] + round__);
                v4 += v3 + (v3 << 6 ^ v3 >> 8) + (seed__[round__ % 4] + round__);
                v3 += v4 + (v4 << 6 ^ v4 >> 8) + (seed__[round__ % 4] + round__);
              }
            }
            // Compound xor on a char keeps only the low 16 bits. Positions 0 and 4 use v1's high
            // half, 1 and 5 use v2's low half, 2 and 6 use v3's high half, and 3 and 7 use v4's
            // low half.
            switch(i__ % 8) {
              case 0: ms[i__] ^= v1 >> 16; break;
              case 1: ms[i__] ^= v2; break;
              case 2: ms[i__] ^= v3 >> 16; break;
              case 3: ms[i__] ^= v4; break;
              case 4: ms[i__] ^= v1 >> 16; break;
              case 5: ms[i__] ^= v2; break;
              case 6: ms[i__] ^= v3 >> 16; break;
              case 7: ms[i__] ^= v4; break;
            }
          }
          // The unscrambled layout is a kind char, the class-name length at index 1, the class
          // name, the method-name length, the method name, then the descriptor to the end. With
          // lengths 5 and 3, the method name sits at 8 to 10 and the descriptor starts at 11.
          switch(ms[0]) {
            case 184: // STATIC
              mh__ = lookup.findStatic(
                Class.forName(new String(ms, 2, ms[1])),
                new String(
                  ms, ms[1] + 3, ms[ms[1] + 2]),
                MethodType.fromMethodDescriptorString(new String(
                  ms, ms[1] + ms[ms[1] + 2] + 3,
                  ms.length - (ms[1] + ms[ms[1] + 2] + 3)), Hour12Field.class.getClassLoader()));
                break;
            default: // VIRTUAL
              mh__ = lookup.findVirtual(
                Class.forName(new String(ms, 2, ms[1])),
                new String(
                  ms, ms[1] + 3, ms[ms[1] + 2]),
                MethodType.fromMethodDescriptorString(new String(
                  ms, ms[1] + ms[ms[1] + 2] + 3,
                  ms.length - (ms[1] + ms[ms[1] + 2] + 3)), Hour12Field.class.getClassLoader()));
                break;
          }
          // Adapts the found handle to the requested (Object, int) int shape; a handle that cannot
          // be converted throws here.
          mh__ = mh__.asType(type);
        } catch (Exception ex) {
          ex__ = ex;
          continue;
        }
        return new ConstantCallSite(mh__);
      }
      throw new BootstrapMethodError();
    }
    /**
     * Cell 0 caches either the site or the LinkageError raised while creating it, so later calls
     * reuse or rethrow it without retrying.
     */
    private static int invokeCalendarHour(Object target, int field) {
      Linkage bc__ = Linkage.cells.get(0);
      if (bc__ == null) {
        try {
          bc__ = Linkage.keep(0, Linkage.makeSite(bootstrapHandle(),
            MethodHandles.lookup(),
            "",
            callSiteType(),
            ""), null);
        } catch (LinkageError ex) {
          bc__ = Linkage.keep(0, null, ex);
        }
      }
      try {
        // invokeExact fails with WrongMethodTypeException unless the static argument types Object
        // and int and the int cast match callSiteType exactly.
        return (int)((CallSite)bc__.get()).getTarget().invokeExact(
          target, field);
      } catch (Throwable ex) {
        throw Linkage.<RuntimeException>pass(ex);
      }
    }
    /**
     * Cell 1 caches this handle for both call sites; a failed lookup is stored as a LinkageError.
     */
    private static MethodHandle bootstrapHandle() {
      Linkage b__ = Linkage.cells.get(1);
      if (b__ == null) {
        try {
          b__ = Linkage.keep(1, MethodHandles.lookup().findStatic(Hour12Field.class,
            "",
            bootstrapType()), null);
        } catch (ReflectiveOperationException e) {
          b__ = Linkage.keep(1, null, Linkage.failure(e));
        } catch (LinkageError ex) {
          b__ = Linkage.keep(1, null, ex);
        }
      }
      return (MethodHandle)b__.get();
    }
    private static MethodType bootstrapType() {
      return MethodType.methodType(
        Object.class, new Class<?>[] {
          java.lang.invoke.MethodHandles.Lookup.class, String.class,
          java.lang.invoke.MethodType.class, String.class});
    }
    private static MethodType callSiteType() {
      return MethodType.methodType(int.class, new Class<?>[] {
        Object.class, int.class});
    }
    /**
     * Same scheme as invokeCalendarHour but in cell 2, so the two sites link and fail
     * independently.
     */
    private static int invokeCalendarHourZero(Object target, int field) {
      Linkage bc__ = Linkage.cells.get(2);
      if (bc__ == null) {
        try {
          bc__ = Linkage.keep(2, Linkage.makeSite(bootstrapHandle(),
            MethodHandles.lookup(),
            "",
            callSiteType(),
            ""), null);
        } catch (LinkageError ex) {
          bc__ = Linkage.keep(2, null, ex);
        }
      }
      try {
        return (int)((CallSite)bc__.get()).getTarget().invokeExact(
          target, field);
      } catch (Throwable ex) {
        throw Linkage.<RuntimeException>pass(ex);
      }
    }
    static private final class Linkage {
      static final AtomicReferenceArray<Linkage> cells;
      final Object value;
      final LinkageError error;
      Linkage(Object value, LinkageError error) {
        this.value = value;
        this.error = error;
      }
      /**
       * compareAndSet fills only an empty slot and the slot is then reread. Racing threads
       * therefore all get the first stored outcome, even if their own attempt differed.
       */
      static Linkage keep(int cell, Object value, LinkageError error) {
        cells.compareAndSet(cell, null, new Linkage(value, error));
        return cells.get(cell);
      }
      Object get() {
        if (error != null) {
          throw error;
        } else {
          return value;
        }
      }
      /**
       * Errors pass through unchanged. Other throwables, a result that is not a CallSite, or a
       * target type unequal to args[2] all become BootstrapMethodError.
       */
      static Object makeSite(MethodHandle bootstrap,
                             Object... args) {
        try {
          Object ret = bootstrap.invokeWithArguments(args);
          if (!(ret instanceof java.lang.invoke.CallSite)) {
            throw new ClassCastException();
          }
          if (!((java.lang.invoke.CallSite) ret).getTarget().type()
                    .equals(args[2])) {
            throw new WrongMethodTypeException();
          }
          return ret;
        } catch (Error e) {
          throw e;
        } catch (Throwable t) {
          throw new BootstrapMethodError(t);
        }
      }
      static Object constant(MethodHandle bootstrap, Object... args) {
        try {
          if (bootstrap.type().parameterCount() < 2
                || bootstrap.type().parameterType(0)
                  != java.lang.invoke.MethodHandles.Lookup.class) {
            throw new BootstrapMethodError();
          }
          MethodHandle x
            = java.lang.invoke.MethodHandles.identity((Class<?>) args[2]);
          return x.invoke(bootstrap.invokeWithArguments(args));
        } catch (Error e) {
          throw e;
        } catch (Throwable t) {
          throw new BootstrapMethodError(t);
        }
      }
      static LinkageError failure(ReflectiveOperationException e) {
        if (e.getCause() instanceof LinkageError) {
          return (LinkageError) e.getCause();
        } else {
          LinkageError ret = new IncompatibleClassChangeError(e.getMessage());
          if (e instanceof IllegalAccessException) {
            ret = new IllegalAccessError(e.getMessage());
          }
          if (e instanceof NoSuchMethodException) {
            ret = new NoSuchMethodError(e.getMessage());
          }
          if (e instanceof NoSuchFieldException) {
            ret = new NoSuchFieldError(e.getMessage());
          }
          ret.initCause(e.getCause() == null ? e : e.getCause());
          return ret;
        }
      }
      /**
       * The cast to T is erased, so any throwable, checked or not, is rethrown unwrapped. The
       * RuntimeException return type only lets callers write throw before the call.
       */
      static <T extends Throwable> RuntimeException pass(Throwable ex) throws T {
        throw (T) ex;
      }
      static {
        cells = new AtomicReferenceArray<Linkage>(3);
      }
    }
}
