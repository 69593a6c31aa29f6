/*
 * Maps a fixed set of texts for one calendar field to numbers, for printing and parsing. The
 * constructor fetches the text-to-number map. print feeds a builder '(' and then each map key
 * followed by '|', and parse stores the number for a known text into the calendar field or throws
 * IllegalArgumentException. Every helper called here forwards to a CallSite that is linked lazily
 * and kept in its own slot of CallSiteCell.cells. Linking runs the static bootstrap returned by
 * bootstrapHandle, and failures are cached per slot and rethrown on every later use.
 */
package org.ralrazo.format;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;

class TextFieldPrinterParser extends PrinterParser {

    /**
     * Calendar field index that parse writes through setCalendarField; it is fixed at
     * construction.
     */
    private final int calendarField;

    /**
     * Keys are the accepted texts. print and parse both walk keySet, so the order of names in
     * output and in error messages is the map's own iteration order.
     */
    private final java.util.Map<String, Integer> textValues;

    /**
     * The first construction links call-site slot 0 inside linkTextValues. Later instances reuse
     * that site, and a cached link failure surfaces here as a LinkageError.
     */
    TextFieldPrinterParser(int calendarField, java.util.Calendar calendar, java.util.Locale locale) {
        this.calendarField = calendarField;
        textValues = linkTextValues(calendarField, calendar, locale);
    }

    @Override
    boolean print(DateParser2 context, StringBuilder builder) {
        // Opening char first; the loop then adds each key and a '|' after it.
        appendChar(builder, '(');
        for (String name : textValues.keySet()) {
            // appendText's result is passed on as the target of appendSeparator, so the separator
            // goes to whatever builder appendText returns.
            appendSeparator(appendText(builder, name, false), '|');
        }
        // Overwrites the position length(builder) - 1 with ')'. After the loop this is the
        // position of the trailing separator. With an empty map the loop adds nothing, so the
        // index falls on whatever the first step wrote.
        setCharAt(builder, length(builder) - 1, ')');
        // Nothing in print reports failure, so it returns true on every path that does not throw.
        return true;
    }

    @Override
    void parse(DateParser2 context, java.util.Calendar calendar, String text) {
        // Exact key lookup: no trimming or case folding happens before it.
        Integer value = textValues.get(text);
        if (value == null) {
            // The error message starts with the rejected text itself, followed by the candidate
            // names.
            StringBuilder message = new StringBuilder(text);
            appendString(message, FormatStrings.decode(""));
            for (String name : textValues.keySet()) {
                appendNameSeparator(appendName(message, name), ' ');
            }
            // Same closing step as print: the position before the end is set to ')'.
            setLastChar(message, messageLength(message) - 1, ')');
            // toString here is the static one-argument helper below, not Object.toString, because
            // it is given an argument.
            throw new IllegalArgumentException(toString(message));
        }
        // The stored Integer is turned into an int by the slot-14 call site before being written
        // to the field.
        setCalendarField(calendar, calendarField, toInt(value));
    }

    /**
     * Bootstrap with the signature that bootstrapType describes. It derives a key from name,
     * transforms encryptedData in place, reads a class, member and descriptor out of the result,
     * and returns a ConstantCallSite for that member, adapted to methodType.
     */
    private static Object resolveCallSite(MethodHandles.Lookup $handler, String name, MethodType methodType, String encryptedData) {
        int state = 0;
        Exception ex = null;
        java.lang.invoke.MethodHandle $result;
        // state becomes 2 inside try before any work, so the body runs once. A caught exception
        // leaves state at 2, the loop ends and BootstrapMethodError is thrown.
        while (state == 0) {
            try {
                state = 2;
                int key[] = new int[4];

                char encryptedKey[] = name.toCharArray();
                // Each key word packs two chars, the odd index in the high 16 bits and the even
                // index in the low 16 bits. For example, chars 0x61 and 0x62 give key[0] =
                // 0x00620061. The name needs at least eight chars, or indexing fails and the
                // bootstrap error follows.
                key[0] = (((encryptedKey[1]) << 16) | encryptedKey[0]);
                key[1] = (((encryptedKey[3]) << 16) | encryptedKey[2]);
                key[2] = (((encryptedKey[5]) << 16) | encryptedKey[4]);
                key[3] = (((encryptedKey[7]) << 16) | encryptedKey[6]);

                char encryptedData1[] = encryptedData.toCharArray();

                int WhiperX = 0, WhiperY = 0, WhiperZ = 0, WhiperW = 0, q, place;
                /* Decryption Code */
              for(place=0;place<encryptedData1.length;place++)
              {
                  // At the start of every eight-char block the four running words get 48 more
                  // mixing rounds, each using key[q % 4] + q. The words carry over between blocks,
                  // so each block depends on all the rounds before it.
                  if(((place%8)==0))
                  {
                   for(q=0;q<=47;q++)
                      {
                    WhiperY+=  WhiperX + ( ((WhiperX<<6)^(WhiperX>>8))  + (key[(q%4)]+q) );
                    WhiperX+=  WhiperY + ( ((WhiperY<<6)^(WhiperY>>8))  + (key[(q%4)]+q) );
                    WhiperW+=  WhiperZ + ( ((WhiperZ<<6)^(WhiperZ>>8))  + (key[(q%4)]+q) );
                    WhiperZ+=  WhiperW + ( ((WhiperW<<6)^(WhiperW>>8))  + (key[(q%4)]+q) );
                      }
                  }
                   // Each char is XORed with 16 bits of one running word: the upper half of
                   // WhiperX or WhiperZ, or the low half of WhiperY or WhiperW. Cases 4 to 7
                   // repeat 0 to 3, and since XOR is its own inverse, running the same key over
                   // the output restores the input.
                   switch( (place%8) )
                  {
                    case 0:  encryptedData1[place]^=(char)(WhiperX>>16); break;
                    case 1:  encryptedData1[place]^=(char)(WhiperY); break;
                    case 2:  encryptedData1[place]^=(char)(WhiperZ>>16); break;
                    case 3:  encryptedData1[place]^=(char)(WhiperW); break;

                    case 4:  encryptedData1[place]^=(char)(WhiperX>>16); break;
                    case 5:  encryptedData1[place]^=(char)(WhiperY); break;
                    case 6:  encryptedData1[place]^=(char)(WhiperZ>>16); break;
                    case 7:  encryptedData1[place]^=(char)(WhiperW); break;
                  }
              }

              // Layout: [0] lookup kind, [1] owner name length, owner name, member name length, member name, descriptor
              String cname = new String(encryptedData1,2,encryptedData1[1]);
              // Class.forName also initializes the named class if it has not been yet.
              Class<?> targetClass = Class.forName(cname);

              // Only this selector value takes findStatic. Any other value takes findVirtual,
              // whose handle takes the receiver as its first parameter.
              switch (encryptedData1[0]) {
                  case '\u00b8':
                      // The member name starts at offset len + 3 with its length stored at len +
                      // 2, where len is char [1]. The descriptor runs from after the name to the
                      // end of the array and is parsed with this class's loader.
                      java.lang.invoke.MethodHandle methodHandle1 = $handler.findStatic(targetClass, new String(encryptedData1,encryptedData1[1]+3,encryptedData1[encryptedData1[1]+2]), MethodType.fromMethodDescriptorString(new String(encryptedData1,encryptedData1[1]+encryptedData1[encryptedData1[1]+2]+3,encryptedData1.length-(encryptedData1[1]+encryptedData1[encryptedData1[1]+2]+3)),TextFieldPrinterParser.class.getClassLoader()));
                      // asType makes the handle's type equal to the requested call-site type,
                      // which the check in CallSiteCell.link requires. An incompatible type throws
                      // here and ends in BootstrapMethodError.
                      $result = methodHandle1.asType(methodType);
                      break;
                  default:
                      java.lang.invoke.MethodHandle methodHandle = $handler.findVirtual(targetClass, new String(encryptedData1,encryptedData1[1]+3,encryptedData1[encryptedData1[1]+2]), MethodType.fromMethodDescriptorString(new String(encryptedData1,encryptedData1[1]+encryptedData1[encryptedData1[1]+2]+3,encryptedData1.length-(encryptedData1[1]+encryptedData1[encryptedData1[1]+2]+3)),TextFieldPrinterParser.class.getClassLoader()));
                      $result = methodHandle.asType(methodType);
              }
            } catch (Exception e) {
                ex = e;
                continue;
            }
            // ConstantCallSite fixes the target, so every later call through this slot reaches the
            // same member.
            return new java.lang.invoke.ConstantCallSite($result);
        }
        throw new java.lang.BootstrapMethodError();
    }

    private static java.util.Map linkTextValues(int field, Object calendar, Object locale) {
        // Check and store are not locked, so two threads may both link. store keeps only the first
        // cell, and both then use that cell.
        CallSiteCell linked = CallSiteCell.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCell.store(0,
                    CallSiteCell.link(
                        bootstrapHandle(),
                        MethodHandles.lookup(), "",
                        textValuesType(), ""),
                    null);
            } catch (LinkageError bsmError) {
                // A failed link is cached, so later calls rethrow the same error instead of
                // linking again.
                linked = CallSiteCell.store(0, null, bsmError);
            }
        }
        try {
            java.lang.invoke.CallSite callSite = (java.lang.invoke.CallSite) linked.get();
            // invokeExact needs the exact symbolic type (int, Object, Object) returning Map,
            // including the cast, to match textValuesType. Otherwise WrongMethodTypeException is
            // thrown.
            return (java.util.Map) callSite.getTarget().invokeExact(field, calendar, locale);
        } catch (Throwable bsmError) {
            // rethrow passes checked throwables on unwrapped. Its RuntimeException return type
            // only lets this line be written as a throw.
            throw CallSiteCell.rethrow(bsmError);
        }
    }

    /**
     * Slot 1 caches the bootstrap handle shared by every other slot. It is the static method of
     * this class found by name with bootstrapType's signature, which resolveCallSite has.
     */
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        CallSiteCell linked = CallSiteCell.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCell.store(1,
                        MethodHandles.lookup().findStatic(TextFieldPrinterParser.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // failure turns the reflective exception into the matching LinkageError, so every
                // cached error has a single type.
                linked = CallSiteCell.store(1, null, CallSiteCell.failure(e));
            } catch (LinkageError e) {
                linked = CallSiteCell.store(1, null, e);
            }
        }
        // get throws the cached LinkageError on every call if the lookup failed.
        return (java.lang.invoke.MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Lookup, name, call-site type and data string, in the order link passes them after the
        // handle.
        Class<?>[] types = {MethodHandles.Lookup.class, String.class,
         MethodType.class, String.class};
        return MethodType.methodType(Object.class, types);
    }

    private static MethodType textValuesType() {
        // Must stay in step with the invokeExact call in linkTextValues.
        Class<?>[] types = {int.class, Object.class, Object.class};
        return MethodType.methodType(java.util.Map.class, types);
    }

    private static StringBuilder appendChar(Object target, char ch) {
        // Same pattern as linkTextValues: check the slot, link once, cache the result or error,
        // then invoke exactly. The helpers differ only in slot index, requested type and
        // arguments.
        CallSiteCell linked = CallSiteCell.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCell.store(2,
                    CallSiteCell.link(
                        bootstrapHandle(),
                        MethodHandles.lookup(), "",
                        appendCharType(), ""),
                    null);
            } catch (LinkageError bsmError) {
                linked = CallSiteCell.store(2, null, bsmError);
            }
        }
        try {
            java.lang.invoke.CallSite callSite = (java.lang.invoke.CallSite) linked.get();
            return (StringBuilder) callSite.getTarget().invokeExact(target, ch);
        } catch (Throwable bsmError) {
            throw CallSiteCell.rethrow(bsmError);
        }
    }

    private static MethodType appendCharType() {
        // Shared by slots 2, 3 and 8.
        Class<?>[] types = {Object.class, char.class};
        return MethodType.methodType(StringBuilder.class, types);
    }

    /**
     * Same type as appendChar but its own slot 3, so it is linked separately and may resolve to a
     * different target.
     */
    private static StringBuilder appendSeparator(Object target, char ch) {
        CallSiteCell linked = CallSiteCell.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCell.store(3,
                    CallSiteCell.link(
                        bootstrapHandle(),
                        MethodHandles.lookup(), "",
                        appendCharType(), ""),
                    null);
            } catch (LinkageError bsmError) {
                linked = CallSiteCell.store(3, null, bsmError);
            }
        }
        try {
            java.lang.invoke.CallSite callSite = (java.lang.invoke.CallSite) linked.get();
            return (StringBuilder) callSite.getTarget().invokeExact(target, ch);
        } catch (Throwable bsmError) {
            throw CallSiteCell.rethrow(bsmError);
        }
    }

    /**
     * Slot 4. The boolean is passed straight through to the linked target.
     */
    private static StringBuilder appendText(Object target, Object text, boolean writeFormatted) {
        CallSiteCell linked = CallSiteCell.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCell.store(4,
                    CallSiteCell.link(
                        bootstrapHandle(),
                        MethodHandles.lookup(), "",
                        appendTextType(), ""),
                    null);
            } catch (LinkageError bsmError) {
                linked = CallSiteCell.store(4, null, bsmError);
            }
        }
        try {
            java.lang.invoke.CallSite callSite = (java.lang.invoke.CallSite) linked.get();
            return (StringBuilder) callSite.getTarget().invokeExact(target, text, writeFormatted);
        } catch (Throwable bsmError) {
            throw CallSiteCell.rethrow(bsmError);
        }
    }

    private static MethodType appendTextType() {
        Class<?>[] types = {Object.class, Object.class, boolean.class};
        return MethodType.methodType(StringBuilder.class, types);
    }

    /**
     * Slot 5. With no cast, invokeExact has a void return, matching setCharAtType.
     */
    private static void setCharAt(Object target, int index, char ch) {
        CallSiteCell linked = CallSiteCell.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteCell.store(5,
                    CallSiteCell.link(
                        bootstrapHandle(),
                        MethodHandles.lookup(), "",
                        setCharAtType(), ""),
                    null);
            } catch (LinkageError bsmError) {
                linked = CallSiteCell.store(5, null, bsmError);
            }
        }
        try {
            java.lang.invoke.CallSite callSite = (java.lang.invoke.CallSite) linked.get();
            callSite.getTarget().invokeExact(target, index, ch);
        } catch (Throwable bsmError) {
            throw CallSiteCell.rethrow(bsmError);
        }
    }

    private static MethodType setCharAtType() {
        Class<?>[] types = {Object.class, int.class, char.class};
        return MethodType.methodType(void.class, types);
    }

    /**
     * Slot 6. The (int) cast is part of the exact type and must match intOfObjectType.
     */
    private static int length(Object target) {
        CallSiteCell linked = CallSiteCell.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteCell.store(6,
                    CallSiteCell.link(
                        bootstrapHandle(),
                        MethodHandles.lookup(), "",
                        intOfObjectType(), ""),
                    null);
            } catch (LinkageError bsmError) {
                linked = CallSiteCell.store(6, null, bsmError);
            }
        }
        try {
            java.lang.invoke.CallSite callSite = (java.lang.invoke.CallSite) linked.get();
            return (int) callSite.getTarget().invokeExact(target);
        } catch (Throwable bsmError) {
            throw CallSiteCell.rethrow(bsmError);
        }
    }

    private static MethodType intOfObjectType() {
        // Shared by slots 6, 11 and 14.
        Class<?>[] types = {Object.class};
        return MethodType.methodType(int.class, types);
    }

    /**
     * Slot 7, with two Object arguments.
     */
    private static StringBuilder appendString(Object target, Object text) {
        CallSiteCell linked = CallSiteCell.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteCell.store(7,
                    CallSiteCell.link(
                        bootstrapHandle(),
                        MethodHandles.lookup(), "",
                        appendStringType(), ""),
                    null);
            } catch (LinkageError bsmError) {
                linked = CallSiteCell.store(7, null, bsmError);
            }
        }
        try {
            java.lang.invoke.CallSite callSite = (java.lang.invoke.CallSite) linked.get();
            return (StringBuilder) callSite.getTarget().invokeExact(target, text);
        } catch (Throwable bsmError) {
            throw CallSiteCell.rethrow(bsmError);
        }
    }

    private static MethodType appendStringType() {
        // Shared by slots 7 and 9.
        Class<?>[] types = {Object.class, Object.class};
        return MethodType.methodType(StringBuilder.class, types);
    }

    /**
     * Slot 8, used by parse for the separator after each name.
     */
    private static StringBuilder appendNameSeparator(Object target, char ch) {
        CallSiteCell linked = CallSiteCell.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteCell.store(8,
                    CallSiteCell.link(
                        bootstrapHandle(),
                        MethodHandles.lookup(), "",
                        appendCharType(), ""),
                    null);
            } catch (LinkageError bsmError) {
                linked = CallSiteCell.store(8, null, bsmError);
            }
        }
        try {
            java.lang.invoke.CallSite callSite = (java.lang.invoke.CallSite) linked.get();
            return (StringBuilder) callSite.getTarget().invokeExact(target, ch);
        } catch (Throwable bsmError) {
            throw CallSiteCell.rethrow(bsmError);
        }
    }

    /**
     * Slot 9, used by parse for each name.
     */
    private static StringBuilder appendName(Object target, Object text) {
        CallSiteCell linked = CallSiteCell.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteCell.store(9,
                    CallSiteCell.link(
                        bootstrapHandle(),
                        MethodHandles.lookup(), "",
                        appendStringType(), ""),
                    null);
            } catch (LinkageError bsmError) {
                linked = CallSiteCell.store(9, null, bsmError);
            }
        }
        try {
            java.lang.invoke.CallSite callSite = (java.lang.invoke.CallSite) linked.get();
            return (StringBuilder) callSite.getTarget().invokeExact(target, text);
        } catch (Throwable bsmError) {
            throw CallSiteCell.rethrow(bsmError);
        }
    }

    /**
     * Slot 10, the closing step in parse.
     */
    private static void setLastChar(Object target, int index, char ch) {
        CallSiteCell linked = CallSiteCell.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteCell.store(10,
                    CallSiteCell.link(
                        bootstrapHandle(),
                        MethodHandles.lookup(), "",
                        setCharAtType(), ""),
                    null);
            } catch (LinkageError bsmError) {
                linked = CallSiteCell.store(10, null, bsmError);
            }
        }
        try {
            java.lang.invoke.CallSite callSite = (java.lang.invoke.CallSite) linked.get();
            callSite.getTarget().invokeExact(target, index, ch);
        } catch (Throwable bsmError) {
            throw CallSiteCell.rethrow(bsmError);
        }
    }

    /**
     * Slot 11. The index passed to setLastChar is one less than its result.
     */
    private static int messageLength(Object target) {
        CallSiteCell linked = CallSiteCell.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteCell.store(11,
                    CallSiteCell.link(
                        bootstrapHandle(),
                        MethodHandles.lookup(), "",
                        intOfObjectType(), ""),
                    null);
            } catch (LinkageError bsmError) {
                linked = CallSiteCell.store(11, null, bsmError);
            }
        }
        try {
            java.lang.invoke.CallSite callSite = (java.lang.invoke.CallSite) linked.get();
            return (int) callSite.getTarget().invokeExact(target);
        } catch (Throwable bsmError) {
            throw CallSiteCell.rethrow(bsmError);
        }
    }

    /**
     * Slot 12. It is static and takes an argument, so it does not override Object.toString.
     */
    private static String toString(Object target) {
        CallSiteCell linked = CallSiteCell.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteCell.store(12,
                    CallSiteCell.link(
                        bootstrapHandle(),
                        MethodHandles.lookup(), "",
                        toStringType(), ""),
                    null);
            } catch (LinkageError bsmError) {
                linked = CallSiteCell.store(12, null, bsmError);
            }
        }
        try {
            java.lang.invoke.CallSite callSite = (java.lang.invoke.CallSite) linked.get();
            return (String) callSite.getTarget().invokeExact(target);
        } catch (Throwable bsmError) {
            throw CallSiteCell.rethrow(bsmError);
        }
    }

    private static MethodType toStringType() {
        Class<?>[] types = {Object.class};
        return MethodType.methodType(String.class, types);
    }

    /**
     * Slot 13. It receives the calendar as Object; the linked target decides how the field is
     * written.
     */
    private static void setCalendarField(Object calendar, int field, int value) {
        CallSiteCell linked = CallSiteCell.cells.get(13);
        if (linked == null) {
            try {
                linked = CallSiteCell.store(13,
                    CallSiteCell.link(
                        bootstrapHandle(),
                        MethodHandles.lookup(), "",
                        setCalendarFieldType(), ""),
                    null);
            } catch (LinkageError bsmError) {
                linked = CallSiteCell.store(13, null, bsmError);
            }
        }
        try {
            java.lang.invoke.CallSite callSite = (java.lang.invoke.CallSite) linked.get();
            callSite.getTarget().invokeExact(calendar, field, value);
        } catch (Throwable bsmError) {
            throw CallSiteCell.rethrow(bsmError);
        }
    }

    private static MethodType setCalendarFieldType() {
        Class<?>[] types = {Object.class, int.class, int.class};
        return MethodType.methodType(void.class, types);
    }

    /**
     * Slot 14, the highest index the 15-slot array allows.
     */
    private static int toInt(Object val) {
        CallSiteCell linked = CallSiteCell.cells.get(14);
        if (linked == null) {
            try {
                linked = CallSiteCell.store(14,
                    CallSiteCell.link(
                        bootstrapHandle(),
                        MethodHandles.lookup(), "",
                        intOfObjectType(), ""),
                    null);
            } catch (LinkageError bsmError) {
                linked = CallSiteCell.store(14, null, bsmError);
            }
        }
        try {
            java.lang.invoke.CallSite callSite = (java.lang.invoke.CallSite) linked.get();
            return (int) callSite.getTarget().invokeExact(val);
        } catch (Throwable bsmError) {
            throw CallSiteCell.rethrow(bsmError);
        }
    }

    /**
     * Holds, per call-site slot, either a linked value or the LinkageError from linking it.
     */
    private static final class CallSiteCell {

        /**
         * One slot per helper, indices 0 to 14. A new helper needs an unused index and a larger
         * array.
         */
        final static java.util.concurrent.atomic.AtomicReferenceArray<CallSiteCell>cells
         = new java.util.concurrent.atomic.AtomicReferenceArray<CallSiteCell>(15);


        /**
         * Linked result; store calls pass it together with a null error.
         */
        final Object value;


        /**
         * Non-null only when linking failed; get then throws it.
         */
        final LinkageError error;


        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }


        static CallSiteCell store(int N, Object value, LinkageError error) {
            // compareAndSet against null means only the first store into a slot takes effect. A
            // caller that loses gets the winner's cell, which may be a success where it failed, or
            // the reverse.
            cells.compareAndSet(N, null, new CallSiteCell(value, error));
            return cells.get(N);
        }


        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments[2] is the requested MethodType. The result must be a CallSite whose target has
         * exactly that type, so the later invokeExact cannot fail on type.
         */
        static Object link(java.lang.invoke.MethodHandle handle, Object... arguments) {
            try {
                Object result = handle.invokeWithArguments(arguments);
                if (!(result instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                } else if (!(((java.lang.invoke.CallSite) result).getTarget().type().equals(arguments[2]))) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        /**
         * Requires at least two parameters with a Lookup first. The handle's result is passed
         * through identity on the class in arguments[2], which casts it to that class.
         */
        static Object constant(java.lang.invoke.MethodHandle handle, Object... arguments) {
            try {
                if (handle.type().parameterCount() < 2
                        || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return java.lang.invoke.MethodHandles.identity((Class<?>) arguments[2]).invoke(handle.invokeWithArguments(arguments));
            } catch (Error ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        /**
         * If the cause is already a LinkageError it is returned. Otherwise
         * IncompatibleClassChangeError is the default, and the later checks replace it with
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                error = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(ex.getMessage());
            }
            // Keeps the deeper cause when there is one, otherwise the reflective exception itself.
            error.initCause(ex.getCause() == null ? ex : ex.getCause());
            return error;
        }

        /**
         * The cast to T is erased, so the throwable leaves unchanged even if checked; the method
         * never returns.
         */
        static <T extends Throwable> RuntimeException rethrow(Throwable ex) throws T {
            throw (T) ex;
        }
    }
}
