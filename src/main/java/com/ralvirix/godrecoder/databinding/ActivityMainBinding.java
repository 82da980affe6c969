/*
 * Gives typed access to the views of the main activity layout, resolved once so callers need no
 * lookups of their own. inflate builds the view tree from the layout resource and hands its root
 * to bind, which finds each required child by id and passes them all to the private constructor.
 * bind casts the root to ScrollView, so any root given to it must be one. The views are looked up
 * in a fixed order, and the first one not found ends the lookup with an exception naming its
 * resource.
 */
package com.ralvirix.godrecoder.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ralvirix.godrecoder.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;

public final class ActivityMainBinding implements ViewBinding {
    /**
     * Root of the inflated layout; getRoot returns it as a ScrollView.
     */
    private final ScrollView rootView;

    public final ProgressBar micLevelBar;

    public final SwitchMaterial micSwitch;

    public final MaterialButton startButton;

    public final TextView statusText;

    public final MaterialButton testButton;

    public final LinearLayout testPanel;

    public final TextView titleText;

    public final TextView versionText;

    private ActivityMainBinding(ScrollView rootView, ProgressBar micLevelBar,
            SwitchMaterial micSwitch, MaterialButton startButton, TextView statusText,
            MaterialButton testButton, LinearLayout testPanel, TextView titleText,
            TextView versionText) {
        this.rootView = rootView;
        this.micLevelBar = micLevelBar;
        this.micSwitch = micSwitch;
        this.startButton = startButton;
        this.statusText = statusText;
        this.testButton = testButton;
        this.testPanel = testPanel;
        this.titleText = titleText;
        this.versionText = versionText;
    }

    @Override
    public ScrollView getRoot() {
        return rootView;
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        // With no parent and no attaching, the root comes back detached and gets no layout params
        // from a parent.
        return inflate(inflater, null, false);
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // Always inflates with attach set to false and adds the root by hand, so bind sees the
        // layout's own root rather than the parent; when attachToParent is true, parent must not
        // be null or addView fails.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityMainBinding bind(View rootView) {
        // A missing view breaks out of the block with its id left in 'id' for the error below.
        int id;
        missingId: {
            id = R.id.micLevelBar;
            // Searches the descendants of rootView for the id and returns null if none matches,
            // which is what each check below relies on.
            ProgressBar micLevelBar = ViewBindings.findChildViewById(rootView, id);
            if (micLevelBar == null) {
                break missingId;
            }

            id = R.id.micSwitch;
            SwitchMaterial micSwitch = ViewBindings.findChildViewById(rootView, id);
            if (micSwitch == null) {
                break missingId;
            }

            id = R.id.startButton;
            MaterialButton startButton = ViewBindings.findChildViewById(rootView, id);
            if (startButton == null) {
                break missingId;
            }

            id = R.id.statusText;
            TextView statusText = ViewBindings.findChildViewById(rootView, id);
            if (statusText == null) {
                break missingId;
            }

            id = R.id.testButton;
            MaterialButton testButton = ViewBindings.findChildViewById(rootView, id);
            if (testButton == null) {
                break missingId;
            }

            id = R.id.testPanel;
            LinearLayout testPanel = ViewBindings.findChildViewById(rootView, id);
            if (testPanel == null) {
                break missingId;
            }

            id = R.id.titleText;
            TextView titleText = ViewBindings.findChildViewById(rootView, id);
            if (titleText == null) {
                break missingId;
            }

            id = R.id.versionText;
            TextView versionText = ViewBindings.findChildViewById(rootView, id);
            if (versionText == null) {
                break missingId;
            }

            // Reached only when all eight lookups succeed; the cast throws if the root is not a
            // ScrollView.
            return new ActivityMainBinding((ScrollView) rootView, micLevelBar, micSwitch,
                    startButton, statusText, testButton, testPanel, titleText, versionText);
        }
        // Converts the numeric id left by the failed lookup into its resource name so the message
        // says which view is missing.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
