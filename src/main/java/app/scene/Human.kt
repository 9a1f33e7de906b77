package app.scene

/** The two villagers; benchFlag is the dispatcher flag set while they sit on the bench. */
enum class Human(val benchFlag: String) {
    GRANDPA("grandpa_bench"),
    /**
     * BenchSitActivity checks the literal "grandma_bench", so this name must stay as it is.
     */
    GRANDMA("grandma_bench")
}
