package com.oblatix.smartdevicemanager.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.oblatix.smartdevicemanager.R;

import java.util.Locale;

/**
 * This fragment is a container for a series of steps to follow during the course
 * of completing a set action. This fragment walks the user through these steps
 * using an instance of a {@link StepsPageFragment}. This class provides a set
 * of helpful methods for navigating steps, but no data input. Data input is handled
 * in the subclasses of {@link StepsPageFragment}. See those classes for details
 * on how to perform data entry, and handoff data from one {@link StepsPageFragment}
 * to another.
 *
 * Steps sets are instantiated using a static constructor. You must provide the proper
 * arguments using that constructor before the fragment is attached to the view.
 * Please see {@link #newInstance(Class, int)}.
 */
public class StepsFragment extends RootFragment implements View.OnClickListener {

    /**
     * Argument keys. The same bundle also seeds pageData, so every page's arguments also carry
     * these two entries.
     */
    private static final String ARG_PAGE_CLASS = "page";
    private static final String ARG_NUM_STEPS = "numSteps";

    private LinearLayout header;
    private Button btnBack;
    private Button btnNext;
    private int numSteps;
    private View activeStep;

    private Class<?> pageClass;
    private Bundle pageData;

    /**
     * Constructor to generate a new instance of steps to perform the specified data collection
     * action. The pageClass fragment specified above will be instantiated by this fragment when performing
     * the various actions below.
     *
     * @param pageClass [Class] Fragment class for each step. This fragment must extend {@link StepsPageFragment}
     * @param numSteps [int] Number of steps to complete to finish the action
     * @return A new instance of the steps fragment class
     */
    public static StepsFragment newInstance(Class<?> pageClass, int numSteps) {
        StepsFragment fragment = new StepsFragment();
        Bundle args = new Bundle();
        if(pageClass == null || !StepsPageFragment.class.isAssignableFrom(pageClass)) {
            throw new IllegalArgumentException("Page class must extend 'com.oblatix.smartdevicemanager.fragments.StepsPageFragment");
        } else {
            // The class is stored by canonical name and reloaded with Class.forName. The two names
            // match only for top-level classes, so a nested page class cannot be loaded.
            args.putString(ARG_PAGE_CLASS, pageClass.getCanonicalName());
        }
        args.putInt(ARG_NUM_STEPS, numSteps);
        fragment.setArguments(args);
        return fragment;
    }

    public static StepsFragment newDeviceSetupInstance() {
        return newInstance(NewDeviceFragment.class, 5);
    }

    public static StepsFragment newAccountSetupInstance(){
        return newInstance(NewAccountFragment.class, 3);
    }

    /**  Required empty public constructor */
    public StepsFragment() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            try {
                // On failure pageClass stays null, and switchStepPage then treats the steps as
                // finished.
                pageClass = Class.forName(getArguments().getString(ARG_PAGE_CLASS));
            } catch (ClassNotFoundException e) {
                Log.e("StepsFragment", "Invalid page class specified", e);
            }
            numSteps = getArguments().getInt(ARG_NUM_STEPS, 0);
        }
        // Accumulated form data from all pages, passed on to each new page.
        pageData = new Bundle(getArguments());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_steps, container, false);

        header = view.findViewById(R.id.header);
        btnBack = initButton(view, R.id.steps_footer_back);
        btnNext = initButton(view, R.id.steps_footer_next);
        activeStep = view.findViewById(R.id.active_step);

        for(int i=0; i < numSteps; i++) {
            TextView stepLabel = new TextView(new ContextThemeWrapper(getContext(), R.style.OblaTixStepLabel));
            stepLabel.setText(String.format(Locale.US, "%d", i + 1));
            // Weight 1 gives each step label an equal share of the header width.
            header.addView(stepLabel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }

        final StepsFragment self = this;
        // The header width is known only after layout, so the indicator is sized in a one-shot
        // layout callback. It removes itself so later layouts do not resize again.
        view.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        // numSteps must be positive here. Example: a 600px header with 5 steps
                        // gives a 120px indicator.
                        self.activeStep.setMinimumWidth(self.header.getWidth() / self.numSteps);
                    }
                });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Move the active step indicator to the current page's step whenever the pages change
        getChildFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                int currentViewPos = getCurrentPage().getStep();
                // Moves the indicator to the current page's step. Example: step 2 with a 120px
                // indicator gives an offset of 240px.
                StepsFragment.this.activeStep.animate().translationX(activeStep.getWidth() * currentViewPos).start();
            }
        });

        // With no page yet, this shows step 0. A page the child manager restored stays.
        if(getCurrentPage() == null) {
            goToNextStep();
        }
    }

    @Override
    public void onClick(View view) {
        StepsPageFragment currentPage = getCurrentPage();
        switch(view.getId()) {
            case R.id.steps_footer_back:
                // Every page, including the first, adds a back stack entry. A count of 1 means
                // only the first page is showing; popping it would empty the container, so back
                // goes to the activity instead.
                if(currentPage != null && getChildFragmentManager().getBackStackEntryCount() > 1) {
                    // Saved before asking the page, so input is kept even if the page refuses to
                    // go back.
                    currentPage.saveFormData(pageData);
                    if(currentPage.willGoBackFromStep(currentPage.getStep())) {
                        getChildFragmentManager().popBackStack();
                    }
                } else {
                    getActivity().onBackPressed();
                }
                break;
            case R.id.steps_footer_next:
                // With no current page, Next always advances.
                if(currentPage == null || currentPage.willProceedFromStep(currentPage.getStep())) {
                    goToNextStep();
                }
                break;
        }
        dismissKeyboard();
    }

    public StepsPageFragment getCurrentPage() {
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.steps_content);
        // Null when the container is empty or holds a fragment that is not a page.
        if(fragment != null && fragment instanceof StepsPageFragment) {
            return (StepsPageFragment) fragment;
        }
        return null;
    }

    /**
     * Handles transition to the next indicated step. Only works if the next step
     * class is a subclass and instance of {@link StepsPageFragment}.<br/>
     * <br/>
     * This method always fetches the currently displayed page, saves its data, and steps to the next
     * page class provided by the call to {@link #newInstance(Class, int)}.
     * Subclasses should provide interface elements to trigger a call to this method.
     */
    public void goToNextStep() {
        StepsPageFragment currentPage = getCurrentPage();
        switchStepPage(currentPage != null ? currentPage.getStep() + 1 : 0, true);
    }

    /**
     * Handles transition to the any previous and indicated step. The step
     * associated with any {@link StepsPageFragment} subclass can be found by
     * calling {@link StepsPageFragment#getStep()} on that instance.
     * <br/><br/>
     * This method pops the back stack to the entry associated with the step provided.
     * Subclasses should provide interface elements to trigger a call to this method.
     * @param step Step number to go to
     */
    public void goBackToStep(int step) {
        // Back stack index equals step number, because each step adds exactly one entry starting
        // at step 0. Larger steps are ignored.
        if(step < getChildFragmentManager().getBackStackEntryCount()) {
            int id = getChildFragmentManager().getBackStackEntryAt(step).getId();
            // Without the inclusive flag, the entry for the target step stays, so that page is
            // shown. Example: from step 3, goBackToStep(1) pops steps 3 and 2.
            getChildFragmentManager().popBackStack(id, 0);
        }
    }

    private void switchStepPage(int newStep, boolean enterRightToLeft) {
        StepsPageFragment currentPage = getCurrentPage();
        // Saved before building the next page, so its arguments include everything entered so far.
        if(currentPage != null) {
            // Save any user input data
            currentPage.saveFormData(pageData);
        }

        dismissKeyboard();

        if(pageClass != null && newStep < numSteps) {
            try {
                // Build new fragment
                StepsPageFragment newFragment = (StepsPageFragment) pageClass.newInstance();
                // Each page gets its own Bundle, so setStep and later changes to the page's
                // arguments do not write into pageData.
                newFragment.setArguments(new Bundle(pageData));
                newFragment.setStep(newStep);

                // Labels are reset for every page. A page can change them in didArriveAtStep,
                // which runs after this.
                setBackLabel(R.string.ew_back);
                setNextLabel(R.string.ew_next);

                // Show the new page, keeping the previous one on the back stack
                getChildFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit,
                            R.anim.fragment_popenter, R.anim.fragment_popexit)
                    .addToBackStack(null)
                    .replace(R.id.steps_content, newFragment)
                    .commitAllowingStateLoss();

            } catch (Exception e) {
                // Reached when the page class cannot be instantiated (it needs a public
                // no-argument constructor) or is not a StepsPageFragment.
                Log.d("StepsFragment", "No page class or bad step number");
            }
        } else {
            // Past the last step, or with no page class. The current page can veto completion. On
            // completion, one activity back stack entry is popped to leave the steps.
            if(currentPage == null || currentPage.willStepsComplete()) {
                // We are done with steps so go back to the fragment that started this
                getActivity().getSupportFragmentManager().popBackStack();
            }
        }
    }

    public void setNextEnabled(boolean enabled) {
        // Half alpha is the visual cue for a disabled button. Both buttons exist only after
        // onCreateView.
        btnNext.setAlpha(enabled ? 1.0f : 0.5f);
        btnNext.setEnabled(enabled);
    }

    public void setBackEnabled(boolean enabled) {
        btnBack.setAlpha(enabled ? 1.0f : 0.5f);
        btnBack.setEnabled(enabled);
    }

    public void setNextLabel(int resId) {
        btnNext.setText(getString(resId));
    }

    public void setBackLabel(int resId) {
        btnBack.setText(getString(resId));
    }
}
