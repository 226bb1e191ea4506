package yo.lib.mp.model.location

/** A weather station: its name, country (may be null) and the provider that serves it. */
data class StationInfo(
    val name: String,
    val country: String?,
    val providerName: String,
    val isPrivate: Boolean,
)
