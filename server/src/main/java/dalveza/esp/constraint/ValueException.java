package dalveza.esp.constraint;

/**
 * Describes why a value did not satisfy a constraint.
 *
 * @see ValueConstraint
 */
public class ValueException extends Exception
{
    /**
     * Package-private, so only code in dalveza.esp.constraint can create these.
     */
    ValueException(String msg) {super(msg); }

    static ValueException isNull()
    {
        ValueException ve = new ValueException("Value cannot be null");
        return ve;
    }

    static ValueException badType (Object value, Class expectedType)
    {
        // value must be non-null, since its getClass() goes into the message.
        return new ValueException("Bad Type. Expected value type was" + expectedType + ". Recieved " + value.getClass());
    }

    /**
     * str must be non-null; both messages report str.length().
     */
    static ValueException tooShort(String str, int min) {return new ValueException("The String was only " + str.length() + " characters long. Must be at least " + min + " long.");}
    static ValueException tooLong(String str, int max) {return new ValueException("The String was " + str.length() + " characters long. Must be no more than " + max + " long.");}

    
}
