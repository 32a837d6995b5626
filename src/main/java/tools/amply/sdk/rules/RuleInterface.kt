package tools.amply.sdk.rules

/**
 * A JSON-logic rule that matches when it evaluates to a truthy value over the collected data.
 */
interface RuleInterface {
    val jsonLogic: Map<String, Any?>

    /**
     * data supplies the values the rule's var operations look up.
     */
    fun evaluate(data: Map<String, Any?>): Boolean
}
