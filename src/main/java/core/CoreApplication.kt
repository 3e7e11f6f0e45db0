package core

import android.app.Application

/**
 * Base of the app's Application class (BaseApplication), which does its own setup in onCreate.
 */
open class CoreApplication : Application()
