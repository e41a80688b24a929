/*
 * Reads a comment's position, an x and y coordinate plus a position comment index, from the
 * entity's stored properties.
 */
package com.belrazo.binder.model.entity;

public class CommentPosition extends PostEntity {

    public static final String FIELD_X = "x";
    public static final String FIELD_Y = "y";
    public static final String FIELD_POSITION_COMMENT_INDEX = "position_comment_index";

    public CommentPosition() {
    }

    /**
     * The stored long is cast to int, so a value outside the int range wraps around.
     */
    public int getPositionCommentIndex() {
        return (int) super.getLongProperty(FIELD_POSITION_COMMENT_INDEX);
    }

    public int getX() {
        return (int) super.getLongProperty(FIELD_X);
    }

    public int getY() {
        return (int) super.getLongProperty(FIELD_Y);
    }
}
