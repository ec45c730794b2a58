package com.simba.dsi.core.utilities;

import com.simba.dsi.exceptions.IncorrectTypeException;
import com.simba.dsi.exceptions.NumericOverflowException;

import java.math.BigInteger;

/** Stand-in for the driver SDK's typed value: type 0 is text, type 2 an unsigned 16-bit number held in a char. */
public class Variant {
    private final int m_type;
    private final Object m_value;

    public Variant(int type, Object value) {
        m_type = type;
        m_value = value;
    }

    public String getString() {
        return 2 == m_type ? String.valueOf((int) (Character) m_value) : String.valueOf(m_value);
    }

    public int getInt() throws IncorrectTypeException, NumericOverflowException {
        if (2 == m_type)
            return (Character) m_value;
        BigInteger number;
        try {
            number = new BigInteger(getString());
        } catch (NumberFormatException ex) {
            throw new IncorrectTypeException("Not a whole number: " + getString());
        }
        if (number.bitLength() > 31)
            throw new NumericOverflowException("Outside the range of int: " + number);
        return number.intValue();
    }
}
