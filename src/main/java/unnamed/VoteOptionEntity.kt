/*
 * Immutable vote option tied to a post by postId, with nullable data.
 */
package unnamed

data class VoteOptionEntity(
    val id: Int,
    val postId: Int,
    val data: String?
)
