package gnu.trove.linkage;


import gnu.trove.f.b.dX;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ConcurrentModificationException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class eb extends gnu.trove.c.a.J implements gnu.trove.d.H, gnu.trove.iterator.TFloatIterator {
   final dX d;

   public eb(dX owner, gnu.trove.c.a.ab source) {
      super(source);
      this.d = owner;
   }

   @Override
   public float next() {
      return this.a();
   }

   @Override
   public float a() {
      this.b();
      return this.d.v[super.c];
   }

   @Override
   public void remove() {
      if(super.b != site$0(super.a)) {
         throw new ConcurrentModificationException();
      } else {
         try {
            site$1(super.a);
            site$2(this.d, super.c);
         } finally {
            site$3(super.a, false);
         }

         super.b--;
      }
   }

   // decodes the target class, method name and descriptor from the bootstrap argument and links it
   private static Object XA(MethodHandles.Lookup lookup, String name, MethodType type, String data) {
      MethodHandle handle = null;
      Exception failure = null;
      byte state = 0;

      while(state == 0) {
         try {
            state = 2;
            int mixA = 0;
            int mixB = 0;
            int mixC = 0;
            int mixD = 0;
            int[] keys = new int['\u0004'];
            char[] chars = name.toCharArray();
            keys[0] = chars[1] << 16 | chars[0];
            keys[1] = chars[3] << 16 | chars[2];
            keys[2] = chars[5] << 16 | chars[4];
            keys[3] = chars[7] << 16 | chars[6];
            chars = data.toCharArray();
            char[] decoded = chars;
            int length = chars.length;

            for(int index = 0; index < length; ++index) {
               if(index % 8 == 0) {
                  for(int round = 0; round <= 47; ++round) {
                     mixB += mixA + (mixA << 6 ^ mixA >> 8) + (keys[round % 4] + round);
                     mixA += mixB + (mixB << 6 ^ mixB >> 8) + (keys[round % 4] + round);
                     mixD += mixC + (mixC << 6 ^ mixC >> 8) + (keys[round % 4] + round);
                     mixC += mixD + (mixD << 6 ^ mixD >> 8) + (keys[round % 4] + round);
                  }
               }

               switch(index % 8) {
               case 0:
                  decoded[index] = (char)(mixA >> 16 ^ decoded[index]);
                  break;
               case 1:
                  decoded[index] = (char)(mixB ^ decoded[index]);
                  break;
               case 2:
                  decoded[index] = (char)(mixC >> 16 ^ decoded[index]);
                  break;
               case 3:
                  decoded[index] = (char)(mixD ^ decoded[index]);
                  break;
               case 4:
                  decoded[index] = (char)(mixA >> 16 ^ decoded[index]);
                  break;
               case 5:
                  decoded[index] = (char)(mixB ^ decoded[index]);
                  break;
               case 6:
                  decoded[index] = (char)(mixC >> 16 ^ decoded[index]);
                  break;
               case 7:
                  decoded[index] = (char)(mixD ^ decoded[index]);
               }
            }

            Class target = Class.forName(new String(decoded, 2, decoded[1]));
            MethodHandle found;
            switch(decoded[0]) {
            case 184:
               found = lookup.findStatic(target, new String(decoded, decoded[1] + 3, decoded[decoded[1] + 2]), MethodType.fromMethodDescriptorString(new String(decoded, decoded[1] + decoded[decoded[1] + 2] + 3, decoded.length - (decoded[1] + decoded[decoded[1] + 2] + 3)), eb.class.getClassLoader()));
               break;
            default:
               found = lookup.findVirtual(target, new String(decoded, decoded[1] + 3, decoded[decoded[1] + 2]), MethodType.fromMethodDescriptorString(new String(decoded, decoded[1] + decoded[decoded[1] + 2] + 3, decoded.length - (decoded[1] + decoded[decoded[1] + 2] + 3)), eb.class.getClassLoader()));
            }

            handle = found.asType(type);
         } catch (Exception thrown) {
            failure = thrown;
            continue;
         }

         return new ConstantCallSite(handle);
      }

      Exception lastFailure = failure;
      throw new BootstrapMethodError();
   }

   private static int site$0(Object target) {
      Linkage$ linked = (Linkage$)Linkage$.cells.get(0);
      if(linked == null) {
         try {
            linked = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), (LinkageError)null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(0, (Object)null, error);
         }
      }

      try {
         return (int)((CallSite)linked.get()).getTarget().invokeExact(target);
      } catch (Throwable thrown) {
         throw Linkage$.pass(thrown);
      }
   }

   private static MethodHandle handle$0() {
      Linkage$ linked = (Linkage$)Linkage$.cells.get(1);
      if(linked == null) {
         try {
            linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(eb.class, "", type$0()), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage$.keep(1, (Object)null, Linkage$.failure(error));
         } catch (LinkageError error) {
            linked = Linkage$.keep(1, (Object)null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType type$0() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType type$1() {
      Class[] parameters = new Class[]{Object.class};
      return MethodType.methodType(Integer.TYPE, parameters);
   }

   private static void site$1(Object target) {
      Linkage$ linked = (Linkage$)Linkage$.cells.get(2);
      if(linked == null) {
         try {
            linked = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), (LinkageError)null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(2, (Object)null, error);
         }
      }

      try {
         ((CallSite)linked.get()).getTarget().invokeExact(target);
      } catch (Throwable thrown) {
         throw Linkage$.pass(thrown);
      }
   }

   private static MethodType type$2() {
      Class[] parameters = new Class[]{Object.class};
      return MethodType.methodType(Void.TYPE, parameters);
   }

   private static void site$2(Object target, int index) {
      Linkage$ linked = (Linkage$)Linkage$.cells.get(3);
      if(linked == null) {
         try {
            linked = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), (LinkageError)null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(3, (Object)null, error);
         }
      }

      try {
         ((CallSite)linked.get()).getTarget().invokeExact(target, index);
      } catch (Throwable thrown) {
         throw Linkage$.pass(thrown);
      }
   }

   private static MethodType type$3() {
      Class[] parameters = new Class[]{Object.class, Integer.TYPE};
      return MethodType.methodType(Void.TYPE, parameters);
   }

   private static void site$3(Object target, boolean flag) {
      Linkage$ linked = (Linkage$)Linkage$.cells.get(4);
      if(linked == null) {
         try {
            linked = Linkage$.keep(4, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$4(), ""), (LinkageError)null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(4, (Object)null, error);
         }
      }

      try {
         ((CallSite)linked.get()).getTarget().invokeExact(target, flag);
      } catch (Throwable thrown) {
         throw Linkage$.pass(thrown);
      }
   }

   private static MethodType type$4() {
      Class[] parameters = new Class[]{Object.class, Boolean.TYPE};
      return MethodType.methodType(Void.TYPE, parameters);
   }

   private static final class Linkage$ {
      static final AtomicReferenceArray cells = new AtomicReferenceArray(5);
      final Object value;
      final LinkageError error;

      Linkage$(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Linkage$ keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, (Object)null, new Linkage$(value, error));
         return (Linkage$)cells.get(cell);
      }

      Object get() {
         if(this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if(made instanceof CallSite) {
               if(((CallSite)made).getTarget().type().equals(arguments[2])) {
                  return made;
               } else {
                  throw new WrongMethodTypeException();
               }
            } else {
               throw new ClassCastException();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if(bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         if(thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            error = thrown instanceof IllegalAccessException?new IllegalAccessError(thrown.getMessage()):error;
            error = thrown instanceof NoSuchMethodException?new NoSuchMethodError(thrown.getMessage()):error;
            error = thrown instanceof NoSuchFieldException?new NoSuchFieldError(thrown.getMessage()):error;
            error.initCause(thrown.getCause() == null?thrown:thrown.getCause());
            return error;
         }
      }

      // rethrows the throwable unchanged, checked or not
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
