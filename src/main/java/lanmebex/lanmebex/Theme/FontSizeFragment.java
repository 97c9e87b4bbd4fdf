package lanmebex.lanmebex.Theme;

import android.support.v4.app.Fragment;

/**
 * The support fragment that the search forms extend.
 */
public class FontSizeFragment extends Fragment {
}
