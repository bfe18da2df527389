package de.priritor;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * Utility class provides public and private (de)encryption, and public/private
 * key loading. The key loading functions accept DER encoded keys
 * (X.509 for public keys, PKCS8 for private keys).
 */
public class RSATool {
    /* some hardcoded constants */
    static final String KEY_SPEC = "RSA"; // keys are RSA
    static final String CIPHER_SPEC = "RSA/ECB/PKCS1PADDING"; // we only use PKCS#1 padding

    /* keys need to come to us one way or another */
    BigInteger modulus;
    BigInteger public_exponent;
    BigInteger private_exponent;

    /* generated out of the BigIntegers, lazily */
    PublicKey public_key;
    PrivateKey private_key;

    static final int MAXLEN = 8192;

    /**
     * Reads up to MAXLEN bytes of key material from the stream, or returns null on a read error.
     */
    byte[] readKeyFromInputStream(InputStream is) {
        byte[] readbuffer = new byte[MAXLEN];
        int bytesread = 0;
        DataInputStream dis;
        byte[] keybuffer;

        /* read the key in */
        try {
            dis = new DataInputStream(is);

            while (bytesread < MAXLEN) {
                int thisread;

                thisread = dis.read(readbuffer, bytesread, MAXLEN - bytesread);

                if (thisread < 0) {
                    break;
                }

                bytesread += thisread;
            }

            dis.close();
        }
        catch (IOException e) { // failed to read the whole thing, key-read problem
            try {
                is.close();
            }
            catch (IOException ce) {
                // nothing more to do, the read already failed
            }

            return (null);
        }

        /* turn that into a properly sized array */
        keybuffer = new byte[bytesread];
        System.arraycopy(readbuffer, 0, keybuffer, 0, bytesread);

        Log.getLog().debug("read " + bytesread + " bytes of keying material");

        return (keybuffer);
    }

    /* Initialize the public key from a DER encoded input stream. */
    public boolean loadPublicKeyFromDERInputStream(InputStream is) {
        byte[] keybuffer;
        X509EncodedKeySpec pkspec;
        KeyFactory kfact;

        keybuffer = readKeyFromInputStream(is);

        if (keybuffer == null) {
            return (false);
        }

        /* make a key out of it */
        try {
            pkspec = new X509EncodedKeySpec(keybuffer);
            kfact = KeyFactory.getInstance(KEY_SPEC);
            public_key = kfact.generatePublic(pkspec);
        }
        catch (NoSuchAlgorithmException e) {
            Log.getLog().error("failed to load public key, no such algorithm");

            return (false);
        }
        catch (InvalidKeySpecException e) {
            Log.getLog().error("failed to load public key, invalid key spec");

            return (false);
        }

        return (true);
    }

    /* Initialize the private key from a DER encoded input stream. */
    public boolean loadPrivateKeyFromDERInputStream(InputStream is) {
        byte[] keybuffer;
        PKCS8EncodedKeySpec pkspec;
        KeyFactory kfact;

        /* read key */
        keybuffer = readKeyFromInputStream(is);

        if (keybuffer == null) {
            return (false);
        }

        /* make a key out of it */
        try {
            pkspec = new PKCS8EncodedKeySpec(keybuffer);
            kfact = KeyFactory.getInstance(KEY_SPEC);
            private_key = kfact.generatePrivate(pkspec);
        }
        catch (NoSuchAlgorithmException e) {
            Log.getLog().error("failed to load public key, no such algorithm");

            return (false);
        }
        catch (InvalidKeySpecException e) {
            Log.getLog().error("failed to load public key, invalid key spec");

            return (false);
        }

        return (true);
    }

    public void setModulus(BigInteger modulus) {
        this.modulus = modulus;
        public_key = null; // need to regenerate key
        private_key = null; // need to regenerate key
    }

    public void setPublicExponent(BigInteger public_exponent) {
        this.public_exponent = public_exponent;
        public_key = null; // need to regenerate key
    }

    public void setPrivateExponent(BigInteger private_exponent) {
        this.private_exponent = private_exponent;
        private_key = null; // need to regenerate key
    }

    /**
     * Generate the public key if neccessary, then return it.
     */
    public PublicKey getPublicKey() {
        genPublicKey();

        return (public_key);
    }

    /**
     * Generate the private key if neccessary, then return it.
     */
    public PrivateKey getPrivateKey() {
        genPrivateKey();

        return (private_key);
    }

    /**
     * Generate a public key out of the modulus/exponent pair, but lazily.
     */
    private void genPublicKey() {
        RSAPublicKeySpec pspec;

        /* done already? Return the key directly */
        if (public_key != null) {
            return;
        }

        /* not done previously, make it happen */
        pspec = new RSAPublicKeySpec(modulus, public_exponent);

        try {
            public_key = KeyFactory.getInstance(KEY_SPEC).generatePublic(pspec);
        }
        catch (InvalidKeySpecException e) {
            java.lang.System.err.println("invalid public key specification");

            return;
        }
        catch (NoSuchAlgorithmException e) {
            java.lang.System.err.println("no such algorithm RSA?!");
        }
    }

    /**
     * Generate a private key out of the modulus/exponent pair, lazily.
     */
    private void genPrivateKey() {
        RSAPrivateKeySpec priv_spec;

        /* done already? Return the key directly */
        if (private_key != null) {
            return;
        }

        /* not done previously, make it happen */
        priv_spec = new RSAPrivateKeySpec(modulus, private_exponent);

        try {
            private_key = KeyFactory.getInstance(KEY_SPEC).generatePrivate(priv_spec);
        }
        catch (InvalidKeySpecException e) {
            e.printStackTrace();

            return;
        }
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace();

            return;
        }
    }

    /**
     * Encrypt data with the public key, generating it if neccessary.
     */
    public byte[] encrypt(byte[] cleartext) {
        genPublicKey();

        try {
            /* no public key, so we can't encrypt */
            if (public_key == null) {
                return (null);
            }

            /* public key set, go ahead */
            Cipher cipher = Cipher.getInstance(CIPHER_SPEC);

            cipher.init(Cipher.ENCRYPT_MODE, public_key);

            return (cipher.doFinal(cleartext));
        }
        catch (GeneralSecurityException gse) {
            gse.printStackTrace();
        }

        return (null);
    }

    /**
     * Decrypt data using the private key, generating it if neccessary.
     */
    public byte[] decrypt(byte[] ciphertext) {
        genPrivateKey();

        try {
            if (private_key == null) { // no private key, can't decrypt
                return (null);
            }

            Cipher mccipher = Cipher.getInstance(CIPHER_SPEC);

            mccipher.init(Cipher.DECRYPT_MODE, private_key);

            return (mccipher.doFinal(ciphertext));
        }
        catch (GeneralSecurityException gse) {
            gse.printStackTrace();
        }

        return (null);
    }
}
