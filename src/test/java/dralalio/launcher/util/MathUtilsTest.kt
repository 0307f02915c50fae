package dralalio.launcher.util

import org.junit.Assert.assertEquals
import org.junit.Test

class MathUtilsTest {
    // WeatherData interpolates a reading between two hourly points with reverseLerp + lerp.
    @Test fun interpolatesBetweenTwoPoints() {
        val frac = MathUtils.reverseLerp(10L, 30L, 15L)
        assertEquals(0.25f, frac, 1e-6f)
        assertEquals(12.5f, MathUtils.lerp(10f, 20f, frac), 1e-6f)
        assertEquals(MathUtils.lerp(3f, 7f, 0.3f), MathUtils.mix(3f, 7f, 0.3f), 1e-6f)
    }

    @Test(expected = IllegalArgumentException::class)
    fun emptyDomainIsRefused() {
        MathUtils.reverseLerp(5L, 5L, 5L)
    }
}
