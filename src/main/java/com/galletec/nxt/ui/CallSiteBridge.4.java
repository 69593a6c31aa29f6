package com.galletec.nxt.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.logging.Logger;

/// Each entry point links its call site on first use and caches the link, or the linkage
/// error, in its own cell; later calls go through the cached call site's target.
class CallSiteBridge implements ActionListener {

    private static Component findComponent(Object target, Object query) {
        CallSiteLink linkage = CallSiteLink.cells.get(54);
        if (linkage == null) {
            try {
                linkage = CallSiteLink.keep(54, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", componentType(), ""), null);
            } catch (LinkageError cause) {
                linkage = CallSiteLink.keep(54, null, cause);
            }
        }
        try {
            return (Component) ((CallSite) linkage.get()).getTarget().invokeExact(target, query);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static void applyObjects(Object target, Object payload) {
        CallSiteLink linkage = CallSiteLink.cells.get(55);
        if (linkage == null) {
            try {
                linkage = CallSiteLink.keep(55, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", voidPairType(), ""), null);
            } catch (LinkageError cause) {
                linkage = CallSiteLink.keep(55, null, cause);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(target, payload);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static Font findFont(Object target, Object query) {
        CallSiteLink linkage = CallSiteLink.cells.get(56);
        if (linkage == null) {
            try {
                linkage = CallSiteLink.keep(56, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", fontType(), ""), null);
            } catch (LinkageError cause) {
                linkage = CallSiteLink.keep(56, null, cause);
            }
        }
        try {
            return (Font) ((CallSite) linkage.get()).getTarget().invokeExact(target, query);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static Float toFloat(float target) {
        CallSiteLink linkage = CallSiteLink.cells.get(57);
        if (linkage == null) {
            try {
                linkage = CallSiteLink.keep(57, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", floatType(), ""), null);
            } catch (LinkageError cause) {
                linkage = CallSiteLink.keep(57, null, cause);
            }
        }
        try {
            return (Float) ((CallSite) linkage.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static void applyObjectsAlt(Object target, Object payload) {
        CallSiteLink linkage = CallSiteLink.cells.get(58);
        if (linkage == null) {
            try {
                linkage = CallSiteLink.keep(58, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", voidPairType(), ""), null);
            } catch (LinkageError cause) {
                linkage = CallSiteLink.keep(58, null, cause);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(target, payload);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static Logger getLogger() {
        CallSiteLink linkage = CallSiteLink.cells.get(59);
        if (linkage == null) {
            try {
                linkage = CallSiteLink.keep(59, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", loggerType(), ""), null);
            } catch (LinkageError cause) {
                linkage = CallSiteLink.keep(59, null, cause);
            }
        }
        try {
            return (Logger) ((CallSite) linkage.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static String toText(Object target) {
        CallSiteLink linkage = CallSiteLink.cells.get(60);
        if (linkage == null) {
            try {
                linkage = CallSiteLink.keep(60, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", stringType(), ""), null);
            } catch (LinkageError cause) {
                linkage = CallSiteLink.keep(60, null, cause);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static void applyObjectsTwo(Object target, Object payload) {
        CallSiteLink linkage = CallSiteLink.cells.get(61);
        if (linkage == null) {
            try {
                linkage = CallSiteLink.keep(61, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", voidPairType(), ""), null);
            } catch (LinkageError cause) {
                linkage = CallSiteLink.keep(61, null, cause);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(target, payload);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static Dimension findDimension(Object target) {
        CallSiteLink linkage = CallSiteLink.cells.get(62);
        if (linkage == null) {
            try {
                linkage = CallSiteLink.keep(62, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", dimensionType(), ""), null);
            } catch (LinkageError cause) {
                linkage = CallSiteLink.keep(62, null, cause);
            }
        }
        try {
            return (Dimension) ((CallSite) linkage.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static Component findComponentAt(Object target, Object query) {
        CallSiteLink linkage = CallSiteLink.cells.get(63);
        if (linkage == null) {
            try {
                linkage = CallSiteLink.keep(63, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", componentType(), ""), null);
            } catch (LinkageError cause) {
                linkage = CallSiteLink.keep(63, null, cause);
            }
        }
        try {
            return (Component) ((CallSite) linkage.get()).getTarget().invokeExact(target, query);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static Component findComponentOther(Object target, Object query) {
        CallSiteLink linkage = CallSiteLink.cells.get(64);
        if (linkage == null) {
            try {
                linkage = CallSiteLink.keep(64, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", componentType(), ""), null);
            } catch (LinkageError cause) {
                linkage = CallSiteLink.keep(64, null, cause);
            }
        }
        try {
            return (Component) ((CallSite) linkage.get()).getTarget().invokeExact(target, query);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static void applyInts(Object target, int method, int first, int second, int third) {
        CallSiteLink linkage = CallSiteLink.cells.get(65);
        if (linkage == null) {
            try {
                linkage = CallSiteLink.keep(65, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", voidIntsType(), ""), null);
            } catch (LinkageError cause) {
                linkage = CallSiteLink.keep(65, null, cause);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(target, method, first, second, third);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static Dimension findDimensionOther(Object target) {
        CallSiteLink linkage = CallSiteLink.cells.get(66);
        if (linkage == null) {
            try {
                linkage = CallSiteLink.keep(66, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", dimensionType(), ""), null);
            } catch (LinkageError cause) {
                linkage = CallSiteLink.keep(66, null, cause);
            }
        }
        try {
            return (Dimension) ((CallSite) linkage.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static void applyObjectsThree(Object target, Object payload) {
        CallSiteLink linkage = CallSiteLink.cells.get(67);
        if (linkage == null) {
            try {
                linkage = CallSiteLink.keep(67, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", voidPairType(), ""), null);
            } catch (LinkageError cause) {
                linkage = CallSiteLink.keep(67, null, cause);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(target, payload);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static void applyObjectsFour(Object target, Object payload) {
        CallSiteLink linkage = CallSiteLink.cells.get(68);
        if (linkage == null) {
            try {
                linkage = CallSiteLink.keep(68, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", voidPairType(), ""), null);
            } catch (LinkageError cause) {
                linkage = CallSiteLink.keep(68, null, cause);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(target, payload);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static int computeInt(Object parentCard, Object childCard, Object items, int indexMinus1Int) {
        CallSiteLink linkage = CallSiteLink.cells.get(69);
        if (linkage == null) {
            try {
                linkage = CallSiteLink.keep(69, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", intQuadType(), ""), null);
            } catch (LinkageError cause) {
                linkage = CallSiteLink.keep(69, null, cause);
            }
        }
        try {
            return (int) ((CallSite) linkage.get()).getTarget()
                    .invokeExact(parentCard, childCard, items, indexMinus1Int);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static MethodType intQuadType() {
        return MethodType.methodType(
                Integer.TYPE,
                new Class<?>[]{Object.class, Object.class, Object.class, Integer.TYPE});
    }
}
