/*
 * Rebuilds a text area's contents from the cached message list and then moves its caret to the
 * end. Every Swing and string operation in run goes through a private helper that links its target
 * lazily: the helper asks the bootstrap method for a call site once, keeps it (or the LinkageError
 * it caused) in a fixed slot of a shared atomic array, and invokes the site's target on every
 * later call. The bootstrap method turns an encoded string into an owner class, a member name and
 * a descriptor, looks that member up as static or virtual, and adapts it to the type the helper
 * requested. Slot 1 holds the handle to the bootstrap method itself, so it is resolved before any
 * other slot.
 */
package com.galletec.nxt.ui;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import com.galletec.nxt.cache.ChipCache;
import javax.swing.JTextArea;
import javax.swing.text.Caret;
import javax.swing.text.DefaultCaret;
import javax.swing.text.Document;

/**
 * Runnable that refreshes the text area held by an AboutPanel; it keeps no state except the panel,
 * so running it again repeats the full rebuild from the current message list.
 */
class TextAreaRefresher implements Runnable {

    /**
     * Panel whose text area every helper call in run receives, either as the argument or through
     * one of the text area accessors.
     */
    final AboutPanel panel;

    TextAreaRefresher(AboutPanel panel) {
        this.panel = panel;
    }

    @Override
    public void run() {
        // Clears the text first so the loop below rebuilds the contents from scratch instead of
        // adding to what an earlier run left.
        setText(textArea(panel), "");
        // One appended line per cached message, in the order the collection iterates; an empty
        // collection leaves the area empty.
        for (String message : ChipCache.messages) {
            // Builds each piece as a fresh builder holding the message followed by a decoded
            // constant, turns it into a String and passes it to the append helper.
            appendText(textAreaForAppend(panel), toString(appendDecoded(appendMessage(new StringBuilder(), message), StringDecoder.decode(""))));
        }
        // Revalidation and repaint come after all appends, so layout and painting happen once per
        // run rather than once per message.
        revalidate(textAreaForRevalidate(panel));
        repaint(textAreaForRepaint(panel));
        // The cast throws ClassCastException if the returned caret is not a DefaultCaret;
        // ALWAYS_UPDATE makes such a caret follow document changes even when they happen off the
        // event dispatch thread.
        setUpdatePolicy((DefaultCaret) getCaret(textAreaForCaret(panel)), DefaultCaret.ALWAYS_UPDATE);
        // Passes the document's length as the caret position, which places the caret after the
        // last character; for a 120-character document the position is 120.
        setCaretPosition(textAreaForCaretPos(panel), document(textAreaForLength(panel)).getLength());
    }

    /**
     * Decodes an encoded method reference with a key taken from the call site name
     * and links it as a constant call site.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String key, MethodType type, String encoded) {
        try {
            int low0 = 0;
            int high0 = 0;
            int high1 = 0;
            int low1 = 0;
            // Packs the first eight characters of the key into four ints, two characters per int
            // with the even-indexed one in the low half; a key shorter than eight characters
            // throws here and ends in the BootstrapMethodError below.
            int[] keyWords = new int[4];
            char[] keyChars = key.toCharArray();
            // For example key characters 0x0041 and 0x0042 give keyWords[0] = 0x00420041.
            keyWords[0] = keyChars[1] << 16 | keyChars[0];
            keyWords[1] = keyChars[3] << 16 | keyChars[2];
            keyWords[2] = keyChars[5] << 16 | keyChars[4];
            keyWords[3] = keyChars[7] << 16 | keyChars[6];
            // The encoded characters are decoded in place in this copy, so the String argument
            // itself stays unchanged.
            char[] chars = encoded.toCharArray();
            int length = chars.length;

            // All four accumulators start at zero and carry over between blocks, so the stream for
            // a block depends on every earlier remix, not only on the key.
            for (int index = 0; index < length; ++index) {
                // the key stream is remixed every eight characters
                if (index % 8 == 0) {
                    // Forty-eight rounds per remix; each round uses key word round % 4 plus the
                    // round number, so rounds 0, 4, 8 and so on all use keyWords[0] but with
                    // different offsets, and int overflow simply wraps.
                    for (int round = 0; round <= 47; ++round) {
                        // Each accumulator is stirred with the other's value and its shifted
                        // forms; the signed right shift copies the sign bit in from the left.
                        low0 += high0 + (high0 << 6 ^ high0 >> 8) + (keyWords[round % 4] + round);
                        high0 += low0 + (low0 << 6 ^ low0 >> 8) + (keyWords[round % 4] + round);
                        low1 += high1 + (high1 << 6 ^ high1 >> 8) + (keyWords[round % 4] + round);
                        high1 += low1 + (low1 << 6 ^ low1 >> 8) + (keyWords[round % 4] + round);
                    }
                }

                // Positions repeat a four-step pattern inside each eight-character block: upper
                // half of high0, lower half of low0, upper half of high1, lower half of low1;
                // index 13, for example, falls in case 5 and uses low0.
                switch (index % 8) {
                    case 0:
                        // Shifting by 16 and casting to char keeps only the upper 16 bits of high0
                        // as the mask for this character.
                        chars[index] = (char) (high0 >> 16 ^ chars[index]);
                        break;
                    case 1:
                        // The char cast keeps only the lower 16 bits of low0, so its upper half
                        // has no effect on this character.
                        chars[index] = (char) (low0 ^ chars[index]);
                        break;
                    case 2:
                        chars[index] = (char) (high1 >> 16 ^ chars[index]);
                        break;
                    case 3:
                        chars[index] = (char) (low1 ^ chars[index]);
                        break;
                    case 4:
                        chars[index] = (char) (high0 >> 16 ^ chars[index]);
                        break;
                    case 5:
                        chars[index] = (char) (low0 ^ chars[index]);
                        break;
                    case 6:
                        chars[index] = (char) (high1 >> 16 ^ chars[index]);
                        break;
                    case 7:
                        chars[index] = (char) (low1 ^ chars[index]);
                }
            }

            // layout: kind, owner length, owner, name length, name, descriptor
            Class<?> owner = Class.forName(new String(chars, 2, chars[1]));
            // Decoded layout: chars[1] is the owner length n, the owner occupies chars[2] to
            // chars[n+1], chars[n+2] is the name length m, the name starts at chars[n+3], and the
            // descriptor runs from chars[n+m+3] to the end; with n = 5 and m = 3 the name is
            // chars[8..10] and the descriptor starts at chars[11].
            switch (chars[0]) {
                case '¸':
                    // A kind character equal to this literal selects a static method lookup; the
                    // descriptor is parsed with this class's loader and the handle is adapted to
                    // the requested call-site type, so site() sees a matching type.
                    return new ConstantCallSite(lookup.findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), TextAreaRefresher.class.getClassLoader())).asType(type));
                default:
                    // Every other kind character selects a virtual lookup, whose handle takes the
                    // receiver as an extra first parameter before asType adapts it.
                    return new ConstantCallSite(lookup.findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), TextAreaRefresher.class.getClassLoader())).asType(type));
            }
        } catch (Exception failure) {
            // any resolution failure is reported as a plain bootstrap error below
        }

        // Reached for every failure caught above, so callers only see a BootstrapMethodError
        // without a cause.
        throw new BootstrapMethodError();
    }

    /**
     * Linked helper for a two-object call with no result, stored in slot 0; run uses it to clear
     * the text area.
     */
    private static void setText(Object target, Object value) {
        try {
            // Fast path: once a slot is filled, every later call skips linking and reads the
            // stored site or rethrows the stored error.
            CallSiteLinker linked = CallSiteLinker.cells.get(0);
            if (linked == null) {
                try {
                    // Links through the bootstrap handle with the lookup, a name, the requested
                    // type and the encoded descriptor; keep returns whichever entry won the slot
                    // if two threads link at once.
                    linked = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectsType(), ""), null);
                } catch (LinkageError error) {
                    // Caches the linkage failure so later calls rethrow the same error instead of
                    // trying to link again.
                    linked = CallSiteLinker.keep(0, null, error);
                }
            }
            ((CallSite) linked.get()).getTarget().invokeExact(target, value);
        } catch (Throwable thrown) {
            // Rethrows whatever the linked target or the cached error threw, checked or not,
            // without wrapping.
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Resolves this class's bootstrap method once and stores the handle in slot 1; a reflective
     * failure is turned into the matching LinkageError and stored, so every later caller gets the
     * same error from get().
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(TextAreaRefresher.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    /**
     * Type of the bootstrap method: lookup, name, requested call-site type and encoded string,
     * returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Call-site type (Object, Object)void, shared by the slot 0 and slot 3 helpers.
     */
    private static MethodType voidObjectsType() {
        Class<?>[] parameters = new Class<?>[]{Object.class, Object.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Slot 2 accessor that returns a JTextArea for the given owner; run passes the panel.
     */
    private static JTextArea textArea(Object owner) {
        try {
            CallSiteLinker linked = CallSiteLinker.cells.get(2);
            if (linked == null) {
                try {
                    linked = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", textAreaType(), ""), null);
                } catch (LinkageError error) {
                    linked = CallSiteLinker.keep(2, null, error);
                }
            }

            return (JTextArea) ((CallSite) linked.get()).getTarget().invokeExact(owner);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Call-site type Object to JTextArea, shared by all six text area accessors.
     */
    private static MethodType textAreaType() {
        Class<?>[] parameters = new Class<?>[]{Object.class};
        return MethodType.methodType(JTextArea.class, parameters);
    }

    /**
     * Slot 3 helper with the same shape as slot 0; run calls it once per message with the built
     * string.
     */
    private static void appendText(Object target, Object value) {
        try {
            CallSiteLinker linked = CallSiteLinker.cells.get(3);
            if (linked == null) {
                try {
                    linked = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectsType(), ""), null);
                } catch (LinkageError error) {
                    linked = CallSiteLinker.keep(3, null, error);
                }
            }
            ((CallSite) linked.get()).getTarget().invokeExact(target, value);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 4 accessor that returns the text area used as the target for each append.
     */
    private static JTextArea textAreaForAppend(Object owner) {
        try {
            CallSiteLinker linked = CallSiteLinker.cells.get(4);
            if (linked == null) {
                try {
                    linked = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", textAreaType(), ""), null);
                } catch (LinkageError error) {
                    linked = CallSiteLinker.keep(4, null, error);
                }
            }

            return (JTextArea) ((CallSite) linked.get()).getTarget().invokeExact(owner);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 5 helper that turns an object into a String; run applies it to each finished builder.
     */
    private static String toString(Object target) {
        try {
            CallSiteLinker linked = CallSiteLinker.cells.get(5);
            if (linked == null) {
                try {
                    linked = CallSiteLinker.keep(5, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""), null);
                } catch (LinkageError error) {
                    linked = CallSiteLinker.keep(5, null, error);
                }
            }

            return (String) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static MethodType stringType() {
        Class<?>[] parameters = new Class<?>[]{Object.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Slot 6 helper that adds a value to a builder and returns a builder, so calls can be chained
     * in run.
     */
    private static StringBuilder appendDecoded(Object builder, Object value) {
        try {
            CallSiteLinker linked = CallSiteLinker.cells.get(6);
            if (linked == null) {
                try {
                    linked = CallSiteLinker.keep(6, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", builderType(), ""), null);
                } catch (LinkageError error) {
                    linked = CallSiteLinker.keep(6, null, error);
                }
            }

            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, value);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Call-site type (Object, Object) to StringBuilder, shared by slots 6 and 7.
     */
    private static MethodType builderType() {
        Class<?>[] parameters = new Class<?>[]{Object.class, Object.class};
        return MethodType.methodType(StringBuilder.class, parameters);
    }

    /**
     * Slot 7 helper that run applies first, to the fresh builder and the message, before slot 6
     * adds the decoded part.
     */
    private static StringBuilder appendMessage(Object builder, Object value) {
        try {
            CallSiteLinker linked = CallSiteLinker.cells.get(7);
            if (linked == null) {
                try {
                    linked = CallSiteLinker.keep(7, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", builderType(), ""), null);
                } catch (LinkageError error) {
                    linked = CallSiteLinker.keep(7, null, error);
                }
            }

            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, value);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 8 helper taking one object and returning nothing; run calls it after all appends.
     */
    private static void revalidate(Object target) {
        try {
            CallSiteLinker linked = CallSiteLinker.cells.get(8);
            if (linked == null) {
                try {
                    linked = CallSiteLinker.keep(8, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectType(), ""), null);
                } catch (LinkageError error) {
                    linked = CallSiteLinker.keep(8, null, error);
                }
            }
            ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Call-site type (Object)void, shared by slots 8 and 10.
     */
    private static MethodType voidObjectType() {
        Class<?>[] parameters = new Class<?>[]{Object.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Slot 9 accessor that returns the text area passed to the revalidate helper.
     */
    private static JTextArea textAreaForRevalidate(Object owner) {
        try {
            CallSiteLinker linked = CallSiteLinker.cells.get(9);
            if (linked == null) {
                try {
                    linked = CallSiteLinker.keep(9, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", textAreaType(), ""), null);
                } catch (LinkageError error) {
                    linked = CallSiteLinker.keep(9, null, error);
                }
            }

            return (JTextArea) ((CallSite) linked.get()).getTarget().invokeExact(owner);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 10 helper with the same one-argument void shape, called in run right after
     * revalidation.
     */
    private static void repaint(Object target) {
        try {
            CallSiteLinker linked = CallSiteLinker.cells.get(10);
            if (linked == null) {
                try {
                    linked = CallSiteLinker.keep(10, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectType(), ""), null);
                } catch (LinkageError error) {
                    linked = CallSiteLinker.keep(10, null, error);
                }
            }

            ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 11 accessor that returns the text area passed to the repaint helper.
     */
    private static JTextArea textAreaForRepaint(Object owner) {
        try {
            CallSiteLinker linked = CallSiteLinker.cells.get(11);
            if (linked == null) {
                try {
                    linked = CallSiteLinker.keep(11, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", textAreaType(), ""), null);
                } catch (LinkageError error) {
                    linked = CallSiteLinker.keep(11, null, error);
                }
            }

            return (JTextArea) ((CallSite) linked.get()).getTarget().invokeExact(owner);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 12 helper taking an object and an int, used in run to hand the caret the update policy
     * constant.
     */
    private static void setUpdatePolicy(Object target, int value) {
        try {
            CallSiteLinker linked = CallSiteLinker.cells.get(12);
            if (linked == null) {
                try {
                    linked = CallSiteLinker.keep(12, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectIntType(), ""), null);
                } catch (LinkageError error) {
                    linked = CallSiteLinker.keep(12, null, error);
                }
            }
            ((CallSite) linked.get()).getTarget().invokeExact(target, value);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Call-site type (Object, int)void; the int stays a primitive, so the invokeExact call in
     * slots 12 and 15 must pass an int, not an Integer.
     */
    private static MethodType voidObjectIntType() {
        Class<?>[] parameters = new Class<?>[]{Object.class, Integer.TYPE};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Slot 13 accessor returning a Caret; run casts the result to DefaultCaret before setting its
     * policy.
     */
    private static Caret getCaret(Object owner) {
        try {
            CallSiteLinker linked = CallSiteLinker.cells.get(13);
            if (linked == null) {
                try {
                    linked = CallSiteLinker.keep(13, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", caretType(), ""), null);
                } catch (LinkageError error) {
                    linked = CallSiteLinker.keep(13, null, error);
                }
            }
            return (Caret) ((CallSite) linked.get()).getTarget().invokeExact(owner);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static MethodType caretType() {
        Class<?>[] parameters = new Class<?>[]{Object.class};
        return MethodType.methodType(Caret.class, parameters);
    }

    /**
     * Slot 14 accessor that returns the text area whose caret is read.
     */
    private static JTextArea textAreaForCaret(Object owner) {
        try {
            CallSiteLinker linked = CallSiteLinker.cells.get(14);
            if (linked == null) {
                try {
                    linked = CallSiteLinker.keep(14, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", textAreaType(), ""), null);
                } catch (LinkageError error) {
                    linked = CallSiteLinker.keep(14, null, error);
                }
            }

            return (JTextArea) ((CallSite) linked.get()).getTarget().invokeExact(owner);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 15 helper that run gives the text area and the document length.
     */
    private static void setCaretPosition(Object target, int value) {
        try {
            CallSiteLinker linked = CallSiteLinker.cells.get(15);
            if (linked == null) {
                try {
                    linked = CallSiteLinker.keep(15, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectIntType(), ""), null);
                } catch (LinkageError error) {
                    linked = CallSiteLinker.keep(15, null, error);
                }
            }

            ((CallSite) linked.get()).getTarget().invokeExact(target, value);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 16 accessor that returns the text area whose caret position is set.
     */
    private static JTextArea textAreaForCaretPos(Object owner) {
        try {
            CallSiteLinker linked = CallSiteLinker.cells.get(16);
            if (linked == null) {
                try {
                    linked = CallSiteLinker.keep(16, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", textAreaType(), ""), null);
                } catch (LinkageError error) {
                    linked = CallSiteLinker.keep(16, null, error);
                }
            }

            return (JTextArea) ((CallSite) linked.get()).getTarget().invokeExact(owner);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 17 accessor returning a Document, whose length run reads directly.
     */
    private static Document document(Object owner) {
        try {
            CallSiteLinker linked = CallSiteLinker.cells.get(17);
            if (linked == null) {
                try {
                    linked = CallSiteLinker.keep(17, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", documentType(), ""), null);
                } catch (LinkageError error) {
                    linked = CallSiteLinker.keep(17, null, error);
                }
            }

            return (Document) ((CallSite) linked.get()).getTarget().invokeExact(owner);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static MethodType documentType() {
        Class<?>[] parameters = new Class<?>[]{Object.class};
        return MethodType.methodType(Document.class, parameters);
    }

    /**
     * Slot 18 accessor, the last of the 19 slots, returning the text area whose document length is
     * read.
     */
    private static JTextArea textAreaForLength(Object owner) {
        try {
            CallSiteLinker linked = CallSiteLinker.cells.get(18);
            if (linked == null) {
                try {
                    linked = CallSiteLinker.keep(18, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", textAreaType(), ""), null);
                } catch (LinkageError error) {
                    linked = CallSiteLinker.keep(18, null, error);
                }
            }

            return (JTextArea) ((CallSite) linked.get()).getTarget().invokeExact(owner);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * One immutable entry per slot, holding either a linked value or the LinkageError that linking
     * raised.
     */
    private static final class CallSiteLinker {

        /**
         * Nineteen slots, indices 0 to 18; each helper owns a fixed index and a slot never changes
         * once filled.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(19);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only fills an empty slot, so when threads race the first stored entry wins
         * and every caller gets that same entry back.
         */
        static CallSiteLinker keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the stored error on each call, so a failed link fails the same way every time.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Invokes the bootstrap with the arguments in order; arguments[2] is the requested
         * MethodType, and the result must be a CallSite whose target has exactly that type.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                // Errors, including BootstrapMethodError and LinkageError, pass through unchanged
                // so the helpers can cache them.
                throw error;
            } catch (Throwable thrown) {
                // Any other throwable is wrapped, so callers only have to handle Errors.
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Converts a reflective lookup failure into a LinkageError: a LinkageError cause is reused
         * as is; otherwise IllegalAccessException, NoSuchMethodException and NoSuchFieldException
         * map to their Error counterparts and anything else, such as ClassNotFoundException,
         * becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            LinkageError error;
            if (thrown.getCause() instanceof LinkageError) {
                error = (LinkageError) thrown.getCause();
            } else {
                error = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(thrown.getMessage());
                }

                // A NoSuchMethodException with no cause, for example, becomes a NoSuchMethodError
                // whose cause is that exception.
                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            }

            return error;
        }

        // rethrows any throwable unchanged without declaring it
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The unchecked cast lets a checked exception leave the method without being declared;
            // the RuntimeException return type only lets callers write throw.
            throw (T) thrown;
        }
    }
}
