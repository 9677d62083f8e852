package com.lxj.xpopup.enums

/**
 * Stand-in for XPopup's animations, which is not served: popups show without one.
 */
enum class PopupAnimation {
    /**
     * XPopup's enum also has animated kinds; this stub keeps only NoAnimation.
     */
    NoAnimation
}
