/*
 * Empty subclass of the support Fragment that adds no behaviour of its own.
 */
package com.velvara.technology.easyforall.Base;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {


}
