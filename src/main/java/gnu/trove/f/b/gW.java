package gnu.trove.f.b;

import gnu.trove.e_2;
import gnu.trove.d.y;
import gnu.trove.g.z;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class gW implements e_2 {
   final gP table;
   
   protected gW(gP table) {
      this.table = table;
   }
   
   @Override
   public y b() {
      return new gV(table, table);
   }

   @Override
   public double a() {
      return siteObjectToDouble(table);
   }

   @Override
   public int size() {
      return siteSizeOf(table);
   }

   @Override
   public boolean isEmpty() {
      return 0 == siteIsEmptyOf(table);
   }

   @Override
   public boolean a(double entry) {
      return siteContainsDouble(table, entry);
   }

   @Override
   public double[] c() {
      return (double[]) siteToDoubleArray(table);
   }

   @Override
   public double[] a(double[] dest) {
      return (double[]) siteToDoubleArrayInto(table, dest);
   }

   @Override
   public boolean b(double entry) {
      throw new UnsupportedOperationException();
   }

   @Override
   public boolean c(double entry) {
      final double[] values = table.v;
      final byte[] states = table.q_2;
      int idx = values.length;
      while (idx-- > 0) {
         if (states[idx] == 0) continue;
         if (states[idx] == 2) continue;
         if (entry == values[idx]) {
            siteRemoveAt(table, idx);
            return true;
         }
      }
      return false;
   }

   @Override
   public boolean a(Collection<?> collection) {
      for (Object obj : collection) {
         if (obj instanceof Double) {
            double val = siteUnboxDouble((Double) obj);
            if (!siteAddDoubleFromCollection(table, val)) return false;
         } else {
            return false;
         }
      }
      return true;
   }

   @Override
   public boolean a(e_2 other) {
      y i = other.b();
      while (i.hasNext()) {
         if (!siteAddDoubleFromSet(table, i.a())) return false;
      }
      return true;
   }

   @Override
   public boolean b(double[] values) {
      for (double val : values) {
         if (!siteAddDoubleFromArray(table, val)) return false;
      }
      return true;
   }

   @Override
   public boolean b(Collection<? extends Double> collection) {
      throw new UnsupportedOperationException();
   }

   @Override
   public boolean b(e_2 other) {
      throw new UnsupportedOperationException();
   }

   @Override
   public boolean c(double[] array) {
      throw new UnsupportedOperationException();
   }

   @Override
   public boolean c(Collection<?> collection) {
      boolean flag = false;
      y i = b();
      while (i.hasNext()) {
         Double boxed = siteBoxDouble(i.a());
         if (!collection.contains(boxed)) {
            i.remove();
            flag = true;
         }
      }
      return flag;
   }

   @Override
   public boolean c(e_2 other) {
      if (this == other) return false;
      boolean flag = false;
      y i = b();
      while (i.hasNext()) {
         if (!other.a(i.a())) {
            i.remove();
            flag = true;
         }
      }
      return flag;
   }

   @Override
   public boolean d(double[] values) {
      siteSortDoubles(values);
      boolean flag = false;
      final double[] table1 = table.v;
      final byte[] states = table.q_2;
      int idx = table1.length;
      while (idx-- > 0) {
         if (states[idx] == 1) {
            if (siteBinarySearchDouble(values, table1[idx])<0) {
               siteRemoveAtIndex(table, idx);
               flag = true;
            }
         }
      }
      return flag;
   }

   @Override
   public boolean d(Collection<?> collection) {
      boolean flag = false;
      for (Object obj : collection) {
         if (obj instanceof Double) {
            if (c(siteUnboxDoubleAgain((Double) obj))) {
               flag = true;
            }
         }
      }
      return flag;
   }

   @Override
   public boolean d(e_2 other) {
      if (this == other) {
         clear();
         return true;
      }
      boolean flag = false;
      y i = other.b();
      while (i.hasNext()) {
         if (c(i.a())) flag = true;
      }
      return flag;
   }

   @Override
   public boolean e(double[] values) {
      boolean flag = false;
      int i = values.length;
      while (i-- > 0) {
         if (c(values[i])) flag = true;
      }
      return flag;
   }

   @Override
   public void clear() {
      siteClearTable(table);
   }

   @Override
   public boolean a(z consumer) {
      return siteForEachWith(table, consumer);
   }

   @Override
   public String toString() {
      StringBuilder buf = new StringBuilder(bX$dz.y(""));
      
      siteForEachWithAppender(table, new gX(this, buf));
      siteAppendText(buf, bX$dz.y(""));
      
      return siteBuilderToString(buf);
   }
   
   
   
   
   /**
    * Bootstrap method for the call sites of this class: decodes the member reference held in the
    * second string, using a key taken from the first, and links a constant call site to it.
    */
   private static Object bootstrap(MethodHandles.Lookup lookup, String argument1, MethodType type, String argument2) {
      Exception failure = null;
      for (int phase = 0; phase == 0;) {
         try {
            phase=2;
            
            int x1, x2, x3, x4;
            x1 = x2 = x3 = x4 = 0;
            int[] mask = new int[4];
            // the first string supplies the key
            char[] xor1 = argument1.toCharArray();
            mask[0] = xor1[1] << 16 | xor1[0];
            mask[1] = xor1[3] << 16 | xor1[2];
            mask[2] = xor1[5] << 16 | xor1[4];
            mask[3] = xor1[7] << 16 | xor1[6];
            // the second string holds the encoded member reference
            char[] buffer = argument2.toCharArray();
            for (int c = 0, z = buffer.length; c < z; c++) {
               if (c%8==0) {
                  // refill the key words every eight characters
                  for (int i = 0; i <= 47; i++) {
                     x2 += x1 + (x1 << 6 ^ x1 >> 8) + (mask[i % 4] + i);
                     x1 += x2 + (x2 << 6 ^ x2 >> 8) + (mask[i % 4] + i);
                     x4 += x3 + (x3 << 6 ^ x3 >> 8) + (mask[i % 4] + i);
                     x3 += x4 + (x4 << 6 ^ x4 >> 8) + (mask[i % 4] + i);
                  }
               }
               switch(c % 8){
                  case 0: buffer[c] ^= x1 >> 16; break;
                  case 1: buffer[c] ^= x2; break;
                  case 2: buffer[c] ^= x3 >> 16; break;
                  case 3: buffer[c] ^= x4; break;
                  case 4: buffer[c] ^= x1 >> 16; break;
                  case 5: buffer[c] ^= x2; break;
                  case 6: buffer[c] ^= x3 >> 16; break;
                  case 7: buffer[c] ^= x4; break;
                  default: break;
               }
            }
            
            // [0] is the invoke-kind constant
            int k = buffer[0];
            // [1] is owner length
            int y = buffer[1];
            // [2..] is owner string
            String ow = new String( buffer, 2, y );;
            
            MethodHandle target;
            Class<?> owner = Class.forName(ow);
            
            switch (k) {
               default:
                  // virtual method
                  // [2+y] is member length
                  int z = buffer[2+y];
                  // [3+y..] is member name
                  String mn = new String( buffer, 2+y+1, z );
                  // the rest is the method descriptor
                  MethodType mt = MethodType.fromMethodDescriptorString(new String( buffer, 2+y+z+1, buffer.length-(2+y+z+1) ), gW.class.getClassLoader());
                  target = lookup.findVirtual(owner, mn, mt);
                  break;
               case 184: // H_INVOKESTATIC
                  // [2+y] is member length
                  int v = buffer[2+y];
                  // [3+y..] is member name
                  String mu = new String( buffer, 2+y+1, v );
                  // the rest is the method descriptor
                  MethodType mx = MethodType.fromMethodDescriptorString(new String( buffer, 2+y+v+1, buffer.length-(2+y+v+1) ), gW.class.getClassLoader());
                  target = lookup.findStatic(owner, mu, mx);
                  break;
            }
            
            // adapt the handle to the call site's type
            CallSite site = new ConstantCallSite(target.asType(type));
            return site;
         }catch(Exception x){
            failure = x;
         }
      }
      throw new BootstrapMethodError();
   }
   
   private static double siteObjectToDouble(Object argument1) {
      CallSiteLinker linker = CallSiteLinker.cells.get(0);
      // cache should only contain one CallSite/LinkageError
      if (linker==null) {
         try {
            // parameters are identical to those passed to the method handle 
            linker = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToDoubleType(), ""), null);
         } catch(LinkageError x){
            linker = CallSiteLinker.keep(0, null, x);
         }
      }
      try {
         // parameters are identical to those passed to the method handle
         return (double) ((CallSite) linker.get()).getTarget().invokeExact(argument1);
      } catch(Throwable x){
         throw CallSiteLinker.<RuntimeException>pass(x);
      }
   }
   
   private static MethodHandle bootstrapHandle(){
      CallSiteLinker linker = CallSiteLinker.cells.get(1);
      if(linker==null){
         try {
            // parameters are identical to the static bootstrap shim
            linker = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(gW.class, "", bootstrapType()), null);
         } catch(ReflectiveOperationException x){
            linker = CallSiteLinker.keep(1, null, CallSiteLinker.failure(x));
         } catch(LinkageError x){
            linker = CallSiteLinker.keep(1, null, x);
         }
      }
      return (MethodHandle) linker.get();
   }
   
   private static MethodType bootstrapType(){
      return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class, String.class);
   }
   
   private static MethodType objectToDoubleType(){
      return MethodType.methodType(double.class, Object.class);
   }
   
   private static int siteSizeOf(Object argument1) {
      CallSiteLinker linker = CallSiteLinker.cells.get(2);
      // cache should only contain one CallSite/LinkageError
      if (linker==null) {
         try {
            // parameters are identical to those passed to the method handle 
            linker = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToIntType(), ""), null);
         } catch(LinkageError x){
            linker = CallSiteLinker.keep(2, null, x);
         }
      }
      try {
         // parameters are identical to those passed to the method handle
         return (int) ((CallSite) linker.get()).getTarget().invokeExact(argument1);
      } catch(Throwable x){
         throw CallSiteLinker.<RuntimeException>pass(x);
      }
   }
   
   private static MethodType objectToIntType(){
      return MethodType.methodType(int.class, Object.class);
   }
   
   private static int siteIsEmptyOf(Object argument1) {
      CallSiteLinker linker = CallSiteLinker.cells.get(3);
      // cache should only contain one CallSite/LinkageError
      if (linker==null) {
         try {
            // parameters are identical to those passed to the method handle 
            linker = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToIntType(), ""), null);
         } catch(LinkageError x){
            linker = CallSiteLinker.keep(3, null, x);
         }
      }
      try {
         // parameters are identical to those passed to the method handle
         return (int) ((CallSite) linker.get()).getTarget().invokeExact(argument1);
      } catch(Throwable x){
         throw CallSiteLinker.<RuntimeException>pass(x);
      }
   }
   
   private static boolean siteContainsDouble(Object argument1, double argument2) {
      CallSiteLinker linker = CallSiteLinker.cells.get(4);
      // cache should only contain one CallSite/LinkageError
      if (linker==null) {
         try {
            // parameters are identical to those passed to the method handle 
            linker = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectDoubleToBooleanType(), ""), null);
         } catch(LinkageError x){
            linker = CallSiteLinker.keep(4, null, x);
         }
      }
      try {
         // parameters are identical to those passed to the method handle
         return (boolean) ((CallSite) linker.get()).getTarget().invokeExact(argument1, argument2);
      } catch(Throwable x){
         throw CallSiteLinker.<RuntimeException>pass(x);
      }
   }
   
   private static MethodType objectDoubleToBooleanType(){
      return MethodType.methodType(boolean.class, Object.class, double.class);
   }
   
   private static double[] siteToDoubleArray(Object argument1) {
      CallSiteLinker linker = CallSiteLinker.cells.get(5);
      // cache should only contain one CallSite/LinkageError
      if (linker==null) {
         try {
            // parameters are identical to those passed to the method handle 
            linker = CallSiteLinker.keep(5, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToDoubleArrayType(), ""), null);
         } catch(LinkageError x){
            linker = CallSiteLinker.keep(5, null, x);
         }
      }
      try {
         // parameters are identical to those passed to the method handle
         return (double[]) ((CallSite) linker.get()).getTarget().invokeExact(argument1);
      } catch(Throwable x){
         throw CallSiteLinker.<RuntimeException>pass(x);
      }
   }
   
   private static MethodType objectToDoubleArrayType(){
      return MethodType.methodType(double[].class, Object.class);
   }
   
   private static double[] siteToDoubleArrayInto(Object argument1, double[] argument2) {
      CallSiteLinker linker = CallSiteLinker.cells.get(6);
      // cache should only contain one CallSite/LinkageError
      if (linker==null) {
         try {
            // parameters are identical to those passed to the method handle 
            linker = CallSiteLinker.keep(6, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectDoubleArrayToDoubleArrayType(), ""), null);
         } catch(LinkageError x){
            linker = CallSiteLinker.keep(6, null, x);
         }
      }
      try {
         // parameters are identical to those passed to the method handle
         return (double[]) ((CallSite) linker.get()).getTarget().invokeExact(argument1, argument2);
      } catch(Throwable x){
         throw CallSiteLinker.<RuntimeException>pass(x);
      }
   }
   
   private static MethodType objectDoubleArrayToDoubleArrayType(){
      return MethodType.methodType(double[].class, Object.class, double[].class);
   }
   
   private static void siteRemoveAt(Object argument1, int argument2) {
      CallSiteLinker linker = CallSiteLinker.cells.get(7);
      // cache should only contain one CallSite/LinkageError
      if (linker==null) {
         try {
            // parameters are identical to those passed to the method handle 
            linker = CallSiteLinker.keep(7, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectIntToVoidType(), ""), null);
         } catch(LinkageError x){
            linker = CallSiteLinker.keep(7, null, x);
         }
      }
      try {
         // parameters are identical to those passed to the method handle
         ((CallSite) linker.get()).getTarget().invokeExact(argument1, argument2);
      } catch(Throwable x){
         throw CallSiteLinker.<RuntimeException>pass(x);
      }
   }
   
   private static MethodType objectIntToVoidType(){
      return MethodType.methodType(void.class, Object.class, int.class);
   }
   
   private static double siteUnboxDouble(Object argument1) {
      CallSiteLinker linker = CallSiteLinker.cells.get(8);
      // cache should only contain one CallSite/LinkageError
      if (linker==null) {
         try {
            // parameters are identical to those passed to the method handle 
            linker = CallSiteLinker.keep(8, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToDoubleType(), ""), null);
         } catch(LinkageError x){
            linker = CallSiteLinker.keep(8, null, x);
         }
      }
      try {
         // parameters are identical to those passed to the method handle
         return (double) ((CallSite) linker.get()).getTarget().invokeExact(argument1);
      } catch(Throwable x){
         throw CallSiteLinker.<RuntimeException>pass(x);
      }
   }
   
   private static boolean siteAddDoubleFromCollection(Object argument1, double argument2) {
      CallSiteLinker linker = CallSiteLinker.cells.get(9);
      // cache should only contain one CallSite/LinkageError
      if (linker==null) {
         try {
            // parameters are identical to those passed to the method handle 
            linker = CallSiteLinker.keep(9, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectDoubleToBooleanType(), ""), null);
         } catch(LinkageError x){
            linker = CallSiteLinker.keep(9, null, x);
         }
      }
      try {
         // parameters are identical to those passed to the method handle
         return (boolean) ((CallSite) linker.get()).getTarget().invokeExact(argument1, argument2);
      } catch(Throwable x){
         throw CallSiteLinker.<RuntimeException>pass(x);
      }
   }
   
   private static boolean siteAddDoubleFromSet(Object argument1, double argument2) {
      CallSiteLinker linker = CallSiteLinker.cells.get(10);
      // cache should only contain one CallSite/LinkageError
      if (linker==null) {
         try {
            // parameters are identical to those passed to the method handle 
            linker = CallSiteLinker.keep(10, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectDoubleToBooleanType(), ""), null);
         } catch(LinkageError x){
            linker = CallSiteLinker.keep(10, null, x);
         }
      }
      try {
         // parameters are identical to those passed to the method handle
         return (boolean) ((CallSite) linker.get()).getTarget().invokeExact(argument1, argument2);
      } catch(Throwable x){
         throw CallSiteLinker.<RuntimeException>pass(x);
      }
   }
   
   private static boolean siteAddDoubleFromArray(Object argument1, double argument2) {
      CallSiteLinker linker = CallSiteLinker.cells.get(11);
      // cache should only contain one CallSite/LinkageError
      if (linker==null) {
         try {
            // parameters are identical to those passed to the method handle 
            linker = CallSiteLinker.keep(11, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectDoubleToBooleanType(), ""), null);
         } catch(LinkageError x){
            linker = CallSiteLinker.keep(11, null, x);
         }
      }
      try {
         // parameters are identical to those passed to the method handle
         return (boolean) ((CallSite) linker.get()).getTarget().invokeExact(argument1, argument2);
      } catch(Throwable x){
         throw CallSiteLinker.<RuntimeException>pass(x);
      }
   }
   
   private static Double siteBoxDouble(double argument1) {
      CallSiteLinker linker = CallSiteLinker.cells.get(12);
      // cache should only contain one CallSite/LinkageError
      if (linker==null) {
         try {
            // parameters are identical to those passed to the method handle 
            linker = CallSiteLinker.keep(12, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", doubleToDoubleBoxType(), ""), null);
         } catch(LinkageError x){
            linker = CallSiteLinker.keep(12, null, x);
         }
      }
      try {
         // parameters are identical to those passed to the method handle
         return (Double) ((CallSite) linker.get()).getTarget().invokeExact(argument1);
      } catch(Throwable x){
         throw CallSiteLinker.<RuntimeException>pass(x);
      }
   }
   
   private static MethodType doubleToDoubleBoxType(){
      return MethodType.methodType(Double.class, double.class);
   }
   
   private static void siteSortDoubles(double[] argument1) {
      CallSiteLinker linker = CallSiteLinker.cells.get(13);
      // cache should only contain one CallSite/LinkageError
      if (linker==null) {
         try {
            // parameters are identical to those passed to the method handle 
            linker = CallSiteLinker.keep(13, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", doubleArrayToVoidType(), ""), null);
         } catch(LinkageError x){
            linker = CallSiteLinker.keep(13, null, x);
         }
      }
      try {
         // parameters are identical to those passed to the method handle
         ((CallSite) linker.get()).getTarget().invokeExact(argument1);
      } catch(Throwable x){
         throw CallSiteLinker.<RuntimeException>pass(x);
      }
   }
   
   private static MethodType doubleArrayToVoidType(){
      return MethodType.methodType(void.class, double[].class);
   }
   
   private static int siteBinarySearchDouble(double[] argument1, double argument2) {
      CallSiteLinker linker = CallSiteLinker.cells.get(14);
      // cache should only contain one CallSite/LinkageError
      if (linker==null) {
         try {
            // parameters are identical to those passed to the method handle 
            linker = CallSiteLinker.keep(14, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", doubleArrayDoubleToIntType(), ""), null);
         } catch(LinkageError x){
            linker = CallSiteLinker.keep(14, null, x);
         }
      }
      try {
         // parameters are identical to those passed to the method handle
         return (int) ((CallSite) linker.get()).getTarget().invokeExact(argument1, argument2);
      } catch(Throwable x){
         throw CallSiteLinker.<RuntimeException>pass(x);
      }
   }
   
   private static MethodType doubleArrayDoubleToIntType(){
      return MethodType.methodType(int.class, double[].class, double.class);
   }
   
   private static void siteRemoveAtIndex(Object argument1, int argument2) {
      CallSiteLinker linker = CallSiteLinker.cells.get(15);
      // cache should only contain one CallSite/LinkageError
      if (linker==null) {
         try {
            // parameters are identical to those passed to the method handle 
            linker = CallSiteLinker.keep(15, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectIntToVoidType(), ""), null);
         } catch(LinkageError x){
            linker = CallSiteLinker.keep(15, null, x);
         }
      }
      try {
         // parameters are identical to those passed to the method handle
         ((CallSite) linker.get()).getTarget().invokeExact(argument1, argument2);
      } catch(Throwable x){
         throw CallSiteLinker.<RuntimeException>pass(x);
      }
   }
   
   private static double siteUnboxDoubleAgain(Object argument1) {
      CallSiteLinker linker = CallSiteLinker.cells.get(16);
      // cache should only contain one CallSite/LinkageError
      if (linker==null) {
         try {
            // parameters are identical to those passed to the method handle 
            linker = CallSiteLinker.keep(16, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToDoubleType(), ""), null);
         } catch(LinkageError x){
            linker = CallSiteLinker.keep(16, null, x);
         }
      }
      try {
         // parameters are identical to those passed to the method handle
         return (double) ((CallSite) linker.get()).getTarget().invokeExact(argument1);
      } catch(Throwable x){
         throw CallSiteLinker.<RuntimeException>pass(x);
      }
   }
   
   private static void siteClearTable(Object argument1) {
      CallSiteLinker linker = CallSiteLinker.cells.get(17);
      // cache should only contain one CallSite/LinkageError
      if (linker==null) {
         try {
            // parameters are identical to those passed to the method handle 
            linker = CallSiteLinker.keep(17, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToVoidType(), ""), null);
         } catch(LinkageError x){
            linker = CallSiteLinker.keep(17, null, x);
         }
      }
      try {
         // parameters are identical to those passed to the method handle
         ((CallSite) linker.get()).getTarget().invokeExact(argument1);
      } catch(Throwable x){
         throw CallSiteLinker.<RuntimeException>pass(x);
      }
   }
   
   private static MethodType objectToVoidType(){
      return MethodType.methodType(void.class, Object.class);
   }
   
   private static boolean siteForEachWith(Object argument1, Object argument2) {
      CallSiteLinker linker = CallSiteLinker.cells.get(18);
      // cache should only contain one CallSite/LinkageError
      if (linker==null) {
         try {
            // parameters are identical to those passed to the method handle 
            linker = CallSiteLinker.keep(18, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectPairToBooleanType(), ""), null);
         } catch(LinkageError x){
            linker = CallSiteLinker.keep(18, null, x);
         }
      }
      try {
         // parameters are identical to those passed to the method handle
         return (boolean) ((CallSite) linker.get()).getTarget().invokeExact(argument1, argument2);
      } catch(Throwable x){
         throw CallSiteLinker.<RuntimeException>pass(x);
      }
   }
   
   private static MethodType objectPairToBooleanType(){
      return MethodType.methodType(boolean.class, Object.class, Object.class);
   }
   
   private static boolean siteForEachWithAppender(Object argument1, Object argument2) {
      CallSiteLinker linker = CallSiteLinker.cells.get(19);
      // cache should only contain one CallSite/LinkageError
      if (linker==null) {
         try {
            // parameters are identical to those passed to the method handle 
            linker = CallSiteLinker.keep(19, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectPairToBooleanType(), ""), null);
         } catch(LinkageError x){
            linker = CallSiteLinker.keep(19, null, x);
         }
      }
      try {
         // parameters are identical to those passed to the method handle
         return (boolean) ((CallSite) linker.get()).getTarget().invokeExact(argument1, argument2);
      } catch(Throwable x){
         throw CallSiteLinker.<RuntimeException>pass(x);
      }
   }
   
   private static StringBuilder siteAppendText(Object argument1, Object argument2) {
      CallSiteLinker linker = CallSiteLinker.cells.get(20);
      // cache should only contain one CallSite/LinkageError
      if (linker==null) {
         try {
            // parameters are identical to those passed to the method handle 
            linker = CallSiteLinker.keep(20, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectPairToBuilderType(), ""), null);
         } catch(LinkageError x){
            linker = CallSiteLinker.keep(20, null, x);
         }
      }
      try {
         // parameters are identical to those passed to the method handle
         return (StringBuilder) ((CallSite) linker.get()).getTarget().invokeExact(argument1, argument2);
      } catch(Throwable x){
         throw CallSiteLinker.<RuntimeException>pass(x);
      }
   }
   
   private static MethodType objectPairToBuilderType(){
      return MethodType.methodType(StringBuilder.class, Object.class, Object.class);
   }
   
   private static String siteBuilderToString(Object argument1) {
      CallSiteLinker linker = CallSiteLinker.cells.get(21);
      // cache should only contain one CallSite/LinkageError
      if (linker==null) {
         try {
            // parameters are identical to those passed to the method handle 
            linker = CallSiteLinker.keep(21, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToStringType(), ""), null);
         } catch(LinkageError x){
            linker = CallSiteLinker.keep(21, null, x);
         }
      }
      try {
         // parameters are identical to those passed to the method handle
         return (String) ((CallSite) linker.get()).getTarget().invokeExact(argument1);
      } catch(Throwable x){
         throw CallSiteLinker.<RuntimeException>pass(x);
      }
   }
   
   private static MethodType objectToStringType(){
      return MethodType.methodType(String.class, Object.class);
   }
   
   
   
   
   // per-slot cache of linked call sites or the linkage errors they failed with
   private static final class CallSiteLinker {
      static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray(22);
      final Object value;
      final LinkageError error;
      CallSiteLinker(Object value, LinkageError error){
         this.value = value;
         this.error = error;
      }
      static CallSiteLinker keep(int id, Object value, LinkageError error){
         cells.compareAndSet(id, null, new CallSiteLinker(value, error));
          return cells.get(id);
      }
      Object get() {
         if(error!=null) throw error;
         return value;
      }
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object call = bootstrap.invokeWithArguments(arguments);
            if(!(call instanceof CallSite)) throw new ClassCastException();
            if(!(((CallSite) call).getTarget().type().equals(arguments[2]))) throw new WrongMethodTypeException();
            return call;
         } catch(Error x){
            throw x;
         } catch(Throwable y){
            throw new BootstrapMethodError(y);
         }
      }
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if(bootstrap.type().parameterCount()<2 || bootstrap.type().parameterType(0)!=MethodHandles.Lookup.class){
               throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
         } catch(Error x){
            throw x;
         } catch(Throwable y){
            throw new BootstrapMethodError(y);
         }
      }
      static LinkageError failure(ReflectiveOperationException x){
         if(x.getCause() instanceof LinkageError) return (LinkageError) x.getCause();
         LinkageError y = new IncompatibleClassChangeError(x.getMessage());
         if(x instanceof IllegalAccessException) y = new IllegalAccessError(x.getMessage());
         if(x instanceof NoSuchMethodException) y = new NoSuchMethodError(x.getMessage());
         if(x instanceof NoSuchFieldException) y = new NoSuchFieldError(x.getMessage());
         y.initCause(x.getCause() == null ? x : x.getCause());
         return y;
      }
      @SuppressWarnings("unchecked")
      static <T extends Throwable> RuntimeException pass(Throwable x) throws T {
         throw (T) x;
      }
   }
   
}
