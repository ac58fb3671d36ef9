/*
 * Forms the base for one page of a StepsFragment flow: the page's step number lives in its
 * arguments bundle, and navigation and footer button changes are forwarded to the parent
 * StepsFragment. Subclasses read form data in loadFormData and write it in saveFormData. The
 * parent calls saveFormData into its shared bundle and copies that bundle into the next page's
 * arguments, which is how entered data flows forward. Every selection, click or finished edit
 * re-evaluates canGoBackFromStep and canProceedFromStep to enable or dim the footer buttons.
 */
package com.oblatix.smartdevicemanager.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * This fragment is used to handle one step in a series of steps. This fragment
 * relies on the {@link StepsFragment} to handle navigation but provides its own
 * method to call on that fragment when it needs to proceed to the next step or
 * back to a previous step.
 */
public abstract class StepsPageFragment extends RootFragment {

    private static final String ARG_STEP = "step";

    public int getStep() {
        // Returns -1 when the fragment has no arguments; with arguments but no stored step, getInt
        // yields 0.
        return getArguments() != null ? getArguments().getInt(ARG_STEP) : -1;
    }

    public void setStep(int step) {
        // The write is dropped when there are no arguments, so setArguments must come first, as
        // StepsFragment.switchStepPage does.
        if(getArguments() != null) {
            getArguments().putInt(ARG_STEP, step);
        }
    }

    protected void goToNextStep() {
        Fragment parent = getParentFragment();
        // Each forwarding helper does nothing unless the page is hosted inside a StepsFragment.
        if(parent != null && parent instanceof StepsFragment) {
            ((StepsFragment) parent).goToNextStep();
        }
    }

    protected void goBackToStep(int step) {
        Fragment parent = getParentFragment();
        if(parent != null && parent instanceof StepsFragment) {
            ((StepsFragment) parent).goBackToStep(step);
        }
    }

    protected void setNextEnabled(boolean enabled) {
        Fragment parent = getParentFragment();
        if(parent != null && parent instanceof StepsFragment) {
            ((StepsFragment) parent).setNextEnabled(enabled);
        }
    }

    protected void setBackEnabled(boolean enabled) {
        Fragment parent = getParentFragment();
        if(parent != null && parent instanceof StepsFragment) {
            ((StepsFragment) parent).setBackEnabled(enabled);
        }
    }

    public void setNextLabel(int resId) {
        Fragment parent = getParentFragment();
        if(parent != null && parent instanceof StepsFragment) {
            ((StepsFragment) parent).setNextLabel(resId);
        }
    }

    public void setBackLabel(int resId) {
        Fragment parent = getParentFragment();
        if(parent != null && parent instanceof StepsFragment) {
            ((StepsFragment) parent).setBackLabel(resId);
        }
    }

    /**
     * {@inheritDoc}
     * Called to initialize the fragment. Loads form data from any saved state.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A saved state wins over the arguments, so input restored after recreation isn't replaced
        // by the data handed in from the previous step.
        if(savedInstanceState != null) {
            loadFormData(savedInstanceState);
        } else if(getArguments() != null) {
            loadFormData(getArguments());
        }
        // Buttons are refreshed before didArriveAtStep, so a subclass can still change their state
        // there.
        updateNavigationButtons();
        didArriveAtStep(view, getStep());
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if(savedInstanceState != null) {
            // This runs after onViewCreated, so on recreation loadFormData receives the saved
            // state twice and must tolerate a repeated load.
            loadFormData(savedInstanceState);
        }
    }

    /**
     * Called before the fragment goes into the background. Saves form data
     * into the saved instance bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(outState != null) {
            saveFormData(outState);
        }
    }

    @Override
    protected boolean onEditorFinished(TextView v) {
        updateNavigationButtons();
        // RootFragment's onEditorAction and onFocusChange ignore this result.
        return true;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        updateNavigationButtons();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        updateNavigationButtons();
    }

    @Override
    public void onClick(View v) {
        updateNavigationButtons();
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
        updateNavigationButtons();
    }


    abstract protected void loadFormData(Bundle savedInstanceState);
    abstract protected void saveFormData(Bundle outState);

    abstract protected void didArriveAtStep(View view, int step);

    abstract protected boolean canProceedFromStep(int step);
    /**
     * The parent moves to the next page on Next only if willProceedFromStep returns true;
     * willGoBackFromStep gates popping the back stack, and willStepsComplete gates leaving the
     * flow after the last step.
     */
    abstract protected boolean willProceedFromStep(int step);

    abstract protected boolean canGoBackFromStep(int step);
    abstract protected boolean willGoBackFromStep(int step);
    abstract protected boolean willStepsComplete();

    protected void updateNavigationButtons() {
        setBackEnabled(canGoBackFromStep(getStep()));
        setNextEnabled(canProceedFromStep(getStep()));
    }
}
