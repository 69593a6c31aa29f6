/*
 * Handles chars one at a time, passing each one with the StringBuilder a to site$1. Before every
 * char except the first it also calls site$0 with a and the value from bX$dz.y. The flag c starts
 * true, is cleared on the first visit and is never set again, so one instance skips the site$0
 * call only once. Both calls go through call sites that sa links on first use. Linkage$.cells
 * caches each site together with any LinkageError.
 */
package gnu.trove.linkage;

import gnu.trove.f.b.jt;
import gnu.trove.g.q;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ju implements q {
    private boolean c;
    final StringBuilder a;
    final jt b;

    public ju(jt col, StringBuilder sb) {
        b = col;
        a = sb;
        c = true;
    }

    @Override
    public boolean a(char i) {
        // For example, visiting 'x' then 'y' calls site$1(a,'x'), then site$0, then site$1(a,'y').
        if (c) {
            c = false;
        } else {
            site$0(a, bX$dz.y(""));
        }
        site$1(a, i);
        // Returns true on every call unless a site throws.
        return true;
    }

    /**
     * Bootstrap for both call sites. It removes the XOR keystream from stored using a key taken
     * from the call-site name, then resolves the class and method from the decoded text. The
     * handle is adapted to type and returned as a ConstantCallSite. Any Exception becomes a
     * BootstrapMethodError.
     */
    private static Object sa(MethodHandles.Lookup caller, String method, MethodType type, String stored) {
        MethodHandle target;
        try {
            int locks = 0, locka = 0, lockc = 0, lockb = 0;
            // the key is built from the first eight chars of the call-site name
            final int[] seed = new int[4];
            final char[] key = method.toCharArray();
            seed[0] = key[1] << 16 | key[0];
            seed[1] = key[3] << 16 | key[2];
            seed[2] = key[5] << 16 | key[4];
            seed[3] = key[7] << 16 | key[6];
            final char[] source = stored.toCharArray();
            int end = source.length;
            for (int code = 0; code < end; code++) {
                // the keystream is stirred again every eight chars
                if (code % 8 == 0) {
                    for (int count = 0; count <= 47; count++) {
                        locka += locks + (locks << 6 ^ locks >> 8) + (seed[count % 4] + count);
                        locks += locka + (locka << 6 ^ locka >> 8) + (seed[count % 4] + count);
                        lockb += lockc + (lockc << 6 ^ lockc >> 8) + (seed[count % 4] + count);
                        lockc += lockb + (lockb << 6 ^ lockb >> 8) + (seed[count % 4] + count);
                    }
                }
                // The keystream depends only on the name and the position, so the same name and
                // stored text always decode to the same chars.
                source[code] = (char) (source[code] ^
                (code % 8 == 0 ? locks >> 16 :
                   code % 8 == 1 ? locka :
                     code % 8 == 2 ? lockc >> 16 :
                       code % 8 == 3 ? lockb :
                         code % 8 == 4 ? locks >> 16 :
                           code % 8 == 5 ? locka :
                             code % 8 == 6 ? lockc >> 16 :
                               code % 8 == 7 ? lockb : 0));
            }
            // decoded layout: opcode, class name length, class name, method name length, method name, descriptor
            Class<?> klass = Class.forName(new String(source, 2, source[1]));
            // Length chars are read as unsigned 16-bit values. With class-name length L and
            // method-name length M, the descriptor starts at L + M + 3.
            switch (source[0]) {
                case 0xB8: target = caller.findStatic(klass, new String(source, source[1] + 3, (source[source[1] + 2])), MethodType.fromMethodDescriptorString(new String(source, source[1] + (source[source[1] + 2]) + 3, (source.length - (source[1] + (source[source[1] + 2]) + 3))), ju.class.getClassLoader())); break;
                default:   target = caller.findVirtual(klass, new String(source, source[1] + 3, (source[source[1] + 2])), MethodType.fromMethodDescriptorString(new String(source, source[1] + (source[source[1] + 2]) + 3, (source.length - (source[1] + (source[source[1] + 2]) + 3))), ju.class.getClassLoader()));
            }
            target = (target).asType(type);
        } catch (Exception e) {
            throw new BootstrapMethodError();
        }
        return new ConstantCallSite(target);
    }
    /* this class has adopted structures for use with CallSites */
    private static final class Linkage$ {
        /**
         * Cell 0 holds site$0's call site, cell 1 the bootstrap handle, and cell 2 site$1's call
         * site.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(int index, Object value, LinkageError error) {
            // Because of the compareAndSet against null, a cell is never replaced once set,
            // including a cell holding a failure.
            cells.compareAndSet(index, null, new Linkage$(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle hand, Object... args) {
            try {
                Object result = hand.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // Requiring an exact type match here is what allows site$0 and site$1 to use
                // invokeExact with their fixed types.
                if (!(((CallSite)result).getTarget().type().equals(args[2]))) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle hand, Object... args) {
            try {
                if (hand.type().parameterCount() < 2 || hand.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The identity handle for the class in args[2] casts the bootstrap result to that
                // class.
                return MethodHandles.identity((Class<?>)args[2]).invoke(hand.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError)e.getCause();
            }
            // The instanceof checks cover disjoint types, so at most one of them replaces the
            // default.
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

		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			throw (T)t;
		}
    }
/**
 * string travels as Object and the StringBuilder result is cast back; a() ignores it.
 */
static private StringBuilder site$0(Object self, Object string) { Linkage$ cell = Linkage$.cells.get(0); if (cell == null) { try { cell = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null); } catch (LinkageError e) { cell = Linkage$.keep(0, null, e); } } try { return (StringBuilder)((CallSite)cell.get()).getTarget().invokeExact(self, string); } catch (Throwable t) { throw Linkage$.pass(t);} }
static private MethodHandle handle$0()
{
	Linkage$ cell = Linkage$.cells.get(1);
	if (cell == null)
	{
		try
		{
			// If this lookup fails, every later link attempt by either site rethrows the cached
			// error.
			cell = Linkage$.keep(1, MethodHandles.lookup().findStatic(ju.class, "", type$0()), null);
		}
		catch (ReflectiveOperationException e)
		{
			cell = Linkage$.keep(1, null, Linkage$.failure(e));
		}
		catch (LinkageError e)
		{
			cell = Linkage$.keep(1, null, e);
		}
	}
	return (MethodHandle)cell.get();
}
static private MethodType type$0()
{
	return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class, String.class);
}
static private MethodType type$1(){return MethodType.methodType(StringBuilder.class, Object.class, Object.class);}
/**
 * The char type matches the value that a() passes, so invokeExact sees StringBuilder(Object,
 * char).
 */
static private StringBuilder site$1(Object self, char c){ { Linkage$ cell = Linkage$.cells.get(2); if (cell == null) { try { cell = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null); } catch (LinkageError e) { cell = Linkage$.keep(2, null, e); } } try { return (StringBuilder)((CallSite)cell.get()).getTarget().invokeExact(self, c); } catch (Throwable t) { throw Linkage$.pass(t);} }}
static private MethodType type$2(){return MethodType.methodType(StringBuilder.class, Object.class, char.class);}
}
