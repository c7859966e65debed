/*
 * Reads fixed-width bit fields, most significant bit first, from an AIS armored payload string
 * that packs six bits per character. readBits refills a one-character buffer (bitBuffer, holding
 * bitsLeft unread low bits) from payload at charIndex. readSixBitString and readSignedBits build
 * text and two's-complement numbers on top of it. The position persists across calls, so fields
 * must be read in message order, and each read starts where charIndex and bitsLeft were left.
 */
package app.gps;

public class SixBitReader {
    public int bitsLeft;
    public int bitBuffer;
    public String payload;
    public int unusedCount;
    public int charIndex;
    /**
     * masks[k] keeps the low k bits, so masks[4] is 15 (binary 1111); k never exceeds 6.
     */
    public final int[] masks = new int[]{0, 1, 3, 7, 15, 31, 63};

    /**
     * Example: with bitBuffer 101101 and bitsLeft 6, reading 2 bits returns binary 10 and leaves
     * 1101 with bitsLeft 4.
     */
    public long readBits(int numberOfBits) throws OutOfBitsException {
        long value = 0L;

        while(numberOfBits > 0) {
            if (this.bitsLeft > 0) {
                int bitsFromBuffer;
                if (this.bitsLeft > numberOfBits) {
                    bitsFromBuffer = this.bitBuffer;
                    this.bitsLeft -= numberOfBits;
                    this.bitBuffer = bitsFromBuffer & this.masks[this.bitsLeft];
                    return (value << numberOfBits) + (long)(bitsFromBuffer >> this.bitsLeft);
                } else {
                    bitsFromBuffer = this.bitBuffer;
                    // Shifting by 6 holds even when bitsLeft is below 6: a partial buffer can only
                    // be drained on the first pass, while value is still 0, and every refill sets
                    // bitsLeft to 6.
                    value = (value << 6) + (long)bitsFromBuffer;
                    numberOfBits -= this.bitsLeft;
                    this.bitBuffer = 0;
                    this.bitsLeft = 0;
                }
            }

            // Running out of characters throws only when bits are still owed; the bits this call
            // already consumed are not restored.
            if (this.charIndex >= this.payload.length()) {
                if (numberOfBits > 0) {
                    throw new OutOfBitsException("Ran out of bits");
                }
            } else {
                // decode one armored character of the AIS payload into a 6-bit value
                int nextSixBits = this.payload.charAt(this.charIndex);
                // Valid characters are 0 to W (48 to 87) and ` to w (96 to 119). The first range
                // maps to 0 to 39 and the second to 40 to 63, so the character 1 gives 1 and w
                // gives 63.
                if (nextSixBits < 48 || nextSixBits > 119 || nextSixBits > 87 && nextSixBits < 96) {
                    throw new IllegalArgumentException("Illegal 6-bit ASCII value");
                }

                nextSixBits = nextSixBits < 96 ? nextSixBits - 48 : nextSixBits - 56;
                this.bitBuffer = (char)(nextSixBits & 63);
                ++this.charIndex;
                if (this.charIndex >= this.payload.length()) {
                    ;
                }

                this.bitsLeft = 6;
            }
        }

        return value;
    }

    public String readSixBitString(int numberOfSixBitChars) {
        char[] chars = new char[numberOfSixBitChars];
        int i = 0;

        while(i < numberOfSixBitChars) {
            try {
                int sixBit = (char)((int)this.readBits(6));
                if (sixBit > 63) {
                    throw new IllegalArgumentException("Value is out of range (0 - 0x3F)");
                }

                // Values 0 to 31 become @ to _ (64 is added), and 32 to 63 stay as space to ?, so
                // 1 reads as A and 32 as a space.
                sixBit = sixBit < 32 ? sixBit + 64 : sixBit;
                chars[i] = (char)sixBit;
            } catch (OutOfBitsException e) {
                // A short or malformed payload fills the rest with @ instead of failing, so the
                // result always has the requested length.
                while(i < numberOfSixBitChars) {
                    chars[i] = '@';
                    ++i;
                }
                break;
            } catch (IllegalArgumentException e) {
                while(i < numberOfSixBitChars) {
                    chars[i] = '@';
                    ++i;
                }
                break;
            }

            ++i;
        }

        return new String(chars);
    }

    public long readSignedBits(int numberOfBits) throws OutOfBitsException {
        long value = this.readBits(numberOfBits);
        // If the field's top bit is set, all higher bits are set too, giving the two's-complement
        // value: 8 bits of 11111111 become -1 and 10000000 becomes -128.
        if ((1L << numberOfBits - 1 & value) > 0L) {
            value |= -1L << numberOfBits - 1;
        }

        return value;
    }


}
