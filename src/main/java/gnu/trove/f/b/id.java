/*
 * Feeds each a(t, c) call into the shared StringBuilder through method handles resolved at run
 * time. Before every call except the first, it calls appendSeparator with the builder and a
 * bX$dz.y result. It then chains appendValue with t, appendDelimiter with another bX$dz.y result
 * and appendChar with c, each taking the StringBuilder the previous one returned. Each helper
 * resolves its call site on first use from this class's own bootstrap method and caches it in its
 * own Linkage cell; cell 1 holds the bootstrap handle. The first flag is per instance, so one
 * instance serves one sequence of calls.
 */
package gnu.trove.f.b;

import gnu.trove.g.ad;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class id implements ad {
  /**
   * True until the first a call; it decides whether a separator call comes before the entry.
   */
  private boolean first;
  /**
   * Passed as the target of the first call in each a, so every call works on the same builder.
   */
  final StringBuilder builder;
  final ib owner;
  
  id(ib owner, StringBuilder builder) {
    this.owner = owner;
    this.builder = builder;
    this.first = true;
  }
  
  @Override
  public boolean a(Object t, char c) {
    if (first)
      first = false;
    else
      appendSeparator(builder, bX$dz.y(""));
    // The calls nest inside out: appendValue runs first, its returned builder becomes the target
    // of appendDelimiter, and that result becomes the target of appendChar.
    appendChar(appendDelimiter(appendValue(builder, t), bX$dz.y("")), c);
    // Returns true for every call that completes; exceptions from the linked targets propagate
    // unchanged.
    return true;
  }
  
  // Decodes the ticket with keys taken from the seed and links to the method it names.
  private static Object bootstrap(final MethodHandles.Lookup caller, final String seed, final MethodType type, final String ticket) {
    // The flag is set before any work, so the loop body runs at most once and a caught exception
    // ends in the BootstrapMethodError below.
    boolean attempted = false;
    while (!attempted) {
      MethodHandle handle;
      try {
        attempted = true;
        int sepA = 0, sepB = 0, sepC = 0, sepD = 0;
        int[] keys = new int[4];
        char[] seedChars = seed.toCharArray();
        // Key k combines seed char 2k as its low half and 2k+1 as its high half, so the seed needs
        // at least eight chars.
        keys[0] = (seedChars[1] << 16) | seedChars[0];
        keys[1] = (seedChars[3] << 16) | seedChars[2];
        keys[2] = (seedChars[5] << 16) | seedChars[4];
        keys[3] = (seedChars[7] << 16) | seedChars[6];
        char[] decoded = ticket.toCharArray();
        int length = decoded.length;
        for (int slot = 0; slot < length; slot += 1) {
          // The 48-round mix continues from the previous block's state, so decoding must run slot
          // by slot from 0.
          if (slot % 8 == 0)
            for (int round = 0; round <= 47; round += 1) {
              sepB += sepA + (sepA << 6 ^ sepA >> 8) + (keys[round % 4] + round);
              sepA += sepB + (sepB << 6 ^ sepB >> 8) + (keys[round % 4] + round);
              sepD += sepC + (sepC << 6 ^ sepC >> 8) + (keys[round % 4] + round);
              sepC += sepD + (sepD << 6 ^ sepD >> 8) + (keys[round % 4] + round);
            }
          switch (slot % 8) {
            // Within each 8-char block, sepA and sepC supply their upper 16 bits and sepB and sepD
            // their lower 16 bits, each used twice.
            case 0: decoded[slot] = (char)((sepA >> 16) ^ decoded[slot]);
            break;
            case 1: decoded[slot] = (char)(sepB ^ decoded[slot]);
            break;
            case 2: decoded[slot] = (char)((sepC >> 16) ^ decoded[slot]);
            break;
            case 3: decoded[slot] = (char)(sepD ^ decoded[slot]);
            break;
            case 4: decoded[slot] = (char)((sepA >> 16) ^ decoded[slot]);
            break;
            case 5: decoded[slot] = (char)(sepB ^ decoded[slot]);
            break;
            case 6: decoded[slot] = (char)((sepC >> 16) ^ decoded[slot]);
            break;
            case 7: decoded[slot] = (char)(sepD ^ decoded[slot]);
            break;
            default: break;
          }
        }
        // Char 1 gives the owner name length, the char after the name gives the method name
        // length, and the descriptor fills the rest. An owner name of length 4 and a method name
        // of length 2 put the descriptor at index 9.
        Class<?> owner = Class.forName(new String(decoded, 2, decoded[1]));
        MethodHandle found;
        switch (decoded[0]) {
          case '\u00b8':
            found = caller.findStatic(owner, new String(decoded, decoded[1] + 3, decoded[decoded[1] + 2]),
                MethodType.fromMethodDescriptorString(new String(decoded, decoded[1] + decoded[decoded[1] + 2] + 3,
                decoded.length - (decoded[1] + decoded[decoded[1] + 2] + 3)), id.class.getClassLoader()));
            break;
          default:
            found = caller.findVirtual(owner, new String(decoded, decoded[1] + 3, decoded[decoded[1] + 2]),
                MethodType.fromMethodDescriptorString(new String(decoded, decoded[1] + decoded[decoded[1] + 2] + 3,
                decoded.length - (decoded[1] + decoded[decoded[1] + 2] + 3)), id.class.getClassLoader()));
            break;
        }
        // Adapting to the requested type can fail; like every other failure here, it is caught and
        // ends in BootstrapMethodError.
        handle = found.asType(type);
      } catch (Exception e) {
        continue;
      }
      return new ConstantCallSite(handle);
    }
    throw new BootstrapMethodError();
  }
  
  private static StringBuilder appendSeparator(Object target, Object value) {
    // Cell 0 caches the call site for appendSeparator; cells 2, 3 and 4 serve the other helpers,
    // and cell 1 holds the bootstrap handle.
    Linkage access = Linkage.cells.get(0);
    if (access == null)
      try {
        // appendSeparator, appendDelimiter and appendValue share objectAppendType but use separate
        // cells, so each resolves and caches its own call site.
        access = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectAppendType(), new String("")), null);
      } catch (LinkageError e) { access = Linkage.keep(0, null, e); }
    try {
      // The (Object, Object)StringBuilder shape must match objectAppendType exactly for
      // invokeExact to succeed.
      return (StringBuilder)((CallSite)access.get()).getTarget().invokeExact(target, value);
    } catch (Throwable e) { throw Linkage.pass(e); }
  }
  
  private static MethodHandle bootstrapHandle() {
    Linkage bootstrap = Linkage.cells.get(1);
    if (bootstrap == null)
      try {
        // A failure to find the bootstrap method is cached in cell 1, so every helper resolved
        // afterwards fails with that same error.
        bootstrap = Linkage.keep(1, MethodHandles.lookup().findStatic(id.class, "", bootstrapType()), null);
      } catch (ReflectiveOperationException e) { bootstrap = Linkage.keep(1, null, Linkage.failure(e)); } catch (LinkageError e) { bootstrap = Linkage.keep(1, null, e); }
    return (MethodHandle)bootstrap.get();
  }
  
  private static MethodType bootstrapType() {
    return MethodType.methodType(Object.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class, String.class });
  }
  
  private static MethodType objectAppendType() {
    return MethodType.methodType(StringBuilder.class, new Class[] { Object.class, Object.class });
  }
  
  private static StringBuilder appendChar(Object target, char value) {
    Linkage access = Linkage.cells.get(2);
    if (access == null)
      try {
        // appendChar differs from the other helpers only in its char second parameter, so it uses
        // charAppendType and calls invokeExact with a char argument.
        access = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", charAppendType(), new String("")), null);
      } catch (LinkageError e) { access = Linkage.keep(2, null, e); }
    try {
      return (StringBuilder)((CallSite)access.get()).getTarget().invokeExact(target, value);
    } catch (Throwable e) { throw Linkage.pass(e); }
  }
  
  private static MethodType charAppendType() {
    return MethodType.methodType(StringBuilder.class, new Class[] { Object.class, char.class });
  }
  
  private static StringBuilder appendDelimiter(Object target, Object value) {
    Linkage access = Linkage.cells.get(3);
    if (access == null)
      try {
        access = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectAppendType(), new String("")), null);
      } catch (LinkageError e) { access = Linkage.keep(3, null, e); }
    try {
      return (StringBuilder)((CallSite)access.get()).getTarget().invokeExact(target, value);
    } catch (Throwable e) { throw Linkage.pass(e); }
  }
  
  private static StringBuilder appendValue(Object target, Object value) {
    Linkage access = Linkage.cells.get(4);
    if (access == null)
      try {
        access = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectAppendType(), new String("")), null);
      } catch (LinkageError e) { access = Linkage.keep(4, null, e); }
    try {
      return (StringBuilder)((CallSite)access.get()).getTarget().invokeExact(target, value);
    } catch (Throwable e) { throw Linkage.pass(e); }
  }
  
  private static final class Linkage {
    /**
     * Five cells: 0, 2, 3 and 4 hold the helpers' call sites, and 1 holds the bootstrap handle.
     */
    final static AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(5);
    final Object bootstrap;
    final LinkageError failure;
    
    Linkage(Object bootstrap, LinkageError failure) {
      this.bootstrap = bootstrap;
      this.failure = failure;
    }
      
    static Linkage keep(int i, Object site, LinkageError failure) {
      // The first stored entry wins, and a losing thread gets the winner's entry back.
      cells.compareAndSet(i, null, new Linkage(site, failure));
      return cells.get(i);
    }
      
    Object get() {
      // Resolution is not retried: a stored failure is thrown again on every read.
      if (failure != null)
        throw failure;
      return bootstrap;
    }
      
    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object site = bootstrap.invokeWithArguments(args);
        if (!(site instanceof CallSite))
          throw new ClassCastException();
        if (!((CallSite)site).getTarget().type().equals(args[2]))
          throw new WrongMethodTypeException();
        return site;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }
        
    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
          throw new BootstrapMethodError();
          
        return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }
    
    static LinkageError failure(ReflectiveOperationException e) {
      // A LinkageError cause is reused as it is. Otherwise the exception type chooses the error,
      // IncompatibleClassChangeError by default, with the original cause or the exception itself
      // attached.
      if (e.getCause() instanceof LinkageError)
        return (LinkageError)e.getCause();
      LinkageError f = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) f = new IllegalAccessError(e.getMessage());
      if (e instanceof NoSuchMethodException) f = new NoSuchMethodError(e.getMessage());
      if (e instanceof NoSuchFieldException) f = new NoSuchFieldError(e.getMessage());
      return (LinkageError)f.initCause(e.getCause() == null ? e : e.getCause());
    }
    
    /**
     * Rethrows any Throwable unchecked through the generic cast and never returns normally.
     */
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T)t; }
  }
}
