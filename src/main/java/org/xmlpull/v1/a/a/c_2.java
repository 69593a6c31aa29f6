/*
 * Wraps an element of type j and forwards its operations to it, re-parenting children added
 * through the wrapper so their container becomes the wrapper instead of the wrapped element. The
 * static factory a(j, Class) either reuses a wrapper already in a chain of nested wrappers or
 * builds a new one reflectively through a one-argument constructor, then links each wrapper in the
 * chain to the new outermost one. Namespace lookups by prefix or URI fall back to the container
 * when the wrapped element finds nothing. Reflective calls and message building go through static
 * helpers that bind a call site into a shared cell array on first use and cache either the bound
 * site or the linkage error.
 */
package org.xmlpull.v1.a.a;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Constructor;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.xmlpull.v1.a.a_2;
import org.xmlpull.v1.a.g;
import org.xmlpull.v1.a.i;
import org.xmlpull.v1.a.j;
import org.xmlpull.v1.a.l;

/**
 * Wraps another element and forwards every call to it, keeping parent links pointed at the wrapper.
 */
public class c_2 implements j {
  /**
   * Cached Class objects, null until a(j, Class) first loads them through k; later calls reuse the
   * cached value.
   */
  static Class b_3;
  static Class c_3;
  // the wrapped element
  private j e;
  // outermost wrapper of the chain, if any
  private c_2 d;
  // container this wrapper is attached to
  private g f;
  
  /**
   * Binding happens in b, so the wrapper is registered with the target's container and takes over
   * its children before the constructor returns.
   */
  public c_2(j target) {
    b(target);
  }
  
  /**
   * Adopts the wrapped element's container as this wrapper's own, tells that container about the
   * wrapper (a(this) when it is an i, a(this, target) when it is a j), then walks the target's
   * children so those parented by the target are moved under the wrapper.
   */
  private void b(j target) {
    e = target;
    if (e.c() != null) {
      f = e.c();
      if (f instanceof i) {
        ((i) f).a(this);
      }
      
      if (f instanceof j) {
        ((j) f).a(this, target);
      }
    }
    
    // Items that are not j are skipped inside d, so text or other non-element children pass
    // through untouched.
    for (Iterator children = target.m(); children.hasNext();) {
      d(children.next());
    }
  }
  
  /**
   * The copy starts with no container and its own clone of the wrapped element, so changes to the
   * copy's content do not reach the original; the outer-wrapper link d is copied unchanged.
   */
  @Override
  public Object clone() throws CloneNotSupportedException {
    c_2 delegatingNode = (c_2) super.clone();
    delegatingNode.f = null;
    
    delegatingNode.e = (j) e.clone();
    
    return delegatingNode;
  }
  
  public j r() {
    return e;
  }
  
  /**
   * Returns the outermost wrapper recorded through a(c_2), or this wrapper itself when none has
   * been recorded.
   */
  public c_2 s() {
    return ((d != null) ? d : this);
  }
  
  /**
   * Pushes the outermost wrapper down the chain: each directly nested c_2 gets the same d, so s()
   * agrees across the chain; recursion stops at the first wrapped element that is not a c_2.
   */
  public void a(c_2 target) {
    d = target;
    if (e instanceof c_2) {
      ((c_2) e).a(target);
    }
  }
  
  /**
   * Rejects a null node and a wrapperClass that fails the site$0 check against b_3, both with
   * IllegalArgumentException, before any wrapping is attempted.
   */
  public static c_2 a(j node, Class wrapperClass) {
    if (node == null) {
      throw new IllegalArgumentException(b$c.g(""));
    }
    
    if (!site$0(b_3 == null ? (b_3 = k(b$c.g(""))) : b_3, wrapperClass)) {
      throw new IllegalArgumentException(site$1(site$2(site$3(new StringBuffer(), b$c.g("")),
          b_3 == null ? (b_3 = k(b$c.g(""))) : b_3)));
    }
    
    // A node that is already a wrapper is returned as is when site$4 accepts the pair
    // (wrapperClass, node class); otherwise the chain below its outermost wrapper is searched
    // before anything new is built.
    if ((node instanceof c_2)) {
      c_2 n = (c_2) node;
      
      if (site$4(wrapperClass, n.getClass())) {
        return n; // good: no need to wrap
      }
      
      // Walks inward from the outermost wrapper while each step has d set, returning the first
      // wrapper that site$5 accepts. For a wrapper n with no d, root is n itself, the loop is
      // skipped and the new wrapper goes directly around n.
      c_2 root = n.s();
      c_2 current = root;
      while (current.d != null) {
        if (site$5(current.getClass(), wrapperClass)) {
          return current; // good: no need to wrap
        }
        
        if (!(current.e instanceof c_2))
          break;
        current = (c_2) current.e;
      }
      
      // The new wrapper wraps root, not current, and calling a on it sets its own d to itself and
      // then every nested c_2 below it, so s() on any member of the chain now returns it. For
      // plain n: new W wraps n, n.d = W, then W.a(W) sets W.d = W and n.d = W.
      try {
        current.d = (c_2) site$6(site$7(wrapperClass,
            new Class[] {c_3 == null ? (c_3 = k(b$c.g(""))) : c_3}),
            new Object[] {root});
        current.d.a(current.d);
      } catch (Exception ex) {
        // Any reflective failure, including an exception thrown by the wrapper's constructor, is
        // rethrown as org.xmlpull.v1.a.c_2 with the original kept as cause.
        throw new org.xmlpull.v1.a.c_2(site$8(site$9(site$10(new StringBuffer(), b$c.g("")), wrapperClass)), ex);
      }
      
      return current.d;
    }
    
    // A node that is not a wrapper is wrapped directly by finding the wrapperClass constructor
    // that takes the c_3 class and invoking it with the node.
    try {
      return (c_2) site$11(site$12(wrapperClass,
          new Class[] {c_3 == null ? (c_3 = k(b$c.g(""))) : c_3}),
          new Object[] {node});
    } catch (Exception ex) {
      throw new org.xmlpull.v1.a.c_2(site$13(site$14(site$15(new StringBuffer(), b$c.g("")), node)), ex);
    }
  }
  
  /**
   * Re-parents only a j whose current container is the wrapped element itself; children attached
   * elsewhere keep their container.
   */
  private void d(Object possibleChild) {
    if ((possibleChild instanceof j)) {
      j child = (j) possibleChild;
      
      if (child.c() == e) {
        child.a((g) this);
      }
    }
  }
  
  /**
   * Applied to children returned by the wrapped element's creating or adding methods, so the
   * returned child reports the wrapper as its container.
   */
  private j c(j newChild) {
    newChild.a((g) this);
    return newChild;
  }
  
  /**
   * When the wrapped element reports itself here, the wrapper is returned in its place, so this
   * method does not hand out the bare wrapped element.
   */
  @Override
  public g b() {
    g parent = e.b();
    
    if (parent == e) {
      parent = this;
    }
    
    return parent;
  }
  
  /**
   * Returns the wrapper's own container field, which can differ from the wrapped element's
   * container after a(g) or clone.
   */
  @Override
  public g c() {
    return f;
  }
  
  /**
   * Changes only the wrapper's container; the wrapped element's own container is left as it was.
   */
  @Override
  public void a(g newParent) {
    f = newParent;
  }
  
  /**
   * Methods from here on pass the call to the wrapped element unchanged unless they add a
   * re-parenting step or a container fallback.
   */
  @Override
  public l e(String prefix, String uri) {
    return e.e(prefix, uri);
  }
  
  @Override
  public org.xmlpull.v1.a.b_2 c(String name) {
    return e.c(name);
  }
  
  @Override
  public org.xmlpull.v1.a.b_2 a(l namespace, String localName) {
    return e.a(namespace, localName);
  }
  
  @Override
  public org.xmlpull.v1.a.b_2 c(String name, String defaultValue) {
    return e.c(name, defaultValue);
  }
  
  @Override
  public Iterator g() {
    return e.g();
  }
  
  @Override
  public void o() {
    e.o();
  }
  
  @Override
  public org.xmlpull.v1.a.b_2 a(String namespaceURI, String qName, String prefix, String localName, String value, boolean appendImmediately) {
    return e.a(namespaceURI, qName, prefix, localName, value, appendImmediately);
  }
  
  @Override
  public String b(String namespacePrefix, String defaultNamespaceURI) {
    return e.b(namespacePrefix, defaultNamespaceURI);
  }
  
  @Override
  public org.xmlpull.v1.a.b_2 a(l namespace, String qName, String value) {
    return e.a(namespace, qName, value);
  }
  
  @Override
  public String e() {
    return e.e();
  }
  
  @Override
  public void c(int index) {
    e.c(index);
  }
  
  @Override
  public Iterator j() {
    return e.j();
  }
  
  @Override
  public void i() {
    e.i();
  }
  
  @Override
  public l d() {
    return e.d();
  }
  
  @Override
  public String a() {
    return e.a();
  }
  
  @Override
  public void b(org.xmlpull.v1.a.b_2 comment) {
    e.b(comment);
  }
  
  @Override
  public l d(String prefix, String uri) {
    return e.d(prefix, uri);
  }
  
  @Override
  public void l() {
    e.l();
  }
  
  @Override
  public boolean h() {
    return e.h();
  }
  
  @Override
  public org.xmlpull.v1.a.b_2 a(String namespaceURI, l namespace, String qName, String prefix, boolean appendImmediately) {
    return e.a(namespaceURI, namespace, qName, prefix, appendImmediately);
  }
  
  @Override
  public l b(l namespace) {
    return e.b(namespace);
  }
  
  @Override
  public org.xmlpull.v1.a.b_2 a(String namespaceURI, String qName) {
    return e.a(namespaceURI, qName);
  }
  
  @Override
  public boolean k() {
    return e.k();
  }
  
  /**
   * When the wrapped element has no namespace for the prefix, the search moves to the container if
   * it is a j; as containers that are wrappers do the same, the search climbs until a match is
   * found or a container is not a j, giving null.
   */
  @Override
  public l e(String prefix) {
    l ns = e.e(prefix);
    
    if (ns == null) {
      g parent = c();
      
      if ((parent instanceof j)) {
        ns = ((j) parent).e(prefix);
      }
    }
    
    return ns;
  }
  
  /**
   * Same upward fallback as the prefix lookup, keyed by namespace URI instead.
   */
  @Override
  public l d(String uri) {
    l ns = e.d(uri);
    
    if (ns == null) {
      g parent = c();
      
      if ((parent instanceof j)) {
        ns = ((j) parent).d(uri);
      }
    }
    
    return ns;
  }
  
  @Override
  public l f(String localName) {
    return e.f(localName);
  }
  
  @Override
  public void a(String text) {
    e.a(text);
  }
  
  @Override
  public void a(l namespace) {
    e.a(namespace);
  }
  
  @Override
  public void b(int depth) {
    e.b(depth);
  }
  
  @Override
  public String f() {
    return e.f();
  }
  
  @Override
  public void b(String element) {
    e.b(element);
  }
  
  @Override
  public org.xmlpull.v1.a.b_2 a(String namespaceURI, l namespace, String qName, String prefix) {
    return e.a(namespaceURI, namespace, qName, prefix);
  }
  
  @Override
  public void a(int maxLineLength) {
    e.a(maxLineLength);
  }
  
  @Override
  public org.xmlpull.v1.a.b_2 a(org.xmlpull.v1.a.b_2 newChild) {
    return e.a(newChild);
  }
  
  @Override
  public j d(int index) {
    return e.d(index);
  }
  
  @Override
  public j c(l namespace, String localName) {
    return e.c(namespace, localName);
  }
  
  @Override
  public j d(l namespace, String localName) {
    return e.d(namespace, localName);
  }
  
  @Override
  public j a(l namespace, String qName, boolean readOnly) {
    return e.a(namespace, qName, readOnly);
  }
  
  @Override
  public a_2 e(l namespace, String localName) {
    return e.e(namespace, localName);
  }
  
  @Override
  public j a(String localName, j namedTarget) {
    return e.a(localName, namedTarget);
  }
  
  @Override
  public j f(l namespace, String qName) {
    return e.f(namespace, qName);
  }
  
  /**
   * The child is added through the wrapped element, then its container is set to the wrapper
   * before it is returned.
   */
  @Override
  public j a(j newChild) {
    return c(e.a(newChild));
  }
  
  @Override
  public j a(int index, j newChild) {
    return c(e.a(index, newChild));
  }
  
  /**
   * Unlike h, i and f(String, String), this lookup re-parents its result to the wrapper.
   */
  @Override
  public j g(String localName) {
    return c(e.g(localName));
  }
  
  @Override
  public j f(String qName, String defaultValue) {
    return e.f(qName, defaultValue);
  }
  
  /**
   * After the wrapped element adds the object, d moves it under the wrapper only if its container
   * is now the wrapped element.
   */
  @Override
  public void a(Object node) {
    e.a(node);
    d(node);
  }
  
  /**
   * Same add-then-re-parent order as a(Object); re-parenting before the add would miss children
   * whose container is set during the add.
   */
  @Override
  public void b(int index, Object newChild) {
    e.b(index, newChild);
    d(newChild);
  }
  
  @Override
  public j h(String localName) {
    return e.h(localName);
  }
  
  @Override
  public j a(String qName, String value, j namedNodeTarget) {
    return e.a(qName, value, namedNodeTarget);
  }
  
  /**
   * Forwarded with no re-parenting step.
   */
  @Override
  public void c(Object node) {
    e.c(node);
  }
  
  @Override
  public Iterator m() {
    return e.m();
  }
  
  @Override
  public a_2 p() {
    return e.p();
  }
  
  @Override
  public String q() {
    return e.q();
  }
  
  @Override
  public boolean b(Object node) {
    return e.b(node);
  }
  
  @Override
  public j g(String localName, String defaultValue) {
    return e.g(localName, defaultValue);
  }
  
  /**
   * The returned child is re-parented to the wrapper, like the other element-creating calls.
   */
  @Override
  public j b(l namespace, String qName) {
    return c(e.b(namespace, qName));
  }
  
  @Override
  public boolean n() {
    return e.n();
  }
  
  @Override
  public void a(int index, Object newChild) {
    e.a(index, newChild);
    d(newChild);
  }
  
  /**
   * Only newChild is checked for re-parenting; oldChild is left as the wrapped element leaves it.
   */
  @Override
  public void a(Object newChild, Object oldChild) {
    e.a(newChild, oldChild);
    d(newChild);
  }
  
  @Override
  public j i(String localName) {
    return e.i(localName);
  }
  
  @Override
  public void j(String text) {
    e.j(text);
  }
  
  /**
   * Loads a class by name through site$16 and turns ClassNotFoundException into
   * NoClassDefFoundError, whose message comes from site$17.
   */
  static Class k(String className) {
    try {
      // never runs; lets the catch below compile, as the call site may rethrow the checked exception
      if (false) {
        throw (ClassNotFoundException) null;
      }
      return site$16(className);
    } catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(site$17(ex));
    }
  }
  
  /**
   * Holds the result of binding one call site or method handle: either a value or the LinkageError
   * raised while binding it.
   */
  private static final class Linkage$ {
    final Object value;
    final LinkageError error;
    
    Linkage$(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }
    
    /**
     * Nineteen cells: cell 0 for site$0, cell 1 for handle$0, and cells 2 to 18 for site$1 to
     * site$17, one cell each.
     */
    static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(19);
    
    /**
     * compareAndSet only fills an empty cell, so when threads race the first stored result wins
     * and every caller reads back that same entry; failures are stored too, so later calls rethrow
     * the same error instead of binding again.
     */
    static Linkage$ keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage$(value, error));
      return cells.get(cell);
    }
    
    /**
     * A cached binding failure is rethrown on each use of that cell.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }
    
    /**
     * Runs the bootstrap with (lookup, name, type, data) and accepts only a CallSite whose target
     * type equals the requested MethodType in args[2]; Errors propagate as they are, other
     * throwables become BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object made = bootstrap.invokeWithArguments(args);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) made).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      } catch (Error e) {
        throw e;
      } catch (Throwable ex) {
        throw new BootstrapMethodError(ex);
      }
    }
    
    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable ex) {
        throw new BootstrapMethodError(ex);
      }
    }
    
    /**
     * Maps a reflective exception to a LinkageError: an existing LinkageError cause is returned
     * directly; otherwise IllegalAccessException, NoSuchMethodException and NoSuchFieldException
     * map to their matching Error and anything else to IncompatibleClassChangeError. For a
     * NoSuchMethodException with no cause, the result is a NoSuchMethodError whose cause is that
     * exception.
     */
    static LinkageError failure(ReflectiveOperationException ex) {
      if (ex.getCause() instanceof LinkageError) {
        return (LinkageError) ex.getCause();
      }
      LinkageError err = new IncompatibleClassChangeError(ex.getMessage());
      if (ex instanceof IllegalAccessException) {
        err = new IllegalAccessError(ex.getMessage());
      }
      if (ex instanceof NoSuchMethodException) {
        err = new NoSuchMethodError(ex.getMessage());
      }
      if (ex instanceof NoSuchFieldException) {
        err = new NoSuchFieldError(ex.getMessage());
      }
      err.initCause(ex.getCause() == null ? ex : ex.getCause());
      return err;
    }
    
    /**
     * Rethrows any Throwable without wrapping, since the cast to T is unchecked; the
     * RuntimeException return type only lets callers write throw pass(...) so the compiler sees
     * the path end, and it never returns normally.
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
      throw (T) e;
    }
  }
  
  // Resolves a call site from an encoded owner/name/descriptor, keyed by the requested name.
  private static Object hG(MethodHandles.Lookup lookup, String name, MethodType type, String data) {
    // attempted is set at the start of the body, so the loop runs once; a failure jumps past the
    // return and ends in a BootstrapMethodError that carries no cause.
    Exception failure = null;
    boolean attempted = false;
    while (!attempted) {
      MethodHandle handle;
      try {
        attempted = true;
        // The key is taken from the first eight characters of name, two per int with the
        // lower-indexed character in the low 16 bits: chars 0x61 and 0x62 give 0x00620061. A name
        // shorter than eight characters throws, which ends in BootstrapMethodError.
        int[] key = new int[4];
        char[] nameChars = name.toCharArray();
        key[0] = nameChars[1] << 16 | nameChars[0];
        key[1] = nameChars[3] << 16 | nameChars[2];
        key[2] = nameChars[5] << 16 | nameChars[4];
        key[3] = nameChars[7] << 16 | nameChars[6];
        
        char[] inst = data.toCharArray();
        int state0 = 0;
        int state1 = 0;
        int state2 = 0;
        int state3 = 0;
        // Every eight characters the four state words get 48 more mixing rounds keyed by key[round
        // % 4] + round, and the state carries over between blocks; each character is XORed with a
        // 16-bit slice: high half of state0 at positions 0 and 4, low half of state1 at 1 and 5,
        // high half of state2 at 2 and 6, low half of state3 at 3 and 7.
        for (int pos = 0, len = inst.length; pos < len; ++pos) {
          if (pos % 8 == 0) {
            for (int round = 0; round <= 47; ++round) {
              state1 += state0 + ((state0 << 6) ^ (state0 >> 8)) + (key[round % 4] + round);
              state0 += state1 + ((state1 << 6) ^ (state1 >> 8)) + (key[round % 4] + round);
              state3 += state2 + ((state2 << 6) ^ (state2 >> 8)) + (key[round % 4] + round);
              state2 += state3 + ((state3 << 6) ^ (state3 >> 8)) + (key[round % 4] + round);
            }
          }
          switch (pos % 8) {
            case 0: case 4: inst[pos] ^= (char) (state0 >> 16);
              break;
            case 1: case 5: inst[pos] ^= (char) state1;
              break;
            case 2: case 6: inst[pos] ^= (char) (state2 >> 16);
              break;
            case 3: case 7: inst[pos] ^= (char) state3;
              break;
          }
        }
        
        // The decoded layout is kind at 0, owner name length at 1 with the owner name from 2,
        // method name length at inst[1]+2 with the name after it, then the descriptor to the end.
        // With inst[1] = 5 and a name length of 3, the owner is chars 2 to 6, the name is chars 8
        // to 10 and the descriptor starts at 5 + 3 + 3 = 11.
        Class<?> owner = Class.forName(new String(inst, 2, inst[1]));
        MethodHandle found;
        // A kind of 184 selects a static method lookup; any other value selects a virtual one,
        // whose handle takes the receiver as its first argument.
        switch (inst[0]) {
          case 184:
            found = lookup.findStatic(owner, new String(inst, inst[1] + 3, inst[inst[1] + 2]),
                MethodType.fromMethodDescriptorString(new String(inst, inst[1] + inst[inst[1] + 2] + 3,
                    inst.length - (inst[1] + inst[inst[1] + 2] + 3)), c_2.class.getClassLoader()));
            break;
          default:
            found = lookup.findVirtual(owner, new String(inst, inst[1] + 3, inst[inst[1] + 2]),
                MethodType.fromMethodDescriptorString(new String(inst, inst[1] + inst[inst[1] + 2] + 3,
                    inst.length - (inst[1] + inst[inst[1] + 2] + 3)), c_2.class.getClassLoader()));
            break;
        }
        // asType adapts the found handle to the exact type the call site asked for; an
        // incompatible type throws and is treated as a binding failure.
        handle = found.asType(type);
      } catch (Exception failed) {
        failure = failed;
        continue;
      }
      // The target of a ConstantCallSite cannot be changed, so this binding is final for the cell
      // that caches it.
      return new ConstantCallSite(handle);
    }
    throw new BootstrapMethodError();
  }
  
  /**
   * Binds cell 0 on first use with handle$0 as bootstrap and type$1, then calls the target with
   * invokeExact; invokeExact needs the static argument and return types to match type$1 exactly,
   * which is why both arguments are Object and the result is cast to boolean. The other site$
   * helpers follow the same pattern with their own cell and type.
   */
  private static boolean site$0(Object first, Object second) {
    Linkage$ linked = Linkage$.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage$.keep(0, null, e);
      }
    }
    try {
      return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }
  
  /**
   * Finds a static method of this class with the type$0 shape and caches it in cell 1; a
   * reflective failure is converted through failure so later calls rethrow a LinkageError.
   */
  private static MethodHandle handle$0() {
    Linkage$ linked = Linkage$.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(c_2.class, "", type$0()), null);
      } catch (ReflectiveOperationException ex) {
        linked = Linkage$.keep(1, null, Linkage$.failure(ex));
      } catch (LinkageError e) {
        linked = Linkage$.keep(1, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }
  
  /**
   * The bootstrap shape (Lookup, String, MethodType, String) returning Object, the same parameter
   * list hG takes.
   */
  private static MethodType type$0() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
    return MethodType.methodType(Object.class, parameters);
  }
  
  /**
   * The (Object, Object) boolean type shared by cells 0, 5 and 6.
   */
  private static MethodType type$1() {
    Class<?>[] parameters = {Object.class, Object.class};
    return MethodType.methodType(boolean.class, parameters);
  }
  
  /**
   * Uses type$2, (Object) String, as site$8, site$13 and site$17 do.
   */
  private static String site$1(Object value) {
    Linkage$ linked = Linkage$.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage$.keep(2, null, e);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(value);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }
  
  private static MethodType type$2() {
    Class<?>[] parameters = {Object.class};
    return MethodType.methodType(String.class, parameters);
  }
  
  /**
   * Uses type$3, (Object, Object) StringBuffer, as site$3, site$9, site$10, site$14 and site$15
   * do.
   */
  private static StringBuffer site$2(Object first, Object second) {
    Linkage$ linked = Linkage$.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage$.keep(3, null, e);
      }
    }
    try {
      return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }
  
  private static MethodType type$3() {
    Class<?>[] parameters = {Object.class, Object.class};
    return MethodType.methodType(StringBuffer.class, parameters);
  }
  
  private static StringBuffer site$3(Object first, Object second) {
    Linkage$ linked = Linkage$.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage$.keep(4, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage$.keep(4, null, e);
      }
    }
    try {
      return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }
  
  private static boolean site$4(Object first, Object second) {
    Linkage$ linked = Linkage$.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage$.keep(5, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage$.keep(5, null, e);
      }
    }
    try {
      return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }
  
  private static boolean site$5(Object first, Object second) {
    Linkage$ linked = Linkage$.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage$.keep(6, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage$.keep(6, null, e);
      }
    }
    try {
      return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }
  
  /**
   * Uses type$4, (Object, Object[]) Object, shared with site$11; in a(j, Class) it receives the
   * Constructor from site$7 and the argument array.
   */
  private static Object site$6(Object first, Object[] second) {
    Linkage$ linked = Linkage$.cells.get(7);
    if (linked == null) {
      try {
        linked = Linkage$.keep(7, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$4(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage$.keep(7, null, e);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }
  
  private static MethodType type$4() {
    Class<?>[] parameters = {Object.class, Object[].class};
    return MethodType.methodType(Object.class, parameters);
  }
  
  /**
   * Uses type$5, (Object, Class[]) Constructor, shared with site$12; in a(j, Class) it receives
   * wrapperClass and the parameter type array.
   */
  private static Constructor site$7(Object first, Class[] second) {
    Linkage$ linked = Linkage$.cells.get(8);
    if (linked == null) {
      try {
        linked = Linkage$.keep(8, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$5(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage$.keep(8, null, e);
      }
    }
    try {
      return (Constructor) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }
  
  private static MethodType type$5() {
    Class<?>[] parameters = {Object.class, Class[].class};
    return MethodType.methodType(Constructor.class, parameters);
  }
  
  private static String site$8(Object value) {
    Linkage$ linked = Linkage$.cells.get(9);
    if (linked == null) {
      try {
        linked = Linkage$.keep(9, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage$.keep(9, null, e);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(value);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }
  
  private static StringBuffer site$9(Object first, Object second) {
    Linkage$ linked = Linkage$.cells.get(10);
    if (linked == null) {
      try {
        linked = Linkage$.keep(10, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage$.keep(10, null, e);
      }
    }
    try {
      return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }
  
  private static StringBuffer site$10(Object first, Object second) {
    Linkage$ linked = Linkage$.cells.get(11);
    if (linked == null) {
      try {
        linked = Linkage$.keep(11, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage$.keep(11, null, e);
      }
    }
    try {
      return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }
  
  private static Object site$11(Object first, Object[] second) {
    Linkage$ linked = Linkage$.cells.get(12);
    if (linked == null) {
      try {
        linked = Linkage$.keep(12, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$4(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage$.keep(12, null, e);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }
  
  private static Constructor site$12(Object first, Class[] second) {
    Linkage$ linked = Linkage$.cells.get(13);
    if (linked == null) {
      try {
        linked = Linkage$.keep(13, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$5(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage$.keep(13, null, e);
      }
    }
    try {
      return (Constructor) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }
  
  private static String site$13(Object value) {
    Linkage$ linked = Linkage$.cells.get(14);
    if (linked == null) {
      try {
        linked = Linkage$.keep(14, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage$.keep(14, null, e);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(value);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }
  
  private static StringBuffer site$14(Object first, Object second) {
    Linkage$ linked = Linkage$.cells.get(15);
    if (linked == null) {
      try {
        linked = Linkage$.keep(15, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage$.keep(15, null, e);
      }
    }
    try {
      return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }
  
  private static StringBuffer site$15(Object first, Object second) {
    Linkage$ linked = Linkage$.cells.get(16);
    if (linked == null) {
      try {
        linked = Linkage$.keep(16, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage$.keep(16, null, e);
      }
    }
    try {
      return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }
  
  /**
   * Uses type$6, (Object) Class, and is the only helper k uses to load a class.
   */
  private static Class site$16(Object value) {
    Linkage$ linked = Linkage$.cells.get(17);
    if (linked == null) {
      try {
        linked = Linkage$.keep(17, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$6(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage$.keep(17, null, e);
      }
    }
    try {
      return (Class) ((CallSite) linked.get()).getTarget().invokeExact(value);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }
  
  private static MethodType type$6() {
    Class<?>[] parameters = {Object.class};
    return MethodType.methodType(Class.class, parameters);
  }
  
  /**
   * Bound in cell 18, the last cell, and used by k to build the NoClassDefFoundError message.
   */
  private static String site$17(Object value) {
    Linkage$ linked = Linkage$.cells.get(18);
    if (linked == null) {
      try {
        linked = Linkage$.keep(18, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage$.keep(18, null, e);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(value);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }
}
