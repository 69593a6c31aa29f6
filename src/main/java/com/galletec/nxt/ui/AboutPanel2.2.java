package com.galletec.nxt.ui;

import java.awt.Dimension;
import java.awt.Font;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.logging.Logger;
import javax.swing.JPanel;

// Helpers that route calls through lazily linked, cached call sites.
public class AboutPanel2 extends JPanel {

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(1);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(1,
                        MethodHandles.lookup()
                                .findStatic(AboutPanel2.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException ex) {
                cell = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(ex));
            } catch (LinkageError ex) {
                cell = CallSiteLinkage.keep(1, null, ex);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] params = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, params);
    }

    private static MethodType loggerType() {
        Class<?>[] params = {Object.class};
        return MethodType.methodType(Logger.class, params);
    }

    private static String describe(Object value) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(2);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(
                        2,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToStringType(), ""),
                        null);
            } catch (LinkageError ex) {
                cell = CallSiteLinkage.keep(2, null, ex);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodType objectToStringType() {
        Class<?>[] params = {Object.class};
        return MethodType.methodType(String.class, params);
    }

    private static void applyPair(Object left, Object right) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(3);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(
                        3,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", pairVoidType(), ""),
                        null);
            } catch (LinkageError ex) {
                cell = CallSiteLinkage.keep(3, null, ex);
            }
        }
        try {
            ((CallSite) cell.get()).getTarget().invokeExact(left, right);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodType pairVoidType() {
        Class<?>[] params = {Object.class, Object.class};
        return MethodType.methodType(void.class, params);
    }

    private static void applyBounds(Object component, int x, int y, int width, int height) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(4);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(
                        4,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", boundsVoidType(), ""),
                        null);
            } catch (LinkageError ex) {
                cell = CallSiteLinkage.keep(4, null, ex);
            }
        }
        try {
            ((CallSite) cell.get()).getTarget().invokeExact(component, x, y, width, height);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodType boundsVoidType() {
        Class<?>[] params = {
            Object.class, Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE
        };
        return MethodType.methodType(void.class, params);
    }

    private static void applyPairTwo(Object left, Object right) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(5);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(
                        5,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", pairVoidType(), ""),
                        null);
            } catch (LinkageError ex) {
                cell = CallSiteLinkage.keep(5, null, ex);
            }
        }
        try {
            ((CallSite) cell.get()).getTarget().invokeExact(left, right);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static void applyInt(Object component, int value) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(6);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(
                        6,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectIntVoidType(), ""),
                        null);
            } catch (LinkageError ex) {
                cell = CallSiteLinkage.keep(6, null, ex);
            }
        }
        try {
            ((CallSite) cell.get()).getTarget().invokeExact(component, value);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodType objectIntVoidType() {
        Class<?>[] params = {Object.class, Integer.TYPE};
        return MethodType.methodType(void.class, params);
    }

    private static void applyPairThree(Object left, Object right) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(7);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(
                        7,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", pairVoidType(), ""),
                        null);
            } catch (LinkageError ex) {
                cell = CallSiteLinkage.keep(7, null, ex);
            }
        }
        try {
            ((CallSite) cell.get()).getTarget().invokeExact(left, right);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static Font fontFor(Object component, Object font) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(8);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(
                        8,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", pairFontType(), ""),
                        null);
            } catch (LinkageError ex) {
                cell = CallSiteLinkage.keep(8, null, ex);
            }
        }
        try {
            return (Font) ((CallSite) cell.get()).getTarget().invokeExact(component, font);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodType pairFontType() {
        Class<?>[] params = {Object.class, Object.class};
        return MethodType.methodType(Font.class, params);
    }

    private static Float boxFloat(float value) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(9);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(
                        9,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", floatFloatType(), ""),
                        null);
            } catch (LinkageError ex) {
                cell = CallSiteLinkage.keep(9, null, ex);
            }
        }
        try {
            return (Float) ((CallSite) cell.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodType floatFloatType() {
        Class<?>[] params = {Float.TYPE};
        return MethodType.methodType(Float.class, params);
    }

    private static void applyPairFour(Object left, Object right) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(10);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(
                        10,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", pairVoidType(), ""),
                        null);
            } catch (LinkageError ex) {
                cell = CallSiteLinkage.keep(10, null, ex);
            }
        }
        try {
            ((CallSite) cell.get()).getTarget().invokeExact(left, right);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String describeAgain(Object value) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(11);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(
                        11,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToStringType(), ""),
                        null);
            } catch (LinkageError ex) {
                cell = CallSiteLinkage.keep(11, null, ex);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static void applyBoundsTwo(Object component, int x, int y, int width, int height) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(12);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(
                        12,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", boundsVoidType(), ""),
                        null);
            } catch (LinkageError ex) {
                cell = CallSiteLinkage.keep(12, null, ex);
            }
        }
        try {
            ((CallSite) cell.get()).getTarget().invokeExact(component, x, y, width, height);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static Dimension sizeFor(Object component) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(13);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(
                        13,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectDimensionType(), ""),
                        null);
            } catch (LinkageError ex) {
                cell = CallSiteLinkage.keep(13, null, ex);
            }
        }
        try {
            return (Dimension) ((CallSite) cell.get()).getTarget().invokeExact(component);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodType objectDimensionType() {
        Class<?>[] params = {Object.class};
        return MethodType.methodType(Dimension.class, params);
    }

    private static void applyPairFive(Object left, Object right) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(14);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(
                        14,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", pairVoidType(), ""),
                        null);
            } catch (LinkageError ex) {
                cell = CallSiteLinkage.keep(14, null, ex);
            }
        }
        try {
            ((CallSite) cell.get()).getTarget().invokeExact(left, right);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static void applyPairSix(Object left, Object right) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(15);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(
                        15,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", pairVoidType(), ""),
                        null);
            } catch (LinkageError ex) {
                cell = CallSiteLinkage.keep(15, null, ex);
            }
        }
        try {
            ((CallSite) cell.get()).getTarget().invokeExact(left, right);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static Font fontForTwo(Object component, Object font) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(16);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(
                        16,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", pairFontType(), ""),
                        null);
            } catch (LinkageError ex) {
                cell = CallSiteLinkage.keep(16, null, ex);
            }
        }
        try {
            return (Font) ((CallSite) cell.get()).getTarget().invokeExact(component, font);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }
}
