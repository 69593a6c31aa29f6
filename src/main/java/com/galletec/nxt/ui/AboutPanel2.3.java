package com.galletec.nxt.ui;

import java.awt.Dimension;
import java.awt.Font;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandles;
import javax.swing.JPanel;

// Private static helpers that each invoke a call site cached in a numbered CallLinker slot,
// linking it through the shared bootstrap handle on first use.
public class AboutPanel2 extends JPanel {

  private static Float dispatchSlot17(float value) {
    CallLinker linker = CallLinker.cells.get(17);
    if (linker == null) {
      try {
        linker = CallLinker.keep(
            17,
            CallLinker.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "",
                floatFromFloat(),
                ""),
            null);
      } catch (LinkageError failure) {
        linker = CallLinker.keep(17, null, failure);
      }
    }

    try {
      return (Float) ((CallSite) linker.get())
          .getTarget()
          .invokeExact(value);
    } catch (Throwable failure) {
      throw CallLinker.pass(failure);
    }
  }

  private static void dispatchSlot18(Object receiver, Object argument) {
    CallLinker linker = CallLinker.cells.get(18);
    if (linker == null) {
      try {
        linker = CallLinker.keep(
            18,
            CallLinker.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "",
                voidFromTwoObjects(),
                ""),
            null);
      } catch (LinkageError failure) {
        linker = CallLinker.keep(18, null, failure);
      }
    }

    try {
      ((CallSite) linker.get()).getTarget().invokeExact(receiver, argument);
    } catch (Throwable failure) {
      throw CallLinker.pass(failure);
    }
  }

  private static String dispatchSlot19(Object receiver) {
    CallLinker linker = CallLinker.cells.get(19);
    if (linker == null) {
      try {
        linker = CallLinker.keep(
            19,
            CallLinker.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "",
                stringFromObject(),
                ""),
            null);
      } catch (LinkageError failure) {
        linker = CallLinker.keep(19, null, failure);
      }
    }

    try {
      return (String) ((CallSite) linker.get()).getTarget().invokeExact(
          receiver);
    } catch (Throwable failure) {
      throw CallLinker.pass(failure);
    }
  }

  private static void dispatchSlot20(Object receiver, int value) {
    CallLinker linker = CallLinker.cells.get(20);
    if (linker == null) {
      try {
        linker = CallLinker.keep(
            20,
            CallLinker.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "",
                voidFromObjectInt(),
                ""),
            null);
      } catch (LinkageError failure) {
        linker = CallLinker.keep(20, null, failure);
      }
    }

    try {
      ((CallSite) linker.get()).getTarget().invokeExact(receiver, value);
    } catch (Throwable failure) {
      throw CallLinker.pass(failure);
    }
  }

  private static void dispatchSlot21(
      Object receiver,
      int first,
      int second,
      int third,
      int fourth) {
    CallLinker linker = CallLinker.cells.get(21);
    if (linker == null) {
      try {
        linker = CallLinker.keep(
            21,
            CallLinker.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "",
                voidFromObjectInts(),
                ""),
            null);
      } catch (LinkageError failure) {
        linker = CallLinker.keep(21, null, failure);
      }
    }

    try {
      ((CallSite) linker.get()).getTarget().invokeExact(
          receiver,
          first,
          second,
          third,
          fourth);
    } catch (Throwable failure) {
      throw CallLinker.pass(failure);
    }
  }

  private static Dimension dispatchSlot22(Object receiver) {
    CallLinker linker = CallLinker.cells.get(22);
    if (linker == null) {
      try {
        linker = CallLinker.keep(
            22,
            CallLinker.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "",
                dimensionFromObject(),
                ""),
            null);
      } catch (LinkageError failure) {
        linker = CallLinker.keep(22, null, failure);
      }
    }

    try {
      return (Dimension) ((CallSite) linker.get())
          .getTarget()
          .invokeExact(receiver);
    } catch (Throwable failure) {
      throw CallLinker.pass(failure);
    }
  }

  private static void dispatchSlot23(Object receiver, Object argument) {
    CallLinker linker = CallLinker.cells.get(23);
    if (linker == null) {
      try {
        linker = CallLinker.keep(
            23,
            CallLinker.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "",
                voidFromTwoObjects(),
                ""),
            null);
      } catch (LinkageError failure) {
        linker = CallLinker.keep(23, null, failure);
      }
    }

    try {
      ((CallSite) linker.get()).getTarget().invokeExact(receiver, argument);
    } catch (Throwable failure) {
      throw CallLinker.pass(failure);
    }
  }

  private static void dispatchSlot24(Object receiver, Object argument) {
    CallLinker linker = CallLinker.cells.get(24);
    if (linker == null) {
      try {
        linker = CallLinker.keep(
            24,
            CallLinker.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "",
                voidFromTwoObjects(),
                ""),
            null);
      } catch (LinkageError failure) {
        linker = CallLinker.keep(24, null, failure);
      }
    }

    try {
      ((CallSite) linker.get()).getTarget().invokeExact(receiver, argument);
    } catch (Throwable failure) {
      throw CallLinker.pass(failure);
    }
  }

  private static Font dispatchSlot25(Object receiver, Object argument) {
    CallLinker linker = CallLinker.cells.get(25);
    if (linker == null) {
      try {
        linker = CallLinker.keep(
            25,
            CallLinker.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "",
                fontFromTwoObjects(),
                ""),
            null);
      } catch (LinkageError failure) {
        linker = CallLinker.keep(25, null, failure);
      }
    }

    try {
      return (Font) ((CallSite) linker.get()).getTarget().invokeExact(
          receiver,
          argument);
    } catch (Throwable failure) {
      throw CallLinker.pass(failure);
    }
  }

  private static Float dispatchSlot26(float value) {
    CallLinker linker = CallLinker.cells.get(26);
    if (linker == null) {
      try {
        linker = CallLinker.keep(
            26,
            CallLinker.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "",
                floatFromFloat(),
                ""),
            null);
      } catch (LinkageError failure) {
        linker = CallLinker.keep(26, null, failure);
      }
    }

    try {
      return (Float) ((CallSite) linker.get())
          .getTarget()
          .invokeExact(value);
    } catch (Throwable failure) {
      throw CallLinker.pass(failure);
    }
  }

  private static void dispatchSlot27(Object receiver, Object argument) {
    CallLinker linker = CallLinker.cells.get(27);
    if (linker == null) {
      try {
        linker = CallLinker.keep(
            27,
            CallLinker.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "",
                voidFromTwoObjects(),
                ""),
            null);
      } catch (LinkageError failure) {
        linker = CallLinker.keep(27, null, failure);
      }
    }

    try {
      ((CallSite) linker.get()).getTarget().invokeExact(receiver, argument);
    } catch (Throwable failure) {
      throw CallLinker.pass(failure);
    }
  }

  private static String dispatchSlot28(Object receiver) {
    CallLinker linker = CallLinker.cells.get(28);
    if (linker == null) {
      try {
        linker = CallLinker.keep(
            28,
            CallLinker.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "",
                stringFromObject(),
                ""),
            null);
      } catch (LinkageError failure) {
        linker = CallLinker.keep(28, null, failure);
      }
    }

    try {
      return (String) ((CallSite) linker.get()).getTarget().invokeExact(
          receiver);
    } catch (Throwable failure) {
      throw CallLinker.pass(failure);
    }
  }

  private static void dispatchSlot29(Object receiver, Object argument) {
    CallLinker linker = CallLinker.cells.get(29);
    if (linker == null) {
      try {
        linker = CallLinker.keep(
            29,
            CallLinker.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "",
                voidFromTwoObjects(),
                ""),
            null);
      } catch (LinkageError failure) {
        linker = CallLinker.keep(29, null, failure);
      }
    }

    try {
      ((CallSite) linker.get()).getTarget().invokeExact(receiver, argument);
    } catch (Throwable failure) {
      throw CallLinker.pass(failure);
    }
  }

  private static Dimension dispatchSlot30(Object receiver) {
    CallLinker linker = CallLinker.cells.get(30);
    if (linker == null) {
      try {
        linker = CallLinker.keep(
            30,
            CallLinker.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "",
                dimensionFromObject(),
                ""),
            null);
      } catch (LinkageError failure) {
        linker = CallLinker.keep(30, null, failure);
      }
    }

    try {
      return (Dimension) ((CallSite) linker.get()).getTarget()
          .invokeExact(receiver);
    } catch (Throwable failure) {
      throw CallLinker.pass(failure);
    }
  }

  private static void dispatchSlot31(Object receiver, Object argument) {
    CallLinker linker = CallLinker.cells.get(31);
    if (linker == null) {
      try {
        linker = CallLinker.keep(
            31,
            CallLinker.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "",
                voidFromTwoObjects(),
                ""),
            null);
      } catch (LinkageError failure) {
        linker = CallLinker.keep(31, null, failure);
      }
    }

    try {
      ((CallSite) linker.get()).getTarget().invokeExact(receiver, argument);
    } catch (Throwable failure) {
      throw CallLinker.pass(failure);
    }
  }

  private static void dispatchSlot32(Object receiver, Object argument) {
    CallLinker linker = CallLinker.cells.get(32);
    if (linker == null) {
      try {
        linker = CallLinker.keep(
            32,
            CallLinker.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "",
                voidFromTwoObjects(),
                ""),
            null);
      } catch (LinkageError failure) {
        linker = CallLinker.keep(32, null, failure);
      }
    }

    try {
      ((CallSite) linker.get()).getTarget().invokeExact(receiver, argument);
    } catch (Throwable failure) {
      throw CallLinker.pass(failure);
    }
  }

  private static Font dispatchSlot33(Object receiver, Object argument) {
    CallLinker linker = CallLinker.cells.get(33);
    if (linker == null) {
      try {
        linker = CallLinker.keep(
            33,
            CallLinker.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "",
                fontFromTwoObjects(),
                ""),
            null);
      } catch (LinkageError failure) {
        linker = CallLinker.keep(33, null, failure);
      }
    }

    try {
      return (Font) ((CallSite) linker.get()).getTarget().invokeExact(
          receiver,
          argument);
    } catch (Throwable failure) {
      throw CallLinker.pass(failure);
    }
  }
}
