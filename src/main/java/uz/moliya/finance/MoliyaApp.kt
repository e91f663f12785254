package uz.moliya.finance

import android.app.Application

class MoliyaApp : Application() {
    /** Outlives the activity, so a recreated MainActivity finds the same database and sync. */
    val container by lazy { AppContainer(this) }
}
