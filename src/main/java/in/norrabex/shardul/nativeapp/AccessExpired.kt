/*
 * Defines an IOException subclass that always carries one fixed Gujarati message.
 */
package `in`.norrabex.shardul.nativeapp

import java.io.IOException

class AccessExpired : IOException("ફરી પ્રવેશ કરો. તમારી સ્થાનિક વિગતો સાફ કરવામાં આવી છે.")
