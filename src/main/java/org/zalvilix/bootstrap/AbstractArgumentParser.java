/*
 * Builds a PropertyTable from a command-line array according to a Pattern2 model. parseAll resets
 * the model's rules, stores the model and a copy of its unresolved list, and lets a subclass
 * rewrite argv through expand. It then walks the tokens with one shared ListIterator, sorting each
 * into end marker, stop marker, dashed option or positional, and lets processOption and
 * consumeValues take the tokens that follow an option. Afterwards it fills gaps from Properties
 * and throws if unresolved items remain. Most work on the model, rules and result goes through
 * private static helpers, each linking a method-handle call site once into its own slot of
 * CallSiteLinkage.cells (0 to 45), built by bootstrap from an encoded string. The fields result,
 * unresolved and model are overwritten by every parseAll call, so overlapping calls on one
 * instance share them.
 */
package org.zalvilix.bootstrap;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Subclasses supply only expand; the ResolverSpec entry points resolve and resolveFlagged, like
 * parseWithProperties, all funnel into parseAll with different props and passThrough values.
 */
public abstract class AbstractArgumentParser implements ResolverSpec {
    /**
     * Table filled by the current parseAll. A fresh PropertyTable is assigned at the start of each
     * call and returned at the end, so a table returned earlier is not written through this field
     * by a later parse.
     */
    protected PropertyTable result;

    /**
     * Working copy of the model's unresolved items. processOption removes entries as options are
     * matched, and verifyComplete throws if any remain. It is a new ArrayList built from
     * unresolvedOf, so removals here do not change the list that call returned.
     */
    private List unresolved;

    /**
     * Model of the current parse, replaced by setModel near the start of every parseAll call.
     */
    private Pattern2 model;

    /**
     * Replaces both the model and the unresolved copy together, discarding any removals made
     * during an earlier parse; getUnresolved depends on this having run first.
     */
    protected void setModel(Pattern2 model) {
        this.model = model;
        this.unresolved = new ArrayList(unresolvedOf(model));
    }

    protected Pattern2 getModel() {
        return model;
    }


    protected List getUnresolved() {
        return unresolved;
    }

    /**
     * Subclass hook that rewrites the raw arguments before they are turned into a token list.
     * parseAll always passes a non-null array (an empty one when the caller gave null) and the
     * same passThrough flag it received.
     */
    protected abstract String[] expand(Pattern2 model, String[] argv, boolean passThrough);


    /**
     * No property fallback and no passThrough, so an unknown dashed token goes to processOption
     * and raises LookupException instead of being kept as leftover.
     */
    @Override
    public PropertyTable resolve(Pattern2 model, String[] args)
            throws KeyLabel, ListJoin, LookupException {

        return parseAll(model, args, null, false);
    }


    /**
     * Same as resolve, but props can supply values for keys the arguments left empty, through
     * applyProperties after token parsing.
     */
    public PropertyTable parseWithProperties(Pattern2 model, String[] args, Properties props)
            throws KeyLabel, ListJoin, LookupException {

        return parseAll(model, args, props, false);
    }


    /**
     * With passThrough true, the first unknown dashed token, the first positional token or a stop
     * marker ends option parsing, and every later token is copied into the result unparsed.
     */
    @Override
    public PropertyTable resolveFlagged(Pattern2 model, String[] args, boolean passThrough)
            throws KeyLabel, ListJoin, LookupException {

        return parseAll(model, args, null, passThrough);
    }


    /**
     * Order matters: rules are reset, then the model and unresolved copy are set, then tokens are
     * parsed, then properties fill gaps, and only then is completeness checked, so property values
     * can satisfy items the arguments missed.
     */
    public PropertyTable parseAll(Pattern2 model, String[] argv, Properties props, boolean passThrough)
            throws KeyLabel, ListJoin, LookupException {

        //NB reset all rules
        for (Iterator i = rulesOf(model).iterator(); i.hasNext();) {
            // Rules belong to the model object, which outlives one call, so values left on them by
            // a previous parse are cleared before any token is read.
            resetRule((Rule)i.next());
        }

        // Must come before expand and the token loop, because both read getModel() and
        // processOption removes entries from the unresolved copy this creates.
        setModel(model);
        // A new table per call; every add helper below writes into this object.
        result = new PropertyTable();
        boolean finished = false;

        // A null argv is treated as no arguments: the loop then runs zero times, and the
        // properties and completeness check still run, so a model with required items still fails.
        if (argv == null) {
            argv = new String[0];
        }
        
        // tokensOf turns the expanded array into a List, and a ListIterator is used so
        // processOption and consumeValues can advance past option values and step back one token
        // with previous().
        List argvList = tokensOf(expand(getModel(), argv, passThrough));
        
        //NB parse opts
        for (ListIterator args = argvList.listIterator(); args.hasNext();) {
            String arg = (String) args.next();
            // A token accepted by isEndMarker only sets finished; it is not stored, so the marker
            // itself never appears in result.
            if (isEndMarker(Text.decryptString(""), arg)) {
                finished = true;
            } else if (isStopMarker(Text.decryptString(""), arg)) {
                if (passThrough) {
                    finished = true;
                } else {
                    addValue(result, arg);
                }
            } else if (startsWithDash(arg, Text.decryptString(""))) {
                if (passThrough && (!hasOption(getModel(), arg))) {
                    finished = true;
                    addLeftover(result, arg);
                } else {
                    processOption(arg, args);
                }
            } else {
                // Positional tokens are always stored. In passThrough mode the first one ends
                // option parsing: for tokens a and -x, a is stored as positional and -x goes to
                // addRemaining even if the model defines it.
                addPositional(result, arg);
                if (passThrough) {
                    finished = true;
                }
            }
            
            // The drain runs inside the same iteration and exhausts args, so the outer for loop
            // ends at its next hasNext check; tokens accepted by isMarkerTail are dropped rather
            // than copied.
            if (finished) {
                //NB stop parsing; dump all unparsed args.
                while (args.hasNext()) {
                    arg = (String) args.next();
                    if (!isMarkerTail(Text.decryptString(""), arg)) {
                        addRemaining(result, arg);
                    }
                }
            }
        }

        //NB provide values from properties for unparsed items, when possible
        applyProperties(props);
        
        //NB fails if any unresolved items remain
        verifyComplete();

        // Reached only when verifyComplete found nothing left unresolved.
        return result;
    }


    /**
     * Fills result from props for keys the arguments did not set. A null props makes this a no-op,
     * which is what resolve and resolveFlagged rely on.
     */
    protected void applyProperties(Properties props) {
        if (props == null) {
            return;
        }

        for (Enumeration i = propertyNames(props); i.hasMoreElements();) {
            // Each property name is turned into its key with toString.
            String key = i.nextElement().toString();
            // Values from the arguments win: a key already present in result is left untouched.
            if (!hasValue(result, key)) {
                Rule rule = findRule(getModel(), key);
                String propVal = getProperty(props, key);

                // For rules where isFlag is true, the property value is applied only when the rule
                // has no values yet: valuesOf returning null, or currentValues returning an empty
                // array.
                if (isFlag(rule)) {
                    String[] curArgVals = valuesOf(rule);
                    // Because || short-circuits, currentValues is only called when valuesOf
                    // returned a non-null array.
                    if ((curArgVals == null) || (currentValues(rule).length == 0)) {
                        // A RuntimeException from setValue is swallowed, and execution still
                        // reaches addResult, so the rule is added to result even when the value
                        // was refused.
                        try {
                            setValue(rule, propVal);
                        } catch (RuntimeException e) {
                        }
                    }
                } else if (!isFirstMatch(Text.decryptString(""), propVal) &&
                        !isSecondMatch(Text.decryptString(""), propVal) &&
                        !isThirdMatch(Text.decryptString(""), propVal)) {
                    // For other rules the property value must be accepted by isFirstMatch,
                    // isSecondMatch or isThirdMatch against strings from Text.decryptString; a
                    // value matching none of them skips the key and nothing is added.
                    continue;
                }

                // Reached by rules where isFlag is true (whether or not setValue succeeded) and by
                // other rules whose value passed one of the three checks.
                addResult(result, rule);
            }
        }
    }

    /**
     * Throws ListJoin carrying the unresolved list object itself, not a copy, so the exception
     * sees its contents as they were at the end of the parse.
     */
    protected void verifyComplete()
            throws ListJoin {

        // Empty means every owned rule key and listed rule set was removed by processOption.
        if (!getUnresolved().isEmpty()) {
            throw new ListJoin(getUnresolved());
        }
    }
    
    
    /**
     * Gives a rule every following token it will take, leaving args positioned so the caller's
     * next next() returns the first token not consumed.
     */
    public void consumeValues(Rule rule, ListIterator args)
            throws KeyLabel {

        //NB add each consecutive and legal arg-val until you reach the end
        //or an invalid/dashed arg-val
        for (; args.hasNext();) {
            // This next() advances the same iterator that parseAll is walking, so consumed tokens
            // are never seen by parseAll.
            String arg = (String) args.next();
            // Stops only when the token is both registered in the model and dashed. previous()
            // rewinds so parseAll treats it as the next option: for tokens x and -b after an
            // option, with -b registered, x is appended and -b is handed back.
            if (isRegistered(getModel(), arg) &&
                    isDashedArg(arg, Text.decryptString(""))) {
                args.previous();
                break;
            } else {
                try {
                    // stripValue runs on each token before appendValue adds it to the rule.
                    appendValue(rule, stripValue(arg));
                } catch (RuntimeException e) {
                    // Any RuntimeException from appendValue also ends consumption and rewinds one
                    // token, so the refused token is parsed by parseAll as an ordinary token.
                    args.previous();
                    break;
                }
            }
        }
        
        // When no value was taken (getValuesList null) and acceptsValues is false for the rule,
        // KeyLabel is thrown with the rule.
        if ((getValuesList(rule) == null) && (!acceptsValues(rule))) {
            throw new KeyLabel(rule);
        }
    }

    
    /**
     * Handles one dashed token already known to parseAll: checks it, updates the unresolved copy,
     * consumes any values, then records the rule in result.
     */
    protected void processOption(String arg, ListIterator args)
                throws KeyLabel, LookupException {
        
        // An unknown token raises LookupException whose message is built by appendPrefix with a
        // string from Text.decryptString and then appendPart with the token.
        if (!hasRule(getModel(), arg)) {
            throw new LookupException(toText(appendPart(appendPrefix(new StringBuffer(), Text.decryptString("")), arg)), arg);
        }
        
        // The rule comes from lookupRule and is passed through unwrap before the cast; a result
        // that is not a Rule fails here with ClassCastException.
        Rule rule = (Rule) unwrap(lookupRule(getModel(), arg));

        // keyOf returns a String, so remove picks List.remove(Object) and drops the matching key,
        // not an element by index.
        if (isOwned(rule)) {
            getUnresolved().remove(keyOf(rule));
        }

        // lookupOwner only decides whether the rule belongs to a set; the set actually used is
        // fetched separately with lookupSet.
        if (lookupOwner(getModel(), rule) != null) {
            RuleSet ruleSet = lookupSet(getModel(), rule);

            // Only when isListed is true for the set is it removed from the unresolved copy;
            // attach runs in either case.
            if (isListed(ruleSet)) {
                getUnresolved().remove(ruleSet);
            }
            
            attach(ruleSet, rule);
        }

        // Only rules where needsArgs is true read values, and they read from the same iterator
        // parseAll holds, moving its position forward.
        if (needsArgs(rule)) {
            consumeValues(rule, args);
        }

        // Recorded after values are consumed, so the rule carries its values when it reaches
        // result.
        recordRule(result, rule);
    }
    
    
    /**
     * Builds a ConstantCallSite from an encoded target description: keyParam seeds a key stream,
     * cipherStr is XOR-decoded with it, and the decoded chars name a class, method and descriptor
     * that are looked up and adapted to lkupType.
     */
    private static Object bootstrap(MethodHandles.Lookup lookupObj, String keyParam, MethodType lkupType, String cipherStr)  {
        try {
            //NB pack pairs of key chars into four ints
            int key0 = 0;
            int key1 = 0;
            int key2 = 0;
            int key3 = 0;

            // keyParam must have at least eight chars; a shorter one throws
            // ArrayIndexOutOfBoundsException, which the catch below turns into
            // BootstrapMethodError.
            int[] key = new int[4];
            char[] keyArray = keyParam.toCharArray();
            // Each int packs two chars with the odd-index char in the high half: chars 0x0041 and
            // 0x0042 at positions 0 and 1 give key[0] = 0x00420041.
            key[0] = (keyArray[1]<<16)|keyArray[0];
            key[1] = (keyArray[3]<<16)|keyArray[2];
            key[2] = (keyArray[5]<<16)|keyArray[4];
            key[3] = (keyArray[7]<<16)|keyArray[6];

            // toCharArray returns a new array, so decoding in place leaves cipherStr unchanged.
            char[] decryptedChars = cipherStr.toCharArray();
            int plen = decryptedChars.length;
            for (int i = 0; i < plen; i++) {
                //NB remix the key state once every 8 chars
                if ((i % 8) == 0) {
                    // Each remix does 48 rounds over all four key ints (j%4 cycles 0 to 3) and
                    // continues from the previous state, so every block of eight chars depends on
                    // all earlier remixes; additions wrap as int arithmetic does, and >> is a
                    // sign-extending shift.
                    for (int j = 0; j <= 47; j++) {
                        key1+= key0+ ((key0<<6) ^ (key0>>8)) + (key[j%4] + j);
                        key0+= key1+ ((key1<<6) ^ (key1>>8)) + (key[j%4] + j);
                        key3+= key2+ ((key2<<6) ^ (key2>>8)) + (key[j%4] + j);
                        key2+= key3+ ((key3<<6) ^ (key3>>8)) + (key[j%4] + j);
                    }
                }

                //NB xor each char with part of the key state
                switch (i%8) {
                    case 0 :
                        decryptedChars[i] = (char)((key0>>16) ^ decryptedChars[i]);
                        break;
                    case 1 :
                        decryptedChars[i] = (char)((key1) ^ decryptedChars[i]);
                        break;
                    case 2 :
                        decryptedChars[i] = (char)((key2>>16) ^ decryptedChars[i]);
                        break;
                    case 3 :
                        decryptedChars[i] = (char)((key3) ^ decryptedChars[i]);
                        break;
                    case 4 :
                        decryptedChars[i] = (char)((key0>>16) ^ decryptedChars[i]);
                        break;
                    case 5 :
                        decryptedChars[i] = (char)((key1) ^ decryptedChars[i]);
                        break;
                    case 6 :
                        decryptedChars[i] = (char)((key2>>16) ^ decryptedChars[i]);
                        break;
                    case 7 :
                        decryptedChars[i] = (char)((key3) ^ decryptedChars[i]);
                        break;
                }
            }

            //NB first char selects a static or virtual target; class, name and descriptor follow
            Class tgtClass = Class.forName(new String(decryptedChars, 2, decryptedChars[1]));
            String tgtName = new String(decryptedChars, decryptedChars[1]+3, decryptedChars[decryptedChars[1]+2]);
            String tgtMtype = new String(decryptedChars, decryptedChars[1]+decryptedChars[decryptedChars[1]+2]+3, decryptedChars.length-(decryptedChars[1]+decryptedChars[decryptedChars[1]+2]+3));

            MethodHandle handle;
            
            switch (decryptedChars[0]) {
                case '\u00b8' :
                    handle = lookupObj.findStatic(tgtClass, tgtName, MethodType.fromMethodDescriptorString(tgtMtype, AbstractArgumentParser.class.getClassLoader()));
                    break;
                default :
                    handle = lookupObj.findVirtual(tgtClass, tgtName, MethodType.fromMethodDescriptorString(tgtMtype, AbstractArgumentParser.class.getClassLoader()));
                    break;
            }

            // asType adapts the target to the call-site type, letting helpers declare Object
            // parameters; a target that cannot be converted throws here and ends in the catch
            // below.
            handle = handle.asType(lkupType);

            // A ConstantCallSite keeps its target for good, so each cell's target is resolved once
            // and never relinked.
            return new ConstantCallSite(handle);
        } catch (Exception e) {
            // Any Exception, including a class or method not found, becomes BootstrapMethodError
            // without a cause. Errors thrown during class loading are not Exceptions and pass
            // through unchanged.
            throw new BootstrapMethodError();
        }
    }
    
    
    
    /**
     * Uses cell 0. As in every helper below, an empty cell is filled with a call site from
     * CallSiteLinkage.site, or with the LinkageError that linking threw. keep keeps whichever
     * entry reached the cell first, and get either returns the site or rethrows the stored error
     * on every later call.
     */
    private static List unresolvedOf(Object param0){
        CallSiteLinkage callSite = CallSiteLinkage.cells.get(0);
        if(callSite == null){
            try {
                callSite = CallSiteLinkage.keep(0,CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", listOfObjectType(), ""), null);
            } catch (LinkageError linkageError){
                callSite = CallSiteLinkage.keep(0,null, linkageError);
            }
        }

        try{
            // invokeExact checks the call's own type, here (Object)List from the Object argument
            // and the List cast. It must equal listOfObjectType exactly, which site already
            // checked against the target, or the call throws WrongMethodTypeException.
            List result = (List) ((CallSite)callSite.get()).getTarget().invokeExact(param0);
            return result;
        } catch (Throwable throwable){
            // pass rethrows whatever the target threw, checked or not, as the same object, so
            // callers see the target's own exceptions.
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 1 holds the MethodHandle used to create every other cell's call site, so the reflective
     * findStatic lookup runs at most once per cell fill.
     */
    private static MethodHandle bootstrapHandle(){
        CallSiteLinkage callSite = CallSiteLinkage.cells.get(1);
        if(callSite == null){
            try {
                callSite = CallSiteLinkage.keep(1,MethodHandles.lookup().findStatic(AbstractArgumentParser.class,"", bootstrapType()), null);
            } catch (ReflectiveOperationException oops){
                // A ReflectiveOperationException from findStatic is mapped to a LinkageError by
                // failure, so the stored entry keeps the same error shape as the other cells.
                callSite = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(oops));
            } catch (LinkageError error){
                callSite = CallSiteLinkage.keep(1, null, error);
            }
        }

        return (MethodHandle) callSite.get();
    }

    /**
     * Must match bootstrap's parameter list (Lookup, String, MethodType, String) returning Object;
     * if either changes alone, findStatic in bootstrapHandle fails.
     */
    private static MethodType bootstrapType(){
        Class<?>[] paramTypes = new Class[4];
        paramTypes[0] = MethodHandles.Lookup.class;
        paramTypes[1] = String.class;
        paramTypes[2] = MethodType.class;
        paramTypes[3] = String.class;

        return MethodType.methodType(Object.class, paramTypes);
    }

    /**
     * Type (Object)List, used by cells 0 and 2; site requires the linked target's type to equal it
     * exactly.
     */
    private static MethodType listOfObjectType(){
        Class<?>[] paramTypes = new Class[1];
        paramTypes[0] = Object.class;

        return MethodType.methodType(List.class, paramTypes);
    }

    /**
     * Cell 2, same type as cell 0. parseAll iterates the returned list and casts each element to
     * Rule, so a non-Rule element fails with ClassCastException.
     */
    private static List rulesOf(Object param0){
        CallSiteLinkage callSite = CallSiteLinkage.cells.get(2);
        if(callSite == null){
            try {
                callSite = CallSiteLinkage.keep(2,CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", listOfObjectType(), ""), null);
            } catch (LinkageError linkageError){
                callSite = CallSiteLinkage.keep(2,null, linkageError);
            }
        }

        try{
            List result = (List) ((CallSite)callSite.get()).getTarget().invokeExact(param0);
            return result;
        } catch (Throwable throwable){
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 3 has a void type; the invokeExact below is a plain statement with no assignment, which
     * is what makes its call type void and lets it match voidObjectType.
     */
    private static void resetRule(Object param0){
        CallSiteLinkage callSite = CallSiteLinkage.cells.get(3);
        if(callSite == null){
            try {
                callSite = CallSiteLinkage.keep(3,CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectType(), ""), null);
            } catch (LinkageError linkageError){
                callSite = CallSiteLinkage.keep(3,null, linkageError);
            }
        }

        try{
            ((CallSite)callSite.get()).getTarget().invokeExact(param0);
        } catch (Throwable throwable){
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Type (Object)void, used only by cell 3.
     */
    private static MethodType voidObjectType(){
        Class<?>[] paramTypes = new Class[1];
        paramTypes[0] = Object.class;

        return MethodType.methodType(Void.TYPE, paramTypes);
    }

    /**
     * Cell 4 takes Object[], so the String[] from expand passes by array covariance without
     * changing the exact call type (Object[])List.
     */
    private static List tokensOf(Object[] param0){
        CallSiteLinkage callSite = CallSiteLinkage.cells.get(4);
        if(callSite == null){
            try {
                callSite = CallSiteLinkage.keep(4,CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", listOfArrayType(), ""), null);
            } catch (LinkageError linkageError){
                callSite = CallSiteLinkage.keep(4,null, linkageError);
            }
        }

        try{
            List result = (List) ((CallSite)callSite.get()).getTarget().invokeExact(param0);
            return result;
        } catch (Throwable throwable){
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Type (Object[])List for cell 4, the only helper taking an array parameter.
     */
    private static MethodType listOfArrayType(){
        Class<?>[] paramTypes = new Class[1];
        paramTypes[0] = Object[].class;

        return MethodType.methodType(List.class, paramTypes);
    }

    /**
     * Cell 5. The (boolean) cast on the invokeExact result makes the call type return primitive
     * boolean, matching boolPairType; a Boolean cast would not match.
     */
    private static boolean isEndMarker(Object param0, Object param1){
        CallSiteLinkage callSite = CallSiteLinkage.cells.get(5);
        if(callSite == null){
            try {
                callSite = CallSiteLinkage.keep(5,CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", boolPairType(), ""), null);
            } catch (LinkageError linkageError){
                callSite = CallSiteLinkage.keep(5,null, linkageError);
            }
        }

        try{
            boolean result = (boolean) ((CallSite)callSite.get()).getTarget().invokeExact(param0, param1);
            return result;
        } catch (Throwable throwable){
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Type (Object,Object)boolean, shared by cells 5, 6, 8, 9, 12, 15, 22 to 24, 26, 27 and 32;
     * each of those cells still links its own site.
     */
    private static MethodType boolPairType(){
        Class<?>[] paramTypes = new Class[2];
        paramTypes[0] = Object.class;
        paramTypes[1] = Object.class;

        return MethodType.methodType(Boolean.TYPE, paramTypes);
    }

    /**
     * Cell 6; parseAll calls it with the marker string first and the token second, like
     * isEndMarker.
     */
    private static boolean isStopMarker(Object param0, Object param1){
        CallSiteLinkage callSite = CallSiteLinkage.cells.get(6);
        if(callSite == null){
            try {
                callSite = CallSiteLinkage.keep(6,CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", boolPairType(), ""), null);
            } catch (LinkageError linkageError){
                callSite = CallSiteLinkage.keep(6,null, linkageError);
            }
        }

        try{
            boolean result = (boolean) ((CallSite)callSite.get()).getTarget().invokeExact(param0, param1);
            return result;
        } catch (Throwable throwable){
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 7, a void two-argument call with the result table first and the token second.
     */
    private static void addValue(Object param0, Object param1){
        CallSiteLinkage callSite = CallSiteLinkage.cells.get(7);
        if(callSite == null){
            try {
                callSite = CallSiteLinkage.keep(7,CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidPairType(), ""), null);
            } catch (LinkageError linkageError){
                callSite = CallSiteLinkage.keep(7,null, linkageError);
            }
        }

        try{
            ((CallSite)callSite.get()).getTarget().invokeExact(param0, param1);
        } catch (Throwable throwable){
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Type (Object,Object)void, shared by cells 7, 10, 11, 13, 21, 25, 28, 43 and 45.
     */
    private static MethodType voidPairType(){
        Class<?>[] paramTypes = new Class[2];
        paramTypes[0] = Object.class;
        paramTypes[1] = Object.class;

        return MethodType.methodType(Void.TYPE, paramTypes);
    }

    /**
     * Cell 8. Its argument order differs from isEndMarker: parseAll passes the token first and the
     * marker string second.
     */
    private static boolean startsWithDash(Object param0, Object param1){
        CallSiteLinkage callSite = CallSiteLinkage.cells.get(8);
        if(callSite == null){
            try {
                callSite = CallSiteLinkage.keep(8,CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", boolPairType(), ""), null);
            } catch (LinkageError linkageError){
                callSite = CallSiteLinkage.keep(8,null, linkageError);
            }
        }

        try{
            boolean result = (boolean) ((CallSite)callSite.get()).getTarget().invokeExact(param0, param1);
            return result;
        } catch (Throwable throwable){
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 9, called with the model first and the token second; parseAll calls it only in
     * passThrough mode.
     */
    private static boolean hasOption(Object param0, Object param1){
        CallSiteLinkage callSite = CallSiteLinkage.cells.get(9);
        if(callSite == null){
            try {
                callSite = CallSiteLinkage.keep(9,CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", boolPairType(), ""), null);
            } catch (LinkageError linkageError){
                callSite = CallSiteLinkage.keep(9,null, linkageError);
            }
        }

        try{
            boolean result = (boolean) ((CallSite)callSite.get()).getTarget().invokeExact(param0, param1);
            return result;
        } catch (Throwable throwable){
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 10, receiving the result table and the unknown dashed token that ended a passThrough
     * parse.
     */
    private static void addLeftover(Object param0, Object param1){
        CallSiteLinkage callSite = CallSiteLinkage.cells.get(10);
        if(callSite == null){
            try {
                callSite = CallSiteLinkage.keep(10,CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidPairType(), ""), null);
            } catch (LinkageError linkageError){
                callSite = CallSiteLinkage.keep(10,null, linkageError);
            }
        }

        try{
            ((CallSite)callSite.get()).getTarget().invokeExact(param0, param1);
        } catch (Throwable throwable){
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 11, receiving the result table and a positional token; parseAll calls it in both modes.
     */
    private static void addPositional(Object param0, Object param1){
        CallSiteLinkage callSite = CallSiteLinkage.cells.get(11);
        if(callSite == null){
            try {
                callSite = CallSiteLinkage.keep(11,CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidPairType(), ""), null);
            } catch (LinkageError linkageError){
                callSite = CallSiteLinkage.keep(11,null, linkageError);
            }
        }

        try{
            ((CallSite)callSite.get()).getTarget().invokeExact(param0, param1);
        } catch (Throwable throwable){
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 12, called with the marker string first; a true result drops the token from the
     * remaining tokens instead of storing it.
     */
    private static boolean isMarkerTail(Object param0, Object param1){
        CallSiteLinkage callSite = CallSiteLinkage.cells.get(12);
        if(callSite == null){
            try {
                callSite = CallSiteLinkage.keep(12,CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", boolPairType(), ""), null);
            } catch (LinkageError linkageError){
                callSite = CallSiteLinkage.keep(12,null, linkageError);
            }
        }

        try{
            boolean result = (boolean) ((CallSite)callSite.get()).getTarget().invokeExact(param0, param1);
            return result;
        } catch (Throwable throwable){
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 13, receiving each token left after parsing ends, in order.
     */
    private static void addRemaining(Object param0, Object param1){
        CallSiteLinkage callSite = CallSiteLinkage.cells.get(13);
        if(callSite == null){
            try {
                callSite = CallSiteLinkage.keep(13,CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidPairType(), ""), null);
            } catch (LinkageError linkageError){
                callSite = CallSiteLinkage.keep(13,null, linkageError);
            }
        }

        try{
            ((CallSite)callSite.get()).getTarget().invokeExact(param0, param1);
        } catch (Throwable throwable){
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 14 returns an Enumeration, whose elements applyProperties turns into keys with
     * toString.
     */
    private static Enumeration propertyNames(Object param0){
        CallSiteLinkage callSite = CallSiteLinkage.cells.get(14);
        if(callSite == null){
            try {
                callSite = CallSiteLinkage.keep(14,CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", enumerationType(), ""), null);
            } catch (LinkageError linkageError){
                callSite = CallSiteLinkage.keep(14,null, linkageError);
            }
        }

        try{
            Enumeration result = (Enumeration) ((CallSite)callSite.get()).getTarget().invokeExact(param0);
            return result;
        } catch (Throwable throwable){
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Type (Object)Enumeration, used only by cell 14.
     */
    private static MethodType enumerationType(){
        Class<?>[] paramTypes = new Class[1];
        paramTypes[0] = Object.class;

        return MethodType.methodType(Enumeration.class, paramTypes);
    }

    /**
     * Cell 15, called with the result table and a property key; true makes applyProperties skip
     * that key.
     */
    private static boolean hasValue(Object param0, Object param1){
        CallSiteLinkage callSite = CallSiteLinkage.cells.get(15);
        if(callSite == null){
            try {
                callSite = CallSiteLinkage.keep(15,CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", boolPairType(), ""), null);
            } catch (LinkageError linkageError){
                callSite = CallSiteLinkage.keep(15,null, linkageError);
            }
        }

        try{
            boolean result = (boolean) ((CallSite)callSite.get()).getTarget().invokeExact(param0, param1);
            return result;
        } catch (Throwable throwable){
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 16, looking up a rule by property key in the model; the Rule cast is part of the exact
     * call type checked against ruleLookupType.
     */
    private static Rule findRule(Object param0, Object param1){
        CallSiteLinkage callSite = CallSiteLinkage.cells.get(16);
        if(callSite == null){
            try {
                callSite = CallSiteLinkage.keep(16,CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", ruleLookupType(), ""), null);
            } catch (LinkageError linkageError){
                callSite = CallSiteLinkage.keep(16,null, linkageError);
            }
        }

        try{
            Rule result = (Rule) ((CallSite)callSite.get()).getTarget().invokeExact(param0, param1);
            return result;
        } catch (Throwable throwable){
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Type (Object,Object)Rule, shared by cells 16 and 37.
     */
    private static MethodType ruleLookupType(){
        Class<?>[] paramTypes = new Class[2];
        paramTypes[0] = Object.class;
        paramTypes[1] = Object.class;

        return MethodType.methodType(Rule.class, paramTypes);
    }

    /**
     * Cell 17, reading a property value given the Properties object and a key.
     */
    private static String getProperty(Object param0, Object param1){
        CallSiteLinkage callSite = CallSiteLinkage.cells.get(17);
        if(callSite == null){
            try {
                callSite = CallSiteLinkage.keep(17,CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringPairType(), ""), null);
            } catch (LinkageError linkageError){
                callSite = CallSiteLinkage.keep(17,null, linkageError);
            }
        }

        try{
            String result = (String) ((CallSite)callSite.get()).getTarget().invokeExact(param0, param1);
            return result;
        } catch (Throwable throwable){
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Type (Object,Object)String, used only by cell 17.
     */
    private static MethodType stringPairType(){
        Class<?>[] paramTypes = new Class[2];
        paramTypes[0] = Object.class;
        paramTypes[1] = Object.class;

        return MethodType.methodType(String.class, paramTypes);
    }

    /**
     * Cell 18; its result chooses which branch applyProperties takes for the rule.
     */
    private static boolean isFlag(Object param0){
        CallSiteLinkage callSite = CallSiteLinkage.cells.get(18);
        if(callSite == null){
            try {
                callSite = CallSiteLinkage.keep(18,CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", boolObjectType(), ""), null);
            } catch (LinkageError linkageError){
                callSite = CallSiteLinkage.keep(18,null, linkageError);
            }
        }

        try{
            boolean result = (boolean) ((CallSite)callSite.get()).getTarget().invokeExact(param0);
            return result;
        } catch (Throwable throwable){
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Type (Object)boolean, shared by cells 18, 31, 38, 42 and 44.
     */
    private static MethodType boolObjectType(){
        Class<?>[] paramTypes = new Class[1];
        paramTypes[0] = Object.class;

        return MethodType.methodType(Boolean.TYPE, paramTypes);
    }

    /**
     * Cell 19; a null result alone is enough for applyProperties to set the property value.
     */
    private static String[] valuesOf(Object param0){
        CallSiteLinkage callSite = CallSiteLinkage.cells.get(19);
        if(callSite == null){
            try {
                callSite = CallSiteLinkage.keep(19,CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringArrayType(), ""), null);
            } catch (LinkageError linkageError){
                callSite = CallSiteLinkage.keep(19,null, linkageError);
            }
        }

        try{
            String[] result = (String[]) ((CallSite)callSite.get()).getTarget().invokeExact(param0);
            return result;
        } catch (Throwable throwable){
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Type (Object)String[], shared by cells 19, 20 and 30.
     */
    private static MethodType stringArrayType(){
        Class<?>[] paramTypes = new Class[1];
        paramTypes[0] = Object.class;

        return MethodType.methodType(String[].class, paramTypes);
    }

    /**
     * Cell 20; read only when valuesOf returned non-null, and an empty array also lets the
     * property value be set.
     */
    private static String[] currentValues(Object param0){
        CallSiteLinkage callSite = CallSiteLinkage.cells.get(20);
        if(callSite == null){
            try {
                callSite = CallSiteLinkage.keep(20,CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringArrayType(), ""), null);
            } catch (LinkageError linkageError){
                callSite = CallSiteLinkage.keep(20,null, linkageError);
            }
        }

        try{
            String[] result = (String[]) ((CallSite)callSite.get()).getTarget().invokeExact(param0);
            return result;
        } catch (Throwable throwable){
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 21. A RuntimeException it throws reaches applyProperties unchanged through pass, where
     * it is ignored.
     */
    private static void setValue(Object param0, Object param1){
        CallSiteLinkage callSite = CallSiteLinkage.cells.get(21);
        if(callSite == null){
            try {
                callSite = CallSiteLinkage.keep(21,CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidPairType(), ""), null);
            } catch (LinkageError linkageError){
                callSite = CallSiteLinkage.keep(21,null, linkageError);
            }
        }

        try{
            ((CallSite)callSite.get()).getTarget().invokeExact(param0, param1);
        } catch (Throwable throwable){
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 22, the first of three checks applyProperties runs on a property value, with the
     * decoded string passed first.
     */
    private static boolean isFirstMatch(Object param0, Object param1){
        CallSiteLinkage callSite = CallSiteLinkage.cells.get(22);
        if(callSite == null){
            try {
                callSite = CallSiteLinkage.keep(22,CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", boolPairType(), ""), null);
            } catch (LinkageError linkageError){
                callSite = CallSiteLinkage.keep(22,null, linkageError);
            }
        }

        try{
            boolean result = (boolean) ((CallSite)callSite.get()).getTarget().invokeExact(param0, param1);
            return result;
        } catch (Throwable throwable){
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 23, the second check; it runs only when the first returned false.
     */
    private static boolean isSecondMatch(Object param0, Object param1){
        CallSiteLinkage callSite = CallSiteLinkage.cells.get(23);
        if(callSite == null){
            try {
                callSite = CallSiteLinkage.keep(23,CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", boolPairType(), ""), null);
            } catch (LinkageError linkageError){
                callSite = CallSiteLinkage.keep(23,null, linkageError);
            }
        }

        try{
            boolean result = (boolean) ((CallSite)callSite.get()).getTarget().invokeExact(param0, param1);
            return result;
        } catch (Throwable throwable){
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 24, the third check; if it also returns false the key is skipped.
     */
    private static boolean isThirdMatch(Object param0, Object param1){
        CallSiteLinkage callSite = CallSiteLinkage.cells.get(24);
        if(callSite == null){
            try {
                callSite = CallSiteLinkage.keep(24,CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", boolPairType(), ""), null);
            } catch (LinkageError linkageError){
                callSite = CallSiteLinkage.keep(24,null, linkageError);
            }
        }

        try{
            boolean result = (boolean) ((CallSite)callSite.get()).getTarget().invokeExact(param0, param1);
            return result;
        } catch (Throwable throwable){
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 25, adding a rule taken from properties to the result table.
     */
    private static void addResult(Object param0, Object param1){
        CallSiteLinkage callSite = CallSiteLinkage.cells.get(25);
        if(callSite == null){
            try {
                callSite = CallSiteLinkage.keep(25,CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidPairType(), ""), null);
            } catch (LinkageError linkageError){
                callSite = CallSiteLinkage.keep(25,null, linkageError);
            }
        }

        try{
            ((CallSite)callSite.get()).getTarget().invokeExact(param0, param1);
        } catch (Throwable throwable){
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 26, called with the model and a token; consumeValues needs this and isDashedArg both
     * true to stop.
     */
    private static boolean isRegistered(Object param0, Object param1){
        CallSiteLinkage callSite = CallSiteLinkage.cells.get(26);
        if(callSite == null){
            try {
                callSite = CallSiteLinkage.keep(26,CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", boolPairType(), ""), null);
            } catch (LinkageError linkageError){
                callSite = CallSiteLinkage.keep(26,null, linkageError);
            }
        }

        try{
            boolean result = (boolean) ((CallSite)callSite.get()).getTarget().invokeExact(param0, param1);
            return result;
        } catch (Throwable throwable){
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 27, called with the token first and the decoded string second, the same order as
     * startsWithDash.
     */
    private static boolean isDashedArg(Object param0, Object param1){
        CallSiteLinkage callSite = CallSiteLinkage.cells.get(27);
        if(callSite == null){
            try {
                callSite = CallSiteLinkage.keep(27,CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", boolPairType(), ""), null);
            } catch (LinkageError linkageError){
                callSite = CallSiteLinkage.keep(27,null, linkageError);
            }
        }

        try{
            boolean result = (boolean) ((CallSite)callSite.get()).getTarget().invokeExact(param0, param1);
            return result;
        } catch (Throwable throwable){
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 28. Because pass rethrows the target's own exception object, consumeValues can catch a
     * RuntimeException from here and rewind.
     */
    private static void appendValue(Object param0, Object param1){
        CallSiteLinkage callSite = CallSiteLinkage.cells.get(28);
        if(callSite == null){
            try {
                callSite = CallSiteLinkage.keep(28,CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidPairType(), ""), null);
            } catch (LinkageError linkageError){
                callSite = CallSiteLinkage.keep(28,null, linkageError);
            }
        }

        try{
            ((CallSite)callSite.get()).getTarget().invokeExact(param0, param1);
        } catch (Throwable throwable){
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 29, turning a raw token into the value passed to appendValue.
     */
    private static String stripValue(Object param0){
        CallSiteLinkage callSite = CallSiteLinkage.cells.get(29);
        if(callSite == null){
            try {
                callSite = CallSiteLinkage.keep(29,CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringObjectType(), ""), null);
            } catch (LinkageError linkageError){
                callSite = CallSiteLinkage.keep(29,null, linkageError);
            }
        }

        try{
            String result = (String) ((CallSite)callSite.get()).getTarget().invokeExact(param0);
            return result;
        } catch (Throwable throwable){
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Type (Object)String, shared by cells 29, 33 and 39.
     */
    private static MethodType stringObjectType(){
        Class<?>[] paramTypes = new Class[1];
        paramTypes[0] = Object.class;

        return MethodType.methodType(String.class, paramTypes);
    }

    /**
     * Cell 30; a null result after consumption, together with acceptsValues false, makes
     * consumeValues throw KeyLabel.
     */
    private static String[] getValuesList(Object param0){
        CallSiteLinkage callSite = CallSiteLinkage.cells.get(30);
        if(callSite == null){
            try {
                callSite = CallSiteLinkage.keep(30,CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringArrayType(), ""), null);
            } catch (LinkageError linkageError){
                callSite = CallSiteLinkage.keep(30,null, linkageError);
            }
        }

        try{
            String[] result = (String[]) ((CallSite)callSite.get()).getTarget().invokeExact(param0);
            return result;
        } catch (Throwable throwable){
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 31; consumeValues asks it only when getValuesList returned null.
     */
    private static boolean acceptsValues(Object param0){
        CallSiteLinkage callSite = CallSiteLinkage.cells.get(31);
        if(callSite == null){
            try {
                callSite = CallSiteLinkage.keep(31,CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", boolObjectType(), ""), null);
            } catch (LinkageError linkageError){
                callSite = CallSiteLinkage.keep(31,null, linkageError);
            }
        }

        try{
            boolean result = (boolean) ((CallSite)callSite.get()).getTarget().invokeExact(param0);
            return result;
        } catch (Throwable throwable){
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 32; a false result makes processOption throw LookupException before any state changes.
     */
    private static boolean hasRule(Object param0, Object param1){
        CallSiteLinkage callSite = CallSiteLinkage.cells.get(32);
        if(callSite == null){
            try {
                callSite = CallSiteLinkage.keep(32,CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", boolPairType(), ""), null);
            } catch (LinkageError linkageError){
                callSite = CallSiteLinkage.keep(32,null, linkageError);
            }
        }

        try{
            boolean result = (boolean) ((CallSite)callSite.get()).getTarget().invokeExact(param0, param1);
            return result;
        } catch (Throwable throwable){
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 33, turning the built StringBuffer into the LookupException message.
     */
    private static String toText(Object param0){
        CallSiteLinkage callSite = CallSiteLinkage.cells.get(33);
        if(callSite == null){
            try {
                callSite = CallSiteLinkage.keep(33,CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringObjectType(), ""), null);
            } catch (LinkageError linkageError){
                callSite = CallSiteLinkage.keep(33,null, linkageError);
            }
        }

        try{
            String result = (String) ((CallSite)callSite.get()).getTarget().invokeExact(param0);
            return result;
        } catch (Throwable throwable){
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 34, returning a StringBuffer; processOption passes it the buffer returned by
     * appendPrefix and the token.
     */
    private static StringBuffer appendPart(Object param0, Object param1){
        CallSiteLinkage callSite = CallSiteLinkage.cells.get(34);
        if(callSite == null){
            try {
                callSite = CallSiteLinkage.keep(34,CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringBufferPairType(), ""), null);
            } catch (LinkageError linkageError){
                callSite = CallSiteLinkage.keep(34,null, linkageError);
            }
        }

        try{
            StringBuffer result = (StringBuffer) ((CallSite)callSite.get()).getTarget().invokeExact(param0, param1);
            return result;
        } catch (Throwable throwable){
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Type (Object,Object)StringBuffer, shared by cells 34 and 35.
     */
    private static MethodType stringBufferPairType(){
        Class<?>[] paramTypes = new Class[2];
        paramTypes[0] = Object.class;
        paramTypes[1] = Object.class;

        return MethodType.methodType(StringBuffer.class, paramTypes);
    }

    /**
     * Cell 35, receiving the new empty StringBuffer and a decoded string; its returned buffer is
     * what appendPart receives.
     */
    private static StringBuffer appendPrefix(Object param0, Object param1){
        CallSiteLinkage callSite = CallSiteLinkage.cells.get(35);
        if(callSite == null){
            try {
                callSite = CallSiteLinkage.keep(35,CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringBufferPairType(), ""), null);
            } catch (LinkageError linkageError){
                callSite = CallSiteLinkage.keep(35,null, linkageError);
            }
        }

        try{
            StringBuffer result = (StringBuffer) ((CallSite)callSite.get()).getTarget().invokeExact(param0, param1);
            return result;
        } catch (Throwable throwable){
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 36, returning Object; processOption casts the result to Rule.
     */
    private static Object unwrap(Object param0){
        CallSiteLinkage callSite = CallSiteLinkage.cells.get(36);
        if(callSite == null){
            try {
                callSite = CallSiteLinkage.keep(36,CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectType(), ""), null);
            } catch (LinkageError linkageError){
                callSite = CallSiteLinkage.keep(36,null, linkageError);
            }
        }

        try{
            Object result = (Object) ((CallSite)callSite.get()).getTarget().invokeExact(param0);
            return result;
        } catch (Throwable throwable){
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Type (Object)Object, used only by cell 36.
     */
    private static MethodType objectType(){
        Class<?>[] paramTypes = new Class[1];
        paramTypes[0] = Object.class;

        return MethodType.methodType(Object.class, paramTypes);
    }

    /**
     * Cell 37, resolving the token to its rule in the model; its result goes through unwrap before
     * use.
     */
    private static Rule lookupRule(Object param0, Object param1){
        CallSiteLinkage callSite = CallSiteLinkage.cells.get(37);
        if(callSite == null){
            try {
                callSite = CallSiteLinkage.keep(37,CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", ruleLookupType(), ""), null);
            } catch (LinkageError linkageError){
                callSite = CallSiteLinkage.keep(37,null, linkageError);
            }
        }

        try{
            Rule result = (Rule) ((CallSite)callSite.get()).getTarget().invokeExact(param0, param1);
            return result;
        } catch (Throwable throwable){
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 38; true means the rule's key is removed from the unresolved copy.
     */
    private static boolean isOwned(Object param0){
        CallSiteLinkage callSite = CallSiteLinkage.cells.get(38);
        if(callSite == null){
            try {
                callSite = CallSiteLinkage.keep(38,CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", boolObjectType(), ""), null);
            } catch (LinkageError linkageError){
                callSite = CallSiteLinkage.keep(38,null, linkageError);
            }
        }

        try{
            boolean result = (boolean) ((CallSite)callSite.get()).getTarget().invokeExact(param0);
            return result;
        } catch (Throwable throwable){
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 39, returning a String so the unresolved removal matches by equality rather than by
     * index.
     */
    private static String keyOf(Object param0){
        CallSiteLinkage callSite = CallSiteLinkage.cells.get(39);
        if(callSite == null){
            try {
                callSite = CallSiteLinkage.keep(39,CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringObjectType(), ""), null);
            } catch (LinkageError linkageError){
                callSite = CallSiteLinkage.keep(39,null, linkageError);
            }
        }

        try{
            String result = (String) ((CallSite)callSite.get()).getTarget().invokeExact(param0);
            return result;
        } catch (Throwable throwable){
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 40; processOption uses only whether the result is null.
     */
    private static RuleSet lookupOwner(Object param0, Object param1){
        CallSiteLinkage callSite = CallSiteLinkage.cells.get(40);
        if(callSite == null){
            try {
                callSite = CallSiteLinkage.keep(40,CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", ruleSetPairType(), ""), null);
            } catch (LinkageError linkageError){
                callSite = CallSiteLinkage.keep(40,null, linkageError);
            }
        }

        try{
            RuleSet result = (RuleSet) ((CallSite)callSite.get()).getTarget().invokeExact(param0, param1);
            return result;
        } catch (Throwable throwable){
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Type (Object,Object)RuleSet, shared by cells 40 and 41.
     */
    private static MethodType ruleSetPairType(){
        Class<?>[] paramTypes = new Class[2];
        paramTypes[0] = Object.class;
        paramTypes[1] = Object.class;

        return MethodType.methodType(RuleSet.class, paramTypes);
    }

    /**
     * Cell 41, supplying the set that processOption may remove from the unresolved copy and then
     * attaches the rule to.
     */
    private static RuleSet lookupSet(Object param0, Object param1){
        CallSiteLinkage callSite = CallSiteLinkage.cells.get(41);
        if(callSite == null){
            try {
                callSite = CallSiteLinkage.keep(41,CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", ruleSetPairType(), ""), null);
            } catch (LinkageError linkageError){
                callSite = CallSiteLinkage.keep(41,null, linkageError);
            }
        }

        try{
            RuleSet result = (RuleSet) ((CallSite)callSite.get()).getTarget().invokeExact(param0, param1);
            return result;
        } catch (Throwable throwable){
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 42; true means the set itself is removed from the unresolved copy.
     */
    private static boolean isListed(Object param0){
        CallSiteLinkage callSite = CallSiteLinkage.cells.get(42);
        if(callSite == null){
            try {
                callSite = CallSiteLinkage.keep(42,CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", boolObjectType(), ""), null);
            } catch (LinkageError linkageError){
                callSite = CallSiteLinkage.keep(42,null, linkageError);
            }
        }

        try{
            boolean result = (boolean) ((CallSite)callSite.get()).getTarget().invokeExact(param0);
            return result;
        } catch (Throwable throwable){
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 43, called with the set first and the rule second.
     */
    private static void attach(Object param0, Object param1){
        CallSiteLinkage callSite = CallSiteLinkage.cells.get(43);
        if(callSite == null){
            try {
                callSite = CallSiteLinkage.keep(43,CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidPairType(), ""), null);
            } catch (LinkageError linkageError){
                callSite = CallSiteLinkage.keep(43,null, linkageError);
            }
        }

        try{
            ((CallSite)callSite.get()).getTarget().invokeExact(param0, param1);
        } catch (Throwable throwable){
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 44; true makes processOption hand the shared iterator to consumeValues.
     */
    private static boolean needsArgs(Object param0){
        CallSiteLinkage callSite = CallSiteLinkage.cells.get(44);
        if(callSite == null){
            try {
                callSite = CallSiteLinkage.keep(44,CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", boolObjectType(), ""), null);
            } catch (LinkageError linkageError){
                callSite = CallSiteLinkage.keep(44,null, linkageError);
            }
        }

        try{
            boolean result = (boolean) ((CallSite)callSite.get()).getTarget().invokeExact(param0);
            return result;
        } catch (Throwable throwable){
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 45, the highest index in use; cells holds 46 slots, so a helper using a new index needs
     * that size raised.
     */
    private static void recordRule(Object param0, Object param1){
        CallSiteLinkage callSite = CallSiteLinkage.cells.get(45);
        if(callSite == null){
            try {
                callSite = CallSiteLinkage.keep(45,CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidPairType(), ""), null);
            } catch (LinkageError linkageError){
                callSite = CallSiteLinkage.keep(45,null, linkageError);
            }
        }

        try{
            ((CallSite)callSite.get()).getTarget().invokeExact(param0, param1);
        } catch (Throwable throwable){
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Holds the outcome of linking one cell: either a value (a CallSite, or the bootstrap
     * MethodHandle in cell 1) or the LinkageError that linking threw. Entries are never replaced
     * once stored.
     */
    private static final class CallSiteLinkage {
        /**
         * One slot per helper, indexed 0 to 45. The atomic array lets threads fill slots
         * concurrently, with the first stored entry winning.
         */
        final static AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(46);

        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error){
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs only into an empty slot, and the slot is then re-read, so racing
         * threads all use the first entry. A failure stored first is kept for good: linking is
         * never retried.
         */
        static CallSiteLinkage keep(int cell, Object value, LinkageError error){
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the same stored error object on every call, so a cell that failed to link fails
         * the same way every time.
         */
        Object get(){
            if(error != null){
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap handle with (lookup, name, type, extra string). The result must be a
         * CallSite whose target type equals a[2], the requested MethodType, exactly. Errors pass
         * through as they are; anything else is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle h, Object... a){
            try{
                Object result = h.invokeWithArguments(a);
                if(! (result instanceof CallSite)){
                    throw (new ClassCastException());
                }

                if(!(((CallSite)result).getTarget().type().equals(a[2]))){
                    throw (new WrongMethodTypeException());
                }
                return result;
            } catch (Error thrown){
                throw thrown;
            } catch (Throwable thrown){
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle h, Object... a){
            try {
                if(((h.type().parameterCount() < 2) || (h.type().parameterType(0 ) != MethodHandles.Lookup.class))){
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)a[2]).invoke(h.invokeWithArguments(a));
            } catch (Error thrown){
                throw thrown;
            } catch (Throwable thrown){
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective failure to a LinkageError: a LinkageError cause is returned as it is,
         * IllegalAccessException becomes IllegalAccessError, NoSuchMethodException becomes
         * NoSuchMethodError, NoSuchFieldException becomes NoSuchFieldError, and any other, such as
         * ClassNotFoundException, becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException oops){
            if(oops.getCause() instanceof LinkageError){
                return (LinkageError)oops.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(oops.getMessage());

            if(oops instanceof IllegalAccessException){
                error = new IllegalAccessError(oops.getMessage());
            }
            if(oops instanceof NoSuchMethodException){
                error = new NoSuchMethodError(oops.getMessage());
            }
            if(oops instanceof NoSuchFieldException){
                error = new NoSuchFieldError(oops.getMessage());
            }
            // The new error's cause is the exception's own cause when it has one, otherwise the
            // exception itself.
            error.initCause(oops.getCause() == null ? oops : oops.getCause());
            return error;
        }

        /**
         * The unchecked cast to the type variable T lets a checked Throwable be thrown without
         * being declared. Callers write throw pass(...) only so the compiler accepts that the
         * method never returns normally.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T{
            throw (T)thrown;
        }
    }
}
