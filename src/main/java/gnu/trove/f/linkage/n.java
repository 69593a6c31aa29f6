/*
 * An abstract Set view over the j held in field b. Subclasses supply a for removal and b for
 * membership, and add and addAll are refused. clear, size, isEmpty and the array allocation in
 * toArray go through method handles that are linked lazily rather than called directly. Each site$
 * method takes its call site from a Linkage$ slot and links it on first use through a bootstrap
 * handle of re's signature. The linked site, or the error raised while linking it, is stored once
 * per slot and reused on every later call.
 */
package gnu.trove.f.linkage;

import gnu.trove.f.a.j;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

public abstract class n<E> extends AbstractSet<E> implements Iterable<E>, Set<E> {
   /**
    * Shared by every linked call in this class: clear, size and isEmpty pass it as their only
    * argument.
    */
   final j b;

   public n(j map) {
      this.b = map;
   }

   /**
    * Backs remove(Object): subclasses return true only when the element was present and is now
    * gone.
    */
   public abstract boolean a(E element);

   /**
    * Backs contains(Object): subclasses report membership for the element.
    */
   public abstract boolean b(E element);

   public boolean contains(Object element) {
      // The unchecked cast never fails at runtime because of erasure, so subclasses may receive
      // objects of any type.
      return this.b((E) element);
   }

   public boolean remove(Object element) {
      return this.a((E) element);
   }

   public void clear() {
    site$0((Object)this.b);
   }

   /**
    * The view accepts no new elements; only removal, retention and clearing change it.
    */
   public boolean add(E element) {
      throw new UnsupportedOperationException();
   }

   public int size() {
    return site$1((Object)this.b);
   }

   public Object[] toArray() {
      // Sized from size() up front, so the loop assumes iteration yields exactly that many
      // elements.
      Object[] result = new Object[this.size()];
      int index = 0;

      for(Object element : this) {
         result[index++] = element;
      }

      return result;
   }

   public <T> T[] toArray(T[] array) {
      int size = this.size();
      // A caller's array that is large enough is filled in place; otherwise it is replaced by the
      // result of two linked calls on the array's class and the needed size.
      if (array.length < size) {
         array = (T[])(Object[])site$2((Object)site$3(array.getClass()), size);
      }
      // Held as Object[] so the loop stores elements without a generic cast.
      Object[] target = array;

      int index = 0;

      for(Object element : this) {
         target[index++] = element;
      }

      // One slot past the last element is nulled, as Collection.toArray requires, so callers can
      // find the end; for example size 3 in a length-5 array sets index 3 to null.
      if (array.length > size) {
         array[size] = null;
      }

      return array;
   }

   public boolean isEmpty() {
    return site$4((Object)this.b);
   }

   public boolean addAll(Collection<? extends E> collection) {
      throw new UnsupportedOperationException();
   }

   /**
    * Relies on this view's iterator supporting remove; the result is true if at least one element
    * was dropped.
    */
   public boolean retainAll(Collection<?> collection) {
      boolean changed = false;
      Iterator iterator = this.iterator();

      while(iterator.hasNext()) {
         Object element = iterator.next();
         if (!collection.contains(element)) {
            iterator.remove();
            changed = true;
         }
      }

      return changed;
   }

   // Decodes the encoded descriptor with a key derived from the call-site name and
   // binds the call site to the resulting static or virtual method.
   private static Object re(MethodHandles.Lookup lookup, String name, MethodType type, String descriptor) {
    Exception caught = null;
    byte state = 0;

    while (true) {
      switch (state) {
         case 0:
            try {
               state = 3;
               int mixA = 0;
               int mixB = 0;
               int mixC = 0;
               int mixD = 0;
               int[] key = new int[4];
               char[] nameChars = name.toCharArray();
               // The key packs the first eight characters of the call-site name into four ints,
               // two characters each with the odd one in the high half, so a name shorter than
               // eight characters throws and ends up as BootstrapMethodError.
               key[0] = nameChars[1] << 16 | nameChars[0];
               key[1] = nameChars[3] << 16 | nameChars[2];
               key[2] = nameChars[5] << 16 | nameChars[4];
               key[3] = nameChars[7] << 16 | nameChars[6];
               char[] chars = descriptor.toCharArray();
               int length = chars.length;

               for(int index = 0; index < length; ++index) {
                  // Every eight characters the four mixing words are stirred through 48 more
                  // rounds, so each block of eight uses fresh values that depend on all earlier
                  // rounds.
                  if (index % 8 == 0) {
                     for(int round = 0; round <= 47; ++round) {
                        mixB += mixA + (mixA << 6 ^ mixA >> 8) + (key[round % 4] + round);
                        mixA += mixB + (mixB << 6 ^ mixB >> 8) + (key[round % 4] + round);
                        mixD += mixC + (mixC << 6 ^ mixC >> 8) + (key[round % 4] + round);
                        mixC += mixD + (mixD << 6 ^ mixD >> 8) + (key[round % 4] + round);
                     }
                  }

                  // Positions alternate between the high 16 bits and the low 16 bits of the four
                  // mixing words, each XORed into one character.
                  switch(index % 8) {
                     case 0:
                        chars[index] = (char)(mixA >> 16 ^ chars[index]);
                        break;
                     case 1:
                        chars[index] = (char)(mixB ^ chars[index]);
                        break;
                     case 2:
                        chars[index] = (char)(mixC >> 16 ^ chars[index]);
                        break;
                     case 3:
                        chars[index] = (char)(mixD ^ chars[index]);
                        break;
                     case 4:
                        chars[index] = (char)(mixA >> 16 ^ chars[index]);
                        break;
                     case 5:
                        chars[index] = (char)(mixB ^ chars[index]);
                        break;
                     case 6:
                        chars[index] = (char)(mixC >> 16 ^ chars[index]);
                        break;
                     case 7:
                        chars[index] = (char)(mixD ^ chars[index]);
                  }
               }

               // The decoded layout is a tag at index 0, the owner-name length at index 1 and the
               // owner name from index 2. For an owner length of 5, the name covers indexes 2 to
               // 6, index 7 holds the method-name length and the method name starts at index 8.
               // Everything after the method name is a method descriptor.
               Class owner = Class.forName(new String(chars, 2, chars[1]));
               switch(chars[0]) {
                  // This tag value selects findStatic; every other tag selects findVirtual on the
                  // same owner, name and descriptor.
                  case '\u00b8':
                     // asType adapts the found handle to the call-site type, which Linkage$.site
                     // then checks exactly.
                     return new ConstantCallSite(lookup
                        .findStatic(
                           owner,
                           new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                           MethodType.fromMethodDescriptorString(
                              new String(
                                 chars,
                                 chars[1] + chars[chars[1] + 2] + 3,
                                 chars.length - (chars[1] + chars[chars[1] + 2] + 3)
                              ),
                              n.class.getClassLoader()
                           )
                        )
                        .asType(type));
                  default:
                     return new ConstantCallSite(lookup
                        .findVirtual(
                           owner,
                           new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                           MethodType.fromMethodDescriptorString(
                              new String(
                                 chars,
                                 chars[1] + chars[chars[1] + 2] + 3,
                                 chars.length - (chars[1] + chars[chars[1] + 2] + 3)
                              ),
                              n.class.getClassLoader()
                           )
                        )
                        .asType(type));
               }
            } catch (Exception ex) {
               caught = ex;
               // Any failure while decoding or looking up moves to state 2, which raises
               // BootstrapMethodError.
               state = 2;
            }
            break;
         case 2:
            throw new BootstrapMethodError();
      }
    }
   }

   private static void site$0(Object o) {
    // Slot 0 belongs to this site; a cached error from a failed link is rethrown by cell.get on
    // each call.
    Linkage$ cell = Linkage$.cells.get(0);
    if (cell == null) {
      try {
        cell = Linkage$.keep(0,
          Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
      } catch (LinkageError e) {
        cell = Linkage$.keep(0, null, e);
      }
    }
    // invokeExact needs the handle type to match the (Object)void shape of type$1 exactly, which
    // Linkage$.site has already verified.
    try {
      ((MethodHandle) ((CallSite) cell.get()).getTarget()).invokeExact(o);
    } catch (Throwable t) {
      // Throwables, checked ones included, leave unwrapped through pass.
      throw Linkage$.pass(t);
    }
  }

  private static MethodHandle handle$0() {
    // Slot 1 caches the bootstrap handle shared by all five sites.
    Linkage$ cell = Linkage$.cells.get(1);
    if (cell == null) {
      try {
        cell = Linkage$.keep(1,
          MethodHandles.lookup().findStatic(n.class, "", type$0()), null);
      } catch (ReflectiveOperationException e) {
        // Reflective failures are converted into the matching LinkageError before they are cached.
        cell = Linkage$.keep(1, null, Linkage$.failure(e));
      } catch (LinkageError e) {
        cell = Linkage$.keep(1, null, e);
      }
    }
    return (MethodHandle) cell.get();
  }

  private static MethodType type$0() {
    Class[] a = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
    return MethodType.methodType(Object.class, a);
  }

  private static MethodType type$1() {
    Class[] a = new Class[]{Object.class};
    return MethodType.methodType(void.class, a);
  }

  private static int site$1(Object o) {
    Linkage$ cell = Linkage$.cells.get(2);
    if (cell == null) {
      try {
        cell = Linkage$.keep(2,
          Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
      } catch (LinkageError e) {
        cell = Linkage$.keep(2, null, e);
      }
    }
    try {
      // The (int) cast is part of the exact invocation type and must agree with type$2.
      return (int) ((MethodHandle) ((CallSite) cell.get()).getTarget()).invokeExact(o);
    } catch (Throwable t) {
      throw Linkage$.pass(t);
    }
  }

  private static MethodType type$2() {
    Class[] a = new Class[]{Object.class};
    return MethodType.methodType(int.class, a);
  }

  private static Object site$2(Object o, int n) {
    Linkage$ cell = Linkage$.cells.get(3);
    if (cell == null) {
      try {
        cell = Linkage$.keep(3,
          Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), null);
      } catch (LinkageError e) {
        cell = Linkage$.keep(3, null, e);
      }
    }
    try {
      // Both arguments are passed with their declared static types, Object and int, matching
      // type$3.
      return (Object) ((MethodHandle) ((CallSite) cell.get()).getTarget()).invokeExact(o, n);
    } catch (Throwable t) {
      throw Linkage$.pass(t);
    }
  }

  private static MethodType type$3() {
    Class[] a = new Class[]{Object.class, int.class};
    return MethodType.methodType(Object.class, a);
  }

  private static Class site$3(Object o) {
    Linkage$ cell = Linkage$.cells.get(4);
    if (cell == null) {
      try {
        cell = Linkage$.keep(4,
          Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$4(), ""), null);
      } catch (LinkageError e) {
        cell = Linkage$.keep(4, null, e);
      }
    }
    try {
      // The (Class) cast must match type$4's return type exactly.
      return (Class) ((MethodHandle) ((CallSite) cell.get()).getTarget()).invokeExact(o);
    } catch (Throwable t) {
      throw Linkage$.pass(t);
    }
  }

  private static MethodType type$4() {
    Class[] a = new Class[]{Object.class};
    return MethodType.methodType(Class.class, a);
  }

  private static boolean site$4(Object o) {
    Linkage$ cell = Linkage$.cells.get(5);
    if (cell == null) {
      try {
        cell = Linkage$.keep(5,
          Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$5(), ""), null);
      } catch (LinkageError e) {
        cell = Linkage$.keep(5, null, e);
      }
    }
    try {
      // The (boolean) cast must match type$5's return type exactly.
      return (boolean) ((MethodHandle) ((CallSite) cell.get()).getTarget()).invokeExact(o);
    } catch (Throwable t) {
      throw Linkage$.pass(t);
    }
  }

  private static MethodType type$5() {
    Class[] a = new Class[]{Object.class};
    return MethodType.methodType(boolean.class, a);
  }

  // Caches each linked call site, or the error raised while linking it, once per slot.
  private static final class Linkage$ {
    /**
     * Six slots: indexes 0 and 2 to 5 hold the five call sites, and index 1 holds the bootstrap
     * handle.
     */
    static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray(6);
    final Object value;
    final LinkageError error;

    Linkage$(Object o, LinkageError e) {
      value = o;
      error = e;
    }

    static Linkage$ keep(int n, Object o, LinkageError e) {
      // Only the first value stored in a slot survives; a thread that loses the race gets the
      // winner's cell back.
      cells.compareAndSet(n, null, new Linkage$(o, e));
      return cells.get(n);
    }

    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle h, Object... args) {
      try {
        // args[2] is the requested MethodType, so the linked site's target type must equal it
        // exactly.
        Object o = h.invokeWithArguments(args);
        if (!(o instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) o).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return o;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(MethodHandle h, Object... args) {
      try {
        if (h.type().parameterCount() >= 2 && h.type().parameterType(0) == MethodHandles.Lookup.class) {
          return MethodHandles.identity((Class) args[2]).invoke(h.invokeWithArguments(args));
        } else {
          throw new BootstrapMethodError();
        }
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static LinkageError failure(ReflectiveOperationException e) {
      // A LinkageError already present as the cause is reused directly.
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }
      // Later checks override earlier ones, so the most specific subclass wins and
      // IncompatibleClassChangeError is the fallback.
      LinkageError r = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) {
        r = new IllegalAccessError(e.getMessage());
      }
      if (e instanceof NoSuchMethodException) {
        r = new NoSuchMethodError(e.getMessage());
      }
      if (e instanceof NoSuchFieldException) {
        r = new NoSuchFieldError(e.getMessage());
      }
      // The cause is the original's own cause when it has one, else the reflective exception
      // itself.
      r.initCause(e.getCause() == null ? (Throwable) e : e.getCause());
      return r;
    }

    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      // Erasure makes this cast unchecked, so checked throwables are rethrown without being
      // declared or wrapped; the return type only lets callers write throw.
      throw (T) t;
    }
  }
}
