package edu.stanford.prpl.common.util;

/**
 * Utility methods for comparing numbers of possibly different types by their double values.
 */
public class NumberUtils
{
	/**
	 * Returns the maximum value in an array of number types
	 */
	public static <N extends Number> N max(N... numbers) {
		// An empty argument list throws ArrayIndexOutOfBoundsException. Because the comparison is
		// strict, ties keep the earliest element.
		N max = numbers[0];
		for(N number : numbers){
			max = (number.doubleValue()>max.doubleValue()?number:max);
		}
		return max;
	}
	
	/**
	 * Returns the minimum value in an array of number types
	 */
	public static <N extends Number> N min(N... numbers) {
		N min = numbers[0];
		for(N number : numbers){
			min = (number.doubleValue()<min.doubleValue()?number:min);
		}
		return min;
	}
}
