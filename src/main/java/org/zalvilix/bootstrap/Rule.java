/*
 * Holds one command-line option: a short opt and a long opt, the argument count, a value
 * separator, a description, a user object and the string values collected for it. Values arrive
 * through addValueForProcessing, which goes to addValues and then to addValue, where the argument
 * count caps how many are kept. Text, equality and hash helpers are not called directly; each
 * private static wrapper links a CallSite on first use into its own slot of the shared
 * CallSiteCell.cells array and then invokes that site's target. Each slot is filled once and is
 * shared by every instance and thread, and a failed link is stored there as well. The
 * four-argument constructor calls validateOpt before any field is set, so a failure there stops
 * construction.
 */
package org.zalvilix.bootstrap;

import java.io.Serializable;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * A single rule (option): its short and long opt, argument settings,
 * description, user object and the values collected for it.
 */
public class Rule implements Serializable, Cloneable {
    /**
     * Fixed serial version, so instances serialised by this class form stay readable while the
     * field layout is unchanged.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Sentinel for numberOfArgs when no argument count has been set; addValueForProcessing rejects
     * any value while it holds.
     */
    public static final int UNINITIALIZED = -1;
    /**
     * Sentinel for numberOfArgs meaning no upper bound; hasArg and hasMultipleArgs treat it as
     * true, and addValue never rejects a value because of the count.
     */
    public static final int UNLIMITED_VALUES = -2;

    private String opt;
    private String longOpt;

    /**
     * Initial argument name, used until setArgName replaces it; hasArgName reports whether the
     * current one is non-null and non-empty.
     */
    private String argName = Text.decryptString("");
    private String description;

    private boolean required;
    private boolean optionalArg;

    /**
     * Starts as UNINITIALIZED. The two-argument constructor keeps that value, while hasArg set to
     * true in the others changes it to 1.
     */
    private int numberOfArgs = UNINITIALIZED;
    private Object userObject;
    /**
     * Raw list that holds only the String values added through addValue; getValue and getValues
     * cast its elements back to String.
     */
    private List values = new ArrayList();
    /**
     * The char default of 0 means no separator, because hasValueSeparator tests for a value
     * greater than zero.
     */
    private char valueSeparator;


    /**
     * Creates a rule with the given opt and description and no argument.
     *
     * @param opt the short form option
     */
    public Rule(String opt, String description) {
        // Passes hasArg false, so numberOfArgs stays UNINITIALIZED and addValueForProcessing
        // throws until setNumberOfArgs is called.
        this(opt, null, false, description);
    }

    /**
     * Creates a rule with the given opt and description.
     *
     * @param opt the short form option
     */
    public Rule(String opt, boolean hasArg, String description) {
        // A null long opt makes getKey and hasLongOpt fall back to the short opt alone.
        this(opt, null, hasArg, description);
    }


    /**
     * Main constructor that the other two delegate to; opt may be null only as far as validateOpt
     * lets it, and in that case getKey uses longOpt.
     */
    public Rule(String opt, String longOpt, boolean hasArg, String description) {
        // Runs before any field is assigned, so an exception thrown by the linked target leaves no
        // partly built rule. The first call also fills slot 0 of the shared link cache for every
        // later instance.
        validateOpt(opt);
        this.opt = opt;
        this.longOpt = longOpt;

        // if hasArg is set then the number of arguments is 1
        if (hasArg) {
            // Exactly one argument: addValue then accepts a single value and throws on the second,
            // because size 1 is greater than numberOfArgs - 1 = 0.
            this.numberOfArgs = 1;
        }
        this.description = description;
    }


    public int getOptChar() {
        // Takes the char at index 0 of the key through the slot-2 target. Because getKey prefers
        // opt, a rule with opt "v" and long opt "verbose" yields the char from "v".
        return charAt(getKey(), 0);
    }

    /**
     * Retrieve the key value: opt if not null, longOpt otherwise.
     *
     * @return the key of this rule
     */
    String getKey() {
        // The short opt wins whenever it is set; the long opt serves as key only when opt is null.
        if (opt == null) {
            return longOpt;
        }
        return opt;
    }


    /**
     * Retrieves the simple opt associated with this rule.
     */
    public String getOpt() {
        return opt;
    }

    /**
     * Retrieves the user object enclosed by this rule.
     */
    public Object getUserObject() {
        return userObject;
    }

    /**
     * Sets the user object enclosed by this rule.
     *
     * @param userObject
     */
    public void setUserObject(Object userObject) {
        this.userObject = userObject;
    }

    /**
     * Retrieves the long opt associated with this rule.
     */
    public String getLongOpt() {
        return longOpt;
    }

    /**
     * Sets long opt for this rule.
     *
     * @param longOpt The long to be used.
     */
    public void setLongOpt(String longOpt) {
        this.longOpt = longOpt;
    }

    /**
     * Sets whether the argument for this rule is optional.
     *
     * @param optionalArg specifies whether the argument for this rule is optional.
     */
    public void setOptionalArg(boolean optionalArg) {
        this.optionalArg = optionalArg;
    }

    /**
     * @return whether the argument for this rule is optional.
     */
    public boolean isOptionalArg() {
        return optionalArg;
    }


    /**
     * @return whether this rule has a long opt
     */
    public boolean hasLongOpt() {
        return longOpt != null;
    }

    /**
     * Returns whether this rule has an argument.
     */
    public boolean hasArg() {
        // UNINITIALIZED (-1) and 0 both count as no argument; only positive counts and
        // UNLIMITED_VALUES (-2) count as having one.
        return (numberOfArgs > 0) || (numberOfArgs == UNLIMITED_VALUES);
    }

    /**
     * Retrieves the description for this rule.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the description for this rule.
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Specifies whether this rule is required, and must be fulfilled.
     */
    public boolean isRequired() {
        return required;
    }

    /**
     * Specify whether this rule is mandatory or not.
     *
     * @param required specifies the rule is mandatory
     */
    public void setRequired(boolean required) {
        this.required = required;
    }

    /**
     * Specify the name of the argument for this rule.
     *
     * @param argName the name of the argument for this rule
     */
    public void setArgName(String argName) {
        this.argName = argName;
    }

    /**
     * Retrieve the name of the argument for this rule.
     *
     * @return argName the name of the argument for this rule
     */
    public String getArgName() {
        return argName;
    }

    /**
     * Returns whether an argument name is set and not empty.
     *
     * @return true if its argument name has been defined; false otherwise.
     */
    public boolean hasArgName() {
        // The null check comes first, so lengthOf, the slot-3 target, is never called with null.
        return argName != null && lengthOf(argName) > 0;
    }

    /**
     * Returns whether this rule can take more than one argument.
     * <p/>
     * Rules for which the value returned by {@link #getNumberOfArgs} is
     * {@link #UNLIMITED_VALUES} or a number greater than 1 return
     * {@code true}; other rules return {@code false}.
     * <p/>
     *
     * @return <code>true</code> if this rule can take more than one argument
     */
    public boolean hasMultipleArgs() {
        // A count of 1 has an argument but not multiple ones, so for a single-argument rule hasArg
        // is true and this method is false.
        return (numberOfArgs > 1) || (numberOfArgs == UNLIMITED_VALUES);
    }

    /**
     * Tells the number of argument this rule can take.
     * <p/>
     * It can be UNLIMITED_VALUES, a positive number
     * or 0 if hasArg() returns false.
     *
     * @param num the number of argument values
     * @see #hasArg()
     */
    public void setNumberOfArgs(int num) {
        // No range check is done here. A value of 0 makes hasArg false, yet addValue still accepts
        // any number of values, because its limit applies only while numberOfArgs is positive.
        this.numberOfArgs = num;
    }

    /**
     * Sets the value separator.
     *
     * @param sep The value separator.
     */
    public void setValueSeparator(char sep) {
        this.valueSeparator = sep;
    }

    /**
     * @return the value separator character, or 0 if multiple arguments are not delimited.
     */
    public char getValueSeparator() {
        return valueSeparator;
    }

    /**
     * Returns whether the value separator has been set.
     *
     * @return {@code true} if the value separator has been set;
     *         {@code false} otherwise.
     */
    public boolean hasValueSeparator() {
        // Compares the char as an unsigned number, so any separator other than the 0 char counts
        // as set.
        return valueSeparator > 0;
    }

    /**
     * Returns the number of expected args for this rule.
     * <p/>
     * It can be UNLIMITED_VALUES, a positive number
     * or 0 if hasArg() returns false.
     *
     * @see #hasArg()
     */
    public int getNumberOfArgs() {
        return numberOfArgs;
    }


    /**
     * Adds the value to this rule.
     * An exception is thrown if the number of arguments of this rule is uninitialized,
     * or if the maximum number of values as specified by its <code>numberOfArgs</code> field is reached.
     */
    void addValueForProcessing(String value) {
        // Only the UNINITIALIZED case is rejected here; every other count, including 0 and
        // UNLIMITED_VALUES, goes on to addValues, where the size limit is enforced.
        switch (numberOfArgs) {
            case UNINITIALIZED:
                // Thrown before anything is added, so the values list is left unchanged when the
                // count was never set.
                throw new RuntimeException(Text.decryptString(""));
            default:
                addValues(value);
        }
    }


    /**
     * Add the specified value(s) to the values of this rule.
     * The values can be broken down into individual values using the
     * <code>valueSeparator</code>.
     *
     * @param value The value(s) to be added.
     */
    private void addValues(String value) {
        // Without a separator the whole string is stored as one value by the final addValue call
        // below.
        if (hasValueSeparator()) {
            char sep = getValueSeparator();

            // Position of the first separator through the slot-4 target; -1 means none, and the
            // loop is then skipped.
            int index = indexOf(value, sep);
            // Each pass stores the text before the separator and keeps the rest. Assuming the
            // index and substring targets find and cut at the separator, numberOfArgs 2 with ','
            // turns "a,b,c" into "a" and then "b,c".
            while (index != -1) {
                // Stops splitting when one slot is left, so the rest of the text, separators
                // included, becomes the last value. With UNLIMITED_VALUES the right side is -3,
                // which the size never equals, so every piece is split off.
                if (values.size() == numberOfArgs - 1) {
                    break;
                }

                addValue(substring(value, 0, index));
                // Drops the consumed piece and its separator: index + 1 skips the separator char
                // itself.
                value = substringFrom(value, index + 1);
                // The next search uses the slot-5 target on the shortened text, so the loop moves
                // forward until no separator is found.
                index = indexOfNext(value, sep);
            }
        }

        // Stores the remainder, or the whole input when no separator is set or found. On a rule
        // already at its limit this call throws from addValue.
        addValue(value);
    }


    /**
     * Add the specified value to the list of values for this rule.
     *
     * @param value The value to be added to the list.
     */
    private void addValue(String value) {
        // The limit applies only to positive counts. For numberOfArgs 2 the check fails once size
        // is 2, so a third value throws and the first two stay in the list.
        if (numberOfArgs > 0 && values.size() > (numberOfArgs - 1)) {
            throw new RuntimeException(Text.decryptString(""));
        }
        values.add(value);
    }

    /**
     * @return the value of this rule as the first value in the list of values.
     */
    public String getValue() {
        // Returns null for an empty list rather than throwing, so callers can test the result
        // without checking hasArg first.
        return hasNoValues() ? null : (String) values.get(0);
    }

    /**
     * @return the value of this rule at the specified index of values.
     */
    public String getValueAt(int index) {
        // Only the empty case returns null. An index outside the filled range on a non-empty list
        // still throws from ArrayList.get.
        return hasNoValues() ? null : (String) values.get(index);
    }

    /**
     * @return the first value in the list of values, or {@code defaultValue} if there is none.
     */
    public String getValueOrDefault(String defaultValue) {
        String value = getValue();

        // A null value from getValue falls back to defaultValue; any non-null value is returned as
        // it is.
        return value != null ? value : defaultValue;
    }

    /**
     * @return the values of this rule as a String array of values<br>
     *         null is returned if there are no values.
     */
    public String[] getValues() {
        // Copies the values into a new array, so changing the array does not touch the rule. An
        // empty list yields null, not an empty array.
        String[] ret = hasNoValues() ? null : (String[]) values.toArray(new String[values.size()]);
        return ret;
    }

    /**
     * @return the values of this rule as a List of values.
     */
    public List getValuesList() {
        // Returns the live list itself, so a caller who adds or clears through it changes this
        // rule's values directly, with no count check.
        return values;
    }

    /**
     * Describes the rule: its opt, long opt, argument kind,
     * description and user object.
     */
    public String toString() {
        // The text is built by chaining the helpers in a fixed order: opening text, short opt,
        // optional long-opt part, delimiter, argument kind, description, optional user object, end
        // text. Each helper gets the buffer and returns it.
        StringBuffer buf = append(new StringBuffer(),
            Text.decryptString(""));

        appendOpt(buf, opt);

        // if the Rule has a long opt
        if (longOpt != null) {
            // appendLabel runs first and its returned buffer is passed on, so the label always
            // comes before the long opt.
            appendLongOpt(appendLabel(buf, Text.decryptString("")), longOpt);
        }

        appendDelimiter(buf, Text.decryptString(""));

        // Only one argument-kind text is appended: the multiple form takes precedence, and a rule
        // with no argument gets neither.
        if (hasMultipleArgs()) {
            appendMultiple(buf, Text.decryptString(""));
        } else if (hasArg()) {
            appendSingle(buf, Text.decryptString(""));
        }

        // The description is appended even when it is null; how null is rendered depends on the
        // slot-15 target.
        appendDescription(appendDescriptionLabel(buf, Text.decryptString("")), description);

        // append the user object if present
        if (userObject != null) {
            appendDefault(appendDefaultLabel(buf, Text.decryptString("")), userObject);
        }

        // appendEnd closes the text before bufferText turns the buffer into the returned String.
        appendEnd(buf, Text.decryptString(""));

        return bufferText(buf);
    }

    /**
     * @return <code>true</code> if this rule has no values else <code>false</code>.
     */
    private boolean hasNoValues() {
        return values.isEmpty();
    }

    @Override
    public boolean equals(final Object other) {
        // The same-instance check returns early, before the class comparison and the two field
        // comparisons.
        if (this == other) {
            return true;
        }

        // An exact class match is required, so a subclass instance never equals a Rule even when
        // its opts match.
        if (other == null || getClass() != other.getClass()) {
            return false;
        }

        final Rule rule = (Rule) other;
        
        // Two null short opts count as equal; when this opt is non-null the comparison goes to the
        // slot-21 target.
        if (opt != null ? !equalsOpt(opt, rule.opt) : rule.opt != null) {
            return false;
        }
        
        // Only opt and longOpt take part in equality; values, description, argument settings and
        // the user object are ignored.
        if (longOpt != null ? !equalsLongOpt(longOpt, rule.longOpt) : rule.longOpt != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result;

        // Uses the same two fields as equals, so equal rules get equal hashes as long as the hash
        // targets agree with the equality targets.
        result = opt != null ? hashOpt(opt) : 0;
        // Standard 31-multiplier combination. For example, opt hash 5 and long opt hash 7 give 31
        // * 5 + 7 = 162, and a null long opt gives 155.
        result = 31 * result + (longOpt != null ? hashLongOpt(longOpt) : 0);

        return result;
    }

    @Override
    public Object clone() {
        try {
            // Object.clone copies every field by reference, so without the next line the copy
            // would share its value list with the original.
            final Rule rule = (Rule) super.clone();

            // A new list holds the same String elements, so adding or clearing values on the copy
            // leaves the original's values unchanged. The user object is still shared.
            rule.values = new ArrayList(values);

            return rule;
        } catch (final CloneNotSupportedException e) {
            // Rule implements Cloneable, so Object.clone does not throw this exception here. The
            // message is built from the label helper, the exception message and cloneFailureText.
            throw new RuntimeException(cloneFailureText(appendMessage(appendCloneLabel(new StringBuffer(),Text.decryptString("")), messageOf(e))));
        }
    }

    /**
     * Clear the Rule values
     */
    void clearValues() {
        // Empties the collected values but keeps numberOfArgs, the separator and the other
        // settings, so the rule can take a new set of values under the same limits.
        values.clear();
    }

    /**
     * Not supported: always throws {@link UnsupportedOperationException}.
     *
     * @param value the value to be tested.
     */
    public boolean acceptValue(final String value) {
        throw new UnsupportedOperationException(Text.decryptString(""));
    }

    /**
     * Links an invokedynamic call site: the owner class, member name and descriptor
     * are decoded from {@code d} with a key derived from the call name {@code n}.
     */
    private static Object bootstrap(MethodHandles.Lookup l, String n, MethodType t, String d) {
        // Bootstrap method: it decodes the owner class, member name and descriptor from d, looks
        // up that member with the given lookup, adapts it to the call-site type t, and returns a
        // ConstantCallSite whose target never changes.
        MethodHandle m;
        try {
            // Four 32-bit key words, each packing two chars of n with the higher-indexed char in
            // the upper 16 bits. This needs n to hold at least eight chars; shorter names throw
            // inside the try and come out as BootstrapMethodError.
            int[] sa = new int[4];
            char[] sb = n.toCharArray();
            sa[0] = sb[1] << 16 | sb[0];
            sa[1] = sb[3] << 16 | sb[2];
            sa[2] = sb[5] << 16 | sb[4];
            sa[3] = sb[7] << 16 | sb[6];

            // Running state for the keystream. It is not reset between eight-char blocks, so each
            // block's key depends on every earlier mixing round.
            int sv = 0; int s0 = 0; int s1 = 0; int s2 = 0;
            int cc = 0; char[] cs = d.toCharArray(); int cl = cs.length;
            for(;cc < cl; cc++) {
                // At the start of each eight-char block, 48 rounds (0 through 0x2F) mix the four
                // state words with the key words, each round adding its own round number.
                if (cc % 8 == 0) {
                    for(int r=0; r<= 0x2F; r++) {
                        s0 += sv + (sv << 6 ^ sv >> 8) + (sa[r % 4] + r);
                        sv += s0 + (s0 << 6 ^ s0 >> 8) + (sa[r % 4] + r);
                        s2 += s1 + (s1 << 6 ^ s1 >> 8) + (sa[r % 4] + r);
                        s1 += s2 + (s2 << 6 ^ s2 >> 8) + (sa[r % 4] + r);
                    }
                }
                // Each char is XORed with part of the state chosen by its position in the block;
                // the char cast keeps the low 16 bits, and the >> 16 cases use the upper half
                // instead.
                switch (cc % 8) {
                    case 0: cs[cc] = (char) (cs[cc] ^ (sv >> 16)); break;
                    case 1: cs[cc] = (char) (cs[cc] ^ s0); break;
                    case 2: cs[cc] = (char) (cs[cc] ^ (s1 >> 16)); break;
                    case 3: cs[cc] = (char) (cs[cc] ^ s2); break;
                    case 4: cs[cc] = (char) (cs[cc] ^ (sv >> 16)); break;
                    case 5: cs[cc] = (char) (cs[cc] ^ s0); break;
                    case 6: cs[cc] = (char) (cs[cc] ^ (s1 >> 16)); break;
                    case 7: cs[cc] = (char) (cs[cc] ^ s2); break;
                }
            }

            // Decoded layout: cs[1] is the owner name length L and the name takes chars 2 to L +
            // 1. For L = 3 the name is cs[2..4], so cs[5] holds the member name length.
            Class owner = Class.forName(new String(cs, 2, cs[1]));
            // The kind marker in cs[0] picks the lookup: the value 184 selects a static method,
            // and any other value a virtual one.
            switch (cs[0]) {
                // The member name starts at L + 3 and runs for cs[L + 2] chars; the descriptor is
                // the rest of the array. For L = 3 and name length 2, the name is cs[6..7] and the
                // descriptor starts at cs[8].
                case 184: m = l.findStatic(owner, new String(cs, cs[1] + 3, cs[cs[1] + 2]),
                    MethodType.fromMethodDescriptorString(
                        new String(cs, cs[1] + cs[cs[1] + 2] + 3, cs.length - (cs[1] + cs[cs[1] + 2] + 3)),Rule.class.getClassLoader())); break;
                default: m = l.findVirtual(owner, new String(cs, cs[1] + 3, cs[cs[1] + 2]),
                    MethodType.fromMethodDescriptorString(
                        new String(cs, cs[1] + cs[cs[1] + 2] + 3, cs.length - (cs[1] + cs[cs[1] + 2] + 3)),Rule.class.getClassLoader())); break;
            }
            // asType adapts the handle to the exact type requested at the call site;
            // CallSiteCell.site later checks the site's target type against that same type.
            m = m.asType(t);
        } catch (Exception e) {
            // Every checked or runtime failure in decoding, class loading or lookup becomes a
            // BootstrapMethodError with no cause attached.
            throw new BootstrapMethodError();
        }

        return new ConstantCallSite(m);
    }

    /**
     * Outcome of linking one slot: either a value (a CallSite or a MethodHandle) or the
     * LinkageError hit while producing it, never replaced once stored.
     */
    private static final class CallSiteCell {
        final Object value;
        final LinkageError error;

        CallSiteCell(Object val, LinkageError error) {
            this.value = val;
            this.error = error;
        }

        /**
         * Twenty-nine slots, one for each index 0 through 28 used by the static wrappers below;
         * two wrappers must never share an index, or one would invoke the other's target.
         */
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray(29);
        /**
         * compareAndSet stores only into an empty slot, and the slot is then read back. If two
         * threads link at once, both go on with the first stored cell and the loser's result is
         * dropped.
         */
        static CallSiteCell keep(int n, Object value, LinkageError error) {
            cells.compareAndSet(n, null, new CallSiteCell(value, error));
            return cells.get(n);
        }

        Object get() {
            // A stored failure is thrown again on every later use, so a slot that failed once
            // never retries linking.
            if (error != null) {
                throw error;
            }
            return value;
        }
        /**
         * Calls the bootstrap handle with (lookup, name, type, data), then checks that it produced
         * a CallSite whose target type equals the requested MethodType at args[2]. Any mismatch
         * fails here at link time, not at the first invokeExact.
         */
        static Object site(MethodHandle handle, Object... args) {
            Object ret = null;
            try {
                ret = handle.invokeWithArguments(args);
                if (ret instanceof CallSite == false) {
                    throw new ClassCastException();
                }

                MethodHandle cscheck = ((CallSite) ret).getTarget();
                MethodType cstype = cscheck.type();
                if (!cstype.equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
            } catch (Error x) {
                throw x;
            } catch (Throwable x) {
                throw new BootstrapMethodError(x);
            }
            return ret;
        }
        static Object constant(MethodHandle handle, Object... args) {
            try {
                if (handle.type().parameterCount() < 2 ||
                    handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                        throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) args[2]).invoke(handle.invokeWithArguments(args));
            } catch (Error x) {
                throw x;
            } catch (Throwable x) {
                throw new BootstrapMethodError(x);
            }
        }
        /**
         * Turns a reflective lookup failure into a LinkageError that can be cached. A LinkageError
         * cause is returned as it is; otherwise the exception type picks IllegalAccessError,
         * NoSuchMethodError or NoSuchFieldError, and IncompatibleClassChangeError covers the rest.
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
            // The cause is the original exception's cause when there is one, otherwise the
            // exception itself, so the root failure stays reachable.
            err.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return err;
        }
        /**
         * Rethrows any throwable, checked ones included, without declaring it, through an
         * unchecked generic cast. The RuntimeException return type lets callers write throw
         * pass(...) so the compiler treats the branch as ending.
         */
        static <T extends Throwable> RuntimeException pass(Throwable th) throws T {
            throw (T) th;
        }

    }


    /**
     * Wrapper over slot 0, linked with type (Object)void. The linked target is run on the
     * constructor's opt, and whatever it throws propagates unchanged.
     */
    private static void validateOpt(Object opt) {
        // A plain read comes first, so once a slot is filled, later calls skip linking entirely.
        CallSiteCell linked = CallSiteCell.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(0, CallSiteCell . site (bootstrapHandle(), MethodHandles.lookup(), "", objectToVoidType(), ""), null);
            } catch(LinkageError error) {
                // A link failure is cached in the slot and then thrown by linked.get() below, here
                // and on every later call.
                linked = CallSiteCell.keep(0, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(opt);
        } catch (Throwable thrown) {
            throw CallSiteCell . pass (thrown);
        }
    }


    /**
     * Slot 1 caches the bootstrap MethodHandle that every other wrapper passes to
     * CallSiteCell.site, so it is looked up at most once for all slots.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCell linked = CallSiteCell.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(1, MethodHandles . lookup () . findStatic(Rule . class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup failures are converted to a LinkageError by
                // CallSiteCell.failure before being cached, so get() can throw them again as
                // errors.
                linked = CallSiteCell.keep(1, null, CallSiteCell . failure(error));
            } catch(LinkageError error) {
                linked = CallSiteCell.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }


    /**
     * Builds (Lookup, String, MethodType, String)Object, which matches the parameter and return
     * types of bootstrap above.
     */
    private static MethodType bootstrapType() {
        java . lang . Class[] params = new java . lang . Class[4];
        params[0]  = MethodHandles . Lookup . class;
        params[1]  = String . class;
        params[2]  = MethodType . class;
        params[3]  = String . class;
        return MethodType.methodType(Object . class, params);
    }

    /**
     * Target type for slot 0; site rejects a linked target of any other type.
     */
    private static MethodType objectToVoidType() {
        java . lang . Class[] params = new java . lang . Class[1];
        params[0]  = Object . class;
        return MethodType.methodType(void.class, params);
    }

    /**
     * Slot-2 wrapper used by getOptChar. invokeExact needs the call's static types to be exactly
     * (Object, int)char, which is why the parameters are declared as Object and int and the result
     * is cast to char.
     */
    private static char charAt(Object text, int index) {
        CallSiteCell linked = CallSiteCell.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(2, CallSiteCell . site (bootstrapHandle(), MethodHandles.lookup(), "", objectIntToCharType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(2, null, error);
            }
        }
        try {
            return (char) ((CallSite) linked.get()).getTarget().invokeExact(text, index);
        } catch (Throwable thrown) {
            throw CallSiteCell . pass (thrown);
        }
    }
    /**
     * Must stay identical to the types at the invokeExact call in charAt, because site compares
     * the linked target against this type and invokeExact would throw on any difference.
     */
    private static MethodType objectIntToCharType() {
        java . lang . Class[] params = new java . lang . Class[2];
        params[0]  = Object . class;
        params[1]  = int . class;
        return MethodType.methodType(char . class, params);
    }

    /**
     * Slot-3 wrapper with type (Object)int, used by hasArgName to test for an empty argument name.
     */
    private static int lengthOf(Object text) {
        CallSiteCell linked = CallSiteCell.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(3, CallSiteCell . site (bootstrapHandle(), MethodHandles.lookup(), "", objectToIntType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(3, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(text);
        } catch (Throwable thrown) {
            throw CallSiteCell . pass (thrown);
        }
    }
    /**
     * Shared by lengthOf, hashOpt and hashLongOpt, whose invokeExact calls all pass one Object and
     * cast the result to int.
     */
    private static MethodType objectToIntType() {
        java . lang . Class[] params = new java . lang . Class[1];
        params[0]  = Object . class;
        return MethodType.methodType(int . class, params);
    }

    /**
     * Slot-4 wrapper used once per addValues call to find the first separator; the char separator
     * widens to int to match the (Object, int)int type.
     */
    private static int indexOf(Object text, int ch) {
        CallSiteCell linked = CallSiteCell.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(4, CallSiteCell . site (bootstrapHandle(), MethodHandles.lookup(), "", objectIntToIntType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(4, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(text, ch);
        } catch (Throwable thrown) {
            throw CallSiteCell . pass (thrown);
        }
    }
    /**
     * Shared by indexOf and indexOfNext; each still has its own slot, so the two can link to
     * different targets.
     */
    private static MethodType objectIntToIntType() {
        java . lang . Class[] params = new java . lang . Class[2];
        params[0]  = Object . class;
        params[1]  = int . class;
        return MethodType.methodType(int . class, params);
    }

    /**
     * Slot-5 wrapper called inside the addValues loop on the already shortened text after each
     * piece is cut off.
     */
    private static int indexOfNext(Object text, int ch) {
        CallSiteCell linked = CallSiteCell.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(5, CallSiteCell . site (bootstrapHandle(), MethodHandles.lookup(), "", objectIntToIntType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(5, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(text, ch);
        } catch (Throwable thrown) {
            throw CallSiteCell . pass (thrown);
        }
    }

    /**
     * Slot-6 wrapper used by addValues to take the text from position 0 up to the separator index.
     */
    private static String substring(Object text, int begin, int end) {
        CallSiteCell linked = CallSiteCell.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(6, CallSiteCell . site (bootstrapHandle(), MethodHandles.lookup(), "", objectIntIntToStringType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(text, begin, end);
        } catch (Throwable thrown) {
            throw CallSiteCell . pass (thrown);
        }
    }
    /**
     * Type (Object, int, int)String, matching the three-argument invokeExact call in substring.
     */
    private static MethodType objectIntIntToStringType() {
        java . lang . Class[] params = new java . lang . Class[3];
        params[0]  = Object . class;
        params[1]  = int . class;
        params[2]  = int . class;
        return MethodType.methodType(String . class, params);
    }

    /**
     * Slot-7 wrapper used by addValues to keep the text after the separator, starting at index +
     * 1.
     */
    private static String substringFrom(Object text, int begin) {
        CallSiteCell linked = CallSiteCell.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(7, CallSiteCell . site (bootstrapHandle(), MethodHandles.lookup(), "", objectIntToStringType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(text, begin);
        } catch (Throwable thrown) {
            throw CallSiteCell . pass (thrown);
        }
    }
    /**
     * Type (Object, int)String, used only by substringFrom.
     */
    private static MethodType objectIntToStringType() {
        java . lang . Class[] params = new java . lang . Class[2];
        params[0]  = Object . class;
        params[1]  = int . class;
        return MethodType.methodType(String . class, params);
    }

    /**
     * Slot-8 wrapper that starts the toString text on a new StringBuffer; the returned buffer is
     * what later helpers append to.
     */
    private static StringBuffer append(Object buffer, Object value) {
        CallSiteCell linked = CallSiteCell.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(8, CallSiteCell . site (bootstrapHandle(), MethodHandles.lookup(), "", objectObjectToBufferType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(8, null, error);
            }
        }
        try {
            return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(buffer, value);
        } catch (Throwable thrown) {
            throw CallSiteCell . pass (thrown);
        }
    }
    /**
     * Type (Object, Object)StringBuffer, shared by every append helper; each cast of its result
     * must stay StringBuffer for invokeExact to match.
     */
    private static MethodType objectObjectToBufferType() {
        java . lang . Class[] params = new java . lang . Class[2];
        params[0]  = Object . class;
        params[1]  = Object . class;
        return MethodType.methodType(StringBuffer . class, params);
    }

    /**
     * Slot-9 wrapper that appends the short opt; it is called even when opt is null.
     */
    private static StringBuffer appendOpt(Object buffer, Object value) {
        CallSiteCell linked = CallSiteCell.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(9, CallSiteCell . site (bootstrapHandle(), MethodHandles.lookup(), "", objectObjectToBufferType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(9, null, error);
            }
        }
        try {
            return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(buffer, value);
        } catch (Throwable thrown) {
            throw CallSiteCell . pass (thrown);
        }
    }

    /**
     * Slot-10 wrapper, reached only when longOpt is non-null, that appends the long opt after its
     * label.
     */
    private static StringBuffer appendLongOpt(Object buffer, Object value) {
        CallSiteCell linked = CallSiteCell.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(10, CallSiteCell . site (bootstrapHandle(), MethodHandles.lookup(), "", objectObjectToBufferType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(10, null, error);
            }
        }
        try {
            return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(buffer, value);
        } catch (Throwable thrown) {
            throw CallSiteCell . pass (thrown);
        }
    }

    /**
     * Slot-11 wrapper that appends the label placed before the long opt; its return value is
     * passed straight into appendLongOpt.
     */
    private static StringBuffer appendLabel(Object buffer, Object value) {
        CallSiteCell linked = CallSiteCell.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(11, CallSiteCell . site (bootstrapHandle(), MethodHandles.lookup(), "", objectObjectToBufferType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(11, null, error);
            }
        }
        try {
            return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(buffer, value);
        } catch (Throwable thrown) {
            throw CallSiteCell . pass (thrown);
        }
    }

    /**
     * Slot-12 wrapper that appends the delimiter closing the opt part of the text, written whether
     * or not a long opt was added.
     */
    private static StringBuffer appendDelimiter(Object buffer, Object value) {
        CallSiteCell linked = CallSiteCell.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(12, CallSiteCell . site (bootstrapHandle(), MethodHandles.lookup(), "", objectObjectToBufferType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(12, null, error);
            }
        }
        try {
            return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(buffer, value);
        } catch (Throwable thrown) {
            throw CallSiteCell . pass (thrown);
        }
    }

    /**
     * Slot-13 wrapper used when hasMultipleArgs is true.
     */
    private static StringBuffer appendMultiple(Object buffer, Object value) {
        CallSiteCell linked = CallSiteCell.cells.get(13);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(13, CallSiteCell . site (bootstrapHandle(), MethodHandles.lookup(), "", objectObjectToBufferType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(13, null, error);
            }
        }
        try {
            return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(buffer, value);
        } catch (Throwable thrown) {
            throw CallSiteCell . pass (thrown);
        }
    }

    /**
     * Slot-14 wrapper used when the rule takes exactly one argument.
     */
    private static StringBuffer appendSingle(Object buffer, Object value) {
        CallSiteCell linked = CallSiteCell.cells.get(14);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(14, CallSiteCell . site (bootstrapHandle(), MethodHandles.lookup(), "", objectObjectToBufferType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(14, null, error);
            }
        }
        try {
            return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(buffer, value);
        } catch (Throwable thrown) {
            throw CallSiteCell . pass (thrown);
        }
    }

    /**
     * Slot-15 wrapper that appends the description after appendDescriptionLabel has run.
     */
    private static StringBuffer appendDescription(Object buffer, Object value) {
        CallSiteCell linked = CallSiteCell.cells.get(15);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(15, CallSiteCell . site (bootstrapHandle(), MethodHandles.lookup(), "", objectObjectToBufferType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(15, null, error);
            }
        }
        try {
            return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(buffer, value);
        } catch (Throwable thrown) {
            throw CallSiteCell . pass (thrown);
        }
    }

    /**
     * Slot-16 wrapper whose returned buffer is passed into appendDescription, which fixes the
     * order of label and description.
     */
    private static StringBuffer appendDescriptionLabel(Object buffer, Object value) {
        CallSiteCell linked = CallSiteCell.cells.get(16);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(16, CallSiteCell . site (bootstrapHandle(), MethodHandles.lookup(), "", objectObjectToBufferType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(16, null, error);
            }
        }
        try {
            return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(buffer, value);
        } catch (Throwable thrown) {
            throw CallSiteCell . pass (thrown);
        }
    }

    /**
     * Slot-17 wrapper that appends the user object after its label; toString skips it when the
     * user object is null.
     */
    private static StringBuffer appendDefault(Object buffer, Object value) {
        CallSiteCell linked = CallSiteCell.cells.get(17);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(17, CallSiteCell . site (bootstrapHandle(), MethodHandles.lookup(), "", objectObjectToBufferType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(17, null, error);
            }
        }
        try {
            return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(buffer, value);
        } catch (Throwable thrown) {
            throw CallSiteCell . pass (thrown);
        }
    }

    /**
     * Slot-18 wrapper for the label placed before the user object.
     */
    private static StringBuffer appendDefaultLabel(Object buffer, Object value) {
        CallSiteCell linked = CallSiteCell.cells.get(18);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(18, CallSiteCell . site (bootstrapHandle(), MethodHandles.lookup(), "", objectObjectToBufferType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(18, null, error);
            }
        }
        try {
            return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(buffer, value);
        } catch (Throwable thrown) {
            throw CallSiteCell . pass (thrown);
        }
    }

    /**
     * Slot-19 wrapper that appends the closing text, the last step before bufferText.
     */
    private static StringBuffer appendEnd(Object buffer, Object value) {
        CallSiteCell linked = CallSiteCell.cells.get(19);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(19, CallSiteCell . site (bootstrapHandle(), MethodHandles.lookup(), "", objectObjectToBufferType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(19, null, error);
            }
        }
        try {
            return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(buffer, value);
        } catch (Throwable thrown) {
            throw CallSiteCell . pass (thrown);
        }
    }

    /**
     * Slot-20 wrapper that turns the finished buffer into the String returned by toString.
     */
    private static String bufferText(Object buffer) {
        CallSiteCell linked = CallSiteCell.cells.get(20);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(20, CallSiteCell . site (bootstrapHandle(), MethodHandles.lookup(), "", objectToStringType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(20, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(buffer);
        } catch (Throwable thrown) {
            throw CallSiteCell . pass (thrown);
        }
    }
    /**
     * Type (Object)String, shared by bufferText, cloneFailureText and messageOf.
     */
    private static MethodType objectToStringType() {
        java . lang . Class[] params = new java . lang . Class[1];
        params[0]  = Object . class;
        return MethodType.methodType(String . class, params);
    }

    /**
     * Slot-21 wrapper that equals uses for a non-null short opt; the right-hand value may be null.
     */
    private static boolean equalsOpt(Object left, Object right) {
        CallSiteCell linked = CallSiteCell.cells.get(21);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(21, CallSiteCell . site (bootstrapHandle(), MethodHandles.lookup(), "", objectObjectToBooleanType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(21, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(left, right);
        } catch (Throwable thrown) {
            throw CallSiteCell . pass (thrown);
        }
    }

    /**
     * Type (Object, Object)boolean, shared by the two equality wrappers.
     */
    private static MethodType objectObjectToBooleanType() {
        java . lang . Class[] params = new java . lang . Class[2];
        params[0]  = Object . class;
        params[1]  = Object . class;
        return MethodType.methodType(boolean . class, params);
    }

    /**
     * Slot-22 wrapper that equals uses for a non-null long opt.
     */
    private static boolean equalsLongOpt(Object left, Object right) {
        CallSiteCell linked = CallSiteCell.cells.get(22);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(22, CallSiteCell . site (bootstrapHandle(), MethodHandles.lookup(), "", objectObjectToBooleanType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(22, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(left, right);
        } catch (Throwable thrown) {
            throw CallSiteCell . pass (thrown);
        }
    }

    /**
     * Slot-23 wrapper that hashCode calls only for a non-null short opt, so null is never passed
     * to it.
     */
    private static int hashOpt(Object text) {
        CallSiteCell linked = CallSiteCell.cells.get(23);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(23, CallSiteCell . site (bootstrapHandle(), MethodHandles.lookup(), "", objectToIntType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(23, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(text);
        } catch (Throwable thrown) {
            throw CallSiteCell . pass (thrown);
        }
    }

    /**
     * Slot-24 wrapper that hashCode calls only for a non-null long opt.
     */
    private static int hashLongOpt(Object text) {
        CallSiteCell linked = CallSiteCell.cells.get(24);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(24, CallSiteCell . site (bootstrapHandle(), MethodHandles.lookup(), "", objectToIntType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(24, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(text);
        } catch (Throwable thrown) {
            throw CallSiteCell . pass (thrown);
        }
    }

    /**
     * Slot-25 wrapper that produces the clone failure message from the assembled buffer.
     */
    private static String cloneFailureText(Object buffer) {
        CallSiteCell linked = CallSiteCell.cells.get(25);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(25, CallSiteCell . site (bootstrapHandle(), MethodHandles.lookup(), "", objectToStringType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(25, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(buffer);
        } catch (Throwable thrown) {
            throw CallSiteCell . pass (thrown);
        }
    }

    /**
     * Slot-26 wrapper that appends the exception text after the clone failure label.
     */
    private static StringBuffer appendMessage(Object buffer, Object value) {
        CallSiteCell linked = CallSiteCell.cells.get(26);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(26, CallSiteCell . site (bootstrapHandle(), MethodHandles.lookup(), "", objectObjectToBufferType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(26, null, error);
            }
        }
        try {
            return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(buffer, value);
        } catch (Throwable thrown) {
            throw CallSiteCell . pass (thrown);
        }
    }

    /**
     * Slot-27 wrapper that starts the clone failure message on a new StringBuffer.
     */
    private static StringBuffer appendCloneLabel(Object buffer, Object value) {
        CallSiteCell linked = CallSiteCell.cells.get(27);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(27, CallSiteCell . site (bootstrapHandle(), MethodHandles.lookup(), "", objectObjectToBufferType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(27, null, error);
            }
        }
        try {
            return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(buffer, value);
        } catch (Throwable thrown) {
            throw CallSiteCell . pass (thrown);
        }
    }

    /**
     * Slot-28 wrapper that reads the text of the caught clone exception.
     */
    private static String messageOf(Object exception) {
        CallSiteCell linked = CallSiteCell.cells.get(28);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(28, CallSiteCell . site (bootstrapHandle(), MethodHandles.lookup(), "", objectToStringType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(28, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(exception);
        } catch (Throwable thrown) {
            throw CallSiteCell . pass (thrown);
        }
    }
}
