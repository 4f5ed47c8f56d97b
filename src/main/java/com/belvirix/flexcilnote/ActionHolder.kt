/*
 * Declares an empty class with no members, fields or behavior.
 */
package com.belvirix.flexcilnote

class ActionHolder {
}
