/*
 * Walks a chain of classes held in a shared ValueHolder. hasNext asks whether a link is present,
 * and nextClass reads the current class, stores its successor back into the holder, then returns
 * the class it read. None of these holder operations is called directly. Each goes through a
 * private static helper that builds a call site on first use from a bootstrap method and caches it
 * in a five-slot table. Later calls reuse that cached site through invokeExact. Because nextClass
 * mutates the holder, every call advances the walk, so an iterator can be consumed only once.
 */
package org.evdanor.escape;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.brisarex.lang.util.holder.ValueHolder;

class ClassChainIterator implements Iterator {
  /**
   * Current position in the chain; nextClass overwrites it each call.
   */
  final ValueHolder chain;
  final ClassChain owner;

  ClassChainIterator(final ClassChain _owner, final ValueHolder _chain) {
    owner = _owner;
    chain = _chain;
  }

  @Override
  public boolean hasNext() {
    // The linked helper returns Object, so a null result is what ends iteration.
    return hasLink(chain) != null;
  }

  public Class<?> nextClass() {
    final Class result = (Class) currentOf(chain);
    // The current class is read before the holder is advanced, so the caller gets the class at the
    // current position rather than its successor.
    setCurrent(chain, successorOf(result));
    return result;
  }

  @Override
  public void remove() {
    // Removal is unsupported; the chain can only be read and advanced.
    throw new UnsupportedOperationException();
  }

  @Override
  public Object next() {
    return nextClass();
  }

  // Bootstrap: derives a key stream from the site name, decodes the packed target
  // (owner class, method name, descriptor) and binds it to a constant call site.
  private static Object resolveHandle(MethodHandles.Lookup _Lookup, String keySource, MethodType type, String encoded) {
    // state becomes 2 at the start of the attempt, so after a caught exception the continue
    // re-tests the condition, leaves the loop and reaches the throw below; the body runs at most
    // once.
    int index = 0, state = 0;
    Object result = null;
    Exception failure = null;
    while (state == 0) {
      MethodHandle target;
      try {
        state = 2;
        int k0 = 0, k1 = 0, k2 = 0, k3 = 0;
        int seed[] = new int[4];
        char key[] = keySource.toCharArray();
        // Packs the first eight chars of the site name into four ints, odd char in the high 16
        // bits; a shorter name throws an index exception, which the catch turns into a failed
        // bootstrap.
        seed[0] = key[1] << 16 | key[0];
        seed[1] = key[3] << 16 | key[2];
        seed[2] = key[5] << 16 | key[4];
        seed[3] = key[7] << 16 | key[6];
        final char decoded[] = encoded.toCharArray();
        for (int i = 0, l = decoded.length; i < l; i++) {
          // At the start of each eight-char block the four accumulators get 48 more mixing rounds;
          // they are never reset, so later blocks depend on all earlier mixing.
          if (i % 8 == 0) {
            for (int j = 0; j <= 47; j++) {
              k1 += k0 + ((k0 << 6) ^ (k0 >> 8)) + (seed[j % 4] + j);
              k0 += k1 + ((k1 << 6) ^ (k1 >> 8)) + (seed[j % 4] + j);
              k3 += k2 + ((k2 << 6) ^ (k2 >> 8)) + (seed[j % 4] + j);
              k2 += k3 + ((k3 << 6) ^ (k3 >> 8)) + (seed[j % 4] + j);
            }
          }
          // Even positions XOR with the high 16 bits of k0 or k2, odd ones with the low 16 bits of
          // k1 or k3 via the char cast; for example i = 9 gives case 1, using k1 after the second
          // block's mixing.
          switch (i % 8) {
            case 0 :
              decoded[i] = (char) ((k0 >> 16) ^ decoded[i]);
              break;
            case 1 :
              decoded[i] = (char) (k1 ^ decoded[i]);
              break;
            case 2 :
              decoded[i] = (char) ((k2 >> 16) ^ decoded[i]);
              break;
            case 3 :
              decoded[i] = (char) (k3 ^ decoded[i]);
              break;
            case 4 :
              decoded[i] = (char) ((k0 >> 16) ^ decoded[i]);
              break;
            case 5 :
              decoded[i] = (char) (k1 ^ decoded[i]);
              break;
            case 6 :
              decoded[i] = (char) ((k2 >> 16) ^ decoded[i]);
              break;
            case 7 :
              decoded[i] = (char) (k3 ^ decoded[i]);
              break;
          }
        }
        // Decoded layout: char 0 picks the lookup kind, char 1 is the owner-name length n, then
        // the name, then the method-name length m, the name, and the descriptor to the end; with n
        // = 5 and m = 3 the owner is chars 2..6, the method name 8..10, the descriptor from 11.
        final Class ownerClass = Class.forName(new String(decoded, 2, decoded[1]));
        // Value 184 selects a static method; any other value selects a virtual one, whose receiver
        // becomes the first parameter.
        switch (decoded[0]) {
          case 184 :
            target = _Lookup.findStatic(ownerClass, new String(decoded, decoded[1] + 3, decoded[decoded[1] + 2]),
              MethodType.fromMethodDescriptorString(new String(decoded, (decoded[1] + decoded[decoded[1] + 2] + 3),
                decoded.length - (decoded[1] + decoded[decoded[1] + 2] + 3)), ClassChainIterator.class.getClassLoader()));
            break;
          default :
            target = _Lookup.findVirtual(ownerClass, new String(decoded, decoded[1] + 3, decoded[decoded[1] + 2]),
              MethodType.fromMethodDescriptorString(new String(decoded, (decoded[1] + decoded[decoded[1] + 2] + 3),
                decoded.length - (decoded[1] + decoded[decoded[1] + 2] + 3)), ClassChainIterator.class.getClassLoader()));
        }
        // Adapts the found handle to the call-site type so that invokeExact with the helper's
        // signature matches; an incompatible type throws and is caught above.
        target = target.asType(type);
      }
      catch (Exception caught) {
        failure = caught;
        continue;
      }
      // A constant site fixes the target, so decoding and lookup happen once per site.
      return new ConstantCallSite(target);
    }
    throw new BootstrapMethodError();
  }

  private static Object hasLink(Object a0) {
    // Slot 0 caches this site; if two threads race, keep lets only the first stored entry survive
    // and both use it.
    CallSiteLinker link = CallSiteLinker.cells.get(0);
    if (link == null) try {
      link = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "",
        objectToObjectType(),
        ""),
        null);
    } catch (LinkageError error) {
      // A linkage failure is cached as well, so every later call rethrows the same error instead
      // of retrying.
      link = CallSiteLinker.keep(0, null, error);
    }
    try {
      // The cast to Object is part of the exact call type (Object)Object; without it invokeExact
      // would not match.
      return (Object) ((CallSite) link.get()).getTarget().invokeExact(a0);
    } catch (Throwable thrown) {
      // Rethrows the throwable as it is, checked or not, without wrapping.
      throw CallSiteLinker.pass(thrown);
    }
  }

  private static MethodHandle bootstrapHandle() {
    CallSiteLinker link = CallSiteLinker.cells.get(1);
    if (link == null) try {
      // Slot 1 holds the bootstrap handle shared by all four call sites.
      link = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(ClassChainIterator.class, "", resolveType()), null);
    } catch (ReflectiveOperationException error) {
      // Reflective failures are mapped to the matching LinkageError before caching.
      link = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
    } catch (LinkageError error) {
      link = CallSiteLinker.keep(1, null, error);
    }
    return (MethodHandle) link.get();
  }

  private static MethodType resolveType() {
    // Matches resolveHandle: lookup, site name, site type and the packed string.
    final Class[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
    return MethodType.methodType(Object.class, parameters);
  }

  private static MethodType objectToObjectType() {
    final Class[] parameters = {Object.class};
    return MethodType.methodType(Object.class, parameters);
  }

  private static Object currentOf(Object a0) {
    // Slot 2, with the same build-once, cache-result pattern as hasLink.
    CallSiteLinker link = CallSiteLinker.cells.get(2);
    if (link == null) try {
      link = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "",
        objectToObjectType(),
        ""),
        null);
    } catch (LinkageError error) {
      link = CallSiteLinker.keep(2, null, error);
    }
    try {
      return (Object) ((CallSite) link.get()).getTarget().invokeExact(a0);
    } catch (Throwable thrown) {
      throw CallSiteLinker.pass(thrown);
    }
  }

  private static void setCurrent(Object a0, Object a1) {
    // Slot 3; this site takes two Object arguments and returns nothing.
    CallSiteLinker link = CallSiteLinker.cells.get(3);
    if (link == null) try {
      link = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "",
        objectTwoToVoidType(),
        ""),
        null);
    } catch (LinkageError error) {
      link = CallSiteLinker.keep(3, null, error);
    }
    // No result is cast here because the site type returns void.
    try {
      ((CallSite) link.get()).getTarget().invokeExact(a0, a1);
    } catch (Throwable thrown) {
      throw CallSiteLinker.pass(thrown);
    }
  }

  private static MethodType objectTwoToVoidType() {
    final Class[] parameters = {Object.class, Object.class};
    return MethodType.methodType(void.class, parameters);
  }

  private static Class successorOf(Object a0) {
    // Slot 4; the site returns Class, so the cast below must be to Class.
    CallSiteLinker link = CallSiteLinker.cells.get(4);
    if (link == null) try {
      link = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "",
        objectToClassType(),
        ""),
        null);
    } catch (LinkageError error) {
      link = CallSiteLinker.keep(4, null, error);
    }
    try {
      return (Class) ((CallSite) link.get()).getTarget().invokeExact(a0);
    } catch (Throwable thrown) {
      throw CallSiteLinker.pass(thrown);
    }
  }

  private static MethodType objectToClassType() {
    final Class[] parameters = {Object.class};
    return MethodType.methodType(Class.class, parameters);
  }

  private static final class CallSiteLinker {
    /**
     * One slot per cached item, indices 0 to 4.
     */
    static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(5);

    final Object value;
    final LinkageError error;

    CallSiteLinker(final Object _value, final LinkageError _error) {
      this.value = _value;
      this.error = _error;
    }

    static CallSiteLinker keep(final int _id, final Object _value, final LinkageError _error) {
      // The first writer wins; re-reading the slot makes losers adopt the winner's entry.
      cells.compareAndSet(_id, null, new CallSiteLinker(_value, _error));
      return cells.get(_id);
    }

    Object get() {
      // A stored error is rethrown on every access.
      if (this.error != null) throw this.error;
      return this.value;
    }

    static Object site(final MethodHandle _handle, final Object... _args) {
      try {
        Object site = _handle.invokeWithArguments(_args);
        if (site instanceof CallSite) {
          // _args[2] is the requested MethodType; a site whose target differs, or a non-CallSite
          // result, throws, and the handler below wraps both in BootstrapMethodError.
          if (!((CallSite) site).getTarget().type().equals(_args[2])) throw new WrongMethodTypeException();
        } else throw new ClassCastException();
        return site;
      } catch (Error error) {
        // Errors such as LinkageError pass through unchanged.
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(final MethodHandle _handle, final Object... _args) {
      try {
        // Requires a bootstrap taking at least two parameters with a Lookup first; the result goes
        // through identity of the class in _args[2], which casts it to that type.
        if (_handle.type().parameterCount() < 2 || _handle.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
        return MethodHandles.identity((Class) _args[2]).invoke(_handle.invokeWithArguments(_args));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static LinkageError failure(final ReflectiveOperationException _exception) {
      // A cause that is already a LinkageError is returned as it is.
      if (_exception.getCause() instanceof LinkageError) return (LinkageError) _exception.getCause();
      // The default is IncompatibleClassChangeError; each following check replaces it with a more
      // specific error when the exception type matches.
      LinkageError error = new IncompatibleClassChangeError(_exception.getMessage());
      if (_exception instanceof IllegalAccessException) error = new IllegalAccessError(_exception.getMessage());
      if (_exception instanceof NoSuchMethodException) error = new NoSuchMethodError(_exception.getMessage());
      if (_exception instanceof NoSuchFieldException) error = new NoSuchFieldError(_exception.getMessage());
      // The cause becomes the underlying cause when present, otherwise the exception itself.
      error.initCause(_exception.getCause() == null ? _exception : _exception.getCause());
      return error;
    }

    static <T extends Throwable> RuntimeException pass(final Throwable $ex) throws T {
      // The cast to T is erased, so any throwable escapes without being declared; the
      // RuntimeException return type only lets callers write throw pass(...).
      throw (T) $ex;
    }
  }
}
