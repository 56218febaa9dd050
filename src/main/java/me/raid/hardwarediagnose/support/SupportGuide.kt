/*
 * Plain data for a guide's model, problem description, spec and suspicions. A suspicion's steps
 * and solution may be null.
 */
package me.raid.hardwarediagnose.support

data class SupportGuide(
        val model: String,
        val problemDesc: String,
        val spec: String,
        val suspicions: List<Suspicion>
) {
    data class Suspicion(
            val desc: String,
            val steps: String?,
            val solution: String?
    )

}
