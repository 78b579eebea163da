/*
 * Empty BaseFragment subclass that adds no fields or behavior of its own.
 */
package com.quavitia.mall.fragment;

import com.quavitia.fragment.BaseFragment;

public class ShopCarFragment extends BaseFragment {
}
