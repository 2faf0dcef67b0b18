/*
 * Stores a number as a tens part and a units digit, with -1 in either field marking the pair as
 * unset. The checking constructors and copyFrom fall back to reset() on negative or unset input.
 * setDigits stores values without checking, and getValue rebuilds the number from the two fields.
 */
package unnamed;

/**
 * Holds two digits of a number
 */
public final class DigitPair
{
    /**
     * Both fields start at -1, and isUnset treats a negative value in either field as unset.
     */
    public int tens = -1, units = -1;

    /*
     * CONSTRUCTOR
     */
    public DigitPair()
    {
        reset();
    }
    
    /**
     * A value of 47 gives tens 4 and units 7. From 100 up, tens goes past 9: 123 gives tens 12 and
     * units 3, and getValue still returns 123.
     */
    public DigitPair(final int value)
    {
        if (value >= 0)
        {
            //EXTRACT SIDES
            tens = value / 10;
            units = value % 10;
        }
        else
            reset();
    }
    
    public DigitPair(final int tens, final int units)
    {
        // Both parts must be non-negative, or the whole pair is reset; no upper bound is checked,
        // so units may exceed 9.
        if (tens >= 0 && units >= 0)
        {
            this.tens = tens;
            this.units = units;
        }
        else
            reset();
    }
    
    public DigitPair(final DigitPair pair)
    {
        copyFrom(pair);
    }

    /*
     * PUBLIC METHODS
     */
    /**
     * Unsets the content of this instance
     */
    public final void reset()
    {
        tens = units = -1;
    }
    
    /**
     * Unlike the constructors, this stores negatives as given, which leaves the pair unset.
     */
    public final void setDigits(final int tens, final int units)
    {
        this.tens = tens;
        this.units = units;
    }
    
    public final void copyFrom(final DigitPair pair)
    {
        // A null or unset source resets this pair instead of copying -1 values field by field.
        if (pair == null || pair.isUnset())
        {
            reset();
        }
        else
        {
            tens = pair.tens;
            units = pair.units;
        }
    }
    
    public final int getValue()
    {
        // The result is tens * 10 + units, so (4, 7) gives 47. An unset pair (-1, -1) gives -11,
        // so check isUnset first.
        return (tens * 10)
                + units;
    }
    
    public final boolean isUnset()
    {
        return tens < 0 || units < 0;
    }

    /*
     * PUBLIC METHODS - OVERRIDES
     */
    @Override
    public final boolean equals(final Object obj)
    {
        //CHECK NULL
        if (obj == null)
            return false;
        
        //SAME OBJECT
        if (this == obj)
            return true;
        
        //CHECK CLASS TYPE
        if (!getClass().isAssignableFrom(obj.getClass()))
            return false;
        
        // Because the class is final, the isAssignableFrom check above only passes for DigitPair
        // itself, so this cast cannot fail.
        final DigitPair compared = (DigitPair) obj;
        
        //CHECK VALUES
        return
                tens == compared.tens
                && units == compared.units;
    }
}
