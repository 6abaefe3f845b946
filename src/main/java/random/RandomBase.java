package random;

import java.util.Random;

/**
 * A Random2 that takes its bits from a java.util.Random.
 */
public abstract class RandomBase extends Random2 {
    public abstract Random random();

    @Override
    public int nextBits(int bitCount) {
        // The upper bitCount bits of one int; 0 for a bitCount of 0.
        return (random().nextInt() >>> (32 - bitCount)) & (-bitCount >> 31);
    }
}
