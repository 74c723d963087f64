package app.stories3

enum class Environment {
    EU, US, DEV;

    fun getBaseUrl(): String {
        // The system property, when set, replaces every fixed host (e.g. the stand-in server).
        System.getProperty(BASE_URL_PROPERTY)?.let { return it }
        // Matches on the constant's name, so each constant maps to its own host.
        return when (name) {
            US.name -> "https://us.app.example/"
            DEV.name -> "https://dev.app.example/"
            EU.name -> "https://app.example/"
            else -> "https://app.example/"
        }
    }

    fun getEventsUrl(): String {
        // EU has no branch here and takes the default events host.
        return when (name) {
            US.name -> "https://events.us.platform.example/"
            DEV.name -> "https://events.dev.platform.example/"
            else -> "https://events.platform.example/"
        }
    }

    fun getStageName(): String {
        return when (name) {
            US.name -> "prodUS"
            DEV.name -> "dev"
            EU.name -> "prod"
            else -> "local"
        }
    }

    companion object {
        const val BASE_URL_PROPERTY = "stories.baseUrl"

        /**
         * Case-insensitive: "US" and "us" both give US, while null or any unknown value such as
         * "prod" gives EU.
         */
        fun parse(value: String?): Environment {
            return when (value?.lowercase()) {
                "us" -> US
                "dev" -> DEV
                else -> EU
            }
        }
    }
}
