/*
 * Common base for screens: at creation it registers a NetworkAvailableListener for this activity
 * with the app's connectivity manager, if one exists. Subclasses override updateForNetwork to
 * react to network changes. The two helpers show an indefinite snackbar or a one-button alert.
 */
package com.bratalix.skysportsff.activities

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.bratalix.skysportsff.App
import com.bratalix.skysportsff.R
import com.google.android.material.snackbar.Snackbar

/**
 * Every screen extends this: it follows the network and shows snackbars and simple alerts.
 */
open class BaseActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The listener is given the activity itself, so whatever it calls is bound to this screen.
        App.connectivityManager?.observe(this, NetworkAvailableListener(this))
    }

    /**
     * Empty by default, so screens that ignore the network need no override.
     */
    open fun updateForNetwork(hasNetwork: Boolean) {}

    /**
     * The snackbar stays until its button is pressed, which runs the action.
     */
    fun showSnackbar(view: View, message: String, button: String, action: () -> Unit) {
        Snackbar.make(view, message, Snackbar.LENGTH_INDEFINITE).setAction(button) { action() }.show()
    }

    /**
     * There is only a positive button, labelled R.string.ok; with cancellable false, back and
     * outside taps don't dismiss the dialog, so the listener is the only way out.
     */
    fun showSimpleAlert(title: String, message: String, cancellable: Boolean, listener: (DialogInterface, Int) -> Unit) {
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(cancellable)
            .setPositiveButton(R.string.ok, listener)
            .show()
    }
}
