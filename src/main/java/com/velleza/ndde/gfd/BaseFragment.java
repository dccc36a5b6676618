/*
 * An empty support-library Fragment subclass with no behaviour of its own.
 */
package com.velleza.ndde.gfd;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {
}
