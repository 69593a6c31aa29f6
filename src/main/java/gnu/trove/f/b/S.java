/*
 * Collects int values into a caller-supplied StringBuilder: a() appends each value and returns
 * true, and before every value except the first it appends the result of bX$dz.y, using first to
 * tell the cases apart. Both appends go through lazily linked call sites: appendText and
 * appendValue each read a slot of call_site_cells, link it once via bootstrapHandle and call_site,
 * cache the outcome with keep_link, and invoke the target with invokeExact. The bootstrap decodes
 * its descriptor string with a key from the call-site name and resolves a static or virtual method
 * handle.
 */
package gnu.trove.f.b;

import gnu.trove.linkage.R;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class S implements gnu.trove.g.R {
    /**
     * True until the first value arrives and never set back, so only the first value of an
     * instance's lifetime skips the leading text.
     */
    private boolean first;
    /**
     * Appended to in place, so the caller that passed it in sees the text as values arrive.
     */
    final StringBuilder builder;
    final R owner;

    /**
     * first starts true so the first value gets no leading text.
     */
    public S(R out, StringBuilder builder) {
        this.owner = out;
        this.builder = builder;
        this.first = true;
    }

    /**
     * Returns true after every value, never false.
     */
    @Override
    public boolean a(int value) {
        if (this.first) {
            this.first = false;
        } else {
            appendText(this.builder, bX$dz.y(""));
        }
        appendValue(this.builder, value);
        return true;
    }

    // Resolves a call site from an encoded descriptor, using a key taken from the call-site name.
    private static Object bootstrap(Lookup l, String n, MethodType t, String s) {
        int count = 0;
        Object result = null;
        Exception lastError = null;
        boolean done = false;
        // Runs one pass; any exception ends the loop and becomes a BootstrapMethodError with no
        // cause.
        while (!done) {
            try {
                done = true;
                int a0 = 0;
                int a1 = 0;
                int a2 = 0;
                int a3 = 0;
                char c3;
                char c2;
                char c4;
                int r = 0;
                // k packs chars 0..7 of the name two per int, low char first: chars 0x0061 and
                // 0x0062 give k[0] = 0x00620061.
                int[] k = new int[4];
                char[] charArray = n.toCharArray();
                k[0] = charArray[0] | (charArray[1] << 16);
                k[1] = charArray[2] | (charArray[3] << 16);
                k[2] = charArray[4] | (charArray[5] << 16);
                k[3] = charArray[6] | (charArray[7] << 16);
                char[] chars = s.toCharArray();
                int l0 = chars.length;
                int i0 = 0;
                while (i0 < l0) {
                    // Every eighth char the state words a0..a3 advance 48 more rounds; they carry
                    // over between blocks instead of restarting.
                    if (i0 % 8 == 0) {
                        r = 0;
                        while (true) {
                            if (r > 47) {
                                break;
                            }
                            a1 += ((a0 << 6) ^ (a0 >> 8)) + a0 + (k[r % 4] + r);
                            a0 += ((a1 << 6) ^ (a1 >> 8)) + a1 + (k[r % 4] + r);
                            a3 += ((a2 << 6) ^ (a2 >> 8)) + a2 + (k[r % 4] + r);
                            a2 += ((a3 << 6) ^ (a3 >> 8)) + a3 + (k[r % 4] + r);
                            r++;
                        }
                    }
                    // Block positions 0/4, 1/5, 2/6 and 3/7 are XORed with the high half of a0,
                    // low half of a1, high half of a2 and low half of a3.
                    switch (i0 % 8) {
                        case 0:
                            c3 = (char) (a0 >> 16);
                            chars[i0] = (char) (c3 ^ chars[i0]);
                            break;
                        case 1:
                            c2 = (char) a1;
                            chars[i0] = (char) (c2 ^ chars[i0]);
                            break;
                        case 2:
                            c3 = (char) (a2 >> 16);
                            chars[i0] = (char) (c3 ^ chars[i0]);
                            break;
                        case 3:
                            c2 = (char) a3;
                            chars[i0] = (char) (c2 ^ chars[i0]);
                            break;
                        case 4:
                            c3 = (char) (a0 >> 16);
                            chars[i0] = (char) (c3 ^ chars[i0]);
                            break;
                        case 5:
                            c4 = (char) a1;
                            chars[i0] = (char) (c4 ^ chars[i0]);
                            break;
                        case 6:
                            c4 = (char) (a2 >> 16);
                            chars[i0] = (char) (c4 ^ chars[i0]);
                            break;
                        case 7:
                            c4 = (char) a3;
                            chars[i0] = (char) (c4 ^ chars[i0]);
                            break;
                    }
                    i0++;
                }
                // chars[1] is the class-name length L, chars[L+2] the method-name length M, and
                // the descriptor runs from L+M+3 to the end; with L = 10 and M = 6 the descriptor
                // begins at 19.
                Class owner = Class.forName(new String(chars, 2, chars[1]));
                MethodHandle mh = null;
                // '¸' selects findStatic; any other marker uses findVirtual on the owner class.
                switch (chars[0]) {
                    case '¸':
                        mh = l.findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, (chars[1] + chars[chars[1] + 2]) + 3, chars.length - ((chars[1] + chars[chars[1] + 2]) + 3)), S.class.getClassLoader()));
                        break;
                    default:
                        mh = l.findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, (chars[1] + chars[chars[1] + 2]) + 3, chars.length - ((chars[1] + chars[chars[1] + 2]) + 3)), S.class.getClassLoader()));
                        break;
                }
                // asType makes the target type equal t, which call_site then checks.
                return new ConstantCallSite(mh.asType(t));
            } catch (Exception e) {
                lastError = e;
            }
        }
        throw new BootstrapMethodError();
    }

    /**
     * Slot 0; the target is invoked as (Object, Object) with its StringBuilder result cast back,
     * matching appendTextType exactly as invokeExact requires.
     */
    private static StringBuilder appendText(Object target, Object text) {
        CallSiteLinkage link = (CallSiteLinkage) call_site_cells.get(0);
        if (link == null) {
            try {
                link = keep_link(0, call_site(bootstrapHandle(), MethodHandles.lookup(), (Object) "", appendTextType(), (Object) ""), null);
            } catch (LinkageError e) {
                link = keep_link(0, null, e);
            }
        }
        try {
            return (StringBuilder) ((CallSite) link.get()).getTarget().invokeExact(target, text);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 1; lookup errors are converted by failure and cached, so later calls rethrow them.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage link = (CallSiteLinkage) call_site_cells.get(1);
        if (link == null) {
            try {
                link = keep_link(1, MethodHandles.lookup().findStatic(S.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException re_) {
                link = keep_link(1, null, failure(re_));
            } catch (LinkageError le_) {
                link = keep_link(1, null, le_);
            }
        }
        return (MethodHandle) link.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class[]{Lookup.class, String.class, MethodType.class, String.class});
    }

    private static MethodType appendTextType() {
        return MethodType.methodType(StringBuilder.class, new Class[]{Object.class, Object.class});
    }

    /**
     * Slot 2; value is passed as an int so the call type is (Object, int)StringBuilder as
     * appendValueType declares.
     */
    private static StringBuilder appendValue(Object target, int value) {
        CallSiteLinkage link = (CallSiteLinkage) call_site_cells.get(2);
        if (link == null) {
            try {
                link = keep_link(2, call_site(bootstrapHandle(), MethodHandles.lookup(), (Object) "", appendValueType(), (Object) ""), null);
            } catch (LinkageError e) {
                link = keep_link(2, null, e);
            }
        }
        try {
            return (StringBuilder) ((CallSite) link.get()).getTarget().invokeExact(target, value);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodType appendValueType() {
        return MethodType.methodType(StringBuilder.class, new Class[]{Object.class, Integer.TYPE});
    }

    /**
     * Three cells: 0 appendText, 1 bootstrap handle, 2 appendValue.
     */
    private static final AtomicReferenceArray<CallSiteLinkage> call_site_cells = new AtomicReferenceArray<>(3);

    /**
     * Only an empty cell is filled; the linkage returned is the one stored first, so racing
     * threads share it.
     */
    private static CallSiteLinkage keep_link(int i, Object value, LinkageError le) {
        call_site_cells.compareAndSet(i, null, new CallSiteLinkage(value, le));
        return (CallSiteLinkage) call_site_cells.get(i);
    }

    /**
     * Requires a CallSite whose target type equals args1[2]; Errors propagate unchanged, other
     * throwables are wrapped in BootstrapMethodError.
     */
    private static Object call_site(MethodHandle bootstrap, Object... args1) {
        try {
            Object site = bootstrap.invokeWithArguments(args1);
            if (!(site instanceof CallSite)) {
                throw new ClassCastException();
            }
            if (((CallSite) site).getTarget().type().equals(args1[2])) {
                return site;
            }
            throw new WrongMethodTypeException();
        } catch (Error e) {
            throw e;
        } catch (Throwable t) {
            throw new BootstrapMethodError(t);
        }
    }

    /**
     * Rejects bootstraps with fewer than two parameters or without a leading Lookup, then casts
     * the result to the class in args1[2].
     */
    private static Object constant(MethodHandle bootstrap, Object... args1) {
        try {
            if (bootstrap.type().parameterCount() < 2
                    || bootstrap.type().parameterType(0) != Lookup.class) {
                throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class<?>) args1[2]).invoke(bootstrap.invokeWithArguments(args1));
        } catch (Error e) {
            throw e;
        } catch (Throwable t) {
            throw new BootstrapMethodError(t);
        }
    }

    /**
     * Keeps a LinkageError cause; otherwise maps access, missing-method and missing-field
     * exceptions to their Error forms, defaulting to IncompatibleClassChangeError.
     */
    private static LinkageError failure(ReflectiveOperationException re_) {
        if (re_.getCause() instanceof LinkageError) {
            return (LinkageError) re_.getCause();
        }
        LinkageError error = new IncompatibleClassChangeError(re_.getMessage());
        if (re_ instanceof IllegalAccessException) {
            error = new IllegalAccessError(re_.getMessage());
        }
        if (re_ instanceof NoSuchMethodException) {
            error = new NoSuchMethodError(re_.getMessage());
        }
        if (re_ instanceof NoSuchFieldException) {
            error = new NoSuchFieldError(re_.getMessage());
        }
        error.initCause(re_.getCause() == null ? re_ : re_.getCause());
        return error;
    }

    /**
     * Caches either the linked value or the linking error; get rethrows the error each time it is
     * called.
     */
    private static final class CallSiteLinkage {
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Rethrows any throwable unchanged, checked or not; the return type exists only so call
         * sites can write throw pass(e).
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
