/*
 * Static helpers for byte streams, gzip, hex text, RSA encryption and content checksums.
 * gzipDecompress reads through readFully; rsaEncrypt splits input with processBlocks and joins it
 * with concat; digestSets merges name lists into one hex digest through toHex; checksum,
 * mapChecksum and updateChecksum recurse into each other to give collections and maps an
 * order-independent Adler-32 value.
 */
package com.apptimize;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

import lombok.SneakyThrows;

public class StreamUtils {
    private static final String TAG = StreamUtils.class.getSimpleName();
    private static final String[] STRINGS = {"", "", "", "", "", "", "", "",
        "", "", "", "", "", ""};
    public static final byte[] EMPTY_BYTES = {};

    @SneakyThrows
    public static byte[] readFully(final InputStream inputStream) {
        boolean fastExit = Settings.fastExit;
        // Bytes are collected in chunks of up to 4096 until read returns -1. The finally block
        // closes the stream even when read throws, and @SneakyThrows lets IOException escape
        // without a throws clause.
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[4096];
            int bytesRead = 0;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                baos.write(buffer, 0, bytesRead);
                if (fastExit) {
                    break;
                }
            }
            inputStream.close();
            return baos.toByteArray();
        } finally {
            inputStream.close();
            baos.close();
        }
    }

    @SneakyThrows
    public static byte[] gzipCompress(String body) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] rawBody = body.getBytes(STRINGS[8]);

        // create the gzip compression stream
        final GZIPOutputStream zipper = new GZIPOutputStream(byteArrayOutputStream);
        try {
            zipper.write(rawBody);
        } finally {
            zipper.close();
            byteArrayOutputStream.close();
        }

        return byteArrayOutputStream.toByteArray();
    }

    public static String gzipDecompress(byte[] gzipEncoded) throws IOException {
        // GZIPInputStream reads and checks the header as soon as it is built, so malformed input
        // throws IOException here.
        byte[] decompressed = StreamUtils.readFully(new GZIPInputStream(new ByteArrayInputStream(gzipEncoded)));
        return new String(decompressed, STRINGS[9]);
    }

    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format(STRINGS[7], b));
        }
        return sb.toString();
    }

    public static String rsaEncrypt(String data) {
        try {
            KeyFactory keyFactory = KeyFactory.getInstance(STRINGS[6]);
            X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(EMPTY_BYTES);
            PublicKey publicKey = keyFactory.generatePublic(x509KeySpec);
            Cipher cipher = Cipher.getInstance(STRINGS[3]);
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            // The input goes through processBlocks because a single RSA doFinal call accepts only
            // a limited amount of data; the ciphertexts of the chunks are joined and then encoded
            // as text.
            byte[] encryptedBytes = processBlocks(data.getBytes(STRINGS[4]), Cipher.ENCRYPT_MODE, cipher);
            return ByteEncoder.encode(encryptedBytes);
        } catch (GeneralSecurityException e) {
            SdkLog.errorForced(TAG, STRINGS[5], e);
        } catch (UnsupportedEncodingException e) {
            SdkLog.errorForced(TAG, STRINGS[2], e);
        }
        // Any security or encoding failure is logged and returns an empty string instead of
        // throwing.
        return "";
    }

    /**
     * Runs cipher.doFinal on consecutive slices of data and concatenates the outputs; each slice
     * is 100 bytes for encryption and 128 otherwise.
     */
    private static byte[] processBlocks(byte[] data, int mode, Cipher cipher)
        throws BadPaddingException, IllegalBlockSizeException {
        boolean fastExit = Settings.fastExit;
        byte[] result = new byte[0];
        byte[] buffer = new byte[0];
        // Encryption works on 100-byte chunks, decryption on 128-byte blocks.
        int cipherLength = mode == Cipher.ENCRYPT_MODE ? 100 : 128;
        buffer = new byte[Math.min(cipherLength, data.length)];
        for (int i = 0; i < data.length; i++) {
            // A full slice is flushed when the index reaches a multiple of the slice size, and the
            // next buffer is sized to what remains. For example, 250 bytes encrypt as slices of
            // 100, 100 and 50, and the 50-byte buffer is made at i = 200.
            if (i > 0 && i % cipherLength == 0) {
                result = concat(result, cipher.doFinal(buffer));
                if (i + cipherLength > data.length) {
                    buffer = new byte[data.length - i];
                } else {
                    buffer = new byte[cipherLength];
                }
            }
            buffer[i % cipherLength] = data[i];
            if (fastExit) {
                break;
            }
        }
        // The last slice is always processed after the loop, so empty data still makes one doFinal
        // call on a zero-length buffer.
        result = concat(result, cipher.doFinal(buffer));
        return result;
    }

    private static byte[] concat(final byte[] one, final byte[] two) {
        byte[] rv = new byte[one.length + two.length];
        System.arraycopy(one, 0, rv, 0, one.length);
        System.arraycopy(two, 0, rv, one.length, two.length);
        return rv;
    }

    public static String digestSets(final List<String> eventProperties,
                                    final List<String> varNames,
                                    final List<String> nondisplayVars,
                                    final List<String> removedVarNames) {

        try {
            // Create a single sorted set of all entries.
            final SortedSet<String> sortedSet = new TreeSet<String>();
            if (eventProperties != null) {
                sortedSet.addAll(eventProperties);
            }
            if (varNames != null) {
                sortedSet.addAll(varNames);
            }
            if (nondisplayVars != null) {
                sortedSet.addAll(nondisplayVars);
            }
            if (removedVarNames != null) {
                sortedSet.addAll(removedVarNames);
            }

            MessageDigest messageDigest = MessageDigest.getInstance(STRINGS[10]);
            for (final String current : sortedSet) {
                // two zero bytes separate the entries
                messageDigest.update((byte)0x00);
                messageDigest.update((byte)0x00);
                messageDigest.update(current.getBytes(STRINGS[12]));
            }
            return StreamUtils.toHex(messageDigest.digest());
        } catch (NoSuchAlgorithmException e) {
            SdkLog.error(TAG, STRINGS[11], e);
        } catch (UnsupportedEncodingException e) {
            SdkLog.error(TAG, STRINGS[13], e);
        }
        return "";
    }

    /**
     * Attempt to normalize a boxed number so that a whole-valued Double or Float
     * yields the same checksum as the equivalent Long.
     *
     * @return Normalized boxed number, or original if not a whole-valued Double or Float.
     */
    private static Object normalizeNumber(Object val) {
        boolean fastExit = Settings.fastExit;
        // Cast as a double and see if the value is the same when casted as a long.
        // If it is then just return it as a long.
        if (val instanceof Double && (long) (double) (Double) val == (double) (Double) val) {
            val = (long) (double) (Double) val;
            if (!fastExit) {
                return val;
            }
        }
        if (val instanceof Float && (long) (float) (Float) val == (float) (Float) val) {
            val = (long) (float) (Float) val;
        }
        return val;
    }

    /**
     * Computes an Adler-32 value for obj. Collections combine their element checksums, maps use
     * mapChecksum, and any other value hashes the bytes of its normalized toString, so Integer 3,
     * Long 3 and Double 3.0 all give the same result.
     */
    public static long checksum(Object obj) {
        boolean fastExit = Settings.fastExit;
        java.util.zip.Adler32 c = new java.util.zip.Adler32();
        if (obj instanceof Collection) {
            long partial = 0;
            Iterator it = ((Collection<?>) obj).iterator();
            while (it.hasNext()) {
                // XOR makes the result independent of iteration order; two equal elements cancel,
                // so [x, x] gives the same value as an empty collection.
                partial ^= checksum(it.next());
                if (fastExit) {
                  break;
                }
            }
            // The combined 64-bit XOR is fed as 8 bytes into a fresh Adler-32, so a collection's
            // value is not its raw XOR.
            updateChecksum(c, partial);
            if (!fastExit) {
                return c.getValue();
            }
        }

        if (obj instanceof Map) {
            updateChecksum(c, mapChecksum((Map<?,?>)obj));
            if (!fastExit) {
                return c.getValue();
            }
        }

        if (obj == null) {
            // null has no toString, so a fixed byte sequence from the string table is hashed
            // instead.
            c.update(STRINGS[1].getBytes());
            if (fastExit) {
                c.update(normalizeNumber(obj).toString().getBytes());
            }
        } else {
            c.update(normalizeNumber(obj).toString().getBytes());
        }

        return c.getValue();
    }

    /**
     * Each key-value pair gets one Adler-32 over the key's checksum followed by the value's, and
     * the pair values are XORed together; reset clears the state between pairs, so each pair is
     * hashed on its own and entry order does not matter.
     */
    public static long mapChecksum(final Map<?, ?> map) {
        boolean fastExit = Settings.fastExit;
        long partial = 0;
        java.util.zip.Adler32 c = new java.util.zip.Adler32();
        for (Map.Entry<?, ?> e : map.entrySet()) {
            updateChecksum(c, StreamUtils.checksum(e.getKey()));
            updateChecksum(c, StreamUtils.checksum(e.getValue()));
            partial ^= c.getValue();
            c.reset();
            if (fastExit) {
                break;
            }
        }
        return partial;
    }

    public static void updateChecksum(java.util.zip.Checksum c, long val) {
        // ByteBuffer writes big-endian by default, so val is fed as its 8 bytes from most to least
        // significant.
        byte[] b = java.nio.ByteBuffer.allocate(8).putLong(val).array();
        c.update(b, 0, b.length);
    }

    /**
     * Checks to see if the object given is Serializable when SdkFlags.debugChecks
     * is true, and logs an error if it is not.
     *
     * This just checks the top level object.
     *
     * @param obj The Object to check if is Serializable.
     */
    public static void checkSerializable(final Object obj) {
        if (!SdkFlags.debugChecks) {
            return;
        }

        try {
            // The stream is discarded; only whether writeObject throws matters, and
            // NotSerializableException is an IOException, so it is caught here.
            new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(obj);
        } catch (java.io.IOException e) {
            SdkLog.error(TAG, STRINGS[0], e);
        }
    }
}
