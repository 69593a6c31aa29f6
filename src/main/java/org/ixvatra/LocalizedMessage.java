/*
 * Holds a resource key plus arguments and turns them into text for a locale through three helper
 * calls: fetch a bundle from the source and locale, fetch the string for the key, then format that
 * string with the arguments. None of the helpers calls its target directly. On first use each one
 * asks the private bootstrap method for a call site, stores the outcome in one of five shared
 * Linkage cells, and from then on invokes the cached site's target. The bootstrap derives a key
 * from its name argument, decodes its constant argument, and resolves a static or virtual method
 * handle from the decoded owner class, method name and descriptor. A linking failure is cached as
 * well, so later calls rethrow the same error instead of linking again.
 */
package org.ixvatra;

import java.io.Serializable;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * A message key with optional formatting arguments. The message text is
 * resolved from a resource bundle for a given locale at the time it is needed.
 */
public class LocalizedMessage implements Serializable {
  
  /**
   * Passed unchanged as the first argument of the bundle lookup in format.
   */
  private final ClassBundleCache bundleSource;
  private final String key;
  /**
   * Holds only null, Serializable values, or the toString text of arguments that are not
   * Serializable, so this array itself contains nothing unserializable.
   */
  private final Serializable[] args;
  
  public LocalizedMessage(ClassBundleCache bundleSource, String key, Object... args) {
    
    this.bundleSource = bundleSource;
    this.key = key;
    
    // A fresh array is filled rather than keeping the varargs array, so later changes to the
    // caller's array do not show here.
    this.args = new Serializable[args.length];
    for (int i=0; i<args.length; ++i) {
      // For example, an Integer argument is stored as is, while a plain Object argument is
      // replaced by its toString result.
      if (args[i] == null || args[i] instanceof Serializable) {
        this.args[i] = (Serializable) args[i];
      } else {
        this.args[i] = args[i].toString();
      }
    }
    
  }
  
  /**
   * Chains bundleLookup, lookupString and formatMessage, each result feeding the next; a failure
   * in any step propagates unchanged through Linkage.pass.
   */
  public String format(Locale locale) {
    Object bundle = bundleLookup(bundleSource, locale);
    Object text = lookupString(bundle, key);
    return formatMessage(text, args);
  }
  
  @Override
  public String toString() {
    // The locale comes from currentLocale, which is itself resolved through a linked call site, so
    // toString can throw the same linking errors as format.
    return format(currentLocale());
  }
  
  /**
   * Bootstrap invoked by Linkage.site; on success it returns a ConstantCallSite whose target has
   * been adapted to the requested type.
   */
  @SuppressWarnings("unused")
  private static Object bootstrap(
      MethodHandles.Lookup lookup, String name, MethodType type, String constant) {
    
    // The loop body runs once: attempted is set before any work, so the continue in the catch ends
    // the loop and reaches the BootstrapMethodError below.
    boolean attempted = false;
    
    while (!attempted) {
      MethodHandle target;
      try {
        
        // a failed attempt is not retried
        attempted = true;
        
        // state words of the key stream
        int s0 = 0, s1 = 0, s2 = 0, s3 = 0;
        // key taken from the first eight characters of the name
        int[] secretKey = new int[4];
        char[] nameChars = name.toCharArray();
        // Each key word packs two name characters, with the higher index in the upper 16 bits; for
        // example, characters 0x0041 and 0x0042 give 0x00420041.
        secretKey[0] = nameChars[1] << 16 | nameChars[0];
        secretKey[1] = nameChars[3] << 16 | nameChars[2];
        secretKey[2] = nameChars[5] << 16 | nameChars[4];
        secretKey[3] = nameChars[7] << 16 | nameChars[6];
        
        // decode the constant in place, refreshing the state every eight characters
        char[] constantChars = constant.toCharArray();
        int length = constantChars.length;
        for (int i = 0; i < length; i++) {
          // Before characters 0, 8, 16 and so on, the state runs 48 more mixing rounds, continuing
          // from its previous values rather than restarting, so each block of eight characters
          // uses new state words.
          if (i % 8 == 0) {
            for (int round = 0; round <= 47; round++) {
              // Sums wrap silently in int arithmetic, and each round adds key word round % 4 plus
              // the round number.
              s1 += s0 + (s0 << 6 ^ s0 >> 8) + (secretKey[round % 4] + round);
              s0 += s1 + (s1 << 6 ^ s1 >> 8) + (secretKey[round % 4] + round);
              s3 += s2 + (s2 << 6 ^ s2 >> 8) + (secretKey[round % 4] + round);
              s2 += s3 + (s3 << 6 ^ s3 >> 8) + (secretKey[round % 4] + round);
            }
          }
          
          // Cases 0, 2, 4 and 6 XOR with the upper 16 bits of s0 or s2; cases 1, 3, 5 and 7 use s1
          // or s3, whose upper bits the char cast discards.
          switch (i % 8) {
            case 0: constantChars[i] = (char) (s0 >> 16 ^ constantChars[i]); break;
            case 1: constantChars[i] = (char) (s1 ^ constantChars[i]); break;
            case 2: constantChars[i] = (char) (s2 >> 16 ^ constantChars[i]); break;
            case 3: constantChars[i] = (char) (s3 ^ constantChars[i]); break;
            case 4: constantChars[i] = (char) (s0 >> 16 ^ constantChars[i]); break;
            case 5: constantChars[i] = (char) (s1 ^ constantChars[i]); break;
            case 6: constantChars[i] = (char) (s2 >> 16 ^ constantChars[i]); break;
            case 7: constantChars[i] = (char) (s3 ^ constantChars[i]); break;
            default: break;
          }
        }
        
        // layout: kind, class name length, class name, method name length, method name, descriptor
        Class<?> owner = Class.forName(new String(constantChars, 2, constantChars[1]));
        MethodHandle found;
        
        // Char 0 selects the lookup: 184 means findStatic, any other value findVirtual. If the
        // class-name length at char 1 is n, the method-name length sits at char n+2, the name
        // starts at n+3, and the descriptor takes the rest. For example, n=5 with method-name
        // length 4 puts the descriptor at index 12.
        switch (constantChars[0]) {
          
          case 184: { // invokestatic
            found = lookup.findStatic(owner, new String(constantChars,
              constantChars[1] + 3, constantChars[constantChars[1] + 2]), MethodType.fromMethodDescriptorString(
                new String(constantChars, constantChars[1] + constantChars[constantChars[1] + 2] + 3,
                  constantChars.length - (constantChars[1] + constantChars[constantChars[1] + 2] + 3)),
                    LocalizedMessage.class.getClassLoader()));
          }; break;
          
          default: {
            found = lookup.findVirtual(owner, new String(constantChars,
              constantChars[1] + 3, constantChars[constantChars[1] + 2]), MethodType.fromMethodDescriptorString(
                new String(constantChars, constantChars[1] + constantChars[constantChars[1] + 2] + 3,
                  constantChars.length - (constantChars[1] + constantChars[constantChars[1] + 2] + 3)),
                    LocalizedMessage.class.getClassLoader()));
          }; break;
          
        }
        
        // asType throws WrongMethodTypeException if no conversion to the call-site type exists;
        // the catch below handles it like any lookup failure.
        target = found.asType(type);
        
      } catch (Exception e) {
        continue;
      }
      
      // A ConstantCallSite's target never changes, so the resolved handle stays fixed for as long
      // as its cell is cached.
      return new ConstantCallSite(target);
    }
    throw new BootstrapMethodError();
    
  }
  
  
  /**
   * Uses slot 0; pattern is the text returned by lookupString and args are the stored arguments.
   */
  private static String formatMessage(Object pattern, Object[] args) {
    Linkage linked = Linkage.cells.get(0);
    
    if (linked == null) {
      try {
        // If two threads link at once, both may run the bootstrap, but keep's compareAndSet stores
        // only the first result and both threads go on with that stored cell.
        linked = Linkage.keep(0, Linkage.site(
            
            bootstrapHandle(), MethodHandles.lookup(), "", formatType(), ""
            
        ), null);
      } catch (LinkageError e) {
        // The LinkageError is cached in the slot, so every later call rethrows it from get instead
        // of linking again.
        linked = Linkage.keep(0, null, e);
      }
    }
    
    try {
      CallSite callSite = (CallSite) linked.get();
      // invokeExact requires the static types here to be exactly (Object, Object[])String, as
      // given by formatType.
      return (String) callSite.getTarget().invokeExact(pattern, args);
    } catch (Throwable t) {
      // pass rethrows t as it is, checked exceptions included, without wrapping it.
      throw Linkage.pass(t);
    }
  }
  
  
  
  
  
  
  /**
   * Handle of the bootstrap method.
   * 
   * @return the bootstrap method handle
   */
  private static MethodHandle bootstrapHandle() {
    // Slot 1 caches the bootstrap handle itself, which all four call-site helpers share.
    Linkage linked = Linkage.cells.get(1);
    
    if (linked == null) {
      try {
        linked = Linkage.keep(1, MethodHandles.lookup().
            findStatic(LocalizedMessage.class, "", bootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        // Reflective failures are turned into matching LinkageErrors by failure so they can be
        // cached like the others.
        linked = Linkage.keep(1, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(1, null, e);
      }
    }
    
    return (MethodHandle) linked.get();
  }
  
  private static MethodType bootstrapType() {
    Class<?>[] params = new Class<?>[] {
        MethodHandles.Lookup.class, String.class, MethodType.class, String.class
    };
    return MethodType.methodType(Object.class, params);
  }
  
  private static MethodType formatType() {
    Class<?>[] params = new Class<?>[] {
        Object.class, Object[].class
    };
    return MethodType.methodType(String.class, params);
  }
  
  
  
  
  /**
   * Uses slot 2; the exact types (Object, Object)String must match lookupStringType for
   * invokeExact to succeed.
   */
  private static String lookupString(Object bundle, Object key) {
    Linkage linked = Linkage.cells.get(2);
    
    if (linked == null) {
      try {
        linked = Linkage.keep(2, Linkage.site(
            
            bootstrapHandle(), MethodHandles.lookup(), "", lookupStringType(), ""
            
        ), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(2, null, e);
      }
    }
    
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(bundle, key);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }
  
  private static MethodType lookupStringType() {
    Class<?>[] params = new Class<?>[] {
        Object.class, Object.class
    };
    return MethodType.methodType(String.class, params);
  }
  
  
  
  
  /**
   * Uses slot 3; the cast and invokeExact rely on the target returning exactly ResourceBundle, as
   * given by bundleLookupType.
   */
  private static ResourceBundle bundleLookup(Object src, Object locale) {
    Linkage linked = Linkage.cells.get(3);
    
    if (linked == null) {
      try {
        linked = Linkage.keep(3, Linkage.site(
            
            bootstrapHandle(), MethodHandles.lookup(), "", bundleLookupType(), ""
            
        ), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(3, null, e);
      }
    }
    
    try {
      return (ResourceBundle) ((CallSite) linked.get()).getTarget().invokeExact(src, locale);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }
  
  private static MethodType bundleLookupType() {
    Class<?>[] params = new Class<?>[] {
        Object.class, Object.class
    };
    return MethodType.methodType(ResourceBundle.class, params);
  }
  
  
  
  
  
  /**
   * Uses slot 4; the target takes no arguments and must return exactly Locale.
   */
  private static Locale currentLocale() {
    Linkage linked = Linkage.cells.get(4);
    
    if (linked == null) {
      try {
        linked = Linkage.keep(4, Linkage.site(
            
            bootstrapHandle(), MethodHandles.lookup(), "", currentLocaleType(), ""
            
        ), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(4, null, e);
      }
    }
    
    try {
      return (Locale) ((CallSite) linked.get()).getTarget().invokeExact();
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }
  
  private static MethodType currentLocaleType() {
    Class<?>[] params = new Class<?>[] {
    };
    return MethodType.methodType(Locale.class, params);
  }
  
  
  /**
   * Immutable outcome of one linking attempt, holding either a value or a LinkageError. The five
   * cells are shared by all instances, and once a cell is set it is never replaced.
   */
  private static final class Linkage {
    
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(5);
    
    final Object value;
    final LinkageError error;
    
    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }
    
    /**
     * Returns whatever the cell holds after the attempt, which may be another thread's Linkage
     * rather than the one just built.
     */
    static Linkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }
    
    Object get() {
      if (error != null) throw error;
      return value;
    }
    
    /**
     * args holds lookup, name, type and constant, so args[2] is the expected MethodType. The
     * returned object must be a CallSite whose target has exactly that type. Errors pass through
     * unchanged; any other throwable is wrapped in BootstrapMethodError.
     */
    static Object site(MethodHandle handle, Object... args) {
      try {
        Object site = handle.invokeWithArguments(args);
        if (!(site instanceof CallSite)) throw new ClassCastException();
        if (!((CallSite) site).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
        return site;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }
    
    static Object constant(MethodHandle handle, Object... args) {
      try {
        if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != 
            MethodHandles.Lookup.class) throw new BootstrapMethodError();
        return (MethodHandles.identity((Class<?>) args[2]).invoke(handle.invokeWithArguments(args)));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }
    
    /**
     * A LinkageError already present as the cause is returned as it is. Otherwise
     * IllegalAccessException, NoSuchMethodException and NoSuchFieldException map to their Error
     * counterparts, anything else becomes IncompatibleClassChangeError, and the original cause is
     * kept.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      LinkageError fail;
      if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
      fail = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) fail = new IllegalAccessError(e.getMessage());
      if (e instanceof NoSuchMethodException) fail = new NoSuchMethodError(e.getMessage());
      if (e instanceof NoSuchFieldException) fail = new NoSuchFieldError(e.getMessage());
      fail.initCause(e.getCause() == null ? e : e.getCause());
      return fail;
    }
    
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t; // rely on vacuous cast
    }
    
  }
  
  
}
