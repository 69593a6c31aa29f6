/*
 * Builds factories that hold ordered lists of implementation classes plus a table of feature
 * flags, and instantiates those classes on demand. newInstance takes a comma-separated list of
 * class names, or reads one from a classpath resource when none is given. It loads each name and
 * sorts the loaded classes by whether their instances are a_2, d_2 or ParserFactoryLoader. It then
 * installs the lists on the first listed ParserFactoryLoader subclass, or on a fresh instance if
 * there is none. newPullParser and newSerializer walk those lists in order and return the first
 * class that can be instantiated, applying the true features to a_2 results. A nested cache and a
 * bootstrap method resolve method handles for dynamic call sites from an encoded descriptor
 * string.
 */
package org.xmlpull.v1;

import java.io.InputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ParserFactoryLoader
{
    public static final String sharedKey;

    private static final String privateKey = Strings.text("");

    static {
        // Blank final, so it must be assigned exactly once during class initialization.
        sharedKey = Strings.text("");
    }

    /**
     * Set by newInstance and appended to the error thrown when a class list is null or empty, to
     * show where the list was looked up.
     */
    protected String resultSource;

    /**
     * Class objects in listed order, so earlier entries take precedence; while null, both creation
     * methods throw.
     */
    protected Vector parserClasses;

    protected Vector serializerClasses;

    /**
     * Maps a feature name to a Boolean; a name that was never set reads as false through
     * getFeature.
     */
    protected Hashtable features = new Hashtable();

    /**
     * A bare instance has null class lists until newInstance assigns them.
     */
    protected ParserFactoryLoader() {}

	public void setNamespaceAware( final boolean switcher )
        { features.put(Strings.text(""), new Boolean(switcher)); }
	
	public boolean isNamespaceAware()
        { return getFeature(Strings.text("")); }
        
    public void setValidating( boolean switcher ) { features.put(Strings.value(""), new Boolean(switcher)); }
    public boolean isValidating() {  return getFeature(Strings.value("")); }

    public void setFeature( String name, boolean value ) {
        features.put(name, new Boolean(value));
    }

    /**
     * A missing entry and a stored false both yield false, so callers cannot tell an unset feature
     * from one that was cleared.
     */
    public boolean getFeature( String name ) {
        Boolean value = (Boolean) features.get(name);
        return (value != null) ? value.booleanValue() : false;
    }

    public a_2 newPullParser() throws b_2
    {
        if(parserClasses == null) throw new b_2(Strings.text("")+resultSource);
        if(parserClasses.size() == 0) throw new b_2(Strings.text("")+resultSource);

        StringBuffer issues = new StringBuffer();

        // try each registered parser class in turn; the first one that can be instantiated wins
        for( int parsersIdx = 0; parsersIdx < parserClasses.size(); ++parsersIdx ) {
            Class parserClass = (Class)parserClasses.elementAt(parsersIdx);
            try {
                // Any exception from instantiation, the cast or setFeature below is recorded in
                // issues, and the loop moves on to the next class.
                a_2 parser = (a_2) parserClass.newInstance();

                Enumeration e = features.keys();
                while( e.hasMoreElements() ) {
                    String key = (String)e.nextElement();
                    Boolean value = (Boolean)features.get(key);
                    // Only true flags are applied; a feature explicitly set to false is never
                    // passed on, so the instance keeps its own default for it.
                    if(value != null && value.booleanValue()) parser.setFeature(key,true);
                }

                return parser;

            } catch( Exception ex ) { issues.append(parserClass.getName()+Strings.text("")+ex.toString()+Strings.text("")); }
        }

        // Reached only after every class has failed; the message lists each class name with its
        // exception.
        throw new b_2(Strings.text("")+issues);
    }

    public d_2 newSerializer() throws b_2
    {
        if(serializerClasses == null) throw new b_2(Strings.text("")+resultSource);
        if(serializerClasses.size() == 0) throw new b_2(Strings.text("")+resultSource);

        StringBuffer issues = new StringBuffer();

        for( int serializersIdx = 0; serializersIdx < serializerClasses.size(); ++serializersIdx ) {
            Class serializerClass = (Class)serializerClasses.elementAt(serializersIdx);
            try {
                // Unlike newPullParser, no features are applied to these instances.
                return (d_2) serializerClass.newInstance();
            } catch( Exception ex ) { issues.append(serializerClass.getName()+Strings.text("")+ex.toString()+Strings.text("")); }
        }

        throw new b_2(Strings.text("")+issues);
    }

    /**
     * Evaluates to ParserFactoryLoader.class by creating a throwaway instance during class
     * initialization; it anchors the resource lookup when no class is given.
     */
    static final Class defaultFactoryClass = new ParserFactoryLoader().getClass();

    public static ParserFactoryLoader newInstance() throws b_2
        { return newInstance(null,null); }

    public static ParserFactoryLoader newInstance( String optimalParserClassesNames, Class prerequisite ) throws b_2
    {
        // The prerequisite class only determines where getResourceAsStream looks, which is
        // relative to that class and its loader.
        if(prerequisite == null) prerequisite = defaultFactoryClass;
        Object instanceOfOptionalParserClasses = null;

        String findList;
        if(optimalParserClassesNames == null || optimalParserClassesNames.length() == 0
                || Strings.value("").equals(optimalParserClassesNames)) {

            // no explicit list given: read the comma separated class list from the resource
            try {
                InputStream resourceAsStream = prerequisite.getResourceAsStream(Strings.value(""));

                if (resourceAsStream == null) throw new b_2(Strings.value(""));

                StringBuffer replacement = new StringBuffer();

                // Each byte becomes one char, so the resource is read as single-byte text;
                // dropping every code at or below 0x20 turns "A, B\n" into "A,B".
                for( int character; (character = resourceAsStream.read()) >= 0; ) {
                    // skip whitespace and control characters
                    if (character > 0x20) replacement.append((char) character);
                }

                resourceAsStream.close();

                optimalParserClassesNames = replacement.toString();

            } catch( Exception exception )
                { throw new b_2(null, null, exception); }

            // findList is used only as resultSource, for error messages.
            findList = Strings.value("")+optimalParserClassesNames+Strings.value("");
        } else findList = Strings.value("")+optimalParserClassesNames+Strings.value("");

        ParserFactoryLoader instanceOfInstabParsers = null;
        Vector parserImplementations = new Vector();
        Vector serializerImplementations = new Vector();

        // For "A,B", the first pass gets indexOf(',',0)=1 and takes "A". lastRequested then
        // becomes 2, and with no comma left nextRequested is the length 3, giving "B". A trailing
        // comma ends the loop because lastRequested reaches the length.
        for( int lastRequested = 0, nextRequested = -1; lastRequested < optimalParserClassesNames.length(); lastRequested = nextRequested + 1 ) {
            nextRequested = optimalParserClassesNames.indexOf(',', lastRequested);
            if(nextRequested == -1) nextRequested = optimalParserClassesNames.length();

            boolean foundedAndInstantiates = false;
            String one = optimalParserClassesNames.substring(lastRequested, nextRequested);

            Class instantiatableParsers = null;
            Object instanceOfParserByInst = null;
            // A name that cannot be loaded leaves instantiatableParsers null and is skipped
            // silently; this includes the empty middle segment of "A,,B".
            try {
                instantiatableParsers = Class.forName(one);
                instanceOfParserByInst = instantiatableParsers.newInstance();
            } catch( Exception exception ) { }

            // A class that loads but cannot be instantiated, or whose instance matches none of the
            // three types, aborts the whole call with a b_2 naming it.
            if(instantiatableParsers != null) {
                if(instanceOfParserByInst instanceof a_2) {
                    parserImplementations.addElement(instantiatableParsers);
                    foundedAndInstantiates = true;
                }
                // These are not else-if branches, so a class matching both types is registered in
                // both lists.
                if(instanceOfParserByInst instanceof d_2) {
                    serializerImplementations.addElement(instantiatableParsers);
                    foundedAndInstantiates = true;
                }
                if(instanceOfParserByInst instanceof ParserFactoryLoader) {
                    // Only the first listed factory subclass is kept; later ones count as found
                    // but are discarded.
                    if(instanceOfInstabParsers == null) instanceOfInstabParsers = (ParserFactoryLoader) instanceOfParserByInst;
                    foundedAndInstantiates = true;
                }

                if(foundedAndInstantiates == false) throw new b_2(Strings.value("")+one);
            }
        }

        // The lists and the source are written onto whichever factory was chosen, replacing
        // whatever its constructor set.
        if(instanceOfInstabParsers == null) instanceOfInstabParsers = new ParserFactoryLoader();
        instanceOfInstabParsers.parserClasses = parserImplementations;
        instanceOfInstabParsers.serializerClasses = serializerImplementations;
        instanceOfInstabParsers.resultSource = findList;
        return instanceOfInstabParsers;
    }
    /**
     * Holds either a resolved value or the LinkageError from resolving it, so a failure is
     * replayed on every later lookup instead of being retried.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(77);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only into a still-null slot, so when threads race the first result
         * wins, and every caller gets that same cell back.
         */
        static CallSiteLinkage keep(int cell, Object constant, LinkageError error) {
            cells.compareAndSet(cell, null,
                    new ParserFactoryLoader.CallSiteLinkage(constant, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the cached error object itself, so repeated failures share one instance.
         */
        Object get() {
            if (this.error != null)
                throw this.error;
            return this.value;
        }

        /**
         * Runs a call-site bootstrap with keys as its arguments, where keys[2] is the MethodType
         * the site must have. A result that is not a CallSite, or whose target has another type,
         * is rejected. Errors pass through unchanged, and any other Throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... keys) {
            try {
                Object retrieved = bootstrap.invokeWithArguments(keys);
                if (!(retrieved instanceof CallSite))
                    throw new ClassCastException();
                MethodHandle dynamic = ((CallSite) retrieved).getTarget();
                if (!dynamic.type().equals(keys[2]))
                    throw new WrongMethodTypeException();
                return retrieved;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Accepts only a bootstrap that takes at least two parameters with a Lookup first. It
         * invokes the bootstrap and passes the result through an identity handle for the Class in
         * keys[2], which casts it to that type.
         */
        static Object constant(MethodHandle bootstrap, Object... keys) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();

                return MethodHandles.identity((Class<?>) keys[2]).invoke(bootstrap.invokeWithArguments(keys));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise IllegalAccess, NoSuchMethod and
         * NoSuchField map to their Error counterparts and anything else to
         * IncompatibleClassChangeError, with the original cause attached.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError)
                return (LinkageError) e.getCause();
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException)
                error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException)
                error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException)
                error = new NoSuchFieldError(e.getMessage());
            return (LinkageError) error.initCause(e.getCause() == null ? e : e.getCause());
        }

        /**
         * Throws t unchecked through the type parameter, so checked exceptions escape without a
         * throws clause; it never returns, which lets callers write throw pass(t).
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
      }

    // Decrypts the call-site descriptor in arg with a key taken from msg and links it as a constant call site.
    private static Object bootstrap(MethodHandles.Lookup indyContext, String msg, MethodType signature, String arg) {
      // retries becomes 2 on entering the body, so the loop runs once; an exception hits continue,
      // the condition fails, and the method ends in BootstrapMethodError.
      int retries = 0;
      Exception lastFailure = null;
      while(retries == 0){
            MethodHandle adapted;
            try { retries = 2;
            int stateA = 0;
            int stateB = 0;
            int stateC = 0;
            int stateD = 0;
            int[] key = new int[4];
            char[] keyChars = msg.toCharArray();
            // The first eight chars of msg form four 32-bit words, each with the odd-indexed char
            // in its high half; a shorter msg throws inside the try and ends in
            // BootstrapMethodError.
            key[0] = keyChars[1] << 16 | keyChars[0];
            key[1] = keyChars[3] << 16 | keyChars[2];
            key[2] = keyChars[5] << 16 | keyChars[4];
            key[3] = keyChars[7] << 16 | keyChars[6];
            char[] target = arg.toCharArray();
            int length = target.length;

            for(int position = 0; position < length; position++){
                // Every eight chars, the four state words run 48 more mixing rounds; the state is
                // never reset, so each block's stream continues from the previous one.
                if(position % 8 == 0){ for(int round = 0; round <= 47; round++){
                        stateB += stateA + (stateA << 6 ^ stateA >> 8) + (key[round % 4] + round);
                        stateA += stateB + (stateB << 6 ^ stateB >> 8) + (key[round % 4] + round);
                        stateD += stateC + (stateC << 6 ^ stateC >> 8) + (key[round % 4] + round);
                        stateC += stateD + (stateD << 6 ^ stateD >> 8) + (key[round % 4] + round);
                    } }
                // The char cast keeps only 16 bits of the shifted or unshifted state word; XOR
                // with the same stream value undoes itself, so one routine serves both directions.
                switch(position % 8){
                case 0: target[position] = (char)(stateA >> 16 ^ target[position]);
                  break; case 1:
                    target[position] = (char)(stateB ^ target[position]);
                  break; case 2:
                    target[position] = (char)(stateC >> 16 ^ target[position]);
                  break; case 3:
                    target[position] = (char)(stateD ^ target[position]);
                  break; case 4:
                    target[position] = (char)(stateA >> 16 ^ target[position]);
                  break; case 5:
                    target[position] = (char)(stateB ^ target[position]);
                  break; case 6:
                    target[position] = (char)(stateC >> 16 ^ target[position]);
                  break; case 7:
                    target[position] = (char)(stateD ^ target[position]);
                  break; default:
                  break; }
            }
            // Decoded layout: target[0] is the lookup kind, target[1] is the class name length n
            // with the name from index 2, index n+2 holds the method name length m with the name
            // from n+3, and the rest from n+m+3 is a descriptor. With n=5 and m=3, the name spans
            // 8 to 10 and the descriptor starts at 11.
            Class lookupType = Class.forName(new String(target, 2, target[1]));
            MethodHandle resolved;
            // Kind 184 resolves a static method and any other value a virtual one, both through
            // indyContext, so access is checked from the calling class.
            switch(target[0]){
            case 184:
                resolved = indyContext.findStatic(lookupType, new String(target, target[1] + 3, target[target[1] + 2]),
                        MethodType.fromMethodDescriptorString(new String(target, target[1] + target[target[1] + 2] + 3,
                        target.length - (target[1] + target[target[1] + 2] + 3)), ParserFactoryLoader.class.getClassLoader()));
                break;
            default:
                resolved = indyContext.findVirtual(lookupType, new String(target, target[1] + 3, target[target[1] + 2]),
                        MethodType.fromMethodDescriptorString(new String(target, target[1] + target[target[1] + 2] + 3,
                        target.length - (target[1] + target[target[1] + 2] + 3)), ParserFactoryLoader.class.getClassLoader()));
                break;
            }
            // asType adapts the handle to the call site's type and throws if no conversion exists,
            // which also ends in BootstrapMethodError.
            adapted = resolved.asType(signature);
          } catch(Exception failure){ lastFailure = failure; continue; }
            return new ConstantCallSite(adapted);
        }
        throw new BootstrapMethodError();
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the bootstrap handle after the first lookup; a failed lookup is cached
        // too, so later calls rethrow the same error.
        CallSiteLinkage cell = CallSiteLinkage.cells.get(1);
        if (cell == null) try {
                cell = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ParserFactoryLoader.class, "", bootstrapType()), null);
            } catch( ReflectiveOperationException error ) { // errors and exceptions are cached instances
                cell = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch( LinkageError error ) {
                cell = CallSiteLinkage.keep(1, null, error);
            }
        return (MethodHandle) cell.get();
    }
    private static MethodType bootstrapType() {
        // Matches the parameter list of bootstrap: Lookup, name, call-site type and encoded
        // descriptor.
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class});
    }

}
