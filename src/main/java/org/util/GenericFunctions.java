package org.util;

public class GenericFunctions {

	/** Check if the value provided is a power of 2
	 */
	public static final boolean isPowerOfTwo(int param) {
		if (param == 0)
			return false;
		// param & -param keeps only the lowest set bit, so it equals param only when one bit is
		// set. Integer.MIN_VALUE also returns true.
		return (param & -param) == param;
	}

	
	/** Returns the smallest power of 2 that is not less than x
	 */
 public static final int nextPowerOfTwo(int x) {
    // Example: 5 gives log2 about 2.32, ceiling 3, result 8. Uses floating point; 0 gives 0. Where
    // log2 of a power of two comes out just above the integer (2^29), half the result is x itself.
    int power = (int) Math.pow(2, Math.ceil(log2(x)));
    return power / 2 >= x ? power / 2 : power;
}

 /** Find a log to the base 2
  */
 public static final double log2(double x) {
   return Math.log(x) / Math.log(2);
 }

}
