package com.galletec.nxt.ui;

import java.awt.event.ActionListener;
import java.io.File;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

class CallSiteBridge implements ActionListener {
    private static final int JOIN_PAIR = 6;
    private static final int TO_STRING = 7;
    private static final int TO_FILE = 8;
    private static final int TO_STRING_ALT = 9;
    private static final int TO_STRING_B = 10;
    private static final int TO_FILE_ALT = 11;
    private static final int TRUTHY = 12;
    private static final int TRUTHY_ALT = 13;
    private static final int TO_STRING_C = 14;
    private static final int JOIN_PAIR_ALT = 15;
    private static final int JOIN_INT = 16;
    private static final int JOIN_PAIR_B = 17;
    private static final int JOIN_PAIR_C = 18;
    private static final int JOIN_CHAR = 19;
    private static final int JOIN_PAIR_D = 20;
    private static final int TO_STRING_D = 21;

    // Each call site is linked once and cached by slot; a failed link is cached too and rethrown on use.
    private static StringBuilder appendPair(Object left, Object right) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(JOIN_PAIR);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(JOIN_PAIR,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", appendObjectsType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(JOIN_PAIR, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linkage.get()).getTarget().invokeExact(left, right);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String asString(Object value) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(TO_STRING);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(TO_STRING,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringFromObjectType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(TO_STRING, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static File asFile(Object value) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(TO_FILE);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(TO_FILE,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", fileFromObjectType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(TO_FILE, null, error);
            }
        }
        try {
            return (File) ((CallSite) linkage.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodType fileFromObjectType() {
        return MethodType.methodType(File.class, Object.class);
    }

    private static String asStringAlternate(Object value) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(TO_STRING_ALT);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(TO_STRING_ALT,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringFromObjectType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(TO_STRING_ALT, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String asStringSecond(Object value) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(TO_STRING_B);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(TO_STRING_B,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringFromObjectType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(TO_STRING_B, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static File asFileAlternate(Object value) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(TO_FILE_ALT);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(TO_FILE_ALT,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", fileFromObjectType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(TO_FILE_ALT, null, error);
            }
        }
        try {
            return (File) ((CallSite) linkage.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static boolean isTrue(Object value) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(TRUTHY);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(TRUTHY,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanFromObjectType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(TRUTHY, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodType booleanFromObjectType() {
        return MethodType.methodType(boolean.class, Object.class);
    }

    private static boolean isTrueAlternate(Object value) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(TRUTHY_ALT);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(TRUTHY_ALT,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanFromObjectType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(TRUTHY_ALT, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String asStringThird(Object value) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(TO_STRING_C);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(TO_STRING_C,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringFromObjectType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(TO_STRING_C, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static StringBuilder appendPairAlternate(Object left, Object right) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(JOIN_PAIR_ALT);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(JOIN_PAIR_ALT,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", appendObjectsType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(JOIN_PAIR_ALT, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linkage.get()).getTarget().invokeExact(left, right);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static StringBuilder appendInt(Object left, int right) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(JOIN_INT);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(JOIN_INT,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", appendObjectAndIntType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(JOIN_INT, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linkage.get()).getTarget().invokeExact(left, right);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodType appendObjectAndIntType() {
        return MethodType.methodType(StringBuilder.class, Object.class, int.class);
    }

    private static StringBuilder appendPairSecond(Object left, Object right) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(JOIN_PAIR_B);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(JOIN_PAIR_B,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", appendObjectsType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(JOIN_PAIR_B, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linkage.get()).getTarget().invokeExact(left, right);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static StringBuilder appendPairThird(Object left, Object right) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(JOIN_PAIR_C);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(JOIN_PAIR_C,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", appendObjectsType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(JOIN_PAIR_C, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linkage.get()).getTarget().invokeExact(left, right);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static StringBuilder appendChar(Object left, char right) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(JOIN_CHAR);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(JOIN_CHAR,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", appendObjectAndCharType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(JOIN_CHAR, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linkage.get()).getTarget().invokeExact(left, right);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static StringBuilder appendPairFourth(Object left, Object right) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(JOIN_PAIR_D);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(JOIN_PAIR_D,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", appendObjectsType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(JOIN_PAIR_D, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linkage.get()).getTarget().invokeExact(left, right);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String asStringFourth(Object value) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(TO_STRING_D);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(TO_STRING_D,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringFromObjectType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(TO_STRING_D, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }
}
