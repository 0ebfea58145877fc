package app.random;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import app.platform.RandomProvider;

/**
 * Returns the calling thread's ThreadLocalRandom, which must not be handed to other threads.
 */
public final class ThreadLocalRandomProvider extends RandomProvider {
    @Override
    public Random getRandom() {
        Random random = ThreadLocalRandom.current();
        return random;
    }
}
