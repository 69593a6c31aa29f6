/*
 * Gives the parser a mode where every string built during parsing comes from an open-addressing
 * cache keyed by its characters, so equal character runs yield one String object, and a clone()
 * that gives the copy its own reader and its own copies of the parser's arrays. The constructor
 * turns interning on and builds the table. intern probes it, and rehash grows it to 2n+1 slots
 * once entryCount reaches threshold. Most private static helpers each link a CallSite once through
 * bootstrap, keep it (or the LinkageError linking raised) in a fixed slot of CallSiteCache.cells,
 * and then call its target with invokeExact.
 */
package org.xmlpull.doctype;

import java.io.Reader;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Parser that can intern the strings it creates, caching them in a small
 * open-addressing table keyed by their characters.
 */
public class InterningParser extends BaseParser implements Cloneable {

  /**
   * super.clone() copies field values, so afterwards the copy gets its own reader and its own copy
   * of each non-null array; otherwise both parsers would write into the same cache, stacks and
   * buffers. A reader that is not Cloneable makes the clone fail before super.clone() runs. A null
   * reader is simply left null in the copy.
   */
  public Object clone() {
    try {
      Reader r = reader;

      if (r != null && !(r instanceof Cloneable))
        throw new CloneNotSupportedException(ParserText.get(""));

      InterningParser c = (InterningParser)super.clone();

      if (r != null) {
        try {
          Class rc = r.getClass();
          // The Method is found on the reader's runtime class through slot 2 and invoked on r
          // through slot 0 with a null argument array. The result, cast to Reader, replaces the
          // reference that super.clone() copied.
          Method m = findReaderMethod(rc, ParserText.get(""), null);

          c.reader = (Reader)invokeReaderClone(m, r, null);
        }
        catch (Exception e) {
          // The message is built on one StringBuffer by nested calls, the innermost first, and
          // includes the reader and the caught exception. That exception is then attached as the
          // cause.
          CloneNotSupportedException cnse
            = new CloneNotSupportedException(describeFailure(append(
                  appendSecond(appendThird(appendFourth(
                    new StringBuffer(), ParserText.get("")), r), ParserText.get("")), e)));

          initCause(cnse, e);
          throw cnse;
        }
      }

      // Cache keys are only copied one level deep: the inner key arrays stay shared, and so do the
      // Strings.
      if (cacheKeys != null)          c.cacheKeys = (char[][])cacheKeys.clone();
      if (cacheStrings != null)       c.cacheStrings = (String[])cacheStrings.clone();

      // Two-dimensional tables go through copyTable, because cloning a char[][] alone would still
      // share its rows.
      if (entities != null)           c.entities      = copyTable(entities);
      if (stackIndices != null)       c.stackIndices  = (int[])stackIndices.clone();
      if (stackDepths != null)        c.stackDepths   = (int[])stackDepths.clone();
      if (prefixes != null)           c.prefixes      = (String[])prefixes.clone();
      if (namespaces != null)         c.namespaces    = (String[])namespaces.clone();
      if (names != null)              c.names         = (String[])names.clone();
      if (lineNumbers != null)        c.lineNumbers   = (int[])lineNumbers.clone();
      if (attributePrefixes != null)  c.attributePrefixes = (String[])attributePrefixes.clone();
      if (attributeOffsets != null)   c.attributeOffsets = (int[])attributeOffsets.clone();
      if (attributeNames != null)     c.attributeNames = (String[])attributeNames.clone();
      if (attributeValues != null)    c.attributeValues = (String[])attributeValues.clone();
      if (attributeTypes != null)     c.attributeTypes = (String[])attributeTypes.clone();
      if (textValues != null)         c.textValues    = (String[])textValues.clone();
      if (textOffsets != null)        c.textOffsets   = (int[])textOffsets.clone();
      if (ids != null)                c.ids           = (String[])ids.clone();
      if (publicIds != null)          c.publicIds     = (String[])publicIds.clone();
      if (nameChars != null)          c.nameChars     = copyTable(nameChars);
      if (nameLengths != null)        c.nameLengths   = (int[])nameLengths.clone();
      if (valueChars != null)         c.valueChars    = copyTable(valueChars);
      if (systemIds != null)          c.systemIds     = (String[])systemIds.clone();
      if (textBuffer != null)         c.textBuffer    = (char[])textBuffer.clone();
      if (nameBuffer != null)         c.nameBuffer    = (char[])nameBuffer.clone();
      if (valueBuffer != null)        c.valueBuffer   = (char[])valueBuffer.clone();

      return c;
    }
    catch (Throwable t) {
      // Checked exceptions, CloneNotSupportedException among them, leave here unwrapped even
      // though clone() declares none.
      throw rethrow(t);
    }
  }

  /**
   * Shallow-copies the outer array, then clones each non-null row; null rows stay null. For {A,
   * null} the result is {copy of A, null}.
   */
  private char[][] copyTable(char[][] o) throws CloneNotSupportedException {
    char[][] t = (char[][])o.clone();

    for (int i = 0; i < t.length; ++i)
      if (t[i] != null) t[i] = (char[])t[i].clone();
    return t;
  }

  // rethrows any throwable without declaring it
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The cast to T is erased, so the original object is thrown as is; the RuntimeException return
    // type only lets callers write throw rethrow(t).
    throw (T)thrown;
  }

  /**
   * Interning starts on here whatever INTERNING_DEFAULT says. The table is built now so that
   * intern can index cacheKeys without a null check.
   */
  public InterningParser() {
    interning = true;
    initTable();
  }

  // feature support

  public void setFeature(String name, boolean state) throws XmlPullParserException {
    // The feature name is matched through slot 9 against a text from ParserText. Changing it is
    // refused with XmlPullParserException while depth is non-zero.
    if (matchesSetName(ParserText.get(""), name)) {
      if (depth != 0) {
        throw new XmlPullParserException(
                ParserText.get(""), this, null);
      }
      interning = state;
      // reset is called only when interning is switched off and a cache exists.
      if (!state && cacheKeys != null) reset();
    }
    else {
      // set the feature in super
      super.setFeature(name,state);
    }
  }

  public boolean getFeature(String name)
  {
    // The same kind of comparison, through slot 10; any other name is answered by BaseParser.
    if (matchesGetName(ParserText.get(""), name)) {
      return interning;
    }
    else {
      return super.getFeature(name);
    }
  }

  protected static final boolean INTERNING_DEFAULT = false;
  protected static final boolean VERBOSE = false;

  public void finalize() { }

  /**
   * Create a new string during parsing, taken from the intern cache when
   * interning is enabled.
   *
   * @param ch The character array containing the chars.
   * @param start The offset of the first character to be copied.
   * @param length The number of characters to be copied.
   *
   * @return The corresponding string.
   */
  protected String newString(char[] ch, int start, int length) {
    // With interning on, equal character runs return the identical String from the cache; with it
    // off, BaseParser builds the string.
    return interning ? intern(ch, start, length) : super.newString(ch, start, length);
  }

  // simple string cache (an open-addressing hash table)

  protected static final int INITIAL_TABLE_SIZE = 13;
  /**
   * threshold is size*77/100 in integer arithmetic: 13 slots give 1001/100 = 10, so at most 10
   * keys sit in the first table before it grows.
   */
  protected static final int LOAD_FACTOR_PERCENT = 77; // load factor in percent

  protected int tokenStart;
  protected int tokenEnd;
  protected int lineStart;
  protected int lineEnd;
  /**
   * entryCount counts the stored keys. threshold is the count at which the next intern grows the
   * table first. cacheKeys and cacheStrings are parallel: slot i holds a key and the String made
   * from it, and both are null when the slot is empty.
   */
  protected int entryCount;
  protected int threshold;
  protected char[][] cacheKeys;
  protected String[] cacheStrings;

  /**
   * The growth check runs before probing, so the slot found belongs to the current table. Because
   * threshold stays below the table size, an empty slot always remains and the probe loop ends.
   */
  protected String intern(char[] ch, int start, int length) {
    if (entryCount >= threshold) rehash();

    int hashcode = hashOf(ch, start, length) % cacheKeys.length;
    char[] key = null;

    // Linear probing starts at the hash modulo the table length and steps by one, wrapping at the
    // end, until it finds an equal key or an empty slot.
    while ((key = cacheKeys[hashcode]) != null)
      if (regionMatches(key, 0, key.length, ch, start, length)) break;
      else hashcode = (hashcode + 1) % cacheKeys.length;

    // On a hit the stored String is returned. Interning "a" twice stores it on the first call
    // (entryCount 1) and returns that same object on the second.
    if (key != null)
      return cacheStrings[hashcode];
    else {
      // The characters are copied into a new array, so the key does not depend on the caller's
      // buffer, which the parser may reuse.
      key = new char[length];
      copyChars(ch, start, key, 0, length);

      // The String made from the key passes through slot 13, and that call's result is what gets
      // cached and returned.
      String value = internText(new String(key));

      cacheKeys[hashcode] = key;
      cacheStrings[hashcode] = value;
      ++entryCount;
      return value;
    }
  }

  /**
   * The table is built only if none exists. The check keeps the load factor below 100 percent,
   * which probing needs in order to end.
   */
  protected void initTable() {
    if (cacheKeys == null) {
      threshold = (INITIAL_TABLE_SIZE * LOAD_FACTOR_PERCENT) / 100;
      if (threshold >= INITIAL_TABLE_SIZE) throw new RuntimeException(ParserText.get(""));

      cacheKeys = new char[INITIAL_TABLE_SIZE][];
      cacheStrings = new String[INITIAL_TABLE_SIZE];
      entryCount = 0;
    }
  }

  protected void reset() {
    initTable();
  }

  /**
   * Grows from n to 2n+1 slots: 13 becomes 27 with threshold 2079/100 = 20, then 55 with threshold
   * 42. Old slots are nulled as they are read, and each key keeps its original String, so strings
   * handed out earlier stay the ones returned.
   */
  private void rehash() {
    int oldk = cacheKeys.length;
    int newk = oldk*2 + 1;
    threshold = (newk * LOAD_FACTOR_PERCENT) / 100;
    if (threshold >= newk) throw new RuntimeException(
        describeTable(appendInt(appendKey(new StringBuffer(),
            ParserText.get("")), newk)));

    char[][] newKeys = new char[newk][];
    String[] newStrings = new String[newk];

    for (int i = 0; i < oldk; ++i) {
      char[] key = cacheKeys[i];       cacheKeys[i] = null;
      String value = cacheStrings[i];  cacheStrings[i] = null;

      if (key != null) {
        // Keys are rehashed through slot 17, while intern hashes through slot 11. The two must
        // give equal values for equal characters, or intern would probe the wrong place for moved
        // keys.
        int hashcode = hashOfOld(key, 0, key.length) % newk;
        char[] other;

        // duplicate keys should not be possible
        while ((other = newKeys[hashcode]) != null)
          if (regionMatches(other, 0, other.length, key, 0, key.length))
              throw new RuntimeException(describeKey(
                  appendOld(appendNew(appendLast(appendEnd(new StringBuffer(),
                      ParserText.get("")),
                      new String(other)), ParserText.get("")),
                      new String(key))));
          else
            hashcode = (hashcode + 1) % newk;

        // Key and String are placed together in the same slot, keeping the two arrays parallel.
        newKeys[hashcode] = key;
        newStrings[hashcode] = value;
      }
    }
    // The new arrays are installed only after every entry has moved.
    cacheKeys = newKeys;
    cacheStrings = newStrings;
  }

  /**
   * Equal only when the lengths match and every character matches. "ab" against "abc" fails on
   * length without reading any characters.
   */
  private static final boolean regionMatches(
    char[] a, int aoff, int alen, char[] b, int boff, int blen) {
    if (alen != blen) return false;
    for (int i = 0; i < alen; ++i)
      if (a[aoff+i] != b[boff+i]) return false;
    return true;
  }

  /**
   * Call site shape for slot 0: (Object, Object, Object[]) returning Object.
   */
  private static MethodType invokeType() {
    Class<?>[] args = {Object.class, Object.class, Object[].class};
    return MethodType.methodType(Object.class, args);
  }

  /**
   * Matches the parameters of bootstrap: lookup, invoked name, invoked type and the encoded
   * string.
   */
  private static MethodType bootstrapType() {
    Class<?>[] parms = {
      java.lang.invoke.MethodHandles.Lookup.class,
      String.class,
      java.lang.invoke.MethodType.class,
      String.class
    };
    return MethodType.methodType(Object.class, parms);
  }

  /**
   * The handle is stored in slot 1. A reflective failure is converted by failure() and stored too,
   * so every later call throws that same LinkageError instead of looking up again.
   */
  private static MethodHandle bootstrapHandle() {
    CallSiteCache csc = CallSiteCache.cells.get(1);

    if (csc == null) {
        try {
            MethodHandle boot = MethodHandles.lookup().findStatic(InterningParser.class, "",
                bootstrapType());

            csc = CallSiteCache.keep(1, boot, null);
        }
        catch (ReflectiveOperationException e) {
            csc = CallSiteCache.keep(1, null, CallSiteCache.failure(e));
        }
        catch (LinkageError le) { csc = CallSiteCache.keep(1, null, le); }
    }

    return (MethodHandle)csc.get();
  }

  // decodes the target class, method name and descriptor from the encoded string
  private static Object bootstrap(
    MethodHandles.Lookup caller, String invokedName,
    MethodType invokedType, String encoded) {

    MethodHandle target;

        try {
            // The first eight characters of invokedName are packed two to an int into a four-int
            // key. A shorter name throws an exception, which ends as BootstrapMethodError.
            int [] key   = new int[]{0,0,0,0};
            char[] ckey  = invokedName.toCharArray();

            key[0] = (((int)ckey[1] << 16) | (int)ckey[0]);
            key[1] = (((int)ckey[3] << 16) | (int)ckey[2]);
            key[2] = (((int)ckey[5] << 16) | (int)ckey[4]);
            key[3] = (((int)ckey[7] << 16) | (int)ckey[6]);

             int  v1   = 0;
             int  v0   = 0;
             int  v2   = 0;
             int  v3   = 0;

            char[] chars = encoded.toCharArray();

            // Before every eighth character, four accumulators are mixed for 48 rounds (x from 0
            // to 47) with the key. Each character is then XORed with one accumulator, picked by
            // its position mod 8; positions 0, 2, 4 and 6 use the upper half shifted down.
            for (int i = 0, cycles = 47, len = chars.length; i < len; ++i) {
                if ((i % 8) == 0)
                    for (int x = 0; x <= cycles; ++x) {
                        v1 += v0 + ((v0 << 6) ^ (v0 >> 8)) + (key[x % 4] + x);
                        v0 += v1 + ((v1 << 6) ^ (v1 >> 8)) + (key[x % 4] + x);
                        v3 += v2 + ((v2 << 6) ^ (v2 >> 8)) + (key[x % 4] + x);
                        v2 += v3 + ((v3 << 6) ^ (v3 >> 8)) + (key[x % 4] + x);
                    }
                switch (i % 8) {
                    case 0: chars[i] = (char)(chars[i] ^ (v0 >> 16)); break;
                    case 1: chars[i] = (char)(chars[i] ^ (v1)); break;
                    case 2: chars[i] = (char)(chars[i] ^ (v2 >> 16)); break;
                    case 3: chars[i] = (char)(chars[i] ^ (v3)); break;
                    case 4: chars[i] = (char)(chars[i] ^ (v0 >> 16)); break;
                    case 5: chars[i] = (char)(chars[i] ^ (v1)); break;
                    case 6: chars[i] = (char)(chars[i] ^ (v2 >> 16)); break;
                    case 7: chars[i] = (char)(chars[i] ^ (v3)); break;
                }
            }

            // Layout of the result: chars[0] selects the kind of lookup and chars[1] is the class
            // name length n, with the name starting at index 2. chars[n+2] is the method name
            // length m, with the name at n+3. Everything from n+m+3 to the end is a method
            // descriptor resolved with this class's loader. With n=3 and m=2: class at 2–4, length
            // at 5, name at 6–7, descriptor from 8.
            Class cls   = Class.forName(new String(chars, 2, (int)chars[1]));

            // Any value other than 184 uses findVirtual, whose handle takes the receiver as its
            // first parameter.
            switch ((int)chars[0]) {
                case 184: // invokestatic
                    target = caller.findStatic(cls, new String(chars, ((int)chars[1] + 3), (int)chars[((int)chars[1] + 2)]), MethodType.fromMethodDescriptorString(new String(chars, (int)chars[1] + (int)chars[((int)chars[1] + 2)] + 3, chars.length - ((int)chars[1] + (int)chars[((int)chars[1] + 2)] + 3)),InterningParser.class.getClassLoader())); break;
                default:
                    target = caller.findVirtual(cls, new String(chars, ((int)chars[1] + 3), (int)chars[((int)chars[1] + 2)]), MethodType.fromMethodDescriptorString(new String(chars, (int)chars[1] + (int)chars[((int)chars[1] + 2)] + 3, chars.length - ((int)chars[1] + (int)chars[((int)chars[1] + 2)] + 3)),InterningParser.class.getClassLoader()));
            }

            // asType fits the handle to the call site's type. Any exception here, from class
            // loading, lookup, indexing or the conversion, becomes a BootstrapMethodError with no
            // cause.
            target = target.asType(invokedType);
        } catch (Exception e) {
            throw new BootstrapMethodError();
        }

      // A ConstantCallSite never changes its target, so callers can keep it and reuse it.
      return new ConstantCallSite(target);
  }

    /**
     * Holds either one linked value or the LinkageError that linking raised, and is never changed
     * afterwards. Each index of cells belongs to one helper; all 23 indices, 0 to 22, are used.
     */
    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells
                         = new AtomicReferenceArray<CallSiteCache>(23);

        final Object          value;
        final LinkageError    error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int index, Object value, LinkageError error)
        {
          // The slot is set only while it is still null, so the first stored entry wins. Reading
          // the slot back lets racing threads all use that same entry.
          cells.compareAndSet(index, null, new CallSiteCache(value, error));
          return cells.get(index);
        }

        Object get() {
            // A failed link throws the same stored error on every call.
            if (error != null) throw error; else return value;
        }

        /**
         * Calls the bootstrap handle with (lookup, name, type, encoded) and accepts only a
         * CallSite whose target type equals args[2]. A CallSite of another type raises
         * WrongMethodTypeException, and anything else ClassCastException. Neither is an Error, so
         * both reach the Throwable catch and leave wrapped in BootstrapMethodError. Errors pass
         * through as they are.
         */
        static Object site(MethodHandle boot, Object... args) {
            try {
                Object result = boot.invokeWithArguments(args);
                if ((result instanceof CallSite) && ((CallSite)result).getTarget().type().equals(args[2]))
                    return result;
                throw ((result instanceof CallSite)) ? new WrongMethodTypeException() : new ClassCastException();
            }
            catch (Error e) { throw e; }
            catch (Throwable t) { throw new BootstrapMethodError(t); }
        }

        static Object constant(MethodHandle boot, Object... args) {
            try {
                if (((boot.type().parameterCount() >= 2) && (boot.type().parameterType(0) == MethodHandles.Lookup.class)))
                    return MethodHandles.identity((Class<?>)args[2]).invoke(boot.invokeWithArguments(args));
                throw new BootstrapMethodError();
            }
            catch (Error e) { throw e; }
            catch (Throwable t) { throw new BootstrapMethodError(t); }
        }

        /**
         * A cause that is already a LinkageError is returned directly. Otherwise the exception is
         * mapped to the matching error, and the new error's cause is the original cause when there
         * is one, or else the exception. A NoSuchMethodException with no cause becomes a
         * NoSuchMethodError caused by it.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError)e.getCause();
            LinkageError err = (e instanceof IllegalAccessException)   ? new IllegalAccessError(e.getMessage())
                             : (e instanceof NoSuchFieldException)     ? new NoSuchFieldError(e.getMessage())
                             : (e instanceof NoSuchMethodException)    ? new NoSuchMethodError(e.getMessage())
                             : new IncompatibleClassChangeError(e.getMessage());
            err.initCause((e.getCause() != null) ? e.getCause() : e);
            return err;
        }

        /**
         * Same erasure trick as rethrow: lets the helpers throw the target's checked exceptions
         * without declaring them.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T)t;
        }
    }

    /**
     * Links slot 0 on first use. A LinkageError from linking is stored rather than thrown here,
     * and csc.get() throws it on this and every later call.
     */
    private static Object invokeReaderClone(Object method, Object target, Object[] args) {
        CallSiteCache csc = CallSiteCache.cells.get(0);

        if (csc == null) {
            try {
                Object jcsReaderClone = CallSiteCache.site(bootstrapHandle(),
                MethodHandles.lookup(), "", invokeType(), "");
                csc = CallSiteCache.keep(0, jcsReaderClone, null);
            }
            catch (LinkageError le) { csc = CallSiteCache.keep(0, null, le); }
        }
        try {
            // invokeExact needs the exact static types of invokeType: three arguments typed
            // Object, Object and Object[], and a result cast to Object. Any mismatch throws
            // WrongMethodTypeException.
            return (Object)((CallSite)csc.get()).getTarget().invokeExact(method,target,args);
        }
        catch (Throwable t) { throw CallSiteCache.pass(t); }
    }

    /**
     * Shape for slot 2: (Object, Object, Class[]) returning Method.
     */
    private static MethodType findType() {
        Class<?>[] args = {Object.class, Object.class, Class[].class};
        return MethodType.methodType(Method.class, args);
    }

    private static Method findReaderMethod(Object type, Object name, Class[] parameterTypes) {
        CallSiteCache csc = CallSiteCache.cells.get(2);

        if (csc == null) {
            try {
                Object jcs = CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", findType(), "");
                csc = CallSiteCache.keep(2, jcs, null);
            }
            catch (LinkageError le) {
                csc = CallSiteCache.keep(2, null, le);
            }
        }

        try {
            // Casting type to Object keeps the argument type equal to findType's first parameter,
            // as invokeExact requires.
            return (Method)((CallSite)csc.get()).getTarget().invokeExact((Object)type,name,parameterTypes);
        }
        catch (Throwable t) { throw CallSiteCache.pass(t); }
    }

    /**
     * Shared by hashOf and hashOfOld: (char[], int, int) returning int.
     */
    private static MethodType hashType() {
        Class[] args = {char[].class, int.class, int.class};
        return MethodType.methodType(int.class, args);
    }

  private static int hashOf(char[] ch, int start1, int length) {
    // Slot 11 serves intern. The result may be negative, in which case intern's modulo gives a
    // negative index.
    CallSiteCache csc = CallSiteCache.cells.get(11);
    if (csc == null) {
        try {
            Object jcs = CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", hashType(), "");
            csc = CallSiteCache.keep(11, jcs, null);
        }
        catch (LinkageError le) { csc = CallSiteCache.keep(11, null, le); }
    }
    // The (int) cast gives invokeExact the exact int return type of hashType.
    try { return (int)((CallSite)csc.get()).getTarget().invokeExact(ch,start1,length); }
    catch (Throwable t) { throw CallSiteCache.pass(t); }
  }

  private static int hashOfOld(char[] ch, int start2, int length) {
    // Slot 17 serves rehash and is linked separately from slot 11.
    CallSiteCache csc = CallSiteCache.cells.get(17);
    if (csc == null) {
        try {
            Object jcs = CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", hashType(), "");
            csc = CallSiteCache.keep(17, jcs, null);
        }
        catch (LinkageError le) { csc = CallSiteCache.keep(17, null, le); }
    }
    try { return (int)((CallSite)csc.get()).getTarget().invokeExact(ch,start2,length); }
    catch (Throwable t) { throw CallSiteCache.pass(t); }
  }

  /**
   * Shape for slot 12: (Object, int, Object, int, int) returning void.
   */
  private static MethodType copyType() {
    Class[] args = {Object.class, int.class, Object.class, int.class,
        int.class};
    return MethodType.methodType(void.class, args);
  }

  private static void copyChars(Object cha, int start1, Object chb, int start2, int size) {
    // intern uses this to fill a new key from the parser's characters.
    CallSiteCache csc = CallSiteCache.cells.get(12);
    if (csc == null) {
        try {
            Object jcs = CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", copyType(), "");
            csc = CallSiteCache.keep(12, jcs, null);
        }
        catch (LinkageError le) { csc = CallSiteCache.keep(12, null, le); }
    }
    // With a void return type, invokeExact must be called as a statement, with no cast or
    // assignment.
    try { ((CallSite)csc.get()).getTarget().invokeExact(cha,start1,chb,start2,size); }
    catch (Throwable t) { throw CallSiteCache.pass(t); }
  }

    /**
     * Shape for slot 8: two Objects returning Throwable.
     */
    private static MethodType initCauseType() {
        Class<?>[] args = {Object.class, Object.class};
        return MethodType.methodType(Throwable.class, args);
    }

    private static Throwable initCause(Object error, Object throwable) {
        // clone() calls this to attach the caught exception as the cause of its
        // CloneNotSupportedException; the returned Throwable is not used there.
        CallSiteCache csc = CallSiteCache.cells.get(8);

        if (csc == null) {
            try {
                Object jcs = CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", initCauseType(), "");
                csc = CallSiteCache.keep(8, jcs, null);
            }
            catch (LinkageError le) { csc = CallSiteCache.keep(8, null, le); }
        }

        try {
            return (Throwable)((CallSite)csc.get()).getTarget().invokeExact(error,throwable);
        }
        catch (Throwable t) { throw CallSiteCache.pass(t); }
    }

    private static String describeFailure(Object sbuf) {
        // Slot 3 turns the buffer built in clone() into the exception message.
        CallSiteCache csc = CallSiteCache.cells.get(3);
        if (csc == null) {
            try {
                Object jcs = CallSiteCache.site(bootstrapHandle(),
                                              MethodHandles.lookup(),
                                              "", toStringType(), "");

                csc = CallSiteCache.keep(3, jcs, null);
            }
            catch (LinkageError le) { csc = CallSiteCache.keep(3, null, le); }
        }

        try {
            return (String)((CallSite)csc.get()).getTarget().invokeExact(sbuf);
        }
        catch (Throwable t) { throw CallSiteCache.pass(t); }
    }

    private static String describeKey(Object sbuf) {
        // Slot 18 turns the buffer built for a duplicate key in rehash into a message.
        CallSiteCache csc = CallSiteCache.cells.get(18);
        if (csc == null) {
            try {
                Object jcs = CallSiteCache.site(bootstrapHandle(),
                                              MethodHandles.lookup(),
                                              "", toStringType(), "");

                csc = CallSiteCache.keep(18, jcs, null);
            }
            catch (LinkageError le) { csc = CallSiteCache.keep(18, null, le); }
        }

        try {
            return (String)((CallSite)csc.get()).getTarget().invokeExact(sbuf);
        }
        catch (Throwable t) { throw CallSiteCache.pass(t); }
    }

    private static String describeTable(Object sbuf) {
        // Slot 14 turns the buffer built for the threshold check in rehash into a message.
        CallSiteCache csc = CallSiteCache.cells.get(14);
        if (csc == null) {
            try {
                Object jcs = CallSiteCache.site(bootstrapHandle(),
                                              MethodHandles.lookup(),
                                              "", toStringType(), "");

                csc = CallSiteCache.keep(14, jcs, null);
            }
            catch (LinkageError le) { csc = CallSiteCache.keep(14, null, le); }
        }

        try {
            return (String)((CallSite)csc.get()).getTarget().invokeExact(sbuf);
        }
        catch (Throwable t) { throw CallSiteCache.pass(t); }
    }

    /**
     * Each append-style helper has its own slot and the shape of appendType. The StringBuffer
     * returned lets the calls nest, as clone() and rehash do.
     */
    private static StringBuffer append(Object sbuf, Object value) {
        CallSiteCache csc = CallSiteCache.cells.get(4);
        if (csc == null) {
            try {
                Object jcs = CallSiteCache.site(bootstrapHandle(),
                                              MethodHandles.lookup(),
                                              "", appendType(), "");

                csc = CallSiteCache.keep(4, jcs, null);
            }
            catch (LinkageError le) { csc = CallSiteCache.keep(4, null, le); }
        }

        try {
            return (StringBuffer)((CallSite)csc.get()).getTarget()
                    .invokeExact(sbuf,value);
        }
        catch (Throwable t) { throw CallSiteCache.pass(t); }
    }

    /**
     * Shape shared by the Object append helpers: (Object, Object) returning StringBuffer.
     */
    private static MethodType appendType() {
        Class<?>[] args = {Object.class, Object.class};
        return MethodType.methodType(StringBuffer.class, args);
    }

    private static StringBuffer appendSecond(Object sbuf, Object value) {
        // Slot 5 is the second-innermost append in clone()'s message; it adds the reader.
        CallSiteCache csc = CallSiteCache.cells.get(5);
        if (csc == null) {
            try {
                Object jcs = CallSiteCache.site(bootstrapHandle(),
                                              MethodHandles.lookup(),
                                              "", appendType(), "");

                csc = CallSiteCache.keep(5, jcs, null);
            }
            catch (LinkageError le) { csc = CallSiteCache.keep(5, null, le); }
        }

        try {
            return (StringBuffer)((CallSite)csc.get()).getTarget()
                    .invokeExact(sbuf,value);
        }
        catch (Throwable t) { throw CallSiteCache.pass(t); }
    }

    private static StringBuffer appendThird(Object sbuf, Object value) {
        // Slot 6 is the third append in clone()'s message, adding a ParserText text after the
        // reader.
        CallSiteCache csc = CallSiteCache.cells.get(6);
        if (csc == null) {
            try {
                Object jcs = CallSiteCache.site(bootstrapHandle(),
                                              MethodHandles.lookup(),
                                              "", appendType(), "");

                csc = CallSiteCache.keep(6, jcs, null);
            }
            catch (LinkageError le) { csc = CallSiteCache.keep(6, null, le); }
        }

        try {
            return (StringBuffer)((CallSite)csc.get()).getTarget()
                    .invokeExact(sbuf,value);
        }
        catch (Throwable t) { throw CallSiteCache.pass(t); }
    }

    private static StringBuffer appendFourth(Object sbuf, Object value) {
        // Slot 7 is the innermost append in clone()'s message, adding a ParserText text to the
        // empty buffer.
        CallSiteCache csc = CallSiteCache.cells.get(7);
        if (csc == null) {
            try {
                Object jcs = CallSiteCache.site(bootstrapHandle(),
                                              MethodHandles.lookup(),
                                              "", appendType(), "");

                csc = CallSiteCache.keep(7, jcs, null);
            }
            catch (LinkageError le) { csc = CallSiteCache.keep(7, null, le); }
        }

        try {
            return (StringBuffer)((CallSite)csc.get()).getTarget()
                    .invokeExact(sbuf,value);
        }
        catch (Throwable t) { throw CallSiteCache.pass(t); }
    }

    /**
     * Same as appendType except that the second parameter is a primitive int, so no boxing is
     * needed.
     */
    private static MethodType appendIntType() {
        Class<?>[] args = {Object.class, int.class};
        return MethodType.methodType(StringBuffer.class, args);
    }

    private static StringBuffer appendInt(Object sbuf, int x) {
        // Slot 15 adds the new table size to rehash's threshold message.
        CallSiteCache csc = CallSiteCache.cells.get(15);
        if (csc == null) {
            try {
                Object jcs = CallSiteCache.site(bootstrapHandle(),
                                              MethodHandles.lookup(),
                                              "", appendIntType(), "");

                csc = CallSiteCache.keep(15, jcs, null);
            }
            catch (LinkageError le) { csc = CallSiteCache.keep(15, null, le); }
        }

        try {
            return (StringBuffer)((CallSite)csc.get()).getTarget()
                    .invokeExact(sbuf,x);
        }
        catch (Throwable t) { throw CallSiteCache.pass(t); }
    }

    /**
     * Shape shared by the describe helpers and internText: one Object returning String.
     */
    private static MethodType toStringType() {
        Class<?>[] args = {Object.class};
        return MethodType.methodType(String.class, args);
    }

    private static String internText(Object text) {
        // Slot 13. Whatever String this returns is what intern caches, so later lookups hand back
        // that very object.
        CallSiteCache csc = CallSiteCache.cells.get(13);
        if (csc == null) {
            try {
                Object jcs = CallSiteCache.site(bootstrapHandle(),
                                              MethodHandles.lookup(),
                                              "", toStringType(), "");

                csc = CallSiteCache.keep(13, jcs, null);
            }
            catch (LinkageError le) { csc = CallSiteCache.keep(13, null, le); }
        }

        try {
            return (String)((CallSite)csc.get()).getTarget().invokeExact(text);
        }
        catch (Throwable t) { throw CallSiteCache.pass(t); }
    }

    private static StringBuffer appendKey(Object sbuf, Object value) {
        // Slot 16 is the innermost append in rehash's threshold message.
        CallSiteCache csc = CallSiteCache.cells.get(16);
        if (csc == null) {
            try {
                Object jcs = CallSiteCache.site(bootstrapHandle(),
                                              MethodHandles.lookup(),
                                              "", appendType(), "");

                csc = CallSiteCache.keep(16, jcs, null);
            }
            catch (LinkageError le) { csc = CallSiteCache.keep(16, null, le); }
        }

        try {
            return (StringBuffer)((CallSite)csc.get()).getTarget()
                    .invokeExact(sbuf,value);
        }
        catch (Throwable t) { throw CallSiteCache.pass(t); }
    }

    private static StringBuffer appendOld(Object sbuf, Object value) {
        // Slot 19 is the outermost append in rehash's duplicate-key message; it adds the new key's
        // text.
        CallSiteCache csc = CallSiteCache.cells.get(19);
        if (csc == null) {
            try {
                Object jcs = CallSiteCache.site(bootstrapHandle(),
                                              MethodHandles.lookup(),
                                              "", appendType(), "");

                csc = CallSiteCache.keep(19, jcs, null);
            }
            catch (LinkageError le) { csc = CallSiteCache.keep(19, null, le); }
        }

        try {
            return (StringBuffer)((CallSite)csc.get()).getTarget()
                    .invokeExact(sbuf,value);
        }
        catch (Throwable t) { throw CallSiteCache.pass(t); }
    }

    private static StringBuffer appendNew(Object sbuf, Object value) {
        // Slot 20 adds a ParserText text after the existing key's text.
        CallSiteCache csc = CallSiteCache.cells.get(20);
        if (csc == null) {
            try {
                Object jcs = CallSiteCache.site(bootstrapHandle(),
                                              MethodHandles.lookup(),
                                              "", appendType(), "");

                csc = CallSiteCache.keep(20, jcs, null);
            }
            catch (LinkageError le) { csc = CallSiteCache.keep(20, null, le); }
        }

        try {
            return (StringBuffer)((CallSite)csc.get()).getTarget()
                    .invokeExact(sbuf,value);
        }
        catch (Throwable t) { throw CallSiteCache.pass(t); }
    }

    private static StringBuffer appendLast(Object sbuf, Object value) {
        // Slot 21 adds the text of the key already in the new table.
        CallSiteCache csc = CallSiteCache.cells.get(21);
        if (csc == null) {
            try {
                Object jcs = CallSiteCache.site(bootstrapHandle(),
                                              MethodHandles.lookup(),
                                              "", appendType(), "");

                csc = CallSiteCache.keep(21, jcs, null);
            }
            catch (LinkageError le) { csc = CallSiteCache.keep(21, null, le); }
        }

        try {
            return (StringBuffer)((CallSite)csc.get()).getTarget()
                    .invokeExact(sbuf,value);
        }
        catch (Throwable t) { throw CallSiteCache.pass(t); }
    }

    private static StringBuffer appendEnd(Object sbuf, Object value) {
        // Slot 22 is the innermost append in the duplicate-key message, starting from an empty
        // buffer.
        CallSiteCache csc = CallSiteCache.cells.get(22);
        if (csc == null) {
            try {
                Object jcs = CallSiteCache.site(bootstrapHandle(),
                                              MethodHandles.lookup(),
                                              "", appendType(), "");

                csc = CallSiteCache.keep(22, jcs, null);
            }
            catch (LinkageError le) { csc = CallSiteCache.keep(22, null, le); }
        }

        try {
            return (StringBuffer)((CallSite)csc.get()).getTarget()
                    .invokeExact(sbuf,value);
        }
        catch (Throwable t) { throw CallSiteCache.pass(t); }
    }

    private static boolean matchesSetName(Object expected, Object name)
    {
        // Slot 9, used only by setFeature.
        CallSiteCache csc = CallSiteCache.cells.get(9);

        if (csc == null) {
            try {
                Object jcs = CallSiteCache.site(bootstrapHandle(),
                                              MethodHandles.lookup(),
                                              "", equalsType(), "");

                csc = CallSiteCache.keep(9, jcs, null);
            }
            catch (LinkageError le) {
                csc = CallSiteCache.keep(9, null, le);
            }
        }

        try {
            // The (boolean) cast matches equalsType's return type, as invokeExact requires.
            return (boolean)((CallSite)csc.get()).getTarget()
                    .invokeExact(expected,name);
        }
        catch (Throwable t) { throw CallSiteCache.pass(t); }
    }

    private static boolean matchesGetName(Object expected, Object name)
    {
        // Slot 10, used only by getFeature; it is linked separately from slot 9.
        CallSiteCache csc = CallSiteCache.cells.get(10);

        if (csc == null) {
            try {
                Object jcs = CallSiteCache.site(bootstrapHandle(),
                                              MethodHandles.lookup(),
                                              "", equalsType(), "");

                csc = CallSiteCache.keep(10, jcs, null);
            }
            catch (LinkageError le) {
                csc = CallSiteCache.keep(10, null, le);
            }
        }

        try {
            return (boolean)((CallSite)csc.get()).getTarget()
                    .invokeExact(expected,name);
        }
        catch (Throwable t) { throw CallSiteCache.pass(t); }
    }

    /**
     * Shape for both name matchers: two Objects returning boolean.
     */
    private static MethodType equalsType() {
        Class<?>[] args = {Object.class, Object.class};
        return MethodType.methodType(boolean.class, args);
    }
}
