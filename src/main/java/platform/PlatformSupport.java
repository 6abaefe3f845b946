/*
 * Holds one shared instance whose defaultRandom hands out a new ThreadLocalRandomSource on each
 * call.
 */
package platform;

import random.Random2;
import random.ThreadLocalRandomSource;

/**
 * The platform's implementations of library services.
 */
public class PlatformSupport {
    public static final PlatformSupport implementation = new PlatformSupport();

    public Random2 defaultRandom() {
        return new ThreadLocalRandomSource();
    }
}
