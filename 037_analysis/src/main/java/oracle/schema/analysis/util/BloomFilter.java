/*
 * Declares a Bloom filter contract with overloads for long, int and String values. A value is
 * added under a set number, and it can be tested against one set, against all sets at once, or
 * against a mask of long words, in the matchMember and matchMemberHits forms. Size queries and
 * statistics over the sets sit alongside: counts, collisions, density and correlations.
 */
package oracle.schema.analysis.util;

import java.util.ArrayList;

/**
 * A Bloom filter whose slots hold one flag bit per tracked set (numbered from 1), so one lookup
 * tells which sets might contain a value.
 */
public interface BloomFilter {
	int bloomLength();

	int bloomWords();

	double calculateDensity();

	long calculateCount(int bit);

	long[] calculateCounts();

	long getCollisions(int bit);

	double calculateCorrelations(int from, int to);

	void calculateCorrelations();

	void add(long el,int bit);

	boolean mightContain(long el,int bit);

	long[] matchMember(long el,long mask[]);

	long[] mightContain(long el);

	void add(int el,int bit);

	boolean mightContain(int el,int bit);

	long[] matchMember(int el,long mask[]);

	long[] mightContain(int el);

	void add(String el,int bit);

	void add(String el[], int bit, int numel);

	void add(ArrayList<String> el,int bit);

	boolean mightContain(String el,int bit);

	long[] matchMember(String el,long mask[]);

	long[] mightContain(String el);

	int getMaxBits();

	void setMaxBits(int maxBits);

	long bloomMemSize();

	long[] matchMemberHits(long el, long[] mask);

	long[] matchMemberHits(int el, long[] mask);

	long[] matchMemberHits(String el, long[] mask);

	long[] matchMemberHits(long el, long[] mask, int pos);

	long[] matchMemberHits(int el, long[] mask, int pos);

	long[] matchMemberHits(String el, long[] mask, int pos);

	long[] markBit(long[] x, int bit);
}
