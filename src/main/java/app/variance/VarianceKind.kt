/*
 * The kinds the Variance values map to, one per variance, in the same order.
 */
package app.variance

enum class VarianceKind {
    INV,
    IN,
    OUT,
}
