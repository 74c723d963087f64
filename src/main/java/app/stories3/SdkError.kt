package app.stories3

data class SdkError(
    val type: ErrorType,
    val objectType: ObjectType,
    val objectId: Long?,
    val message: String,
    val error: Exception?
) {
    /**
     * Replaces the generated data-class text, so logs show the label CyteZoError rather than
     * SdkError.
     */
    override fun toString(): String {
        return "CyteZoError(type=$type, objectType=$objectType, objectId=$objectId, message=$message, error=$error)"
    }

    enum class ErrorType {
        NETWORK_ERROR,
        REMOTE_DECODE_FAILURE,
        STORY_LOAD_FAILED,
        AD_LOAD_FAILED;
    }

    enum class ObjectType {
        STORY,
        WIDGET,
        SHORTS,
        ADS
    }
}
