package com.galletec.nxt.ui;
import java.awt.event.ActionListener;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandles;

// Each call site is linked on first use and cached by its index; a linkage failure is cached too.
class CallSiteBridge implements ActionListener {

    private static void invokeVoid1(Object left, Object right) {
        CallSiteLink link = CallSiteLink.cells.get(70);
        if (link == null) {
            try {
                link = CallSiteLink.keep(70, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", binaryVoidType(), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLink.keep(70, null, e);
            }
        }
        try {
            ((CallSite) link.get()).getTarget().invokeExact(left, right);
        } catch (Throwable e) {
            throw CallSiteLink.pass(e);
        }
    }

    private static void invokeVoid2(Object left, Object right) {
        CallSiteLink link = CallSiteLink.cells.get(71);
        if (link == null) {
            try {
                link = CallSiteLink.keep(71, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", binaryVoidType(), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLink.keep(71, null, e);
            }
        }
        try {
            ((CallSite) link.get()).getTarget().invokeExact(left, right);
        } catch (Throwable e) {
            throw CallSiteLink.pass(e);
        }
    }

    private static String invokeString1(Object object) {
        CallSiteLink link = CallSiteLink.cells.get(72);
        if (link == null) {
            try {
                link = CallSiteLink.keep(72, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", unaryStringType(), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLink.keep(72, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(object);
        } catch (Throwable e) {
            throw CallSiteLink.pass(e);
        }
    }

    private static StringBuilder invokeBuilder1(Object left, Object right) {
        CallSiteLink link = CallSiteLink.cells.get(73);
        if (link == null) {
            try {
                link = CallSiteLink.keep(73, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", binaryBuilderType(), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLink.keep(73, null, e);
            }
        }
        try {
            return (StringBuilder) ((CallSite) link.get()).getTarget().invokeExact(left, right);
        } catch (Throwable e) {
            throw CallSiteLink.pass(e);
        }
    }

    private static StringBuilder invokeBuilder2(Object left, Object right) {
        CallSiteLink link = CallSiteLink.cells.get(74);
        if (link == null) {
            try {
                link = CallSiteLink.keep(74, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", binaryBuilderType(), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLink.keep(74, null, e);
            }
        }
        try {
            return (StringBuilder) ((CallSite) link.get()).getTarget().invokeExact(left, right);
        } catch (Throwable e) {
            throw CallSiteLink.pass(e);
        }
    }

    private static String invokeString2(Object object) {
        CallSiteLink link = CallSiteLink.cells.get(75);
        if (link == null) {
            try {
                link = CallSiteLink.keep(75, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", unaryStringType(), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLink.keep(75, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(object);
        } catch (Throwable e) {
            throw CallSiteLink.pass(e);
        }
    }

    private static void invokeVoid3(Object left, Object right) {
        CallSiteLink link = CallSiteLink.cells.get(76);
        if (link == null) {
            try {
                link = CallSiteLink.keep(76, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", binaryVoidType(), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLink.keep(76, null, e);
            }
        }
        try {
            ((CallSite) link.get()).getTarget().invokeExact(left, right);
        } catch (Throwable e) {
            throw CallSiteLink.pass(e);
        }
    }

    private static String invokeString3(Object object) {
        CallSiteLink link = CallSiteLink.cells.get(77);
        if (link == null) {
            try {
                link = CallSiteLink.keep(77, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", unaryStringType(), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLink.keep(77, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(object);
        } catch (Throwable e) {
            throw CallSiteLink.pass(e);
        }
    }

    private static StringBuilder invokeBuilder3(Object left, Object right) {
        CallSiteLink link = CallSiteLink.cells.get(78);
        if (link == null) {
            try {
                link = CallSiteLink.keep(78, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", binaryBuilderType(), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLink.keep(78, null, e);
            }
        }
        try {
            return (StringBuilder) ((CallSite) link.get()).getTarget().invokeExact(left, right);
        } catch (Throwable e) {
            throw CallSiteLink.pass(e);
        }
    }

    private static StringBuilder invokeBuilder4(Object left, Object right) {
        CallSiteLink link = CallSiteLink.cells.get(79);
        if (link == null) {
            try {
                link = CallSiteLink.keep(79, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", binaryBuilderType(), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLink.keep(79, null, e);
            }
        }
        try {
            return (StringBuilder) ((CallSite) link.get()).getTarget().invokeExact(left, right);
        } catch (Throwable e) {
            throw CallSiteLink.pass(e);
        }
    }

    private static String invokeString4(Object object) {
        CallSiteLink link = CallSiteLink.cells.get(80);
        if (link == null) {
            try {
                link = CallSiteLink.keep(80, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", unaryStringType(), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLink.keep(80, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(object);
        } catch (Throwable e) {
            throw CallSiteLink.pass(e);
        }
    }

    private static void invokeVoid4(Object left, Object right) {
        CallSiteLink link = CallSiteLink.cells.get(81);
        if (link == null) {
            try {
                link = CallSiteLink.keep(81, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", binaryVoidType(), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLink.keep(81, null, e);
            }
        }
        try {
            ((CallSite) link.get()).getTarget().invokeExact(left, right);
        } catch (Throwable e) {
            throw CallSiteLink.pass(e);
        }
    }

    private static String invokeString5(Object object) {
        CallSiteLink link = CallSiteLink.cells.get(82);
        if (link == null) {
            try {
                link = CallSiteLink.keep(82, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", unaryStringType(), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLink.keep(82, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(object);
        } catch (Throwable e) {
            throw CallSiteLink.pass(e);
        }
    }

    private static StringBuilder invokeBuilder5(Object left, Object right) {
        CallSiteLink link = CallSiteLink.cells.get(83);
        if (link == null) {
            try {
                link = CallSiteLink.keep(83, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", binaryBuilderType(), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLink.keep(83, null, e);
            }
        }
        try {
            return (StringBuilder) ((CallSite) link.get()).getTarget().invokeExact(left, right);
        } catch (Throwable e) {
            throw CallSiteLink.pass(e);
        }
    }

    private static StringBuilder invokeBuilder6(Object left, Object right) {
        CallSiteLink link = CallSiteLink.cells.get(84);
        if (link == null) {
            try {
                link = CallSiteLink.keep(84, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", binaryBuilderType(), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLink.keep(84, null, e);
            }
        }
        try {
            return (StringBuilder) ((CallSite) link.get()).getTarget().invokeExact(left, right);
        } catch (Throwable e) {
            throw CallSiteLink.pass(e);
        }
    }

    private static String invokeString6(Object object) {
        CallSiteLink link = CallSiteLink.cells.get(85);
        if (link == null) {
            try {
                link = CallSiteLink.keep(85, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", unaryStringType(), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLink.keep(85, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(object);
        } catch (Throwable e) {
            throw CallSiteLink.pass(e);
        }
    }

}
