/*
 * Three variances that toVarianceKind maps, in order, onto VarianceKind.
 */
package app.types

enum class Variance {
    INVARIANT,
    IN_VARIANCE,
    OUT_VARIANCE,
}
