package com.galletec.nxt.ui;
import java.awt.event.ActionListener;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.logging.Logger;

class CallSiteBridge implements ActionListener {

    private static void callVoid86(Object first, Object second) {
        CallSiteLink linked = CallSiteLink.cells.get(86);
        if (linked == null)
            try {
                linked = CallSiteLink.keep(86, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", voidOfObjectPairType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(86, null, error);
            }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        } catch(Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static String callString87(Object argument) {
        CallSiteLink linked = CallSiteLink.cells.get(87);
        if (linked == null)
            try {
                linked = CallSiteLink.keep(87, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", stringOfObjectType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(87, null, error);
            }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(argument);
        } catch(Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static StringBuilder callBuilder88(Object first, Object second) {
        CallSiteLink linked = CallSiteLink.cells.get(88);
        if (linked == null)
            try {
                linked = CallSiteLink.keep(88, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", builderOfObjectPairType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(88, null, error);
            }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        } catch(Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static StringBuilder callBuilder89(Object first, Object second) {
        CallSiteLink linked = CallSiteLink.cells.get(89);
        if (linked == null)
            try {
                linked = CallSiteLink.keep(89, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", builderOfObjectPairType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(89, null, error);
            }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        } catch(Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static String callString90(Object argument) {
        CallSiteLink linked = CallSiteLink.cells.get(90);
        if (linked == null)
            try {
                linked = CallSiteLink.keep(90, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", stringOfObjectType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(90, null, error);
            }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(argument);
        } catch(Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static void callVoid91(Object first, Object second) {
        CallSiteLink linked = CallSiteLink.cells.get(91);
        if (linked == null)
            try {
                linked = CallSiteLink.keep(91, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", voidOfObjectPairType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(91, null, error);
            }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        } catch(Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static void callVoid92(Object first, Object second) {
        CallSiteLink linked = CallSiteLink.cells.get(92);
        if (linked == null)
            try {
                linked = CallSiteLink.keep(92, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", voidOfObjectPairType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(92, null, error);
            }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        } catch(Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static void callVoid93(Object first, Object second) {
        CallSiteLink linked = CallSiteLink.cells.get(93);
        if (linked == null)
            try {
                linked = CallSiteLink.keep(93, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", voidOfObjectPairType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(93, null, error);
            }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        } catch(Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static void callVoid94(Object argument) {
        CallSiteLink linked = CallSiteLink.cells.get(94);
        if (linked == null)
            try {
                linked = CallSiteLink.keep(94, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", voidOfObjectType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(94, null, error);
            }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(argument);
        } catch(Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static MethodType voidOfObjectType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static void callVoid95(Object argument) {
        CallSiteLink linked = CallSiteLink.cells.get(95);
        if (linked == null)
            try {
                linked = CallSiteLink.keep(95, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", voidOfObjectType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(95, null, error);
            }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(argument);
        } catch(Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static void callVoid96(Object first, Object second) {
        CallSiteLink linked = CallSiteLink.cells.get(96);
        if (linked == null)
            try {
                linked = CallSiteLink.keep(96, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", voidOfObjectPairType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(96, null, error);
            }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        } catch(Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static Logger callLogger97() {
        CallSiteLink linked = CallSiteLink.cells.get(97);
        if (linked == null)
            try {
                linked = CallSiteLink.keep(97, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", loggerType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(97, null, error);
            }
        try {
            return (Logger) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch(Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static void callVoid98(Object first, Object second) {
        CallSiteLink linked = CallSiteLink.cells.get(98);
        if (linked == null)
            try {
                linked = CallSiteLink.keep(98, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", voidOfObjectPairType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(98, null, error);
            }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        } catch(Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static Logger callLogger99() {
        CallSiteLink linked = CallSiteLink.cells.get(99);
        if (linked == null)
            try {
                linked = CallSiteLink.keep(99, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", loggerType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(99, null, error);
            }
        try {
            return (Logger) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch(Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static String callString100(Object argument) {
        CallSiteLink linked = CallSiteLink.cells.get(100);
        if (linked == null)
            try {
                linked = CallSiteLink.keep(100, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", stringOfObjectType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(100, null, error);
            }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(argument);
        } catch(Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    // Caches each call site, or the error from linking it, in its own cell; the first link wins.
    private static final class CallSiteLink {
        static final AtomicReferenceArray<CallSiteLink> cells = new AtomicReferenceArray<>(101);
        final Object value;
        final LinkageError error;
        CallSiteLink(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        static CallSiteLink keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLink(value, error));
            return cells.get(index);
        }
        Object get() {
            if (error != null) throw error;
            return value;
        }
        // Runs the bootstrap method and checks that it gave a call site of the expected type.
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object gotValue = bootstrap.invokeWithArguments(args);
                if (!(gotValue instanceof CallSite)) throw new ClassCastException();
                if (!(((CallSite) gotValue).getTarget().type().equals(args[2]))) throw new WrongMethodTypeException();
                return gotValue;
            } catch(Error e) {
                throw e;
            } catch(Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || !(bootstrap.type().parameterType(0) == MethodHandles.Lookup.class))
                    throw new BootstrapMethodError();
                Class<?> type = (Class<?>)(args[2]);
                return MethodHandles.identity(type).invoke(bootstrap.invokeWithArguments(args));
            } catch(Error e) {
                throw e;
            } catch(Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError)(e.getCause());
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException)
                error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException)
                error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException)
                error = new NoSuchFieldError(e.getMessage());
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }
        // Rethrows any throwable without declaring it.
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T)(t); }
    }
}
