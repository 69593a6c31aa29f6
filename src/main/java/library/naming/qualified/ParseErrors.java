package library.naming.qualified;

/**
 * The strings of this package are hidden in the code; this class does not decode them.
 * Its method returns its argument unchanged.
 */
final class ParseErrors{
private ParseErrors(){
}
/**
 * Returns text unchanged, null included.
 */
static String message(String text){
return text;
}
}
