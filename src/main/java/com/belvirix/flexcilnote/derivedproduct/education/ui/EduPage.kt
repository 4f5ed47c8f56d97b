/*
 * Gives each pager page its position; SIZE holds the page count.
 */
package com.belvirix.flexcilnote.derivedproduct.education.ui

enum class EduPage(val value: Int) {
    WELCOME(0),
    LOGINCHOOSER(1),
    EMAILLOGIN(2),
    LOGIN_COMPLETE(3),
    SIZE(4);
}
