/*
 * Stand-in for the outside report engine (com.ec.report.core): the value of an evaluated formula,
 * a number or a truth value.
 */
package com.ec.report.core.engine;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class ReportValue {

    /** Figures are kept with six decimals (the scale of the figure table). */
    private static final int SCALE = 6;

    private final Object value;

    public ReportValue(Object value) {
        this.value = value;
    }

    /**
     * The value as a number: a truth value counts as 1 or 0, no value as 0.
     */
    public Double getDoubleValue() {
        return getDecimalValue().doubleValue();
    }

    /**
     * The value as a truth value: a number is true when it is not 0, no value is false.
     */
    public boolean getBooleanValue() {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value == null) {
            return false;
        }
        return getDecimalValue().signum() != 0;
    }

    /**
     * The value as a decimal, without the rounding errors of a double (used when storing figures).
     */
    public BigDecimal getDecimalValue() {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            Number n = (Number) value;
            if (value instanceof Double || value instanceof Float) {
                double d = n.doubleValue();
                if (Double.isNaN(d) || Double.isInfinite(d)) {
                    return BigDecimal.ZERO;
                }
                return BigDecimal.valueOf(d);
            }
            return new BigDecimal(n.toString());
        }
        return new BigDecimal(value.toString().trim());
    }

    /**
     * Text for display: true/false for a truth value, otherwise the number with at most six decimals
     * and no trailing zeros.
     */
    @Override
    public String toString() {
        if (value instanceof Boolean) {
            return value.toString();
        }
        return format(getDecimalValue());
    }

    /**
     * Formats a figure the way the engine shows and reports it.
     */
    public static String format(BigDecimal number) {
        if (number == null) {
            return null;
        }
        BigDecimal scaled = number.setScale(SCALE, RoundingMode.HALF_UP);
        if (scaled.signum() == 0) {
            return "0";
        }
        return scaled.stripTrailingZeros().toPlainString();
    }
}
