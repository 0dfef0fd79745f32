/*
 * Declares an Application subclass that adds nothing to the platform base class.
 */
package de.prilarex.kundendienst

import android.app.Application

class AppService: Application ()
{
}
