package app.common.util.number;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Steps a power value without binary rounding errors: the result is rounded to one decimal, so
 * it equals the decimal literal it stands for and prints without a tail.
 */
public class NumberStepUtils {

    public static double add(double value, double step) {
        return BigDecimal.valueOf(value).add(BigDecimal.valueOf(step)).setScale(1, RoundingMode.HALF_UP).doubleValue();
    }

    public static double subtract(double value, double step) {
        return BigDecimal.valueOf(value).subtract(BigDecimal.valueOf(step)).setScale(1, RoundingMode.HALF_UP).doubleValue();
    }
}
