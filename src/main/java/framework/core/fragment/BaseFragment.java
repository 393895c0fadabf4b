package framework.core.fragment;

import androidx.fragment.app.Fragment;

/**
 * Base of the app's settings fragments.
 */
public abstract class BaseFragment extends Fragment {
}
