/*
 * Keeps a fixed table of slots, each a run of `words` 64-bit longs, where a key (long, int or
 * String) hashes to one slot and a 1-based bit number marks which of up to maxBits categories the
 * key was added under. add sets that bit or, if it is already set, counts a collision for the bit.
 * mightContain tests one bit, or returns a copy of the whole slot that firstBitLocation can scan
 * for set bits. The calculate methods scan every slot to report how full the table is, how many
 * adds each bit received and how often one bit appears alongside another. The table size is fixed
 * at construction, and no method clears bits.
 */
package oracle.schema.analysis.util;

import oracle.schema.analysis.log.AnalysisLogger;

/**
 * Bloom filter that keeps, for every hashed slot, a mask of up to maxBits bits
 * spread over 64-bit words.
 */
public class DoubleBloomFilter { 

    /**
     * All slots laid end to end: slot s occupies indexes s*words through s*words+words-1.
     */
    private long bloom[];
    /**
     * Indexed by 1-based bit; counts adds that found their bit already set, so index 0 is not used
     * by bits 1..maxBits.
     */
    private int collisions[];
    private int maxBits;
    /**
     * Filled only by calculateCorrelations(); indexed by 0-based bit positions, where [from][to]
     * holds the share of slots with from set that also have to set.
     */
    private double correlation[][];
    
    /**
     * Longs per slot, which is maxBits rounded up to whole 64-bit words: 96 bits give (95)/64+1 =
     * 2, and 64 bits give 1.
     */
    private int words;
    private final static int wordSizeBits = 64;
    
    /**
     * Slot counts the sized constructor chooses from; each entry is roughly double the one before.
     */
    static final int prime[] = {                                         
	5,	                    11,	                    23,	                    47,	                    97, //4
	199,	                409,                    823,                    1741,                    3469, //9
	6949,                    14033,                    28411,                    57557,                    116731, //14
	236897,                    480881,                    976369,                    1982627,                    4026031, //19
	8175383,                    16601593,                    33712729,                    68460391,                    139022417,//24 
        282312799,		573292817,            	1164186217,	
                                    };                                                       
    
    
    public DoubleBloomFilter(int bits, long size) {
        setMaxBits(bits);
        words = (getMaxBits() - 1)/wordSizeBits + 1;
        
        // maxBits+1 entries so that bits 1..maxBits index it directly.
        collisions = new int[getMaxBits() + 1];
        correlation = new double[getMaxBits()][getMaxBits()];
        
        int id = 0;
        // Stops at the first entry above size*10, or at the last entry if none is; e.g. size 100
        // passes 5 through 823 and stops at 1741 slots, so 96 bits allocate 3482 longs.
        for (id = 0; id < prime.length - 1 && prime[id] <= size*10;  id++);
        bloom = new long[prime[id] * words];
    }
    
    public DoubleBloomFilter(int bits) {
        setMaxBits(bits);
        words = (getMaxBits() - 1)/wordSizeBits + 1;
        
        collisions = new int[getMaxBits() + 1];
        correlation = new double[getMaxBits()][getMaxBits()];
        
        // Fixed slot count regardless of expected size; with two words per slot this allocates
        // almost 100 million longs.
        bloom = new long[49979687 * words];
    }
    
    // returns the bit location starting with 0
    public static int  firstBitLocation(long mask[]) {
        // Scanning after position 0 means the result is the lowest set 1-based bit, or -1.
        return firstBitLocation(mask, 0);
    }
    
    // returns the bit location starting with from
    public static int  firstBitLocation(long mask[], int from) {
        long t = 1;
        int bit = from + 1;
        from++;
        // Moves to the 1-based bit after from and sets t to its mask; for from=63 the shift
        // distance is -1, which Java masks to 63, selecting bit 64, the top bit of word 0.
        t <<= (from % wordSizeBits - 1);
            
        // bit is 1-based, so (bit-1)/64 picks the word; t is reset to 1 once it shifts past bit
        // 63, just as the scan moves on to the next word.
        for (; bit < mask.length * wordSizeBits; bit++) {
            if ((mask[(bit - 1) / wordSizeBits] & t) != 0)
                return bit;
            t <<= 1;
            if (t == 0) {
                t = 1;
            }
        }
        return -1;
    }

    public int  bloomLength() {
        // Number of slots, not of longs.
        return bloom.length / words;
    }
    
    public int bloomWords() {
        return words;
    }
    
    public double calculateDensity() {
        int cnt = 0;
        for (int loc = 0; loc < bloom.length; loc += words) {
            for (int i = 0; i < words; i++) {
                if (bloom[loc + i] != 0) {
                    cnt++;
                    break;
                }
            }
        }        
        // Fraction of slots with at least one bit set; e.g. 3 non-empty slots out of 1741 give
        // about 0.0017.
        return cnt * 1.0 / (bloom.length / words);
    }
    
    public long calculateCount(int bit) {        
        int cnt = 0;
        // Takes a 1-based bit; for bit 64 the shift distance -1 is masked to 63, which matches
        // add's (bit-1)%64.
        long mask = 1L << (bit % wordSizeBits - 1);
        int loc = (bit - 1) / wordSizeBits;
        for (; loc < bloom.length; loc += words) {
            if ((bloom[loc] & mask) != 0) {
                cnt ++;
            }
        }
        // Each add for this bit either set it in a slot or bumped collisions, so the sum equals
        // the number of add calls made with this bit.
        return cnt + getCollisions(bit);
    }
    
    /**
     * The result is indexed by 1-based bit with index 0 left at 0, and unlike calculateCount it
     * leaves out collisions.
     */
    public long[] calculateCounts() {
        long cnt[] = new long[getMaxBits() + 1];
        for (int loc = 0; loc < bloom.length; loc += words) {
            int offset;
            // Skips empty slots before walking every bit of them.
            for (offset = 0; offset < words && bloom[loc + offset] == 0; offset++);
            if (offset == words) continue;    // zero field
            long mask = 1;
            offset = 0;            
            // Walks bits 1..maxBits with a mask that moves to the next word of the slot after
            // every 64 bits.
            for (int bit = 1; bit <= getMaxBits(); bit++) {
                if ((bloom[loc + offset] & mask) != 0) cnt[bit]++;
                mask <<= 1;
                if (mask == 0) {
                    mask = 1;
                    offset++;
                }
            }
        }
        return cnt;
    }

    public long  getCollisions(int bit) {
        return  collisions[bit];
    }
    
    /**
     * Takes 0-based positions, so position p is bit p%64 of word p/64 and matches add's bit p+1.
     * Returns the share of slots holding from that also hold to: e.g. 4 slots with from, 3 of them
     * with to, give 0.75. Returns 0.0 when from is never set.
     */
    public double  calculateCorrelations(int from, int to) {
        long maskFrom = 1L << (from % wordSizeBits);
        long maskTo = 1L << (to % wordSizeBits);
        int cntFrom = 0, cntFromTo = 0;
        int offsetFrom = from/wordSizeBits, offsetTo = to/wordSizeBits;
        for (int loc = 0; loc < bloom.length; loc += words) {            
            if ((bloom[loc + offsetFrom] & maskFrom) != 0) {
                cntFrom++;
                if ((bloom[loc + offsetTo] & maskTo) != 0) {
                    cntFromTo++;
                }
            }            
        }
        return cntFrom > 0 ? cntFromTo * 1.0 / cntFrom : 0.0;
    }

    /**
     * Computes every pair in one pass over the slots, testing all to positions only where from is
     * set, so the worst-case cost is slots times maxBits squared; entries whose from is never set
     * keep their previous value.
     */
    public void calculateCorrelations() {
        int cntFrom[] = new int[getMaxBits() + 1];
        int cntFromTo[][] = new int[getMaxBits() + 1][getMaxBits() + 1];
        for (int loc = 0; loc < bloom.length; loc += words) {            
            for (int from = 0; from < getMaxBits(); from++) {                
                long maskFrom = 1L << (from % wordSizeBits);
                int offsetFrom = from/wordSizeBits;

                if ((bloom[loc + offsetFrom] & maskFrom) != 0) {
                    cntFrom[from]++;
                    for (int to = 0; to < getMaxBits(); to++) {
                        long maskTo = 1L << (to % wordSizeBits);
                        int offsetTo = to/wordSizeBits;
                        if ((bloom[loc + offsetTo] & maskTo) != 0) {
                            cntFromTo[from][to]++;
                        }
                    }
                }            
            }
        }
        for (int from = 0; from < getMaxBits(); from++) {
            for (int to = 0; to < getMaxBits(); to++) {
                if (cntFrom[from] > 0) {

                    correlation[from][to] = cntFromTo[from][to] * 1.0 / cntFrom[from];
                }
            }
        }
    }
    
    private int hashFunction(long num) {
        // XOR folds the high and low 32 bits together; e.g. 0x100000002 folds to 3, which with
        // 1741 slots and 2 words lands at index 6.
        int hash = ((int)(num >> 32)) ^ ((int) num);
        hash = Integer.hashCode(hash) % (bloom.length/words);
        // The remainder's magnitude is below the slot count, so negating it cannot overflow.
        if (hash < 0) hash = -hash;
        // Scaling by words turns the slot number into the index of the slot's first long.
        return hash * words;
    }
    
    /**
     * Bit is 1-based, from 1 to maxBits: bit b is bit (b-1)%64 of word (b-1)/64 in the slot, e.g.
     * bit 70 is bit 5 of word 1. A repeat add, whether of the same key or of another key sharing
     * the slot, leaves the bit as it is and is counted in collisions instead.
     */
    public void add(long num, int bit) {
        int loc = hashFunction(num);
        long mask = 1L << ((bit - 1) % wordSizeBits);
        int offset = (bit - 1)/wordSizeBits;
        if ((bloom[loc + offset] & mask) != 0) {
            collisions[bit]++;
        } else bloom[loc + offset] |= mask;
    }
        
    /**
     * False means no key in this slot was added with the bit; true can come from a different key
     * that hashed to the same slot.
     */
    public boolean mightContain(long num, int bit) {
        int loc = hashFunction(num);
        long mask = 1L << ((bit - 1) % wordSizeBits);
        int offset = (bit - 1)/wordSizeBits;
        return (bloom[loc + offset] & mask) != 0;        
    }   
    
    /**
     * ANDs the slot into the caller's array in place and returns that same array, which needs at
     * least words elements; chaining it over several keys keeps only the bits all of them share.
     */
    public long[] matchMember(long num, long mask[]) {
        int loc = hashFunction(num);
        for (int offset = 0; offset < words; offset++) {
            mask[offset] &= bloom[loc + offset];
        }
        return mask;
    }  
    
    /**
     * Returns a copy of the slot, so the caller can change it without touching the table;
     * firstBitLocation takes this array as its input.
     */
    public long[] mightContain(long num) {
        int loc = hashFunction(num);        
        return java.util.Arrays.copyOfRange(bloom, loc, loc + words);
    }
        
    private int hashFunction(int num) {
        // Integer.hashCode returns the int itself, so consecutive ints fall into consecutive
        // slots; e.g. 2000 with 1741 slots goes to slot 259.
        int hash = Integer.hashCode(num) % (bloom.length/words);
        if (hash < 0) hash = -hash;
        return hash * words;
    }
    
    public void add(int num, int bit) {
        int loc = hashFunction(num);
        long mask = 1L << ((bit - 1) % wordSizeBits);
        int offset = (bit - 1)/wordSizeBits;
        if ((bloom[loc + offset] & mask) != 0) {
            collisions[bit]++;
        } else bloom[loc + offset] |= mask;
    }
        
    public boolean mightContain(int num, int bit) {
        int loc = hashFunction(num);
        long mask = 1L << ((bit - 1) % wordSizeBits);
        int offset = (bit - 1)/wordSizeBits;
        return (bloom[loc + offset] & mask) != 0;        
    }   
    
    public long[] matchMember(int num, long mask[]) {
        int loc = hashFunction(num);
        for (int offset = 0; offset < words; offset++) {
            mask[offset] &= bloom[loc + offset];
        }
        return mask;
    }    
    
    public long[] mightContain(int num) {
        int loc = hashFunction(num);        
        return java.util.Arrays.copyOfRange(bloom, loc, loc + words);
    }
    
    private int hashFunction(String str) {
        // String.hashCode is reduced modulo the slot count while still an int and only then
        // widened; a negative remainder is flipped as for numbers.
        long hash = str.hashCode() % (bloom.length/words);
        if (hash < 0) hash = -hash;
        return (int) hash * words;
    }
    
    /**
     * Same bit layout and collision counting as the numeric overloads; only the hash differs.
     */
    public void add(String str, int bit) {
        int loc = hashFunction(str);
        long mask = 1L << ((bit - 1) % wordSizeBits);
        int offset = (bit - 1)/wordSizeBits;
        if ((bloom[loc + offset] & mask) != 0) {
            collisions[bit]++;
        } else bloom[loc + offset] |= mask;
    }
        
    public boolean mightContain(String str, int bit) {
        int loc = hashFunction(str);
        long mask = 1L << ((bit - 1) % wordSizeBits);
        int offset = (bit - 1)/wordSizeBits;
        return (bloom[loc + offset] & mask) != 0;        
    }   
    
    public long[] matchMember(String str, long mask[]) {
        int loc = hashFunction(str);
        for (int offset = 0; offset < words; offset++) {
            mask[offset] &= bloom[loc + offset];
        }
        return mask;
    }    
    
    public long[] mightContain(String str) {
        int loc = hashFunction(str);        
        return java.util.Arrays.copyOfRange(bloom, loc, loc + words);
    }

    public static void main(String[] args) {        
        
        // Runs functional checks and then timing loops against a BloomFilterImpl of 96 bits,
        // logging the results without asserting them.
        BloomFilter bf = new BloomFilterImpl(96);
        int bloomLength = bf.bloomLength();

        AnalysisLogger.log("\nFunctional tests:");
        AnalysisLogger.log("Query for \"2000\":1 " + bf.mightContain("2000999", 1));
        AnalysisLogger.log("Query for \"2000\":2 " + bf.mightContain("2000999", 2));
        AnalysisLogger.log("Query for \"2000\":3 " + bf.mightContain("2000999", 3));
        AnalysisLogger.log("Query for \"2000\":4 " + bf.mightContain("2000999", 4));
        AnalysisLogger.log("Query for \"2000\":70 " + bf.mightContain("2000999", 70));
        AnalysisLogger.log("Query for 2000:1 " + bf.mightContain(2000, 1));
        AnalysisLogger.log("Query for 2000:2 " + bf.mightContain(2000, 2));
        AnalysisLogger.log("Query for 2000:3 " + bf.mightContain(2000, 3));
        AnalysisLogger.log("Query for 2000:4 " + bf.mightContain(2000, 4));
        AnalysisLogger.log("Adding \"2000\" and 2000 for 1,3,4");
        bf.add("2000999", 1);
        bf.add("2000999", 3);
        bf.add("2000999", 4);
        bf.add("2000999", 70);
        bf.add(2000, 1);
        bf.add(2000, 3);
        bf.add(2000, 4);
        bf.add(2005, 75);
        AnalysisLogger.log("Query for \"2000\":1 " + bf.mightContain("2000999", 1));
        AnalysisLogger.log("Query for \"2000\":2 " + bf.mightContain("2000999", 2));
        AnalysisLogger.log("Query for \"2000\":3 " + bf.mightContain("2000999", 3));
        AnalysisLogger.log("Query for \"2000\":4 " + bf.mightContain("2000999", 4));
        AnalysisLogger.log("Query for \"2000\":70 " + bf.mightContain("2000999", 70));
        AnalysisLogger.log("Query for 2000:1 " + bf.mightContain(2000, 1));
        AnalysisLogger.log("Query for 2000:2 " + bf.mightContain(2000, 2));
        AnalysisLogger.log("Query for 2000:3 " + bf.mightContain(2000, 3));
        AnalysisLogger.log("Query for 2000:4 " + bf.mightContain(2000, 4));
        AnalysisLogger.log("Query for 2005 " + BloomFilterImpl.firstBitLocation(bf.mightContain(2005)));

       AnalysisLogger.log("\nPerformance tests:");
        int loops = 10000000;
        long start = System.currentTimeMillis();
        for (int i = 0; i < loops; i++) {
            bf.add(2000 + i, 1);
        }
        AnalysisLogger.log("Total int add " + (System.currentTimeMillis() - start) + "[ms]");
        // Milliseconds divided by loops*0.000001 give nanoseconds per call; e.g. 200 ms over
        // 10,000,000 loops reports 20 ns.
        AnalysisLogger.log("Average int add "+(System.currentTimeMillis() - start)/(loops*0.000001)+"[ns]");
        
        start = System.currentTimeMillis();
        // Times string building alone so that its cost can be subtracted from the String lookup
        // timing below.
        for (int i = 0; i < loops; i++) {
            String s = "2001999" + i;
        }
        long totalPrep = System.currentTimeMillis() - start;
        start = System.currentTimeMillis();
        for (int i = 0; i < loops; i++) {
            String str = "2000999" + i;
             bf.mightContain(str, i % 32);
        }
        AnalysisLogger.log("Average String mightContain "+(System.currentTimeMillis() - start - totalPrep)/(loops*0.000001)+"[ns]");
        
        start = System.currentTimeMillis();
        for (int i = 0; i < loops; i++) {
             bf.mightContain(2000 + i, i % 32);
        }        
        AnalysisLogger.log("Average int mightContain "+(System.currentTimeMillis() - start)/(loops*0.000001)+"[ns]");

        start = System.currentTimeMillis();
        for (int i = 0; i < loops; i++) {
             bf.mightContain((long) bloomLength + i, i % 32);
        }
        AnalysisLogger.log("Average long mightContain "+(System.currentTimeMillis() - start)/(loops*0.000001)+"[ns]");
                
        System.out.printf("density = %6.2f%%\n", bf.calculateDensity() * 100);

        start = System.currentTimeMillis();
        bf.calculateCorrelations(1, 2);         
        AnalysisLogger.log("one pair correlations " + (System.currentTimeMillis() - start) + "[ms]");

        start = System.currentTimeMillis();
        bf.calculateCorrelations();         
        AnalysisLogger.log("all pair correlations " + (System.currentTimeMillis() - start) + "[ms]");
        
    }
         /**
         * @return the maxBits
         */
        public int getMaxBits() {
            return maxBits;
        }

        /**
         * @param maxBits the maxBits to set
         */
        public void setMaxBits(int maxBits) {
            this.maxBits = maxBits;
        }
    

}
