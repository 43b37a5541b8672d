/**
 * The constructor is package-private, so only classes in this package can subclass.
 */
public abstract class StringTransform
{
    /** Cannot instantiate me.
     */
    StringTransform()
    {
    }

    abstract String transform( String s );
}
