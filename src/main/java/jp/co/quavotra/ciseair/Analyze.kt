package jp.co.quavotra.ciseair

/**
 * toAnalyze1 leaves every nullable field null when quantity is 0.
 */
data class Analyze(
        val time: Int = 0,
        val quantity: Int = 0,
        val maximum: Int? = null,
        val minimum: Int? = null,
        val mean: Int? = null,
        val standardDeviation: Int? = null,
        val meanPlus3SD: Int? = null,
        val meanPlus2SD: Int? = null,
        val meanMinus2SD: Int? = null,
        val meanMinus3SD: Int? = null
)
