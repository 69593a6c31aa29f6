/*
 * Presents a removal-only int collection view over a storage object it shares with its owner.
 * Reads such as size, contains and array copies are forwarded to the storage through lazily linked
 * call sites. Removal and retain operations either scan the storage's int and state arrays
 * directly or remove through an iterator built over it, and every add method throws
 * UnsupportedOperationException. Each forwarding helper links its site on first use through the
 * bootstrap method, caches the result or the linking error in a fixed slot of a 22-cell atomic
 * array, then invokes the cached target and rethrows whatever it throws unchanged. Cells are
 * filled once by compare-and-set, so concurrent first calls settle on one linkage.
 */
package gnu.trove.f.b;

import gnu.trove.d.Q;
import gnu.trove.g.R;
import gnu.trove.g_2;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;

/**
 * A view over the int entries of the backing hash structure.
 * <p>
 * The view supports element removal (including bulk operations), but does not support {@code add}/{@code addAll} operations.
 */
public class en implements g_2 {

  /**
   * The owner's storage, held by reference rather than copied, so every read and removal here acts
   * on the same entries the owner sees.
   */
  final eg storage;

  /**
   * Protected, so views are created from this package or subclasses; each view wraps one storage
   * for its whole life because the field is final.
   */
  protected en(eg storage) {
    this.storage = storage;
  }

  @Override
  public Q b() {
    // Builds an iterator over the storage, passing the same reference for both constructor
    // arguments; the retain methods remove entries through it.
    return new ek(storage, storage);
  }

  @Override
  public int a() {
    // a() and size() forward the storage to separately linked call sites of the same (Object)int
    // shape, and each site is resolved independently on its first call.
    return  callSite0(storage);
  }

  @Override
  public int size() {
    return  callSite1(storage);
  }

  @Override
  public boolean isEmpty() {
    // Emptiness holds exactly when the linked count comes back as zero.
    return 0 ==  callSite2(storage);
  }

  @Override
  public boolean a(int i) {
    // Membership is delegated, and the boolean is returned as the linked target produces it.
    return  callSite3(storage, i);
  }

  @Override
  public int[] c() {
    // c() and a(int[]) leave the copying to the storage; whether the given array is filled or
    // replaced is decided by the linked target.
    return  callSite4(storage);
  }

  @Override
  public int[] a(int[] ints) {
    return  callSite5(storage, ints);
  }

  @Override
  public boolean b(int i) {
    // Adding single values is refused, so the view can only ever shrink the storage.
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean c(int i) {
    int[] k = storage.v;
    byte[] states = storage.q_2;
    int i1 = k.length;
    // Walks slots from the highest index down to 0, reading the state array at the same position,
    // so that array must be at least as long as the value array.
    while (i1-- > 0) {
      // only occupied slots (neither free nor removed) can hold a matching element
      if (states[i1] != 0 && states[i1] != 2 && (i ==  k[i1])) {
        // Removal is by slot index, and returning at once means at most one slot goes per call.
        // Example: values {5, 9, 5} all occupied; removing 5 clears slot 2 and leaves slot 0.
        callSite6(storage, i1);
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean a(Collection<?> objects) {
    // Returns false at the first element that is not an Integer, null included since instanceof
    // rejects it, or that is not contained. An empty collection gives true.
    for (Object object : objects) {
      if (object instanceof Integer) {
        int k =  callSite7((Integer) object);
        if (!callSite8(storage, k)) {
          return false;
        }
      } else {
        return false;
      }
    }
    return true;
  }

  @Override
  public boolean a(g_2 intCollection) {
    // Stops at the first value from the other collection that this view lacks; an empty source
    // gives true.
    Q iterator = intCollection.b();
    while (iterator.hasNext()) {
      if (!callSite9(storage, iterator.a())) {
        return false;
      }
    }
    return true;
  }

  @Override
  public boolean b(int[] ints) {
    // Same rule over a plain array: an empty array gives true, and a null array throws
    // NullPointerException at the loop.
    for (int i : ints) {
      if (!callSite10(storage, i)) {
        return false;
      }
    }
    return true;
  }

  @Override
  public boolean b(Collection<? extends Integer> integers) {
    // The three bulk-add forms refuse, matching the single-value add.
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean b(g_2 intCollection) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean c(int[] ints) {
    throw new UnsupportedOperationException();
  }

  @Override
  @SuppressWarnings("SuspiciousMethodCalls")
  public boolean c(Collection<?> c) {
    // Keeps only values whose boxed form the given collection contains. Removal goes through the
    // iterator that is walking the entries rather than through the storage directly, and the
    // result is true if at least one value was removed.
    boolean changed = false;
    Q iter = b();
    while (iter.hasNext()) {
      if (!c.contains( callSite11(iter.a()))) {
        iter.remove();
        changed = true;
      }
    }
    return changed;
  }

  @Override
  public boolean c(g_2 c) {
    // Retaining against itself cannot drop anything, so it returns false without a scan.
    if (this ==  c) {
      return false;
    }
    boolean modified = false;
    Q iter = b();
    while (iter.hasNext()) {
      // Membership is checked with the other collection's a(int); each value it rejects is removed
      // in place.
      if (!c.a(iter.a())) {
        iter.remove();
        modified = true;
      }
    }
    return modified;
  }

  @Override
  public boolean d(int[] c) {
    boolean changed = false;
     // The caller's array goes to callSite12 before any lookup, and each live value is then
     // searched with callSite13, where a negative result counts as absent. The array is used in
     // place, so the caller sees whatever callSite12 does to it.
     callSite12(c);
    int[] k = storage.v;
    byte[] b = storage.q_2;
    int i = k.length;
    while (i-- > 0) {
      // Only slots whose state byte is exactly 1 are tested here, whereas c(int) accepts any state
      // other than 0 and 2.
      if ((b[i] == 1)) {
        if ( callSite13(c,  k[i]) < 0) {
           // changed records whether any slot was removed, and it becomes the return value.
           callSite14(storage, i);
          changed = true;
        }
      }
    }
    return changed;
  }

  @Override
  public boolean d(Collection<?> c) {
    boolean changed = false;
    // Unlike a(Collection), non-Integer elements are skipped rather than ending the call. Each
    // Integer runs a full scan through c(int), so the cost grows as elements times slot count.
    for (Object element : c) {
      if (element instanceof Integer && c( callSite15((Integer) element))) {
        changed = true;
      }
    }
    return changed;
  }

  @Override
  public boolean d(g_2 c) {
    // Removing a view from itself empties it through clear() and reports true even when nothing
    // was there.
    if (this ==  c) {
      clear();
      return true;
    }
    boolean changed = false;
    // Iterates the other collection and removes each value through c(int); the result is true if
    // any single removal succeeded.
    Q iter = c.b();
    while (iter.hasNext()) {
      if (c(iter.a())) {
        changed = true;
      }
    }
    return changed;
  }

  @Override
  public boolean e(int[] c) {
    boolean changed = false;
    // Walks the array from its end, and an empty array returns false. A value listed twice is
    // searched twice, and the second search finds nothing if the first removed the only matching
    // slot.
    int i = c.length;
    while (i-- > 0) {
      if (c(c[i])) {
        changed = true;
      }
    }
    return changed;
  }

  @Override
  public void clear() {
     // Clearing is handed entirely to the storage through its own call site.
     callSite16(storage);
  }

  @Override
  public boolean a(R r) {
    // Passes the storage and r to the linked target and returns its boolean unchanged.
    return callSite17(storage, r);
  }

  @Override
  public String toString() {
    // Builds the text in three steps: an opening piece, then each entry appended by an eo built
    // over this view and buf, then a closing piece. buf is shared between the visitor and the
    // closing append, so the order of appends is fixed.
    StringBuilder buf = new StringBuilder(bX$dz.y(""));
    callSite18(storage, new eo(this, buf));
    callSite19(buf, bX$dz.y(""));
    // The builder is turned into the returned String through the last call site.
    return callSite20(buf);
  }

  // Decodes the owner class, method name and descriptor packed into the description and binds a constant call site to that method.
  private static java.lang.Object bootstrap(java.lang.invoke.MethodHandles.Lookup lookup, java.lang.String name, java.lang.invoke.MethodType type, java.lang.String description) {
      java.lang.Exception lastEx = null;
      boolean attempted = false;
      // The body runs once. attempted turns true before any work, so a failure goes to continue,
      // ends the loop and reaches the BootstrapMethodError.
      while (!attempted) {
        java.lang.invoke.MethodHandle target;
        try {
          attempted = true;
          int tmp1 = 0;
          int tmp2 = 0;
          int tmp3 = 0;
          int tmp4 = 0;
          int[] seed = new int[4];
          // The call-site name seeds the key and needs at least eight chars, or the index access
          // fails and surfaces as the error below. Each seed packs two chars, the higher index in
          // the top half: for 'a' at 0 and 'b' at 1, seed[0] is 0x00620061.
          char[] chars = name.toCharArray();
          seed[0] = chars[1] << 16 | chars[0];
          seed[1] = chars[3] << 16 | chars[2];
          seed[2] = chars[5] << 16 | chars[4];
          seed[3] = chars[7] << 16 | chars[6];
          char[] data = description.toCharArray();
          int chrcnt = data.length;
          // Before each group of eight chars the four accumulators advance through 48 mixing
          // rounds using seed[w % 4] + w. Their values carry over between groups, so the chars
          // must be processed in order.
          for (int chridx = 0; chridx < chrcnt; chridx++) {
            if (chridx % 8 == 0) {
              for (int w = 0; w <= 47; w++) {
                tmp2 += tmp1 + ((tmp1 << 6) ^ (tmp1 >> 8)) + (seed[w % 4] + w);
                tmp1 += tmp2 + ((tmp2 << 6) ^ (tmp2 >> 8)) + (seed[w % 4] + w);
                tmp4 += tmp3 + ((tmp3 << 6) ^ (tmp3 >> 8)) + (seed[w % 4] + w);
                tmp3 += tmp4 + ((tmp4 << 6) ^ (tmp4 >> 8)) + (seed[w % 4] + w);
              }
            }
            // Each char is XORed with a 16-bit slice. Positions 0 and 4 use the top half of tmp1,
            // 2 and 6 the top half of tmp3, and 1, 3, 5 and 7 the low halves of tmp2 and tmp4,
            // which the char cast keeps.
            switch (chridx % 8) {
            case 0:
              data[chridx] = (char) ((tmp1 >> 16) ^ data[chridx]);
              break;
            case 1:
              data[chridx] = (char) (tmp2 ^ data[chridx]);
              break;
            case 2:
              data[chridx] = (char) ((tmp3 >> 16) ^ data[chridx]);
              break;
            case 3:
              data[chridx] = (char) (tmp4 ^ data[chridx]);
              break;
            case 4:
              data[chridx] = (char) ((tmp1 >> 16) ^ data[chridx]);
              break;
            case 5:
              data[chridx] = (char) (tmp2 ^ data[chridx]);
              break;
            case 6:
              data[chridx] = (char) ((tmp3 >> 16) ^ data[chridx]);
              break;
            case 7:
              data[chridx] = (char) (tmp4 ^ data[chridx]);
              break;
            default:
              break;
            }
          }

          // The transformed data is read as a layout: data[0] picks the lookup kind, and data[1]
          // is the class name length, with the name starting at index 2. Example: a class name of
          // length 5 fills 2..6, index 7 holds the method name length, and the name starts at 8;
          // with length 3, the descriptor starts at 11 and runs to the end.
          java.lang.Class<?> decl = java.lang.Class.forName(new java.lang.String(data, 2, data[1]));
          // Only 184 selects a static lookup; any other value is resolved as a virtual method of
          // the declaring class.
          switch (data[0]) {
          case 184:
            // Descriptor types are resolved with this class's loader.
            target = lookup.findStatic(decl, new java.lang.String(data, data[1]+3, data[data[1]+2]), java.lang.invoke.MethodType.fromMethodDescriptorString(new java.lang.String(data, data[1]+data[data[1]+2]+3, data.length - (data[1]+data[data[1]+2]+3)), en.class.getClassLoader()));
            break;
          default:
            target = lookup.findVirtual(decl, new java.lang.String(data, data[1]+3, data[data[1]+2]), java.lang.invoke.MethodType.fromMethodDescriptorString(new java.lang.String(data, data[1]+data[data[1]+2]+3, data.length - (data[1]+data[data[1]+2]+3)), en.class.getClassLoader()));
            break;
          }
          // Adapting to the call site's type makes the exact invocations in the helpers match; an
          // impossible conversion throws and is caught like any other failure.
          target = target.asType(type);
        }
        catch (java.lang.Exception lastEx0) {
          lastEx = lastEx0;
          continue;
        }
        // A ConstantCallSite cannot be retargeted, so the linked method stays fixed.
        return new ConstantCallSite(target);
      }
      throw new java.lang.BootstrapMethodError();
  }
  private static int callSite0(java.lang.Object param1) {
    // Cell 0 caches this site. On first use it is linked with the shared bootstrap handle and
    // callType1, and a LinkageError is cached too, so later calls rethrow that same error without
    // linking again.
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
  
    if (linkage == null) {
        try {
            // Two threads may both link on first use; keep lets only the first result into the
            // cell, and both continue with that one.
            linkage = CallSiteLinkage.keep(0,  CallSiteLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", callType1(), ""), null);
        } catch (LinkageError expt) {
            linkage = CallSiteLinkage.keep(0, null, expt);
        }
    }
  
  
    try {
        // invokeExact needs the exact (Object)int shape that linkSite checked against callType1 at
        // link time.
        return (int) ((CallSite) linkage.get()).getTarget().invokeExact(param1);
    } catch (Throwable expt) {
        // Anything the target throws, checked or not, leaves unwrapped through pass.
        throw CallSiteLinkage.<RuntimeException> pass(expt);
    }
  }
  private static java.lang.invoke.MethodHandle bootstrapHandle() {
    // Cell 1 holds the bootstrap handle shared by every site, so after the first lookup, success
    // or failure, it is not looked up again.
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
  
    if (linkage == null) {
        try {
            linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(en.class, "",  bootstrapType()), null);
        } catch (ReflectiveOperationException expt) {
            // A reflective lookup failure is turned into a matching LinkageError by failure and
            // cached like a link failure.
            linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(expt));
        } catch (LinkageError expt) {
            linkage = CallSiteLinkage.keep(1, null, expt);
        }
    }
  
    // Returns the cached handle, or throws the cached error.
    return (java.lang.invoke.MethodHandle) linkage.get();
  }
  private static java.lang.invoke.MethodType bootstrapType() {
    // Bootstrap shape: lookup, name, call type and description string, returning Object.
    Class<?>[] paramTypes = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
    return MethodType.methodType(Object.class, paramTypes);
  }
  private static java.lang.invoke.MethodType callType1() {
    // (Object)int, shared by callSite0, 1, 2, 7 and 15.
    Class<?>[] paramTypes = new Class<?>[] {Object.class};
    return MethodType.methodType(int.class, paramTypes);
  }
  private static int callSite1(java.lang.Object param1) {
    // Same lazy pattern as callSite0 with its own cell. Each site uses the cell one above its
    // index, except site 0, because cell 1 belongs to the bootstrap handle.
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
  
    if (linkage == null) {
        try {
            linkage = CallSiteLinkage.keep(2,  CallSiteLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", callType1(), ""), null);
        } catch (LinkageError expt) {
            linkage = CallSiteLinkage.keep(2, null, expt);
        }
    }
  
  
    try {
        return (int) ((CallSite) linkage.get()).getTarget().invokeExact(param1);
    } catch (Throwable expt) {
        throw CallSiteLinkage.<RuntimeException> pass(expt);
    }
  }
  private static int callSite2(java.lang.Object param1) {
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
  
    if (linkage == null) {
        try {
            linkage = CallSiteLinkage.keep(3,  CallSiteLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", callType1(), ""), null);
        } catch (LinkageError expt) {
            linkage = CallSiteLinkage.keep(3, null, expt);
        }
    }
  
  
    try {
        return (int) ((CallSite) linkage.get()).getTarget().invokeExact(param1);
    } catch (Throwable expt) {
        throw CallSiteLinkage.<RuntimeException> pass(expt);
    }
  }
  private static boolean callSite3(java.lang.Object param1, int param2) {
    // Links with callType2, the (Object,int)boolean shape that callSite8, 9 and 10 also use.
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
  
    if (linkage == null) {
        try {
            linkage = CallSiteLinkage.keep(4,  CallSiteLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", callType2(), ""), null);
        } catch (LinkageError expt) {
            linkage = CallSiteLinkage.keep(4, null, expt);
        }
    }
  
  
    try {
        return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(param1, param2);
    } catch (Throwable expt) {
        throw CallSiteLinkage.<RuntimeException> pass(expt);
    }
  }
  private static java.lang.invoke.MethodType callType2() {
    Class<?>[] paramTypes = new Class<?>[] {Object.class, int.class};
    return MethodType.methodType(boolean.class, paramTypes);
  }
  private static int[] callSite4(java.lang.Object param1) {
    // The array built by the target is returned as is; the cast only checks its type.
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(5);
  
    if (linkage == null) {
        try {
            linkage = CallSiteLinkage.keep(5,  CallSiteLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", callType3(), ""), null);
        } catch (LinkageError expt) {
            linkage = CallSiteLinkage.keep(5, null, expt);
        }
    }
  
  
    try {
        return (int[]) ((CallSite) linkage.get()).getTarget().invokeExact(param1);
    } catch (Throwable expt) {
        throw CallSiteLinkage.<RuntimeException> pass(expt);
    }
  }
  private static java.lang.invoke.MethodType callType3() {
    Class<?>[] paramTypes = new Class<?>[] {Object.class};
    return MethodType.methodType(int[].class, paramTypes);
  }
  private static int[] callSite5(java.lang.Object param1, int[] param2) {
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(6);
  
    if (linkage == null) {
        try {
            linkage = CallSiteLinkage.keep(6,  CallSiteLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", callType4(), ""), null);
        } catch (LinkageError expt) {
            linkage = CallSiteLinkage.keep(6, null, expt);
        }
    }
  
  
    try {
        return (int[]) ((CallSite) linkage.get()).getTarget().invokeExact(param1, param2);
    } catch (Throwable expt) {
        throw CallSiteLinkage.<RuntimeException> pass(expt);
    }
  }
  private static java.lang.invoke.MethodType callType4() {
    Class<?>[] paramTypes = new Class<?>[] {Object.class, int[].class};
    return MethodType.methodType(int[].class, paramTypes);
  }
  private static void callSite6(java.lang.Object param1, int param2) {
    // A void target, so only thrown errors come back to the caller.
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(7);
  
    if (linkage == null) {
        try {
            linkage = CallSiteLinkage.keep(7,  CallSiteLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", callType5(), ""), null);
        } catch (LinkageError expt) {
            linkage = CallSiteLinkage.keep(7, null, expt);
        }
    }
  
  
    try {
        ((CallSite) linkage.get()).getTarget().invokeExact(param1, param2);
    } catch (Throwable expt) {
        throw CallSiteLinkage.<RuntimeException> pass(expt);
    }
  }
  private static java.lang.invoke.MethodType callType5() {
    // (Object,int)void, shared by callSite6 and callSite14.
    Class<?>[] paramTypes = new Class<?>[] {Object.class, int.class};
    return MethodType.methodType(void.class, paramTypes);
  }
  private static int callSite7(java.lang.Object param1) {
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(8);
  
    if (linkage == null) {
        try {
            linkage = CallSiteLinkage.keep(8,  CallSiteLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", callType1(), ""), null);
        } catch (LinkageError expt) {
            linkage = CallSiteLinkage.keep(8, null, expt);
        }
    }
  
  
    try {
        return (int) ((CallSite) linkage.get()).getTarget().invokeExact(param1);
    } catch (Throwable expt) {
        throw CallSiteLinkage.<RuntimeException> pass(expt);
    }
  }
  private static boolean callSite8(java.lang.Object param1, int param2) {
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(9);
  
    if (linkage == null) {
        try {
            linkage = CallSiteLinkage.keep(9,  CallSiteLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", callType2(), ""), null);
        } catch (LinkageError expt) {
            linkage = CallSiteLinkage.keep(9, null, expt);
        }
    }
  
  
    try {
        return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(param1, param2);
    } catch (Throwable expt) {
        throw CallSiteLinkage.<RuntimeException> pass(expt);
    }
  }
  private static boolean callSite9(java.lang.Object param1, int param2) {
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(10);
  
    if (linkage == null) {
        try {
            linkage = CallSiteLinkage.keep(10,  CallSiteLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", callType2(), ""), null);
        } catch (LinkageError expt) {
            linkage = CallSiteLinkage.keep(10, null, expt);
        }
    }
  
  
    try {
        return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(param1, param2);
    } catch (Throwable expt) {
        throw CallSiteLinkage.<RuntimeException> pass(expt);
    }
  }
  private static boolean callSite10(java.lang.Object param1, int param2) {
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(11);
  
    if (linkage == null) {
        try {
            linkage = CallSiteLinkage.keep(11,  CallSiteLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", callType2(), ""), null);
        } catch (LinkageError expt) {
            linkage = CallSiteLinkage.keep(11, null, expt);
        }
    }
  
  
    try {
        return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(param1, param2);
    } catch (Throwable expt) {
        throw CallSiteLinkage.<RuntimeException> pass(expt);
    }
  }
  private static java.lang.Integer callSite11(int param1) {
    // Takes a lone int with no receiver and returns an Integer, which retain against a Collection
    // passes to contains.
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(12);
  
    if (linkage == null) {
        try {
            linkage = CallSiteLinkage.keep(12,  CallSiteLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", callType6(), ""), null);
        } catch (LinkageError expt) {
            linkage = CallSiteLinkage.keep(12, null, expt);
        }
    }
  
  
    try {
        return (java.lang.Integer) ((CallSite) linkage.get()).getTarget().invokeExact(param1);
    } catch (Throwable expt) {
        throw CallSiteLinkage.<RuntimeException> pass(expt);
    }
  }
  private static java.lang.invoke.MethodType callType6() {
    Class<?>[] paramTypes = new Class<?>[] {int.class};
    return MethodType.methodType(java.lang.Integer.class, paramTypes);
  }
  private static void callSite12(int[] param1) {
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(13);
  
    if (linkage == null) {
        try {
            linkage = CallSiteLinkage.keep(13,  CallSiteLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", callType7(), ""), null);
        } catch (LinkageError expt) {
            linkage = CallSiteLinkage.keep(13, null, expt);
        }
    }
  
  
    try {
        ((CallSite) linkage.get()).getTarget().invokeExact(param1);
    } catch (Throwable expt) {
        throw CallSiteLinkage.<RuntimeException> pass(expt);
    }
  }
  private static java.lang.invoke.MethodType callType7() {
    Class<?>[] paramTypes = new Class<?>[] {int[].class};
    return MethodType.methodType(void.class, paramTypes);
  }
  private static int callSite13(int[] param1, int param2) {
    // d(int[]) tests only the sign of the int this returns.
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(14);
  
    if (linkage == null) {
        try {
            linkage = CallSiteLinkage.keep(14,  CallSiteLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", callType8(), ""), null);
        } catch (LinkageError expt) {
            linkage = CallSiteLinkage.keep(14, null, expt);
        }
    }
  
  
    try {
        return (int) ((CallSite) linkage.get()).getTarget().invokeExact(param1, param2);
    } catch (Throwable expt) {
        throw CallSiteLinkage.<RuntimeException> pass(expt);
    }
  }
  private static java.lang.invoke.MethodType callType8() {
    Class<?>[] paramTypes = new Class<?>[] {int[].class, int.class};
    return MethodType.methodType(int.class, paramTypes);
  }
  private static void callSite14(java.lang.Object param1, int param2) {
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(15);
  
    if (linkage == null) {
        try {
            linkage = CallSiteLinkage.keep(15,  CallSiteLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", callType5(), ""), null);
        } catch (LinkageError expt) {
            linkage = CallSiteLinkage.keep(15, null, expt);
        }
    }
  
  
    try {
        ((CallSite) linkage.get()).getTarget().invokeExact(param1, param2);
    } catch (Throwable expt) {
        throw CallSiteLinkage.<RuntimeException> pass(expt);
    }
  }
  private static int callSite15(java.lang.Object param1) {
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(16);
  
    if (linkage == null) {
        try {
            linkage = CallSiteLinkage.keep(16,  CallSiteLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", callType1(), ""), null);
        } catch (LinkageError expt) {
            linkage = CallSiteLinkage.keep(16, null, expt);
        }
    }
  
  
    try {
        return (int) ((CallSite) linkage.get()).getTarget().invokeExact(param1);
    } catch (Throwable expt) {
        throw CallSiteLinkage.<RuntimeException> pass(expt);
    }
  }
  private static void callSite16(java.lang.Object param1) {
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(17);
  
    if (linkage == null) {
        try {
            linkage = CallSiteLinkage.keep(17,  CallSiteLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", callType9(), ""), null);
        } catch (LinkageError expt) {
            linkage = CallSiteLinkage.keep(17, null, expt);
        }
    }
  
  
    try {
        ((CallSite) linkage.get()).getTarget().invokeExact(param1);
    } catch (Throwable expt) {
        throw CallSiteLinkage.<RuntimeException> pass(expt);
    }
  }
  private static java.lang.invoke.MethodType callType9() {
    Class<?>[] paramTypes = new Class<?>[] {Object.class};
    return MethodType.methodType(void.class, paramTypes);
  }
  private static boolean callSite17(java.lang.Object param1, java.lang.Object param2) {
    // callType10, the (Object,Object)boolean shape, serves callSite17 and callSite18; toString
    // ignores callSite18's result.
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(18);
  
    if (linkage == null) {
        try {
            linkage = CallSiteLinkage.keep(18,  CallSiteLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", callType10(), ""), null);
        } catch (LinkageError expt) {
            linkage = CallSiteLinkage.keep(18, null, expt);
        }
    }
  
  
    try {
        return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(param1, param2);
    } catch (Throwable expt) {
        throw CallSiteLinkage.<RuntimeException> pass(expt);
    }
  }
  private static java.lang.invoke.MethodType callType10() {
    Class<?>[] paramTypes = new Class<?>[] {Object.class, Object.class};
    return MethodType.methodType(boolean.class, paramTypes);
  }
  private static boolean callSite18(java.lang.Object param1, java.lang.Object param2) {
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(19);
  
    if (linkage == null) {
        try {
            linkage = CallSiteLinkage.keep(19,  CallSiteLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", callType10(), ""), null);
        } catch (LinkageError expt) {
            linkage = CallSiteLinkage.keep(19, null, expt);
        }
    }
  
  
    try {
        return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(param1, param2);
    } catch (Throwable expt) {
        throw CallSiteLinkage.<RuntimeException> pass(expt);
    }
  }
  private static java.lang.StringBuilder callSite19(java.lang.Object param1, java.lang.Object param2) {
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(20);
  
    if (linkage == null) {
        try {
            linkage = CallSiteLinkage.keep(20,  CallSiteLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", callType11(), ""), null);
        } catch (LinkageError expt) {
            linkage = CallSiteLinkage.keep(20, null, expt);
        }
    }
  
  
    try {
        return (java.lang.StringBuilder) ((CallSite) linkage.get()).getTarget().invokeExact(param1, param2);
    } catch (Throwable expt) {
        throw CallSiteLinkage.<RuntimeException> pass(expt);
    }
  }
  private static java.lang.invoke.MethodType callType11() {
    Class<?>[] paramTypes = new Class<?>[] {Object.class, Object.class};
    return MethodType.methodType(java.lang.StringBuilder.class, paramTypes);
  }
  private static java.lang.String callSite20(java.lang.Object param1) {
    // Cell 21 is the last of the 22 slots in cells.
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(21);
  
    if (linkage == null) {
        try {
            linkage = CallSiteLinkage.keep(21,  CallSiteLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", callType12(), ""), null);
        } catch (LinkageError expt) {
            linkage = CallSiteLinkage.keep(21, null, expt);
        }
    }
  
  
    try {
        return (java.lang.String) ((CallSite) linkage.get()).getTarget().invokeExact(param1);
    } catch (Throwable expt) {
        throw CallSiteLinkage.<RuntimeException> pass(expt);
    }
  }
  private static java.lang.invoke.MethodType callType12() {
    Class<?>[] paramTypes = new Class<?>[] {Object.class};
    return MethodType.methodType(java.lang.String.class, paramTypes);
  }
  // Holds, per cell, either the linked value or the error raised while linking it.
  private static final class CallSiteLinkage {
    /**
     * keep stores the value and error as given, and get prefers the error whenever one is present.
     */
    final Object value;
    final LinkageError error;
    CallSiteLinkage(Object value, LinkageError error) {
        this.value = value;
        this.error = error;
    }
    /**
     * Sized 22: cell 1 for the bootstrap handle and 21 call sites in cells 0 and 2 to 21.
     */
    final static java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(22);
    static CallSiteLinkage keep(int pos, Object value, LinkageError error) {
        // compareAndSet only fills an empty cell, so a losing thread drops its own entry and the
        // next line returns the winner's.
        cells.compareAndSet(pos, null, new CallSiteLinkage(value, error));
        return cells.get(pos);
    }
    Object get() {
        // A cached error is rethrown on every call, not only the first.
        if (error != null) {
            throw error;
        }
        return value;
    }
    static Object linkSite(MethodHandle bootstrap, Object... args) {
        try {
            // args are lookup, name, expected call type and description, so args[2] is the type
            // the target must match.
            final Object result = bootstrap.invokeWithArguments(args);
            // A non-CallSite result, or a target whose type differs from args[2], ends as a
            // BootstrapMethodError wrapping that exception, since the catch below wraps it.
            if (!CallSite.class.isInstance(result)) {
                throw new ClassCastException();

            }
            if (!CallSite.class.cast(result).getTarget().type().equals(args[2])) {
                throw new WrongMethodTypeException();

            }
            return result;
        } catch (Error e) {
            throw e;
        } catch (Throwable t) {
            throw new BootstrapMethodError(t);
        }
    }
    static Object linkConstant(MethodHandle bootstrap, Object... args) {
        try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                throw new BootstrapMethodError();

            }
            return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
        } catch (Error e) {
            throw e;
        } catch (Throwable t) {
            throw new BootstrapMethodError(t);
        }
    }
    static LinkageError failure(ReflectiveOperationException expt) {
        // If the reflective exception already carries a LinkageError cause, that cause is returned
        // as is.
        if (expt.getCause() instanceof LinkageError) {
            return (LinkageError) expt.getCause();
        }
        // IncompatibleClassChangeError is the default, and the checks below replace it by kind: a
        // NoSuchMethodException with message "m" becomes a NoSuchMethodError with "m".
        LinkageError error = new IncompatibleClassChangeError(expt.getMessage());
        if (expt instanceof IllegalAccessException) {
            error = new IllegalAccessError(expt.getMessage());
        }
        if (expt instanceof NoSuchMethodException) {
            error = new NoSuchMethodError(expt.getMessage());
        }
        if (expt instanceof NoSuchFieldException) {
            error = new NoSuchFieldError(expt.getMessage());
        }
        // The cause becomes the original cause when there is one, otherwise the exception itself.
        error.initCause(expt.getCause() == null? expt: expt.getCause());
        return error;
    }
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
        // The cast to T is erased, so t is thrown unchanged whatever its type. The
        // RuntimeException return type lets callers write throw pass(e), and no value is ever
        // returned.
        throw (T) t;
    }
}
}
