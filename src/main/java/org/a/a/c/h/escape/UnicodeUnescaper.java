package org.a.a.c.h.escape;

import java.io.Writer;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

public class UnicodeUnescaper extends CharSequenceTranslator {

    /**
     * Returns how many chars of input starting at index were consumed and written to out, or 0
     * when no escape starts there.
     */
    @Override
    public int translateAt(final CharSequence input, final int index, final Writer out) {
        // A backslash as the last char fails the index + 1 bound check, so it falls through to
        // return 0 instead of reading past the end.
        if (input.charAt(index) == '\\' && index + 1 < input.length() && input.charAt(index + 1) == 'u') {
            // consume optional additional 'u' chars
            int i = 2;
            while (index + i < input.length() && input.charAt(index + i) == 'u') {
                i++;
            }

            if (index + i < input.length() && input.charAt(index + i) == '+') {
                i++;
            }

            // Exactly four chars must remain after the prefix; only those four are read, so any
            // further digits stay in the input for the caller.
            if (index + i + 4 <= input.length()) {
                final CharSequence unicode = input.subSequence(index + i, index + i + 4);
                try {
                    // The (char) cast keeps only the low 16 bits of the parsed int before it is
                    // handed to writeChar.
                    writeChar(out, (char) parseHex(unicode.toString(), 16));
                } catch (final NumberFormatException nfe) {
                    // A NumberFormatException from parsing becomes an IllegalArgumentException
                    // whose message ends with the four offending chars and keeps the original
                    // exception as its cause.
                    throw new IllegalArgumentException(stringOf(appendHead(appendMiddle(new StringBuilder(),
                            StringDecoder.decrypt("")), unicode)), nfe);
                }
                return i + 4;
            }
            throw new IllegalArgumentException(stringOfTail(appendTail(appendSuffix(appendEnd(new StringBuilder(),
                    StringDecoder.decrypt("")), input.subSequence(index, input.length())), StringDecoder.decrypt(""))));
        }
        return 0;
    }

    // Bootstrap for the call sites below: decodes the owner class, member name and descriptor
    // from the encoded argument and binds a static or virtual handle.
    private static Object bootstrap31(MethodHandles.Lookup lookup, String lambda, MethodType lambda1, String lambda2) {
        // retry is set to true before any step that can throw, so an exception runs the loop only
        // once and ends in the BootstrapMethodError below.
        boolean retry = false;
        int ptr = 0;
        Exception ex = null;
        while (!retry) {
            MethodHandle target;
            try {
                retry = true;
                int v1 = 0, v2 = 0, v3 = 0, v4 = 0;
                int[] modifiers = new int[4];
                char[] keys = lambda.toCharArray();
                // The key is the first eight chars of the site name packed in pairs into four
                // ints, low char first; a name shorter than eight chars throws here and so fails
                // linking.
                modifiers[0] = (keys[1] << 16) | keys[0];
                modifiers[1] = (keys[3] << 16) | keys[2];
                modifiers[2] = (keys[5] << 16) | keys[4];
                modifiers[3] = (keys[7] << 16) | keys[6];
                char[] values = lambda2.toCharArray();
                // Decodes the payload in place, one char at a time.
                for (int vi = 0, e = values.length; vi < e; vi++) {
                    if (vi % 8 == 0) {
                        // Before every eighth char, the four running state words are remixed for
                        // 48 rounds with the key ints; int overflow wraps silently, so the
                        // sequence depends only on the key.
                        for (int vb = 0; vb <= 47; vb++) {
                            v2 += v1 + ((v1 << 6) ^ (v1 >> 8)) + (modifiers[vb % 4] + vb);
                            v1 += v2 + ((v2 << 6) ^ (v2 >> 8)) + (modifiers[vb % 4] + vb);

                            v4 += v3 + ((v3 << 6) ^ (v3 >> 8)) + (modifiers[vb % 4] + vb);
                            v3 += v4 + ((v4 << 6) ^ (v4 >> 8)) + (modifiers[vb % 4] + vb);

                        }
                    }
                    // Each char is XORed with the low 16 bits of one state word, using the high
                    // half of v1 and v3; positions 4 to 7 repeat the pattern of positions 0 to 3.
                    switch (vi % 8) {
                        case 0:
                            values[vi] = (char) ((v1 >> 16) ^ values[vi]);
                            break;
                        case 1:
                            values[vi] = (char) (v2 ^ values[vi]);
                            break;
                        case 2:
                            values[vi] = (char) ((v3 >> 16) ^ values[vi]);
                            break;
                        case 3:
                            values[vi] = (char) (v4 ^ values[vi]);
                            break;
                        case 4:
                            values[vi] = (char) ((v1 >> 16) ^ values[vi]);
                            break;
                        case 5:
                            values[vi] = (char) (v2 ^ values[vi]);
                            break;
                        case 6:
                            values[vi] = (char) ((v3 >> 16) ^ values[vi]);
                            break;
                        case 7:
                            values[vi] = (char) (v4 ^ values[vi]);
                            break;
                    }

                }
                // Decoded layout: [kind][L][L class-name chars][M][M member-name
                // chars][descriptor]; with L = 3 and M = 4, the class is chars 2–4, values[5]
                // holds 4, the name is chars 6–9 and the descriptor starts at 10.
                Class<?> c = Class.forName(new String(values, 2, values[1]));
                // A kind of 184 binds a static method; any other value binds a virtual method on
                // the class.
                switch (values[0]) {
                    case 184:
                        MethodHandle mh = lookup.findStatic(c, new String(values, values[1] + 3, values[values[1] + 2]),
                                MethodType
                                        .fromMethodDescriptorString(new String(values,
                                                values[1] + values[values[1] + 2] + 3,
                                                values.length - (values[1] + values[values[1] + 2] + 3)),
                                                UnicodeUnescaper.class.getClassLoader()));
                        // asType adapts the found handle to the type the call site asked for, so
                        // the helper's invokeExact signature matches.
                        target = mh.asType(lambda1);
                        break;
                    default:

                        mh = lookup.findVirtual(c, new String(values, values[1] + 3, values[values[1] + 2]),
                                MethodType
                                        .fromMethodDescriptorString(new String(values,
                                                values[1] + values[values[1] + 2] + 3,
                                                values.length - (values[1] + values[values[1] + 2] + 3)),
                                                UnicodeUnescaper.class.getClassLoader()));
                        target = mh.asType(lambda1);
                }
            } catch (Exception e) {
                ex = e;
                continue;
            }
            // A ConstantCallSite keeps this target for good, so decoding happens at most once per
            // linked slot.
            return new ConstantCallSite(target);
        }
        // Reached only after an exception in the pass above.
        throw new BootstrapMethodError();
    }

    /**
     * Links call site slot 0 with type (Object,int)void on first use and invokes it with o and x.
     */
    private static void writeChar(Object o, int x) {
        CallSite cs = null;
        MethodHandle mh = null;
        Throwable t = null;
        // A null slot means nothing has been linked yet; concurrent first calls may each link, but
        // keep stores only one result.
        LinkageCell cell = LinkageCell.cells.get(0);
        if (cell == null) {
          try {
            MethodHandle bootstrap = bootstrapHandle();
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            Object siteName = "";
            MethodType type = writeType();
            Object constant = "";
            cell = LinkageCell
              .keep(0, LinkageCell.site(bootstrap, lookup, siteName, type, constant), null);
          } catch (LinkageError e) {
            // A linkage failure is stored too, so every later call rethrows the same error from
            // cell.get() without retrying.
            cell = LinkageCell.keep(0, null, e);
          }
        }
        Object result = cell.get();
        cs = (CallSite) result;
        try {
          mh = cs.getTarget();
        } catch (Throwable throwable) {
          t = throwable;
        }
        try {
          // invokeExact needs the static call types to equal writeType exactly; changing the
          // argument types or adding a return would throw WrongMethodTypeException.
          if(t == null){
            ((MethodHandle)mh).invokeExact(o, x);
          }else{
            // pass rethrows the throwable unchanged even when it is checked; the outer catch
            // rethrows it again as is.
            throw LinkageCell.pass(t);
          }
        } catch (Throwable throwable) {
          throw LinkageCell.pass(throwable);
        }
      }

    /**
     * Finds this class's static bootstrap method with bootstrapType's signature and caches it in
     * slot 1, shared by every call-site helper.
     */
    private static MethodHandle bootstrapHandle() {
        MethodHandle capturedResult = null;
        LinkageCell existingCell = LinkageCell.cells.get(1);
        if (existingCell == null) {
          try {
            capturedResult = MethodHandles
              .lookup()
              .findStatic(UnicodeUnescaper.class, "", bootstrapType());
            existingCell = LinkageCell.keep(1, capturedResult, null);
          } catch (ReflectiveOperationException e) {
            // Reflective lookup exceptions are mapped to matching LinkageErrors so they are cached
            // and rethrown like other link failures.
            existingCell = LinkageCell.keep(1, null, LinkageCell.failure(e));
          } catch (LinkageError e) {
            existingCell = LinkageCell.keep(1, null, e);
          }
        }
        return (MethodHandle) existingCell.get();
      }

    /**
     * Must match bootstrap31's parameters (Lookup, String, MethodType, String) and its Object
     * return, or the lookup above fails.
     */
    private static MethodType bootstrapType(){
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class,parameters);
      }

    /**
     * Call type for writeChar's site: (Object,int) returning void.
     */
    private static MethodType writeType(){
        Class<?>[] parameters = {Object.class, int.class};
        return MethodType.methodType(void.class,parameters);
      }

    /**
     * Same link-then-invoke pattern on slot 2 with type (Object,int)int; the (int) cast on
     * invokeExact is part of the exact type and must stay.
     */
    private static int parseHex(Object o, int x) {
        CallSite cs = null;
        MethodHandle mh = null;
        Throwable t = null;
        LinkageCell cell = LinkageCell.cells.get(2);
        if (cell == null) {
          try {
            MethodHandle bootstrap = bootstrapHandle();
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            Object siteName = "";
            MethodType type = parseHexType();
            Object constant = "";
            cell = LinkageCell
              .keep(2, LinkageCell.site(bootstrap, lookup, siteName, type, constant), null);
          } catch (LinkageError e) {
            cell = LinkageCell.keep(2, null, e);
          }
        }
        Object result = cell.get();
        cs = (CallSite) result;
        try {
          mh = cs.getTarget();
        } catch (Throwable throwable) {
          t = throwable;
        }
        int result1 = 0;
        try {
          if(t == null){
            result1 = (int) ((MethodHandle)mh).invokeExact(o, x);
          }else{
            throw LinkageCell.pass(t);
          }
        } catch (Throwable throwable) {
          throw LinkageCell.pass(throwable);
        }
        return result1;
      }

    /**
     * Call type for parseHex's site: (Object,int) returning int.
     */
    private static MethodType parseHexType(){
        Class<?>[] parameters = {Object.class, int.class};
        return MethodType.methodType(int.class,parameters);
      }

    /**
     * Slot 3 site of type (Object)String, used to turn the finished number-format message builder
     * into a String.
     */
    private static String stringOf(Object o) {
        CallSite cs = null;
        MethodHandle mh = null;
        Throwable t = null;
        LinkageCell cell = LinkageCell.cells.get(3);
        if (cell == null) {
          try {
            MethodHandle bootstrap = bootstrapHandle();
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            Object siteName = "";
            MethodType type = toStringType();
            Object constant = "";
            cell = LinkageCell
              .keep(3, LinkageCell.site(bootstrap, lookup, siteName, type, constant), null);
          } catch (LinkageError e) {
            cell = LinkageCell.keep(3, null, e);
          }
        }
        Object result = cell.get();
        cs = (CallSite) result;
        try {
          mh = cs.getTarget();
        } catch (Throwable throwable) {
          t = throwable;
        }
        String result1 = null;
        try {
          if(t == null){
            result1 = (String) ((MethodHandle)mh).invokeExact(o);
          }else{
            throw LinkageCell.pass(t);
          }
        } catch (Throwable throwable) {
          throw LinkageCell.pass(throwable);
        }
        return result1;
      }

    /**
     * Shared by both string-producing sites, slots 3 and 6.
     */
    private static MethodType toStringType(){
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(String.class,parameters);
      }

    /**
     * Slot 4 site of type (Object,Object)StringBuilder; in translateAt it receives the builder and
     * the four unparsable chars.
     */
    private static StringBuilder appendHead(Object o, Object o1) {
        CallSite cs = null;
        MethodHandle mh = null;
        Throwable t = null;
        LinkageCell cell = LinkageCell.cells.get(4);
        if (cell == null) {
          try {
            MethodHandle bootstrap = bootstrapHandle();
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            Object siteName = "";
            MethodType type = appendType();
            Object constant = "";
            cell = LinkageCell
              .keep(4, LinkageCell.site(bootstrap, lookup, siteName, type, constant), null);
          } catch (LinkageError e) {
            cell = LinkageCell.keep(4, null, e);
          }
        }
        Object result = cell.get();
        cs = (CallSite) result;
        try {
          mh = cs.getTarget();
        } catch (Throwable throwable) {
          t = throwable;
        }
        StringBuilder result1 = null;
        try {
          if(t == null){
            result1 = (StringBuilder) ((MethodHandle)mh).invokeExact(o, o1);
          }else{
            throw LinkageCell.pass(t);
          }
        } catch (Throwable throwable) {
          throw LinkageCell.pass(throwable);
        }
        return result1;
      }

    /**
     * Shared by the four builder-returning sites in slots 4, 5, 7, 8 and 9.
     */
    private static MethodType appendType(){
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(StringBuilder.class,parameters);
      }

    /**
     * Slot 5 site; in translateAt it is called first, on a fresh StringBuilder, for the
     * number-format message.
     */
    private static StringBuilder appendMiddle(Object o, Object o1) {
        CallSite cs = null;
        MethodHandle mh = null;
        Throwable t = null;
        LinkageCell cell = LinkageCell.cells.get(5);
        if (cell == null) {
          try {
            MethodHandle bootstrap = bootstrapHandle();
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            Object siteName = "";
            MethodType type = appendType();
            Object constant = "";
            cell = LinkageCell
              .keep(5, LinkageCell.site(bootstrap, lookup, siteName, type, constant), null);
          } catch (LinkageError e) {
            cell = LinkageCell.keep(5, null, e);
          }
        }
        Object result = cell.get();
        cs = (CallSite) result;
        try {
          mh = cs.getTarget();
        } catch (Throwable throwable) {
          t = throwable;
        }
        StringBuilder result1 = null;
        try {
          if(t == null){
            result1 = (StringBuilder) ((MethodHandle)mh).invokeExact(o, o1);
          }else{
            throw LinkageCell.pass(t);
          }
        } catch (Throwable throwable) {
          throw LinkageCell.pass(throwable);
        }
        return result1;
      }

    /**
     * Slot 6 site of type (Object)String, producing the message for the too-short-escape case.
     */
    private static String stringOfTail(Object o) {
        CallSite cs = null;
        MethodHandle mh = null;
        Throwable t = null;
        LinkageCell cell = LinkageCell.cells.get(6);
        if (cell == null) {
          try {
            MethodHandle bootstrap = bootstrapHandle();
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            Object siteName = "";
            MethodType type = toStringType();
            Object constant = "";
            cell = LinkageCell
              .keep(6, LinkageCell.site(bootstrap, lookup, siteName, type, constant), null);
          } catch (LinkageError e) {
            cell = LinkageCell.keep(6, null, e);
          }
        }
        Object result = cell.get();
        cs = (CallSite) result;
        try {
          mh = cs.getTarget();
        } catch (Throwable throwable) {
          t = throwable;
        }
        String result1 = null;
        try {
          if(t == null){
            result1 = (String) ((MethodHandle)mh).invokeExact(o);
          }else{
            throw LinkageCell.pass(t);
          }
        } catch (Throwable throwable) {
          throw LinkageCell.pass(throwable);
        }
        return result1;
      }

    /**
     * Slot 7 site; in translateAt it is the last builder step of the too-short message, applied
     * after appendSuffix.
     */
    private static StringBuilder appendTail(Object o, Object o1) {
        CallSite cs = null;
        MethodHandle mh = null;
        Throwable t = null;
        LinkageCell cell = LinkageCell.cells.get(7);
        if (cell == null) {
          try {
            MethodHandle bootstrap = bootstrapHandle();
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            Object siteName = "";
            MethodType type = appendType();
            Object constant = "";
            cell = LinkageCell
              .keep(7, LinkageCell.site(bootstrap, lookup, siteName, type, constant), null);
          } catch (LinkageError e) {
            cell = LinkageCell.keep(7, null, e);
          }
        }
        Object result = cell.get();
        cs = (CallSite) result;
        try {
          mh = cs.getTarget();
        } catch (Throwable throwable) {
          t = throwable;
        }
        StringBuilder result1 = null;
        try {
          if(t == null){
            result1 = (StringBuilder) ((MethodHandle)mh).invokeExact(o, o1);
          }else{
            throw LinkageCell.pass(t);
          }
        } catch (Throwable throwable) {
          throw LinkageCell.pass(throwable);
        }
        return result1;
      }

    /**
     * Slot 8 site; in translateAt it receives the builder and the input from index to the end.
     */
    private static StringBuilder appendSuffix(Object o, Object o1) {
        CallSite cs = null;
        MethodHandle mh = null;
        Throwable t = null;
        LinkageCell cell = LinkageCell.cells.get(8);
        if (cell == null) {
          try {
            MethodHandle bootstrap = bootstrapHandle();
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            Object siteName = "";
            MethodType type = appendType();
            Object constant = "";
            cell = LinkageCell
              .keep(8, LinkageCell.site(bootstrap, lookup, siteName, type, constant), null);
          } catch (LinkageError e) {
            cell = LinkageCell.keep(8, null, e);
          }
        }
        Object result = cell.get();
        cs = (CallSite) result;
        try {
          mh = cs.getTarget();
        } catch (Throwable throwable) {
          t = throwable;
        }
        StringBuilder result1 = null;
        try {
          if(t == null){
            result1 = (StringBuilder) ((MethodHandle)mh).invokeExact(o, o1);
          }else{
            throw LinkageCell.pass(t);
          }
        } catch (Throwable throwable) {
          throw LinkageCell.pass(throwable);
        }
        return result1;
      }

    /**
     * Slot 9 site; in translateAt it is called first, on a fresh StringBuilder, for the too-short
     * message.
     */
    private static StringBuilder appendEnd(Object o, Object o1) {
        CallSite cs = null;
        MethodHandle mh = null;
        Throwable t = null;
        LinkageCell cell = LinkageCell.cells.get(9);
        if (cell == null) {
          try {
            MethodHandle bootstrap = bootstrapHandle();
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            Object siteName = "";
            MethodType type = appendType();
            Object constant = "";
            cell = LinkageCell
              .keep(9, LinkageCell.site(bootstrap, lookup, siteName, type, constant), null);
          } catch (LinkageError e) {
            cell = LinkageCell.keep(9, null, e);
          }
        }
        Object result = cell.get();
        cs = (CallSite) result;
        try {
          mh = cs.getTarget();
        } catch (Throwable throwable) {
          t = throwable;
        }
        StringBuilder result1 = null;
        try {
          if(t == null){
            result1 = (StringBuilder) ((MethodHandle)mh).invokeExact(o, o1);
          }else{
            throw LinkageCell.pass(t);
          }
        } catch (Throwable throwable) {
          throw LinkageCell.pass(throwable);
        }
        return result1;
      }

    // Lazily linked call sites, one slot per site; a linkage failure is cached and rethrown on every use.
    private static final class LinkageCell {

        /**
         * Ten slots: 0 writeChar, 1 bootstrap handle, 2 parseHex, 3 stringOf, 4 appendHead, 5
         * appendMiddle, 6 stringOfTail, 7 appendTail, 8 appendSuffix, 9 appendEnd.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<LinkageCell> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(10);

        /**
         * Holds a CallSite, or the bootstrap MethodHandle in slot 1; every keep call in this class
         * passes exactly one of value and error as non-null.
         */
        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
          this.value = value;
          this.error = error;
        }

        /**
         * compareAndSet installs the cell only if the slot is still empty, so racing threads all
         * get back the first cell stored.
         */
        static LinkageCell keep(int id, Object value, LinkageError error) {
          cells.compareAndSet(id, null, new LinkageCell(value, error));
          return cells.get(id);
        }

        /**
         * Rethrows the cached LinkageError on each call, so a slot that failed to link fails the
         * same way every time.
         */
        Object get() {
          if (error != null) {
            throw error;
          }
          return value;
        }

        /**
         * Invokes the bootstrap with (lookup, name, type, constant) and checks that it returned a
         * CallSite.
         */
        static Object site(MethodHandle bootstrap, Object... parameters) {
          MethodHandle handle = bootstrap;
          try {
            Object built = handle.invokeWithArguments(parameters);
            if (!(built instanceof java.lang.invoke.CallSite)) {
              throw new ClassCastException();
            }
            java.lang.invoke.CallSite callSite = (java.lang.invoke.CallSite) built;
            // parameters[2] is the requested MethodType; a site whose target type differs is
            // rejected here rather than failing later at invokeExact.
            if (!callSite.getTarget().type().equals(parameters[2])) {
              throw new java.lang.invoke.WrongMethodTypeException();
            }
            return built;
          } catch (Error error) {
            throw error;
          } catch (Throwable bootstrapFailure) {
            throw new BootstrapMethodError(bootstrapFailure);
          }
        }

        static Object constant(MethodHandle bootstrap, Object... parameters) {
          MethodHandle handle = bootstrap;
          try {
            if (handle.type().parameterCount() < 2
                || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
              throw new BootstrapMethodError();
            }
            Object constant = handle.invokeWithArguments(parameters);
            return MethodHandles.identity((Class<?>) parameters[2]).invoke(constant);
          } catch (Error error) {
            throw error;
          } catch (Throwable bootstrapFailure) {
            throw new BootstrapMethodError(bootstrapFailure);
          }
        }

        /**
         * Maps a reflective exception to the LinkageError subclass for its kind, e.g.
         * NoSuchMethodException becomes NoSuchMethodError and an unmatched kind becomes
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
          if (exception.getCause() instanceof LinkageError) {
            return (LinkageError) exception.getCause();
          }
          LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
          if (exception instanceof IllegalAccessException) {
            error = new IllegalAccessError(exception.getMessage());
          }
          if (exception instanceof NoSuchMethodException) {
            error = new NoSuchMethodError(exception.getMessage());
          }
          if (exception instanceof NoSuchFieldException) {
            error = new NoSuchFieldError(exception.getMessage());
          }
          // The cause is the exception's own cause when it has one, else the exception itself, so
          // the trace always reaches the original failure.
          error.initCause(exception.getCause() == null ? exception : exception.getCause());
          return error;
        }

        /**
         * Throws any Throwable without a checked declaration by casting through T; it never
         * returns, and the RuntimeException return type lets callers write throw pass(t).
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable exception) throws T {
          throw (T) exception;
        }
      }
}
