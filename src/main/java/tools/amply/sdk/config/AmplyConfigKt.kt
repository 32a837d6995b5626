package tools.amply.sdk.config

/**
 * Throws from build when api was never called or left a credential unset.
 */
fun amplyConfig(initializer: AmplyConfigBuilder.() -> Unit): AmplyConfig =
    AmplyConfigBuilder().apply(initializer).build()
