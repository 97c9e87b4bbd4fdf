/*
 * Hosts the live-results page inside the results tab: it titles the activity and places a
 * DragonFragment in its own child container once.
 */
package lanmebex.lanmebex.Fragments2;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import lanmebex.lanmebex.R;

/**
 * The results tab. It hosts the results page; DragonFragment is page 9, the only one.
 */
public class SingleRFragment extends Fragment {

    public static final int PAGE_DRAGON = 9;

    public static int selectedTab;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_single_r, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().setTitle(R.string.navigation_item_results);

        // selectedTab is static, so every instance shares the page choice; it is set to the only
        // page each time the view is made.
        selectedTab = PAGE_DRAGON;
        // On recreation the child fragment manager restores the DragonFragment itself; adding one
        // here as well would stack a second page.
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.single_r_container, new DragonFragment())
                    .commit();
        }
    }
}
