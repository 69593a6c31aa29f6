package com.galletec.nxt.ui;

import java.awt.Dimension;
import java.awt.Font;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandles;
import javax.swing.JPanel;

// Call-site helpers: each one links its call site on first use, caches the result (or the
// linkage error) under its own index, and then invokes the linked target.
public class AboutPanel2 extends JPanel {

    private static Float floatToFloatA(float value) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(34);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(34,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeFloatToFloat(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(34, null, error);
            }
        }
        try {
            return (Float) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static void pairToVoidA(Object receiver, Object argument) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(35);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(35,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeVoidObjectObject(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(35, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(receiver, argument);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String objectToStringA(Object receiver) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(36);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(36,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeObjectToString(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(36, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static void pairToVoidB(Object receiver, Object argument) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(37);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(37,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeVoidObjectObject(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(37, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(receiver, argument);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static Dimension objectToDimensionA(Object receiver) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(38);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(38,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeObjectToDimension(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(38, null, error);
            }
        }
        try {
            return (Dimension) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static void pairToVoidC(Object receiver, Object argument) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(39);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(39,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeVoidObjectObject(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(39, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(receiver, argument);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static void pairToVoidD(Object receiver, Object argument) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(40);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(40,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeVoidObjectObject(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(40, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(receiver, argument);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static Font pairToFontA(Object receiver, Object argument) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(41);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(41,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeObjectObjectToFont(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(41, null, error);
            }
        }
        try {
            return (Font) ((CallSite) linked.get()).getTarget().invokeExact(receiver, argument);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static Float floatToFloatB(float value) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(42);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(42,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeFloatToFloat(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(42, null, error);
            }
        }
        try {
            return (Float) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static void pairToVoidE(Object receiver, Object argument) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(43);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(43,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeVoidObjectObject(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(43, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(receiver, argument);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String objectToStringB(Object receiver) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(44);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(44,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeObjectToString(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(44, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static void pairToVoidF(Object receiver, Object argument) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(45);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(45,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeVoidObjectObject(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(45, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(receiver, argument);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static Dimension objectToDimensionB(Object receiver) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(46);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(46,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeObjectToDimension(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(46, null, error);
            }
        }
        try {
            return (Dimension) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static void pairToVoidG(Object receiver, Object argument) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(47);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(47,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeVoidObjectObject(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(47, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(receiver, argument);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static void pairToVoidH(Object receiver, Object argument) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(48);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(48,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeVoidObjectObject(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(48, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(receiver, argument);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static Font pairToFontB(Object receiver, Object argument) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(49);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(49,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeObjectObjectToFont(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(49, null, error);
            }
        }
        try {
            return (Font) ((CallSite) linked.get()).getTarget().invokeExact(receiver, argument);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static Float floatToFloatC(float value) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(50);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(50,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeFloatToFloat(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(50, null, error);
            }
        }
        try {
            return (Float) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }
}
