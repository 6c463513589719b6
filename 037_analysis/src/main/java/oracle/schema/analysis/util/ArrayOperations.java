/*
 * Static helpers that find the largest or smallest element or its index, sum an array, drop
 * leading elements and insert a string at a position. Each extremum overload scans once from the
 * front and replaces its candidate only on a strict comparison, so ties resolve to the earliest
 * element. getMax and getMin read element zero first and throw on an empty array, while the
 * getIndexOf methods return 0 for one. The shift and push methods leave their input unchanged and
 * build any new array with System.arraycopy.
 */
package oracle.schema.analysis.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.concurrent.atomic.AtomicInteger;

import oracle.schema.analysis.log.AnalysisLogger;

public class ArrayOperations {
	//Comparable array
	public static int getIndexOfMax(Comparable[] array) {
		// Example: {3,5,5} gives 1 because the later 5 is not strictly greater; an empty array
		// returns 0 without reading any element.
		int i = 0;
		for (int k=1; k<array.length;k++)
			if (array[i].compareTo(array[k])<0)
				i=k;
		return i;
	}
	public static int getIndexOfMax(int[] array) {
		int i = 0;
		for (int k=1; k<array.length;k++)
			if (array[i]<array[k])
				i=k;
		return i;
	}
	public static int getIndexOfMax(double[] array) {
		int i = 0;
		// NaN compares false both ways, so a NaN at index 0 stays the answer and any later NaN is
		// skipped.
		for (int k=1; k<array.length;k++)
			if (array[i]<array[k])
				i=k;
		return i;
	}
	//Long array
	public static int getIndexOfMax(long[] array) {
		int i = 0;
		for (int k=1; k<array.length;k++)
			if (array[i]<array[k])
				i=k;
		return i;
	}
	public static Comparable getMax(Comparable[] array) {
		// The loop revisits element zero, which the strict comparison leaves in place; an empty
		// array throws here.
		Comparable max= array[0];
		for (Comparable val : array)
			if (max.compareTo(val)<0)
				max = val;
		return max;
	}
	public static int getMax(int[] array) {
		int max= array[0];
		for (int val : array)
			if (max<val)
				max = val;
		return max;
	}
	public static double getMax(double[] array) {
		double max= array[0];
		for (double val : array)
			if (max<val)
				max = val;
		return max;
	}
	public static long getMax(long[] array) {
		long max= array[0];
		for (long val : array)
			if (max<val)
				max = val;
		return max;
	}
	public static int getIndexOfMin(Comparable[] array) {
		// Strict > keeps the earliest of equal minima, so {2,1,1} gives 1.
		int i = 0;
		for (int k=1; k<array.length;k++)
			if (array[i].compareTo(array[k])>0)
				i=k;
		return i;
	}
	public static int getIndexOfMin(int[] array) {
		int i = 0;
		for (int k=1; k<array.length;k++)
			if (array[i]>array[k])
				i=k;
		return i;
	}
	public static int getIndexOfMin(long[] array) {
		int i = 0;
		for (int k=1; k<array.length;k++)
			if (array[i]>array[k])
				i=k;
		return i;
	}
	public static int getIndexOfMin(double[] array) {
		int i = 0;
		for (int k=1; k<array.length;k++)
			if (array[i]>array[k])
				i=k;
		return i;
	}
	public static Comparable getMin(Comparable[] array) {
		Comparable min= array[0];
		for (Comparable val : array)
			if (min.compareTo(val)>0)
				min = val;
		return min;
	}
	public static int getMin(int[] array) {
		int min= array[0];
		for (int val : array)
			if (min>val)
				min = val;
		return min;
	}
	public static long getMin(long[] array) {
		long min= array[0];
		for (long val : array)
			if (min>val)
				min = val;
		return min;
	}
	public static double getMin(double[] array) {
		double min= array[0];
		for (double val : array)
			if (min>val)
				min = val;
		return min;
	}
	//TODO: use generics
	public static double getSum(Object[] x) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		// The runtime type of x[0] picks one conversion for every element, so each element must
		// match it, or the unboxing cast or the reflective invoke throws; a null element fails the
		// same way.
		double sum=0;
		// Null and empty input both give 0.
		if(x == null) return sum;
		if(x.length > 0){
			Object testObj = x[0];
			Method m;
			if(testObj instanceof Double){
				for(Object i : x)
					sum += (double) i;
			}else if(testObj instanceof Long){
				for(Object i : x)
					sum += (double) (long) i;
			}else if(testObj instanceof Float){
				for(Object i : x)
					sum += (double) (float) i;
			}else{ // for all other "Objects"
				try {
					// Any class with a public longValue, such as Integer, AtomicInteger or
					// BigDecimal, goes this way; BigDecimal 2.7 adds 2 because longValue
					// truncates.
					m = testObj.getClass().getMethod("longValue");
					for(Object i : x)
						sum += (double) (long) m.invoke(i);
				} catch (NoSuchMethodException e) {
					try {
						m = testObj.getClass().getMethod("intValue");
						for(Object i : x)
							sum += (double) (int) m.invoke(i);
					} catch (NoSuchMethodException | SecurityException e1) {
						// With neither method each element adds its hashCode, so String elements
						// sum their hash codes, not parsed values.
						for(Object i : x)
							sum += (double) i.hashCode();
					}
				}
			}
		}
		return sum;
	}
	public static int getSum(int[] x) {
		// Overflow wraps: {Integer.MAX_VALUE, 1} returns Integer.MIN_VALUE.
		int sum=0;
		for(int i : x)
			sum += i;
		return sum;
	}
	public static long getSum(long[] x) {
		long sum=0;
		for(long i : x)
			sum += i;
		return sum;
	}
	public static double getSum(double[] x) {
		double sum=0;
		for(double i : x)
			sum += i;
		return sum;
	}
	
	public static void main(String[] args) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		String aaa[]= {"4","2","8","1"};
		AtomicInteger[] ttt={new AtomicInteger(1),new AtomicInteger(7)};
		BigDecimal.valueOf(1);
		// AtomicInteger 1 and 7 take the longValue path, so this logs 8.0.
		AnalysisLogger.log(getSum(ttt)+"\n");
	}
	
	public static Object[] shiftArrayInPlace(Object[] src, int offset){
    	// Returns src[offset..] as a new array, but null or offset 0 returns src itself. Example:
    	// length 5 with offset 2 keeps the last 3; offset 5 gives an empty array; a negative
    	// offset makes arraycopy throw.
    	if(src == null || offset == 0) return src;
    	int newSize = src.length - offset;
		// An offset past the end yields null rather than an empty array.
		if(newSize < 0) return null;
		Object[] dest = new Object[newSize];
		
		if(newSize > 0)
			System.arraycopy(src, offset, dest, 0, newSize);
		
		return dest;
	}
	public static int[] shiftArrayInPlace(int[] src, int offset){
    	if(src == null || offset == 0) return src;
    	int newSize = src.length - offset;
		if(newSize < 0) return null;
		int[] dest = new int[newSize];
		
		if(newSize > 0)
			System.arraycopy(src, offset, dest, 0, newSize);
		
		return dest;
	}
	public static boolean[] shiftArrayInPlace(boolean[] src, int offset){
    	if(src == null || offset == 0) return src;
    	int newSize = src.length - offset;
		if(newSize < 0) return null;
		boolean[] dest = new boolean[newSize];
		
		if(newSize > 0)
			System.arraycopy(src, offset, dest, 0, newSize);
		
		return dest;
	}
	public static double[] shiftArrayInPlace(double[] src, int offset){
    	if(src == null || offset == 0) return src;
    	int newSize = src.length - offset;
		if(newSize < 0) return null;
		double[] dest = new double[newSize];
		
		if(newSize > 0)
			System.arraycopy(src, offset, dest, 0, newSize);
		
		return dest;
	}
	public static float[] shiftArrayInPlace(float[] src, int offset){
    	if(src == null || offset == 0) return src;
    	int newSize = src.length - offset;
		if(newSize < 0) return null;
		float[] dest = new float[newSize];
		
		if(newSize > 0)
			System.arraycopy(src, offset, dest, 0, newSize);
		
		return dest;
	}
	public static long[] shiftArrayInPlace(long[] src, int offset){
    	// Same contract as the Object overload.
    	if(src == null || offset == 0) return src;
    	int newSize = src.length - offset;
		if(newSize < 0) return null;
		long[] dest = new long[newSize];
		
		if(newSize > 0)
			System.arraycopy(src, offset, dest, 0, newSize);
		
		return dest;
	}
	
	public static String[] pushIntoArray(String src[], int offset, String elem) {
		// An offset at or past the end, including src.length, returns src unchanged rather than
		// appending. Example: {"a","b","c"}, offset 1, "x" gives {"a","x","b","c"}.
		if(src == null || offset >= src.length) return src;
    	int newSize = src.length + 1;
		String[] dest = new String[newSize];
		
		System.arraycopy(src, 0, dest, 0, offset);
		dest[offset] = elem;
		// newSize-offset-1 equals src.length-offset, so every element from offset on moves one
		// place right.
		System.arraycopy(src, offset, dest, offset + 1, newSize-offset-1);
		
		return dest;
	}
}
