/*
 * Marker type extending kotlin.Function, parameterized by P1 through P4 and result R.
 */
package unnamed

interface FiveArgFunction<P1, P2, P3, P4, R> : kotlin.Function<R>
