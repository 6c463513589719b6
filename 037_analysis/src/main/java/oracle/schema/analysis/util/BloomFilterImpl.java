/*
 * Keeps a table of slots, each words longs wide, where a slot is a bit mask over maxBits bits; add
 * hashes a long, int or String key to a slot and sets one bit there, counting a collision when
 * that bit is already set. Lookups hash the same way: mightContain tests one bit or copies the
 * whole slot, and matchMember ANDs the slot into a caller's mask. The calculate methods scan every
 * slot to count bits, measure how full the table is, or derive conditional frequencies between
 * bits. The slot count is fixed at construction, and hashing, bloomLength and density all divide
 * by bloom.length/words.
 */
package oracle.schema.analysis.util;

import java.util.ArrayList;
import java.util.Arrays;

import oracle.schema.analysis.log.AnalysisLogger;

/*
 * Bloom filter with n bits
 */
public class BloomFilterImpl implements BloomFilter {
	/**
	 * Slot s occupies bloom[s*words] through bloom[s*words+words-1], and slots are laid out back
	 * to back.
	 */
	private long bloom[];//long offer more density in less space.
	/**
	 * Indexed by bit number and sized maxBits+1 so that bit maxBits is a valid index.
	 */
	private int collisions[]; //collisions per bit
	private int maxBits;
	private double correlation[][];
	/**
	 * Example: 64 bits need 1 word, 65 need 2.
	 */
	private int words; //No of 64 bits word (1..n) for each bit mask
	
	final private static int wordSizeBits=64;
	//Table sizes (primes), chosen by the expected number of items
	final static  int[] prime={
		5,
		11,
		23,
		47,
		97,
		199,
		409,
		823,
		1741,
		3469,
		6949,
		14033,

		28411,
		57557,
		116731,
		236897,
		480881,
		976369,
		1500007,
		1982627,
		3000017,
		4026031,
		6000011,
		8175383,
		12000017,
		16601593,
		24000001,
		33712729,
		48000013,
		68460391,
		100000007,
		139022417,
		220000013,
		282312799,
		430000013,
		573292817,
		860000023,
		1164186217,
	};
	
	public BloomFilterImpl(int nobits){
		this.setMaxBits(nobits);
		this.words=(getMaxBits()-1)/wordSizeBits+1;
		collisions=new int[getMaxBits()+1];
		correlation=new double[getMaxBits()][getMaxBits()];
		bloom=new long[49979687*words];
	}
	/*Construct bloom filter sized for the expected number of items*/
	public BloomFilterImpl(int nobits, long size){
		this.setMaxBits(nobits);
		this.words=(getMaxBits()-1)/wordSizeBits+1;
		collisions=new int[getMaxBits()+1];
		correlation=new double[getMaxBits()][getMaxBits()];
		// pick the first prime above ten times the size that still fits into an array
		int id=0;
		// Example: size 100 and words 1 stop at 1741, the first prime above 1000.
		for(id=0; id < prime.length-1 && prime[id]<=size*10 && (long)prime[id]*words < 2147483642; id++);
		// Stepping back picks the previous prime, which passed the size check in the loop.
		if((long)prime[id]*words >= 2147483642){
			id--;
			AnalysisLogger.log("Reached index limits (words="+words+", size="+size+") - results may be less accurate.");
		}
		bloom=new long[prime[id]*words];
	}
	
	public static int firstBitLocation(long mask[]){
		return nextBitLocation(mask,0);
	}
	public static int nextBitLocation(long mask[],int bit){
		// Bits are numbered from 1, with bit b at position (b-1) mod 64 of word (b-1)/64. Example:
		// mask {4} gives firstBitLocation 3, and -1 means no set bit remains.
		long t=1L;
		bit++;
		t=t<<((bit % wordSizeBits)-1);
		for(;bit<mask.length*wordSizeBits;bit++){
			if( (mask[(bit-1)/wordSizeBits] & t) !=0){
				return bit;
			}
			t=t<<1;
			// Shifting past position 63 yields 0, which restarts the mask at position 0 of the
			// next word.
			if (t==0) t=1;
		}
		return -1;
	}
	
	@Override
	public int bloomLength(){
		return bloom.length/words;
	}

	@Override
	public int bloomWords(){
		return words;
	}
	
	@Override
	public double calculateDensity(){
		// A slot counts once if any of its words is nonzero.
		int cnt=0;
		for (int loc=0;loc<bloom.length;loc+=words){
			for(int i=0;i<words;i++)
				if(bloom[loc+i]!=0){
					cnt++;
					break;
				}
		}
		// The numerator counts slots and the denominator is the slot count, bloom.length/words.
		return cnt*1.0/(bloom.length/words);
	}
	
	@Override
	public long calculateCount(int bit){
		// Each add call for this bit is counted exactly once: the first set is found by the scan
		// and every later one sits in collisions.
		int cnt=0;
		long mask=1L<<((bit % wordSizeBits)-1);
		for (int loc=(bit-1)/wordSizeBits;loc<bloom.length;loc+=words){ //move to the bit's word
			if((bloom[loc] & mask)!=0){
				cnt++;
			}	
		}
		return cnt+getCollisions(bit);
	}
	/**
	 * count items faster
	 */
	@Override
	public long[] calculateCounts(){
		// Result is indexed by bit number from 1, index 0 unused; unlike calculateCount it adds no
		// collisions, so it counts slots.
		long[] cnt=new long[getMaxBits()+1];
		for (int loc=0;loc<bloom.length;loc+=words){
			int offset;
			for(offset=0;offset<words;offset++){
				if(bloom[loc+offset]!=0)
					break;
			}
			if(offset!=words){ //optimization - bypass calculation if all the bits are 0
				long mask=1L;
				offset=0;
				for (int bit=1;bit<=getMaxBits();bit++){
					if( (bloom[loc+offset] & mask) !=0L){
						cnt[bit]++;
					}
					mask<<=1;
					if (mask==0L){
						mask=1L;
						offset++;
					}
				}
			}
		}
		return cnt;
	}
	
	@Override
	public long getCollisions(int bit){
		return collisions[bit];
	}
	
	
	/**
	 * P(to|from)
	 */
	@Override
	public double calculateCorrelations(int from, int to){
		// Here from and to are positions counted from 0: position p is bit p mod 64 of word p/64.
		// Example: 10 slots with from set, 4 of them also with to, give 0.4.
		long maskFrom=1L<<((from % wordSizeBits));
		long maskTo=1L<<((to % wordSizeBits));

		int cntFrom=0; // count of items with bit "from" on
		int cntFromTo=0; // count of items with bit "from" and "to" on
		
		int offsetFrom=from/wordSizeBits;
		int offsetTo=to/wordSizeBits;
		
		for (int loc=0;loc<bloom.length;loc+=words){
			if((bloom[loc+offsetFrom] & maskFrom)!=0){
				cntFrom++;
				if((bloom[loc+offsetTo] & maskTo)!=0){
					cntFromTo++;
				}
			}
		}
		return  cntFrom>0?(cntFromTo*1.0/cntFrom):0;
	}
	/**
	 * P(to|from) for all pairs of bits
	 */
	@Override
	public void calculateCorrelations(){
		int cntFrom[]=new int[getMaxBits()+1]; // count of items with bit "from" on
		int cntFromTo[][]=new int[getMaxBits()+1][getMaxBits()+1]; // count of items with bit "from" and "to" on
		
		// Cost grows with slot count times maxBits squared.
		for (int loc=0;loc<bloom.length;loc+=words){
			for(int from=0;from<getMaxBits();from++){
				long maskFrom=1L<<((from % wordSizeBits));
				int offsetFrom=from/wordSizeBits;
				if((bloom[loc+offsetFrom] & maskFrom)!=0){
					cntFrom[from]++;
					for(int to=0;to<getMaxBits();to++){
						long maskTo=1L<<((to % wordSizeBits));
						int offsetTo=to/wordSizeBits;

						if((bloom[loc+offsetTo] & maskTo)!=0){
							cntFromTo[from][to]++;
						}
					}
				}
			}
		}
		
		for(int from=0;from<getMaxBits();from++){
			for(int to=0;to<getMaxBits();to++){
				// Rows whose from bit is never set keep their previous values, initially 0.
				if(cntFrom[from]>0)
					correlation[from][to]=cntFromTo[from][to]*1.0/cntFrom[from];	
			}
		}
	}
	
	private int hashFunction(long el){
		// XOR folds the high 32 bits into the low, so a long key equal to a small int hashes like
		// that int.
		int h=(int)(el>>32) ^ (int)el;
        h=Integer.hashCode(h);
		h=h%(bloom.length/words);
        // Negating a remainder whose magnitude is below the slot count keeps it in range; the
        // final multiply gives the slot's first index.
        if (h < 0) {
            h = -h;
        }
        return h*words;
	}
	@Override
	public void add(long el,int bit){
		int loc=hashFunction(el);
		// Java masks long shift counts to six bits, so bit b lands at position (b-1) mod 64 of
		// word (b-1)/64.
		long mask=1L<<((bit-1 % wordSizeBits));
		int offset=(bit-1)/wordSizeBits;
		// The bit may have been set by this key or by any other key that hashes to the same slot.
		if ((bloom[loc+offset]&mask)!=0){
			collisions[bit]++;
		}else {
			bloom[loc+offset]|=mask;
		}
	}
	@Override
	public boolean mightContain(long el,int bit){
		int loc=hashFunction(el);
		long mask=1L<<((bit-1 % wordSizeBits));
		int offset=(bit-1)/wordSizeBits;
		return (bloom[loc+offset]&mask)!=0;
	}
	@Override
	public long[] matchMember(long el,long mask[]){
		int loc=hashFunction(el);
		for (int offset=0;offset<words;offset++){
			mask[offset]&=bloom[loc+offset];
		}
		return mask;
	}
	@Override
	public long[] mightContain(long el){
		int loc=hashFunction(el);
		// Returns a copy, so the caller can change it without touching the table.
		return Arrays.copyOfRange(bloom, loc, loc+words);
	}
	
	private int hashFunction(int el){
        // Integer.hashCode returns its argument, so int key 5 and long key 5 share a slot.
        int h=Integer.hashCode(el);
		h=h%(bloom.length/words);
        if (h < 0) {
            h = -h;
        }
        return h*words;
	}
	@Override
	public void add(int el,int bit){
		int loc=hashFunction(el);
		long mask=1L<<((bit-1 % wordSizeBits));
		int offset=(bit-1)/wordSizeBits;
		if ((bloom[loc+offset]&mask)!=0){
			collisions[bit]++;
		}else {
			bloom[loc+offset]|=mask;
		}
	}
	@Override
	public boolean mightContain(int el,int bit){
		int loc=hashFunction(el);
		long mask=1L<<((bit-1 % wordSizeBits));
		int offset=(bit-1)/wordSizeBits;
		return (bloom[loc+offset]&mask)!=0;
	}
	@Override
	public long[] matchMember(int el,long mask[]){
		int loc=hashFunction(el);
		for (int offset=0;offset<words;offset++)
			mask[offset]&=bloom[loc+offset];
		return mask;
	}
	@Override
	public long[] mightContain(int el){
		int loc=hashFunction(el);
		return Arrays.copyOfRange(bloom, loc, loc+words);
	}
	
	private int hashFunction(String el){
		// Equal strings always share a slot, since only String.hashCode is used.
		long h=el.hashCode();
		h=h%(bloom.length/words);
        if (h < 0) {
            h = -h;
        }
        return ((int)h)*words;
	}
	@Override
	public void add(String el,int bit){
		int loc=hashFunction(el);
		long mask=1L<<((bit-1 % wordSizeBits));
		int offset=(bit-1)/wordSizeBits;
		if ((bloom[loc+offset]&mask)!=0){
			collisions[bit]++;
		}else {
			bloom[loc+offset]|=mask;
		}
	}
	@Override
	public void add(String el[], int bit, int numel){
		long mask=1L<<((bit-1 % wordSizeBits));
		int offset=(bit-1)/wordSizeBits;
		for(int i=0;i<numel;i++){
			int loc=hashFunction(el[i]);
			if ((bloom[loc+offset]&mask)!=0){
				collisions[bit]++;
			}else {
				bloom[loc+offset]|=mask;
			}
		}
	}
	@Override
	public void add(ArrayList<String> el,int bit){
		long mask=1L<<((bit-1 % wordSizeBits));
		int offset=(bit-1)/wordSizeBits;
		for(String str: el){
			int loc=hashFunction(str);
			if ((bloom[loc+offset]&mask)!=0){
				collisions[bit]++;
			}else {
				bloom[loc+offset]|=mask;
			}
		}
	}
	@Override
	public boolean mightContain(String el,int bit){
		int loc=hashFunction(el);
		long mask=1L<<((bit-1 % wordSizeBits));
		int offset=(bit-1)/wordSizeBits;
		return (bloom[loc+offset]&mask)!=0;
	}
	@Override
	public long[] matchMember(String el,long mask[]){
		int loc=hashFunction(el);
		for (int offset=0;offset<words;offset++)
			mask[offset]&=bloom[loc+offset];
		return mask;
	}
	@Override
	public long[] mightContain(String el){
		int loc=hashFunction(el);
		return Arrays.copyOfRange(bloom, loc, loc+words);
	}
	
	@Override
	public int getMaxBits(){
		return maxBits;
	}
	@Override
	public void setMaxBits(int maxBits){
		this.maxBits=maxBits;
	}
	@Override
	public long bloomMemSize(){
		// Each long takes 8 bytes.
		int nb = 8;
		return bloom.length*nb;
	}
	@Override
	public long[] matchMemberHits(long el, long[] mask) {
		return null;
	}
	@Override
	public long[] matchMemberHits(int el, long[] mask) {
		return null;
	}
	@Override
	public long[] matchMemberHits(String el, long[] mask) {
		return null;
	}
	@Override
	public long[] matchMemberHits(long el, long[] mask, int pos) {
		return null;
	}
	@Override
	public long[] matchMemberHits(int el, long[] mask, int pos) {
		return null;
	}
	@Override
	public long[] matchMemberHits(String el, long[] mask, int pos) {
		return null;
	}
	@Override
	public long[] markBit(long[] x, int bit) {
		long mask=1L<<((bit-1 % wordSizeBits));
		int offset=(bit-1)/wordSizeBits;
		x[offset] |= mask;
		return x;
	}
}
