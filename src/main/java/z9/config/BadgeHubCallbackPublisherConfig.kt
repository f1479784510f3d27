package z9.config

/**
 * Settings of the BadgeHub webhook receiver. Every value has a default, so the daemon can build
 * one when its settings have no section for the publisher.
 */
class BadgeHubCallbackPublisherConfig(
    /** The value every webhook must carry in X-BadgeHub-Secret; unset, every webhook is refused. */
    var apiClientSecret: String? = null,
    var webServerConfig: WebServerConfig = WebServerConfig()
) {
    class WebServerConfig(
        var enabled: Boolean = false,
        var listenPort: Int = 8090
    )
}
