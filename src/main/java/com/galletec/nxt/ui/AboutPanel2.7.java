package com.galletec.nxt.ui;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import javax.swing.JPanel;

public class AboutPanel2 extends JPanel {

    // Each helper links its call site on first use and caches it, or the linkage error, in a numbered cell.

    private static void applyPair83(Object component, Object constraint) {
        CallLinker linker = CallLinker.cells.get(84);
        if (linker == null) {
            try {
                linker = CallLinker.keep(
                        84,
                        CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "",
                                voidPairType(), ""),
                        null
                );
            } catch (LinkageError error) {
                linker = CallLinker.keep(84, null, error);
            }
        }
        try {
            ((CallSite) linker.get()).getTarget().invokeExact(component, constraint);
        } catch (Throwable error) {
            throw CallLinker.pass(error);
        }
    }

    private static Dimension dimensionOf84(Object component) {
        CallLinker linker = CallLinker.cells.get(85);
        if (linker == null) {
            try {
                linker = CallLinker.keep(
                        85,
                        CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "",
                                dimensionType(), ""),
                        null
                );
            } catch (LinkageError error) {
                linker = CallLinker.keep(85, null, error);
            }
        }
        try {
            return (Dimension) ((CallSite) linker.get()).getTarget().invokeExact(component);
        } catch (Throwable error) {
            throw CallLinker.pass(error);
        }
    }

    private static void applyPair85(Object component, Object size) {
        CallLinker linker = CallLinker.cells.get(86);
        if (linker == null) {
            try {
                linker = CallLinker.keep(
                        86,
                        CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "",
                                voidPairType(), ""),
                        null
                );
            } catch (LinkageError error) {
                linker = CallLinker.keep(86, null, error);
            }
        }
        try {
            ((CallSite) linker.get()).getTarget().invokeExact(component, size);
        } catch (Throwable error) {
            throw CallLinker.pass(error);
        }
    }

    private static void applyPair86(Object component, Object size) {
        CallLinker linker = CallLinker.cells.get(87);
        if (linker == null) {
            try {
                linker = CallLinker.keep(
                        87,
                        CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "",
                                voidPairType(), ""),
                        null
                );
            } catch (LinkageError error) {
                linker = CallLinker.keep(87, null, error);
            }
        }
        try {
            ((CallSite) linker.get()).getTarget().invokeExact(component, size);
        } catch (Throwable error) {
            throw CallLinker.pass(error);
        }
    }

    private static Font fontOf87(Object defaults, Object key) {
        CallLinker linker = CallLinker.cells.get(88);
        if (linker == null) {
            try {
                linker = CallLinker.keep(
                        88,
                        CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "",
                                fontType(), ""),
                        null
                );
            } catch (LinkageError error) {
                linker = CallLinker.keep(88, null, error);
            }
        }
        try {
            return (Font) ((CallSite) linker.get()).getTarget().invokeExact(defaults, key);
        } catch (Throwable error) {
            throw CallLinker.pass(error);
        }
    }

    private static Float floatOf88(float scale) {
        CallLinker linker = CallLinker.cells.get(89);
        if (linker == null) {
            try {
                linker = CallLinker.keep(
                        89,
                        CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "",
                                floatFunctionType(), ""),
                        null
                );
            } catch (LinkageError error) {
                linker = CallLinker.keep(89, null, error);
            }
        }
        try {
            return (Float) ((CallSite) linker.get()).getTarget().invokeExact(scale);
        } catch (Throwable error) {
            throw CallLinker.pass(error);
        }
    }

    private static void applyPair89(Object target, Object value) {
        CallLinker linker = CallLinker.cells.get(90);
        if (linker == null) {
            try {
                linker = CallLinker.keep(
                        90,
                        CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "",
                                voidPairType(), ""),
                        null
                );
            } catch (LinkageError error) {
                linker = CallLinker.keep(90, null, error);
            }
        }
        try {
            ((CallSite) linker.get()).getTarget().invokeExact(target, value);
        } catch (Throwable error) {
            throw CallLinker.pass(error);
        }
    }

    private static String stringOf90(Object percent) {
        CallLinker linker = CallLinker.cells.get(91);
        if (linker == null) {
            try {
                linker = CallLinker.keep(
                        91,
                        CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "",
                                stringType(), ""),
                        null
                );
            } catch (LinkageError error) {
                linker = CallLinker.keep(91, null, error);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(percent);
        } catch (Throwable error) {
            throw CallLinker.pass(error);
        }
    }

    private static void applyPair91(Object component, Object size) {
        CallLinker linker = CallLinker.cells.get(92);
        if (linker == null) {
            try {
                linker = CallLinker.keep(
                        92,
                        CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "",
                                voidPairType(), ""),
                        null
                );
            } catch (LinkageError error) {
                linker = CallLinker.keep(92, null, error);
            }
        }
        try {
            ((CallSite) linker.get()).getTarget().invokeExact(component, size);
        } catch (Throwable error) {
            throw CallLinker.pass(error);
        }
    }

    private static Dimension dimensionOf92(Object component) {
        CallLinker linker = CallLinker.cells.get(93);
        if (linker == null) {
            try {
                linker = CallLinker.keep(
                        93,
                        CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "",
                                dimensionType(), ""),
                        null
                );
            } catch (LinkageError error) {
                linker = CallLinker.keep(93, null, error);
            }
        }
        try {
            return (Dimension) ((CallSite) linker.get()).getTarget().invokeExact(component);
        } catch (Throwable error) {
            throw CallLinker.pass(error);
        }
    }

    private static void applyPair93(Object component, Object size) {
        CallLinker linker = CallLinker.cells.get(94);
        if (linker == null) {
            try {
                linker = CallLinker.keep(
                        94,
                        CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "",
                                voidPairType(), ""),
                        null
                );
            } catch (LinkageError error) {
                linker = CallLinker.keep(94, null, error);
            }
        }
        try {
            ((CallSite) linker.get()).getTarget().invokeExact(component, size);
        } catch (Throwable error) {
            throw CallLinker.pass(error);
        }
    }

    private static void applyPair94(Object component, Object alignment) {
        CallLinker linker = CallLinker.cells.get(95);
        if (linker == null) {
            try {
                linker = CallLinker.keep(
                        95,
                        CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "",
                                voidPairType(), ""),
                        null
                );
            } catch (LinkageError error) {
                linker = CallLinker.keep(95, null, error);
            }
        }
        try {
            ((CallSite) linker.get()).getTarget().invokeExact(component, alignment);
        } catch (Throwable error) {
            throw CallLinker.pass(error);
        }
    }

    private static Font fontOf95(Object font, Object newSize) {
        CallLinker linker = CallLinker.cells.get(96);
        if (linker == null) {
            try {
                linker = CallLinker.keep(
                        96,
                        CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "",
                                fontType(), ""),
                        null
                );
            } catch (LinkageError error) {
                linker = CallLinker.keep(96, null, error);
            }
        }
        try {
            return (Font) ((CallSite) linker.get()).getTarget().invokeExact(font, newSize);
        } catch (Throwable error) {
            throw CallLinker.pass(error);
        }
    }

    private static Float floatOf96(float alpha) {
        CallLinker linker = CallLinker.cells.get(97);
        if (linker == null) {
            try {
                linker = CallLinker.keep(
                        97,
                        CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "",
                                floatFunctionType(), ""),
                        null
                );
            } catch (LinkageError error) {
                linker = CallLinker.keep(97, null, error);
            }
        }
        try {
            return (Float) ((CallSite) linker.get()).getTarget().invokeExact(alpha);
        } catch (Throwable error) {
            throw CallLinker.pass(error);
        }
    }

    private static void applyPair97(Object target, Object value) {
        CallLinker linker = CallLinker.cells.get(98);
        if (linker == null) {
            try {
                linker = CallLinker.keep(
                        98,
                        CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "",
                                voidPairType(), ""),
                        null
                );
            } catch (LinkageError error) {
                linker = CallLinker.keep(98, null, error);
            }
        }
        try {
            ((CallSite) linker.get()).getTarget().invokeExact(target, value);
        } catch (Throwable error) {
            throw CallLinker.pass(error);
        }
    }

    private static void applyPair98(Object target, Object value) {
        CallLinker linker = CallLinker.cells.get(99);
        if (linker == null) {
            try {
                linker = CallLinker.keep(
                        99,
                        CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "",
                                voidPairType(), ""),
                        null
                );
            } catch (LinkageError error) {
                linker = CallLinker.keep(99, null, error);
            }
        }
        try {
            ((CallSite) linker.get()).getTarget().invokeExact(target, value);
        } catch (Throwable error) {
            throw CallLinker.pass(error);
        }
    }

    private static Cursor cursorOf99(int type) {
        CallLinker linker = CallLinker.cells.get(100);
        if (linker == null) {
            try {
                linker = CallLinker.keep(
                        100,
                        CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "",
                                cursorType(), ""),
                        null
                );
            } catch (LinkageError error) {
                linker = CallLinker.keep(100, null, error);
            }
        }
        try {
            return (Cursor) ((CallSite) linker.get()).getTarget().invokeExact(type);
        } catch (Throwable error) {
            throw CallLinker.pass(error);
        }
    }

    private static MethodType cursorType() {
        return MethodType.methodType(Cursor.class, int.class);
    }

}
