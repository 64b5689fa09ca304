package app.video

/** Events sent to the Flutter side over the event channel, by name. */
@Suppress("EnumEntryName")
enum class VideoEvent { wait, loggedIn, loggedOut, error, streamLost, otherUserJoined, publisherReady, localStreamLost }
