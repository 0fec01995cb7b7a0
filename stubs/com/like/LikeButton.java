package com.like;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for LikeButton (com.like, not served): a plain toggle view. A tap while enabled flips
 * the state and tells the listener; setLiked only sets the state.
 */
public class LikeButton extends TextView {

    private boolean liked;
    private OnLikeListener likeListener;

    public LikeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setTextSize(24);
        setLiked(false);
        setOnClickListener(v -> {
            if (!isEnabled()) {
                return;
            }
            setLiked(!liked);
            if (likeListener != null) {
                if (liked) {
                    likeListener.liked(this);
                } else {
                    likeListener.unLiked(this);
                }
            }
        });
    }

    public void setOnLikeListener(OnLikeListener likeListener) {
        this.likeListener = likeListener;
    }

    public void setLiked(Boolean status) {
        liked = status;
        // The heart is text in a fixed colour, while the library's LikeButton draws icons set by
        // XML attributes and animates taps.
        setText(liked ? "\u2665" : "\u2661");
        setTextColor(liked ? Color.rgb(0xE5, 0x39, 0x35) : Color.GRAY);
    }

    public boolean isLiked() {
        return liked;
    }
}
