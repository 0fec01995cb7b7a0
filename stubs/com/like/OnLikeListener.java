package com.like;

/**
 * Stand-in for LikeButton's listener (com.like, not served).
 */
public interface OnLikeListener {
    void liked(LikeButton likeButton);

    void unLiked(LikeButton likeButton);
}
