package com.belrazo.binder.ui.vo;

/**
 * A user contact by object and item id. Parceled by its hand-kept UserContactVO$$Parcelable.
 */
public class UserContactVO extends EntityVO {
}
