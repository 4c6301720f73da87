package app.random;

import java.util.Random;

/**
 * A {@link RandomBase} whose numbers come from a {@link Random} supplied by the subclass.
 */
public abstract class RandomSource extends RandomBase {

    public RandomSource() {
        super();
    }

    @Override
    public int randomInt() {
        // The subclass is responsible of accessing a Random
        return getRandom().nextInt();
    }

    @Override
    public int randomIntBelow(int upperBound) {
        // See javadoc of Random.nextInt
        return getRandom().nextInt(upperBound);
    }

    /**
     * Access to a Random object.
     * @return a Random object (provider of random ints)
     */
    public abstract Random getRandom();
}
