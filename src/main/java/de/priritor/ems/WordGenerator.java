/*
 * Produces reproducible eight-letter lowercase words from a seeded Random, so a given seed and
 * position always yield the same word.
 */
package de.priritor.ems;

import java.util.Random;

public class WordGenerator {
    public static final long SEED_FREEDOM = 117774704;
    public static final long SEED_FREEDOMv6 = 67573622;
    public static final long SEED_CGI_FREEDOM = 118562819;
    
    static final int NUMWORDS = 3;
    static final int WORDLENGTH = 8;
    static final long SEED = SEED_FREEDOM;
    public static final int TOTALWORDS = 10000;    

    Random rg = null;
    int lastpos = -1;
    long seed;

    public WordGenerator() {
        this(0);
    }
    public WordGenerator(final long seed) {
        super();
        this.seed = seed;
        rg = new Random(this.seed);        
    }
    public String nextWord() {
        final char[] w = new char[WORDLENGTH];
        for (int c=0;c<WORDLENGTH;c++) {
            w[c] = (char) ('a' + rg.nextInt(26));
        }
        return new String(w);
    }
    public void startWith0() {
        lastpos = -1;
        rg.setSeed(seed);
    }
    /**
     * Reseeds whenever lastpos is negative or not behind pos, then draws and discards pos words
     * before returning the next; from a reseed, word(2) consumes 24 letters.
     */
    public String word(final int pos) {
        int seek = pos;
        if (lastpos<0||lastpos>=seek) {
            rg.setSeed(seed);
        }
        else {
            seek -= lastpos+1; 
        }
        while(seek>0) {
            seek--;
            nextWord();
        }
        return nextWord();
    }
    /**
     * Positions come from an unseeded Random, so the three words differ between calls, yet each is
     * reproducible from its position in 0 to 9999.
     */
    public String[] getSomeWords() {
        final Random rand = new Random();
        final String[] s = new String[NUMWORDS];
        for (int i = 0;i < NUMWORDS;i++) {
            s[i] = word(rand.nextInt(TOTALWORDS));
        }
        return s;
    }
}
