/*
 * Walks the entries of the map behind a dp view by wrapping an iterator taken from that map's
 * field b. Each step reads a key and a primitive float from the wrapped iterator, turns the float
 * into a Float through a lazily linked call site, and hands both to a new dr; hasNext and remove
 * go straight to the wrapped iterator. The call site and the bootstrap handle behind it are linked
 * on first use and cached in the two slots of CallSiteLinker.cells, so a linking error is raised
 * on that use and on every later one.
 */
package gnu.trove.a;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Iterator over the entries of the parent map, wrapping the backing
 * map's own iterator.
 */

class dq implements Iterator {

    /**
     * Created once in the constructor and shared by every method here, so next() and remove() act
     * on the same wrapped iterator.
     */
    private final gnu.trove.d.ah b;
    final dp a;

    dq(dp entry_set) {
        this.a = entry_set;
        // The iterator comes from the map's field b, the same object dp's size() and remove() use.
        b = a.a.b.B_();
    }

    public Map.Entry a() {
        // c() is called on the wrapped iterator before the key and value are read from it.
        b.c();
        Object key = b.a();
        // C_() yields a primitive float, which the call site in slot 0 turns into a Float, with
        // the backing map as its first argument.
        Float value = callBox(a.a, b.C_());
        // dr receives this iterator, the boxed value and the key, in that order.
        return new dr(this, value, key);
    }

    public boolean hasNext() {
        // Delegates unchanged, so the wrapped iterator's own rules decide the answer.
        return b.hasNext();
    }

    public void remove() {
        // Removal acts on the wrapped iterator, so its rules on when remove() may be called apply
        // unchanged.
        b.remove();
    }

    public Object next() {
        // Only widens a()'s Map.Entry result to the Object that Iterator requires.
        return a();
    }

    /**
     * Bootstrap method for the dynamic call sites of this class.
     *
     * @param l The lookup used to find the target method.
     * @param v Key string; its first eight characters seed the decoder.
     * @param m The method type of the call site.
     * @param n Encoded string holding the invoke kind, the owner class name,
     *        the method name and the method descriptor.
     *
     * @return A call site bound to the decoded target method.
     */
    static private Object bootstrap(MethodHandles.Lookup l, java.lang.String v, java.lang.invoke.MethodType m, java.lang.String n) {
        int i = 0;
        Object o = null;
        boolean b = false;
        java.lang.Exception e = null;

        // One pass only: b turns true before any work, so any exception ends the loop and becomes
        // a BootstrapMethodError.
        while (! b) {
            try {
                b = true;
                int j0 = 0;
                int j1 = 0;
                int j2 = 0;
                int j3 = 0;
                int[] oo = new int[4];
                char[] cc = v.toCharArray();
                // Four seeds from the first eight chars of v, each an odd-indexed char in the high
                // half over the even-indexed one before it.
                oo[0] = (cc[1] << 16) | cc[0];
                oo[1] = (cc[3] << 16) | cc[2];
                oo[2] = (cc[5] << 16) | cc[4];
                oo[3] = (cc[7] << 16) | cc[6];

                char[] c2 = n.toCharArray();
                int length = c2.length;
                for (int pos = 0 ; pos < length ; pos++) {
                    // the key stream is refreshed every eight characters
                    if (pos % 8 == 0) {
                        // The four accumulators carry over between blocks, so each block's key
                        // depends on all earlier rounds.
                        for (int round = 0 ; round <= 47 ; round++) {
                            j1 += j0 + (j0 << 6 ^ j0 >> 8) + (oo[round % 4] + round);
                            j0 += j1 + (j1 << 6 ^ j1 >> 8) + (oo[round % 4] + round);
                            j3 += j2 + (j2 << 6 ^ j2 >> 8) + (oo[round % 4] + round);
                            j2 += j3 + (j3 << 6 ^ j3 >> 8) + (oo[round % 4] + round);
                        }
                    }
                    switch (pos % 8) {
                    case 0:
                        // Even positions take the high half of j0 or j2, odd positions the low
                        // half of j1 or j3.
                        c2[pos] = (char)(j0 >> 16 ^ c2[pos]);
                        break;
                    case 1:
                        c2[pos] = (char)(j1 ^ c2[pos]);
                        break;
                    case 2:
                        c2[pos] = (char)(j2 >> 16 ^ c2[pos]);
                        break;
                    case 3:
                        c2[pos] = (char)(j3 ^ c2[pos]);
                        break;
                    case 4:
                        c2[pos] = (char)(j0 >> 16 ^ c2[pos]);
                        break;
                    case 5:
                        c2[pos] = (char)(j1 ^ c2[pos]);
                        break;
                    case 6:
                        c2[pos] = (char)(j2 >> 16 ^ c2[pos]);
                        break;
                    case 7:
                        c2[pos] = (char)(j3 ^ c2[pos]);
                        break;
                    default:
                        break;
                    }
                }
                // Same layout as in dp: kind at 0, class-name length L at 1, name length M at L+2,
                // descriptor from L+M+3.
                Class cl = Class.forName(new String(c2, 2, c2[1]));
                MethodHandle handle = null;
                switch (c2[0]) {
                case 184:
                    handle = l
                        .findStatic
                        (cl,
                         new String(c2, c2[1] + 3, c2[c2[1] + 2]),
                         MethodType
                         .fromMethodDescriptorString
                         (new String
                          (c2,
                           c2[1] + c2[c2[1] + 2] + 3,
                           c2.length - (c2[1] + c2[c2[1] + 2] + 3)),
                            dq.class.getClassLoader()));
                    break;
                default:
                    handle = l
                        .findVirtual
                        (cl,
                         new String(c2, c2[1] + 3, c2[c2[1] + 2]),
                         MethodType
                         .fromMethodDescriptorString
                         (new String
                          (c2,
                           c2[1] + c2[c2[1] + 2] + 3,
                           c2.length - (c2[1] + c2[c2[1] + 2] + 3)),
                            dq.class.getClassLoader()));
                    break;
                }
                // asType fixes the target to the caller's type, which site() then requires to
                // match exactly.
                return (Object)new ConstantCallSite(handle.asType(m));
            } catch (java.lang.Exception oe) {
                e = oe;
            }
        }
        throw new BootstrapMethodError();
    }

  private static Float callBox(Object map, float value) {
    // Slot 0 links once; boxType gives (Object,float)Float, matching the static types at
    // invokeExact, where value stays a primitive float.
    CallSiteLinker linker = CallSiteLinker.cells.get(0);
    if (linker == null) {
        try {
            linker = CallSiteLinker.keep
                (0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", boxType(), ""), null);
        } catch (LinkageError error) {
            linker = CallSiteLinker.keep(0, null, error);
        }
    }
    try {
        return (Float)(((CallSite)linker.get()).getTarget()).invokeExact(map, value);
    } catch (java.lang.Throwable t) {
        throw CallSiteLinker.pass(t);
    }
  }

  private static MethodHandle bootstrapHandle() {
    // Slot 1 caches the handle to this class's bootstrap, or the LinkageError from finding it.
    CallSiteLinker linker = CallSiteLinker.cells.get(1);
    if (linker == null) {
        try {
            linker = CallSiteLinker.keep
                (1, MethodHandles.lookup().findStatic(dq.class, "", bootstrapType()), null);
        } catch (ReflectiveOperationException oe) {
            linker = CallSiteLinker.keep(1, null, CallSiteLinker.failure(oe));
        } catch (LinkageError error) {
            linker = CallSiteLinker.keep(1, null, error);
        }
    }
    return (MethodHandle)linker.get();
  }

  private static MethodType bootstrapType() {
    // Mirrors bootstrap's parameter list and Object result.
    Class<?>[] types = (Class<?>[])(new Class<?>[4]);
    types[0] = MethodHandles.Lookup.class;
    types[1] = String.class;
    types[2] = (Class)MethodType.class;
    types[3] = String.class;
    return MethodType.methodType(Object.class, types);
  }

  private static MethodType boxType() {
    Class<?>[] types = (Class<?>[])(new Class<?>[2]);
    types[0] = Object.class;
    // Float.TYPE is primitive float, so the call site takes the unboxed value that C_() returns.
    types[1] = Float.TYPE;
    return MethodType.methodType(Float.class, types);
  }

  /**
   * Same holder as in dp, but cells has only two slots: 0 for callBox and 1 for the bootstrap
   * handle.
   */
  private static final class CallSiteLinker {
    static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(2);
    final Object value;
    final LinkageError error;
    CallSiteLinker(Object o, LinkageError e) {
        value = o;
        error = e;
    }

    static CallSiteLinker keep(int n, Object o, LinkageError e) {
        // The first successful compareAndSet wins; other threads get the stored entry back.
        cells.compareAndSet(n, (CallSiteLinker)null, new CallSiteLinker(o, e));
        return cells.get(n);
    }

    Object get() {
        // A cached error is thrown again on each call.
        if (error != null) {
            throw error;
        }
        return value;
    }

    static Object site(MethodHandle h, Object... o) {
        try {
            // o[2] is the requested type that the returned CallSite's target must equal.
            Object result = (Object)(h.invokeWithArguments(o));
            if (! (result instanceof CallSite)) {
                throw new ClassCastException();
            }
            if (! ((CallSite)result).getTarget().type().equals(o[2])) {
                throw new WrongMethodTypeException();
            }
            return result;
        } catch (Error e) {
            throw e;
        } catch (java.lang.Throwable t) {
            throw new BootstrapMethodError(t);
        }
    }

    static Object constant(MethodHandle x, Object... o) {
        try {
            // Requires at least two parameters with a Lookup first, then checks the result against
            // class o[2] through identity.
            if (x.type().parameterCount() < 2 || x.type().parameterType(0) != MethodHandles.Lookup.class) {
                throw new BootstrapMethodError();
            }
            return (Object)(MethodHandles.identity((Class<?>)o[2]).invoke(x.invokeWithArguments(o)));
        } catch (Error e) {
            throw e;
        } catch (java.lang.Throwable t) {
            throw new BootstrapMethodError(t);
        }
    }

    static LinkageError failure(ReflectiveOperationException oe) {
        // Keeps a LinkageError cause, otherwise maps the reflective exception kind to the matching
        // LinkageError subclass.
        if (oe.getCause() instanceof LinkageError) {
            return (LinkageError)oe.getCause();
        } else {
            LinkageError e = new IncompatibleClassChangeError(oe.getMessage());
            if (oe instanceof IllegalAccessException) {
                e = new IllegalAccessError(oe.getMessage());
            }
            if (oe instanceof NoSuchMethodException) {
                e = new NoSuchMethodError(oe.getMessage());
            }
            if (oe instanceof NoSuchFieldException) {
                e = new NoSuchFieldError(oe.getMessage());
            }
            e.initCause(oe.getCause() == null ? oe : oe.getCause());
            return e;
        }
    }

    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
        // The erased cast rethrows t unwrapped, checked or not.
        throw (T)t;
    }
}

}
