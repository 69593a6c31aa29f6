package com.galletec.nxt.ui;
import java.awt.event.ActionListener;
import java.io.File;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandles;

// Each helper links its call site once, caches it in a numbered slot, and invokes it from the cache.
class CallSiteBridge implements ActionListener {

  private static File fileFromSlot22(Object target) {
    CallSiteLink linked = CallSiteLink.cells.get(22);
    if (linked == null) {
      try {
        linked = CallSiteLink.keep(22,
                CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", typeObjectToFile(),
                ""),
                null);
      } catch (LinkageError error) {
        linked = CallSiteLink.keep(22, null, error);
      }
    }
    try {
      return (File) ((CallSite) linked.get()).getTarget().invokeExact(target);
    } catch (Throwable thrown) {
      throw CallSiteLink.pass(thrown);
    }
  }

  private static String stringFromSlot23(Object target) {
    CallSiteLink linked = CallSiteLink.cells.get(23);
    if (linked == null) {
      try {
        linked = CallSiteLink.keep(23,
                CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", typeObjectToString(),
                ""),
                null);
      } catch (LinkageError error) {
        linked = CallSiteLink.keep(23, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(target);
    } catch (Throwable thrown) {
      throw CallSiteLink.pass(thrown);
    }
  }

  private static String stringFromSlot24(Object target) {
    CallSiteLink linked = CallSiteLink.cells.get(24);
    if (linked == null) {
      try {
        linked = CallSiteLink.keep(24,
                CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", typeObjectToString(),
                ""),
                null);
      } catch (LinkageError error) {
        linked = CallSiteLink.keep(24, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(target);
    } catch (Throwable thrown) {
      throw CallSiteLink.pass(thrown);
    }
  }

  private static File fileFromSlot25(Object target) {
    CallSiteLink linked = CallSiteLink.cells.get(25);
    if (linked == null) {
      try {
        linked = CallSiteLink.keep(25,
                CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", typeObjectToFile(),
                ""),
                null);
      } catch (LinkageError error) {
        linked = CallSiteLink.keep(25, null, error);
      }
    }
    try {
      return (File) ((CallSite) linked.get()).getTarget().invokeExact(target);
    } catch (Throwable thrown) {
      throw CallSiteLink.pass(thrown);
    }
  }

  private static String stringFromSlot26(Object target) {
    CallSiteLink linked = CallSiteLink.cells.get(26);
    if (linked == null) {
      try {
        linked = CallSiteLink.keep(26,
                CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", typeObjectToString(),
                ""),
                null);
      } catch (LinkageError error) {
        linked = CallSiteLink.keep(26, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(target);
    } catch (Throwable thrown) {
      throw CallSiteLink.pass(thrown);
    }
  }

  private static StringBuilder appendFromSlot27(Object builder, Object value) {
    CallSiteLink linked = CallSiteLink.cells.get(27);
    if (linked == null) {
      try {
        linked = CallSiteLink.keep(27,
                CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", typeObjectsToBuilder(),
                ""),
                null);
      } catch (LinkageError error) {
        linked = CallSiteLink.keep(27, null, error);
      }
    }
    try {
      return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, value);
    } catch (Throwable thrown) {
      throw CallSiteLink.pass(thrown);
    }
  }

  private static StringBuilder appendFromSlot28(Object builder, Object value) {
    CallSiteLink linked = CallSiteLink.cells.get(28);
    if (linked == null) {
      try {
        linked = CallSiteLink.keep(28,
                CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", typeObjectsToBuilder(),
                ""),
                null);
      } catch (LinkageError error) {
        linked = CallSiteLink.keep(28, null, error);
      }
    }
    try {
      return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, value);
    } catch (Throwable thrown) {
      throw CallSiteLink.pass(thrown);
    }
  }

  private static StringBuilder appendCharFromSlot29(Object builder, char value) {
    CallSiteLink linked = CallSiteLink.cells.get(29);
    if (linked == null) {
      try {
        linked = CallSiteLink.keep(29,
                CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", typeCharToBuilder(),
                ""),
                null);
      } catch (LinkageError error) {
        linked = CallSiteLink.keep(29, null, error);
      }
    }
    try {
      return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, value);
    } catch (Throwable thrown) {
      throw CallSiteLink.pass(thrown);
    }
  }

  private static StringBuilder appendFromSlot30(Object builder, Object value) {
    CallSiteLink linked = CallSiteLink.cells.get(30);
    if (linked == null) {
      try {
        linked = CallSiteLink.keep(30,
                CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", typeObjectsToBuilder(),
                ""),
                null);
      } catch (LinkageError error) {
        linked = CallSiteLink.keep(30, null, error);
      }
    }
    try {
      return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, value);
    } catch (Throwable thrown) {
      throw CallSiteLink.pass(thrown);
    }
  }

  private static String stringFromSlot31(Object target) {
    CallSiteLink linked = CallSiteLink.cells.get(31);
    if (linked == null) {
      try {
        linked = CallSiteLink.keep(31,
                CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", typeObjectToString(),
                ""),
                null);
      } catch (LinkageError error) {
        linked = CallSiteLink.keep(31, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(target);
    } catch (Throwable thrown) {
      throw CallSiteLink.pass(thrown);
    }
  }

  private static String stringFromSlot32(Object target) {
    CallSiteLink linked = CallSiteLink.cells.get(32);
    if (linked == null) {
      try {
        linked = CallSiteLink.keep(32,
                CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", typeObjectToString(),
                ""),
                null);
      } catch (LinkageError error) {
        linked = CallSiteLink.keep(32, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(target);
    } catch (Throwable thrown) {
      throw CallSiteLink.pass(thrown);
    }
  }

  private static String stringFromSlot33(Object target) {
    CallSiteLink linked = CallSiteLink.cells.get(33);
    if (linked == null) {
      try {
        linked = CallSiteLink.keep(33,
                CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", typeObjectToString(),
                ""),
                null);
      } catch (LinkageError error) {
        linked = CallSiteLink.keep(33, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(target);
    } catch (Throwable thrown) {
      throw CallSiteLink.pass(thrown);
    }
  }

  private static String stringFromSlot34(Object target) {
    CallSiteLink linked = CallSiteLink.cells.get(34);
    if (linked == null) {
      try {
        linked = CallSiteLink.keep(34,
                CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", typeObjectToString(),
                ""),
                null);
      } catch (LinkageError error) {
        linked = CallSiteLink.keep(34, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(target);
    } catch (Throwable thrown) {
      throw CallSiteLink.pass(thrown);
    }
  }

  private static StringBuilder appendFromSlot35(Object builder, Object value) {
    CallSiteLink linked = CallSiteLink.cells.get(35);
    if (linked == null) {
      try {
        linked = CallSiteLink.keep(35,
                CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", typeObjectsToBuilder(),
                ""),
                null);
      } catch (LinkageError error) {
        linked = CallSiteLink.keep(35, null, error);
      }
    }
    try {
      return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, value);
    } catch (Throwable thrown) {
      throw CallSiteLink.pass(thrown);
    }
  }

  private static StringBuilder appendFromSlot36(Object builder, Object value) {
    CallSiteLink linked = CallSiteLink.cells.get(36);
    if (linked == null) {
      try {
        linked = CallSiteLink.keep(36,
                CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", typeObjectsToBuilder(),
                ""),
                null);
      } catch (LinkageError error) {
        linked = CallSiteLink.keep(36, null, error);
      }
    }
    try {
      return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, value);
    } catch (Throwable thrown) {
      throw CallSiteLink.pass(thrown);
    }
  }

  private static StringBuilder appendCharFromSlot37(Object builder, char value) {
    CallSiteLink linked = CallSiteLink.cells.get(37);
    if (linked == null) {
      try {
        linked = CallSiteLink.keep(37,
                CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", typeCharToBuilder(),
                ""),
                null);
      } catch (LinkageError error) {
        linked = CallSiteLink.keep(37, null, error);
      }
    }
    try {
      return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, value);
    } catch (Throwable thrown) {
      throw CallSiteLink.pass(thrown);
    }
  }
}
