/*
 * Flips a panel's visibility on each action. It reads the current state through one runtime-linked
 * method and writes the negated state through another. Linking is lazy and cached in
 * CallSiteLinkage.cells. Cell 0 holds the setter site of type (Object,boolean)void, cell 1 the
 * handle to the static bootstrap method and cell 2 the getter site of type (Object)boolean. Each
 * site comes from bootstrap, which decodes a class, a member name and a descriptor. A
 * ConstantCallSite is then built and checked by CallSiteLinkage.site. A failure while linking is
 * cached in its cell and rethrown on every later use.
 */
package com.galletec.nxt.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.swing.JPanel;

/**
 * ActionListener that toggles a panel on each action.
 */
class PanelToggleListener implements ActionListener {

    final JPanel panel;
    final ChipListPanel owner;

    PanelToggleListener(ChipListPanel owner, JPanel panel) {
        this.owner = owner;
        this.panel = panel;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The new state is the negation of the state read at the time of the action, so two
        // actions in a row restore the panel's original visibility.
        setPanelVisible(panel, !isPanelVisible(panel));
    }

    /**
     * Looks up the bootstrap method once and caches the handle, or the LinkageError converted by
     * failure, in cell 1. The setter and the getter share this single handle.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(PanelToggleListener.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        // get rethrows a cached linking error instead of returning null.
        return (MethodHandle) linked.get();
    }

    /**
     * This signature mirrors bootstrap's four parameters and Object return. Any difference makes
     * the findStatic above fail.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class, String.class);
    }

    private static MethodType voidObjectBooleanType() {
        return MethodType.methodType(void.class, Object.class, boolean.class);
    }

    private static MethodType booleanObjectType() {
        return MethodType.methodType(boolean.class, Object.class);
    }

    /**
     * Links cell 0 on first use. site rejects a target whose type is not exactly
     * (Object,boolean)void, which is what the invokeExact call below needs.
     */
    private static void setPanelVisible(Object panel, boolean visible) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectBooleanType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(panel, visible);
        } catch (Throwable thrown) {
            // pass rethrows the target's throwable unchanged, checked exceptions included.
            throw CallSiteLinkage.pass(thrown);
        }
    }

    // Decodes the target class, name and descriptor from the encoded string.
    private static Object bootstrap(MethodHandles.Lookup lookup, String key, MethodType type, String encoded) {
        int unusedCount = 0;
        Object unusedValue = null;
        // state is set to 2 at the top of the try, so the body runs once. It either returns a
        // site, or falls out through continue and throws BootstrapMethodError.
        int state = 0;
        Exception failure = null;
        while (state == 0) {
            MethodHandle handle;
            try {
                state = 2;
                MethodHandle target;
                int word1 = 0;
                int word2 = 0;
                int word3 = 0;
                int word4 = 0;
                int[] keys = new int[4];
                char[] seedChars = key.toCharArray();
                // Key chars are packed two per int, with the even index in the low half. For
                // example, 0x0061 then 0x0062 gives 0x00620061. Fewer than eight key chars cause
                // an index error, which ends in BootstrapMethodError.
                keys[0] = seedChars[1] << 16 | (int) seedChars[0];
                keys[1] = seedChars[3] << 16 | (int) seedChars[2];
                keys[2] = seedChars[5] << 16 | (int) seedChars[4];
                keys[3] = seedChars[7] << 16 | (int) seedChars[6];
                char[] data = encoded.toCharArray();
                for (int index = 0; index < data.length; ++index) {
                    // At the start of each block of eight chars, 48 rounds stir the four words.
                    // Each round adds a neighbour word, its shifted-and-xored form, and
                    // keys[round%4]+round. The words keep their values across blocks, so later
                    // masks depend on every earlier block.
                    if (index % 8 == 0) {
                        for (int round = 0; 47 >= round; ++round) {
                            int mixed = word1;
                            mixed += word2 + (word2 << 6 ^ word2 >> 8) + (keys[round % 4] + round);
                            word1 = mixed;
                            mixed = word2;
                            mixed += word1 + (word1 << 6 ^ word1 >> 8) + (keys[round % 4] + round);
                            word2 = mixed;
                            mixed = word3;
                            mixed += word4 + (word4 << 6 ^ word4 >> 8) + (keys[round % 4] + round);
                            word3 = mixed;
                            mixed = word4;
                            mixed += word3 + (word3 << 6 ^ word3 >> 8) + (keys[round % 4] + round);
                            word4 = mixed;
                        } // end for: round
                    } // end if: every 8 chars

                    // The xor uses only the low 16 bits of each word expression. Indexes 0 and 4
                    // use word2's high half, 1 and 5 word1's low half, 2 and 6 word4's high half,
                    // and 3 and 7 word3's low half.
                    switch (index % 8) {
                        case 0:
                            data[index] ^= word2 >> 16;
                            break;
                        case 1:
                            data[index] ^= word1;
                            break;
                        case 2:
                            data[index] ^= word4 >> 16;
                            break;
                        case 3:
                            data[index] ^= word3;
                            break;
                        case 4:
                            data[index] ^= word2 >> 16;
                            break;
                        case 5:
                            data[index] ^= word1;
                            break;
                        case 6:
                            data[index] ^= word4 >> 16;
                            break;
                        case 7:
                            data[index] ^= word3;
                            break;
                    }   // end switch
                }   // end for: data.length

                // In the decoded data, data[1] gives the class-name length n, read from index 2.
                // data[n+2] gives the member-name length m, read from n+3. The descriptor fills
                // the rest from n+m+3. For example, n=4 and m=6 place the class at 2 to 5, the
                // name at 7 to 12 and the descriptor from 13.
                Class lookupClass = Class.forName(new String(data, 2, (int) data[1]));
                // A selector of 184 in data[0] means a static lookup. Any other value means a
                // virtual lookup, where the receiver is added as the first parameter.
                switch ((int) data[0]) {
                    case 184:
                        target = lookup.findStatic(
                                lookupClass,
                                new String(data, (int) data[1] + 3, (int) data[(int) data[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(data, (int) data[1] + (int) data[(int) data[1] + 2] + 3, data.length - ((int) data[1] + (int) data[(int) data[1] + 2] + 3)), PanelToggleListener.class.getClassLoader())
                        );
                        break;
                    default: {

                        target = lookup.findVirtual(
                                lookupClass,
                                new String(data, (int) data[1] + 3, (int) data[(int) data[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(data, (int) data[1] + (int) data[(int) data[1] + 2] + 3, data.length - ((int) data[1] + (int) data[(int) data[1] + 2] + 3)), PanelToggleListener.class.getClassLoader())
                        );
                    }
                }

                // asType adapts the handle to the exact call-site type, casting Object arguments
                // and converting the return if needed. If no conversion exists, an exception is
                // thrown and caught below.
                handle = target.asType(type);
            } // end try: handle
            catch (Exception e) {
                failure = e;
                continue;
            }

            // A ConstantCallSite never changes its target, so one link per cell lasts for the rest
            // of the run.
            return new ConstantCallSite(handle);
        }
        Exception lastFailure = failure;
        throw new BootstrapMethodError();
    }

    /**
     * Links cell 2 lazily, like setPanelVisible. Here the required type is (Object)boolean.
     */
    private static boolean isPanelVisible(Object panel) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanObjectType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            // invokeExact needs the primitive boolean cast to match the target's return type
            // exactly. Casting to Boolean would fail with WrongMethodTypeException.
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(panel);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * One instance per cell, holding either the linked value or the error raised while linking it.
     */
    private static final class CallSiteLinkage {

        /**
         * Three cells, used in the order set out in the opening comment.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(3);

        final Object                                       value;
        final LinkageError                                 error;

        CallSiteLinkage(final Object value, final LinkageError error)
        {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(final int cell, final Object value, final LinkageError error)
        {
            // Only the first store for a cell succeeds. Every caller then reads back that stored
            // entry, so racing threads all end up with the same linkage.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        Object get()
        {
            if (error != null) throw error;
            return value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type, encoded) and requires a CallSite whose
         * target type equals args[2]. Errors are rethrown unchanged, and every other throwable
         * becomes a BootstrapMethodError with it as the cause.
         */
        static Object site(final MethodHandle handle, final Object... args)
        {
            try {
                final Object r = handle.invokeWithArguments(args);
                if (!(r instanceof CallSite)) throw new ClassCastException();
                if (!(((CallSite) r).getTarget().type().equals(args[2]))) throw new WrongMethodTypeException();
                return r;
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(final MethodHandle handle, final Object... args)
        {
            try {
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(handle.invokeWithArguments(args));
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A cause that is already a LinkageError is returned directly. Otherwise the exception's
         * kind picks IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
         * IncompatibleClassChangeError as the default. The cause is kept, or the exception itself
         * is used when it has no cause.
         */
        static LinkageError failure(final ReflectiveOperationException e)
        {
            if (e.getCause() != null && e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError e2 = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) e2 = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) e2 = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) e2 = new NoSuchFieldError(e.getMessage());
            e2.initCause(e.getCause() != null ? e.getCause() : e);
            return e2;
        }

        /**
         * Erasure makes the cast to T unchecked, so x is thrown as is. The RuntimeException return
         * type lets callers write throw pass(x).
         */
        static <T extends Throwable> RuntimeException pass(final Throwable x) throws T
        {
            throw (T) x;
        }
    }
}
