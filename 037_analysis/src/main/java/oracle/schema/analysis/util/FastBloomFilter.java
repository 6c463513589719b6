/*
 * Records, for up to 64 numbered columns, which int, long or String values have been seen. Each
 * value is hashed to one slot of a long array, and that column's bit is set in the slot. Columns
 * are numbered from 1, so column n uses bit position n-1, and an add that finds the bit already
 * set counts a collision instead. The counting methods scan every slot afterwards to report how
 * many slots each column occupies, the share of occupied slots, and how often one set bit
 * coincides with another. Lookups return either one column's bit or the whole slot word, so a
 * caller can see every column that may hold a value in one call.
 */
package oracle.schema.analysis.util;

import oracle.schema.analysis.log.AnalysisLogger;

public class FastBloomFilter {

	/**
	 * One word per hash slot, and each bit of a word belongs to one column. Every hash function
	 * reduces into the range 0..bloom.length-1.
	 */
	private long[] bloom = new long[49979687];
	/**
	 * Indexed by the 1-based column number, so entries 1..64 are used. Counts adds that hit a bit
	 * already set and therefore left the array unchanged.
	 */
	private int[] collisions = new int[65];
	private int maxBits;
	/**
	 * Filled by calculateCorrelations(): entry [from][to] is the fraction of slots with bit
	 * position from set that also have bit position to set.
	 */
	private double[][] correlation;

	public FastBloomFilter(int bits) {
		this.maxBits = bits;
		// Columns beyond 64 have no bit in a long slot word, so the limit is clamped and logged
		// rather than rejected.
		if (this.maxBits > 64) {
			AnalysisLogger.log("does not support more than 64 columns");
			this.maxBits = 64;
		}
		this.correlation = new double[this.maxBits][this.maxBits];
	}

	/**
	 * Returns the 1-based position of the lowest set bit, scanning bit positions 0 through 62. For
	 * mask 0b100 the loop passes bits 1 and 2 and returns 3, and it returns -1 when none of those
	 * positions is set.
	 */
	public static int firstBitLocation(long mask) {
		int bit = 1;
		long t =  1L; 
		for (bit=1;bit<64;bit++)
		{
			if ((mask & t) != 0) {
				return bit;
			}
			t <<= 1; 
		}
		return -1;
	}	
	
	public int bloomLength() {
		return this.bloom.length;
	}
	
	/**
	 * Counts slots holding at least one column bit and divides by the slot count, giving a load
	 * fraction from 0 to 1. With 3 occupied slots out of 1,000 it would give 0.003.
	 */
	public double calculateDensity() {
		int cnt = 0;
		for (int loc=0;loc<this.bloom.length;loc++) {
			if (this.bloom[loc]!=0) cnt ++;
		}		
		return cnt*1.0/this.bloom.length;
	}
	
	/**
	 * Slots with the column's bit undercount distinct values because colliding adds set nothing,
	 * so the collision tally for the column is added back.
	 */
	public long calculateCount(int bit) {
		int cnt = 0;
		long mask = 1L<<(bit-1);
		for (int loc=0;loc<this.bloom.length;loc++) {
			if ((this.bloom[loc] & mask)!=0) cnt ++;
		}		
		return cnt+this.getCollisions(bit);
	}
	
	/**
	 * Computes all per-column slot counts in one pass. Index 0 stays zero, and entries 1..maxBits
	 * follow the 1-based column numbering. Empty slots are skipped before the inner bit loop, and
	 * collisions are not added here, unlike in calculateCount.
	 */
	public long[] calculateCounts() {
		long[]cnt = new long[this.maxBits+1];
		for (int loc=0;loc<this.bloom.length;loc++) {
			if (this.bloom[loc]!=0)
			{
				long mask=1;
				for (int bit=1;bit<=this.maxBits;bit++){
					if ((this.bloom[loc] & mask)!=0) cnt[bit]++;
					mask <<=1;
				}
			}
		}		
		return cnt;
	}

	public long getCollisions(int bit) {
		return this.collisions[bit];
	}
	/**
	 * Takes raw bit positions, so from=0 tests the bit that add() sets for column 1. Returns the
	 * share of slots with the from bit that also carry the to bit, or 0 when no slot carries the
	 * from bit.
	 */
	public double calculateCorrelations(int from, int to) {
		long maskFrom = 1L<<from;
		long maskTo = 1L<<to;
		int cntFrom =0;
		int cntFromTo = 0;
		for (int loc=0;loc<this.bloom.length;loc++) {
			if ((this.bloom[loc] & maskFrom)!=0) {
				cntFrom++;
				if ((this.bloom[loc] & maskTo)!=0) {
					cntFromTo++;
				}
			}
		}		
		return cntFrom>0? cntFromTo*1.0/cntFrom : 0;
	}
	
	/**
	 * Computes the same ratio as the two-argument version for every pair of bit positions
	 * 0..maxBits-1 in a single scan, storing results in correlation. The diagonal is 1 for any
	 * position that occurs, and pairs whose from count is zero keep their previous value.
	 */
	public void calculateCorrelations() {
		int[]cntFrom = new int[this.maxBits+1];
		int[][]cntFromTo = new int[this.maxBits+1][this.maxBits+1];
		for (int loc=0;loc<this.bloom.length;loc++) {
			for (int from=0;from<this.maxBits;from++) {
				long maskFrom = 1L<<from;
				if ((this.bloom[loc] & maskFrom)!=0) {
					cntFrom[from]++;
					for (int to=0;to<this.maxBits;to++) {
						long maskTo = 1L<<to;
						if ((this.bloom[loc] & maskTo)!=0) 
							cntFromTo[from][to]++;
					}
				}
			}
		}		
		for (int from=0;from<this.maxBits;from++) {
			for (int to=0;to<this.maxBits;to++) {
				if (cntFrom[from]>0) this.correlation[from][to] = cntFromTo[from][to]*1.0/cntFrom[from];
			}
		}
		return;
	}

	/**
	 * Folds the high 32 bits onto the low 32 by XOR, then reduces modulo the slot count and flips
	 * a negative remainder to positive. For 2000L the high half is 0, so the slot is 2000.
	 */
	private int hashFunction(long num) {
		int hash = ((int)(num>>32)) ^ ((int)num);
		hash = Integer.hashCode(hash)  % this.bloom.length;		
		if (hash<0) hash = -hash;
		return hash;
	}
	
	/**
	 * The int and String variants below follow the same steps and differ only in the hash applied
	 * to the value.
	 */
	public void add(long num,int bit) {
		int loc = this.hashFunction(num);
		long mask = 1L<<(bit-1);
		if ((this.bloom[loc] & mask)!=0) 
			this.collisions[bit]++;
		else
			this.bloom[loc] |= mask;
	}
	
	/**
	 * A false answer means the value was never added for this column, while true can also come
	 * from another value hashing to the same slot.
	 */
	public boolean mightContain(long num, int bit){
		int loc = this.hashFunction(num);
		long mask = 1L<<(bit-1);
		return (this.bloom[loc] & mask)!=0;
	}
	
	/**
	 * Returns the slot word restricted to mask, so a nonzero result lists which of the requested
	 * columns may hold the value.
	 */
	public long matchMember(long num, long mask){
		int loc = this.hashFunction(num);
		return this.bloom[loc] & mask;
	}
	
	/**
	 * Returns the entire slot word, in which every set bit names a column that may hold the value.
	 */
	public long mightContain(long num)
	{
		int loc = this.hashFunction(num);
		return this.bloom[loc];
	}

	/**
	 * Integer.hashCode returns the value itself, so this is the value modulo the slot count, made
	 * positive. 2000 maps to slot 2000 and -7 to slot 7.
	 */
	private int hashFunction(int num) {
		int hash = Integer.hashCode(num)  % this.bloom.length;
		if (hash<0) hash = -hash;
		return hash;
	}
	
	public void add(int num,int bit) {
		int loc = this.hashFunction(num);
		long mask = 1L<<(bit-1);
		if ((this.bloom[loc] & mask)!=0) 
			this.collisions[bit]++;
		else
			this.bloom[loc] |= mask;
	}
	
	public boolean mightContain(int num, int bit){
		int loc = this.hashFunction(num);
		long mask = 1L<<(bit-1);
		return (this.bloom[loc] & mask)!=0;
	}
	
	public long matchMember(int num, long mask){
		int loc = this.hashFunction(num);
		return this.bloom[loc] & mask;
	}
	
	public long mightContain(int num)
	{
		int loc = this.hashFunction(num);
		return this.bloom[loc];
	}
	
	/**
	 * Uses String.hashCode, so equal strings always share a slot. The remainder is taken in int
	 * arithmetic before widening.
	 */
	private int hashFunction(String str) {
		long hash = str.hashCode()  % this.bloom.length;
		if (hash<0) hash = -hash;
		return (int)hash;
	}
	
	public void add(String str,int bit) {
		int loc = this.hashFunction(str);
		long mask = 1L<<(bit-1);
		if ((this.bloom[loc] & mask)!=0) 
			this.collisions[bit]++;
		else
			this.bloom[loc] |= mask;
	}
	
	public boolean mightContain(String str, int bit){
		int loc = this.hashFunction(str);
		long mask = 1L<<(bit-1);
		return (this.bloom[loc] & mask)!=0;
	}
	
	public long matchMember(String str, long mask){
		int loc = this.hashFunction(str);
		return this.bloom[loc] & mask;
	}
	
	public long mightContain(String str)
	{
		int loc = this.hashFunction(str);
		return this.bloom[loc];
	}	
	
	static final int prime []= {5,11,23,47,97,199,409,823,1741, 3469, 6949, 14033, 28411,57557,116731,236897,480881,976369,1982627,4026031,8175383,16601593,33712729,68460391,139022417,282312799, 573292817, 1164186217 };
	/**
	 * Runs queries before and after adding a string and an int for columns 1, 3 and 4, then times
	 * bulk adds, lookups and the correlation scans.
	 */
	public static void main(String[] args) {
		FastBloomFilter bf  = new FastBloomFilter(64);
		int bloomLength = bf.bloomLength();
		AnalysisLogger.log("\nFunctional tests:");
		
		AnalysisLogger.log("Query for \"2000\":1 "+bf.mightContain("2000999",1));
		AnalysisLogger.log("Query for \"2000\":2 "+bf.mightContain("2000999",2));
		AnalysisLogger.log("Query for \"2000\":3 "+bf.mightContain("2000999",3));
		AnalysisLogger.log("Query for \"2000\":4 "+bf.mightContain("2000999",4));
		
		AnalysisLogger.log("Query for 2000:1 "+bf.mightContain(2000,1));
		AnalysisLogger.log("Query for 2000:2 "+bf.mightContain(2000,2));
		AnalysisLogger.log("Query for 2000:3 "+bf.mightContain(2000,3));
		AnalysisLogger.log("Query for 2000:4 "+bf.mightContain(2000,4));
		
		AnalysisLogger.log("Adding \"2000\" and 2000 for 1,3,4");
		bf.add("2000999",1);
		bf.add("2000999",3);
		bf.add("2000999",4);
		
		bf.add(2000,1);
		bf.add(2000,3);
		bf.add(2000,4);
		
		AnalysisLogger.log("Query for \"2000\":1 "+bf.mightContain("2000999",1));
		AnalysisLogger.log("Query for \"2000\":2 "+bf.mightContain("2000999",2));
		AnalysisLogger.log("Query for \"2000\":3 "+bf.mightContain("2000999",3));
		AnalysisLogger.log("Query for \"2000\":4 "+bf.mightContain("2000999",4));
		
		AnalysisLogger.log("Query for 2000:1 "+bf.mightContain(2000,1));
		AnalysisLogger.log("Query for 2000:2 "+bf.mightContain(2000,2));
		AnalysisLogger.log("Query for 2000:3 "+bf.mightContain(2000,3));
		AnalysisLogger.log("Query for 2000:4 "+bf.mightContain(2000,4));

		AnalysisLogger.log("\nPerformance tests:");
		int loops = 10000000;
		long start  = System.currentTimeMillis();
		for (int i = 0; i<loops;i++)
		{
			bf.add(2000+i,1);
		}
		AnalysisLogger.log("Total int add " + (System.currentTimeMillis() - start) + "[ms]");
		// Milliseconds divided by loops*1e-6 gives nanoseconds per call. With 10,000,000 loops the
		// divisor is 10, so 500 ms becomes 50 ns.
		AnalysisLogger.log("Average int add "+(System.currentTimeMillis()-start)/(loops*1e-6)+"[ns]");
		
		start = System.currentTimeMillis();
		// Times building the strings alone so that this cost can be subtracted from the String
		// lookup timing below.
		for (int i = 0; i<loops;i++)
		{
			String s = "2001999"+i;
		}
		long totalPrep =System.currentTimeMillis() - start;

		start = System.currentTimeMillis();
		for (int i = 0; i<loops;i++)
		{
			String str = "2000999"+i;
			bf.mightContain(str, i%32);
		}
		AnalysisLogger.log("Average String mightContain "+(System.currentTimeMillis()-start-totalPrep)/(loops*1e-6)+"[ns]");

		start = System.currentTimeMillis();
		for (int i = 0; i<loops;i++)
		{
			bf.mightContain(2000+i,i%32);
		}
		AnalysisLogger.log("Average int mightContain "+(System.currentTimeMillis()-start)/(loops*1e-6)+"[ns]");

		start = System.currentTimeMillis();
		for (int i = 0; i<loops;i++)
		{
			bf.mightContain((long)bloomLength+i,i%32);
		}
		AnalysisLogger.log("Average long mightContain "+(System.currentTimeMillis()-start)/(loops*1e-6)+"[ns]");

		AnalysisLogger.log("density = "+bf.calculateDensity()*100+"%");

		start = System.currentTimeMillis();
		bf.calculateCorrelations(1, 2);
		AnalysisLogger.log("one pair correlations "+ (System.currentTimeMillis() - start)+"[ms]");
		start = System.currentTimeMillis();
		bf.calculateCorrelations();
		AnalysisLogger.log("all pair correlations "+ (System.currentTimeMillis() - start)+"[ms]");		
	}
}
