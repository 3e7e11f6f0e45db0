package app.cursor;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.form.section.SectionDetailFragment;

import com.draribex.qmbform.descriptor.Value;
import com.welrotix.form.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Keeps one SectionDetailFragment per section. After populateSections, sections and fragments hold
 * the same instances in the same order.
 */
public class SectionPagerAdapter extends FragmentStatePagerAdapter  {
    private String formId;
    private int sectionCount;
    private FragmentManager fragmentManager;
    ArrayList<SectionDetailFragment> sections;
    ArrayList<SectionDetailFragment> fragments;

    public SectionPagerAdapter(FragmentManager fm, String formId, int sectionCount) {
        super(fm);
        this.fragmentManager= fm;
        this.formId= formId;
        this.sectionCount= sectionCount;

        // The lists start empty. populateSections must run before any position is read, or get()
        // throws.
        sections= new ArrayList<>(sectionCount);
        fragments= new ArrayList<>(sectionCount);

    } // end of constructor

    // creates section detail fragment
    private SectionDetailFragment createSectionFragment(int position) {
        SectionDetailFragment fragment= new SectionDetailFragment();
        Bundle args= new Bundle();
        args.putString("formId", formId);
        // The section index is zero-based and is passed as sectionId.
        args.putInt("sectionId", position);
        fragment.setArguments(args);
        return fragment;

    } // end of createSectionFragment

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;

    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    public ArrayList<SectionDetailFragment> getSections() {
        return sections;
    }

    public SectionDetailFragment getSection(int position) {
        return sections.get(position);
    }

    public int getSectionCount() {
        return sectionCount;
    }

    /**
     * Returns true only when every section reports isLoaded(); one false makes the result false.
     * With a sectionCount of zero it returns true.
     */
    public boolean areAllSectionsLoaded() {
        boolean allLoaded= true;
        SectionDetailFragment currentSection= null;
        for (int i= 0; i< sectionCount; i++) {
            currentSection= sections.get(i);
            if (allLoaded && currentSection.isLoaded()) {
                allLoaded= true;
            } else {
                allLoaded= false;
            }
        }

        return allLoaded;

    } // end of areAllSectionsLoaded

    // returns if the given page is valid or not
    public boolean isSectionValid(int position) {
        SectionDetailFragment currentSection= sections.get(position);
        return currentSection.isFormValid();

    } // end of isSectionValid

    // creates one fragment per section
    public void populateSections() {
        // A second call appends another full set of fragments.
        for (int i= 0; i< sectionCount; i++) {
            SectionDetailFragment section= createSectionFragment(i);
            sections.add(section);
            fragments.add(section);

        } // end of for loop

    } // end of populateSections

    public void fillSectionValues(int position, HashMap<String, Value<?>> formValue, HashMap<String, Integer> fieldSequence) {
        SectionDetailFragment currentSection= sections.get(position);
        currentSection.applyFormValues(formValue, fieldSequence);

    } // end of fillSectionValues

    // scrolls every section to the top and moves focus to its dummy view
    public void requestDummyFocus() {
        for (int i= 0; i< sectionCount; i++) {
            SectionDetailFragment section= getSection(i);
            // A section whose view is not created yet is scrolled but gets no focus request.
            if (section!= null) {
                section.scrollToTop();
                View sectionView= section.getView();
                if (sectionView!= null) {
                    View dummyFocusView= sectionView.findViewById(R.id.dummy_focus_view);
                    if (dummyFocusView!= null) {
                        dummyFocusView.requestFocus();
                    }

                }

            }

        } // end of for loop

    } // end of requestDummyFocus

} // end of SectionPagerAdapter
