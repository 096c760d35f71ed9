package app.variance

import app.types.Variance

/**
 * Returns the [VarianceKind] of this [Variance] value.
 */
fun Variance.toVarianceKind() = when (this) {
    // No else branch, so each new Variance constant must be mapped here.
    Variance.INVARIANT -> VarianceKind.INV
    Variance.IN_VARIANCE -> VarianceKind.IN
    Variance.OUT_VARIANCE -> VarianceKind.OUT
}
