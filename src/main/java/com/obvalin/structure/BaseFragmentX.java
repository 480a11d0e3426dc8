package com.obvalin.structure;

import androidx.fragment.app.Fragment;

/**
 * The app's fragments.
 */
public class BaseFragmentX extends Fragment {
}
