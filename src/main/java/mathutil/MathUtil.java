package mathutil;

public final class MathUtil
{
    private MathUtil()
    {
    }

    /** Returns value, raised to min or lowered to max where it lies outside them. */
    public static float clamp(float value, float min, float max)
    {
        return Math.max(min, Math.min(max, value));
    }
}
