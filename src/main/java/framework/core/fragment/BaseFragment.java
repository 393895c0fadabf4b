package framework.core.fragment;

import androidx.fragment.app.Fragment;

/**
 * Base of NetworkSettingsFragment and PresenceSubscriptionFragment.
 */
public abstract class BaseFragment extends Fragment {
}
