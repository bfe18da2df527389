package de.priritor;

/**
 * MD4 message digest (NTLM hashes), as jcifs provides it.
 */
public class MD4 extends jcifs.util.MD4 {
}
