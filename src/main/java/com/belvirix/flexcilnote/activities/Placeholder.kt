/*
 * Declares an empty class with no members, state or behavior.
 */
package com.belvirix.flexcilnote.activities

class Placeholder
